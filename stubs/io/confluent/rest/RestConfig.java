/*
 * Stand-in for the REST framework's RestConfig (io.confluent.rest), which no package registry
 * serves: the settings that Application reads, on Kafka's AbstractConfig.
 */
package io.confluent.rest;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class RestConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String LISTENERS_DEFAULT = "http://0.0.0.0:8080";
  public static final String IDLE_TIMEOUT_MS_CONFIG = "idle.timeout.ms";
  public static final long IDLE_TIMEOUT_MS_DEFAULT = 30000;

  public RestConfig(ConfigDef definition) {
    this(definition, Collections.emptyMap());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }

  public static ConfigDef baseConfigDef() {
    return baseConfigDef(LISTENERS_DEFAULT);
  }

  /**
   * The framework's settings, with the listeners an application serves on when none are set.
   */
  public static ConfigDef baseConfigDef(String listenersDefault) {
    return new ConfigDef()
        .define(LISTENERS_CONFIG, ConfigDef.Type.LIST, listenersDefault,
            ConfigDef.Importance.HIGH, "Comma-separated URLs to serve on, e.g. http://0.0.0.0:8080")
        .define(IDLE_TIMEOUT_MS_CONFIG, ConfigDef.Type.LONG, IDLE_TIMEOUT_MS_DEFAULT,
            ConfigDef.Importance.LOW, "Idle timeout of the server's connections, in ms");
  }
}
