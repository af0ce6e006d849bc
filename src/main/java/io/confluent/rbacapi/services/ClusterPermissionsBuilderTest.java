/*
 * Tests ClusterPermissionsBuilder.build by giving it a role map, a set of principals, a scope, a
 * resource type filter and role bindings, then checking the returned ClusterPermissions through
 * canDescribeAccess and canAlterAccess. Queries ask about a whole resource type or about one
 * resource pattern made by the literal and prefix helpers. Every binding here is for USER_1 in
 * SCOPE, so changing the principal, scope or role map passed to build shows which bindings the
 * builder counts. The tests cover cluster-wide roles, roles bound to literal or prefixed
 * resources, filtering by resource type, combining several bindings, and dropping bindings whose
 * role, principal or scope does not match.
 */
package io.confluent.rbacapi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.utils.RoleUtils;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.roledefinitions.ResourceType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.internals.SecurityUtils;
import org.junit.Test;

import utils.RolesTestUtils;

public class ClusterPermissionsBuilderTest {
  /**
   * Principal on every binding in this class; build calls that pass a different principal expect
   * no access at all.
   */
  private static final KafkaPrincipal USER_1 = SecurityUtils.parseKafkaPrincipal("User:u1");
  /**
   * Cluster scope "k1" shared by every binding, so a build call with any other cluster scope has
   * no bindings to use.
   */
  private static final Scope SCOPE = Scope.kafkaClusterScope("k1");
  /**
   * Type-level queries ask whether access covers a whole resource type, which the tests treat
   * separately from access to one named resource.
   */
  private static final ResourceType CLUSTER = new ResourceType("Cluster");
  private static final ResourceType TOPIC = new ResourceType("Topic");
  private static final ResourceType GROUP = new ResourceType("Group");

  /**
   * JUnit 4 makes a new instance of the test class for each test method, so each test gets its own
   * builder and no state carries over between tests.
   */
  private final ClusterPermissionsBuilder builder = new ClusterPermissionsBuilder();

