/*
 * Checks that the metadata service's role-binding endpoints reject bad request bodies with the
 * expected HTTP status and error text, and accept good ones. setUp starts RBAC clusters, finds the
 * service port, and registers one named cluster; the tests then reuse that shared client, port and
 * Basic-auth string, and tearDown closes them. Each of the three data providers feeds rows of
 * {status, single-quoted JSON, expected message} to one test method. Each test method turns the
 * JSON into real JSON, POSTs it as "mds" against principal User:bob, and asserts the status and a
 * substring of the response body.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

import static java.util.Collections.singletonList;
import static javax.ws.rs.core.HttpHeaders.AUTHORIZATION;
import static org.testng.Assert.assertEquals;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

/**
 * The purpose of this test is to ensure that the role binding APIs react correctly to invalid inputs
 */
@Test(groups = "classParallelTests")
public class RoleBindingErrorsTest {

  /**
   * Only this name is registered in setUp, so rows that use clusterName 'pants' refer to an
   * unknown cluster and expect 404 with "No cluster found for".
   */
  private final String REGISTERD_CLUSTER_NAME = "registeredCluster";
  /**
   * One JAX-RS client is reused across all rows and is closed in tearDown.
   */
  private final Client client = ClientBuilder.newClient();

  /**
   * Built in setUp and shut down in tearDown; it owns the Kafka and metadata-service processes the
   * tests talk to.
   */
  private RbacClusters rbacClusters;
  /**
   * The port is looked up after the clusters start rather than fixed, so every URL below is built
   * from this value, and tearDown releases it.
   */
  private int actualMdsPort;
  /**
   * Base64 of "mds:mds", computed once when the instance is created; each request sends it after
   * "Basic " as the caller's credentials.
   */
  private final String mdsUserBasicAuthStr = Base64.getEncoder().encodeToString("mds:mds".getBytes());

  @BeforeClass
  public void setUp() throws Throwable {
    // The config is built from the names "mds" and "bob"; "mds" is the caller in every request,
    // and "bob" is the principal named in every request path.
    rbacClusters = new RbacClusters(KafkaConfigTool.justHash("mds", "bob"));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Retrofit client authenticated as "mds", used only here to register the cluster before any
    // test row runs.
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, this.actualMdsPort, "mds");
    // The registered cluster carries a Kafka scope with id "kafkaTest", one host entry and
    // SASL_PLAINTEXT, under the name from REGISTERD_CLUSTER_NAME.
    ClusterInfo testCluster = new ClusterInfo(
        REGISTERD_CLUSTER_NAME, ScopeBuilder.withKafka("kafkaTest").build().scope(),
        singletonList(new HostInfo("kafka.com", 10000)), Protocol.SASL_PLAINTEXT);

