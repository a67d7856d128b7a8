/*
 * Tracks HttpContext services whose service.pid is "policyadmin.http.websockets" and publishes a
 * matching ServletContextHelper for each one. The helper is registered as an HTTP whiteboard
 * context with the same name and the path "/". start opens the tracker and stop closes it. For
 * each tracked context, addingService wraps it in a delegate that hands security checks to the
 * context. The resulting registration is the tracked object, so removedService receives it back
 * and can unregister it before the context is released.
 */
package com.zalnoren.mbs.impl.websockets.events.endpoint;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<HttpContext, ServiceRegistration<ServletContextHelper>> {

    /**
     * Overrides only handleSecurity, passing each request and response to the wrapped HttpContext;
     * every other ServletContextHelper method keeps its inherited behaviour.
     */
    static class ServletContextHelplerDelegate extends ServletContextHelper {

        private final HttpContext httpContext;

        public ServletContextHelplerDelegate(HttpContext httpContext) {
            this.httpContext = httpContext;
        }

        @Override
        public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
            return httpContext.handleSecurity(request, response);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);
    /**
     * Builds
     * "(&(objectClass=org.osgi.service.http.HttpContext)(service.pid=policyadmin.http.websockets))",
     * which matches only HttpContext services carrying exactly that PID.
     */
    private static final String FILTER_EXPRESSION = new StringBuilder().
            append("(&(objectClass=").
            append(HttpContext.class.getName()).
            append(")(").
            append(Constants.SERVICE_PID).
            append("=").
            append("policyadmin.http.websockets").
            append("))").toString();
    /**
     * Customized by this activator; it stores one helper registration per tracked HttpContext
     * reference.
     */
    private ServiceTracker<HttpContext, ServiceRegistration<ServletContextHelper>> policyHttpContextTracker;
    private BundleContext bc;

    @Override
    public void start(BundleContext bc) {

        try {

            // bc must be stored before open(), because open() can call addingService at once for
            // services that are already registered, and addingService uses bc.
            this.bc = bc;
            Filter policyHttpContextFilter = bc.createFilter(FILTER_EXPRESSION);
            policyHttpContextTracker = new ServiceTracker<>(bc, policyHttpContextFilter, this);
            policyHttpContextTracker.open();
        } catch (InvalidSyntaxException ex) {
            // On a filter syntax error the tracker stays null, so stop() has nothing to close.
            LOGGER.error("Error while registering PolicyAdmin ServletContextHelper!", ex);
        }
    }

    @Override
    public void stop(BundleContext bc) {

        if (policyHttpContextTracker != null) {

            policyHttpContextTracker.close();
            // Cleared so that a second stop() call does nothing.
            policyHttpContextTracker = null;
        }
    }

    @Override
    public ServiceRegistration<ServletContextHelper> addingService(ServiceReference<HttpContext> httpContextReference) {

        Dictionary<String, String> properties = new Hashtable<>(1);
        properties.put("osgi.http.whiteboard.context.name", "policyadmin.http.websockets");
        properties.put("osgi.http.whiteboard.context.path", "/");

        // getService raises this bundle's use count on the context; removedService balances it
        // with ungetService.
        HttpContext httpContext = bc.getService(httpContextReference);
        ServiceRegistration<ServletContextHelper> registration = bc.registerService(
                ServletContextHelper.class, new ServletContextHelplerDelegate(httpContext), properties);

        // A non-null return makes the tracker keep this reference and hand the registration back
        // to removedService.
        return registration;
    }

    @Override
    public void modifiedService(ServiceReference<HttpContext> reference, ServiceRegistration<ServletContextHelper> helperRegistration) {

        // Unused
    }

    @Override
    public void removedService(ServiceReference<HttpContext> reference, ServiceRegistration<ServletContextHelper> helperRegistration) {

        // The helper is unregistered before the context is released, so the whiteboard stops using
        // the delegate before its HttpContext goes away.
        helperRegistration.unregister();
        bc.ungetService(reference);
    }
}
