/*
 * Checks that deleting the Cluster Registry dynamic config leaves the clusters visible over the
 * REST API at the count the broker booted with. A factory makes one instance per quorum mode. The
 * parallel crConfigs provider runs each test once with no static registry config and once with a
 * populated blob, and passes the count expected at boot. Each test boots its own RbacClusters,
 * applies a sequence of SET and DELETE changes through an AdminClient, and after each change asks
 * the REST API for the visible clusters. The checks use static helpers and registry values from
 * ClusterRegistryReconfigureTest.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableList;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.config.ConfigResource;
import org.testng.ITest;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * This is a test of various sequences of deleting the Cluster Registry via dynamic configuration,
 * confirming that each state as set via the Cluster Registry  REST API.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationDeleteTest implements ITest {
  /**
   * The same principal both boots the cluster and signs in to the REST API and the AdminClient.
   */
  private static final String BROKER_USER = "mds";
  private String quorum;

  /**
   * Static and shared by every test and instance: each alter request is keyed by it, and its
   * result is looked up with it.
   */
  private static final ConfigResource mdsClusterResource =
      new ConfigResource(ConfigResource.Type.BROKER, "");

  /**
   * The crConfigs rows run in parallel, so each thread keeps its own name. It is set before every
   * method and read by TestNG through getTestName.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * TestNG calls this once per row of quorums, so the class runs as three instances, one per
   * quorum mode.
   */
  @Factory(dataProvider = "quorums")
  public ClusterRegistryReconfigurationDeleteTest(String quorum) {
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

  @BeforeMethod
  public void updateDisplayName(final Method method, final Object[] testData) {
    // Appending the quorum, as in bootAndImmediatelyDelete_kraft, keeps reports of the three
    // instances apart.
    testName.set(method.getName() + "_" + quorum);
  }

  private RbacClusters bootRbac(Optional<String> crConfig) throws Exception {
    // A new config is built on every call, so tests running in parallel never share one.
    final RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justHash(
        BROKER_USER, ImmutableList.of(BROKER_USER, BROKER_USER));
    // With no value, the registry key is left out of the broker config, which is the empty initial
    // config case. With a value, that blob becomes the static registry whose count the tests
    // expect back after a delete.
    crConfig.ifPresent(cr ->
        rbacClustersConfig.overrideMetadataBrokerConfig(
            "confluent.metadata.server.cluster.registry.clusters",
            cr)
    );
    // QuorumTestInfo carries this instance's quorum mode into the boot.
    return new RbacClusters(rbacClustersConfig, new QuorumTestInfo(quorum));
  }

  @DataProvider(parallel = true)
  public static Object[][] crConfigs() {
    // Each row holds a label used only for reading, the optional static registry, and the count
    // the REST API should show right after boot: 0 without config, 4 with the test default blob.
    return new Object[][]{
        {
            "empty initial config",
            Optional.empty(),
            0
        },
        {
            "populated initial config",
            Optional.of(StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB),
            4
        }
    };
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  /*
   * Steps:
   * Boot
   * Delete
   */
  @Test(dataProvider = "crConfigs")
  public void bootAndImmediatelyDelete(
      String testCaseName,
      Optional<String> crConfig,
      int initialExpectedClusters) throws Exception {
    // These are held outside the try as null, so finally closes only what was actually created if
    // boot or client setup throws.
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    // Stays 0 when boot fails before the lookup. releasePort is still called with whatever value
    // it holds.
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory
          .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
              actualMdsPort,
              BROKER_USER);
      brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      // verify the initial list
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

      // delete
      AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      // Blocks until the broker has applied the change. A failed alter surfaces here as an
      // exception and fails the test before the REST check runs.
      alterConfigsResult.values().get(mdsClusterResource).get();
      // verify initial list is unchanged when query'ed from endpoint
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

    } finally {
      if (brokerAdminClient != null) {
        brokerAdminClient.close();
      }
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      // Runs after shutdown, so the port is handed back only once the clusters stop using it.
      MdsTestUtil.releasePort(actualMdsPort);
    }

  }

  /*
   * Steps:
   * Boot
   * Create
   * Delete
   */
  @Test(dataProvider = "crConfigs")
  public void bootUpdateDelete(
      String testCaseName,
      Optional<String> crConfig,
      int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    int actualMdsPort = 0;
    try {

      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory
          .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
              actualMdsPort,
              BROKER_USER);
      brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();


      // verify the initial list
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

      // upsert one that didn't exist
      AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      // Waiting here ensures the following REST check sees the SET rather than racing it.
      alterConfigsResult.values().get(mdsClusterResource).get();

      // verify only one cluster comes back
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      // delete
      alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      // With the populated config the counts go 4, then 1, then back to 4 after this delete. With
      // the empty config they go 0, then 1, then 0.
      alterConfigsResult.values().get(mdsClusterResource).get();
      // verify initial list is unchanged when query'ed from endpoint
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

    } finally {
      if (brokerAdminClient != null) {
        brokerAdminClient.close();
      }
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      MdsTestUtil.releasePort(actualMdsPort);
    }

  }

/*
 * Steps:
 * Boot
 * Create
 * Create
 * Delete
 */
  @Test(dataProvider = "crConfigs")
  public void bootUpdateUpdateDelete(
      String testCaseName,
      Optional<String> crConfig,
      int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory
          .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
              actualMdsPort,
              BROKER_USER);
      brokerAdminClient =
          rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      // verify the initial list
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

      // upsert one that didn't exist
      AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      // The same wait as in the other tests. Without it, the count check could read the previous
      // registry.
      alterConfigsResult.values().get(mdsClusterResource).get();

      // verify one cluster comes back
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      // upsert another one to change the whole shebang
      alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, ClusterRegistryReconfigureTest.TWO_CLUSTER_REGISTRY,
              AlterConfigOp.OpType.SET));
      // Expected trace for the populated config: 4 at boot, then 1, then 2, then 4 after the
      // delete.
      alterConfigsResult.values().get(mdsClusterResource).get();
      // verify two cluster come back, which implicitly verifies there isn't 3
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 2);


      // delete
      alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(
              mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      // Deleting after two SETs must still restore the boot count, not the count from before the
      // second SET.
      alterConfigsResult.values().get(mdsClusterResource).get();
      // verify initial list is unchanged when query'ed from endpoint
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient,
          initialExpectedClusters);

    } finally {
      if (brokerAdminClient != null) {
        brokerAdminClient.close();
      }
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      MdsTestUtil.releasePort(actualMdsPort);
    }

  }
  
}
