package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.iconnection.PlainSocketFactory;
import com.zalnoren.mbs.services.iconnection.SecureSocketFactory;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.iconnection.SocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * This class provide creation of secure and plain sockets.
 * <p>
 * Note that this is only a wrapper over {@link SecureSocketFactory} and
 * {@link PlainSocketFactory}. The real implementation is nested in them.
 */
public class MailClientSocketFactory implements SocketFactory {
    /** The delegate socket factory. */
    private SocketFactory delegate;

    /** Indicates whether an implicit or explicit mode should be performed. */
    private boolean explicit = false;

    public MailClientSocketFactory(final String protocol,
            final KeyManager[] keyManagers, final TrustManager[] trustManagers,
            final boolean explicit) throws SessionException {
        try {
            // The delegate is always the secure factory. The plain factory is reachable only
            // through createPlainSocket().
            this.delegate =
                    new SecureSocketFactory(protocol, keyManagers, trustManagers);
            // setMode(1) is only applied for explicit mode. Otherwise the delegate keeps its own
            // default mode.
            if (explicit) {
                ((SecureSocketFactory)this.delegate)
                        .setMode(1);
                this.explicit = explicit;
            }

        }
        catch (final KeyManagementException e) {
            throw new SessionException(
                    "Problem creating secure connection to the server", e);
        }
        catch (final NoSuchAlgorithmException e) {
            throw new SessionException(
                    "Problem creating secure connection to the server", e);
        }
    }

    /**
     * This is passed to the delegate unchanged. The protocol filtering applies only to the layered
     * overload below.
     */
    public Socket createSocket(final String host, final int port)
            throws IOException {
        return this.delegate.createSocket(host, port);
    }

    // Keeps enabled only SSLv3 and the protocols not starting with "SSL".
    public Socket createSocket(final Socket socket, final String host,
            final int port) throws IOException {
        // The cast relies on the delegate being the secure factory set in the constructor.
        final SSLSocket sock =
                (SSLSocket)this.delegate.createSocket(socket, host, port);

        final String[] protocols = sock.getEnabledProtocols();
        final List enabled = new ArrayList();

        for (int i = 0; i < protocols.length; i++) {
            final String proto = protocols[i];

            if (proto == null) {
                continue;
            }

            // Example: {SSLv2Hello, SSLv3, TLSv1} leaves {SSLv3, TLSv1}. Null entries are dropped
            // as well.
            if (proto.startsWith("SSL") && !proto.equals("SSLv3")) {
                continue;
            }

            enabled.add(proto);
        }
        sock.setEnabledProtocols((String[])enabled.toArray(new String[enabled
                .size()]));

        return sock;
    }

    /**
     * Creates a secure socket factory with specified parameters.
     *
     * @param protocol the secure protocol to use.
     * @param account Map containing properties of connection to the
     *        destination server.
     * @return An instance of {@link SocketFactory} that allows creating secure
     *         sockets.
     * @throws SessionException if the secure socket factory cannot be created.
     */
    public static SocketFactory createSecureSocket(final String protocol,
            final Dictionary account) throws SessionException {
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;
        // Accepts either an array or a single manager, wrapped into a one-element array. Absent
        // keys leave null, so the delegate's defaults apply.
        Object value = account.get("key_managers");
        if (value != null) {
            if (value instanceof KeyManager[]) {
                keyManagers = (KeyManager[])value;
            }
            else if (value instanceof KeyManager) {
                keyManagers = new KeyManager[]{(KeyManager)value};
            }
            else {
                // This is an unchecked exception, not SessionException, so callers catching only
                // SessionException will not see it.
                throw new IllegalArgumentException(
                        "Passed key managers parameter is not valid. "
                                + "The type of passed object is "
                                + value.getClass());
            }
        }
        value = account.get("trust_managers");
        if (value != null) {
            if (value instanceof TrustManager[]) {
                trustManagers = (TrustManager[])value;
            }
            else if (value instanceof TrustManager) {
                trustManagers = new TrustManager[]{(TrustManager)value};
            }
            else {
                throw new IllegalArgumentException("Passed trust managers "
                        + "parameter is not valid. The type of passed object is "
                        + value.getClass());
            }
        }

        boolean explicit = false;
        // Any protocol name containing "TLS", for example "TLS" or "TLSv1", selects explicit mode.
        // "SSL" or null selects implicit mode.
        if ((protocol != null) && (protocol.indexOf("TLS") != -1)) {
            explicit = true;
        }

        return new MailClientSocketFactory(protocol, keyManagers, trustManagers,
                explicit);
    }

    /**
     * Creates a plain socket factory.
     *
     * @return An instance of {@link SocketFactory} that allows creating plain
     *         sockets.
     */
    public static SocketFactory createPlainSocket() throws SessionException {
        // Returns one shared instance on every call. Nothing shown here throws SessionException.
        return PlainSocketFactory.INSTANCE;
    }
}
