/*
 * Tests JwtProvider's issuing and refreshing of signed tokens, using a freshly generated RSA key
 * and a locally started identity provider. setUp writes a PEM key pair to a temporary folder,
 * starts the provider service, and then configures JwtProvider from properties that name that key
 * file and the service's endpoints. Each test mints a token or fetches one from the service,
 * decodes it with a reader that checks nothing but the claims, and asserts subject, issuer,
 * audience, expiry and custom claims. tearDown stops the service and closes the HTTP client.
 */
package io.confluent.rbacapi;

import io.confluent.common.security.util.PemUtils;
import io.confluent.security.authentication.http.HttpClient;
import io.confluent.security.test.utils.IdentityProviderService;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JwtProviderTest {

  /**
   * JUnit creates a new folder for each test and deletes it afterwards, so every test gets its own
   * key file.
   */
  @Rule
  public final TemporaryFolder tempFolder = new TemporaryFolder();

  private JwtProvider jwtProvider;
  private JwtConsumer jwtReader;

  private Path pemPath;
  private HttpClient httpClient;

  private IdentityProviderService idp;

  @Before
  public void setUp() throws IOException {
    Path pemDir = tempFolder.newFolder().toPath();
    // The key file must exist before configure below, because the provider properties point at
    // this path.
    pemPath = createJwtKeyPair(pemDir.resolve("0.pem"));

    httpClient = HttpClient.builder().build();
    idp = new IdentityProviderService();
    idp.setStartupTimeout(Duration.ofMinutes(10));
    idp.start();

    jwtProvider = new JwtProvider();
    // getJwtProviderProps reads pemPath and the idp endpoints, so this call must stay after both
    // are set above.
    jwtProvider.configure(getJwtProviderProps());

    // Signature checking and all validators are off, so this reader accepts tokens signed by the
    // generated key and by the IdP alike, and never rejects an expired or foreign-audience token;
    // it only exposes the claims for the assertions.
    jwtReader = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();
  }

  @After
  public void tearDown() throws IOException {
    // The null checks cover a setUp that threw before these fields were assigned, because JUnit
    // still runs After methods in that case.
    if (idp != null) {
      idp.shutdown();
    }
    if (httpClient != null) {
      httpClient.close();
    }
  }

  @Test
  public void testNewJwsTokenWithoutCustomClaims() throws Exception {
    Principal principal = () -> "testUser";
    String jwt = jwtProvider.newJwsToken(principal, new String[]{"audience1"});

    // Verify token contents using unsecured JWT consumer
    JwtClaims jwtClaims = jwtReader.processToClaims(jwt);
    // exp is in epoch seconds, so current millis are divided by 1000 to get the remaining lifetime
    // in seconds. For example, with a lifetime of 3600, a token read one second after it was
    // issued gives 3599, which passes the window below.
    long tkValidity = jwtClaims.getExpirationTime().getValue() - System.currentTimeMillis() / 1000;
    assertNotNull(jwtClaims);
    assertEquals("testUser", jwtClaims.getSubject());
    assertEquals("Confluent", jwtClaims.getIssuer());
    assertEquals(1, jwtClaims.getAudience().size());
    assertTrue(jwtClaims.getAudience().contains("audience1"));
    // The window allows up to five seconds between issuing and reading; an expiry not derived from
    // tokenLifetime would fall outside it.
    assertTrue(tkValidity <= jwtProvider.tokenLifetime()
        && tkValidity > jwtProvider.tokenLifetime() - 5);
  }

  @Test
  public void testNewJwtTokenWithCustomClaims() throws Exception {
    Principal principal = () -> "testUser";
    Map<String, Object> customClaims = new HashMap<>();
    Set<String> groups = new HashSet<>(Arrays.asList("g1", "g2"));
    customClaims.put("customClaim1", "value1");
    customClaims.put("customClaim2", 123L);
    customClaims.put("groups", groups);

    String jwt = jwtProvider.newJwsToken(principal, customClaims, 3600, new String[]{"audience1", "audience2"});

    JwtClaims jwtClaims = jwtReader.processToClaims(jwt);
    long tkValidity = jwtClaims.getExpirationTime().getValue() - System.currentTimeMillis() / 1000;
    assertNotNull(jwtClaims);
    assertEquals("testUser", jwtClaims.getSubject());
    assertEquals("Confluent", jwtClaims.getIssuer());
    assertEquals(2, jwtClaims.getAudience().size());
    assertTrue(jwtClaims.getAudience().contains("audience1"));
    assertTrue(jwtClaims.getAudience().contains("audience2"));
    assertEquals("value1", jwtClaims.getStringClaimValue("customClaim1"));
    // The cast to Long makes both sides Objects; the numeric claim comes back from JSON as a Long,
    // and a boxed Integer 123 would not be equal.
    assertEquals((Long) 123L, jwtClaims.getClaimValue("customClaim2"));
    // List equality is order-sensitive; the expected list is built from the same HashSet, so it
    // follows that set's iteration order rather than a fixed one.
    assertEquals(new ArrayList<>(groups), jwtClaims.getStringListClaimValue("groups"));
    assertTrue(tkValidity <= 3600 && tkValidity > 3595);
  }

  @Test
  public void testRefreshTokenWithoutValidationWithConfluentToken() throws Exception {
    Principal principal = () -> "testUser";
    Map<String, Object> customClaims = new HashMap<>();
    Set<String> groups = new HashSet<>(Arrays.asList("g1", "g2"));
    customClaims.put("groups", groups);
    String confluentJwt = jwtProvider.newJwsToken(principal, customClaims, 3600, new String[]{"audience1"});

    // An empty audience array must produce no aud claim at all. The assertNull on "aud" below
    // checks this, not just an empty list.
    String refreshedJwt = jwtProvider.refreshTokenWithoutValidation(principal, confluentJwt, new String[0]);

    JwtClaims jwtClaims = jwtReader.processToClaims(refreshedJwt);
    assertEquals("testUser", jwtClaims.getSubject());
    assertEquals("Confluent", jwtClaims.getIssuer());
    assertEquals(0, jwtClaims.getAudience().size());
    assertNull(jwtClaims.getClaimValue("aud"));
    assertEquals(Arrays.asList("g1", "g2"), jwtClaims.getStringListClaimValue("groups"));
  }

  @Test
  public void testRefreshTokenWithoutValidationWithIdpToken() throws Exception {
    // The IdP token has its own issuer, an "account" audience and a "/g4" group; checking these
    // first proves that the refresh below replaces the issuer and audience but carries the group
    // over.
    String idpJwt = getJwtFromIdp();

    JwtClaims existingClaims = jwtReader.processToClaims(idpJwt);
    assertEquals("app1-developer", existingClaims.getSubject());
    assertEquals(idp.getIssuer(), existingClaims.getIssuer());
    assertEquals(1, existingClaims.getAudience().size());
    assertTrue(existingClaims.getAudience().contains("account"));
    assertEquals(Collections.singletonList("/g4"), existingClaims.getStringListClaimValue("groups"));

    String refreshedJwt = jwtProvider.refreshTokenWithoutValidation(() -> "app1-developer", idpJwt, new String[0]);

    JwtClaims jwtClaims = jwtReader.processToClaims(refreshedJwt);
    assertEquals("app1-developer", jwtClaims.getSubject());
    assertEquals("Confluent", jwtClaims.getIssuer());
    assertEquals(0, jwtClaims.getAudience().size());
    assertEquals(Collections.singletonList("/g4"), jwtClaims.getStringListClaimValue("groups"));
  }

  /**
   * Fetches an access token with the client-credentials grant, sending app1-developer as both
   * client id and secret in a Basic header. Calling get blocks on the reactive post, so failures
   * surface as ExecutionException; the JSON body is read as a Map and its access_token value is
   * cast to String.
   */
  private String getJwtFromIdp() throws ExecutionException, InterruptedException {
    String encodedCredentials = Base64.getEncoder()
        .encodeToString("app1-developer:app1-developer".getBytes(StandardCharsets.UTF_8));
    Form payload = new Form()
        .param("grant_type", "client_credentials");
    return (String) httpClient.target(URI.create(idp.getTokenEndpoint())).request()
        .header("Authorization", "Basic " + encodedCredentials)
        .accept(MediaType.APPLICATION_JSON).rx()
        .post(Entity.entity(payload, MediaType.APPLICATION_FORM_URLENCODED))
        .thenApply(response -> response.readEntity(Map.class))
        .thenApply(map -> map.get("access_token"))
        .toCompletableFuture().get();
  }

  private Map<String, Object> getJwtProviderProps() {

    Map<String, Object> props = new HashMap<>();
    props.put("token.key.path", pemPath.toString());
    props.put("token.issuer", "Confluent");
    props.put("user.store", "OAUTH");


    props.put("oauthbearer.jwks.endpoint.url", idp.getJwksEndpoint());
    props.put("oauthbearer.expected.issuer", idp.getIssuer());
    // The expected audiences are comma-separated and include "account", which is the audience the
    // IdP token carries.
    props.put("oauthbearer.expected.audience", "Confluent,account");
    props.put("oauthbearer.groups.claim.name", "groups");

    return props;
  }

  /**
   * Creates or overwrites the file, writes the key pair as PEM, and turns an IOException into an
   * unchecked RuntimeException so that setUp needs no handler for it.
   */
  private Path createJwtKeyPair(Path file) {
    try (OutputStream os = Files.newOutputStream(file, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, generateKeyPair());
      return file;
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  private KeyPair generateKeyPair() {
    try {
      // Catching Exception wraps the checked NoSuchAlgorithmException; the 2048-bit RSA pair is
      // the key that token.key.path points the provider at.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }
}