    // Setup fails unless the registration returns a 2xx response, so no row runs against a server
    // that lacks the registered cluster.
    Assert.assertTrue(brokerUserClient.updateClusters(singletonList(testCluster)).execute().isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    // The shared JAX-RS client is closed before the clusters shut down, and the port is released
    // only after the service holding it has stopped.
    client.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Rows are {expected status, scope JSON written with single quotes, expected body substring};
   * success rows use "" because containsString("") matches any body, including the empty body of a
   * 204.
   */
  @DataProvider
  public Object[][] badMdsScopesForAddClusterRoleForPrincipal() {
    // The first nine rows exercise scope validation: 400 for a malformed or empty scope, 404 when
    // the scope parses but names an unknown cluster. The last two rows are valid Kafka-only and
    // Kafka-plus-connect scopes and expect 204.
    return new Object[][]{

        //test with empty scope
        {
            400,
            "",
            "Invalid Scope : Empty Scope. Check format."
        },

        //test with invalid json scope
        {
            400,
            "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },
        //test with both clusterName and clusters
        {
            400,
            "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' }}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },

        //test with too many parameters
        {
            400,
            "{'clusters': { 'kafka-cluster' : 'KGUID' , 'connect-cluster' : 'replicator' , 'ksql-cluster' : 'ksqlClusterId' }}",
            "Invalid Scope : clusters should only contain one or two cluster id keys"
        },

        //test with valid json scope inner object empty
        {
            404,
            "{ 'clusterName' : 'pants', 'clusters': { }}",
            "No cluster found for"
        },

        //test with unknown cluster name
        {
            404,
            "{ 'clusterName' : 'pants' }",
            "No cluster found for"
        },

        //test with multi-clusters and 'scope' field
        {
            400,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}}",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test scope empty object
        {
            400,
            "{  'clusters': {  } }",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test scope empty object
        {
            400,
            "{ }",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test with valid kafka clusters
        {
            204,
            "{ 'clusters': { 'kafka-cluster': 'KGUID' } }",
            ""
        },

        //test with valid cluster with valid names
        {
            204,
            "{ 'clusters': { 'kafka-cluster': 'KGUID' , 'connect-cluster' : 'replicator' } }",
            ""
        }

    };

  }

  /**
   * Sends the scope as the whole body to the cluster-role endpoint for SystemAdmin; a valid scope
   * binds the role and returns no content.
   */
  @Test(dataProvider = "badMdsScopesForAddClusterRoleForPrincipal")
  public void badMdsScopeTestForAddClusterRoleForPrincipal(int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {

    // The rows use single quotes to avoid escaping, e.g. "{ 'clusterName' : 'pants' }" becomes
    // {"clusterName" : "pants"}; no row value can hold a literal apostrophe, and "" stays empty
    // and is posted as an empty JSON entity.
    String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");

    // The URL is the advertised host plus the discovered port, and the principal and role are
    // fixed path segments. The request is sent with method("POST", ...) and the Basic header from
    // mdsUserBasicAuthStr.
    Response response = client.target(DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/" + "User:bob" + "/roles/" + "SystemAdmin").request(MediaType.APPLICATION_JSON)
        .header(AUTHORIZATION, "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));

    // The status is asserted before the body is read, so a wrong status is reported even when the
    // message would match; success rows also pass through this check despite the failure text.
    assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");

    // readEntity consumes the response stream as a String; for 204 rows this is empty and is
    // matched against "".
    String messageBody = response.readEntity(String.class);

    // A substring match lets the server append detail, such as the missing cluster's name after
    // "No cluster found for".
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));

  }

  /**
   * Same scope cases as the SystemAdmin provider, but the two valid rows expect 200 because this
   * lookup returns a body instead of 204.
   */
  @DataProvider
  public Object[][] badMdsScopesForGetRoleResourcesForPrincipal() {
    return new Object[][]{

        //test with empty scope
        {
            400,
            "",
            "Invalid Scope : Empty Scope. Check format."
        },

        //test with invalid json scope
        {
            400,
            "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },

        //test with both clusterName and clusters
        {
            400,
            "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' }}",
            "either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },

        //test with too many parameters
        {
            400,
            "{'clusters': { 'kafka-cluster' : 'KGUID' , 'connect-cluster' : 'replicator' , 'ksql-cluster' : 'ksqlClusterId' }}",
            "Invalid Scope : clusters should only contain one or two cluster id keys"
        },

        //test with valid json scope inner object empty
        {
            404,
            "{ 'clusterName' : 'pants', 'clusters': { }}",
            "No cluster found for"
        },

        //test with unknown cluster name
        {
            404,
            "{ 'clusterName' : 'pants' }",
            "No cluster found for"
        },

        //test with multi-clusters and 'scope' field
        {
            400,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}}",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test scope empty object
        {
            400,
            "{  'clusters': {  } }",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test scope empty object
        {
            400,
            "{ }",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test with valid kafka clusters
        {
            200,
            "{ 'clusters': { 'kafka-cluster': 'KGUID' } }",
            ""
        },

        //test with valid cluster with valid names
        {
            200,
            "{ 'clusters': { 'kafka-cluster': 'KGUID' , 'connect-cluster' : 'replicator' } }",
            ""
        }

    };

  }

  /**
   * POSTs the scope to the DeveloperRead "/resources" path for User:bob. A valid scope returns the
   * role's resources, so success is 200 instead of 204.
   */
  @Test(dataProvider = "badMdsScopesForGetRoleResourcesForPrincipal")
  public void badMdsScopeTestGetRoleResourcesForPrincipal(int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {

    // Same single-to-double-quote conversion as the other tests; an empty row value is still sent
    // as an empty JSON body.
    String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");

    // Only the path differs from the SystemAdmin test: role DeveloperRead with a trailing
    // "/resources" segment.
    Response response = client.target(DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/" + "User:bob" + "/roles/" + "DeveloperRead" + "/resources")
        .request(MediaType.APPLICATION_JSON)
        .header(AUTHORIZATION, "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));

    // The status is compared first; for the two 200 rows the message text is misleading, but the
    // comparison is exact.
    assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");

    // The body is read whatever the status, so the error message can be matched against a 400 or
    // 404 response.
    String messageBody = response.readEntity(String.class);

    // Success rows expect "", which always matches; error rows must contain the listed text.
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));

  }

  /**
   * These bodies nest the scope under 'scope' next to a 'resourcePatterns' list. The rows cover
   * bad scopes, empty or incomplete patterns (which fail JSON binding of ResourcePattern), Topic
   * patterns paired with a non-Kafka cluster key, and missing bodies. The last two rows succeed
   * with 204, one of them without a patternType.
   */
  @DataProvider
  public Object[][] badMdsScopesForIncrementallyRoleResourcesForPrincipal() {
    // Row order does not matter to the test, because each row is posted on its own; only the two
    // final rows are expected to create a binding.
    return new Object[][]{
        //test with multiple clusters within 'clusters' field and 'resource patterns'
        {
            400,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },

        //test with multiple clusters within 'clusters' field and EMPTY 'resource patterns'
        {
            400,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ ] }",
            "Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."
        },

        //test with 'clusters' scope and EMPTY 'resource patterns'
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ ] }",
            "Resources must be specified for role"
        },

        //test with empty resource pattern
        {
            400,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ { } ] }",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },

        //test with missing resource name
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic'}] }",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },

        //test with missing resource type
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, 'resourcePatterns' : [ { 'name': 'Topic1'}] }",
            "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"
        },

        //test with topic resource bound to a non-kafka sub cluster
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "Invalid scope resource type binding with cluster type : connect-cluster and resource type : Topic"
        },

        //test with topic resource bound to a non-kafka sub cluster
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'ksql-cluster' : 'replicator' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' }] }",
            "Invalid scope resource type binding with cluster type : ksql-cluster and resource type : Topic"
        },

        //test with topic resource bound to a non-kafka sub cluster
        {
            400,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'schema-registry-cluster' : 'replicator' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', "
                + "'patternType' : 'LITERAL' }] }",
            "Invalid scope resource type binding with cluster type : schema-registry-cluster and resource type : Topic"
        },

        //test with unknown cluster name
        {
            404,
            "{ 'scope' : { 'clusterName' : 'pants'}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "No cluster found for"
        },

        //test with unknown cluster name and empty clusters map
        {
            404,
            "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { } }, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "No cluster found for"
        },

        //test with empty 'scope' object
        {
            400,
            "{ 'scope' : { }, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "Invalid Scope : Scope is empty. Check format."
        },

        //test with missing scope
        {
            400,
            "{ 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            "Invalid Scope : Empty Scope. Check format."
        },

        //test with empty request body
        {
            400,
            "",
            "Adding a rolebinding for a resource role requires a Request body"
        },

        //test with empty json object
        {
            400,
            "{  }",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },

        //test with scope but missing resource patterns
        {
            400,
            "{ 'scope' : {'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' : 'replicator' }}}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },

        //test with scope but missing resource patterns
        {
            400,
            "{ 'scope' : {'clusters': { 'kafka-cluster' : 'KGUID'}}}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },

        //test with scope but missing resource patterns
        {
            400,
            "{ 'scope' : {'clusterName' : 'pants'}}",
            "Adding a rolebinding for a resource role requires a Resource Request body"
        },

        //all valid input
        {
            204,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }",
            ""
        },

        //test valid without pattern
        {
            204,
            "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1'}] }",
            ""
        }

    };

  }

