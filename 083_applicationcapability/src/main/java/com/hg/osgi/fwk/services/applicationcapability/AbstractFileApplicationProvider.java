package com.hg.osgi.fwk.services.applicationcapability;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that provides the data of the specified {@link Application}
 * instance from a JSON file.
 * 
 */
public abstract class AbstractFileApplicationProvider implements ApplicationProvider {
	/**
	 * Manifest property that specifies the path to the file located inside the
	 * bundle that contains the data of this provider application.
	 */
	private static final String APPLICATION_INFOS_PATH = "ApplicationInfos-Path";

	/**
	 * The SLF4J logger instance.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * All the data of the application provided by this component.
	 */
	protected Application application;

	/**
	 * A reference to the component context. To be initialised in the concrete
	 * implementation of this abstract class.
	 */
	protected ComponentContext ctx;

	/**
	 * Activates the concrete provider: it sets {@link #ctx} and loads its data.
	 *
	 * @param ctx the component context
	 */
	protected abstract void activate(ComponentContext ctx);

	/**
	 * Loads the application data of this provider from the JSON file located
	 * inside the bundle at the path given by the
	 * {@link #APPLICATION_INFOS_PATH} manifest property.
	 * 
	 * @return true if the data is loaded, false otherwise.
	 */
	protected boolean loadData() {
		// ctx must be set by the concrete implementation before this call.
		final Bundle bundle = ctx.getBundleContext().getBundle();

		// Returns null when the manifest lacks the ApplicationInfos-Path header.
		final String path = bundle.getHeaders().get(APPLICATION_INFOS_PATH);
		final URL resourceRoles = bundle.getResource(path);

		// Only an IOException is caught here; a missing resource or malformed JSON escapes this
		// method instead of returning false. The reader uses the platform default charset.
		try (final BufferedReader jsonReader = new BufferedReader(new InputStreamReader(resourceRoles.openStream()))) {
			final Gson gson = new Gson();
			// Overwrites any previously loaded application; an empty file yields null while still
			// returning true.
			application = gson.fromJson(jsonReader, Application.class);
			return true;
		} catch (IOException e) {
			logger.error("Error while parsing json application file.", e);
		}

		return false;
	}
}
