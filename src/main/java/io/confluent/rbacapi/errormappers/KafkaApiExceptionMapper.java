/*
 * Turns a Kafka error into a JSON error answer. toResponse picks a status and code by error class
 * and response builds a body holding only the code and the error's message, so the status stays
 * only on the HTTP line. KafkaExecutionExceptionMapper also uses it for Kafka errors found inside
 * failed asynchronous calls.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Kafka errors: an HTTP status and an error code (the status times 100 plus a number of its
 * own). Any other Kafka error is a bad request, 40002. The body's status_code is left out.
 */
public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {

  public KafkaApiExceptionMapper(RestConfig restConfig) {
  }

  @Override
  public Response toResponse(ApiException exception) {
    // The first matching class wins, so a subclass of one of these errors gets that branch's
    // answer.
    if (exception instanceof AuthenticationException) {
      // Example: 401 times 100 plus 1 gives 40101.
      return response(Response.Status.UNAUTHORIZED, 40101, exception);
    } else if (exception instanceof AuthorizationException) {
      return response(Response.Status.FORBIDDEN, 40301, exception);
    } else if (exception instanceof BrokerNotAvailableException) {
      return response(Response.Status.SERVICE_UNAVAILABLE, 50302, exception);
    } else if (exception instanceof UnknownTopicOrPartitionException) {
      return response(Response.Status.NOT_FOUND, 40403, exception);
    }
    // Any other Kafka error falls through to 400 with code 40002.
    return response(Response.Status.BAD_REQUEST, 40002, exception);
  }

  /**
   * Status and type are passed as null, so the written body holds only error_code and message.
   */
  private static Response response(Response.Status status, int errorCode, ApiException exception) {
    return ErrorResponses.of(status.getStatusCode(),
        new ErrorResponse(null, errorCode, null, exception.getMessage()));
  }
}
