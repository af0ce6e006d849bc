/*
 * Serves reads and writes of one principal's role bindings. Reads parse the path principal,
 * require DescribeAccess unless the caller asks about itself, and then query the store's auth
 * cache, often for the principal together with its groups. Visibility builds one exact scope per
 * requested cluster and reports whether any of those principals has a binding there. Writes go
 * through the store's writer and block on its future, so a slow or failed write surfaces as an
 * exception from the endpoint.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.V1ValidRole;
import io.confluent.rbacapi.validation.V1ValidScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A principal's roles, resources, groups and cluster visibility, and the writes of its role
 * bindings. Writes check the request, then the role's scope type, then the caller's permission,
 * and wait for the store's writer at most the configured timeout.
 */
@Path("/security/1.0/principals/{principal}")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PrincipalsResource extends RbacResource {

  private final AuthStore authStore;
  /**
   * groups() takes no scope from the request, so its DescribeAccess check uses this
   * metadata-cluster-only scope.
   */
  private final Scope metadataClusterScope;
  /**
   * This is the upper bound on each write's wait, in nanoseconds.
   */
  private final long timeoutNanos;

  public PrincipalsResource(Authorizer authorizer, AuthStore authStore, String metadataClusterId,
                            long timeoutNanos) {
    super(authorizer);
    this.authStore = authStore;
    this.metadataClusterScope = Scope.kafkaClusterScope(metadataClusterId);
    this.timeoutNanos = timeoutNanos;
  }

  private AuthCache cache() {
    return authStore.authCache();
  }

  @POST
  @Path("roleNames")
  public List<String> roleNames(@PathParam("principal") String principalName,
                                @V1ValidScope Scope scope) {
    KafkaPrincipal principal = principal(principalName);
    requireDescribeAccess(principal, scope);
    Set<String> roleNames = new TreeSet<>();
    // Role names from the principal's own bindings and from each group's are merged. The TreeSet
    // drops duplicates and sorts, so a role held both directly and through a group appears once.
    withGroups(cache(), principal)
        .forEach(p -> roleNames.addAll(cache().rbacRoleBindings(p, scope).keySet()));
    return new ArrayList<>(roleNames);
  }

  @POST
  @Path("roles/{roleName}/resources")
  public List<ResourcePattern> roleResources(@PathParam("principal") String principalName,
                                             @PathParam("roleName") @V1ValidRole String roleName,
                                             @V1ValidScope Scope scope) {
    KafkaPrincipal principal = principal(principalName);
    requireDescribeAccess(principal, scope);
    // Only the principal's own bindings count here, not its groups'. An unbound role yields an
    // empty list, and the patterns are copied into a new list.
    return new ArrayList<>(cache().rbacRoleBindings(principal, scope)
        .getOrDefault(roleName, Collections.emptyList()));
  }

  @GET
  @Path("groups")
  public List<String> groups(@PathParam("principal") String principalName) {
    KafkaPrincipal principal = principal(principalName);
    // Names are returned without their Group type prefix and sorted.
    requireDescribeAccess(principal, metadataClusterScope);
    return cache().groups(principal).stream().map(KafkaPrincipal::getName).sorted()
        .collect(Collectors.toList());
  }

  /**
   * One answer per request, in order. A cluster is visible when the principal or one of its
   * groups has a binding in exactly that cluster's scope.
   */
  @POST
  @Path("visibility")
  public List<VisibilityResponse> visibility(@PathParam("principal") String principalName,
                                             List<VisibilityRequest> requests) {
    KafkaPrincipal principal = principal(principalName);
    // Groups are resolved once and reused for every request in the list.
    List<KafkaPrincipal> principals = withGroups(cache(), principal);
    List<VisibilityResponse> responses = new ArrayList<>();
    for (VisibilityRequest request : requests) {
      Scope kafkaScope = Scope.kafkaClusterScope(request.kafkaClusterId);
      // The check runs per request before its answer is built. One refused cluster makes the whole
      // call throw, so no partial list is returned.
      requireDescribeAccess(principal, kafkaScope);
      // Kafka visibility tests the bare Kafka cluster scope, and each sub-cluster gets its own
      // scope below. A binding only in a connect cluster therefore does not make the Kafka cluster
      // visible.
      responses.add(new VisibilityResponse(
          visibility(principals, kafkaScope, request.kafkaClusterId),
          visibilities(principals, kafkaScope, ClusterType.CONNECT_CLUSTER,
              request.connectClusterIds),
          visibilities(principals, kafkaScope, ClusterType.SCHEMA_REGISTRY_CLUSTER,
              request.schemaRegistryClusterIds),
          visibilities(principals, kafkaScope, ClusterType.KSQL_CLUSTER,
              request.ksqlClusterIds)));
    }
    return responses;
  }

  private List<ClusterVisibility> visibilities(List<KafkaPrincipal> principals, Scope kafkaScope,
                                               ClusterType clusterType, List<String> ids) {
    return ids.stream().map(id -> {
      // This copies the Kafka scope's clusters and adds the sub-cluster, e.g. {kafka-cluster: k1}
      // with connect id c1 gives {kafka-cluster: k1, connect-cluster: c1}. The LinkedHashMap keeps
      // the Kafka key first and leaves kafkaScope unchanged.
      Map<String, String> clusters = new LinkedHashMap<>(kafkaScope.clusters());
      clusters.put(clusterType.value(), id);
      return visibility(principals, new Scope(Collections.emptyList(), clusters), id);
    }).collect(Collectors.toList());
  }

  private ClusterVisibility visibility(List<KafkaPrincipal> principals, Scope scope, String id) {
    // A cluster is visible as soon as any of the principal or its groups has at least one binding
    // in exactly this scope, and anyMatch stops at the first hit.
    return new ClusterVisibility(id, principals.stream()
        .anyMatch(p -> !cache().rbacRoleBindings(p, scope).isEmpty()));
  }

  @POST
  @Path("roles/{roleName}")
  public void addRoleBinding(@PathParam("principal") String principalName,
                             @PathParam("roleName") @V1ValidRole String roleName,
                             @V1ValidScope Scope scope) throws Exception {
    KafkaPrincipal principal = principal(principalName);
    // False because this endpoint takes no resources: a resource-scoped role is refused with
    // InvalidRequestException before any permission check.
    checkScopeType(roleName, false);
    // With an empty resource list, AlterAccess is checked on the scope's cluster.
    requirePermission(ALTER_ACCESS, scope, Collections.emptyList());
    await(authStore.writer().addClusterRoleBinding(principal, roleName, scope));
  }

  /**
   * Removes the whole binding; for a resource-scoped role the caller needs AlterAccess on each of
   * its resources.
   */
  @DELETE
  @Path("roles/{roleName}")
  public void removeRoleBinding(@PathParam("principal") String principalName,
                                @PathParam("roleName") @V1ValidRole String roleName,
                                @V1ValidScope Scope scope) throws Exception {
    KafkaPrincipal principal = principal(principalName);
    Collection<ResourcePattern> resources = Collections.emptyList();
    // The currently bound patterns feed the permission check. If none are bound, the list stays
    // empty and the scope's cluster is checked instead.
    if (role(roleName).accessPolicy().hasResourceScope()) {
      resources = cache().rbacRoleBindings(principal, scope)
          .getOrDefault(roleName, Collections.emptyList());
    }
    requirePermission(ALTER_ACCESS, scope, resources);
    await(authStore.writer().removeRoleBinding(principal, roleName, scope));
  }

  @POST
  @Path("roles/{roleName}/bindings")
  public void addResourceBindings(@PathParam("principal") String principalName,
                                  @PathParam("roleName") @V1ValidRole String roleName,
                                  @Valid ResourcesRequest request) throws Exception {
    KafkaPrincipal principal = principal(principalName);
    // A non-empty pattern list must go with a resource-scoped role. An empty list with a
    // cluster-scoped role passes, and the permission check then falls back to the cluster.
    checkScopeType(roleName, !request.resourcePatterns.isEmpty());
    requirePermission(ALTER_ACCESS, request.scope, request.resourcePatterns);
    await(authStore.writer().addResourceRoleBinding(principal, roleName, request.scope,
        request.resourcePatterns));
  }

  @DELETE
  @Path("roles/{roleName}/bindings")
  public void removeResourceBindings(@PathParam("principal") String principalName,
                                     @PathParam("roleName") @V1ValidRole String roleName,
                                     @Valid ResourcesRequest request) throws Exception {
    KafkaPrincipal principal = principal(principalName);
    checkScopeType(roleName, !request.resourcePatterns.isEmpty());
    // AlterAccess is needed on each pattern being removed, not on the role's other bound patterns.
    requirePermission(ALTER_ACCESS, request.scope, request.resourcePatterns);
    await(authStore.writer().removeResourceRoleBinding(principal, roleName, request.scope,
        request.resourcePatterns));
  }

  private Role role(String roleName) {
    return cache().rbacRoles().role(roleName);
  }

  /**
   * A cluster-scoped role takes no resources, and a resource-scoped role needs them.
   */
  private void checkScopeType(String roleName, boolean withResources) {
    Role role = role(roleName);
    // Example: a resource-scoped role with withResources false, as from addRoleBinding, throws
    // "Resources must be specified". A cluster-scoped role given resources throws "cannot be
    // specified".
    if (role.accessPolicy().hasResourceScope() != withResources) {
      throw new InvalidRequestException(String.format(withResources
              ? "Resources cannot be specified for role %s with scope type %s"
              : "Resources must be specified for role %s with scope type %s",
          roleName, role.accessPolicy().scopeType()));
    }
  }

  private void await(CompletionStage<Void> write) throws Exception {
    // get throws TimeoutException once timeoutNanos pass, and ExecutionException when the write
    // failed; both propagate through the throws clause.
    write.toCompletableFuture().get(timeoutNanos, TimeUnit.NANOSECONDS);
  }
}
