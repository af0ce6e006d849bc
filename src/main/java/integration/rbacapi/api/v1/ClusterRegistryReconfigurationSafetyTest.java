/*
 * Checks that changing an unrelated dynamic broker config leaves the Cluster Registry seen through
 * the REST API empty. Each test method boots its own unauthenticated RbacClusters in the quorum
 * mode this factory instance was made for. It opens an anonymous REST client and a broker
 * AdminClient, and tears them down afterwards. The test reads background.threads and sets it from
 * 10 to 20. It then polls until describeConfigs reports the new value, and expects zero visible
 * clusters again.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.ITest;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * Checks that dynamically reconfiguring an unrelated broker config leaves the Cluster Registry
 * as seen through the REST API unchanged.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationSafetyTest implements ITest {
  /**
   * Set in setUp to the BROKER resource named by the first metadata broker's id, so describe and
   * alter both address that one broker.
   */
  private ConfigResource brokerResource;
  private static final String BROKER_USER = "mds";

  private RbacClusters rbacClusters;
  private V1RbacRestApi anonAdminMdsApiClient;
  private int actualMdsPort;
  private AdminClient brokerAdminClient;

  private String quorum;

  /**
   * One name per thread, set in setUp and read by TestNG through getTestName.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * One instance per row of quorums, three in all.
   */
  @Factory(dataProvider = "quorums")
  public ClusterRegistryReconfigurationSafetyTest(String quorum) {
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
  public void setUp(Method method, Object[] testData) throws Exception {
    testName.set(method.getName() + "_" + quorum);
    final RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth(BROKER_USER);
    rbacClusters = new RbacClusters(rbacClustersConfig,
        new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // broker.id is read from the config map as an Integer and turned into the string
    // ConfigResource expects; for example, 0 becomes "0".
    int brokerId = (Integer) rbacClusters.metadataCluster.kafkaBrokers().get(0)
        .config().get("broker.id");
    brokerResource = new ConfigResource(ConfigResource.Type.BROKER, Integer.toString(brokerId));
    // Built with host and port only and no user, matching the noAuth cluster config.
    anonAdminMdsApiClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    brokerAdminClient = rbacClusters
        .mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterMethod
  public void tearDown() {
    // The order reverses setup: the client first, then the clusters, then the port they used.
    brokerAdminClient.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  @Test
  public void clusterRegistryIsGoodDynamicConfigCitizen() throws Exception {
    MatcherAssert.class.getClass();
    // Baseline: with no registry configured, the REST API should list zero clusters before any
    // change.
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);

    // Read an unrelated broker config and check its current value
    Map<ConfigResource, Config> configs = brokerAdminClient
        .describeConfigs(Collections.singleton(brokerResource)).all().get();
    // describeConfigs was asked for one resource, so exactly one entry is expected.
    MatcherAssert.assertThat(configs.size(), CoreMatchers.is(1));
    Config config = configs.get(brokerResource);
    ConfigEntry ce = config.get("background.threads");
    MatcherAssert.assertThat(ce, CoreMatchers.is(CoreMatchers.notNullValue()));
    // The starting value must be 10 so that the later change to 20 is a real change.
    MatcherAssert.assertThat(ce.value(), CoreMatchers.is("10"));

    // Change background.threads from 10 to 20
    AlterConfigsResult alterConfigsResult = brokerAdminClient
        .incrementalAlterConfigs(ImmutableMap.of(
            brokerResource,
            Collections.singleton(new AlterConfigOp(
                new ConfigEntry(
                    "background.threads",
                    "20"
                ),
                AlterConfigOp.OpType.SET))
        ));
    // Blocks until the broker accepts the alter. A failure throws here.
    alterConfigsResult.values().get(brokerResource).get();

    // Within 5 seconds the update should have been picked up
    Awaitility.await().atMost(5, TimeUnit.SECONDS)
        .untilAsserted(() -> {
          Map<ConfigResource, Config> configs1 = brokerAdminClient
              .describeConfigs(Collections.singleton(brokerResource)).all().get();
          MatcherAssert.assertThat(configs1.size(), CoreMatchers.is(1));
          Config config1 = configs1.get(brokerResource);
          ConfigEntry ce1 = config1.get("background.threads");
          MatcherAssert.assertThat(ce1, CoreMatchers.is(CoreMatchers.notNullValue()));
          MatcherAssert.assertThat(ce1.value(), CoreMatchers.is("20"));
        });

    // Still no clusters visible
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);
  }
}
