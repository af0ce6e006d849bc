/*
 * Checks, for each quorum type, that a RestAuthorizer can reach the metadata server (MDS) over
 * HTTPS and get an answer to an authorize call. setUp starts LDAP, switches the MDS listeners to
 * HTTPS using the server settings from SslConfigs, and starts the clusters. Each test builds a
 * RestClient from the client SSL settings and a different endpoint identification setting. It then
 * expects ANONYMOUS not to be ALLOWED to Write a topic in the metadata cluster.
 */
package integration.rbacapi.kafka;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.SslConfigs;

@Test(groups = "classParallelTests")
public class HttpsRestClientIntegrationTest {

  private static final String BROKER_USER = "kafka";
  private static final String APP1_TOPIC = "app1-topic";

  /**
   * Metadata cluster id, used as the scope of every authorize action.
   */
  private String clusterId;
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private SslConfigs sslConfigs;
  private int actualMdsPort;
  private String quorum;

  /**
   * TestNG builds one instance per row of quorumTypes, so each runs its own LDAP server and
   * clusters.
   */
  @Factory(dataProvider = "quorumTypes")
  public HttpsRestClientIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorumTypes() {
    return new Object[][]{{"zk"}, {"kraft"}, {"kraft_combined"}};
  }

  @BeforeClass
  public void setUp() throws Throwable {

    String mdsConfigPort = MdsTestUtil.acquirePort(8090);

    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(BROKER_USER);

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    // MDS advertises localhost on the reserved port, while clients later connect on actualMdsPort,
    // the port looked up after startup.
    rbacConfig.overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:kafka")
            .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "NONE")
            .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "https://0.0.0.0:" + mdsConfigPort)
            .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "https://localhost:" + mdsConfigPort);

    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Server SSL keys are prefixed with confluent.metadata.server. so they configure the MDS HTTPS
    // listener rather than the broker listeners.
    sslServerConfigs.forEach((key, value) -> rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server." + key, value));

    KafkaConfigTool.turnOffAuditLogs(rbacConfig);

    rbacClusters = new RbacClusters(rbacConfig, new QuorumTestInfo(quorum));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    clusterId = rbacClusters.metadataClusterId();
  }

  @AfterClass
  public void tearDown() {
    // Exceptions are printed rather than thrown, so a failure while stopping does not fail the
    // class teardown.
    try {
      ldapServer.stop();
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    } catch (Exception e)  {
      e.printStackTrace();
    }
  }


  @Test
  public void testAuthorizationWithHostNameVerificationDisabled() throws Exception {
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
            "https://127.0.0.1:" + actualMdsPort
    );
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // Client SSL settings go in both unprefixed and with the confluent.metadata. prefix; the
    // prefixed identification key is then overwritten for this case.
    restUtilsConfig.putAll(sslClientConfigs);

    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> restUtilsConfig.put("confluent.metadata." + key, value));
    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm",  "");
    RestClient restClient = new RestClient(restUtilsConfig);

    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite = new Action(
              Scope.kafkaClusterScope(this.clusterId),
              new ResourceType("Topic"), APP1_TOPIC,
              new Operation("Write"));

      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);
    }
  }

  @Test
  public void testAuthorizationWithSslIdentificationAlgorithmHttps() throws Exception {
    // Same setup as the previous test, except the URL uses localhost and the identification
    // algorithm is https.
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
            "https://localhost:" + actualMdsPort
    );
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    restUtilsConfig.putAll(sslClientConfigs);

    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> restUtilsConfig.put("confluent.metadata." + key, value));
    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm",  "https");
    RestClient restClient = new RestClient(restUtilsConfig);

    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite = new Action(
              Scope.kafkaClusterScope(this.clusterId),
              new ResourceType("Topic"), APP1_TOPIC,
              new Operation("Write"));

      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);
    }
  }

  private KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

  /**
   * Sends a single action and asserts a single result. It then checks whether that result equals
   * ALLOWED against the expected flag, so false passes for any result other than ALLOWED.
   */
  private void verifyAuthorizeCall(RestAuthorizer restAuthorizer,
                                   KafkaPrincipal principal,
                                   Action action,
                                   boolean authorized) {
    List<AuthorizeResult> result =
            restAuthorizer.authorize(principal, "", Collections.singletonList(action));
    Assert.assertTrue(result.size() == 1);
    Assert.assertEquals(authorized, result.get(0) == AuthorizeResult.ALLOWED);
  }
}
