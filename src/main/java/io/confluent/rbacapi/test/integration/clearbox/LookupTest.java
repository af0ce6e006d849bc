/*
 * Integration-tests the RBAC lookup endpoints against a live Kafka RBAC cluster backed by an
 * embedded LDAP server. setupClass starts LDAP and builds the cluster, then setupUsersAndGroups
 * creates users, groups and memberships and assigns overlapping role bindings; every test shares
 * the administrator client it returns. Data providers pair a role, topic or principal with the
 * exact principal names, or pattern count, the server must return. Other tests build clients as
 * different users to check that a user may read its own bindings, gets 403 for other users or
 * groups, and that the administrator may read a group's bindings.
 */
package io.confluent.rbacapi.test.integration.clearbox;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.KafkaConfigSetupHelper;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Call;
import retrofit2.Response;

/*
 * "Clear box" tests that check internal data structures and methods for lookups
 * where the REST API is just called to simply return and verify the response.
 */
@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class LookupTest {

  public static final String GROUP_TYPE = "Group";

  /**
   * administrator holds UserAdmin and ResourceOwner on every topic directly;
   * administrator_in_group gets ResourceOwner only through its membership in admins.
   */
  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String GROUP_ADMINS = "admins";
  public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";

  /**
   * Members of investing_devs get DeveloperRead on topics prefixed "investing-";
   * investing_developer belongs to this group alone.
   */
  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";

  /**
   * Members of payroll_devs get DeveloperRead on topics prefixed "payroll-"; payroll_developer
   * belongs to this group alone and is the user the blocked tests log in as.
   */
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";


  /**
   * investing_payroll_developer is in both developer groups with no binding of its own;
   * special_developer has four literal DeveloperRead topics and no group;
   * investing_special_developer has one literal topic plus investing_devs membership.
   */
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";
  public static final String USER_SPECIAL_DEVELOPER = "special_developer";
  public static final String USER_INVESTING_SPECIAL_DEVELOPER =
      "investing_special_developer";


  /**
   * Broker user name passed to the LDAP-only cluster configuration.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * Creates users and groups in the embedded LDAP server; static so the static setupUsersAndGroups
   * can use it.
   */
  private static final LdapCrud ldapCrud = new ExampleComLdapCrud();
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  private static Scope kafkaClusterScope;

  /**
   * Client logged in as the administrator, built by setupUsersAndGroups and used for every lookup
   * unless a test builds its own client.
   */
  private static RbacRestApi rbacRestApi;


  @BeforeClass
  public static void setupClass() throws Exception {
    // Start an LDAP server without users; they are created in setupUsersAndGroups
    ldapServer = LdapServer.defaultServerNoUsers().start();

    // The cluster must exist before the scope can be built, because the scope is keyed by the
    // cluster id it reports.
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
    String clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = Scope.kafkaClusterScope(clusterId);

    // Users and groups are written into the LDAP server started above, so this call must come
    // after it.
    rbacRestApi = setupUsersAndGroups(rbacClusters);
  }


  /**
   * Cluster shutdown sits in try/finally so security configs are cleared and the thread-leak check
   * still runs if shutdown throws; the null checks cover a setupClass that failed part way.
   */
  @AfterClass
  public static void teardownClass() {
    if (ldapServer != null) {
      ldapServer.stop();
    }
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * Formats a principal as type and name joined by a colon, e.g. "User:administrator", the form
   * the lookups return.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal("Group", groupName).toString();
  }

  /**
   * Builds the shared fixture in order: LDAP users, then groups and memberships, then role
   * bindings through the cluster's internal API, and returns a REST client logged in as the
   * administrator.
   */
  public static RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {

    // Set up users
    List<String> usernames = Arrays.asList(
        USER_ADMINISTRATOR,
        USER_ADMINISTRATOR_IN_GROUP,
        USER_INVESTING_DEVELOPER,
        USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER,
        USER_SPECIAL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER
    );
    ldapCrud.createUsers(usernames);

    // Set up groups and group membership
    List<String> groupNames = Arrays.asList(
        GROUP_ADMINS,
        GROUP_INVESTING_DEVS,
        GROUP_PAYROLL_DEVS
    );
    ldapCrud.createGroups(groupNames);
    // Only administrator_in_group joins admins, and investing_payroll_developer joins both
    // developer groups, so lookups for it must merge two group bindings.
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);
    ldapCrud.groupUsers(GROUP_INVESTING_DEVS, USER_INVESTING_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER);
    ldapCrud.groupUsers(GROUP_PAYROLL_DEVS, USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER);

    // Use internal API access, to bypass API restrictions, to ensure we can set up at least one
    // valid "admin", being the owner of a role in a scope.
    String clusterId = rbacClusters.kafkaClusterId();
    // UserAdmin is given no resource patterns, so it applies to the whole cluster scope; this is
    // why the UserAdmin lookup returns administrator alone.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin",
        clusterId, Collections.emptySet());
    // Once the role exists, MDS authorization controls access.
    RbacRestApi rbacRestApi =
        RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
            USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    // A literal "*" pattern covers every topic, which is how ResourceOwner on billing-paid finds
    // both administrator and admins.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "ResourceOwner",
        clusterId, Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));


    // Set up overlapping bindings, so that several principals match the same topic
    rbacClusters.assignRole("Group", GROUP_ADMINS, "ResourceOwner",
        clusterId, Collections.singleton(new ResourcePattern("Topic","*", PatternType.LITERAL)));

    // Prefixed patterns match topic names starting with the prefix, e.g. investing-gold and
    // investing- itself, but not investing.
    rbacClusters.assignRole("Group", GROUP_INVESTING_DEVS, "DeveloperRead",
        clusterId, Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
    rbacClusters.assignRole("Group", GROUP_PAYROLL_DEVS, "DeveloperRead",
        clusterId, Collections.singleton(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));

    // Literal topics overlapping both group prefixes, giving special_developer four patterns and
    // sharing investing-stocks with investing_devs.
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead",
        clusterId, Stream.of(
            new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL),
            new ResourcePattern("Topic", "payroll-texas", PatternType.LITERAL),
            new ResourcePattern("Topic", "investing-stocks", PatternType.LITERAL),
            new ResourcePattern("Topic", "investing-bonds", PatternType.LITERAL))
           .collect(Collectors.toSet()));

    // Shares billing-invoices with special_developer, so that topic's DeveloperRead lookup returns
    // two users.
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead",
        clusterId, Stream.of(
            new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL)
           ).collect(Collectors.toSet()));
    return rbacRestApi;
  }

  /*
   * Verify the HTTP status and lookup results.
   */
  private void verifyLookupReturnedPrincipalNames(
          Call<List<String>> request, Set<String> expected
      ) throws Exception {
    Response<List<String>> response = request.execute();
    Assert.assertEquals(200L, response.code());
    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    Assert.assertEquals(expected, resultSet);
  }

  /**
   * Rows of a role name and the principals holding that role anywhere in the cluster scope,
   * whatever the resource. DeveloperWrite is never assigned, so it checks an empty result;
   * DeveloperRead must merge two user and two group bindings into four principals.
   */
  @DataProvider
  public static Object[][] noResourceLookups() {
    return new Object[][] {{
        "UserAdmin", Utils.mkSet(
            userPrincipalName(USER_ADMINISTRATOR))
    }, {
        "DeveloperWrite", Utils.mkSet()
    }, {
        // includes both user and group bindings
        "DeveloperRead", Utils.mkSet(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_PAYROLL_DEVS),
            groupPrincipalName(GROUP_INVESTING_DEVS))
    }};
  }


  @Test
  @UseDataProvider("noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expected)
      throws Exception {
    verifyLookupReturnedPrincipalNames(
              rbacRestApi.getPrincipalsWithRole(roleName, kafkaClusterScope), expected);
  }

  /**
   * Rows of role, topic name and the principals whose bindings match that topic, by literal name
   * or by prefix.
   */
  @DataProvider
  public static Object[][] topicLookups() {
    return new Object[][] {{
        // find users that have a role on a single topic
        "DeveloperRead", "billing-invoices", Utils.mkSet(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            // explicitly granted read on this topic
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))

    }, {
        // find group matched by prefix
        "DeveloperRead", "investing-gold", Utils.mkSet(
            groupPrincipalName(GROUP_INVESTING_DEVS))
    }, {
        // find overlapping users and group bindings
        "DeveloperRead", "investing-stocks",Utils.mkSet(
            userPrincipalName(USER_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_INVESTING_DEVS))
    }, {
        // topic name equal to the prefix still matches
        "DeveloperRead", "investing-", Utils.mkSet(
            groupPrincipalName(GROUP_INVESTING_DEVS))
    }, {
        // topic name shorter than the prefix matches nothing
        "DeveloperRead", "investing", Utils.mkSet()
    }, {
        // resource owners through a user binding and a group binding
        "ResourceOwner", "billing-paid",Utils.mkSet(
            userPrincipalName(USER_ADMINISTRATOR),
            groupPrincipalName(GROUP_ADMINS))
    }, {
        // negative test, no one has this role on this topic.
        "DeveloperRead", "billing-paid", Utils.mkSet()
    }};
  }

  /**
   * Asks, as the administrator, which principals hold the role on the named Topic resource in the
   * cluster scope.
   */
  @Test
  @UseDataProvider("topicLookups")
  public void test_topicLookups(
      String roleName, String topicName, Set<String> expected) throws Exception {
    verifyLookupReturnedPrincipalNames(rbacRestApi.getPrincipalsWithRoleOnResource(
              roleName, "Topic", topicName, kafkaClusterScope
          ),
        expected);
  }


  /**
   * Rows of a user, the principals whose bindings apply to it, and the total pattern count.
   * investing_payroll_developer gets its two groups with one prefix each, so 2; special_developer
   * only its own four literals, so 4; investing_special_developer gets billing-invoices plus the
   * investing- prefix, so 2. A user with no own bindings is absent from the keys.
   */
  @DataProvider
  public static Object[][] resourcesForPrincipal() {
    return new Object[][] {{
        USER_INVESTING_PAYROLL_DEVELOPER,
            Utils.mkSet(
                groupPrincipalName(GROUP_PAYROLL_DEVS),
                groupPrincipalName(GROUP_INVESTING_DEVS)),
            2
    }, {
        USER_SPECIAL_DEVELOPER,
        Utils.mkSet(
            userPrincipalName(USER_SPECIAL_DEVELOPER)),
        4
    }, {
        USER_INVESTING_SPECIAL_DEVELOPER,
        Utils.mkSet(
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_INVESTING_DEVS)),
        2
    }};
  }


  /**
   * Checks the per-principal map from the resources lookup against the role-name and single-role
   * lookups for each returned principal, then checks the total pattern count.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForPrincipal(
      String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = rbacRestApi
        .getResourcesForPrincipal(userPrincipalName(principal), kafkaClusterScope)
        .execute();
    Assert.assertEquals(200L, response.code());

    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // The same set of principals with bindings should be returned
    Assert.assertEquals(principalsWithResources, results.keySet());

    // In addition, we can verify the lower-level per principal details:
    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = rbacRestApi
          .getRoleNamesForPrincipal(principalWithResources, kafkaClusterScope).execute().body();
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = rbacRestApi
            .getRoleResourcesForPrincipal(principalWithResources, roleName, kafkaClusterScope)
            .execute().body();
        // Lists are compared in order, so each role's patterns must come back in the same order as
        // from the single-role lookup.
        Assert.assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    // finally sanity check the size, but now checking a different rollup
    Assert.assertEquals(
        leaves.longValue(),
        results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum()
    );
  }


  /**
   * Same checks as test_getResourcesForPrincipal, but the resources lookup is sent by a client
   * logged in as the user itself, passing the user name for both credential arguments; the detail
   * lookups still use the administrator client.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForSelf(
      String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    RbacRestApi selfRbacRestApi =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, principal, principal);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response = selfRbacRestApi
        .getResourcesForPrincipal(userPrincipalName(principal), kafkaClusterScope)
        .execute();
    Assert.assertEquals(200L, response.code());

    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // The same set of principals with bindings should be returned
    Assert.assertEquals(principalsWithResources, results.keySet());

    // In addition, we can verify the lower-level per principal details
    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = rbacRestApi
          .getRoleNamesForPrincipal(principalWithResources, kafkaClusterScope)
          .execute().body();
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = rbacRestApi
            .getRoleResourcesForPrincipal(principalWithResources, roleName, kafkaClusterScope)
            .execute().body();
        Assert.assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    // finally sanity check the size, but now checking a different rollup
    Assert.assertEquals(
        leaves.longValue(),
        results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum())
            .sum()
    );
  }


  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(
      String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    // payroll_developer appears in none of the data rows, so each lookup targets another user and
    // must be refused with 403; the expected sets and counts go unused here.
    RbacRestApi blockedRbacRestApi =
        RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
            USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi
        .getResourcesForPrincipal(userPrincipalName(principal), kafkaClusterScope)
        .execute();
    Assert.assertEquals(403L, response.code());
  }

  /**
   * A non-admin user is refused a lookup of a group principal, even a group it belongs to.
   */
  @Test
  public void test_getResourcesForGroupBlocked() throws Exception {
    RbacRestApi blockedRbacRestApi =
        RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
            USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);

    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi
        .getResourcesForPrincipal(groupPrincipalName(GROUP_PAYROLL_DEVS), kafkaClusterScope)
        .execute();
    Assert.assertEquals(403L, response.code());
  }

  /*
   * Groups are allowed when issued by an admin.
   */
  @Test
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    // Logged in as the administrator, the lookup returns the group's single binding: DeveloperRead
    // on the payroll- prefix.
    RbacRestApi blockedRbacRestApi =
        RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
            USER_ADMINISTRATOR, USER_ADMINISTRATOR);

    String group = groupPrincipalName(GROUP_PAYROLL_DEVS);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi
        .getResourcesForPrincipal(group, kafkaClusterScope)
        .execute();
    Assert.assertEquals(200L, response.code());
    Assert.assertEquals(
        ImmutableMap.of(group, ImmutableMap.of("DeveloperRead",
            ImmutableList.of(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)))),
        response.body());
  }

}
