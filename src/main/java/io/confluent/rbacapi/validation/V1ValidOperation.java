/*
 * Checks that a string parameter or field names an operation that some RBAC role allows on some
 * resource type. The allowed names live in one static set shared by every validator instance.
 * loadOperations fills that set from the RbacRoles definitions, and isValid only reads it, so
 * loadOperations must run before requests are validated or every value is rejected. A failure
 * reports its own message naming the rejected value in place of the annotation's default message.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidOperation.OperationValidator.class)
public @interface V1ValidOperation {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Not a valid Operation. Found: ${validatedValue}";

    class OperationValidator
        implements ConstraintValidator<V1ValidOperation, String> {

        private static final Set<String> VALID_OPERATIONS = new HashSet<>();

        public static void loadOperations(RbacRoles rbacRoles) {
            // Flattens roles into operation names: each role's access policy yields a collection
            // of resource-operations entries, and each entry yields its operation names.
            // Duplicates collapse in the set, and repeated loads add to what is already there.
            rbacRoles.roles().stream()
                .map(Role::accessPolicy)
                .map(AccessPolicy::allowedOperations)
                .flatMap(Collection::stream)
                .map(AccessPolicy.ResourceOperations::operations)
                .flatMap(Collection::stream)
                .forEach(VALID_OPERATIONS::add);
        }

        @Override
        public void initialize(V1ValidOperation constraintAnnotation) {

        }

        @Override
        public boolean isValid(String operation,
                               ConstraintValidatorContext context) {
            context.disableDefaultConstraintViolation();

            if (!VALID_OPERATIONS.contains(operation)) {
                context.buildConstraintViolationWithTemplate("Invalid operation : " + operation)
                    .addConstraintViolation();
                return false;
            }
            return true;
        }
    }
}