  @Test
  public void testBuildEmptyClusterPermissions() {
    // Empty case: no roles, no principals and no bindings; the test only checks that build still
    // returns an object rather than null.
    Collection<RoleBinding> roleBindings = Collections.emptyList();
    ClusterPermissions clusterPermissions = builder.build(
        Collections.emptyMap(),
        Collections.emptyList(),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    assertNotNull(clusterPermissions);
  }

  @Test
  public void testBuildWithOnlySystemAdminRoleBinding() {
    // An empty resource set makes this a binding on the whole scope rather than on particular
    // resources.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SYSTEM_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()));
    // mapRolesByName keys the roles by name, so the builder can resolve the role name stored in
    // each binding; ResourceType.ALL applies no type filter.
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.SYSTEM_ADMIN_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // The system admin binding is expected to allow both describe and alter, for whole types and
    // for single named topics and groups alike.
    assertEquals(true, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(true, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(true, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildWithOnlySecurityAdminRoleBinding() {
    // Same shape as the system admin test, but with the security admin role, to show that describe
    // and alter are granted independently.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()));
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.SECURITY_ADMIN_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // Describe is true and alter is false for every query, so a role can allow reading access
    // information without allowing changes to it.
    assertEquals(true, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildWithResourceOwnerOnKafkaClusterRoleBinding() {
    // Resource owner bound only to the literal Cluster resource "kafka-cluster", not to the whole
    // scope.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            Collections.singleton(literal("Cluster", "kafka-cluster"))));
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // A binding on the cluster resource gives nothing on topics or groups: access from a
    // resource-scoped binding stays within its resource type.
    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
    // The CLUSTER type query is false while the literal "kafka-cluster" query is true, so owning
    // one named resource does not count as access to its whole type.
    assertEquals(false, clusterPermissions.canDescribeAccess(CLUSTER));
    assertEquals(false, clusterPermissions.canAlterAccess(CLUSTER));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Cluster", "kafka-cluster")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Cluster", "kafka-cluster")));
  }

  @Test
  public void testBuildWithResourceOwnerOnLiteralTopicRoleBinding() {
    // Resource owner bound to the single literal topic "t1".
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            Collections.singleton(literal("Topic", "t1"))));
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // Only "t1" is granted; the TOPIC type and the other topic "t2" stay false, which shows that a
    // literal pattern matches one exact name.
    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t2")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t2")));
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildWithResourceOwnerOnPrefixTopicRoleBinding() {
    // Resource owner bound to the prefixed topic pattern "s", which should match every topic whose
    // name starts with "s".
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            Collections.singleton(prefix("Topic", "s"))));
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    // "t1" does not start with "s", so it is false; "s" itself and "str" both match, so the prefix
    // also covers a name exactly equal to it.
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "s")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Topic", "s")));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "str")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Topic", "str")));
    // Groups stay false because the prefixed binding names only the Topic type.
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildWithASpecificResourceType() {
    // One binding covers two resources of different types, so the type filter passed to build
    // decides which of them count.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"),
                literal("Group", "g1"))));
    // GROUP as the resource type argument limits the result to group resources.
    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(Collections.singleton(RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        GROUP,
        roleBindings);

    // Topic "t1" is false even though the binding names it, because the GROUP filter drops it;
    // "g1" is kept. The GROUP type query stays false because the binding is for one group, not the
    // whole type.
    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildWithSecurityAdminAndResourceRoleBindings() {
    // A security admin binding on the whole scope plus a developer read binding on "t1" and "g1".
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()),
        new RoleBinding(USER_1, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"),
                literal("Group", "g1"))));

    ClusterPermissions clusterPermissions = builder.build(
        RoleUtils.mapRolesByName(ImmutableSet.of(
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // The expected results match the security admin test exactly, so the developer read binding
    // adds no alter access on "t1" or "g1" in these checks.
    assertEquals(true, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildSecurityAdminAndResourceOwnerRoleBindings() {
    // Three bindings: security admin on the scope, resource owner on "t1" and developer read on
    // "g1", to check how grants from different bindings combine.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()),
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"))),
        new RoleBinding(USER_1, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Group", "g1"))));

    ClusterPermissions clusterPermissions = builder.build(RoleUtils.mapRolesByName(ImmutableSet.of(
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE,
            RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // Describe on every query comes from security admin, while alter on "t1" comes only from the
    // resource owner binding; "g1" gets no alter because its developer read binding does not add
    // it.
    assertEquals(true, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildAndSkipUnknownRoles() {
    // Same three bindings as the previous test; only the role map passed to build changes.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()),
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"))),
        new RoleBinding(USER_1, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Group", "g1"))));

    // build without the RESOURCE_OWNER_ROLE
    ClusterPermissions clusterPermissions = builder.build(RoleUtils.mapRolesByName(ImmutableSet.of(
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE)),
        Collections.singleton(USER_1),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // Without the resource owner role in the map, its binding is skipped rather than causing a
    // failure, so alter on "t1" turns false while the security admin results stay as before.
    assertEquals(true, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(true, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(true, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildAndSkipUnknownPrincipal() {
    // Same bindings again, all for USER_1, while build is asked about a different principal.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()),
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"))),
        new RoleBinding(USER_1, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Group", "g1"))));

    // build for an unknown user
    ClusterPermissions clusterPermissions = builder.build(RoleUtils.mapRolesByName(ImmutableSet.of(
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE,
            RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(new KafkaPrincipal("User", "Unknown")),
        SCOPE,
        ResourceType.ALL,
        roleBindings);

    // Every query is false, including the ones security admin grants, so bindings only count when
    // their principal is in the set passed to build.
    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  @Test
  public void testBuildAndSkipUnknownScope() {
    // Same bindings in SCOPE, checked against a different cluster scope.
    Collection<RoleBinding> roleBindings = Arrays.asList(
        new RoleBinding(USER_1, RolesTestUtils.SECURITY_ADMIN_ROLE.name(), SCOPE,
            Collections.emptySet()),
        new RoleBinding(USER_1, RolesTestUtils.RESOURCE_OWNER_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Topic", "t1"))),
        new RoleBinding(USER_1, RolesTestUtils.DEVELOPER_READ_ROLE.name(), SCOPE,
            ImmutableSet.of(
                literal("Group", "g1"))));

    // build with an unknown scope
    ClusterPermissions clusterPermissions = builder.build(RoleUtils.mapRolesByName(ImmutableSet.of(
            RolesTestUtils.SECURITY_ADMIN_ROLE,
            RolesTestUtils.DEVELOPER_READ_ROLE,
            RolesTestUtils.RESOURCE_OWNER_ROLE)),
        Collections.singleton(USER_1),
        Scope.kafkaClusterScope("unknown"),
        ResourceType.ALL,
        roleBindings);

    // Every query is false because the bindings are in cluster scope "k1" and build was given
    // cluster scope "unknown", so bindings from another scope are not used.
    assertEquals(false, clusterPermissions.canDescribeAccess(TOPIC));
    assertEquals(false, clusterPermissions.canAlterAccess(TOPIC));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Topic", "t1")));
    assertEquals(false, clusterPermissions.canDescribeAccess(GROUP));
    assertEquals(false, clusterPermissions.canAlterAccess(GROUP));
    assertEquals(false, clusterPermissions.canDescribeAccess(literal("Group", "g1")));
    assertEquals(false, clusterPermissions.canAlterAccess(literal("Group", "g1")));
  }

  /**
   * Builds a pattern that matches only the given name of the given type, used both in bindings and
   * in single-resource queries.
   */
  private ResourcePattern literal(String type, String name) {
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }

  /**
   * Builds a prefixed pattern; with "s" it matches names such as "s" and "str" in the prefix test.
   */
  private ResourcePattern prefix(String type, String name) {
    return new ResourcePattern(type, name, PatternType.PREFIXED);
  }
}
