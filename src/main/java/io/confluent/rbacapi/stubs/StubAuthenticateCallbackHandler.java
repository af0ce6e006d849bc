/*
 * Checks SASL PLAIN credentials against a fixed in-memory table of two users. handle walks the
 * callbacks in order. A NameCallback supplies the user name, and it must come before the
 * PlainAuthenticateCallback in the array. The password is then compared with the stored one, and
 * the callback is marked authenticated only on an exact match.
 */
package io.confluent.rbacapi.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

public class StubAuthenticateCallbackHandler implements AuthenticateCallbackHandler {
    /**
     * Passwords are stored as char arrays so they compare directly with the char[] the callback
     * provides.
     */
    private final Map<String, char[]> users = new HashMap<>();

    public StubAuthenticateCallbackHandler() {
        users.put("Alice", "alice-secret".toCharArray());
        users.put("Bob", "bob-secret".toCharArray());
    }

    @Override
    public void configure(Map<String, ?> configs, String saslMechanism,
                          List<AppConfigurationEntry> jaasConfigEntries) {

    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        String userName = null;
        for (Callback callback: callbacks) {
            if (callback instanceof NameCallback) {
                // The default name carried by the callback is taken as the user being
                // authenticated.
                userName = ((NameCallback) callback).getDefaultName();
            } else if (callback instanceof PlainAuthenticateCallback) {
                PlainAuthenticateCallback plainCallback = (PlainAuthenticateCallback) callback;
                // With no name seen yet, the plain callback is left untouched, so the attempt
                // stays unauthenticated.
                if (userName == null || userName.isEmpty()) {
                    continue;
                }
                char[] expectedPassword = users.get(userName);
                // An unknown user yields null and fails. Arrays.equals checks both length and
                // every character, so a prefix or an extension of the password also fails.
                if (expectedPassword != null &&
                        Arrays.equals(expectedPassword, plainCallback.password())) {
                    plainCallback.authenticated(true);
                }

            }
        }
    }

    @Override
    public void close() {

    }
}
