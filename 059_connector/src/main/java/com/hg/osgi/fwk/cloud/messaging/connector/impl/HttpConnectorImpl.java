/*
 * Posts each message's content as a UTF-8 JSON body over HTTP(S) through HttpRequest, as an OSGi
 * component offered as a CloudConnector. Activation and modification both run initHttp, which
 * fills the shared state (serverURL, deviceId, requestHeaders, httpRequester) from the
 * configuration and from framework properties. send reads that state: it validates the message,
 * serializes it, and lets sendLoop retry the POST up to nbOfTries times. A failure is reported as
 * a CloudMessagingException that carries an internal error code derived from the last failed try.
 */
package com.hg.osgi.fwk.cloud.messaging.connector.impl;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.connector.CloudConnector;
import com.hg.osgi.fwk.cloud.messaging.connector.config.HttpConnectorConfig;
import com.hg.osgi.fwk.cloud.messaging.connector.constants.HttpCloudMessagingErrorCode;
import com.hg.osgi.fwk.cloud.messaging.connector.utils.HttpRequest;
import com.hg.osgi.fwk.cloud.messaging.connector.utils.HttpResponseData;
import com.hg.osgi.fwk.cloud.messaging.exception.CloudMessagingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>HttpConnectorImpl</code> The implementation of the http connector which can be used by the gateway to send
 * messages to the cloud system.
 */
@Component(name = "HttpConnectorImpl", service = { CloudConnector.class }, immediate = true)
@Designate(ocd = HttpConnectorConfig.class)
public class HttpConnectorImpl implements CloudConnector {

	/** The LOGGER. */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String ENCODING = "UTF-8";

	private static final String CONTENT_TYPE_VALUE = "application/json";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String HEADER_SEPARATOR = ":";

	// Placeholder token in the configured url; buildServerURL replaces only its first occurrence
	// with the host name read from a framework property.
	protected static final String WELVERA_IOT_DNS_NAME = "WELVERA_IOT_DNS_NAME";

	protected static final String DEVICE_ID = "DEVICE_ID";

	// Framework property whose value, joined with the device id, forms the Basic Authorization
	// credentials.
	private static final String AUTH_HASH_PROP = "welvera.remote.auth.hash";

	// Success sentinel; every internal error code this class produces is positive, so -1 cannot be
	// confused with a failure.
	private static final int OK_CODE = -1;

	// Built once per initHttp and reused unchanged by every try of every send.
	private Map<String, String> requestHeaders;

	private HttpRequest httpRequester;

	private String deviceId;

	private URL serverURL;

	private ComponentContext context;

	private HttpConnectorConfig properties;

	/**
	 * Used for the component activation.
	 * 
	 * @param componentContext The ComponentContext
	 * @param config The connector configuration
	 */
	@Activate
	public void activated(final ComponentContext componentContext, final HttpConnectorConfig config) {
		logger.info("HttpConnector activation");
		// The context must be stored before initHttp, because buildServerURL and the authorization
		// header read bundle properties through it.
		this.context = componentContext;
		properties = config;
		initHttp();
	}

	@Modified
	public void modified(final HttpConnectorConfig config) {
		logger.info("HttpConnector modified");
		// The context from activation is kept. If the new configuration fails checkConfiguration,
		// the previous URL, headers and requester stay in use.
		properties = config;
		initHttp();
	}

	@Deactivate
	public void deactivate() {
		logger.info("HttpConnector deactivation");
	}

