package com.hg.osgi.fwk.cloud.messaging;

import com.google.gson.Gson;
import com.hg.osgi.fwk.cloud.messaging.constants.DataKeys;
import com.hg.osgi.fwk.cloud.messaging.constants.HeaderKeys;

import java.security.InvalidParameterException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cloud message representation
 * 
 */
public class CloudMessage extends AbstractMessage {

	/** Headers of the message */
	protected Map<String, String> headers = new HashMap<>();
	/** Data of the message */
	protected Map<String, Object> data = new HashMap<>();
	/** Expiration date of the message */
	private transient Instant expiration;
	/** Time to live of the messages, in seconds */
	private static final long TTL = Integer.parseInt(System.getProperty("messagesTimeToLive", "100"));

	/**
	 * Retrieve the headers part of the message
	 * @return Headers
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Retrieve the data part of the message
	 * @return Data
	 */
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * Constructor
	 * @param messageType The type of the message
	 * @param topic The topic of the message
	 * @param payload The message payload
	 * @param payloadVersion The version of the payload format
	 */
	public CloudMessage(String messageType, String topic, Object payload, String payloadVersion) {
		// Each constructor call fills these headers and data keys; any later tag with the same key
		// replaces the value.
		this.headers.put(HeaderKeys.MESSAGE_TYPE, messageType);
		Instant now = Instant.now();
		// The expiry is the creation time plus TTL seconds, read once from the messagesTimeToLive
		// system property; with the default of 100, a message created at 12:00:00 expires at
		// 12:01:40.
		this.expiration = now.plusSeconds(TTL);
		// Instant.toString gives an ISO-8601 UTC string, so the timestamp header always holds text
		// rather than epoch numbers.
		this.headers.put(HeaderKeys.TIMESTAMP, now.toString());
		this.headers.put(HeaderKeys.TOPIC, topic);
		this.data.put(DataKeys.PAYLOAD, payload);
		this.data.put(DataKeys.PAYLOAD_VERSION, payloadVersion);
	}
	/**
	 * Generate a random UUID for the current message
	 */
	public void generateIdHeader() {
		this.tagMessage(HeaderKeys.MESSAGE_ID);
	}
	/**
	 * Create a tag for the message, with an random string content
	 * @param key Header key for the tag
	 */
	public void tagMessage(String key) {
		// Each call makes a new random UUID, so tagging the same key twice replaces the earlier
		// id.
		this.tagMessage(key, UUID.randomUUID().toString());
	}
	/**
	 * Create a tag for the message
	 * @param key Header key for the tag
	 * @param value Header content
	 */
	public void tagMessage(String key, String value) {
		// An existing header under the same key is overwritten, including the type, topic or
		// timestamp set by the constructor.
		this.headers.put(key, value);
	}
	/**
	 * Set the payload of the message
	 * @param payload String content (json)
	 */
	public void setPayload(String payload) {
		// This replaces the payload object given to the constructor with a string, so the payload
		// is then serialized as a JSON string.
		this.data.put(DataKeys.PAYLOAD, payload);
	}

	
	@Override
	public String getContent() {
		// Gson writes the headers and data maps; expiration is transient and is never part of the
		// content.
		return new Gson().toJson(this);
	}

	public boolean hasExpired() {
		// A message is expired only strictly after its expiration instant; at the exact instant it
		// is still valid.
		if (this.expiration == null) {
			// Rebuilt messages get their expiry from the timestamp header plus TTL seconds.
			this.expiration = Instant.parse(this.headers.get(HeaderKeys.TIMESTAMP)).plusSeconds(TTL);
		}
		return Instant.now().compareTo(this.expiration) > 0;
	}


	/**
	 * Create a Cloud Message from its json representation
	 * @param json String message content (json format)
	 * @return A cloud message
	 */
	public static CloudMessage fromContent(String json) {
		// Null or empty input is rejected here, before Gson ever parses it.
		if (json == null || json.isEmpty()) {
			throw new InvalidParameterException("The message content cannot be null or empty");
		}
		// Gson rebuilds headers and data from the JSON; the transient expiration is not read back
		// from it.
		return new Gson().fromJson(json, CloudMessage.class);
	}
}
