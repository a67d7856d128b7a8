package com.ge.dspmicro.httpclient.api;

import java.net.URI;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP client handed out by a client factory.
 */
public interface IHttpClient {

    /**
     * Posts the entity to the URI and waits for the answer.
     *
     * @throws InterruptedException when interrupted while waiting
     */
    HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;

    /**
     * Posts the entity with the given headers to the URI and waits for the answer.
     *
     * @throws InterruptedException when interrupted while waiting
     */
    HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException;

    /**
     * Sends the request in the background; the caller reads and releases the response.
     */
    Future<HttpResponse> sendRequestAsync(HttpUriRequest request);

    /**
     * @return the underlying library client
     */
    HttpClient getHttpClient();
}
