package io.confluent.security.auth.metadata;

import java.net.URL;
import java.util.Collection;

/**
 * The metadata store that the host hands to the API.
 */
public interface AuthStore {

  AuthCache authCache();

  /**
   * The writer of role bindings, or null where this store takes no writes.
   */
  AuthWriter writer();

  /**
   * URLs of the metadata servers that serve the given protocol.
   */
  Collection<URL> activeNodeUrls(String protocol);
}
