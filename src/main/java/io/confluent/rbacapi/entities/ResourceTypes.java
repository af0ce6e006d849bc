/*
 * Maps each cluster type's value to the resource type names that may be bound in its scope, in a
 * fixed immutable table.
 */
package io.confluent.rbacapi.entities;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.utils.ClusterType;

import java.util.Map;
import java.util.Set;

/**
 * The resource types that can be bound in the scope of each kind of cluster.
 */
public class ResourceTypes {

  /**
   * Four cluster types; a Kafka cluster allows four resource types and each other cluster type
   * allows only one, such as "Connector" for Connect.
   */
  private static final Map<String, Set<String>> RESOURCE_TYPES_PER_CLUSTER_TYPE = ImmutableMap.of(
      ClusterType.KAFKA_CLUSTER.value(),
      ImmutableSet.of("Topic", "Group", "Cluster", "TransactionalId"),
      ClusterType.CONNECT_CLUSTER.value(), ImmutableSet.of("Connector"),
      ClusterType.SCHEMA_REGISTRY_CLUSTER.value(), ImmutableSet.of("Subject"),
      ClusterType.KSQL_CLUSTER.value(), ImmutableSet.of("KsqlCluster"));

  /**
   * Returns the shared immutable map itself, so callers cannot change it.
   */
  public static Map<String, Set<String>> getResourceTypesPerClusterType() {
    return RESOURCE_TYPES_PER_CLUSTER_TYPE;
  }
}
