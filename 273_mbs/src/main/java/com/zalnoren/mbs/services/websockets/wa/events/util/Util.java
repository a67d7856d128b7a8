package com.zalnoren.mbs.services.websockets.wa.events.util;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;
import com.zalnoren.mbs.services.websockets.wa.events.EventsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility methods.
 */
public final class Util {

    private static final Logger LOGGER =
	LoggerFactory.getLogger(Util.class.getName());

    public static final String COMMAND = "command";
    public static final String PARAMS = "params";
    public static final String USER_KEY = "userkey";

    public static final String TYPE_LEGACY = "legacy";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BINARY = "binary";

    public static final char SLASH = '/';

    private static final String TOPIC = "topic";
    private static final String TOPICS = "topics";
    private static final String FILTER = "filter";

    private static final String EMPTY_STRING = "";

    /** utility class to prevent subclassing. */
    private Util() {
	// do nothing.
    }

    /**
     * This checks every object in the array, in order. It fails on the first non-object, unknown
     * key, or bad topic or filter, and returns nothing partial. userKey may be null for legacy
     * URIs.
     */
    public static Collection<SubscriptionParameters> getSubscriptionParameterses(
	final JSONArray jsonArray, final String userKey) {

	final Collection<SubscriptionParameters> subscriptionParameterses =
	    new ArrayList<>();
	// An empty array is rejected before the loop; otherwise an empty collection would be returned.
	verifyJsonArrayLength(jsonArray, userKey);

	for (int i = 0; i < jsonArray.length(); i++) {
	    final JSONObject jsonObject;
	    try {
		jsonObject = jsonArray.getJSONObject(i);
	    } catch (JSONException e) {
		throw new EventsException(
		    CloseData.INVALID_PARAMS_ARRAY.getCode(),
		    CloseData.INVALID_PARAMS_ARRAY.getReason(),
		    userKey, e);
	    }

	    // check for illegal keys.
	    final Set<?> keySet = jsonObject.keySet();
	    // Only "topic", "topics" and "filter" are allowed as keys. Any other key closes the
	    // connection.
	    for (Object key : keySet) {
		if (!TOPIC.equals(key)
		    && !FILTER.equals(key)
		    && !TOPICS.equals(key)) {

		    // invalid key.
		    throw new EventsException(
			CloseData.INVALID_JSON_OBJECT.getCode(),
			CloseData.INVALID_JSON_OBJECT.getReason(),
			userKey);
		}
	    }

	    final List<String> topics = getTopics(jsonObject, userKey);
	    final String filter = getFilter(jsonObject, userKey);

	    subscriptionParameterses.add(
		new SubscriptionParameters(topics, filter));
	}

	return subscriptionParameterses;
    }

    private static void verifyJsonArrayLength(
	final JSONArray jsonArray, final String userKey) {
	if (jsonArray.length() == 0) {
	    throw new EventsException(
		CloseData.EMPTY_JSON_ARRAY.getCode(),
		CloseData.EMPTY_JSON_ARRAY.getReason(),
		userKey);
	}
    }

    private static List<String> getTopics(final JSONObject jsonObject,
	final String userKey) {
	// Exactly one of "topic" and "topics" must be present. Either key may hold a String or an
	// array.
	if (jsonObject.has(TOPIC) && jsonObject.has(TOPICS)) {
	    throw new EventsException(
		CloseData.MULTIPLE_JSON_TOPICS.getCode(),
		CloseData.MULTIPLE_JSON_TOPICS.getReason(),
		userKey);
	}

	if (!jsonObject.has(TOPIC) && !jsonObject.has(TOPICS)) {
	    throw new EventsException(
		CloseData.MISSING_JSON_TOPIC.getCode(),
		CloseData.MISSING_JSON_TOPIC.getReason(),
		userKey);
	}

	final Object object;
	if (jsonObject.has(TOPIC)) {
	    // single topic format.
	    object = jsonObject.get(TOPIC);
	} else {
	    // multiple topics format.
	    object = jsonObject.get(TOPICS);
	}

	final List<String> topics = new ArrayList<>();
	if (object instanceof String) {
	    // string topic.
	    verifyTopic((String) object, userKey);
	    topics.add((String) object);

	    // done with adding topics.
	    return topics;
	}

	if (object instanceof JSONArray) {
	    addMultipleTopics(topics, (JSONArray) object, userKey);

	    // done with adding the topics.
	    return topics;
	}

	// Any other value type, such as a number or an object, is reported as a missing topic.
	throw new EventsException(
	    CloseData.MISSING_JSON_TOPIC.getCode(),
	    CloseData.MISSING_JSON_TOPIC.getReason(),
	    userKey);
    }

