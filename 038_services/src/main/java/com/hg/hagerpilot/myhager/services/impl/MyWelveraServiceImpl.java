/*
 * Implements MyHagersService as an OSGi component that sends each operation as a JSON POST to a
 * configured product-hub endpoint. activate and modified turn the configuration into endpoint
 * URLs, an origin and a Basic authorization value. Every public method then passes its URL,
 * request and expected result type to postRequest. postRequest fills in a missing origin,
 * serializes with Gson and posts with the shared header map. It then either parses the body or
 * throws IoTHubException with a code taken from the status or from the IOException message. The
 * static header map is emptied on each configuration read and rebuilt lazily by getHeaders, so new
 * credentials apply on the next request.
 */
package com.hg.hagerpilot.myhager.services.impl;

import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.APPLICATION_JSON;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.CONTENT_TYPE;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_400;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_401;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_403;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_404;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_500;
import static com.hg.hagerpilot.myhager.services.constants.MyWelveraServiceConstants.SERVER_RETURNED_HTTP_RESPONSE_CODE_503;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hg.hagerpilot.myhager.data.AccountCreationEmailRequest;
import com.hg.hagerpilot.myhager.data.FinalizeHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.HasOriginRequest;
import com.hg.hagerpilot.myhager.data.InfoIoTRequest;
import com.hg.hagerpilot.myhager.data.LoginRequest;
import com.hg.hagerpilot.myhager.data.LoginResponse;
import com.hg.hagerpilot.myhager.data.PrepareHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.RegisterIoTRequest;
import com.hg.hagerpilot.myhager.data.RegisterIoTResponse;
import com.hg.hagerpilot.myhager.exceptions.ExceptionCode;
import com.hg.hagerpilot.myhager.exceptions.IoTHubException;
import com.hg.hagerpilot.myhager.services.MyHagersService;
import com.hg.hagerpilot.myhager.services.config.MyHagersServiceConfig;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.http.HttpRequestHelper;
import com.hg.osgi.fwk.utils.http.HttpResponseData;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started immediately and configured from MyHagersServiceConfig through the Designate annotation.
 */
