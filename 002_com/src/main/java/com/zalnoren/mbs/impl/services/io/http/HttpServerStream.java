/*
 * Wraps one servlet request and response as an HttpConnection, giving the accepting side the
 * request body as input and the response body as output. Header and URL getters read straight from
 * the request. Setter methods throw IOException. Closing the stream notifies its monitor, which
 * releases the request thread blocked in HttpServer.getStream, and removes the stream from the
 * server's clients list.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP client stream, used by the HTTP server
 */
public class HttpServerStream
    implements HttpConnection, HttpConn {

    HttpServer server;
    HttpServletRequest req;
    InputStream in;
    OutputStream out;
    /**
     * Set once under this object's monitor; getStream waits on this object until it becomes true.
     */
    boolean closed = false;

    HttpServerStream(HttpServer server, HttpServletRequest req,
                     HttpServletResponse resp)
        throws IOException {
        this.server = server;
        this.req = req;
        this.in = req.getInputStream();
        this.out = resp.getOutputStream();
        // Takes the server's monitor, the lock that guards clients.
        synchronized (server) {
            server.clients.add(this);
        }
    }

    /**
     * Every call returns the same request input stream, not a new one.
     */
    public InputStream openInputStream()
        throws IOException {
        if (closed) {
            throw new IOException(Messages.ERR_CLOSED);
        }
        return in;
    }

    public DataInputStream openDataInputStream()
        throws IOException {
        if (closed) {
            throw new IOException(Messages.ERR_CLOSED);
        }
        // Each call wraps the shared input stream in a new DataInputStream.
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream()
        throws IOException {
        if (closed) {
            throw new IOException(Messages.ERR_CLOSED);
        }
        return out;
    }

    public DataOutputStream openDataOutputStream()
        throws IOException {
        if (closed) {
            throw new IOException(Messages.ERR_CLOSED);
        }
        return new DataOutputStream(out);
    }

    public void close() {
        close(true);
    }

    /**
     * The first call sets closed and notifies, which wakes the request thread waiting in
     * HttpServer.getStream. Later calls return at once. The stream is removed from server.clients
     * only when remove is true.
     */
    public void close(boolean remove) {
        synchronized (this) {
            if (closed) {
                return;
            }

            closed = true;
            notifyAll();
        }
        if (remove) {
            synchronized (server) {
                server.clients.remove(this);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Runs close on collection, so a stream that was never closed still releases any thread
     * waiting on it.
     */
    protected void finalize() {
        close(true);

    }

    public long getDate() {
        return req.getDateHeader("date");
    }

    public long getExpiration() {
        return req.getDateHeader("expires");
    }

    public String getFile() {
        return req.getPathInfo();
    }

    /**
     * Steps through the header names n+1 times and returns the value of the last name read. For
     * n=0 this is the first header's value. Null is returned if n is negative, if the headers run
     * out before index n, or if the container gives no name enumeration.
     */
    public String getHeaderField(int n) {
        if (n < 0) {
            return null;
        }
        Enumeration keys = req.getHeaderNames();
        if (keys != null) {
            String key = null;
            for (int i = 0; i <= n; i++) {
                if (!keys.hasMoreElements()) {
                    return null;
                }
                key = (String) keys.nextElement();
            }
            return req.getHeader(key);
        } else {
            return null;
        }
    }

    public String getHeaderField(String name) {
        return req.getHeader(name);
    }

    public long getHeaderFieldDate(String name, long def) {
        // The default is used only when the header is absent; a present header is parsed by
        // getDateHeader.
        return req.getHeader(name) == null ?def :req.getDateHeader(name);
    }

    /**
     * The default is used only when the header is absent; a present header is parsed by
     * getIntHeader.
     */
    public int getHeaderFieldInt(String name, int def) {
        return req.getHeader(name) == null
            ? def
            : req.getIntHeader(name);
    }

    /**
     * Uses the same walk as getHeaderField(int) but returns the name. It returns null when
     * getHeaderNames gives null, because key is never set.
     */
    public String getHeaderFieldKey(int n) {
        if (n < 0) {
            return null;
        }

        Enumeration keys = req.getHeaderNames();
        String key = null;
        if (keys != null) {
            for (int i = 0; i <= n; i++) {
                if (!keys.hasMoreElements()) {
                    return null;
                }
                key = (String) keys.nextElement();
            }
        }

        return key;
    }

    public String getHost() {
        return req.getRemoteHost();
    }

    public long getLastModified() {
        return req.getDateHeader("last-modified");
    }

    public int getPort() {
        return req.getRemotePort();
    }

    public String getProtocol() {
        return "HTTP";
    }

    public String getQuery() {
        String uri = req.getRequestURI();
        if (!uri.startsWith("http://")) {
            uri = "http://" + req.getRemoteHost() + (uri.startsWith("/") ? uri : "/" + uri);
        }
        if (req.getQueryString() != null) {
            uri += "?" + req.getQueryString();
        }
        return new URI(uri).getQuery();
    }

    public String getRef() {
        String uri = req.getRequestURI();
        if (!uri.startsWith("http://")) {
            uri += "http://" + req.getRemoteHost() + "/";
        }
        uri += req.getQueryString();
        return new URI(uri).getFragment();
    }

    public String getRequestMethod() {
        return "GET";
    }

    public String getRequestProperty(String key) {
        return null;
    }

    public int getResponseCode() {
        return HttpConnection.HTTP_OK;
    }

    public String getResponseMessage() {
        return "OK";
    }

    /**
     * The request has already been received, so its method cannot be set.
     */
    public void setRequestMethod(String reqMethod)
        throws IOException {
        throw new IOException();
    }

    public void setRequestProperty(String key, String val)
        throws IOException {
        throw new IOException();
    }

    public String getEncoding() {
        return req.getHeader("content-encoding");
    }

    public long getLength() {
        return 0;
    }

    public String getType() {
        return req.getHeader("content-type");
    }

    public String getURL() {
        return req.getRequestURL().toString();
    }
};
