package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.BaseModuleHandlerFactory;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the {@link ModuleHandlerFactory} OSGi component.
 * This component is responsible to create instances of action and condition handlers to respond to the script modules.
 * This component is also responsible for acquiring engines from the ScriptEngineManager.
 * The reason for offering engines directly from this component is that the ScriptEngineManager could be 
 * unavailable, but this component should not be because of its immediate property. Because of listening
 * for OSGiScriptEngineManager events the delivered References to OSGiScriptEngine could become outdated.
 * Because of that the desired engines are cached here and discarded when they disappear or this component
 * is deactivated.
 *
 */
@Component(
        immediate = true,
        property = {
            "event.topics=com/zalnoren/mbs/services/scripting/ScriptingEvent/*"
        })
public class ScriptHandlerFactory extends BaseModuleHandlerFactory implements ModuleHandlerFactory, EventHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(ScriptHandlerFactory.class); 
    /**
     * The engine mappings.
     */
    private final Map<String, OSGiScriptEngine> engines = new ConcurrentHashMap<>();
    /**
     * The script engine manager is necessary for the scripting module types.
     */
    private OSGiScriptEngineManager scriptManager;
    
    // Static and shared by all instances; getTypes returns this same mutable collection, not a
    // copy.
    private final static Collection<String> scriptModuleTypes = new ArrayList<>();
    
    static {
        scriptModuleTypes.add("action.Script");
        scriptModuleTypes.add("condition.Script");
    }
    
    @Override
    @Activate
    protected void activate(BundleContext bundleContext) {
        super.activate(bundleContext);
    }
    
    @Deactivate
    protected void deactivate(BundleContext bundleContext) {
        super.deactivate();
        // Cached engines may belong to a manager that is going away, so they are dropped and
        // looked up again after the next activation.
        engines.clear();
    }

    /**
     * The methods below sets and unsets the ScriptEngineManager.
     * @param scriptManager
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    protected void setScriptEngineManager(OSGiScriptEngineManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    protected void unsetScriptEngineManager(OSGiScriptEngineManager scriptManager) {
        // With the STATIC policy the component is deactivated before this runs, so the engine
        // cache is already empty by then.
        this.scriptManager = null;
    }

    /**
     * This is the handler of events.
     * The reason why we need event handler is that the component should remain immediate, to start
     * listening for modules configured for it. Because of this the ScriptEngineManager could be unavailable.
     * To become available a script engine, means that all their properties could be read as properties in the event.
     * The available engines are mapped to their name, language, mime types and extensions.
     * In this way we can react on script engines activated after this handler.
     * On ENGINE_DISAPPEARED events the cached engines are removed.
     * @param event the event to be treated.
     */
    @Override
    public void handleEvent(Event event) {
        // Each key an appearing engine advertises (name, language, extensions, mime types) is
        // resolved now, so later lookups by any of them hit the cache. A key can resolve to a
        // different engine if several match it.
        if (event.getTopic().equals("com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_APPEARED")) {
            String engineName = (String) event.getProperty("property.engine.name");
            if (engineName != null) {
                getEngine(engineName);
            }
            engineName = (String) event.getProperty("property.language.name");
            if (engineName != null) {
                getEngine(engineName);
            }
            // These properties are assumed to be List<String>; any other collection type throws
            // ClassCastException out of the handler.
            List<String> extensions = (List<String>) event.getProperty("property.extensions");
            if (extensions != null) {
                for (String extension : extensions) getEngine(extension);
            }
            List<String> mimes = (List<String>) event.getProperty("property.mime.types");
            if (mimes != null) {
                for (String mime : mimes) getEngine(mime);
            }
        }
        // Every key the disappearing engine advertised is evicted, so the next lookup asks the
        // manager again instead of using a stale reference.
        if (event.getTopic().equals("com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_DISAPPEARED")) {
            String engineKey = (String) event.getProperty("property.engine.name");
            if (engineKey != null) {
                // Removal is by key alone, so a key that another engine currently serves is
                // dropped as well and re-resolved on demand.
                engines.remove(engineKey);
            }
            engineKey = (String) event.getProperty("property.language.name");
            if (engineKey != null) {
                engines.remove(engineKey);
            }
            List<String> extensions = (List<String>) event.getProperty("property.extensions");
            if (extensions != null) {
                for (String extension : extensions) engines.remove(extension);
            }
            List<String> mimes = (List<String>) event.getProperty("property.mime.types");
            if (mimes != null) {
                for (String mime : mimes) engines.remove(mime);
            }
        }
    }

    @Override
    public Collection<String> getTypes() {
        return scriptModuleTypes;
    }

    /**
     * This is the method for creating the internal handlers.
     * For different module types, corresponding handler is instantiated. 
     * @param module the module for the handler creation.
     * @param ruleUID the rule's UID the container of the module.
     * @return the instantiated ModuleHandler.
     */
    @Override
    protected ModuleHandler internalCreate(Module module, String ruleUID) {
        String type = module.getTypeUID();
        // The cast matches the type UID; a module whose UID and class disagree would throw
        // ClassCastException here.
        if (type.equals("action.Script")) {
            return new ScriptActionHandler(this, (Action)module);
        } else if (type.equals("condition.Script")) {
            return new ScriptConditionHandler(this, (Condition)module);
        }
        // Returning null for unknown types leaves the module without a handler instead of failing
        // the factory.
        LOGGER.error(ScriptHandlerFactory.class.getName() + " not supports the module type: {}", module.getTypeUID());
        return null;
    }


    /**
     * The method for getting script engine by language name.
     * @param language the desired language of the engine.
     * @return the cached or newly acquired engine, or null if none is available.
     */
    protected OSGiScriptEngine getEngine(String language) {
        // A missed lookup is not cached, so every call for an unavailable language asks the
        // manager again.
        OSGiScriptEngine engine = engines.get(language);
        if (engine == null) {
            engine = initEngine(language);
        }
        return engine;
    }

    // The manager is tried by mime type, then name, then extension, and the first match wins, so
    // the same key can map to different engines depending on what is installed.
    private OSGiScriptEngine initEngine(String language) {
        // As the key could match multiple engines and no priority between them is specified, see the bottom three.
        // getEngineByMimeType
        OSGiScriptEngine engine = scriptManager.getEngineByMimeType(language, bundleContext.getBundle());
        if (engine == null) {
            // getEngineByName
            engine = scriptManager.getEngineByName(language, bundleContext.getBundle());
        }
        if (engine == null) {
            // getEngineByExtension
            engine = scriptManager.getEngineByExtension(language, bundleContext.getBundle());
        }
        
        if (engine == null) {
            // The RuntimeException is created only so the debug log shows the calling stack trace;
            // it is never thrown.
            LOGGER.debug("Failed getting the OSGiScriptEngine for {}", language, new RuntimeException());
        } else {
            // Only the key that was asked for is cached, not the engine's other names, so each
            // alias costs one lookup of its own.
            engines.put(language, engine);
        }
        return engine;
    }

}
