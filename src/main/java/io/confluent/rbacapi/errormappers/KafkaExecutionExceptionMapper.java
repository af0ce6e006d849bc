/*
 * Unwraps the ExecutionException of a failed asynchronous call. A Kafka error as the direct cause
 * is answered by a private KafkaApiExceptionMapper; anything else, including a missing cause, goes
 * to the shared uncaught mapper.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;

/**
 * A failed asynchronous call: a Kafka error inside it is answered as that error, anything else as
 * an uncaught error.
 */
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {

  /**
   * Built here from the same settings rather than shared, so the registered instance is not
   * needed.
   */
  private final KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private final MdsUncaughtExceptionMapper uncaughtExceptionMapper;

  public KafkaExecutionExceptionMapper(RestConfig restConfig,
                                       MdsUncaughtExceptionMapper uncaughtExceptionMapper) {
    this.kafkaApiExceptionMapper = new KafkaApiExceptionMapper(restConfig);
    this.uncaughtExceptionMapper = uncaughtExceptionMapper;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    // Only the direct cause is inspected; a Kafka error wrapped one level deeper is answered as
    // uncaught.
    if (exception.getCause() instanceof ApiException) {
      return kafkaApiExceptionMapper.toResponse((ApiException) exception.getCause());
    }
    // Passes the whole ExecutionException, so the logged error keeps the cause chain.
    return uncaughtExceptionMapper.toResponse(exception);
  }
}
