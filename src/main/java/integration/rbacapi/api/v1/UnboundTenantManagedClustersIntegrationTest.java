/*
 * Integration tests that start an LDAP server and a single metadata cluster with the CPC
 * multi-tenant settings on, then check which tenants the managed-clusters endpoint lists for a
 * principal holding only a cluster-level role. setUp builds the cluster, waits for MDS to answer,
 * grants the broker user OrganizationAdmin and keeps probing tenant creation until it succeeds or
 * reports a conflict. The tests then reuse superUserClient, pkcId and ldapCrud. Each test creates
 * its own tenants and a fresh operator user, so tests share no names or grants. tearDown clears
 * the static license flag and stops both servers.
 */
package integration.rbacapi.api.v1;

import io.confluent.license.validator.DummyLicenseValidator;
import io.confluent.rbacapi.entities.CreateTenantRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Tenant;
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * End-to-end integration test that boots a real MDS broker (via RbacClusters + KafkaConfigTool)
 * with the CPC multi-tenant configuration enabled, plus an LDAP server for role binding.
 */
@Test(groups = "classParallelTests")
public class UnboundTenantManagedClustersIntegrationTest {

  /**
   * Serves as the LDAP user, the broker principal passed to the cluster config, and the identity
   * behind superUserClient.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Passed to the broker as the CPC metadata topic.
   */
  private static final String LKC_TOPIC = "_confluent-logical_cluster";

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private int actualMdsPort;

  private V1RbacRestApi superUserClient;
  /**
   * Metadata cluster id; every role binding and tenant request in this class is scoped to it.
   */
  private String pkcId;

  private final String quorum;

