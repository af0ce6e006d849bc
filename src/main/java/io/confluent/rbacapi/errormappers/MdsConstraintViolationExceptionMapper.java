/*
 * Answers a request that fails validation with a 400 body whose message joins all violation
 * messages.
 */
package io.confluent.rbacapi.errormappers;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A request that fails validation: 400 "INVALID REQUEST DATA" with the validators' messages.
 */
public class MdsConstraintViolationExceptionMapper
    implements ExceptionMapper<ConstraintViolationException> {

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    // Sorted before joining so the text is stable whatever order the violation set yields; for
    // example "b" and "a" give "a; b".
    String messages = exception.getConstraintViolations().stream()
        .map(ConstraintViolation::getMessage).sorted().collect(Collectors.joining("; "));
    return ErrorResponses.of(Response.Status.BAD_REQUEST, "INVALID REQUEST DATA", messages);
  }
}
