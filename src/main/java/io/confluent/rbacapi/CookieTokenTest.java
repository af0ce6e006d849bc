/*
 * Tests the auth-token cookie that TokenResource builds when issuing and clearing tokens. Setup
 * mocks a security context whose principal is Alice and a JwtProvider that returns "fake jwt" for
 * any token request. Each test then wraps a real TokenService in a Mockito spy, stubs its
 * getTokenLifeTime to 60 and passes it to a new TokenResource. Tests check the auth_token cookie's
 * max age, value and Set-Cookie attributes, and that the response body's expires_in matches the
 * cookie's max age.
 */
package io.confluent.rbacapi;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyMap;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.base.TokenResource;
import io.confluent.tokenapi.services.TokenService;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.UserPrincipal;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class CookieTokenTest  {


  @Mock
  private SecurityContext aliceContext;
  @Mock
  private JwtProvider jwtProvider;


  private TokenResource tokenResource;
  private MultivaluedMap<String, String> headers;

  @Before
  public void setUp() throws Exception {
    // Fills the @Mock fields, so it must run before the when(...) stubbing below, which would
    // otherwise act on null fields.
    MockitoAnnotations.initMocks(this);
    when(aliceContext.getUserPrincipal()).thenReturn(new UserPrincipal("Alice", null));

    // mock provider
    when(jwtProvider.tokenLifetime()).thenReturn(60L);
    // The matchers accept any arguments, so every call to newJwsToken in a test returns the same
    // fixed string.
    when(
        jwtProvider.newJwsToken(any(Principal.class),
          anyMap(),
          anyLong(),
          anyString()
        )
    ).thenReturn("fake jwt");
    this.headers = new MultivaluedHashMap<String, String>();
  }

  @After
  public void tearDown() throws Exception {
    KafkaTestUtils.verifyThreadCleanup();
  }


  @Test
  public void testSetCookie() throws Exception {

    TokenService tokenService = spy(new TokenService(jwtProvider));
    tokenResource = new TokenResource(tokenService);
    // doReturn is used on the spy because when(...) would call the real getTokenLifeTime while
    // stubbing; any arguments now yield 60.
    doReturn(60L).when(tokenService).getTokenLifeTime(any(), anyLong());
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext,headers,aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    Assert.assertEquals(60L, cookies.get("auth_token").getMaxAge());

  }

  @Test
  public void testCookieSecure() throws Exception {

    TokenService tokenService = spy(new TokenService(jwtProvider));
    tokenResource = new TokenResource(tokenService);
    doReturn(60L).when(tokenService).getTokenLifeTime(any(), anyLong());
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext,headers,aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    Assert.assertEquals("", cookies.get("auth_token").getValue());


  }

  @Test
  public void testCookieAndResponseTokenEqual() throws Exception {
    //Response jwt should be 'expires_in' format and Cookie jwt 'max_age'
    //this test is checking if cookie expiration equals the jwt expiration on the response

    TokenService tokenService = spy(new TokenService(jwtProvider));
    tokenResource = new TokenResource(tokenService);
    doReturn(60L).when(tokenService).getTokenLifeTime(any(), anyLong());
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext,headers,aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    int cookieMaxAge = cookies.get("auth_token").getMaxAge();
    String body = new ObjectMapper().writeValueAsString(resp.getEntity());
    // Lookbehind and lookahead keep only the text between the expires_in key and the next closing
    // brace, matched lazily; for a body ending in "expires_in":60} the match is 60.
    Pattern getExpirationPattern = Pattern.compile("(?<=expires_in\":)(.*?)(?=})");
    Matcher matcher = getExpirationPattern.matcher(body);
    // If nothing matches, the group() call below throws IllegalStateException, which fails the
    // test.
    matcher.find();

    // The cookie max age is an int, so it is joined to an empty string to compare it as text with
    // the regex match.
    Assert.assertEquals("" + cookieMaxAge, matcher.group());

  }

  @Test
  public void testCookieAndResponseTokenDeletion() throws Exception {
    //this test is checking if cookie expiration equals zero

    TokenService tokenService = spy(new TokenService(jwtProvider));
    tokenResource = new TokenResource(tokenService);
    doReturn(60L).when(tokenService).getTokenLifeTime(any(), anyLong());
    List<String> aud = new ArrayList<String>();
    // clearToken takes no arguments, so the spy stub and the audience list are not used in this
    // test.
    Response resp = tokenResource.clearToken();
    Map<String, NewCookie> cookies = resp.getCookies();
    Assert.assertEquals(0, cookies.get("auth_token").getMaxAge());

  }

  @Test
  public void testCookieSameSite() {

    TokenService tokenService = spy(new TokenService(jwtProvider));
    tokenResource = new TokenResource(tokenService);
    doReturn(60L).when(tokenService).getTokenLifeTime(any(), anyLong());
    Response resp = tokenResource.issueToken(aliceContext, headers, new ArrayList<>());
    String cookieString = resp.getHeaderString("Set-Cookie");
    // Reads the raw header rather than getCookies() so that attributes such as SameSite can be
    // checked on the string.
    NewCookie cookie = NewCookie.valueOf(cookieString);

    Assert.assertEquals("",cookie.getValue());
    Assert.assertTrue(cookie.isSecure());
    Assert.assertTrue(cookie.isHttpOnly());

    String[] parts = cookieString.split(";");
    // The flag makes the test fail when no SameSite attribute is present at all, since the
    // assertion in the loop would then never run.
    boolean found = false;
    for (String part : parts) {
      if (part.trim().startsWith("SameSite")) {
        found = true;
        Assert.assertEquals("SameSite=Lax", part.trim());
      }
    }
    Assert.assertTrue(found);

  }

}
