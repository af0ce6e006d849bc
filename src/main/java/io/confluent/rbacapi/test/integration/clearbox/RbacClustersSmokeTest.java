/*
 * Smoke-tests the RBAC REST API over HTTP against one set of clusters that all tests in the class
 * share. setUp builds the clusters once and maps two LDAP users to groups, and each test instance
 * gets its own Retrofit client. Most tests follow the same cycle: assert that a principal has no
 * roles, bind a role, check the effect through role lookup, authorization or visibility, then
 * unbind it and assert that nothing is left. Bindings persist on the shared clusters across tests,
 * so each test must remove what it adds.
 */
package io.confluent.rbacapi.test.integration.clearbox;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.rbacapi.utils.MdsJsonUtil;
import io.confluent.rbacapi.utils.TestStabilityUtil;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.slf4j.bridge.SLF4JBridgeHandler;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This is less of a clearbox test and more of a smoketest of the RBAC REST API.
 */
@Category({IntegrationTest.class})
@RunWith(DataProviderRunner.class)
public class RbacClustersSmokeTest {

  // The Kafka cluster id that most scopes below use; the same literal "testCluster" is also
  // written out inline in many calls.
  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";

  // LDAP group names that setUp assigns to Alice and Bob; the group-cascade and visibility tests
  // depend on Bob being in GROUP_2.
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  // Static, so one cluster setup serves every test method, and JUnit's per-method instances share
  // it.
  private static RbacClusters.Config rbacConfig;
  private static RbacClusters rbacClusters;

  // Instance field rebuilt by the constructor, which JUnit runs once per test method.
  private RbacRestApi rbacRestApi;

  static {
    // Resetting java.util.logging removes its default root handlers; without this, records would
    // be printed by JUL's own console handler and also forwarded by the SLF4J bridge installed
    // next.
    LogManager.getLogManager().reset();
    //To forward anything sent to JUL to slf4j
    SLF4JBridgeHandler.install();
  }

