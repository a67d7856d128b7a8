/*
 * Turns a subscription string from a WebSocket URI into subscription parameters. It first decodes
 * four percent escapes and then dispatches on the first character. A leading brace or bracket is
 * parsed as JSON and handed to Util. A leading '?' is parsed as a query with a topic, topics or
 * filter part. Anything else is taken as a single topic with an optional trailing filter.
 * Malformed input raises EventsException carrying a CloseData code, which is used for closing the
 * connection.
 */
package com.zalnoren.mbs.services.wa.events.util;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.wa.events.EventsException;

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
 * Used for parsing URI subscription strings.
 */
public final class UriParser {

	/**
	 * The "&" variants mark a parameter that follows the first one, while the "?" variants mark
	 * the leading one.
	 */
	private static final String TOPIC = "?topic=";
	private static final String AMPERSAND_TOPIC = "&topic=";
	private static final String TOPICS = "?topics=";
	private static final String AMPERSAND_TOPICS = "&topics=";
	private static final String FILTER = "?filter=";
	private static final String AMPERSAND_FILTER = "&filter=";
	private static final Logger LOGGER = LoggerFactory.getLogger(UriParser.class);

	/**
	 * Parses the {@code subscriptionUri}.
	 * 
	 * @param subscriptionUri
	 *            URI subscription to be parsed.
	 * @return a Collection of the parsed subscription parameters.
	 */
	public Collection<SubscriptionParameters> parseUri(String subscriptionUri) {
		// Only these four escapes are decoded; any other %XX sequence stays in the string as it
		// is.
		subscriptionUri = subscriptionUri.replaceAll("%7B", "{"); // open brace
		subscriptionUri = subscriptionUri.replaceAll("%7D", "}"); // close brace
		subscriptionUri = subscriptionUri.replaceAll("%20", " "); // space
		subscriptionUri = subscriptionUri.replaceAll("%22", "\""); // double quote
		LOGGER.debug("Parsing the subscription uri: {}", subscriptionUri);
		// The string must be non-empty, since charAt(0) on "" throws
		// StringIndexOutOfBoundsException.
		char firstChar = subscriptionUri.charAt(0);
		if (firstChar == '{' || firstChar == '[') {
			return parseJsonFormat(subscriptionUri, firstChar);
		} else if (firstChar == '?') {
			return parseQueryFormat(subscriptionUri);
		} else {
			// single topic with an optional filter => "<topic>/?filter=<filter content>"
			return parseSimpleUriSubscription(subscriptionUri);
		}
	}

	private Collection<SubscriptionParameters> parseSimpleUriSubscription(String uri) {
		LOGGER.debug("Parsing single topic format.");
		// "/?filter=" is tried first so that a slash before the filter is dropped from the topic.
		// For example, in "a/b/?filter=(x=1)" this index is 3, the topic is "a/b", and the filter
		// starts at indexOf("?filter=") 4 plus 8, giving "(x=1)".
		int filterIndex = uri.indexOf("/" + FILTER);
		if (filterIndex == -1) {
			filterIndex = uri.indexOf(FILTER);
		}
		if (filterIndex == -1) {
			// Without a filter, the whole string becomes the topic, unsplit and unverified.
			return Collections.singletonList(new SubscriptionParameters(uri, null/*filter*/));
		} else {
			String topic = uri.substring(0, filterIndex);
			String filter = uri.substring(uri.indexOf(FILTER) + FILTER.length());
			Util.verifyFilter(filter, null/*userKey*/);
			return Collections.singletonList(new SubscriptionParameters(topic, filter));
		}
	}

	private Collection<SubscriptionParameters> parseQueryFormat(String uri) {
		// The multiple-filter check runs before the prefix dispatch, so a repeated filter fails
		// with MULTIPLE_FILTERS whatever the query begins with.
		checkForMultipleFilters(uri);
		// "?topics=" never matches this prefix, because its seventh character is 's' rather than
		// '=', so the order of these tests is safe.
		if (uri.startsWith(TOPIC)) {
			LOGGER.debug("Parsing Query starting with " + TOPIC);
			return parseTopic(uri, TOPIC.length());
		} else if (uri.startsWith(TOPICS)) {
			LOGGER.debug("Parsing Query starting with " + TOPICS);
			return parseTopic(uri, TOPICS.length());
		} else if (uri.startsWith(FILTER)) {
			LOGGER.debug("Parsing Query starting with " + FILTER);
			return parseFilter(uri);
		} else {
			throw new EventsException(CloseData.INVALID_QUERY_FORMAT.getCode(),
					CloseData.INVALID_QUERY_FORMAT.getReason());
		}
	}

	private void checkForMultipleFilters(String uri) {
		// check for multiple filters
		int filterIndex = uri.indexOf(FILTER);
		if (filterIndex == -1) {
			filterIndex = uri.indexOf(AMPERSAND_FILTER);
		}
		if (filterIndex == -1) {
			// no filters, return
			return;
		}
		// Skipping FILTER.length() (8, the same length as "&filter=") past the first filter leaves
		// only the rest of the query. In "?filter=(a=1)&filter=(b=2)" that rest still contains
		// "&filter=", so the check throws.
		String uriWithoutFilter = uri.substring(filterIndex + FILTER.length(), uri.length());
		if (uriWithoutFilter.contains(AMPERSAND_FILTER)) {
			// multiple filters found, inform user and close
			throw new EventsException(CloseData.MULTIPLE_FILTERS.getCode(), CloseData.MULTIPLE_FILTERS.getReason());
		}
	}

