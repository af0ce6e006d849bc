/*
 * Runs, once per quorum type (zk, kraft, kraft_combined), an integration check that ACLs on a
 * managed Kafka cluster are migrated to the metadata server (MDS) and then kept in step with it.
 * setUp starts LDAP, builds RBAC clusters with migration switched on and seeded ACLs, grants
 * ClusterAdmin, and builds an MDS REST ACL client plus one admin client per cluster. The single
 * test first waits for the Kafka-only binding to reach MDS. It then creates and deletes bindings
 * through each admin client, polling both that cluster and MDS until they hold the expected set.
 * Only the zk quorum also writes ACLs straight into ZooKeeper. tearDown closes the clients before
 * stopping LDAP and the clusters.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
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
public class AclMigrationClientTest implements ITest {

  /**
   * LDAP user created in setUp and given ClusterAdmin on both clusters; both admin clients
   * authenticate as this user.
   */
  private static final String CLUSTER_ADMIN = "clusterAdmin";

  /**
   * LDAP user the brokers are configured with, created alongside CLUSTER_ADMIN.
   */
  private static final String BROKER_USER = "kafka";

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Cluster scopes used to query MDS for the bindings of the metadata cluster and of the managed
   * Kafka cluster respectively.
   */
  private Scope kafkaScope, mdsServerScope;

  /**
   * One map per factory instance, holding the bootstrap URL of its own MDS port for its client.
   */
  private Map<String, Object> restUtilsConfig = new HashMap<>();

  /**
   * REST client that reads bindings from MDS; configured in setUp from restUtilsConfig and used by
   * bindingsFromMds.
   */
  private MdsAclClient mdsAclClient;
  private AdminClient mdsAdminClient;
  private AdminClient kafkaAdminClient;

  /**
   * One of the values from quorumTypes, fixed per instance; it selects the cluster layout and
   * whether the ZooKeeper step runs.
   */
  private String quorum;
  /**
   * Display name set by updateDisplayName before each test method and read back by getTestName on
   * the same thread.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();


  /**
   * TestNG builds one instance per row of quorumTypes, so each instance starts and tears down its
   * own LDAP server and clusters.
   */
  @Factory(dataProvider = "quorumTypes")
  public AclMigrationClientTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorumTypes() {
    return new Object[][]{{"zk"}, {"kraft"}, {"kraft_combined"}};
  }

  @BeforeClass
  public void setUp() throws Throwable {

    // Port handed to the cluster config; the port MDS actually binds is looked up after startup
    // into actualMdsPort, and only that one is used by clients and released in tearDown.
    int mdsTestPort = Integer.parseInt(MdsTestUtil.acquirePort(8090));

    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(
            BROKER_USER,
            CLUSTER_ADMIN
    );

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER,
            Collections.singletonList(CLUSTER_ADMIN));
    // Both clusters are seeded with the common bindings. ANONYMOUS is a super user and MDS
    // authentication is NONE, which matches the MdsAclClient below receiving only a bootstrap URL
    // and no credentials. The migration batch size of 3 is smaller than the five bindings created
    // in each step of verifyAclMigration.
    rbacConfig.withMetadataBrokerAcls(prepareCommonAclBindings())
            .withBrokerAcls(prepareCommonAclBindings())
            .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
            .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "NONE")
            .overrideMetadataBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
            .overrideBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
            .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3");
    KafkaConfigTool.turnOffAuditLogs(rbacConfig);
    // these are the acls to be migrated from kafka cluster
    rbacConfig.withBrokerAcls(prepareAclBindingsForKafkaClusterOnly());

    rbacClusters = new RbacClusters(
            rbacConfig.withManagedCluster(true),
            new QuorumTestInfo(quorum)
    );

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    mdsServerScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());

    // ClusterAdmin on both cluster ids lets the admin clients built as CLUSTER_ADMIN describe,
    // create and delete ACLs on either cluster.
    rbacClusters.assignRole("User", "clusterAdmin", "ClusterAdmin", rbacClusters.metadataClusterId(), Collections.emptySet());
    rbacClusters.assignRole("User", "clusterAdmin", "ClusterAdmin", rbacClusters.kafkaClusterId(), Collections.emptySet());

    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    mdsAclClient = new MdsAclClient();
    mdsAclClient.configure(restUtilsConfig);

    KafkaTestUtils.ClientBuilder mdsClientBuilder = rbacClusters.mdsClientBuilder(CLUSTER_ADMIN);
    mdsAdminClient = mdsClientBuilder.buildAdminClient();

    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    kafkaAdminClient = clientBuilder.buildAdminClient();
  }

  @AfterClass
  public void tearDown() {
    Utils.closeQuietly(kafkaAdminClient, "kafkaAdminClient");
    Utils.closeQuietly(mdsAclClient, "mdsAclClient");
    Utils.closeQuietly(mdsAdminClient, "mdsAdminClient");
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Order matters: the Kafka-cluster step asserts that cluster still holds exactly allAclBindings,
   * so the earlier MDS-cluster step must not have changed the Kafka cluster's bindings. The
   * ZooKeeper step reads whatever the Kafka cluster holds after both steps.
   */
  @Test
  public void aclMigrationTest() throws Throwable {
    // first verify that the acl created only on the kafka cluster was migrated to mds
    verifyInitialKafkaAclMigratedToMds(kafkaAdminClient, kafkaScope);
    // then acls are changed or added through the mds cluster and verified
    verifyAclMigration(mdsAdminClient, mdsServerScope, prepareCommonAclBindings());
    // finally acls are changed or added through the kafka cluster and verified against mds
    verifyAclMigration(kafkaAdminClient, kafkaScope, allAclBindings());

    // Only the zk quorum runs the step that writes ACLs straight to the Kafka cluster's ZooKeeper.
    if (quorum.equals("zk")) {
      verifyZKUpdatesOnMigrationEnabledBroker();
    }
  }

  /**
   * Polls MDS at the given scope until exactly one binding has the pattern name
   * acl-created-on-kafka-cluster-only; the adminClient argument is not read.
   */
  private void verifyInitialKafkaAclMigratedToMds(AdminClient adminClient, Scope scope)
          throws Exception {
    TestUtils.waitForCondition(
            () -> (bindingsFromMds(scope)).stream().
                    filter(aclBinding -> aclBinding.pattern().name().equals("acl-created-on-kafka-cluster-only")).
                    collect(Collectors.toSet())
                            .size() == 1, "acls are not updated");
  }

  /**
   * Compares everything as sets, so order and duplicates are ignored. It asserts the cluster's
   * current bindings equal initialExpectedBindings, then waits for MDS to match, then creates five
   * bindings and deletes three, waiting on both sides after each change. For the Kafka cluster
   * that is 9 bindings, then 14, then 11; for the metadata cluster 8, then 13, then 10.
   */
  private void verifyAclMigration(AdminClient adminClient, Scope scope,
          Collection<AclBinding> initialExpectedBindings)  throws Exception {
    Collection<AclBinding> initialBindings = adminClient.describeAcls(AclBindingFilter.ANY).values().get();
    Assert.assertEquals(new HashSet<>(initialExpectedBindings), new HashSet<>(initialBindings));

    Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
    // theoretically both clusters will have the acls after migration is done
    TestUtils.waitForCondition(
            () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))), "acls are not updated");

    // add some acls
    List<AclBinding> toCreate = new LinkedList<>();
    toCreate.add(createAclBinding("test1", "user1"));
    toCreate.add(createAclBinding("test1", "user2"));
    toCreate.add(createAclBinding("test2", "user4"));
    toCreate.add(createAclBinding("test3", "user5"));
    toCreate.add(createAclBinding("test3", "user6"));
    adminClient.createAcls(toCreate).all().get();
    expectedBindings.addAll(toCreate);
    // theoretically both clusters will have the acls after migration is done
    TestUtils.waitForCondition(
            () -> expectedBindings.equals(
                    new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get())),
            "acls are not updated");
    TestUtils.waitForCondition(
            () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))), "acls are not updated");


    // delete some acls
    List<AclBinding> toDelete = new LinkedList<>();
    toDelete.add(createAclBinding("test1", "user1"));
    toDelete.add(createAclBinding("test2", "user4"));
    toDelete.add(createAclBinding("test3", "user6"));
    // toFilter on each exact binding matches only that binding, so exactly the three listed
    // entries are removed and test1/user2 and test3/user5 remain.
    adminClient.deleteAcls(toDelete.stream().map(a -> a.toFilter()).collect(Collectors.toList()))
            .all().get();
    expectedBindings.removeAll(toDelete);

    // theoretically both clusters will have the acls after migration is done
    TestUtils.waitForCondition(
            () -> expectedBindings.equals(
                    new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get())),
            "acls are not updated");
    TestUtils.waitForCondition(
            () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))), "acls are not updated");
  }

  /**
   * Asks MDS for every binding in the given cluster scope; the ANY filter applies no further
   * restriction.
   */
  private Collection<AclBinding> bindingsFromMds(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return mdsAclClient.describeAcls(describeAclRequest);
  }

  /**
   * Builds a literal topic binding allowing ALL from any host. AclBinding equality is by value, so
   * calling this again with the same arguments yields an equal binding, which lets the delete
   * lists and removeAll match the earlier created entries.
   */
  private AclBinding createAclBinding(String topicName, String principalName) {
    KafkaPrincipal principal = new KafkaPrincipal("User", principalName);
    return new AclBinding(new ResourcePattern(ResourceType.TOPIC, topicName, PatternType.LITERAL),
            new AccessControlEntry(principal.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
  }

  /**
   * Returns a fresh list of eight bindings mixing literal, prefixed and wildcard patterns on
   * topics and groups. setUp calls it to seed both clusters, and the test calls it again to get
   * the expected initial state of the metadata cluster.
   */
  private static List<AclBinding> prepareCommonAclBindings() {
    KafkaPrincipal dev1 = new KafkaPrincipal("User", "dev1");
    KafkaPrincipal dev2 = new KafkaPrincipal("User", "dev2");
    KafkaPrincipal dev3 = new KafkaPrincipal("User", "dev2");
    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
            new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app1", PatternType.LITERAL),
            new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
            new AccessControlEntry(dev1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
            new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
            new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
            new AccessControlEntry(dev2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
            new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
            new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    return bindings;
  }

  /**
   * The single binding seeded only on the Kafka cluster; its pattern name is what
   * verifyInitialKafkaAclMigratedToMds looks for in MDS.
   */
  private static List<AclBinding> prepareAclBindingsForKafkaClusterOnly() {
    KafkaPrincipal dev1 = new KafkaPrincipal("User", "dev1");
    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "acl-created-on-kafka-cluster-only", PatternType.LITERAL),
            new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    return bindings;
  }

  /**
   * Common bindings followed by the Kafka-only one, the expected initial contents of the Kafka
   * cluster.
   */
  private static List<AclBinding> allAclBindings() {
    return Stream.of(prepareCommonAclBindings(), prepareAclBindingsForKafkaClusterOnly())
            .flatMap(Collection::stream).collect(Collectors.toList());
  }

  /**
   * Starts from the Kafka cluster's current bindings and waits for MDS to match. It then changes
   * ACLs through an AclAuthorizer that goes straight to ZooKeeper instead of through the broker.
   * After each change it waits for MDS to reflect the change, then asserts once, without polling,
   * that the Kafka admin client reports the same set.
   */
  private void verifyZKUpdatesOnMigrationEnabledBroker() throws Throwable {
    AclAuthorizer aclAuthorizer = null;
    try {
      Collection<AclBinding> initialBindings = (Collection<AclBinding>) kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get();
      Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
      // theoretically both clusters will have the acls after migration is done
      TestUtils.waitForCondition(
              () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");

      // create an AclAuthorizer working directly on the kafka cluster's zk
      aclAuthorizer = new AclAuthorizer();
      Map<String, Object> authorizerConfigs = new HashMap<>();
      authorizerConfigs.put(KafkaConfig.ZkConnectProp(),  rbacClusters.kafkaCluster.zkConnect());
      // Only the ZooKeeper connect string of the Kafka cluster is supplied, so this authorizer
      // reads and writes that cluster's ZooKeeper ACL store.
      aclAuthorizer.configure(authorizerConfigs);

      // add some acls, this will be added to zk only
      List<AclBinding> toCreate = new LinkedList<>();
      toCreate.add(createAclBinding("test5", "user1"));
      toCreate.add(createAclBinding("test5", "user2"));
      toCreate.add(createAclBinding("test6", "user4"));
      toCreate.add(createAclBinding("test7", "user5"));
      toCreate.add(createAclBinding("test7", "user6"));
      // No request context is supplied for this direct write.
      aclAuthorizer.createAcls(null, toCreate);
      expectedBindings.addAll(toCreate);
      // theoretically both clusters will have the acls after migration is done
      TestUtils.waitForCondition(
              () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");
      // this will confirm that kafka admin client also refreshed from mds
      Set<AclBinding> actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);


      // delete some acls, this will be deleted from zk only
      List<AclBinding> toDelete = new LinkedList<>();
      toDelete.add(createAclBinding("test5", "user1"));
      toDelete.add(createAclBinding("test6", "user4"));
      toDelete.add(createAclBinding("test7", "user6"));
      aclAuthorizer.deleteAcls(null, toDelete.stream().map(a -> a.toFilter()).collect(Collectors.toList()));
      expectedBindings.removeAll(toDelete);

      // theoretically both clusters will have the acls after migration is done
      TestUtils.waitForCondition(
              () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))), "acls are not updated");
      // this will confirm that kafka admin client also refreshed from mds
      actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);
    } finally {
      // Runs even when a wait or assertion fails, so the authorizer's ZooKeeper connection is not
      // left open.
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }

  @Override
  public String getTestName() {
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    // Produces names such as aclMigrationTest(kraft), so reports can tell the three factory
    // instances apart.
    testName.set(method.getName() + "(" + quorum + ")");
  }

}
