/*
 * Builds handlers for five action types from OSGi services injected into this component, and keeps
 * a cache of script engines keyed by the requested language string. The inherited create path
 * reads a module's type and calls internalCreate, which picks a handler by exact type match.
 * Conditional-event handlers receive this factory itself, which exposes getEngine and
 * getEventAdmin. Script engines are looked up on first request and reused afterwards.
 */
package com.welvera.domovea.automation.handler.core;

import com.welvera.domovea.automation.handler.core.action.AbstractActionHandler;
import com.welvera.domovea.automation.handler.core.action.ConditionalEventActionHandler;
import com.welvera.domovea.automation.handler.core.action.DelayActionHandler;
import com.welvera.domovea.automation.handler.core.action.EventActionHandler;
import com.welvera.domovea.automation.handler.core.action.KnxActionHandler;
import com.welvera.domovea.automation.handler.core.action.WaitEventActionHandler;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;

@Component(immediate = true)
public class ActionHandlerFactory extends AbstractModuleHandlerFactory implements ModuleHandlerFactory {

	public static final String LANGUAGE_BY_DEFAULT = "JavaScript";

	/**
	 * Each service reference is injected by the declarative services runtime, so the handler
	 * constructors below can be given these fields directly.
	 */
	@Reference
	ThreadPoolManager threadPoolManager;
	@Reference
	OSGiScriptEngineManager scriptManager;
	@Reference
	EventAdmin eventAdmin;
	@Reference
	DataLink dataLink;
	@Reference
	FunctionalItemAdminSpi functionalItemAdminSpi;
	@Reference
	Timer timer;

	/**
	 * Holds only engines that were found. A name whose lookup failed is never stored, so each
	 * later getEngine call for that name repeats the lookup.
	 */
	private Map<String, OSGiScriptEngine> engines = new ConcurrentHashMap<String, OSGiScriptEngine>();

	private static final Collection<String> moduleHandlerTypes;

	static {
		List<String> temp = new ArrayList<>();
		temp.add("domovea.ConditionalEventAction");
		temp.add("domovea.KnxAction");
		temp.add("domovea.WaitEventAction");
		temp.add(("domovea.EventAction"));
		temp.add("domovea.DelayAction");
		moduleHandlerTypes = Collections.unmodifiableCollection(temp);
	}

	@Override
	public Collection<String> getTypes() {
		// Returns a fresh copy, so a caller changing the list leaves the shared static collection
		// untouched.
		return new ArrayList<String>(moduleHandlerTypes);
	}

	@Override
	protected ModuleHandler internalCreate(String type, Module module, String ruleUID) {
		logger.info(this.getClass() + " : " + type + " creating..");
		AbstractActionHandler handler = null;
		if (type.equals("domovea.ConditionalEventAction")) {
			handler = new ConditionalEventActionHandler((Action) module, ruleUID, this);
		} else if (type.equals("domovea.KnxAction")) {
			try {
				handler = new KnxActionHandler((Action) module, dataLink, bundleContext, functionalItemAdminSpi);
			} catch (DPTException e) {
				logger.error("Error internal create module " + module.getTypeUID() + "; UID rule " + ruleUID + ".", e);
			}
		} else if (type.equals("domovea.WaitEventAction")) {
			handler = new WaitEventActionHandler((Action) module, bundleContext, threadPoolManager);
		} else if (type.equals("domovea.EventAction")) {
			handler = new EventActionHandler((Action) module, ruleUID, eventAdmin);
		} else if (type.equals("domovea.DelayAction")) {
			handler = new DelayActionHandler((Action) module, timer);
		}

		// Any type not matched above also yields null, and a module that is not an Action fails
		// its cast with ClassCastException.
		return handler;
	}

	/**
	 * For example, the first getEngine("JavaScript") misses the cache and calls initEngine. Once
	 * an engine is found and cached, later calls return that same instance without asking the
	 * manager again.
	 */
	public OSGiScriptEngine getEngine(String name) {
		OSGiScriptEngine scriptEngine = engines.get(name);
		if (scriptEngine == null) {
			scriptEngine = initEngine(name);
		}
		return scriptEngine;
	}

	private OSGiScriptEngine initEngine(String name) {
		if (scriptManager == null) {
			logger.debug("OSGiScriptEngineManager not available upon request", name);
			return null;
		}
		// Tries the name as a MIME type, then as an engine name, then as a file extension,
		// stopping at the first match. Every lookup uses this factory's bundle.
		OSGiScriptEngine engine = scriptManager.getEngineByMimeType(name, bundleContext.getBundle());
		if (engine == null) {
			engine = scriptManager.getEngineByName(name, bundleContext.getBundle());
		}
		if (engine == null) {
			engine = scriptManager.getEngineByExtension(name, bundleContext.getBundle());
		}

		if (engine == null) {
			logger.warn("Failed getting the Script Engine for language: {}", name);
		} else {
			engines.put(name, engine);
		}
		return engine;
	}

	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

}
