/*
 * Publishes a camera control servlet on whatever HTTP service is present, and keeps its alias and
 * public proxy URL in line with Configuration Admin settings. A service tracker opened in the
 * constructor follows HttpService and IPProvider services. Configuration updates arrive through
 * updated, which runs updated0 through the privileged runner. Both paths call init, which
 * recomputes protocol, host, port and alias into shared cached fields and rebuilds the full URL;
 * the servlet is then registered under "/" plus the alias. close must be called to drop the
 * ManagedService registration and the tracker.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.spi.IPProvider;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Class for binding HttpService in order to make available camera control
 * servlet as http servlet. The servlet can forward request to particular
 * camera device.
 * Note: The binding is done as ManagedService based on service registration at
 * cm.
 */
class ControlServletConfig implements CameraConstants, ManagedService, ServiceTrackerCustomizer, PrivilegedDispatcher {
	/**
	 * Matches any service whose objectClass is HttpService or IPProvider, so one tracker feeds
	 * both kinds to the customizer methods, which tell them apart with instanceof.
	 */
	static final String SERVICE_FILTER = 
	"(|(objectClass=" + HttpService.class.getName() + ")" +
		"(" + "objectClass" + "=" + IPProvider.class.getName() + "))"; 
	
	/**
	 * Persistent id under which Configuration Admin delivers the properties passed to updated.
	 */
	private static final String SERVICE_PID = "mbs.cameras.proxy.pid";
	
	/**
	 * Framework context 
	 */
	private BundleContext bc = null;

	/**
	 * Used for track configuration changes at runtime.
	 */
	private ServiceRegistration managedServiceRegistration;
	
	// Could be used in order to find out last used configuration properties
	private static Dictionary configProperties = null;
	
	/**
	 * Used for tracking HTTP Service state.
	 */
	private ServiceTracker tracker;
	/**
	 * The service reference of the current(active) http service.
	 * It is needed in order to get the http ports.
	 */
	private ServiceReference httpReference;
	
	/**
	 * Null until an HttpService is tracked; registerServlet only logs an error while it is null.
	 */
	private HttpService http = null;
	protected HttpContext defCtx;

	/**
	 * Set while an IPProvider is tracked; when present, its address is preferred over network
	 * interface scanning.
	 */
	private IPProvider ipProvider;
	/**
	 * Chosen servlet by used configuration properties.
	 */
	private ControlServlet servlet = null;
	
	/**
	 * Written by init and refreshed by getFullProxyURL; null until init has run once.
	 */
	private String fullProxyURL = null; // "<protocol>://<proxyHost>:<proxyPort>/<proxyAlias>"
    
	/**
     * Alias of the proxy servlet without leading slash. Default: "camerasManager" 
     */ 
    private String servletAlias = null; 
    
    /**
     * The host of the gateway.
     */
    private String gwHost = null;
    
    /**
     * Values from the last init, kept so getFullProxyURL can rebuild the URL with a fresh host
     * without rerunning init.
     */
    private String cachedProtocol = null;
    private String cachedHost = null;
    private Number cachedPort = null;

