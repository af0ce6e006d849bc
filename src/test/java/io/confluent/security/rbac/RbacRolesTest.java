/*
 * Loads the default role policy and checks its ten role names, that ClusterAdmin is bound at
 * cluster level only while DeveloperRead takes resource patterns and allows Read on Topic, and
 * that an unknown role name gives null.
 */
package io.confluent.security.rbac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class RbacRolesTest {

  @Test
  public void defaultPolicyHoldsTheRolesWithTheirScopeTypes() {
    RbacRoles roles = RbacRoles.loadDefaultPolicy();
    assertEquals(Set.of("AuditAdmin", "ClusterAdmin", "DeveloperManage", "DeveloperRead",
            "DeveloperWrite", "Operator", "ResourceOwner", "SecurityAdmin", "SystemAdmin",
            "UserAdmin"),
        roles.roles().stream().map(Role::name).collect(Collectors.toSet()));

    assertFalse(roles.role("ClusterAdmin").accessPolicy().hasResourceScope());
    AccessPolicy developerRead = roles.role("DeveloperRead").accessPolicy();
    assertTrue(developerRead.hasResourceScope());
    assertTrue(developerRead.allowedOperations().stream()
        .anyMatch(ops -> ops.resourceType().equals("Topic") && ops.operations().contains("Read")));
    // Lookup is by exact name, so Developer, though a prefix of three real roles, matches none.
    assertNull(roles.role("Developer"));
  }
}
