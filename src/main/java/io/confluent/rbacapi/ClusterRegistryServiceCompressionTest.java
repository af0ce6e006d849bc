package io.confluent.rbacapi;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import functional.stubs.StubAuthCache;
import functional.stubs.StubAuthorizer;
import functional.stubs.StubDynamicConfigurator;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.exceptions.ClusterRegistryGenericClientErrorException;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.GzipRegistryValueCodec;
import io.confluent.rbacapi.services.PlainRegistryValueCodec;
import io.confluent.rbacapi.services.RegistryValueCodec;
import io.confluent.security.roledefinitions.RbacRoles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.ScopeBuilder;

/**
 * Verifies the opt-in compression of the cluster registry, which avoids the 32767-byte
 * dynamic-config limit, against the {@link ClusterRegistryService} write/read path. Built
 * directly over the stubs so the codec can be chosen per test.
 */
public class ClusterRegistryServiceCompressionTest {

  /**
   * Static because the codecs are shared by every test; each test still builds its own service and
   * configurator.
   */
  private static final KafkaPrincipal BOB = new KafkaPrincipal("User", "Bob");
  private static final RegistryValueCodec PLAIN = new PlainRegistryValueCodec();
  private static final RegistryValueCodec GZIP = new GzipRegistryValueCodec();

  // reads/writes the registry JSON, so the test can build the plain payload the service stores.
  private final ObjectMapper objectMapper = MdsObjectMapperProvider.getObjectMapper();

  private StubDynamicConfigurator configurator;

  @BeforeMethod
  public void setUp() {
    // A fresh configurator per test, so storedValue() only sees what the current test wrote.
    configurator = new StubDynamicConfigurator();
  }

  /**
   * Builds a new service over the current configurator; compress picks GZIP or PLAIN, which
   * decides how values are written and which values are accepted.
   */
  private ClusterRegistryService service(boolean compress) {
    ClusterRegistryGatekeeper gatekeeper = new ClusterRegistryGatekeeper(new StubAuthorizer(),
        new StubAuthCache(RbacRoles.loadDefaultPolicy(false)), "mds");
    // The codec passed to the constructor decides whether the service compresses.
    ClusterRegistryService service = new ClusterRegistryService(objectMapper, gatekeeper, configurator,
        compress ? GZIP : PLAIN);
    // have the stub configurator deliver updates by invoking this service as a Reconfigurable.
    configurator.setReconfigurable(service);
    return service;
  }

  /** The plain (pre-compression) JSON the service writes for {@code clusters}. */
  private String json(List<ClusterInfo> clusters) throws Exception {
    return objectMapper.writeValueAsString(clusters);
  }

