/*
 * Integration tests for the managed-cluster lookup endpoints of the RBAC REST API. setUp starts an
 * LDAP server and an RBAC-enabled cluster, bootstraps the broker user as UserAdmin, and through it
 * makes a cross-cluster user admin UserAdmin on four scopes that share one Kafka cluster id. Each
 * test creates its own LDAP user and grants that user roles through the shared userAdminClient. It
 * then logs in as that user and checks either the list of managed clusters or the per-scope access
 * info. All tests read the static state built in setUp, so they can only run after it and before
 * tearDown.
 */
package integration.rbacapi.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.KafkaPrincipalUtil;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

/**
 * The data providers are parallel, so invocations may run at once; each one makes a fresh user so
 * role bindings from different invocations never overlap.
 */
@Test(groups = "classParallelTests")
public class ManagedClustersLookupTest {
  /**
   * The broker user name also serves as its password: every client built for it passes the name in
   * both credential positions.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Holds UserAdmin on all four test scopes and makes every role grant the tests need, so the
   * tests never act as the broker user.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";

  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;

  private static LdapCrud ldapCrud;
  private static int actualMdsPort;
  private static V1RbacRestApi userAdminClient;

  /**
   * All four scopes hang off this one Kafka id, which is why the raw JSON test can expect the id
   * in the body whichever scope is returned.
   */
  private static String kafkaId = "kafkaGUID";
  private static final MdsScope KAFKA_CLUSTER = ScopeBuilder.withKafka(kafkaId).build();
  private static final MdsScope KSQL_CLUSTER = ScopeBuilder.withKafka(kafkaId)
      .withKSQL("ksql1")
      .build();
  private static final MdsScope CONNECT_CLUSTER = ScopeBuilder.withKafka(kafkaId)
      .withConnect("connect1")
      .build();
  private static final MdsScope SCHEMA_REGISTRY_CLUSTER = ScopeBuilder.withKafka(kafkaId)
      .withSR("sr1")
      .build();
  /**
   * Only used to iterate when checking access per scope; its order differs from the expected
   * listing order in the data providers, so it must not be compared as a listing.
   */
  private static final List<MdsScope> ALL_TEST_SCOPES =
      Arrays.asList(KAFKA_CLUSTER, KSQL_CLUSTER, CONNECT_CLUSTER, SCHEMA_REGISTRY_CLUSTER);

