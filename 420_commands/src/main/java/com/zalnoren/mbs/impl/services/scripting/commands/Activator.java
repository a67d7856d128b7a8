/*
 * Connects the OSGi service registry to the scripting console commands. start opens a
 * ServiceTracker on OSGiScriptEngineManager with this object as its customizer. For each tracked
 * manager, a ScriptingCommands instance is built from the manager's scriptsFolder property and
 * registered. Later property changes are pushed into the live commands object, and removal closes
 * it and releases the service. The tracker callbacks all use the stored bundle context, so it must
 * be set before the tracker opens.
 */
package com.zalnoren.mbs.impl.services.scripting.commands;

import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator for the local Scripting commands. Tracks the script engine manager
 * and registers the {@linkplain ScriptingCommands} (using pcommands Annotated Commands).
 */
public class Activator implements 
		BundleActivator, ServiceTrackerCustomizer<OSGiScriptEngineManager, OSGiScriptEngineManager> {
	
	private ServiceTracker<OSGiScriptEngineManager, OSGiScriptEngineManager> managerTracker;
	
	private BundleContext bc;
	
	private ScriptingCommands commands;

	@Override
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		this.managerTracker = new ServiceTracker<OSGiScriptEngineManager, OSGiScriptEngineManager>(
				bc, OSGiScriptEngineManager.class, this);
		this.managerTracker.open();
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		if (managerTracker != null) {
			// Closing the tracker calls removedService for each tracked manager, so it must run
			// while bc is still set; nulling bc first would make ungetService throw
			// NullPointerException.
			managerTracker.close();
			managerTracker = null;
		}
		this.bc = null;
	}
	
	@Override
	public OSGiScriptEngineManager addingService(
			ServiceReference<OSGiScriptEngineManager> reference) {
		OSGiScriptEngineManager manager = bc.getService(reference);
		commands = new ScriptingCommands(bc, manager,
				(String) reference.getProperty("scriptsFolder"));
		commands.register();
		return manager;
	}
	
	@Override
	public void modifiedService(ServiceReference<OSGiScriptEngineManager> reference,
			OSGiScriptEngineManager service) {
		if (commands != null) {
			commands.setScriptsFolder((String)
					reference.getProperty("scriptsFolder"));
		}
	}
	
	@Override
	public void removedService(ServiceReference<OSGiScriptEngineManager> reference,
			OSGiScriptEngineManager service) {
		if (commands != null) {
			commands.close();
			commands = null;
		}
		bc.ungetService(reference);
	}

}
