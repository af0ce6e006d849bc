/*
 * Exercises the token-issuing endpoint of a metadata service cluster backed by LDAP, checking how
 * the X-C3-Token-Max-Life request header shapes the issued JWT's lifetime, exp and mex claims.
 * Class setup starts an LDAP server holding user "mds", starts RBAC clusters configured for token
 * auth against it, and builds a JWT consumer that only parses claims. Each test calls one of two
 * helpers, which send the header with either "mds"/"mds" basic credentials or a previously issued
 * token, then decodes the returned token and compares its claims. All tests share the consumer and
 * the validAuthToken field, which each test reassigns before use.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "tokenTests")
public class TokenExpiryTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  /**
   * Port the service listens on, looked up once the clusters are running; every helper call
   * targets it and tearDown releases it.
   */
  private int actualMdsPort;
  private String validAuthToken;
  private JwtConsumer jwtConsumer;

  @BeforeClass
  public void setUp() throws Throwable {
    // Started with no users so the only account is the "mds" user created below, the same name
    // passed to the cluster config.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser("mds");

    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");

    rbacClusters = new RbacClusters(config);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Signature checks and every validator are disabled, so processToClaims only parses the token
    // and the tests assert the claims themselves.
    jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();

  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // The port is released only after the clusters have shut down.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testMexClaimPresence() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("28800000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);

    Assert.assertEquals(jwtClaims.getIssuer(), "Confluent");
    // mex is a custom claim, read separately from the standard exp claim.
    Assert.assertTrue(jwtClaims.hasClaim("mex"));
  }

  @Test
  public void testWhenExpiryTimeIsVeryFarFromMex() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("28800000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);
    // A max life of 28800000 ms (28800 s) is beyond the 21600-second lifetime, so the token keeps
    // the full 21600 s and exp = iat + 21600.
    Assert.assertEquals(response.body().lifetime(), 21600L);
    Assert.assertEquals(
        jwtClaims.getIssuedAt().getValue() + 21600L, jwtClaims.getExpirationTime().getValue());
    // Validate that the token can be reused to acquire new tokens.
    response = getTokenWithMexTimeoutUsingTokenAuth(validAuthToken, "28800000");
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
  }

  @Test
  public void testWhenExpiryTimeIsVeryCloseToMex() throws Exception {
    //Add 10 seconds to Mex value
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("10000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);
    // Even with mex only 10 s after issue, the basic-auth token still reports the full
    // 21600-second lifetime and exp.
    Assert.assertEquals(response.body().lifetime(), 21600L);
    Assert.assertEquals(
        jwtClaims.getIssuedAt().getValue() + 21600L, jwtClaims.getExpirationTime().getValue());
    // Validate that the token can be reused to acquire new tokens that have the max lifetime
    // possible as specified by Mex
    response = getTokenWithMexTimeoutUsingTokenAuth(validAuthToken, "10000");
    // The reissue via token auth is bounded by mex: its lifetime equals mex - iat (about 10 s) and
    // its exp equals mex exactly.
    jwtClaims = jwtConsumer.processToClaims(response.body().authenticationToken());
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
    Assert.assertEquals(
        response.body().lifetime(),
        ((Long) jwtClaims.getClaimsMap().get("mex")).longValue() - jwtClaims.getIssuedAt().getValue());
    // mex comes back from the claims map as a Long, so exp is boxed to compare equal values.
    Assert.assertEquals((Long.valueOf(jwtClaims.getExpirationTime().getValue())),
                        jwtClaims.getClaimsMap().get("mex"));
    // Validate that the token can no longer be reused to acquire new tokens after it has expired.
    Thread.sleep(15000L);
    // After the 15-second sleep the reissued token is past its exp (about 10 s after issue), so
    // presenting it fails with 401.
    String secondValidAuthToken = response.body().authenticationToken();
    response = getTokenWithMexTimeoutUsingTokenAuth(secondValidAuthToken, "10000");
    MatcherAssert.assertThat(response.isSuccessful(), Is.is(false));
    MatcherAssert.assertThat(response.code(), Is.is(401));
    Assert.assertEquals(response.message(), "Unauthorized");
  }

  @Test
  public void testMexCannotExceedMaxMexValue() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("90000000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);
    // 90000000 ms is 90000 s, above the cap, so mex lands exactly 86400 s after iat while lifetime
    // stays 21600.
    Assert.assertEquals(response.body().lifetime(), 21600L);
    Assert.assertEquals(((Long) jwtClaims.getClaimsMap().get("mex")).longValue()
                             - jwtClaims.getIssuedAt().getValue(), 86400L);
  }

  @Test
  public void testMexWhenItDoesntExceedMaxMexValue() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("80000000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);
    Assert.assertEquals(response.body().lifetime(), 21600L);
    // 80000000 ms gives 80000 s, below the 86400 s cap, so the requested value is kept as mex -
    // iat.
    Assert.assertEquals(((Long) jwtClaims.getClaimsMap().get("mex")).longValue()
                             - jwtClaims.getIssuedAt().getValue(), 80000L);
  }

  @Test
  public void testMexCannotBeNegative() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("-45000");
    validAuthToken = response.body().authenticationToken();
    JwtClaims jwtClaims = jwtConsumer.processToClaims(validAuthToken);
    Assert.assertEquals(response.body().lifetime(), 21600L);
    // A negative value is clamped so mex equals iat, yet the token is still issued with lifetime
    // 21600.
    Assert.assertEquals(((Long) jwtClaims.getClaimsMap().get("mex")).longValue()
                             - jwtClaims.getIssuedAt().getValue(), 0L);
  }

  @Test
  public void testMexCannotBeNonInteger() throws Exception {
    Response<AuthenticationResponse> response = getTokenWithMexTimeoutUsingBasicAuth("abcd");
    // Text that isn't an integer fails the request with 500, so no token body is read.
    Assert.assertEquals(response.code(), 500);
  }

  private Response<AuthenticationResponse> getTokenWithMexTimeoutUsingBasicAuth(String mexTimout)
      throws IOException {
    // A fresh map and client are built per call, so each request carries only this header; the
    // value is sent as raw text, which lets tests pass negative or non-numeric input.
    Map<String, String> customHeaders = new HashMap<>();
    customHeaders.put("X-C3-Token-Max-Life", mexTimout);
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds", "mds", customHeaders);

    // execute() runs synchronously and returns error responses instead of throwing, which lets
    // callers check codes such as 401 and 500.
    return rbacRestApi.issueToken().execute();
  }

  private Response<AuthenticationResponse> getTokenWithMexTimeoutUsingTokenAuth(
      String validToken, String mexTimout) throws IOException {
    Map<String, String> customHeaders = new HashMap<>();
    customHeaders.put("X-C3-Token-Max-Life", mexTimout);
    // Authenticates with the given token instead of credentials, so the new token is bounded by
    // that token's mex.
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.buildWithToken(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, validToken, customHeaders);

    return rbacRestApi.issueToken().execute();
  }
}
