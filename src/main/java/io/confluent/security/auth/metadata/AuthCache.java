package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Read access to the role bindings and user groups known to the metadata server. A scope is
 * matched exactly: a binding in a sub-cluster scope is not one of its Kafka cluster.
 */
public interface AuthCache {

  RbacRoles rbacRoles();

  /**
   * The groups of a user, as Group principals; empty when it has none.
   */
  Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal);

  /**
   * The principal's own bindings in the scope: role name to the bound resource patterns.
   */
  Map<String, Collection<ResourcePattern>> rbacRoleBindings(KafkaPrincipal principal, Scope scope);

  /**
   * Principals, users and groups, with a binding of the role in the scope.
   */
  Set<KafkaPrincipal> principalsWithRole(String role, Scope scope);

  /**
   * Principals with a binding of the role in the scope whose patterns cover the named resource.
   */
  Set<KafkaPrincipal> principalsWithRole(String role, Scope scope, ResourceType resourceType,
                                         String resourceName);
}
