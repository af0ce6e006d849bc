/*
 * Keeps ACL bindings in a DefaultAuthCache so tests can create, list and delete ACLs without a
 * metadata log, and each ACL change returns an already-completed stage. Rules are stored per
 * AclBindingKey of resource pattern and scope, each value holding the AclRules for that key. The
 * batch createAcls and deleteAcls methods loop over the single-item forms, and all four lock this
 * writer's monitor, so concurrent ACL calls apply one at a time. The role-binding methods change
 * nothing and return null.
 */
package functional.stubs;

import com.google.common.collect.Maps;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

public class StubAuthWriter  implements AuthWriter {

  /**
   * Fixed Kafka cluster scope for tests to use as a root scope; this writer itself stores bindings
   * under whatever scope each call supplies.
   */
  public static final Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope("StubMetadataClusterId");


  /**
   * When created by StubAuthStore this is the same cache the store exposes, so readers of the
   * store see every put made here.
   */
  private DefaultAuthCache authCache;

  public StubAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }

  @Override
  public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> optional,
                                                     KafkaPrincipal kafkaPrincipal,
                                                     String role,
                                                     Scope scope,
                                                     String s1) {
    return null;
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> optional,
                                                      KafkaPrincipal kafkaPrincipal,
                                                      String role,
                                                      Scope scope,
                                                      Collection<ResourcePattern> resourcePatterns,
                                                      String s1) {
    return null;
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> optional,
                                                 KafkaPrincipal kafkaPrincipal,
                                                 String role,
                                                 Scope scope,
                                                 String s1) {
    return null;
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> optional,
                                                         KafkaPrincipal kafkaPrincipal,
                                                         String role,
                                                         Scope scope,
                                                         Collection<ResourcePatternFilter>
                                                               resourcePatternFilters,
                                                         String s1) {
    return null;
  }

  @Override
  public CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> optional,
                                                          KafkaPrincipal kafkaPrincipal,
                                                          String role,
                                                          Scope scope,
                                                          Collection<ResourcePattern>
                                                              resourcePatterns,
                                                          String s1) {
    return null;
  }

  @Override
  public CompletionStage<Void> createAcls(Optional<KafkaPrincipal> optional,
                                          Scope scope,
                                          AclBinding aclBinding) {
    // Locking the writer makes the read-modify-write of a key's rule list atomic with respect to
    // the other create and delete calls.
    synchronized (this) {
      ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
      AclRule accessRule = AclRule.from(aclBinding);
      // Rules are grouped by pattern plus scope, so one pattern under two scopes gets two
      // independent entries.
      AclBindingKey key = new AclBindingKey(resourcePattern, scope);
      AclBindingValue oldValue = authCache.get(key);
      // First rule for this key: a one-element value is stored.
      if (oldValue == null) {
        AclBindingValue value =  new AclBindingValue(
            Collections.singletonList(accessRule));
        authCache.put(key, value);
      } else {
        // Otherwise the new rule is added to the existing rules and the whole value is written
        // back under the same key.
        Collection<AclRule> updatedRules = oldValue.aclRules();
        updatedRules.add(accessRule);
        // Update current value
        AclBindingValue value = new AclBindingValue(updatedRules);
        authCache.put(key, value);
      }
      // The cache is already updated here, so the returned stage is complete and callers need not
      // wait on it.
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public synchronized Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(
      Optional<KafkaPrincipal> optional, Scope scope, List<AclBinding> aclBindings) {
    // Maps.toMap keys the result by each binding in the list and computes its value with the
    // lambda, so bindings are applied in list order.
    return Maps.toMap(aclBindings, aclBinding -> {
      // A null entry gets a future completed exceptionally with NullPointerException instead of
      // being stored.
      if (aclBinding == null) {
        CompletableFuture failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else {
        // Delegates to the two-argument createAcls overload and reports SUCCESS without inspecting
        // its stage.
        createAcls(scope, aclBinding);
        return CompletableFuture.completedFuture(AclCreateResult.SUCCESS);
      }
    });
  }

  @Override
  public CompletionStage<Collection<AclBinding>> deleteAcls(Optional<KafkaPrincipal> optional,
                                                            Scope scope,
                                                            AclBindingFilter aclBindingFilter,
                                                            Predicate<ResourcePattern>
                                                                  predicate) {
    synchronized (this) {
      // A set, so a binding reached twice is returned once.
      Set<AclBinding> aclBindings = new HashSet<>();
      // Pattern-to-rules map for the scope; when it is null nothing matches and an empty
      // collection is returned.
      Map<ResourcePattern, Set<AccessRule>> rules = authCache.aclRules(scope);
      if (rules != null) {
        for (Map.Entry<ResourcePattern, Set<AccessRule>> e : rules.entrySet()) {
          ResourcePattern resourcePattern = e.getKey();
          // The predicate screens patterns first; only rules under accepted patterns are turned
          // back into Kafka AclBindings and tested against the filter.
          if (!predicate.test(resourcePattern)) {
            continue;
          }
          Set<AccessRule> accessRules = e.getValue();
          for (AccessRule accessRule : accessRules) {
            AclBinding binding = new AclBinding(ResourcePattern.to(resourcePattern),
                AclRule.accessControlEntry(accessRule));
            if (aclBindingFilter.matches(binding)) {
              aclBindings.add(binding);
            }
          }
        }
      }
      // Removal runs as a second pass so the map from aclRules is not changed while it is being
      // walked; each match is removed from its key's rules and the trimmed value put back, even
      // when that leaves no rules.
      aclBindings.forEach(aclBinding -> {
        ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
        AclBindingKey key = new AclBindingKey(resourcePattern, scope);
        AclBindingValue oldValue = authCache.get(key);
        if (oldValue != null) {
          Collection<AclRule> updatedRules = oldValue.aclRules();
          updatedRules.remove(AclRule.from(aclBinding));
          // Update current value
          AclBindingValue value = new AclBindingValue(updatedRules);
          authCache.put(key, value);
        }
      });
      // Returns every binding that passed both the predicate and the filter; for example a filter
      // matching two rules under one accepted pattern yields those two bindings.
      return CompletableFuture.completedFuture(aclBindings);
    }
  }

  @Override
  public synchronized Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Optional<KafkaPrincipal> optional,
      Scope scope,
      List<AclBindingFilter> aclBindingFilters,
      Predicate<ResourcePattern> predicate) {
    // Each filter runs through the three-argument deleteAcls, and its binding collection becomes
    // an AclDeleteResult with one entry per deleted binding; a null filter gets a failed future
    // instead.
    return Maps.toMap(aclBindingFilters, filter -> {
      if (filter == null) {
        CompletableFuture failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else  {
        return deleteAcls(scope, filter, predicate)
            .thenApply(bindings ->
                new AclDeleteResult(bindings.stream()
                    .map(AclDeleteResult.AclBindingDeleteResult::new)
                    .collect(Collectors.toList())));
      }
    });
  }



}
