/*
 * Integration test that changes the MDS cluster registry at runtime through the Kafka admin client
 * and checks the result two ways: through the anonymous MDS REST client, and through
 * describeConfigs on both the cluster-wide default and one broker. The factory builds one instance
 * per quorum mode, and each instance starts its own clusters in setUp and stops them in tearDown.
 * The registry is first set to the default JSON blob through a static broker override, which
 * yields four visible clusters. initialClusterConditionsTest has the lowest priority so it runs
 * first, and it ends by deleting its dynamic change so the registry is back to four clusters. The
 * rejection tests depend on that, since they expect four clusters before and after each rejected
 * change.
 */
package integration.rbacapi.api.v1;

import static org.awaitility.Awaitility.await;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigureTest implements ITest {

  /**
   * Used both to build the no-auth cluster config and as the principal of the admin client that
   * alters configs.
   */
  private static final String BROKER_USER = "mds";
  private RbacClusters rbacClusters;
  private V1RbacRestApi anonAdminMdsApiClient;
  private int actualMdsPort;

  /**
   * A BROKER resource with an empty name addresses the cluster-wide dynamic default, not any one
   * broker.
   */
  private static final ConfigResource mdsClusterResource = new ConfigResource(ConfigResource.Type.BROKER, "");
  /**
   * Built in setUp from the first metadata broker's broker.id, and used to read the value that
   * broker actually uses.
   */
  private ConfigResource brokerResource;
  private AdminClient brokerAdminClient;

  /**
   * Written with single quotes for readability; replace turns the whole concatenated string into
   * valid JSON with one registry entry.
   */
  public static final String ONE_CLUSTER_REGISTRY =
          ("[ {" +
          "    'clusterName': 'theOneCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } }," +
          "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ]," +
          "    'protocol': 'SASL_PLAINTEXT'" +
          "} ]")
          .replace("'", "\"");
  /**
   * Two entries that differ in name, scope cluster id and host, so both survive deserialization as
   * distinct items.
   */
  public static final String TWO_CLUSTER_REGISTRY =
          ("[ {" +
          "    'clusterName': 'theFirstCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } }," +
          "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ]," +
          "    'protocol': 'SASL_PLAINTEXT'" +
          "},{" +
          "    'clusterName': 'theSecondCluster'," +
          "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID2' } }," +
          "    'hosts': [ { 'host': '10.3.3.4', 'port': 9003 } ]," +
          "    'protocol': 'SASL_PLAINTEXT'" +
          "} ]")
          .replace("'", "\"");

  private String quorum;
  /**
   * ThreadLocal because badConfigs runs its rows in parallel, and each thread needs its own
   * display name from updateDisplayName.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * TestNG calls this once per row of quorums, so every test in the class runs once for each
   * quorum mode.
   */
  @Factory(dataProvider = "quorums")
  public ClusterRegistryReconfigureTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{
            {"zk"},
            {"kraft"},
            {"kraft_combined"}
    };
  }

  @BeforeClass
  public void setUp() throws Exception {

    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth(BROKER_USER)
                                                 .withManagedCluster(true);
    // Sets the static per-broker registry value, which is what brokerResource reports until a
    // dynamic default overrides it.
    rbacClustersConfig.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
            StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // grab config resource for a single broker in this system.
    int brokerId = (int) rbacClusters.metadataCluster.kafkaBrokers().get(0)
                                        .config().get("broker.id");
    brokerResource = new ConfigResource(ConfigResource.Type.BROKER, Integer.toString(brokerId));

    // Connect with anonymous user
    anonAdminMdsApiClient =
          V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);

    // admin client acting as the broker user
    brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }
  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    testName.set(method.getName() + "_" + quorum);
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  @AfterClass
  public void tearDown() {
    brokerAdminClient.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Disabled so TestNG does not run this parameterized helper as a test on its own. It polls for
   * up to five minutes because the registry reloads asynchronously. Beyond checking the count, it
   * requires the list to equal the sorted full clusters followed by the sorted redacted ones,
   * which also fixes the order.
   */
  @Test(enabled=false)
  public static void verifyOrderAndCountOfVisibleClusters(
          V1RbacRestApi userApiClient,
          int expectedNumberOfClustersInRegistry
  ) {
    await().atMost(5 * 60, TimeUnit.SECONDS)
            .untilAsserted(() -> {
              List<ClusterInfo> clusters = userApiClient.getClusters().execute().body();
              assertNotNull(clusters);
              assertEquals(clusters.size(), expectedNumberOfClustersInRegistry);
              assertEquals(clusters,
                      Stream.concat(
                              ClusterInfoUtil.getFullClusters(clusters).stream().sorted(),
                              ClusterInfoUtil.getRedactedClusters(clusters).stream().sorted()
                      ).collect(Collectors.toList())
              );
            });
  }

  /**
   * Wraps one AlterConfigOp on the registry key in a single-resource map. The same builder serves
   * SET and DELETE, and for DELETE only the key matters.
   */
  public static Map<ConfigResource, Collection<AlterConfigOp>> buildClusterRegAlterConfigsRequest(
          ConfigResource brokerResource,
          String configVal,
          AlterConfigOp.OpType opType
  ) {
    return ImmutableMap.of(brokerResource,
            Collections.singleton(new AlterConfigOp(
                    new ConfigEntry(
                            "confluent.metadata.server.cluster.registry.clusters",
                            configVal),
                    opType))
    );
  }

  @Test
  public void clusterJsonDataSanityTest() throws IOException {
    List<ClusterInfo> oneCluster = MdsJsonUtil.deserializeJson(ONE_CLUSTER_REGISTRY, new TypeReference<List<ClusterInfo>>() {});
    assertThat(oneCluster.size(), is(1));

    List<ClusterInfo> twoClusters = MdsJsonUtil.deserializeJson(TWO_CLUSTER_REGISTRY, new TypeReference<List<ClusterInfo>>() {});
    assertThat(twoClusters.size(), is(2));
  }

  @Test(priority = -10)
  public void initialClusterConditionsTest() throws Exception {

    // Precondition: only the static default blob is in effect.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    validateDescribeConfigsCall(brokerResource, StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    // null here asserts there is no dynamic default entry yet.
    validateDescribeConfigsCall(mdsClusterResource, null);

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
            buildClusterRegAlterConfigsRequest(mdsClusterResource, ONE_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET)
    );
    // Blocks on this resource's future, so a broker-side rejection would surface here as an
    // ExecutionException.
    alterConfigsResult.values().get(mdsClusterResource).get();

    // MDS picks up the new dynamic value and now lists exactly the one cluster.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 1);
    validateDescribeConfigsCall(mdsClusterResource, ONE_CLUSTER_REGISTRY);
    // The per-broker view shows the new default only after it propagates, hence the short await.
    await().atMost(5, TimeUnit.SECONDS)
            .untilAsserted(() -> {
              validateDescribeConfigsCall(brokerResource, ONE_CLUSTER_REGISTRY);
            });

    // DELETE removes the dynamic default, so every broker falls back to its static override and
    // the count returns to four.
    AlterConfigsResult alterConfigsResult1 = brokerAdminClient.incrementalAlterConfigs(
            buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants",  AlterConfigOp.OpType.DELETE)
    );
    alterConfigsResult1.values().get(mdsClusterResource).get();

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
    validateDescribeConfigsCall(mdsClusterResource, null);
    await().atMost(5, TimeUnit.SECONDS)
            .untilAsserted(() -> {
              validateDescribeConfigsCall(brokerResource, StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
            });
  }

  /**
   * Describes a single resource. A null clusterRegData means the registry key must be absent;
   * otherwise the key must be present, writable, non-sensitive and hold exactly that string.
   */
  private void validateDescribeConfigsCall(ConfigResource configResource, String clusterRegData) throws Exception {
    Map<ConfigResource, Config> configs = brokerAdminClient.describeConfigs(Collections.singleton(configResource))
            .all().get();
    // One resource was requested, so exactly one result is expected.
    assertThat(configs.size(), is(1));
    Config config = configs.get(configResource);
    ConfigEntry ce = config.get("confluent.metadata.server.cluster.registry.clusters");
    if(clusterRegData != null) {
      assertThat(ce, is(notNullValue()));
      assertThat(ce.isReadOnly(), is(false));
      assertThat(ce.isSensitive(), is(false));
      assertThat(ce.value(), is(clusterRegData));
    } else {
      assertThat(ce, is(nullValue()));
    }
  }

  // a null value pushed through the admin client is expected to be rejected
  @Test
  public void pushNullConfigTest() throws Exception {

    // Confirms the registry is in its default state before the change is attempted.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
            buildClusterRegAlterConfigsRequest(mdsClusterResource, null, AlterConfigOp.OpType.SET)
    );
    try {
      // get must throw; if it returns normally, the null value was accepted and the test fails.
      alterConfigsResult.values().get(mdsClusterResource).get();
      Assert.fail("The cluster registry accepted a value it should reject");
    } catch (ExecutionException ee) {
      // The broker's rejection arrives as the cause of the ExecutionException, and its message
      // must name the registry key.
      Assert.assertTrue(ee.getCause() instanceof InvalidRequestException);
      assertThat(ee.getCause().getMessage(), containsString("Null value not supported for"));
      assertThat(ee.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }

    // A rejected change must leave the visible registry at four clusters.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }

  /**
   * parallel=true is why testName is a ThreadLocal; these rows run on separate threads against the
   * same clusters.
   */
  @DataProvider(parallel = true)
  public static Object [][] badConfigs() {
    // Covers an empty string, whitespace only, an object instead of an array, non-JSON text, and
    // an array whose item lacks ClusterInfo fields.
    return new Object[][] {
            new Object[] {""},
            new Object[] {" "},
            new Object[] {"\t"},
            new Object[] {"{}"},
            new Object[] {"pants"},
            // values must have all fields of a ClusterInfo object
            new Object[] {"[ { \"pants\" : \"shoes\" } ]"},
    };
  }

  @Test(dataProvider = "badConfigs")
  public void pushBadConfigsTest(String badConfig) throws Exception {

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
            buildClusterRegAlterConfigsRequest(mdsClusterResource, badConfig, AlterConfigOp.OpType.SET)
    );
    try {
      alterConfigsResult.values().get(mdsClusterResource).get();
      Assert.fail("The cluster registry accepted a value it should reject");
    } catch (ExecutionException ee) {
      Assert.assertTrue(ee.getCause() instanceof InvalidRequestException);
      // Unlike null, these values reach validation and fail it, so the message reports an invalid
      // value from a ConfigException.
      assertThat(ee.getCause().getMessage(), containsString("Invalid value"));
      assertThat(ee.getCause().getMessage(), containsString("ConfigException"));
      assertThat(ee.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }

    // Each rejected value must leave the registry as it was, which also keeps the parallel rows
    // from affecting one another.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }
}
