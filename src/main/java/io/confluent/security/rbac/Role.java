package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Role {

  private final String name;
  private final AccessPolicy accessPolicy;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("accessPolicy") AccessPolicy accessPolicy) {
    this.name = name;
    this.accessPolicy = accessPolicy;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }
}
