package com.zalnoren.mbs.impl.services.hdm.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Loads classes by delegating to the PackageAdmin functionalities.
 * 
 * @see org.osgi.service.packageadmin.PackageAdmin
 */
public class LoadClassImpl {
	
	/**
	 * Reference to the PackageAdmin service.
	 */
	private static PackageAdmin packAdmin = null;	
	
	/**
	 * Service reference of the PackageAdmin service in use.
	 */
	private static ServiceReference servRef;	
	
	/**
	 * Requests the PackageAdmin service from Activator.bc (if available) in order to use its 
	 * functionalities. Retrieves the bundle that exports the package containing the requested 
	 * class and loads the class through that bundle. The failure causes are traced if
	 * enabled for tracing.
	 * @param name - the name of the class that must be loaded
	 * @throws ClassNotFoundException if the class cannot be loaded
	 * @return the Class object that represents a reference to the loaded class.
	 */
	public static Class loadClass(String name) throws ClassNotFoundException {		
		if (name == null) {
			// A null name is thrown with a null message, and the method never continues past this
			// call.
			Activator.throwClassNotFoundException(name, "load.class");			
		}				
		// PackageAdmin is fetched once and kept until close(); a failed fetch throws, so the next
		// call tries again.
		if (packAdmin == null) {
			BundleContext bc = Activator.bc;
			if (bc != null) {
				servRef = bc.getServiceReference((packageAdminClass == null? (packageAdminClass = classForName("org.osgi.service.packageadmin.PackageAdmin")) : packageAdminClass).getName());
				if (servRef != null) {
					packAdmin = (PackageAdmin)bc.getService(servRef);
					if (packAdmin == null) {
						Activator.throwClassNotFoundException(name +  " : Package admin is unavailable", "load.class");
					}
				} else {
					Activator.throwClassNotFoundException(name + " : Home Device Manager Util bundle is not started", "load.class");					
				}
			} else {
				Activator.throwClassNotFoundException(name + " : Home Device Manager Util bundle is not started", "load.class");
			}		
		}				
		
		// The name must contain a dot; a class in the default package makes substring throw
		// StringIndexOutOfBoundsException.
		String packName = name.substring(0, name.lastIndexOf('.'));				
		ExportedPackage expPack = packAdmin.getExportedPackage(packName);
		if (expPack == null) {
			Activator.throwClassNotFoundException(name + " : Package " + packName + " not found", "load.class");			
		}
		Bundle expBundle = expPack.getExportingBundle();
		// A package whose exporting bundle is gone returns null here and is reported as stale.
		if(expBundle == null) {
			Activator.throwClassNotFoundException(name + " : The exported package " + packName + " has become stale", "load.class");
		}
		
		// Loading through the exporting bundle resolves the class by that bundle's class loader,
		// not by this bundle's own.
		Class clz = expBundle.loadClass(name);
		if(Log.getDebugLoadClass()){
			Log.debugLoadClass(name, null);
		}
		return clz;
	}
	
	/**
	 * Invoked from the Activator of the service during its stop.
	 * Ungets the Package Admin service reference the service has used.
	 */
	public static void close() {
		//UNGET SERVICE PackageAdmin reference
		if (packAdmin != null) {
			if (Activator.bc != null) {
				// If bc is already null, the service is not ungot; only the cached reference is
				// dropped.
				Activator.bc.ungetService(servRef);
			}
			
			packAdmin = null;	
		}
	}

	/**
	 * Cached class reference for the class name lookup.
	 */
	static Class packageAdminClass; 
	
	/**
	 * Loads the class with the given name, reporting a missing class as
	 * NoClassDefFoundError.
	 * @param className - the name of the class
	 * @return a reference to the class with the name passed to the method
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}		
	}
}
