/*
 * Runs a TestNG smoke test of the metadata service's v1 REST API against RBAC-enabled Kafka
 * clusters, once for each quorum mode returned by quorums(). The @Factory constructor makes one
 * instance per mode. Before any test method runs, setUp starts an LDAP server with users and
 * groups, configures and builds the clusters, and waits until the API answers; tearDown stops them
 * after the last method. Test methods call the API through one shared Retrofit client, so each
 * method adds role bindings or ACLs, checks them through lookups and authorize calls, and removes
 * them again. getTestName and updateDisplayName give each run a report name that includes the
 * quorum mode.
 */
package integration.rbacapi.api.v1;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static java.util.Arrays.asList;
import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static utils.ApiValidationUtil.lookupRolesForPrincipal;
import static utils.ApiValidationUtil.verifyPrincipalHasNoRoles;
import static utils.ApiValidationUtil.verifySingletonAuthorizeCall;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Call;

import utils.KafkaConfigTool;
import utils.KafkaPrincipalUtil;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.ScopeBuilder;

public class RbacClustersSmokeTest implements ITest {

  /**
   * Kafka cluster id used in every plain cluster scope below; getBrokerMetadataTest reads the
   * actual metadata cluster id separately and does not compare it with this value.
   */
  private static final String CLUSTER = "testCluster";

  /**
   * Created as an LDAP user and passed to the config tool; the super.users override names the same
   * "kafka" string as a literal, so the two must be changed together.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Alice joins GROUP_1 and Bob joins GROUP_2, both in LDAP and in the clusters;
   * verifyGroupRolesCascaseToUser depends on Bob being in testGroup2, which it spells as a
   * literal.
   */
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  /**
   * Created in setUp and shut down in tearDown; every test method on this instance shares the same
   * clusters, so bindings left behind by one method are seen by the next.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;

  /**
   * Port the metadata server actually bound, read from the running clusters; the raw HTTP tests
   * build URLs from it and tearDown releases it.
   */
  private int actualMdsPort;

  /**
   * Built only after actualMdsPort is known, because its base address depends on that port.
   */
  private V1RbacRestApi rbacRestApi;
  private String quorum;
  /**
   * Set in updateDisplayName before each method and read by getTestName; being per-thread, methods
   * running on different threads each report their own name.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * Each row is one constructor argument, so the factory below creates three instances, each
   * starting its own LDAP server and clusters.
   */
  @DataProvider
  public static Object[][] quorums() {
    return new Object[][] {
        {"zk"},
        {"kraft"},
        {"kraft_combined"}
    };
  }

  /**
   * Only stores the mode; nothing is started until TestNG calls setUp on this instance.
   */
  @Factory(dataProvider = "quorums")
  public RbacClustersSmokeTest(String quorum) {
    this.quorum = quorum;
  }

  /**
   * Order matters here: LDAP must be running before its port goes into the cluster config, every
   * override must be applied before the clusters are built, and the client needs the port looked
   * up from the running clusters.
   */
  @BeforeClass
  public void setUp() throws Throwable {
    // The returned string goes into the listener setting below; the port is not trusted to be 8090
    // and is looked up again after startup.
    String mdsPortConfig = MdsTestUtil.acquirePort(8090);
    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(this.quorum);

    // Starts with no users, so the only users and groups present are the ones created on the
    // following lines.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    ldapCrud.createUsers(new String[] {"Alice", "Bob", BROKER_USER});

    ldapCrud.addUserToGroup("Alice", GROUP_1);
    ldapCrud.addUserToGroup("Bob", GROUP_2);

    // Base config derived from the live LDAP port and the broker user; the overrides below change
    // only the metadata broker.
    RbacClusters.Config rbacConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);

