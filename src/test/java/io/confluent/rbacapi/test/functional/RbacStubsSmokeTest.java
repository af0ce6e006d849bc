/*
 * Starts a stub RBAC API application with token authentication off and drives it through a
 * Retrofit client on the default advertised listener. The tests check the fixed answers the stub
 * gives: its metadata cluster id, an allowed authorize result, a single active node, a roles
 * listing and per-principal role names. The application is started once before all tests and
 * stopped after them.
 */
package io.confluent.rbacapi.test.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.stubs.StubApplicationUtil;
import io.confluent.rbacapi.utils.MdsConfigUtil;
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

public class RbacStubsSmokeTest {

  @ClassRule
  public static final TemporaryFolder tempFolder = new TemporaryFolder();

  /**
   * Shared by every test; started in setUpBeforeClass and stopped in tearDownAfterClass.
   */
  private static RbacApiApplication unit;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("token.auth.enable", "false");
    // Unlike ServerPortConfigTest no listeners entry is passed, and the client below targets the
    // default advertised listener.
    unit = StubApplicationUtil.createStub(params);
    unit.start();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    unit.stop();
  }

  /**
   * An instance field, so JUnit builds a new client for each test method; it is built without
   * credentials.
   */
  private RbacRestApi rbacRestApi =
      RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);

  @Test
  public void getClusterIdTest() throws Throwable {
    String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();
    assertNotNull(metadataClusterId);
    assertEquals("StubMetadataClusterId", metadataClusterId);
  }

  @Test
  public void authorizeSmokeTest() throws IOException {
    String testUserPrincipal = "User:Bob";
    List<Action> testActions = Collections.singletonList(
        new Action(
            Scope.kafkaClusterScope("scopeA"),
            new ResourceType("Cluster"),
            "Topic-Clicks",
            new Operation("TopicRead")
      ));
    AuthorizeRequest topicReadAuthorizeRequest =
        new AuthorizeRequest(testUserPrincipal, testActions);

    List<AuthorizeResult> resultList = rbacRestApi
        .authorize(topicReadAuthorizeRequest)
        .execute()
        .body();

    assertNotNull(resultList);
    assertEquals(1L, resultList.size());
    // The stub allows this request, while the same request against the cluster in
    // KafkaBrokerPluginSmokeTest is denied.
    assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
  }

  @Test
  public void activeNodeUrlTest() throws IOException {
    // Asks for active nodes serving http; the stub reports exactly one, equal to the listener this
    // client targets.
    List<String> resultList = rbacRestApi.activeNodes("http").execute().body();
    assertNotNull(resultList);
    assertEquals(1L, resultList.size());
    assertEquals(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, resultList.get(0));
  }


  @Test
  public void rolesSmokeTest() throws IOException {
    Response response = rbacRestApi.getRoles().execute();
    assertNotNull(response);
    assertEquals(200L, response.code());
  }

  @Test
  public void usersRoleNamesTest() throws IOException {
    List<String> rolesForUser = rbacRestApi.getRoleNamesForPrincipal(
        "User:Alice",
        Scope.kafkaClusterScope("StubMetadataClusterId")
        ).execute()
            .body();
    assertNotNull(rolesForUser);
    assertEquals(1L, rolesForUser.size());
    assertEquals("ClusterAdmin", rolesForUser.get(0));

    List<String> rolesForUser1 = rbacRestApi.getRoleNamesForPrincipal(
        "User:Bob",
        Scope.kafkaClusterScope("StubMetadataClusterId")
    ).execute()
        .body();
    assertNotNull(rolesForUser1);
    // Role names are checked by position, so this relies on the stub listing DeveloperRead before
    // ResourceOwner for Bob, while Alice has only ClusterAdmin.
    assertEquals(2L, rolesForUser1.size());
    assertEquals("DeveloperRead", rolesForUser1.get(0));
    assertEquals("ResourceOwner", rolesForUser1.get(1));
  }

}
