/*
 * Integration test that starts an LDAP server, an OAuth identity provider and an RBAC-enabled
 * Kafka cluster with a metadata service, seeds role bindings, then asks the metadata service
 * through RestAuthorizer clients whether various user principals may perform topic and group
 * actions. setUp builds one RestAuthorizer per admin login, in a basic-auth map and an
 * OAuth-bearer map, and testSetup points the shared restAuthorizers field at one of them before
 * each test method, based on the first data-provider argument. Role grants made by a test (such as
 * makeUserAdmin) persist on the cluster for the rest of the class. Expected outcomes are checked
 * either as per-action ALLOWED booleans or as a 40301 RestClientException when the caller may not
 * authorize on behalf of another principal.
 */
package integration.rbacapi.kafka;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Test methods run once per data-provider row, and all share the static cluster, LDAP server and
 * authorizer maps built in setUp.
 */
@Test(groups = "classParallelTests")
public class RestClientIntegrationTest {

  private static int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();

  private static final String BROKER_USER = "kafka";
  private static final String DEVELOPER_GROUP = "app-developers";

  private static final String APP1_TOPIC = "app1-topic";
  private static final String APP1_CONSUMER_GROUP = "app1-consumer-group";
  private static final String APP2_TOPIC = "app2-topic";
  private static final String APP2_CONSUMER_GROUP = "app2-consumer-group";

  private static final String A_USER_ADMIN = "A_user-admin";
  private static final String A_USER_ADMIN_PASSWORD = "A_user-admin-password";
  private static final String A_SYSTEM_ADMIN = "A_system-admin";
  private static final String A_DEVELOPER1 = "A_app1-developer";
  private static final String A_DEVELOPER2 = "A_app2-developer";
  private static final String A_RESOURCE_OWNER = "A_resourceOwner1";
  private static final String A_OPERATOR = "A_operator1";

  private static final String B_USER_ADMIN = "B_user-admin";
  private static final String B_USER_ADMIN_PASSWORD = "B_user-admin-password";
  private static final String B_SYSTEM_ADMIN = "B_system-admin";
  private static final String B_DEVELOPER1 = "B_app1-developer";
  private static final String B_DEVELOPER2 = "B_app2-developer";
  private static final String B_RESOURCE_OWNER = "B_resourceOwner1";
  private static final String B_OPERATOR = "B_operator1";

  private static final String C_USER_ADMIN = "A_user-admin";
  private static final String C_USER_ADMIN_PASSWORD = "A_user-admin-password";
  private static final String C_SYSTEM_ADMIN = "C_user-admin";
  private static final String C_DEVELOPER1 = "C_app1-developer";
  private static final String C_DEVELOPER2 = "C_app2-developer";
  private static final String C_RESOURCE_OWNER = "C_resourceOwner1";
  private static final String C_OPERATOR = "C_operator1";


  /**
   * These OAuth names serve as client id and client secret for the client-credentials login
   * configured in setUp, and also as the keys of oauthRestAuthorizers.
   */
  private static final String OAUTH_A_USER_ADMIN = "operator1";
  private static final String OAUTH_A_USER_ADMIN_PASSWORD = "operator1";
  private static final String OAUTH_B_USER_ADMIN = "resourceOwner1";
  private static final String OAUTH_B_USER_ADMIN_PASSWORD = "resourceOwner1";

  private static final String OAUTH_C_USER_ADMIN = "app2-developer";
  private static final String OAUTH_C_USER_ADMIN_PASSWORD = "app2-developer";
  private static final String OAUTH_C_DEVELOPER2 = "app2-developer";

  /**
   * Filled in by setUp from the running cluster and used as the Kafka cluster scope for every
   * Action and role binding.
   */
  private static String clusterId;
  private static LdapServer ldapServer;
  /**
   * Replaced in setUp by an instance bound to the actual LDAP port, so the initial value is only a
   * placeholder for the static field.
   */
  private static LdapCrud ldapCrud = new ExampleComLdapCrud();
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;

