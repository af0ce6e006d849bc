/*
 * Starts an RBAC cluster with KRaft and LDAP, turns on the cluster registry compression flag, and
 * checks through the v1 REST API how registry updates are persisted and served. The test methods
 * run in priority order against shared state, each building on the registry the earlier ones left
 * and comparing cluster counts before and after. The persisted registry is read back through the
 * Admin client as a cluster-default broker config value.
 */
package integration.rbacapi.api.v1;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.ScopeBuilder;

/**
 * Integration test for the compressed (gz:&lt;base64&gt;) persistence of the cluster registry, using a
 * two-node RBAC/LDAP/KRaft {@link RbacClusters} setup.
 */
@Test(groups = {"classParallelTests"})
public class ClusterRegistryCompressionTest {

  private static final String BROKER_USER = "kafka";
  private static final String COMPRESSION_FLAG =
      "confluent.metadata.server.cluster.registry.compression.enable";
  // A BROKER resource with an empty name addresses Kafka's cluster-wide default broker
  // configuration, where the registry value is read back.
  private static final ConfigResource CLUSTER_DEFAULT =
      new ConfigResource(ConfigResource.Type.BROKER, "");

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private Admin admin;

  @BeforeClass
  public void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // The same BROKER_USER is passed to justLDAPv1 and later used for the admin and REST clients,
    // so it is created in LDAP first.
    new ExampleComLdapCrud(ldapServer.actualPort()).createUser(BROKER_USER);
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(ldapServer.actualPort(), BROKER_USER);
    config.metadataClusterPropOverrides.remove("confluent.metadata.server.listeners");
    config.metadataClusterPropOverrides.remove("confluent.metadata.server.advertised.listeners");
    config.addMetadataServer();
    // The registry starts from the plain default blob, so the first test can see the switch to the
    // gz: form only after a write.
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    config.overrideMetadataBrokerConfig(COMPRESSION_FLAG, "true");
    rbacClusters = new RbacClusters(config, new QuorumTestInfo("kraft"));
    admin = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterClass
  public void tearDown() {
    admin.close();
    rbacClusters.shutdown();
    ldapServer.stop();
  }

  // Builds a fresh client for the given node index, looking up the port that node's MDS actually
  // bound.
  private V1RbacRestApi client(int node) throws InterruptedException {
    return V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        MdsTestUtil.lookupActualMdsPort(rbacClusters, node),
        BROKER_USER);
  }

  private String storedClusterValue() throws Exception {
    ConfigEntry entry = admin.describeConfigs(Collections.singleton(CLUSTER_DEFAULT))
        .all().get().get(CLUSTER_DEFAULT)
        .get("confluent.metadata.server.cluster.registry.clusters");
    // Null when the entry is absent; the await in the first test then hits a NullPointerException,
    // which ignoreExceptions treats as a retry.
    return entry == null ? null : entry.value();
  }

  // For example tenants("lkc-first-", 1) yields one cluster named lkc-first-0-kafka, scoped to
  // Kafka cluster lkc-first-0, with host lkc-first-0-kafka.confluent.svc.cluster.local on port
  // 9076.
  private static List<ClusterInfo> tenants(String prefix, int count) {
    List<ClusterInfo> clusters = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      String lkc = prefix + i;
      clusters.add(new ClusterInfo(
          lkc + "-kafka",
          ScopeBuilder.withKafka(lkc).build().scope(),
          Collections.singletonList(new HostInfo(lkc + "-kafka.confluent.svc.cluster.local", 9076)),
          Protocol.SASL_SSL));
    }
    return clusters;
  }

  @Test(priority = 1)
  public void plainInitialRegistryLoadsAndFirstWriteCompresses() throws Exception {
    V1RbacRestApi api = client(0);
    MatcherAssert.assertThat(
        api.getClusters().execute().body().size(),
        CoreMatchers.is(StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.size()));
    // The stored config value may lag the 204 reply, so it is polled for up to 30 seconds until it
    // carries the gz: prefix.
    MatcherAssert.assertThat(api.updateClusters(tenants("lkc-first-", 1)).execute().code(),
        CoreMatchers.is(204));
    Awaitility.await().atMost(30, TimeUnit.SECONDS).ignoreExceptions().untilAsserted(() ->
        MatcherAssert.assertThat(storedClusterValue().startsWith("gz:"),
            CoreMatchers.is(true)));
  }

  @Test(priority = 2)
  public void registryBeyondPlainLimitIsStoredAndServed() throws Exception {
    V1RbacRestApi api = client(0);
    // Counts are taken relative to before because priority 1 already added a tenant; expecting
    // before + 250 checks that the update adds to the registry rather than replacing it.
    int before = api.getClusters().execute().body().size();
    MatcherAssert.assertThat(api.updateClusters(tenants("lkc-bulk-", 250)).execute().code(),
        CoreMatchers.is(204));
    MatcherAssert.assertThat(api.getClusters().execute().body().size(),
        CoreMatchers.is(before + 250));
  }

  @Test(priority = 3)
  public void everyNodeServesCompressedRegistry() throws Exception {
    // The expected count comes from node 0, and each of the two nodes gets up to 60 seconds to
    // converge to it.
    int expected = client(0).getClusters().execute().body().size();
    for (int node = 0; node < 2; node++) {
      V1RbacRestApi api = client(node);
      Awaitility.await().atMost(60, TimeUnit.SECONDS).ignoreExceptions().untilAsserted(() ->
          MatcherAssert.assertThat(api.getClusters().execute().body().size(),
              CoreMatchers.is(expected)));
    }
  }

  @Test(priority = 4)
  public void registryOverLimitEvenCompressedIsRejected() throws Exception {
    V1RbacRestApi api = client(0);
    int before = api.getClusters().execute().body().size();
    // The fixed seed keeps the random host names, and so the payload size, the same from run to
    // run.
    Random random = new Random(42);
    List<ClusterInfo> incompressible = new ArrayList<>();
    // 1000 clusters with three random 60-letter host labels each; random letters leave compression
    // little repetition to remove.
    for (int i = 0; i < 1000; i++) {
      List<HostInfo> hosts = new ArrayList<>();
      for (int h = 0; h < 3; h++) {
        StringBuilder label = new StringBuilder();
        for (int c = 0; c < 60; c++) {
          label.append((char) ('a' + random.nextInt(26)));
        }
        hosts.add(new HostInfo(label + ".example.com", 9092));
      }
      incompressible.add(new ClusterInfo("big-" + i, ScopeBuilder.withKafka("lkc-big-" + i).build().scope(),
          hosts, Protocol.SASL_SSL));
    }
    Response<Void> response = api.updateClusters(incompressible).execute();
    // Rejection shows as a 400 with the "even when compressed" message, and the unchanged count
    // confirms nothing was stored.
    MatcherAssert.assertThat(response.code(), CoreMatchers.is(400));
    MatcherAssert.assertThat(response.errorBody().string(),
        CoreMatchers.containsString("even when compressed"));
    MatcherAssert.assertThat(api.getClusters().execute().body().size(),
        CoreMatchers.is(before));
  }
}
