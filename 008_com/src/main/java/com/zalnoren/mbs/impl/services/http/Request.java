/*
 * Holds one HTTP request read either from a socket or from an in-memory byte array or stream, and
 * is recycled through a shared object pool instead of being built anew. A caller takes an instance
 * from getInstance, runs handleRequest (which calls processHeaders) to parse the request line and
 * headers, then reads any body through getProperStream, and finally calls release to free the
 * parsing buffers and put the instance back in the pool. handleRequest also offers the request to
 * an HTTP upgrade handler, enforces the Host header for HTTP/1.1, matches the path to an alias to
 * derive pathInfo, and runs the registered request filters.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.RequestFilter;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.Key;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;

/**
 * HttpRequest is parsed by @this. When @this.handleRequest(Response) is
 * invoked the request command is parsed and the {@link AliasProperties}
 * matching the request path is found.
 *
 */
public class Request{
    /**
     * Request method buffer taken from a buffer pool; initVars frees it before clearing it, and
     * processHeaders stops when it is still null after reading the request line.
     */
    protected Buffer command;

    protected Buffer httpVersion;

    protected int version = 0;

    /** In the request: 'GET /some/url?someparam=smth' */
    protected Buffer queryBytes;

    /** Request was executed at that time */
    protected long start = 0;

    protected String requestURI;
    protected String requestURIRaw;

    /**
     * for example: 'http://localhost:8080/file/index.html'
     */
    protected String requestURIFull;

    /** e.g. '/file/index.html' */
    protected String absolutePath;

    protected String query;

    protected String pathInfo;

    /** Once the request has been processed, this is where you find headers */
    protected MessageHeaders headers;

    /**
     * Cleared once handleRequest has offered the request to the upgrade handler, but initVars sets
     * it back to true and processHeaders calls initVars, so every parsed request reaches the
     * upgrade check.
     */
    protected boolean firsRequest = true;

    protected String requestedSessionId = null;

    protected AliasPropertiesImpl aliasProps;

    protected BuffInputStream instr;

    protected OutputStream out;
    /**
     * The owner of this instance of Request
     */
    protected Server server;
    /**
     * The ServerManager associated with the owner (server) of this Request
     */
    protected ServerManager sman;

    /**
     * TCP socket - may be null if the request is processed offline
     */
    protected Socket socket;

    protected String conn;

    protected URL url;

    protected Key key = null;

    protected boolean isSecure = false;

    /**
     * Clears only per-request state, freeing pooled Buffers before dropping them; stream, socket,
     * server, headers, key, isSecure, out and conn stay, so several requests on one connection can
     * reuse them until release.
     */
    private void initVars() {
        if (command != null) {
            command.freeBuffer();
            command = null;
        }
        if (httpVersion != null) {
            httpVersion.freeBuffer();
            httpVersion = null;
        }
        version = 0;
        if (queryBytes != null) {
            queryBytes.freeBuffer();
            queryBytes = null;
        }
        requestURI = null;
        absolutePath = null;
        query = null;
        pathInfo = null;
        requestedSessionId = null;
        aliasProps = null;
        url = null;
        localAnonConnect = false;
        firsRequest = true;
    }

    /**
     * When socket is null no input stream is created, so processHeaders later finds instr null and
     * returns with empty headers.
     */
    private void setTCP(Server server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        sman = server.sman;
        if (socket != null) {
            instr = new BuffInputStream(socket.getInputStream(), HttpConstants.REQ_BUFFER_SIZE);
        }
    }

    /**
     * Offline input with no socket; a null manager falls back to the activator's default one.
     */
    private void setNoTCP(byte[] input, ServerManager sm) {
        instr = new BuffInputStream(new ByteArrayInputStream(input), HttpConstants.REQ_BUFFER_SIZE);
        setServerManager(sm == null ? HttpActivator.defServerManager : sm );
    }

    private void setNoTCP(InputStream input, ServerManager sm) {
        instr = new BuffInputStream(input, HttpConstants.REQ_BUFFER_SIZE);
        setServerManager(sm == null ? HttpActivator.defServerManager : sm );
    }