	private Collection<SubscriptionParameters> parseFilter(String uri) {
		int topicIndex = uri.indexOf(AMPERSAND_TOPIC);
		int topicsIndex = uri.indexOf(AMPERSAND_TOPICS);
		if (topicIndex == -1 && topicsIndex == -1) {
			// no topic(s) found, inform user and close
			throw new EventsException(CloseData.MISSING_TOPIC.getCode(), CloseData.MISSING_TOPIC.getReason());
		}
		final int filterLength = FILTER.length();
		String filter;
		List<String> topicsList;
		// When both markers are present, "&topics=" wins. "&topic=" cannot match inside
		// "&topics=", because the characters after "&topic" differ.
		if (topicsIndex != -1) {
			filter = getFilterBeforeTopic(uri, topicsIndex, filterLength);
			String topics = uri.substring(topicsIndex + AMPERSAND_TOPICS.length(), uri.length());
			topicsList = splitTopics(topics);
		} else {
			filter = getFilterBeforeTopic(uri, topicIndex, filterLength);
			String topics = uri.substring(topicIndex + AMPERSAND_TOPIC.length(), uri.length());
			topicsList = splitTopics(topics);
		}
		return Collections.singletonList(new SubscriptionParameters(topicsList, filter));
	}

	private String getFilterBeforeTopic(String uri, int topicIndex, int filterLength) {
		// The filter is the text between "?filter=" and the topic marker. In
		// "?filter=(x=1)&topic=a/b", topicIndex is 13, the filter is "(x=1)", and the topics start
		// at 13 + 7, which gives "a/b".
		String filterString = uri.substring(filterLength, topicIndex);
		Util.verifyFilter(filterString, null/*userKey*/);
		return filterString.length() > 0 ? filterString : null;
	}

	private Collection<SubscriptionParameters> parseTopic(String uri, int length) {
		int filterIndex = uri.indexOf(AMPERSAND_FILTER);
		String filter = null;
		List<String> topicsList;
		String topicsString;
		if (filterIndex == -1) {
			// no filter param
			topicsString = uri.substring(length, uri.length());
			topicsList = splitTopics(topicsString);
		} else {
			// there is a filter param
			topicsString = uri.substring(length, filterIndex);
			topicsList = splitTopics(topicsString);
			filter = getFilterAfterTopic(uri, filterIndex);
		}
		return Collections.singletonList(new SubscriptionParameters(topicsList, filter));
	}

	private List<String> splitTopics(String topics) {
		Util.verifyTopic(topics, null/*userKey*/);
		int length = topics.length();
		// The length check keeps a lone "[" from being stripped. The brackets are removed only
		// when both ends are present, and the inner text is verified again, so "[]" or "[ ]" fails
		// with EMPTY_TOPIC.
		if (topics.charAt(0) == '[' && length > 1 && topics.charAt(length - 1) == ']') {
			// the topic string may contain multiple topics because it starts with [
			topics = topics.substring(1, length - 1);
			Util.verifyTopic(topics, null/*userKey*/);
		}
		// Splitting is on commas, with or without brackets, and StringTokenizer skips empty
		// tokens. For example, "[a/b, c/d]" gives ["a/b", "c/d"], and "a,,b" gives ["a", "b"].
		StringTokenizer topicsParser = new StringTokenizer(topics, ",");
		List<String> topicsList = new ArrayList<String>();
		while (topicsParser.hasMoreTokens()) {
			topicsList.add(topicsParser.nextToken().trim());
		}
		return topicsList;
	}

	private String getFilterAfterTopic(String uri, int filterIndex) {
		String filter = uri.substring(filterIndex + AMPERSAND_FILTER.length(), uri.length());
		Util.verifyFilter(filter, null/*userKey*/);
		return filter.length() > 0 ? filter : null;
	}

	private Collection<SubscriptionParameters> parseJsonFormat(String message, char firstChar) {
		JSONArray jsonArray = getJsonArray(message, firstChar);
		return Util.getSubscriptionParameterses(jsonArray, null/*userKey*/);
	}

	private JSONArray getJsonArray(String message, char firstChar) {
		if (firstChar == '[') {
			try {
				LOGGER.debug("Parsing JSON Array.");
				return new JSONArray(message);
			} catch (JSONException e) {
				// The parser's own message is passed on as the reason, instead of the fixed
				// CloseData text.
				throw new EventsException(CloseData.INVALID_JSON_FORMAT.getCode(), e.getMessage(), e);
			}
		} else {
			// no array, just a simple object, encapsulate it in JSONArray
			return getJsonObject(message);
		}
	}

	private JSONArray getJsonObject(String message) {
		JSONObject jsonObject;
		try {
			LOGGER.debug("Parsing JSON Object.");
			jsonObject = new JSONObject(message);
		} catch (JSONException e) {
			throw new EventsException(CloseData.INVALID_JSON_FORMAT.getCode(), e.getMessage(), e);
		}
		JSONArray jsonArray = new JSONArray();
		// Wrapping a lone object in a one-element array lets Util treat both JSON forms the same
		// way.
		jsonArray.put(jsonObject);
		return jsonArray;
	}

}
