package io.confluent.security.rbac;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roles of a role policy, by name.
 */
public class RbacRoles {

  public static final String DEFAULT_POLICY_FILE = "default_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();

  public RbacRoles(List<Role> roles) {
    roles.forEach(role -> this.roles.put(role.name(), role));
  }

  /**
   * Loads the policy that ships with the program.
   */
  public static RbacRoles loadDefaultPolicy() {
    try (InputStream in = RbacRoles.class.getClassLoader()
        .getResourceAsStream(DEFAULT_POLICY_FILE)) {
      if (in == null) {
        throw new IllegalStateException("Role policy not found: " + DEFAULT_POLICY_FILE);
      }
      return new RbacRoles(new ObjectMapper().readValue(in, new TypeReference<List<Role>>() { }));
    } catch (IOException e) {
      throw new UncheckedIOException("Role policy could not be read: " + DEFAULT_POLICY_FILE, e);
    }
  }

  public Collection<Role> roles() {
    return roles.values();
  }

  /**
   * Returns the role with this name, or null when there is none.
   */
  public Role role(String name) {
    return roles.get(name);
  }
}
