/*
 * Starts an unauthenticated RBAC metadata cluster whose access rule providers include TIMEOUT_RBAC
 * and whose idle timeout is 20000 ms. Over the v1 REST API, it checks that this timeout reaches
 * TimeoutRbacApiApplication and that a large role-binding write comes back as a 500 timeout error.
 * setUp creates the clusters, port and Retrofit client once, all tests share them, and tearDown
 * shuts them down.
 */
package integration.rbacapi.errors;

import com.fasterxml.jackson.core.type.TypeReference;

import integration.rbacapi.fixtures.timeouts.TimeoutRbacApiApplication;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")

public class TimeoutExceptionTest {

  private static final String CLUSTER        = "testCluster";
  /**
   * Kept as a string because broker config overrides take strings; verifyBrokerTimeoutParam parses
   * it to 20000L for the comparison.
   */
  private static final String TIMEOUT_VALUE  = "20000";

  private RbacClusters     rbacClusters;
  private int              actualMdsPort;
  private V1RbacRestApi    rbacRestApi;

  @BeforeClass
  public void setUp() throws Throwable {
    final RbacClusters.Config rbacConfig = KafkaConfigTool.noAuth();
    rbacConfig
        .overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers", "ZK_ACL,TIMEOUT_RBAC")
        .overrideMetadataBrokerConfig("confluent.metadata.server.idle.timeout.ms", TIMEOUT_VALUE);
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // The Retrofit client targets the port the service actually bound.
    rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void verifyBrokerTimeoutParam() {
    // Compares against a static getter on TimeoutRbacApiApplication, so it depends on setUp having
    // started the clusters first.
    Assert.assertEquals(Long.parseLong(TIMEOUT_VALUE), TimeoutRbacApiApplication.getConfiguredTimeoutMS());
  }

  @Test
  public void sanityGetClusterId() throws Throwable {
    final String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();

    Assert.assertNotNull(metadataClusterId);
    // A loose check that the call returned a plausible id: any string of 11 or more characters
    // passes.
    Assert.assertTrue(metadataClusterId.length() > 10);
  }

  /**
   * Expects a simulated timeout to surface as a 500 error response whose message contains
   * "Timeout" and which carries no errors sub array.
   *
   * @throws Throwable on any error
   */
  @Test
  public void addWritesTimeoutAsExpectedTest() throws Throwable {
    final String testUser       = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    final String testPrincipal  = "User:" + testUser;
    final String testRole       = "DeveloperRead";

    // Establishes that the freshly named principal begins with no roles in the testCluster scope
    // before the write is attempted.
    verifyPrincipalHasNoRoles(testPrincipal, new MdsScope(Scope.kafkaClusterScope("testCluster")));

    final String[] resourceTypes = {"Topic", "Group", "TransactionalId"};

    // Builds 300 literal patterns, with names "0" to "99" each crossed with the three types, in
    // the order Topic 0, Group 0, TransactionalId 0, Topic 1 and so on.
    final List<ResourcePattern> resources =
        Stream
            .iterate(0, i -> i + 1)
            .limit(100) // 100 resources of each type
            .map(Object::toString)
            .flatMap(name -> Arrays.stream(resourceTypes).map(rt -> new ResourcePattern(rt, name, PatternType.LITERAL)))
            .collect(Collectors.toList());

    final Response response =
        rbacRestApi.addRoleResourcesForPrincipal(
            testPrincipal,
            testRole,
            new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope("testCluster")), resources))
            .execute();

    // The write is expected to fail with 500 both in the HTTP status code and in the status field
    // of the JSON error body.
    Assert.assertEquals(500, response.code());

    final ErrorResponse errorResponse =
        MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {});

    Assert.assertEquals(500, errorResponse.status.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
    Assert.assertTrue(errorResponse.message.contains("Timeout"));
  }

  /**
   * Fails if the response body is null or lists any role name.
   */
  private void verifyPrincipalHasNoRoles(final String principalStr, final MdsScope scope) throws IOException {
    final List<String> userRoles =
        rbacRestApi.getRoleNamesForPrincipal(principalStr, scope).execute().body();

    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }
}
