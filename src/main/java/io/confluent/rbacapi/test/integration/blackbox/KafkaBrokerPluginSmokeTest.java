/*
 * Smoke-tests the RBAC REST API against the cluster set up by ClusterTestHarness, through that
 * harness's rbacRestApi client. One test sends a single authorize action and expects exactly one
 * DENIED result. The other expects the roles listing to answer HTTP 200.
 */
package io.confluent.rbacapi.test.integration.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import retrofit2.Response;

public class KafkaBrokerPluginSmokeTest extends ClusterTestHarness {


  @Test
  public void kafkaSmokeTest() throws IOException {
    String testUserPrincipal = "User:Bob";
    // One action yields one result: TopicRead on the resource "Topic-Clicks" of type Cluster, in
    // the kafka cluster scope "scopeA".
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
    // Against this cluster the request is denied, while the same request sent to the stub
    // application in RbacStubsSmokeTest is allowed.
    assertEquals(AuthorizeResult.DENIED, resultList.get(0));
  }

  @Test
  public void rolesSmokeTest() throws IOException {
    Response response = rbacRestApi.getRoles().execute();
    assertNotNull(response);
    assertEquals(200L, response.code());
  }

}
