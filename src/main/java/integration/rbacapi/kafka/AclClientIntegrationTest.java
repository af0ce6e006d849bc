/*
 * Runs ACL create, describe and delete calls against a live metadata service and checks that
 * authorization decisions follow the ACLs. A TestNG factory builds one instance per quorum type.
 * Each instance starts its own LDAP server and RBAC clusters in setUp, then configures a REST
 * authorizer and an ACL client with the same basic-auth settings. The main test relies on ACL
 * state carried from one step to the next, so its order matters. tearDown closes the clients,
 * stops the servers and frees the metadata service port.
 */
package integration.rbacapi.kafka;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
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
public class AclClientIntegrationTest implements ITest {
  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private RestAuthorizer restAuthorizer;
  private MdsAclClient aclClient;
  private String quorum;
  /**
   * Set by updateDisplayName before each test method and read by getTestName, so each thread
   * reports the name of the method it is running.
   */
  private ThreadLocal<String> testName = new ThreadLocal<>();

  /**
   * Called once per row of quorumTypes, giving three instances that each build and tear down their
   * own clusters through the per-instance setUp and tearDown.
   */
  @Factory(dataProvider = "quorumTypes")
  public AclClientIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  @DataProvider
  public static Object[][] quorumTypes() {
    return new Object[][]{
        {"zk"},
        {"kraft"},
        {"kraft_combined"}
    };
  }

  @BeforeClass
  public void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Only the broker user exists in LDAP; the credentials sent later use this name as both user
    // name and password.
    ldapCrud.createUsers(BROKER_USER);

