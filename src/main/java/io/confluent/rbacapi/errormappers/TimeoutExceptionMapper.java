package io.confluent.rbacapi.errormappers;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A write that did not complete in time: 500 "Server Timeout".
 */
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {

  @Override
  public Response toResponse(TimeoutException exception) {
    return ErrorResponses.of(Response.Status.INTERNAL_SERVER_ERROR,
        Response.Status.Family.SERVER_ERROR.name(), "Server Timeout");
  }
}