	@Override
	public void send(final AbstractMessage message) throws CloudMessagingException {
		// A null message raises an unchecked exception instead of a CloudMessagingException.
		if (message == null) {
			throw new InvalidParameterException("The message cannot be null");
		}
		if (serverURL == null) {
			throw new CloudMessagingException("The Url is not valid", HttpCloudMessagingErrorCode.INVALID_URL);
		}
		logger.debug("HttpConnector send request received.");
		// Checked again at send time because modified may have replaced properties since the last
		// initHttp.
		checkConfiguration();
		byte[] msgContent = getContent(message);
		// An empty array only comes from a failed UTF-8 conversion in getContent, because null or
		// empty text is already rejected there.
		if (msgContent.length == 0) {
			logger.error("The message content is empty after serialization.");
			throw new CloudMessagingException("The message content is empty after serialization.", 200);
		}
		int lastErrorCode = sendLoop(msgContent);
		if (lastErrorCode != OK_CODE) {
			throw new CloudMessagingException("The message was not sent.", lastErrorCode);
		}
		logger.debug("HttpConnector send operation ended successfully.");
	}

	private int sendLoop(final byte[] msgContent) {
		// 900 is the generic failure code. It is returned unchanged when nbOfTries is zero or
		// negative, because the loop then never runs. Example: with 3 tries, answers 500, 500 and
		// 200 return OK_CODE; answers 500, 500 and an IOException return 900.
		int lastErrorCode = 900;
		// send the POST request and get the response
		for (int counter = 0; counter < properties.nbOfTries(); counter++) {
			try {
				logger.debug("HttpConnector try to send the request to url: {0}, try number: {1}.", serverURL,
						counter);
				HttpResponseData responseData = httpRequester.postHttpRequestGetResponse(serverURL, requestHeaders,
						msgContent);
				// A null response does not change lastErrorCode and simply moves on to the next
				// try.
				if (responseData != null) {
					// check the response code (should be 200 to consider that send succeed)
					int responseCode = responseData.getResponseCode();
					if (responseCode == 200) {
						logger.debug("Send operation succeed");
						lastErrorCode = OK_CODE;
						// we can stop trying to send once we get a success response
						return lastErrorCode;
					} else {
						logger.error("The response code is not 200, received code: {0}", responseCode);
						lastErrorCode = getErrorCode(responseCode);
						logger.error("Internal error code: {0}.", lastErrorCode);
					}
				}
			} catch (FileNotFoundException fFNFE) {
				// This catch has to come before the IOException catch because
				// FileNotFoundException is a subclass of IOException. It yields 310, while an HTTP
				// 404 response code is mapped to 100 by getErrorCode.
				logger.error("error while trying to send POST request (404).", fFNFE);
				lastErrorCode = HttpCloudMessagingErrorCode.NOT_FOUND;
			} catch (IOException e) {
				logger.error("error while trying to send POST request.", e);
				lastErrorCode = 900;
			}
		}
		return lastErrorCode;
	}

	private void checkConfiguration() throws CloudMessagingException {
		// The url has a non-empty default, so this check only fails when the configuration sets it
		// empty.
		if (properties.url() == null || properties.url().isEmpty()) {
			logger.debug("The url of the remote server is empty the request cannot not be sent.");
			throw new CloudMessagingException("The url of the remote server is empty the request cannot not be sent.",
					HttpCloudMessagingErrorCode.INVALID_URL);
		} else {
			logger.debug("Http connector configuration ok, url:{0}.", properties.url());
		}
	}

	private byte[] getContent(final AbstractMessage message) throws CloudMessagingException {
		String msg = message.getContent();
		if (msg == null || msg.isEmpty()) {
			logger.error("The message content to send is null or empty");
			throw new CloudMessagingException("The message content to send is null or empty", 200);
		}
		try {
			logger.debug("Message content: {0}.", msg);
			return msg.getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			logger.error("Impossible to convert the message content to UTF-8 byte array.", e);
			return new byte[0];
		}
	}

