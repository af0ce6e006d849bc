/*
 * Runs the V1ValidScope constraint through a Bean Validation validator on a holder object and
 * checks that a valid scope yields no message and that each broken rule yields exactly one message
 * of its own.
 */
package io.confluent.rbacapi.validation;

import static org.junit.Assert.assertEquals;

import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.Test;

public class V1ValidScopeTest {

  /**
   * Holder for the scope under test, since the constraint is checked on an annotated field of the
   * object being validated.
   */
  private static class Scoped {
    @V1ValidScope
    final Scope scope;

    Scoped(Scope scope) {
      this.scope = scope;
    }
  }

  /**
   * ParameterMessageInterpolator fills in message parameters without needing an
   * expression-language implementation on the classpath.
   */
  private final Validator validator = Validation.byDefaultProvider().configure()
      .messageInterpolator(new ParameterMessageInterpolator())
      .buildValidatorFactory().getValidator();

  private List<String> violations(Scope scope) {
    return validator.validate(new Scoped(scope)).stream()
        .map(ConstraintViolation::getMessage).collect(Collectors.toList());
  }

  /**
   * Builds a scope with a null path and clusters from alternating key and id arguments, kept in
   * insertion order; the arguments must come in pairs.
   */
  private static Scope scope(String... keysAndIds) {
    Map<String, String> clusters = new LinkedHashMap<>();
    for (int i = 0; i < keysAndIds.length; i += 2) {
      clusters.put(keysAndIds[i], keysAndIds[i + 1]);
    }
    return new Scope(null, clusters);
  }

  @Test
  public void eachRuleReportsItsOwnMessage() {
    assertEquals(Collections.emptyList(), violations(scope("kafka-cluster", "K", "connect-cluster", "C")));
    assertEquals(List.of("Invalid Scope : scope should be included in the request body"),
        violations(null));
    assertEquals(List.of("Invalid Scope : path should be empty"),
        violations(new Scope(List.of("a"), scope("kafka-cluster", "K").clusters())));
    assertEquals(List.of("Invalid Scope : clusters should contain one or two cluster id keys"),
        violations(scope()));
    assertEquals(List.of("Invalid Scope : kafka-cluster should always be defined"),
        violations(scope("connect-cluster", "C")));
    assertEquals(List.of("Invalid Scope : invalid cluster key found"),
        violations(scope("kafka-cluster", "K", "pants-cluster", "P")));
    // An id made only of whitespace counts as blank.
    assertEquals(List.of("Invalid Scope : cluster value cannot be blank"),
        violations(scope("kafka-cluster", " ")));
  }
}
