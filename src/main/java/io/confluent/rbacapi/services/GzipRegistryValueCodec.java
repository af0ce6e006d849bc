package io.confluent.rbacapi.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP+Base64 codec for the Cluster Registry.
 *
 * <p>A dynamic config value may be at most 32,767 characters long. Compressing the registry lets a
 * value of up to {@link #MAX_CLUSTER_REGISTRY_BYTES} uncompressed bytes be stored within that limit,
 * as long as it compresses well enough.
 *
 * <p>Format: the gzip-compressed UTF-8 JSON, Base64-encoded and prefixed with
 * {@link #COMPRESSED_PREFIX}. Values without the prefix are returned unchanged by
 * {@link #decode(String)}.
 */
public final class GzipRegistryValueCodec implements RegistryValueCodec {

  /** Prefix marking an encoded value, so decode can tell gzip-Base64 apart from plain JSON. */
  public static final String COMPRESSED_PREFIX = "gz:";

  /** Safety ceiling on uncompressed registry size. */
  public static final int MAX_CLUSTER_REGISTRY_BYTES = 800 * 1024; // 819,200

  @Override
  public String encode(String json) {
    byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
    // Checked before compressing, so an oversized registry is rejected without spending time on
    // gzip.
    if (utf8.length > MAX_CLUSTER_REGISTRY_BYTES) {
      throw new ValueTooLargeException(String.format("Cluster Registry is %d bytes uncompressed,"
          + " exceeding the %d-byte limit for a compressed value.",
          utf8.length, MAX_CLUSTER_REGISTRY_BYTES));
    }
    String encoded = COMPRESSED_PREFIX
        + Base64.getEncoder().encodeToString(gzip(utf8));
    // 32767 is the maximum length of a dynamic config value
    if (encoded.length() > 32767) {
      throw new ValueTooLargeException(String.format("Cluster Registry would be %d bytes even when"
          + " compressed, exceeding the %d-byte limit of a dynamic config value.",
          encoded.length(), 32767));
    }
    return encoded;
  }

  @Override
  public String decode(String value) {
    // Null and unprefixed values pass through unchanged, so plain JSON written without compression
    // still reads back.
    if (!isGzipped(value)) {
      return value;
    }
    try {
      // The prefix is stripped after trim, matching the trimmed check in isGzipped, so surrounding
      // whitespace is tolerated.
      byte[] gzipped = Base64.getDecoder().decode(value.trim().substring(COMPRESSED_PREFIX.length()));
      return new String(gunzip(gzipped), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException | IOException e) {
      throw new IllegalArgumentException("Invalid compressed Cluster Registry value: " + e.getMessage(), e);
    }
  }

  private static boolean isGzipped(String value) {
    return value != null && value.trim().startsWith(COMPRESSED_PREFIX);
  }

  private static byte[] gzip(byte[] bytes) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(bytes);
    } catch (IOException e) {
      // Writing to an in-memory stream does not fail
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /**
   * Decompress, refusing to allocate more than {@link #MAX_CLUSTER_REGISTRY_BYTES} so a malformed
   * or hostile value cannot exhaust the heap.
   */
  private static byte[] gunzip(byte[] bytes) throws IOException {
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
      // Reading one byte past the limit is what tells an exactly-at-limit value apart from an
      // oversized one.
      byte[] result = gzip.readNBytes(MAX_CLUSTER_REGISTRY_BYTES + 1);
      if (result.length > MAX_CLUSTER_REGISTRY_BYTES) {
        throw new IOException("Decompressed value exceeds " + MAX_CLUSTER_REGISTRY_BYTES + " bytes");
      }
      return result;
    }
  }
}