  /**
   * Reassigned by testSetup to ldapRestAuthorizers or oauthRestAuthorizers before each test, which
   * is why it is not final. Its starting map is empty, so a lookup before testSetup runs returns
   * null.
   */
  private static Map<String, RestAuthorizer> restAuthorizers = new HashMap<>();
  /**
   * Keyed by LDAP user name, and each entry's client authenticates to the metadata service with
   * basic auth as that user.
   */
  private static final Map<String, RestAuthorizer> ldapRestAuthorizers = new HashMap<>();
  private static final Map<String, RestAuthorizer> oauthRestAuthorizers = new HashMap<>();


  private static final String LDAP = "ldap";
  private static final String OAUTH = "oauth";

  /**
   * Each row is provider type then admin login. The first value drives testSetup's map choice, and
   * the second is the key looked up in that map.
   */
  @DataProvider(name = "TYPE_ADMIN_PROVIDER_A")
  public Object[][] testAData() {
    return new Object[][]{
            {LDAP, A_USER_ADMIN},
            {OAUTH, OAUTH_A_USER_ADMIN}
    };
  }

  @DataProvider(name = "TYPE_ADMIN_PROVIDER_B")
  public Object[][] testBData() {
    return new Object[][]{
            {LDAP, B_USER_ADMIN},
            {OAUTH, OAUTH_B_USER_ADMIN}
    };
  }

  /**
   * The single-element rows still supply the provider type that testSetup reads as testArgs[0].
   */
  @DataProvider(name = "LDAP_TYPE_PROVIDER")
  public Object[][] testCData() {
    return new Object[][]{
            {LDAP}
    };
  }

  @DataProvider(name = "OAUTH_TYPE_PROVIDER")
  public Object[][] testDData() {
    return new Object[][]{
            {OAUTH}
    };
  }

  /**
   * Startup order matters: the LDAP port feeds the cluster config, the identity provider must be
   * running before its token endpoint is read, and the cluster must be up before the metadata
   * service port and cluster id can be looked up.
   */
  @BeforeClass
  public static void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(A_USER_ADMIN, A_USER_ADMIN_PASSWORD);
    ldapCrud.createUser(B_USER_ADMIN, B_USER_ADMIN_PASSWORD);
    ldapCrud.createUser(A_USER_ADMIN, A_USER_ADMIN_PASSWORD);

    IdentityProviderService idpService = new IdentityProviderService();
    // The identity provider is given a long startup timeout of ten minutes before start() is
    // called.
    idpService.setStartupTimeout(Duration.ofMinutes(10));
    idpService.start();

