/*
 * Gates servlet requests on a platform state read from the "mbs.platform.state" property of a
 * tracked OSGi service. doFilter passes a request straight down the chain unless it is HTTP, lies
 * outside "/system/http", is not marked to ignore the state, and the tracked service reports a
 * state other than 100. A blocked AJAX call gets a bare 503 error. Any other blocked request gets
 * the "503.html" resource from the login servlet, streamed through a ContentFilterImpl that is
 * given the request URI and the state, with a 503 status. The tracker and servlet come from the
 * caller and are shared; this class never opens or closes them.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformFilter.class);

    /**
     * Resource name looked up through loginServlet and also used in the log messages.
     */
    static final String DO_503 = "503.html";
    private final ServiceTracker<Object, Object> platformStateTracker;
    private final Servlet loginServlet;

    public PlatformFilter(ServiceTracker<Object, Object> platformStateTracker, Servlet loginServlet) {
        this.platformStateTracker = platformStateTracker;
        this.loginServlet = loginServlet;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests have no URI or headers to check, so the else branch sends them past
        // every gate and down the chain.
        if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;

            String requestURI = request.getRequestURI();
            // Through isTrue, the bypass attribute matches "true" in any letter case. A null URI
            // also skips the state check.
            if (requestURI != null && !requestURI.startsWith("/system/http")
                    && !isTrue (request.getAttribute("mbs.http.ignorePlatformState"))) {

				if (requestURI.startsWith("/system/http")) {
					chain.doFilter(req, res);
					return;
				}
				
                // With no tracked service there is no reference, and the request goes on as if the
                // platform were ready.
                ServiceReference<Object> platformStateReference = platformStateTracker.getServiceReference();
                if (platformStateReference != null) {
                    Integer platformStateValue = (Integer) platformStateReference.getProperty("mbs.platform.state");
                    // A missing property counts as 100, the only state that lets requests through.
                    // For example, a value of 40 gives the header "40" and a 503 response.
                    int platformState = platformStateValue != null ? platformStateValue.intValue() : 100;

                    // Set before the state test, so every gated request carries this header,
                    // including normal ones passed down the chain.
                    response.setHeader("x-mbs-platform-state", Integer.toString(platformState));
                    if (platformState != 100) {
                        // Requests marked as XMLHttpRequest get only the error status, so script
                        // callers receive no HTML body.
                        if ("xmlhttprequest".equalsIgnoreCase(request.getHeader("x-requested-with"))) {
                            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                            return;
                        }

                        URL respURL = loginServlet.getResource(DO_503);
                        // Without the page, send a plain 503 error after logging a warning when a
                        // Log is available.
                        if (respURL == null) {
                            Log log = Activator.log;
                            if (log != null) {
                                log.warning(NLS.fmt("[HTTP EXT] Can't find system resource {0}", DO_503), null);
                            }
                            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        
                            return;
                        }

                        // Headers are set before any body bytes are written, because they cannot
                        // change once the response is committed.
                        response.setHeader("content-type", "text/html; charset=UTF-8");
                        response.setHeader("cache-control", "no-cache, no-store, must-revalidate, max-age=0");
                        response.setHeader("pragma", "no-cache");

                        // Copies the page in chunks of up to 1024 bytes, and only the bytes
                        // actually read into each chunk are passed to the ContentFilterImpl.
                        try (InputStream is = respURL.openStream()) {
                            ContentFilterImpl cf = new ContentFilterImpl(response.getOutputStream(), requestURI, Integer.toString(platformState));
                            byte[] buff = new byte[1024];
                            int read = 0;
                            while ((read = is.read(buff, 0, buff.length)) != -1) {
                                cf.write(buff, 0, read);
                            }
                        } catch (Throwable t) {
                            Log log = Activator.log;
                            if (log != null) {
                                log.error(NLS.fmt("[HTTP EXT] Error reading system resource {0}", DO_503), t);
                                response.setHeader("content-length", "0");
                            }
                        }
                        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        // Returning here keeps the chain from running, so the requested resource
                        // is not served.
                        return;
                    }
                }
            }
            chain.doFilter(req, res);
        } else {
            LOGGER.debug("Not an HttpServletRequest - skipping.");
            chain.doFilter(req, res);
        }
    }

    /**
     * Accepts any attribute whose toString is "true" in any case, such as Boolean.TRUE or the
     * string "TRUE". A null attribute yields false.
     */
    private boolean isTrue(Object attribute) {
		return attribute != null && attribute.toString().equalsIgnoreCase("true");
	}

	@Override
    public void destroy() {
    }
}
