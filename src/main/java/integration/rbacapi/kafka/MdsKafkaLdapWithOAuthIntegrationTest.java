/*
 * Integration tests start an identity provider, an LDAP server holding one user, and an
 * RBAC-enabled Kafka setup whose metadata server listens on HTTPS. They then check that producers
 * can log in over SASL OAUTHBEARER with an LDAP username and password, an MDS-issued token, or IdP
 * client credentials or JWTs. setUp runs once and fills the static fields that the config builders
 * read, so every builder depends on setUp having finished. Each test takes the base client config,
 * adds one login callback handler and its JAAS line, and then either opens and closes a producer
 * or sends one record and waits for the broker's acknowledgement. The role bindings grant
 * ResourceOwner on one literal topic, so a client with no binding is expected to be refused.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.kafka.clients.plugins.auth.token.TokenUserLoginCallbackHandler;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.SslConfigs;

/**
 * Runs a ldap server and a kafka cluster with OAuth enabled, and
 * verifies that MDS tokens,Idp tokens and ldap credentials can be used
 * by clients to authenticate and produce messages.
 */
@Test(groups = "tokenTests")
public class MdsKafkaLdapWithOAuthIntegrationTest {
  /**
   * Passed to KafkaConfigTool as the broker user, and reused below as the admin IdP client id and
   * secret.
   */
  private static final String BROKER_USER = "clusterAdmin1";

  private static final String TEST_USER = "mdsAuthUser";
  /**
   * Resolves to "mdsAuthUser-password". This is the password written to LDAP in setUp and placed
   * in the JAAS line for the success cases.
   */
  private static final String TEST_PASSWORD = TEST_USER + "-password";

  private static final String topic = "authCallbackTest";

  /**
   * The IdP client secret equals the id. setUp grants this client ResourceOwner on the topic in
   * both clusters.
   */
  private static final String TEST_IDP_CLIENT_ID = "app2-developer";
  private static final String TEST_IDP_CLIENT_SECRET = TEST_IDP_CLIENT_ID;

  private static final String ADMIN_CLIENT_ID = BROKER_USER;
  private static final String ADMIN_CLIENT_SECRET = BROKER_USER;

  private static IdentityProviderService idp;
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  /**
   * This is the port the metadata server really bound, read back after startup. It is used in
   * every MDS URL and released in tearDown.
   */
  private static int actualMdsPort;
  private static SslConfigs sslConfigs;
  private static HttpClient httpClient;

  @BeforeClass
  public static void setUp() throws Throwable {
    httpClient = HttpClient.builder().build();

    idp = new IdentityProviderService();
    idp.setStartupTimeout(Duration.ofMinutes(10));
    idp.start();

    // The server starts with no users, so the only LDAP account is the one created just below.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(TEST_USER, TEST_PASSWORD);

    // The requested port is only a starting point. The real bound port is read back into
    // actualMdsPort once the clusters are up.
    String mdsConfigPort = MdsTestUtil.acquirePort(8090);
    RbacClusters.Config clusterConfig =
        KafkaConfigTool.ldapWithOauth(actualLdapPort, BROKER_USER, -1, idp)
            .withManagedCluster(true);
    clusterConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.listeners", "https://0.0.0.0:" + mdsConfigPort);
    clusterConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.advertised.listeners", "https://localhost:" + mdsConfigPort);

    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Every server SSL setting key k is re-keyed as "confluent.metadata.server." + k, so it
    // applies to the MDS HTTPS listener rather than to the brokers.
    sslServerConfigs.forEach(
        (key, value) -> {
          clusterConfig.overrideMetadataBrokerConfig("confluent.metadata.server." + key, value);
        });
    // All overrides are applied to clusterConfig before it reaches this constructor. Any override
    // added after this line would not be part of the config handed in.
    rbacClusters = new RbacClusters(clusterConfig);

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // A LITERAL pattern grants the role on the exact name "authCallbackTest" only, not on names
    // that merely start with it.
    rbacClusters.assignRole(
        "User", TEST_USER, "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
    rbacClusters.assignRole(
        "User", TEST_IDP_CLIENT_ID, "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));

    // The topic is created in the metadata cluster with one partition and replication factor one.
    // The IdP client also needs a role there because OAuthBearerLoginCallbackHandlerConfig points
    // producers at the metadata cluster.
    rbacClusters.metadataCluster.createTopic(topic, 1, 1);
    rbacClusters.assignRole(
        "User", TEST_IDP_CLIENT_ID, "ResourceOwner", rbacClusters.metadataClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
  }

  @AfterClass
  public static void tearDown() {
    // Shutdown runs in the reverse order of startup: clusters first, then LDAP, then the IdP.
    rbacClusters.shutdown();
    ldapServer.stop();
    idp.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Disabled as a test because it is a parameterised helper. It sends one "key"/"value" record,
   * and the callback asserts that there is no error and that an offset was assigned. get blocks
   * for up to 60 seconds, so a send failure surfaces as ExecutionException and a stalled send
   * surfaces as TimeoutException.
   */
  @Test(enabled = false)
  public static void verifyProduce(
      Properties props,
      String topicName
  ) throws Exception {
    KafkaProducer producer = createProducer(props);
    Callback cb = new Callback() {
      public void onCompletion(RecordMetadata metadata, Exception e) {
        Assert.assertNull(e);
        Assert.assertTrue(metadata.hasOffset());
      }
    };
    Future<RecordMetadata> response = producer.send(new ProducerRecord(topicName, "key", "value"), cb);
    response.get(60L, TimeUnit.SECONDS);
    producer.close();
  }

  /**
   * Builds an MDS REST client that uses HTTP Basic credentials. The client SSL settings are
   * re-keyed with the "confluent.metadata." prefix so the HTTPS call to MDS trusts the server
   * certificate.
   */
  private static RestClient createRestClient(
      String userName,
      String password
  ) throws Exception {
    final Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    // For the test user this yields "mdsAuthUser:mdsAuthUser-password".
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", userName, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> {
      configs.put("confluent.metadata." + key, value);
    });

    return new RestClient(configs);
  }

  private static KafkaProducer createProducer(Properties props) {
    return new KafkaProducer(props);
  }

  /**
   * Constructing the producer runs the SASL login through the configured callback handler. A
   * failed login therefore surfaces from the constructor as KafkaException, which the failure
   * tests expect, and a successful construction is the pass condition.
   */
  private static void createProducerAndClose(Properties props) {
    try (KafkaProducer producer = createProducer(props)) {
      //success
    }
  }

  @Test
  public void testLdapAuthenticationSuccess() throws Exception {
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD));
  }

