/*
 * Integration tests that start an OAuth-only RBAC cluster and call the metadata service REST API
 * with bearer tokens from a shared identity provider. The data-provider factory builds one
 * instance per quorum mode, and each instance starts its own cluster in setUp and shuts it down in
 * tearDown. Each test gets a client-credentials JWT through getJwtFromIdp and wraps it in a
 * Retrofit client. It then compares what "app2-developer" may do with what "app1-developer" may
 * do, the latter being the principal passed to justOAuth. Role bindings added by one test stay on
 * that instance's cluster for the tests that run after it.
 */
package integration.rbacapi.api.v1;

import static io.confluent.security.authorizer.Scope.kafkaClusterScope;
import static utils.KafkaConfigTool.justOAuth;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.QuorumTestInfo;

/**
 * Runs once per quorum string; rbacRestApi is reassigned by every test, so its value never carries
 * from one test to the next.
 */
@SuppressWarnings("FinalClass")
@Test(groups = "tokenTests")
public class MdsApisOauthTokenTest implements ITest {

  private RbacClusters rbacClusters;
  private V1RbacRestApi rbacRestApi;
  private int actualMdsPort;
  /**
   * Points at the single static provider in SharedIdpService, so every quorum instance talks to
   * the same token endpoint.
   */
  private IdentityProviderService idpService;
  private final String quorum;
  /**
   * Set in updateDisplayName before each test so getTestName reports the method plus quorum, e.g.
   * "roleNameTest_zk".
   */
  private String testName;
  /**
   * Compared with assertEquals on lists, so the order here must match the order of the "groups"
   * claim in the issued token.
   */
  private final List<String> expectedGroups = Arrays.asList("app-developers", "xyz-group",
      "abc-group");
  /**
   * Checked element by element against getRoleNames, so both the set and the order of role names
   * must match the server's reply.
   */
  private final List<String> expectedRoles = Arrays.asList(
      "AuditAdmin",
      "ClusterAdmin",
      "DeveloperManage",
      "DeveloperRead",
      "DeveloperWrite",
      "Operator",
      "ResourceOwner",
      "SecurityAdmin",
      "SystemAdmin",
      "UserAdmin");
  /**
   * Order matters: the two roles that getRoleNamesTest binds, in the order the server is expected
   * to list them.
   */
  private final List<String> expectedAssignedRoles = Arrays.asList(
      "AuditAdmin",
      "UserAdmin"
  );


  /**
   * TestNG calls this once per row of quorums(), giving three independent instances, each with its
   * own cluster.
   */
  @Factory(dataProvider = "quorums")
  public MdsApisOauthTokenTest(String quorum) {
    this.quorum = quorum;
  }

