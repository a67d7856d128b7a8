/*
 * Implements a URL protocol whose host part carries a script's source in Base64, so that text can
 * be passed where a URL is expected. makeURL builds such URLs, and register publishes this handler
 * to the OSGi URL handlers service under the protocol name. openConnection decodes the host back
 * to bytes, which every input stream then serves. For two script URLs, equality, host comparison
 * and sameFile compare the encoded strings directly. Any other pair goes to the default handling.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

public class ScriptingUrlHandler extends AbstractURLStreamHandlerService {

    private static final Base64.Encoder ENCODER = Base64.getEncoder();
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    public static final String PROTOCOL = "scriptb64";
    /**
     * Service ranking given at registration; 0 is also the framework's default ranking.
     */
    public static final Integer RANGKING = new Integer(0);

    /**
     * Set by register; unregister must only be called after it.
     */
    private ServiceRegistration<URLStreamHandlerService>  reference;

    public void register(BundleContext bc) {
        Dictionary<String, Object> properties = new Hashtable();
        properties.put(Constants.SERVICE_RANKING, RANGKING);
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{PROTOCOL});
        reference = bc.registerService(URLStreamHandlerService.class, this, properties);
    }

    public void unregister() {
        reference.unregister();
    }

    @Override
    public URLConnection openConnection(final URL u) throws IOException {
        // The anonymous class decodes the host in its field initializer, so a host that is not
        // valid Base64 makes openConnection itself throw IllegalArgumentException.
        return new URLConnection(u) {

            // the script source is carried Base64-encoded in the host part
            final byte[] decoded = DECODER.decode(url.getHost());

            @Override
            public void connect() throws IOException {
                //nothing to do here
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Each call returns a fresh stream over the same decoded bytes, so the script can
                // be read more than once.
                return new ByteArrayInputStream(decoded);
            }
        };
    }

    public static URL makeURL(String script) throws MalformedURLException {
        // Encodes using the platform default charset; for example, the script "a" becomes the byte
        // 0x61 and the host "YQ==".
        String encoded = ENCODER.encodeToString(script.getBytes());
        // The file part is left empty, so the whole script lives in the host.
        return new URL(PROTOCOL, encoded, "");
    }

    @Override
    public InetAddress getHostAddress(URL u) {
        // A script URL names no real host, so no address lookup is attempted for it.
        return PROTOCOL.equals(u.getProtocol()) ? null : super.getHostAddress(u);
    }

    @Override
    public boolean equals(URL u1, URL u2) {
        return scriptURLs(u1, u2) ? sameStrings(u1.getHost(), u2.getHost()) : super.equals(u1, u2);
    }

    @Override
    public boolean hostsEqual(URL u1, URL u2) {
        return scriptURLs(u1, u2) ? sameStrings(u1.getHost(), u2.getHost()) : super.hostsEqual(u1, u2);
    }

    @Override
    public boolean sameFile(URL u1, URL u2) {
        // makeURL always leaves the file part empty, so two script URLs it builds count as the
        // same file when their encoded scripts match.
        return scriptURLs(u1, u2)
                ? sameStrings(u1.getHost(), u2.getHost()) && sameStrings(u1.getFile(), u2.getFile())
                : super.sameFile(u1, u2);
    }


    /**
     * A script URL paired with any other protocol falls through to the default comparisons.
     */
    private boolean scriptURLs(URL u1, URL u2) {
        return PROTOCOL.equals(u1.getProtocol()) && PROTOCOL.equals(u2.getProtocol());
    }

    private boolean sameStrings(String a, String b) {
        // Equality that also accepts null, where two nulls match and a single null does not.
        return a != null ? a.equals(b) : b == null;
    }
}
