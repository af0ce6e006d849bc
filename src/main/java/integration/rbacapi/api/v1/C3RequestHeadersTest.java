/*
 * Issues MDS tokens from a live RBAC cluster, configured by ldapWithTokens, under each combination
 * of basic or token authentication, with or without an extra X-C3-Token-Max-Life header. Class
 * setup starts the LDAP server, adds the mds user, boots the clusters and issues one token that
 * the two token-auth tests reuse. Class teardown stops everything. Each test builds its own
 * Retrofit client, calls issueToken once, and checks only that the reply is a successful 200.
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
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "tokenTests")
public class C3RequestHeadersTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;

  private String validAuthToken;

  @BeforeClass
  public void setUp() throws Throwable {
    // The server starts with no users, so the mds user must be created at the bound port before
    // the clusters that use it are configured.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser("mds");
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds");

    rbacClusters = new RbacClusters(config);
    // The MDS port is looked up after boot instead of being fixed, and both the tests and teardown
    // use this value.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, "mds");

    // The token stored from this reply is what both tokenAuth tests send, so they depend on this
    // call succeeding.
    Response<AuthenticationResponse> call = rbacRestApi.issueToken().execute();
    validAuthToken = call.body().authenticationToken();
  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // Released last, after the clusters that held the port have shut down.
    MdsTestUtil.releasePort(actualMdsPort);
  }


  @Test
  public void basicAuth_withC3Header() throws IOException {

    Map<String, String> customHeaders = new HashMap<>();
    // The header value is passed as the string "60000". The test asserts only that issuing still
    // succeeds with the header present, not how the value is used.
    customHeaders.put("X-C3-Token-Max-Life", "60000");
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, "mds", "mds", customHeaders);

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();

    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));

  }

  @Test
  public void basicAuth_withoutC3Header() throws IOException {

    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, "mds", "mds");

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();

    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
  }

  @Test
  public void tokenAuth_withC3Header() throws IOException {

    Map<String, String> customHeaders = new HashMap<>();
    customHeaders.put("X-C3-Token-Max-Life", "60000");
    // Authenticates with the token from setUp instead of a user name and password, and adds the
    // same header as the basic-auth case.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.buildWithToken(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, validAuthToken, customHeaders);

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();

    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
  }

  @Test
  public void tokenAuth_withoutC3Header() throws IOException {

    // The same token-based client without the extra header, the baseline for
    // tokenAuth_withC3Header.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.buildWithToken(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, validAuthToken);

    Response<AuthenticationResponse> response = rbacRestApi.issueToken().execute();

    MatcherAssert.assertThat(response.isSuccessful(), Is.is(true));
    MatcherAssert.assertThat(response.code(), Is.is(200));
  }
}
