/*
 * Runs a polling loop that moves finished futures out of a shared, lock-guarded map and hands each
 * one to its callback outside the lock. Producers call addRequest, which wakes the loop. stop
 * clears the running flag and wakes the loop, so it ends within one pass.
 */
package com.ge.dspmicro.httpriver.send.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;

/**
 * Watches the HTTP river's pending requests and, as each one ends, tells its callback whether it
 * completed, failed or was cancelled. Runs until stopped.
 */
public class HttpRiverStatusThread implements Runnable {

    private static final long POLL_MILLIS = 50;

    /**
     * Insertion order is kept, so requests that finish in the same pass are reported in the order
     * they were added; the map also serves as the lock and wait monitor.
     */
    private final Map<Future<HttpResponse>, FutureCallback<HttpResponse>> requests =
            new LinkedHashMap<Future<HttpResponse>, FutureCallback<HttpResponse>>();
    private volatile boolean running = true;

    /**
     * Adds a pending request and the callback to tell when it ends.
     */
    public void addRequest(Future<HttpResponse> result, FutureCallback<HttpResponse> callback) {
        synchronized (requests) {
            requests.put(result, callback);
            requests.notifyAll();
        }
    }

    /**
     * Ends the thread; requests still pending are no longer watched.
     */
    public void stop() {
        running = false;
        synchronized (requests) {
            requests.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            Map<Future<HttpResponse>, FutureCallback<HttpResponse>> done =
                    new LinkedHashMap<Future<HttpResponse>, FutureCallback<HttpResponse>>();
            synchronized (requests) {
                Iterator<Map.Entry<Future<HttpResponse>, FutureCallback<HttpResponse>>> it = requests.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Future<HttpResponse>, FutureCallback<HttpResponse>> entry = it.next();
                    if (entry.getKey().isDone()) {
                        done.put(entry.getKey(), entry.getValue());
                        it.remove();
                    }
                }
                // Futures do not notify this monitor when they finish, so when nothing is done the
                // loop waits at most POLL_MILLIS and then scans again; addRequest and stop cut the
                // wait short.
                if (done.isEmpty()) {
                    try {
                        requests.wait(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the thread, leaving any pending
                        // requests unreported.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
            }
            // Callbacks run without the lock held, so a slow callback does not block addRequest.
            for (Map.Entry<Future<HttpResponse>, FutureCallback<HttpResponse>> entry : done.entrySet()) {
                report(entry.getKey(), entry.getValue());
            }
        }
    }

    private void report(Future<HttpResponse> result, FutureCallback<HttpResponse> callback) {
        try {
            // Checked before get, because get throws CancellationException for a cancelled future.
            if (result.isCancelled()) {
                callback.cancelled();
                return;
            }
            HttpResponse response;
            try {
                response = result.get();
            } catch (ExecutionException e) {
                // Passes the callback the underlying failure when it is an Exception, and
                // otherwise the ExecutionException itself.
                callback.failed(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                return;
            } catch (InterruptedException e) {
                callback.failed(e);
                return;
            }
            callback.completed(response);
        } catch (RuntimeException e) {
            // A callback that throws must not end the watching of the other requests.
            HttpRiverSendImpl._logger.error("River status callback failed", e);
        }
    }
}
