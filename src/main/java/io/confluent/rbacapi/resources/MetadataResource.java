/*
 * Serves read-only facts about the metadata service: the metadata cluster id given at
 * construction, the URLs of active nodes for a protocol, the roles the policy defines, and
 * authorization decisions for a named principal. Roles are read through the store's auth cache on
 * each call. Authorize evaluates actions for the principal named in the request body, not for the
 * caller.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The metadata cluster, its active nodes, authorize requests and the roles of the policy. None
 * asks for the caller's permission.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MetadataResource extends RbacResource {

  private final AuthStore authStore;
  private final String metadataClusterId;

  public MetadataResource(Authorizer authorizer, AuthStore authStore, String metadataClusterId) {
    super(authorizer);
    this.authStore = authStore;
    this.metadataClusterId = metadataClusterId;
  }

  /**
   * This is read through the store on each request rather than held in a field.
   */
  private RbacRoles rbacRoles() {
    return authStore.authCache().rbacRoles();
  }

  @GET
  @Path("metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return metadataClusterId;
  }

  @GET
  @Path("activenodes/{protocol}")
  public List<String> activeNodes(@PathParam("protocol") String protocol) {
    // Each URL becomes its string form, keeping the order the store returns.
    return authStore.activeNodeUrls(protocol).stream().map(URL::toString)
        .collect(Collectors.toList());
  }

  /**
   * One result per action, in order.
   */
  @PUT
  @Path("authorize")
  public List<AuthorizeResult> authorize(@Valid AuthorizeRequest request) {
    // The decision uses the remote address of this HTTP request together with the body's
    // principal, and a malformed principal string gives 400 Bad Request.
    return authorize(principal(request.userPrincipal), request.actions);
  }

  @GET
  @Path("roles")
  public Collection<Role> roles() {
    return rbacRoles().roles();
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames() {
    // Names are sorted alphabetically, unlike roles(), which keeps the cache's order.
    return rbacRoles().roles().stream().map(Role::name).sorted().collect(Collectors.toList());
  }

  @GET
  @Path("roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    Role role = rbacRoles().role(roleName);
    // An unknown role name becomes 404 Not Found rather than an empty body.
    if (role == null) {
      throw new NotFoundException("Role " + roleName + " not found");
    }
    return role;
  }
}
