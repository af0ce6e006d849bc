package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * Resources of one type named by a pattern: a LITERAL name ("*" stands for every name) or a
 * PREFIXED one.
 */
public class ResourcePattern {

  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * True when the named resource of the given type falls under this pattern.
   */
  public boolean matches(ResourceType resourceType, String resourceName) {
    if (!this.resourceType.equals(resourceType)) {
      return false;
    }
    if (patternType == PatternType.PREFIXED) {
      return resourceName.startsWith(name);
    }
    return patternType == PatternType.LITERAL
        && (WILDCARD_RESOURCE.equals(name) || name.equals(resourceName));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    return resourceType.equals(that.resourceType) && Objects.equals(name, that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