  // run with all acceptable quorum options
  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{{"kraft"}, {"kraft_combined"}, {"zk"}};
  }

  @Override
  public String getTestName() {
    return testName;
  }

  /**
   * Runs before every test method; testData is not used, only the method name and quorum.
   */
  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    testName = method.getName() + "_" + quorum;
  }


  /**
   * The static final field is created once per class loader, on first use of this nested class,
   * and is then shared by every test instance.
   */
  public static class SharedIdpService {

    public static final IdentityProviderService idpService = new IdentityProviderService();
  }

  @BeforeClass
  public void setUp() throws Exception {
    idpService = SharedIdpService.idpService;
    // Gives the provider up to ten minutes to come up, since setUp blocks on start.
    idpService.setStartupTimeout(Duration.ofMinutes(10));
    idpService.start();

    // Names app1-developer in the cluster config; addRoleBindingTest depends on this, since that
    // client succeeds where app2-developer is refused.
    RbacClusters.Config rbacClustersConfig =
        justOAuth("app1-developer", -1, idpService);

    // create cluster
    rbacClusters =
        new RbacClusters(rbacClustersConfig,
            new QuorumTestInfo(quorum));
    // The MDS port is only known once the cluster has started, so it is looked up here and later
    // freed in tearDown.
    actualMdsPort = lookupActualMdsPort(rbacClusters);
  }

  /**
   * Each instance stops the cluster it started; the identity provider is shared by all instances.
   */
  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    // Freed only after shutdown, so the port is not handed out while the cluster may still hold
    // it.
    releasePort(actualMdsPort);
  }

  @Test
  public void issueTokenTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));
    String confluentToken = rbacRestApi.issueToken().execute().body().authenticationToken();

    // Signature and claim checks are turned off so the token can be decoded just to read its
    // claims; the test checks content, not authenticity.
    JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

    JwtClaims jwtClaims = jwtConsumer.processToClaims(confluentToken);
    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    Assert.assertTrue(jwtClaims.hasClaim("groups"));
    Assert.assertEquals(jwtClaims.getStringListClaimValue("groups"), expectedGroups);
  }

  @Test
  public void activeNodesTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    // Both protocols must answer successfully before their bodies are compared below.
    Assert.assertTrue(rbacRestApi.activeNodes("http").execute().isSuccessful());
    Assert.assertTrue(rbacRestApi.activeNodes("https").execute().isSuccessful());

    List<String> resultList = rbacRestApi.activeNodes("http").execute().body();
    List<String> resultList1 = rbacRestApi.activeNodes("https").execute().body();

    // Expects an empty list of nodes for https and exactly one for http.
    Assert.assertTrue(resultList1.isEmpty());
    Assert.assertEquals(resultList.size(), 1);
  }

  @Test
  public void roleNameTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    List<String> roleNames = rbacRestApi.getRoleNames().execute().body();
    Assert.assertEquals(roleNames, expectedRoles);
  }

  @Test
  public void addRoleBindingTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory
        .buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            getJwtFromIdp("app1-developer", "app1-developer", idpService.getTokenEndpoint())
        );

    // app2-developer lacks the rights to bind a role, so this call must fail, while the same
    // request from app1-developer below must succeed.
    Assert.assertFalse(rbacRestApi.addClusterRoleForPrincipal("User:mds",
        "AuditAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());

    // superuser test
    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal("User:mds",
            "AuditAdmin",
            new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());
  }

  @Test
  public void getRoleNamesTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory
        .buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            getJwtFromIdp("app1-developer", "app1-developer", idpService.getTokenEndpoint())
        );

    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal(
        "User:app1-developer",
        "AuditAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());

    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal(
        "User:app1-developer",
        "UserAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());

    // Only the status code is kept; 403 means app2-developer may not read another principal's
    // roles.
    int failureResponse = rbacRestApi.getRoleNamesForPrincipal(
        "User:app1-developer",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().code();

    List<String> userRoles = superUserRbacRestApi.getRoleNamesForPrincipal(
        "User:app1-developer",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();

    Assert.assertEquals(failureResponse, 403);
    Assert.assertEquals(userRoles, expectedAssignedRoles);
  }

  @Test
  public void getResourcesForPrincipalTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory
        .buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            getJwtFromIdp("app1-developer", "app1-developer", idpService.getTokenEndpoint())
        );

    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal(
        "User:app1-developer",
        "AuditAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());


    int failureResponse = rbacRestApi.getResourcesForPrincipal(
        "User:app1-developer",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().code();

    Map<String, Map<String, List<ResourcePattern>>> resources = superUserRbacRestApi
        .getResourcesForPrincipal(
            "User:app1-developer",
            new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();

    Assert.assertEquals(failureResponse, 403);
    // Counts the top-level keys of the returned map, as the cluster holds them once the AuditAdmin
    // binding above is in place.
    Assert.assertEquals(resources.size(), 1);
  }

  @Test
  public void getManagedResourcesForPrincipalTest() throws Exception {
    rbacRestApi = V1RbacRetrofitFactory.buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        getJwtFromIdp("app2-developer", "app2-developer", idpService.getTokenEndpoint()));

    V1RbacRestApi superUserRbacRestApi = V1RbacRetrofitFactory
        .buildWithToken(DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            getJwtFromIdp("app1-developer", "app1-developer", idpService.getTokenEndpoint())
        );

    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal(
        "User:app1-developer",
        "AuditAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());

    Assert.assertTrue(superUserRbacRestApi.addClusterRoleForPrincipal(
        "User:app1-developer",
        "UserAdmin",
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute()
        .isSuccessful());

    // Used as the map key below, so it must equal the principal the server returns, type "User"
    // and name "app1-developer".
    KafkaPrincipal testKafkaPrincipal = new KafkaPrincipal("User", "app1-developer");

    ManagedRoleBindings response = superUserRbacRestApi.getManagedResourcesForPrincipal(
        testKafkaPrincipal,
        null,
        new MdsScope(kafkaClusterScope(rbacClusters.metadataClusterId()))).execute().body();

    // Checks the number of principals with cluster role bindings and then the two bindings held by
    // app1-developer. The first count covers all bindings on this instance's cluster, including
    // any that earlier tests added.
    Assert.assertEquals(response.getClusterRoleBindings().size(), 2);
    Assert.assertEquals(response.getClusterRoleBindings().get(testKafkaPrincipal).size(), 2);
  }

  /**
   * Fetches an access token with the OAuth client-credentials grant. The id and secret are joined
   * by a colon and Base64-encoded into a Basic header, e.g. "a:b" becomes "YTpi". The async post
   * is blocked on with get(), and the JSON reply's "access_token" is cast to String; a reply
   * without that key yields null.
   */
  private String getJwtFromIdp(String clientId, String clientSecret, String tokenEndpoint)
      throws Exception {
    HttpClient httpClient = HttpClient.builder().build();
    String encodedCredentials =
        Base64.getEncoder().encodeToString((clientId + ":" + clientSecret)
            .getBytes(StandardCharsets.UTF_8));

    Form payload = new Form()
        .param("grant_type", "client_credentials");

    return (String)
        httpClient.target(URI.create(tokenEndpoint))
            .request()
            .header("Authorization", "Basic " + encodedCredentials)
            .accept(MediaType.APPLICATION_JSON)
            .rx()
            .post(
                Entity.entity(payload, MediaType.APPLICATION_FORM_URLENCODED))
            .thenApply(response -> response.readEntity(Map.class))
            .thenApply(map -> map.get("access_token"))
            .toCompletableFuture()
            .get();
  }
}
