/*
 * Runs integration tests against the metadata service's tenant REST API, using a Kafka cluster
 * pair secured by LDAP-backed RBAC that setUp builds once for the class. setUp starts an LDAP
 * server holding one broker user and switches the metadata broker to a multitenant metadata
 * backend. It then grants that user an admin role on the metadata cluster and polls tenant
 * creation until the service accepts writes. Every test reaches the service through the shared
 * superUser client and creates tenants with random names, so results from one test cannot leak
 * into another's assertions. tearDown clears the static license flag and stops the clusters and
 * the LDAP server.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import io.confluent.license.validator.DummyLicenseValidator;
import io.confluent.rbacapi.entities.CreateTenantRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.QuotasAndLimits;
import io.confluent.rbacapi.entities.Tenant;
import io.confluent.rbacapi.entities.TenantLimits;
import io.confluent.rbacapi.entities.TenantPhase;
import io.confluent.rbacapi.entities.TenantQuotas;
import io.confluent.rbacapi.entities.TenantQuotasAndLimits;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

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

/**
 * Multi-tenant metadata integration tests against MDS (LDAP/RBAC) with
 * {@code multitenant.metadata.class} set on the metadata broker.
 *
 * <p>{@code Deleting} is not covered. Tests use unique tenant names because the clusters are
 * shared across the class.
 */
@Test(groups = "classParallelTests")
public class TenantManagementIntegrationTest implements ITest {

  /**
   * The single LDAP user, used as the broker principal in the cluster config and as the identity
   * of the superUser client, and given the OrganizationAdmin role in setUp.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Passed to the metadata broker as the topic name for its multitenant metadata backend.
   */
  private static final String LKC_TOPIC = "_confluent-logical_cluster";

