package io.confluent.rbacapi.errormappers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any error no other mapper takes: 500 "Server Error", without the error's own text.
 */
public class MdsUncaughtExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  @Override
  public Response toResponse(Throwable exception) {
    log.error("Unhandled error", exception);
    return ErrorResponses.of(Response.Status.INTERNAL_SERVER_ERROR,
        Response.Status.Family.SERVER_ERROR.name(), "Server Error");
  }
}
