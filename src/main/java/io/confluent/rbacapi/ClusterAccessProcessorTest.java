/*
 * Tests ClusterAccessProcessor by stubbing AuthCache with the default RBAC policy and a fixed set
 * of role bindings for one principal in one scope. Each test then calls process once and checks
 * the returned ClusterAccessInfo: a cluster-level access list and a map from resource type to
 * access list. Every test also verifies that exactly one binding lookup was made for the exact
 * singleton scope set. Data providers run the same checks across Kafka resource types, cluster
 * roles and scope kinds. Mocks are built before each method and reset after it, so stubs and call
 * counts do not carry over between runs.
 */
package io.confluent.rbacapi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.services.ClusterAccessProcessor;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.RolesTestUtils;
import utils.ScopeBuilder;

public class ClusterAccessProcessorTest {

  /**
   * The one principal used by every stub and call. The stubs match it with eq, so another
   * principal would get Mockito's default empty set rather than the stubbed bindings.
   */
  private static final KafkaPrincipal USER_1 = new KafkaPrincipal("User", "user1");

  /**
   * The only collaborator handed to the processor; it supplies both the role definitions and the
   * principal's bindings.
   */
  @Mock
  private AuthCache authCache;

  @Mock
  private Authorizer authorizer;

  private ClusterAccessProcessor clusterAccessProcessor;

  @BeforeMethod
  public void setup() {
    // Must run before any stubbing, because the @Mock fields stay null until it does.
    MockitoAnnotations.initMocks(this);
    // Every expected access list below depends on these default role definitions, so the stub is
    // set before the processor is built.
    Mockito.when(authCache.rbacRoles())
        .thenReturn(RbacRoles.loadDefaultPolicy(false));

    // A fresh processor is built for each test method, over the freshly stubbed cache.
    clusterAccessProcessor = new ClusterAccessProcessor(authCache);
  }

  @AfterMethod
  public void tearDown() {
    // Clears stubs and recorded calls, so each times(1) verification counts only the current
    // test's lookup.
    Mockito.reset(authCache, authorizer);
  }

