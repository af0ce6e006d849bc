/*
 * Holds the default advertised HTTP listener, a local address on port 8090.
 */
package io.confluent.rbacapi.utils;

public class MdsConfigUtil {

  public static final String DEFAULT_HTTP_ADVERTISED_LISTENER = "http://localhost:8090";
}