    /**
	 * Constructor.
	 * @param bc
	 * @param servlet the previously created servlet. It is needed in order
	 * to register it at runtime. 
	 */
	ControlServletConfig(BundleContext bc, ControlServlet servlet) {
		this.bc = bc;
		this.servlet = servlet;
		
		try {
			// Opening the tracker calls addingService for matching services that already exist, so
			// http and ipProvider may be set before the ManagedService is registered below. The
			// servlet is registered only if an alias is already known, because registerServlet
			// ignores a null alias.
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICE_FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {
			Logger.error("Clould not register tracker with filter: " + SERVICE_FILTER, e);
		}
		
        // Register as ManagedService. 
        Hashtable props = new Hashtable(1, 1.0f);
        // The service.pid property ties this registration to SERVICE_PID, so Configuration Admin
        // calls updated with that configuration, or with null when none exists.
        props.put("service.pid", SERVICE_PID); 
	
        managedServiceRegistration = bc.registerService(ManagedService.class.getName(), this, props);
    }

	/**
	 * Unregistering the ManagedService first stops further updated calls; closing the tracker then
	 * calls removedService for each tracked service, which unregisters the servlet.
	 */
	protected void close() {
        if (null != managedServiceRegistration) {
        	managedServiceRegistration.unregister();
        	managedServiceRegistration = null;
        }
		tracker.close();
	}

	/**
	 * Asks the IPProvider on every call, so a changed provider address shows up at once; if the
	 * provider returns null, the URL from the last init is returned unchanged.
	 */
	protected synchronized String getFullProxyURL() {		
        // If an IPProvider is available - recalculate full proxy URL with its host.
        if (ipProvider != null) {
        	String host = ipProvider.getIPv4Address();
        	if (host != null) {
        		if (Logger.isDebugOn()) {
        			Logger.debug("Use host from IPProvider. Host: " + host, null);
        		}
        		cachedHost = host;
        		fullProxyURL = cachedProtocol + "://" + cachedHost + ":" + cachedPort + "/" + servletAlias;
        	}
        }
		return fullProxyURL;
	}
	
	protected synchronized String getPathProxyURL() {
		// For alias "camerasManager" this gives "/camerasManager", the same path registerServlet
		// uses.
		return servletAlias != null ? "/" + servletAlias : null;
	}
	
	/**
	 * Returns the host of the gateway.
	 */
	protected synchronized String getGWHost() {
		return gwHost;
	}
	
	/**
	 * Returns the static dictionary last passed to updated, or null if none has arrived.
	 */
	protected Dictionary getConfigProperties() {
		return configProperties;
	}

	protected static int getProxyVideoBuffer() {
		// Examples: a missing key or a value of 0 gives 2, and a value of 5 gives 5.
		final int defaultValue = 2;
		
		if (configProperties == null) {
				return defaultValue; 
		}
		Object obj = configProperties.get("proxyVideoBuffer");
		if (null == obj) {
			return defaultValue;
		}
		int buffer = ((Number) obj).intValue();
		if (buffer < 1) {
			buffer = defaultValue;
		}
		return buffer;
	}

	/**
	 * Receives configuration updates from the OSGi Configuration service.
	 */
	public void updated(Dictionary properties) throws ConfigurationException {
        try {
            // The runner calls back dispatchPrivileged with DP_UPDATED and the properties. A
            // ConfigurationException is passed on unchanged; any other exception is wrapped in a
            // ConfigurationException.
            PrivilegedRunner.doPrivileged(null, this, DP_UPDATED, properties);
        } catch (ConfigurationException cfe) {
            throw cfe;
        } catch (Exception ex) {
                throw new ConfigurationException("unkn", "", ex);
        }
	}

	/**
	 * Action code that dispatchPrivileged maps to updated0.
	 */
	private static final int DP_UPDATED       = 1;

	private final void updated0(Dictionary newProperties) throws ConfigurationException {
		try {
			// Cache last used proxy alias.
			String oldServletAlias = servletAlias;
			// Stored in the static field before init, so later tracker callbacks reuse these
			// properties.
			configProperties = newProperties;
			// Load/generate proxy settings.
			init(configProperties, httpReference);
			// Re-register servlet if alias changed.
			if (isAliasChanged(oldServletAlias, servletAlias)) {
				if (oldServletAlias != null) {
					Logger.info("Servlet alias changed. Old: " + oldServletAlias + " New: " + servletAlias, null);
				}
				// Unregister(if needed) and register servlet using new alias.
				unregisterServlet(oldServletAlias);
				registerServlet(servletAlias);
			}
		} catch (Exception ex) {
			// Generated properties are incorrect. Log error message and wait for next properties.
			Logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Check and initialize/generate camera manager properties.
	 * Invoked as reaction to configuration properties update or service
	 * tracking changes.
	 * @param httpReference null, if no http service is available. Used for
	 * getting the primary/secure http port.
	 */
	private synchronized void init(Dictionary props, ServiceReference httpReference) {
		Logger.info("Generating proxy settings. Configuration: " + props, null);
	    // getString substitutes the default only for blank values; an absent key yields null, and
	    // that case is covered by the null check further down.
	    String alias = getString(props, "proxy.alias", "camerasManager");
	    String host = getString(props, "proxy.host", null);
	    String protocol = getString(props, "proxy.protocol", null);
	    Number port = getNum(props, "proxy.port");
	    
	    // if host is not configured by any mechanism, use internal detection.
	    if (host == null) {
	    	// Used only when no host is configured; may still return null, and then loopback is
	    	// used below.
	    	host = detectProxyHost(props);
	    	Logger.info("Use auto-detected host: " + host, null);
	    }
	        
	    // by default use http protocol.
	    if(protocol == null) {
	    	protocol = "http";
	    }
	    
	    // If port is not specified by props, get it from httpReference
	    if(httpReference != null && port == null) {
	    	// The port is read from the HTTP service's own openPort or secureOpenPort property.
	    	// For an unknown protocol it falls back to http with no port, so the default 80 is
	    	// applied below.
	    	if(protocol.equals("http")) {
	    		port = (Number) httpReference.getProperty("openPort");
	    	} else if (protocol.equals("https")) {
	    		port = (Number) httpReference.getProperty("secureOpenPort");
	    	} else {
	    		Logger.error("Invalid protocol: " + protocol + " Use: http", null);
	    		protocol = "http";
	    	}
	    }
	    
	    // Validate and if needed set default values.
	    if(null == alias) {
	    	alias = "camerasManager";
	    }
	    
	    if(null == host) {
	    	host = "127.0.0.1";
	    	Logger.error("Cannot determine proxy host. Use: " + host, null);
	    }
	    
	    if(null == port) {
	    	if(protocol.equals("http")) {
	    		port = new Integer(80);
	    	} else if (protocol.equals("https")) {
	    		port = new Integer(443);
	    	} 
	    	Logger.error("Cannot determine proxy port. Use: " + port, null);
	    }
	    
	    // Cached so getFullProxyURL can later swap in an IPProvider host while keeping the same
	    // protocol, port and alias.
	    cachedProtocol = protocol;
	    cachedHost = host;
	    cachedPort = port;
	    fullProxyURL = protocol + "://" + host + ":" + port + "/" + alias;
	    servletAlias = alias;	    
	    gwHost = host;

	    // TODO1 Better to remove, and use servletAlias directly.
        System.setProperty("camera.proxyAlias", servletAlias);
        
	    Logger.info("Proxy alias = '" + servletAlias + "' " + 
	    		"Proxy URL Prefix = '" + fullProxyURL + "'", null);
	}
	
	// Helper methods for configuration handling. 
	private static final Object get(Dictionary props, String key) {
		// A null dictionary is treated as empty, so every getter works before any configuration
		// has arrived.
		return null == props ? null : props.get(key);
	}

	private static final String getString(Dictionary props, String key, String def) {
		String ret = (String) ControlServletConfig.get(props, key);
		// Only whitespace-only strings are replaced by the default. Example: "  " gives def, while
		// a missing key gives null.
		if(null != ret && 0 == ret.trim().length()) {
			ret = def;
		}
		return ret;
	}

	private static final boolean getBool(Dictionary props, String key, boolean def) {
		Object val = ControlServletConfig.get(props, key);
		// A Boolean is used as is. Any other value counts as true only if its text is exactly
		// "true", so "TRUE" gives false; an absent key gives def.
		if(val instanceof Boolean) {
			return ((Boolean) val).booleanValue();
		}
		if(null != val) {
			return "true".equals(val.toString());
		}
		return def;
	}

	/**
	 * A Number is returned directly; otherwise the value's text is parsed, so "8080" gives 8080,
	 * while "80a" or an absent key gives null.
	 */
	private static final Number getNum(Dictionary props, String key) {
		Object val = ControlServletConfig.get(props, key);
		if(val instanceof Number) {
			return (Number) val;
		}
		if(null != val) {
			try {
				return new Integer(val.toString());
			} catch(NumberFormatException ex) {
			}
		}
		return null;
	}
	
	// ************* Methods for binding and using HttpService

	// See ServiceTrackerCustomizer javadoc.
	public Object addingService(ServiceReference reference) {
		// The service object returned here is what the tracker later hands back to modifiedService
		// and removedService.
		Object service = bc.getService(reference);
		
		if (service instanceof HttpService) {
			Logger.debug("HttpService service added.", null);
			
			http = (HttpService) service;
			defCtx = http.createDefaultHttpContext();
			// Cache service reference, it is used in order to get the http port.
			this.httpReference = reference;
			
			// init runs only once configuration or an alias is known; otherwise the alias is still
			// null and the registerServlet call below does nothing.
			if (configProperties != null || servletAlias != null) {
				init(configProperties, httpReference);
			}
			
			registerServlet(servletAlias);
		} else if (service instanceof IPProvider) {
			Logger.debug("IPProvider service added.", null);
			ipProvider = (IPProvider) service;
			// A new IPProvider changes host detection, so settings are regenerated when
			// configuration exists.
			if (configProperties != null) {
				init(configProperties, httpReference);
			}
		}

		return service;
	}

	// See ServiceTrackerCustomizer javadoc.
	public void modifiedService(ServiceReference reference, Object service) {
		// Only HttpService changes are handled, for example a new port property. init refreshes
		// the URL but does not re-register the servlet, since the alias comes from configuration.
		if (service instanceof HttpService) {
			// Update local cached services according to current used properties.
			http = (HttpService) service;
			this.httpReference = reference;
			
			if (configProperties == null && servletAlias == null) {
				return;
			}
			
			init(configProperties, httpReference);
		}
	}

	// See ServiceTrackerCustomizer javadoc.
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof HttpService) {

			// Unregistering must happen before http is cleared, because unregisterServlet needs
			// the service. servletAlias is kept, so a later HttpService registers the servlet
			// again.
			unregisterServlet(servletAlias);
			
			http = null;
			defCtx = null;
			this.httpReference = null;
		} 
		else if (service instanceof IPProvider) {
			ipProvider = null;
			// Without the provider, init falls back to configuration or interface scanning for the
			// host.
			if (configProperties != null && http != null) {
				init(configProperties, httpReference);
			}
		}
	}
	
	// *******************************************

	/**
	 * Checks is servlet alias was changed by new properties.
	 * @param oldAlias
	 * @param newAlias
	 */
	private boolean isAliasChanged(String oldAlias, String newAlias) {
		// Examples: null to "a" is true, "a" to null is true, and "a" to "a" is false.
		if (oldAlias == null) {
			return (newAlias != null);
		}

		return !oldAlias.equals(newAlias);
	}

	/**
	 * Registers the proxy servlet at the http service under the given alias.
	 * @param servletAlias
	 */
	private void registerServlet(String servletAlias) {
		if (servletAlias == null) {
			return;
		}
		
		if (http != null) {
			try {
				Logger.info("Register proxy servlet with alias: " + servletAlias, null);
				// The registration passes null init parameters and a null context, so the HTTP
				// service supplies its default context. Failures such as an alias already in use
				// are logged, not thrown.
				http.registerServlet("/" + servletAlias, servlet, null, null);
			} catch(Exception exc) {
				Logger.error("Failed to register proxy servlet with alias: " + servletAlias + ". Reason: " + exc.getMessage(), exc);
			}
		} else {
			Logger.error("Failed to register proxy servlet with alias: " + servletAlias + ". Reason: HttpService is not available", null);
		}
	}

	/**
	 * Unregisters the proxy servlet registered under the given alias.
	 * @param servletAlias
	 */
	private void unregisterServlet(String servletAlias) {
		if (servletAlias == null) {
			return;
		}
		
		if (http != null) {
			try {
				Logger.info("Unregister proxy servlet with alias: " + servletAlias, null);
				// The path is rebuilt the same way as in registerServlet, so it matches the
				// registered alias.
				http.unregister("/" + servletAlias);
			} catch (Exception exc) {
				Logger.error("Failed to unregister proxy servlet with alias: " + servletAlias + ". Reason: " + exc.getMessage(), exc);
			}
		}
	}
	
	/**
	 * Internal implementation detect which is the host accessible by the
	 * client.
	 * 
	 * @param props
	 */
	private String detectProxyHost(Dictionary props) {
		// The provider's address wins; interfaces are scanned only when it is absent or returns
		// null.
		if (ipProvider != null) {
			String ip = ipProvider.getIPv4Address();
			if (ip != null) {
				Logger.info("Using IP from IPProvider: " + ipProvider.getClass().getName(), null);
				return ip;
			}
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("Auto-detecting proxy network interface", null);
		}
		
		Enumeration interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (Exception exc) {
			Logger.error("Can't enumerate network interface", exc);
			return null;
		}
	
		final String ignorePrefix = getString(props, "proxyHostIgnorePrefix", null);
		// IPv6 addresses are skipped unless proxyHostIgnoreIPv6 is configured otherwise.
		final boolean ignoreIPv6 = getBool(props, "proxyHostIgnoreIPv6", true);
		
		// Find out only interfaces with valid IP.
		ArrayList list = new ArrayList();
		while(interfaces.hasMoreElements()) {
			// INetworkInterface
			NetworkInterface net = (NetworkInterface) interfaces.nextElement();
			Enumeration ips = net.getInetAddresses();
			
			while (ips.hasMoreElements()) {
				// InetAddress 
				InetAddress ip = (InetAddress) ips.nextElement();
				
				if (ignoreIPv6 && !(ip instanceof Inet4Address)) {
					continue;
				}
				
				String name = ip.getHostAddress();
				// Find out only interfaces with valid ip addresses.
				if (!name.equals("127.0.0.1") && !name.equals("0:0:0:0:0:0:0:1")) {
					list.add(name);
				}
			}
		}
		
		Logger.info("Auto detected hosts: " + list, null);
		
		// A single candidate is returned even if it starts with the ignore prefix.
		if (list.size() == 1) {
			String name = (String) list.get(0);
        	return name;
		}

        for(int i = 0; i < list.size(); i++) {
        	String name = (String) list.get(i);
        	if (ignorePrefix == null || !name.startsWith(ignorePrefix)) {
        		return name;
        	}
		}

		return null;
	}

	public Object dispatchPrivileged(int action, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
        // Unknown action codes are ignored, and the result is always null.
        switch(action) {
            case DP_UPDATED:
                    this.updated0((Dictionary) arg1);
                    break;
        }
        return null;
	}
}
