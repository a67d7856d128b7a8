/*
 * Shared base for the script handlers that declares their parameter metadata, caches script
 * engines keyed by lookup string, and evaluates a script given in the input map. Engine events
 * from the scripting service prefill or evict cache entries. Evaluation resolves the engine lazily
 * through getEngine, which falls back to the OSGiScriptEngineManager on a cache miss. Subclasses
 * must set scriptManager and bundle first, since initEngine uses both without checks.
 */
package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;

import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HandlerScript implements EventHandler, Handler {

	private static final String LANGUAGE_JAVA_SCRIPT = "JavaScript";

	protected static final Logger LOGGER = LoggerFactory.getLogger(HandlerScript.class);
	
	// The engine cache. Keeps the already initialized script engines.
	protected final Map<String, OSGiScriptEngine> engines = new ConcurrentHashMap<String, OSGiScriptEngine>();

	/**
	 * Set and cleared by the subclasses' reference methods, and dereferenced by initEngine on
	 * every cache miss.
	 */
	protected OSGiScriptEngineManager scriptManager;
	
	protected List<ParameterMetadata> inputs = new LinkedList<ParameterMetadata>();

	private List<ParameterMetadata> outputs;

	protected Bundle bundle;

	public HandlerScript() {
		
		ParameterMetadata language = ParameterMetadata.generic("language", String.class.getName())
				.name("Language").description("Defines which script engine will be used for execution.");
		inputs.add(language
				.id("source").name("Source").description("Defines script path or expression.").context("multiline").required(true));
		inputs.add(ParameterMetadata.generic("external", boolean.class.getName()).name("External")
				.description("Defines if source is script path or expression."));
		inputs.add(language);
		inputs.add(ParameterMetadata.any("arguments").name("Arguments")
				.description("Defines the script arguments.").context("multiline"));

		// Wrapping after filling makes the list returned by getInputs read-only to callers.
		inputs = Collections.unmodifiableList(inputs);

		outputs = Collections.singletonList(ParameterMetadata.any("result").name("Result")
				.description("Provides the executed script result."));
	}

	@Override
	public Set<String> getTags() {
		return Collections.emptySet();
	}
	@Override
	public List<ParameterMetadata> getInputs() {
		return inputs;
	}
	@Override
	public List<ParameterMetadata> getOutputs() {
		return outputs;
	}

	/**
	 * The engine is looked up or evicted under every identifier the event carries: its name, its
	 * language name, each extension and each MIME type. Later lookups by any of them therefore hit
	 * the cache. Absent properties arrive as null and are skipped by the overloads.
	 */
	@Override
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (topic.equals("com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_APPEARED")) {
			
			handleEngineAppeared((String)event.getProperty("property.engine.name"));
			handleEngineAppeared((String)event.getProperty("property.language.name"));
			handleEngineAppeared((List<String>)event.getProperty("property.extensions"));
			handleEngineAppeared((List<String>)event.getProperty("property.mime.types"));
			
		} else if (topic.equals("com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_DISAPPEARED")) {
			
			handleEngineDisappeared((String)event.getProperty("property.engine.name"));
			handleEngineDisappeared((String)event.getProperty("property.language.name"));
			handleEngineDisappeared((List<String>)event.getProperty("property.extensions"));
			handleEngineDisappeared((List<String>)event.getProperty("property.mime.types"));
		}
	}

	private void handleEngineAppeared(String engineName) {
		if (engineName == null)
			return;
		
		getEngine(engineName);
	}
	
	private void handleEngineAppeared(List<String> engineNames) {
		if (engineNames == null)
			return;
		
		for (String name : engineNames) {
			getEngine(name);
		}
	}
	
	private void handleEngineDisappeared(List<String> engineNames) {
		if (engineNames == null)
			return;
		
		for (String name : engineNames) {
			engines.remove(name);
		}
	}
	
	private void handleEngineDisappeared(String engineKey) {
		if (engineKey == null)
			return;
		
		engines.remove(engineKey);
	}
	
	/**
	 * A miss is not remembered, so an unknown key repeats all three manager lookups on every call.
	 */
	protected OSGiScriptEngine getEngine(String language) {
		OSGiScriptEngine engine = engines.get(language);
		if (engine == null) {
			engine = initEngine(language);
		}
		
		return engine;
	}
	
	/**
	 * Lookup order is MIME type, then engine name, then extension. The first non-null engine is
	 * cached under the exact string requested.
	 */
	private OSGiScriptEngine initEngine(String language) {
		// Try first get by mime type. For example: "text/javascript".
		OSGiScriptEngine engine = scriptManager.getEngineByMimeType(language, bundle);
		if (engine == null) {
			// Try get by engine name.
			engine = scriptManager.getEngineByName(language, bundle);
		}
		if (engine == null) {
			// Get by extension. For example: "js".
			engine = scriptManager.getEngineByExtension(language, bundle);
		}
		if (engine == null) {
			// The new exception only supplies a stack trace to the debug log; nothing is thrown,
			// and null is returned.
			LOGGER.debug("Failed getting the OSGiScriptEngine for {}", language, new RuntimeException());
		} else {
			engines.put(language, engine);
		}
		return engine;
	}
	
	/**
	 * Case-insensitive check that maps, for example, "javascript" to the canonical "JavaScript"
	 * cache key and rejects every other language with IllegalArgumentException.
	 */
	private static String getLanguage(String language) {
		if (language.equalsIgnoreCase(LANGUAGE_JAVA_SCRIPT)) {
			return LANGUAGE_JAVA_SCRIPT;
		}
		throw new IllegalArgumentException(String.format("Unsupported language '%s'", language));
	}
	
	protected Object evaluateScript(final Map<String, ?> inputValues) throws Exception {
		
		// A missing external flag means the source is inline code, while a non-Boolean value fails
		// with ClassCastException.
		boolean external = inputValues.get("external") == null ? false : (Boolean)inputValues.get("external");
		final String source = (String)inputValues.get("source");
		
		if (source == null) {
			throw new IllegalArgumentException("The script source should be provided");
		}
		
		final String language = (String)inputValues.get("language") == null ? LANGUAGE_JAVA_SCRIPT : (String)inputValues.get("language");

		// Checked exceptions thrown inside run come back wrapped in PrivilegedActionException and
		// are unwrapped below, so callers see the original exception; unchecked ones pass through
		// directly.
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

				@Override
				public Object run() throws Exception {
					OSGiScriptEngine engine = getEngine(getLanguage(language));
					if (engine != null) {
						
						Bindings bindings = engine.createBindings();
						
						// Expose the whole input map as the 'context' binding.
						bindings.put("context", inputValues);
						
						// Set each input as binding to the script.
						for (String binding : inputValues.keySet()) {
							// Inputs are bound after "context", so an input named context replaces
							// the whole-map binding.
							bindings.put(binding, inputValues.get(binding));
						}
						
						if (external) {
					
							// When external is set, source must be a URI string convertible to a
							// URL; a malformed value throws from the URI constructor or from
							// toURL.
							URL script = new URI(source).toURL();
							return engine.eval(script, bindings);
						} else {
							return engine.eval(source, bindings);
						}
					}
					
					// Reached only when no engine was found, so evaluation yields Boolean false
					// instead of failing.
					return false;
				}
			});
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
