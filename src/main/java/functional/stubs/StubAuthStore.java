/*
 * Implements AuthStore for functional tests without a running metadata service: it hands back the
 * cache and writer it was built with, and answers leadership questions from a LeaderConfig. Reader
 * and service start-up, the trust cache and the lifecycle methods do nothing. The first
 * constructor builds a StubAuthWriter over the same cache, so writes made through writer() show up
 * in authCache().
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.trustservice.store.TrustCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public class StubAuthStore implements AuthStore {

  public static final String STUB_HTTP_NODE = "http://localhost:2020";

  private final AuthWriter authWriter;
  private AuthCache authCache;
  private LeaderConfig leaderConfig;

  public StubAuthStore(AuthCache authCache, LeaderConfig leaderConfig) {
    this.authCache = authCache;
    // The cast requires the given cache to be a DefaultAuthCache; any other AuthCache fails here
    // with ClassCastException.
    this.authWriter = new StubAuthWriter((DefaultAuthCache) authCache);
    this.leaderConfig = leaderConfig;
  }

  /**
   * Takes a writer of the caller's choosing and leaves leaderConfig unset.
   */
  public StubAuthStore(AuthCache authCache, AuthWriter authWriter) {
    this.authCache = authCache;
    this.authWriter = authWriter;
  }

  @Override
  public CompletionStage<Void> startReader() {
    return null;
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> serverUrls) {
    return null;
  }

  @Override
  public Integer masterWriterId() {
    // Reports writer id 0 whatever leaderConfig says.
    return 0;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public TrustCache trustCache() {
    return null;
  }

  @Override
  public AuthWriter writer() {
    return authWriter;
  }

  @Override
  public boolean isMasterWriter() {
    return leaderConfig.isLeader();
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    // The protocol argument is ignored; the URL comes solely from leaderConfig, and a malformed
    // one surfaces as IllegalArgumentException.
    try {
      return new URL(leaderConfig.getLeaderUrl());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    // A one-element list, so the leader URL is reported as the only active node.
    return Collections.singletonList(masterWriterUrl(protocol));
  }

  @Override
  public void close() throws IOException {

  }

  @Override
  public void configure(Map<String, ?> configs) {

  }
}
