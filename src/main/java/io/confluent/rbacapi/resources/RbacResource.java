package io.confluent.rbacapi.resources;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * What the resources share: the caller of the request, and the check of the caller's permission
 * through the Authorizer.
 */
abstract class RbacResource {

  static final String ALTER_ACCESS = "AlterAccess";
  static final String DESCRIBE_ACCESS = "DescribeAccess";
  private static final ResourceType CLUSTER = new ResourceType("Cluster");
  private static final String CLUSTER_NAME = "kafka-cluster";

  protected final Authorizer authorizer;

  @Context
  private SecurityContext securityContext;

  @Context
  private HttpServletRequest httpRequest;

  RbacResource(Authorizer authorizer) {
    this.authorizer = authorizer;
  }

  KafkaPrincipal caller() {
    return (KafkaPrincipal) securityContext.getUserPrincipal();
  }

  List<AuthorizeResult> authorize(KafkaPrincipal principal, List<Action> actions) {
    return authorizer.authorize(principal, httpRequest.getRemoteAddr(), actions);
  }

  /**
   * Refuses the request unless the caller may do the operation on every resource, or on the
   * cluster of the scope when no resource is given.
   */
  void requirePermission(String operation, Scope scope, Collection<ResourcePattern> resources) {
    Operation op = new Operation(operation);
    List<Action> actions = resources.isEmpty()
        ? Collections.singletonList(new Action(scope, CLUSTER, CLUSTER_NAME, op))
        : resources.stream().map(r -> new Action(scope, r.resourceType(), r.name(), op))
            .collect(Collectors.toList());
    if (authorize(caller(), actions).stream().anyMatch(r -> r != AuthorizeResult.ALLOWED)) {
      throw new AuthorizationException(caller() + " is not permitted to " + operation
          + " in " + scope);
    }
  }

  /**
   * A caller may look up itself; about any other principal it needs DescribeAccess.
   */
  void requireDescribeAccess(KafkaPrincipal principal, Scope scope) {
    if (!principal.equals(caller())) {
      requirePermission(DESCRIBE_ACCESS, scope, Collections.emptyList());
    }
  }

  /**
   * The principal followed by its groups.
   */
  static List<KafkaPrincipal> withGroups(AuthCache cache, KafkaPrincipal principal) {
    List<KafkaPrincipal> principals = new ArrayList<>();
    principals.add(principal);
    principals.addAll(cache.groups(principal));
    return principals;
  }

  static KafkaPrincipal principal(String principal) {
    try {
      return SecurityUtils.parseKafkaPrincipal(principal);
    } catch (IllegalArgumentException e) {
      throw new BadRequestException("Invalid principal: " + principal);
    }
  }
}
