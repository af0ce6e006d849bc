/*
 * Gives the stub server an authorizer that holds no policy and never consults the principal or
 * host. close and configure do nothing.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/*
    Stub class representing the Broker's Authorizer class.
    Simply returns AuthorizeResult.ALLOWED for any authorize requests.
 */
public class StubAuthorizer implements Authorizer {

    public List<AuthorizeResult> authorize(KafkaPrincipal requestPrincipal, String clientHostAddress,
                                           List<Action> actions) {
        // Results keep the size and order of actions, so callers can pair them by index; an empty
        // list yields an empty list.
        return actions.stream().map(x -> AuthorizeResult.ALLOWED).collect(Collectors.toList());
    }

    public void close() throws IOException {
    }

    public void configure(Map<String, ?> configs) {
    }

}
