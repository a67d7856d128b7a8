/*
 * Builds handlers for three trigger types by exact match on the module's type UID. KnxTrigger and
 * EdgeFIPropertyChangedTrigger handlers receive the inherited bundle context, while the cyclic
 * trigger receives the injected Timer service. Unmatched types yield null, which the inherited
 * create path logs.
 */
package com.welvera.domovea.automation.handler.core;

import com.welvera.domovea.automation.handler.core.trigger.AbstractTriggerHandler;
import com.welvera.domovea.automation.handler.core.trigger.CyclicTriggerHandler;
import com.welvera.domovea.automation.handler.core.trigger.EdgeFIPropertyChangedTriggerHandler;
import com.welvera.domovea.automation.handler.core.trigger.KnxTriggerHandler;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true)
public class TriggerHandlerFactory extends AbstractModuleHandlerFactory implements ModuleHandlerFactory {

	/**
	 * Used only by the cyclic trigger handler and injected by the component runtime.
	 */
	@Reference
	Timer timer;
	
	private static final Collection<String> moduleHandlerTypes;

	static {
		List<String> temp = new ArrayList<String>();
		temp.add("domovea.KnxTrigger");
		temp.add("domovea.EdgeFIPropertyChangedTrigger");
		temp.add("domovea.CyclicTrigger");
		moduleHandlerTypes = Collections.unmodifiableCollection(temp);
	}

	@Override
	public Collection<String> getTypes() {
		// Copied per call so the read-only static collection is never handed out.
		return new ArrayList<String>(moduleHandlerTypes);
	}

	@Override
	protected ModuleHandler internalCreate(String type, Module module, String ruleUID) {
		logger.info(this.getClass() + " : " + type + " creating..");

		// Null when no branch matches. A module that is not a Trigger fails the cast with
		// ClassCastException.
		AbstractTriggerHandler handler = null;

		if (type.equals("domovea.KnxTrigger")) {
			handler = new KnxTriggerHandler((Trigger) module, bundleContext);
		} else if (type.equals("domovea.EdgeFIPropertyChangedTrigger")) {
			handler = new EdgeFIPropertyChangedTriggerHandler((Trigger) module, bundleContext);
		} else if (type.equals("domovea.CyclicTrigger")) {
			handler = new CyclicTriggerHandler((Trigger) module, timer);
		}

		return handler;
	}

}