  @BeforeClass
  public static void setUp() throws Exception {
    // The server starts with no users, so both fixed users have to be created before the cluster
    // authenticates against it.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
    // The MDS port is only known once the cluster is up; it is released in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // The first grant goes through the cluster harness rather than REST, because no principal can
    // yet make REST role grants.
    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE,
        BROKER_USER,
        "UserAdmin",
        kafkaId,
        Collections.emptySet());

    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER,
        BROKER_USER);

    // The REST listener may not be accepting connections yet, so ConnectException is ignored and
    // the call is retried for up to 30 seconds. A successful getRoleNames also proves the broker
    // user can authenticate, which the grants below need.
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    // The responses of these grants are not checked; if one fails, tests that grant on that scope
    // through userAdminClient fail later instead.
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
        "UserAdmin", KAFKA_CLUSTER).execute();

    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
        "UserAdmin", CONNECT_CLUSTER).execute();

    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
        "UserAdmin", KSQL_CLUSTER).execute();

    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN,
        "UserAdmin", SCHEMA_REGISTRY_CLUSTER).execute();

    // Shared by every test method to assign roles, so it must exist before any test runs.
    userAdminClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMIN,
        USER_ADMIN);
  }

  /**
   * Stops LDAP, then the cluster, and frees the looked-up port.
   */
  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Each row holds a role name, the scopes the listing should return after that role is granted on
   * all four scopes, and the access strings expected on each scope. Lists compare by order, so the
   * scope order here is the order the server must return. For example, Operator granted everywhere
   * still lists nothing.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterOnlyScopedRoleVisbilityAndAccess() {
    return new Object[][]{
        // role name, expected scopes, expected access
        {"ClusterAdmin", Collections.emptyList(), Collections.emptyList()},
        {"Operator", Collections.emptyList(), Collections.emptyList()},
        {"SecurityAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER,
            SCHEMA_REGISTRY_CLUSTER), Collections.singletonList("DescribeAccess")},
        {"SystemAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER,
            SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")},
        {"UserAdmin", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER,
            SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")}
    };
  }

  /**
   * Uses the first two provider columns; the access column is checked by test_clusterRoleAccess
   * with the same rows.
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_listManagedClustersOnRoleClusterScope(
      String roleName,
      List<MdsScope> expectedScopes,
      List<String> notUsedThisTest) throws IOException {
    // The unique suffix keeps parallel invocations on separate users and bindings.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);
    // A null cluster type asks for every managed cluster, unlike the filtered test further down.
    Response<List<MdsScope>> response = testUserClient
        .getManagedClustersForPrincipal(
            SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
            null).execute();
    assertEquals(200, response.code());

    // Setup matches expects?
    List<MdsScope> result = response.body();
    // Exact list equality, so an extra scope, a missing scope or a different order all fail.
    assertEquals(expectedScopes, result);
  }

  @Test
  public void test_ReturnedScopesDoNoReturnPath() throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, "UserAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, "UserAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, "UserAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, "UserAdmin");

    String basicAuthStr = testUser + ":" + testUser;
    // Builds the Basic auth value by hand: Base64 of "user:password", where the password equals
    // the user name; getBytes uses the platform default charset.
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
    javax.ws.rs.client.Client client = ClientBuilder.newClient();
    javax.ws.rs.core.Response response = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/lookup/managed/clusters/principal/User:" + testUser)
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    assertEquals(200, response.getStatus());
    // The body is read before the client is closed, since closing the client ends the connection
    // the entity comes from.
    String responseStr = response.readEntity(String.class);
    client.close();
    // Expects a JSON array of objects that carries a clusters field and the Kafka id. Because the
    // check is a plain substring search, any occurrence of "path" anywhere in the text fails the
    // last assertion.
    assertTrue(StringUtils.startsWith(responseStr, "[{"));
    assertTrue(responseStr.contains("clusters"));
    assertTrue(responseStr.contains(kafkaId));
    assertFalse(responseStr.contains("path"));
  }

  /**
   * Uses the third provider column. For each of the four scopes, the cluster-level access and
   * every resource type's access must equal the expected list. For example, SecurityAdmin must
   * yield ["DescribeAccess"] everywhere; an empty resource map makes the inner loop pass with
   * nothing to check.
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_clusterRoleAccess(
      String roleName,
      List<Scope> notUsedThisTest,
      List<String> expectedAccess) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
    RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);
    for (MdsScope testScope : ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response = testUserClient
          .getClustersAccessInfoForPrincipal(
              SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
              testScope).execute();
      assertEquals(200, response.code());
      ClusterAccessInfo cli = response.body();
      assertEquals(expectedAccess, cli.getClusterAccess());
      for (List<String> resourceAccess : cli.getResourcesAccess().values()) {
        assertEquals(expectedAccess, resourceAccess);
      }
    }
  }

  /**
   * Rows for resource-level roles; only ResourceOwner is expected to make all four clusters
   * visible and to grant AlterAccess and DescribeAccess.
   */
  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersOnRoleResourceScope() {
    return new Object[][]{
        // role name, expected scopes, expected access
        {"DeveloperRead", Collections.emptyList(), Collections.emptyList()},
        {"DeveloperWrite", Collections.emptyList(), Collections.emptyList()},
        {"DeveloperManage", Collections.emptyList(), Collections.emptyList()},
        {"ResourceOwner", Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER,
            SCHEMA_REGISTRY_CLUSTER), Arrays.asList("AlterAccess", "DescribeAccess")},
    };
  }

  /**
   * Grants the role on named resources in each scope rather than on whole clusters, then checks
   * the listing and the per-scope access.
   */
  @Test(dataProvider = "listManagedClustersOnRoleResourceScope")
  public void test_listManagedClustersOnRoleResourceScope(String roleName, List<MdsScope>
      expectedScopes, List<String> expectedResourceAccess) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Four Kafka resource types are bound under the Kafka scope; Topic, Group, TransactionalId and
    // Cluster each get one literal name.
    RoleCrudUtil.assignResourceRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("Topic", "t1",
            PatternType.LITERAL));
    RoleCrudUtil.assignResourceRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("Group", "g1",
            PatternType.LITERAL));
    RoleCrudUtil.assignResourceRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("TransactionalId",
            "TransactionId1", PatternType.LITERAL));
    RoleCrudUtil.assignResourceRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("Cluster", "kafka-cluster",
            PatternType.LITERAL));

    RoleCrudUtil.assignResourceRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("Connector", "c1",
            PatternType.LITERAL));
    RoleCrudUtil.assignResourceRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName,
        KafkaPrincipalUtil.newSingletonResource("Subject", "s1",
            PatternType.LITERAL));

    // DeveloperManage is not bound on Kek; every other role is, and the check below still expects
    // Kek to show no access.
    if (!"DeveloperManage".equals(roleName)) {
      // No view at all of Kek, even with enough permissions
      RoleCrudUtil.assignResourceRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName,
          KafkaPrincipalUtil.newSingletonResource("Kek", "k1",
              PatternType.LITERAL));
    }

    // DeveloperRead gets no KsqlCluster binding, so for that row the KSQL scope holds no binding
    // at all.
    if (!"DeveloperRead".equals(roleName)) {
      RoleCrudUtil.assignResourceRole(userAdminClient, KSQL_CLUSTER, testUser, roleName,
          KafkaPrincipalUtil.newSingletonResource("KsqlCluster", "ksql-cluster",
              PatternType.LITERAL));
    }

    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);
    Response<List<MdsScope>> response = testUserClient
        .getManagedClustersForPrincipal(
            SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
            null).execute();
    assertEquals(200, response.code());

    // Setup matches expects?
    List<MdsScope> result = response.body();
    // Same order-sensitive comparison as the cluster-role listing test.
    assertEquals(expectedScopes, result);

    // Setup matches expects?
    for (MdsScope testScope : ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response1 = testUserClient
          .getClustersAccessInfoForPrincipal(
              SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
              testScope).execute();
      assertEquals(200, response1.code());
      ClusterAccessInfo cli = response1.body();
      assertEquals(0, cli.getClusterAccess().size());
      for (String resourceType : cli.getResourcesAccess().keySet()) {
        List<String> resourceAccess = cli.getResourcesAccess().get(resourceType);
        if (resourceType.equals("Kek")) {
          assertEquals("Access for " + resourceType, Collections.emptyList(), resourceAccess);
        } else {
          assertEquals("Access for " + resourceType, expectedResourceAccess, resourceAccess);
        }

      }
    }
  }

  /**
   * Each row pairs a cluster type filter with the single scope it should select.
   */
  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersWithClusterTypeFilter() {
    return new Object[][]{
        // cluster type, expected scope
        {ClusterType.KAFKA_CLUSTER, KAFKA_CLUSTER},
        {ClusterType.KSQL_CLUSTER, KSQL_CLUSTER},
        {ClusterType.CONNECT_CLUSTER, CONNECT_CLUSTER},
        {ClusterType.SCHEMA_REGISTRY_CLUSTER, SCHEMA_REGISTRY_CLUSTER},
    };
  }

  /**
   * The user is SystemAdmin on all four scopes, so without a filter all four would be listed; the
   * filter must narrow the result to exactly the one matching scope.
   */
  @Test(dataProvider = "listManagedClustersWithClusterTypeFilter")
  public void test_listManagedClustersWithClusterTypeFilter(ClusterType clusterType,
      MdsScope expectedScope) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Setup: SystemAdmin on every test cluster
    RoleCrudUtil.assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, "SystemAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, "SystemAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, "SystemAdmin");
    RoleCrudUtil.assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser,
        "SystemAdmin");
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);
    Response<List<MdsScope>> response = testUserClient
        .getManagedClustersForPrincipal(
            SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
            clusterType).execute();
    assertEquals(200, response.code());

    // Setup matches expects?
    List<MdsScope> result = response.body();
    assertEquals(Collections.singletonList(expectedScope), result);
  }

  /**
   * Eight scope, resource type and name triples, covering every resource type used in this class.
   */
  @DataProvider
  public static Object[][] securityAdminAndResourceOwnerSpecificData() {
    return new Object[][]{
        {KAFKA_CLUSTER, "Topic", "t1"},
        {KAFKA_CLUSTER, "Group", "g1"},
        {KAFKA_CLUSTER, "TransactionalId", "tranId"},
        {KAFKA_CLUSTER, "Cluster", "kafka-cluster"},
        {KSQL_CLUSTER, "KsqlCluster", "ksql-cluster"},
        {CONNECT_CLUSTER, "Connector", "c1"},
        {SCHEMA_REGISTRY_CLUSTER, "Subject", "s1"},
        {SCHEMA_REGISTRY_CLUSTER, "Kek", "k1"}
    };
  }

  /**
   * Grants SecurityAdmin on the scope plus ResourceOwner on one resource. Cluster access must be
   * Describe only. The owned type must get Alter and Describe, except Kek, which stays at
   * Describe. Every other type keeps the Describe that SecurityAdmin alone yields.
   */
  @Test(dataProvider = "securityAdminAndResourceOwnerSpecificData")
  public void testSecurityAdminAndResourceOwner(MdsScope scope, String resourceType,
      String resourceName) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    RoleCrudUtil.assignClusterRole(userAdminClient, scope, testUser, "SecurityAdmin");
    RoleCrudUtil.assignResourceRole(userAdminClient, scope, testUser, "ResourceOwner",
        KafkaPrincipalUtil.newSingletonResource(resourceType, resourceName, PatternType.LITERAL));
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser);
    // Check access
    Response<ClusterAccessInfo> response = testUserClient
        .getClustersAccessInfoForPrincipal(
            SecurityUtils.parseKafkaPrincipal(KafkaPrincipalUtil.kafkaPrincipalString(testUser)),
            scope).execute();
    assertEquals(200, response.code());
    ClusterAccessInfo cli = response.body();
    // SecurityAdmin adds describe at cluster level, and the resource binding must not raise it to
    // alter.
    assertEquals(Collections.singletonList("DescribeAccess"), cli.getClusterAccess());
    for (String actualResourceType : cli.getResourcesAccess().keySet()) {
      List<String> resourceAccess = cli.getResourcesAccess().get(actualResourceType);
      if (StringUtils.equals(actualResourceType, resourceType)) {
        // Kek only gets describe access, even for its owner
        if (resourceType.equals("Kek")) {
          assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
        } else {
          assertEquals(Arrays.asList("AlterAccess", "DescribeAccess"), resourceAccess);
        }
      } else {
        // Types the user does not own still show DescribeAccess, which comes from the
        // SecurityAdmin role alone.
        assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
      }
    }
  }
}
