package io.confluent.rbacapi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.stubs.StubApplicationUtil;
import io.confluent.rbacapi.stubs.StubAuthCache;
import io.confluent.rbacapi.stubs.StubAuthStore;
import io.confluent.rbacapi.stubs.StubAuthenticateCallbackHandler;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import retrofit2.Response;

public class AuthenticationTest {

  private static final String SCOPE =
      "{\"clusters\": {\"kafka-cluster\": \"StubMetadataClusterId\"}}";

  @Rule
  public final TemporaryFolder tempFolder = new TemporaryFolder();

  private static HttpResponse roleNames(String baseUrl, String principal, String authorization)
      throws Exception {
    // No connection to a server stopped by an earlier test is reused, and none is kept for later
    // tests, which start other servers on the same port.
    Executor.closeIdleConnections();
    Request request = Request.Post(baseUrl + "/security/1.0/principals/" + principal + "/roleNames")
        .addHeader("Connection", "close").bodyString(SCOPE, ContentType.APPLICATION_JSON);
    if (authorization != null) {
      request.addHeader("Authorization", authorization);
    }
    return request.execute().returnResponse();
  }

  private static void assertUnauthorized(HttpResponse response) throws Exception {
    assertEquals(401, response.getStatusLine().getStatusCode());
    assertEquals("application/json", response.getEntity().getContentType().getValue());
    assertTrue(EntityUtils.toString(response.getEntity()).contains("\"status_code\":401"));
  }

  @Test
  public void basicCredentialsAreCheckedByTheHandler() throws Exception {
    RbacApiApplication app = StubApplicationUtil.createStub("BASIC");
    app.start();
    try {
      String url = MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;
      assertUnauthorized(roleNames(url, "User:Alice", null));
      String wrongPassword = Base64.getEncoder()
          .encodeToString("Alice:bob-secret".getBytes(StandardCharsets.UTF_8));
      assertUnauthorized(roleNames(url, "User:Alice", "Basic " + wrongPassword));

      Response<?> roles = RbacRetrofitFactory.build(url, "Alice", "alice-secret").getRoles().execute();
      assertEquals(200, roles.code());
    } finally {
      app.stop();
    }
  }

  @Test
  public void tokensAreIssuedAndAcceptedAsTheirSubject() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    Path keyFile = tempFolder.newFile("token.pem").toPath();
    Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(
            generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n");
    String url = "http://127.0.0.1:8098";
    RbacApiAppConfig config = new RbacApiAppConfig(Map.of("listeners", url,
        "authentication.method", "BASIC", "token.auth.enable", "true",
        "token.key.path", keyFile.toString()));
    // Every permission is denied: a caller may only look up itself.
    RbacApiApplication app = new RbacApiApplication(config,
        new RbacApiApplicationTest.DenyingAuthorizer(),
        new StubAuthStore(new StubAuthCache(RbacRoles.loadDefaultPolicy())), new JwtProvider(),
        new StubAuthenticateCallbackHandler(), "StubMetadataClusterId");
    app.start();
    try {
      RbacRestApi bob = RbacRetrofitFactory.build(url, "Bob", "bob-secret");
      AuthenticationResponse issued = bob.issueToken().execute().body();
      assertEquals("Bearer", issued.tokenType());
      String bearer = "Bearer " + issued.authenticationToken();

      assertEquals(200, roleNames(url, "User:Bob", bearer).getStatusLine().getStatusCode());
      assertEquals(403, roleNames(url, "User:Alice", bearer).getStatusLine().getStatusCode());

      int middle = bearer.lastIndexOf('.') + 10;
      String altered = bearer.substring(0, middle)
          + (bearer.charAt(middle) == 'A' ? 'B' : 'A') + bearer.substring(middle + 1);
      assertUnauthorized(roleNames(url, "User:Bob", altered));
    } finally {
      app.stop();
    }
  }
}
