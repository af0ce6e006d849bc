/*
 * Defines the JSON body of the error answers. Fields set to null are omitted from the JSON, and
 * the written order is fixed by the property order. The shown mappers fill either status and type,
 * or error code only, always with a message.
 */
package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * The body of every error the API answers. Fields left null are not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"status_code", "error_code", "type", "message", "errors"})
public class ErrorResponse {

  // Integer rather than int so that null omits it; the Kafka error mapper leaves it null.
  @JsonProperty("status_code")
  public Integer status;

  @JsonProperty("error_code")
  public Integer errorCode;

  public String type;

  public String message;

  // No constructor sets this, so it stays absent unless assigned directly.
  public List<ErrorDetail> errors;

  // Lets Jackson create an instance and then fill the public fields when reading JSON.
  public ErrorResponse() {
  }

  public ErrorResponse(Integer status, Integer errorCode, String type, String message) {
    this.status = status;
    this.errorCode = errorCode;
    this.type = type;
    this.message = message;
  }

  // One entry of the optional errors list, omitting null fields like its parent.
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ErrorDetail {

    @JsonProperty("error_type")
    public String errorType;

    public String message;
  }
}
