package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.resource.PatternType;

/**
 * JSON mapping of the Kafka types the API exchanges: a pattern type is read by its name, and an
 * unknown name is reported as an invalid pattern type.
 */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    super("MdsJacksonModule");
    addDeserializer(PatternType.class, new StdScalarDeserializer<PatternType>(PatternType.class) {
      @Override
      public PatternType deserialize(JsonParser p, DeserializationContext ctxt)
          throws IOException {
        String text = p.getValueAsString();
        PatternType patternType = PatternType.fromString(String.valueOf(text));
        if (patternType == PatternType.UNKNOWN) {
          return (PatternType) ctxt.handleWeirdStringValue(PatternType.class, text,
              "Invalid Pattern Type");
        }
        return patternType;
      }
    });
  }
}
