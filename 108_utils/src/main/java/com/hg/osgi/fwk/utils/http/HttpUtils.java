/*
 * Builds plain http URL strings and reads the port of the registered OSGi HttpService from its
 * openPort property. It returns null when either the service or the property is absent.
 */
package com.hg.osgi.fwk.utils.http;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * Set of useful method related to http and urls.
 *
 */
public final class HttpUtils {

    public static final String PROP_NAME_HTTP_PORT = "openPort";

    public static final String PROP_NAME_UPNP_ADDRESS = "upnp.bind.address";

    public static final String URL_PREFIX_HTTP = "http://";

    /*
     * Hide implicit public constructor
     */
    private HttpUtils() {
        // do nothing
    }

    public static String getHttpServicePort(BundleContext bc) {
        ServiceReference httpSRef = bc.getServiceReference(HttpService.class.getName());
        if (null == httpSRef) {
            return null;
        }

        // The property can be of any type, so toString turns an Integer 8080 into "8080".
        Object httpPort = httpSRef.getProperty(PROP_NAME_HTTP_PORT);
        if (null == httpPort) {
            return null;
        }
        return httpPort.toString();
    }

    public static String getHttpUrl(String hostName,
                                    String port) {

        String httpUrl = URL_PREFIX_HTTP + hostName;
        // A null port yields only the scheme and host.
        if (null == port) {
            return httpUrl;
        }
        return httpUrl + ':' + port;
    }

    public static String addHttpUrlAlias(String httpUrl,
                                         String alias) {

        if ((null == alias)
            || (0 == alias.length())) {
            return httpUrl;
        }

        // A leading slash is added only when missing, so alias "img" and alias "/img" both append
        // "/img".
        if ('/' != alias.charAt(0)) {

            return httpUrl + '/' + alias;
        }

        return httpUrl + alias;
    }

}
