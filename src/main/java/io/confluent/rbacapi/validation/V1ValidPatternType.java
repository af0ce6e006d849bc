/*
 * Restricts a Kafka PatternType parameter to LITERAL or PREFIXED, and reports any other value with
 * a message that names it in place of the annotation's default message.
 */
package io.confluent.rbacapi.validation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.kafka.common.resource.PatternType;

@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidPatternType.PatternTypeValidator.class)
public @interface V1ValidPatternType {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Not a valid pattern type. Found: ${validatedValue}";

    class PatternTypeValidator
        implements ConstraintValidator<V1ValidPatternType, PatternType> {

        @Override
        public void initialize(V1ValidPatternType constraintAnnotation) {

        }

        @Override
        public boolean isValid(PatternType patternType,
                               ConstraintValidatorContext context) {
            context.disableDefaultConstraintViolation();

            // Calling equals on the constants keeps a null pattern type from throwing. Null, like
            // any other constant such as ANY or MATCH, falls through to the violation, for example
            // "Invalid pattern type : null".
            if (PatternType.LITERAL.equals(patternType) || PatternType.PREFIXED.equals(patternType)) {
                return true;
            }

            context.buildConstraintViolationWithTemplate("Invalid pattern type : " + patternType)
                .addConstraintViolation();
            return false;

        }
    }
}
