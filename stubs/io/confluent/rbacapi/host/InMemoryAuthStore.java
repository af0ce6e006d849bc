/*
 * Stand-in for the metadata store that a Kafka broker hands to the API (its AuthStore and
 * AuthWriter): role bindings are kept in a DefaultAuthCache in memory, and each write is applied
 * to that cache before its stage completes.
 */
package io.confluent.rbacapi.host;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class InMemoryAuthStore implements AuthStore, AuthWriter {

  private final DefaultAuthCache authCache;
  private final Collection<URL> nodeUrls;

  public InMemoryAuthStore(DefaultAuthCache authCache, Collection<URL> nodeUrls) {
    this.authCache = authCache;
    this.nodeUrls = nodeUrls;
  }

  @Override
  public DefaultAuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return this;
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return nodeUrls.stream().filter(url -> url.getProtocol().equals(protocol))
        .collect(Collectors.toList());
  }

  @Override
  public CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
                                                     Scope scope) {
    return apply(() -> authCache.put(new RoleBindingKey(principal, role, scope),
        new RoleBindingValue(Collections.emptySet())));
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role,
                                                      Scope scope,
                                                      Collection<ResourcePattern> resources) {
    return apply(() -> {
      RoleBindingKey key = new RoleBindingKey(principal, role, scope);
      Set<ResourcePattern> bound = bound(key);
      bound.addAll(resources);
      authCache.put(key, new RoleBindingValue(bound));
    });
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role,
                                                 Scope scope) {
    return apply(() -> authCache.remove(new RoleBindingKey(principal, role, scope)));
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role,
                                                         Scope scope,
                                                         Collection<ResourcePattern> resources) {
    return apply(() -> {
      RoleBindingKey key = new RoleBindingKey(principal, role, scope);
      Set<ResourcePattern> bound = bound(key);
      bound.removeAll(resources);
      if (bound.isEmpty()) {
        authCache.remove(key);
      } else {
        authCache.put(key, new RoleBindingValue(bound));
      }
    });
  }

  private Set<ResourcePattern> bound(RoleBindingKey key) {
    RoleBindingValue value = authCache.get(key);
    return value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(value.resources());
  }

  /**
   * Applies one change at a time; a change that fails completes the stage exceptionally.
   */
  private synchronized CompletionStage<Void> apply(Runnable change) {
    try {
      change.run();
      return CompletableFuture.completedFuture(null);
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }
}