  // A multi-tenant registry with compressible host names; at 200 clusters it exceeds the
  // 32767-byte limit as plain JSON yet compresses to under it.
  private static List<ClusterInfo> clusters(int count) {
    // Host names share a long common suffix, which is what lets 200 clusters compress below the
    // limit.
    List<ClusterInfo> clusters = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      clusters.add(new ClusterInfo("tenant-" + i, ScopeBuilder.withKafka("lkc-" + i).build().scope(),
          Collections.singletonList(new HostInfo("lkc-" + i + "-kafka.confluent.svc.cluster.local", 9076)),
          Protocol.SASL_SSL));
    }
    return clusters;
  }

  @Test
  public void reconfigureAcceptsPlainValue() throws Exception {
    ClusterRegistryService service = service(false);
    // reconfigure takes the fully prefixed key; configure below takes the short
    // "cluster.registry.clusters" form.
    service.reconfigure(Map.of("confluent.metadata.server.cluster.registry.clusters", PLAIN.encode(json(clusters(3)))));
    assertEquals(service.getAllClusters().size(), 3);
  }

  @Test
  public void reconfigureAcceptsCompressedValue() throws Exception {
    ClusterRegistryService service = service(true);
    service.reconfigure(Map.of("confluent.metadata.server.cluster.registry.clusters", GZIP.encode(json(clusters(3)))));
    // the gz:-framed value is decoded and applied
    assertEquals(service.getAllClusters().size(), 3);
  }

  @Test
  public void configureAtStartupAcceptsCompressedValue() throws Exception {
    ClusterRegistryService service = service(true);
    service.configure(Map.of("cluster.registry.clusters", GZIP.encode(json(clusters(2)))));
    assertEquals(service.getAllClusters().size(), 2);
  }

  @Test
  public void validateReconfigurationRejectsMalformedCompressedValue() {
    ClusterRegistryService service = service(true);
    // a corrupt gz: value must be rejected at validation.
    assertThrows(ConfigException.class, () ->
        service.validateReconfiguration(Map.of("confluent.metadata.server.cluster.registry.clusters",
            "gz:not*base64!")));
  }

  @Test
  public void configureRejectsMalformedCompressedValue() {
    ClusterRegistryService service = service(true);
    assertThrows(ConfigException.class, () ->
        service.configure(Map.of("cluster.registry.clusters", "gz:not*base64!")));
  }

  @Test
  public void compressionOffRejectsCompressedValue() throws Exception {
    // With compression off, a gz:-framed value in the config must be rejected.
    ClusterRegistryService service = service(false);
    // Rejected at reconfigure itself, not only at validation: a plain service does not accept
    // gz:-framed values.
    assertThrows(ConfigException.class, () ->
        service.reconfigure(Map.of("confluent.metadata.server.cluster.registry.clusters", GZIP.encode(json(clusters(3))))));
  }

  /** the raw {@code confluent.metadata.server.cluster.registry.clusters} value the service wrote to dynamic config. */
  private String storedValue() throws Exception {
    // get() blocks on the configurator future; the value comes from the stub's stored entries.
    ConfigEntry entry = ((Config) configurator.getClusterConfig().get())
        .get("confluent.metadata.server.cluster.registry.clusters");
    // null means the key was never written, which the rejection tests rely on to prove nothing
    // reached the store.
    return entry == null ? null : entry.value();
  }

  @Test
  public void writesCompressedValueWhenEnabled() throws Exception {
    ClusterRegistryService service = service(true);
    service.overwriteClusters(BOB, clusters(3));
    assertTrue(storedValue().startsWith("gz:"));
    assertEquals(service.getAllClusters().size(), 3);
  }

  @Test
  public void writesPlainValueWhenDisabled() throws Exception {
    ClusterRegistryService service = service(false);
    service.overwriteClusters(BOB, clusters(3));
    // the stored value is the plain-encoded JSON when compression is off
    assertEquals(storedValue(), PLAIN.encode(json(service.getAllClusters())));
  }

  @Test
  public void oversizedPlainRegistryIsRejectedWithCompressionHint() throws Exception {
    ClusterRegistryService service = service(false);
    try {
      service.overwriteClusters(BOB, clusters(200));
      fail("expected the size check to reject the write");
    } catch (ClusterRegistryGenericClientErrorException e) {
      assertTrue(e.getMessage().contains("32767-byte limit"), e.getMessage());
      // the message points at the compression setting
      assertTrue(e.getMessage().contains("confluent.metadata.server.cluster.registry.compression.enable"),
          e.getMessage());
    }
    // not written: both the backing store and the in-memory cache are unchanged
    assertEquals(storedValue(), null);
    // The cache is also unchanged, so the size check runs before anything is applied.
    assertEquals(service.getAllClusters().size(), 0);
  }

  @Test
  public void sameRegistryFitsWhenCompressed() throws Exception {
    // the same 200-cluster registry the plain codec rejects above fits once compressed
    ClusterRegistryService service = service(true);
    service.overwriteClusters(BOB, clusters(200));
    assertEquals(service.getAllClusters().size(), 200);
  }

  /**
   * High-entropy hostnames so the JSON does not deflate below the write limit, which lets us
   * construct a registry that stays oversized even with compression on.
   */
  private static List<ClusterInfo> incompressible(int count) {
    // Fixed seed keeps the host names, and therefore the compressed size, the same on every run.
    Random random = new Random(42);
    List<ClusterInfo> clusters = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      List<HostInfo> hosts = new ArrayList<>();
      // 3 hosts x 60 random letters = 180 letters per cluster; at log2(26) ≈ 4.7 bits each, 1000
      // clusters hold about 106 KB of entropy, far above 32767 bytes after any compression.
      for (int h = 0; h < 3; h++) {
        StringBuilder label = new StringBuilder();
        for (int c = 0; c < 60; c++) {
          label.append((char) ('a' + random.nextInt(26)));
        }
        hosts.add(new HostInfo(label + ".example.com", 9092));
      }
      clusters.add(new ClusterInfo("c-" + i, ScopeBuilder.withKafka("k-" + i).build().scope(),
          hosts, Protocol.SASL_SSL));
    }
    return clusters;
  }

  @Test
  public void oversizedEvenWhenCompressedIsRejected() throws Exception {
    ClusterRegistryService service = service(true);
    try {
      service.overwriteClusters(BOB, incompressible(1000));
      fail("expected the size check to reject the write");
    } catch (ClusterRegistryGenericClientErrorException e) {
      assertTrue(e.getMessage().contains("even when compressed"), e.getMessage());
    }
    assertEquals(service.getAllClusters().size(), 0);
  }

  @Test
  public void deleteIsAllowedToShrinkTheRegistry() throws Exception {
    // deleting a cluster from a large registry is accepted
    ClusterRegistryService service = service(true);
    // Each call writes the whole registry, so the delete is checked against the same size limits
    // as the 200-cluster write.
    service.overwriteClusters(BOB, clusters(200));
    service.deleteNamedCluster(BOB, "tenant-0");
    assertEquals(service.getAllClusters().size(), 199);
  }

  @Test
  public void registryLargerThanDecodeCapIsRejected() throws Exception {
    // a registry over the uncompressed size cap must be rejected even though it could
    // compress small enough to fit the wire limit.
    ClusterRegistryService service = service(true);
    try {
      // 5000 clusters is 25 blocks of 200, each at least as large as the first 200 that already
      // exceed 32767 bytes plain, so the uncompressed JSON is over about 819 KB.
      service.overwriteClusters(BOB, clusters(5000));
      fail("expected the uncompressed size cap to reject the write");
    } catch (ClusterRegistryGenericClientErrorException e) {
      assertTrue(e.getMessage().contains("uncompressed"), e.getMessage());
    }
    // Neither the store nor the cache changes when the uncompressed cap rejects the write.
    assertEquals(storedValue(), null);
    assertEquals(service.getAllClusters().size(), 0);
  }
}
