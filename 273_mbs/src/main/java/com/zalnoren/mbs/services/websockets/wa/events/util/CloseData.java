/*
 * Pairs each failure case with a numeric close code and a fixed reason text. The codes fall into
 * three blocks: 4001–4013 for legacy subscriptions and their URI or JSON parameters, 4101–4113 for
 * command and subscription messages, and 4201–4203 for runtime failures. UriParser and Util read
 * getCode() and getReason() and pass both into an EventsException.
 */
package com.zalnoren.mbs.services.websockets.wa.events.util;

import com.zalnoren.mbs.services.websockets.Code;

/**
 * Contains all close codes and reasons for each invalid operation.
 */
public enum CloseData {

    SUBSCRIPTION_EXPIRED(
	new Code(4001),
	"Legacy subscription expired, closing the webSocket connection."
    ),

    INVALID_QUERY_FORMAT(
	new Code(4002),
	"Invalid URI query format, must begin with filter, topic or topics."
    ),

    MULTIPLE_FILTERS(
	new Code(4003),
	"Invalid URI format, must have a single filter."
    ),

    MISSING_TOPIC(
	new Code(4004),
	"Invalid format, no topic found."
    ),

    EMPTY_TOPIC(
	new Code(4005),
	"Invalid format, received an empty topic."
    ),

    EMPTY_FILTER(
	new Code(4006),
	"Invalid format, received an empty filter."
    ),

    /**
     * UriParser passes the JSON parser's own exception message with this code, so this reason text
     * is not sent from there.
     */
    INVALID_JSON_FORMAT(
	new Code(4007),
	"Invalid JSON array or object format."
    ),

    /**
     * Raised for an empty outer array and also for an empty topics array. For example,
     * {"topics":[]} fails with 4008 in Util.addMultipleTopics.
     */
    EMPTY_JSON_ARRAY(
	new Code(4008),
	"Invalid JSON format, received an empty array."
    ),

    INVALID_JSON_OBJECT(
	new Code(4009),
	"Invalid JSON format, received an invalid property, must be either " +
	    "filter, topic or topics."
    ),

    /**
     * Also raised when a topic value is neither a String nor a JSONArray. For example, {"topic":5}
     * passes the presence check but still ends with 4010.
     */
    MISSING_JSON_TOPIC(
	new Code(4010),
	"Invalid JSON format, every JSON object must contain a topic in the " +
	    "form of a String or String[]."
    ),

    MULTIPLE_JSON_TOPICS(
	new Code(4011),
	"Invalid JSON format, received multiple topics."
    ),

    INVALID_JSON_TOPIC_ARRAY(
	new Code(4012),
	"Invalid JSON topic format, the topic array must contain only String " +
	    "objects."
    ),

    INVALID_JSON_FILTER_FORMAT(
	new Code(4013),
	"Invalid JSON filter format, the filter must be a String."
    ),

    UNSUPPORTED_COMMAND(
	new Code(4101),
	"Unsupported command."
    ),

    MISSING_COMMAND(
	new Code(4102),
	"Command not found in the JSON object."
    ),

    INVALID_SUBSCRIPTION_FORMAT(
	new Code(4103),
	"Invalid subscription message format, must be JSON object."
    ),

    INVALID_SUBSCRIPTION_PROPS(
	new Code(4104),
	"Invalid subscription message format, illegal property in the JSON " +
	    "object."
    ),

    MISSING_PARAMS(
	new Code(4105),
	"Missing params property in the subscription JSON object."
    ),

    INVALID_PARAMS_FORMAT(
	new Code(4106),
	"Invalid params property format, must be String, String[], " +
	    "JSONObject or JSONArray."
    ),

    /**
     * Util raises this in two cases: when getStrings meets a non-String element, and when an
     * element of a JSON subscription array is not an object.
     */
    INVALID_PARAMS_ARRAY(
	new Code(4107),
	"Invalid params property format, the JSONArray must contain only " +
	    "String objects or JSONObjects."
    ),

    MAX_SUBSCRIPTIONS(
	new Code(4108),
	"Maximum number of subscriptions reached:"
    ),

    EMPTY_PARAMS(
	new Code(4109),
	"Received empty params property."
    ),

    MANAGER_DEACTIVATED(
	new Code(4110),
	"SubscriptionManager deactivated."
    ),

    INVALID_SUBSCRIPTION_ID_FORMAT(
	new Code(4111),
	"Invalid subscriptionId format, must be a String or JSONArray " +
	    "containing String objects only."
    ),

    MISSING_UNSUB_PARAMS(
	new Code(4112),
	"Missing params property for the unsubscribe command."
    ),

    UNSUPPORTED_VERSION(
	new Code(4113),
	"Error, unsupported version, must be a Number, which is supported by " +
	    "the OSGi Events subProtocol."
    ),

    ILLEGAL_ARGUMENT(
	new Code(4201),
	"Received IllegalArgumentException."
    ),

    ILLEGAL_SERIALIZATION_TYPE(
	new Code(4202),
	"Invalid serialization type, must be String or byte[]."
    ),

    SENDING_EXCEPTION(
	new Code(4203),
	"Exception occurred while sending text or data."
    );

    /**
     * Nothing checks that codes are unique, so a new constant must pick an unused number inside
     * its block.
     */
    private final Code code;
    private final String reason;

    CloseData(final Code code, final String reason) {
	this.code = code;
	this.reason = reason;
    }

    public String getReason() {
	return reason;
    }

    public Code getCode() {
	return code;
    }
}
