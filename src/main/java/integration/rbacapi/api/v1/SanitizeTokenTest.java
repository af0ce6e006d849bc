/*
 * Checks the token sanitize endpoint, which re-issues a JWT without the listed claims. setUp
 * starts an LDAP server, adds user "mds", starts token-enabled RBAC clusters and obtains one token
 * as "mds"; both tests reuse that token and a JWT reader that skips signature checks and
 * validators, so only claim contents are compared. One test removes the "mex" claim and expects it
 * gone. The other names an unknown claim and expects the claim count and "sub" to stay unchanged.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.entities.SanitizeTokenRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

@Test(groups = "tokenTests")
public class SanitizeTokenTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Issued once in setUp and never altered; each test sanitizes its own copy via the server and
   * inspects the result.
   */
  private String validAuthToken;

  /**
   * Decodes tokens into claims only, with no signature or time validation, so claim checks don't
   * depend on signing keys.
   */
  private JwtConsumer jwtReader;

  @BeforeClass
  public void setUp() throws Throwable {
    // The server starts with no users, so the caller "mds" must be created below before a token
    // can be issued.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    final int actualLdapPort = ldapServer.actualPort();
    // The LDAP client targets the port the server actually bound, not a preset one.
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser("mds");

    // The cluster config is built from the discovered LDAP port and the user name "mds", so the
    // metadata service authenticates against this LDAP server.
    final RbacClusters.Config config =
        KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");
    rbacClusters = new RbacClusters(config);
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    Map<String, String> customHeaders = new HashMap<>();
    // Header sent with every call from this client, including the token request; its value is the
    // string "60000".
    customHeaders.put("X-C3-Token-Max-Life", String.valueOf(60000));

    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST, this.actualMdsPort, "mds", "mds", customHeaders);

    // The token is issued with username and password "mds", and the test reads only its
    // authenticationToken field.
    Response<AuthenticationResponse> call = rbacRestApi.issueToken().execute();
    validAuthToken = call.body().authenticationToken();

    // Create the JwtConsumer
    jwtReader =
        new JwtConsumerBuilder()
            .setSkipSignatureVerification()
            .setDisableRequireSignature()
            .setSkipAllValidators()
            .build();
  }

  @AfterClass
  public void tearDown() {
    // LDAP stops first, then the clusters shut down, and the port is released once the service
    // using it is down.
    ldapServer.stop();
    rbacClusters.shutdown();
    releasePort(actualMdsPort);
  }

  @Test
  public void testTokenSanitizationHappyPath() throws InvalidJwtException, IOException {
    // The original token is decoded first to confirm "mex" is present; without this, the later
    // absence check could pass without any sanitization.
    JwtClaims claims = jwtReader.processToClaims(validAuthToken);

    assertThat(claims.hasClaim("mex"), is(true));

    // prepare claims
    final Collection<String> sanitizedClaims = new ArrayList<>();
    sanitizedClaims.add("mex");

    SanitizeTokenRequest sanitizeTokenRequest =
        new SanitizeTokenRequest(validAuthToken, sanitizedClaims);

    // A client built with only the user name suffices to call sanitizeToken; the token to sanitize
    // travels in the request body.
    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST, this.actualMdsPort, "mds");

    Response<AuthenticationResponse> call =
        rbacRestApi.sanitizeToken(sanitizeTokenRequest).execute();
    String sanitizedToken = call.body().authenticationToken();

    claims = jwtReader.processToClaims(sanitizedToken);
    assertThat(claims.hasClaim("mex"), is(false));
  }

  @Test
  public void testTokenSanitizationWithInvalidClaims() throws InvalidJwtException, IOException {
    JwtClaims claims = jwtReader.processToClaims(validAuthToken);
    // The claim count and subject from before sanitization are kept for comparison, e.g. if the
    // token had 7 claims, the sanitized one must also have 7.
    long oldNumberOfClaims = claims.getClaimsMap().size();
    String oldPrincipal = (String) claims.getClaimValue("sub");

    // prepare claims
    final Collection<String> sanitizedClaims = new ArrayList<>();
    sanitizedClaims.add("some-invalid-claim");

    SanitizeTokenRequest sanitizeTokenRequest =
        new SanitizeTokenRequest(validAuthToken, sanitizedClaims);

    V1RbacRestApi rbacRestApi =
        V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST, this.actualMdsPort, "mds");

    Response<AuthenticationResponse> call =
        rbacRestApi.sanitizeToken(sanitizeTokenRequest).execute();
    String sanitizedToken = call.body().authenticationToken();

    claims = jwtReader.processToClaims(sanitizedToken);
    long newNumberOfClaims = claims.getClaimsMap().size();
    String newPrincipal = (String) claims.getClaimValue("sub");
    // Equal counts and an equal "sub" show that naming a claim the token lacks removes nothing and
    // keeps the same principal.
    assertThat(oldNumberOfClaims, is(newNumberOfClaims));
    assertThat(oldPrincipal, is(newPrincipal));
  }
}
