/*
 * Checks GzipRegistryValueCodec three ways: encoded JSON starts with COMPRESSED_PREFIX and decodes
 * back to the input, text without that prefix decodes to itself unchanged, and encoding a 100 KB
 * string that compresses badly throws ValueTooLargeException.
 */
package io.confluent.rbacapi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class GzipRegistryValueCodecTest {

  private final GzipRegistryValueCodec codec = new GzipRegistryValueCodec();

  @Test
  public void encodesDecodesAndRefuses() {
    String json = "[{\"clusterName\":\"theMdsKafkaCluster\",\"scope\":{\"clusters\":"
        + "{\"kafka-cluster\":\"KID\"}}}]";
    String encoded = codec.encode(json);
    assertTrue(encoded.startsWith(GzipRegistryValueCodec.COMPRESSED_PREFIX));
    assertEquals(json, codec.decode(encoded));

    assertEquals(json, codec.decode(json));

    // Random text barely compresses, so 100 KB stays far above the 32767-character limit.
    byte[] noise = new byte[100 * 1024];
    new Random(7).nextBytes(noise);
    StringBuilder incompressible = new StringBuilder();
    for (byte b : noise) {
      // The low four bits of each byte pick one of the 16 letters a to p, which gives 102400
      // characters of random text.
      incompressible.append((char) ('a' + (b & 0x0f)));
    }
    assertThrows(ValueTooLargeException.class, () -> codec.encode(incompressible.toString()));
  }
}
