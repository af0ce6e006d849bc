/*
 * Carries the visibility answer for the clusters in a VisibilityRequest, under the same JSON keys.
 * Each cluster is a ClusterVisibility pairing an id with a flag; the Kafka cluster is a single
 * entry and the others are lists, which the constructor turns into empty lists when absent,
 * through VisibilityRequest.orEmpty.
 */
package io.confluent.rbacapi.entities;

import static io.confluent.rbacapi.entities.VisibilityRequest.orEmpty;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Which of the asked clusters are visible to the principal, in the order asked.
 */
public class VisibilityResponse {

  /**
   * May be null when no Kafka cluster was given; only the lists are defaulted.
   */
  @JsonProperty("kafka-cluster")
  public final ClusterVisibility kafkaCluster;
  @JsonProperty("connect-clusters")
  public final List<ClusterVisibility> connectClusters;
  @JsonProperty("schema-registry-clusters")
  public final List<ClusterVisibility> schemaRegistryClusters;
  @JsonProperty("ksql-clusters")
  public final List<ClusterVisibility> ksqlClusters;

  @JsonCreator
  public VisibilityResponse(@JsonProperty("kafka-cluster") ClusterVisibility kafkaCluster,
                            @JsonProperty("connect-clusters")
                                List<ClusterVisibility> connectClusters,
                            @JsonProperty("schema-registry-clusters")
                                List<ClusterVisibility> schemaRegistryClusters,
                            @JsonProperty("ksql-clusters") List<ClusterVisibility> ksqlClusters) {
    this.kafkaCluster = kafkaCluster;
    // Absent lists become empty, so the written JSON shows [] rather than null.
    this.connectClusters = orEmpty(connectClusters);
    this.schemaRegistryClusters = orEmpty(schemaRegistryClusters);
    this.ksqlClusters = orEmpty(ksqlClusters);
  }

  /**
   * One cluster id with whether the principal can see it.
   */
  public static class ClusterVisibility {

    public final String id;
    public final boolean visible;

    @JsonCreator
    public ClusterVisibility(@JsonProperty("id") String id,
                             @JsonProperty("visible") boolean visible) {
      this.id = id;
      this.visible = visible;
    }
  }
}
