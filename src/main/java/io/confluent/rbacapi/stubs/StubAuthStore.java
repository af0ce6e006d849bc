/*
 * Implements AuthStore for the stub server by holding the supplied AuthCache and answering
 * topology questions with fixed local values. This node always reports itself as master writer,
 * and the master writer URL and the single active node URL are the same, chosen by protocol.
 * Lifecycle and configuration methods do nothing.
 */
package io.confluent.rbacapi.stubs;

import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public class StubAuthStore implements AuthStore {

    // Contains an instance of authCache
    private AuthCache authCache;

    public StubAuthStore(AuthCache authCache) {
        // The cache is kept by reference, so role bindings put into it are what authCache()
        // returns.
        this.authCache = authCache;
    }

    public CompletionStage<Void> startReader() {
        return null;
    }

    public void startService(Collection<URL> serverUrls) {
    }

    @Override
    public AuthCache authCache() {
        return authCache;
    }

    public AuthWriter writer() {
        return null;
    }

    public boolean isMasterWriter() {
        return true;
    }

    /**
     * Only the exact, case-sensitive string "http" selects the HTTP listener; any other value,
     * null included, gets the HTTPS URL.
     */
    public URL masterWriterUrl(String protocol) {
        try {
            if ("http".equals(protocol)) {
                return new URL(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
            } else {
                return new URL("https://localhost:8090");
            }
        } catch (MalformedURLException e) {
            // Turns the checked MalformedURLException into an unchecked one so the method needs no
            // throws clause.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Mirrors masterWriterUrl, so the one active node is the master itself; the returned list is
     * immutable.
     */
    public Collection<URL> activeNodeUrls(String protocol) {
        try {
            if ("http".equals(protocol)) {
                return Collections.singletonList(new URL(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER));
            } else {
                return Collections.singletonList(new URL("https://localhost:8090"));
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException();
        }
    }

    public void close() throws IOException {

    }

    public void configure(Map<String, ?> configs) {

    }

}
