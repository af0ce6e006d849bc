/*
 * Unit tests for ManagedRoleBindingsBuilder, run with Mockito. The AuthCache mock supplies the
 * role definitions and the scope hierarchy. Each test stubs rbacRoleBindings for the exact set of
 * scopes the builder is expected to request. It then calls build(scope, principal, resourceType)
 * for one or more principals. The checks cover the principal-keyed cluster and resource binding
 * maps in the result, and the boolean flag carried by each entry.
 */
package io.confluent.rbacapi.services;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.roledefinitions.RbacRoles;
import io.confluent.security.roledefinitions.ResourceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.internals.SecurityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import utils.MdsJsonUtil;
import utils.RolesTestUtils;

@RunWith(MockitoJUnitRunner.class)
public class ManagedRoleBindingsBuilderTest {

  /**
   * The principals are parsed from "User:<name>" strings, so all three have principal type User
   * and differ only by name.
   */
  private static final KafkaPrincipal USER_1 = SecurityUtils.parseKafkaPrincipal("User:u1");
  private static final KafkaPrincipal USER_2 = SecurityUtils.parseKafkaPrincipal("User:u2");
  private static final KafkaPrincipal USER_3 = SecurityUtils.parseKafkaPrincipal("User:u3");

  /**
   * A Kafka cluster scope for cluster id "k1", used by the non-hierarchical tests. Stubs are keyed
   * by Set.of(SCOPE), so build must ask for exactly that one-element set for them to match.
   */
  private static final Scope SCOPE = Scope.kafkaClusterScope("k1");
  /**
   * The resource type "Topic" requested by the first two tests. Later tests pass ResourceType.ALL
   * or their own "Topic" instance.
   */
  private static final ResourceType TOPIC = new ResourceType("Topic");
  /**
   * A nested JSON chain, root > organization > environment > cloud-cluster > cluster. It becomes
   * the binding-scope hierarchy of the RbacRoles returned by the cache. The hierarchical tests
   * build scopes along this same chain.
   */
  private static final String DEFAULT_BINDING_SCOPES =
      "{\"root\": {\"organization\": {\"environment\": { \"cloud-cluster\": { \"cluster\": {}}}}}}";

  /**
   * This instance is created in setUp with the mocked ClusterPermissionsBuilder, and only the
   * first two tests use it. The other tests build their own instance from the cache alone.
   */
  private ManagedRoleBindingsBuilder managedRoleBindingsBuilder;

  @Mock private AuthCache authCache;

  @Mock private ClusterPermissionsBuilder clusterPermissionsBuilder;

  @Mock private ClusterPermissions clusterPermissions;

  /**
   * Runs before every test, so each test starts with a new builder and freshly stubbed roles.
   */
  @Before
  public void setUp() {
    managedRoleBindingsBuilder = new ManagedRoleBindingsBuilder(authCache, clusterPermissionsBuilder);
    // Registers seven test roles, including the organization and environment resource-owner roles.
    // A binding whose role name is not in this list is what the unknown-role test exercises.
    when(authCache.rbacRoles()).thenReturn(
        new RbacRoles(Arrays.asList(
            RolesTestUtils.SYSTEM_ADMIN_ROLE,
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.CLUSTER_ADMIN_ROLE,
            RolesTestUtils.RESOURCE_OWNER_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE,
            RolesTestUtils.ORG_RESOURCE_OWNER_ROLE,
            RolesTestUtils.ENV_RESOURCE_OWNER_ROLE
        ), bindingScopes(DEFAULT_BINDING_SCOPES))
    );
    // Any call with five arguments returns the same mocked ClusterPermissions. That object has no
    // stubs of its own, so its methods give Mockito's default values.
    when(clusterPermissionsBuilder.build(
        any(),
        any(),
        any(),
        any(),
        any()
    )).thenReturn(clusterPermissions);
  }

  /**
   * With no bindings stored for the scope, both result maps must be empty rather than null.
   */
  @Test
  public void testReturnEmptyManagedRoleBindingsWhenRoleBindingsForScopeDoNotExist() {
    // An unstubbed call would also yield an empty set, since Mockito returns empty collections by
    // default. Stubbing it makes the exact lookup argument part of what the test checks.
    when(authCache.rbacRoleBindings(Set.of(SCOPE))).thenReturn(
        Collections.emptySet()
    );
    final ManagedRoleBindings managedRoleBindings = managedRoleBindingsBuilder.build(
        SCOPE,
        USER_1,
        TOPIC
    );
    assertEquals(0, managedRoleBindings.getClusterRoleBindings().size());
    assertEquals(0, managedRoleBindings.getResourceRoleBindings().size());
    // Checks that build reads the cache exactly once, and with the singleton scope set rather than
    // a wider one.
    verify(authCache, times(1)).rbacRoleBindings(Set.of(SCOPE));
  }

