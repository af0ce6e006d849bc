package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A JSON request body that does not fit the expected type: 400 "JSON PROCESSING ERROR".
 */
public class MdsJacksonProcessingErrorMapper implements ExceptionMapper<JsonProcessingException> {

  @Override
  public Response toResponse(JsonProcessingException exception) {
    return ErrorResponses.of(Response.Status.BAD_REQUEST, "JSON PROCESSING ERROR",
        exception.getOriginalMessage());
  }
}
