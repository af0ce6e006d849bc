/*
 * Integration tests that start an LDAP server and a two-node MDS cluster, then send the same REST
 * calls to each node's HTTP port. setUp creates the LDAP users, overrides the cluster registry
 * with a fixture blob, starts the cluster, looks up both MDS ports and builds a Basic auth header
 * for "mds". It then waits until the first node answers. The node URLs come from setUp, so the
 * data providers only give usable rows after it has run. Registry and role-binding calls are
 * checked either by comparing both nodes' replies or by running a create, read and delete cycle
 * against one node.
 */
package integration.rbacapi.api.v1;

import static functional.stubs.StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB;
import static io.confluent.testing.TestIndependenceUtil.getUniqueInteger;
import static org.junit.Assert.assertEquals;
import static utils.KafkaConfigTool.ldapWithTokensTwoNodes;
import static utils.KafkaPrincipalUtil.userPrincipal;
import static utils.MdsJsonUtil.joltJsonUtil;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.glassfish.jersey.client.ClientConfig;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;

import utils.QuorumTestInfo;

public class ProxyServletRewrite implements ITest {

  /**
   * Serves as both the LDAP user name and the password passed to the Retrofit client in setUp.
   */
  private String BROKER_USER = "kafka";
  private KafkaPrincipal USER_ADMIN = userPrincipal("cross_cluster_user_admin");
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private int node1MDSPort;
  private int node2MDSPort;
  private Client client;
  private V1RbacRestApi brokerUserClient;
  /**
   * Base URLs built in setUp from the looked-up ports; they stay null until then.
   */
  public String NODE1;
  public String NODE2;
  /**
   * Has no leading slash and no format specifiers, so String.format on it returns it unchanged.
   */
  public String REGISTRY_PATH = "security/1.0/registry/clusters";
  private String TEST_PASSWORD = "mds";

  /**
   * Holds "mds:" plus the password at first and is then overwritten with its Base64 form.
   */
  private String basicAuthStr;
  private String MDS_USER = "mds";
  private String quorum;

  /**
   * Each thread keeps its own name, so tests on different threads do not overwrite one another's
   * display name.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  public ProxyServletRewrite(String quorum) {
    this.quorum = quorum;
  }

  /**
   * Jackson fills testString from each object in the fixture JSON through the annotated
   * constructor.
   */
  public static class UnicodeNameTestFixture {

    @JsonProperty
    String testString;

    public UnicodeNameTestFixture(@JsonProperty("testString") String testString) {
      this.testString = testString;
    }

  }

  @BeforeClass
  public void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers()
        .start();

    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(Arrays.asList(BROKER_USER, USER_ADMIN.getName()));
    ldapCrud.createUser(MDS_USER);

    RbacClusters.Config config =
        ldapWithTokensTwoNodes(actualLdapPort, MDS_USER);

    // Seeds the metadata broker's cluster registry, so registry queries return data from the
    // start.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);

    rbacClusters = new RbacClusters(config, quorumTestInfo);
    node1MDSPort = lookupActualMdsPort(rbacClusters);
    // Index 1 selects the second node's MDS port; the one-argument call above gives the first.
    node2MDSPort = lookupActualMdsPort(rbacClusters,1);


