/*
 * Runs end-to-end checks that Kafka ACLs, created through the admin client on an LDAP-backed RBAC
 * cluster, are both enforced and listed correctly. The factory builds one instance per quorum
 * mode, and each instance owns its own LDAP server, clusters and MDS port. Before any test, setUp
 * starts LDAP, builds the clusters, creates two topics and grants two roles; tearDown releases
 * them after the class. Both tests act as the cluster admin. One creates ACLs and checks
 * produce/consume results per user, the other exercises create, describe and delete.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.test.TestUtils;
import org.junit.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

@Test(groups = "classParallelTests")
public class AclClientEndToEndTest implements ITest {
  /**
   * Broker principal name handed to the LDAP config builder together with the other user names.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * The only user that setUp creates in LDAP with a password; it is then granted the UserAdmin
   * role.
   */
  private static final String USER_ADMIN = "user-admin";
  private static final String USER_ADMIN_PASSWORD = "user-admin-password";

  /**
   * Granted ClusterAdmin in setUp; every admin client in the tests is built for this user.
   */
  private static final String CLUSTER_ADMIN = "clusterAdmin";
  private static final String DEVELOPER1 = "app1-developer";
  private static final String DEVELOPER2 = "app2-developer";
  private static final String RESOURCE_OWNER = "resourceOwner";

  /**
   * The APP2 names both start with "app2", so developer2's PREFIXED ACLs on "app2" cover them; the
   * APP1 names do not match that prefix.
   */
  private static final String APP1_TOPIC = "app1-topic";
  private static final String APP1_CONSUMER_GROUP =  "app1-consumer-group";
  private static final String APP2_TOPIC = "app2-topic";
  private static final String APP2_CONSUMER_GROUP =  "app2-consumer-group";

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;

  /**
   * Looked up once the clusters are running and handed back in tearDown.
   */
  private int actualMdsPort;

  /**
   * One of "zk", "kraft" or "kraft_combined"; passed to QuorumTestInfo and appended to the
   * reported test name.
   */
  private String quorum;

  /**
   * Set by updateDisplayName before each test method and read by getTestName; a ThreadLocal keeps
   * one name per thread.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * TestNG runs this constructor once per row of quorumTypes, giving three independent instances.
   */
  @Factory(dataProvider = "quorumTypes")
  public AclClientEndToEndTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorumTypes() {
    return new Object[][] { {"zk"}, {"kraft"}, {"kraft_combined"}};
  }

  @BeforeClass
  public void setUp() throws Throwable {
    // Starts with no users; the port is only known after start, so it is read back and used for
    // every LDAP client and config below.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(USER_ADMIN, USER_ADMIN_PASSWORD);
    List<String> otherUsers =
        Arrays.asList(DEVELOPER1, DEVELOPER2, RESOURCE_OWNER, CLUSTER_ADMIN);
    RbacClusters.Config config =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER, otherUsers).withManagedCluster(true);
    // The same provider value is written to all four configuration sets, so whichever node types
    // the quorum mode starts share it; these overrides must precede the RbacClusters constructor,
    // which builds from this config.
    config.overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT");
    config.overrideMetadataControllerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT");
    config.overrideBrokerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT");
    config.overrideBrokerControllerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT");
    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // The cluster id scopes the two role bindings below.
    String clusterId = rbacClusters.kafkaClusterId();

    // Both topics must exist before the tests, which produce to them and wait for access on them.
    rbacClusters.kafkaCluster.createTopic(APP1_TOPIC, 2, 1);
    rbacClusters.kafkaCluster.createTopic(APP2_TOPIC, 2, 1);

    // The empty set is passed as the last argument to both role assignments.
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin", clusterId, Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", clusterId, Collections.emptySet());
  }

  @AfterClass
  public void tearDown() {
    // Resources are released in reverse of creation: LDAP, then clusters, then the MDS port.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Expected outcomes: developer1 has literal READ/WRITE on app1-topic and app1-consumer-group, so
   * true; developer2 has no ACL on any app1 name, so false; developer2 matches the "app2" prefix,
   * so true; resourceOwner holds ALL on literal "*" topics and groups, so true for both topics.
   * The last call pairs APP2_TOPIC with APP1_CONSUMER_GROUP and still passes because of the group
   * wildcard.
   */
  @Test
  public void testProduceConsumeWithCentralizedAcl() throws Throwable {

    createAcls();

    rbacClusters.produceConsume(DEVELOPER1, APP1_TOPIC, APP1_CONSUMER_GROUP, true);
    rbacClusters.produceConsume(DEVELOPER2, APP1_TOPIC, APP1_CONSUMER_GROUP, false);
    rbacClusters.produceConsume(DEVELOPER2, APP2_TOPIC, APP2_CONSUMER_GROUP, true);
    rbacClusters.produceConsume(RESOURCE_OWNER, APP1_TOPIC, APP1_CONSUMER_GROUP, true);
    rbacClusters.produceConsume(RESOURCE_OWNER, APP2_TOPIC, APP1_CONSUMER_GROUP, true);
  }

  /**
   * Creates three batches of ALLOW bindings, one per principal, then blocks until each principal
   * has access. ACLs take effect asynchronously, so without the waits produceConsume could fail
   * early.
   */
  private void createAcls() throws Exception {
    KafkaPrincipal developer1 = new KafkaPrincipal("User", DEVELOPER1);
    KafkaPrincipal developer2 = new KafkaPrincipal("User", DEVELOPER2);
    KafkaPrincipal resourceOwner = new KafkaPrincipal("User", RESOURCE_OWNER);
    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    // Try-with-resources closes the admin client before the access waits run.
    try (AdminClient adminClient = clientBuilder.buildAdminClient()) {
      AclBinding topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, APP1_TOPIC, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, APP1_CONSUMER_GROUP, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding topicWritAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, APP1_TOPIC, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
      // all().get() blocks until every binding in the batch is created and throws
      // ExecutionException if any fails.
      adminClient.createAcls(Arrays.asList(topicAcl, groupAcl, topicWritAcl)).all().get();

      // PREFIXED "app2" matches every topic or group whose name starts with "app2", for example
      // app2-topic and app2-consumer-group.
      topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      topicWritAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
      adminClient.createAcls(Arrays.asList(topicAcl, groupAcl, topicWritAcl)).all().get();

      // LITERAL "*" is the wildcard resource name that matches every topic; paired with ALL it
      // allows every operation.
      topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
              new AccessControlEntry(resourceOwner.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
      groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
              new AccessControlEntry(resourceOwner.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
      adminClient.createAcls(Arrays.asList(topicAcl, groupAcl)).all().get();
    }
    // One probe topic per principal; resourceOwner is checked on app1-topic, which only its
    // wildcard ACL covers.
    rbacClusters.waitUntilAccessAllowed(DEVELOPER1, APP1_TOPIC);
    rbacClusters.waitUntilAccessAllowed(DEVELOPER2, APP2_TOPIC);
    rbacClusters.waitUntilAccessAllowed(RESOURCE_OWNER, APP1_TOPIC);
  }

  /**
   * Walks through create, describe and delete of ACLs for three principals, checking the exact
   * binding sets at each step. The test first clears every ACL, so its counts do not depend on
   * whether the other test ran first on this instance.
   */
  @Test
  public void testAdminClientAclAPI() throws Throwable {
    KafkaPrincipal developer1 = new KafkaPrincipal("User", DEVELOPER1);
    KafkaPrincipal developer2 = new KafkaPrincipal("User", DEVELOPER2);
    KafkaPrincipal developer3 = new KafkaPrincipal("User", RESOURCE_OWNER);
    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    try (AdminClient adminClient = clientBuilder.buildAdminClient()) {
      // Removes all existing bindings, such as those left by createAcls, and waits until describe
      // reports none before anything is added.
      adminClient.deleteAcls(Collections.singletonList(AclBindingFilter.ANY)).all().get();
      TestUtils.waitForCondition(
          () -> {
            try {
              return adminClient.describeAcls(AclBindingFilter.ANY).values().get().isEmpty();
            }
            catch (ExecutionException e) {
              // A failed describe counts as not yet ready, so waitForCondition retries until its
              // timeout.
              return false;
            }
          }, "acls are not updated");

      AclBinding dev1topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, APP1_TOPIC, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding dev1groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, APP1_CONSUMER_GROUP, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding dev1topicWritAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, APP1_TOPIC, PatternType.LITERAL),
              new AccessControlEntry(developer1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
      adminClient.createAcls(Arrays.asList(dev1topicAcl, dev1groupAcl, dev1topicWritAcl)).all().get();

      // Matches any resource, principal developer1, host "*", any operation and any permission, so
      // it returns exactly developer1's bindings.
      AclBindingFilter dev1Filter1 =
          new AclBindingFilter(
              ResourcePatternFilter.ANY,
              new AccessControlEntryFilter(
                  developer1.toString(), "*", AclOperation.ANY, AclPermissionType.ANY));
      // Sets are compared so that the order of describe results does not matter.
      Set<AclBinding> dev1expectedBindings = new HashSet<>();
      dev1expectedBindings.add(dev1topicAcl);
      dev1expectedBindings.add(dev1groupAcl);
      dev1expectedBindings.add(dev1topicWritAcl);
      // Waits until developer1's three bindings are visible before more are added, so each later
      // expected set starts from a known state.
      TestUtils.waitForCondition(
          () -> {
            try {
              return dev1expectedBindings.equals(
                  new HashSet<>(adminClient.describeAcls(dev1Filter1).values().get()));
            }
            catch (ExecutionException e) {
              return false;
            }
          }, "acls are not updated");

      AclBinding dev2topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding dev2groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
      AclBinding dev2topicWritAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
              new AccessControlEntry(developer2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
      adminClient.createAcls(Arrays.asList(dev2topicAcl, dev2groupAcl, dev2topicWritAcl)).all().get();

      AclBindingFilter dev2Filter1 =
          new AclBindingFilter(
              ResourcePatternFilter.ANY,
              new AccessControlEntryFilter(
                  developer2.toString(), "*", AclOperation.ANY, AclPermissionType.ANY));
      Set<AclBinding> dev2expectedBindings = new HashSet<>();
      dev2expectedBindings.add(dev2topicAcl);
      dev2expectedBindings.add(dev2groupAcl);
      dev2expectedBindings.add(dev2topicWritAcl);
      TestUtils.waitForCondition(
          () -> {
            try {
              return dev2expectedBindings.equals(
                  new HashSet<>(adminClient.describeAcls(dev2Filter1).values().get()));
            }
            catch (ExecutionException e) {
              return false;
            }
          }, "acls are not updated");

      // Named dev3, but the principal is RESOURCE_OWNER.
      AclBinding dev3topicAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
              new AccessControlEntry(developer3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
      AclBinding dev3groupAcl =
          new AclBinding(
              new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
              new AccessControlEntry(developer3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
      adminClient.createAcls(Arrays.asList(dev3topicAcl, dev3groupAcl)).all().get();

      AclBindingFilter dev3Filter1 =
          new AclBindingFilter(
              ResourcePatternFilter.ANY,
              new AccessControlEntryFilter(
                  developer3.toString(), "*", AclOperation.ANY, AclPermissionType.ANY));
      Set<AclBinding> dev3expectedBindings = new HashSet<>();
      dev3expectedBindings.add(dev3topicAcl);
      dev3expectedBindings.add(dev3groupAcl);
      TestUtils.waitForCondition(
          () -> {
            try {
              return dev3expectedBindings.equals(
                  new HashSet<>(adminClient.describeAcls(dev3Filter1).values().get()));
            }
            catch (ExecutionException e) {
              return false;
            }
          }, "acls are not updated");

      // By now every describe has matched, so the full listing must be exactly the 3 + 3 + 2 = 8
      // bindings created above.
      Collection<AclBinding> allAcls =
        adminClient.describeAcls(AclBindingFilter.ANY).values().get();
      Set<AclBinding> allExpectedAcls = new HashSet<>();
      allExpectedAcls.addAll(dev1expectedBindings);
      allExpectedAcls.addAll(dev2expectedBindings);
      allExpectedAcls.addAll(dev3expectedBindings);
      Assert.assertEquals(allExpectedAcls, new HashSet<>(allAcls));

      // deleteAcls returns the bindings it removed, so with dev1Filter1 this must be exactly
      // developer1's three.
      Collection<AclBinding> dev1DeletedAcls = adminClient
          .deleteAcls(Collections.singletonList(dev1Filter1)).all().get();
      Assert.assertEquals(dev1expectedBindings, new HashSet<>(dev1DeletedAcls));

      Collection<AclBinding> allExpectedAclsAfterdev1Delete = new HashSet<>();
      allExpectedAclsAfterdev1Delete.addAll(dev2expectedBindings);
      allExpectedAclsAfterdev1Delete.addAll(dev3expectedBindings);

      // Waits until only the 3 + 2 = 5 bindings of the other two principals remain.
      TestUtils.waitForCondition(() -> {
        try {
          return allExpectedAclsAfterdev1Delete.equals(
              new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get()));
        }
        catch (ExecutionException e) {
          return false;
        }
      }, "acls are not updated");

      // Deleting with the ANY filter returns those five remaining bindings, and the final wait
      // leaves this instance with no ACLs.
      Collection<AclBinding> deletedAcls = adminClient
          .deleteAcls(Collections.singletonList(AclBindingFilter.ANY)).all().get();
      allExpectedAcls = new HashSet<>();
      allExpectedAcls.addAll(dev2expectedBindings);
      allExpectedAcls.addAll(dev3expectedBindings);
      Assert.assertEquals(allExpectedAcls, new HashSet<>(deletedAcls));
      TestUtils.waitForCondition(() -> {
        try {
          return adminClient.describeAcls(AclBindingFilter.ANY).values().get().isEmpty();
        }
        catch (ExecutionException e) {
          return false;
        }
      }, "acls are not updated");
    }
  }

  /**
   * TestNG reads this through ITest to label results; it returns the name set for the current
   * thread.
   */
  @Override
  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    // Adds the quorum so that each instance's runs are told apart, for example
    // "testAdminClientAclAPI(kraft)".
    testName.set(method.getName() + "(" + quorum + ")");
  }
}
