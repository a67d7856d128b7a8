/*
 * Loads a class by name from the bundle that exports its package, found through the PackageAdmin
 * service. loadClass derives the package name; with security on it checks the package import
 * permission and runs the LOAD_CLASS action through SecurityImpl, and otherwise calls
 * loadClassSecure directly. PackageAdmin is looked up lazily and cached in static fields until
 * close, which Activator.stop calls.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Load class by specified name.
 *
 */
public class LoadClassImpl {
    /**
     * Cached across calls; servRef is kept so close can release the same reference.
     */
    private static PackageAdmin packAdmin = null;
    private static ServiceReference servRef;

	/**
	 * Load class by specified name.
	 */
public static Class loadClass(String name) throws ClassNotFoundException {

	// Text before the last dot, e.g. "com.a.B" gives "com.a"; a name with no dot yields a null
	// package, which loadClassSecure rejects.
	int index = (name == null) ? -1 : name.lastIndexOf('.');
	String packageName = (index == -1) ? null : name.substring(0, index);
	if (SecurityImpl.hasSecurity()) {
		// security is on
		if (packageName != null && packageName.length() > 0) {
			// Check PackageImportPermission
			SecurityImpl.checkPackageImportPermission(packageName);
		}
		try {
			// ClassNotFoundException and runtime exceptions pass through; any other checked
			// exception is swallowed and the method returns null.
			return (Class)SecurityImpl.privilegedException(
				null,
				SecurityImpl.LOAD_CLASS, // load class action
				packageName,
				name,
				null, // value
				null,
				null,
				null,
				null,
				null,
				null
			);
		} catch (ClassNotFoundException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
		    // not to happen for loadClass
		}
		return null;
	}

	// security is off
	return loadClassSecure(packageName, name);
}
    
    /**
     * Every failure is raised as ClassNotFoundException through Activator, which also logs it at
     * debug level.
     */
    public static Class loadClassSecure(String packageName, String name) throws ClassNotFoundException {

		if (name == null) {
			Activator.throwClassNotFoundException(name, Log.LOAD_CLASS);
		}

		if (packageName == null || packageName.length() == 0) {
			Activator.throwClassNotFoundException(name + ": Package not specified", Log.LOAD_CLASS);
		}

        // The lookup needs Activator.bc, so a class can only be loaded while the bundle is
        // started.
        if (packAdmin == null) {
            BundleContext bc = Activator.bc;
            if (bc != null) {
                servRef = bc.getServiceReference(PackageAdmin.class.getName());
                if (servRef != null) {
                    packAdmin = (PackageAdmin)bc.getService(servRef);
                    if (packAdmin == null) {
            			Activator.throwClassNotFoundException(name + ": Package admin is unavailable", Log.LOAD_CLASS);
                    }
                } else {
        			Activator.throwClassNotFoundException(name + ": Home Device Manager Util bundle is not started", Log.LOAD_CLASS);
                }
            } else {
    			Activator.throwClassNotFoundException(name + ": Home Device Manager Util bundle is not started", Log.LOAD_CLASS);
            }
        }

        // Null when no bundle currently exports the package.
        ExportedPackage expPack =packAdmin.getExportedPackage(packageName);
		if (expPack == null) {
			Activator.throwClassNotFoundException(name + ": Package " + packageName + " not found", Log.LOAD_CLASS);
		}
		
		Bundle expBundle = expPack.getExportingBundle();
		if (expBundle == null) {
			Activator.throwClassNotFoundException(name + ": The exported package " + packageName + " has become stale", Log.LOAD_CLASS);
			
		}
		Class clz = expBundle.loadClass(name);

		if (Log.getDebugLoadClass()) {
			Log.debugLoadClass(name, null);
		}
		return clz;
	}
    
    /**
     * The service is released only while the bundle context is still set; the cache is cleared
     * either way, so the next load looks PackageAdmin up again.
     */
    public static void close() {
        if (packAdmin != null) {
            if (Activator.bc != null) {
                Activator.bc.ungetService(servRef);
            }
            packAdmin = null;
        }
    }
}
