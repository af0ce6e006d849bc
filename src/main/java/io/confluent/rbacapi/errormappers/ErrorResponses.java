package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class ErrorResponses {

  private ErrorResponses() {
  }

  /**
   * A JSON error answer; the body's status, type and message are as given.
   */
  static Response of(Response.StatusType status, String type, String message) {
    return of(status.getStatusCode(),
        new ErrorResponse(status.getStatusCode(), null, type, message));
  }

  static Response of(int httpStatus, ErrorResponse body) {
    return Response.status(httpStatus).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build();
  }
}
