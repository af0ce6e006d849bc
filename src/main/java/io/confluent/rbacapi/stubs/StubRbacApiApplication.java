/*
 * Runs the RBAC API application under the stub cluster id and also serves Swagger files. A static
 * block routes java.util.logging output through SLF4J once, when the class is first loaded.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.logging.LogManager;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Stub version of RBAC API Application
 */
public class StubRbacApiApplication extends RbacApiApplication {

    /**
     * Same literal as the StubAuthCache root scope id, so the application's cluster and the
     * preloaded role bindings refer to one cluster.
     */
    public static final String STUB_CLUSTER = "StubMetadataClusterId";
    static {
        // Resetting first removes the default JUL handlers, so records are not printed twice once
        // the bridge handler is installed.
        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.install();
    }

    public StubRbacApiApplication(RbacApiAppConfig config, Authorizer authorizer,
                                  AuthStore authStore, JwtProvider jwtProvider,
                                  AuthenticateCallbackHandler authenticateCallbackHandler) {
        super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, STUB_CLUSTER);
    }

    @Override
    public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
        // Registering after the parent call keeps all standard resources and adds the Swagger
        // endpoint alongside them.
        super.setupResources(config, appConfig);
        config.register(new SwaggerFilesResource());
    }
}
