package io.confluent.rbacapi.services;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.cpc.multitenant.CpcLogicalClusterMetadata;
import io.confluent.rbacapi.entities.CreateTenantRequest;
import io.confluent.rbacapi.entities.QuotasAndLimits;
import io.confluent.rbacapi.entities.Tenant;
import io.confluent.rbacapi.entities.TenantLimits;
import io.confluent.rbacapi.entities.TenantPhase;
import io.confluent.rbacapi.entities.TenantQuotas;
import io.confluent.rbacapi.entities.TenantQuotasAndLimits;
import io.confluent.rbacapi.exceptions.DuplicateTenantNameException;
import io.confluent.rbacapi.exceptions.InvalidTenantRequestException;
import io.confluent.rbacapi.exceptions.LkcServiceUnavailableException;
import io.confluent.rbacapi.exceptions.TenantIdConflictException;
import io.confluent.rbacapi.exceptions.TenantLicenseLimitExceededException;
import io.confluent.rbacapi.exceptions.TenantNotFoundException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.lkc.BrokerRequestThreads;
import io.confluent.security.lkc.LkcWriter;
import io.confluent.security.lkc.MdsTopicBasedPhysicalClusterMetadata;
import io.confluent.security.lkc.exceptions.InvalidTenantArgumentException;
import io.confluent.security.lkc.exceptions.LkcWriterNotReadyException;
import io.confluent.security.lkc.exceptions.ReactivationWindowExpiredException;
import io.confluent.security.lkc.exceptions.TenantAlreadyExistsException;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.license.LicenseValidator;

/**
 * Tenant operations backed by the in-memory {@link MdsTopicBasedPhysicalClusterMetadata} cache
 * (reads) and the {@link LkcWriter} (writes).
 *
 * <p>Every operation first checks that the cache is loaded. Cache rows are converted into
 * {@link Tenant} / {@link QuotasAndLimits} / {@link TenantQuotasAndLimits} shapes, and writer
 * failures are mapped to the API's exceptions.
 *
 * <h3>Authorization</h3>
 * <ul>
 *   <li><b>Read</b> ({@code Describe}) is granted either at the organization level (the local pkc
 *       scope) or at the tenant level (the tenant's own scope). Lists return only the tenants the
 *       caller may see; a single tenant the caller may not see is reported as not found.</li>
 *   <li><b>Create</b>, <b>Delete</b> (deactivate) and <b>Alter</b> (reactivate, replace, patch) are
 *       checked at the organization level only.</li>
 * </ul>
 *
 * <p>Batched tenant-level checks do not log denials; when a read is denied entirely, one logged
 * organization-level check records the denial.
 */
public class TenantService {

  /**
   * Every tenant is created under these fixed organization and environment ids.
   */
  private static final String DEFAULT_ORG_ID = "default";
  private static final String DEFAULT_ENVIRONMENT_ID = "default";

  // Attempts at generating a tenant id that is not already in use.
  private static final int MAX_CREATE_RETRIES = 5;

  // Without a CPC license, at most this many non-deleted tenants may exist.
  private static final int MAX_TENANTS_WITHOUT_LICENSE = 3;

  // Id alphabet with ambiguous characters (0, 1, i, l, o) removed.
  private static final char[] TENANT_ID_ALPHABET =
      "23456789abcdefghjkmnpqrstuvwxyz".toCharArray();
  /**
   * Six characters from a 31-letter alphabet give 31^6, about 887 million ids.
   */
  private static final int TENANT_ID_LENGTH = 6;

  private static final ResourceType TENANT_RESOURCE_TYPE = new ResourceType("Tenant");
  private static final ResourcePattern TENANT_RESOURCE =
      new ResourcePattern(TENANT_RESOURCE_TYPE, "tenant", PatternType.LITERAL);

  private static final Operation OP_CREATE = new Operation("Create");
  private static final Operation OP_DELETE = new Operation("Delete");
  private static final Operation OP_ALTER = new Operation("Alter");
  private static final Operation OP_DESCRIBE = new Operation("Describe");