  // Runs once before any test; tests assume that these users, groups and overrides are in place.
  @BeforeClass
  public static void setUp() throws Throwable {
    // The broker user gets no groups. The overrides make ANONYMOUS a super user and turn off token
    // auth, so the unauthenticated Retrofit client can call the metadata server on the plain HTTP
    // listener bound to all interfaces on port 8090.
    rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList())
        .withLdapGroups()
        .overrideMetadataBrokerConfig("super.users","User:ANONYMOUS;User:kafka") // allow anonymous for HTTP listener
        .overrideMetadataBrokerConfig("confluent.metadata.server.token.auth.enable","false") // allow anonymous for HTTP listener
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://0.0.0.0:8090");
    // The group mappings are written only after the clusters object exists;
    // sanityTestLdapGroupSetup reads them back through the REST API.
    rbacClusters = new RbacClusters(rbacConfig);
    // Add users and groups to LDAP
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);
  }

  // Each test gets its own client, built against MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;
  // it holds no state shared between tests.
  public RbacClustersSmokeTest() {
    this.rbacRestApi = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
  }

  // The null check covers a setUp that failed before the clusters were created. The finally block
  // still clears security configs and checks thread cleanup when shutdown throws.
  @AfterClass
  public static void tearDown() throws Exception {
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  // Confirms the LDAP mappings from setUp through the REST API: each user resolves to exactly one
  // group, the one assigned in setUp.
  @Test
  public void sanityTestLdapGroupSetup() throws IOException {
    Call<List<String>> usersGroupsCall = rbacRestApi.groupsForUserPrincipal("User:Alice");
    List<String> usersGroups = usersGroupsCall.execute().body();
    Assert.assertNotNull(usersGroups);
    Assert.assertEquals(1, usersGroups.size());
    Assert.assertTrue(usersGroups.contains(GROUP_1));

    usersGroupsCall = rbacRestApi.groupsForUserPrincipal("User:Bob");
    usersGroups = usersGroupsCall.execute().body();
    Assert.assertNotNull(usersGroups);
    Assert.assertEquals(1, usersGroups.size());
    Assert.assertTrue(usersGroups.contains(GROUP_2));
  }

  // Only checks that a cluster id comes back and is longer than 10 characters; its exact form is
  // not asserted.
  @Test
  public void getClusterIdTest() throws Throwable {
    Call<String> clusterIdCall = rbacRestApi.getMetadataClusterId();
    String clusterId  = clusterIdCall.execute().body();
    Assert.assertNotNull(clusterId);
    Assert.assertTrue(clusterId.length() > 10);
  }

  // Requires status 200 and more than three predefined role names.
  @Test
  public void roleNamesSmokeTest() throws Throwable {
    Call<List<String>> roleNamesCall = rbacRestApi.getRoleNames();
    Response<List<String>> roleNamesResponse  = roleNamesCall.execute();
    Assert.assertEquals(200, roleNamesResponse.code());

    List<String> roleNames = roleNamesResponse.body();
    Assert.assertNotNull(roleNames);
    Assert.assertTrue(roleNames.size() > 3);
  }

  // Fetches a single role by name and checks that the returned Role carries the same name.
  @Test
  public void getRoleSmokeTest() throws Throwable {
    Call<Role> roleCall = rbacRestApi.getRole("DeveloperRead");
    Response<Role> roleResponse  = roleCall.execute();
    Assert.assertEquals(200, roleResponse.code());

    Role actualRole = roleResponse.body();
    Assert.assertNotNull(actualRole);
    Assert.assertEquals("DeveloperRead", actualRole.name());
  }

  // The body type is left as a wildcard; only status 200 is checked, not the content.
  @Test
  public void rolesSmokeTest() throws Throwable {
    Call<?> rolesCall = rbacRestApi.getRoles();
    Response<?> rolesResponse  = rolesCall.execute();
    Assert.assertNotNull(rolesResponse);
    Assert.assertEquals(200, rolesResponse.code());

  }

  // Full add/remove cycle for one cluster-scoped role: empty before, exactly ["Operator"] after
  // adding, empty again after removal.
  @Test
  public void addRemoveRoleForUserTest() throws Throwable {
    // The first check below only passes if this suffixed name has no bindings yet on the shared
    // clusters.
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope("testCluster"));
    // Add and remove calls return 204 with no body, so only the status code is read.
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Now make sure the role (or permission?) is imputed
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, "testCluster");
    Assert.assertNotNull(userRoles);
    // Exactly one role: the fresh principal holds nothing but the Operator binding just added.
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope("testCluster"));
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
  }

  /**
   * This tests that a principal name containing special chars can still add/remove roles. A name
   * may e.g. contain a slash. PathParam encodes each resource name separately but that still
   * allows for "Customer:Example:Inc/PreProd" to translate to either org:Example:Inc%2FPreProd
   * or org:Example:Inc/PreProd (once parsed by the server).
   *
   * The request should be executed exactly as typed, so we should preserve the URL-encoded
   * form: org:Example:Inc%2FPreProd.
   *
   * So we test that we can handle principals with all sorts of crap in them.
   */
  @Test
  public void addRemoveRoleForUserWithCrappyNameTest() throws Throwable {
    // In Java source the literal yields TestUser_\_..+/ followed by the suffix, so the principal
    // holds a backslash, dots, a plus and a slash. For example, User:TestUser_\_..+/42 must
    // survive path encoding in the add, lookup and remove calls, or lookup returns roles for
    // another name.
    String testUser = "TestUser_\\_..+/" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope("testCluster"));
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Now make sure the role (or permission?) is imputed
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, "testCluster");
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", Scope.kafkaClusterScope("testCluster"));
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
  }

  // Binding ClusterAdmin to Group:testGroup2 must also show up in role lookup for User:Bob,
  // because setUp placed Bob in that group. Both principals start and end with no roles, so the
  // other test that binds this group relies on this one cleaning up.
  @Test
  public void verifyGroupRolesCascaseToUser() throws Throwable {
    String testGroupPrincipal = "Group:" + GROUP_2;
    String testUserPrincipal = "User:" + "Bob";

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testUserPrincipal, "testCluster");
    verifyPrincipalHasNoRoles(testGroupPrincipal, "testCluster");

    // Add a role for the principal
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", Scope.kafkaClusterScope("testCluster"));
    int responseCode = addRoleCall.execute().code();
    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    List<String> groupRoles = lookupRolesForPrincipal(testGroupPrincipal, "testCluster");
    Assert.assertNotNull(groupRoles);
    Assert.assertEquals(1, groupRoles.size());
    Assert.assertTrue(groupRoles.contains("ClusterAdmin"));

    // Bob has no direct binding, so this single role can only come from his group.
    List<String> userRoles = lookupRolesForPrincipal(testUserPrincipal, "testCluster");
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", Scope.kafkaClusterScope("testCluster"));
    // Removing the group binding must clear Bob's roles as well; both checks follow.
    int rmResponseCode = rmRoleCall.execute().code();
    Assert.assertEquals(204, rmResponseCode);
    verifyPrincipalHasNoRoles(testGroupPrincipal, "testCluster");
    verifyPrincipalHasNoRoles(testUserPrincipal, "testCluster");
  }


  // Checks that a group-level ClusterAdmin binding makes testCluster visible to a member user
  // while an unbound cluster id stays hidden.
  @Test
  public void verifyGroupLevelClusterVisibility() throws Throwable {
    String testGroupPrincipal = "Group:" + GROUP_2;
    String testUserPrincipal = "User:" + "Bob";
    Scope kafkaScope = Scope.kafkaClusterScope("testCluster");

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testUserPrincipal, "testCluster");
    verifyPrincipalHasNoRoles(testGroupPrincipal, "testCluster");

    // Add a role for the principal
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope);
    int responseCode = addRoleCall.execute().code();
    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Test Visibility API
    Call<List<VisibilityResponse>> visibilityCall = rbacRestApi
        .getVisibilityForPrincipal(testUserPrincipal, Arrays.asList(new VisibilityRequest("testCluster", Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
            new VisibilityRequest("OtherCluster", Collections.emptyList(), Collections.emptyList(), Collections.emptyList())));

    // The responses are read by position, so the test requires them in the same order as the two
    // requests; the sub-cluster lists are sent empty, so only the Kafka cluster entries are
    // checked.
    List<VisibilityResponse> visibilityResponses = visibilityCall.execute().body();
    VisibilityResponse visibilityResponse1 = visibilityResponses.get(0);
    Assert.assertEquals("Cluster Id should match", "testCluster", visibilityResponse1.kafkaCluster.id);
    Assert.assertTrue(visibilityResponse1.kafkaCluster.visible);
    // OtherCluster has no binding for Bob or his group, so it must be reported as not visible.
    VisibilityResponse visibilityResponse2 = visibilityResponses.get(1);
    Assert.assertEquals("Cluster Id should match", "OtherCluster", visibilityResponse2.kafkaCluster.id);
    Assert.assertFalse(visibilityResponse2.kafkaCluster.visible);

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope);
    int rmResponseCode = rmRoleCall.execute().code();
    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);
    verifyPrincipalHasNoRoles(testGroupPrincipal, "testCluster");
    verifyPrincipalHasNoRoles(testUserPrincipal, "testCluster");
  }

  // Each row is {visible sub-cluster id, scope with testCluster plus that one sub-cluster,
  // resource type used for a resource binding}; DataProviderRunner passes the three values as
  // method arguments, once per row.
  @DataProvider
  public static Object[][] clusterVisiblityData() {
    // The sub-cluster ids c1, s1 and k1 are the same ones listed in the visibility requests of the
    // two tests that use these rows.
    return new Object [][] {
        { "c1"
            , ScopeBuilder.withKafka("testCluster").withConnect("c1").build()
            , "Connector"
        },
        { "s1"
            , ScopeBuilder.withKafka("testCluster").withSR("s1").build()
            , "Subject"
        },
        { "k1"
            , ScopeBuilder.withKafka("testCluster").withKSQL("k1").build()
            , "KsqlCluster"
        },
    };
  }

  // Binds DeveloperRead on one literal resource inside a sub-cluster scope and checks visibility.
  // For the row ("s1", testCluster+schema-registry-cluster s1, "Subject"), s1 must be visible, c1
  // and k1 hidden, and testCluster itself hidden.
  @Test
  @UseDataProvider("clusterVisiblityData")
  public void verifySubCluster_ResourceRoles(String validId, Scope scope, String resourceType)
    throws Throwable {

    // The fresh name must have no bindings either at the Kafka cluster scope or at the sub-cluster
    // scope.
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String role = "DeveloperRead";
    // The resource name "Sushi" is arbitrary; visibility is expected from any binding inside the
    // sub-cluster scope.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(resourceType, "Sushi", PatternType.LITERAL));

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
    verifyPrincipalHasNoRoles(testPrincipal, scope);

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperRead",
        new ResourcesRequest(scope, resources)
    );
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Test Visibility API
    Call<List<VisibilityResponse>> visibilityCall = rbacRestApi
        .getVisibilityForPrincipal(testPrincipal, Collections.singletonList(new VisibilityRequest("testCluster", Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1"))));

    List<VisibilityResponse> visibilityResponses = visibilityCall.execute().body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // The binding lives only in the sub-cluster scope, so the parent Kafka cluster itself must not
    // become visible.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
        Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()),
        visibilityResponse.ksqlClusters.stream()
    ).collect(Collectors.toList());

    // The three sub-cluster lists are merged so one loop can check every entry; this works because
    // the ids c1, s1 and k1 differ across types, so exactly the one matching validId must be
    // visible.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if(StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "DeveloperRead", scope);
    // The binding is removed through the role-removal call with the same scope; the lookup after
    // it must come back empty.
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, scope);
    verifyPrincipalHasNoRoles(testPrincipal, scope);
  }

  // Same visibility checks as the resource-role test, but ClusterAdmin is bound to the whole
  // sub-cluster scope with no resources, and the resourceType column is not used here.
  @Test
  @UseDataProvider("clusterVisiblityData")
  public void verifySubCluster_ClusterRoles(String validId, Scope scope, String resourceType) throws Throwable {

    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String clusterRole = "ClusterAdmin";

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
    // Both the Kafka scope and the sub-cluster scope must start empty for this new principal.
    verifyPrincipalHasNoRoles(testPrincipal, scope);

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testPrincipal, "ClusterAdmin", scope);
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Test Visibility API
    Call<List<VisibilityResponse>> visibilityCall = rbacRestApi
        .getVisibilityForPrincipal(testPrincipal, Collections.singletonList(new VisibilityRequest("testCluster", Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1"))));

    List<VisibilityResponse> visibilityResponses = visibilityCall.execute().body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // A role bound in a sub-cluster scope must still leave the parent Kafka cluster hidden.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
        Stream.concat(
            visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()),
        visibilityResponse.ksqlClusters.stream()
    ).collect(Collectors.toList());


    // Exactly the sub-cluster named by validId is visible; the other two ids in the request are
    // not.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if(StringUtils.equals(validId, cv.id)) {
        Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
      } else {
        Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
      }
    }

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", scope);
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, scope);
    verifyPrincipalHasNoRoles(testPrincipal, scope);
  }
  // Checks that a resource-level DeveloperRead binding grants Read on exactly the bound topic,
  // that removing the resources alone withdraws the access, and that the role binding is then
  // removed separately.
  @Test
  public void addRemoveRoleResourcesForUserTest() throws Throwable {
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicRT = new ResourceType("Topic");
    String testTopicName = "TopicA";
    String testRole = "DeveloperRead";

    // The same authorize request is reused for the denied, allowed and denied-again checks, so
    // every result can be compared against the same single action.
    AuthorizeRequest topicReadAuthorizeRequest =
        new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope("testCluster"),
                topicRT,
                "TopicA",
                new Operation("Read")
            )
        ));

    // A LITERAL pattern on TopicA; the resource lookup later must return a pattern equal to this
    // one.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(topicRT, "TopicA", PatternType.LITERAL));

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");


    // Verify that topic read access is denied
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest, AuthorizeResult.DENIED);

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "DeveloperRead",
        new ResourcesRequest(Scope.kafkaClusterScope("testCluster"), resources)
    );
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Now make sure the role (or permission?) is imputed
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, "testCluster");
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("DeveloperRead"));

    // Verify that topic read access is allowed now
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest, AuthorizeResult.ALLOWED);



    // Look up the role bindings
    Call<List<ResourcePattern>> lookupRoleResources = rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, "DeveloperRead", Scope.kafkaClusterScope("testCluster"));
    // Reads back the resources bound under the role at that scope and compares them with equals
    // against the pattern that was sent.
    List<ResourcePattern> lookedUpResources = lookupRoleResources.execute().body();
    Assert.assertNotNull(lookedUpResources);
    Assert.assertEquals(1, lookedUpResources.size());
    Assert.assertEquals(resources.get(0), lookedUpResources.get(0));

    // Remove the role resources
    Call<Void> removeRoleResourcesCall = rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, "DeveloperRead",
            new ResourcesRequest(Scope.kafkaClusterScope("testCluster"), resources)
    );
    // Removing only the resources must already turn the next authorize result back to DENIED,
    // before the role binding itself is removed.
    int resourcesResponseCode = removeRoleResourcesCall.execute().code();
    Assert.assertEquals(204, resourcesResponseCode);

    verifySingletonAuthorizeCall(topicReadAuthorizeRequest, AuthorizeResult.DENIED);

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "DeveloperRead", Scope.kafkaClusterScope("testCluster"));
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
    // The final authorize check shows that no leftover binding still grants Read.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest, AuthorizeResult.DENIED);

  }


  // A ClusterAdmin binding at Kafka cluster scope with no resources must allow Create on a topic
  // that no pattern names, and the access must end when the binding is removed.
  @Test
  public void clusterScopeRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";

    // The topic name is not bound anywhere, so ALLOWED can only come from the cluster-wide role.
    AuthorizeRequest topicCreateAuthorizeRequest =
        new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope("testCluster"),
                topicType,
                "clusterRoleCreatedTopic",
                new Operation("Create")
            )
        ));


    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");

    // Verify that topic create access is denied
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testPrincipal, clusterAdminRole, Scope.kafkaClusterScope("testCluster"));
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Now make sure the role (or permission?) is imputed
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, "testCluster");
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Verify that topic create access is allowed now
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", Scope.kafkaClusterScope("testCluster"));
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");
    // After unbinding, Create must be denied again.
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }


  // Binds ClusterAdmin to a connect scope (KafkaA plus connect cluster ConnA) and checks that the
  // access stays inside that scope.
  @Test
  public void connectClusterRoleTest() throws Throwable {
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType connectorResourceType = new ResourceType("Connector");
    String connectorName = "MySQL Connector";
    String clusterAdminRole = "ClusterAdmin";

    // Built through ScopeBuilder so that the scope holds the Kafka cluster and exactly one connect
    // sub-cluster.
    Scope connectorScope
        = ScopeBuilder.withKafka("KafkaA").withConnect("ConnA").build();

    AuthorizeRequest connectCreateAuthorizeRequest =
        new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(
                connectorScope,
                connectorResourceType,
                "MySQL Connector",
                new Operation("Create")
            )
        ));


    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");

    // Verify that connector create access is denied
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope);
    int responseCode = addRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, responseCode);

    // Now make sure the role (or permission?) is imputed
    List<String> userRoles = lookupRolesForPrincipal(testPrincipal, connectorScope);
    // The lookup uses the connect scope; a lookup at KafkaA's cluster scope is not what this
    // asserts.
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains(clusterAdminRole));

    // Verify that connector create access is allowed now
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // Double-check role does not bleed outside of scope
    Scope kafkaScope = Scope.kafkaClusterScope("KafkaA");
    // Same principal and operation type, but at the parent Kafka cluster scope and on a Topic, so
    // a binding on the connect scope must not grant it.
    AuthorizeRequest topicCreateAuthorizeRequest =
        new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(
                kafkaScope,
                new ResourceType("Topic"),
                "TestTopic",
                new Operation("Create")
            )
        ));
    // DENIED here shows that the connect-scoped role does not reach the enclosing Kafka cluster.
    verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);


    // Remove the role
    Call<Void> rmRoleCall = rbacRestApi.removeRoleForPrincipal(testPrincipal, "ClusterAdmin", connectorScope);
    int rmResponseCode = rmRoleCall.execute().code();

    // HTTP 204 = "No Content"
    Assert.assertEquals(204, rmResponseCode);

    // Now make sure the role (or permission?) is not imputed
    verifyPrincipalHasNoRoles(testPrincipal, connectorScope);
    verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  // Sends resources with ClusterAdmin, which the server must reject with 400 and error code 40002;
  // since no binding is created, no cleanup follows.
  @Test
  public void clusterScopeRoleDoesNotTakeResources() throws Throwable {
    String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    // The pattern is well formed; the rejection is caused by the role, not by the resource.
    List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(topicType, "clusterRoleCreatedTopic", PatternType.LITERAL));

    // First verify that no roles (or is it permissions?) are imputed
    verifyPrincipalHasNoRoles(testPrincipal, "testCluster");

    // Add a role
    Call<Void> addRoleCall = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, "ClusterAdmin",
            new ResourcesRequest(Scope.kafkaClusterScope("testCluster"), resources)
    );
    // The full Response is kept instead of only the code, because the error body is parsed when
    // the call fails.
    Response<Void> response = addRoleCall.execute();

    // Make sure it failed
    if (response.isSuccessful()) {
      // A successful response means the server accepted resources for a cluster-scoped role, which
      // this test rules out.
      Assert.fail("Should not have gotten a happy response.");
    } else {
      // We got a sad response. Make sure it's the one we expected
      Assert.assertEquals(400, response.code());
      // errorBody().string() reads the body stream and can only be read once, so it is kept in a
      // local before parsing.
      String json = response.errorBody().string();
      ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(json, new TypeReference<ErrorResponse>() {
      });
      // Both the numeric error code and part of the message are checked, so a different 400 error
      // fails the test.
      Assert.assertEquals(40002, errorResponse.errorCode.intValue());
      Assert.assertTrue(errorResponse.message.contains("Resources cannot be specified"));
    }
  }


  // Convenience overload that wraps a Kafka cluster id in a Kafka cluster scope.
  private List<String> lookupRolesForPrincipal(String principalStr, String kafakClusterId) throws IOException {
    return lookupRolesForPrincipal(principalStr, Scope.kafkaClusterScope(kafakClusterId));
  }

  // Returns only the body; Retrofit gives null for a non-2xx response, so callers that assert
  // non-null also catch error statuses.
  private List<String> lookupRolesForPrincipal(String principalStr, Scope scope) throws IOException {
    Call<List<String>> userRolesCall = rbacRestApi.getRoleNamesForPrincipal(principalStr, scope);
    Response<List<String>> response = userRolesCall.execute();
    return response.body();
  }

  // Convenience overload for a bare Kafka cluster id.
  private void verifyPrincipalHasNoRoles(String principalStr, String kafakClusterId) throws IOException {
    verifyPrincipalHasNoRoles(principalStr, Scope.kafkaClusterScope(kafakClusterId));
  }

  // Fails on a null body (error response) and on any role present, so a binding left over from an
  // earlier test in the shared clusters shows up here.
  private void verifyPrincipalHasNoRoles(String principalStr, Scope scope) throws IOException {
    List<String> userRoles = lookupRolesForPrincipal(principalStr, scope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }

  // Sends an authorize request holding one action and requires status 200 and a single result
  // equal to expectedResult; the result list is checked by size and by position.
  private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) throws IOException {

    Call<List<AuthorizeResult>> call = rbacRestApi.authorize(authorizeRequest);
    Response<List<AuthorizeResult>> response = call.execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    // One result per action, so a request with one action must yield exactly one result.
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }

  // Builds a Scope from a Kafka cluster id plus at most one sub-cluster; the data provider and
  // connectClusterRoleTest use it.
  public static class ScopeBuilder {
    final String kafkaClusterId;
    public static ScopeBuilder withKafka(String kafkaClusterId) {
      return new ScopeBuilder(kafkaClusterId);
    }
    /**
     * Keyed by sub-cluster type name, so calling the same with-method twice replaces the id
     * instead of adding a second entry.
     */
    final Map<String, String> subClusters = new HashMap<>();

    private ScopeBuilder(String kafkaClusterId) {
        this.kafkaClusterId = kafkaClusterId;
    }
    /**
     * The key strings are the cluster type names handed to Scope.Builder.withCluster in build.
     */
    public ScopeBuilder withConnect(String connectClusterId) {
      subClusters.put("connect-cluster", connectClusterId);
      return this;
    }
    public ScopeBuilder withSR(String schemaRegistryClusterId) {
      subClusters.put("schema-registry-cluster", schemaRegistryClusterId);
      return this;
    }
    public ScopeBuilder withKSQL(String ksqlClusterId) {
      subClusters.put("ksql-cluster", ksqlClusterId);
      return this;
    }
    /**
     * With no sub-cluster, the scope holds only the Kafka cluster. For
     * withKafka("testCluster").withSR("s1"), the result is testCluster plus
     * schema-registry-cluster s1.
     */
    public Scope build() {
      final Scope.Builder b = new Scope.Builder().withKafkaCluster(kafkaClusterId);
      // This early return covers the Kafka-only case, so the iterator below always has an entry.
      if (subClusters.size() == 0 ) return b.build();

      // Mixing two sub-cluster types, such as withConnect followed by withSR, leaves two entries
      // and fails this assertion.
      Assert.assertTrue("Should only be one subcluster defined", subClusters.size() <= 1);

      // With exactly one entry left, the iterator's first element is the only sub-cluster.
      final Map.Entry<String, String> e = subClusters.entrySet().iterator().next();
      b.withCluster(e.getKey(), e.getValue());

      return b.build();
    }
  }

}
