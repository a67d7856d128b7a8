package com.zalnoren.mbs.services.websockets.wa.events.util;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.websockets.wa.events.EventsException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains parsing functionality for the legacy URIs.
 */
public final class UriParser {

    // legacy pattern recognition constants.
    private static final String TOPIC = "?topic=";
    private static final String AMPERSAND_TOPIC = "&topic=";

    private static final String TOPICS = "?topics=";
    private static final String AMPERSAND_TOPICS = "&topics=";

    private static final String FILTER = "?filter=";
    private static final String AMPERSAND_FILTER = "&filter=";

    private static final Logger LOGGER =
	LoggerFactory.getLogger(UriParser.class);

    /** utility class to prevent subclassing. */
    private UriParser() {
	// do nothing.
    }

    /**
     * Converts the legacy URI subscription parameters to a {@link Collection
     * collection} of {@link SubscriptionParameters}.
     *
     * @param subscriptionUri The subscription URI.
     * @return A {@link Collection collection} of SubscriptionParameters.
     */
    public static Collection<SubscriptionParameters> parseUri(String subscriptionUri) {
	// the subscription URI is either:
	/*
	 * 1. a simple format, including '/' and URL encoded; or
	 * 2. a JSON array or JSON object; or
	 * 3. a Query format, starting with '?filter=', '?topic=' or '?topics='
	 */
	try {
	    // Decoding happens before the first character is examined, so an encoded "%7B" is sent to
	    // the JSON path as "{". If decoding fails, the raw string is still parsed.
	    subscriptionUri =
		URLDecoder.decode(subscriptionUri, StandardCharsets.UTF_8.name());
	} catch (UnsupportedEncodingException e) {
	    LOGGER.error("Error while decoding subscription URI!", e);
	}
	LOGGER.debug("Parsing the subscription uri: {}", subscriptionUri);

	// An empty URI throws StringIndexOutOfBoundsException here, not an EventsException.
	final char firstChar = subscriptionUri.charAt(0);
	if (firstChar == '{' || firstChar == '[') {
	    // parse JSON format
	    return parseJsonFormat(subscriptionUri, firstChar);
	}

	if (firstChar == '?') {
	    return parseQueryFormat(subscriptionUri);
	}

	// verify single simple format.
	return parseSimpleUriSubscription(subscriptionUri);
    }

    /**
     * Converts the simple path format subscription URI to a {@link Collection
     * collection} of {@link SubscriptionParameters} with a single element.
     *
     * @param uri The simple path filter.
     * @return A {@link Collection collection} of SubscriptionParameters
     *         containing a single topic.
     */
    private static Collection<SubscriptionParameters> parseSimpleUriSubscription(final String uri) {
	LOGGER.debug("Parsing single topic format.");

	// check for presence of filter parameters
	int filterIndex = uri.indexOf("/" + FILTER);
	if (filterIndex == -1) {
	    filterIndex = uri.indexOf(FILTER);
	}

	// no filter is present, topic includes the path.
	if (filterIndex == -1) {
	    return Collections.singletonList(
		new SubscriptionParameters(uri, null));
	}

	final String topic = uri.substring(0, filterIndex);
	// The filter is taken from the first "?filter=", which may differ from filterIndex by the
	// preceding slash.
	final String filter = uri.substring(uri.indexOf(FILTER) + FILTER.length());

	// verify the filter.
	Util.verifyFilter(filter, null);

	return Collections.singletonList(
	    new SubscriptionParameters(topic, filter));
    }

    /**
     * Parses the query format subscription URI.
     *
     * @param uri The URI containing the query.
     * @return A {@link Collection collection} of SubscriptionParameters.
     */
    private static Collection<SubscriptionParameters> parseQueryFormat(final String uri) {
	// validate the subscription, must contain only one filter.
	checkForMultipleFilters(uri);

	// subscription starts with topic.
	if (uri.startsWith(TOPIC)) {
	    LOGGER.debug("Parsing Query starting with {}", TOPIC);
	    return parseTopic(uri, TOPIC.length());
	}

	// subscription starts with topics.
	if (uri.startsWith(TOPICS)) {
	    LOGGER.debug("Parsing Query starting with {}", TOPICS);
	    return parseTopic(uri, TOPICS.length());
	}

	// subscription starts with filter.
	if (uri.startsWith(FILTER)) {
	    LOGGER.debug("Parsing Query starting with {}", FILTER);
	    return parseFilter(uri);
	}

	// all other values are invalid.
	throw new EventsException(
	    CloseData.INVALID_QUERY_FORMAT.getCode(),
	    CloseData.INVALID_QUERY_FORMAT.getReason());
    }

