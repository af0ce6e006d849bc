/*
 * Integration tests start an identity provider and an RBAC-enabled Kafka setup configured by
 * KafkaConfigTool.justOAuth. They check that producers on the metadata cluster's EXTERNAL listener
 * can log in with IdP client credentials, and that an IdP JWT can call the MDS RBAC REST API.
 * setUp runs once and fills the static fields that the config builders and tests read. Producer
 * tests either open and close a producer to exercise login, or send one record and wait for it.
 * Only TEST_CLIENT_ID holds a role binding, so a client without one is expected to be refused on
 * produce.
 */
package integration.rbacapi.kafka;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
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

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Runs a kafka cluster with OAuth enabled, and
 * verifies that Idp tokens can be used to authenticate
 * and produce messages, and MDS REST APIs can be called using Idp tokens.
 */
@Test(groups = "tokenTests")
public class MdsKafkaOAuthIntegrationTest {
  /**
   * Admin client id and secret are the same value, and the same value is also the broker user.
   */
  private static final String ADMIN_CLIENT_ID = "clusterAdmin1";
  private static final String ADMIN_CLIENT_SECRET = ADMIN_CLIENT_ID;

  private static final String BROKER_USER = ADMIN_CLIENT_ID;

  /**
   * This client's secret equals its id. setUp grants it ResourceOwner on the topic in the metadata
   * cluster only.
   */
  private static final String TEST_CLIENT_ID = "app2-developer";
  private static final String TEST_CLIENT_SECRET = TEST_CLIENT_ID;

  private static final String topic = "authCallbackTest";

  private static IdentityProviderService idp;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static HttpClient httpClient;

  @BeforeClass
  public static void setUp() throws Throwable {
    idp = new IdentityProviderService();
    idp.setStartupTimeout(Duration.ofMinutes(10));
    idp.start();

    // The requested port is a starting point. The bound port is read back into actualMdsPort after
    // startup.
    String mdsConfigPort = MdsTestUtil.acquirePort(8090);
    RbacClusters.Config clusterConfig =
        KafkaConfigTool.justOAuth(BROKER_USER, -1, idp);
    // The listener addresses come from MdsTestUtil constants, and no SSL settings are applied to
    // MDS in this class.
    clusterConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + mdsConfigPort);
    clusterConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsConfigPort);
    rbacClusters = new RbacClusters(clusterConfig);

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // The topic has one partition and replication factor one. The single role binding is the
    // ResourceOwner role that the MDS API test later expects to read back.
    rbacClusters.metadataCluster.createTopic(topic, 1, 1);
    rbacClusters.assignRole(
        "User", TEST_CLIENT_ID, "ResourceOwner", rbacClusters.metadataClusterId(),
        Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));

    // Only getJwtFromIdp uses this client, so creating it after the clusters start is enough.
    httpClient = HttpClient.builder().build();
  }

  @AfterClass
  public static void tearDown() {
    // tearDown stops the clusters before the IdP and then frees the MDS port.
    rbacClusters.shutdown();
    idp.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Disabled as a test because it is a parameterised helper. The callback asserts that there is no
   * error and that an offset was assigned. get waits up to 60 seconds, so failures surface as
   * ExecutionException or TimeoutException.
   */
  @Test(enabled = false)
  public static void verifyProduce(Properties props, String topicName) throws Exception {
    KafkaProducer producer = createProducer(props);
    Callback cb = new Callback() {
      @Override
      public void onCompletion(RecordMetadata metadata, Exception e) {
        Assert.assertNull(e);
        Assert.assertTrue(metadata.hasOffset());
      }
    };
    Future<RecordMetadata> response = producer.send(new ProducerRecord(topicName, "key", "value"), cb);
    response.get(60L, TimeUnit.SECONDS);
    producer.close();
  }

  private static KafkaProducer createProducer(Properties props) {
    return new KafkaProducer(props);
  }

  /**
   * Creating the producer triggers the token fetch and login. An IdP rejection surfaces as
   * KafkaException from the constructor.
   */
  private static void createProducerAndClose(Properties props) {
    try (KafkaProducer producer = createProducer(props)) {
      //success
    }
  }

  @Test
  public void testIdPAuthenticationSuccess() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, TEST_CLIENT_SECRET));
  }

  /**
   * A wrong client secret makes the IdP token request fail during producer construction.
   */
  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_InvalidPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, "invalid"));
  }

  @Test(expectedExceptions = KafkaException.class)
  public void testIdPAuthenticationFail_EmptyStringPassword() throws Exception {
    createProducerAndClose(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, ""));
  }

  @Test
  public void testTokenUserCallbackHandler() throws Exception {
    verifyProduce(OAuthBearerLoginCallbackHandlerConfig(TEST_CLIENT_ID, TEST_CLIENT_SECRET), topic);
  }

  /**
   * app1-developer has no role binding, so the broker rejects the produce and get rethrows the
   * TopicAuthorizationException inside ExecutionException. Assert.fail is reached only if the send
   * succeeds.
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
   * An admin JWT from the IdP authenticates the REST call. setUp gave TEST_CLIENT_ID exactly one
   * binding in the metadata cluster, so the role list is expected to hold only "ResourceOwner".
   */
  @Test
  public void testMdsRbacApiUsingIdPJwtToGetRolesOfPrincipal() throws Exception {
    String token = getJwtFromIdp(ADMIN_CLIENT_ID, ADMIN_CLIENT_SECRET);
    V1RbacRestApi rbacRestApi
        = V1RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, token);
    MdsScope mdsScope = MdsScope.of(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));

    Response<List<String>> response = rbacRestApi
        .getRoleNamesForPrincipal("User:" + TEST_CLIENT_ID, mdsScope)
        .execute();

    Assert.assertEquals(200, response.code());
    Assert.assertNotNull(response.body());
    Assert.assertEquals(1, response.body().size());
    Assert.assertEquals("ResourceOwner", response.body().get(0));
  }

  /**
   * Kafka's OAuthBearer login handler requests a token from the IdP endpoint using the clientId
   * and clientSecret from the JAAS line. Unlike getJwtFromIdp, this fetch happens inside the
   * producer.
   */
  private Properties OAuthBearerLoginCallbackHandlerConfig(String clientId, String clientSecret) {
    Properties callbackConfig = setupClientConfig();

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
    return callbackConfig;
  }

  /**
   * Every producer here bootstraps against the metadata cluster's EXTERNAL listener, using
   * SASL_PLAINTEXT, OAUTHBEARER and String serializers.
   */
  private Properties setupClientConfig() {
    Properties props = new Properties();
    props.setProperty(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        rbacClusters.metadataCluster.bootstrapServers("EXTERNAL")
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
   * Performs a client_credentials grant with a Basic header holding the Base64 of "id:secret". It
   * returns the "access_token" field of the JSON reply, or null if the field is absent, and blocks
   * until the reply arrives.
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