  /**
   * Set up once in setUp and shared by every test method of this instance; tearDown checks the
   * cluster and LDAP fields for null because setUp may have failed before assigning them.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private V1RbacRestApi superUser;
  private int actualMdsPort;
  private String metadataClusterId;

  private final String quorum;
  /**
   * A ThreadLocal, so a thread running a test method reads back the name set by its own
   * BeforeMethod call through getTestName.
   */
  private final ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * TestNG builds one instance per row of the quorums provider, and each instance hands its quorum
   * value to QuorumTestInfo when it builds its clusters.
   */
  @Factory(dataProvider = "quorums")
  public TenantManagementIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  /**
   * Only one row is returned, so exactly one instance, for "kraft", is created.
   */
  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{
        new Object[]{"kraft"}
    };
  }

  public String getTestName() {
    return testName.get();
  }

  /**
   * Runs before each test so reports show the quorum; for example createAndGetTenant on "kraft" is
   * named "createAndGetTenant_kraft".
   */
  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    testName.set(method.getName() + "_" + quorum);
  }

  @BeforeClass
  public void setUp() throws Exception {
    // The server starts with no users, so the broker user must be created before the cluster
    // config refers to it.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int ldapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(ldapPort);
    ldapCrud.createUser(BROKER_USER);

    // Simulate a CPC license for the multitenant metadata backend (CpcClusterMetadata).
    DummyLicenseValidator.simulateCpc = true;

    // MDS uses LDAP/RBAC; the metadata broker runs the multitenant metadata backend.
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(ldapPort, BROKER_USER);
    // The metadata backend set on the next line reads its tenant data from this topic.
    config.overrideMetadataBrokerConfig(
        "confluent.cpc.metadata.topic", LKC_TOPIC);
    config.overrideMetadataBrokerConfig(
        "multitenant.metadata.class", "io.confluent.kafka.cpc.multitenant.CpcClusterMetadata");
    // Disable the security event logger on the metadata (MDS) broker.
    config.overrideMetadataBrokerConfig(
        "confluent.security.event.logger.enable", "false");
    // Lower the internal transaction-state log replication to 1 on both brokers.
    for (String key : new String[]{
        "transaction.state.log.replication.factor",
        "transaction.state.log.min.isr"}) {
      // Each key goes to both the regular broker and the metadata broker so the two stay in step.
      config.overrideBrokerConfig(key, "1");
      config.overrideMetadataBrokerConfig(key, "1");
    }
    // The metadata cluster id and the service port are read from the clusters only after this
    // constructor returns, and tests build tenant requests from that id.
    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    metadataClusterId = rbacClusters.metadataClusterId();
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // The client targets the advertised host at the port found at runtime, not a fixed port, and
    // is built for BROKER_USER.
    superUser = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
    // Binds OrganizationAdmin at the metadata cluster's scope; tenant calls made later through
    // superUser rely on this binding.
    Response<Void> rb = superUser
        .addClusterRoleForPrincipal("User:" + BROKER_USER, "OrganizationAdmin",
            new MdsScope(Scope.kafkaClusterScope(metadataClusterId)))
        .execute();
    // Any status other than 204 No Content aborts setup, with the error body in the message when
    // there is one, so tests never run without the role.
    if (rb.code() != 204) {
      throw new IllegalStateException("OrganizationAdmin rolebinding failed: HTTP "
          + rb.code() + " body=" + (rb.errorBody() != null ? rb.errorBody().string() : "<none>"));
    }

    // Probe until the MDS tenant API is ready for writes (a create returns 201, or 409 if the
    // probe tenant already exists).
    Awaitility.await().atMost(120L, TimeUnit.SECONDS).pollInterval(2L, TimeUnit.SECONDS)
        .until(() -> {
          // Uses the fixed name "it-writer-probe", which uniqueName cannot produce since its
          // suffix is eight hex digits; the first accepted probe gets 201 and later ones 409, and
          // both count as ready.
          int code = superUser
              .createTenant(new CreateTenantRequest(metadataClusterId, "it-writer-probe", null, null))
              .execute().code();
          // Polling every 2 seconds for up to 120 seconds allows about 60 attempts before
          // Awaitility fails setup with a timeout.
          return code == 201 || code == 409;
        });
  }

  /**
   * alwaysRun makes cleanup happen even after a failed setUp, which is why each resource is
   * null-checked.
   */
  @AfterClass(alwaysRun = true)
  public void tearDown() {
    // The flag is static, so it is cleared here to stop the simulated license carrying over to
    // other test classes in the same JVM.
    DummyLicenseValidator.simulateCpc = false;
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    if (ldapServer != null) {
      ldapServer.stop();
    }
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /** A random tenant name, so tests don't collide with each other. */
  private String uniqueName() {
    // Takes the first eight hex digits of a random UUID, e.g. "it-3f2a9c1b", giving 32 random bits
    // per name.
    return "it-" + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * Sends null for the request's last two fields, so no quotas or limits are set at creation; the
   * asserts make the calling test fail unless the tenant was created with 201 and a body.
   */
  private Tenant createTenant(String name) throws IOException {
    Response<Tenant> resp = superUser
        .createTenant(new CreateTenantRequest(metadataClusterId, name, null, null))
        .execute();
    assertThat(resp.code(), is(201));
    assertThat(resp.body(), notNullValue());
    return resp.body();
  }

  /**
   * A null phase lists tenants without a phase filter; only the ids are returned, so callers check
   * membership with contains.
   */
  private List<String> listedIds(String phase) throws IOException {
    Response<List<Tenant>> resp = superUser.listTenants(null, phase).execute();
    assertThat(resp.code(), is(200));
    return resp.body().stream().map(Tenant::getId).collect(Collectors.toList());
  }

  @Test
  public void createAndGetTenant() throws IOException {
    String name = uniqueName();
    Tenant created = createTenant(name);
    // A new tenant starts in the Running phase and must be readable by the returned id straight
    // away.
    assertThat(created.getId(), startsWith("lkc-cpc"));
    assertThat(created.getName(), is(name));
    assertThat(created.getPhase(), is(TenantPhase.Running));

    Response<Tenant> got = superUser.getTenant(created.getId()).execute();
    assertThat(got.code(), is(200));
    assertThat(got.body().getName(), is(name));
  }

  @Test
  public void createDuplicateActiveNameReturns409() throws IOException {
    String name = uniqueName();
    createTenant(name);

    Response<Tenant> dup = superUser
        .createTenant(new CreateTenantRequest(metadataClusterId, name, null, null))
        .execute();
    assertThat(dup.code(), is(409));
  }

  @Test
  public void createWithMismatchedKafkaClusterIdReturns400() throws IOException {
    // The request's cluster id differs from metadataClusterId, and the service answers 400, so
    // tenants can only be created for the local metadata cluster.
    Response<Tenant> resp = superUser
        .createTenant(new CreateTenantRequest("lkc-not-the-local-pkc", uniqueName(), null, null))
        .execute();
    assertThat(resp.code(), is(400));
  }

  @Test
  public void getNonexistentTenantReturns404() throws IOException {
    // An id that was never created gives 404 instead of an empty body.
    assertThat(superUser.getTenant("lkc-doesnotexist").execute().code(),
        is(404));
  }

  @Test
  public void invalidPhaseQueryReturns400() throws IOException {
    // A phase value the service does not recognise is a client error, 400, not an empty list.
    assertThat(superUser.listTenants(null, "bogus").execute().code(),
        is(400));
  }

  @Test(enabled = false)
  public void listFiltersByPhase() throws IOException {
    Tenant running = createTenant(uniqueName());
    Tenant deactivated = createTenant(uniqueName());
    assertThat(superUser.deactivateTenant(deactivated.getId()).execute().code(),
        is(202));

    List<String> all = listedIds(null);
    assertThat(all.contains(running.getId()), is(true));
    assertThat(all.contains(deactivated.getId()), is(true));

    List<String> onlyRunning = listedIds("running");
    assertThat(onlyRunning.contains(running.getId()), is(true));
    assertThat(onlyRunning.contains(deactivated.getId()), is(false));

    List<String> onlyDeactivated = listedIds("deactivated");
    assertThat(onlyDeactivated.contains(deactivated.getId()), is(true));
    assertThat(onlyDeactivated.contains(running.getId()), is(false));
  }

  /**
   * Deactivation is accepted with 202, and the list assertions that follow expect the tenant to be
   * gone at once.
   */
  @Test
  public void listOmitsDeactivatedTenantsWithZeroGracePeriod() throws IOException {
    Tenant running = createTenant(uniqueName());
    Tenant deactivated = createTenant(uniqueName());
    assertThat(superUser.deactivateTenant(deactivated.getId()).execute().code(),
        is(202));

    // Unfiltered list omits the deactivated tenant: with a zero grace period a deactivated
    // tenant is not kept in the list.
    List<String> all = listedIds(null);
    assertThat(all.contains(running.getId()), is(true));
    assertThat(all.contains(deactivated.getId()), is(false));

    List<String> onlyRunning = listedIds("running");
    assertThat(onlyRunning.contains(running.getId()), is(true));
    assertThat(onlyRunning.contains(deactivated.getId()), is(false));

    // Even an explicit deactivated query returns nothing.
    List<String> onlyDeactivated = listedIds("deactivated");
    assertThat(onlyDeactivated.contains(deactivated.getId()), is(false));
    // The empty check is stronger than the line above: no deactivated tenant, including those from
    // other tests, may be listed.
    assertThat(onlyDeactivated.isEmpty(), is(true));
  }

  @Test(enabled = false)
  public void deactivatedNameStaysReservedThenReactivates() throws IOException {
    String name = uniqueName();
    Tenant t = createTenant(name);
    assertThat(superUser.deactivateTenant(t.getId()).execute().code(),
        is(202));

    // The deactivated name is still reserved, so creating it returns 409.
    Response<Tenant> dup = superUser
        .createTenant(new CreateTenantRequest(metadataClusterId, name, null, null))
        .execute();
    assertThat(dup.code(), is(409));

    // Deactivated tenants are hidden from the lookup API until reactivated.
    assertThat(superUser.getTenant(t.getId()).execute().code(), is(404));

    Response<Tenant> re = superUser.reactivateTenant(t.getId()).execute();
    assertThat(re.code(), is(200));
    assertThat(re.body().getPhase(), is(TenantPhase.Running));
    assertThat(superUser.getTenant(t.getId()).execute().code(), is(200));
  }

  /**
   * Walks one name through create, deactivate, a refused reactivation and re-creation under the
   * same name.
   */
  @Test
  public void deactivatedTenantCannotBeReactivatedWithZeroGracePeriod() throws IOException {
    String name = uniqueName();
    Tenant t = createTenant(name);
    assertThat(superUser.deactivateTenant(t.getId()).execute().code(),
        is(202));

    // Deactivated tenants are hidden from the lookup API.
    assertThat(superUser.getTenant(t.getId()).execute().code(), is(404));

    // With a zero grace period, reactivation is rejected with 410 Gone.
    Response<Tenant> re = superUser.reactivateTenant(t.getId()).execute();
    // 410 Gone means the tenant cannot come back, unlike 404 for an id that never existed.
    assertThat(re.code(), is(410));

    // The tenant is still not visible.
    assertThat(superUser.getTenant(t.getId()).execute().code(), is(404));

    // Re-creating the same name succeeds with a fresh tenant id.
    Response<Tenant> recreated = superUser
        .createTenant(new CreateTenantRequest(metadataClusterId, name, null, null))
        .execute();
    assertThat(recreated.code(), is(201));
    // The name is freed for reuse, but the new tenant gets a fresh id, not the old one.
    assertThat(recreated.body().getId(), is(not(t.getId())));
  }

  /**
   * The quota arguments are ingress rate, egress rate and broker request threads, and the limit
   * arguments are max partitions and max message size, as the assertions below read them back.
   */
  @Test
  public void getAndReplaceQuotasAndLimits() throws IOException {
    Tenant t = createTenant(uniqueName());

    // GET succeeds for a new tenant.
    assertThat(superUser.getTenantQuotasAndLimits(t.getId()).execute().code(), is(200));

    // PUT replaces them and echoes the stored result.
    QuotasAndLimits desired = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, null), new TenantLimits(50, 2_097_152));
    Response<QuotasAndLimits> put =
        superUser.replaceTenantQuotasAndLimits(t.getId(), desired).execute();
    assertThat(put.code(), is(200));
    assertThat(put.body().getQuotas().getNetworkIngressByteRate(), is(1000L));
    assertThat(put.body().getLimits().getMaxPartitions(), is(50));
    assertThat(put.body().getLimits().getMaxMessageSizeBytes(), is(2_097_152));

    // A subsequent GET reflects the new values (the max message size limit round-trips).
    Response<QuotasAndLimits> got = superUser.getTenantQuotasAndLimits(t.getId()).execute();
    assertThat(got.body().getLimits().getMaxMessageSizeBytes(), is(2_097_152));
  }

  /**
   * Only the max message size limit is given at creation (max partitions is null), and it must
   * appear in a later quotas-and-limits read.
   */
  @Test
  public void createTenantSetsMaxMessageSizeBytes() throws IOException {
    // Limits passed at creation are returned by getTenantQuotasAndLimits.
    Response<Tenant> created = superUser
        .createTenant(new CreateTenantRequest(
            metadataClusterId, uniqueName(), null, new TenantLimits(null, 4_194_304)))
        .execute();
    assertThat(created.code(), is(201));

    Response<QuotasAndLimits> got =
        superUser.getTenantQuotasAndLimits(created.body().getId()).execute();
    assertThat(got.body().getLimits().getMaxMessageSizeBytes(), is(4_194_304));
  }

  /**
   * Checks that broker request threads round-trips as 5.0 through both the PUT response and a
   * later GET, then that a replace without it returns null.
   */
  @Test
  public void replaceQuotasAndLimitsSetsRequestThreadsAndOmittingItLeavesBrokerDefault()
      throws IOException {
    Tenant t = createTenant(uniqueName());

    QuotasAndLimits withRequestThreads = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, 5.0), new TenantLimits(50, null));
    Response<QuotasAndLimits> put =
        superUser.replaceTenantQuotasAndLimits(t.getId(), withRequestThreads).execute();
    assertThat(put.code(), is(200));
    assertThat(put.body().getQuotas().getBrokerRequestThreads(), is(5.0));

    Response<QuotasAndLimits> got = superUser.getTenantQuotasAndLimits(t.getId()).execute();
    assertThat(got.body().getQuotas().getBrokerRequestThreads(), is(5.0));

    // A replace without broker_request_threads clears the override, so the read-back reports
    // broker_request_threads: null.
    QuotasAndLimits withoutRequestThreads = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, null), new TenantLimits(50, null));
    Response<QuotasAndLimits> cleared =
        superUser.replaceTenantQuotasAndLimits(t.getId(), withoutRequestThreads).execute();
    assertThat(cleared.code(), is(200));
    assertThat(cleared.body().getQuotas().getBrokerRequestThreads(), nullValue());
  }

  /**
   * Tenant b keeps the values it was created with and is only checked for presence, while tenant a
   * gets specific values to compare.
   */
  @Test
  public void bulkQuotasAndLimitsMatchesPerTenantReads() throws IOException {
    Tenant a = createTenant(uniqueName());
    Tenant b = createTenant(uniqueName());

    // Give tenant a distinct config so the bulk read has something specific to match.
    QuotasAndLimits desired = new QuotasAndLimits(
        new TenantQuotas(4000L, 8000L, null), new TenantLimits(25, null));
    assertThat(superUser.replaceTenantQuotasAndLimits(a.getId(), desired).execute().code(),
        is(200));

    // The bulk endpoint reflects what the per-tenant read returns for the same tenant.
    Response<List<TenantQuotasAndLimits>> bulk =
        superUser.listTenantQuotasAndLimits(null, null).execute();
    assertThat(bulk.code(), is(200));

    // Entries are found by tenant id because the bulk list also holds tenants from other tests and
    // the probe tenant.
    TenantQuotasAndLimits entryA = bulk.body().stream()
        .filter(e -> e.getTenantId().equals(a.getId())).findFirst().orElse(null);
    assertThat(entryA, notNullValue());
    assertThat(entryA.getQuotas().getNetworkIngressByteRate(), is(4000L));
    assertThat(entryA.getLimits().getMaxPartitions(), is(25));

    TenantQuotasAndLimits entryB = bulk.body().stream()
        .filter(e -> e.getTenantId().equals(b.getId())).findFirst().orElse(null);
    assertThat(entryB, notNullValue());

    Response<QuotasAndLimits> perTenant = superUser.getTenantQuotasAndLimits(a.getId()).execute();
    assertThat(perTenant.body().getQuotas().getNetworkIngressByteRate(),
        is(entryA.getQuotas().getNetworkIngressByteRate()));
  }

  /**
   * Filtering the bulk endpoint by "running" must drop the tenant that was just deactivated.
   */
  @Test
  public void bulkQuotasAndLimitsFiltersByPhase() throws IOException {
    Tenant running = createTenant(uniqueName());
    Tenant deactivated = createTenant(uniqueName());
    assertThat(superUser.deactivateTenant(deactivated.getId()).execute().code(),
        is(202));

    Response<List<TenantQuotasAndLimits>> onlyRunning =
        superUser.listTenantQuotasAndLimits(null, "running").execute();
    assertThat(onlyRunning.code(), is(200));
    List<String> runningIds = onlyRunning.body().stream()
        .map(TenantQuotasAndLimits::getTenantId).collect(Collectors.toList());
    assertThat(runningIds.contains(running.getId()), is(true));
    assertThat(runningIds.contains(deactivated.getId()), is(false));
  }

  /**
   * The body is sent as a raw RequestBody so its content type is exactly
   * application/merge-patch+json, carrying only the ingress rate.
   */
  @Test
  public void patchQuotasAndLimitsAcceptsMergePatchContentType() throws IOException {
    Tenant t = createTenant(uniqueName());

    // Seed known quotas/limits to patch against.
    QuotasAndLimits initial = new QuotasAndLimits(
        new TenantQuotas(1000L, 2000L, null), new TenantLimits(50, 2_097_152));
    assertThat(superUser.replaceTenantQuotasAndLimits(t.getId(), initial).execute().code(),
        is(200));

    // Send the patch with an explicit merge-patch content type, applying only the
    // network ingress rate.
    RequestBody mergePatch = RequestBody.create(
        MediaType.parse("application/merge-patch+json"),
        "{\"quotas\":{\"network_ingress_byte_rate\":4000}}");
    Response<QuotasAndLimits> patched =
        superUser.patchTenantQuotasAndLimits(t.getId(), mergePatch).execute();
    assertThat(patched.code(), is(200));
    assertThat(patched.body().getQuotas().getNetworkIngressByteRate(), is(4000L));
    // Unpatched fields are left unchanged by the merge patch.
    assertThat(patched.body().getQuotas().getNetworkEgressByteRate(), is(2000L));
    assertThat(patched.body().getLimits().getMaxPartitions(), is(50));
  }

  /**
   * The "not-" prefix guarantees a cluster id that differs from metadataClusterId, so no tenant
   * can match it.
   */
  @Test
  public void bulkQuotasAndLimitsFiltersByKafkaClusterId() throws IOException {
    Tenant t = createTenant(uniqueName());

    // The tenant was created with this metadata cluster id, so filtering by it includes the tenant.
    Response<List<TenantQuotasAndLimits>> matching =
        superUser.listTenantQuotasAndLimits(metadataClusterId, null).execute();
    assertThat(matching.code(), is(200));
    assertThat(matching.body().stream().map(TenantQuotasAndLimits::getTenantId)
        .collect(Collectors.toList()).contains(t.getId()), is(true));

    // A kafka_cluster_id that matches no tenant returns 200 with an empty list (not 404).
    Response<List<TenantQuotasAndLimits>> nonMatching =
        superUser.listTenantQuotasAndLimits("not-" + metadataClusterId, null).execute();
    assertThat(nonMatching.code(), is(200));
    // List.of() is empty and list equality compares elements, so any empty list returned passes.
    assertThat(nonMatching.body(), is(java.util.List.of()));
  }
}