  /**
   * POSTs a scope plus resource patterns to the DeveloperRead "/bindings" path for User:bob; valid
   * rows expect 204.
   */
  @Test(dataProvider = "badMdsScopesForIncrementallyRoleResourcesForPrincipal")
  public void badMdsScopeTestIncrementallyAddRoleResourcesForPrincipal(
      int expectedStatus, String badMdsScopeJavason, String expectedErrorMessage) {

    // Converts the row text to JSON; e.g. "{  }" is unchanged, and the server must answer it with
    // the "Resource Request body" message instead of the empty-body message.
    String badMdsScopeJson = badMdsScopeJavason.replace("'", "\"");

    // Only the path differs from the other two tests: role DeveloperRead with "/bindings".
    Response response = client.target(DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/principals/" + "User:bob" + "/roles/" + "DeveloperRead" + "/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header(AUTHORIZATION, "Basic " + mdsUserBasicAuthStr)
        .method("POST", Entity.json(badMdsScopeJson));

    // The exact status code is required, e.g. 404 for the 'pants' rows and 400 for a cluster-type
    // and resource-type mismatch.
    assertEquals(response.getStatus(), expectedStatus, "Expecting client error status code");

    // The body text is consumed here so the next assertion can search it.
    String messageBody = response.readEntity(String.class);

    // The expected text may carry JSON-binding detail such as the backticked ResourcePattern class
    // name; only containment is checked.
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));

  }
}
