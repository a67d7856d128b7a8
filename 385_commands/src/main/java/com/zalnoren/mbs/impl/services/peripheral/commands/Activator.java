/*
 * Publishes a set of peripheral commands as a PluggableCommands service while a PeripheralAdmin
 * service is available, and withdraws it when that service goes away or the bundle stops. start
 * stores the bundle context statically, reads a priority setting, and opens a ServiceTracker
 * filtered on PeripheralAdmin's object class with this class as its customizer. The tracker then
 * drives addingService and removedService, which create or drop the command registration held in
 * servReg.
 */
package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    private static final String REG_PROP_GROUP = "group";
    private static final String REG_PROP_DESCRIPTION = "description";
    
    static final String EVENT_HANDLER_PROPERTY_NAME = "mbs.events.handlerPriority";
    static final String EVENT_HANDLER_SYS_PROPERTY_NAME = "peripheral.events.handlerPriority";
    
    static Integer priority = null;

	private static BundleContext bc;
	private ServiceTracker tracker;
	
	private PeripheralCommands commands;
	private ServiceRegistration servReg;

	private PeripheralAdmin perAdmin = null;
	
	public void start(BundleContext bc) throws InvalidSyntaxException {
		// Kept static so getContext can hand the context to other classes, and so the tracker
		// callbacks can use it.
		Activator.bc = bc;
		// Reads the system-level priority property, passing 1 as the fallback value.
		priority = PropertyUtils.getInteger(bc, EVENT_HANDLER_SYS_PROPERTY_NAME, 1);
		
		Filter filter = bc.createFilter("(objectClass=" + PeripheralAdmin.class.getName() + ")");
		tracker = new ServiceTracker(bc, filter, this);
		tracker.open();
	}
	
	public void stop(BundleContext bundleContext) {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
        // Runs after the tracker is closed so that any registration still held in servReg is
        // unregistered; when nothing is registered it does nothing.
        close();
	}

    private void close() {
        if (servReg != null) {
            servReg.unregister();
            servReg = null;
		}
    }

    /**
     * Builds the commands around the new PeripheralAdmin and registers them under group "per". The
     * returned service becomes the tracked object, so removedService receives it later.
     */
    public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		if (service instanceof PeripheralAdmin) {
			perAdmin = (PeripheralAdmin) service;
			commands = new PeripheralCommands(perAdmin, bc);
			
			Hashtable properties = new Hashtable();
			properties.put(REG_PROP_GROUP, "per");
			properties.put(REG_PROP_DESCRIPTION, "Holds the Peripheral commands.");

            servReg = bc.registerService(PluggableCommands.class.getName(), commands, properties);
		}
		return service;
	}
	
	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof PeripheralAdmin) {
			perAdmin = null;
		}
		
        close();
		// Balances the getService call made in addingService, after the command registration has
		// been withdrawn.
		bc.ungetService(reference);
	}

	public static BundleContext getContext() {
		return bc;
	}

}
