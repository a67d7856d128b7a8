/*
 * Bundle activator that, on start, builds one device manager from the bundle context and publishes
 * it twice: directly as the manager service, and wrapped in a commands object registered as
 * PluggableCommands. Stop reverses both registrations and then shuts the manager down.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator
{

	private SonosManagerImpl sonosManager;
	private ServiceRegistration<PluggableCommands> regCommands;
	private ServiceRegistration<SonosManager> regManager;

	@Override
	public void start(BundleContext bundleContext) throws Exception
	{
		// The manager is built first because the commands object wraps this same instance, so both
		// services share one state.
		this.sonosManager = new SonosManagerImpl(bundleContext);
		this.regCommands = bundleContext.registerService(PluggableCommands.class, new SocoCommandsImpl(this.sonosManager), null);
                this.regManager = bundleContext.registerService(SonosManager.class, sonosManager, null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception
	{
		// Both services are withdrawn before deactivate, so no consumer reaches a manager that is
		// shutting down; stop expects start to have completed.
		this.regCommands.unregister();
                this.regManager.unregister();
		this.sonosManager.deactivate();
		this.sonosManager = null;
		this.regCommands = null;
                this.regManager = null;
	}

}