  private static final boolean LOG_DENIAL = true;
  private static final boolean SUPPRESS_DENIAL = false;

  private final LkcWriter writer;
  private final MdsTopicBasedPhysicalClusterMetadata cache;
  private final Authorizer authorizer;
  private final String localPkcId;
  private final Scope pkcScope;
  private final LicenseValidator licenseValidator;

  public TenantService(LkcWriter writer,
                       MdsTopicBasedPhysicalClusterMetadata cache,
                       Authorizer authorizer,
                       String localPkcId,
                       LicenseValidator licenseValidator) {
    this.writer = Objects.requireNonNull(writer, "writer");
    this.cache = Objects.requireNonNull(cache, "cache");
    this.authorizer = Objects.requireNonNull(authorizer, "authorizer");
    this.localPkcId = Objects.requireNonNull(localPkcId, "localPkcId");
    this.licenseValidator = licenseValidator;
    this.pkcScope = Scope.kafkaClusterScope(localPkcId);
  }

  /** Lists the visible tenants, optionally filtered by kafka cluster id and phase. */
  public List<Tenant> listTenants(KafkaPrincipal caller, String kafkaClusterIdFilter,
                                  TenantPhase phaseFilter) {
    requireLkcReady();
    if (kafkaClusterIdFilter != null && !localPkcId.equals(kafkaClusterIdFilter)) {
      return Collections.emptyList();
    }
    Set<String> ids = cache.logicalClusterIds();
    // Denials are suppressed here because a tenant-level grant may still make tenants visible.
    boolean authorizedAtOrg =
        isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, TENANT_RESOURCE, SUPPRESS_DENIAL);
    Set<String> visibleIds = authorizedAtOrg
        ? ids
        : tenantsAuthorizedAtTenantLevel(caller, OP_DESCRIBE, ids);
    // Logged only when nothing at all is visible, so a caller with partial tenant-level access
    // produces no denial log.
    if (!authorizedAtOrg && visibleIds.isEmpty()) {
      // One logged probe decides the whole request; do not loop through every tenant.
      isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, TENANT_RESOURCE, LOG_DENIAL);
    }
    // Ids with no non-deleted metadata drop out here, so the result can be shorter than the
    // visible set.
    return visibleIds.stream()
        .map(cache::nonDeletedMetadata)
        .filter(Objects::nonNull)
        .map(TenantService::toTenant)
        .filter(tenant -> phaseFilter == null || tenant.getPhase() == phaseFilter)
        .collect(Collectors.toList());
  }

  /** Returns one tenant. Unknown and not-visible-to-caller both raise not found. */
  public Tenant getTenant(KafkaPrincipal caller, String tenantId) {
    requireLkcReady();
    requireVisible(caller, tenantId);
    // Uses metadata rather than nonDeletedMetadata, so this lookup is not limited to non-deleted
    // tenants the way the lists are.
    return Optional.ofNullable((CpcLogicalClusterMetadata) cache.metadata(tenantId))
        .map(TenantService::toTenant)
        .orElseThrow(() -> new TenantNotFoundException(tenantId));
  }

  /** Returns one tenant's quotas and limits. */
  public QuotasAndLimits getQuotasAndLimits(KafkaPrincipal caller, String tenantId) {
    requireLkcReady();
    requireVisible(caller, tenantId);
    return Optional.ofNullable((CpcLogicalClusterMetadata) cache.metadata(tenantId))
        .map(TenantService::toQuotasAndLimits)
        .orElseThrow(() -> new TenantNotFoundException(tenantId));
  }

  /** Lists the quotas and limits of the visible tenants. */
  public List<TenantQuotasAndLimits> listQuotasAndLimits(
      KafkaPrincipal caller, String kafkaClusterIdFilter, TenantPhase phaseFilter) {
    requireLkcReady();
    if (kafkaClusterIdFilter != null && !localPkcId.equals(kafkaClusterIdFilter)) {
      return Collections.emptyList();
    }
    Set<String> ids = cache.logicalClusterIds();
    boolean authorizedAtOrg =
        isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, TENANT_RESOURCE, SUPPRESS_DENIAL);
    Set<String> visibleIds = authorizedAtOrg
        ? ids
        : tenantsAuthorizedAtTenantLevel(caller, OP_DESCRIBE, ids);
    if (!authorizedAtOrg && visibleIds.isEmpty()) {
      isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, TENANT_RESOURCE, LOG_DENIAL);
    }
    // The phase is derived through toTenant so the filter matches the one used by listTenants.
    return visibleIds.stream()
        .map(cache::nonDeletedMetadata)
        .filter(Objects::nonNull)
        .filter(lcm -> phaseFilter == null
            || toTenant(lcm).getPhase() == phaseFilter)
        .map(lcm -> new TenantQuotasAndLimits(lcm.logicalClusterId(), toQuotasAndLimits(lcm)))
        .collect(Collectors.toList());
  }

  /**
   * Creates a tenant. Requires the local kafka cluster id in the body and {@code Create} at the
   * organization level, enforces the license limit and name uniqueness, then writes the tenant
   * under a newly generated id.
   */
  public Tenant createTenant(KafkaPrincipal caller, CreateTenantRequest request) {
    requireLkcReady();
    // Checks run cheapest and most basic first; the license and name checks read the cache only
    // after authorization succeeds.
    requireLocalPkcInBody(request.getKafkaClusterId());
    requireCreateTenantPermission(caller);
    // The limit and name checks read the cache without a lock, so two concurrent creates can both
    // pass them.
    requireWithinLicenseLimit();
    requireUniqueName(request.getName());
    TenantQuotas quotas = request.getQuotas();
    TenantLimits limits = request.getLimits();
    // Generate an `lkc-cpc…` id that does not collide with any known logical cluster id.
    String tenantId = mintUnusedTenantId();
    // Null quotas or limits pass null for each field, leaving the writer to apply its own
    // defaults.
    CpcLogicalClusterMetadata created = await(writer.createTenant(
        tenantId,
        request.getName(),
        DEFAULT_ORG_ID,
        DEFAULT_ENVIRONMENT_ID,
        quotas == null ? null : quotas.getNetworkIngressByteRate(),
        quotas == null ? null : quotas.getNetworkEgressByteRate(),
        limits == null ? null : limits.getMaxPartitions(),
        limits == null ? null : limits.getMaxMessageSizeBytes(),
        quotas == null ? null : quotas.getBrokerRequestThreads()));
    return toTenant(created);
  }

  private String mintUnusedTenantId() {
    // Ids of stale tenants count as used, so they are never handed out again.
    Set<String> used = cache.logicalClusterIdsIncludingStale();
    // Collisions are only checked against the snapshot taken above; a clash found by the writer
    // surfaces as TenantIdConflictException.
    for (int attempt = 0; attempt < MAX_CREATE_RETRIES; attempt++) {
      String candidate = generateTenantId();
      if (!used.contains(candidate)) {
        return candidate;
      }
    }
    throw new IllegalStateException("Unable to mint an unused tenant id after "
        + MAX_CREATE_RETRIES + " attempts");
  }

  private String generateTenantId() {
    return "lkc-cpc" + NanoIdUtils.randomNanoId(
        NanoIdUtils.DEFAULT_NUMBER_GENERATOR, TENANT_ID_ALPHABET, TENANT_ID_LENGTH);
  }

  /** Deactivates a tenant. */
  public void deactivateTenant(KafkaPrincipal caller, String tenantId) {
    requireLkcReady();
    requireDeleteTenantPermission(caller, tenantId);
    await(writer.deactivateTenant(tenantId));
  }

  /** Reactivates a deactivated tenant. */
  public Tenant reactivateTenant(KafkaPrincipal caller, String tenantId) {
    requireLkcReady();
    requireAlterTenantPermission(caller, tenantId);
    CpcLogicalClusterMetadata updated = await(writer.reactivateTenant(tenantId));
    return toTenant(updated);
  }

  /** Replaces a tenant's quotas and limits as a whole. */
  public QuotasAndLimits replaceQuotasAndLimits(
      KafkaPrincipal caller, String tenantId, QuotasAndLimits body) {
    requireLkcReady();
    requireAlterTenantPermission(caller, tenantId);
    TenantQuotas quotas = body == null ? null : body.getQuotas();
    TenantLimits limits = body == null ? null : body.getLimits();
    CpcLogicalClusterMetadata updated = await(writer.replaceQuotasAndLimits(
        tenantId,
        quotas == null ? null : quotas.getNetworkIngressByteRate(),
        quotas == null ? null : quotas.getNetworkEgressByteRate(),
        limits == null ? null : limits.getMaxPartitions(),
        limits == null ? null : limits.getMaxMessageSizeBytes(),
        quotas == null ? null : quotas.getBrokerRequestThreads()));
    return toQuotasAndLimits(updated);
  }

  /** Applies a merge-patch to a tenant's quotas and limits. */
  public QuotasAndLimits patchQuotasAndLimits(
      KafkaPrincipal caller, String tenantId, JsonNode mergePatch) {
    requireLkcReady();
    requireAlterTenantPermission(caller, tenantId);
    CpcLogicalClusterMetadata updated = await(writer.patchQuotasAndLimits(tenantId, mergePatch));
    return toQuotasAndLimits(updated);
  }

  // ----- authorization -----

  private boolean isVisibleTo(KafkaPrincipal caller, String tenantId) {
    // A single tenant is visible with Describe at the organization scope on that tenant's
    // resource, or at the tenant's own scope.
    return isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, tenantResource(tenantId),
        SUPPRESS_DENIAL)
        || isAuthorizedAtTenantLevel(caller, OP_DESCRIBE, tenantId, SUPPRESS_DENIAL);
  }

  private void requireVisible(KafkaPrincipal caller, String tenantId) {
    // A hidden tenant is reported exactly like a missing one, so existence is not revealed to the
    // caller.
    if (!isVisibleTo(caller, tenantId)) {
      isAuthorizedAtOrganizationLevel(caller, OP_DESCRIBE, TENANT_RESOURCE, LOG_DENIAL);
      throw new TenantNotFoundException(tenantId);
    }
  }

  /** Create: organization-level only; a denial is logged. */
  private void requireCreateTenantPermission(KafkaPrincipal caller) {
    requireOrgAuthorization(caller, OP_CREATE, TENANT_RESOURCE);
  }

  /** Delete (deactivate) on the tenant, checked at the organization level. */
  private void requireDeleteTenantPermission(KafkaPrincipal caller, String tenantId) {
    // Unlike reads, a tenant-level grant is not enough to deactivate a tenant.
    requireOrgAuthorization(caller, OP_DELETE, tenantResource(tenantId));
  }

  /** Alter (reactivate, replace, patch) on the tenant, checked at the organization level. */
  private void requireAlterTenantPermission(KafkaPrincipal caller, String tenantId) {
    requireOrgAuthorization(caller, OP_ALTER, tenantResource(tenantId));
  }

  /** Organization-level authorization with logged denial. */
  private void requireOrgAuthorization(KafkaPrincipal caller, Operation op,
                                       ResourcePattern resource) {
    if (!isAuthorizedAtOrganizationLevel(caller, op, resource, LOG_DENIAL)) {
      throw new AuthorizationException(
          "Tenant:" + op.name() + " at organization level not permitted for " + caller);
    }
  }

  private boolean isAuthorizedAtOrganizationLevel(KafkaPrincipal caller, Operation op,
                                                  ResourcePattern resource,
                                                  boolean logIfDenied) {
    return authorize(caller, op, pkcScope, resource, logIfDenied);
  }

  private boolean isAuthorizedAtTenantLevel(KafkaPrincipal caller, Operation op, String tenantId,
                                            boolean logIfDenied) {
    return authorize(caller, op, Scope.kafkaClusterScope(tenantId),
        tenantResource(tenantId), logIfDenied);
  }

  private boolean authorize(KafkaPrincipal caller, Operation op, Scope scope,
                            ResourcePattern resource, boolean logIfDenied) {
    // Each check sends a single action and takes the first result; only ALLOWED counts as granted.
    AuthorizeResult result = authorizer.authorize(caller, "",
        Collections.singletonList(new Action(scope, resource, op, 1, true, logIfDenied)))
        .get(0);
    return result == AuthorizeResult.ALLOWED;
  }

  private static ResourcePattern tenantResource(String tenantId) {
    return new ResourcePattern(TENANT_RESOURCE_TYPE, tenantId, PatternType.LITERAL);
  }

  /**
   * Batched tenant-level authorization for a list filter, in one authorizer call and without
   * logging denials. Returns the ids the caller is allowed at their own tenant scope.
   */
  private Set<String> tenantsAuthorizedAtTenantLevel(KafkaPrincipal caller, Operation op,
                                                     Set<String> candidateIds) {
    if (candidateIds.isEmpty()) {
      return Collections.emptySet();
    }
    // The set is copied to a list so each result can be matched back to its id by position.
    List<String> ordered = new ArrayList<>(candidateIds);
    List<Action> actions = ordered.stream()
        .map(id -> new Action(Scope.kafkaClusterScope(id), tenantResource(id),
            op, 1, true, SUPPRESS_DENIAL))
        .collect(Collectors.toList());
    List<AuthorizeResult> results = authorizer.authorize(caller, "", actions);
    Set<String> authorized = new HashSet<>();
    // Relies on the authorizer returning one result per action, in the same order.
    for (int i = 0; i < results.size(); i++) {
      if (results.get(i) == AuthorizeResult.ALLOWED) {
        authorized.add(ordered.get(i));
      }
    }
    return authorized;
  }

  /** The request's kafka cluster id is required and must be this metadata service's own pkc. */
  private void requireLocalPkcInBody(String requestedKafkaClusterId) {
    // Unlike the list filters, the cluster id is mandatory when creating a tenant.
    if (requestedKafkaClusterId == null || requestedKafkaClusterId.isEmpty()) {
      throw new InvalidTenantRequestException("kafka_cluster_id is required");
    }
    if (!localPkcId.equals(requestedKafkaClusterId)) {
      throw new InvalidTenantRequestException("kafka_cluster_id " + requestedKafkaClusterId
          + " does not match this metadata service (serves " + localPkcId + ")");
    }
  }

  private void requireLkcReady() {
    if (!cache.isUp()) {
      throw new LkcServiceUnavailableException("LKC metadata cache is loading; retry shortly");
    }
  }

  // ----- create guards (license + name) -----

  private void requireWithinLicenseLimit() {
    // Without a validator no limit applies; with one, only a CPC license lifts the limit of three
    // non-deleted tenants.
    if (licenseValidator != null && !licenseValidator.isSubTypeCpc()) {
      long tenantCount = cache.logicalClusterIds().stream()
          .map(cache::nonDeletedMetadata)
          .filter(Objects::nonNull)
          .count();
      // Uses >= because the new tenant would be one more: with three existing, the fourth is
      // refused.
      if (tenantCount >= MAX_TENANTS_WITHOUT_LICENSE) {
        throw new TenantLicenseLimitExceededException();
      }
    }
  }

  private void requireUniqueName(String name) {
    // Null or empty names skip the uniqueness check, so several tenants may have no name.
    if (name == null || name.isEmpty()) {
      return;
    }
    for (String id : cache.logicalClusterIds()) {
      CpcLogicalClusterMetadata existing = cache.nonDeletedMetadata(id);
      // Only non-deleted tenants reserve a name; a deactivated tenant's name can be reused.
      if (existing != null && name.equals(existing.logicalClusterName())) {
        throw new DuplicateTenantNameException(name, existing.logicalClusterId());
      }
    }
  }

  // ----- cache rows -> wire shapes -----

  static Tenant toTenant(CpcLogicalClusterMetadata lcm) {
    if (lcm == null) {
      return null;
    }
    CpcLogicalClusterMetadata.LifecycleMetadata lifecycle = lcm.lifecycleMetadata();
    Date created = lifecycle == null ? null : lifecycle.creationDate();
    Date deleted = lifecycle == null ? null : lifecycle.deletionDate();
    // The phase comes only from the deletion date: any deletion date means Deactivated.
    TenantPhase phase = deleted == null ? TenantPhase.Running : TenantPhase.Deactivated;
    return new Tenant(
        lcm.logicalClusterId(),
        lcm.logicalClusterName(),
        phase,
        null,
        created == null ? null : created.toInstant(),
        deleted == null ? null : deleted.toInstant());
  }

  static QuotasAndLimits toQuotasAndLimits(CpcLogicalClusterMetadata lcm) {
    if (lcm == null) {
      return null;
    }
    TenantQuotas quotas = new TenantQuotas(
        sentinelToNull(lcm.producerByteRate()),
        sentinelToNull(lcm.consumerByteRate()),
        BrokerRequestThreads.toThreads(lcm.brokerRequestPercentage()));
    TenantLimits limits = new TenantLimits(
        sentinelToNull(lcm.maxPartitions()),
        sentinelToNull(lcm.maxMessageSizeBytes()));
    return new QuotasAndLimits(quotas, limits);
  }

  /** MAX_VALUE is the cache's "unlimited / unset" sentinel; the wire models it as null. */
  private static Long sentinelToNull(Long value) {
    // A null stays null, and Long.MAX_VALUE also becomes null, so "unset" and "unlimited" look the
    // same to the client.
    return value == null || value == Long.MAX_VALUE ? null : value;
  }

  private static Integer sentinelToNull(Integer value) {
    return value == null || value == Integer.MAX_VALUE ? null : value;
  }

  // ----- writer result -> mapped exceptions / wire value -----

  private static <T> T await(CompletionStage<T> stage) {
    try {
      return stage.toCompletableFuture().join();
    } catch (CompletionException e) {
      // join wraps failures in CompletionException; its cause is unwrapped before mapping, falling
      // back to the wrapper itself.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      // The lkc-layer exceptions share simple names with the API exceptions, hence the fully
      // qualified names.
      if (cause instanceof io.confluent.security.lkc.exceptions.TenantNotFoundException) {
        String tenantId = ((io.confluent.security.lkc.exceptions.TenantNotFoundException) cause)
            .getTenantId();
        throw new TenantNotFoundException(tenantId);
      } else if (cause instanceof TenantAlreadyExistsException) {
        String tenantId = ((TenantAlreadyExistsException) cause).getTenantId();
        throw new TenantIdConflictException(tenantId);
      } else if (cause instanceof LkcWriterNotReadyException) {
        throw new LkcServiceUnavailableException(cause.getMessage());
      } else if (cause instanceof InvalidTenantArgumentException) {
        throw new InvalidTenantRequestException(cause.getMessage());
      } else if (cause instanceof ReactivationWindowExpiredException) {
        String tenantId = ((ReactivationWindowExpiredException) cause).getTenantId();
        throw new io.confluent.rbacapi.exceptions.ReactivationWindowExpiredException(tenantId);
      } else if (cause instanceof RetriableException) {
        // Transient write failures are reported as unavailable so callers retry
        throw new LkcServiceUnavailableException(
            "Tenant write failed: " + cause.getMessage());
      } else if (cause instanceof RuntimeException) {
        // Unmapped runtime exceptions are rethrown as they are; checked causes are wrapped.
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }
  }
}