    // The broker user and ANONYMOUS are super users on the metadata brokers, and the CONFLUENT
    // access rule provider is set on all four node roles.
    RbacClusters.Config config =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER)
            .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:"+BROKER_USER)
            .overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT")
            .overrideMetadataControllerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT")
            .overrideBrokerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT")
            .overrideBrokerControllerConfig("confluent.authorizer.access.rule.providers", "CONFLUENT");

    KafkaConfigTool.turnOffAuditLogs(config);

    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    // The actual port is only known after the clusters start; it forms the base URL below and is
    // released in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Both clients share this map, so they reach the same metadata service with the same
    // basic-auth identity.
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put(
        "confluent.metadata.bootstrap.server.urls",
        "http://localhost:" + actualMdsPort);
    restUtilsConfig.put(
        "confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    restUtilsConfig.put(
        "confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", BROKER_USER, BROKER_USER));

    restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(restUtilsConfig);

    aclClient = new MdsAclClient();
    aclClient.configure(restUtilsConfig);
  }

  @AfterClass
  public void tearDown() throws Exception {
    restAuthorizer.close();
    ldapServer.stop();
    aclClient.close();
    rbacClusters.shutdown();

    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void aclRestClientTest() {
    // Unique suffixes keep the two principals distinct, so an ACL granted to one never matches a
    // request from the other.
    KafkaPrincipal testPrincipal1 =
        new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 =
        new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());

    Scope scope = Scope.kafkaClusterScope("testCluster");
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(
        testPrincipal1.toString(), "192.168.9.1",
        Collections.singletonList(new Action(
            Scope.kafkaClusterScope("testCluster"),
            new ResourceType("Topic"),
            "TopicA",
            new Operation("Read"))));
    // There's no rules yet, we have default-deny semantics on.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // Let's add a rule so the denied command above gets allowed.
    ResourcePattern topicAResource =
        new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW,
        "192.168.9.1", new Operation("Read"));
    AclBinding aclBinding1 = new AclBinding(
        ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest1 =
        new CreateAclsRequest(scope, Collections.singletonList(aclBinding1));
    aclClient.createAcls(createAclRequest1);
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // Add a second rule and check using another user / resource pair.
    ResourcePattern prefixResource =
        new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    // A PREFIXED pattern "Topic" matches "TopicA" from any host ("*"). It is for principal2, so
    // principal1's literal rule cannot be what allows the next request.
    AclRule prefixReadRule = new AclRule(
        testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(
        ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest2 =
        new CreateAclsRequest(scope, Collections.singletonList(aclBinding2));
    aclClient.createAcls(createAclRequest2);
    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(
        testPrincipal2.toString(), "192.168.9.1",
        Collections.singletonList(new Action(
            Scope.kafkaClusterScope("testCluster"),
            new ResourceType("Topic"),
            "TopicA",
            new Operation("Read"))));
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // Add the third
    ResourcePattern clusterResource =
        new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    // This rule is never checked through authorize; it only raises the number of bindings that the
    // describe and delete steps must return.
    AclRule clusterRule = new AclRule(
        testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(
        ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest3 =
        new CreateAclsRequest(scope, Collections.singletonList(aclBinding3));
    aclClient.createAcls(createAclRequest3);

    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Comparing sets ignores the order of the describe result; it must hold exactly the three
    // bindings created above.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // Now start removing
    DeleteAclsRequest deleteAclRequest1 =
        new DeleteAclsRequest(scope, Collections.singletonList(aclBinding1.toFilter()));
    // The result map is keyed by the filter that was sent. An exact filter built from aclBinding1
    // should match only that one binding.
    DeleteAclsResult deleteAclsResult = aclClient.deleteAcls((deleteAclRequest1));

    Assert.assertEquals(
        Collections.singleton(aclBinding1),
        new HashSet<>(deleteAclsResult.resultMap.get(
            aclBinding1.toFilter()).aclBindings));

    // Two bindings, the prefix rule and the cluster rule, should remain in the scope.
    expectedBindings.remove(aclBinding1);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // Delete the remaining bindings
    DeleteAclsRequest deleteAclRequest2 =
        new DeleteAclsRequest(scope, Collections.singletonList(AclBindingFilter.ANY));
    // Deleting with the ANY filter removes every remaining binding in the scope, and the result
    // under that key must list exactly those two.
    DeleteAclsResult deleteAclsResult2 = aclClient.deleteAcls(deleteAclRequest2);

    Assert.assertEquals(
        expectedBindings,
        new HashSet<>(deleteAclsResult2.resultMap.get(AclBindingFilter.ANY).aclBindings));
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  /**
   * The local client uses an https URL and gets no credentials or TLS settings. The 200 ms and 600
   * ms timeouts keep the expected failure fast. Any RuntimeException passes the test, including
   * one thrown from the shared client's describe call.
   */
  @Test(expectedExceptions = {RuntimeException.class})
  public void testWithBadClientCertificate() throws Exception {
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    aclClientConfig.put("confluent.metadata.request.timeout.ms", 200);
    aclClientConfig.put("confluent.metadata.http.request.timeout.ms", 600);

    // try-with-resources closes the local client even when createAcls throws.
    try (MdsAclClient localAclClient = new MdsAclClient()) {
      localAclClient.configure(aclClientConfig);
      Scope scope = Scope.kafkaClusterScope("testCluster");
      CreateAclsRequest createAclRequest =
          new CreateAclsRequest(scope, allBindings(scope));
      localAclClient.createAcls(createAclRequest);
    }
  }

  /**
   * Uses the shared client and the ANY filter, so it returns every binding in the given scope.
   */
  private Collection<AclBinding> allBindings(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return aclClient.describeAcls(describeAclRequest);
  }

  private void verifySingletonAuthorizeCall(
      AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) {
    // userPrincipal holds a KafkaPrincipal's toString form, for example "User:TestUser-7", and it
    // is parsed back into a principal here.
    List<AuthorizeResult> results = restAuthorizer.authorize(
        SecurityUtils.parseKafkaPrincipal(authorizeRequest.userPrincipal),
        authorizeRequest.host, authorizeRequest.actions);
    // Each request carries one action, so exactly one result is expected.
    Assert.assertEquals(1L, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }

  @Override
  public String getTestName() {
    // Returns null on a thread where updateDisplayName has not yet run.
    return testName.get();
  }

  @BeforeMethod
  public void updateDisplayName(Method method, Object[] testData) {
    // For example, aclRestClientTest on the kraft instance is shown as "aclRestClientTest(kraft)".
    testName.set(method.getName() + "(" + quorum + ")");
  }
}
