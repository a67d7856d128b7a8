/*
 * Static factory for the predefined ThingsException instances. Each method pairs a namespaced
 * error code with an HTTP status and fills the caller's identifiers into a String.format message,
 * usually adding a fixed hint as the description. Only newThingIdInvalid and
 * newEntityTagHeaderInvalid also set an href. Not-found cases map to NOT_FOUND and most other
 * cases to BAD_REQUEST, with FORBIDDEN, REQUEST_TIMEOUT and PRECONDITION_FAILED for the rest.
 */
package com.zalnoren.mbs.services.things.agent.exceptions;

import org.eclipse.ditto.base.model.common.HttpStatus;

public class ThingsExceptionFactory {

  /**
   * Throwing AssertionError blocks instantiation even through reflection, keeping the class purely
   * static.
   */
  private ThingsExceptionFactory() {
    // prevent instances of this class
    throw new AssertionError("Class not accessible.");
  }

  /**
   * Rejects the id format with BAD_REQUEST plus an href to the naming rules; for example, 'bad'
   * yields "Thing ID 'bad' is not valid!".
   */
  public static ThingsException newThingIdInvalid(String thingId) {
    return new ThingsException(
      "things:id.invalid",
      HttpStatus.BAD_REQUEST,
      String.format("Thing ID '%s' is not valid!", thingId),
      "It must conform to the namespaced entity ID notation (see Ditto documentation)",
      "https://www.eclipse.org/ditto/basic-namespaces-and-names.html#namespaced-id"
    );
  }

