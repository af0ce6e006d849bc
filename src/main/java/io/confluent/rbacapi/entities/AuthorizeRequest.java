/*
 * Reads a request naming a principal and the actions to check for it. The constructor keeps the
 * actions as given and also wraps each action's scope in an ActionScope, whose annotation the
 * validator checks when it cascades through the private list.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.validation.V1ValidScope;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

/**
 * The actions to authorize for a principal. Each action's scope is validated; its operation is
 * not.
 */
public class AuthorizeRequest {

  public final String userPrincipal;
  public final List<Action> actions;

  /**
   * Exists only so validation reaches each scope; it is never read.
   */
  @Valid
  private final List<ActionScope> actionScopes;

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.actions = actions;
    // Null actions leave this null too, so no scope is checked; one entry per action otherwise, in
    // the same order.
    this.actionScopes = actions == null ? null
        : actions.stream().map(action -> new ActionScope(action.scope()))
            .collect(Collectors.toList());
  }

  private static class ActionScope {
    @V1ValidScope
    private final Scope scope;

    ActionScope(Scope scope) {
      this.scope = scope;
    }
  }
}
