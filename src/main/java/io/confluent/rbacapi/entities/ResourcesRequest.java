/*
 * Reads a scope and the resource patterns to act on in it. The scope carries its own validation
 * annotation; each pattern is paired with the scope in a PatternCheck whose three annotated fields
 * the validator checks through the private list. A missing pattern list becomes empty, so the
 * request is still valid as a whole and there are no patterns to check.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.validation.V1ValidPatternType;
import io.confluent.rbacapi.validation.V1ValidResourceType;
import io.confluent.rbacapi.validation.V1ValidScope;
import io.confluent.rbacapi.validation.V1ValidScopeResourceType;
import io.confluent.rbacapi.validation.V1ValidScopeResourceType.ScopeResourceType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.kafka.common.resource.PatternType;

/**
 * Resource patterns to bind or unbind in a scope. Each pattern's resource type, pattern type and
 * fit with the scope are validated.
 */
public class ResourcesRequest {

  @V1ValidScope
  public final Scope scope;

  /**
   * Never null after construction; an absent field becomes an empty list.
   */
  public final List<ResourcePattern> resourcePatterns;

  /**
   * Read only by validation; one entry per pattern.
   */
  @Valid
  private final List<PatternCheck> patternChecks;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") Scope scope,
                          @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns == null ? Collections.emptyList() : resourcePatterns;
    // Every check gets the same request scope, so a resource type can be judged against the scope
    // it would be bound in.
    this.patternChecks = this.resourcePatterns.stream()
        .map(pattern -> new PatternCheck(scope, pattern)).collect(Collectors.toList());
  }

  private static class PatternCheck {
    @V1ValidResourceType
    private final String resourceType;
    @V1ValidPatternType
    private final PatternType patternType;
    @V1ValidScopeResourceType
    private final ScopeResourceType scopeResourceType;

    PatternCheck(Scope scope, ResourcePattern pattern) {
      // Checked by name, so the resource type validator sees a string rather than the enum.
      this.resourceType = pattern.resourceType().name();
      this.patternType = pattern.patternType();
      // The pair lets the scope and resource type be checked together, not only each on its own.
      this.scopeResourceType = new ScopeResourceType(scope, pattern.resourceType());
    }
  }
}
