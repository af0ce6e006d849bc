/*
 * Runs before resource matching and replaces each request's security context with one that names
 * the caller as a Kafka user principal. filter chooses the path: a Bearer header goes to the token
 * provider when one is set; otherwise, in BASIC mode, basicUser splits the header's credentials
 * and asks the callback handler to check the password. With neither path taken the anonymous
 * principal stays. A rejected credential throws NotAuthorizedException before any resource runs.
 * CallerContext carries the caller, the scheme and the transport's secure flag on to the
 * resources.
 */
package io.confluent.rbacapi.app;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.annotation.Priority;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Sets the caller of each request. With BASIC, the credentials are checked through the handler
 * (a NameCallback whose default name is the user, then a PlainAuthenticateCallback); with tokens
 * on, a Bearer token signed by the provider is accepted as its subject. Otherwise the caller is
 * User:ANONYMOUS. Missing or wrong credentials answer 401.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

  /**
   * Matched case-sensitively with one trailing space by filter; the same word is the challenge on
   * a rejected token.
   */
  public static final String BEARER_AUTH = "Bearer";

  private final boolean basic;
  /**
   * Null when tokens are off, which makes filter skip the Bearer branch entirely.
   */
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler callbackHandler;

  /**
   * A null jwtProvider means tokens are off.
   */
  public AuthenticationFilter(boolean basic, JwtProvider jwtProvider,
                              AuthenticateCallbackHandler callbackHandler) {
    this.basic = basic;
    this.jwtProvider = jwtProvider;
    this.callbackHandler = callbackHandler;
  }

  @Override
  public void filter(ContainerRequestContext request) throws IOException {
    String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
    // Stays the anonymous principal, with a null scheme, when tokens are off or the header is not
    // Bearer and BASIC is off.
    KafkaPrincipal caller = KafkaPrincipal.ANONYMOUS;
    String scheme = null;
    // The Bearer branch wins over BASIC, so with both on a Bearer header is never sent to the
    // callback handler. With tokens off, a Bearer header in BASIC mode fails basicUser's prefix
    // check and answers 401.
    if (jwtProvider != null && authorization != null
        && authorization.startsWith(BEARER_AUTH + " ")) {
      try {
        // Strips "Bearer " (7 characters) and uses the verified token's subject as the user name.
        caller = new KafkaPrincipal(KafkaPrincipal.USER_TYPE,
            jwtProvider.authenticatedSubject(authorization.substring(BEARER_AUTH.length() + 1)));
      } catch (InvalidJwtException e) {
        throw new NotAuthorizedException(BEARER_AUTH);
      }
      scheme = BEARER_AUTH;
    } else if (basic) {
      caller = basicUser(authorization);
      scheme = SecurityContext.BASIC_AUTH;
    }
    // Only the caller and scheme change; isSecure is copied from the context the container set, so
    // resources still see whether the connection was encrypted.
    request.setSecurityContext(new CallerContext(caller, scheme,
        request.getSecurityContext().isSecure()));
  }

  /**
   * Returns the user only after the handler marks the password as authenticated; every other
   * outcome throws.
   */
  private KafkaPrincipal basicUser(String authorization) throws IOException {
    String prefix = SecurityContext.BASIC_AUTH + " ";
    // The scheme word is compared ignoring case, so "basic " and "BASIC " both pass; a missing
    // header fails here.
    if (authorization == null || !authorization.regionMatches(true, 0, prefix, 0, prefix.length())) {
      throw new NotAuthorizedException(SecurityContext.BASIC_AUTH);
    }
    String credentials;
    try {
      // Surrounding whitespace is trimmed first; text that is not valid Base64 makes the decoder
      // throw IllegalArgumentException, which becomes a 401.
      credentials = new String(Base64.getDecoder().decode(
          authorization.substring(prefix.length()).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new NotAuthorizedException(SecurityContext.BASIC_AUTH);
    }
    // The first colon splits the pair, so "alice:se:cret" gives user "alice" and password
    // "se:cret"; ":pw" gives an empty user name that still goes to the handler.
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      throw new NotAuthorizedException(SecurityContext.BASIC_AUTH);
    }
    String user = credentials.substring(0, colon);
    // Kept in a local so its authenticated flag can be read after the handler returns.
    PlainAuthenticateCallback passwordCallback =
        new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      callbackHandler.handle(new Callback[] {new NameCallback("User: ", user), passwordCallback});
    } catch (UnsupportedCallbackException e) {
      // A handler that cannot take these callbacks is a setup error, not a bad credential, so it
      // is not answered as 401.
      throw new IllegalStateException("The callback handler cannot check credentials", e);
    }
    if (!passwordCallback.authenticated()) {
      throw new NotAuthorizedException(SecurityContext.BASIC_AUTH);
    }
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user);
  }

  private static class CallerContext implements SecurityContext {
    private final KafkaPrincipal caller;
    private final String scheme;
    private final boolean secure;

    CallerContext(KafkaPrincipal caller, String scheme, boolean secure) {
      this.caller = caller;
      this.scheme = scheme;
      this.secure = secure;
    }

    @Override
    public Principal getUserPrincipal() {
      return caller;
    }

    @Override
    public boolean isUserInRole(String role) {
      // No role is ever reported; access decisions are left to the authorizer rather than to role
      // checks.
      return false;
    }

    @Override
    public boolean isSecure() {
      return secure;
    }

    @Override
    public String getAuthenticationScheme() {
      return scheme;
    }
  }
}
