package io.confluent.security.auth.store.cache;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * In-memory cache of role bindings and of each user's groups. Only bindings in scopes within the
 * root scope are held.
 */
public class DefaultAuthCache implements AuthCache {

  private final RbacRoles rbacRoles;
  private final Scope rootScope;
  private final Map<RoleBindingKey, RoleBindingValue> roleBindings = new ConcurrentHashMap<>();
  private final Map<KafkaPrincipal, Set<KafkaPrincipal>> groups = new ConcurrentHashMap<>();

  public DefaultAuthCache(RbacRoles rbacRoles, Scope rootScope) {
    this.rbacRoles = rbacRoles;
    this.rootScope = rootScope;
  }

  public RoleBindingValue get(RoleBindingKey key) {
    return roleBindings.get(key);
  }

  /**
   * Stores the binding; a key outside the root scope is refused.
   */
  public RoleBindingValue put(RoleBindingKey key, RoleBindingValue value) {
    if (!rootScope.containsScope(key.scope())) {
      throw new IllegalArgumentException(key.scope() + " is not within " + rootScope);
    }
    return roleBindings.put(key, value);
  }

  public RoleBindingValue remove(RoleBindingKey key) {
    return roleBindings.remove(key);
  }

  public void updateGroups(KafkaPrincipal userPrincipal, Set<KafkaPrincipal> userGroups) {
    groups.put(userPrincipal, userGroups);
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    return groups.getOrDefault(userPrincipal, Collections.emptySet());
  }

  @Override
  public Map<String, Collection<ResourcePattern>> rbacRoleBindings(KafkaPrincipal principal,
                                                                   Scope scope) {
    return roleBindings.entrySet().stream()
        .filter(e -> e.getKey().principal().equals(principal) && e.getKey().scope().equals(scope))
        .collect(Collectors.toMap(e -> e.getKey().role(), e -> e.getValue().resources()));
  }

  @Override
  public Set<KafkaPrincipal> principalsWithRole(String role, Scope scope) {
    return principalsWithRole(role, scope, resources -> true);
  }

  @Override
  public Set<KafkaPrincipal> principalsWithRole(String role, Scope scope,
                                                ResourceType resourceType, String resourceName) {
    return principalsWithRole(role, scope, resources -> resources.stream()
        .anyMatch(pattern -> pattern.matches(resourceType, resourceName)));
  }

  private Set<KafkaPrincipal> principalsWithRole(String role, Scope scope,
                                                 Predicate<Collection<ResourcePattern>> covers) {
    return roleBindings.entrySet().stream()
        .filter(e -> e.getKey().role().equals(role) && e.getKey().scope().equals(scope))
        .filter(e -> covers.test(e.getValue().resources()))
        .map(e -> e.getKey().principal())
        .collect(Collectors.toSet());
  }
}