    int kafkaListenerPortBase = 8512;
    // The broker config combines LDAP at the actual port with OAuth from the running identity
    // provider, and uses 8512 as the base for listener ports.
    rbacClusters = new RbacClusters(KafkaConfigTool.ldapWithOauth(actualLdapPort, BROKER_USER, kafkaListenerPortBase, idpService).withManagedCluster(true));
    // The metadata service port is read back from the started cluster, and every RestClient below
    // points at it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Flat list of user/password pairs
    Iterator<String> ldapUserAdminIter = Arrays.asList(A_USER_ADMIN, A_USER_ADMIN_PASSWORD,
        B_USER_ADMIN, B_USER_ADMIN_PASSWORD,
        A_USER_ADMIN, A_USER_ADMIN_PASSWORD).iterator();
    // Consumes the flat list two items at a time, user then password, so the list must have an
    // even length or the second next() throws.
    while (ldapUserAdminIter.hasNext()) {
      String user = ldapUserAdminIter.next();
      String pass = ldapUserAdminIter.next();
      Map<String, Object> restUtilsConfig = new HashMap<>();
      restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "http://localhost:" + actualMdsPort);
      restUtilsConfig.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
      // Basic-auth credentials are passed as a single "user:password" string.
      restUtilsConfig.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", user, pass));
      RestClient restClient = new RestClient(restUtilsConfig);
      ldapRestAuthorizers.put(user, new RestAuthorizer(restClient));
    }
    Iterator<String> oauthUserAdminIter = Arrays.asList(OAUTH_A_USER_ADMIN, OAUTH_A_USER_ADMIN_PASSWORD, OAUTH_B_USER_ADMIN, OAUTH_B_USER_ADMIN_PASSWORD, OAUTH_C_USER_ADMIN, OAUTH_C_USER_ADMIN_PASSWORD).iterator();
    while (oauthUserAdminIter.hasNext()) {
      String user = oauthUserAdminIter.next();
      String pass = oauthUserAdminIter.next();
      Map<String, Object> restUtilsConfig = new HashMap<>();
      restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "http://localhost:" + actualMdsPort);
      // OAuth clients obtain a bearer token from the identity provider's token endpoint,
      // presenting the name as client id and the password as client secret.
      restUtilsConfig.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.OAUTHBEARER.name());
      restUtilsConfig.put("confluent.metadata.oauthbearer.token.endpoint.url", idpService.getTokenEndpoint());
      restUtilsConfig.put("confluent.metadata.oauthbearer.login.client.id", user);
      restUtilsConfig.put("confluent.metadata.oauthbearer.login.client.secret", pass);
      RestClient restClient = new RestClient(restUtilsConfig);
      oauthRestAuthorizers.put(user, new RestAuthorizer(restClient));
    }


    // Topics and role bindings need the live cluster id, so they are created only after the
    // cluster is running.
    clusterId = rbacClusters.kafkaClusterId();
    rbacClusters.kafkaCluster.createTopic(APP1_TOPIC, 2, 1);
    rbacClusters.kafkaCluster.createTopic(APP2_TOPIC, 2, 1);

    // Role bindings are seeded once here, and the tests rely on them being in place from the
    // start.
    initializeRoles(rbacClusters);

  }

  /**
   * TestNG injects the current data-provider row as testArgs. Any provider type other than LDAP or
   * OAUTH leaves restAuthorizers unchanged.
   */
  @BeforeMethod
  public static void testSetup(Object[] testArgs) {
    String testName = (String) testArgs[0];
    if (testName.equals(LDAP)) {
      restAuthorizers = ldapRestAuthorizers;
    } else if (testName.equals(OAUTH)) {
      restAuthorizers = oauthRestAuthorizers;
    }
  }


  /**
   * Any exception is printed rather than rethrown, so a teardown failure does not fail the run. It
   * does, however, skip every cleanup step after the one that threw.
   */
  @AfterClass
  public static void tearDown() {
    try {
      for (RestAuthorizer restAuthorizer : ldapRestAuthorizers.values()) {
        restAuthorizer.close();
      }
      for (RestAuthorizer restAuthorizer : oauthRestAuthorizers.values()) {
        restAuthorizer.close();
      }
      ldapServer.stop();
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Test(dataProvider = "TYPE_ADMIN_PROVIDER_A")
  public void testA_testAuthorizationAccessControl(String testName, String A_USER_ADMIN) {
    RestAuthorizer restAuthorizer = restAuthorizers.get(A_USER_ADMIN);
    Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));
    Action unknownScopeRead = new Action(Scope.kafkaClusterScope("anotherCluster"), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));
    // A caller without UserAdmin may still ask about itself. It gets a DENIED result rather than
    // an error, including for the scope of a cluster that does not exist.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_USER_ADMIN), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_USER_ADMIN), unknownScopeRead, false);
    // Asking about a different principal before UserAdmin is granted must fail with the 40301
    // error instead of returning results.
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionWrite);
    List<Action> actions = Arrays.asList(actionWrite, actionRead);
    List<Action> actionsWithUnknownScope = Arrays.asList(actionWrite, unknownScopeRead, actionRead);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_USER_ADMIN), actions, Arrays.asList(false, false));
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actions);
    // Verify that invalid scope in bulk request fails
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionsWithUnknownScope);
    // Granting UserAdmin on this cluster lets the admin authorize on behalf of other principals
    // from here on.
    makeUserAdmin(A_USER_ADMIN);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_DEVELOPER1), actions, Arrays.asList(true, true));
    // Even as UserAdmin, a bulk request for another principal that includes an unknown cluster
    // scope is expected to fail as a whole.
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionsWithUnknownScope);
    // For its own principal the same mixed list succeeds, with all three results DENIED.
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(A_USER_ADMIN), actionsWithUnknownScope, Arrays.asList(false, false, false));
  }

  @Test(dataProvider = "TYPE_ADMIN_PROVIDER_B")
  public void testB_testAuthorization(String testName, String B_USER_ADMIN) {
    RestAuthorizer restAuthorizer = restAuthorizers.get(B_USER_ADMIN);
    // UserAdmin is granted first because every check below concerns principals other than the
    // caller.
    makeUserAdmin(B_USER_ADMIN);

    // Verify that all admins and developer1 can write to Topic app1-topic
    Action actionWrite1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    // Expectations follow the bindings seeded in initializeRoles. System admin and the resource
    // owner's literal "*" patterns allow everything, developer1 holds app1-topic, and developer2's
    // "app2" prefix does not match app1-topic.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionWrite1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionWrite1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionWrite1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionWrite1, false);
    // Verify that all readers of Group app1-consumer-group
    Action actionRead1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Group"), APP1_CONSUMER_GROUP, new Operation("Read"));
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionRead1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionRead1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionRead1, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionRead1, false);

    // Verify that all admins and developer2 can write to Topic app2-topic
    Action actionWrite2 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP2_TOPIC, new Operation("Write"));
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionWrite2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionWrite2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionWrite2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionWrite2, false);
    // Verify that all readers of Group app2-consumer-group
    Action actionRead2 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Group"), APP2_CONSUMER_GROUP, new Operation("Read"));
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), actionRead2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER2), actionRead2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_RESOURCE_OWNER), actionRead2, true);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(B_DEVELOPER1), actionRead2, false);

    // Verify that Write with unknown scope fails
    Action UnknownWrite1 = new Action(Scope.kafkaClusterScope("Unknown"), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    // Authorizing another principal against an unknown cluster scope is expected to fail with
    // 40301, even for a system admin target.
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_SYSTEM_ADMIN), UnknownWrite1);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_DEVELOPER1), UnknownWrite1);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(B_DEVELOPER2), UnknownWrite1);

    // Verify that developer1 can write to Topic app1-topic, but not read from Group app2-consumer-group
    List<Action> devActions = Arrays.asList(actionWrite1, actionWrite1, actionRead2);
    List<Boolean> expectedResult = Arrays.asList(true, true, false);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(B_DEVELOPER1), devActions, expectedResult);

    // Verify that developer2 can write to Topic app2-topic, but not read from Group app1-consumer-group
    devActions = Arrays.asList(actionRead1, actionWrite2, actionRead1);
    expectedResult = Arrays.asList(false, true, false);
    verifyAuthorizeCalls(restAuthorizer, userPrincipal(B_DEVELOPER2), devActions, expectedResult);
  }

  @Test(dataProvider = "LDAP_TYPE_PROVIDER")
  public void testC_testAuthorizationForGroupRoles(String testName) throws Exception {
    // Uses the LDAP map chosen by testSetup, keyed by the A_USER_ADMIN constant since this method
    // has no admin parameter.
    RestAuthorizer restAuthorizer = restAuthorizers.get(A_USER_ADMIN);
    // Verify that a user in group has access to Topic app1-topic
    makeUserAdmin(A_USER_ADMIN);
    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));
    // Before group membership is added, this user is expected to be denied read on app1-topic.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionRead, false);

    // The group role bindings only apply once the user is in the LDAP group, and access then flows
    // to the user through that membership.
    ldapCrud.addUserToGroup(C_DEVELOPER2, DEVELOPER_GROUP);
    rbacClusters.assignRole("Group", DEVELOPER_GROUP,
        "DeveloperRead", clusterId, Utils.mkSet(
            new ResourcePattern("Group", APP1_CONSUMER_GROUP, PatternType.LITERAL),
            new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL)));
    rbacClusters.assignRole("Group", DEVELOPER_GROUP,
        "DeveloperWrite", clusterId, Utils.mkSet(new ResourcePattern("Topic", APP1_TOPIC,
            PatternType.LITERAL)));

    // The group-based grant is not visible to authorize immediately, so the read check is retried
    // for up to 30 seconds until it returns ALLOWED.
    Awaitility.await().atMost(30, TimeUnit.SECONDS).untilAsserted(
        () -> Assert.assertEquals("Access not updated in time to ALLOWED",
            AuthorizeResult.ALLOWED,
            restAuthorizer.authorize(userPrincipal(C_DEVELOPER2), "", Collections.singletonList(actionRead)).get(0)));

    Action actionWrite1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    // The operator binding was made with an empty resource set, and these checks expect it to
    // grant neither write on app1-topic nor read on app1-consumer-group.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_OPERATOR), actionWrite1, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionWrite1, true);
    Action actionRead1 = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Group"), APP1_CONSUMER_GROUP, new Operation("Read"));
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_OPERATOR), actionRead1, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(C_DEVELOPER2), actionRead1, true);
  }


  @Test(dataProvider = "OAUTH_TYPE_PROVIDER")
  public void testD_testAuthorizationForGroupRoles(String testName) throws Exception {
    // Looks up the OAuth client for "app2-developer", whose own principal name is also the one
    // checked first.
    RestAuthorizer restAuthorizer = restAuthorizers.get(OAUTH_C_USER_ADMIN);
    Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Write"));
    Action actionRead = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"), APP1_TOPIC, new Operation("Read"));
    // Querying its own principal, the client receives DENIED for both app1-topic actions rather
    // than an error.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(OAUTH_C_DEVELOPER2), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(OAUTH_C_DEVELOPER2), actionRead, false);
    // Without UserAdmin, asking about other principals must fail with the 40301 error.
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite);
    verifyAuthorizeNoAccess(restAuthorizer, userPrincipal(A_DEVELOPER1), actionWrite);
    // UserAdmin is bound to the developer group rather than to a user. The assertions after it
    // expect this client to be able to query other principals without error.
    rbacClusters.assignRole("Group", DEVELOPER_GROUP,
        "UserAdmin", clusterId, Collections.emptySet());
    // System admin is expected to be denied write on app1-topic here, while developer1 is allowed
    // to read it.
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_SYSTEM_ADMIN), actionWrite, false);
    verifyAuthorizeCall(restAuthorizer, userPrincipal(A_DEVELOPER1), actionRead, true);
  }


  private KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

  /**
   * An empty resource set makes this a cluster-level binding. The checked exception from
   * assignRole is wrapped so test methods can call this without declaring it.
   */
  private void makeUserAdmin(String userName) {
    try {
      rbacClusters.assignRole("User", userName, "UserAdmin", clusterId, Collections.emptySet());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends a single-action request with an empty host string and checks exactly one result comes
   * back, matching the expected boolean against ALLOWED.
   */
  private void verifyAuthorizeCall(RestAuthorizer restAuthorizer, KafkaPrincipal principal,
                                   Action action, boolean authorized) {
    List<AuthorizeResult> result = restAuthorizer.authorize(principal, "", Collections.singletonList(action));
    Assert.assertTrue(result.size() == 1);
    Assert.assertEquals(authorized, result.get(0) == AuthorizeResult.ALLOWED);
  }

  /**
   * Varargs form that wraps the actions in a list and delegates to the list overload.
   */
  private void verifyAuthorizeNoAccess(RestAuthorizer restAuthorizer,
                                       KafkaPrincipal principal,
                                       Action... actions) {
    verifyAuthorizeNoAccess(restAuthorizer, principal, Arrays.asList(actions));
  }

  /**
   * Passes only if authorize throws. Assert.fail raises an AssertionError whose cause is not a
   * RestClientException, so a successful call fails at the instanceof check below.
   */
  private void verifyAuthorizeNoAccess(RestAuthorizer restAuthorizer,
                                       KafkaPrincipal principal,
                                       List<Action> actions) {
    try {
      restAuthorizer.authorize(principal, "", actions);
      Assert.fail("Authorize request did not fail without permissions to authorize");
    } catch (Exception e) {
      // The REST error arrives wrapped, so the cause is inspected rather than the thrown exception
      // itself.
      Assert.assertTrue("Unexpected exception " + e, e.getCause() instanceof RestClientException);
      RestClientException cause = (RestClientException) e.getCause();
      // Forbidden error code
      Assert.assertEquals(40301L, cause.errorCode());
    }
  }

  /**
   * Sends all actions in one request and compares results position by position. expectedResult
   * must be at least as long as actions, or get(i) throws.
   */
  private void verifyAuthorizeCalls(RestAuthorizer restAuthorizer,
                                    KafkaPrincipal principal,
                                    List<Action> actions,
                                    List<Boolean> expectedResult) {
    List<AuthorizeResult> actualResults = restAuthorizer.authorize(principal, "", actions);
    // The number of results must equal the number of actions sent before any per-index comparison
    // is made.
    Assert.assertTrue(actions.size() == actualResults.size());
    for (int i = 0; i < actions.size(); i++) {
      Assert.assertEquals(expectedResult.get(i), actualResults.get(i) == AuthorizeResult.ALLOWED);
    }
  }

  // To support 3 test users
  private static void initializeRoles(RbacClusters rbacClusters) throws Exception {
    // Each developer1 user gets read on app1-topic and app1-consumer-group plus write on
    // app1-topic, all as LITERAL patterns that match only those exact names.
    for (String developer1 : Arrays.asList(C_DEVELOPER1, A_DEVELOPER1, B_DEVELOPER1)) {
      rbacClusters.assignRole("User", developer1, "DeveloperRead", clusterId,
          Utils.mkSet(
              new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL),
              new ResourcePattern("Group", APP1_CONSUMER_GROUP, PatternType.LITERAL)));
      rbacClusters.assignRole("User", developer1, "DeveloperWrite", clusterId,
          Utils.mkSet(new ResourcePattern("Topic", APP1_TOPIC, PatternType.LITERAL)));
    }
    // PREFIXED "app2" patterns match any topic or group whose name starts with app2, so they cover
    // both app2-topic and app2-consumer-group.
    for (String developer2 : Arrays.asList(C_DEVELOPER2, A_DEVELOPER2, B_DEVELOPER2)) {
      rbacClusters.assignRole("User", developer2, "DeveloperRead", clusterId,
          Utils.mkSet(
              new ResourcePattern("Topic", "app2", PatternType.PREFIXED),
              new ResourcePattern("Group", "app2", PatternType.PREFIXED)));
      rbacClusters.assignRole("User", developer2, "DeveloperWrite", clusterId,
          Utils.mkSet(new ResourcePattern("Topic", "app2", PatternType.PREFIXED)));
    }

    // A LITERAL "*" name acts as a wildcard, which is why resource owners are expected to be
    // allowed on both apps' topics and groups.
    for (String resourceOwner : Arrays.asList(B_RESOURCE_OWNER, C_RESOURCE_OWNER)) {
      rbacClusters.assignRole("User", resourceOwner, "ResourceOwner", clusterId,
          Utils.mkSet(
              new ResourcePattern("Topic", "*", PatternType.LITERAL),
              new ResourcePattern("Group", "*", PatternType.LITERAL)));
    }

    // Operators get a cluster-level binding with no resource patterns.
    for (String operator : Arrays.asList(B_OPERATOR, C_OPERATOR)) {
      rbacClusters.assignRole("User", operator, "Operator", clusterId, Collections.emptySet());
    }

    // System admins get a cluster-wide role, which testB expects to allow every topic and group
    // action tried on this cluster.
    for (String systemAdmin : Arrays.asList(B_SYSTEM_ADMIN, C_SYSTEM_ADMIN)) {
      rbacClusters.assignRole("User", systemAdmin, "SystemAdmin", clusterId, Collections.emptySet());
    }
  }
}
