/*
 * Applies the same platform-state gate as PlatformFilter through the RequestFilter interface,
 * working on dictionaries and a raw output stream instead of servlet objects. processRequest
 * returns 0 to let a request go on. Otherwise it returns an HTTP status, which the caller sends
 * along with the headers placed in responseHaders. A redirect page from HttpHelper takes
 * precedence over the state check and yields a 302. Otherwise a tracked state other than 100
 * yields a 503, with the "503.html" page from the login servlet written to the stream unless the
 * caller is an XMLHttpRequest or the page is missing.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.http.RequestFilter;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Dictionary;

import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class RequestFilterImpl implements RequestFilter {
    private final ServiceTracker<Object, Object> platformStateTracker;
    private final HttpHelper helper;
    private final Servlet loginServlet;

    static final String DO_503 = "503.html";

    public RequestFilterImpl(ServiceTracker<Object, Object> platformStateTracker, HttpHelper helper, Servlet loginServlet) {
        this.platformStateTracker = platformStateTracker;
        this.helper = helper;
        this.loginServlet = loginServlet;
    }

    @Override
    public int processRequest(String requestURI, Dictionary headers, Dictionary requestedServletInitParams, Dictionary responseHaders, OutputStream reponseStream) {
        // The bypass init parameter must equal "true" exactly, unlike PlatformFilter's
        // case-insensitive check. A null parameter dictionary means no bypass.
        if (requestURI != null && !requestURI.startsWith("/system/http") && (requestedServletInitParams == null || !"true".equals(requestedServletInitParams.get("mbs.http.ignorePlatformState")))) {

			if (requestURI.startsWith("/system/http")) {
				return 0;
			}

			// Checked before the platform state, so a redirect page applies even when the platform
			// is ready, giving a 302 with an empty body and a location header.
			String redirect = helper.getRedirectPage();
			if (redirect != null) {
				responseHaders.put("content-length", "0");
				responseHaders.put("location", redirect);
				return HttpServletResponse.SC_MOVED_TEMPORARILY;
			}
			
            ServiceReference platformStateReference = platformStateTracker.getServiceReference();
            if (platformStateReference != null) {
                Integer platformStateValue = (Integer) platformStateReference.getProperty("mbs.platform.state");
                // A missing property counts as 100, the only value that lets the request go on.
                int platformState = platformStateValue != null ? platformStateValue : 100;

                responseHaders.put("x-mbs-platform-state", Integer.toString(platformState));
                if (platformState != 100) {
                    // The header lookup may return null, which equalsIgnoreCase treats as no
                    // match, so a request without the header gets the HTML page.
                    if ("xmlhttprequest".equalsIgnoreCase((String) headers.get("x-requested-with"))) {
                        responseHaders.put("content-length", "0");
                        return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                    }

                    URL respURL = loginServlet.getResource(DO_503);
                    if (respURL == null) {
                        Log log = Activator.log;
                        if (log != null) {
                            log.warning(NLS.fmt("[HTTP EXT] Can't find system resource {0}", DO_503), null);
                        }
                        // A zero length tells the caller that this 503 carries no body.
                        responseHaders.put("content-length", "0");
                        return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                    }

                    responseHaders.put("content-type", "text/html; charset=UTF-8");
                    responseHaders.put("cache-control", "no-cache, no-store, must-revalidate, max-age=0");
                    responseHaders.put("pragma", "no-cache");

                    try (InputStream is = respURL.openStream()) {
                        // The page goes straight to the caller's stream through ContentFilterImpl,
                        // in chunks of up to 1024 bytes.
                        ContentFilterImpl cf = new ContentFilterImpl(reponseStream, requestURI, Integer.toString(platformState));
                        byte[] buff = new byte[1024];
                        int read = 0;
                        while ((read = is.read(buff, 0, buff.length)) != -1) {
                            cf.write(buff, 0, read);
                        }
                    } catch (Throwable t) {
                        Log log = Activator.log;
                        if (log != null) {
                            log.error(NLS.fmt("[HTTP EXT] Error reading system resource {0}", DO_503), t);
                            responseHaders.put("content-length", "0");
                        }
                    }
                    return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                }

            }
        }

        // Returning 0 also covers a null URI, "/system/http" paths, a bypass, no tracked service
        // and state 100.
        return 0;
    }
}
