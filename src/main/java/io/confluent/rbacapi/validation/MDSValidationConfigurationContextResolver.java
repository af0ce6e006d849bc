/*
 * Gives Jersey a new ValidationConfig on every getContext call, whatever type is asked for, that
 * interpolates constraint messages with Hibernate's ParameterMessageInterpolator.
 */
package io.confluent.rbacapi.validation;

import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

public class MDSValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {
    @Override
    public ValidationConfig getContext(Class<?> type) {
        ValidationConfig config = new ValidationConfig();
        config.messageInterpolator(new ParameterMessageInterpolator());
        return config;
    }
}