    /**
     * Checks for multiple filters in the provided subscription.
     *
     * @param uri The subscription URI.
     */
    private static void checkForMultipleFilters(final String uri) {
	// look for the filter parameter.
	int filterIndex = uri.indexOf(FILTER);
	if (filterIndex == -1) {
	    filterIndex = uri.indexOf(AMPERSAND_FILTER);
	}

	if (filterIndex == -1) {
	    // uri does not contain a filter.
	    return;
	}

	// Both prefixes are 8 characters long, so this skips exactly past whichever one was found.
	final String uriWithoutFilter =
	    uri.substring(filterIndex + FILTER.length());
	if (uriWithoutFilter.contains(AMPERSAND_FILTER)) {
	    // more than one filter.
	    throw new EventsException(
		CloseData.MULTIPLE_FILTERS.getCode(),
		CloseData.MULTIPLE_FILTERS.getReason());
	}
    }

    /**
     * Parses the filter format subscription.
     *
     * @param uri The subscription string.
     * @return A {@link Collection collection} of SubscriptionParameters.
     */
    private static Collection<SubscriptionParameters> parseFilter(final String uri) {
	// When both "&topic=" and "&topics=" occur, "&topics=" wins. Because "&topic=" is a prefix of
	// "&topics=", topicIndex alone cannot tell the two apart.
	final int topicIndex = uri.indexOf(AMPERSAND_TOPIC);
	final int topicsIndex = uri.indexOf(AMPERSAND_TOPICS);
	if (topicIndex == -1 && topicsIndex == -1) {
	    // missing topic.
	    throw new EventsException(
		CloseData.MISSING_TOPIC.getCode(),
		CloseData.MISSING_TOPIC.getReason());
	}

	final String filter;
	final List<String> topicsList;
	final int filterLength = FILTER.length();

	if (topicsIndex != -1) {
	    filter = getFilterBeforeTopic(uri, topicsIndex, filterLength);
	    final String topics =
		uri.substring(topicsIndex + AMPERSAND_TOPICS.length());
	    topicsList = splitTopics(topics);
	} else {
	    filter = getFilterBeforeTopic(uri, topicIndex, filterLength);
	    final String topics =
		uri.substring(topicIndex + AMPERSAND_TOPIC.length());
	    topicsList = splitTopics(topics);
	}

	return Collections.singletonList(
		new SubscriptionParameters(topicsList, filter));
    }

    /**
     * Get the filter preceding a topic in an URI.
     *
     * @param uri The subscription URI.
     * @param topicIndex The topic index in the URI.
     * @param filterLength The length of the filter.
     * @return The filter parameter.
     */
    private static String getFilterBeforeTopic(
	final String uri, final int topicIndex, final int filterLength) {

	// For "?filter=(a=1)&topic=x" this is the text from index 8 up to the "&", which is "(a=1)".
	// verifyFilter rejects a blank filter, so the null return below is never reached.
	final String filterString = uri.substring(filterLength, topicIndex);

	Util.verifyFilter(filterString, null);
	if (filterString.length() > 0) {
	    return filterString;
	}
	return null;
    }

    /**
     * Parses the topic provided in the URI.
     *
     * @param uri The subscription URI.
     * @param length The length of the topic prefix.
     * @return The a {@link Collection collection} of SubscriptionParameters.
     */
    private static Collection<SubscriptionParameters> parseTopic(final String uri,
	    final int length) {
	final String topicsString;
	final List<String> topicsList;
	final String filter;

	// The topics run from the prefix to the first "&filter=". For "?topics=a,b&filter=(x=1)" the
	// topics are "a" and "b".
	final int filterIndex = uri.indexOf(AMPERSAND_FILTER);
	if (filterIndex == -1) {
	    // no filter present.
	    filter = null;
	    topicsString = uri.substring(length);
	    topicsList = splitTopics(topicsString);
	} else {
	    // filter is present.
	    topicsString = uri.substring(length, filterIndex);
	    topicsList = splitTopics(topicsString);
	    filter = getFilterAfterTopic(uri, filterIndex);
	}

	return Collections.singletonList(
	    new SubscriptionParameters(topicsList, filter));
    }

