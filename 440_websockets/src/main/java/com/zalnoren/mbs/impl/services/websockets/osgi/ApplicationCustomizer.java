/*
 * Validates each WebSocketApplication service the OSGi ServiceTracker reports and, if it is
 * accepted, registers it with the WebSocketFactory under its websocket.uri registration property,
 * undoing that when the service goes away. addingService gets the service object, checks the URI
 * and scope properties against the application's own alias and scope, then adds the application
 * and, if it opts out of system pings, marks its URI. Returning null rejects a service, so the
 * tracker does not track it and removedService is never called for it.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When WebSocketApplication is activated/deactivated it
 * configures/deconfigures its alias in the {@link WebSocketFactory}
 */
final class ApplicationCustomizer implements ServiceTrackerCustomizer<WebSocketApplication, WebSocketApplication> {
	
	/**
	 * Receives accepted applications keyed by their URI.
	 */
	private final WebSocketFactory webSocketFactory;
	
	private final BundleContext bundleContext;

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationCustomizer.class);

	/**
	 * Suffix appended to each rejection message in addingService.
	 */
	private static final String IGNORED = " . This WebSocketApplication will be ignored by the gateway runtime WebSockets implementation";
	
	ApplicationCustomizer(WebSocketFactory webSocketFactory,BundleContext bundleContext){
		this.webSocketFactory = webSocketFactory;
		this.bundleContext = bundleContext;
	}
	
	@Override
	public WebSocketApplication addingService(ServiceReference<WebSocketApplication> reference) {
		WebSocketApplication webSocketApplication = bundleContext.getService(reference);
		if (webSocketApplication==null) {
			LOGGER.error("Called WebSocketApplication addingService(ServiceReference<WebSocketApplication> serviceReference) and the WebSocketApplication service object is null");
			return null;
		}
		
		String clientName = webSocketApplication.getName();
		LOGGER.debug("Trying to add an WebSocketApplication service with name: {}", clientName);

		// The URI property must be present, must not end with a slash after trimming, and must
		// equal getAlias() exactly; for example "/chat/" is rejected, while "/chat" with alias
		// "/chat" passes.
		String regPropUri = (String) reference.getProperty("websocket.uri");
		if (regPropUri == null) {
			LOGGER.error("ERROR! The WebSocketApplication: {}, does not have a required registration property: {}{}", clientName, "websocket.uri", IGNORED);
			return null;
		}
		
		if (regPropUri.trim().endsWith("/")) {
			LOGGER.error("ERROR! For the WebSocketApplication: '{}', registration property:'{}' its value: {}must not end with /{}", clientName, "websocket.uri", regPropUri, IGNORED);
			return null;
		}
		
		if (!regPropUri.equals(webSocketApplication.getAlias())) {
			LOGGER.error("ERROR! The WebSocketApplication: {}, the registration property:{} value: {} and webSocketApplication.getAlias() must be equal{}", clientName, "websocket.uri", regPropUri, IGNORED);
			return null;
		}
		
		String regPropScope = (String) reference.getProperty("websocket.scope");
		String webSocketApplicationScope = webSocketApplication.getScope();
		// Scope rules: both null passes; a null property with a non-null getScope() fails; a set
		// property must match getScope() ignoring case, so "Session" against "session" passes.
		if(regPropScope==null && webSocketApplicationScope!=null){
			LOGGER.error("ERROR! The WebSocketApplication: {}, the registration property:{} is missing and webSocketApplication.getScope(): {} is not null. The both must be equal{}", clientName, "websocket.scope", webSocketApplicationScope, IGNORED);
			return null;
		}
		
		if(regPropScope!=null && !regPropScope.equalsIgnoreCase(webSocketApplicationScope)){
			LOGGER.error("ERROR! The WebSocketApplication: {}, the registration property:{} value:{} and webSocketApplication.getScope() must be equal{}", clientName, "websocket.scope", regPropScope, IGNORED);
			return null;
		}
		
		// The untrimmed property value is the key, and removedService reads the same property to
		// find this entry again.
		webSocketFactory.addWebSocketApplication(regPropUri, webSocketApplication);
		/*checking if the WebSocketApplication uses system/ping messages*/
		if (webSocketApplication.notUsingSystemPing()){
			webSocketFactory.addNotUsingSystemPing(regPropUri);
		}

		return webSocketApplication;
	}

	@Override
	public void modifiedService(ServiceReference<WebSocketApplication> reference, WebSocketApplication service) {
		//nothing to be implemented
	}
	
	@Override
	public void removedService(ServiceReference<WebSocketApplication> reference, WebSocketApplication webSocketApplication) {
		// Only services accepted by addingService reach here, so webSocketApplication is not null.
		String clientName = webSocketApplication.getName();
		LOGGER.debug("Trying to remove an WebSocketApplication service with name: {}", clientName);
		
		String regPropUri = (String) reference.getProperty("websocket.uri");
		// Only a non-blank URI is used as the key for removal.
		if (regPropUri == null || regPropUri.trim().length()==0) {
			LOGGER.error("ERROR! The WebSocketApplication: {}, does not have a required registration property: {}", webSocketApplication.getName(), "websocket.uri");
			return;
		}
		
		webSocketFactory.removeWebSocketApplication(regPropUri);
	}
}
