/*
 * Starts the metadata server plug-in the way a broker would (configure with the plug-in's listener
 * and a broker listener, then onUpdate with the cluster id, then start with an authorizer, an
 * in-memory store and a callback handler) and talks to it over HTTP through a Retrofit client. One
 * test writes a role binding, reads it back and checks that the port stops answering after close.
 * The other hands in a store whose cluster-binding write never completes and expects a 500 whose
 * body mentions a server timeout.
 */
package io.confluent.rbacapi.brokerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.rbacapi.host.InMemoryAuthStore;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.stubs.StubAuthenticateCallbackHandler;
import io.confluent.rbacapi.stubs.StubAuthorizer;
import io.confluent.rbacapi.stubs.StubMetadataServerImpl;
import io.confluent.rbacapi.test.fixtures.timeouts.TimeoutMetadataServerImpl;
import io.confluent.rbacapi.test.fixtures.timeouts.TimeoutRbacApiApplication;
import io.confluent.rbacapi.test.fixtures.timeouts.TimeoutRbacProvider;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Test;

import retrofit2.Response;

public class MetadataServerImplTest {

  /**
   * The root scope of every new cache and the scope of every binding the tests write; its id
   * matches the cluster id that configure passes to onUpdate, which the first test reads back from
   * the API.
   */
  private static final Scope SCOPE = Scope.kafkaClusterScope("brokerCluster");

  private static DefaultAuthCache newCache() {
    return new DefaultAuthCache(RbacRoles.loadDefaultPolicy(), SCOPE);
  }

  /**
   * Puts the plug-in's REST listener on the given loopback port through the key with the
   * confluent.metadata.server. prefix, next to a plain broker listener, then reports the cluster
   * id brokerCluster.
   */
  private static void configure(MetadataServerImpl server, int port) {
    server.configure(Map.of(
        "confluent.metadata.server.listeners", "http://127.0.0.1:" + port,
        "listeners", "PLAINTEXT://127.0.0.1:9092"));
    server.onUpdate(new ClusterResource("brokerCluster"));
  }

  @Test
  public void brokerStartsServesAndClosesThePlugin() throws IOException {
    MetadataServerImpl server = new StubMetadataServerImpl();
    configure(server, 8096);
    // No authorizer is handed in: the stub plug-in puts its own in place.
    server.start(null, new InMemoryAuthStore(newCache(), List.of()),
        new StubAuthenticateCallbackHandler());
    RbacRestApi api = RbacRetrofitFactory.build("http://127.0.0.1:8096");
    try {
      assertEquals("brokerCluster", api.getMetadataClusterId().execute().body());
      assertEquals(204, api.addRoleForPrincipal("User:Erin", "Operator", SCOPE).execute().code());
      assertEquals(List.of("Operator"),
          api.getRoleNamesForPrincipal("User:Erin", SCOPE).execute().body());
    } finally {
      server.close();
    }
    // The request is made after close, so it fails at the connection with an IOException instead
    // of getting an HTTP status, which shows the REST server was stopped.
    assertThrows(IOException.class, () -> api.getRoleNames().execute());
  }

  @Test
  public void timeoutPluginAnswersTimeoutWhenTheStoreDoesNotWrite() throws IOException {
    MetadataServerImpl server = new TimeoutMetadataServerImpl();
    assertEquals(new TimeoutRbacProvider().providerName(), server.providerName());
    configure(server, 8097);
    // The returned future is never completed, so a write that goes through addClusterRoleBinding
    // stays pending and the server has to answer on its own timeout.
    InMemoryAuthStore neverWrites = new InMemoryAuthStore(newCache(), List.of()) {
      @Override
      public CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
                                                         Scope scope) {
        return new CompletableFuture<>();
      }
    };
    server.start(new StubAuthorizer(), neverWrites, new StubAuthenticateCallbackHandler());
    try {
      RbacRestApi api = RbacRetrofitFactory.build("http://127.0.0.1:8097");
      Response<Void> response = api.addRoleForPrincipal("User:Erin", "Operator", SCOPE).execute();
      assertEquals(500, response.code());
      assertTrue(response.errorBody().string().contains("Server Timeout"));
      // No idle timeout is set in configure, so the value the application picked up is the default
      // of 30000 ms.
      assertEquals(RestConfig.IDLE_TIMEOUT_MS_DEFAULT,
          TimeoutRbacApiApplication.getConfiguredTimeoutMS());
    } finally {
      server.close();
    }
  }
}