@Component(name = "MyWelveraServiceImpl", immediate = true, service = MyHagersService.class)
@Designate(ocd = MyHagersServiceConfig.class)
public class MyWelveraServiceImpl implements MyHagersService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MyWelveraServiceImpl.class);

	private static final String AUTHORIZATION = "Authorization";

	/**
	 * Static, so shared by all instances of the class. It is empty after readProperties and filled
	 * on the first request that follows.
	 */
	private static Map<String, String> headers = new HashMap<>();

	private URL loginUrl;

	private URL hboxSetInfoUrl;

	/**
	 * "Basic " plus the Base64 form of "login:password", rebuilt on each configuration read.
	 */
	private String basicAuth;

	private URL registerUrl;

	private URL prepareHandoverUrl;

	private URL finalizeHandoverUrl;

	private URL sendAccountCreationEmailUrl;

	private String origin;

	@Activate
	protected void activate(final MyHagersServiceConfig config) {
		LOGGER.debug("MyWelveraServiceImpl service is activated.");
		// Must run before any request, since every URL, the origin and the credentials start out
		// null.
		readProperties(config);
	}

	@Modified
	protected void modified(final MyHagersServiceConfig config) {
		LOGGER.debug("MyWelveraServiceImpl service have been modified.");
		// Re-reading rebuilds every URL and the credentials, so a configuration change takes
		// effect on the next request.
		readProperties(config);
	}

	private void readProperties(final MyHagersServiceConfig config) {
		origin = config.myProductHubOrigin();
		// buildURL returns null for a malformed result, so a bad suffix leaves only that
		// endpoint's field null while the rest are still built.
		loginUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTLoginURISuffixe());
		registerUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTRegisterURISuffixe());
		prepareHandoverUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTPrepareHandoverURISuffixe());
		finalizeHandoverUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTFinalizeHandoverURISuffixe());
		hboxSetInfoUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTSetInfoURISuffixe());
		sendAccountCreationEmailUrl = buildURL(config.myProductHubBaseURI(), config.myProductHubIoTAccountCreationURISuffixe());

		String login = config.myProductHubLogin();
		String password = config.myProductHubPassword();
		String basicAuthValue = login + ":" + password;
		basicAuth = "Basic " + new String(Base64.encode(basicAuthValue.getBytes(StandardCharsets.UTF_8), -1));
		// Clearing forces getHeaders to rebuild the map with the new basicAuth. Without it, the
		// previous credentials would keep being sent.
		headers.clear();
	}

	/**
	 * Logs and returns null instead of throwing, so one bad suffix does not stop activation.
	 */
	private URL buildURL(final String baseURI, final String suffix) {
		URL url = null;
		try {
			url = new URL(baseURI + suffix);
		} catch (final MalformedURLException e) {
			LOGGER.error(MessageFormat.format("Error build uri for baseURI {0} and suffix uri {1}", baseURI, suffix), e);
		}
		return url;
	}

	/**
	 * Shared path for every operation. It sets the origin and posts the JSON body. A status of 400
	 * or more becomes an IoTHubException; otherwise the body is deserialized into
	 * responseTypeClass.
	 */
	private <T, U> U postRequest(final URL url, final T requestData, final Class<U> responseTypeClass) throws IoTHubException {
		// Runs before serialization so the filled-in origin is part of the posted JSON.
		prepareRequest(requestData);
		HttpResponseData responseData = null;

		try {
			// The body bytes are encoded in UTF-8, matching the charset the header declares.
			responseData = HttpRequestHelper.postHttpRequestGetResponse(url, getHeaders(), toJson(requestData).getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			manageException(e, url, requestData); // NOSONAR : Exception is throw inside manageException method
		}

		// A response counts as valid only when it is present and its code is below 400. For
		// example, 302 is parsed as success and 404 throws NOT_FOUND. A null response is reported
		// with code -1, which maps to EXCEPTION.
		if (!isValid(responseData)) {
			final String message = String.format("PostRequest: URL: %s, RequestData: %s", url != null ? url.toString() : "NULL",
					requestData != null ? requestData.toString() : "NULL");
			throw new IoTHubException(message, convertStatusCode(responseData != null ? responseData.getResponseCode() : -1));
		} else {
			return fromJson(responseData.getData(), responseTypeClass);
		}
	}

	/**
	 * Only 400, 401, 403, 404 and 503 get their own codes; 500, -1 and every other value fall back
	 * to EXCEPTION.
	 */
	private ExceptionCode convertStatusCode(final int statusCode) {
		ExceptionCode result = ExceptionCode.EXCEPTION;
		switch (statusCode) {
		case 400:
			result = ExceptionCode.BAD_REQUEST;
			break;
		case 401:
			result = ExceptionCode.UNAUTHORIZED;
			break;
		case 403:
			result = ExceptionCode.FORBIDDEN;
			break;
		case 404:
			result = ExceptionCode.NOT_FOUND;
			break;
		case 503:
			result = ExceptionCode.SSOUNAVAILABLE;
			break;
		default:
			result = ExceptionCode.EXCEPTION;
		}
		return result;
	}

	private boolean isValid(final HttpResponseData responseData) {
		return responseData != null && responseData.getResponseCode() < 400;
	}

	private <T> void prepareRequest(final T requestData) {
		// Requests of other types go out unchanged, and an origin the caller already set is kept.
		if (requestData instanceof HasOriginRequest) {
			final HasOriginRequest iotRequest = (HasOriginRequest) requestData;
			if (iotRequest.getOrigin() == null) {
				iotRequest.setOrigin(origin);
			}
		}
	}

	private Map<String, String> getHeaders() {
		// Filled only when empty, so the values stay fixed until readProperties clears the map.
		if (CollectionUtils.isMapNullOrEmpty(headers)) {
			headers.put(AUTHORIZATION, basicAuth);
			headers.put(CONTENT_TYPE, APPLICATION_JSON);
		}
		return headers;
	}

	/**
	 * Always throws. The HTTP status is read back from the start of the exception message, checked
	 * in the order 400, 401, 403, 404, 503, 500; any other message gives EXCEPTION.
	 */
	private <T> void manageException(IOException e, URL url, final T requestData) throws IoTHubException {
		final String message = String.format("PostRequest - IOException : URL: %s, RequestData: %s",
				url != null ? url.toString() : "NULL", requestData != null ? requestData.toString() : "NULL");

		LOGGER.error(message, e);

		// For example, "Server returned HTTP response code: 401 for URL: ..." fails this test and
		// matches the next one, giving UNAUTHORIZED.
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_400)) {
			throw new IoTHubException(ExceptionCode.BAD_REQUEST);
		}
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_401)) {
			throw new IoTHubException(ExceptionCode.UNAUTHORIZED);
		}
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_403)) {
			throw new IoTHubException(ExceptionCode.FORBIDDEN);
		}
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_404)) {
			throw new IoTHubException(ExceptionCode.NOT_FOUND);
		}
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_503)) {
			throw new IoTHubException(ExceptionCode.SSOUNAVAILABLE);
		}
		if (e.getMessage().startsWith(SERVER_RETURNED_HTTP_RESPONSE_CODE_500)) {
			throw new IoTHubException(ExceptionCode.EXCEPTION);
		}
		throw new IoTHubException(ExceptionCode.EXCEPTION);
	}

	@Override
	public LoginResponse login(final LoginRequest loginRequest) throws IoTHubException {

		// The response body is parsed by Gson into a LoginResponse.
		return postRequest(loginUrl, loginRequest, LoginResponse.class);

	}

	private static <T> String toJson(T properties) {
		final Gson gson = new Gson();
		final Type type = new TypeToken<T>() {
        }.getType();
		return gson.toJson(properties, type);
	}

    private static <T> T fromJson(String json, Class<T> clazz) {
		// When String is requested, the raw body is returned unchanged. This is how setInfo, the
		// handover methods and sendAccountCreationEmail get plain text back.
		if (String.class.equals(clazz)) {
            return clazz.cast(json);
        }
		final Gson gson = new Gson();
		return gson.fromJson(json, clazz);
	}

	@Override
	public RegisterIoTResponse register(final RegisterIoTRequest registerIoTRequest) throws IoTHubException {
		return postRequest(registerUrl, registerIoTRequest, RegisterIoTResponse.class);
	}

	@Override
	public String setInfo(final InfoIoTRequest infoIoTRequest) throws IoTHubException {
		return postRequest(hboxSetInfoUrl, infoIoTRequest, String.class);
	}

	@Override
	public String prepareHandover(final PrepareHandoverIoTRequest prepareHandover, final String serialNumber) throws IoTHubException {
		URL url = null;
		try {
			url = new URL(prepareHandoverUrl, serialNumber);
			return postRequest(url, prepareHandover, String.class);
		} catch (final MalformedURLException e) {
			// Only MalformedURLException is caught here; an IoTHubException from postRequest
			// passes through unchanged.
			throw new IoTHubException(MessageFormat.format("Bad Url {0} {1}", prepareHandoverUrl, serialNumber), ExceptionCode.EXCEPTION);
		}
	}

	@Override
	public String finalizeHandover(final FinalizeHandoverIoTRequest finalizeHandover, final String serialNumber)
			throws IoTHubException {
		URL url = null;
		try {
			// Same resolution as prepareHandover, against finalizeHandoverUrl.
			url = new URL(finalizeHandoverUrl, serialNumber);
			return postRequest(url, finalizeHandover, String.class);
		} catch (final MalformedURLException e) {
			throw new IoTHubException(MessageFormat.format("Bad Url {0} {1}", finalizeHandoverUrl, serialNumber), ExceptionCode.EXCEPTION);
		}
	}

	@Override
	public String sendAccountCreationEmail(final AccountCreationEmailRequest accountCreationEmailRequest) throws IoTHubException {		
		// The body is returned as raw text.
		return postRequest(sendAccountCreationEmailUrl, accountCreationEmailRequest, String.class);
	}
}
