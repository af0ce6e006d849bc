/*
 * Checks that Kafka clients can log in over SASL/OAUTHBEARER with tokens obtained from the
 * metadata server. setUp starts an LDAP server holding one test user and builds RBAC clusters
 * configured by KafkaConfigSetupHelper.ldapWithTokens. It then grants that user ResourceOwner on
 * one literal topic. Each test builds producer properties for the TOKEN listener, in one of two
 * ways. One passes a username and password to TokenUserLoginCallbackHandler. The other first logs
 * in through a RestClient with basic auth and passes the returned token to
 * TokenBearerLoginCallbackHandler. ldapServer and rbacClusters are static and shared by every test
 * in the class.
 */
package io.confluent.rbacapi.test.integration.clearbox;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.kafka.clients.plugins.auth.token.TokenUserLoginCallbackHandler;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.utils.KafkaConfigSetupHelper;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Test using a MetadataServer
 */
@Category(IntegrationTest.class)
public class MdsAuthenticationCallbackIntegrationTest {

  private static final String BROKER_USER = "kafka";
  private static final String TEST_USER = "mdsAuthUser";
  private static final String TEST_PASSWORD = "mdsAuthUser-password";
  private static final String topic = "authCallbackTest";

  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;

  @BeforeClass
  public static void setUp() throws Throwable {
    // Started before the user is created and before the clusters are built, so both have a
    // directory to work against.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    // create a user
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser(TEST_USER, TEST_PASSWORD);

    RbacClusters.Config clusterConfig = KafkaConfigSetupHelper.ldapWithTokens(BROKER_USER);

    // assignRole and kafkaClusterId below are called on this instance, so it must exist before the
    // role grant.
    rbacClusters = new RbacClusters(clusterConfig);

    // allow TEST_USER ResourceOwner on topic
    rbacClusters.assignRole(
        "User",
        TEST_USER,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL))
    );
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();

    try {
      // Null when setUp failed before the clusters were constructed.
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      // In the finally block so security configs are cleared and thread cleanup is checked even if
      // shutdown throws.
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void testAuthenticationSuccess() {
    // Passes if the constructor returns without throwing; close releases the producer right away.
    createProducer(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD)).close();
  }

  // valid user, wrong password
  @Test(expected = KafkaException.class)
  public void testAuthenticationFail_InvalidPassword() throws Exception {
    // The expected KafkaException must come from building the producer, since the test does
    // nothing else with it.
    createProducer(TokenUserLoginCallbackHandlerConfig("invalid"));
  }

  @Test(expected = KafkaException.class)
  public void testAuthenticationFail_EmptyStringPassword() {
    createProducer(TokenUserLoginCallbackHandlerConfig(""));
  }

  @Test
  public void testTokenUserCallbackHandler() throws Exception {
    verifyProduce(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD));
  }

  @Test
  public void testTokenBearerCallbackHandler() throws Exception {
    // The RestClient logs in with HTTP basic credentials, and the value of the token it returns
    // becomes the authenticationToken in the JAAS line.
    RestClient restClient = createAuthorizer(TEST_PASSWORD);
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(restClient.login().value()));
  }

  /**
   * Sends one String record to the granted topic and blocks up to 60 seconds on the returned
   * Future. A failed send surfaces from get as an ExecutionException, and a timeout as a
   * TimeoutException.
   */
  public void verifyProduce(Properties props) throws Exception {
    KafkaProducer producer = createProducer(props);
    Callback cb = new Callback() {
      @Override
      public void onCompletion(RecordMetadata metadata, Exception e) {
        Assert.assertNull(e);
        Assert.assertTrue(metadata.hasOffset());
      }
    };
    producer.send(new ProducerRecord<>(topic, "key", "value"), cb)
        .get(60, TimeUnit.SECONDS);
    producer.close();
  }

  private Properties setupClientConfig() {
    Properties props = new Properties();
    // The TOKEN listener is the one the OAUTHBEARER settings below are meant for.
    props.setProperty("bootstrap.servers", rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    props.setProperty("security.protocol", "SASL_PLAINTEXT");
    props.setProperty("sasl.mechanism", "OAUTHBEARER");
    // String serializers match the "key"/"value" record that verifyProduce sends.
    props.setProperty("key.serializer", StringSerializer.class.getName());
    props.setProperty("value.serializer", StringSerializer.class.getName());

    return props;
  }

  private Properties TokenUserLoginCallbackHandlerConfig(String password) {
    Properties callbackConfig = setupClientConfig();

    // With TEST_PASSWORD this yields username="mdsAuthUser" password="mdsAuthUser-password" plus
    // the metadata server URL. An empty argument yields password="", which the empty-password test
    // relies on.
    callbackConfig.setProperty("sasl.jaas.config",
        String.format(
            "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
                + " username=\"%s\" password=\"%s\" metadataServerUrls=\"%s\";",
            TEST_USER,
            password,
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER));
    // Chooses the handler that turns the JAAS username and password into a token at login.
    callbackConfig.setProperty("sasl.login.callback.handler.class",
        TokenUserLoginCallbackHandler.class.getName());

    return callbackConfig;
  }

  private Properties TokenBearerLoginCallbackHandlerConfig(String token) {
    Properties callbackConfig = setupClientConfig();

    // Carries a ready-made token instead of credentials, so no password appears in this
    // configuration.
    callbackConfig.setProperty("sasl.jaas.config",
        String.format(
            "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
                + " authenticationToken=\"%s\" metadataServerUrls=\"%s\";",
            token,
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER));
    callbackConfig.setProperty("sasl.login.callback.handler.class",
        TokenBearerLoginCallbackHandler.class.getName());

    return callbackConfig;
  }

  /**
   * Basic auth user info is "user:password", e.g. "mdsAuthUser:mdsAuthUser-password", sent to the
   * default advertised HTTP listener.
   */
  private RestClient createAuthorizer(String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls",
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", TEST_USER, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    return new RestClient(configs);
  }

  /**
   * Returns a raw KafkaProducer, so callers get no generic type checking on records.
   */
  private KafkaProducer createProducer(Properties props) {
    return new KafkaProducer<>(props);
  }

}
