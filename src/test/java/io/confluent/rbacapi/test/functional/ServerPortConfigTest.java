/*
 * Checks that the listeners setting moves the stub RBAC API server to port 9090. The server binds
 * every interface on that port, and a client built for localhost:9090 must get a 200 roles listing
 * and an allowed authorize result. The server starts once before the tests and stops after them.
 */
package io.confluent.rbacapi.test.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.stubs.StubApplicationUtil;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import retrofit2.Response;

public class ServerPortConfigTest {

  @ClassRule
  public static final TemporaryFolder tempFolder = new TemporaryFolder();

  private static RbacApiApplication unit;
  /**
   * Points at the port set in setUpBeforeClass; the two values must change together.
   */
  private static RbacRestApi rbacRestApi =
      RbacRetrofitFactory.build("http://localhost:9090");


  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("listeners", "http://0.0.0.0:9090");
    // Token authentication is off, matching the client, which is built without credentials.
    params.put("token.auth.enable", "false");
    unit = StubApplicationUtil.createStub(params);
    unit.start();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    unit.stop();
  }

  @Test
  public void rolesSmokeTest() throws IOException {
    Response response = rbacRestApi.getRoles().execute();
    assertNotNull(response);
    assertEquals(200L, response.code());
  }


  @Test
  public void authorizeSmokeTest() throws IOException {
    String testUserPrincipal = "User:Bob";
    List<Action> testActions = Collections.singletonList(
        new Action(
            Scope.kafkaClusterScope("scopeA"),
            new ResourceType("Cluster"),
            "Topic-Clicks",
            new Operation(
                "TopicRead"
            )
        ));

    List<AuthorizeResult> resultList = rbacRestApi
        .authorize(new AuthorizeRequest(testUserPrincipal, testActions))
        .execute()
        .body();
    assertNotNull(resultList);
    assertEquals(1L, resultList.size());
    // A single action yields a single result, and the stub allows it.
    assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
  }

}
