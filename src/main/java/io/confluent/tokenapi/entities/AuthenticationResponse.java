package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A token issued to an authenticated caller, with its type and its lifetime in seconds.
 */
public class AuthenticationResponse {

  private final String authenticationToken;
  private final String tokenType;
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authenticationToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    this.authenticationToken = authenticationToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("auth_token")
  public String authenticationToken() {
    return authenticationToken;
  }

  @JsonProperty("token_type")
  public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }
}