  /**
   * A binding that names a role missing from RbacRoles must be dropped, not cause a failure. Here
   * the only binding belongs to the requesting principal, and it still yields nothing.
   */
  @Test
  public void testSkipRoleBindingsWithUnknownRoleNames() {
    when(authCache.rbacRoleBindings(Set.of(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, "UnknownRole", SCOPE, Collections.emptySet())
        )
    );
    final ManagedRoleBindings managedRoleBindings = managedRoleBindingsBuilder.build(
        SCOPE,
        USER_1,
        TOPIC
    );
    assertEquals(0, managedRoleBindings.getClusterRoleBindings().size());
    assertEquals(0, managedRoleBindings.getResourceRoleBindings().size());
    verify(authCache, times(1)).rbacRoleBindings(Set.of(SCOPE));
  }

  /**
   * The same three cluster-level bindings are viewed by three principals. The results depend only
   * on the viewer's own role: system admin, security admin or cluster admin.
   */
  @Test
  public void testRoleWithResourceTypeAllCanViewAndModifyClusterRoleBindings() {
    final ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(authCache);

    when(authCache.rbacRoleBindings(Set.of(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.SYSTEM_ADMIN_ROLE.name(), SCOPE, Collections.emptySet()),
            new RoleBinding(USER_2, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE, Collections.emptySet()),
            new RoleBinding(USER_3, RolesTestUtils.CLUSTER_ADMIN_ROLE.name(), SCOPE, Collections.emptySet()))
    );

    final ManagedRoleBindings user1RoleBindings =
        processor.build(SCOPE, USER_1, ResourceType.ALL);
    final ManagedRoleBindings user2RoleBindings =
        processor.build(SCOPE, USER_2, ResourceType.ALL);
    final ManagedRoleBindings user3RoleBindings =
        processor.build(SCOPE, USER_3, ResourceType.ALL);

    // The system admin sees every cluster binding, grouped one per principal, with no resource
    // bindings.
    assertEquals(3, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_1).size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_2).size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_3).size());
    // For the system admin, each entry carries true in the ManagedClusterBinding flag.
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_1).contains(
        new ManagedClusterBinding(RolesTestUtils.SYSTEM_ADMIN_ROLE.name(), true)));
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_2).contains(
        new ManagedClusterBinding(RolesTestUtils.SECURITY_ADMIN_ROLE.name(), true)));
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_3).contains(
        new ManagedClusterBinding(RolesTestUtils.CLUSTER_ADMIN_ROLE.name(), true)));

    // The security admin sees the same three bindings, including its own, but every flag is false.
    assertEquals(3, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_1).size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_2).size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_3).size());
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_1).contains(
        new ManagedClusterBinding(RolesTestUtils.SYSTEM_ADMIN_ROLE.name(), false)));
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_2).contains(
        new ManagedClusterBinding(RolesTestUtils.SECURITY_ADMIN_ROLE.name(), false)));
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_3).contains(
        new ManagedClusterBinding(RolesTestUtils.CLUSTER_ADMIN_ROLE.name(), false)));

    // The cluster admin gets nothing back at all, not even its own binding.
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user3RoleBindings.getResourceRoleBindings().size());
  }

  /**
   * Two bindings on the same literal topic "t1": resource owner for USER_1 and developer read for
   * USER_2.
   */
  @Test
  public void testResourceOwnerOnLiteralTopicCanViewRoleBindingsWithSameLiteralTopic() {
    final ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(
        authCache);
    when(authCache.rbacRoleBindings(Set.of(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE, Collections.singleton(literal(
                "Topic", "t1"))),
            new RoleBinding(USER_2, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE, Collections.singleton(literal(
                "Topic", "t1"))))
    );

    final ManagedRoleBindings user1RoleBindings =
        processor.build(SCOPE, USER_1, ResourceType.ALL);
    final ManagedRoleBindings user2RoleBindings =
        processor.build(SCOPE, USER_2, ResourceType.ALL);

    // The viewer's role is resource-scoped, so no cluster entries appear. Both principals show up
    // under resource bindings.
    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(2, user1RoleBindings.getResourceRoleBindings().size());

    assertEquals(1, user1RoleBindings.getResourceRoleBindings().get(USER_1).size());
    // Each entry is a list, and get(0) is the only element because each principal holds a single
    // binding on the topic. The owner sees true on both its own entry and USER_2's.
    assertEquals(
        new ManagedResourceBinding(
            RolesTestUtils.RESOURCE_OWNER_ROLE.name(),
            literal("Topic", "t1"), true),
        user1RoleBindings.getResourceRoleBindings().get(USER_1).get(0)
    );

    assertEquals(1, user1RoleBindings.getResourceRoleBindings().get(USER_2).size());
    assertEquals(
        new ManagedResourceBinding(
            RolesTestUtils.DEVELOPER_READ_ROLE.name(),
            literal("Topic", "t1"), true),
        user1RoleBindings.getResourceRoleBindings().get(USER_2).get(0)
    );

    // The developer-read holder sees no resource bindings, even though a binding for itself
    // exists.
    assertEquals(0, user2RoleBindings.getResourceRoleBindings().size());
  }

  /**
   * The three scopes nest org ⊂ env ⊂ cloud-cluster. There is one security admin per level: USER_1
   * at org, USER_2 at env, USER_3 at cloud-cluster.
   */
  @Test
  public void testHierarchicalScopeCluster() {
    final Scope ORG_SCOPE = new Scope.Builder("organization=org").build();
    final Scope ENV_SCOPE = new Scope.Builder("organization=org", "environment=env1").build();
    final Scope CLOUD_CLUSTER_SCOPE = new Scope.Builder("organization=org", "environment=env1", "cloud-cluster=cluster1").build();

    final ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(
        authCache);

    // The stubs show the lookup pattern build is expected to use: the requested scope together
    // with all its ancestors. Org scope queries {org}, env queries {org, env}, and cloud-cluster
    // queries all three.
    when(authCache.rbacRoleBindings(Set.of(ORG_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), ORG_SCOPE, Collections.emptyList()))
    );
    when(authCache.rbacRoleBindings(Set.of(ORG_SCOPE, ENV_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), ORG_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_2, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), ENV_SCOPE, Collections.emptyList()))
    );
    when(authCache.rbacRoleBindings(Set.of(ORG_SCOPE, ENV_SCOPE, CLOUD_CLUSTER_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), ORG_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_2, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), ENV_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_3, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), CLOUD_CLUSTER_SCOPE, Collections.emptyList()))
    );

    // At org scope, only USER_1's binding is returned by the lookup. USER_2 and USER_3 hold no
    // binding there, so their views are empty.
    ManagedRoleBindings user1RoleBindings = processor.build(ORG_SCOPE, USER_1, ResourceType.ALL);
    ManagedRoleBindings user2RoleBindings = processor.build(ORG_SCOPE, USER_2, ResourceType.ALL);
    ManagedRoleBindings user3RoleBindings = processor.build(ORG_SCOPE, USER_3, ResourceType.ALL);
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_1).size());
    // Shared expectation: a security admin entry with the flag false, matching the cluster-scope
    // test.
    ManagedClusterBinding expectedRoleBinding = new ManagedClusterBinding(
        RolesTestUtils.SECURITY_ADMIN_ROLE.name(), false);
    assertEquals(expectedRoleBinding,
        user1RoleBindings.getClusterRoleBindings().get(USER_1).get(0));
    assertEquals(0, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());

    // At env scope, USER_1 and USER_2 each see both inherited bindings. USER_3 is still empty
    // because its binding sits below env.
    user1RoleBindings = processor.build(ENV_SCOPE, USER_1, ResourceType.ALL);
    user2RoleBindings = processor.build(ENV_SCOPE, USER_2, ResourceType.ALL);
    user3RoleBindings = processor.build(ENV_SCOPE, USER_3, ResourceType.ALL);
    assertEquals(2, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(2, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(expectedRoleBinding,
        user2RoleBindings.getClusterRoleBindings().get(USER_1).get(0));
    assertEquals(expectedRoleBinding,
        user2RoleBindings.getClusterRoleBindings().get(USER_2).get(0));
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());

    // At cloud-cluster scope, all three security admins see all three bindings.
    user1RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_1, ResourceType.ALL);
    user2RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_2, ResourceType.ALL);
    user3RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_3, ResourceType.ALL);
    assertEquals(3, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(expectedRoleBinding,
        user2RoleBindings.getClusterRoleBindings().get(USER_1).get(0));
    assertEquals(expectedRoleBinding,
        user2RoleBindings.getClusterRoleBindings().get(USER_2).get(0));
    assertEquals(expectedRoleBinding,
        user2RoleBindings.getClusterRoleBindings().get(USER_3).get(0));
    assertEquals(3, user3RoleBindings.getClusterRoleBindings().size());
  }

  /**
   * Topic "t1" is owned at three levels: org owner USER_1, env owner USER_2, and cluster resource
   * owner USER_3.
   */
  @Test
  public void testHierarchicalScopeResources() {
    final Scope ORG_SCOPE = new Scope.Builder("organization=org").build();
    final Scope ENV_SCOPE = new Scope.Builder("organization=org", "environment=env1").build();
    final Scope CLOUD_CLUSTER_SCOPE = new Scope.Builder("organization=org", "environment=env1", "cloud-cluster=lkc-1").build();
    // Same path as CLOUD_CLUSTER_SCOPE plus a Kafka cluster id, one level deeper in the
    // binding-scope chain. A lookup from here must include all four scopes to match the stub.
    final Scope CLUSTER_SCOPE = new Scope.Builder("organization=org", "environment=env1", "cloud-cluster=lkc-1").withKafkaCluster("lkc-1").build();

    final ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(
        authCache);

    // No stub exists for {org} alone, so this test only builds at env and cluster scope.
    when(authCache.rbacRoleBindings(Set.of(ORG_SCOPE, ENV_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.ORG_RESOURCE_OWNER_ROLE.name(), ORG_SCOPE, Collections.singleton(
                literal(
                    "Topic", "t1"))),
            new RoleBinding(USER_2, RolesTestUtils.ENV_RESOURCE_OWNER_ROLE.name(), ENV_SCOPE, Collections.singleton(
                literal(
                    "Topic", "t1"))))
    );
    when(authCache.rbacRoleBindings(Set.of(ORG_SCOPE, ENV_SCOPE, CLOUD_CLUSTER_SCOPE, CLUSTER_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RolesTestUtils.ORG_RESOURCE_OWNER_ROLE.name(), ORG_SCOPE, Collections.singleton(
                literal(
                    "Topic", "t1"))),
            new RoleBinding(USER_2, RolesTestUtils.ENV_RESOURCE_OWNER_ROLE.name(), ENV_SCOPE, Collections.singleton(
                literal(
                    "Topic", "t1"))),
            new RoleBinding(USER_3, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), CLUSTER_SCOPE, Collections.singleton(
                literal(
                    "Topic", "t1"))))
    );

    ManagedResourceBinding expectedOrgBinding = new ManagedResourceBinding(
        RolesTestUtils.ORG_RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true);
    ManagedResourceBinding expectedEnvBinding = new ManagedResourceBinding(
        RolesTestUtils.ENV_RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true);
    // At env scope, USER_1 and USER_2 each see both owner bindings flagged true. USER_3's binding
    // lies at cluster scope, outside the {org, env} lookup, so USER_3 sees nothing.
    ManagedRoleBindings user1RoleBindings = processor.build(ENV_SCOPE, USER_1, new ResourceType("Topic"));
    ManagedRoleBindings user2RoleBindings = processor.build(ENV_SCOPE, USER_2, new ResourceType("Topic"));
    ManagedRoleBindings user3RoleBindings = processor.build(ENV_SCOPE, USER_3, new ResourceType("Topic"));
    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(2, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(2, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(expectedOrgBinding, user2RoleBindings.getResourceRoleBindings().get(USER_1).get(0));
    assertEquals(expectedEnvBinding, user2RoleBindings.getResourceRoleBindings().get(USER_2).get(0));
    assertEquals(0, user3RoleBindings.getResourceRoleBindings().size());

    // At cluster scope, the four-scope lookup returns all three owners. Each owner sees the full
    // set of three resource entries.
    user1RoleBindings = processor.build(CLUSTER_SCOPE, USER_1, new ResourceType("Topic"));
    user2RoleBindings = processor.build(CLUSTER_SCOPE, USER_2, new ResourceType("Topic"));
    user3RoleBindings = processor.build(CLUSTER_SCOPE, USER_3, new ResourceType("Topic"));
    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(3, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user3RoleBindings.getResourceRoleBindings().size());
    assertEquals(expectedOrgBinding, user3RoleBindings.getResourceRoleBindings().get(USER_1).get(0));
    assertEquals(expectedEnvBinding, user3RoleBindings.getResourceRoleBindings().get(USER_2).get(0));
    assertEquals(new ManagedResourceBinding(
            RolesTestUtils.RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true),
        user3RoleBindings.getResourceRoleBindings().get(USER_3).get(0));
  }

  /**
   * Builds a LITERAL ResourcePattern. The tests compare bindings through the equals methods of the
   * binding classes, so type, name and pattern type must all match.
   */
  private ResourcePattern literal(String type, String name) {
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }

  /**
   * Parses the scope-hierarchy JSON into a map for RbacRoles. The TypeReference keeps the top
   * level as a LinkedHashMap, so key order follows the JSON text.
   */
  private LinkedHashMap<String, Object> bindingScopes(String json) {
    try {
      return MdsJsonUtil.deserializeJson(
          json,
          new TypeReference<LinkedHashMap<String, Object>>() {
          }
      );
    } catch (IOException e) {
      // If parsing throws IOException, null is passed on to RbacRoles in place of a hierarchy.
      return null;
    }
  }
}
