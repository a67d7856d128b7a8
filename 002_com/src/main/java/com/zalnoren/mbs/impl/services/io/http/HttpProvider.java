/*
 * ConnectionFactory that turns an http URI string into a connection. A URI with a host yields an
 * outgoing HttpClientStream; one without a host yields an HttpServer bound to an alias on the
 * currently bound HttpService. Each connection created is recorded in clientConns or serverConns.
 * This lets the activator close all server connections when the HttpService disappears, or every
 * connection when the bundle stops. Additions and removals of list entries lock the provider.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.mbs.services.io.connector.util.URI;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.io.Connection;

import org.osgi.service.http.HttpService;
import org.osgi.service.io.ConnectionFactory;

class HttpProvider
    implements ConnectionFactory {

    static final String SCHEME = "http";
    static final String SO_TIMEOUT = "timeout";

    // Streams stored temporarily in case they must be closed
    ArrayList clientConns = new ArrayList(10);
    ArrayList serverConns = new ArrayList(10);

    public synchronized Connection createConnection(String name, int mode,
                                                    boolean timeouts)
        throws IOException {
        URI uri = new URI(name);
        if(Activator.LOG_DEBUG) {
            Activator.log.debug(NLS.fmt(Messages.OPENING , uri), null);
        }
        Connection conn = null;
        HttpConn httpConn;
        if (uri.getHost() != null) {
            httpConn = new HttpClientStream(uri);
            synchronized (this) {
                clientConns.add(httpConn);
            }
        }
        else {
            HttpService http = Activator.http;

            if (http == null) {
                throw new IOException(Messages.ERR_NO_SERVICE);
            }

            // With no port in the URI, the server port defaults to 80, and it must equal the bound
            // service's port: a URI with port 8080 while httpPort is 80 fails with IOException.
            int port = 80;
            String tmp = uri.getPort();
            if (tmp != null) {
                port = Integer.parseInt(tmp);
            }
           
            if(Activator.httpPort != port){
            	String err = NLS.fmt(Messages.BAD_PORT , new Integer(Activator.httpPort), new Integer(port));       
            	throw new IOException(err);
            }
            // A timeout value in the URI must parse as an integer. An absent value means 0, and
            // negative values are rejected.
            int timeout = 0;
            String str = uri.get(SO_TIMEOUT);
            if (str != null) {
                timeout = new Integer(str).intValue();
            }
            if (timeout < 0) {
                throw new IllegalArgumentException(Messages.ERR_NEGATIVE);
            }

            String alias = uri.getPath();
            if (alias == null) {
                throw new IllegalArgumentException(Messages.ERR_NO_ALIAS);
            }
            httpConn = new HttpServer(alias, timeout, http);
            synchronized (this) {
                serverConns.add(httpConn);
            }
        }
        return (Connection)httpConn;
    }

    synchronized void closeServers() {
        closeConns(serverConns);
    }

    /**
     * The caller must hold the provider lock. Each connection is closed with remove false so that
     * it does not alter the list mid-iteration. A failure is logged as a warning and the loop
     * continues, and the list is cleared afterwards.
     */
    void closeConns(List connections) {

        if (connections.size() > 0) {
            Iterator iter_conns = connections.iterator();
            while (iter_conns.hasNext()) {
                try {
                    HttpConn conn = (HttpConn) iter_conns.next();
                    conn.close(false);                    
                } catch (Exception ioe) {
                    Activator.log.warning(Messages.ERR_CLOSING, ioe);
                }
            }
            connections.clear();
        }
    }

    synchronized void close() {
        closeConns(this.serverConns);
        closeConns(this.clientConns);
    }
};
