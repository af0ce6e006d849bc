/*
 * Integration tests that check how role bindings at the physical cluster (the metadata cluster id)
 * and at tenant logical cluster ids show up through the RBAC REST endpoints. setUp starts an LDAP
 * server and a KRaft cluster whose metadata brokers load CPC multitenant metadata. It then waits
 * until the metadata service answers. Each test creates its own LDAP users and grants roles
 * through the shared superUserClient at either scope. It then polls the endpoint under test until
 * the expected visibility, access, managed bindings, guidelines or managed clusters appear. The
 * cluster, LDAP server, client and the fixed TENANT_LKC id are shared by all tests, so the tests
 * stay independent only through their per-test user names and tenant ids.
 */
package integration.rbacapi.api.v1;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import io.confluent.license.validator.DummyLicenseValidator;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.ScopeBuilder;

/**
 * End-to-end coverage of role bindings granted at the physical cluster (PKC) scope versus a
 * tenant logical cluster (LKC) scope, checked through the visibility, cluster-access,
 * managed-rolebindings, guidelines and managed-clusters endpoints.
 *
 * <p>There are positive and negative cases for every shape/RPC.
 */
@Test(groups = "classParallelTests")
public class LkcToPkcFallbackIntegrationTest {

  /**
   * LDAP user created before the cluster starts and passed to the LDAP config. It is also the
   * identity behind superUserClient, which makes every grant and every query in these tests.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Topic name set as confluent.cpc.metadata.topic on the metadata brokers in setUp.
   */
  private static final String LKC_TOPIC = "_confluent-logical_cluster";
  // Tenant uses dashes only (no '_')
  private static final String TENANT_LKC = "lkc-fallbacktest";

  /**
   * Test harness built in setUp from the LDAP config and the quorum. tearDown shuts it down only
   * if construction got far enough to assign it.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  /**
   * Port the metadata service actually bound, looked up after the cluster starts. Used to build
   * the REST client and released in tearDown.
   */
  private int actualMdsPort;
  private V1RbacRestApi superUserClient;
  /**
   * Id of the metadata cluster. Every "PKC" grant in the tests uses it as the kafka-cluster scope.
   */
  private String pkcId;
  /**
   * Quorum mode supplied by the factory and handed to QuorumTestInfo when the cluster is built.
   */
  private final String quorum;

