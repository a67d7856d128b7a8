package com.zalnoren.mbs.impl.services.da.common.loader;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.osgi.framework.Bundle;

// The class BundleDeviceClassLoader is a class loader that loads device class
// implementation accessible in the class path of a given bundle. A bundle has
// a corresponding class loader at any one time.
public class BundleDeviceClassLoader extends ClassLoader {

	// package name of the ASM library to load
    private static final String ASM_PREFIX = "org.objectweb.asm";

	// cache of library class bytes
	private static HashMap<String, byte[]> libraryClassBytes = new HashMap<String, byte[]>(16, 1.0f);

	// enclosing Device Class Loader
	private DeviceClassLoader dcLoader;

	// serialize device class loading through this class loaders
	private Object loaderLock;

	// whether loading is executed in a privileged mode
	// when a security manager is present
	private boolean isUnsecureLoading;

	// loads are locked per class name, not on the whole loader, so two loaders
	// forwarding loads to each other at the same time do not deadlock
	static {
		registerAsParallelCapable();
	}

	// bundle class loader constructor
	public BundleDeviceClassLoader(DeviceClassLoader loader, Object lock) {
		// The lock is shared with the enclosing loader and its data, and it serializes lookups of
		// the exporting bundle.
		loaderLock = lock;
		dcLoader = loader;
		// Loading starts in privileged mode. Only a forwarded load turns it off, and only for that
		// call.
		isUnsecureLoading = true;
	}

	/**
	 * Another loader that forwards a load here sets this to false while holding this object's
	 * monitor and sets it back to true afterwards. That keeps the forwarded call from wrapping
	 * itself in a second privileged block.
	 */
	public void setUnsecureLoading(boolean isUnsecureLoading) {
		this.isUnsecureLoading = isUnsecureLoading;
	}

	// checks whether the class name argument represents an interface/class
	// which is a device class the class is loaded from this loader otherwise
	// returns the loaded class for the argument interface/class name
	protected Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException {
		// The mode is read under this loader's monitor, which a forwarding loader holds while
		// the mode is off; the load itself holds only the lock of the class name.
		boolean unsecure;
		synchronized (this) {
			unsecure = isUnsecureLoading;
		}
		synchronized (getClassLoadingLock(name)) {
			// if the unsecure loading mode is set
			// execute loading actions in a privileged mode
			if(unsecure && BaseSecurity.hasSecurity()) {
				// Runs the loading through BaseSecurity with action code -1001 so it executes with
				// this loader's own privileges instead of the caller's. Every failure comes back as a
				// ClassNotFoundException.
				return (Class) BaseSecurity.privilegedCNFE(
					-1001, this,
						name, resolve? Boolean.TRUE : Boolean.FALSE);
			}
			// execute loading actions in a normal mode
			else {
				// Taken when no security manager is present or when another loader has turned off
				// unsecure mode for a forwarded load.
				return loadClassSecure(name, resolve);
			}
		}
	}

