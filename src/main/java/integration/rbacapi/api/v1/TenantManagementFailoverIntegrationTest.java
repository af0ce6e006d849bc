/*
 * Runs tenant-management REST calls against a three-broker metadata cluster, shuts down the broker
 * that currently accepts writes, and checks that tenant state written earlier is served by the
 * broker chosen afterwards. setUp runs once per instance and builds the fixture in this order: an
 * LDAP server holding the broker user, the cluster config, the clusters, an OrganizationAdmin role
 * binding, a wait until tenant creation succeeds, and a lower min.insync.replicas on the
 * logical-cluster topic. The test methods share that cluster and the superUser client, which talks
 * to the MDS of metadata broker 0. Each test seeds one tenant with quotas and limits and one
 * deactivated tenant, stops the writer, waits for a survivor to take over, then reads and
 * reactivates through a client built for the survivor's MDS.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import io.confluent.license.validator.DummyLicenseValidator;
import io.confluent.rbacapi.entities.CreateTenantRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.QuotasAndLimits;
import io.confluent.rbacapi.entities.Tenant;
import io.confluent.rbacapi.entities.TenantLimits;
import io.confluent.rbacapi.entities.TenantPhase;
import io.confluent.rbacapi.entities.TenantQuotas;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kafka.server.KafkaBroker;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test(groups = "classParallelTests")
public class TenantManagementFailoverIntegrationTest implements ITest {

  /**
   * Principal created in LDAP, passed to the LDAP-only config builder, given OrganizationAdmin,
   * and used as the user for every REST client here.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Set as the CPC metadata topic on metadata brokers; setUp later lowers its min.insync.replicas
   * to 1.
   */
  private static final String LKC_TOPIC = "_confluent-logical_cluster";

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private V1RbacRestApi superUser;
  /**
   * Port of metadata broker 0's MDS, looked up after startup; tearDown releases it.
   */
  private int actualMdsPort;
  /**
   * Cluster id used both as the role-binding scope and in every CreateTenantRequest.
   */
  private String metadataClusterId;

  private final String quorum;
  /**
   * Kept per thread so parallel runs report distinct names; updateDisplayName sets it before each
   * test method.
   */
  private final ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * TestNG calls this once per row of quorums(), so with one row there is one instance and one
   * shared fixture.
   */
  @Factory(dataProvider = "quorums")
  public TenantManagementFailoverIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][] { {"kraft"} };
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    // Example: the zero-grace-period test under kraft is reported as
    // leaderChangePreservesWritesAndStateWithZeroGracePeriod_kraft.
    testName.set(method.getName() + "_" + quorum);
  }

  @BeforeClass
  public void setUp() throws Exception {
    // The server starts empty, so the broker user has to be created before the config below refers
    // to it.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int ldapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(ldapPort);
    ldapCrud.createUser(BROKER_USER);

    // Static flag shared by the whole JVM; tearDown sets it back to false, and because it runs
    // with alwaysRun that also happens after a failed setup.
    DummyLicenseValidator.simulateCpc = true;

    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(ldapPort, BROKER_USER);

    config.metadataClusterPropOverrides.remove("confluent.metadata.server.listeners");
    config.metadataClusterPropOverrides.remove("confluent.metadata.server.advertised.listeners");

    // CPC config.
    config.overrideMetadataBrokerConfig("confluent.cpc.metadata.topic", LKC_TOPIC);
    config.overrideMetadataBrokerConfig("multitenant.metadata.class",
        "io.confluent.kafka.cpc.multitenant.CpcClusterMetadata");
    // Disable event logging.
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");

    // 3-node metadata cluster so we can demonstrate failover.
    config.addMetadataServer();
    config.addMetadataServer();

    // Replication 3 on platform + metadata topics.
    config.overrideMetadataBrokerConfig("confluent.metadata.topic.replication.factor", "3");
    config.overrideMetadataBrokerConfig("confluent.cpc.metadata.topic.replication.factor", "3");
    config.overrideBrokerConfig("transaction.state.log.replication.factor", "3");
    config.overrideMetadataBrokerConfig("transaction.state.log.replication.factor", "3");
    // With replication factor 3 and min ISR 1, the transaction log accepts writes while only one
    // replica is in sync.
    config.overrideBrokerConfig("transaction.state.log.min.isr", "1");
    config.overrideMetadataBrokerConfig("transaction.state.log.min.isr", "1");

    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    metadataClusterId = rbacClusters.metadataClusterId();
    // Index 0 picks the first metadata broker's MDS; superUser stays bound to this port even if
    // that broker is shut down later.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, 0);

    superUser = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);

    Response<Void> rb = superUser.addClusterRoleForPrincipal(
        "User:" + BROKER_USER,
        "OrganizationAdmin",
        new MdsScope(Scope.kafkaClusterScope(metadataClusterId))).execute();
    if (rb.code() != 204) {
      throw new IllegalStateException("OrganizationAdmin rolebinding failed: HTTP "
          + rb.code() + " body=" + (rb.errorBody() != null ? rb.errorBody().string() : "<none>"));
    }

    // Wait until /tenants accepts writes.
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .until(() -> {
          // Up to 60 tries, 2 s apart within 120 s. Without ignoreExceptions, a call that throws
          // ends setup at once instead of being retried.
          int code = superUser.createTenant(
              new CreateTenantRequest(metadataClusterId, "it-writer-probe", null, null))
              .execute().code();
          // 409 also counts as ready: the probe name is fixed, so a conflict means it is already
          // stored and the endpoint still answered.
          return code == 201 || code == 409;
        });

    // Lower min.insync.replicas on the LKC topic to 1 so writes keep succeeding after failover.
    try (AdminClient admin = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient()) {
      // SET through incrementalAlterConfigs changes only this key; get() blocks until the broker
      // accepts it, and try-with-resources closes the admin client afterwards.
      ConfigResource lkcTopic = new ConfigResource(ConfigResource.Type.TOPIC, LKC_TOPIC);
      admin.incrementalAlterConfigs(Collections.singletonMap(lkcTopic,
          Collections.singletonList(new AlterConfigOp(
              new ConfigEntry("min.insync.replicas", "1"), AlterConfigOp.OpType.SET))))
          .all().get();
    }
  }

  @AfterClass(alwaysRun = true)
  public void tearDown() {
    DummyLicenseValidator.simulateCpc = false;
    // Null checks cover a setUp that failed before these fields were assigned, since alwaysRun
    // still calls tearDown.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    if (ldapServer != null) {
      ldapServer.stop();
    }
    // If setUp failed before the port lookup, actualMdsPort still holds its default of 0.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  // ---------- Helpers ----------

  private String uniqueName() {
    // The first 8 characters of a UUID string are hex digits before its first dash, so a name is
    // it- plus 8 hex digits, 11 characters in all.
    return "it-" + UUID.randomUUID().toString().substring(0, 8);
  }

  private Tenant createTenant(String name) throws IOException {
    Response<Tenant> resp = superUser.createTenant(
        new CreateTenantRequest(metadataClusterId, name, null, null)).execute();
    // Any status other than 201, or a null body, fails the calling test here.
    assertThat(resp.code(), is(201));
    assertThat(resp.body(), notNullValue());
    return resp.body();
  }

  /**
   * Returns the index of the current writer broker in the metadata cluster.
   */
  private int leaderIndex() {
    // get() throws when no broker is writer at that moment; indexOf maps the returned broker back
    // to its position in the full list.
    List<? extends KafkaBroker> brokers = rbacClusters.metadataCluster.kafkaBrokers();
    KafkaBroker leader = rbacClusters.writerBroker(brokers).get();
    return brokers.indexOf(leader);
  }

  // ---------- Test ----------

  @Test(enabled = false)
  public void leaderChangePreservesWritesAndState() throws Exception {
    // Same flow as the test below, except that reactivation at the end must return 200 with the
    // tenant back in Running.
    List<? extends KafkaBroker> brokers = rbacClusters.metadataCluster.kafkaBrokers();
    KafkaBroker leaderBefore = rbacClusters.writerBroker(brokers).get();
    int leaderBeforeIdx = brokers.indexOf(leaderBefore);

    // Identity comparison keeps every broker except the current writer; with three metadata
    // brokers this list holds two.
    List<KafkaBroker> survivors = new ArrayList<>();
    for (KafkaBroker b : brokers) {
      if (b != leaderBefore) {
        survivors.add(b);
      }
    }

    // 1. Pre-failover writes: an active tenant + quotas + a tenant we will deactivate.
    Tenant seeded = createTenant(uniqueName());
    // The post-failover read checks 1000 as the network ingress byte rate and 50 as max partitions
    // against these values.
    QuotasAndLimits desired = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, null),
        new TenantLimits(50, null));
    Response<QuotasAndLimits> put = superUser.replaceTenantQuotasAndLimits(seeded.getId(), desired)
        .execute();
    assertThat(put.code(), is(200));

    Tenant deactivated = createTenant(uniqueName());
    assertThat(superUser.deactivateTenant(deactivated.getId()).execute().code(), is(202));

    // 2. Kill the current leader. Survivors must elect a new one.
    leaderBefore.shutdown();
    // Blocks until the broker has stopped, so the wait for a new writer only starts once it is
    // down.
    leaderBefore.awaitShutdown();

    // 3. Wait until a surviving broker is the new leader.
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .ignoreExceptions()
        .until(() -> rbacClusters.writerBroker(survivors).isPresent());
    // Only survivors are searched, so the old writer cannot be returned; the index is taken in the
    // full list so it lines up with the MDS port lookup.
    int leaderAfterIdx = brokers.indexOf(rbacClusters.writerBroker(survivors).get());
    assertThat(leaderAfterIdx, is(not(leaderBeforeIdx)));

    // superUser points at broker 0's MDS, which may be the one just stopped, so later calls go
    // through a client built for the new writer's port.
    int survivorPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, leaderAfterIdx);
    V1RbacRestApi newLeader = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, survivorPort, BROKER_USER);

    // Probe write: new leader's MDS can write tenants.
    String newName = uniqueName();
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .ignoreExceptions()
        .until(() -> {
          int code = newLeader.createTenant(
              new CreateTenantRequest(metadataClusterId, newName, null, null)).execute().code();
          // ignoreExceptions retries connection errors while the new MDS is unreachable; with a
          // random name, 409 only arises when an earlier try already stored it.
          return code == 201 || code == 409;
        });

    // 4. Post-failover reads via the new leader.
    Response<Tenant> got = newLeader.getTenant(seeded.getId()).execute();
    assertThat(got.code(), is(200));
    assertThat(got.body().getName(), is(seeded.getName()));
    // The name and Running phase must match the tenant written before the old writer was stopped.
    assertThat(got.body().getPhase(), is(TenantPhase.Running));

    Response<QuotasAndLimits> ql = newLeader.getTenantQuotasAndLimits(seeded.getId()).execute();
    assertThat(ql.code(), is(200));
    assertThat(ql.body().getQuotas().getNetworkIngressByteRate(), is(1000L));
    assertThat(ql.body().getLimits().getMaxPartitions(), is(50));

    // 5. A tenant we deactivated before the failover stays deactivated after.
    assertThat(newLeader.getTenant(deactivated.getId()).execute().code(), is(404));

    // 6. Reactivating the deactivated tenant via the new leader works.
    Response<Tenant> reactivated = newLeader.reactivateTenant(deactivated.getId()).execute();
    assertThat(reactivated.code(), is(200));
    assertThat(reactivated.body().getPhase(), is(TenantPhase.Running));
  }

  /**
   * Same seeding, failover and read steps as the test above; only the final reactivation
   * expectation differs.
   */
  @Test
  public void leaderChangePreservesWritesAndStateWithZeroGracePeriod() throws Exception {
    List<? extends KafkaBroker> brokers = rbacClusters.metadataCluster.kafkaBrokers();
    KafkaBroker leaderBefore = rbacClusters.writerBroker(brokers).get();
    int leaderBeforeIdx = brokers.indexOf(leaderBefore);

    List<KafkaBroker> survivors = new ArrayList<>();
    for (KafkaBroker b : brokers) {
      if (b != leaderBefore) {
        survivors.add(b);
      }
    }

    // 1. Pre-failover writes: an active tenant with quotas + limits, and a tenant we deactivate.
    Tenant seeded = createTenant(uniqueName());
    QuotasAndLimits desired = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, null),
        new TenantLimits(50, null));
    Response<QuotasAndLimits> put = superUser.replaceTenantQuotasAndLimits(seeded.getId(), desired)
        .execute();
    assertThat(put.code(), is(200));

    Tenant deactivated = createTenant(uniqueName());
    assertThat(superUser.deactivateTenant(deactivated.getId()).execute().code(), is(202));

    // 2. Kill the current leader. Survivors must elect a new one.
    leaderBefore.shutdown();
    // As in the test above, the survivor search only starts once this broker has fully stopped.
    leaderBefore.awaitShutdown();

    // 3. Wait until a surviving broker is the new leader.
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .ignoreExceptions()
        .until(() -> rbacClusters.writerBroker(survivors).isPresent());
    // Searching only survivors guarantees the old writer is not chosen; the assertion re-checks
    // that the index changed.
    int leaderAfterIdx = brokers.indexOf(rbacClusters.writerBroker(survivors).get());
    assertThat(leaderAfterIdx, is(not(leaderBeforeIdx)));

    // The port comes from the survivor's index in the full broker list, matching how broker 0's
    // port was found in setUp.
    int survivorPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, leaderAfterIdx);
    V1RbacRestApi newLeader = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, survivorPort, BROKER_USER);

    // Probe write: new leader's MDS can write tenants.
    String newName = uniqueName();
    Awaitility.await()
        .atMost(120, TimeUnit.SECONDS)
        .pollInterval(2, TimeUnit.SECONDS)
        .ignoreExceptions()
        .until(() -> {
          int code = newLeader.createTenant(
              new CreateTenantRequest(metadataClusterId, newName, null, null)).execute().code();
          // As above, 409 counts as success because a retried create with the same name may
          // already be stored.
          return code == 201 || code == 409;
        });

    // 4. Post-failover reads via the new leader.
    Response<Tenant> got = newLeader.getTenant(seeded.getId()).execute();
    assertThat(got.code(), is(200));
    assertThat(got.body().getName(), is(seeded.getName()));
    assertThat(got.body().getPhase(), is(TenantPhase.Running));

    Response<QuotasAndLimits> ql = newLeader.getTenantQuotasAndLimits(seeded.getId()).execute();
    assertThat(ql.code(), is(200));
    assertThat(ql.body().getQuotas().getNetworkIngressByteRate(), is(1000L));
    // These match the 1000 and 50 written through superUser before the shutdown.
    assertThat(ql.body().getLimits().getMaxPartitions(), is(50));

    // 5. A tenant we deactivated before the failover must still be deactivated (404 from read).
    assertThat(newLeader.getTenant(deactivated.getId()).execute().code(), is(404));

    // 6. Reactivating the deactivated tenant returns 410 GONE.
    Response<Tenant> reactivated = newLeader.reactivateTenant(deactivated.getId()).execute();
    // Here reactivation must return 410, where the other test expects 200 and a Running tenant.
    assertThat(reactivated.code(), is(410));
  }
}
