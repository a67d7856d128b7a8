/*
 * Performs blocking HTTP requests over HttpURLConnection. The post and get helpers all delegate to
 * doRequest, which opens a connection with the given verb, headers and timeouts (15 s connect and
 * 60 s read by default). It then writes an optional body and wraps the status code, plus the
 * response text for a 200 status only, in an HttpResponseData.
 */
package com.hg.osgi.fwk.utils.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Helper to perform synchronous HTTP requests.
 *
 */
public  class HttpRequestHelper {

    public static final String GET    = "GET";

    public static final String POST   = "POST";

    public static final String PUT    = "PUT";

    public static final String DELETE = "DELETE";

    private static final int CONNECT_TIMEOUT = 15000;  // in milliseconds

    private static final int READ_TIMEOUT = 60000;  // in milliseconds


    /*
     * Hide implicit public constructor
     */
    private HttpRequestHelper() {
        // do nothing
    }

    /**
     * Returns only the status code and discards any content that was read.
     */
    public static int postHttpRequest(URL url,
                                      Map<String, String> headers,
                                      byte[] body) throws IOException {
        return postHttpRequestGetResponse(url, headers, body).getResponseCode();
    }

    public static HttpResponseData postHttpRequestGetResponse(URL url,
                                                              Map<String, String> headers,
                                                              byte[] body) throws IOException {
        // POST needs a body, though an empty array is accepted; a null body is rejected before any
        // connection is opened.
        if (body == null) {
            throw new InvalidParameterException("body can not be null!");
        }
        return HttpRequestHelper.doRequest(url, POST, body, headers);
    }

    public static HttpResponseData getHttpRequest(URL url, Map<String, String> headers) throws IOException {
        // A null body means nothing is written to the output stream.
        return HttpRequestHelper.doRequest(url, GET, null, headers);
    }

    public static HttpResponseData doRequest(URL url, String verb,
                                             byte[] body,
                                             Map<String, String> headers) throws IOException {
        return doRequest(url, verb, body, headers, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static HttpResponseData doRequest(URL url, String verb,
                                             byte[] body,
                                             Map<String, String> headers,
                                             int connectTimeout,
                                             int readTimeout) throws IOException {
        HttpURLConnection connection = buildHttpURLConnection(url, verb, headers, connectTimeout, readTimeout);
        // Closing the output stream ends the request body before the response is read.
        if (body != null) {
            connection.getOutputStream().write(body);
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
        }
        StringBuilder sBuilder = new StringBuilder();
        // getResponseCode sends the request if it has not been sent yet, and blocks until the
        // status line arrives or the read timeout expires.
        int responseCode = connection.getResponseCode();
        // Only a 200 status has its body read; any other code, including other 2xx codes, gives
        // empty content.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators, decoded in the platform default charset.
                while ((inputLine = in.readLine()) != null) {
                    sBuilder.append(inputLine);
                }
            }
        }
        return new HttpResponseData(responseCode, sBuilder.toString());
    }

    private static HttpURLConnection buildHttpURLConnection(URL url, String verb, Map<String, String> headers,
            int connectTimeout, int readTimeout)
                    throws IOException {
        // A null url or header map is rejected with an unchecked exception; an empty header map is
        // allowed.
        if (url == null) {
            throw new InvalidParameterException("url can not be null!");
        }
        if (headers == null) {
            throw new InvalidParameterException("headers can not be null!");
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        // Output is enabled for every verb, including GET.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(verb);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            // setRequestProperty replaces any earlier value set for the same key.
            connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
        }

        return connection;
    }

}
