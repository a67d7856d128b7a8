/*
 * Keeps the four registration switches of HttpExtenderConfiguration and refreshes them whenever
 * updated is called with a property dictionary. Each switch is looked up by key and converted with
 * Configurable.BOOLEAN, which is passed that switch's static default of true. A null dictionary
 * resets every switch to its default, and the getters return whatever was last stored.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class HttpExtenderConfigurationImpl implements ManagedService, HttpExtenderConfiguration {

	private boolean registerRequestFilter;
	/**
	 * These static defaults match the deflt values declared in the interface's annotations.
	 */
	private static boolean registerRequestFilterDefault = true;
	private boolean registerHttpErrorHandler;
	private static boolean registerHttpErrorHandlerDefault = true;
	private boolean registerDefaultHttpContext;
	private static boolean registerDefaultHttpContextDefault = true;
	private boolean registerLoginServlet;
	private static boolean registerLoginServletDefault = true;

	/**
	 * Under ManagedService, the configuration admin passes the new properties here, or null when
	 * no configuration exists for the service.
	 */
	public void updated( Dictionary properties ) throws ConfigurationException {

		if ( properties != null ) {
			// All four values are computed before any field is assigned, so an exception from a
			// conversion leaves the previous settings intact rather than half updated.
			Object rawRegisterRequestFilter = Configurable.get( "registerRequestFilter", properties, true );
			boolean registerRequestFilterValue = Configurable.BOOLEAN.convert( rawRegisterRequestFilter,
			                                                                                 new Boolean( registerRequestFilterDefault ) ).booleanValue();

			Object rawRegisterHttpErrorHandler = Configurable.get( "registerHttpErrorHandler", properties, true );
			boolean registerHttpErrorHandlerValue = Configurable.BOOLEAN.convert( rawRegisterHttpErrorHandler,
			                                                                                    new Boolean( registerHttpErrorHandlerDefault ) ).booleanValue();

			Object rawRegisterDefaultHttpContext = Configurable.get( "registerDefaultHttpContext", properties, true );
			boolean registerDefaultHttpContextValue = Configurable.BOOLEAN.convert( rawRegisterDefaultHttpContext,
			                                                                                      new Boolean( registerDefaultHttpContextDefault ) ).booleanValue();

			Object rawRegisterLoginServlet = Configurable.get( "registerLoginServlet", properties, true );
			boolean registerLoginServletValue = Configurable.BOOLEAN.convert( rawRegisterLoginServlet,
			                                                                                new Boolean( registerLoginServletDefault ) ).booleanValue();

			registerRequestFilter = registerRequestFilterValue;
			registerHttpErrorHandler = registerHttpErrorHandlerValue;
			registerDefaultHttpContext = registerDefaultHttpContextValue;
			registerLoginServlet = registerLoginServletValue;

		} else {
			// reset to defaults
			registerRequestFilter = registerRequestFilterDefault;

			registerHttpErrorHandler = registerHttpErrorHandlerDefault;

			registerDefaultHttpContext = registerDefaultHttpContextDefault;

			registerLoginServlet = registerLoginServletDefault;
		}
	}

	/**
	 * The getters return the values from the latest updated call; before the first call they are
	 * false, the Java default for boolean fields.
	 */
	public boolean registerRequestFilter() {
		return registerRequestFilter;
	}

	public boolean registerHttpErrorHandler() {
		return registerHttpErrorHandler;
	}

	public boolean registerDefaultHttpContext() {
		return registerDefaultHttpContext;
	}

	public boolean registerLoginServlet() {
		return registerLoginServlet;
	}
}