    void setServerManager(ServerManager sm) {
        sman = sm;
        // Prefers the plain server and uses the secure server only when no plain one is
        // configured.
        server = sm.defPlainServer == null ? sm.defSecureServer : sm.defPlainServer;
    }

    /**
     * Instances come from and go back to this pool; release() is the only place that returns one.
     */
    static ObjectPool requestPool = new ObjectPool(Request.class, 4, 2, 0);

    public static Request getInstance(Server server, Socket socket,
                                      String conn) throws IOException {
        // The pooled instance keeps fields from its last use until setTCP or setNoTCP and reset
        // overwrite them.
        Request r = (Request)requestPool.getObject();
        r.setTCP(server, socket);
        r.conn = conn;
        return r;
    }

    public static Request getInstance(byte[] input, ServerManager sm) {
        Request r = (Request)requestPool.getObject();
        r.setNoTCP(input, sm);
        r.conn = "no socket";
        return r;
    }

    public static Request getInstance(InputStream input, OutputStream out, ServerManager sm) {
        Request r = (Request)requestPool.getObject();
        r.setNoTCP(input, sm);
        r.conn = "no socket";
        r.out = out;
        return r;
    }

    public MessageHeaders getHeaders(){ return headers; }

    /**
     * processHeaders saves and restores this flag around reset, so it survives the clearing done
     * in initVars.
     */
    boolean localAnonConnect = false;

    /**
     * Starts by resetting per-request state, then reads the request line and headers through
     * Utils, which fill this object's fields.
     */
    public void processHeaders() throws HttpException, IOException {
        final boolean localAnonConnect = this.localAnonConnect;
        reset();
        this.localAnonConnect = localAnonConnect;// retain value

        BuffInputStream tempInstr = instr;
        if (tempInstr == null) {
            return;
        }
        // Caps how much the request line and headers may read at the manager's maximum request
        // length; the finally block restores -1 even when parsing throws, so the body is not held
        // to that cap.
        tempInstr.setMaxRead(sman.maxReqLen);
        try {
            Utils.readRequestLine(tempInstr, this);
            // No request line was read, so header parsing and the forwarded-protocol check are
            // skipped.
            if(command == null) return;
            Utils.readHeaders(tempInstr, this);
        }finally{
            tempInstr.setMaxRead(-1);
        }

        // isSecure is not cleared per request, so once true it stays true until release; otherwise
        // it becomes true only when x-forwarded-proto is exactly "https".
        if(isSecure == false){
            isSecure = "https".equals(headers.get("x-forwarded-proto"));
        }
    }

