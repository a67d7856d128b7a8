/*
 * Accepts WebSocket upgrade requests for one HTTP runtime and hands each one to an endpoint found
 * through the OSGi service registry. The service tracker picks up services that are a
 * ServerEndpointConfig or carry the endpoint whiteboard property, turns each into an
 * EndpoingConfigEntry and stores it in webSocketsMap under its canonical URI template.
 * createWebSocket matches a request path against those templates, runs the ServletContextHelper
 * security check, the origin check and the negotiation, then wraps a new endpoint instance.
 * processRequest puts the HTTP response in a thread-local for the length of the call so that
 * handleSecurity can use it. start must run before requests arrive, and stop reverses it.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import com.zalnoren.mbs.impl.websockets.javax.wrappers.ActiveEndpointsSet;
import com.zalnoren.mbs.impl.websockets.javax.wrappers.EndpointWrapper;
import com.zalnoren.mbs.impl.websockets.javax.wrappers.ExtensionWrapper;
import com.zalnoren.mbs.impl.websockets.javax.wrappers.HandshakeResponseWrapper;
import com.zalnoren.mbs.impl.websockets.javax.wrappers.HanshakeRequestWrapper;
import com.zalnoren.mbs.impl.websockets.javax.wrappers.methods.EndpointMethods;
import com.zalnoren.mbs.services.websocket.registry.EndpointRegistrationInfo;
import com.zalnoren.mbs.services.websocket.registry.EndpointRegistry;
import com.zalnoren.mbs.services.websocket.registry.SessionInfo;
import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServlet;
import com.zalnoren.mbs.websockets.javax.DefaultConfigurator;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.service.http.whiteboard.HttpWhiteboardConstants;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketDispatcherServletImpl extends WebSocketServlet implements
		WebSocketCreator, WebsocketDispatcherServlet,
		ServiceTrackerCustomizer<Object, UriTemplateLevelOne>, HttpSessionListener, EndpointRegistry {

	private final Logger LOGGER = LoggerFactory.getLogger(WebSocketDispatcherServletImpl.class);

	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes; used when the runtime property is missing or does
	 * not parse as a long.
	 */
	private final static long DEFAULT_INNACTIVITY_TIMEOUT = 5 * 60 * 1000;

	/**
	 * Shared by every annotated endpoint class whose ServerEndpoint annotation names no
	 * configurator of its own.
	 */
	private final static ServerEndpointConfig.Configurator DEFAULT_CONFIGURATOR = new DefaultConfigurator();

	/**
	 * LDAP filter used to find the ServletContextHelper when an endpoint service sets no context
	 * select property.
	 */
	private final static String DEFAULT_CONTEXT_FILTER = "(osgi.http.whiteboard.context.name=default)";

	/**
	 * getSessionProperties renames request attributes that start with JETTY_PREFIX so that they
	 * start with this prefix instead.
	 */
	private final static String JAVAX_PREFIX = "javax";

	private final static String JETTY_PREFIX = "org.eclipse.jetty";

	private final static char SLASH = '/';

	private static final long serialVersionUID = 1L;

	private final ServiceTracker<Object, UriTemplateLevelOne> websocketsTracker;

	private final BundleContext bc;

	/**
	 * Registration record for one URI template; activeEndpoints is handed to every EndpointWrapper
	 * built for it and is read by getOpenSessions and removedService.
	 */
	static class EndpoingConfigEntry {
		final ServerEndpointConfig config;
		final EndpointMethods methods;
		/**
		 * Filter for the ServletContextHelper lookup, which is done again on every upgrade request
		 * rather than cached.
		 */
		final String contextHelperFilter;
		// XXX: reconsider using cocurrent
		final ActiveEndpointsSet activeEndpoints = new ActiveEndpointsSet();

		public EndpoingConfigEntry(ServerEndpointConfig config,
				EndpointMethods methods, String contextHelperFilter) {
			super();
			this.config = config;
			this.methods = methods;
			this.contextHelperFilter = contextHelperFilter;
		}
	}

	/**
	 * Guarded by synchronizing on the map itself; TreeMap keeps the keys sorted, and
	 * createWebSocket takes the first template in that order that matches, so sort order decides
	 * which template wins when several match a path.
	 */
	private final Map<UriTemplateLevelOne, EndpoingConfigEntry> webSocketsMap = new TreeMap<UriTemplateLevelOne, EndpoingConfigEntry>();
	
	/**
	 * Keyed by HTTP session id; each value is a weak set of endpoint wrappers that must hear when
	 * that session is destroyed.
	 */
	private final Map<String/*sessionId*/, Set<HttpSessionListener>> sessionListenersMap = new HashMap<String, Set<HttpSessionListener>>();

	private WebSocketServletFactory wsFactory;

	/**
	 * Matched against an endpoint's osgi.http.whiteboard.target filter in addingService to decide
	 * whether the endpoint belongs to this runtime.
	 */
	private final Dictionary<String, Object> httpServiceProperties;

	private ServiceRegistration<EndpointRegistry> endpointRegistryRegistration;
	
	/**
	 * Read from the runtime properties in the constructor and applied to the factory policy in
	 * configure.
	 */
	private long inactivityTimeout = DEFAULT_INNACTIVITY_TIMEOUT;

	/**
	 * Builds the tracker but does not open it; the filter accepts a service that is registered as
	 * ServerEndpointConfig or that has the endpoint property with any value.
	 */
	public WebSocketDispatcherServletImpl(BundleContext bc,
			Dictionary<String, Object> httpRuntimeServiceProperties) throws InvalidSyntaxException {
		super();
		this.bc = bc;
		this.httpServiceProperties =  httpRuntimeServiceProperties;
		inactivityTimeout = getInactivityTimeout(httpRuntimeServiceProperties);
		Filter filter = bc.createFilter("(|(objectClass=" + ServerEndpointConfig.class.getName() + ")(" + "mbs.websocket.whiteboard.endpoint" + "=*))");
		LOGGER.info("Tracking WebSocket endpoints with filter '{}'", filter);
		websocketsTracker = new ServiceTracker<Object, UriTemplateLevelOne>(bc,
				filter, this);
	}

	/**
	 * Opening the tracker calls addingService for endpoints that are already registered, so the
	 * map is filled before the registry service is published.
	 */
	public void start() {
		websocketsTracker.open();
		endpointRegistryRegistration = bc.registerService(EndpointRegistry.class, this, null);
	}

	/**
	 * Undoes start in reverse order; closing the tracker calls removedService for each tracked
	 * endpoint, which closes its open sessions.
	 */
	public void stop() {
		if (endpointRegistryRegistration != null) {
			endpointRegistryRegistration.unregister();
			endpointRegistryRegistration = null;
		}
		websocketsTracker.close();
	}

	@Override
	public Collection<EndpointRegistrationInfo> getRegisteredEndpoints() {
		Set<EndpointRegistrationInfo> result = new HashSet<EndpointRegistrationInfo>();
		synchronized (webSocketsMap) {
			for (EndpoingConfigEntry entry : webSocketsMap.values()) {
				EndpointRegistrationInfo info = new EndpointRegistrationInfoImpl(entry.config);
				result.add(info);
			}
		}
		return result;
	}

	@Override
	public Collection<SessionInfo> getOpenSessions(String pathTemplate) {
		UriTemplateLevelOne uriTemplate = new UriTemplateLevelOne(pathTemplate);
		EndpoingConfigEntry entry = null;
		synchronized (webSocketsMap) {
			entry = webSocketsMap.get(uriTemplate);
		}
		if (entry == null) {
			return Collections.emptySet();
		}
		Collection<SessionInfo> result = new ArrayList<SessionInfo>();
		for (EndpointWrapper endpoint : entry.activeEndpoints.getEndpoints()) {
			Session session = endpoint.getSession();
			SessionInfo info = new SessionInfoImpl(session);
			result.add(info);
		}
		return result;
	}

	// ###########################################################################
	// ########################## WebSocketCreator #############################
	// ###########################################################################

	@Override
	public void configure(WebSocketServletFactory wsFactory) {
		// Keeps the factory for processRequest, applies the inactivity timeout as the idle timeout
		// and makes this object the creator, so upgrades accepted by the factory come back to
		// createWebSocket.
		this.wsFactory = wsFactory;
		wsFactory.getPolicy().setIdleTimeout(inactivityTimeout);
		LOGGER.info("Inactivity timeout set to {}.", inactivityTimeout);
		// TODO make a configurable factory configuration.?
		wsFactory.setCreator(this);
	}

	@Override
	public Object createWebSocket(ServletUpgradeRequest request,
			ServletUpgradeResponse response) {
		// Returning null rejects the upgrade; every failure, including any Throwable, ends in null
		// so that the servlet container never sees an exception from here.
		try {
			LOGGER.info("Upgrade request for URI '{}' with headers: {}", request.getRequestURI(), request.getHeaders());
			// E.g. "chat/room/" becomes "/chat/room", the same form used for registered templates.
			String path = canonizePath(request.getRequestPath());
			EndpoingConfigEntry endpointData = null;
			UriTemplateLevelOne uriTemplate = null;
			// The lock is held only while searching; the entry found is used after it is released.
			synchronized (webSocketsMap) {
				for (Map.Entry<UriTemplateLevelOne, EndpoingConfigEntry> entry : webSocketsMap
						.entrySet()) {
					if (entry.getKey().matches(path)) {
						uriTemplate = entry.getKey();
						endpointData = entry.getValue();
						break;
					}
				}
			}

			if (endpointData == null) {
				LOGGER.warn(
						"There is no WebSocket endpoint registered for path '{}'!",
						path);
				return null;
			}

			// The helper is fetched for this request and released in the finally block whatever
			// the outcome of handleSecurity.
			ServiceReference<ServletContextHelper> contextHelperReference = getServletContextHelperReference(endpointData.contextHelperFilter);
			ServletContextHelper contextHelper = contextHelperReference != null ? bc.getService(contextHelperReference) : null;
			if (contextHelper == null) {
				LOGGER.error("Could not find ServletContextHelper for filter {} - upgrade request rejected!", endpointData.contextHelperFilter);
				return null;
			}

			try {
				// The response comes from the thread-local that processRequest sets, so it is null
				// when this method is reached on a thread where processRequest is not running.
				if (!contextHelper.handleSecurity(
						request.getHttpServletRequest(), currentHttpServletResponse.get())) {
					LOGGER.info(
							"Upgrade requiest for path {} rejected from security handler!",
							path);
					return null;
				}
			} catch (IOException e) {
				LOGGER.error("Error during handleSecurity!", e);
				return null;
			}
			finally {
				bc.ungetService(contextHelperReference);
			}

			ServerEndpointConfig endpointConfig = endpointData.config;
			ServerEndpointConfig.Configurator configurator = endpointConfig
					.getConfigurator();

			// Unlike the other rejections, a failed origin check also answers the client with 403
			// before returning null.
			if (!configurator.checkOrigin(request.getOrigin())) {
				try {
					LOGGER.warn("Origin check failed for path {}!", path);
					response.sendForbidden("Origin mismatch!");
					return null;
				} catch (IOException ex) {
					LOGGER.error("Error while sending FORBIDDEN!", ex);
					return null;
				}
			}

			List<String> requestedSubProtocols = request.getSubProtocols();
			// A subprotocol is negotiated and accepted only when the client asked for at least
			// one; otherwise the response names none.
			if ((requestedSubProtocols != null)&&(!requestedSubProtocols.isEmpty())) {
				List<String> endpointSubprotocols = endpointConfig.getSubprotocols();
				String selectedSubProtocol = configurator.getNegotiatedSubprotocol(
						endpointSubprotocols, request.getSubProtocols());
				response.setAcceptedSubProtocol(selectedSubProtocol);
				LOGGER.debug("[{}] Requested subprotocols: {}, endpoint subprotocols: {}, selected subprotocol: {}", path, requestedSubProtocols, endpointSubprotocols, selectedSubProtocol);
			}
			else {
				LOGGER.debug("[{}] No subprotocols requested.", path);
			}
			// TODO: extensions are not supported yet.
			List<Extension> negotiatedExtenstions = configurator
					.getNegotiatedExtensions(Collections
							.<Extension> emptyList(), ExtensionWrapper
							.toExtensions(request.getExtensions()));
			response.setExtensions(ExtensionWrapper
					.toConfigs(negotiatedExtenstions));
			// Runs after the subprotocol and extensions are set, so the configurator sees them on
			// the wrapped response.
			configurator.modifyHandshake(endpointConfig,
					new HanshakeRequestWrapper(request),
					new HandshakeResponseWrapper(response));

			Class<?> endpointClass = endpointConfig.getEndpointClass();
			Object endpoint = null;
			try {
				// The configurator chooses how the instance is made; an InstantiationException
				// rejects this upgrade only.
				endpoint = configurator.getEndpointInstance(endpointClass);
			} catch (InstantiationException e) {
				LOGGER.error(
						"Failed to instatiate WebSocket endpoint of class {}",
						endpointClass, e);
				return null;
			}

			LOGGER.info("Endpoint instance {} used for path {}", endpoint, path);

			// E.g. a request attribute "org.eclipse.jetty.x" reaches the endpoint as "javax.x".
			Map<String, Object> sessionProperties = getSessionProperties(request.getHttpServletRequest());
			// Path parameters come from the template that matched, applied to the canonical path;
			// the wrapper is given the active set of this entry.
			EndpointWrapper wrapper = new EndpointWrapper(
					endpointData.activeEndpoints, uriTemplate.getPathParams(path),
					endpointData.methods, endpointConfig, endpoint, sessionProperties);
			HttpSession session = request.getSession();
			// The HTTP session already exists at this point, so the wrapper is told of it directly
			// and also registered to hear when it is destroyed.
			if (session != null) {
				addSessionListener(session.getId(), wrapper);
				wrapper.sessionCreated(new HttpSessionEvent(session));
			}
			return wrapper;
		} catch (Throwable ex) {
			LOGGER.error("Error while handling upgrade request!", ex);
			return null;
		}
	}

	// ###########################################################################
	// ###################### WebsocketDispatcherServlet
	// ############################
	// ###########################################################################

	private ThreadLocal<HttpServletResponse> currentHttpServletResponse = new ThreadLocal<HttpServletResponse>();
	
	/**
	 * Returns false without touching the response when the request is not a WebSocket upgrade; an
	 * IOException from inside the privileged block is thrown again as is, any other cause is
	 * wrapped in a new IOException. The thread-local is cleared in finally so a pooled thread
	 * keeps no stale response.
	 */
	@Override
	public boolean processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		currentHttpServletResponse.set(response);
		try {
			return AccessController
					.doPrivileged(new PrivilegedExceptionAction<Boolean>() {

						@Override
						public Boolean run() throws IOException {
							if (wsFactory.isUpgradeRequest(request, response)) {
								return wsFactory.acceptWebSocket(request,
										response);
							}
							return false;
						}
					}).booleanValue();
		} catch (PrivilegedActionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		}
		finally {
			currentHttpServletResponse.remove();
		}
	}
	
	/**
	 * Wrappers learn of their HTTP session in createWebSocket, so creation needs no work here.
	 */
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		// do nothing.
	}
	
	/**
	 * The id's set is removed under the lock and the listeners are called after it is released; a
	 * failing listener is logged and the rest are still notified.
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		String sessionID = se.getSession().getId();
		Set<HttpSessionListener> listeners = null;
		synchronized (sessionListenersMap) {
			listeners = sessionListenersMap.remove(sessionID);
		}
		if (listeners != null) {
			for (HttpSessionListener listener : listeners) {
				try {
					listener.sessionDestroyed(se);
				}
				catch (Throwable ex) {
					LOGGER.error("Error while notifying session listener!", ex);
				}
			}
		}		
	}

	// ###########################################################################
	// ######################## ServiceTrackerCustomizer
	// #############################
	// ###########################################################################

	@Override
	public UriTemplateLevelOne addingService(
			ServiceReference<Object> reference) {
		// The returned template becomes the tracker's object for this service and is passed back
		// to removedService; null tells the tracker not to track it. A target filter that does not
		// match this runtime skips the service, while a filter with bad syntax is only logged and
		// registration goes on.
		String targetFilterExpression = (String) reference.getProperty("osgi.http.whiteboard.target");
		if (targetFilterExpression != null) {
			try {
				Filter targetFilter = bc.createFilter(targetFilterExpression);
				if (targetFilter.match(httpServiceProperties)) {
					LOGGER.debug("HTTP runtime {} did match endpoint target filter {}", httpServiceProperties, targetFilter);
				}
				else {
					LOGGER.debug("HTTP runtime {} did NOT match endpoint target filter {}", httpServiceProperties, targetFilter);
					return null;
				}
			}
			catch (InvalidSyntaxException e) {
				LOGGER.error("Invalid endpoint target filter: {}", targetFilterExpression, e);
			}
		}
		// The service object is kept while the endpoint is registered; each rejection path below
		// releases it with ungetService.
		Object service = bc.getService(reference);
		try {
			ServerEndpointConfig endpointConfig = getEndpointConfig(service);
			if (endpointConfig == null) {
				bc.ungetService(reference);
				return null;
			}
			// Canonical form, so "chat/{room}/" and "/chat/{room}" give the same key.
			UriTemplateLevelOne uriTemplate = new UriTemplateLevelOne(
					canonizePath(endpointConfig.getPath()));
			synchronized (webSocketsMap) {
				// TODO add some other matching as well.?
				if (webSocketsMap.containsKey(uriTemplate)) {
					LOGGER.warn(
							"WebSocket endpoint already registered for path {} - ignoring new registration with service ID {}!",
							uriTemplate.getDeclaration(), reference
									.getProperty(Constants.SERVICE_ID));
					bc.ungetService(reference);
					return null;
				}
			}

			// Method lookup on the endpoint class happens once here, not on each upgrade.
			EndpointMethods methods = new EndpointMethods(endpointConfig.getEndpointClass());
			String contextFilter = (String) reference.getProperty(HttpWhiteboardConstants.HTTP_WHITEBOARD_CONTEXT_SELECT);
			synchronized (webSocketsMap) {
				webSocketsMap
						.put(uriTemplate,
								new EndpoingConfigEntry(endpointConfig,
										methods,
										(contextFilter != null) ? contextFilter
												: DEFAULT_CONTEXT_FILTER));
			}

			LOGGER.info("WebSocket endpoint {} registered for path {}",
					service, uriTemplate.getDeclaration());

			return uriTemplate;
		} catch (Throwable ex) {
			LOGGER.error("Error while registering WebSocket!", ex);
			bc.ungetService(reference);
			return null;
		}
	}

	@Override
	public void modifiedService(ServiceReference<Object> reference,
			UriTemplateLevelOne uriTemplate) {
		// nothing to do.
	}

	/**
	 * The entry is removed first so no new upgrade can match it, then each open endpoint has its
	 * session listener removed and is closed; a failure on one endpoint is logged and the loop
	 * goes on.
	 */
	@Override
	public void removedService(ServiceReference<Object> reference,
			UriTemplateLevelOne uriTemplate) {
		try {

			EndpoingConfigEntry entry = null;
			synchronized (webSocketsMap) {
				entry = webSocketsMap.remove(uriTemplate);
			}

			if (entry == null) {
				LOGGER.warn("Endpoint not found for path {}!",
						uriTemplate.getDeclaration());
				return;
			}

			EndpointWrapper[] activeEndpoints = entry.activeEndpoints
					.getEndpoints();
			for (EndpointWrapper endpoint : activeEndpoints) {
				try {
					String sessionID = endpoint.getHttpSessionID();
					if (sessionID != null) {
						removeSessionListener(sessionID, endpoint);
					}
					endpoint.close();
				} catch (Throwable ex) {
					LOGGER.error("Error while trying to close endpoint {}!",
							entry.config, ex);
				}
			}

			LOGGER.info("WebSocket {} un-registered for path {}", entry.config,
					uriTemplate.getDeclaration());
		} catch (Throwable ex) {
			LOGGER.error("Error while un-registering WebSocket!", ex);
		}
	}
	
	/**
	 * The property must be a String of milliseconds, e.g. "60000" gives 60000; a non-numeric value
	 * such as "abc" is logged and gives 300000, and a non-String value makes the cast throw
	 * ClassCastException out of the constructor.
	 */
	private long getInactivityTimeout(Dictionary<String, Object> httpRuntimeServiceProperties) {
		String timeoutStr = (String)httpRuntimeServiceProperties.get("mbs.websocket.timeout.inactivity");
		long result = DEFAULT_INNACTIVITY_TIMEOUT;
		if (timeoutStr != null) {
			try {
				 result = Long.parseLong(timeoutStr);
			}
			catch (NumberFormatException e) {
				LOGGER.error("Invalid value {} for HttpServiceRuntime registration property {}!", timeoutStr, "mbs.websocket.timeout.inactivity", e);
			}
		}
		else {
			LOGGER.warn("{} property not found in HttpServiceRuntime registration properties! Defaulting to {} ms.", "mbs.websocket.timeout.inactivity", DEFAULT_INNACTIVITY_TIMEOUT);
		}
		return result;
	}
	
	/**
	 * The set is created on the first listener for an id; being backed by a WeakHashMap, it drops
	 * a wrapper once nothing else holds it.
	 */
	private void addSessionListener(String sessionID, HttpSessionListener listener) {
		synchronized (sessionListenersMap) {
			Set<HttpSessionListener> listeners = sessionListenersMap.get(sessionID);
			if (listeners == null) {
				listeners = Collections.newSetFromMap(new WeakHashMap<HttpSessionListener, Boolean>());
				sessionListenersMap.put(sessionID, listeners);
			}
			listeners.add(listener);			
		}
	}
	
	/**
	 * An id whose set becomes empty is removed so that the map does not keep ids with no
	 * listeners.
	 */
	private void removeSessionListener(String sessionID, HttpSessionListener listener) {
		synchronized (sessionListenersMap) {
			Set<HttpSessionListener> listeners = sessionListenersMap.get(sessionID);
			if (listeners != null) {
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					sessionListenersMap.remove(sessionID);
				}
			}
		}
	}

	// ###########################################################################
	// ################################## UTILS
	// ########################################
	// ###########################################################################

	private ServerEndpointConfig getEndpointConfig(Object service) {
		// A ServerEndpointConfig service is used as is; a Class service must carry ServerEndpoint
		// and is built into a config from its path value, subprotocols and configurator. Any other
		// service or a missing annotation gives null, which keeps it out of the map.
		if (service instanceof ServerEndpointConfig) {
			return (ServerEndpointConfig) service;
		} else if (!(service instanceof Class)) {
			LOGGER.error(
					"Service {} with WebSocket activation property '{}' is not instaceof Class!",
					service, "mbs.websocket.whiteboard.endpoint");
			return null;
		}

		Class<?> endpointClass = (Class<?>) service;

		ServerEndpoint serverEndpointAnnotation = endpointClass
				.getAnnotation(ServerEndpoint.class);

		if (serverEndpointAnnotation == null) {
			LOGGER.error("Class {} has no ServerEndpoint annotation!",
					endpointClass);
			return null;
		}

		// The annotation's default configurator value is the base Configurator class itself, and
		// in that case the shared DefaultConfigurator is kept.
		ServerEndpointConfig.Configurator configurator = DEFAULT_CONFIGURATOR;
		Class<? extends ServerEndpointConfig.Configurator> configuratorClass = serverEndpointAnnotation
				.configurator();
		// A configurator class named explicitly in the annotation is instantiated through its
		// public no-arg constructor. If that fails, the endpoint is not registered at all.
		if (configuratorClass != null && configuratorClass != ServerEndpointConfig.Configurator.class) {
			try {
				Constructor<? extends ServerEndpointConfig.Configurator> constructor = configuratorClass
						.getConstructor();
				configurator = constructor.newInstance();
			} catch (Exception e) {
				LOGGER.error(
						"Failed to instantiate configurator of class {} for endpoint class {}!",
						configuratorClass, endpointClass);
				return null;
			}
		}

		// The annotation path is used unchanged here; addingService canonizes it before making the
		// template.
		return ServerEndpointConfig.Builder
				.create(endpointClass, serverEndpointAnnotation.value())
				.subprotocols(
						Arrays.asList(serverEndpointAnnotation.subprotocols()))
				.configurator(configurator).build();
	}

	/**
	 * Returns the first reference in the order the framework gives, or null when the filter is
	 * invalid or nothing matches.
	 */
	private ServiceReference<ServletContextHelper> getServletContextHelperReference(
			String filter) {
		Collection<ServiceReference<ServletContextHelper>> contextHelperReferences = null;
		try {
			contextHelperReferences = bc.getServiceReferences(
					ServletContextHelper.class, filter);
		} catch (InvalidSyntaxException e) {
			LOGGER.error("Invalid ServletContextHelper target filter: {}!",
					filter, e);
			return null;
		}
		if ((contextHelperReferences != null)
				&& (contextHelperReferences.size() != 0)) {
			if (contextHelperReferences.size() > 1) {
				LOGGER.debug(
						"More than one ServletContextHelpers found for filter {} - the first picked will be used.",
						filter);
			}
			return contextHelperReferences.iterator().next();
		}
		return null;
	}

	private Map<String, Object> getSessionProperties(HttpServletRequest request) {
		Map<String, Object> properties = new HashMap<String, Object>();
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Object value = request.getAttribute(name);
			if (name.startsWith(JETTY_PREFIX)) {
				name = JAVAX_PREFIX
						+ name.substring(JETTY_PREFIX.length());
			}
			properties.put(name, value);
		}
		return properties;
	}

	/**
	 * E.g. "a/b/" becomes "/a/b" and "/" becomes ""; only one trailing slash is removed, and an
	 * empty string throws StringIndexOutOfBoundsException on charAt(0), which createWebSocket
	 * catches as a rejected upgrade.
	 */
	private static String canonizePath(String path) {
		StringBuilder result = new StringBuilder(path);
		if (result.charAt(0) != SLASH) {
			result.insert(0, SLASH);
		}
		int last = result.length() - 1;
		if (result.charAt(last) == SLASH) {
			result.deleteCharAt(last);
		}
		return result.toString();
	}
}