    /**
     * Splits a list of topics.
     *
     * @param topics The topics String.
     * @return A {@link List list} of topics.
     */
    private static List<String> splitTopics(final String topics) {
	// verifyTopic runs before charAt(0), so an empty string fails with EMPTY_TOPIC and not an
	// index exception.
	Util.verifyTopic(topics, null);

	// check for array parentheses'.
	String trimmedParentheses = topics;
	final int length = trimmedParentheses.length();

	// Only a pair of surrounding brackets is stripped. For "[a, b]" the result is "a" and "b". A
	// lone "[" is treated as a topic.
	if (topics.charAt(0) == '['
	    && length > 1
	    && topics.charAt(length - 1) == ']') {
	    // trim parentheses.
	    trimmedParentheses = topics.substring(1, length - 1);

	    // verify trimmed values.
	    Util.verifyTopic(trimmedParentheses, null);
	}

	// StringTokenizer skips empty tokens, so "a,,b" gives just two topics. Whitespace-only tokens
	// survive as empty strings after trim.
	final StringTokenizer topicsParser =
	    new StringTokenizer(trimmedParentheses, ",");

	// all topics will be returned.
	final List<String> topicsList = new ArrayList<>();
	while (topicsParser.hasMoreTokens()) {
	    topicsList.add(topicsParser.nextToken().trim());
	}

	return topicsList;
    }

    /**
     * Get a filter after a topic or topics.
     *
     * @param uri The subscription URI.
     * @param filterIndex The index of the filter.
     * @return The URI filter String.
     */
    private static String getFilterAfterTopic(final String uri, final int filterIndex) {
	final int filterLength = filterIndex + AMPERSAND_FILTER.length();
	final String filter = uri.substring(filterLength);

	Util.verifyFilter(filter, null);
	if (filter.length() > 0) {
	    return filter;
	}
	return null;
    }

    /**
     * Parses the JSON format of the subscription.
     *
     * @param message The message String.
     * @param firstChar The first character of the message.
     * @return A {@link Collection collection} of SubscriptionParameters.
     */
    private static Collection<SubscriptionParameters> parseJsonFormat(
	final String message, final char firstChar) {
	// Convert the message to a JSONArray. Can be either Array or Object.
	final JSONArray jsonArray = getJsonArray(message, firstChar);

	return Util.getSubscriptionParameterses(jsonArray, null);
    }

    /**
     * Gets the JSONArray from the provided message.
     *
     * @param message The message containing JSON.
     * @param firstChar The first character of the message.
     * @return The JSON array.
     */
    private static JSONArray getJsonArray(final String message,
	    final char firstChar) {
	if (firstChar == '[') {
	    try {
		// a JSONArray.
		LOGGER.debug("Parsing JSON Array.");
		return new JSONArray(message);
	    } catch (JSONException e) {
		throw new EventsException(
		    CloseData.INVALID_JSON_FORMAT.getCode(), e.getMessage(), e);
	    }
	}

	// return a JSONArray of a JSONObject.
	return getJsonObject(message);
    }

    /**
     * Parse the message for a JSON object.
     *
     * @param message The message containing a JSON.
     * @return A Json Array.
     */
    private static JSONArray getJsonObject(final String message) {
	final JSONObject jsonObject;
	try {
	    // JSONObject, initialize JSONArray.
	    LOGGER.debug("Parsing JSON Object.");
	    jsonObject = new JSONObject(message);
	} catch (JSONException e) {
	    throw new EventsException(
		CloseData.INVALID_JSON_FORMAT.getCode(), e.getMessage(), e);
	}

	// A single object is wrapped in an array so that both JSON forms share one validation path.
	final JSONArray jsonArray = new JSONArray();
	jsonArray.put(jsonObject);

	return jsonArray;
    }
}
