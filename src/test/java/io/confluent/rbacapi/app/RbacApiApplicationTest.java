package io.confluent.rbacapi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.host.InMemoryAuthStore;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.stubs.StubAuthenticateCallbackHandler;
import io.confluent.rbacapi.stubs.StubAuthorizer;
import io.confluent.rbacapi.utils.MdsJsonUtil;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import retrofit2.Response;

/**
 * Role-binding writes and lookups through the application as a host wires it: an in-memory store,
 * an authorizer that allows (or one that denies) every action.
 */
public class RbacApiApplicationTest {

  private static final String CLUSTER = "KafkaA";
  private static final Scope SCOPE = Scope.kafkaClusterScope(CLUSTER);
  private static final String CAROL = "User:Carol";
  private static final ResourcePattern ORDERS =
      new ResourcePattern("Topic", "orders", PatternType.LITERAL);
  private static final ResourcePattern PAY = new ResourcePattern("Topic", "pay", PatternType.PREFIXED);

  private static final List<RbacApiApplication> apps = new ArrayList<>();
  private static DefaultAuthCache cache;
  private static RbacRestApi api;
  private static RbacRestApi denied;

  static class DenyingAuthorizer extends StubAuthorizer {
    @Override
    public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                           List<Action> actions) {
      return actions.stream().map(a -> AuthorizeResult.DENIED).collect(Collectors.toList());
    }
  }

  private static RbacRestApi start(RbacApiApplication app, int port) throws Exception {
    app.start();
    apps.add(app);
    return RbacRetrofitFactory.build("http://localhost:" + port);
  }

  private static RbacApiAppConfig config(int port) {
    return new RbacApiAppConfig(Map.of("listeners", "http://127.0.0.1:" + port));
  }

  @BeforeClass
  public static void setUp() throws Exception {
    cache = new DefaultAuthCache(RbacRoles.loadDefaultPolicy(), SCOPE);
    InMemoryAuthStore store = new InMemoryAuthStore(cache, List.of());
    api = start(new RbacApiApplication(config(8093), new StubAuthorizer(), store,
        new JwtProvider(), new StubAuthenticateCallbackHandler(), CLUSTER), 8093);
    denied = start(new RbacApiApplication(config(8094), new DenyingAuthorizer(), store,
        new JwtProvider(), new StubAuthenticateCallbackHandler(), CLUSTER), 8094);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    for (RbacApiApplication app : apps) {
      app.stop();
    }
  }

  private static ErrorResponse error(Response<?> response) throws IOException {
    return MdsJsonUtil.deserializeJson(response.errorBody().string(),
        new TypeReference<ErrorResponse>() { });
  }

  private static VisibilityResponse visibility(String principal) throws IOException {
    return api.getVisibilityForPrincipal(principal, List.of(new VisibilityRequest(CLUSTER,
        List.of("c1"), null, null))).execute().body().get(0);
  }

  @Test
  public void resourceBindingsAreWrittenLookedUpAndRemoved() throws IOException {
    ResourcesRequest bindings = new ResourcesRequest(SCOPE, List.of(ORDERS, PAY));
    assertEquals(204, api.addRoleResourcesForPrincipal(CAROL, "DeveloperRead", bindings)
        .execute().code());

    assertEquals(List.of("DeveloperRead"), api.getRoleNamesForPrincipal(CAROL, SCOPE).execute().body());
    assertEquals(Set.of(ORDERS, PAY), Set.copyOf(
        api.getRoleResourcesForPrincipal(CAROL, "DeveloperRead", SCOPE).execute().body()));
    assertEquals(List.of(CAROL), api.getPrincipalsWithRoleOnResource("DeveloperRead", "Topic",
        "payments", SCOPE).execute().body());
    assertEquals(List.of(), api.getPrincipalsWithRoleOnResource("DeveloperRead", "Topic",
        "pa", SCOPE).execute().body());
    assertEquals(List.of(CAROL), api.getPrincipalsWithRole("DeveloperRead", SCOPE).execute().body());
    assertEquals(Set.of(CAROL), api.getResourcesForPrincipal(CAROL, SCOPE).execute().body().keySet());
    assertTrue(visibility(CAROL).kafkaCluster.visible);
    assertFalse(visibility(CAROL).connectClusters.get(0).visible);

    assertEquals(204, api.removeRoleResourcesForPrinpipal(CAROL, "DeveloperRead",
        new ResourcesRequest(SCOPE, List.of(ORDERS))).execute().code());
    assertEquals(List.of(PAY),
        api.getRoleResourcesForPrincipal(CAROL, "DeveloperRead", SCOPE).execute().body());

    assertEquals(204, api.removeRoleForPrincipal(CAROL, "DeveloperRead", SCOPE).execute().code());
    assertEquals(List.of(), api.getRoleNamesForPrincipal(CAROL, SCOPE).execute().body());
    assertFalse(visibility(CAROL).kafkaCluster.visible);
  }

  @Test
  public void groupBindingsReachTheirUsers() throws IOException {
    KafkaPrincipal dave = new KafkaPrincipal("User", "Dave");
    cache.updateGroups(dave, Set.of(new KafkaPrincipal("Group", "ops")));
    assertEquals(204, api.addRoleForPrincipal("Group:ops", "Operator", SCOPE).execute().code());

    assertEquals(List.of("ops"), api.groupsForUserPrincipal("User:Dave").execute().body());
    assertEquals(List.of("Operator"), api.getRoleNamesForPrincipal("User:Dave", SCOPE).execute().body());
    assertTrue(visibility("User:Dave").kafkaCluster.visible);
    Map<String, Map<String, List<ResourcePattern>>> resources =
        api.getResourcesForPrincipal("User:Dave", SCOPE).execute().body();
    assertEquals(Map.of("Group:ops", Map.of("Operator", List.of())), resources);
    // Only the principal's own bindings count for its resources of a role.
    assertEquals(List.of(), api.getRoleResourcesForPrincipal("User:Dave", "Operator", SCOPE)
        .execute().body());

    assertEquals(204, api.removeRoleForPrincipal("Group:ops", "Operator", SCOPE).execute().code());
  }

  @Test
  public void roleScopeTypeIsCheckedBeforePermission() throws IOException {
    Response<Void> resourcesOnClusterRole = denied.addRoleResourcesForPrincipal(CAROL,
        "ClusterAdmin", new ResourcesRequest(SCOPE, List.of(ORDERS))).execute();
    assertEquals(400, resourcesOnClusterRole.code());
    ErrorResponse error = error(resourcesOnClusterRole);
    assertEquals(40002, error.errorCode.intValue());
    assertEquals("Resources cannot be specified for role ClusterAdmin with scope type Cluster",
        error.message);

    Response<Void> clusterBindingOfResourceRole =
        denied.addRoleForPrincipal(CAROL, "DeveloperRead", SCOPE).execute();
    assertEquals(400, clusterBindingOfResourceRole.code());
    assertTrue(error(clusterBindingOfResourceRole).message.contains("Resources must be specified"));

    Response<Void> invalidScope = denied.addRoleForPrincipal(CAROL, "Operator",
        Scope.kafkaClusterScope(" ")).execute();
    assertEquals(400, invalidScope.code());
    assertEquals("INVALID REQUEST DATA", error(invalidScope).type);
  }

  @Test
  public void callersWithoutPermissionAreRefused() throws IOException {
    Response<Void> write = denied.addRoleForPrincipal(CAROL, "Operator", SCOPE).execute();
    assertEquals(403, write.code());
    assertTrue(error(write).message.contains("not permitted"));

    assertEquals(403, denied.getRoleNamesForPrincipal(CAROL, SCOPE).execute().code());
    assertEquals(403, denied.getPrincipalsWithRole("Operator", SCOPE).execute().code());
    // Anyone may look up itself.
    assertEquals(200, denied.getRoleNamesForPrincipal("User:ANONYMOUS", SCOPE).execute().code());
    assertTrue(cache.principalsWithRole("Operator", SCOPE).isEmpty());
  }
}