    /**
     * Verifies the JSONArray containing the topics.
     *
     * @param topics The list of topics.
     * @param jsonArray The topics array to be verified.
     * @param userKey The key of the user.
     */
    private static void addMultipleTopics(final List<String> topics,
	final JSONArray jsonArray, final String userKey) {

	// An empty topic array is reported as EMPTY_JSON_ARRAY, the same code as an empty outer array.
	verifyJsonArrayLength(jsonArray, userKey);

	for (int i = 0; i < jsonArray.length(); i++) {
	    final String topic;
	    try {
		topic = jsonArray.getString(i);
	    } catch (JSONException e) {
		throw new EventsException(
		    CloseData.INVALID_JSON_TOPIC_ARRAY.getCode(),
		    CloseData.INVALID_JSON_TOPIC_ARRAY.getReason(),
		    userKey,
		    e);
	    }

	    // Topics are stored untrimmed. Trimming only decides whether a topic is blank.
	    verifyTopic(topic, userKey);
	    topics.add(topic);
	}
    }

    /**
     * Gets the filter String from the JSONObject.
     *
     * @param jsonObject The JSONObject containing the filter.
     * @param userKey The key of the user.
     * @return The filter string.
     */
    private static String getFilter(
	final JSONObject jsonObject, final String userKey) {

	if (!jsonObject.has(FILTER)) {
	    // missing filter in object, return null.
	    return null;
	}

	final String filter;
	try {
	    // getString throws for a non-string value, so a filter given as a number is rejected here.
	    filter = jsonObject.getString(FILTER);
	} catch (JSONException e) {
	    LOGGER.error(BasicUtils.getStackTrace(e));
	    throw new EventsException(
		CloseData.INVALID_JSON_FILTER_FORMAT.getCode(),
		CloseData.INVALID_JSON_FILTER_FORMAT.getReason(),
		userKey);
	}
	verifyFilter(filter, userKey);

	// return the filter.
	return filter;
    }

    /**
     * The parameter is reassigned to its trimmed form only for the emptiness check, so callers
     * keep their original value. A null topic throws NullPointerException.
     */
    static void verifyTopic(String topic, final String userKey) {
	topic = topic.trim();
	final int length = topic.length();
	if (length == 0) {
	    throw new EventsException(
		CloseData.EMPTY_TOPIC.getCode(),
		CloseData.EMPTY_TOPIC.getReason(),
		userKey);
	}
    }

    /**
     * Only emptiness is checked here. The filter syntax itself is not parsed.
     */
    static void verifyFilter(String filter, final String userKey) {
	filter = filter.trim();

	final int length = filter.length();
	if (length == 0) {
	    throw new EventsException(
		CloseData.EMPTY_FILTER.getCode(),
		CloseData.EMPTY_FILTER.getReason(),
		userKey);
	}
    }

    /**
     * Converts the params array to a {@link List list} of String objects.
     *
     * @param parameters The JSONArray containing the String values.
     * @param userKey The key of the user.
     * @return A {@link List list} with the corresponding values.
     */
    public static List<String> getStrings(
	final JSONArray parameters,
	final String userKey) {

	final List<String> paramStrings = new ArrayList<>();
	// An empty array gives an empty list. Any non-String element, including a JSONObject, is
	// rejected.
	for (int i = 0; i < parameters.length(); i++) {
	    final Object param = parameters.get(i);
	    if (param instanceof String) {
		paramStrings.add((String) param);
	    } else {
		throw new EventsException(
		    CloseData.INVALID_PARAMS_ARRAY.getCode(),
		    CloseData.INVALID_PARAMS_ARRAY.getReason(),
		    userKey);
	    }
	}
	return paramStrings;
    }

    /**
     * Removes the slashes from the beginning and end of the given URI.
     *
     * @param uri The URI to be trimmed.
     * @return The URI filtered from slashes.
     */
    public static String trimSlashes(String uri) {
	// remove the ends from the uri
	if (uri.length() == 0) {
	    return EMPTY_STRING;
	}

	char firstChar = uri.charAt(0);
	// A single "/" is never reduced to "", so that case is handled after the loops. For "//a/b//"
	// the result is "a/b".
	while (firstChar == SLASH && uri.length() > 1) {
	    uri = uri.substring(1);
	    firstChar = uri.charAt(0);
	}

	while (uri.endsWith(String.valueOf(SLASH)) && uri.length() > 1) {
	    uri = uri.substring(0, uri.length() - 1);
	}

	if (uri.equals(String.valueOf(SLASH))) {
	    return EMPTY_STRING;
	}

	return uri;
    }
}
