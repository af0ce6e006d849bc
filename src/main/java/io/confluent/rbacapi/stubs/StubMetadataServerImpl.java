/*
 * Metadata server variant that always swaps in a StubAuthorizer when started and passes the given
 * auth store and callback handler through unchanged.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.rbacapi.brokerplugin.MetadataServerImpl;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public class StubMetadataServerImpl
        extends MetadataServerImpl {

    public StubMetadataServerImpl() {
    }

    @Override
    public void start(Authorizer authorizer, AuthStore authStoreService,
                      AuthenticateCallbackHandler credentialCallbackHandler) {
        // The authorizer argument is discarded, so every check made by the started server is
        // allowed.
        super.start(new StubAuthorizer(), authStoreService, credentialCallbackHandler);
    }
}
