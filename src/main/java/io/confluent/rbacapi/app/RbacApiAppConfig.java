/*
 * Defines the settings of the RBAC REST application on top of the base REST settings. The
 * authentication method, the token switch and the two token settings are added to the base
 * definition, and the constructor parses and validates a property map against it.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class RbacApiAppConfig extends RestConfig {

  /**
   * Default listener: all interfaces, port 8090, plain HTTP.
   */
  public static final String LISTENERS_DEFAULT = "http://0.0.0.0:8090";

  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String AUTHENTICATION_METHOD_NONE = "NONE";
  public static final String AUTHENTICATION_METHOD_BASIC = "BASIC";

  public static final String TOKEN_AUTH_ENABLE_CONFIG = "token.auth.enable";

  /**
   * The validator admits only NONE or BASIC for the method; the key path and issuer are read by
   * the token provider, which is configured with all these values.
   */
  private static final ConfigDef CONFIG_DEF = baseConfigDef(LISTENERS_DEFAULT)
      .define(AUTHENTICATION_METHOD_CONFIG, ConfigDef.Type.STRING, AUTHENTICATION_METHOD_NONE,
          ConfigDef.ValidString.in(AUTHENTICATION_METHOD_NONE, AUTHENTICATION_METHOD_BASIC),
          ConfigDef.Importance.HIGH, "How callers are authenticated: NONE or BASIC")
      .define(TOKEN_AUTH_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN, false,
          ConfigDef.Importance.HIGH, "Whether tokens are issued and accepted")
      .define(JwtProvider.TOKEN_KEY_PATH_CONFIG, ConfigDef.Type.STRING, "",
          ConfigDef.Importance.HIGH, "PEM file with the key pair that signs tokens")
      .define(JwtProvider.TOKEN_ISSUER_CONFIG, ConfigDef.Type.STRING, "Confluent",
          ConfigDef.Importance.LOW, "Issuer named in the tokens");

  /**
   * Parsing happens here, so an invalid value fails at construction rather than at the first
   * request.
   */
  public RbacApiAppConfig(Map<String, ?> props) {
    super(CONFIG_DEF, props);
  }
}
