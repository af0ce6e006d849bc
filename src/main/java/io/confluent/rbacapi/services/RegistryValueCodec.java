package io.confluent.rbacapi.services;

/**
 * Turns a Cluster Registry JSON text into the value that is stored, and back.
 */
public interface RegistryValueCodec {

  String encode(String json);

  String decode(String value);
}