	// checks whether the class name argument represents an interface/class
	// which is a device class the class is loaded from this loader otherwise
	// returns the loaded class for the argument interface/class name
	public Class loadClassSecure(String name, boolean resolve)
		throws ClassNotFoundException {
		boolean isDebugLoading = dcLoader.getDebugLoading();
		// if debug mode is on, log a message
		if (isDebugLoading) {
			dcLoader.debugLoading("Start loading class " + name +
					" through class loader: " + this);
		}

		// check whether the class is already loaded by this class loader
		Class clz = findLoadedClass(name);
		// A class this loader has already defined must be returned again, because a class loader
		// cannot define the same name twice.
		if (clz == null) {
			// check whether the class name argument corresponds to the name of
			// the a CFM service API implementation class
			ApiLoader apiLoader = getApiLoader(name);
			// API implementation classes go to the device class provider, which receives this
			// loader so the class is created in its namespace.
			if (apiLoader != null) {
				// forward loading actions to the CFM & DA class provider
				clz = dcLoader.getDeviceClassProvider().loadClass(name, this, apiLoader);
			}
			// check whether the class name argument corresponds to the class was dynamically
            // created by the DA Core library
            else if (name.startsWith(dcLoader.getGenerateClassesPackage())) {
                // the class must be loaded
                // by bytes from the DA Core library
                clz = loadLibraryClass(name, isDebugLoading);
                // if debug mode is on, log a message
                if (isDebugLoading) {
                    dcLoader.debugLoading("The class " + name +
                            " is loaded by class loader: " + this);
                }
            }
			// classes of the ObjectWeb library are loaded by bytes
			else if (name.startsWith(ASM_PREFIX)) {
				// the class must be loaded
				// by bytes from the ObjectWeb library
				clz = loadLibraryClass(name, isDebugLoading);
				// if debug mode is on, log a message
				if (isDebugLoading) {
					dcLoader.debugLoading("The class " + name +
							" is loaded by class loader: " + this);
				}
			}
            // check whether the class which has to be loaded will be loaded from
            // this class loader or by a particular class loader of a bundle
			else {
                // try to get the class first from the HDM Core bundle
                clz = dcLoader.loadHDMCoreBundleDeviceClassSecure(name);
                // if the class is not loaded yet
               if(clz == null) {
                // String class name of the interface/class
                String packageName = dcLoader.getPackageNameByClassName(name);
                // Variable that contains the exporting bundle
                Bundle exportingBundle;
                // Variable that will contains the bundle class loader which
                // must be used for loading class with specified name
                BundleDeviceClassLoader classLoader;
                // lock to prevent the latest check
    			// performed by multiple threads at the same time
    			synchronized (loaderLock) {
    				// get the exporting bundle for the package name of the interface/class name
    				exportingBundle = dcLoader.getExportingBundle(packageName);
                    // if the package of the interface/class is exported by a bundle
    				if (exportingBundle != null) {
                        // get the bundle class loader for the exporting
                        // bundle which must be used for loading class
                        // with specified name
                        classLoader =  dcLoader.getBundleDeviceClassLoader(exportingBundle);
                    }
                    // in the absence of exporting bundle
                    // get the class bundle and
                    // the class loader for the class bundle
                    else {
                        // No bundle is recorded yet for the package, so the class's own bundle is
                        // resolved and stored. After that the exporting bundle is looked up again,
                        // and the second lookup returns what was just stored.
                        classLoader = dcLoader.getBundleDeviceClassLoader(
                                name, packageName, isDebugLoading);
                        // store the class bundle as exporting bundle
                        exportingBundle = dcLoader.getExportingBundle(packageName);
                    }
                }
                // if this class loader is the class loader of the exporting
                // bundle load the class through the exporting bundle
                if (classLoader == this) {
                    // if the class exporting bundle is uninstalled
                    // the loading mode can not be performed
                    if (exportingBundle.getState() == Bundle.UNINSTALLED) {
                        // if debug mode is on, log a message
                        if (isDebugLoading) {
                            dcLoader.debugLoading("The bundle " + exportingBundle.getLocation() +
                                    " is uninstalled");
                        }
                        // clear the cached exporting bundle
                        // for the interface/class name
                        dcLoader.clearBundleCache(exportingBundle);
                        // throw a ClassNotFoundException to inform about the failure
                        dcLoader.throwClassNotFoundException("Class : " + name, isDebugLoading);
                    }
                    // If the bundle was uninstalled above, throwClassNotFoundException is expected
                    // to throw. If it returned normally, the load would still be attempted on the
                    // uninstalled bundle.
                    try {
                        // load the class through the exporting bundle
                        clz = exportingBundle.loadClass(name);
                    } catch (IllegalStateException e) {
                        // log a warning
                        dcLoader.warningLoading(e.getMessage(), e);
                        // clear the cached exporting bundle
                        // for the interface/class name
                        dcLoader.clearBundleCache(exportingBundle);
                        // throw a ClassNotFoundException to inform about the failure
                        dcLoader.throwClassNotFoundException("Class : " + name, isDebugLoading);
                    }
                    // if debug mode is on, log a message
                    if (isDebugLoading) {
                        dcLoader.debugLoading("The class " + name + " is loaded by class loader of bundle " +
                                exportingBundle.getLocation());
                    }
                }
                // otherwise the class has to be loaded
                // from the other bundle class loader
                else {
                    // forward loading to the bundle class loader
                    // that must perform the loading of the class
                    synchronized(classLoader) {
                        // disable the unsecure loading mode
                        classLoader.setUnsecureLoading(false);
                        // The flag is restored in finally so a failed load does not leave the
                        // target loader in secure mode. Holding the target's monitor keeps
                        // concurrent forwards from interleaving the toggle.
                        try {
                            // load the class through the other bundle class loader
                            clz = Class.forName(name, true, classLoader);
                        }
                        finally {
                            // restore the unsecure loading mode
                            classLoader.setUnsecureLoading(true);
                        }
                    }
                }
              }
              // if debug loading
              // the class data was loaded from the HDM Core bundle JAR
              else if(isDebugLoading) {
                  // Reached only when the class came from the HDM Core bundle, and then only in
                  // debug mode.
                  dcLoader.debugLoading("The class " + name + " is loaded by class " +
                          "loader of bundle com.zalnoren.mbs.da.core.jar");
              }
            }
		}
		// if debug mode is on, log a message
		else if (isDebugLoading) {
			dcLoader.debugLoading("The class " + name +
					" has already been loaded by class loader: " + this);
		}
		// resolve this class and return the result class
		resolveLoadedClass(clz, resolve);
		return clz;
	}