  // Test cases for processing with security admin and resource owner role bindings
  @Test
  public void testSecurityAdminAndResourceOwner() {
    // A scope holding only the Kafka cluster K1.
    MdsScope kafkaScope = ScopeBuilder
        .withKafka("K1")
        .build();

    // Two bindings: ResourceOwner on one literal topic, and SecurityAdmin with no resources, which
    // makes it cluster-wide.
    Mockito.when(authCache.rbacRoleBindings(ArgumentMatchers.eq(USER_1),
        ArgumentMatchers.eq(ImmutableSet.of(kafkaScope.scope()))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RolesTestUtils.RESOURCE_OWNER_ROLE.name(),
                    kafkaScope.scope(),
                    Collections.singletonList(literal("Topic", "kafka1_t1"))
                ),
                new RoleBinding(
                    USER_1,
                    RolesTestUtils.SECURITY_ADMIN_ROLE.name(),
                    kafkaScope.scope(),
                    Collections.emptyList()
                )
            )
        );

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope.scope());

    Mockito.verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope.scope()));

    // SecurityAdmin alone gives DescribeAccess at cluster level and on every Kafka type, as in
    // kafkaClusterRoleData. The topic binding adds AlterAccess only under Topic. Lists compare in
    // order, so AlterAccess before DescribeAccess is part of the expected result.
    Assert.assertThat(
        clusterAccessInfo,
        CoreMatchers.equalTo(
            new ClusterAccessInfo(
                ImmutableList.of("DescribeAccess"),
                ImmutableMap.of(
                    "Cluster", ImmutableList.of("DescribeAccess"),
                    "Group", ImmutableList.of("DescribeAccess"),
                    "Topic", ImmutableList.of("AlterAccess", "DescribeAccess"),
                    "TransactionalId", ImmutableList.of("DescribeAccess")
                )
            )
        )
    );
  }

  /**
   * Each row drives one run of testResourceOwnerRole with that resource type owned.
   */
  @DataProvider
  public static Object[][] kafkaResourceTypes() {
    return new Object[][]{
        {"Cluster"},
        {"Group"},
        {"Topic"},
        {"TransactionalId"}
    };
  }

  // Test cases for processing with resource owner either on a Kafka resource type, or an invalid one
  @Test(dataProvider = "kafkaResourceTypes")
  public void testResourceOwnerRole(String resourceType) {
    MdsScope kafkaScope = ScopeBuilder
        .withKafka("K1")
        .build();

    // Both bindings are ResourceOwner. One is on the parameterised type and the other is on a type
    // outside the Kafka set. The name kafka1_t1 is reused whatever the type is.
    Mockito.when(authCache.rbacRoleBindings(ArgumentMatchers.eq(USER_1),
        ArgumentMatchers.eq(ImmutableSet.of(kafkaScope.scope()))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RolesTestUtils.RESOURCE_OWNER_ROLE.name(),
                    kafkaScope.scope(),
                    Collections.singletonList(literal(resourceType, "kafka1_t1"))
                ),
                new RoleBinding(
                    USER_1,
                    RolesTestUtils.RESOURCE_OWNER_ROLE.name(),
                    kafkaScope.scope(),
                    Collections.singletonList(literal("BadResourceType", "pants"))
                )
            )
        );

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope.scope());

    Mockito.verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope.scope()));

    // For resource owner, the cluster access list is empty
    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(ImmutableList.of()));

    // All Kafka resource types are present in the resources access map
    Set<String> kafkaResourceTypes = new HashSet<>(ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId"));
    // The key set must equal the four Kafka types exactly, so BadResourceType must not appear as a
    // key.
    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(kafkaResourceTypes));

    // Valid resourceType should have contextual ACLs
    Assert.assertThat(
        clusterAccessInfo.getResourcesAccess().get(resourceType),
        CoreMatchers.equalTo(ImmutableList.of("AlterAccess", "DescribeAccess")
        )
    );

    // The invalid type "BadResourceType" should be ignored

    // All Kafka resource types that are not the valid resource type should have an empty list of access patterns
    kafkaResourceTypes.remove(resourceType);
    // With the Group row, for example, Topic, Cluster and TransactionalId must each map to an
    // empty list. A resource-level binding grants nothing on the other types.
    kafkaResourceTypes.forEach(
        rt -> Assert.assertThat(
            clusterAccessInfo.getResourcesAccess().get(rt),
            CoreMatchers.equalTo(ImmutableList.of())
        )
    );
  }

  /**
   * Each row pairs a cluster role with its expected access list. The same list is checked both as
   * the cluster access and under every Kafka type. ClusterAdmin and Operator expect empty lists.
   */
  @DataProvider
  public static Object[][] kafkaClusterRoleData() {
    return new Object[][]{
        {"SystemAdmin", ImmutableList.of("AlterAccess", "DescribeAccess")},
        {"UserAdmin", ImmutableList.of("AlterAccess", "DescribeAccess")},
        {"SecurityAdmin", ImmutableList.of("DescribeAccess")},
        {"ClusterAdmin", ImmutableList.of()},
        {"Operator", ImmutableList.of()}
    };
  }

  // Test cases for cluster level scoped roles
  @Test(dataProvider = "kafkaClusterRoleData")
  public void testClusterScopedRole(String clusterRole, List<String> accessList) {
    MdsScope kafkaScope = ScopeBuilder
        .withKafka("K1")
        .build();

    // A single binding with an empty resource list, so the role applies to the whole K1 cluster.
    Mockito.when(authCache.rbacRoleBindings(ArgumentMatchers.eq(USER_1),
        ArgumentMatchers.eq(ImmutableSet.of(kafkaScope.scope()))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    clusterRole,
                    kafkaScope.scope(),
                    Collections.emptyList()
                )
            )
        );

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope.scope());

    Mockito.verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope.scope()));

    // Check the entire cluster access list
    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(accessList));

    // All Kafka resource types should have the same access list as the cluster access list
    Set<String> kafkaResourceTypes = ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId");
    // Set equality ignores order, so the immutable expected set can be compared with the map's key
    // set.
    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(kafkaResourceTypes));

    // Cluster-scoped roles grant the same list on each type. For example, SecurityAdmin gives
    // DescribeAccess on all four types.
    kafkaResourceTypes.forEach(
        rt -> Assert.assertThat(
            clusterAccessInfo.getResourcesAccess().get(rt),
            CoreMatchers.equalTo(accessList)
        )
    );

  }

  /**
   * Each row pairs a scope with the resource-type keys expected when the principal has no
   * bindings. A Kafka-only scope gives the four Kafka types. Adding a Connect, Schema Registry or
   * KSQL cluster gives only that component's types, with no Kafka types.
   */
  @DataProvider
  public static Object[][] emptyScopeData() {
    return new Object[][]{
        {
            ScopeBuilder
                .withKafka("K1")
                .build(),
            ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId")
        },
        {
            ScopeBuilder
                .withKafka("K1")
                .withConnect("C1")
                .build(),
            ImmutableSet.of("Connector")
        },
        {
            ScopeBuilder
                .withKafka("K1")
                .withSR("S1")
                .build(),
            ImmutableSet.of("Subject", "Kek")
        },
        {
            ScopeBuilder
                .withKafka("K1")
                .withKSQL("ksql1")
                .build(),
            ImmutableSet.of("KsqlCluster")
        },
    };

  }

  // Test cases for a principal without role bindings in the scope
  // We want to return empty
  @Test(dataProvider = "emptyScopeData")
  public void testNoopResults(MdsScope scope, Set<String> resourceTypes) {

    // No bindings in this scope, so access can come only from the scope itself.
    Mockito.when(authCache.rbacRoleBindings(ArgumentMatchers.eq(USER_1),
        ArgumentMatchers.eq(ImmutableSet.of(scope.scope()))))
        .thenReturn(ImmutableSet.of());

    // The cluster access must still come back as an empty list, not null. The map keys reflect the
    // scope kind, while the values under those keys are not checked.
    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, scope.scope());

    Mockito.verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(scope.scope()));

    // Check the entire cluster access list
    Assert.assertThat(clusterAccessInfo.getClusterAccess(), CoreMatchers.equalTo(ImmutableList.of()));

    // The resource types of the scope are present
    Assert.assertThat(clusterAccessInfo.getResourcesAccess().keySet(), CoreMatchers.equalTo(resourceTypes));
  }

  // Helper to create Resource
  private ResourcePattern literal(String type, String name) {
    // A LITERAL pattern names exactly one resource by its full name rather than a prefix of names.
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }
}
