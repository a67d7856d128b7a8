/*
 * Bridges the two metatype service namespaces at runtime. A single ServiceTracker, opened in
 * start, matches four object classes. addingService registers a wrapper for each match under the
 * other package's interface name, copying the original's properties. removedService withdraws that
 * wrapper and releases the original. The manager, utils and creator each have one reference and
 * registration pair, while plugins can be many and are kept in a map keyed by reference.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.welnetra.services.metatype.MetaDataPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the com.zalnoren metatype services and republishes each one under its org.welnetra name through
 * a wrapper. Plugins go the other way: an org.welnetra MetaDataPlugin is republished under the
 * com.zalnoren name.
 */
public class MetatypeCompatibilityActivator implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * Matches any service whose objectClass is the com.zalnoren MetaTypeUtils, MetaDataManager or
     * ObjectClassCreator, or the org.welnetra MetaDataPlugin named by string.
     */
    private final static String FILTER_STR = new StringBuilder().append("(|(objectClass=")
    	    .append(MetaTypeUtils.class.getName()).append(")(")
    	    .append(Constants.OBJECTCLASS).append('=')
    	    .append(MetaDataManager.class.getName()).append(")(")
    	    .append(Constants.OBJECTCLASS)
    	    .append("=org.welnetra.services.metatype.MetaDataPlugin)(")
    	    .append(Constants.OBJECTCLASS).append('=')
    	    .append(ObjectClassCreator.class.getName()).append("))").toString();

    private BundleContext context;
    private ServiceTracker tracker;

    // if not null then this is a running copy of that service
    private ServiceReference<?> mdmRef;
    private ServiceReference<?> mtuRef;
    private ServiceReference<?> occRef;
    private ServiceRegistration<?> mdmReg;
    private ServiceRegistration<?> mtuReg;
    private ServiceRegistration<?> occReg;
    private MetaDataManagerCompatImpl metaDataManagerCompatImpl;

    private Map<ServiceReference<?>, ServiceRegistration<?>> pluginRegs = new HashMap<ServiceReference<?>, ServiceRegistration<?>>(
	    2);

    public void start(BundleContext context) throws Exception {
	this.context = context;
	tracker = new ServiceTracker(context, context.createFilter(FILTER_STR), this);
	// Opening the tracker calls addingService for matching services already registered and for
	// later ones as they appear.
	tracker.open();
    }

    public void stop(BundleContext context) throws Exception {
	if (tracker != null) {
	    // Closing the tracker calls removedService for each tracked service, which withdraws every
	    // wrapper registered here.
	    tracker.close();
	}
    }

    private Hashtable getProps(ServiceReference ref) {
	String[] keys = ref.getPropertyKeys();
	// With no keys, the wrapper is registered with null properties.
	if (keys == null || keys.length == 0) {
	    return null;
	}
	Hashtable ht = new Hashtable(keys.length);
	for (int i = 0; i < keys.length; i++) {
	    ht.put(keys[i], ref.getProperty(keys[i]));
	}
	return ht;
    }

    public Object addingService(ServiceReference reference) {
	Object service = context.getService(reference);
	// The checks are independent, so a service implementing several tracked interfaces gets a
	// wrapper for each.
	if (service instanceof MetaDataManager) {
	    // Only one manager reference is held; a later match replaces these fields.
	    this.mdmRef = reference;
	    mdmReg = context.registerService("org.welnetra.services.metatype.MetaDataManager",
		    metaDataManagerCompatImpl = new MetaDataManagerCompatImpl((MetaDataManager) service),
		    getProps(reference));
	}
	if (service instanceof MetaTypeUtils) {
	    this.mtuRef = reference;
	    mtuReg = context.registerService("org.welnetra.services.metatype.MetaTypeUtils",
		    new MetaTypeUtilsCompatImpl((MetaTypeUtils) service), getProps(reference));
	}
	if (service instanceof MetaDataPlugin) {
	    ServiceRegistration<?> reg = context.registerService(
		    com.zalnoren.mbs.services.metatype.MetaDataPlugin.class.getName(), new MDPluginWrapper(
		    (MetaDataPlugin) service), getProps(reference));
	    pluginRegs.put(reference, reg);
	}
	if (service instanceof ObjectClassCreator) {
	    this.occRef = reference;
	    occReg = context.registerService("org.welnetra.services.metatype.ObjectClassCreator",
		    new ObjCreatorWrapper((ObjectClassCreator) service), getProps(reference));
	}
	// Returning the service keeps it tracked, and the tracker hands this object back to
	// removedService.
	return service;
    }

    /**
     * Property changes are not copied, so wrappers keep the properties read when the original was
     * added.
     */
    public void modifiedService(ServiceReference reference, Object service) {
	// ignore
    }

    public void removedService(ServiceReference reference, Object service) {
	// References are compared by identity against those saved in addingService.
	if (reference == mdmRef) {
	    if (mdmReg != null) {
		// The wrapper is unregistered before ungetService, so it is no longer offered while its
		// delegate is released.
		mdmReg.unregister();
	    }
	    if (metaDataManagerCompatImpl != null) {
		// The compat manager is closed once its registration is gone and the field cleared.
		metaDataManagerCompatImpl.close();
		metaDataManagerCompatImpl = null;
	    }
	    context.ungetService(reference);
	    mdmRef = null;
	    mdmReg = null;
	}
	if (reference == mtuRef) {
	    if (mtuReg != null) {
		mtuReg.unregister();
	    }
	    context.ungetService(reference);
	    mtuRef = null;
	    mtuReg = null;
	}
	if (reference == occRef) {
	    if (occReg != null) {
		occReg.unregister();
	    }
	    context.ungetService(reference);
	    occRef = null;
	    occReg = null;
	}
	if (pluginRegs.containsKey(reference)) {
	    // Plugin wrappers are unregistered and their map entry removed before the original plugin
	    // is released.
	    pluginRegs.get(reference).unregister();
	    pluginRegs.remove(reference);
	    context.ungetService(reference);
	}
    }
}
