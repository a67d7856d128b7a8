package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.websocketriver.send.api.ClientConfigurationException;
import com.ge.dspmicro.websocketriver.send.api.ITokenGetter;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a method to get the access token from the Predix platform.
 */
@Component(configurationPolicy = ConfigurationPolicy.ignore)
public class TokenGetter implements ITokenGetter {

	private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	private IHttpClient httpClient;

	private IClientIdentity clientIdentityService;

	private static final Logger _logger = LoggerFactory.getLogger(TokenGetter.class);

	public TokenGetter() {
	}

	/**
	 * Gets the access token from the Predix platform.
	 *
	 * @see com.ge.dspmicro.websocketriver.send.api.ITokenGetter#getAccessToken()
	 */
	@Override
	public String getAccessToken() throws HttpException, ClientConfigurationException {
		if (clientIdentityService == null || clientIdentityService.getClientId() == null
				|| clientIdentityService.getClientId().isEmpty()) {
			throw new ClientConfigurationException(_resources.getString("TokenGetter.no_client_config"));
		}

		return requestToken();
	}

	/**
	 * Lifecycle method.
	 */
	@Activate
	public void activate() {
		// If the service is not set, then log a warning
		if (clientIdentityService == null) {
			_logger.warn(_resources.getString("TokenGetter.no_client_identity_warning"));
		}
	}

	/**
	 * Standard setter.
	 *
	 * @param client instance of the HTTP client
	 */
	@Reference
	public void setHttpClient(IHttpClient client) {
		httpClient = client;
	}

	/**
	 * Standard unsetter.
	 *
	 * @param client instance of the HTTP client
	 */
	public void unsetHttpClient(IHttpClient client) {
		httpClient = null;
	}

	/**
	 * Standard setter.
	 *
	 * @param service instance of the OAuth2ClientIdentity service
	 */
	@Reference(type = '?')
	public void setClientIdentityService(IClientIdentity service) {
		clientIdentityService = service;
	}

	/**
	 * Standard unsetter.
	 *
	 * @param service instance of the OAuth2ClientIdentity service
	 */
	public void unsetClientIdentityService(IClientIdentity service) {
		clientIdentityService = null;
	}

	/**
	 * Gets the token from the Predix platform.
	 *
	 * @return Access token
	 * @throws HttpException Error from HTTP client library
	 */
	private String requestToken() throws HttpException {
		// The authentication uses client id and client secret, as well as the URL
		String s = new String(clientIdentityService.getClientSecret());
		String basicHeader = (new String(Base64.encode((clientIdentityService.getClientId() + ":" + s).getBytes())))
				.trim();

		// Create the header params
		BasicHeader authHeader = new BasicHeader("Authorization", "Basic " + basicHeader);
		BasicHeader contentTypeHeader = new BasicHeader("Content-Type",
				ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
		Header[] headers = new Header[] { authHeader, contentTypeHeader };

		// Create the POST params as an Apache httpclient HttpEntity object
		HttpEntity grantTypeParams = EntityBuilder.create()
				.setParameters(new NameValuePair[] { new BasicNameValuePair("grant_type", "client_credentials") })
				.build();

		// Send the request, then get the resulting response as a JSON string
		HttpResponseWrapper response;
		try {
			response = httpClient.post(clientIdentityService.getOAuthTokenURL().toURI(), grantTypeParams, headers);
		} catch (InterruptedException | URISyntaxException e) {
			throw new HttpException(_resources.getString("TokenGetter.token_request_error"), e);
		}
		String tokenResponse = parseStringResponse(response);

		// Parse the JSON string to get the access token from the tokenResponse field
		return extractToken(tokenResponse);
	}

	/**
	 * Extracts the OAuth 2 token from the response.
	 *
	 * @param tokenResponse String response from Predix
	 * @return OAuth2 token
	 * @throws HttpException Error from JSON library
	 */
	private String extractToken(String tokenResponse) throws HttpException {

		ObjectMapper mapper = new ObjectMapper();
		TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
		};

		try {
			Map<String, String> tokenResponseMap = mapper.readValue(tokenResponse, typeRef);
			String oAuth2Token = tokenResponseMap.get("access_token");
			return oAuth2Token;
		} catch (IOException e) {
			throw new HttpException(_resources.getString("TokenGetter.token_extraction_error"), e);
		}
	}

	/**
	 * Parses the string response from the HTTP request.
	 *
	 * @param response formatted response
	 * @return String response body
	 * @throws HttpException Error when a string response cannot be parsed from the HTTP response
	 */
	private String parseStringResponse(HttpResponseWrapper response) throws HttpException {
		if (response.getStatusCode() != 200) {
			throw new HttpException(
					_resources.getString("TokenGetter.authentication_failed", response.getStatusCode()));
		}

		String tokenResponse = response.getContent();
		return tokenResponse;
	}
}
