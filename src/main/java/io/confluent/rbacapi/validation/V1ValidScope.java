/*
 * Validates a Scope taken from a request body through a fixed sequence of checks, stopping at the
 * first that fails and reporting only that check's message. The scope must be present and have no
 * path. Its clusters must hold one or two entries, include kafka-cluster, use only the four known
 * cluster keys, and have non-blank ids. The order matters: the presence and size checks come first
 * so that later steps can read clusters() without null checks.
 */
package io.confluent.rbacapi.validation;

import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.Scope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.commons.lang3.StringUtils;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidScope.ScopeValidator.class)
public @interface V1ValidScope {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Invalid Scope";

    class ScopeValidator
        implements ConstraintValidator<V1ValidScope, Scope> {

        private static final String KAFKA_CLUSTER = "kafka-cluster";
        /**
         * These are the only keys accepted in the clusters map. KAFKA_CLUSTER is among them, so
         * the mandatory key also passes the key check.
         */
        private static final Set<String> validClusterKeys = ImmutableSet.of(
                "kafka-cluster", "connect-cluster", "ksql-cluster", "schema-registry-cluster");

        @Override
        public void initialize(V1ValidScope constraintAnnotation) {

        }

        @Override
        public boolean isValid(Scope scope, ConstraintValidatorContext context) {
            context.disableDefaultConstraintViolation();

            // Null is rejected here with a message that points at the request body.
            if (scope == null) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : scope should be included in the request body")
                        .addConstraintViolation();
                return false;
            }

            // Scope path should be null or empty
            if (scope.path() != null && !scope.path().isEmpty()) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : path should be empty")
                        .addConstraintViolation();
                return false;
            }

            // Should contain 1 or 2 cluster keys
            if (scope.clusters() == null || scope.clusters().size() == 0 || scope.clusters().size() > 2) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : clusters should contain one or two cluster id keys")
                        .addConstraintViolation();
                return false;
            }

            // kafka-cluster should always be defined in the scope
            if (!scope.clusters().keySet().contains(KAFKA_CLUSTER)) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : kafka-cluster should always be defined")
                        .addConstraintViolation();
                return false;
            }

            // Cluster ids keys can be either kafka-cluster, connect-cluster, schema-registry-cluster or ksql-cluster
            if (scope.clusters().keySet().stream().anyMatch(key -> !validClusterKeys.contains(key))) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : invalid cluster key found")
                        .addConstraintViolation();
                return false;
            }

            // StringUtils.isBlank treats null, empty and whitespace-only ids alike. For example,
            // kafka-cluster "abc" with connect-cluster " " fails here.
            if (scope.clusters().values().stream().anyMatch(StringUtils::isBlank)) {
                context.buildConstraintViolationWithTemplate("Invalid Scope : cluster value cannot be blank")
                        .addConstraintViolation();
                return false;
            }

            return true;
        }
    }
}
