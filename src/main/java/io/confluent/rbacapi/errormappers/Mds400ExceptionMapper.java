package io.confluent.rbacapi.errormappers;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Client errors raised by the REST framework (unknown path, wrong media type, ...): their own
 * status and message, typed by the status family.
 */
public class Mds400ExceptionMapper implements ExceptionMapper<ClientErrorException> {

  @Override
  public Response toResponse(ClientErrorException exception) {
    Response.StatusType status = exception.getResponse().getStatusInfo();
    return ErrorResponses.of(status, status.getFamily().name(), exception.getMessage());
  }
}
