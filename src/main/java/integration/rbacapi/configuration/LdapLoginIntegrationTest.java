/*
 * Runs RBAC metadata-service login checks against an embedded LDAP directory, once for each quorum
 * mode the data provider yields. Each instance starts its LDAP server once in setupClass and
 * shares it across its tests. Each test then builds its own RbacClusters from LDAP config and
 * creates two uniquely named users: one with a plaintext password, one stored as an MD5 hash. It
 * grants them ResourceOwner on TestTopic and probes the service through RestAuthorizer clients
 * made by createClient. A test must assign rbacClusters before the AfterMethod teardown runs,
 * because teardown reads that field to find and release the service port.
 */
package integration.rbacapi.configuration;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * Each factory-created instance carries its own quorum, LDAP server and clusters fields, so
 * instances of this class can run side by side in the class-parallel group.
 */
@Test(groups = "classParallelTests")
public class LdapLoginIntegrationTest implements ITest {

  /**
   * This is only the requested port passed into the cluster config; the port actually bound is
   * read back with lookupActualMdsPort after the clusters start, and clients and teardown use that
   * one.
   */
  private int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  private static final String BROKER_USER = "kafka";
  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private int actualLdapPort;
  private RbacClusters rbacClusters;
  private String quorum;
  /**
   * Holds the display name reported through ITest; it is set before each test method in
   * updateDisplayName.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * Each row becomes one constructor call through the Factory, so every test in this class runs
   * three times: zk, kraft and kraft_combined.
   */
  @DataProvider
  public static Object[][] quorums() {
    return new Object[][]{
        {"zk"}, {"kraft"}, {"kraft_combined"}
    };
  }

  @Factory(dataProvider = "quorums")
  public LdapLoginIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  /**
   * Starts a directory with no users for this instance; tests add users, and the port the server
   * actually bound is passed to ExampleComLdapCrud and to the cluster config.
   */
  @BeforeClass
  public void setupClass() {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
  }

  @AfterClass
  public void teardownClass() {
    ldapServer.stop();
  }

