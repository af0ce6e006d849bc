/*
 * Fills a DefaultAuthCache rooted at the Kafka cluster KafkaA with role bindings through put, then
 * asks which principals hold a role, for a resource or for a whole scope, and which roles a
 * principal holds. One test covers how literal, prefixed and wildcard resource patterns match
 * resource names and types; the other shows that scopes match only exactly and that a binding
 * outside the root scope is refused.
 */
package io.confluent.security.auth.store.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Test;

public class DefaultAuthCacheTest {

  private static final Scope KAFKA = Scope.kafkaClusterScope("KafkaA");
  private static final KafkaPrincipal ALICE = new KafkaPrincipal("User", "Alice");
  private static final KafkaPrincipal BOB = new KafkaPrincipal("User", "Bob");
  private static final KafkaPrincipal DEVS = new KafkaPrincipal("Group", "devs");
  private static final ResourceType TOPIC = new ResourceType("Topic");

  private final DefaultAuthCache cache = new DefaultAuthCache(RbacRoles.loadDefaultPolicy(), KAFKA);

  /**
   * Stores the binding straight in the cache; calling it without patterns binds the role at
   * cluster level.
   */
  private void bind(KafkaPrincipal principal, String role, Scope scope, ResourcePattern... patterns) {
    cache.put(new RoleBindingKey(principal, role, scope),
        new RoleBindingValue(Arrays.asList(patterns)));
  }

  @Test
  public void literalPrefixedAndWildcardPatternsMatch() {
    bind(ALICE, "DeveloperRead", KAFKA, new ResourcePattern("Topic", "orders", PatternType.LITERAL));
    bind(DEVS, "DeveloperRead", KAFKA, new ResourcePattern("Topic", "pay", PatternType.PREFIXED));
    bind(BOB, "DeveloperRead", KAFKA, new ResourcePattern("Topic", "*", PatternType.LITERAL));

    // orders matches Alice's literal pattern and Bob's literal pattern *, which acts as a
    // wildcard; the devs prefix pay does not cover it.
    assertEquals(Set.of(ALICE, BOB), cache.principalsWithRole("DeveloperRead", KAFKA, TOPIC, "orders"));
    assertEquals(Set.of(DEVS, BOB), cache.principalsWithRole("DeveloperRead", KAFKA, TOPIC, "payments"));
    // A prefixed pattern also matches a name equal to its prefix.
    assertEquals(Set.of(DEVS, BOB), cache.principalsWithRole("DeveloperRead", KAFKA, TOPIC, "pay"));
    // pa is shorter than the prefix pay, so only Bob's wildcard matches.
    assertEquals(Set.of(BOB), cache.principalsWithRole("DeveloperRead", KAFKA, TOPIC, "pa"));
    // A pattern covers only its own resource type.
    assertEquals(Set.of(), cache.principalsWithRole("DeveloperRead", KAFKA,
        new ResourceType("Group"), "orders"));
    // Without a resource, every principal holding the role at that scope is returned, whatever
    // their patterns.
    assertEquals(Set.of(ALICE, DEVS, BOB), cache.principalsWithRole("DeveloperRead", KAFKA));
    assertEquals(Set.of(), cache.principalsWithRole("ResourceOwner", KAFKA));
  }

  @Test
  public void scopesMatchExactlyAndStayUnderTheRoot() {
    Map<String, String> clusters = new LinkedHashMap<>(KAFKA.clusters());
    clusters.put("connect-cluster", "ConnA");
    // KafkaA's clusters plus connect-cluster ConnA, with an empty path, so the scope lies under
    // the root KafkaA.
    Scope connect = new Scope(Collections.emptyList(), clusters);
    bind(ALICE, "ClusterAdmin", connect);

    assertEquals(Collections.singleton("ClusterAdmin"), cache.rbacRoleBindings(ALICE, connect).keySet());
    // A binding at the connect scope is not reported at its parent scope KafkaA.
    assertTrue(cache.rbacRoleBindings(ALICE, KAFKA).isEmpty());
    assertTrue(cache.principalsWithRole("ClusterAdmin", KAFKA).isEmpty());

    // KafkaB is not under the root KafkaA, so put throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> bind(ALICE, "ClusterAdmin", Scope.kafkaClusterScope("KafkaB")));
  }
}
