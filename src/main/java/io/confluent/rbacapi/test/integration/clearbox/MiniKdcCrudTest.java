/*
 * Boots one shared RbacClusters instance backed by MiniKdc with LDAP groups. The metadata server
 * is switched to BASIC authentication on HTTP listeners, with token auth turned off. setUp seeds
 * principals alice and bob, puts both in group1, and records the LDAP port. The tests pass that
 * port to an LDAP CLI and assert on the text it prints. One test also creates a user through the
 * CLI and calls the RBAC REST API with basic credentials. Every test shares the same directory, so
 * each test uses its own user and group names.
 */
package io.confluent.rbacapi.test.integration.clearbox;

import static io.confluent.testing.ldap.cli.util.CliExecutionUtil.runCli;
import static org.hamcrest.core.StringContains.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Verify connectivity and basic operation of MiniKdc with Mds.
 *
 * <p>Boot up a Minikdc+Mds synchronously via `RbacClusters`. Wait for it.
 * Then use the CLI to interact with the boot-ed cluster.
 *
 * <p>Test users/groups creation and deletion via CLI against boot-ed cluster.
 */
@Category(IntegrationTest.class)
public class MiniKdcCrudTest {

  private static final String BROKER_USER = "kafka";

  private static RbacClusters rbacClusters;
  private static String ldapPort;

  @BeforeClass
  public static void setUp() throws Exception {
    // The broker user gets an empty group list, and withLdapGroups turns on LDAP group lookup for
    // the clusters.
    RbacClusters.Config rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList()).withLdapGroups();
    // Token auth is turned off and BASIC is chosen so that newUserCanMakeRbacHttpCalls can reach
    // the REST API with a plain username and password.
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.token.auth.enable", "false");
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method",
        "BASIC");
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.authentication.roles", "**");
    // The advertised listener must be the URL RbacRetrofitFactory targets later, or the REST test
    // would miss the server.
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
        MdsConfigUtil.DEFAULT_HTTP_LISTENER);
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners",
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);

    rbacClusters = new RbacClusters(rbacConfig);

    // create some users/groups in MiniKDC
    rbacClusters.miniKdcWithLdapService.createPrincipal("alice", "alice");
    // Each seeded principal's password equals its name.
    rbacClusters.miniKdcWithLdapService.createPrincipal("bob", "bob");

    // group1 holds both seeded users; canReadExisting expects it in the groups listing.
    rbacClusters.miniKdcWithLdapService.createGroup("group1", "alice", "bob");

    // gather ldap port for CLI.
    ldapPort = Integer.toString(rbacClusters.miniKdcWithLdapService.ldapPort());
  }

  @AfterClass
  public static void tearDown() {
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void canReadExisting() {
    // list two inserted users
    assertThat(runCli("--port", ldapPort, "users"), containsString("alice"));
    assertThat(runCli("--port", ldapPort, "users"), containsString("bob"));

    // list inserted group
    assertThat(runCli("--port", ldapPort, "groups"), containsString("group1"));

    // Checks authentication as well as listing for a principal seeded in setUp.
    assertThat(runCli("--port", ldapPort, "user", "alice", "authenticate"),
        containsString("Authenticated"));
  }

  @Test
  public void canAddRemoveNew() {
    // create new user and group
    runCli("--port", ldapPort, "user", "carol", "create");
    runCli("--port", ldapPort, "group", "group2", "create");

    // users or groups should appear when listed
    assertThat(runCli("--port", ldapPort, "users"), containsString("carol"));
    assertThat(runCli("--port", ldapPort, "groups"), containsString("group2"));

    // carol was created only through the CLI, so this shows a CLI-made user can authenticate.
    assertThat(runCli("--port", ldapPort, "user", "carol", "authenticate"),
        containsString("Authenticated"));

    // delete user
    assertThat(runCli("--port", ldapPort, "user", "carol", "delete"), containsString("Deleted"));

    // The same command run after the delete must report a failure, which shows the delete reached
    // authentication too.
    assertThat(runCli("--port", ldapPort, "user", "carol", "authenticate"),
        containsString("Failed to authenticate"));

    // delete group
    assertThat(runCli("--port", ldapPort, "group", "group2", "delete"), containsString("Deleted"));

    // Checked with assertFalse on the full output, so any occurrence of "carol" fails the test.
    String listUsersResult = runCli("--port", ldapPort, "users");
    assertFalse("carol should not be a user anymore", listUsersResult.contains("carol"));

    String listGroupsResult = runCli("--port", ldapPort, "groups");
    assertFalse("group2 should not exist anymore", listGroupsResult.contains("group2"));
  }

  @Test
  public void newUserCanMakeRbacHttpCalls() throws Exception {
    // dave is created but not deleted, so the user remains for later tests in the shared cluster.
    runCli("--port", ldapPort, "user", "dave", "create");
    RbacRestApi rbacRestApi =
        RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, "dave", "dave");
    Call<List<String>> call = rbacRestApi.getRoleNames();
    Response<List<String>> response = call.execute();
    // A 200 shows the BASIC credentials were accepted; any other status fails before the body is
    // read.
    assertEquals(200L, response.code());
    List<String> roleNames = response.body();

    assertNotNull(roleNames);
    // Requires more than three role names, so an empty or short role list fails.
    assertTrue(roleNames.size() > 3);
  }

}
