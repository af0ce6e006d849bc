package io.confluent.security.auth.provider.rbac;

/**
 * The broker's RBAC provider; a metadata server plug-in is paired with the provider of the same
 * name.
 */
public class RbacProvider {

  public static final String PROVIDER_NAME = "RBAC";

  public String providerName() {
    return PROVIDER_NAME;
  }
}
