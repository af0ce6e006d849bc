/*
 * Declares a Retrofit client for the endpoints served by the metadata, principals, lookup and
 * token resources, and each method returns a Call that is executed or enqueued. Paths carry no
 * leading slash, so they resolve relative to the base URL's path. Scopes, resource requests and
 * visibility lists travel as JSON bodies, and the write endpoints return Call<Void> because the
 * server methods return nothing.
 */
package io.confluent.rbacapi.retrofit;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Client of the RBAC REST API; the paths are the server's.
 */
public interface RbacRestApi {

  /**
   * The server produces text/plain here, not JSON, so the configured converter must accept a bare
   * string body.
   */
  @GET("security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("security/1.0/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  /**
   * This is PUT, as on the server, and results come back one per action in request order.
   */
  @PUT("security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest authorizeRequest);

  @GET("security/1.0/roles")
  Call<List<Role>> getRoles();

  @GET("security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  @GET("security/1.0/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  /**
   * Lookups that take a scope use POST because the scope travels as the request body.
   */
  @POST("security/1.0/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
                                              @Body Scope scope);

  @POST("security/1.0/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
                                                           @Path("roleName") String roleName,
                                                           @Body Scope scope);

  @GET("security/1.0/principals/{principal}/groups")
  Call<List<String>> groupsForUserPrincipal(@Path("principal") String principal);

  @POST("security/1.0/principals/{principal}/visibility")
  Call<List<VisibilityResponse>> getVisibilityForPrincipal(
      @Path("principal") String principal, @Body List<VisibilityRequest> visibilityRequests);

  @POST("security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName, @Body Scope scope);

  /**
   * Both the resource type and the resource name are sent as path segments, and the server builds
   * a ResourceType from the type text.
   */
  @POST("security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
                                                     @Path("resourceType") String resourceType,
                                                     @Path("resourceName") String resourceName,
                                                     @Body Scope scope);

  /**
   * The map goes from principal string to role name to patterns, and principals without bindings
   * are absent.
   */
  @POST("security/1.0/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal, @Body Scope scope);

  @POST("security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addRoleForPrincipal(@Path("principal") String principal,
                                 @Path("roleName") String roleName, @Body Scope scope);

  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}",
      hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
                                    @Path("roleName") String roleName, @Body Scope scope);

  @POST("security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
                                          @Path("roleName") String roleName,
                                          @Body ResourcesRequest resourcesRequest);

  /**
   * This uses the same DELETE-with-body form to remove only the listed patterns.
   */
  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}/bindings",
      hasBody = true)
  Call<Void> removeRoleResourcesForPrinpipal(@Path("principal") String principal,
                                             @Path("roleName") String roleName,
                                             @Body ResourcesRequest resourcesRequest);

  /**
   * This succeeds only for a request authenticated with Basic credentials; any other scheme gets
   * 401.
   */
  @GET("security/1.0/authenticate")
  Call<AuthenticationResponse> issueToken();
}
