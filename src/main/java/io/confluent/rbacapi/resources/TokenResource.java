/*
 * Issues a signed token to a caller who authenticated with Basic credentials. The token names that
 * caller's principal with one fixed audience and is returned with the Bearer type and the
 * provider's token lifetime.
 */
package io.confluent.rbacapi.resources;

import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.lang.JoseException;

/**
 * Issues a token to a caller authenticated with Basic credentials.
 */
@Path("/security/1.0/authenticate")
@Produces(MediaType.APPLICATION_JSON)
public class TokenResource {

  public static final String TOKEN_AUDIENCE = "Confluent";

  private final JwtProvider jwtProvider;

  public TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @GET
  public AuthenticationResponse issueToken(@Context SecurityContext securityContext)
      throws JoseException {
    // Any other authentication scheme gets a 401 whose challenge names Basic.
    if (!SecurityContext.BASIC_AUTH.equals(securityContext.getAuthenticationScheme())) {
      throw new NotAuthorizedException(SecurityContext.BASIC_AUTH);
    }
    // The audience array holds only TOKEN_AUDIENCE.
    String token = jwtProvider.newJwsToken(securityContext.getUserPrincipal(),
        new String[] {TOKEN_AUDIENCE});
    return new AuthenticationResponse(token, "Bearer", jwtProvider.tokenLifetime());
  }
}
