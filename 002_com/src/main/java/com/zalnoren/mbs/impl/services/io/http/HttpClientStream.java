/*
 * Client-side HTTP connection whose closing also drops it from the provider's clientConns list. It
 * locks the provider, as HttpProvider does for its own list updates.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.mbs.impl.services.io.http.client.HttpClientConnection;
import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * HTTP client connection
 */
class HttpClientStream
    extends HttpClientConnection
    implements HttpConnection, HttpConn {

    public HttpClientStream(URI uri)
        throws IOException {
        super(uri);
    }

    public void close() {
        super.close();
        synchronized (Activator.httpProvider) {
            Activator.httpProvider.clientConns.remove(this);
        }
    }

    /**
     * HttpProvider.closeConns passes false because it is iterating the list and clears it
     * afterwards; removing the entry here would break that iteration.
     */
    public void close(boolean remove) {
        super.close();
        if (remove) {
            synchronized (Activator.httpProvider) {
                Activator.httpProvider.clientConns.remove(this);
            }
        }
    }
};