    /**
     * Processes requests from the input stream.
     *
     * @return true if the request was taken over by an HTTP upgrade, false otherwise.
     */
    public boolean handleRequest(Response response) throws HttpException, IOException {
        // Drops the body stream of the previous request on this connection so getProperStream
        // builds one for this request's headers.
        servletStream = null;
        processHeaders();

        if((firsRequest)){
            HttpUpgrade httpUpgrade = HttpActivator.httpUpgrade;
            if(httpUpgrade != null){
                // A true result means the upgrade handler took over the connection and no further
                // processing happens here.
                if(httpUpgrade.processHttpUpgrade(this)) return true;
            }
            firsRequest = false;
        }
        if(requestURI != null) { // more convinient to check requestURI then command
            Thread.currentThread().setName("HTTP Thread Process : " + requestURI);
        }

        // An HTTP/1.1 request without a Host header is rejected with status 400 unless the check
        // is turned off in HttpConstants.
        if(HttpConstants.noHostHeaderCheck == false &&
                httpVersion != null &&
                Utils.compareByteArr(httpVersion, HttpConstants.HTTP1_1, false) &&
                headers.get("host") == null)
        {
            throw new HttpException(NLS.fmt("No Host header in request to URI {0}", requestURI), 400);
        }

        Dictionary servletConfigProps = null;
        aliasProps = Utils.findMatch(absolutePath, this, null);

        if (aliasProps != null) {
            String alias = aliasProps.alias;//alias can be '/*'
            int len = alias.length();
            // Examples: alias "/" gives pathInfo equal to the whole path; an extension alias such
            // as "*.jsp" gives null; alias "/app" with path "/app" gives null, and with "/app/x/y"
            // gives "/x/y".
            pathInfo = (len == 1 ? absolutePath : (alias.indexOf("*.") > -1 || absolutePath.length() == len ? null : absolutePath.substring(len)));
            if (aliasProps instanceof ServletProperties) {
                servletConfigProps = ((ServletProperties) aliasProps).initparams;
            }
        }

        // Each filter gets its own empty header table and output stream, and its headers are
        // copied into the response even when it returns 0; the first nonzero code becomes the
        // response status, its buffered body is written, and the loop stops.
        RequestFilter[] reqFilters = HttpActivator.getRequestFilters();
        if (reqFilters != null) {
            for (int i = 0; i < reqFilters.length; i++) {
                Hashtable responseHeaders = new Hashtable(3);
                ResponseOutputStream ros = new ResponseOutputStream();
                int respCode = reqFilters[i].processRequest(requestURI,
                        headers,
                        servletConfigProps,
                        responseHeaders,
                        ros);
                Enumeration headers = responseHeaders.keys();
                Object header=null;
                while(headers.hasMoreElements()){
                    header = headers.nextElement();
                    response.headers.put(header, responseHeaders.get(header));
                }

                if (respCode != 0) {
                    response.status = respCode;
                    if (ros.baos != null) {
                        ros.baos.writeTo(response.getOutputStream());
                    }                    
                    // the filter returned respCode
                    // there is no need to execute the servlet or resource
                    // so return false
                    return false;
                }
            }
            // always return false if filters are executed
            return false;
        }
        return false;
    }

    /**
     * Reuses the existing MessageHeaders object when there is one instead of allocating a new
     * table per request.
     */
    private void reset(){
        initVars();
        if(headers == null){
            headers = new MessageHeaders();
        }else{
            headers.clear();
        }
    }

    public void release() {
        // headers is null only after a release, so this check keeps the same instance from being
        // returned to the pool twice.
        if(headers == null) return; // already released
        headers.release();
        initVars();
        instr = null;
        server = null;
        socket = null;
        headers = null;
        aliasProps = null;
        key = null;
        isSecure = false;
        servletStream = null;
        requestPool.releaseObject(this);
    }

    /**
     * True for a positive Content-Length or a Transfer-Encoding ending in "chunked" in any letter
     * case; an unparsable length counts as -1.
     */
    public boolean hasBody(){
        if(getContentLength() > 0){
            return true;
        }
        String encoding = (String)headers.get("transfer-encoding");
        return encoding != null && encoding.toLowerCase().endsWith("chunked");
    }

    private ServletInputStream servletStream;

    /**
     * Built lazily and cached until the next handleRequest; chunked encoding takes precedence over
     * Content-Length.
     */
    public ServletInputStream getProperStream() {
        if (servletStream == null) {
            final String encoding = (String) headers.get("transfer-encoding");
            if ((encoding != null) && (encoding.toLowerCase().endsWith("chunked"))) {
                servletStream = new ChunkedInputStream(instr, this);
            } else {
                servletStream = new HttpInputStream(instr, getContentLength());
            }
        }

        return servletStream;
    }

    public int getContentLength() {
        try {
            // An unparsable Content-Length value is reported as -1 instead of propagating the
            // exception.
            return headers.getIntHeaderInternal("content-length");
        } catch (NumberFormatException nfe) {
            return  -1;
        }
    }

    public boolean isCompressionSupported() {
        final String acceptedEncodings = (String) headers.get("accept-encoding");
        // Plain substring test, so any Accept-Encoding value that contains "gzip" counts.
        return ((acceptedEncodings != null) && (acceptedEncodings.indexOf("gzip") != -1));
    }

    protected ServletContext getServletContext() {
        // Only valid when the matched alias is servlet properties; for any other alias the cast
        // throws ClassCastException.
        ServletProperties properties = (ServletProperties)aliasProps;
        ServletContext context = (properties.getServlet().getServletConfig().getServletContext());

        return context;
    }
}
