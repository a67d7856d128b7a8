package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ScriptData;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
* Handles OSGiScriptEngines per script data and tracks the OSGiScriptEngineManager.
*
*/
public class ScriptEngineHandler implements EventHandler, ServiceTrackerCustomizer<OSGiScriptEngineManager, OSGiScriptEngineManager> {
    
    /**
     * With LOAD_FACTOR 1 the engine map holds 5 entries before its first resize.
     */
    private static final int SCRIPT_ENGINES_SIZE = 5;
    /**
     * Sized for the single event topic property put in registerListener.
     */
    private static final int SERVICE_PROPERTIES_SIZE = 1;
    private static final float LOAD_FACTOR = 1;
    /**
     * These must match the topics checked in handleEventSecure; any other topic received is
     * treated as a disappearance.
     */
    private static final String[] TOPICS = new String[] {"com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_APPEARED",
            "com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_DISAPPEARED"};

    //indicates whether the tracked manager is available
	private boolean isManagerNotAvailable;

	//stores the engines per script data
	private HashMap<ScriptData, OSGiScriptEngine> scriptEngines;
    
    //the actual service engine manager
    private OSGiScriptEngineManager serviceEngineManager;

    //registration of the ScriptEngineHandler as EventHandler
    private ServiceRegistration<EventHandler> serviceRegistration;    
    private BundleContext bc;
    
    private SecurityImpl security;
    
    private ServiceTracker<OSGiScriptEngineManager, OSGiScriptEngineManager> serviceTracker;

    private XMLMappingProvider xmlMappingProvider;
    
    /**
     * The tracker is only built here; no manager is seen until openTracker is called.
     */
    public ScriptEngineHandler(BundleContext context, SecurityImpl security, XMLMappingProvider xmlMappingProvider) {
        
        this.bc = context;
        this.security = security;
        this.xmlMappingProvider = xmlMappingProvider;
        // the manager is not available until it is tracked
        isManagerNotAvailable = true;
        scriptEngines = new HashMap<ScriptData, OSGiScriptEngine>(SCRIPT_ENGINES_SIZE, LOAD_FACTOR);
        // track OSGiScriptEngineManager we're going to use
        serviceTracker = new ServiceTracker<OSGiScriptEngineManager, OSGiScriptEngineManager>(bc, OSGiScriptEngineManager.class, this);
    }

    /**
     * Returning null tells the tracker not to track this reference, so removedService will not be
     * called for it.
     */
    public OSGiScriptEngineManager addingService(ServiceReference<OSGiScriptEngineManager> reference) {
        try {
            serviceEngineManager = bc.getService(reference);
        } catch (IllegalStateException ex) {
            // Bundle context has been invalidated -> don't return anything
            return null;
        }
        
        if (serviceEngineManager == null) {
            return null;
        }

        // register listener when there is an engine manager
        registerListener();

        // Marked available only after the listener is registered, so engine events are not missed
        // once engines can be cached.
        synchronized (scriptEngines) {
            isManagerNotAvailable = false;
		}
        return serviceEngineManager;
    }
    
    private void registerListener() {
        Hashtable<String, String[]> properties = new Hashtable<String, String[]>(SERVICE_PROPERTIES_SIZE, LOAD_FACTOR);
        properties.put(EventConstants.EVENT_TOPIC, TOPICS);
        try {
            serviceRegistration = bc.registerService(EventHandler.class, this, properties);
        }
        catch (IllegalStateException e) {
            // when bundle context is invalidated registration fails -> ignore
        }
    }

    public void modifiedService(ServiceReference<OSGiScriptEngineManager> reference, OSGiScriptEngineManager service) {
        // ignore
    }

    /**
     * The cache is cleared before the manager reference is dropped, so no engine from the departed
     * manager stays cached.
     */
    public void removedService(ServiceReference<OSGiScriptEngineManager> reference, OSGiScriptEngineManager service) {
    	if (Log.hasDebugMappingProvider()) {
        	Log.debugMappingProvider("Handle removed service " + service.getClass().getName());
        }

        // unregister listener when the engine manager is removed
        unregisterListener();

		synchronized (scriptEngines) {
			scriptEngines.clear();
			isManagerNotAvailable = true;
        }
        serviceEngineManager = null;
        try {
            bc.ungetService(reference);
        } catch (IllegalStateException e) {
            // when bundle context is invalidated -> no need to ungetService
        }
    }