	// loads the bytes of a class defined in the class path
	// of the DA Core and defines its class
	private Class loadLibraryClass(String name, boolean isDebugLoading)
		throws ClassNotFoundException {

		// get class bytes from the cache of library class bytes
		byte[] classBytes;
		synchronized (libraryClassBytes) {
			classBytes = libraryClassBytes.get(name);
		}

		// The cache is static and shared by all instances, so each loader defines its own class
		// from the same bytes. Access to the HashMap is guarded by the map's own monitor, since
		// instances otherwise serialize only on their own monitors.
		if(classBytes == null) {
  			// if debug mode is on, log a message
            if (isDebugLoading) {
                dcLoader.debugLoading("The bytes of class " + name +
                        " has to be read from bundle com.zalnoren.mbs.da.core.jar");
            }
			// format the file name
			String file = name.replace('.', '/') + ".class";
			InputStream in = dcLoader.getDACoreClassLoader().getResourceAsStream(file);
			// the class resource is not available
			if (in == null) {
				dcLoader.throwClassNotFoundException("Class : " + name, isDebugLoading);
				// Reached only if throwClassNotFoundException returns without throwing.
				return null;
			}
			// array output stream for reading class stream bytes
			ByteArrayOutputStream buffer;

			// read the class bytes from the class data in byte stream
			try {
				// get input stream buffer
				int length = in.available();
				// A stream reporting 0 available bytes still gets a 1024-byte chunk, so the read
				// loop keeps making progress.
				length = (length == 0) ? 1024 : length;
				// get read bytes buffer
				byte[] array = new byte[length];
				// read class data from input stream using an output stream
				buffer = new ByteArrayOutputStream(length);
				// read the bytes from the input stream
				for (int n = in.read(array); n != -1; n=in.read(array)) {
					// write them to the output buffer
					buffer.write(array, 0, n);
				}
			} catch (IOException e) {
				// log the error
				dcLoader.errorLoading(e.getMessage(), e);
				// throw a ClassNotFoundException to inform about the failure
				dcLoader.throwClassNotFoundException("Class : " + name, isDebugLoading);
				return null;
			} finally {
				try {
					// A failure while closing is ignored, because the bytes have already been read
					// or the error has been reported.
					in.close();
				} catch (IOException e) {
				}
			}
			// read bytes to buffer
			classBytes = buffer.toByteArray();
    		// add class bytes to the cache of library class bytes
    		synchronized (libraryClassBytes) {
    			libraryClassBytes.put(name, classBytes);
    		}
            // if debug mode is on, log a message
            if (isDebugLoading) {
                dcLoader.debugLoading("The bytes of class " + name +
                        " are read from bundle com.zalnoren.mbs.da.core.jar : " +
                        classBytes.length + " bytes");
            }
		}
		// if debug mode is on, log a message
		else if(isDebugLoading) {
			dcLoader.debugLoading("The bytes of class " + name +
					" have already been read from bundle com.zalnoren.mbs.da.core.jar and will not be read again" );
		}
		// create the library class from the read bytes
		return defineClass(name, classBytes, 0, classBytes.length);
	}

	// defines a class with the protection domain of this class loader's class
	public Class defineClassInternal(String name, byte[] bytes, int offset, int length) {
		// Unlike loadLibraryClass, the class is defined with this loader class's protection
		// domain, not the default one.
		return defineClass(name, bytes, offset, length, this.getClass().getProtectionDomain());
	}

	// return the Device Class Loader cache directory local pathname
	// or null if a cache directory is not accessible this pathname
	// should be used as path for the temporal storing of files
	public String getCacheDir() {
		return dcLoader.getCacheDir();
	}

	// return the bundle whose class loader is this Bundle Device Class Loader
	public Bundle getBundle() {
		return dcLoader.getBundle(this);
	}

	// return the bundle of the class specified by the class name argument using
	// the Device Class Loader resolving method and optionally throw an exception
    // in the case of the argument class has not been found
    public Bundle getClassBundle(String className, boolean exception)
        throws ClassNotFoundException {
        return dcLoader.getClassBundle(className, exception);
	}

	// returns a pathname to the device class archive to the given bundle
	// or null if there is no such archive or it is not accessible
    public String getClassArchive(Bundle bundle) {
        return dcLoader.getClassArchive(bundle);
    }

    // returns a CFM & DA API loader to check is there is such a requested class entry
    // or null if there isn't
    public ApiLoader getApiLoader(String name) {
        return dcLoader.getApiLoader(name);
    }

	// resolve loaded class on request of the Class loadClass method through
	// the Class resolveClass method
	private void resolveLoadedClass(Class clz, boolean resolve) {
		if(resolve) {
			resolveClass(clz);
		}
	}

}
