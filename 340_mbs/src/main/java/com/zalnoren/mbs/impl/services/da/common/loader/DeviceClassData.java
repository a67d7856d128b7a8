package com.zalnoren.mbs.impl.services.da.common.loader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

// DeviceClassData class define the common functionality
// for loading and managing device classes and their methods
public abstract class DeviceClassData implements SynchronousBundleListener{

	// the device class loader
	private DeviceClassLoader dcLoader;

	// lock to serialize device class operations between the
	// server and framework inner threads
	private Object lock;

	// store for the device classes per bundle
	private HashMap<Bundle, ArrayList<String>> bundleDC;

	// dc methods store
	private HashMap<String, Method[]> dcMethods;

	// constructor
	protected DeviceClassData(BundleContext bc, Object lock, DeviceClassProvider dcProvider) {
		// The loader receives this object and the shared lock, so the loader and this data use the
		// same monitor.
		this.dcLoader = new DeviceClassLoader(this, bc, lock, dcProvider);
		this.lock = lock;

		// cache of the device class implementations
		// associated with the bundles
		bundleDC = new HashMap<Bundle, ArrayList<String>>(8, 1);

		// methods per device class interfaces cache
		dcMethods = new HashMap<String, Method[]>(32, 1);
	}

	// register this object as bundle listener
	// to respond on bundle changes in the framework
	public void addBundleListener(BundleContext bc) {
		try {
			// An invalid context means the owning bundle has stopped, so registration is skipped
			// silently.
			bc.addBundleListener(this);
		} catch(IllegalStateException e) {
			// the bundle context is no longer valid
		}
	}

	// unregister this object as bundle listener
	public void removeBundleListener(BundleContext bc) {
		try {
			bc.removeBundleListener(this);
		} catch(IllegalStateException e) {
			// the bundle context is no longer valid
		}
	}

	// returns the device class loader
	public DeviceClassLoader getDeviceClassLoader() {
		return dcLoader;
	}

	// store device class implementation name
	// for the argument bundle
	public final void setDeviceClass(Bundle bundle, String dcName) {
		// get all device classes from a given bundle
		ArrayList<String> dcNames = bundleDC.get(bundle);
		// check whether the this device class implementation
		// for the argument bundle
		if(dcNames == null) {
			// create a device class implementations array
			dcNames = new ArrayList<String>(5);
			// initialize the device class implementations
			// for the given bundle
			bundleDC.put(bundle, dcNames);
		}

		// A duplicate name is ignored, so deviceClassAdded fires only once per bundle and name.
		if(dcNames.indexOf(dcName) == -1) {
			// add the corresponding device class implementation
			// for the given bundle
			dcNames.add(dcName);
			// invoke the extended action to listen class set
			deviceClassAdded(dcName);
		}
	}

	// invoked when a new device class is supported by their
	// standard or extended data managers argument is the device
	// class implementation full class name which is supported
	protected void deviceClassAdded(String dcName) {
	}

	// return the device class implementation names for the argument bundle
	public final ArrayList<String> getDeviceClasses(Bundle bundle) {
		// Returns the live list or null, not a copy.
		return bundleDC.get(bundle);
	}

	public final Method[] getDeviceClassMethods(Class dcInterface, String dcName) {
		// get the cached methods of the device class
		Method methods[] = dcMethods.get(dcName);

		// check the methods cache contains a method list:
		// if not initialize it with the FilterDeviceClassMethods
		// class otherwise use the cached methods array
		if(methods == null) {
			// get the package name of the device class implementation
			String packageName = null;
			try {
				// If the package cannot be determined, the name stays null and the exporting
				// bundle is looked up with null.
				packageName = dcLoader.getPackageNameByClassName(dcName);
			} catch (ClassNotFoundException e) {
				// the package name remains null
			}
			// get the device class methods from the device class interface
			methods = getUniqueMethod(dcInterface);
			// check for the existence of an exporting bundle
			Bundle bundle = dcLoader.getExportingBundle(packageName);
			// Methods are cached only when an exporting bundle exists. Otherwise they are
			// recomputed on every call because nothing would clear them later.
			if(bundle != null) {
				// store the dc implementation for a given bundle
				setDeviceClass(bundle, dcName);
				// store the found dc methods
				dcMethods.put(dcName, methods);
			}
		}

		return methods;
	}

