/*
 * Binds the first FunctionalItemHelper service that appears to a FICommandsCommon instance and
 * registers that instance as a PluggableCommands service. While that helper stays, any later
 * helpers are tracked but not used. When the bound helper is removed, the commands switch to
 * another tracked helper if one exists; otherwise they are unregistered and closed. The lock
 * guards the helper, commands and commandsReg fields, which the tracker callbacks share.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registers command service 
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<FunctionalItemHelper, FunctionalItemHelper> {
	//
	//	FIELDS
	//
	public static Log log;
	public static BundleContext bc;
	private ServiceRegistration commandsReg;
	private FICommandsCommon commands;

    /**
     *  The {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper} service
     *  tracking processing locker.
     */
	private final Object lock = new Object();
    /**
     *  The used {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper} instance.
     */
	private FunctionalItemHelper helper;
	
	//
	//	PUBLIC
	//
	
	/**
	 * Called when the framework starts the bundle
	 */
	public void start(BundleContext bc) {
		Activator.bc = bc;
		log = new Log(bc);
		
		// Passing this as the customizer routes the tracker's add and remove events to
		// addingService and removedService below.
		helperTracker = new ServiceTracker<FunctionalItemHelper, FunctionalItemHelper>(
				bc, FunctionalItemHelper.class.getName(), this);
		helperTracker.open();
	}
	
	public void stop(BundleContext bc) {
		helperTracker.close();
		
		if (log != null) {
			log.close();
			log = null;
		}
		
		Activator.bc = null;
	}
	
	/**
	 * Logs the given throwable as an error if the log is available.
	 *  
	 * @param t the throwable to log
	 */
	public static void logError(Throwable t) {
		// The static field is copied to a local so the null check and the call use the same value,
		// even if stop clears the field in between.
		Log log = Activator.log;
		if (log != null) {
			log.error(t.getMessage(), t);
		}
	}
 
	//
	//	{@link ServiceTrackerCustomizer} implementation
	//

	public FunctionalItemHelper addingService(ServiceReference<FunctionalItemHelper> reference) {
		// Every tracked helper gets its own getService call, and removedService balances it with
		// ungetService.
		FunctionalItemHelper helper = bc.getService(reference);
		boolean reg = false;
		
		synchronized (lock) {
			// Only the first helper is bound. The others are returned to the tracker so it keeps
			// them, and they are used only after the bound one is removed.
			if (this.helper == null) {
				this.helper = helper;
				reg = true;
			}
		}
		
		if (reg) {
        	commands = new FICommandsCommon(bc);
        	commands.setHelper(helper);

            Dictionary props = new Hashtable(2, 1);
            props.put("group", commands.getGroupName());
            props.put("description", commands.getGroupHelpMessage());
            
            commandsReg = bc.registerService(PluggableCommands.class.getName(), commands, props);
        } 
		
		return helper;
	}

	public void modifiedService(ServiceReference<FunctionalItemHelper> reference,
			FunctionalItemHelper service) {
	}

	public void removedService(ServiceReference<FunctionalItemHelper> reference,
			FunctionalItemHelper service) {
		
		bc.ungetService(reference);
		ServiceRegistration lCommandsReg = null;
		FICommandsCommon lCommands = null;
		
		synchronized (lock) {
			if (helper == service) {
				// The tracker is asked for a replacement helper. A null result makes the commands
				// be torn down below.
				helper = helperTracker.getService();
				
				if (commands == null || helper == null) {
					lCommandsReg = commandsReg;
					lCommands	 = commands;
					
					commands = null;
					commandsReg = null;
				} else {
					commands.setHelper(helper);				
				}
			}
		}
		
		// Unregistration and close run after the lock is released, so the framework's callbacks do
		// not run while the lock is held.
		if (lCommandsReg != null && lCommands != null) {
			lCommandsReg.unregister();
			lCommands.close();
		}
	}
	

    /**
     *  The {@link com.zalnoren.mbs.services.fim.util.FunctionalItemHelper} service
     *  tracker.
     */
	private static ServiceTracker<FunctionalItemHelper, FunctionalItemHelper> helperTracker;
}