    brokerUserClient = V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST,
        node1MDSPort,
        BROKER_USER, BROKER_USER);

    NODE1 = "http://localhost:" + node1MDSPort;
    NODE2 = "http://localhost:" + node2MDSPort;

    basicAuthStr = "mds" + ":" + TEST_PASSWORD;

    basicAuthStr = Base64.getEncoder()
        .encodeToString(basicAuthStr.getBytes());

    ClientConfig clientConfig = new ClientConfig();
    // Lets Jersey send a DELETE that carries a JSON body, which verifyProxyRewriteRBACCRUD needs,
    // without failing the method and entity check.
    clientConfig.property("jersey.config.client.suppressHttpComplianceValidation", true);
    client = ClientBuilder.newClient(clientConfig);

    // Wait until the MDS answers requests from the broker user.
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames()
            .execute().isSuccessful());
  }

  public void verifyProxyRewriteWithQueryParam() {

    // The same filtered registry query goes to both nodes, and the two bodies must be identical
    // strings.
    Response response = client.target(NODE1)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    assertEquals(response.getStatus(), 200);

    String leaderClusterList = response.readEntity(String.class);

    response = client.target(NODE2)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    assertEquals(response.getStatus(), 200);

    String followerClusterList = response.readEntity(String.class);

    assertEquals(leaderClusterList, followerClusterList);
  }

  @DataProvider(parallel = false)
  public Iterator<Object[]> allowedUnicodeCharactersData() {


    // Loads the unicode cluster names from the classpath once per provider call.
    List<UnicodeNameTestFixture> fixtures = joltJsonUtil
        .classpathToType("/testfixtures/allowed-unicode-characters-json-blobs.json",
            new TypeReference<List<UnicodeNameTestFixture>>() {
            });

    // Each fixture yields two rows, all of them first for NODE1 and then for NODE2; three fixtures
    // give six rows.
    List<Object[]> listObject = fixtures.stream().map(fix -> {
      return new Object[]{fix.testString, NODE1};
    }).collect(Collectors.toList());

    listObject.addAll(fixtures.stream().map(fix -> {
      return new Object[]{fix.testString, NODE2};
    }).collect(Collectors.toList()));


    return listObject.iterator();
  }

  public void verifyProxyRewriteClusterRegistryCRUD(String rawData, String node)
      throws UnsupportedEncodingException {

    // Single quotes keep the template readable and are turned into double quotes below. %s takes
    // the cluster name and %d a unique integer, so each call registers a distinct kafka-cluster
    // id.
    String cluster =
        "[{ 'clusterName': '%s',  'scope': { 'clusters': { 'kafka-cluster': "
            + "'kafka-cluster-%d' } },  'hosts': [ { 'host': 'localhost', 'port': 8001 } ],  "
            + "'protocol': 'SASL_PLAINTEXT'}]";
    int uniqueInt = getUniqueInteger();
    String clusterInfo = String.format(cluster, rawData, uniqueInt);
    clusterInfo = clusterInfo.replace("'", "\"");

    Response response = client.target(node)
        .path(String.format(REGISTRY_PATH))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .post(Entity.json(clusterInfo));
    assertEquals(response.getStatus(), 204);

    // Form-style encoding puts the name into the URL path, e.g. "a b" becomes "a+b".
    String encoded = URLEncoder.encode(rawData, StandardCharsets.UTF_8.toString());

    response = client.target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    assertEquals(response.getStatus(), 200);
    // Closes the unread reply so its connection is released before the next request.
    response.close();

    response = client.target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .delete();
    assertEquals(response.getStatus(), 204);
  }

  @DataProvider
  public Object[][] nodesData() {
    return new Object[][]{{NODE1}, {NODE2}};
  }

  public void verifyProxyRewriteRBACCRUD(String node) {

    // The same binding body is used to create the binding and then to delete it, so the delete
    // targets exactly what was added.
    String scope = "{ 'scope' : { 'clusters': { 'kafka-cluster' : "
        + "'KGUID' }}, 'resourcePatterns' : [ { 'resourceType' : 'Topic', "
        + "'name' : 'Topic1', 'patternType' : 'LITERAL' }] }";

    scope = scope.replace("'", "\"");

    Response response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(scope));

    assertEquals(response.getStatus(), 204);

    String listScope = "{ 'clusters': { 'kafka-cluster': 'KGUID' } }";

    listScope = listScope.replace("'", "\"");

    response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/resources")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(listScope));

    assertEquals(response.getStatus(), 200);
    response.close();

    // delete() takes no entity, so the DELETE with a body is built and invoked by hand.
    response = client.target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .build("DELETE", Entity.json(scope))
        .invoke();

    assertEquals(response.getStatus(), 204);
  }

  @AfterClass
  public void teardownClass() {
    client.close();
    ldapServer.stop();
    // A shutdown failure caused by TimeoutException is swallowed and any other RuntimeException is
    // rethrown. In both cases the releasePort calls after shutdown are skipped.
    try {
      rbacClusters.shutdown();
      releasePort(node1MDSPort);
      releasePort(node2MDSPort);
    } catch (RuntimeException e) {
      if (!(e.getCause() instanceof TimeoutException)){
        throw e;
      }
    }
  }

  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    testName.set(method.getName() + "_" + quorum);
  }
}
