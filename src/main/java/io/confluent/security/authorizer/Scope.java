package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Where a role binding or an action applies: a path and the ids of the clusters, keyed by cluster
 * type ("kafka-cluster", "connect-cluster", ...). Two scopes are equal only when both match.
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    this.path = path == null ? Collections.emptyList() : path;
    this.clusters = clusters == null ? Collections.emptyMap() : clusters;
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    Map<String, String> clusters = new LinkedHashMap<>();
    clusters.put(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    return new Scope(Collections.emptyList(), clusters);
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  /**
   * True when the other scope lies within this one: its path starts with this path and it names
   * every cluster of this scope with the same id.
   */
  public boolean containsScope(Scope other) {
    return other.path.size() >= path.size()
        && other.path.subList(0, path.size()).equals(path)
        && other.clusters.entrySet().containsAll(clusters.entrySet());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }
}
