/*
 * Checks that a string parameter or field matches the name of a role defined in RbacRoles.
 * loadRoles copies every role name into a static set shared by all validator instances, and
 * isValid then only reads that set. loadRoles therefore has to be called before validation; until
 * then every name is rejected. Failures replace the default message with one that names the
 * rejected value.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidRole.RoleValidator.class)
public @interface V1ValidRole {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Not a valid Role. Found: ${validatedValue}";

    class RoleValidator
        implements ConstraintValidator<V1ValidRole, String> {

        private static final Set<String> VALID_ROLE_NAMES = new HashSet<>();

        public static void loadRoles(RbacRoles rbacRoles) {
            rbacRoles.roles().stream()
                .map(Role::name)
                .forEach(VALID_ROLE_NAMES::add);
        }

        @Override
        public void initialize(V1ValidRole constraintAnnotation) {

        }

        @Override
        public boolean isValid(String roleName,
                               ConstraintValidatorContext context) {
            context.disableDefaultConstraintViolation();

            // The lookup is an exact string match, so names that differ only in case fail. A null
            // name is rejected unless null was loaded.
            if (!VALID_ROLE_NAMES.contains(roleName)) {
                context.buildConstraintViolationWithTemplate("Invalid role name : " + roleName)
                    .addConstraintViolation();
                return false;
            }
            return true;
        }
    }
}