  /**
   * The message names a missing thing and missing permission together, so callers can use it for
   * either case.
   */
  public static ThingsException newThingNotFound(String thingId) {
    return new ThingsException(
      "things:thing.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Thing with ID '%s' could not be found or requester had insufficient permissions to access it.", thingId),
      "Check if the ID of your requested Thing was correct and you have sufficient permissions."
    );
  }

  /**
   * Takes no arguments because it reports an absent id list; BAD_REQUEST with a fixed message.
   */
  public static ThingsException newThingIdsMissing() {
    return new ThingsException(
      "things:things.ids.missing",
      HttpStatus.BAD_REQUEST,
      "The required list of thing ids was missing.",
      "Please provide at least one thing id and try again."
    );
  }

  /**
   * NOT_FOUND for the attribute map of a thing as a whole, as opposed to a single attribute key.
   */
  public static ThingsException newThingAttributesNotFound(String thingId) {
    return new ThingsException(
      "things:attributes.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Attributes of the Thing with ID '%s' could not be found or the requester had insufficient permissions to access it.", thingId),
      "Check if the ID of the Thing was correct and you have sufficient permissions."
    );
  }

  /**
   * Format arguments run path first, then thing id: ('ns:t', 'color') reports key 'color' on thing
   * 'ns:t'.
   */
  public static ThingsException newThingAttributeNotFound(String thingId, String attributesPath) {
    return new ThingsException(
      "things:attribute.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The attribute with key '%s' on the thing with ID '%s' could not be found " +
        "or the requester had insufficient permissions to access it.", attributesPath, thingId),
      "Check if the ID of the thing and the key of your requested attribute was correct and you have sufficient permissions."
    );
  }

  /**
   * NOT_FOUND for a thing's definition; only the thing id goes into the message.
   */
  public static ThingsException newThingDefinitionNotFound(String thingId) {
    return new ThingsException(
      "things:definition.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Definition of the Thing with ID '%s' could not be found or the requester had insufficient permissions to access it.", thingId),
      "Check if the ID of the thing and the key of your requested definition was correct and you have sufficient permissions."
    );
  }
  
  /**
   * NOT_FOUND under error code things:policyId.notfound, keyed by the thing id alone.
   */
  public static ThingsException newThingPolicyIdNotFound(String thingId) {
    return new ThingsException(
      "things:policyId.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Definition of the Thing with ID '%s' could not be found or the requester had insufficient permissions to access it.", thingId),
      "Check if the ID of the thing was correct and you have sufficient permissions."
    );
  }
  
  /**
   * NOT_FOUND for the whole feature collection of a thing, not for a single feature.
   */
  public static ThingsException newFeaturesNotFound(String thingId) {
    return new ThingsException(
      "things:features.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Features on the Thing with ID '%s' do not exist or the requester had insufficient permissions to access it.", thingId),
      "Check if the ID of the Thing was correct and you have sufficient permissions."
    );
  }
  
  /**
   * Feature id is formatted before thing id: ('ns:lamp', 'light') gives "The Feature with ID
   * 'light' on the Thing with ID 'ns:lamp' ...".
   */
  public static ThingsException newFeatureNotFound(String thingId, String featureId) {
    return new ThingsException(
      "things:feature.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Feature with ID '%s' on the Thing with ID '%s' could not be found or the requester had insufficient permissions to access it.", featureId, thingId),
      "Check if the ID of the Thing and the ID of your requested Feature was correct and you have sufficient permissions."
    );
  }
  
  /**
   * NOT_FOUND for the definition of one feature; the message shows the feature id, then the thing
   * id.
   */
  public static ThingsException newFeatureDefinitionNotFound(String thingId, String featureId) {
    return new ThingsException(
      "things:feature.definition.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Definition of the Feature with ID '%s' on the Thing with ID '%s' could not be found or the requester had insufficient permissions to access it.", featureId, thingId),
      "Check if the ID of the Thing and the Feature ID was correct and you have sufficient permissions."
    );
  }
  
  /**
   * NOT_FOUND for a feature's whole property set, distinct from the single-property case below.
   */
  public static ThingsException newFeaturePropertiesNotFound(String thingId, String featureId) {
    return new ThingsException(
      "things:feature.properties.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Properties of the Feature with ID '%s' on the Thing with ID '%s' do not exist or the requester had insufficient permissions to access it.", featureId, thingId),
      "Check if the ID of the Thing and the Feature ID was correct and you have sufficient permissions."
    );
  }

  /**
   * The message order is property, feature, thing, and propertyName is presented as a JSON Pointer
   * such as '/status/on'.
   */
  public static ThingsException newFeaturePropertyNotFound(String thingId, String featureId, String propertyName) {
    return new ThingsException(
      "things:feature.property.notfound",
      HttpStatus.NOT_FOUND,
      String.format("The Property with JSON Pointer '%s' of the Feature with ID '%s' on the Thing with ID '%s' does not exist or the requester had insufficient permissions to access it.", propertyName, featureId, thingId),
      "Check if the ID of the Thing, the Feature ID and the key of your requested property was correct and you have sufficient permissions."
    );
  }

  /**
   * FORBIDDEN, for a write refused to the requester; it uses the same argument order as the
   * not-found variant.
   */
  public static ThingsException newFeaturePropertyNotModifiable(String thingId, String featureId, String propertyName) {
    return new ThingsException(
      "things:feature.property.notmodifiable",
      HttpStatus.FORBIDDEN,
      String.format("The Property with JSON Pointer '%s' of the Feature with ID '%s' on the Thing with ID '%s' could not be modified as the requester " +
        "had insufficient permissions to modify it (WRITE is required).", propertyName, featureId, thingId),
      "Check if the ID of the Thing, the Feature ID and the key of your requested property was correct and you have sufficient permissions."
    );
  }

  /**
   * BAD_REQUEST; the value is inserted unquoted and first, followed by the property, feature and
   * thing ids.
   */
  public static ThingsException newFeaturePropertyValueInvalid(String thingId, String featureId, String propertyName, String propertyValue) {
    return new ThingsException(
      "things:feature.property.value.invalid",
      HttpStatus.BAD_REQUEST,
      String.format("The provided value %s for property  with JSON Pointer '%s' of the Feature with ID '%s' on the Thing with ID '%s' is not valid.", propertyValue, propertyName, featureId, thingId),
      "Check if the value of the requested property was correct."
    );
  }

  /**
   * The %d takes the rejected timeout: 90 gives "Timeout 90 seconds is not inside its allowed
   * bounds 0 - 60 seconds!", and the bounds themselves are fixed text.
   */
  public static ThingsException newMessagesTimeoutInvalid(long timeout) {
    return new ThingsException(
      "messages:timeout.invalid",
      HttpStatus.BAD_REQUEST,
      String.format("Timeout %d seconds is not inside its allowed bounds 0 - 60 seconds!", timeout),
      "Choose a timeout inside the bounds."
    );
  }

  /**
   * BAD_REQUEST for a message that fails schema validation; fixed text with no arguments.
   */
  public static ThingsException newMessagesFormatInvalid() {
    return new ThingsException(
      "messages:messageformat.invalid",
      HttpStatus.BAD_REQUEST,
      "The validation against the defined schema of this message failed.",
      "Please make sure that the message has the correct format."
    );
  }

  /**
   * The rejected subject path is quoted into the message; BAD_REQUEST.
   */
  public static ThingsException newMessagesSubjectInvalid(String path) {
    return new ThingsException(
      "messages:subject.invalid",
      HttpStatus.BAD_REQUEST,
      String.format("Subject '%s' is not valid!.", path),
      "It must not be empty and conform to RFC-3986 (URI) - check here if it does (select 'path' in the list): http://www.websitedev.de/temp/rfc3986-check.html.gz"
    );
  }

  /**
   * REQUEST_TIMEOUT, which reports a timeout that was reached, unlike newMessagesTimeoutInvalid,
   * which reports one that was rejected.
   */
  public static ThingsException newMessageTimeout(long timeout) {
    return new ThingsException(
      "messages:message.timeout",
      HttpStatus.REQUEST_TIMEOUT,
      String.format("The Message reached the specified timeout of %d seconds.", timeout),
      "Try increasing the Message timeout or ensure that the recipient of the Message responds in time."
    );
  }

  /**
   * t must be non-null, and its own message is used; the description is null, so toJson leaves it
   * out.
   */
  public static ThingsException newMessageExecutionFailed(Throwable t) {
    return new ThingsException(
      "messages:execution.failed",
      HttpStatus.BAD_REQUEST,
      t.getMessage(),
      null
    );
  }

  /**
   * Same error code and status as the Throwable form, with the caller's text as the message.
   */
  public static ThingsException newMessageExecutionFailed(String message) {
    return new ThingsException(
      "messages:execution.failed",
      HttpStatus.BAD_REQUEST,
      message,
      null
    );
  }

  /**
   * BAD_REQUEST under error code json.invalid; takes no arguments.
   */
  public static ThingsException newJsonInvalid() {
    return new ThingsException(
      "json.invalid",
      HttpStatus.BAD_REQUEST,
      "The JSON string to read from must not be empty!",
      "Check if the JSON was valid (e.g. on https://jsonlint.com) and if it was in required format."
    );
  }

  /**
   * PRECONDITION_FAILED; for example, ('If-Match', '"1"', '"2"') reports header If-Match with
   * value "1" against actual tag "2".
   */
  public static ThingsException newPreconditionFailed(String header, String expectedTag, String actualTag) {
    return new ThingsException(
      "things:precondition.failed",
      HttpStatus.PRECONDITION_FAILED,
      String.format("The comparison of precondition header '%s' for the requested Thing resource evaluated to false. " +
        "Header value: '%s', actual entity-tag: '%s'.", header, expectedTag, actualTag),
      "The comparison of the provided precondition header with the " +
        "current ETag value of the requested Thing resource evaluated to false. Check the value of your " +
        "conditional header value."
    );
  }

  /**
   * BAD_REQUEST with an href; the header name appears in both the message and the description, the
   * value only in the message.
   */
  public static ThingsException newEntityTagHeaderInvalid(String header, String headerValue) {
    return new ThingsException(
      "header.invalid",
      HttpStatus.BAD_REQUEST,
      String.format("The value '%s' of the header '%s' is not a valid entity-tag.", headerValue, header),
      String.format("Verify that the value of the header '%s' is a valid 'entity-tag' and try again.", header),
      "https://tools.ietf.org/html/rfc7232#section-2.3"
    );
  }

}
