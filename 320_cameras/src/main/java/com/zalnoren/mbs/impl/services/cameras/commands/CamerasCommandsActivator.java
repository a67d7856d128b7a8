/*
 * Publishes a Commands group as a PluggableCommands service, with group and description
 * properties, for as long as a CamerasManager service is being tracked. start opens a
 * ServiceTracker whose callbacks are this class's synchronized methods. addingService binds the
 * first manager and registers the commands once, removedService unregisters them and calls cleanUp
 * when that manager leaves, and stop closes the tracker before dropping the registration.
 */
package com.zalnoren.mbs.impl.services.cameras.commands;

import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

final public class CamerasCommandsActivator implements BundleActivator, ServiceTrackerCustomizer {
	private static final String PC_CLAZZ = PluggableCommands.class.getName();
	private static final String REG_KEY_GROUP = "group";
	private static final String REG_KEY_DESC = "description";
	private ServiceTracker tracker;
	private BundleContext bc;
	private boolean registered;
	private ServiceRegistration reg;
	private ServiceReference cmServRef;
	private Commands commands;

	public void start(BundleContext context) throws Exception {
		this.bc = context;
		this.tracker = new ServiceTracker(this.bc, CamerasManager.class.getName(), this);
		this.tracker.open();
	}

	public void stop(BundleContext context) {
		if(this.tracker != null) {
			this.tracker.close();
			this.tracker = null;
		}

		// Closing the tracker above runs removedService for the bound manager, which already
		// unregisters, so the empty catch absorbs the failure of this second unregister.
		if(this.reg != null) {
			try {
				this.reg.unregister();
			} catch (Throwable t) {
			}
			this.reg = null;
		}
	}

	public final synchronized Object addingService(ServiceReference ref) {
		Object obj = this.bc.getService(ref);
		Object ret = null;
		// Only the first manager is kept. Any later one gets null back, so the tracker ignores it,
		// and the reference taken above is released by ungetService.
		if(this.cmServRef == null && obj instanceof CamerasManager) {
			this.cmServRef = ref;
			ret = obj;
		}

		// The registered flag stops a second registration while the commands are already
		// published; removedService clears it once no manager is bound.
		if(this.cmServRef != null && !this.registered) {
			this.commands = new Commands((CamerasManager) obj);
			Hashtable props = new Hashtable(3, 1f);
			props.put(REG_KEY_GROUP, this.commands.getGroupName());
			props.put(REG_KEY_DESC, this.commands.getGroupHelpMessage());
			this.reg = this.bc.registerService(PC_CLAZZ, commands, props);
			this.registered = true;
		}

		if(ret == null) {
			this.bc.ungetService(ref);
		}

		return ret;
	}

	public final synchronized void removedService(ServiceReference ref, Object service) {
		if(ref == this.cmServRef) {
			this.cmServRef = null;
		}
		this.bc.ungetService(ref);
		if(this.registered && this.cmServRef == null) {
			if(this.commands != null) {
				this.reg.unregister();
				this.commands.cleanUp();
				this.commands = null;
			}
			this.registered = false;
		}
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}
}
