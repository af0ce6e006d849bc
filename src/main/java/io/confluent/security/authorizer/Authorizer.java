package io.confluent.security.authorizer;

import java.io.Closeable;
import java.util.List;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions for a principal. The host that loads the API hands one in.
 */
public interface Authorizer extends Configurable, Closeable {

  /**
   * Returns one result per action, in the order of the actions.
   */
  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);
}
