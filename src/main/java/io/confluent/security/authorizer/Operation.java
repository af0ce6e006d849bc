package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An operation on a resource, such as Read or AlterAccess.
 */
public class Operation {

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }
}
