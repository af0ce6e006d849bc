package integration.rbacapi.api.v1;

import static io.confluent.testing.TestIndependenceUtil.getUniqueInteger;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

/**
 * Integration tests for Kafka <strong>listener</strong> entries in the MDS cluster registry.
 *
 * <p>A listener is registered and deleted like any other cluster entry; what makes it different
 * is the {@code kafka-listener} segment in its scope, under its parent kafka cluster.
 *
 * <ul>
 *   <li>listeners are only listed when the {@code KAFKA_LISTENER} type is asked for;</li>
 *   <li>a role at a listener's <em>parent</em> kafka scope gives <em>visibility</em> (list) of
 *       its listeners — redacted for UserAdmin, full for ClusterAdmin;</li>
 *   <li>ClusterAdmin on the parent can register and delete its listeners;</li>
 *   <li>role bindings on a listener, by cluster name or by scope, are rejected;</li>
 *   <li>deleting the parent does not cascade to its listeners;</li>
 *   <li>registration of a listener does not check that its parent exists.</li>
 * </ul>
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryKafkaListenerTest {

  private static final String BROKER_USER = "kafka";
  /**
   * All entries share one host list and differ only in name, scope and protocol.
   */
  private static final List<HostInfo> HOSTS =
      Collections.singletonList(new HostInfo("kafka.example.com", 9093));

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private V1RbacRestApi superUser;
  private int actualMdsPort;

  @BeforeClass
  public void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ldapCrud = new ExampleComLdapCrud(ldapServer.actualPort());
    // The broker user goes into LDAP before the clusters start, because their config and the
    // super-user client both use this principal.
    ldapCrud.createUser(BROKER_USER);

    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.justLDAPv1(ldapServer.actualPort(), BROKER_USER);
    rbacClusters = new RbacClusters(rbacClustersConfig, new QuorumTestInfo("kraft"));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    superUser =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // The port is released only after shutdown, so it is not handed out again while still bound.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /** A kafka parent and two listeners hanging off it. */
  private static class Fixture {
    /**
     * A unique id keeps parallel tests apart in the shared registry. With id "lkc-l42", the
     * entries are named "lkc-l42-kafka", "lkc-l42-external" and "lkc-l42-public".
     */
    final String kafkaId = "lkc-l" + getUniqueInteger();
    final ClusterInfo parent = new ClusterInfo(kafkaId + "-kafka",
        Scope.kafkaClusterScope(kafkaId), HOSTS, Protocol.SASL_SSL);
    final ClusterInfo external = listener(kafkaId, "EXTERNAL", Protocol.SSL);
    final ClusterInfo publicListener = listener(kafkaId, "PUBLIC", Protocol.PLAINTEXT);
  }

  private static ClusterInfo listener(String kafkaId, String listenerName, Protocol protocol) {
    // The name takes the lowercased listener name, while the scope keeps it as given. For example,
    // "EXTERNAL" under "lkc-l7" is named "lkc-l7-external".
    return new ClusterInfo(kafkaId + "-" + listenerName.toLowerCase(),
        ScopeBuilder.withKafka(kafkaId).withListener(listenerName).build().scope(),
        HOSTS, protocol);
  }

  /**
   * Parent and both listeners go in one request. Every test depends on this returning 204.
   */
  private Fixture registerFixture() throws IOException {
    Fixture f = new Fixture();
    register(superUser, f.parent, f.external, f.publicListener);
    return f;
  }

  /** Register clusters (the generic entry endpoint, which a listener is one of). */
  private static void register(V1RbacRestApi client, ClusterInfo... clusters) throws IOException {
    Call<Void> call = client.updateClusters(Arrays.asList(clusters));
    int code = call.execute().code();
    // Any code other than 204 fails the calling test at once.
    assertThat(code, is(204));
  }

  /** A fresh non-super-user principal (no cluster roles). */
  private V1RbacRestApi newUser() {
    // A unique name keeps users created by different tests from colliding in the shared LDAP
    // server.
    String user = "listenerUser-" + getUniqueInteger();
    ldapCrud.createUser(user);
    return V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user);
  }

  /** Create a fresh non-super-user principal (no cluster roles) and return its name. */
  private String newUserName() {
    String user = "listenerUser-" + getUniqueInteger();
    ldapCrud.createUser(user);
    return user;
  }

  private static Set<String> names(List<ClusterInfo> clusters) {
    // Collecting to a set ignores order and would hide duplicate names. A null body fails here
    // with an exception, not an assertion.
    return clusters.stream().map(ClusterInfo::getClusterName).collect(Collectors.toSet());
  }

  private static Set<String> names(ClusterInfo... clusters) {
    return Arrays.stream(clusters).map(ClusterInfo::getClusterName).collect(Collectors.toSet());
  }

  /** Register a parent + two listeners, then verify a super user can list them at every filter. */
  @Test
  public void listenersAreOnlyListedWhenAskedFor() throws IOException {
    Fixture f = registerFixture();

    // Unfiltered: the parent (base kafka scope) is there; listeners are not.
    Set<String> unfiltered =
        names(superUser.getClusters().execute().body());
    // The unfiltered list spans every test's clusters, so this checks presence and absence of
    // single names rather than the whole set.
    assertThat(unfiltered.contains(f.parent.getClusterName()), is(true));
    assertThat(unfiltered.contains(f.external.getClusterName()), is(false));

    // NOT_SPECIFIED with a kafka id: just the parent, never a listener.
    Set<String> byKafka = names(
        superUser.getClusters(ClusterType.NOT_SPECIFIED, f.kafkaId).execute().body());
    // Exact equality holds here because the kafka id is unique to this fixture, so no other test's
    // entries can match the filter.
    assertThat(byKafka, is(names(f.parent)));

    // KAFKA_LISTENER with a kafka id: the listeners hanging off that cluster.
    Set<String> byListenerAndKafka = names(
        superUser.getClusters(ClusterType.KAFKA_LISTENER, f.kafkaId).execute().body());
    assertThat(byListenerAndKafka, is(names(f.external, f.publicListener)));

    // KAFKA_LISTENER without a kafka id: listeners across all clusters, still no kafka bases.
    Set<String> allListeners = names(
        superUser.getClusters(ClusterType.KAFKA_LISTENER).execute().body());
    // Other tests in the class group share this registry and register their own listeners, so this
    // checks only for inclusion; an equality check would fail whenever a parallel test runs.
    assertThat(allListeners.containsAll(names(f.external, f.publicListener)), is(true));
    assertThat(allListeners.contains(f.parent.getClusterName()), is(false));

    // The exact-name path resolves a listener directly.
    ClusterInfo byName =
        superUser.getClusterByName(f.external.getClusterName()).execute().body();
    assertThat(byName, is(f.external));
  }

  /**
   * Roles granted on the parent kafka scope, and whether the holder sees its listeners
   * unredacted.
   */
  @DataProvider
  public static Object[][] parentRoles() {
    return new Object[][] {
        // role, sees the listeners unredacted?
        {"ClusterAdmin", true},
        {"UserAdmin", false}
    };
  }

  @Test(dataProvider = "parentRoles")
  public void roleOnParentGrantsListenerVisibility(String role, boolean full) throws IOException {
    Fixture f = registerFixture();

    // Role on the PARENT (base kafka scope), never on a listener.
    String user = newUserName();
    RoleCrudUtil.assignClusterRole(superUser, new MdsScope(f.parent.getScope()), user, role);

    V1RbacRestApi client =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user);
    // UserAdmin on the parent sees each listener only in its redacted form. Both sides are sets,
    // so the order of the listing does not matter.
    Set<ClusterInfo> expected = full
        ? new HashSet<>(Arrays.asList(f.external, f.publicListener))
        : new HashSet<>(Arrays.asList(f.external.redact(), f.publicListener.redact()));

    // Role-cache propagation can lag the assignment, so retry until the listing matches.
    await().atMost(30, TimeUnit.SECONDS).untilAsserted(() -> {
      List<ClusterInfo> listeners =
          client.getClusters(ClusterType.KAFKA_LISTENER, f.kafkaId).execute().body();
      assertThat(listeners, notNullValue());
      assertThat(new HashSet<>(listeners), is(expected));
    });
  }

  /** No role at all on the parent -> no visibility into its listeners. */
  @Test
  public void noRoleSeesNoListeners() throws IOException {
    Fixture f = registerFixture();

    V1RbacRestApi client = newUser();
    // A fresh user never holds a role, so the empty result is asserted at once, with no wait for
    // propagation.
    List<ClusterInfo> listeners =
        client.getClusters(ClusterType.KAFKA_LISTENER, f.kafkaId).execute().body();
    assertThat(listeners, notNullValue());
    assertThat(listeners.isEmpty(), is(true));
  }

  /** A grant on the parent (a base scope) authorizes registering / deleting its listeners. */
  @Test
  public void clusterAdminOnParentCanRegisterAndDeleteListener() throws IOException {
    Fixture f = registerFixture();

    // ClusterAdmin on the PARENT kafka cluster (a base scope — never on a listener).
    String user = newUserName();
    RoleCrudUtil.assignClusterRole(superUser, new MdsScope(f.parent.getScope()), user, "ClusterAdmin");

    V1RbacRestApi client =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user);

    ClusterInfo internal = listener(f.kafkaId, "INTERNAL", Protocol.SASL_PLAINTEXT);
    // Role-cache propagation can lag the assignment, so retry until the POST is accepted. The
    // permission itself is checked by noRoleCannotRegisterListener, which expects 403.
    await().atMost(30, TimeUnit.SECONDS).untilAsserted(() -> assertThat(
        client.updateClusters(Collections.singletonList(internal)).execute().code(), is(204)));

    // ...and can delete it.
    assertThat(client.deleteClusterByName(internal.getClusterName()).execute().code(), is(204));
  }

  /** A user with no role on the parent cannot register a listener under it. */
  @Test
  public void noRoleCannotRegisterListener() throws IOException {
    Fixture f = registerFixture();

    ClusterInfo internal = listener(f.kafkaId, "INTERNAL", Protocol.SSL);
    // The user is authenticated but has no role on the parent, so the expected code is 403 rather
    // than 401.
    int code = newUser().updateClusters(Collections.singletonList(internal)).execute().code();
    assertThat(code, is(403));
  }

  /**
   * Role bindings may only be granted on a base kafka scope: a listener-typed
   * {@code clusterName} is rejected outright, with an error naming {@code kafka-listener}.
   */
  @Test
  public void roleBindingByListenerClusterNameIsRejected() throws IOException {
    Fixture f = registerFixture();

    Response<Void> response = superUser.addClusterRoleForPrincipal(
        "User:" + newUserName(), "ClusterAdmin", new MdsScope(f.external.getClusterName())).execute();
    // This is 400, not 403, even for the super user: the request is refused for its listener
    // target, not for lack of permission.
    assertThat(response.code(), is(400));
    assertThat(response.errorBody().string(), containsString("kafka-listener"));
  }

  /** The same applies when the listener is addressed by its full scope path. */
  @Test
  public void roleBindingOnExplicitListenerScopeIsRejected() throws IOException {
    Fixture f = registerFixture();

    Response<Void> response = superUser.addClusterRoleForPrincipal(
        "User:" + newUserName(), "ClusterAdmin", new MdsScope(f.external.getScope())).execute();
    // Only the status code is checked on this path; the error text is not.
    assertThat(response.code(), is(400));
  }

  /** A listener registered with an HTTP protocol is rejected. */
  @Test
  public void listenerWithHttpProtocolIsRejected() throws IOException {
    // A listener that does not speak Kafka has no place in a Kafka cluster registry.
    ClusterInfo bad = listener("lkc-l" + getUniqueInteger(), "EXTERNAL", Protocol.HTTPS);
    // HTTPS is one of the HTTP protocols; the Kafka protocols used elsewhere in this class are
    // accepted.
    Response<Void> response = superUser.updateClusters(Collections.singletonList(bad)).execute();
    assertThat(response.code(), is(400));
    assertThat(response.errorBody().string(), containsString("kafka-listener"));
  }

  /**
   * Deletion does not cascade: deleting the parent leaves its listeners defined, and a listener
   * can be registered without any parent.
   */
  @Test
  public void orphanListenerIsAcceptedAndParentDeleteDoesNotCascade() throws IOException {
    Fixture f = registerFixture();

    // Deleting the parent must succeed first, so the listing below shows what survives it.
    assertThat(superUser.deleteClusterByName(f.parent.getClusterName()).execute().code(), is(204));

    // The listeners are their own definitions: still here, now pointing at a deleted parent.
    Set<String> remaining = names(
        superUser.getClusters(ClusterType.KAFKA_LISTENER, f.kafkaId).execute().body());
    // Equality is safe here because the fixture's kafka id is unique.
    assertThat(remaining, is(names(f.external, f.publicListener)));

    // And they stay defined in their own right — no parent existence check either.
    register(superUser, listener("lkc-l" + getUniqueInteger(), "EXTERNAL", Protocol.SSL));
  }
}