  /**
   * TestNG builds one instance of this class per row of the quorums provider. With the single row
   * below, all tests run once, in kraft mode.
   */
  @Factory(dataProvider = "quorums")
  public LkcToPkcFallbackIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  /**
   * Only "kraft" is listed. Adding a row would run the whole class again against a separate
   * cluster started by that instance's setUp.
   */
  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{
        {"kraft"}
    };
  }

  /**
   * The LDAP server has to start first, because its port feeds both the LDAP client and the
   * cluster config.
   */
  @BeforeClass
  public void setUp() throws Exception {
    // Starts with no users, so every principal used here must be created explicitly through
    // ldapCrud.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int ldapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(ldapPort);
    // The broker user must exist in LDAP before the cluster and the REST client that authenticates
    // as it are created.
    ldapCrud.createUser(BROKER_USER);
    // Simulate a CPC license for the duration of this class; reset in tearDown.
    DummyLicenseValidator.simulateCpc = true;

    // Builds an LDAP-backed RBAC config for the LDAP port and the broker user. The overrides below
    // are applied before the cluster is constructed.
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(ldapPort, BROKER_USER);
    config.overrideMetadataBrokerConfig("confluent.cpc.metadata.topic", LKC_TOPIC);
    // Metadata brokers load CpcClusterMetadata as their multitenant metadata class, alongside the
    // CPC metadata topic set just above.
    config.overrideMetadataBrokerConfig("multitenant.metadata.class",
        "io.confluent.kafka.cpc.multitenant.CpcClusterMetadata");
    // Turns the security event logger off on the metadata brokers.
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
    // The transaction state log must fit on the single broker of the test harness.
    for (String key : new String[]{"transaction.state.log.replication.factor",
        "transaction.state.log.min.isr"}) {
      // The same override goes into both the broker and metadata broker configs, so neither side
      // requests more replicas than the single broker can hold.
      config.overrideBrokerConfig(key, "1");
      config.overrideMetadataBrokerConfig(key, "1");
    }

    // Constructing RbacClusters starts the brokers. Everything below depends on them running.
    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    pkcId = rbacClusters.metadataClusterId();

    // The port is only known after startup, so the client cannot be built earlier.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    superUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);

    // ConnectException is ignored while the service is not yet accepting connections. The
    // role-names call is polled until it returns a 2xx response, and after 30 s Awaitility throws,
    // which fails setUp.
    Awaitility.given().ignoreException(ConnectException.class).await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> superUserClient.getRoleNames().execute().isSuccessful());
  }

  /**
   * alwaysRun makes this run even when setUp failed partway. That is why rbacClusters and
   * ldapServer are null-checked before use.
   */
  @AfterClass(alwaysRun = true)
  public void tearDown() {
    // Cleared first, so the static license flag is reset even if a shutdown call below throws.
    DummyLicenseValidator.simulateCpc = false;
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    if (ldapServer != null) {
      ldapServer.stop();
    }
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Synchronous Retrofit call that returns the parsed body. Retrofit gives a null body for non-2xx
   * responses, so a failed call surfaces as a NullPointerException in the caller's get(0). Callers
   * read responses by index in the same order as their requests.
   */
  private List<VisibilityResponse> visibility(V1RbacRestApi client, String principal,
      List<VisibilityRequest> requests) throws Exception {
    return client.getVisibilityForPrincipal(principal, requests).execute().body();
  }

  // ---------- positive tests ----------

  @Test
  public void pkcKafkaGrant_makesTenantKafkaVisible() throws Throwable {
    // Each test makes a fresh user with a unique numeric suffix. Principal strings take the
    // "User:TestUser-N" form used by addClusterRoleForPrincipal.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // Asks only about TENANT_LKC's Kafka cluster, with empty connect, schema-registry and ksql
    // lists. Nothing in this class registers that tenant, so visibility here comes only from the
    // bindings granted.
    List<VisibilityRequest> req = Collections
        .singletonList(new VisibilityRequest(TENANT_LKC,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

    // no bindings yet -> tenant lkc not visible
    assertFalse(visibility(superUserClient, testPrincipal, req).get(0)
        .kafkaCluster.visible);

    // grant a PKC-level binding
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "Operator", new MdsScope(
            Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // The grant may not be reflected at once, so untilAsserted re-runs this block until both
    // assertions pass or 15 s elapse. The id check confirms the response is about the tenant, not
    // the PKC the role was granted on.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      VisibilityResponse resp = visibility(superUserClient, testPrincipal, req).get(0);
      assertEquals(resp.kafkaCluster.id, TENANT_LKC);
      assertTrue(resp.kafkaCluster.visible);
    });
  }

  /**
   * A ClusterAdmin role on connect cluster c1 under the PKC should make c1 visible when asked
   * about under the tenant. It should leave c2 and the tenant Kafka cluster itself not visible.
   */
  @Test
  public void pkcSubClusterGrant_makesTenantSubClusterVisible() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // two connect clusters so the negative sub-cluster is not all-or-nothing
    List<VisibilityRequest> req = Collections
        .singletonList(new VisibilityRequest(TENANT_LKC,
            Arrays.asList("c1", "c2"), Collections.emptyList(), Collections.emptyList()));

    // Baseline before any grant. A fresh user should see neither the tenant nor either connect
    // cluster.
    VisibilityResponse before = visibility(superUserClient, testPrincipal, req).get(0);
    assertFalse(before.kafkaCluster.visible);
    for (VisibilityResponse.ClusterVisibility cv : before.connectClusters) {
      assertFalse(cv.visible, "no binding yet -> sub-cluster not visible");
    }

    // grant a connect sub-cluster role at the PKC level
    MdsScope pkcConnect = ScopeBuilder.withKafka(pkcId).withConnect("c1").build();
    // A 204 status means the binding was accepted. Any other code fails the test before polling
    // starts.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", pkcConnect)
        .execute().code(), 204);

    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      VisibilityResponse resp = visibility(superUserClient, testPrincipal, req).get(0);
      // A sub-cluster role does not make its parent Kafka cluster visible, so this stays false
      // even after the grant.
      assertFalse(resp.kafkaCluster.visible);
      // One entry per requested connect id (c1 and c2) is expected, so the loop below checks both
      // ids rather than an empty list.
      assertEquals(resp.connectClusters.size(), 2);
      for (VisibilityResponse.ClusterVisibility cv : resp.connectClusters) {
        if ("c1".equals(cv.id)) {
          assertTrue(cv.visible, "granted pkc connect sub-cluster should be visible at lkc");
        } else {
          assertFalse(cv.visible, "un-granted connect sub-cluster should not be visible");
        }
      }
    });
  }

  // ---------- negative tests ----------

  @Test
  public void noPkcGrant_tenantNotVisible() throws Throwable {
    // With no binding at all, every cluster in the request must be reported not visible. No
    // polling is needed, because nothing is granted that could change the answer.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // request the kafka tenant plus one connect, schema-registry and ksql sub-cluster; nothing
    // is granted, so every cluster must come back not visible
    List<VisibilityRequest> req = Collections
        .singletonList(new VisibilityRequest(TENANT_LKC,
            Collections.singletonList("c1"), Collections.singletonList("s1"),
            Collections.singletonList("k1")));

    // Each sub-cluster list holds one entry, for the single id requested, so get(0) reads c1, s1
    // and k1 in turn.
    VisibilityResponse resp = visibility(superUserClient, testPrincipal, req).get(0);
    assertFalse(resp.kafkaCluster.visible);
    assertFalse(resp.connectClusters.get(0).visible);
    assertFalse(resp.schemaRegistryClusters.get(0).visible);
    assertFalse(resp.ksqlClusters.get(0).visible);
  }

  // ---------- direct tenant grant: LKC is the scope owner itself ----------

  @Test
  public void lkcKafkaGrant_makesTenantKafkaVisible() throws Throwable {
    // Same flow as pkcKafkaGrant_makesTenantKafkaVisible, but the Operator role is bound to the
    // tenant id itself rather than to pkcId.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // Request only the tenant Kafka cluster, with no sub-clusters.
    List<VisibilityRequest> req = Collections
        .singletonList(new VisibilityRequest(TENANT_LKC,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

    // no bindings yet -> tenant lkc not visible
    assertFalse(visibility(superUserClient, testPrincipal, req).get(0)
        .kafkaCluster.visible);

    // grant a LKC-level binding directly
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "Operator", new MdsScope(
            Scope.kafkaClusterScope(TENANT_LKC)))
        .execute().code(), 204);

    // Polled until the direct tenant binding is reflected. The id check ties the result to
    // TENANT_LKC.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      VisibilityResponse resp = visibility(superUserClient, testPrincipal, req).get(0);
      assertEquals(resp.kafkaCluster.id, TENANT_LKC);
      assertTrue(resp.kafkaCluster.visible);
    });
  }

  /**
   * Mirror of the PKC sub-cluster test, with the connect c1 scope nested under TENANT_LKC instead
   * of pkcId.
   */
  @Test
  public void lkcSubClusterGrant_makesTenantSubClusterVisible() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // two connect clusters so the negative sub-cluster is not all-or-nothing
    List<VisibilityRequest> req = Collections
        .singletonList(new VisibilityRequest(TENANT_LKC,
            Arrays.asList("c1", "c2"), Collections.emptyList(), Collections.emptyList()));

    // Baseline before the grant: no Kafka or connect visibility for the new user.
    VisibilityResponse before = visibility(superUserClient, testPrincipal, req).get(0);
    assertFalse(before.kafkaCluster.visible);
    for (VisibilityResponse.ClusterVisibility cv : before.connectClusters) {
      assertFalse(cv.visible, "no binding yet -> sub-cluster not visible");
    }

    // grant a connect sub-cluster role directly under the LKC itself
    MdsScope lkcConnect = ScopeBuilder.withKafka(TENANT_LKC).withConnect("c1").build();
    // The binding is on connect c1 within the tenant scope built above.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", lkcConnect)
        .execute().code(), 204);

    // Same expectations as the PKC variant: c1 visible, c2 and the tenant Kafka cluster not.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      VisibilityResponse resp = visibility(superUserClient, testPrincipal, req).get(0);
      assertFalse(resp.kafkaCluster.visible);
      assertEquals(resp.connectClusters.size(), 2);
      for (VisibilityResponse.ClusterVisibility cv : resp.connectClusters) {
        if ("c1".equals(cv.id)) {
          assertTrue(cv.visible, "granted lkc connect sub-cluster should be visible");
        } else {
          assertFalse(cv.visible, "un-granted connect sub-cluster should not be visible");
        }
      }
    });
  }

  /**
   * A binding on one tenant must not leak to another tenant. Both tenant ids are unique per run,
   * so no other test's bindings can affect them.
   */
  @Test
  public void lkcGrant_onlyGrantedTenantVisible() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // two LKC tenants back-to-back: one granted, one not
    String lkcGranted = "lkc-granted-" + TestIndependenceUtil.getUniqueInteger();
    // Second tenant that gets no grant and serves as the control.
    String lkcOther = "lkc-other-" + TestIndependenceUtil.getUniqueInteger();
    // Two requests in one call. The responses are expected back in the same order: granted first,
    // other second.
    List<VisibilityRequest> req = Arrays.asList(
        new VisibilityRequest(lkcGranted,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
        new VisibilityRequest(lkcOther,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

    // no bindings yet -> neither tenant lkc visible
    List<VisibilityResponse> before = visibility(superUserClient, testPrincipal, req);
    // Neither tenant is visible before the grant.
    assertFalse(before.get(0).kafkaCluster.visible);
    assertFalse(before.get(1).kafkaCluster.visible);

    // grant a role on the first tenant lkc only
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "SystemAdmin", new MdsScope(
            Scope.kafkaClusterScope(lkcGranted)))
        .execute().code(), 204);

    // Checking the ids as well as the flags confirms which response belongs to which tenant,
    // instead of relying on list order alone.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<VisibilityResponse> resp = visibility(superUserClient, testPrincipal, req);
      assertEquals(resp.get(0).kafkaCluster.id, lkcGranted);
      assertTrue(resp.get(0).kafkaCluster.visible);
      assertEquals(resp.get(1).kafkaCluster.id, lkcOther);
      assertFalse(resp.get(1).kafkaCluster.visible);
    });
  }

  /**
   * One SystemAdmin binding at the PKC scope should make every tenant id asked about visible, even
   * ids never seen before this test.
   */
  @Test
  public void pkcGrant_allTenantsVisible() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // a few distinct LKC tenants back-to-back
    String lkc1 = "lkc-t1-" + TestIndependenceUtil.getUniqueInteger();
    String lkc2 = "lkc-t2-" + TestIndependenceUtil.getUniqueInteger();
    String lkc3 = "lkc-t3-" + TestIndependenceUtil.getUniqueInteger();
    // Three unique tenant ids, all queried in one visibility call.
    List<VisibilityRequest> req = Arrays.asList(
        new VisibilityRequest(lkc1,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
        new VisibilityRequest(lkc2,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
        new VisibilityRequest(lkc3,
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

    // no bindings yet -> none of them visible
    for (VisibilityResponse r : visibility(superUserClient, testPrincipal, req)) {
      // Before the grant none of the three tenants is visible.
      assertFalse(r.kafkaCluster.visible);
    }

    // a single grant at the PKC makes every tenant visible
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "SystemAdmin", new MdsScope(
            Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // Exactly three responses are expected, one per request. The message names the failing tenant
    // id.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<VisibilityResponse> resp = visibility(superUserClient, testPrincipal, req);
      assertEquals(resp.size(), 3);
      for (VisibilityResponse r : resp) {
        assertTrue(r.kafkaCluster.visible,
            "pkc grant should make tenant visible: " + r.kafkaCluster.id);
      }
    });
  }

  // ---------- getClustersAccessInfoForPrincipal ----------

  @Test
  public void pkcClusterAdminGrant_populatesTenantClusterAccess() throws Throwable {
    // The string form is used for the grant. The KafkaPrincipal object is used for the access-info
    // queries, which take a principal rather than a string.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, testUser);
    ldapCrud.createUser(testUser);

    // Access is always asked for at the tenant scope, even though the role is later granted at the
    // PKC.
    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // Sanity: nothing granted yet, no per-cluster operations on the tenant.
    assertTrue(superUserClient.getClustersAccessInfoForPrincipal(principal, tenantScope)
        .execute().body().getClusterAccess().isEmpty());

    // Grant OrganizationAdmin at the PKC; expect Describe + Alter on the tenant cluster.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // Only membership is checked, so extra access entries in the list do not fail the test.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<String> access = superUserClient
          .getClustersAccessInfoForPrincipal(principal, tenantScope)
          .execute().body().getClusterAccess();
      assertTrue(access.contains("DescribeAccess"), "expected DescribeAccess, got " + access);
      assertTrue(access.contains("AlterAccess"), "expected AlterAccess, got " + access);
    });
  }

  // ---------- getManagedResourcesForPrincipal ----------
  // A PKC-level OrganizationAdmin role lets the operator manage rolebindings granted to a
  // principal at a tenant LKC, while the operator's own PKC binding is not returned for the
  // tenant scope.

  @Test
  public void pkcGrant_managesTenantRolebindingsWithoutLeakingPkc() throws Throwable {
    // Two users: the operator receives the PKC OrganizationAdmin role, and the victim holds a
    // ClusterAdmin binding on the tenant.
    String operator = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String victim = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal operatorPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, operator);
    KafkaPrincipal victimPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, victim);
    ldapCrud.createUser(operator);
    ldapCrud.createUser(victim);

    // The tenant scope serves both as the victim's binding scope and as the scope of the
    // managed-resources query.
    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // Seed a tenant-scoped binding for the victim and a PKC-scoped binding for the operator.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            tenantScope)
        .execute().code(), 204);
    // operatorPrincipal.getType() is USER_TYPE, so this builds the same "User:name" string as the
    // line above.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(operatorPrincipal.getType() + ":" + operator,
            "OrganizationAdmin", new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // The second argument is passed as null. The query is scoped to the tenant, and the map
    // returned is keyed by principal, so containsKey checks whose bindings are listed.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      ManagedRoleBindings managed = superUserClient
          .getManagedResourcesForPrincipal(operatorPrincipal, null, tenantScope)
          .execute().body();
      // Operator manages the victim's tenant binding...
      assertTrue(managed.getClusterRoleBindings().containsKey(victimPrincipal),
          "operator should manage the tenant's binding");
      // ...but the PKC-only binding the operator holds isn't surfaced at the tenant scope.
      assertFalse(managed.getClusterRoleBindings().containsKey(operatorPrincipal),
          "pkc binding must not leak into the tenant's rolebindings");
    });
  }

  // ---------- getGuidelines ----------
  // A resource binding granted at the PKC is reported for a tenant LKC scope.

  @Test
  public void pkcResourceGrant_guidelinesReturnsSomeForTenant() throws Throwable {
    // Guidelines for AlterAccess on Topic are asked for at the tenant scope after a resource
    // binding at the PKC scope.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    // The grant goes to the PKC scope and the query targets the tenant scope, so the SOME result
    // can only come from PKC to tenant reach.
    MdsScope pkcScope = new MdsScope(Scope.kafkaClusterScope(pkcId));
    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // Sanity: no guidelines yet for the caller against the target.
    assertEquals(superUserClient
        .getGuidelines("Topic", testPrincipal, "AlterAccess", tenantScope)
        .execute().body().operationsResult,
        RoleBindingProcessing.OperationsResult.NONE);

    // Grant ResourceOwner on Topic:foo to the target at the PKC.
    superUserClient
        .addRoleResourcesForPrincipal(testPrincipal, "ResourceOwner",
            new ResourcesRequest(pkcScope,
                Collections.singletonList(
                    new ResourcePattern("Topic", "foo", PatternType.LITERAL))))
        .execute();

    // The resource grant above does not check its status code, unlike the cluster grants. A failed
    // grant therefore shows only as a 15 s timeout here.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      RoleBindingProcessing.OperationGuidelines g = superUserClient
          .getGuidelines("Topic", testPrincipal, "AlterAccess", tenantScope)
          .execute().body();
      assertEquals(g.operationsResult, RoleBindingProcessing.OperationsResult.SOME);
      // Beyond the SOME result, the returned patterns must include the literal Topic "foo" that
      // was granted.
      assertTrue(g.resourcePatterns.stream().anyMatch(rp -> "foo".equals(rp.name())),
          "expected pattern foo, got " + g.resourcePatterns);
    });
  }

  // ---------- getManagedClustersForPrincipal ----------

  @Test
  public void pkcGrant_managedClustersListsTenant() throws Throwable {
    // The victim is needed only as an LDAP user and binding holder. No KafkaPrincipal is built for
    // it, because the query is about the operator.
    String operator = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String victim = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal operatorPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, operator);
    ldapCrud.createUser(operator);
    ldapCrud.createUser(victim);

    // Target has a tenant binding; the operator gets OrganizationAdmin at the PKC and has no
    // direct grant on the tenant.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            new MdsScope(Scope.kafkaClusterScope(TENANT_LKC)))
        .execute().code(), 204);
    // The operator's only binding is at the PKC, so any tenant entry in the result must come
    // through that binding.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(operatorPrincipal.getType() + ":" + operator,
            "OrganizationAdmin", new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // getManagedClustersForPrincipal is called with null for its second argument and returns a
    // list of scopes.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<MdsScope> managed = superUserClient
          .getManagedClustersForPrincipal(operatorPrincipal, null)
          .execute().body();
      // Each scope is matched on its "kafka-cluster" entry. A scope whose map lacks that key
      // yields null and does not match.
      assertTrue(managed.stream()
          .anyMatch(s -> TENANT_LKC.equals(s.clusters().get("kafka-cluster"))),
          "tenant lkc should appear among manageable clusters");
    });
  }

  // ---------- direct tenant grant: getClustersAccessInfoForPrincipal ----------

  @Test
  public void lkcTenantAdminGrant_populatesTenantClusterAccess() throws Throwable {
    // TenantAdmin granted on the tenant itself should give the same DescribeAccess and AlterAccess
    // that the PKC OrganizationAdmin grant gives above.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, testUser);
    ldapCrud.createUser(testUser);

    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // grant TenantAdmin at the LKC itself
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(testPrincipal, "TenantAdmin", tenantScope)
        .execute().code(), 204);

    // Polled at the same tenant scope the role was granted on.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<String> access = superUserClient
          .getClustersAccessInfoForPrincipal(principal, tenantScope)
          .execute().body().getClusterAccess();
      assertTrue(access.contains("DescribeAccess"), "expected DescribeAccess, got " + access);
      assertTrue(access.contains("AlterAccess"), "expected AlterAccess, got " + access);
    });
  }

  // ---------- direct tenant grant: getManagedResourcesForPrincipal ----------

  @Test
  public void lkcGrant_managesTenantRolebindings() throws Throwable {
    // Here the admin's TenantAdmin binding and the victim's ClusterAdmin binding sit on the same
    // tenant scope, with no PKC binding involved.
    String admin = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String victim = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal adminPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, admin);
    KafkaPrincipal victimPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, victim);
    ldapCrud.createUser(admin);
    ldapCrud.createUser(victim);

    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // seed a tenant-scoped binding for the victim, then a TenantAdmin grant for the operator
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            tenantScope)
        .execute().code(), 204);
    // The victim's binding is added first, then the admin's. Both must be accepted with 204 before
    // polling.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(adminPrincipal.getType() + ":" + admin, "TenantAdmin",
            tenantScope)
        .execute().code(), 204);

    // Passes once the victim's binding shows up among those the admin manages at the tenant.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      ManagedRoleBindings managed = superUserClient
          .getManagedResourcesForPrincipal(adminPrincipal, null, tenantScope)
          .execute().body();
      assertTrue(managed.getClusterRoleBindings().containsKey(victimPrincipal),
          "tenant admin should manage the tenant's binding");
    });
  }

  // ---------- direct tenant grant: getGuidelines ----------

  @Test
  public void lkcResourceGrant_guidelinesReturnsSomeForTenant() throws Throwable {
    // No baseline check here. Only the SOME result after the direct tenant grant is verified, with
    // the Topic named "bar".
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = KafkaPrincipal.USER_TYPE + ":" + testUser;
    ldapCrud.createUser(testUser);

    MdsScope tenantScope = new MdsScope(Scope.kafkaClusterScope(TENANT_LKC));

    // grant a resource role directly on the LKC
    superUserClient
        .addRoleResourcesForPrincipal(testPrincipal, "ResourceOwner",
            new ResourcesRequest(tenantScope,
                Collections.singletonList(
                    new ResourcePattern("Topic", "bar", PatternType.LITERAL))))
        .execute();

    // Polled at the tenant scope where the resource binding was made.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      RoleBindingProcessing.OperationGuidelines g = superUserClient
          .getGuidelines("Topic", testPrincipal, "AlterAccess", tenantScope)
          .execute().body();
      assertEquals(g.operationsResult, RoleBindingProcessing.OperationsResult.SOME);
      // The returned patterns must include the granted literal Topic "bar".
      assertTrue(g.resourcePatterns.stream().anyMatch(rp -> "bar".equals(rp.name())),
          "expected pattern bar, got " + g.resourcePatterns);
    });
  }

  // ---------- direct tenant grant: getManagedClustersForPrincipal ----------

  @Test
  public void lkcGrant_managedClustersListsTenant() throws Throwable {
    // One user with a direct TenantAdmin binding on TENANT_LKC. No PKC binding is made for this
    // user.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, testUser);
    ldapCrud.createUser(testUser);

    // grant TenantAdmin directly on the LKC
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(principal.getType() + ":" + testUser, "TenantAdmin",
            new MdsScope(Scope.kafkaClusterScope(TENANT_LKC)))
        .execute().code(), 204);

    // The tenant should be among the scopes returned for this user. Other scopes in the list are
    // ignored.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      List<MdsScope> managed = superUserClient
          .getManagedClustersForPrincipal(principal, null)
          .execute().body();
      // the lkc is surfaced directly by the principal's own binding at it
      assertTrue(managed.stream()
          .anyMatch(s -> TENANT_LKC.equals(s.clusters().get("kafka-cluster"))),
          "tenant lkc should appear among manageable clusters");
    });
  }

  // ---------- side-by-side lkc + pkc grants: access-info ----------
  // The LKC-only path and the PKC path coexist without either suppressing the other. One
  // admin holds an LKC grant on tenantA, another holds a PKC grant that reaches both tenants.

  @Test
  public void clusterAccess_lkcGrantIsolated_pkcGrantSpansTenants() throws Throwable {
    // Fresh tenant ids keep these checks apart from bindings that other tests place on TENANT_LKC.
    String tenantA = "lkc-a-" + TestIndependenceUtil.getUniqueInteger();
    String tenantB = "lkc-b-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope scopeA = new MdsScope(Scope.kafkaClusterScope(tenantA));
    MdsScope scopeB = new MdsScope(Scope.kafkaClusterScope(tenantB));
    String adminLkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminPkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal lkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminLkc);
    KafkaPrincipal pkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminPkc);
    ldapCrud.createUser(adminLkc);
    ldapCrud.createUser(adminPkc);

    // adminLkc: TenantAdmin directly on tenantA
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + adminLkc, "TenantAdmin",
            scopeA)
        .execute().code(), 204);
    // adminPkc: OrganizationAdmin at the PKC.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(pkcPrincipal.getType() + ":" + adminPkc, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // Four checks in one poll: the LKC admin has access on A but not on B, and the PKC admin has
    // access on both. All must hold at once for the block to pass.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      // adminLkc has access on tenantA.
      assertFalse(superUserClient
          .getClustersAccessInfoForPrincipal(lkcPrincipal, scopeA)
          .execute().body().getClusterAccess().isEmpty());
      // adminLkc must NOT see access on tenantB.
      assertTrue(superUserClient
          .getClustersAccessInfoForPrincipal(lkcPrincipal, scopeB)
          .execute().body().getClusterAccess().isEmpty(),
          "lkc grant must not reach other tenant");
      // adminPkc (PKC OrgAdmin) sees access on both tenants.
      assertFalse(superUserClient
          .getClustersAccessInfoForPrincipal(pkcPrincipal, scopeA)
          .execute().body().getClusterAccess().isEmpty());
      // Tenant B has no direct binding for anyone here, so non-empty access for the PKC admin can
      // only come from the PKC binding.
      assertFalse(superUserClient
          .getClustersAccessInfoForPrincipal(pkcPrincipal, scopeB)
          .execute().body().getClusterAccess().isEmpty());
    });
  }

  // ---------- side-by-side lkc + pkc grants: managedClusters ----------

  @Test
  public void managedClusters_lkcGrantIsolated_pkcGrantSpansTenants() throws Throwable {
    // Three users: the victim holds bindings on both tenants, one admin holds TenantAdmin on
    // tenant A only, and the other holds OrganizationAdmin at the PKC.
    String tenantA = "lkc-a-" + TestIndependenceUtil.getUniqueInteger();
    String tenantB = "lkc-b-" + TestIndependenceUtil.getUniqueInteger();
    String victim = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminLkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminPkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal lkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminLkc);
    KafkaPrincipal pkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminPkc);
    ldapCrud.createUser(victim);
    ldapCrud.createUser(adminLkc);
    ldapCrud.createUser(adminPkc);

    // the victim holds a binding on both tenants.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            new MdsScope(Scope.kafkaClusterScope(tenantA)))
        .execute().code(), 204);
    // Without a binding on tenant B, the PKC admin's managed-clusters check for B would have
    // nothing to find.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            new MdsScope(Scope.kafkaClusterScope(tenantB)))
        .execute().code(), 204);
    // adminLkc: TenantAdmin locked to tenantA.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + adminLkc, "TenantAdmin",
            new MdsScope(Scope.kafkaClusterScope(tenantA)))
        .execute().code(), 204);
    // adminPkc: OrgAdmin at the PKC, spans both tenants.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(pkcPrincipal.getType() + ":" + adminPkc, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // Both admins' managed-cluster lists are checked in the same poll, so a result that is only
    // partly updated keeps retrying.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      // adminLkc only manages tenantA.
      List<MdsScope> lkcManaged = superUserClient
          .getManagedClustersForPrincipal(lkcPrincipal, null)
          .execute().body();
      // hasCluster matches on the kafka-cluster id only, so a scope that includes sub-clusters
      // under tenant A would also count.
      assertTrue(hasCluster(lkcManaged, tenantA), "lkc admin should manage its own tenant");
      assertFalse(hasCluster(lkcManaged, tenantB), "lkc admin must not manage the other tenant");

      // adminPkc's PKC OrgAdmin grant should manage both tenants.
      List<MdsScope> pkcManaged = superUserClient
          .getManagedClustersForPrincipal(pkcPrincipal, null)
          .execute().body();
      assertTrue(hasCluster(pkcManaged, tenantA), "pkc admin should manage tenant A");
      assertTrue(hasCluster(pkcManaged, tenantB), "pkc admin should manage tenant B");
    });
  }

  // ---------- side-by-side lkc + pkc grants: guidelines ----------

  @Test
  public void guidelines_lkcGrantIsolated_pkcGrantSpansTenants() throws Throwable {
    // Both admins own the same literal Topic "foo". One holds it at tenant A, the other at the
    // PKC, so only the scope differs.
    String tenantA = "lkc-a-" + TestIndependenceUtil.getUniqueInteger();
    String tenantB = "lkc-b-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope scopeA = new MdsScope(Scope.kafkaClusterScope(tenantA));
    MdsScope scopeB = new MdsScope(Scope.kafkaClusterScope(tenantB));
    String adminLkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminPkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(adminLkc);
    ldapCrud.createUser(adminPkc);

    // adminLkc: ResourceOwner on Topic:foo on tenantA.
    List<ResourcePattern> foo = Collections.singletonList(
        new ResourcePattern("Topic", "foo", PatternType.LITERAL));
    // Written with a literal "User:" prefix. This matches the USER_TYPE-based strings used
    // elsewhere, since Kafka's USER_TYPE is "User".
    superUserClient
        .addRoleResourcesForPrincipal("User:" + adminLkc, "ResourceOwner",
            new ResourcesRequest(scopeA, foo))
        .execute();
    // adminPkc: ResourceOwner on Topic:foo at the PKC.
    superUserClient
        .addRoleResourcesForPrincipal("User:" + adminPkc, "ResourceOwner",
            new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(pkcId)), foo))
        .execute();

    // Four guideline checks that must all hold in one pass: the LKC admin gets SOME on A and NONE
    // on B, and the PKC admin gets SOME on both.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      // adminLkc's tenantA grant ⇒ SOME for tenantA, NONE for tenantB.
      assertEquals(superUserClient
          .getGuidelines("Topic", "User:" + adminLkc, "AlterAccess", scopeA)
          .execute().body().operationsResult,
          RoleBindingProcessing.OperationsResult.SOME);
      // NONE on tenant B shows the tenant A binding does not extend to another tenant.
      assertEquals(superUserClient
          .getGuidelines("Topic", "User:" + adminLkc, "AlterAccess", scopeB)
          .execute().body().operationsResult,
          RoleBindingProcessing.OperationsResult.NONE);
      // adminPkc's PKC grant ⇒ SOME for both.
      assertEquals(superUserClient
          .getGuidelines("Topic", "User:" + adminPkc, "AlterAccess", scopeA)
          .execute().body().operationsResult,
          RoleBindingProcessing.OperationsResult.SOME);
      // SOME on tenant B, which has no binding of its own, shows the PKC binding reaches every
      // tenant queried.
      assertEquals(superUserClient
          .getGuidelines("Topic", "User:" + adminPkc, "AlterAccess", scopeB)
          .execute().body().operationsResult,
          RoleBindingProcessing.OperationsResult.SOME);
    });
  }

  // ---------- side-by-side lkc + pkc grants: managedRolebindings ----------

  @Test
  public void managedRolebindings_lkcGrantIsolated_pkcGrantSpansTenants() throws Throwable {
    // Same cast as the managed-clusters test, but checked through the managed-resources endpoint,
    // one query per admin per tenant scope.
    String tenantA = "lkc-a-" + TestIndependenceUtil.getUniqueInteger();
    String tenantB = "lkc-b-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope scopeA = new MdsScope(Scope.kafkaClusterScope(tenantA));
    MdsScope scopeB = new MdsScope(Scope.kafkaClusterScope(tenantB));
    String victim = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminLkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String adminPkc = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal victimPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, victim);
    KafkaPrincipal lkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminLkc);
    KafkaPrincipal pkcPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, adminPkc);
    ldapCrud.createUser(victim);
    ldapCrud.createUser(adminLkc);
    ldapCrud.createUser(adminPkc);

    // victim has bindings on both tenants.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            scopeA)
        .execute().code(), 204);
    // The victim's binding on tenant B gives the negative check for the LKC admin something to
    // exclude.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + victim, "ClusterAdmin",
            scopeB)
        .execute().code(), 204);
    // adminLkc: TenantAdmin locked to tenantA.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(KafkaPrincipal.USER_TYPE + ":" + adminLkc, "TenantAdmin",
            scopeA)
        .execute().code(), 204);
    // adminPkc: OrganizationAdmin at the PKC spans both tenants.
    assertEquals(superUserClient
        .addClusterRoleForPrincipal(pkcPrincipal.getType() + ":" + adminPkc, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute().code(), 204);

    // The LKC admin should see the victim's binding at tenant A but not at tenant B. The PKC admin
    // should see it at both.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      // adminLkc manages victim's tenantA binding only.
      assertTrue(superUserClient
          .getManagedResourcesForPrincipal(lkcPrincipal, null, scopeA)
          .execute().body().getClusterRoleBindings().containsKey(victimPrincipal));
      // At scope B the LKC admin holds no binding, so the victim's key must be absent from the map
      // returned.
      assertFalse(superUserClient
          .getManagedResourcesForPrincipal(lkcPrincipal, null, scopeB)
          .execute().body().getClusterRoleBindings().containsKey(victimPrincipal),
          "lkc admin must not manage the other tenant's bindings");
      // adminPkc (OrgAdmin at PKC) manages victim's bindings on both tenants.
      assertTrue(superUserClient
          .getManagedResourcesForPrincipal(pkcPrincipal, null, scopeA)
          .execute().body().getClusterRoleBindings().containsKey(victimPrincipal));
      // Passes only if the PKC OrganizationAdmin binding reaches tenant B, where the PKC admin has
      // no binding of its own.
      assertTrue(superUserClient
          .getManagedResourcesForPrincipal(pkcPrincipal, null, scopeB)
          .execute().body().getClusterRoleBindings().containsKey(victimPrincipal));
    });
  }

  /**
   * Returns true when any scope's "kafka-cluster" entry equals the given id. The id is the
   * receiver of equals, so a scope without that key compares against null and does not match.
   */
  private static boolean hasCluster(List<MdsScope> scopes, String kafkaClusterId) {
    return scopes.stream().anyMatch(s ->
        kafkaClusterId.equals(s.clusters().get("kafka-cluster")));
  }
}
