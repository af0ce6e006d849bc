/*
 * Lets a broker host the RBAC REST application. configure keeps only the broker settings under the
 * metadata server prefix, with the prefix removed, and parses them into the application's
 * configuration; onUpdate records the cluster id; start builds the application with a new token
 * provider and starts it; close stops it. Calls must come in that order: start reads the
 * configuration and cluster id held at that moment. Start and stop failures are rethrown as
 * KafkaException.
 */
package io.confluent.rbacapi.brokerplugin;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.rbac.RbacProvider;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * The API as a broker plug-in. The broker configures it (its settings under
 * "confluent.metadata.server." become the application's, prefix stripped), tells it the cluster
 * id, and starts it with its authorizer, metadata store and credential handler.
 */
public class MetadataServerImpl implements Configurable, ClusterResourceListener, Closeable {

  /**
   * Example: "confluent.metadata.server.listeners" reaches the application as "listeners".
   */
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";

  /**
   * Null until onUpdate runs; start passes whatever value it holds at that moment.
   */
  protected String metadataClusterId;
  private RbacApiAppConfig config;
  private RbacApiApplication rbacApp;

  @Override
  public void configure(Map<String, ?> brokerConfigs) {
    // Broker settings without the prefix are dropped, so base broker values never reach the
    // application.
    Map<String, Object> appConfigs = new HashMap<>();
    brokerConfigs.forEach((key, value) -> {
      if (key.startsWith(METADATA_SERVER_PREFIX)) {
        appConfigs.put(key.substring(METADATA_SERVER_PREFIX.length()), value);
      }
    });
    // Parsing here makes a bad setting fail while the broker is being configured, before start.
    config = new RbacApiAppConfig(appConfigs);
  }

  @Override
  public void onUpdate(ClusterResource clusterResource) {
    // Replaced on every update; an application already started keeps the id it was given.
    metadataClusterId = clusterResource.clusterId();
  }

  public String providerName() {
    return RbacProvider.PROVIDER_NAME;
  }

  public void start(Authorizer authorizer, AuthStore authStore,
                    AuthenticateCallbackHandler credentialCallbackHandler) {
    // Each start uses a fresh token provider; the application configures it only when tokens are
    // on.
    rbacApp = getRbacApp(authorizer, authStore, credentialCallbackHandler, config,
        new JwtProvider());
    try {
      rbacApp.start();
    } catch (Exception e) {
      throw new KafkaException("Metadata server could not start", e);
    }
  }

  /**
   * Factory kept separate so a subclass can substitute the application or the token provider.
   */
  protected RbacApiApplication getRbacApp(Authorizer authorizer, AuthStore authStore,
                                          AuthenticateCallbackHandler authenticateCallbackHandler,
                                          RbacApiAppConfig config, JwtProvider jwtProvider) {
    return new RbacApiApplication(config, authorizer, authStore, jwtProvider,
        authenticateCallbackHandler, metadataClusterId);
  }

  @Override
  public void close() {
    // A server that was never started has nothing to stop, so close does nothing.
    if (rbacApp != null) {
      try {
        rbacApp.stop();
      } catch (Exception e) {
        throw new KafkaException("Metadata server could not stop", e);
      }
    }
  }
}
