/*
 * Holds the shared checks that turn JSON subscription arrays into subscription parameters, plus
 * small string helpers and protocol constants. getSubscriptionParameterses walks a non-empty array
 * and requires each element to be an object with only topic, topics and filter keys. It builds one
 * entry per element through getTopics and getFilter, and those use the package-private verifyTopic
 * and verifyFilter, which UriParser also calls. Each failure raises EventsException with a
 * CloseData code and the caller's userKey, which may be null.
 */
package com.zalnoren.mbs.services.wa.events.util;

import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.wa.events.EventsException;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;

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
 * Contains utility methods and constants for the remote events subscriptions.
 */
public final class Util {

	private static final Logger LOGGER = LoggerFactory.getLogger(Util.class.getName());

	/**
	 * Command message keys
	 */
	public static final String COMMAND = "command";
	public static final String PARAMS = "params";

	/**
	 * UserProperties
	 */
	public static final String USER_KEY = "userkey";

	/**
	 * Event Sub Protocol type constants.
	 */
	public static final String TYPE_LEGACY = "legacy";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_BINARY = "binary";

	/**
	 * Used to trim the user provided URI.
	 */
	public static final char SLASH = '/';

	// Private Constants

	private static final String TOPIC = "topic";
	private static final String TOPICS = "topics";
	private static final String FILTER = "filter";
	private static final String EMPTY_STRING = "";

	private Util() {
	}

