/*
 * Validates that a resource type is allowed for the kind of cluster a scope addresses. The
 * ScopeResourceType holder carries both values so that one constraint sees them together. The
 * validator derives a cluster type name from the scope by trying each ClusterType filter. It then
 * looks the resource type's name up in the per-cluster-type sets from ResourceTypes. An unknown
 * cluster type, or a resource type outside its set, yields a violation naming both.
 */
package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.entities.ResourceTypes;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidScopeResourceType.ScopeResourceTypeValidator.class)
public @interface V1ValidScopeResourceType {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "Not a valid Scope Resource Type binding. Found: ${validatedValue}";

    class ScopeResourceType {
        private final Scope scope;
        private final ResourceType resourceType;

        public ScopeResourceType(Scope scope, ResourceType resourceType) {
            this.scope = scope;
            this.resourceType = resourceType;
        }

        public Scope getScope() {
            return scope;
        }

        public ResourceType getResourceType() {
            return resourceType;
        }
    }


    class ScopeResourceTypeValidator
        implements ConstraintValidator<V1ValidScopeResourceType, ScopeResourceType> {

        @Override
        public void initialize(V1ValidScopeResourceType constraintAnnotation) {

        }

        @Override
        public boolean isValid(ScopeResourceType scopeResourceType,
                               ConstraintValidatorContext context) {

            Map<String, Set<String>> resourceTypesPerClusterTypeMap = ResourceTypes.getResourceTypesPerClusterType();
            context.disableDefaultConstraintViolation();

            // The holder and its resource type are dereferenced without checks, so both must be
            // non-null.
            Scope scope = scopeResourceType.getScope();
            String resourceType = scopeResourceType.getResourceType().name();
            String clusterType = getClusterType(scope);

            // A cluster type with no entry in the map yields a violation rather than a
            // NullPointerException. Resource types are matched by the enum constant's name().
            if (resourceTypesPerClusterTypeMap.get(clusterType) != null && resourceTypesPerClusterTypeMap.get(clusterType).contains(resourceType)) {
                return true;
            }

            context.buildConstraintViolationWithTemplate("Invalid scope resource type binding with cluster type : " + clusterType + " and resource type : " + resourceType)
                .addConstraintViolation();
            return false;
        }

        /**
         * Tries the ClusterType constants in declaration order and returns the value() of the
         * first whose scope filter matches. If several filters accept a scope, the earliest
         * constant decides; with no match the empty string is returned.
         */
        private static String getClusterType(Scope scope) {
            for (ClusterType clusterType : ClusterType.values()) {
                if (ClusterType.filterScopeBy(clusterType).test(scope)) {
                    return clusterType.value();
                }
            }
            return "";
        }
    }
}
