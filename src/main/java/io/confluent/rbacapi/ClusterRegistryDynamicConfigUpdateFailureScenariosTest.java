package io.confluent.rbacapi;

import static org.testng.AssertJUnit.assertEquals;
import static org.testng.AssertJUnit.fail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import functional.stubs.StubAuthCache;
import functional.stubs.StubAuthorizer;
import functional.stubs.StubDynamicConfigurator;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.exceptions.ClusterRegistryUpdateException;
import io.confluent.rbacapi.exceptions.ClusterRegistryVerifyException;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.PlainRegistryValueCodec;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.roledefinitions.RbacRoles;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.ScopeBuilder;

/**
 * Cluster Registry dynamic config update failure scenarios.
 */
public class ClusterRegistryDynamicConfigUpdateFailureScenariosTest {

  private static ClusterRegistryService clusterRegistryService;
  private static StubDynamicConfigurator stubDynamicConfigurator;
  private static ObjectMapper objectMapper;
  /**
   * Kept short so the scenarios that wait on a future that never completes give up quickly instead
   * of stalling the suite.
   */
  private static final long DYNAMIC_CONFIG_UPDATE_TIMEOUT = 150L;
  private static final KafkaPrincipal BOB = new KafkaPrincipal("User", "Bob");

  @BeforeClass
  public static void setup() {
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(false);
    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);
    Authorizer stubAuthorizer = new StubAuthorizer();
    objectMapper = MdsObjectMapperProvider.getObjectMapper();
    stubDynamicConfigurator = new StubDynamicConfigurator();

    ClusterRegistryGatekeeper clusterRegistryGatekeeper =
        new ClusterRegistryGatekeeper(stubAuthorizer, stubAuthCache, "mds");
    clusterRegistryService =
        new ClusterRegistryService(objectMapper, clusterRegistryGatekeeper, stubDynamicConfigurator,
            new PlainRegistryValueCodec());
    // Set once before any test runs, so every overwrite in this class waits at most 150 ms for the
    // dynamic config future.
    clusterRegistryService.setDynamicConfigUpdateTimeoutMs(DYNAMIC_CONFIG_UPDATE_TIMEOUT);
  }

  /**
   * This method is run before every test.
   * It deletes all clusters from the service and in the dynamic config.
   */
  @BeforeMethod
  public void cleanupClusterRegistry() {
    // Clears the in-memory cache first; the assertion confirms each test starts from an empty
    // registry.
    clusterRegistryService.resetClusters();
    assertEquals(clusterRegistryService.getAllClusters().size(), 0);
    // Entries in the stub store are cleared as well, so nothing left over from an earlier test can
    // be read back.
    stubDynamicConfigurator.resetEntries();
    // Have the stub configurator deliver updates by invoking this service as a Reconfigurable.
    stubDynamicConfigurator.setReconfigurable(clusterRegistryService);
  }

  @Test
  public void sanityTestHappyPath() {
    ClusterInfo testCluster = new ClusterInfo("cluster-name",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );

    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    // This should work because we are in "happy" path where all futures come back normally
    assertEquals(clusterRegistryService.getClusters(BOB, ClusterType.NOT_SPECIFIED).size(), 1);
  }

  /**
   * Setup is identical to the happy path except for the cluster name, so the name alone drives the
   * different outcome in this and the next tests.
   */
  @Test(expectedExceptions = ClusterRegistryUpdateException.class)
  public void testKraftUnavailable() {
    ClusterInfo testCluster = new ClusterInfo("NetworkPartition",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );

    // Throws ClusterRegistryUpdateException because KRaft is unavailable
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
  }

  /**
   * If the future is never returned, but we still managed to reconfigure before we timed out.
   * Then we cannot determine if the attempt was successful or not, but proceed with detecting if
   * it was - and for this test case - it was.
   */
  @Test
  public void testKraftFutureNeverReturnedButReconfigureHappened() {
    // The name selects this scenario; the call is expected to return normally even though the
    // future never does.
    ClusterInfo testCluster = new ClusterInfo("LostAck",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );

    // does not throw because the reconfigure actually happened
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
  }

  /**
   * If the future succeeds but the reconfigure never happens, we throw a
   * ClusterRegistryVerifyException.
   */
  @Test(expectedExceptions = ClusterRegistryVerifyException.class)
  public void testKraftFutureSuccessfulButNoReconfigure() {
    // With the future succeeding but no reconfigure arriving, the service cannot confirm the write
    // and throws.
    ClusterInfo testCluster = new ClusterInfo("ReconfigureThreadDied",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
  }

  @Test(expectedExceptions = ClusterRegistryVerifyException.class)
  public void testKraftInconsistent() {
    // Read-back verification compares the stored config with what was written and throws on any
    // mismatch.
    ClusterInfo testCluster = new ClusterInfo("ReplaceMe",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );
    // We get a ClusterRegistryVerifyException here because the config read back does not
    // match the one that was written
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
  }

  /**
   * The first update fails with a ClusterRegistryVerifyException because the reconfigure thread
   * dies. The cluster registry is then reconfigured directly, and retrying the same update
   * succeeds.
   */
  @Test
  public void testKraftFailureRetry() throws JsonProcessingException {
    // We overwrite a new set of clusters
    ClusterInfo testCluster = new ClusterInfo("ReconfigureThreadDied",
        ScopeBuilder.withKafka("kafka").build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL
    );

    // The code attempts an update on the cluster registry - reconfigure thread dies
    try {
      clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
      // Guards against a silent pass: if the first attempt stops throwing, the retry below is no
      // longer exercised.
      fail();
    } catch (ClusterRegistryVerifyException e) {
      // Ignore because we always see this exception.
    }

    // This is mimicking the KRaft sync issue being resolved.
    reconfigureClusterRegistryService(Collections.singletonList(testCluster));

    // now the client retries the same update on the cluster registry - then this works.
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));

    // Exactly one cluster, so the retry replaced the registry rather than adding a second copy.
    assertEquals(clusterRegistryService.getAllClusters().size(), 1);
  }

  /**
   * Reconfigures the service directly, simulating a dynamic config update that arrives late.
   * @param clusters - the clusters with which the service must be reconfigured with
   * @throws JsonProcessingException - Jackson
   */
  private void reconfigureClusterRegistryService(List<ClusterInfo> clusters)
      throws JsonProcessingException {
    // Serialized with the same mapper the service uses, so reconfigure can parse it back into
    // ClusterInfo.
    String configVal = objectMapper.writeValueAsString(clusters);
    // The reconfigure path takes the fully prefixed key, unlike configure, which takes
    // "cluster.registry.clusters".
    Map<String, String> configs = ImmutableMap.of(
        "confluent.metadata.server.cluster.registry.clusters", configVal);
    clusterRegistryService.reconfigure(configs);
  }
}
