package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Writes role bindings. Each stage completes once the change is applied.
 */
public interface AuthWriter {

  CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  /**
   * Adds the resources to the principal's binding of the role in the scope.
   */
  CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                               Collection<ResourcePattern> resources);

  /**
   * Removes the whole binding, with all its resources.
   */
  CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  /**
   * Removes the resources from the binding; a binding left with none is removed.
   */
  CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role,
                                                  Scope scope,
                                                  Collection<ResourcePattern> resources);
}
