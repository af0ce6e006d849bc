package io.confluent.tokenapi.jwt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Principal;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.ReservedClaimNames;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues and reads back signed tokens (RS256). The key pair comes from the PEM file of the
 * "token.key.path" setting: an RSA private key in PKCS#8 form, from which the public key is
 * derived.
 */
public class JwtProvider {

  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";
  public static final String TOKEN_ISSUER_CONFIG = "token.issuer";
  private static final long TOKEN_LIFETIME_SECONDS = 3600;

  private PrivateKey privateKey;
  private String issuer;
  private JwtConsumer tokenReader;

  public JwtProvider() {
  }

  public void configure(Map<String, ?> configs) {
    issuer = (String) configs.get(TOKEN_ISSUER_CONFIG);
    String keyPath = (String) configs.get(TOKEN_KEY_PATH_CONFIG);
    try {
      String pem = new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII);
      int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
      int end = pem.indexOf("-----END PRIVATE KEY-----");
      if (begin < 0 || end < begin) {
        throw new IllegalArgumentException("No PKCS#8 private key in " + keyPath);
      }
      String base64 = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end)
          .replaceAll("\\s", "");
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) keyFactory.generatePrivate(
          new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
      privateKey = rsaKey;
      PublicKey publicKey = keyFactory.generatePublic(
          new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
      tokenReader = new JwtConsumerBuilder()
          .setRequireExpirationTime()
          .setRequireSubject()
          .setExpectedIssuer(issuer)
          .setSkipDefaultAudienceValidation()
          .setVerificationKey(publicKey)
          .build();
    } catch (IOException e) {
      throw new UncheckedIOException("Token key file could not be read: " + keyPath, e);
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new IllegalArgumentException("No RSA private key in " + keyPath, e);
    }
  }

  /**
   * A token for the principal, valid for tokenLifetime() seconds.
   */
  public String newJwsToken(Principal principal, String[] audiences) throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    claims.setSubject(principal.getName());
    claims.setAudience(audiences);
    claims.setIssuedAtToNow();
    NumericDate expiry = NumericDate.now();
    expiry.addSeconds(TOKEN_LIFETIME_SECONDS);
    claims.setExpirationTime(expiry);

    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Lifetime of the tokens issued, in seconds.
   */
  public long tokenLifetime() {
    return TOKEN_LIFETIME_SECONDS;
  }

  /**
   * The subject of a token that this provider signed and that has not expired.
   */
  public String authenticatedSubject(String token) throws InvalidJwtException {
    return tokenReader.processToClaims(token).getClaimValueAsString(ReservedClaimNames.SUBJECT);
  }
}