    /**
     * Nulling the registration makes repeated calls harmless.
     */
    private void unregisterListener() {
        if (serviceRegistration != null) {
            // listener must not be anymore active
            try {
                serviceRegistration.unregister();
            } catch (IllegalStateException e) {
                // when bundle context is invalidated -> registration doesn't exist anymore, no need to unregister
            }
            serviceRegistration = null;
        }
    }

	/**
	 * Handle service for dynamic engine availability.
	 * <p>
	 * When the bundle has security enabled, then work within privileged block.
	 * <p>
	 * If appeared engine is well known, then create it.
	 * If disappeared engine is well known, then remove existing one.
	 */
    public void handleEvent(Event event) {
		// The integer 1 is passed unchanged to SecurityImpl.privileged; its meaning is defined
		// there.
		if (BaseSecurity.hasSecurity()) {
			security.privileged(1, this, event);
		} else {
			handleEventSecure(event);
		}
	}
    
	/**
	 * This method is called by the {@link #handleEvent(Event)} method and it's
	 * done privileged context. This is the functionality of the method:
	 * <ul>
	 *    <li> Check if the topic of the event shows whether the engine
	 *    appeared or disappeared
	 *    <li> Get the languages of engine
	 *    and in the cycle create/remove engine for bundles
	 </ul>
	 * 
	 * @param event The event
	 */
    public void handleEventSecure(Event event) {
	    String topic = event.getTopic();
	    // Assumes the event carries a List under this key; a missing property throws
	    // NullPointerException at size().
	    List<String> languages = (List<String>) event.getProperty("property.names");
	    int size = languages.size();
	
	    if ("com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_APPEARED".equals(topic)) {
	        for (int i = 0; i < size; i++) {
	            String language = languages.get(i);
	            createEngineForBundles(language);
				// Engines are refreshed before mappings are moved to active, so reactivated
				// mappings find a fresh engine.
				xmlMappingProvider.moveToActiveMappings(language);
	        }
	    } else {
			for (int i = 0; i < size; i++) {
				String language = languages.get(i);
				removeEngineForBundles(language);
				xmlMappingProvider.moveToInactiveMappings(language);
			}
		}
    }

	/**
	 * Handle the appeared script engine.
	 * <p>
	 * Copies scriptEngines, creates new engines for the entries of the given
	 * language and writes them back for the entries that are still present.
	 * 
	 * @param scriptLanguage
	 *            the typically name of script language
	 */
	private void createEngineForBundles(String scriptLanguage) {
		// Read once into a local so a concurrent removedService cannot null it mid-loop.
		OSGiScriptEngineManager localServiceEngineManager = serviceEngineManager;
		if (localServiceEngineManager == null) {
			return;
		}

		HashMap<ScriptData, OSGiScriptEngine> localScriptEngines;
		synchronized (scriptEngines) {
			// Engines are created outside the lock on a copy, since getEngineByName may be slow or
			// call back.
			localScriptEngines = new HashMap<ScriptData, OSGiScriptEngine>(scriptEngines);
		}

		for (ScriptData scriptData : localScriptEngines.keySet()) {
			if (scriptLanguage.equals(scriptData.getScriptLanguage())) {

				OSGiScriptEngine engine = localServiceEngineManager.getEngineByName(scriptData.getScriptLanguage(), scriptData
						.getMappingBundleProvider());

				localScriptEngines.put(scriptData, engine);
			}
		}

		synchronized (scriptEngines) {
			for (Entry<ScriptData, OSGiScriptEngine> entry : localScriptEngines.entrySet()) {
				ScriptData key = entry.getKey();

				// Only keys still present are written back, so entries removed meanwhile (for
				// example by removeScriptEngine) are not revived.
				if (scriptEngines.containsKey(key)) {
					scriptEngines.put(key, entry.getValue());
				}
			}
		}
	}

