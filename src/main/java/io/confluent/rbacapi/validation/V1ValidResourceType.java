/*
 * Checks that a string parameter or field is a resource type named in at least one RBAC role's
 * access policy. loadResourceType fills a static set shared by all validator instances, and
 * isValid only looks values up in it. The set must therefore be loaded from RbacRoles before
 * validation runs; while it is empty every value fails. Rejections carry a custom message naming
 * the value instead of the default one.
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
@Constraint(validatedBy = V1ValidResourceType.ResourceTypeValidator.class)
public @interface V1ValidResourceType {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Not a valid Resource Type. Found: ${validatedValue}";

    class ResourceTypeValidator
        implements ConstraintValidator<V1ValidResourceType, String> {

        private static final Set<String> VALID_RESOURCE_TYPES = new HashSet<>();

        public static void loadResourceType(RbacRoles rbacRoles) {
            // Each role's access policy contributes one resource type per allowed
            // resource-operations entry. A type granted by several roles is stored once, and later
            // loads only add to the set.
            rbacRoles.roles().stream()
                .map(Role::accessPolicy)
                .map(AccessPolicy::allowedOperations)
                .flatMap(Collection::stream)
                .map(AccessPolicy.ResourceOperations::resourceType)
                .forEach(VALID_RESOURCE_TYPES::add);
        }

        @Override
        public void initialize(V1ValidResourceType constraintAnnotation) {

        }

        @Override
        public boolean isValid(String resourceType,
                               ConstraintValidatorContext context) {
            context.disableDefaultConstraintViolation();

            if (!VALID_RESOURCE_TYPES.contains(resourceType)) {
                context.buildConstraintViolationWithTemplate("Invalid resource type : " + resourceType)
                    .addConstraintViolation();
                return false;
            }
            return true;
        }
    }
}
