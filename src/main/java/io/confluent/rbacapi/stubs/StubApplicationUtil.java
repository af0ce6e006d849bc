/*
 * Wires a runnable RBAC API application from stub collaborators: the default role policy loaded
 * into a StubAuthCache, a StubAuthStore over that cache, an allow-all StubAuthorizer and a
 * callback handler with fixed users. The no-argument and string overloads only fill a property map
 * and delegate to the map overload, which does all the wiring.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public class StubApplicationUtil {

    public static RbacApiApplication createStub() {
        Map<String, String> props = new HashMap<>();
        props.put("authentication.method", "NONE");
        // The no-argument stub sets both keys, so it runs with authentication method NONE and
        // token auth disabled.
        props.put("token.auth.enable", "false");
        return createStub(props);
    }

    public static RbacApiApplication createStub(String authenticationMethod) {
        Map<String, String> props = new HashMap<>();
        // Only the authentication method is set here; token.auth.enable and every other setting
        // come from RbacApiAppConfig's defaults.
        props.put("authentication.method", authenticationMethod);
        return createStub(props);
    }

    public static RbacApiApplication createStub(Map<String, String> props) {

        RbacApiAppConfig config = new RbacApiAppConfig(props);

        RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy();
        // The cache is built before the store because the store only wraps the cache it is handed.
        AuthCache stubAuthCache = new StubAuthCache(rbacRoles);

        AuthStore stubAuthStore = new StubAuthStore(stubAuthCache);
        JwtProvider jwtProvider = new JwtProvider();

        Authorizer stubAuthorizer = new StubAuthorizer();

        AuthenticateCallbackHandler stubCallbackHandler = new StubAuthenticateCallbackHandler();

        return new StubRbacApiApplication(config, stubAuthorizer, stubAuthStore, jwtProvider,
                stubCallbackHandler);

    }

}