	/**
	 * Handle the disappeared script engine.
	 * <p>
	 * When there is a known engine for mapping bundles, then sets it value to
	 * null.
	 * 
	 * @param scriptLanguage
	 *            the typically name of script language
	 */
	private void removeEngineForBundles(String scriptLanguage) {
		synchronized (scriptEngines) {
			for (Entry<ScriptData, OSGiScriptEngine> entry : scriptEngines.entrySet()) {
				String language = entry.getKey().getScriptLanguage();

				if (scriptLanguage.equals(language)) {
					// The key is kept with a null value; getEngine then returns that null from the
					// cache instead of creating a new engine.
					entry.setValue(null);
				}
			}
		}
	}
    
    /**
	 * Evaluates expression from the {@link ScriptData} and binds variable from
	 * the {@link VariableContainer}
	 * <p>
	 * If the data is null throws {@link IllegalArgumentException}
	 * <p>
	 * If {@link ScriptException} is thrown from the other objects, wrap it with
	 * {@link RuntimeException}
	 * <p>
	 * In each of these cases log the message.
	 * 
	 * @param scriptData
	 *            data for the mapping bundle and script body
	 * @param variableValue
	 *            serves for distribution of values to the mapped properties that
	 *            are set in the script body of the passed scriptData
	 * @return Object created from evaluation of script body
	 * @throws IllegalArgumentException
	 *             if passed {@code ScriptData} or {@code VariableContainer} is
	 *             {@code null}
	 * @throws Exception
	 *             as there is possibility for occurrence of custom exception
	 *             from the script and no matter is the
	 *             implementation of {@code eval()} specified or not to throw
	 *             exception.
	 */
	public Object evaluate(ScriptData scriptData, VariableContainer variableValue) throws Exception {
		// debugLogThrowIllegalArgumentException always throws, so the return that follows is never
		// reached.
		if (scriptData == null || variableValue == null) {
			String message = "The passed script or variable container was null";
			debugLogThrowIllegalArgumentException(message);
			return null;
		}

		Map<String, Object> values = variableValue.getContainer();
		// getEngine is called here and again in evaluateScript; between the two calls the engine
		// may change or become null.
		Bindings bindings = getBindings(scriptData, values);

		try {
			return evaluateScript(scriptData, bindings);
		} catch (ScriptException ce) {
			String message = scriptData.getScriptLanguage() + " engine cannot be executed";
			// Always throws, wrapping the ScriptException as cause; the final return null is
			// unreachable from this path.
			debugLogThrowRuntimeException(message, ce);
		}

		return null;
	}

	private Bindings getBindings(ScriptData scriptData, Map<String, Object> values) {
		OSGiScriptEngine engine = getEngine(scriptData);
		if (engine == null) {
			String message = "No available " + scriptData.getScriptLanguage() + " engine";
			debugLogThrowRuntimeException(message, null);
			return null;
		}

		Bindings bindings = engine.createBindings();
		// Variable values are copied into fresh bindings for each evaluation, so scripts do not
		// share state through bindings.
		bindings.putAll(values);

		return bindings;
	}

	private Object evaluateScript(ScriptData scriptData, Bindings bindings) throws ScriptException {
		OSGiScriptEngine engine = getEngine(scriptData);
		if (engine == null) {
			String message = "No available " + scriptData.getScriptLanguage() + " engine";
			debugLogThrowRuntimeException(message, null);
			return null;
		}

		Object jsResultObject = engine.eval(scriptData.getScriptContent(), bindings);
		// A null result skips the debug log.
		if (jsResultObject == null) {
			return null;
		}

		if (Log.hasDebugMappingProvider()) {
			Collection<String> variables = bindings.keySet();
			Collection<Object> values = bindings.values();
			Log.debugMappingProvider("Evaluate " + scriptData.getScriptLanguage() + " expression, variables '" + variables + "'='" + values
					+ "', script=" + scriptData + " -> " + jsResultObject);
		}

		return jsResultObject;
	}

