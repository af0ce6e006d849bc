/*
 * Builds the REST application from collaborators handed in by its owner. setupResources first
 * loads the role model from the store into the request validators, then registers the optional
 * token resource, the authentication filter, the metadata, principals and lookup resources, the
 * JSON providers and the exception mappers. The token setting decides both whether the token
 * provider is configured and whether the filter receives it, so both stay consistent. The write
 * timeout given to the principals resource comes from idle.timeout.ms.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.resources.LookupResource;
import io.confluent.rbacapi.resources.MetadataResource;
import io.confluent.rbacapi.resources.PrincipalsResource;
import io.confluent.rbacapi.resources.TokenResource;
import io.confluent.rbacapi.validation.MDSValidationConfigurationContextResolver;
import io.confluent.rbacapi.validation.V1ValidOperation;
import io.confluent.rbacapi.validation.V1ValidResourceType;
import io.confluent.rbacapi.validation.V1ValidRole;
import io.confluent.rest.Application;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * The RBAC REST API over the handed-in authorizer, store and credential handler.
 */
public class RbacApiApplication extends Application<RbacApiAppConfig> {

  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final String metadataClusterId;

  public RbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId) {
    super(config);
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.metadataClusterId = metadataClusterId;
  }

  @Override
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // Roles, resource types and operations come from the roles in the store's cache at setup time
    // and are loaded before any resource is registered.
    RbacRoles rbacRoles = authStore.authCache().rbacRoles();
    V1ValidRole.RoleValidator.loadRoles(rbacRoles);
    V1ValidResourceType.ResourceTypeValidator.loadResourceType(rbacRoles);
    V1ValidOperation.OperationValidator.loadOperations(rbacRoles);

    // One switch drives three things: configuring the provider, exposing TokenResource, and
    // letting the filter accept Bearer tokens.
    boolean tokens = appConfig.getBoolean(RbacApiAppConfig.TOKEN_AUTH_ENABLE_CONFIG);
    if (tokens) {
      // Configured with every application value, including the key path and issuer, and only when
      // tokens are on.
      jwtProvider.configure(appConfig.values());
      config.register(new TokenResource(jwtProvider));
    }
    // BASIC is on only for the exact string "BASIC"; passing null as the provider when tokens are
    // off keeps the filter from accepting tokens that no configured key signed.
    config.register(new AuthenticationFilter(RbacApiAppConfig.AUTHENTICATION_METHOD_BASIC.equals(
        appConfig.getString(RbacApiAppConfig.AUTHENTICATION_METHOD_CONFIG)),
        tokens ? jwtProvider : null, authenticateCallbackHandler));

    config.register(new MetadataResource(authorizer, authStore, metadataClusterId));
    config.register(new PrincipalsResource(authorizer, authStore, metadataClusterId,
        getConfiguredTimeoutNanos(appConfig)));
    config.register(new LookupResource(authorizer, authStore.authCache()));

    config.register(JacksonJsonProvider.class);
    config.register(MdsObjectMapperProvider.class);
    config.register(MDSValidationConfigurationContextResolver.class);

    // Kept in a variable because the same instance serves as the fallback for failed asynchronous
    // calls.
    MdsUncaughtExceptionMapper uncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    config.register(uncaughtExceptionMapper);
    config.register(new TimeoutExceptionMapper());
    config.register(new Mds400ExceptionMapper());
    config.register(new MdsJerseyExceptionMapper());
    config.register(new MdsJacksonParseErrorMapper());
    config.register(new MdsJacksonProcessingErrorMapper());
    config.register(new MdsConstraintViolationExceptionMapper());
    config.register(new KafkaApiExceptionMapper(appConfig));
    // Receives the shared uncaught mapper, so a failed call whose cause is not a Kafka error gets
    // the same logged 500 answer.
    config.register(new KafkaExecutionExceptionMapper(appConfig, uncaughtExceptionMapper));
  }

  /**
   * How long a write waits for the store, from idle.timeout.ms.
   */
  protected Long getConfiguredTimeoutNanos(RbacApiAppConfig appConfig) {
    // Example: an idle.timeout.ms of 30000 gives 30,000,000,000 nanoseconds.
    return TimeUnit.MILLISECONDS.toNanos(appConfig.getLong(RbacApiAppConfig.IDLE_TIMEOUT_MS_CONFIG));
  }
}
