/*
 * Integration tests for how a role-based access REST service handles principals that hold the
 * ResourceOwner role on a Kafka cluster. A one-time setup starts an LDAP server with six users and
 * LDAP-authenticated clusters, and builds one REST client per user. It then has a UserAdmin grant
 * ResourceOwner over four resource patterns to the root owner. Tests use the clients to check what
 * that owner is authorized for, which grants it is refused, and which narrower or identical grants
 * it may pass on. All state is static and shared, so grants made by one test persist into later
 * ones.
 */
package io.confluent.rbacapi.test.integration.clearbox;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.KafkaConfigSetupHelper;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Response;

@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class ResourceOwnerTest {

  /**
   * Broker principal passed to the LDAP-only cluster configuration.
   */
  private static final String BROKER_USER = "kafka";
  private static RbacClusters rbacClusters;
  private static String clusterId;
  private static LdapServer ldapServer;
  /**
   * Keyed by username; filled once in setUp, and each client logs in with that username as its
   * password.
   */
  private static Map<String, RbacRestApi> retrofitClients = new HashMap<>();

  private static final String ROOT_USER_ADMIN = "root_user-admin";
  private static final String ROOT_RESOURCE_OWNER = "root_resource_owner";
  private static final String CHILD_RESOURCE_OWNER = "child_resource_owner";
  private static final String CLONE_DEVELOPER = "clone_developer";
  private static final String CLONE_RESOURCE_OWNER = "clone_resource_owner";
  private static final String CLONE_CLONE_RESOURCE_OWNER = "clone_of_clone_resource_owner";

  private static final ResourceType topicRT = new ResourceType("Topic");
  private static final ResourceType groupRT = new ResourceType("Group");
  private static final Operation readOp = new Operation("Read");

  /**
   * Assigned in setUp, since the cluster id is only known once the clusters are running.
   */
  private static Scope kafkaClusterScope;
  /**
   * Built in setUp because each action needs the cluster scope; its order fixes the indices
   * asserted on in the tests.
   */
  private static List<Action> ROOT_ACTIONS;
  /**
   * The root owner's grant: two topic prefixes, one literal topic and every group. The clone tests
   * reuse the same list so that clones get identical rights.
   */
  private static final List<ResourcePattern> ROOT_PATTERNS = Arrays.asList(
      (new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED)),
      (new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED)),
      (new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL)),
      (new ResourcePattern("Group", "*", PatternType.LITERAL))
  );


  @BeforeClass
  public static void setUp() throws Exception {
    // Starts with no users, so only the six names created below can authenticate.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    List<String> users = asList(
        ROOT_USER_ADMIN,
        ROOT_RESOURCE_OWNER,
        CHILD_RESOURCE_OWNER,
        CLONE_RESOURCE_OWNER,
        CLONE_DEVELOPER,
        CLONE_CLONE_RESOURCE_OWNER
    );

    ldapCrud.createUsers(users);

    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
    clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = Scope.kafkaClusterScope(clusterId);

    // Each action is checked against ROOT_PATTERNS. For example, "ramen-shoyu" matches the prefix
    // "ramen-" and "SushiConsumer" matches the group "*". "bentobox-salmon" matches no pattern,
    // and "gyoza-veggie" differs from the literal "gyoza-pork", so both are expected to be denied.
    ROOT_ACTIONS = asList(
        new Action(kafkaClusterScope, topicRT, "ramen-shoyu", readOp), //allowed
        new Action(kafkaClusterScope, topicRT, "sushi-nigiri-tuna", readOp), //allowed
        new Action(kafkaClusterScope, topicRT, "gyoza-pork", readOp), //allowed
        new Action(kafkaClusterScope, groupRT, "SushiConsumer", readOp), //allowed since granted *
        new Action(kafkaClusterScope, topicRT, "bentobox-salmon", readOp), //denied
        new Action(kafkaClusterScope, topicRT, "gyoza-veggie", readOp) //denied
    );

    // The password is the username, matching how the LDAP users are created.
    for (String user : users) {
      retrofitClients.put(user, RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, user, user));
    }

    // The cluster-wide UserAdmin grant comes first, because the next request is made with this
    // user's client and must return 204.
    rbacClusters.assignRole("User", ROOT_USER_ADMIN, "UserAdmin", clusterId, Collections.emptySet());

    final int responseCode = retrofitClients.get(ROOT_USER_ADMIN)
        .addRoleResourcesForPrincipal(
            "User:" + ROOT_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(Scope.kafkaClusterScope(clusterId), ROOT_PATTERNS)
        ).execute().code();
    // 204 is the success code for a grant, since no body is returned.
    assertEquals("Should have setup the ROOT_RESOURCE_OWNER", 204, responseCode);
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      // Runs in finally so that security settings are cleared and leftover threads are checked
      // even if cluster shutdown throws.
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }


  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {

    // Builds a separate client instead of using the map, to check basic auth end to end with a
    // plain role listing.
    RbacRestApi rbacRestApi = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, ROOT_USER_ADMIN, ROOT_USER_ADMIN);

    Response response = rbacRestApi.getRoles().execute();
    assertNotNull(response);
    assertEquals(200, response.code());

  }

  @Test
  public void sanityTest_ResourceOwnerAuthorization() throws Throwable {
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + ROOT_RESOURCE_OWNER, ROOT_ACTIONS);

    // The results come back in the same order as ROOT_ACTIONS, so each index lines up with the
    // allowed or denied note in setUp.
    final Response<List<AuthorizeResult>> response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .authorize(rootResourceOwnerAuthRequest)
        .execute();

    assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    assertEquals(6, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    assertEquals(AuthorizeResult.DENIED, results.get(4));
    assertEquals(AuthorizeResult.DENIED, results.get(5));
  }

  @Test
  public void resourceOwnerCannotGrantClusterScopeRole() throws Throwable {
    // A cluster-scope role given without resources is refused on the granter's rights, so the
    // expected code is 403.
    final Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleForPrincipal("User:Chuck", "Operator", kafkaClusterScope)
        .execute();

    assertFalse(response.isSuccessful());
    assertEquals(403, response.code());

    assertTrue(response.errorBody().string().contains("not permitted"));
  }

  @Test
  public void resourceOwnerCannotGrantClusterScopeRole_withResources() throws Throwable {
    // Adding resources to a cluster-scoped role fails request validation instead, so the expected
    // code is 400, not 403.
    final Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:Chuck", "Operator",
            new ResourcesRequest(
                Scope.kafkaClusterScope(clusterId),
                singletonList((new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL)))
            )
        )
        .execute();

    assertFalse(response.isSuccessful());
    assertEquals(400, response.code());

    assertTrue(response.errorBody().string().contains("Resources cannot be specified for role Operator with scope type Cluster"));
  }

  @DataProvider
  public static Object[][] overlyBroadResourcePatterns() {
    // Each row is a test name and a pattern that reaches beyond ROOT_PATTERNS. "*" covers every
    // topic, the prefix "sushi" also matches "sushiX", and the prefix "gyoza-pork" also matches
    // "gyoza-pork-2". The literal "gyoza-veggie" was never granted.
    return new Object[][]{
        {
            "Fail to go from prefix grant to *",
            new ResourcePattern("Topic", "*", PatternType.LITERAL)
        },
        {
            "Fail to prefix grant higher than allowed",
            new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)
        },
        {
            "Fail to turn literal grant into prefix",
            new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED)
        },
        {
            "Fail to grant similar literal ",
            new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL)
        }
    };
  }
  @Test
  @UseDataProvider("overlyBroadResourcePatterns")
  public void resourceOwnerCannotGrantOutsideItsGrants(String testName, ResourcePattern rp) throws Throwable {
    // The target principal is not an LDAP user; only the refusal code is checked.
    final Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:NoSoupForYou",
            "ResourceOwner",
            new ResourcesRequest(Scope.kafkaClusterScope(clusterId), Collections.singletonList(rp))
        ).execute();

    assertFalse(response.isSuccessful());
    assertEquals(403, response.code());
  }

  @DataProvider
  public static Object[][] narrowerResourcePatterns() {
    // Each pattern falls inside one root pattern. The literal "ramen-" is covered by the prefix
    // "ramen-", and "sushi-nigiri-" and "sushi-roll-salmon" both lie under "sushi-". The group
    // prefix "Sushi" lies under "*".
    return new Object[][]{
        {
            "Narrow from prefix to literal",
            new ResourcePattern("Topic", "ramen-", PatternType.LITERAL)
        },
        {
            "Narrow a prefix",
            new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED)
        },
        {
            "Narrow a prefix to literal ",
            new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL)
        },
        {
            "Narrow * to prefix",
            new ResourcePattern("Group", "Sushi", PatternType.PREFIXED)
        }
    };
  }

  @Test
  @UseDataProvider("narrowerResourcePatterns")
  public void resourceOwnerCanNarrowGrants(String testName, ResourcePattern rp) throws Throwable {
    final Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:" + CHILD_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(Scope.kafkaClusterScope(clusterId), Collections.singletonList(rp))
        ).execute();

    assertTrue(response.isSuccessful());
    assertEquals(204, response.code());

    // The action uses the pattern's name as a literal resource name, so a prefix grant such as
    // "sushi-nigiri-" is checked against a topic with exactly that name, which the prefix matches.
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest(
        "User:" + CHILD_RESOURCE_OWNER,
        Collections.singletonList(new Action(kafkaClusterScope, rp.resourceType(), rp.name(), readOp))
    );

    // The check about the child owner is sent through the root owner's client, not the child's.
    final Response<List<AuthorizeResult>> response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .authorize(rootResourceOwnerAuthRequest)
        .execute();
    assertEquals(200, response1.code());

    List<AuthorizeResult> results = response1.body();
    assertEquals(1, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
  }

  @DataProvider
  public static Object[][] cloneUsersAndRoles() {
    // Rows are granter, grantee and role. The third row's granter only holds ResourceOwner once
    // the first row has run in the same class run.
    return new Object[][]{
        {
            ROOT_RESOURCE_OWNER,
            CLONE_RESOURCE_OWNER,
            "ResourceOwner"
        },
        {
            ROOT_RESOURCE_OWNER,
            CLONE_DEVELOPER,
            "DeveloperRead"
        },
        {
            CLONE_RESOURCE_OWNER,
            CLONE_CLONE_RESOURCE_OWNER,
            "ResourceOwner"
        }

    };
  }
  @Test
  @UseDataProvider("cloneUsersAndRoles")
  public void resourceOwnerCanCloneItself(String grantingRO, String cloneUsername, String cloneRole) throws Throwable {
    // The granter passes on the full ROOT_PATTERNS list, so the grant is neither broader nor
    // narrower than the root owner's own.
    final int responseCode = retrofitClients.get(grantingRO)
        .addRoleResourcesForPrincipal(
            "User:" + cloneUsername,
            cloneRole,
            new ResourcesRequest(Scope.kafkaClusterScope(clusterId), ROOT_PATTERNS)
        ).execute().code();
    assertEquals("Should have setup " + cloneUsername, 204, responseCode);

    // The clone checks its own rights with its own client; the grant must make Read on the six
    // actions match the root owner's results.
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:" + cloneUsername, ROOT_ACTIONS);

    final Response<List<AuthorizeResult>> response = retrofitClients.get(cloneUsername)
        .authorize(rootResourceOwnerAuthRequest)
        .execute();

    assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    // The expected results are the same six as for the root owner, including for the DeveloperRead
    // clone, because every action here is a Read.
    assertEquals(6, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    assertEquals(AuthorizeResult.DENIED, results.get(4));
    assertEquals(AuthorizeResult.DENIED, results.get(5));
  }
}
