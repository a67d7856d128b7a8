/*
 * Supplies device classes to a BundleDeviceClassLoader. loadClass first looks for real class bytes
 * in the bundle that owns the class name and defines them through the loader. If none are found,
 * it generates the bytes by passing the reflective generateClassBytes method to the ApiLoader.
 * Bytes read from bundles are cached per bundle id and class name, so later loads skip the
 * resource read. clearBundleCache and clearCache drop entries from that cache. With a null
 * ApiLoader no lookup happens at all and null is returned.
 */
package com.zalnoren.mbs.impl.services.da.loader.def;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.BundleDeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassProvider;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import org.osgi.framework.Bundle;

/**
 * Implementation of <code>DeviceClassProvider</code>.
 */
public class DeviceClassProviderImpl implements DeviceClassProvider {
   
    /**
     * The constant for generation the class
     */
    private static final String GENERATE_METHOD = "generateClassBytes";
    
    /**
     * Caches bundle code for the device class
     */
    private HashMap<Long,HashMap<String,byte[]>> providers = new HashMap<Long,HashMap<String,byte[]>> (10);
    
    /**
     * Resolved once by getGenerateMethod through the first loader that needs it, and reused for
     * every later generated class.
     */
    private java.lang.reflect.Method generateMethod = null;
    
    /**
     * Creates instance of the class
     */
    public DeviceClassProviderImpl() {
        super();
    }
    
    /**
     * Load device class.
     * @param name to get the byte class.
     * @param dcLoader to get the class bundle.
     * @param apiLoader to generateClass
     * @return Class. 
     * @throws ClassNotFoundException
     * 
     */
    public Class loadClass(String name, BundleDeviceClassLoader dcLoader, ApiLoader apiLoader) 
    	throws ClassNotFoundException {
        
        Class clz = null;
        boolean isDebugLoading = LogInternal.getDebugLoading();
        if (apiLoader != null) {
          // A class the bundle ships takes priority; the method is generated only when
          // loadBundleClass returns null.
          clz = loadBundleClass(name, dcLoader, isDebugLoading);
          if(clz == null) {
            // Fills generateMethod or reports ClassNotFoundException, so the field is set before
            // it is passed to apiLoader.
            getGenerateMethod(name, dcLoader);
        	byte[] bytes = null;
            try {
              bytes = apiLoader.generateClass(generateMethod, name, dcLoader);
            } catch (IllegalAccessException ex) {
              LogInternal.errorLoading(ex.getMessage(), ex);
              // Failure is reported through Utility.throwClassNotFoundException; if control comes
              // back, null is returned.
              Utility.throwClassNotFoundException("Class : " + name, isDebugLoading);
              return null;
            } catch (InvocationTargetException ex) {
              LogInternal.errorLoading(ex.getMessage(), ex);
              Utility.throwClassNotFoundException("Class : " + name, isDebugLoading);
              return null;
            }
            clz = dcLoader.defineClassInternal(name, bytes, 0, bytes.length);
          }
          if (isDebugLoading) {
            LogInternal.debugLoading("The class " + name + " is loaded by class loader: " + dcLoader);
          }
        }
        return clz;
    }
    
    private void getGenerateMethod(String name, BundleDeviceClassLoader dcLoader) throws ClassNotFoundException {
        if (generateMethod == null) {
            // Loaded and initialised through dcLoader itself, so the generator class comes from
            // that loader's view of the classes.
            Class<?> cls = Class.forName("com.zalnoren.mbs.impl.services.da.common.loader.def.generate.GenerateClass", true, dcLoader);
			try {
				// The signature must match exactly: one Class parameter followed by four String
				// parameters.
				generateMethod = cls.getMethod(GENERATE_METHOD, new Class[] {Class.class, String.class, String.class, String.class, String.class});
			} catch (NoSuchMethodException ex) {
				LogInternal.errorLoading(ex.getMessage(), ex);
				Utility.throwClassNotFoundException("Class : " + name, LogInternal.getDebugLoading());
			}
            // Covers the case where the lookup failed and the utility call above returned without
            // throwing.
            if (generateMethod == null) {
              Utility.throwClassNotFoundException("Class : " + name, LogInternal.getDebugLoading());
            }
        }
    }

