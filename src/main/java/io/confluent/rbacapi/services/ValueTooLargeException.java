package io.confluent.rbacapi.services;

/**
 * Thrown when a registry value cannot be stored within the size limit.
 */
public class ValueTooLargeException extends RuntimeException {

  public ValueTooLargeException(String message) {
    super(message);
  }
}
