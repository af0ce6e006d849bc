package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A request body that is not well-formed JSON: 400 "JSON PARSING ERROR".
 */
public class MdsJacksonParseErrorMapper implements ExceptionMapper<JsonParseException> {

  @Override
  public Response toResponse(JsonParseException exception) {
    return ErrorResponses.of(Response.Status.BAD_REQUEST, "JSON PARSING ERROR",
        exception.getOriginalMessage());
  }
}
