/*
 * Answers lookups over the role bindings held in the auth cache: which principals hold a role in a
 * scope, optionally narrowed to one named resource, and what a principal and its groups are bound
 * to. Each endpoint runs the inherited permission check first, which throws before the cache is
 * read. Principals are returned as their Type:Name strings in sorted order.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.validation.V1ValidRole;
import io.confluent.rbacapi.validation.V1ValidScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Who holds a role, and what a principal and its groups hold, in a scope.
 */
@Path("/security/1.0/lookup")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LookupResource extends RbacResource {

  private final AuthCache authCache;

  public LookupResource(Authorizer authorizer, AuthCache authCache) {
    super(authorizer);
    this.authCache = authCache;
  }

  @POST
  @Path("role/{roleName}")
  public List<String> principalsWithRole(@PathParam("roleName") @V1ValidRole String roleName,
                                         @V1ValidScope Scope scope) {
    // DescribeAccess on the scope's cluster is required even if the caller holds the role itself,
    // because no resource list is passed and this check does not skip self-lookups.
    requirePermission(DESCRIBE_ACCESS, scope, Collections.emptyList());
    return names(authCache.principalsWithRole(roleName, scope));
  }

  @POST
  @Path("role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(
      @PathParam("roleName") @V1ValidRole String roleName,
      @PathParam("resourceType") String resourceType,
      @PathParam("resourceName") String resourceName,
      @V1ValidScope Scope scope) {
    requirePermission(DESCRIBE_ACCESS, scope, Collections.emptyList());
    // The resource type is built straight from the path text, and the cache decides which bound
    // patterns cover the named resource.
    return names(authCache.principalsWithRole(roleName, scope, new ResourceType(resourceType),
        resourceName));
  }

  /**
   * Principal (the given one and its groups, those with bindings) to role to resource patterns.
   */
  @POST
  @Path("principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resources(
      @PathParam("principal") String principalName, @V1ValidScope Scope scope) {
    KafkaPrincipal principal = principal(principalName);
    requireDescribeAccess(principal, scope);
    // Because this is a TreeMap keyed by principal string, entries come out sorted rather than in
    // withGroups order, e.g. "Group:ops" before "User:alice".
    Map<String, Map<String, List<ResourcePattern>>> resources = new TreeMap<>();
    for (KafkaPrincipal p : withGroups(authCache, principal)) {
      Map<String, Collection<ResourcePattern>> bindings = authCache.rbacRoleBindings(p, scope);
      // Principals with no bindings in the scope are left out, so a principal and groups with none
      // at all yield an empty map.
      if (!bindings.isEmpty()) {
        // The inner TreeMap sorts roles by name and copies each pattern collection into a list.
        // The merge function never fires because the source map's keys are unique.
        resources.put(p.toString(), bindings.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey, e -> new ArrayList<>(e.getValue()), (a, b) -> a, TreeMap::new)));
      }
    }
    return resources;
  }

  private static List<String> names(Set<KafkaPrincipal> principals) {
    // Sorting is by the Type:Name string, so all groups sort before all users.
    return principals.stream().map(KafkaPrincipal::toString).sorted().collect(Collectors.toList());
  }
}
