/*
 * Integration tests for how the ResourceOwner role limits what its holder can grant and authorize
 * on a metadata service. The tests run once for each quorum mode through a TestNG factory. setUp
 * starts the clusters and builds one REST client per user. It then waits for the service, makes
 * ROOT_USER_ADMIN a UserAdmin at the Kafka and KSQL scopes, and gives ROOT_RESOURCE_OWNER
 * ResourceOwner on fixed patterns. Each test then acts as that owner, either to authorize actions
 * or to try new grants, and checks status codes and per-action results. Tests share the client
 * map, the scopes and ROOT_KAFKA_ACTIONS, and every test depends on setUp's bindings.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientBuilder;

import org.apache.kafka.common.resource.PatternType;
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
import utils.ScopeBuilder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@Test(groups="classParallelTests")
public class ResourceOwnerTest implements ITest  {

    /**
     * Principal named as the super user in the cluster config; its client makes the first
     * UserAdmin bindings, before any other user holds a role.
     */
    private static final String BROKER_SUPER_USER = "kafka";

    private RbacClusters rbacClusters;
    private int actualMdsPort;
    private String kafkaClusterId;
    /**
     * One client per name in setUp's user list, filled once in setUp. Tests pick the client of the
     * user who acts, so that user's bindings decide the outcome.
     */
    private final Map<String, V1RbacRestApi> retrofitClients = new HashMap<>();

    private static final String ROOT_USER_ADMIN = "root_user-admin";
    private static final String ROOT_RESOURCE_OWNER = "root_resource_owner";

    private static final String CHILD_RESOURCE_OWNER = "child_resource_owner";

    private static final String CLONE_DEVELOPER = "clone_developer";

    private static final String CLONE_RESOURCE_OWNER = "clone_resource_owner";

    private static final String CLONE_CLONE_RESOURCE_OWNER = "clone_of_clone_resource_owner";
    /**
     * Resource types and operations used to build ROOT_KAFKA_ACTIONS; their names must match those
     * the service uses.
     */
    private ResourceType topicRT = new ResourceType("Topic");
    private ResourceType groupRT = new ResourceType("Group");
    private ResourceType clusterRT = new ResourceType("Cluster");


    private Operation readOp = new Operation("Read");
    private Operation describeConfigsOp = new Operation("DescribeConfigs");
    /**
     * Both scopes are built in setUp because they need the cluster id, which is only known once
     * the clusters run.
     */
    private MdsScope kafkaClusterScope;
    private MdsScope ksqlClusterScope;

    /**
     * Built in setUp because it needs kafkaClusterScope. Tests check results by index, so the
     * order is fixed: entries 0 to 4 fall inside ROOT_KAFKA_PATTERNS, while 5 ("bentobox-salmon")
     * matches no pattern. Entry 6 ("gyoza-veggie") is not matched by the literal "gyoza-pork".
     */
    private List<Action> ROOT_KAFKA_ACTIONS;
    /**
     * Patterns ROOT_RESOURCE_OWNER owns at the Kafka scope. A prefix such as "ramen-" covers
     * "ramen-shoyu", a literal covers only its exact name, and the literal "*" on Group covers
     * every group.
     */
    private final static List<ResourcePattern> ROOT_KAFKA_PATTERNS = asList(
            new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL),
            new ResourcePattern("Group", "*", PatternType.LITERAL),
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    );
    /**
     * Granted to ROOT_RESOURCE_OWNER at the KSQL scope; it is what lets the KSQL Contribute check
     * return ALLOWED.
     */
    private static List<ResourcePattern> ROOT_KSQL_PATTERNS = Collections.singletonList(new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL));
    
    /**
     * Feeds the factory, so TestNG makes three instances, each with its own clusters and port.
     */
    @DataProvider
    public static Object[][] quorums() {
        return new Object[][]{{"zk"}, {"kraft"}, {"kraft_combined"}};
    }
    private String quorum;
    @Factory(dataProvider = "quorums")
    public ResourceOwnerTest(String quorum) {
        this.quorum = quorum;
    }

    @BeforeClass
    public void setUp() throws Exception {
        List<String> users = asList(BROKER_SUPER_USER,
                ROOT_USER_ADMIN, 
                ROOT_RESOURCE_OWNER, 
                CHILD_RESOURCE_OWNER, 
                CLONE_RESOURCE_OWNER,
                CLONE_DEVELOPER,
                CLONE_CLONE_RESOURCE_OWNER);

        // Every user in the list goes into the cluster config along with the super user, so each
        // user's client can authenticate.
        RbacClusters.Config config = KafkaConfigTool.justHash(BROKER_SUPER_USER, users);
        QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);
        this.rbacClusters = new RbacClusters(config, quorumTestInfo);

        // The port is looked up at run time and is released again in tearDown.
        this.actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
        this.kafkaClusterId = rbacClusters.metadataClusterId();

        kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(kafkaClusterId));
        // KSQL scope nested under this Kafka cluster with KSQL cluster id "ksqlId"; bindings here
        // are separate from those at kafkaClusterScope.
        ksqlClusterScope = ScopeBuilder.withKafka(kafkaClusterId).withKSQL("ksqlId").build();
        
        ROOT_KAFKA_ACTIONS = Arrays.asList(
                new Action(kafkaClusterScope.scope(), topicRT, "ramen-shoyu", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "sushi-nigiri-tuna", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "gyoza-pork", readOp),
                new Action(kafkaClusterScope.scope(), groupRT, "SushiConsumer", readOp),
                new Action(kafkaClusterScope.scope(), clusterRT, "kafka-cluster", describeConfigsOp),
                new Action(kafkaClusterScope.scope(), topicRT, "bentobox-salmon", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "gyoza-veggie", readOp) //gyoza-pork should not allow this
             );

        // Each client logs in with its user name as the password.
        for (String user : users) {
            retrofitClients.put(user, V1RbacRetrofitFactory
                .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user));
        }

        // Ensure that ROOT_USER_ADMIN role can be fetched.
        // this serves as a way to wait for MDS Servers to come up
        Awaitility.given().ignoreException(ConnectException.class)
                .await().atMost(30, TimeUnit.SECONDS)
                .until(() -> retrofitClients
                        .get(ROOT_USER_ADMIN)
                        .getRoleNames().execute().isSuccessful());

        // Only the super user can grant the first UserAdmin roles. UserAdmin is needed at both
        // scopes, or the two ResourceOwner grants below would fail.
        V1RbacRestApi suApiClient = retrofitClients.get(BROKER_SUPER_USER);

        Response response = suApiClient
                .addClusterRoleForPrincipal("User:"+ROOT_USER_ADMIN, "UserAdmin", 
                        kafkaClusterScope).execute();
        // Failing here stops the class early rather than letting later tests fail for an unclear
        // reason.
        assertTrue(response.isSuccessful());
        Response response1 = suApiClient
                .addClusterRoleForPrincipal("User:"+ROOT_USER_ADMIN, "UserAdmin", 
                        ksqlClusterScope).execute();
        assertTrue(response1.isSuccessful());

        // A successful role-resource grant answers 204 with no body, so the test checks the exact
        // code.
        int responseCode = retrofitClients
                .get(ROOT_USER_ADMIN)
                .addRoleResourcesForPrincipal("User:" + ROOT_RESOURCE_OWNER, "ResourceOwner",
                        new ResourcesRequest(kafkaClusterScope, ROOT_KAFKA_PATTERNS))
                .execute()
                .code();

        assertEquals("Should have setup the ROOT_RESOURCE_OWNER", 204, responseCode);

        // Same grant at the KSQL scope; the KSQL test below needs it.
        int responseCode1 = retrofitClients
                .get(ROOT_USER_ADMIN)
                .addRoleResourcesForPrincipal("User:" + ROOT_RESOURCE_OWNER, "ResourceOwner",
                        new ResourcesRequest(ksqlClusterScope, ROOT_KSQL_PATTERNS))
                .execute()
                .code();

        assertEquals("Should have setup the ROOT_RESOURCE_OWNER", 204, responseCode1);
    }

    @AfterClass
    public void tearDown() {
        // Shuts down this instance's clusters first, then gives back the port it looked up.
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }

    /**
     * sanity test that swagger is off by default.
     */
    @Test
    public void verifySwaggerIsNOTNormallyAvailable() {
        javax.ws.rs.client.Client client = ClientBuilder.newClient();
        javax.ws.rs.core.Response response = client
                .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST+":"+actualMdsPort)
                .path("/security/openapi/swagger-ui/index.html")
                .request().get();
        response.close();
        client.close();
        assertEquals(404, response.getStatus());
    }

    @Test
    public void sanityTest_RetroFitBasicAuth() throws IOException {
        // Builds a new client instead of using the map, so basic auth is checked on a client made
        // fresh inside the test.
        V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
                ROOT_USER_ADMIN, ROOT_USER_ADMIN);
        Response response = rbacRestApi.getRoles().execute();
        assertNotNull(response);
        assertEquals(200, response.code());
    }

    @Test
    public void sanityTest_ResourceOwnerAuthorization() throws Throwable {
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + ROOT_RESOURCE_OWNER,
                ROOT_KAFKA_ACTIONS);
        retrofit2.Response<List<AuthorizeResult>> response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .authorize(rootResourceOwnerAuthRequest)
                .execute();

        assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // There is one result per action, in request order. Indices 0 to 4 are covered by the
        // owner's patterns. Index 5 (bentobox-salmon) and index 6 (gyoza-veggie against the
        // literal gyoza-pork) are DENIED.
        assertEquals(7, results.size());
        assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        assertEquals(AuthorizeResult.ALLOWED, results.get(1));
        assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        assertEquals(AuthorizeResult.ALLOWED, results.get(3));
        assertEquals(AuthorizeResult.ALLOWED, results.get(4));
        assertEquals(AuthorizeResult.DENIED, results.get(5));
        assertEquals(AuthorizeResult.DENIED, results.get(6));
    }

    /**
     * Cluster-scoped role names; parallel rows share the one owner and grant nothing that
     * succeeds, so they do not affect each other.
     */
    @DataProvider(parallel = true)
    public static Object[][] clusterRoles() {
        return new Object[][]{
                {"SystemAdmin"},
                {"UserAdmin"},
                {"ClusterAdmin"},
                {"Operator"},
                {"SecurityAdmin"}
        };
    }

    //ensures resource owner cannot grant cluster role against cluster resource
    @Test(dataProvider = "clusterRoles")
    public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKafka(String clusterRole) throws Throwable {
        // First proves the owner can DescribeConfigs on the cluster resource. That way the later
        // 403 comes from the role being cluster-scoped, not from the owner lacking access to the
        // cluster.
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + ROOT_RESOURCE_OWNER,
                Collections.singletonList( new Action(
                        kafkaClusterScope.scope(),
                        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
                        new Operation("DescribeConfigs")
                )));
        Response<List<AuthorizeResult>> response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .authorize(rootResourceOwnerAuthRequest)
                .execute();
        assertEquals(200, response.code());
        assertEquals(AuthorizeResult.ALLOWED, response.body().get(0)); //ensures ROOT_RESOURCE_OWNER can do this action...

        // "User:Chuck" is not a configured user; the request should be refused before that
        // matters.
        retrofit2.Response response3 = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addClusterRoleForPrincipal("User:Chuck", clusterRole, kafkaClusterScope)
                .execute();

        assertFalse(response3.isSuccessful());
        assertEquals(403, response3.code());
        assertTrue(response3.errorBody().string().contains("not permitted"));
    }

    //ensures resource owner cannot grant cluster role against cluster resource
    @Test(dataProvider = "clusterRoles")
    public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKsql(String clusterRole) throws Throwable {
        // Contribute on "ksql-cluster" is allowed only because of the ROOT_KSQL_PATTERNS grant
        // made in setUp.
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + ROOT_RESOURCE_OWNER,
                Collections.singletonList( new Action(
                        ksqlClusterScope.scope(),
                        new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL),
                        new Operation("Contribute")
                )));
        Response<List<AuthorizeResult>> response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .authorize(rootResourceOwnerAuthRequest)
                .execute();
        assertEquals(200, response.code());
        assertEquals(AuthorizeResult.ALLOWED, response.body().get(0)); //ensures ROOT_RESOURCE_OWNER can do this action...

        retrofit2.Response response3 = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addClusterRoleForPrincipal("User:Chuck", clusterRole, ksqlClusterScope)
                .execute();

        assertFalse(response3.isSuccessful());
        assertEquals(403, response3.code());
        assertTrue(response3.errorBody().string().contains("not permitted"));
    }


    @Test(dataProvider = "clusterRoles")
    public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKafka(String clusterRole) throws Throwable {
        // Binding a cluster-scoped role to a resource pattern is a bad request (400), not a
        // permission failure. Either error text is accepted, because some of these role names may
        // answer with "No role".
        retrofit2.Response response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:Chuck", clusterRole, new ResourcesRequest(kafkaClusterScope,
                        Collections.singletonList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
                        )))
                .execute();
        assertFalse(response.isSuccessful());
        assertEquals(400, response.code());
        String errorBody = response.errorBody().string();
        assertTrue(errorBody.contains("Cannot grant resource role bindings to a cluster scoped role") || errorBody.contains("No role"));
    }

    @Test(dataProvider = "clusterRoles")
    public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKsql(String clusterRole) throws Throwable {
        // KSQL-scope version of the check above, with the same expected 400 and error texts.
        retrofit2.Response response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:Chuck", clusterRole, new ResourcesRequest(ksqlClusterScope,
                        Collections.singletonList(new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL)
                        )))
                .execute();
        assertFalse(response.isSuccessful());
        assertEquals(400, response.code());
        String errorBody = response.errorBody().string();
        assertTrue(errorBody.contains("Cannot grant resource role bindings to a cluster scoped role") || errorBody.contains("No role"));
    }

    /**
     * Each row is a label and a pattern just outside what the owner holds. Literal "*" is wider
     * than the topic prefixes, and prefix "sushi" also matches "sushiX". Prefixed "gyoza-pork"
     * reaches past the literal, and literal "gyoza-veggie" is not covered at all.
     */
    @SuppressWarnings("unused")
    @DataProvider(parallel = true)
    public static Object[][] overlyBroadResourcePatterns() {
        return new Object[][]{
                {"Fail to go from prefix grant to *", new ResourcePattern("Topic", "*", PatternType.LITERAL)},
                {"Fail to prefix grant higher than allowed", new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)},
                {"Fail to turn literal grant into prefix", new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED)},
                {"Fail to grant similar literal ", new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL)},
        };
    }

    @Test(dataProvider = "overlyBroadResourcePatterns")
    public void resourceOwnerCannotGrantOutsideItsGrants(String testName, ResourcePattern rp) throws Throwable{
        // The grantee is not among the configured users. The 403 comes from the grantor's own
        // limits, not from who the grantee is.
        Response response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:NoSoupForYou", "ResourceOwner",
                        new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)),
                                Collections.singletonList(rp)))
                .execute();
        assertFalse(response.isSuccessful());
        assertEquals(403, response.code());
    }

    /**
     * Each row is inside an owned pattern. Literal "ramen-" starts with prefix "ramen-", and
     * "sushi-nigiri-" and "sushi-roll-salmon" both start with "sushi-". Group prefix "Sushi" falls
     * under the literal "*" on Group.
     */
    @DataProvider(parallel = true)
    public static Object[][] narrowerResourcePatterns() {
        return new Object[][]{
                {"Narrow from prefix to literal", new ResourcePattern("Topic", "ramen-", PatternType.LITERAL)},
                {"Narrow a prefix", new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED)},
                {"Narrow a prefix to literal ", new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL)},
                {"Narrow * to prefix", new ResourcePattern("Group", "Sushi", PatternType.PREFIXED)},
        };
    }

    @Test(dataProvider = "narrowerResourcePatterns")
    public void resourceOwnerCanNarrowGrants(String testName, ResourcePattern rp) throws Throwable {
        // Parallel rows all add bindings to CHILD_RESOURCE_OWNER. Each row then checks only its
        // own pattern's name, so the rows do not depend on one another.
        Response response = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:" + CHILD_RESOURCE_OWNER, "ResourceOwner",
                        new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)),
                                Collections.singletonList(rp)))
                .execute();

        assertTrue(response.isSuccessful());
        assertEquals(204, response.code());
        // Read on the pattern's own name as a resource. For prefix "sushi-nigiri-" the name
        // "sushi-nigiri-" starts with that prefix, so the new binding alone is enough to allow it.
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + CHILD_RESOURCE_OWNER,
                Collections.singletonList(new Action(kafkaClusterScope.scope(), rp.resourceType(), rp.name(), readOp)));

        // The root owner's client sends the request and asks about the child principal named
        // inside it.
        Response<List<AuthorizeResult>> response1 = retrofitClients
                .get(ROOT_RESOURCE_OWNER)
                .authorize(rootResourceOwnerAuthRequest)
                .execute();

        assertEquals(200, response1.code());
        List<AuthorizeResult> results = response1.body();
        assertEquals(1, results.size());
        assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    }

    /**
     * Rows run in order because the provider is not parallel. The third row needs the first to
     * have made CLONE_RESOURCE_OWNER a ResourceOwner already, or its grant would be refused.
     */
    @DataProvider
    public static Object[][] cloneUsersAndRoles() {
        return new Object[][]{
                {ROOT_RESOURCE_OWNER, CLONE_RESOURCE_OWNER, "ResourceOwner"},
                {ROOT_RESOURCE_OWNER, CLONE_DEVELOPER, "DeveloperRead"},
                {CLONE_RESOURCE_OWNER, CLONE_CLONE_RESOURCE_OWNER, "ResourceOwner"}
        };
    }

    @Test(dataProvider = "cloneUsersAndRoles")
    public void resourceOwnerCanCloneItself(String grantingRO, String cloneUsername, String cloneRole) throws Throwable {
        // Grants exactly ROOT_KAFKA_PATTERNS, which is allowed because it is no wider than the
        // grantor's own set.
        int responseCode = retrofitClients
                .get(grantingRO)
                .addRoleResourcesForPrincipal("User:" + cloneUsername, cloneRole,
                        new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)), ROOT_KAFKA_PATTERNS))
                .execute().code();
        assertEquals("Should have setup " + cloneUsername, 204, responseCode);

        // The clone's own client authorizes, so the results reflect the bindings it was just
        // given.
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + cloneUsername,
                ROOT_KAFKA_ACTIONS);

        Response<List<AuthorizeResult>> response = retrofitClients
                .get(cloneUsername)
                .authorize(rootResourceOwnerAuthRequest)
                .execute();

        assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        assertEquals(7, results.size());
        assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        assertEquals(AuthorizeResult.ALLOWED, results.get(1));
        assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        assertEquals(AuthorizeResult.ALLOWED, results.get(3));

        // Index 4 is DescribeConfigs on the cluster resource. The ResourceOwner role allows it on
        // the owned cluster pattern, but DeveloperRead gives only reads, so it is DENIED there.
        if ("ResourceOwner".equals(cloneRole)) {
            assertEquals(AuthorizeResult.ALLOWED, results.get(4));
        } else {
            assertEquals(AuthorizeResult.DENIED, results.get(4));
        }
        // Same two denials as for the root owner: the clone got no more than the root patterns, so
        // names outside them stay denied.
        assertEquals(AuthorizeResult.DENIED, results.get(5));
        assertEquals(AuthorizeResult.DENIED, results.get(6));
    }


    /**
     * Per-thread, because parallel data-provider rows run on different threads and each needs its
     * own display name.
     */
    private java.lang.ThreadLocal<String> testName = new  java.lang.ThreadLocal<>();

    /**
     * Name TestNG reports for the current invocation; it is null until updateDisplayName has run
     * on this thread.
     */
    public String getTestName() {
        return testName.get();
    }
    /**
     * Runs before every invocation on the same thread. For example, sanityTest_RetroFitBasicAuth
     * on the kraft instance is shown as "sanityTest_RetroFitBasicAuth_kraft".
     */
    @BeforeMethod
    public void updateDisplayName(Method method, Object[] testData) {
        testName.set(method.getName()+"_"+this.quorum);
    }
}