  @Test
  public void testIdPAuthenticationSuccess() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_IDP_CLIENT_ID, TEST_IDP_CLIENT_SECRET));
  }

  /**
   * A wrong LDAP password makes the token login fail while the producer is being constructed.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testLdapAuthenticationFail_InvalidPassword() throws Exception {
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig("invalid"));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_InvalidSecret() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_IDP_CLIENT_ID, "invalid"));
  }

  /**
   * An empty password is expected to be rejected at login, the same way a wrong password is.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testLdapAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(TokenUserLoginCallbackHandlerConfig(""));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_IDP_CLIENT_ID, ""));
  }

  @Test
  public void testTokenUserCallbackHandler() throws Exception {
    verifyProduce(TokenUserLoginCallbackHandlerConfig(TEST_PASSWORD), topic);
  }

  @Test
  public void testTokenUserCallbackHandlerWithIdPCredentials() throws Exception {
    verifyProduce(OAuthBearerLoginCallbackHandlerConfig(TEST_IDP_CLIENT_ID, TEST_IDP_CLIENT_SECRET), topic);
  }

  @Test
  public void testTokenBearerCallbackHandler() throws Exception {
    // Logging in to MDS with LDAP credentials returns a token string. That token is then supplied
    // directly to the bearer handler.
    RestClient restClient = createRestClient(TEST_USER, TEST_PASSWORD);
    String token = restClient.login().value();
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  @Test
  public void testTokenBearerCallbackHandlerWithIdPTokenOfSuperUser() throws Exception {
    // setUp assigns no role binding to this client, yet the produce is expected to succeed.
    String token = getJwtFromIdp(ADMIN_CLIENT_ID, ADMIN_CLIENT_SECRET);
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  @Test
  public void testTokenBearerCallbackHandlerWithIdPTokenOfNormalUser() throws Exception {
    String token = getJwtFromIdp(TEST_IDP_CLIENT_ID, TEST_IDP_CLIENT_SECRET);
    verifyProduce(TokenBearerLoginCallbackHandlerConfig(token), topic);
  }

  /**
   * The client app1-developer has no role on the topic, so the broker's
   * TopicAuthorizationException arrives wrapped in the ExecutionException thrown by get.
   * Assert.fail runs only if get returns normally, which makes the test fail.
   */
  @Test(
        expectedExceptions = ExecutionException.class,
        expectedExceptionsMessageRegExp = ".*org.apache.kafka.common.errors.TopicAuthorizationException: Not authorized to access topics.*"
  )
  public void testTokenUserCallbackHandlerWithoutNecessaryRoleToClient() throws Exception {
    Properties props = OAuthBearerLoginCallbackHandlerConfig("app1-developer", "app1-developer");
    KafkaProducer producer = createProducer(props);
    try {
      Future<RecordMetadata> future = producer.send(new ProducerRecord("authCallbackTest", "key", "value"));

      // Call get, with a timeout, to force a synchronous send. This allows the producer to report
      // authorization failures as part of send().
      future.get(60L, TimeUnit.SECONDS);
    } finally {
      producer.close();
    }
    Assert.fail("Expected exception for unauthorized access to topic");
  }

  /**
   * This is the base producer config that every builder starts from. It targets the Kafka
   * cluster's "TOKEN" listener with SASL_PLAINTEXT and OAUTHBEARER, and uses String serializers
   * for both key and value.
   */
  private Properties setupClientConfig() {
    Properties props = new Properties();
    props.setProperty(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        rbacClusters.kafkaCluster.bootstrapServers("TOKEN")
    );
    props.setProperty(
        CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
        "SASL_PLAINTEXT"
    );
    props.setProperty(SaslConfigs.SASL_MECHANISM, "OAUTHBEARER");

    props.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

    return props;
  }

  /**
   * The JAAS line carries the fixed test user, the given password and the MDS URL, which the
   * handler uses to exchange the credentials for a token. Client SSL settings are added with their
   * keys unchanged.
   */
  private Properties TokenUserLoginCallbackHandlerConfig(String password) throws Exception {
    Properties callbackConfig = setupClientConfig();
    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        TokenUserLoginCallbackHandler.class.getName()
    );
    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + " username=\"" + TEST_USER + "\" password=\"" + password
            + "\" metadataServerUrls=\""
            + "https://localhost:" + actualMdsPort
            + "\";"
    );

    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    callbackConfig.putAll(sslClientConfigs);

    return callbackConfig;
  }

  /**
   * The JAAS line carries a ready-made token in place of a username and password.
   */
  private Properties TokenBearerLoginCallbackHandlerConfig(String token) throws Exception {
    Properties callbackConfig = setupClientConfig();
    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        TokenBearerLoginCallbackHandler.class.getName()
    );
    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + " authenticationToken=\"" + token
            + "\" metadataServerUrls=\""
            + "https://localhost:" + actualMdsPort
            + "\";"
    );

    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // Unlike the other builders, this one adds each SSL key k as "confluent.metadata." + k.
    sslClientConfigs.forEach((key, value) -> {
      callbackConfig.put("confluent.metadata." + key, value);
    });

    return callbackConfig;
  }

  /**
   * Uses Kafka's own OAuthBearer login handler, which fetches a token from the IdP token endpoint
   * using the client id and secret from the JAAS line.
   */
  private Properties OAuthBearerLoginCallbackHandlerConfig(String clientId, String clientSecret) throws Exception {
    Properties callbackConfig = setupClientConfig();

    // This replaces the TOKEN listener set by setupClientConfig with the metadata cluster's
    // EXTERNAL listener. That is why setUp also grants the IdP client a role in the metadata
    // cluster.
    callbackConfig.setProperty(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        rbacClusters.metadataCluster.bootstrapServers("EXTERNAL")
    );

    callbackConfig.setProperty(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        "org.apache.kafka.common.security.oauthbearer.secured.OAuthBearerLoginCallbackHandler"
    );

    callbackConfig.setProperty(
        SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL,
        idp.getTokenEndpoint()
    );

    callbackConfig.setProperty(
        SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + " clientId=\"" + clientId
            + "\" clientSecret=\"" + clientSecret + "\";"
    );

    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    callbackConfig.putAll(sslClientConfigs);

    return callbackConfig;
  }

  /**
   * Performs a client_credentials grant against the IdP. The header is Basic followed by the
   * Base64 of "id:secret", for example of "app2-developer:app2-developer". The JSON reply is read
   * as a map, and its "access_token" value is returned, or null if that key is absent. The final
   * get blocks until the response arrives.
   */
  private String getJwtFromIdp(String clientId, String clientSecret) throws Exception {
    String encodedCredentials =
        Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    Form payload = new Form().param("grant_type", "client_credentials");

    return httpClient.target(URI.create(idp.getTokenEndpoint()))
        .request().header(HttpHeaders.AUTHORIZATION, "Basic " + encodedCredentials)
        .accept(MediaType.APPLICATION_JSON)
        .rx()
        .post(Entity.entity(payload, MediaType.APPLICATION_FORM_URLENCODED))
        .thenApply(response -> response.readEntity(Map.class))
        .thenApply(map -> (String) map.get("access_token"))
        .toCompletableFuture()
        .get();
  }
}
