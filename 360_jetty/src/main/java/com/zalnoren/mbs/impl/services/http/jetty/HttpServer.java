/*
 * Runs one embedded Jetty server whose plain and HTTPS connectors, session cookies and session
 * timeout come from an HttpConfig, with a RequestDispatcherServlet mapped to every path. start
 * opens the connectors, registers a service listener filtered on this server's ID, and starts
 * Jetty; stop undoes the start and the listener. Once the matching HttpServiceRuntime registers,
 * serviceChanged opens the SSL settings trackers and the websocket factory tracker, whose
 * callbacks attach a websocket servlet to the dispatcher and its session listener to the session
 * handler. SSL context and parameter changes are applied to the shared sslContextFactory while the
 * server runs.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.impl.services.http.jetty.config.ConfigUtils;
import com.zalnoren.mbs.impl.services.http.jetty.config.HttpConfig;
import com.zalnoren.mbs.impl.services.http.jetty.ssl.CustomSslContextFactory;
import com.zalnoren.mbs.impl.services.http.jetty.ssl.SSLSettingsTracker;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServlet;
import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServletFactory;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.runtime.HttpServiceRuntime;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpServer represents the HttpService.
 */
public class HttpServer implements ServiceListener, ServiceTrackerCustomizer<WebsocketDispatcherServletFactory,
		WebsocketDispatcherServletFactory> {

	private static final String			STORE_PATH_NONE				= "NONE";
	private static final Logger			LOGGER						= LoggerFactory.getLogger(HttpServer.class);
	private static final String			SERVER_ID_PROPERTY			= "mbs.http.server.id";
	/**
	 * OSGi filter for the HttpServiceRuntime carrying this server's ID; for serverID 42 it formats
	 * to (&(objectClass=org.osgi.service.http.runtime.HttpServiceRuntime)(mbs.http.server.id=42)).
	 */
	private static final String			FILTER_FORMAT				= "(&(objectClass=" //$NON-NLS-1$
		+ HttpServiceRuntime.class.getName() + ")(" + SERVER_ID_PROPERTY //$NON-NLS-1$
		+ "=%d))"; //$NON-NLS-1$
	/**
	 * Passed to reload when a new SSLContext is set, as no other change to the factory is needed
	 * then.
	 */
	private static final Consumer<SslContextFactory>
								EMPTY_CONSUMER				= new Consumer<SslContextFactory>() {
																@Override
																public void accept(SslContextFactory t) {}
															};
	/**
	 * Shared by all instances and seeded with the current time; each constructor takes the next
	 * value, so servers in one runtime get distinct IDs.
	 */
	private static final AtomicLong	nextID						= new AtomicLong(System.currentTimeMillis());
	/**
	 * Init parameter value for the servlet holder, set only when the config name is "default".
	 */
	private static final int	DEFAULT_HTTP_SERVICE_RANGKING	= 1024;

	private final BundleContext	bc;
	private final Server		server;
	private HttpConfig			config;

	/**
	 * Unique per instance; start passes it both to the service listener filter and as a servlet
	 * init parameter.
	 */
	public final long									serverID;
	/**
	 * Both SSL trackers stay null unless HTTPS is enabled, which is why serviceChanged checks them
	 * before open and close.
	 */
	private ServiceTracker<SSLContext, SSLContext>		sslContextTracker;
	private SSLSettingsTracker<SSLParameters>			sslParametersTracker;
	/**
	 * Set while the matching runtime is registered and null otherwise; addingService reads its
	 * properties and matches tests filters against it.
	 */
	private ServiceReference<HttpServiceRuntime>		httpRuntimeReference;
	/**
	 * Null when HTTPS is disabled and again after stop, which turns setSSLContext and
	 * setSSLParameters into no-ops.
	 */
	private CustomSslContextFactory						sslContextFactory;
	private final ServiceTracker<WebsocketDispatcherServletFactory, WebsocketDispatcherServletFactory>
														wsServletTracker;
	/**
	 * Created in start; the websocket tracker callbacks use it, which is safe because that tracker
	 * is opened only after start.
	 */
	private RequestDispatcherServlet					dispatcherServlet;
	private SessionHandler								sessionHandler;

	public HttpServer(BundleContext bc, ServiceTracker<HttpErrorHandler, HttpErrorHandler> errorHandlerTracker) {
		this.bc = bc;
		this.serverID = nextID.incrementAndGet();
		this.wsServletTracker = new ServiceTracker<>(bc, WebsocketDispatcherServletFactory.class, this);
		server = new Server();
		server.setErrorHandler(new ErrorHandler() {
			
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				// A tracked HttpErrorHandler gets the first chance; with none, or when it throws,
				// Jetty's default error page is written instead.
				HttpErrorHandler errorHandler = errorHandlerTracker.getService();
				if(errorHandler != null) {
					int errorCode = response.getStatus();
					// The reason phrase comes from Jetty's own Response, as HttpServletResponse
					// exposes the status but no reason.
					String reason = baseRequest.getResponse().getReason();
					try {
						errorHandler.handleError(baseRequest, response, errorCode, reason);
						return;
					} catch (Exception ex) {
						LOGGER.error("Error while handling error page for error {}, '{}'!", errorCode, reason, ex);						
					}
				}
				super.handle(target, baseRequest, request, response);
			}
		});
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED) {
			// The listener filter admits only this server's runtime, so the cast and the stored
			// reference are for that runtime.
			httpRuntimeReference = (ServiceReference<HttpServiceRuntime>) event.getServiceReference();
			if (sslContextTracker != null) {
				sslContextTracker.open();
			}
			if (sslParametersTracker != null) {
				sslParametersTracker.open();
			}
			// The trackers are opened only now because addingService reads httpRuntimeReference,
			// which must already be set.
			wsServletTracker.open();
		} else if (event.getType() == ServiceEvent.UNREGISTERING) {
			// Closed in reverse of the opening order; the reference is cleared last so removal
			// callbacks still run while it is set.
			wsServletTracker.close();
			if (sslParametersTracker != null) {
				sslParametersTracker.close();
			}
			if (sslContextTracker != null) {
				sslContextTracker.close();
			}
			httpRuntimeReference = null;
		}
		// else not interesting
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	@Override
	public WebsocketDispatcherServletFactory addingService(ServiceReference<WebsocketDispatcherServletFactory> reference) {
		// Each getService here is balanced by the ungetService in removedService.
		WebsocketDispatcherServletFactory factory = this.bc.getService(reference);
		try {
			WebsocketDispatcherServlet servlet = factory.createDispatcherServletForHttpRuntime(
					httpRuntimeReference.getProperties());
			if (servlet instanceof HttpSessionListener) {
				sessionHandler.addEventListener((HttpSessionListener) servlet);
			}
			// If the dispatcher servlet is already initialized, this call also initializes the
			// websocket servlet at once.
			dispatcherServlet.setWebsocketDispatcherServlet(servlet);
			return factory;
		} catch (Exception e) {
			// if initializing of the websocket dispatcher servlet throws an exception we just
			// log, but don't release the factory
			LOGGER.error("Failed to instantiate {}!", WebsocketDispatcherServlet.class.getName(), e);
		}
		// Returning null tells the ServiceTracker not to track this reference, so removedService
		// is never called for it.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
	 * java.lang.Object)
	 */
	@Override
	public void modifiedService(ServiceReference<WebsocketDispatcherServletFactory> reference,
			WebsocketDispatcherServletFactory factory) {
		// nothing to do...
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
	 * java.lang.Object)
	 */
	@Override
	public void removedService(ServiceReference<WebsocketDispatcherServletFactory> reference,
			WebsocketDispatcherServletFactory factory) {
		// Returns the servlet after destroying it, or null when none was attached.
		WebsocketDispatcherServlet servlet = dispatcherServlet.removeWebsocketDispatcherServlet();
		if (servlet instanceof HttpSessionListener) {
			sessionHandler.removeEventListener((HttpSessionListener) servlet);
		}
		if (servlet != null) {
			// Hands the destroyed servlet back to the factory that created it.
			factory.releaseDispatcherServlet(servlet);
		}
		this.bc.ungetService(reference);
	}
	
	public boolean isSameConfig(HttpConfig newConfig) {
        // Always false before start, since config is set only there.
        return (this.config != null) && ConfigUtils.areTheSame(this.config, newConfig);
    }
	
	/**
	 * @param filter the OSGi filter, can be <code>null</code>
	 * @return <code>true</code> if the filter is not set for this HttpServer instance or if the
	 * HttpServer matches that filter
	 */
	public boolean matches(Filter filter) {
        return filter == null || filter.match(httpRuntimeReference);
    }

	/**
	 * Sets the SSL settings infused according to there classes.
	 * @param type class of the setting.
	 * @param settings setting.
	 * @throws Exception 
	 */
	public void setSSLSettings(Class<?> type, Object settings) throws Exception {
		// The class must equal SSLContext or SSLParameters exactly; a subclass token falls into
		// the warning branch.
		if (type == SSLContext.class) {
			setSSLContext((SSLContext) settings);
		} else if (type == SSLParameters.class) {
			setSSLParameters((SSLParameters) settings);
		} else {
			LOGGER.warn("Unknown SSL settings class: {}!", type);
		}
	}

	/**
	 * Sets the SSL Context and refresh the server using it.
	 * @param sslContext sslContext
	 * @throws Exception
	 */
	public void setSSLContext(SSLContext sslContext) throws Exception {
		if (sslContextFactory != null) {
			sslContextFactory.setSslContext(sslContext);
			// Reloading makes the factory switch to the new context.
			sslContextFactory.reload(EMPTY_CONSUMER);
		}
	}

	/**
	 * Sets the SSL parameters and update the server.
	 * @param parameters
	 */
	public void setSSLParameters(SSLParameters parameters) {
		if (sslContextFactory != null) {
			// Changes nothing when HTTPS is disabled or the server has stopped.
			sslContextFactory.setSSLparameters(parameters);
		}
	}

	/**
	 * @param service
	 * @return true if passed object is the same object which is in use currently.
	 */
	public boolean isUsingSSLSettings(Object service) {
		if (service instanceof SSLContext) {
			// Compares by identity, not equals, so an equal but different instance counts as not
			// in use.
			return service == sslContextFactory.getSslContext();
		} else if (service instanceof SSLParameters) {
			return service == sslContextFactory.getSSLParameters();
		} else {
			return false;
		}
	}

	/**
	 * Starts the server with the specified config on the given ports.
	 * @param config the configuration
	 * @throws Exception if the server can't be started for any reason.
	 */
	public void start(HttpConfig config) throws Exception {
		this.config = config;
		// The listener is added before Jetty starts so that the runtime registration for this
		// server ID is already seen.
		this.bc.addServiceListener(this, String.format(FILTER_FORMAT, Long.valueOf(this.serverID)));
		HttpConfiguration httpConfig = new HttpConfiguration();
		// Keeps the Jetty version out of response headers; the HTTPS configuration copies this
		// setting.
		httpConfig.setSendServerVersion(false);

		// Each connector is already bound to its port on return, or null when that protocol is
		// disabled.
		ServerConnector httpConnector = getPlainConnector(config, httpConfig);
		if (httpConnector != null) {
			server.addConnector(httpConnector);
		}
		// With HTTPS enabled this also creates the SSL trackers and sslContextFactory.
		ServerConnector sslConnector = getSecureConnector(config, httpConfig);
		if (sslConnector != null) {
			server.addConnector(sslConnector);
		}
		this.dispatcherServlet = new RequestDispatcherServlet();
		ServletHolder servletHolder = new ServletHolder(this.dispatcherServlet);

		// set parameters to servlet holder
		int plainPort = getPort(httpConnector);
		int securePort = getPort(sslConnector);
		if (plainPort != -1) {
			servletHolder.setInitParameter("openPort", Integer.toString(plainPort)); //$NON-NLS-1$
			// The bridge publishes init parameters on its HttpService: with its own http.port the JAX-RS
			// publisher no longer takes this server for the one on org.osgi.service.http.port.
			servletHolder.setInitParameter("http.port", Integer.toString(plainPort)); //$NON-NLS-1$
		}
		if (securePort != -1) {
			servletHolder.setInitParameter("secureOpenPort", Integer.toString(securePort)); //$NON-NLS-1$
		}
		if (config.name() != null) {
			servletHolder.setInitParameter("name", config.name()); //$NON-NLS-1$
			// add default service ranking for the default server
			if ("default".equals(config.name())) { //$NON-NLS-1$
				servletHolder.setInitParameter(Constants.SERVICE_RANKING, String.valueOf(DEFAULT_HTTP_SERVICE_RANGKING));
			}
		}
		// Published with the runtime, which is what lets FILTER_FORMAT match it in serviceChanged.
		servletHolder.setInitParameter(SERVER_ID_PROPERTY, Long.toString(this.serverID));
		// The session timeout is in seconds and this parameter in milliseconds: 1800 becomes
		// "1800000".
		servletHolder.setInitParameter("mbs.websocket.timeout.inactivity", //$NON-NLS-1$
			Long.toString(config.sessionTimeout() * 1000));
		
		// SESSIONS makes the context create the SessionHandler read back just below.
		ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		
		servletContext.addServlet(servletHolder, "/*"); //$NON-NLS-1$
		
		this.sessionHandler = servletContext.getSessionHandler();
		
		this.sessionHandler.getSessionCookieConfig().setSecure(config.sessionCookieSecure());
		
		this.sessionHandler.getSessionCookieConfig().setHttpOnly(config.sessionCookieHttpOnly());

		// convert the string representation of the same site policy - "strict", "lax", "none" - to
		// the corresponding jetty enum value and set it to the session handler
		if (config.sessionCookieSameSitePolicy() != null) {
			// Case and surrounding spaces are ignored, so " lax" becomes LAX; a value outside the
			// enum throws IllegalArgumentException and start fails before Jetty starts.
			HttpCookie.SameSite sameSite = HttpCookie.SameSite.valueOf(config.sessionCookieSameSitePolicy().toUpperCase().trim());
			this.sessionHandler.setSameSite(sameSite);
		}
		
		int sessionTimeout = config.sessionTimeout();
		this.sessionHandler.setMaxInactiveInterval(sessionTimeout);
		LOGGER.debug("Session timeout set to {} seconds.", sessionTimeout);

		server.setHandler(servletContext);
		
		try {
			// Connectors were opened during binding, so a failed start must close them to free the
			// ports before the error is rethrown.
			server.start();
		} catch (Throwable ex) {
			// closeConnector swallows its own failures so both connectors are closed and the start
			// error is the one rethrown.
			closeConnector(sslConnector);
			closeConnector(httpConnector);
			try {
				dispatcherServlet.destroy();
			} catch (Throwable de) {
				LOGGER.error("Failed to destroy dispatcher servlet!", de);
			}
			throw ex;
		}
		
		// Set only after a successful start, when the session ID manager and its housekeeper
		// exist; a timeout of 1800 gives 900.
		long sessionScavengeInterval = calculateScavengeInterval(sessionTimeout);
		this.sessionHandler.getSessionIdManager().getSessionHouseKeeper().setIntervalSec(sessionScavengeInterval);
		LOGGER.debug("Session scavenge interval set to {} seconds.", sessionScavengeInterval);
	}

	/**
	 * Stops the server.
	 * 
	 * @throws Exception just in case something fails.
	 */
	public void stop() throws Exception {
		if (server != null && server.isRunning()) {
			server.stop();
		}
		// Later SSL updates become no-ops; the SSL trackers are closed by serviceChanged when the
		// runtime unregisters.
		sslContextFactory = null;
		this.bc.removeServiceListener(this);
	}

	private ServerConnector getSecureConnector(HttpConfig config, HttpConfiguration httpConfig) throws IOException {
		ServerConnector sslConnector = null;
		if (!config.httpsEnabled()) {
			return null;
		}
		// The trackers are only created here; serviceChanged opens them once this server's runtime
		// is registered.
		sslContextTracker = new SSLSettingsTracker<>(bc, SSLContext.class, this);
		sslParametersTracker = new SSLSettingsTracker<>(bc, SSLParameters.class, this);
		sslContextFactory = new CustomSslContextFactory();
		// Key and trust store settings have to be in place before the factory is used by a
		// connector.
		initKeyStore(config, sslContextFactory);
		initTrustStore(config, sslContextFactory);
		// The provider falls back to the mbs.http.sslProvider property, while the protocol below
		// is taken only from the config.
		String sslProvider = getProperty(config.sslProvider(), "mbs.http.sslProvider");
		if (sslProvider != null) {
			sslContextFactory.setProvider(sslProvider);
		}
		String sslProtocol = config.sslProtocol();
		if (sslProtocol != null) {
			sslContextFactory.setProtocol(sslProtocol);
		}

		// Copies the plain configuration, so HTTPS gets the same header settings plus the secure
		// request customizer.
		HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
		httpsConfig.addCustomizer(new SecureRequestCustomizer());
		sslConnector = config.http2Enabled() ? HTTP2ConnectionUtil.getSSLConnector(server, sslContextFactory, config, httpsConfig) 
				: new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfig));
		bindConnector(sslConnector, config.securePort(), config.alternativeSecurePort());
		return sslConnector;
	}

	private void initKeyStore(HttpConfig config, SslContextFactory sslContextFactory) {
		// Each value comes from the config first and from the matching javax.net.ssl property when
		// the config value is null or empty.
		String keyStorePath = getProperty(config.keystorePath(), "javax.net.ssl.keyStore");
		String keyStorePassword = getProperty(config.keystorePassword(), "javax.net.ssl.keyStorePassword");
		String keyStoreType = getProperty(config.keyStoreType(), "javax.net.ssl.keyStoreType");
		String keyStoreProvider = getProperty(config.keyStoreProvider(), "javax.net.ssl.keyStoreProvider");
		// A path of NONE, in any case, means no store file: the store is built from type, provider
		// and password alone and the path settings below are skipped.
		if (STORE_PATH_NONE.equalsIgnoreCase(keyStorePath)) {
			// A null result leaves the factory without a key store; the error is already logged.
			KeyStore keyStore = loadKeyStore(keyStoreType, keyStoreProvider, keyStorePassword);
			if (keyStore != null) {
				sslContextFactory.setKeyStore(keyStore);
			}
			return;
		}
		if (keyStorePath != null) {
			sslContextFactory.setKeyStorePath(keyStorePath);
		}
		if (keyStorePassword != null) {
			sslContextFactory.setKeyStorePassword(keyStorePassword);
		}
		if (keyStoreType != null) {
			sslContextFactory.setKeyStoreType(keyStoreType);
		}
		if (keyStoreProvider != null) {
			sslContextFactory.setKeyStoreProvider(keyStoreProvider);
		}
	}

	private void initTrustStore(HttpConfig config, SslContextFactory sslContextFactory) {
		String trustStorePath = getProperty(config.trustStorePath(), "javax.net.ssl.trustStore");
		String trustStorePassword = getProperty(config.trustStorePassword(), "javax.net.ssl.trustStorePassword");
		String trustStoreType = getProperty(config.trustStoreType(), "javax.net.ssl.trustStoreType");
		String trustStoreProvider = getProperty(config.trustStoreProvider(), "javax.net.ssl.trustStoreProvider");
		// Same rule as the key store: NONE builds the trust store in memory instead of reading a
		// path.
		if (STORE_PATH_NONE.equalsIgnoreCase(trustStorePath)) {
			KeyStore keyStore = loadKeyStore(trustStoreType, trustStoreProvider, trustStorePassword);
			if (keyStore != null) {
				sslContextFactory.setTrustStore(keyStore);
			}
			return;
		}
		if (trustStorePath != null) {
			sslContextFactory.setTrustStorePath(trustStorePath);
		}
		if (trustStorePassword != null) {
			sslContextFactory.setTrustStorePassword(trustStorePassword);
		}
		if (trustStoreType != null) {
			sslContextFactory.setTrustStoreType(trustStoreType);
		}
		if (trustStoreProvider != null) {
			sslContextFactory.setTrustStoreProvider(trustStoreProvider);
		}
	}

	private KeyStore loadKeyStore(String keyStoreType, String keyStoreProvider, String keyStorePassword) {
		// Without a file there is nothing to infer a type from, so a missing type gives up with
		// null.
		if (keyStoreType == null) {
			LOGGER.error("Type not specified for non-file based key-store!");
			return null;
		}
		try {
			KeyStore keyStore = null;
			if (keyStoreProvider != null) {
				// When the provider name is unknown, Security.getProvider returns null and
				// KeyStore.getInstance then throws, which ends in the catch below.
				Provider provider = Security.getProvider(keyStoreProvider);
				keyStore = KeyStore.getInstance(keyStoreType, provider);
			} else {
				keyStore = KeyStore.getInstance(keyStoreType);
			}
			// Loading from a null stream initializes the store without reading a file; the
			// password is passed on when set.
			keyStore.load(null, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
			return keyStore;
		} catch (Throwable ex) {
			LOGGER.error("Failed to load key-store!", ex);
			return null;
		}
	}

	private ServerConnector getPlainConnector(HttpConfig config, HttpConfiguration httpConfig) throws IOException {
		if (!config.httpEnabled()) {
			return null;
		}
		// With HTTP/2 the plain connector lists the HTTP/1.1 factory first and the HTTP/2 factory
		// second.
		ServerConnector httpConnector = config.http2Enabled() ? new ServerConnector(server, 
			new HttpConnectionFactory(httpConfig), HTTP2ConnectionUtil.getConnectionFactory(httpConfig, 
				config.maxEventsPerSecond())) : new ServerConnector(server,
			new HttpConnectionFactory(httpConfig));
		bindConnector(httpConnector, config.plainPort(), config.alternativePlainPort());
		return httpConnector;
	}

	private void bindConnector(ServerConnector connector, int port, int alternativePort) throws IOException {
		// The host to listen on may be set as a framework property; all interfaces when not set.
		connector.setHost(PropertyUtils.getProperty(this.bc, "mbs.http.jetty.host"));
		connector.setPort(port);
		try {
			// open binds the port at once, so a port in use fails here and not later in
			// server.start.
			connector.open();
		} catch (IOException e) {
			// if we got exception during opening on the main port, try with the alternative port
			LOGGER.debug("Failed to bind on port {}. Trying alternative port...", port, e);
			// Only one retry: if the alternative port also fails, its IOException goes to the
			// caller.
			connector.setPort(alternativePort);
			connector.open();
		}
	}

	/**
	 * Null-safe and never throws, so the failure path of start can call it for connectors that
	 * were never created.
	 */
	private void closeConnector(ServerConnector connector) {
		try {
			if (connector != null) {
				connector.close();
			}
		} catch (Throwable ex) {
			LOGGER.error("Failed to stop ServerConnector {}!", connector, ex);
		}
	}

	private static int getPort(ServerConnector connector) {
		if (connector == null) {
			return -1;
		}
		// getLocalPort is -1 while the connector is not open; then the configured port is
		// returned.
		int result = connector.getLocalPort();
		if (result == -1) {
			result = connector.getPort();
		}
		return result;
	}

	private String getProperty(String configValue, String propertyName) {
		// An empty string counts as unset: "" falls back to the property, while " " is used as it
		// is.
		return configValue != null && configValue.length() > 0 ? configValue
			: PropertyUtils.getProperty(this.bc, propertyName);
	}

	/**
	 * Returns the value for session scavenge interval - the interval which is used by the
	 * server to check for expired sessions: sessionTimeout / 2, or at least 1 second.
	 * @param sessionTimeout the session timeout in seconds
	 * @return the scavenging interval in seconds, 0 if the session timeout is not positive
	 */
	private static long calculateScavengeInterval(int sessionTimeout) {
		if (sessionTimeout <= 0) {
			// session timeout is not set -> no scavenge interval
			return 0;
		}
		
		// Integer division: 3 gives 1, 1 gives 1, 2 gives 1 and 1800 gives 900.
		return sessionTimeout > 1 ? sessionTimeout / 2 : 1;
	}
}
