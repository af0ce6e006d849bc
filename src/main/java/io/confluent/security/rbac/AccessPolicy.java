package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * What a role allows: the scope type it is bound at ("Cluster" or "Resource") and, per resource
 * type, the operations it grants.
 */
public class AccessPolicy {

  public static final String RESOURCE_SCOPE_TYPE = "Resource";

  private final String scopeType;
  private final Collection<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("scopeType") String scopeType,
                      @JsonProperty("allowedOperations")
                          Collection<ResourceOperations> allowedOperations) {
    this.scopeType = scopeType;
    this.allowedOperations = allowedOperations;
  }

  @JsonProperty
  public String scopeType() {
    return scopeType;
  }

  @JsonProperty
  public Collection<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  public boolean hasResourceScope() {
    return RESOURCE_SCOPE_TYPE.equals(scopeType);
  }

  public static class ResourceOperations {

    private final String resourceType;
    private final Collection<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations;
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public Collection<String> operations() {
      return operations;
    }
  }
}
