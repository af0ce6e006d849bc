/*
 * Tests the v1 role endpoints of MDS against a single cluster backed by LDAP. setupClass creates
 * the administrator user, gives it UserAdmin at the metadata cluster scope, builds a Retrofit
 * client and a basic-auth header for it, and waits for the REST API to answer. Tests read roles
 * either through the typed client or as raw JSON through RolesTestUtils, and compare the raw JSON
 * with definitions from cp_rbac_roles.json reshaped into v1 form. ITest and the ThreadLocal name
 * give each test run a display name that ends with the quorum.
 */
package integration.rbacapi.api.v1;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;
import utils.RolesTestUtils;

@Test(groups = "classParallelTests")
public class V1RolesTest implements ITest {
    /**
     * Serves as the LDAP user, the role holder and the identity behind both rbacRestApi and
     * authHeaderValue.
     */
    public static final String USER_ADMINISTRATOR = "administrator";
    private static final String BROKER_USER = "kafka";

    private LdapServer ldapServer;
    private RbacClusters rbacClusters;
    private int actualMdsPort;
    private V1RbacRestApi rbacRestApi;
    private String authHeaderValue;
    /**
     * Ignores the order of array elements, so reordered lists in role JSON do not count as
     * differences.
     */
    private final Diffy diffy = new ArrayOrderObliviousDiffy();
    private String quorum;

    /**
     * Kept per thread so test methods running at the same time on this instance do not overwrite
     * each other's name.
     */
    private ThreadLocal<String> testName = new ThreadLocal<>();

    @DataProvider
    public static Object[][] quorums() {
        return new Object[][]{{"kraft"}};
    }

    @Factory(dataProvider = "quorums")
    public V1RolesTest(String quorum) {
        this.quorum = quorum;
    }

    @BeforeClass
    public void setupClass() throws Exception {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        int actualLdapPort = ldapServer.actualPort();
        LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);

        QuorumTestInfo quorumTestInfo = new QuorumTestInfo(quorum);

        rbacClusters = new RbacClusters(
            KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER), quorumTestInfo
        );

        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        ldapCrud.createUser(USER_ADMINISTRATOR);
        MdsScope kafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));
        // The role is assigned through the cluster helper rather than REST, with an empty set of
        // resources.
        rbacClusters.assignRole(
            "User", USER_ADMINISTRATOR, "UserAdmin", kafkaScope.scope(), Collections.emptySet());

        rbacRestApi = V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR);
        // Used by the raw JSON requests in roleJsonFromRolesEndpoint; rbacRestApi carries its own
        // credentials.
        authHeaderValue = MdsTestUtil.basicAuthHeader(USER_ADMINISTRATOR);
        Awaitility.given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() -> {
                Response<List<String>> response = rbacRestApi.getRoleNames().execute();
                return response.isSuccessful();
            });
    }

    @AfterClass
    public void teardownClass() {
        ldapServer.stop();
        rbacClusters.shutdown();
        MdsTestUtil.releasePort(actualMdsPort);
    }

    @Test
    public void testRole() throws Exception {
        V1Role role = rbacRestApi.getRole("Operator").execute().body();

        Assert.assertNotNull(role.accessPolicy());
        Assert.assertEquals("Cluster", role.accessPolicy().scopeType());
    }

    private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
        // Passes API version "1.0", the admin's auth header and the expected HTTP status to the
        // shared helper.
        return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "1.0", actualMdsPort, authHeaderValue, expectedStatus);
    }

    @Test
    public void testUnknownRole() throws Exception {
        // A role that does not exist is expected to come back as 204 with no body, so the helper
        // returns null.
        Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 204);
        Assert.assertNull(roleJson);
    }

    private ObjectNode v1RoleJson(String roleName) throws IOException {
        // Loads the named role from cp_rbac_roles.json, whose v2 shape holds a policies array and
        // a namespace.
        ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cp_rbac_roles.json", roleName);
        Assert.assertNotNull(role);

        // Remove fields that the v1 endpoint does not return
        role.remove("namespace");

        // Massage v2 role json into making it look like a v1 role json.
        ArrayNode policies = (ArrayNode) role.get("policies");
        // The reshaping below works only for roles with exactly one policy.
        Assert.assertEquals(1, policies.size());
        ObjectNode policy = (ObjectNode) policies.get(0);
        Assert.assertNotNull(policy);
        // bindWithResource true becomes scope type Resource and false becomes Cluster; testRole
        // expects Operator to be Cluster.
        if (policy.get("bindWithResource").asBoolean()) {
            policy.put("scopeType", "Resource");
        } else {
            policy.put("scopeType", "Cluster");
        }
        policy.remove("bindWithResource");
        policy.remove("bindingScope");

        // The single policy replaces the policies array as accessPolicy, which is the shape the v1
        // endpoint returns.
        role.set("accessPolicy", policy);
        role.remove("policies");

        return role;
    }

    @Test
    public void testClusterRoleJson() throws Exception {
        // Compares the role definition in cp_rbac_roles.json with the v1 endpoint response.
        Diffy.Result diff = diffy.diff(v1RoleJson("Operator"), roleJsonFromRolesEndpoint("Operator", 200));
        // The diff text becomes the failure message, so a mismatch reports exactly which fields
        // differ.
        Assert.assertTrue(diff.isEmpty(), diff.toString());
    }

    @Test
    public void testResourceRoleJson() throws Exception {
        // Compares the role definition in cp_rbac_roles.json with the v1 endpoint response.
        Diffy.Result diff = diffy.diff(v1RoleJson("DeveloperRead"), roleJsonFromRolesEndpoint("DeveloperRead", 200));
        Assert.assertTrue(diff.isEmpty(), diff.toString());
    }

    @Test
    public void testRoles() throws Exception {
        List<V1Role> roles = rbacRestApi.getRoles().execute().body();
        // The v1 list is expected to hold exactly 12 roles; adding or removing a role changes this
        // count.
        Assert.assertEquals(12, roles.size());
        Set<String> scopeTypes = Set.of("Cluster", "Resource");
        for (V1Role role : roles) {
            Assert.assertNotNull(role.accessPolicy());
            Assert.assertTrue(scopeTypes.contains(role.accessPolicy().scopeType()));
        }
    }

    public String getTestName() {
        return testName.get();
    }

    @BeforeMethod
    public void updateDisplayName(Method method, Object[] testData) {
        // Produces names such as testRoles_kraft, which getTestName returns for this thread.
        testName.set(method.getName() + '_' + quorum);
    }
}
