/*
 * Reads which Kafka cluster and which Connect, Schema Registry and KSQL clusters a caller asks
 * about. Each JSON key matches a field, and absent cluster lists are turned into empty lists so
 * code using them needs no null checks; the Kafka cluster id is kept as given and may be null.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A Kafka cluster and sub-clusters of it whose visibility to a principal is asked.
 */
public class VisibilityRequest {

  /**
   * Not defaulted: an absent "kafka-cluster" leaves this null.
   */
  @JsonProperty("kafka-cluster")
  public final String kafkaClusterId;
  @JsonProperty("connect-clusters")
  public final List<String> connectClusterIds;
  @JsonProperty("schema-registry-clusters")
  public final List<String> schemaRegistryClusterIds;
  @JsonProperty("ksql-clusters")
  public final List<String> ksqlClusterIds;

  @JsonCreator
  public VisibilityRequest(@JsonProperty("kafka-cluster") String kafkaClusterId,
                           @JsonProperty("connect-clusters") List<String> connectClusterIds,
                           @JsonProperty("schema-registry-clusters")
                               List<String> schemaRegistryClusterIds,
                           @JsonProperty("ksql-clusters") List<String> ksqlClusterIds) {
    this.kafkaClusterId = kafkaClusterId;
    // Each absent list becomes an empty one, so callers can iterate without null checks.
    this.connectClusterIds = orEmpty(connectClusterIds);
    this.schemaRegistryClusterIds = orEmpty(schemaRegistryClusterIds);
    this.ksqlClusterIds = orEmpty(ksqlClusterIds);
  }

  /**
   * Shared with VisibilityResponse; a non-null list is returned as is, not copied.
   */
  static <T> List<T> orEmpty(List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }
}
