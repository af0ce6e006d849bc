package io.confluent.rbacapi.errormappers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.server.ParamException;

/**
 * A path, query, header, cookie, form or matrix parameter that could not be read: 400.
 */
public class MdsJerseyExceptionMapper implements ExceptionMapper<ParamException> {

  @Override
  public Response toResponse(ParamException exception) {
    return ErrorResponses.of(Response.Status.BAD_REQUEST,
        Response.Status.Family.CLIENT_ERROR.name(),
        "Invalid Parameter: " + exception.getParameterName());
  }
}
