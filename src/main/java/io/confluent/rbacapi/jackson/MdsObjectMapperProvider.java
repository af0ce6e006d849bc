package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Gives the JSON provider of the REST application the API's object mapper.
 */
@Provider
public class MdsObjectMapperProvider implements ContextResolver<ObjectMapper> {

  private final ObjectMapper objectMapper = newObjectMapper();

  public static ObjectMapper newObjectMapper() {
    return new ObjectMapper().registerModule(new MdsJacksonModule());
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return objectMapper;
  }
}