    // super.users covers ANONYMOUS and the broker user; authentication is NONE, so the Retrofit
    // and plain HTTP calls send no credentials; openapi.enable makes the Swagger page checked by
    // verifySwaggerIsAvailableTest available; and the schema registry URL is the single value
    // getBrokerMetadataTest expects back.
    rbacConfig
        .overrideMetadataBrokerConfig(
            "super.users",
            "User:ANONYMOUS;User:" + "kafka")
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.authentication.method",
            "NONE")
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPortConfig)
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.openapi.enable",
            "true")
        .overrideMetadataBrokerConfig(
            "confluent.schema.registry.url", "http://localhost:8070");

    KafkaConfigTool.turnOffAuditLogs(rbacConfig);

    // Built from the finished config, so any override added after this line has no effect on these
    // clusters.
    rbacClusters = new RbacClusters(rbacConfig, quorumTestInfo);

    // The listener setting came from the acquired port string, but the port the server really uses
    // is taken from the clusters here.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Group membership is registered with the clusters as well as created in LDAP.
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);

    rbacRestApi =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);

    // Polls for up to 30 seconds until getRoleNames succeeds; ConnectException is ignored because
    // the server may not be listening yet. If the time runs out, Awaitility throws and setUp
    // fails, so no test method runs against a server that is not ready.
    Awaitility.given().ignoreException(ConnectException.class).await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
  }

  /**
   * Stops LDAP, shuts down the clusters and then releases the port recorded in setUp.
   */
  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Fetches the Swagger UI page with a plain JAX-RS client, outside Retrofit, and expects HTTP
   * 200; the page is served only because setUp set openapi.enable to true.
   */
  @Test
  public void verifySwaggerIsAvailableTest() {
    javax.ws.rs.client.Client client = ClientBuilder.newClient();
    Response response = client
            .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
            .path("/security/openapi/swagger-ui/index.html")
            .request()
            .get();
    response.close();
    client.close();
    Assert.assertEquals(200, response.getStatus());
  }

  /**
   * Reads the metadata cluster id through Retrofit, then fetches three metadata endpoints directly
   * as JSON with Jackson and checks that they agree with that id and with the setUp config.
   */
  @Test
  public void getBrokerMetadataTest() throws Throwable {

    String metadataClusterId = rbacRestApi.getMetadataClusterId()
        .execute()
        .body();

    Assert.assertNotNull(metadataClusterId);
    // Only a loose sanity check on the id's length; its format is not checked.
    Assert.assertTrue(metadataClusterId.length() > 10);

    ObjectMapper objectMapper = new ObjectMapper();
    String clusterIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST
        + ":" + actualMdsPort
        + "/v1/metadata/id";

    // Jackson opens the URL and maps the JSON body onto ClusterId, so this checks the raw endpoint
    // independently of the Retrofit client.
    ClusterId clusterId = objectMapper.readValue(new URL(clusterIdPath), ClusterId.class);

    Assert.assertEquals(metadataClusterId, clusterId.id());
    // The reported scope must equal a Kafka cluster scope built from that same id.
    Assert.assertEquals(Scope.kafkaClusterScope(metadataClusterId), clusterId.scope());

    String schemaRegistryPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST
            + ":" + actualMdsPort
            + "/v1/metadata/schemaRegistryUrls";

    // Expects exactly the one URL set through confluent.schema.registry.url in setUp.
    String[] schemaRegistryUrls = objectMapper.readValue(new URL(schemaRegistryPath), String[].class);
    Assert.assertEquals(1, schemaRegistryUrls.length);
    Assert.assertEquals("http://localhost:8070", schemaRegistryUrls[0]);

    String analyticsIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST
            + ":" + actualMdsPort
            + "/v1/metadata/analyticsId";

    // Read as an untyped map; the test needs audience to be "free tier", lid to be present, and
    // pid to equal the metadata cluster id.
    Map<String, Object> analyticsId = objectMapper.readValue(new URL(analyticsIdPath), new TypeReference<HashMap<String, Object>>(){});
    Assert.assertEquals("free tier", analyticsId.get("audience"));
    Assert.assertNotNull(analyticsId.get("lid"));
    Assert.assertEquals(metadataClusterId, analyticsId.get("pid"));
  }

  @Test
  public void roleNamesSmokeTest() throws Throwable {
    Call<List<String>> call = rbacRestApi.getRoleNames();
    retrofit2.Response<List<String>> response = call.execute();
    Assert.assertEquals(200L, response.code());

    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    // Only requires more than three role names; the exact set is not checked.
    Assert.assertTrue(roleNames.size() > 3);
  }

  @Test
  public void getRoleSmokeTest() throws Throwable {
    // Looks up one built-in role by name and checks that the returned role has that name.
    Call<V1Role> call = rbacRestApi.getRole("DeveloperRead");
    retrofit2.Response<V1Role> response = call.execute();

    Assert.assertEquals(200L, response.code());

    V1Role actualRole = response.body();
    Assert.assertNotNull(actualRole);
    Assert.assertEquals("DeveloperRead", actualRole.name());
  }

  @Test
  public void rolesSmokeTest() throws Throwable {
    // Checks only that the full role listing returns HTTP 200; the body is not examined.
    retrofit2.Response<?> response = rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200L, response.code());
  }

  @Test
  public void addRemoveRoleForUserTest() throws Throwable {
    // Unique user per run, so earlier runs on the same clusters cannot leave bindings on this
    // principal.
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    // Checking first makes the later one-role assertion mean exactly the binding added here.
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // Add user and verify role
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // Binds the role for the whole cluster scope with no resources; 204 means success with no
    // body.
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope)
            .execute()
            .code();

    Assert.assertEquals(204L, responseCode);

    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Delete role and verify that it is deleted.
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // Removes the same role at an equal scope; the final check then expects the principal to have
    // no roles left.
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", mdsScope1)
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode1);

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupRolesCascaseToUser() throws Throwable {

    // Bob is never given a role directly here, so any role found for him can only come from his
    // group.
    String testGroupPrincipal = "Group:testGroup2";
    String testUserPrincipal = "User:Bob";

    verifyPrincipalHasNoRoles(rbacRestApi, testUserPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(rbacRestApi, testGroupPrincipal, CLUSTER);

    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));

    // Assign role to group.
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope)
            .execute()
            .code();

    // The role goes only to the group principal.
    Assert.assertEquals(204L, responseCode);

    // Verify group has role.
    List<String> groupRoles = lookupRolesForPrincipal(rbacRestApi, testGroupPrincipal, CLUSTER);
    Assert.assertNotNull(groupRoles);
    Assert.assertEquals(1, groupRoles.size());
    Assert.assertTrue(groupRoles.contains("ClusterAdmin"));

    // Verify users in group have role through group.
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testUserPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Delete role and verify that it is deleted.
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // Removing the group binding must also remove the role seen for Bob. The group principal is
    // shared state on this instance's clusters, and the opening checks require both principals to
    // start with no roles.
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope1)
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode1);

    verifyPrincipalHasNoRoles(rbacRestApi, testGroupPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(rbacRestApi, testUserPrincipal, CLUSTER);
  }

  /**
   * Binds DeveloperRead to three literal topics, checks authorization on one of them, then removes
   * that one resource and finally the whole role, checking the state after each step.
   */
  @Test
  public void addRemoveRoleResourcesForUserTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType topicRT = new ResourceType("Topic");
    String testRole = "DeveloperRead";

    // Read on TopicA is the only action authorized in this test, so TopicB and TopicC are checked
    // only through the resource lookup.
    AuthorizeRequest topicA_AuthRequest =
        new AuthorizeRequest(testPrincipal,
            Collections.singletonList(
                new Action(Scope.kafkaClusterScope(CLUSTER), topicRT, "TopicA",
                    new Operation("Read"))));

    ResourcePattern resourcePatternA = new ResourcePattern(topicRT, "TopicA", LITERAL);
    ResourcePattern resourcePatternB = new ResourcePattern(topicRT, "TopicB", LITERAL);
    ResourcePattern resourcePatternC = new ResourcePattern(topicRT, "TopicC", LITERAL);
    // Given in the order B, A, C, while the assertions below expect A, B, C, so the order returned
    // by the lookup is checked, not the order sent.
    List<ResourcePattern> resources =
        asList(resourcePatternB, resourcePatternA, resourcePatternC);

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // DENIED here shows that any ALLOWED result later comes from the binding added in this test.
    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.DENIED);

    // Add user and verify role
    int responseCode =
        rbacRestApi.addRoleResourcesForPrincipal(
            testPrincipal,
            "DeveloperRead",
            new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), resources))
            .execute()
            .code();

    Assert.assertEquals(204L, responseCode);

    // Verify that the right roles have been assigned.
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("DeveloperRead"));

    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.ALLOWED);

    // There's no authorize check for topic B or C, but if we look up the resources given
    // to the user for the the Developer read for the user, we should see TopicA, TopicB, and TopicC.
    List<ResourcePattern> lookedUpResources =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
            .execute().body();

    Assert.assertNotNull(lookedUpResources);
    Assert.assertEquals(3L, lookedUpResources.size());
    Assert.assertEquals("TopicA", lookedUpResources.get(0).name());
    Assert.assertEquals("TopicB", lookedUpResources.get(1).name());
    Assert.assertEquals("TopicC", lookedUpResources.get(2).name());

    // Delete role:resource and verify that it is deleted.
    int responseCode1 =
        rbacRestApi
            .removeRoleResourcesForPrinpipal(testPrincipal,
                "DeveloperRead",
                new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), Collections.singletonList(resourcePatternA)))
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode1);

    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.DENIED);

    // Removes the role binding together with all of its remaining resources.
    int responseCode2 =
        rbacRestApi
            .removeRoleForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode2);

    List<ResourcePattern> lookedUpResources1 =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
            .execute().body();

    // After removal the lookup returns an empty list rather than null, and both cases are
    // asserted.
    Assert.assertNotNull(lookedUpResources1);
    Assert.assertEquals(0L, lookedUpResources1.size());

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
  }

  // Length cases:
  // 0 - invalid
  // 1..249 - ok
  // >=250 - invalid
  @DataProvider
  public Object[][] topicLengthTests() {
    // Each row gives a case label, the topic name length and the expected HTTP status. For
    // example, 249 'a' characters give 204, and 250 give 400. Rows that succeed leave their
    // binding in place, and the label goes through uniquify so that each row binds a different
    // principal.
    return new Object[][] {
        { "EmptyString", 0, 400 },
        { "MinValidLength", 1, 204 },
        { "MiddleLength", 101, 204 },
        { "MaxValidLength", 249, 204 },
        { "JustOverLimit", 250, 400 },
        { "StupidBig", 999, 400 }
    };
  }

  /**
   * Same flow as the topic resource test, but with Kek resources in a scope naming both the Kafka
   * cluster and a schema-registry cluster, so every role lookup and removal here passes that
   * scope, not the plain cluster id.
   */
  @Test
  public void addRemoveRoleKekResourcesForUserTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType kekRT = new ResourceType("Kek");
    String testRole = "DeveloperRead";

    // A scope of the Kafka cluster plus a schema-registry cluster; the authorize action and every
    // binding in this test use this scope.
    Scope srScope = new Scope.Builder().withKafkaCluster(CLUSTER).withCluster("schema-registry-cluster", "sr-cluster").build();
    AuthorizeRequest kekA_AuthRequest =
        new AuthorizeRequest(testPrincipal,
            Collections.singletonList(
                new Action(srScope, kekRT, "KekA",
                    new Operation("Read"))));

    ResourcePattern resourcePatternA = new ResourcePattern(kekRT, "KekA", LITERAL);
    ResourcePattern resourcePatternB = new ResourcePattern(kekRT, "KekB", LITERAL);
    ResourcePattern resourcePatternC = new ResourcePattern(kekRT, "KekC", LITERAL);
    List<ResourcePattern> resources =
        asList(resourcePatternB, resourcePatternA, resourcePatternC);

    // Checks for existing roles in the schema-registry scope, which is where this test adds its
    // binding.
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, new MdsScope(srScope));
    verifySingletonAuthorizeCall(rbacRestApi, kekA_AuthRequest, AuthorizeResult.DENIED);

    // Add user and verify role.
    int responseCode =
        rbacRestApi.addRoleResourcesForPrincipal(
            testPrincipal,
            "DeveloperRead",
            new ResourcesRequest(new MdsScope(srScope), resources))
            .execute()
            .code();

    Assert.assertEquals(204L, responseCode);

    // Verify that the right roles have been assigned.
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, new MdsScope(srScope));
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("DeveloperRead"));

    verifySingletonAuthorizeCall(rbacRestApi, kekA_AuthRequest, AuthorizeResult.ALLOWED);

    // There's no authorize check for topic B or C, but if we look up the resources given
    // to the user for the the Developer read for the user, we should see KekA, KekB, and KekC.
    List<ResourcePattern> lookedUpResources =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(srScope))
            .execute().body();

    Assert.assertNotNull(lookedUpResources);
    Assert.assertEquals(3L, lookedUpResources.size());
    Assert.assertEquals("KekA", lookedUpResources.get(0).name());
    Assert.assertEquals("KekB", lookedUpResources.get(1).name());
    Assert.assertEquals("KekC", lookedUpResources.get(2).name());

    // Delete role:resource and verify that it is deleted.
    int responseCode1 =
        rbacRestApi
            .removeRoleResourcesForPrinpipal(testPrincipal, "DeveloperRead", new ResourcesRequest(new MdsScope(srScope), Collections.singletonList(resourcePatternA)))
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode1);

    verifySingletonAuthorizeCall(rbacRestApi, kekA_AuthRequest, AuthorizeResult.DENIED);

    int responseCode2 =
        rbacRestApi
            .removeRoleForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(srScope))
            .execute()
            .code();
    Assert.assertEquals(204L, responseCode2);

    List<ResourcePattern> lookedUpResources1 =
        rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", new MdsScope(srScope))
            .execute().body();

    // An empty, non-null list is expected once the whole role has been removed.
    Assert.assertNotNull(lookedUpResources1);
    Assert.assertEquals(0L, lookedUpResources1.size());

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, new MdsScope(srScope));
  }

  @Test(dataProvider = "topicLengthTests")
  public void topicNameLengthTest(String testName, int topicNameLength, int expectedHttpCode) throws Exception {
    String userName = KafkaPrincipalUtil.kafkaPrincipalString(uniquify("u-" + testName));
    // repeat gives an empty string for 0, which is the EmptyString row expecting 400.
    String topicName = StringUtils.repeat("a", topicNameLength);

    String principalString = KafkaPrincipalUtil.kafkaPrincipalString(userName);

    List<ResourcePattern> resources =
        Collections.singletonList(new ResourcePattern(new ResourceType("Topic"), topicName, LITERAL));

    retrofit2.Response<Void> response =
        rbacRestApi.addRoleResourcesForPrincipal(
            principalString, "DeveloperRead", new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), resources))
            .execute();

    // Retrofit's execute does not throw on a 4xx response, so the status code can be compared
    // directly.
    Assert.assertEquals(expectedHttpCode, response.code());
  }

  /**
   * Shows that ClusterAdmin at cluster scope allows Create on a topic that was never bound as a
   * resource, and that removing the role brings back DENIED.
   */
  @Test
  public void clusterScopeRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";

    AuthorizeRequest topicCreateAuthorizeRequest =
        new AuthorizeRequest(
            testPrincipal,
            Collections.singletonList(
                new Action(
                    Scope.kafkaClusterScope(CLUSTER),
                    topicType,
                    "clusterRoleCreatedTopic",
                    new Operation("Create"))));

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // Without a role, creating the topic must be denied; this makes the later ALLOWED depend only
    // on the ClusterAdmin binding.
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add user and verify role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(
            testPrincipal, "ClusterAdmin", new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
            .execute()
            .code();

    Assert.assertEquals(204L, responseCode);

    // Verify that the right roles have been assigned.
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // Delete role and verify that it is deleted.
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal,
            "ClusterAdmin",
            new MdsScope(Scope.kafkaClusterScope(CLUSTER))).execute().code();
    Assert.assertEquals(204L, responseCode1);

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // The final DENIED confirms that removing the binding takes effect for authorization as well
    // as for lookups.
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void connectClusterRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType connectorResourceType = new ResourceType("Connector");
    String connectorName = "MySQL Connector";
    String clusterAdminRole = "ClusterAdmin";
    // The scope names both the Kafka cluster KafkaA and the Connect cluster ConnA; lookups and the
    // removal use this same scope.
    MdsScope connectorScope =
        ScopeBuilder.withKafka("KafkaA").withConnect("ConnA").build();

    AuthorizeRequest connectCreateAuthorizeRequest =
        new AuthorizeRequest(
            testPrincipal,
            Collections.singletonList(
                new Action(
                    connectorScope.scope(),
                    connectorResourceType,
                    "MySQL Connector",
                    new Operation("Create"))));

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add user and verify role
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", connectorScope)
            .execute()
            .code();

    Assert.assertEquals(204L, responseCode);

    // Verify that the right roles have been assigned.
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, connectorScope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // A scope with only KafkaA; DENIED for topic Create here shows that the Connect-scoped role
    // does not reach the parent Kafka cluster.
    Scope kafkaScope = Scope.kafkaClusterScope("KafkaA");
    AuthorizeRequest topicCreateAuthorizeRequest =
        new AuthorizeRequest(
            testPrincipal,
            Collections.singletonList(
                new Action(
                    kafkaScope,
                    new ResourceType("Topic"),
                    "TestTopic",
                    new Operation("Create"))));

    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Delete role and verify that it is deleted.
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", connectorScope).execute().code();
    Assert.assertEquals(204L, responseCode1);

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, connectorScope);

    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void clusterScopeRoleDoesNotTakeResources() throws Throwable {
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";

    List<ResourcePattern> resources =
        Collections.singletonList(
            new ResourcePattern(topicType, "clusterRoleCreatedTopic", LITERAL));

    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    Call<Void> call = rbacRestApi.addRoleResourcesForPrincipal(
        testPrincipal, "ClusterAdmin", new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), resources));

    // Try to add the resource role binding; this must be rejected.
    retrofit2.Response<Void> response = call.execute();
    // A successful response fails the test at once; otherwise the error body is parsed as an
    // ErrorResponse and its message is checked for the expected text.
    if (response.isSuccessful()) {
      Assert.fail("Should not have gotten a happy response.");
    } else {
      Assert.assertEquals(400L, response.code());
      ErrorResponse errorResponse =
          MdsJsonUtil.deserializeJson(
              response.errorBody().string(),
              new TypeReference<ErrorResponse>(){});

      Assert.assertTrue(
          errorResponse.message.contains(
              "Cannot grant resource role bindings to a cluster scoped role"));
    }
  }

  @Test
  public void aclManagementAPITest() throws Throwable {
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal("User",
        "TestUser-" + TestIndependenceUtil.getUniqueInteger());

    KafkaPrincipal testPrincipal2 = new KafkaPrincipal("User",
        "TestUser-" + TestIndependenceUtil.getUniqueInteger());

    Scope scope = Scope.kafkaClusterScope(CLUSTER);
    // Before an acl is added to the system, test that the owner of the
    // principal can't even read from Topic A.
    AuthorizeRequest topicReadAuthorizeRequest1 =
        new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1",
            Collections.singletonList(
                new Action(
                    Scope.kafkaClusterScope(CLUSTER),
                    new ResourceType("Topic"),
                    "TopicA",
                    new Operation("Read"))));

    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // Create ACL operation as KafkaPrincipal1.
    ResourcePattern topicAResource =
        new ResourcePattern(new ResourceType("Topic"), "TopicA", LITERAL);

    // Allows Read from that one host only; the request above uses the same host.
    AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));

    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());

    CreateAclRequest createAclRequest1 = new CreateAclRequest(scope, aclBinding1);

    int responseCode = rbacRestApi.createAcls(createAclRequest1).execute().code();
    Assert.assertEquals(204L, responseCode);

    // Verify that the first user can now read from Topic A.
    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // Create two more ACLs, one that is prefixed:*, Read,....
    ResourcePattern prefixResource =
        new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);

    AclRule prefixReadRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));

    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());

    CreateAclRequest createAclRequest2 = new CreateAclRequest(scope, aclBinding2);

    responseCode = rbacRestApi.createAcls(createAclRequest2).execute().code();
    Assert.assertEquals(204L, responseCode);

    // Also that we can read from topic A as $testPrincipal2
    AuthorizeRequest topicReadAuthorizeRequest2 =
        new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1",
            Collections.singletonList(
                new Action(
                    Scope.kafkaClusterScope(CLUSTER),
                    new ResourceType("Topic"),
                    "TopicA",
                    new Operation("Read"))));
    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // Grants All on the cluster resource; no authorize call checks it, and it is only counted in
    // the describe and delete results.
    ResourcePattern clusterResource =
        new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", LITERAL);

    AclRule clusterRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));

    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());

    CreateAclRequest createAclRequest3 = new CreateAclRequest(scope, aclBinding3);

    responseCode = rbacRestApi.createAcls(createAclRequest3).execute().code();
    Assert.assertEquals(204L, responseCode);

    // Now, all of the allbings that we expect to see exist in the system.
    // Let's run the describe and make sure that we see them all.
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Compares as sets, so order does not matter; this expects these three ACLs to be the only
    // ones in this scope on this instance's clusters.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(rbacRestApi, scope)));

    // Let's delete all of the acl bindings associated with testPrincipal1 now.
    AclFilter deleteAclRequest1 = new AclFilter(scope, aclBinding1.toFilter());
    List<AclBinding> deletedBindings1 =
        rbacRestApi.deleteAcls(deleteAclRequest1).execute().body();

    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedBindings1));

    // Now, the second and third acl bindings should exist.
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(rbacRestApi, scope)));

    // Let's blow away everything else now.
    AclFilter deleteAclRequest2 = new AclFilter(scope, AclBindingFilter.ANY);
    List<AclBinding> deletedBindings2 = rbacRestApi.deleteAcls(deleteAclRequest2)
        .execute().body();
    Assert.assertEquals(expectedBindings2, new HashSet<>(deletedBindings2));

    // And one more time, no records left.
    Assert.assertTrue(allBindings(rbacRestApi, scope).isEmpty());
  }

  /**
   * Describes every ACL in the given scope with a match-any filter. Retrofit returns a null body
   * for a non-success response, so callers that wrap the result in a HashSet would then throw
   * instead of comparing.
   */
  public List<AclBinding> allBindings(V1RbacRestApi rbacRestApi, Scope scope) throws IOException {
    AclFilter describeAclRequest =
        new AclFilter(scope, AclBindingFilter.ANY);
    List<AclBinding> allBindings =
        rbacRestApi.describeAcls(describeAclRequest).execute().body();
    return allBindings;
  }


  @Override
  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    testName.set(method.getName() + "_" + quorum);
  }
}
