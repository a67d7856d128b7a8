package com.zalnoren.mbs.impl.web.console.shell;

import com.zalnoren.util.parser.ParserService;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * This class registers a servlet to provide shell through web. The servlet is
 * registered to the web console.
 */
public class Activator implements BundleActivator, ServiceListener {
    
    /** http service class name */
    private static final String HTTP_CLASS
    	= HttpService.class.getName();

    /** parser service class name */
    private static final String PARSER_CLASS
    	= ParserService.class.getName();

    /** service filter for http and parser services */
    private static final String SERVICE_FILTER = 
        new StringBuffer().append("(|(objectClass=").append(HTTP_CLASS).append(")")
                          .append("(").append(Constants.OBJECTCLASS).append('=')
                          .append(PARSER_CLASS).append("))")
                          .toString();

    /** bundle context */
    private BundleContext bc;
    /** service references */
    private ServiceReference refHTTP, refParser;
    /** parser service */
    private ParserService parserService;

    /** web console plugin */
    private SimpleWebConsolePlugin webConsolePlugin;
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        this.bc = context;

        //services may be already present
        ServiceReference[] refs = context.getServiceReferences(null, SERVICE_FILTER);
        // getServiceReferences returns null, not an empty array, when nothing matches.
        for (int i = 0; refs != null && i < refs.length; i++) {
            addingService(refs[i]);
        }
        // Listener is added after the initial scan, so a service registered between the two calls
        // is not seen until another event arrives.
        bc.addServiceListener(this, SERVICE_FILTER);
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(final BundleContext context) throws Exception {
        // Passing a null reference is harmless here: it never equals a non-null tracked reference,
        // and when both are null nothing was registered.
        removedService(refHTTP);
        removedService(refParser);
        bc.removeServiceListener(this);

        bc = null;
    }

    // events
    /* (non-Javadoc)
     * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
     */
    public synchronized void serviceChanged(final ServiceEvent event) {
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                addingService(event.getServiceReference());
                break;
            case ServiceEvent.UNREGISTERING:
                removedService(event.getServiceReference());
                break;
        }
    }

    /**
     * A new service is added.
     * @param ref new service reference
     */
    private final void addingService(final ServiceReference ref) {
        // Only the first matching HTTP service is tracked; further ones are ignored until this one
        // is removed.
        if (refHTTP == null) {
            if (isService(ref, HTTP_CLASS)) 
                refHTTP = ref;
        }
        if (refParser == null) {
            if (isService(ref, PARSER_CLASS)) {
                // The parser reference is kept only when getService returns an object, so a
                // service already going away leaves refParser null and a later one can still be
                // picked up.
                parserService = (ParserService)bc.getService(ref);
                if (parserService != null)
                    refParser = ref;
            }
        }
        // The servlet is registered only once both an HTTP service and a parser service are held;
        // whichever arrives second triggers registration.
        final boolean registerServlet = (refHTTP != null && refParser != null);
        if (registerServlet)
            registerServlet();
    }

    /**
     * Some of the services are removed.
     * @param ref reference to removed service
     */
    private final void removedService(final ServiceReference ref) {
        boolean unregisterServlet = false;
        // References are compared by identity, so events for services that are not tracked leave
        // the servlet in place.
        if (ref == refHTTP) {
            refHTTP = null;
            unregisterServlet = true;
        }
        
        if (ref == refParser) {
            parserService = null;
            refParser = null;
            unregisterServlet = true;
        }
        if (unregisterServlet)
            unregisterServlet();
    }
    
    /**
     * Register the shell servlet.
     */
    private final synchronized void registerServlet() {
        try {
            // Any Throwable is caught, so a missing web console classes or a failed registration
            // leaves webConsolePlugin unchanged and start continues.
            webConsolePlugin = (SimpleWebConsolePlugin)new ShellServlet(parserService).register(bc);
        } catch (final Throwable t) {
            System.out.println("no web console available");
        }
    }

    /**
     * Unregister the shell servlet.
     */
    private final synchronized void unregisterServlet() {
        // Unregistering twice, or when registration failed, does nothing.
        if(webConsolePlugin != null) {
            webConsolePlugin.unregister();    
            webConsolePlugin = null;
        } 
    }
    
    // static methods
   /**
    * Checks if given service is implementing given interface.
    * @param ref service reference
    * @param serviceName service interface to be checked
    * @return true if given interface is implemented, false otherwise
    */
   private static final boolean isService(final ServiceReference ref, final String serviceName) {
        // objectClass is always set by the framework as a String array, so no null check is made.
        final String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);
        final int size = classes.length;
        for (int i = 0; i < size; i++) {
            if (serviceName.equals(classes[i]))
                return true;
        }
        return false;
    }

}