	public static Collection<SubscriptionParameters> getSubscriptionParameterses(JSONArray jsonArray, String userKey) {
		Collection<SubscriptionParameters> subscriptionParameterses = new ArrayList<SubscriptionParameters>();
		// An empty top-level array is rejected before the loop, so the result always holds at
		// least one entry, in array order.
		verifyJsonArrayLength(jsonArray, userKey);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject;
			try {
				// A non-object element, such as a bare string, is reported as
				// INVALID_PARAMS_ARRAY.
				jsonObject = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				throw new EventsException(CloseData.INVALID_PARAMS_ARRAY.getCode(),
						CloseData.INVALID_PARAMS_ARRAY.getReason(), userKey, e);
			}
			@SuppressWarnings("unchecked")
			Set<String> keySet = jsonObject.keySet();
			for (String key : keySet) {
				// Any key other than topic, topics or filter rejects the whole array, including
				// the elements already processed.
				if (!TOPIC.equals(key) && !FILTER.equals(key) && !TOPICS.equals(key)) {
					throw new EventsException(CloseData.INVALID_JSON_OBJECT.getCode(),
							CloseData.INVALID_JSON_OBJECT.getReason(), userKey);
				}
			}
			List<String> topics = getTopics(jsonObject, userKey);
			String filter = getFilter(jsonObject, userKey);
			subscriptionParameterses.add(new SubscriptionParameters(topics, filter));
		}
		return subscriptionParameterses;
	}

	private static void verifyJsonArrayLength(JSONArray jsonArray, String userKey) {
		if (jsonArray.length() == 0) {
			throw new EventsException(CloseData.EMPTY_JSON_ARRAY.getCode(), CloseData.EMPTY_JSON_ARRAY.getReason(),
					userKey);
		}
	}

	private static List<String> getTopics(JSONObject jsonObject, String userKey) {
		// Exactly one of topic and topics is allowed. Either key may hold a single string or an
		// array, because both are handled the same way below.
		if (jsonObject.has(TOPIC) && jsonObject.has(TOPICS)) {
			throw new EventsException(CloseData.MULTIPLE_JSON_TOPICS.getCode(),
					CloseData.MULTIPLE_JSON_TOPICS.getReason(), userKey);
		} else if (!jsonObject.has(TOPIC) && !jsonObject.has(TOPICS)) {
			throw new EventsException(CloseData.MISSING_JSON_TOPIC.getCode(), CloseData.MISSING_JSON_TOPIC.getReason(),
					userKey);
		}
		Object object;
		if (jsonObject.has(TOPIC)) {
			object = jsonObject.get(TOPIC);
		} else {
			object = jsonObject.get(TOPICS);
		}
		List<String> topics = new ArrayList<String>();
		if (object instanceof String) {
			// single topic
			verifyTopic((String) object, userKey);
			topics.add((String) object);
			return topics;
		} else if (object instanceof JSONArray) {
			// multiple topics
			addMultipleTopics(topics, (JSONArray) object, userKey);
			return topics;
		} else {
			// fail to identify the topic format
			throw new EventsException(CloseData.MISSING_JSON_TOPIC.getCode(), CloseData.MISSING_JSON_TOPIC.getReason(),
					userKey);
		}
	}

	private static void addMultipleTopics(List<String> topics, JSONArray jsonArray, String userKey) {
		// The empty-array check here rejects "topics": [] with EMPTY_JSON_ARRAY, before any
		// element is read.
		verifyJsonArrayLength(jsonArray, userKey);
		for (int i = 0; i < jsonArray.length(); i++) {
			String topic;
			try {
				// An element that getString cannot return as a string is reported as
				// INVALID_JSON_TOPIC_ARRAY, with the parser exception attached as the cause.
				topic = jsonArray.getString(i);
			} catch (JSONException e) {
				throw new EventsException(CloseData.INVALID_JSON_TOPIC_ARRAY.getCode(),
						CloseData.INVALID_JSON_TOPIC_ARRAY.getReason(), userKey, e);
			}
			verifyTopic(topic, userKey);
			topics.add(topic);
		}
	}

	private static String getFilter(JSONObject jsonObject, String userKey) {
		if (!jsonObject.has(FILTER)) {
			// A missing filter becomes null, which means the subscription has no filter.
			return null;
		}
		String filter;
		try {
			filter = jsonObject.getString(FILTER);
		} catch (JSONException e) {
			LOGGER.error(BasicUtils.getStackTrace(e));
			throw new EventsException(CloseData.INVALID_JSON_FILTER_FORMAT.getCode(),
					CloseData.INVALID_JSON_FILTER_FORMAT.getReason(), userKey);
		}
		verifyFilter(filter, userKey);
		return filter;
	}

	static void verifyTopic(String topic, String userKey) {
		// The trim applies only to this check; callers keep and store the untrimmed value, so " a
		// " passes and stays " a ". A null argument throws NullPointerException.
		topic = topic.trim();
		if (topic.length() == 0) {
			throw new EventsException(CloseData.EMPTY_TOPIC.getCode(), CloseData.EMPTY_TOPIC.getReason(), userKey);
		}
	}

	static void verifyFilter(String filter, String userKey) {
		// As in verifyTopic, a whitespace-only filter is rejected, but the stored filter keeps its
		// spaces.
		filter = filter.trim();
		if (filter.length() == 0) {
			throw new EventsException(CloseData.EMPTY_FILTER.getCode(), CloseData.EMPTY_FILTER.getReason(), userKey);
		}
	}

	public static List<String> getStrings(JSONArray parameters, String userKey) {
		List<String> paramStrings = new ArrayList<String>();
		// Unlike the JSON subscription path, an empty array is not rejected here and yields an
		// empty list. Any non-string element fails the whole array.
		for (int i = 0; i < parameters.length(); i++) {
			Object topic = parameters.get(i);
			if (topic instanceof String) {
				paramStrings.add((String) topic);
			} else {
				throw new EventsException(CloseData.INVALID_PARAMS_ARRAY.getCode(),
						CloseData.INVALID_PARAMS_ARRAY.getReason(), userKey);
			}
		}
		return paramStrings;
	}

	/**
	 * Trims any slash (/) characters from the beginning and/or the end of the provided {@code uri}. If a uri consists
	 * of only slashes an empty string will be returned.
	 * 
	 * @param uri
	 *            the URI to be trimmed.
	 * @return a trimmed URI string.
	 */
	public static String trimSlashes(String uri) {
		if (uri.length() == 0) {
			// URI is an empty string
			return EMPTY_STRING;
		}
		char firstChar = uri.charAt(0);
		// The length guard keeps one character, so "///" shrinks to "/", which the final check
		// then maps to "". As another example, "//a/b//" becomes "a/b".
		while (firstChar == SLASH && uri.length() > 1) {
			uri = uri.substring(1);
			firstChar = uri.charAt(0);
		}
		while (uri.endsWith(String.valueOf(SLASH)) && uri.length() > 1) {
			uri = uri.substring(0, uri.length() - 1);
		}
		if (uri.equals(String.valueOf(SLASH))) {
			// uri does not contain anything but slashes
			return EMPTY_STRING;
		}
		return uri;
	}

}
