/*
 * Runs each request of a CloseableHttpClient as a task on its own pool of daemon threads.
 * sendRequestAsync buffers the body into memory and closes the response. This frees the connection
 * while the returned response stays readable. post waits on that future and turns the buffered
 * body into a string inside an HttpResponseWrapper. close stops the pool and closes the client.
 */
package com.ge.dspmicro.httpclient.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

/**
 * An HTTP client over the Apache HTTP client: requests run on background threads, and each
 * answer's body is read in full before it is handed back, so the connection is free again.
 */
public class HttpClientImpl implements IHttpClient {

    private final CloseableHttpClient client;
    /**
     * A cached pool adds a thread for each request running at once and reuses idle ones; daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "http-client");
            t.setDaemon(true);
            return t;
        }
    });

    public HttpClientImpl(CloseableHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
        return post(uri, entity, null);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(entity);
        // Null headers, as passed by the two-argument post, add none.
        if (headers != null) {
            post.setHeaders(headers);
        }
        HttpResponse response;
        try {
            // Blocks until the task ends; an interrupt while waiting leaves as
            // InterruptedException, an IOException from the task is rethrown as
            // UncheckedIOException, and any other failure as IllegalStateException.
            response = sendRequestAsync(post).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw new UncheckedIOException((IOException) cause);
            }
            throw new IllegalStateException(cause);
        }
        try {
            // A response without a body gives null content; otherwise the bytes buffered in
            // sendRequestAsync are read, so no connection is involved.
            String content = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Future<HttpResponse> sendRequestAsync(final HttpUriRequest request) {
        return executor.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws IOException {
                // Try-with-resources closes the response when call returns, so the entity is first
                // replaced by a BufferedHttpEntity whose bytes sit in memory and can still be read
                // after the close.
                try (CloseableHttpResponse response = client.execute(request)) {
                    if (response.getEntity() != null) {
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                    return response;
                }
            }
        });
    }

    @Override
    public CloseableHttpClient getHttpClient() {
        return client;
    }

    /**
     * Closes the client and ends its threads once their requests are done.
     */
    void close() {
        // shutdown lets running requests finish but accepts no new ones; an IOException from
        // closing the client is ignored.
        executor.shutdown();
        try {
            client.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