	/**
	 * Returns the engine for the mapping bundle provider.
	 * <p>
	 * Attempts to reuse previously created {@link OSGiScriptEngine} with given
	 * it associated {@link ScriptData}.
	 * <p>
	 * If there is no available {@link OSGiScriptEngineManager} logs debug
	 * message and throws {@link RuntimeException}.
	 * <p>
	 * If OSGiScriptEngine is not created yet, creates it and caches it unless
	 * the mapping bundle is uninstalled.
	 * 
	 * @param scriptData
	 *            data for the mapping bundle and script body
	 * @return the script engine for the passed mapping bundle provider
	 */
	private OSGiScriptEngine getEngine(ScriptData scriptData) {
		synchronized (scriptEngines) {
			// containsKey rather than a null check: a key mapped to null (engine disappeared)
			// returns null without a new lookup.
			if (scriptEngines.containsKey(scriptData)) {
				return scriptEngines.get(scriptData);
			}
		}

		OSGiScriptEngineManager localServiceEngineManager = serviceEngineManager;
		// validates serviceEngineManager existence
		if (localServiceEngineManager == null) {
			String message = "No available OSGiScriptManager";
			debugLogThrowRuntimeException(message, null);
			return null;
		}

		Bundle bundle = scriptData.getMappingBundleProvider();

		// Created outside the lock; the availability flag is checked again afterwards because the
		// manager may have gone meanwhile.
		OSGiScriptEngine engine = localServiceEngineManager.getEngineByName(scriptData.getScriptLanguage(), bundle);

		synchronized (scriptEngines) {
			if (isManagerNotAvailable) {
				String message = "No available OSGiScriptManager";
				debugLogThrowRuntimeException(message, null);
				return null;
			}

			// Not cached for an uninstalled bundle, as removeScriptEngine for it may already have
			// run and nothing would remove the entry.
			if (bundle.getState() != Bundle.UNINSTALLED) {
				scriptEngines.put(scriptData, engine);
			}
		}

		return engine;
	}

	/**
	 * Iterates through engines and removes the one which relates to the bundle
	 * that has uninstalled itself.
	 * 
	 * 
	 * @param bundle
	 *            {@link Bundle} with which uninstalled mapping provider is
	 *            associated
	 */
	public void removeScriptEngine(Bundle bundle) {
		synchronized (scriptEngines) {
			Iterator<Entry<ScriptData, OSGiScriptEngine>> it = scriptEngines.entrySet().iterator();
			while (it.hasNext()) {
				Entry<ScriptData, OSGiScriptEngine> entry = it.next();
				// Identity comparison: only entries whose provider is this very Bundle object are
				// removed.
				if (bundle == entry.getKey().getMappingBundleProvider()) {
					it.remove();
				}
			}
		}
	}
	    
    public void openTracker() {
        serviceTracker.open();
    }
    
    public void closeTracker() {
        serviceTracker.close();
    }

	/**
	 * Returns the script languages for which script engines exist in the
	 * {@link OSGiScriptEngineManager} from FI service registry.
	 * 
	 * @return the script languages
	 */
	public Set<String> getAvailableScriptLanguages() {
		OSGiScriptEngineManager serviceEngineManagerLocal = serviceEngineManager;
		if (serviceEngineManagerLocal == null) {
			return CommonUtility.emptySet();
		}

		List<ScriptEngineFactory> engineFactories = serviceEngineManagerLocal.getEngineFactories();
		// Initial capacity assumes roughly two names per factory; e.g. 3 factories start a set of
		// size 6.
		Set<String> scriptLanguageNames = new HashSet<String>(engineFactories.size() * 2);
		for (ScriptEngineFactory engineFactory : engineFactories) {
			scriptLanguageNames.addAll(engineFactory.getNames());
		}

		return scriptLanguageNames;
	}

	/**
	 * Logs DEBUG message and throws {@link RuntimeException}.
	 * <p>
	 * 
	 * @param message
	 *            logging message
	 * @param ex
	 *            throwable object as cause of log or <code>null</code>
	 * @throws RuntimeException
	 */
	private static void debugLogThrowRuntimeException(String message, Throwable ex) {
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider(message, ex);
		}
		// Thrown whatever the log level; callers rely on this never returning normally.
		throw new RuntimeException(message, ex);
	}

	/**
	 * Logs DEBUG message and throws {@link IllegalArgumentException}
	 * .
	 * <p>
	 * 
	 * @param message
	 *            logging message
	 * @throws IllegalArgumentException
	 */
	private static void debugLogThrowIllegalArgumentException(String message) {
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider(message);
		}
		throw new IllegalArgumentException(message);
	}

}
