package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.Scope;

import java.util.function.Predicate;

/**
 * The kinds of cluster a scope can name, by their scope key.
 */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  CONNECT_CLUSTER("connect-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster"),
  KSQL_CLUSTER("ksql-cluster");

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Matches the scopes of that kind of cluster: a Kafka cluster scope names only its Kafka
   * cluster, and a sub-cluster scope names the sub-cluster's key.
   */
  public static Predicate<Scope> filterScopeBy(ClusterType clusterType) {
    if (clusterType == KAFKA_CLUSTER) {
      return scope -> scope != null && scope.clusters().size() == 1
          && scope.clusters().containsKey(KAFKA_CLUSTER.value);
    }
    return scope -> scope != null && scope.clusters().containsKey(clusterType.value);
  }
}
