/*
 * Unchecked exception carrying a structured error: an error code, an HTTP status, a message, an
 * optional description and an optional href. toJson turns these into a JSON object and
 * toJsonString serializes it; ThingsExceptionFactory builds the predefined instances.
 */
package com.zalnoren.mbs.services.things.agent.exceptions;

import org.eclipse.ditto.base.model.common.HttpStatus;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonObjectBuilder;
import org.eclipse.ditto.json.JsonValue;

public class ThingsException extends RuntimeException {

  private final String error;
  private final HttpStatus status;
  private final String message;
  private final String description;
  private final String href;

  public ThingsException(final String error, final HttpStatus status, final String message, final String description) {
    this(error, status, message, description, null);
  }

  public ThingsException(final String error, final HttpStatus status, final String message, final String description, final String href) {
    this.error = error;
    this.status = status;
    this.message = message;
    this.description = description;
    this.href = href;
  }

  public String getError() {
    return this.error;
  }

  public HttpStatus getStatus() {
    return this.status;
  }

  /**
   * Overrides the Throwable message with the stored one, so printing or logging the exception
   * shows it.
   */
  @Override
  public String getMessage() {
    return this.message;
  }

  public String getDescription() {
    return this.description;
  }

  public String getHref() {
    return this.href;
  }

  /**
   * status must be non-null, since its code is read. description and href are added only when
   * non-null, so an exception built with four arguments and no description yields three fields.
   */
  public JsonObject toJson() {
    JsonObjectBuilder builder = JsonObject.newBuilder();
    builder.set("status", JsonValue.of(status.getCode()));
    builder.set("error", JsonValue.of(error));
    builder.set("message", JsonValue.of(message));
    if ( description != null) {
      builder.set("description", JsonValue.of(description));
    }
    if ( href != null ) {
      builder.set("href", JsonValue.of(href));
    }
    return builder.build();
  }

  public String toJsonString() {
    return toJson().toString();
  }
}