	// return the unique methods of the argument class
	// as filtered by FilterDeviceClassMethods
	public static Method[] getUniqueMethod(Class dcInterface) {
		FilterDeviceClassMethods filterMethods = new FilterDeviceClassMethods(dcInterface, false);
		Set<Method> methodSet = filterMethods.getUniqueMethods().keySet();
		// Order follows the key set of the filter's map, so callers must not rely on declaration
		// order.
		return methodSet.toArray(new Method[methodSet.size()]);
	}

	// remove the device classes and their cached methods
	// for the given bundle; the lock synchronization should
	// be done before invoking this method
	public final void clearData(Bundle bundle) {
		// get all device classes from a given bundle
		ArrayList<String> dcNames = bundleDC.remove(bundle);
		if(dcNames != null) {
			// The bundle entry is removed first, so this loop runs at most once per registration.
			int size = dcNames.size();
			for(int i=0; i < size; i++) {
				// remove the argument bundle from the dc implementation name
				String dcName = dcNames.get(i);
				// invoke the extended action to listen class unset
				deviceClassRemoved(dcName);
				// remove all device class methods for a given bundle
				dcMethods.remove(dcName);
			}
		}
	}

	// invoked when a new device class is not supported by their
	// standard or extended data managers argument is the device
	// class implementation full class name which is not supported
	protected void deviceClassRemoved(String dcName) {
		dcLoader.deviceClassRemoved(dcName);
	}

	// stop receiving changes in framework and close the this data manager
	public void close(BundleContext bc) {
		// close the device class loader
		dcLoader.close(bc);

		// The loader is closed before the lock is taken, so a concurrent bundle event may still
		// read the data until it is cleared.
		synchronized(lock) {
			// clear all cached data
			clearData();
		}
	}

	// remove the local cache from device class data
	// implementation related manager successors
	// override this method to extend or
	// without invoking of it to redefine it
	protected void clearData() {
		// clear the device class implementations for all the bundles
		bundleDC.clear();
		// clear the device class methods cache
		dcMethods.clear();
	}

	// bundle changes handler
	public final void bundleChanged(BundleEvent event) {
		switch(event.getType()){
			// Runs without the lock and without a closed check during the export scan. Checking
			// isClosed early only avoids work.
			case BundleEvent.RESOLVED:{
					// check whether the server is closing
					if(isClosed()) return;
					// check whether any device classes is
					// registered and missed/not available since it the
					// appearance of the exported package the class may
					// be available and register some device class
					if(hasMissingDeviceClasses()) {
						// state of a Bundle has changed to resolved.
						String[] exportPackages = dcLoader.getExportPackages(event.getBundle());
						if(exportPackages != null) deviceClassesAvailable(exportPackages, dcLoader);
					}
				}
				break;

			case BundleEvent.UNRESOLVED:{
					Bundle bundle = event.getBundle();
					ArrayList<String> dc = null;
					synchronized( lock ) {
						// Checked under the lock so the data is not read after close has cleared
						// it.
						if(isClosed()) return;
						// get the device class implementations for the bundle
						dc = getDeviceClasses( bundle );
					}

					// The listener is called outside the lock to avoid holding it during external
					// callbacks.
					if(dc != null) {
						// report the device classes of the bundle as unavailable
						deviceClassesUnavailable(dc);
					}
					// remove bundle entries in the dc loader caches
					dcLoader.clearBundleCache(bundle);

				}
				break;
		}
	}

	// is this server closing
	public abstract boolean isClosed();

	// check whether any device class is registered
	// and missed/not available since it the
	// appearance of the exported package the class may
	// be available and register some device class
	public abstract boolean hasMissingDeviceClasses();

	// handle a device class appearance from
	// one previously registered exported package
	public abstract void deviceClassesAvailable(String[] exportPackages, DeviceClassLoader dcLoader);

	// handle a device class disappearance from
	// one previously registered exported package
	public abstract void deviceClassesUnavailable(ArrayList<String> deviceClasses);

	// get the common package for generating classes
	public abstract String getGenerateClassesPackage();

	// get the debug value
	public abstract boolean getDebugLoading();

	// log a message in the debug log and conform
	// the debug loading mode is on
	public abstract void debugLoading(String msg);

	// log a message in the debug log and conform
	// a warning during the loading activity has occurred
	// the action will not be stopped and it has a solution
	public abstract void warningLoading(String msg, Throwable e);

	// log a message in the debug log and conform
	// a error during the loading activity has occurred
	// the action courses it has not been successful
	public abstract void errorLoading(String msg, Throwable e);

}