    /**
     * Clear cache from device class cod.
     * @param bundle to get the bundle id.
     * @param dcLoader parameter for the implementation.
     */
    public void clearBundleCache(Bundle bundle, DeviceClassLoader dcLoader) {
        // Keyed by the boxed bundle id, matching how loadBundleClass stores entries; the loader
        // argument plays no part.
        providers.remove(new Long(bundle.getBundleId()));
    }

    /**
     * Remove all elements from caches.
     * @param dcLoader parameter for the implementation.
     */
    public void clearCache(DeviceClassLoader dcLoader) {
        providers.clear();
    }

    /**
     * Load class in real time.
     * @param name of class.
     * @param dcLoader parameter for the implementation.
     * @param isDebugLoading boolean
     * @return loaded class.
     */
    private Class loadBundleClass(String name, BundleDeviceClassLoader dcLoader, boolean isDebugLoading) {
        Bundle bundle = null;
        try {
			// A ClassNotFoundException is treated the same as a null bundle, so the caller falls
			// back to generation.
			bundle = dcLoader.getClassBundle(name, false);
		} catch (ClassNotFoundException ex) {
		}  
        if(bundle == null) {
            return null;
        }
        long bundleId = bundle.getBundleId();
        // Two-level lookup: bundle id first, then the fully qualified class name.
        HashMap<String, byte[]> bundleClassBytes = providers.get(new Long(bundleId));
        byte[] classBytes = null;
        if (bundleClassBytes != null) {
        	classBytes = bundleClassBytes.get(name);
        }
        if (classBytes == null) {
          if (isDebugLoading) {
            LogInternal.debugLoading("The bytes of class " + name + " has to be read from bundle " + 
                                     bundle.getSymbolicName());
          }
          // For example, com.a.B becomes the resource path com/a/B.class.
          String file = name.replace('.', '/') + ".class";
          URL url = bundle.getResource(file);
          if (url == null) {
            if (isDebugLoading) {
              LogInternal.debugLoading("The bytes of class " + name + " are not found in bundle " + 
                                       bundle.getSymbolicName());
            }
            return null;
          }
          InputStream in = null;
          ByteArrayOutputStream bOut;
          try {
            in = url.openConnection().getInputStream();
            // available() only sets the chunk size; the loop reads until -1, so the whole resource
            // is copied whatever it reports.
            int length = in.available();
            if(length == 0) {
              // fall back to a default buffer size when nothing is reported as available
              length = 1024;
            }
            // For example, when available() reports 0, a 3000-byte class is copied in 1024-byte
            // chunks until the stream ends.
            byte[] bytes = new byte[length];
            bOut = new ByteArrayOutputStream(length);
            for (int tempLength = in.read(bytes); tempLength != -1; tempLength = in.read(bytes)) {
              bOut.write(bytes, 0, tempLength);
            }
          } catch (IOException ex) {
            LogInternal.errorLoading(ex.getMessage(), ex);
            // The stream is still closed by the finally block, and the failure makes the caller
            // try generation.
            return null;
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException e) {
              }
            }
          }
          classBytes = bOut.toByteArray();
          if (bundleClassBytes == null) {
            // With load factor 1.0 the per-bundle map only grows after its ninth entry.
            bundleClassBytes = new HashMap<String, byte[]>(8, (float)1.0);
            providers.put(new Long(bundleId), bundleClassBytes);
          }
          bundleClassBytes.put(name, classBytes);
          if (isDebugLoading) {
            LogInternal.debugLoading("The bytes of class " + name + " are read from bundle " + 
                                     bundle.getSymbolicName() + " : " +  classBytes.length + " bytes");
          }
        } else {
          if (isDebugLoading) {
            LogInternal.debugLoading("The bytes of class " + name + " have already been read from bundle " + 
                                     bundle.getSymbolicName() + " and will not be read again");
          }
      }
 
      // Both freshly read and cached bytes are defined here through the supplied loader.
      Class clz = dcLoader.defineClassInternal(name, classBytes, 0, classBytes.length);
      
      return clz;
    }
    
}
