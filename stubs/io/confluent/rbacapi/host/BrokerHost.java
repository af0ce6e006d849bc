/*
 * Stand-in for the Kafka broker that hosts the metadata server plug-in. It does the broker's part
 * and no more: it reads the broker's settings (a properties file, optional), gives the plug-in
 * StubMetadataServerImpl those settings and a new cluster id, and starts it with an in-memory
 * store (InMemoryAuthStore) and StubAuthenticateCallbackHandler. Users' groups, which a broker
 * takes from its directory, are read from the settings instead: user.groups.<user>=<group>,...
 * Run with
 *   mvn -B compile exec:java -Dexec.mainClass=io.confluent.rbacapi.host.BrokerHost [-Dexec.args=FILE]
 */
package io.confluent.rbacapi.host;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.brokerplugin.MetadataServerImpl;
import io.confluent.rbacapi.stubs.StubAuthenticateCallbackHandler;
import io.confluent.rbacapi.stubs.StubMetadataServerImpl;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerHost {

  private static final Logger log = LoggerFactory.getLogger(BrokerHost.class);
  private static final String USER_GROUPS_PREFIX = "user.groups.";

  public static void main(String[] args) throws Exception {
    Properties brokerProperties = new Properties();
    if (args.length > 0) {
      try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
        brokerProperties.load(reader);
      }
    }
    Map<String, Object> brokerConfigs = new HashMap<>();
    brokerProperties.forEach((key, value) -> brokerConfigs.put((String) key, value));
    String clusterId = Uuid.randomUuid().toString();

    // The metadata servers this broker knows of: itself, on the plug-in's listeners.
    List<URL> nodeUrls = new ArrayList<>();
    for (String listener : brokerProperties.getProperty(
        MetadataServerImpl.METADATA_SERVER_PREFIX + RbacApiAppConfig.LISTENERS_CONFIG,
        RbacApiAppConfig.LISTENERS_DEFAULT).split(",")) {
      nodeUrls.add(new URL(listener.trim().replace("0.0.0.0", "localhost")));
    }
    // The metadata cluster keeps the bindings of every cluster: its root scope is the empty one.
    DefaultAuthCache authCache = new DefaultAuthCache(RbacRoles.loadDefaultPolicy(),
        new Scope(Collections.emptyList(), Collections.emptyMap()));
    for (String name : brokerProperties.stringPropertyNames()) {
      if (name.startsWith(USER_GROUPS_PREFIX)) {
        Set<KafkaPrincipal> groups = new HashSet<>();
        for (String group : brokerProperties.getProperty(name).split(",")) {
          groups.add(new KafkaPrincipal("Group", group.trim()));
        }
        String user = name.substring(USER_GROUPS_PREFIX.length());
        authCache.updateGroups(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user), groups);
      }
    }

    MetadataServerImpl metadataServer = new StubMetadataServerImpl();
    metadataServer.configure(brokerConfigs);
    metadataServer.onUpdate(new ClusterResource(clusterId));
    // The plug-in puts its own StubAuthorizer in place of the broker's, so none is handed in.
    metadataServer.start(null, new InMemoryAuthStore(authCache, nodeUrls),
        new StubAuthenticateCallbackHandler());
    Runtime.getRuntime().addShutdownHook(new Thread(metadataServer::close));
    log.info("Broker host started the {} metadata server of cluster {} on {}",
        metadataServer.providerName(), clusterId, nodeUrls);
    Thread.currentThread().join();
  }
}