  /**
   * Runs after each test method and relies on that method having assigned rbacClusters; the actual
   * port is looked up while the clusters are still running, then released after shutdown.
   */
  @AfterMethod
  public void tearDown() throws InterruptedException {
    final int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testLdapAuthenticationUsingBind() throws Exception {
    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);
    // Clusters are built inside the test rather than in a setup hook, so each method gets fresh
    // clusters for its quorum, which tearDown shuts down afterwards.
    rbacClusters =
        new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER), quorumTestInfo);
    final int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // A unique suffix keeps user names distinct among tests sharing this LDAP server; for example,
    // 42 gives user testUser-42 with password testUser-42-password.
    final int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    final String username = "testUser-" + uniqueInt;
    final String password = username + "-password";
    ldapCrud.createUser(username, password);
    // Grants ResourceOwner on the literal topic TestTopic in the metadata cluster, which
    // verifyClientAuthentication expects to see as ALLOWED while SensitiveTopic stays DENIED.
    rbacClusters.assignRole("User", username, "ResourceOwner",
        rbacClusters.metadataClusterId(), Collections.singleton(
            new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username, password);
    // Both a wrong password and an empty one must be rejected with error code 401.
    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    final int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    final String username1 = "testUser-" + uniqueInt1;
    final String password1 = username1 + "-password";
    // secret user (use ldap utility method to create user's password)
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole("User", username1, "ResourceOwner",
        rbacClusters.metadataClusterId(), Collections.singleton(
            new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    // The client sends the plaintext password, and it must still authenticate although LDAP holds
    // only the {MD5} hashed form.
    verifyClientAuthentication(actualMdsPort, username1, password1);
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {
    // Same flow as the bind test; the only difference is the metadata broker override setting
    // ldap.user.password.attribute to userPassword.
    RbacClusters.Config clusterConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER)
        .overrideMetadataBrokerConfig("ldap.user.password.attribute", "userPassword");
    QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);
    rbacClusters = new RbacClusters(clusterConfig, quorumTestInfo);
    final int actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    final int uniqueInt = TestIndependenceUtil.getUniqueInteger();
    final String username = "testUser-" + uniqueInt;
    final String password = username + "-password";
    ldapCrud.createUser(username, password);
    rbacClusters.assignRole("User", username, "ResourceOwner",
        rbacClusters.metadataClusterId(), Collections.singleton(
            new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username, password);
    verifyBadPasswordFailure(actualMdsPort, username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username, "", "with an empty string password");

    final int uniqueInt1 = TestIndependenceUtil.getUniqueInteger();
    final String username1 = "testUser-" + uniqueInt1;
    final String password1 = username1 + "-password";
    // secret user (use ldap utility method to create user's password)
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole("User", username1, "ResourceOwner",
        rbacClusters.metadataClusterId(), Collections.singleton(
            new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
    verifyClientAuthentication(actualMdsPort, username1, password1);
    verifyBadPasswordFailure(actualMdsPort, username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(actualMdsPort, username1, "", "with an empty string password");
  }

  /**
   * Logs in as the user and asks for two Write decisions in one call. Results come back in request
   * order, so index 0 is TestTopic and index 1 is SensitiveTopic. The try-with-resources closes
   * the client even when an assertion fails.
   */
  private void verifyClientAuthentication(
      int actualMdsPort, String username, String goodPassword)
      throws Exception {
    try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, goodPassword)) {
      Action action1 = new Action(
          Scope.kafkaClusterScope(rbacClusters.metadataClusterId()),
          new ResourceType("Topic"),
          "TestTopic",
          new Operation("Write"));

      Action action2 = new Action(
          Scope.kafkaClusterScope(rbacClusters.metadataClusterId()),
          new ResourceType("Topic"),
          "SensitiveTopic",
          new Operation("Write"));

      // test user is authorized to write TestTopic but should be denied on SensitiveTopic
      List<AuthorizeResult> result = restAuthorizer.authorize(
          new KafkaPrincipal("User", username),
          "",
          Arrays.asList(action1, action2));

      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  /**
   * Passes only if authorize throws a RuntimeException whose cause is a RestClientException with
   * error code 401. Assert.fail throws AssertionError, an Error, so it escapes both catch blocks
   * and fails the test instead of being taken for the expected error.
   */
  private static void verifyBadPasswordFailure(
      int actualMdsPort, String username, String badPassword, String failReason) {
    try {
      try (RestAuthorizer restAuthorizer = createClient(actualMdsPort, username, badPassword)) {
        // The cluster id and URL here do not matter for the outcome, since the call is expected to
        // be rejected at login before any decision.
        Action action = new Action(
            Scope.kafkaClusterScope("clusterID"),
            new ResourceType("Topic"),
            "SensitiveTopic",
            new Operation("Write"));

        // call authorize - this should fail with a 401 Unauthorized.
        restAuthorizer.authorize(
            new KafkaPrincipal("User", username),
            "http://myMDShost.com",
            Arrays.asList(action));
        Assert.fail("Should not have been able to make a successful call with RestAuthorizer "
            + "because : " + failReason);
      }
    } catch (RuntimeException e) {
      // this is the expected error.
      Throwable cause = e.getCause();
      // A missing or differently typed cause means the failure did not come from the service's
      // HTTP response.
      org.junit.Assert.assertTrue(cause instanceof RestClientException);
      RestClientException restException = (RestClientException)cause;
      org.junit.Assert.assertEquals(401L, restException.errorCode());
    } catch (Exception e) {
      // Any other checked exception, for example one thrown while closing the client, is reported
      // by its type name.
      Assert.fail("Unexpected exception thrown from RestAuthorizer of type:" +
          e.getClass().getSimpleName());
    }
  }

  /**
   * Builds a client that sends HTTP basic auth with user info "username:password", e.g.
   * "testUser-42:invalid"; an empty password yields "testUser-42:", which is still sent.
   */
  private static RestAuthorizer createClient(int mdsPort, String username, String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put(
        "confluent.metadata.bootstrap.server.urls",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort);
    configs.put(
        "confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put(
        "confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", username, password));
    configs.put(
        "confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());
    // Short timeouts keep rejected calls quick: 2000 ms for a metadata request and 500 ms for each
    // HTTP request.
    configs.put("confluent.metadata.request.timeout.ms", 2000);
    configs.put("confluent.metadata.http.request.timeout.ms", 500);

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    // configure must run before authorize is called; the caller owns the returned client and
    // closes it.
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  /**
   * Produces the LDAP {MD5} form of a password: the MD5 digest of its UTF-8 bytes, Base64 encoded
   * behind the scheme prefix, so the directory stores the hash instead of the plaintext.
   */
  private static String encryptLdapPassword(String password) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }

  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    // Runs before every test method so the reported name includes the quorum, e.g.
    // testLdapAuthenticationUsingBind_kraft, which tells the three runs of each method apart.
    testName.set(method.getName() + "_" + this.quorum);
  }
}