	private Map<String, String> buildRequestHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);

		if (properties.httpHeaders() != null) {
			for (String header : properties.httpHeaders()) {
				// Only entries that split into exactly two parts are kept. "X-Key:abc" is added,
				// but "X-Time:12:30" gives three parts and is dropped. Because the map is a
				// HashMap, a configured header can override Content-Type, and later duplicates
				// overwrite earlier ones.
				String[] head = header.split(HEADER_SEPARATOR);
				if (head.length == 2) {
					headers.put(head[0], head[1]);
				}
			}
		}

		// Added after the configured headers, so it overrides any configured Authorization entry.
		// The gateway header comes last and uses the deviceId set by buildServerURL.
		addAuthorizationHeaderBasedOnSecret(headers);
		if (properties.enableGatewayHeader()) {
			headers.put(properties.gatewayHeader(), deviceId);
		}

		return headers;
	}

	private void addAuthorizationHeaderBasedOnSecret(final Map<String, String> headers) {
		String auth = context.getBundleContext().getProperty(AUTH_HASH_PROP);
		if (auth != null && !auth.isEmpty()) {
			String authCred = deviceId + ":" + auth;
			// Builds the standard Basic scheme: "deviceId:hash", encoded as ISO-8859-1 bytes, then
			// Base64.
			byte[] encodedAuth = Base64.getEncoder().encode(authCred.getBytes(StandardCharsets.ISO_8859_1));
			String authHeader = "Basic " + new String(encodedAuth);
			headers.put("Authorization", authHeader);
		}
	}

	/**
	 * Initialize all the httpRequester to send the request.
	 */
	private void initHttp() {
		try {
			checkConfiguration();
			// This must run before buildRequestHeaders, because it sets the deviceId that the
			// authorization and gateway headers use.
			buildServerURL();
			this.requestHeaders = buildRequestHeaders();
			// HttpRequest takes the read timeout first and the connect timeout second.
			this.httpRequester = new HttpRequest(properties.readtimeout(), properties.connecttimeout());
		} catch (CloudMessagingException cME) {
			logger.error("Error while trying to initialize component, please check serverUrl if it is not null or empty.",
					cME);
		}
	}

	/**
	 * Get the internal error code corresponding to the http error code.
	 * 
	 * @param httpErrorCode The http error code
	 * @return The internal error code
	 */
	private int getErrorCode(final int httpErrorCode) {
		int error = 900;
		// Maps 400 to 200, then 401, 403 and 203 to 210, 404 to 100 and 500 to 320. Any other
		// status, for example 503, gives 900. Note that 203 is mapped even though it is a 2xx
		// status, because sendLoop treats only 200 as success.
		switch (httpErrorCode) {
		case 400:
			error = 200;
			break;
		case 403:
			error = 210;
			break;
		case 401:
			error = 210;
			break;
		case 203:
			error = 210;
			break;
		case 404:
			error = 100;
			break;
		case 500:
			error = HttpCloudMessagingErrorCode.SYSTEM_ERROR;
			break;
		default:
			error = 900;
			break;
		}
		return error;
	}

	private String getPropertyValue(final String property) {
		// This only logs; the lookup still runs with the given name.
		if (property == null || property.isEmpty()) {
			logger.debug("The property is null or empty.");
		}
		return context.getBundleContext().getProperty(property);
	}

	/**
	 * Build the server url.
	 **/
	private void buildServerURL() {
		// hostName() and deviceId() hold the names of framework properties, not the values
		// themselves. Example: if the device id property holds "gw-01",
		// ".../devices/DEVICE_ID/messages" becomes ".../devices/gw-01/messages".
		String hostName = getPropertyValue(properties.hostName());
		deviceId = getPropertyValue(properties.deviceId());
		String url = properties.url();
		if (hostName != null) {
			url = url.replaceFirst(WELVERA_IOT_DNS_NAME, hostName);
		}
		if (deviceId != null) {
			url = url.replaceFirst(DEVICE_ID, deviceId);
		}
		logger.debug("Remote url used for requests: {0}.", url);
		try {
			// If the URL is malformed, serverURL keeps its previous value, which is null on first
			// activation, so send rejects every message with INVALID_URL.
			serverURL = new URL(url);
		} catch (MalformedURLException e) {
			logger.error("Error during url creation.", e);
		}
	}

}