  /**
   * TestNG builds one instance per row of quorums, so each quorum gets its own servers and state.
   */
  @Factory(dataProvider = "quorums")
  public UnboundTenantManagedClustersIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] {{"kraft"}};
  }

  @BeforeClass
  public void setUp() throws Exception {
    // LDAP has to start first because its port goes into the broker config.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int ldapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(ldapPort);
    ldapCrud.createUser(BROKER_USER);

    // Let the license validator report CPC for the duration of this class.
    DummyLicenseValidator.simulateCpc = true;

    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(ldapPort, BROKER_USER);

    // Enable the CPC multi-tenant MDS features on the broker(s).
    config.overrideMetadataBrokerConfig("confluent.cpc.metadata.topic", LKC_TOPIC);
    // The broker loads this class by name for its multitenant metadata.
    config.overrideMetadataBrokerConfig(
        "multitenant.metadata.class",
        "io.confluent.kafka.cpc.multitenant.CpcClusterMetadata");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");

    // Single-broker minimal config needs these set to 1 for internal topics.
    for (String key : new String[] {
        "transaction.state.log.replication.factor",
        "transaction.state.log.min.isr"
    }) {
      // Applied to both broker config sets, so whichever one creates the transaction topics uses
      // factor and ISR 1.
      config.overrideBrokerConfig(key, "1");
      config.overrideMetadataBrokerConfig(key, "1");
    }

    // Built only after the static simulateCpc flag and all overrides are set, so the brokers start
    // with them.
    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    pkcId = rbacClusters.metadataClusterId();
    // The real port is known only after startup; tearDown releases it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    superUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER);
    // ConnectException is ignored while the HTTP listener is still coming up; a successful
    // getRoleNames call means MDS is serving requests.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> superUserClient.getRoleNames().execute().isSuccessful());

    // Grant the broker user OrganizationAdmin on the Kafka cluster.
    Response<Void> rb = superUserClient
        .addClusterRoleForPrincipal("User:" + BROKER_USER, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute();
    // Anything other than 204 aborts setup, and every test in the class then fails.
    if (rb.code() != 204) {
      throw new IllegalStateException("OrganizationAdmin rolebinding failed: HTTP " + rb.code());
    }

    // Wait until tenant creation works, probing with a real CREATE;
    // 201 or 409 means the tenant API is ready.
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .until(() -> {
          // The probe tenant "it-writer-probe" persists once created, so later probes get 409; the
          // tests use uniqueName so they never clash with it.
          int code = superUserClient
              .createTenant(new CreateTenantRequest(pkcId, "it-writer-probe", null, null))
              .execute()
              .code();
          return code == 201 || code == 409;
        });
  }

  @AfterClass
  public void tearDown() {
    // Reset before shutdown so the static flag does not stay set for other classes if shutdown
    // throws; the null checks cover a setUp that failed partway.
    DummyLicenseValidator.simulateCpc = false;
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    if (ldapServer != null) {
      ldapServer.stop();
    }
    // If setUp failed before the port lookup, actualMdsPort is still 0 here.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  private String uniqueName() {
    // Keeps the first 8 hex digits of a random UUID, giving names like "it-3f2a9c1b".
    return "it-" + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * Asserting 201 makes a failed create fail the test here instead of returning a null body.
   */
  private Tenant createTenant(String name) throws IOException {
    Response<Tenant> resp = superUserClient
        .createTenant(new CreateTenantRequest(pkcId, name, null, null))
        .execute();
    Assert.assertEquals(resp.code(), 201);
    return resp.body();
  }

  private static boolean hasCluster(List<MdsScope> scopes, String kafkaClusterId) {
    // Matches on the "kafka-cluster" entry of each scope's cluster map; a scope without that key
    // yields null, equals returns false, and an empty list gives false.
    return scopes.stream().anyMatch(s -> kafkaClusterId.equals(s.clusters().get("kafka-cluster")));
  }

  /**
   * An unbound tenant must be listed by {@code getManagedClustersForPrincipal} through a
   * pkc-level role assignment alone.
   */
  @Test
  public void pkcGrant_managedClustersListsUnboundTenant() throws Throwable {
    Tenant tenant = createTenant(uniqueName());

    // A new user per test keeps one test's grant from making another test's tenant visible.
    String operator = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal operatorPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, operator);
    ldapCrud.createUser(operator);

    // Pkc-level grant only: OrganizationAdmin on the parent Kafka cluster.
    Response<Void> grant = superUserClient
        .addClusterRoleForPrincipal(
            "User:" + operator, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute();
    Assert.assertEquals(grant.code(), 204);

    // The new binding is not visible at once, so the check is retried for up to 15 seconds;
    // untilAsserted repeats the query while the assertion fails.
    Awaitility.await()
        .atMost(15, TimeUnit.SECONDS)
        .untilAsserted(() -> {
          List<MdsScope> managed = superUserClient
              .getManagedClustersForPrincipal(operatorPrincipal, null)
              .execute()
              .body();
          Assert.assertTrue(hasCluster(managed, tenant.getId()),
              "unbound tenant should be listed via the pkc grant");
        });
  }

  /** Filtering by a cluster type must not list the unbound tenant. */
  @Test
  public void pkcGrant_managedClustersWithClusterTypeFilterExcludesUnboundTenant() throws Throwable {
    Tenant tenant = createTenant(uniqueName());

    String operator = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal operatorPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, operator);
    ldapCrud.createUser(operator);
    Response<Void> grant = superUserClient
        .addClusterRoleForPrincipal(
            "User:" + operator, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute();
    Assert.assertEquals(grant.code(), 204);

    // Poll until the inherited grant is incorporated and the unfiltered view lists the tenant.
    Awaitility.await()
        .atMost(15, TimeUnit.SECONDS)
        .untilAsserted(() -> {
          List<MdsScope> managed = superUserClient
              .getManagedClustersForPrincipal(operatorPrincipal, null)
              .execute()
              .body();
          Assert.assertTrue(hasCluster(managed, tenant.getId()));
        });

    // Queried only after the unfiltered view shows the tenant, so its absence here comes from the
    // filter and not from propagation delay.
    List<MdsScope> filtered = superUserClient
        .getManagedClustersForPrincipal(operatorPrincipal, ClusterType.CONNECT_CLUSTER)
        .execute()
        .body();
    Assert.assertFalse(hasCluster(filtered, tenant.getId()));
  }

  /** Deactivation must win over inherited grants. */
  @Test
  public void deactivatedTenant_notListedEvenWithPkcGrant() throws Throwable {
    Tenant active = createTenant(uniqueName());
    Tenant deactivated = createTenant(uniqueName());
    // The tenant is deactivated before the operator gets any grant.
    Assert.assertEquals(
        superUserClient.deactivateTenant(deactivated.getId()).execute().code(), 202);

    String operator = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    KafkaPrincipal operatorPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, operator);
    ldapCrud.createUser(operator);
    Response<Void> grant = superUserClient
        .addClusterRoleForPrincipal(
            "User:" + operator, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(pkcId)))
        .execute();
    Assert.assertEquals(grant.code(), 204);

    // Both assertions must pass on the same poll; seeing the active tenant shows the grant has
    // arrived, so the missing deactivated tenant is a real exclusion and not a delay.
    Awaitility.await()
        .atMost(15, TimeUnit.SECONDS)
        .untilAsserted(() -> {
          List<MdsScope> managed = superUserClient
              .getManagedClustersForPrincipal(operatorPrincipal, null)
              .execute()
              .body();
          Assert.assertTrue(hasCluster(managed, active.getId()));
          Assert.assertFalse(hasCluster(managed, deactivated.getId()),
              "deactivated tenant must not appear even with a pkc-level grant");
        });
  }
}
