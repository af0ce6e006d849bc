/*
 * Offers static JSON reading and pretty writing through two shared mappers built by
 * MdsObjectMapperProvider, one of which also accepts single-quoted strings.
 */
package io.confluent.rbacapi.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;

import java.io.IOException;

/**
 * JSON reading and writing with the API's own mapping.
 */
public class MdsJsonUtil {

  private static final ObjectMapper MAPPER = MdsObjectMapperProvider.newObjectMapper();
  /**
   * This is a separate mapper so that ALLOW_SINGLE_QUOTES stays out of strict parsing; e.g. {'a':
   * 1} parses here but fails in deserializeJson.
   */
  private static final ObjectMapper JAVASON_MAPPER = MdsObjectMapperProvider.newObjectMapper()
      .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

  public static <T> T deserializeJson(String json, TypeReference<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /**
   * Reads JSON written with single quotes in place of double quotes.
   */
  public static <T> T deserializeJavason(String javason, TypeReference<T> type)
      throws IOException {
    return JAVASON_MAPPER.readValue(javason, type);
  }

  public static String toPrettyJson(Object value) throws IOException {
    // Pretty output uses the strict mapper.
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
  }
}
