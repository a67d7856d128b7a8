package com.zalnoren.mbs.impl.services.hdm.pool;

import com.zalnoren.mbs.impl.services.hdm.HDMUtility;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Represents a read-only facade that is used to access HomeDevice instance properties:
 * adapter, device.classes, name, parent.uid, status, type, uid, vendor, version.
 * The data for these properties is delegated to the wrapped home device.
 * <p>
 * Additionally this facade retrieves data from the DCOs of the wrapped home device
 * for keys of the form &lt;deviceClass&gt;.&lt;property&gt;. Any other key is
 * looked up among the properties of the wrapped home device.
 * 
 * @see HomeDevicePropertiesPool
 */
public class HomeDeviceProperties extends Dictionary {
	
	HomeDevice wrapped;
	
	String adapterName;
	
	String parentUID;
	
	/**
	 * Whether adapterName and parentUID were given explicitly instead of being
	 * read from the wrapped device.
	 */
	boolean isSet;	
	
	Class[] devClasses;
	
	String[] devClassesNames;
	
	String[] devClassesLowerCase;
	
	Method getFilterMethod;
	
	/**
	 * The value of the last DCO property found by isDCOProperty.
	 */
	Object dcoValue;
	
	static Class stringClass;
	
	/**
	 * Initialised through classForName so that stringClass is cached and reused; this array is the
	 * parameter list of getFilterProperty(String).
	 */
	private static final Class[] STRING_CLASS = {stringClass == null? (stringClass = classForName("java.lang.String")) : stringClass};
	
	private static final String LOWER_UID = "uid";
	
	private static final String LOWER_PARENT_UID = "parent.uid";
	
	private static final String GET = "get";
	
	private static final String GET_FILTER_PROPERTY_METHOD = "getFilterProperty";
	
	public Object get(Object key) {
		// The key must be a String; any other type fails with ClassCastException, and null with
		// NullPointerException.
		String propKey = ((String)key).trim();
		String keyLower = propKey.toLowerCase();		
		// An empty or blank key has no first character to switch on and is answered with null.
		if(keyLower.length() == 0) return null;
		// Dispatch on the first letter so that each key is compared against only the few fixed
		// names that share it.
		switch (keyLower.charAt(0)) {
			case 'a' : {				
				if ("adapter".equals(keyLower)) {
					// When isSet is true, the explicit adapterName is returned even if it is null.
					if (isSet) return adapterName;					
					ProtocolAdapterInfo adapterInfo = wrapped.getProtocolAdapterInfo();
					return adapterInfo == null? null : adapterInfo.getName();						
				}			
				break;
			}
			case 'd' : {
				if ("device.classes".equals(keyLower)) {
					// The device classes are resolved once per borrowed instance and cached until
					// release clears them.
					if (devClasses == null){
						devClasses = (Class[])HDMUtility.getFullDeviceClasses(wrapped, true);
						if (devClasses != null) {
							devClassesNames = getDeviceClassesNames(devClasses);
						}
					}
					return devClassesNames;
				}
				break;
			}
			case 'n' : {
				if ("name".equals(keyLower)) {				
					return wrapped.getName();
				}				
				break;
			}
			case 'p' : {				
				if (LOWER_PARENT_UID.equals(keyLower)) {				
					return isSet? parentUID : wrapped.getParentUID();					
				}
				break;
			}
			case 's' : {				
				if ("status".equals(keyLower)) {				
					return String.valueOf(
						wrapped.getStatus()
					);
				}				
				break;
			}			
			case 't' : {				
				if ("type".equals(keyLower)) {				
					return wrapped.getType();
				}				
				break;
			}			
			case 'u' : {				
				if (LOWER_UID.equals(keyLower)) {
					return wrapped.getUID();
				}				
				break;
			}
			case 'v' : {				
				if ("vendor".equals(keyLower)) {
					return wrapped.getVendor();
				} else if ("version".equals(keyLower)) {
					return wrapped.getVersion();
				}				
				break;
			}
			default :
		}		
		// A key that is neither a fixed name nor a DCO property falls back to the device's own
		// properties, looked up in lower case.
		return isDCOProperty(propKey, keyLower)? dcoValue : wrapped.getProperty(keyLower);		
	}
	
	/**
	 * Checks whether the given key names a property of one of the device's DCOs
	 * (&lt;deviceClass&gt;.&lt;property&gt;) and, if so, stores its value in dcoValue.
	 */
	private boolean isDCOProperty(String property, String lowerProperty) {
		boolean isDCOProperty = false;		
		// The last dot splits the key, so in "a.b.C.prop" the class part is "a.b.C" and the
		// property part is "prop".
		int index = property.lastIndexOf('.');
		if (index != -1) {
			if (devClassesLowerCase == null) { 
				if(devClasses == null) {
					devClasses = (Class[])HDMUtility.getFullDeviceClasses(wrapped, true);
					if (devClasses != null) {
						devClassesNames = getDeviceClassesNames(devClasses);
					}			
				}
				// This can run with devClassesNames still null when the device reports no classes;
				// the devClasses check below keeps that case out of the lookup.
				devClassesLowerCase = HDMUtility.convertStringArrayToLowerCase(devClassesNames);
			}
			
			if (devClasses != null) {
				String propDevClass = lowerProperty.substring(0, index);
				int dcIndex = checkDeviceClassSupported(devClassesLowerCase, propDevClass);
				if (dcIndex  != -1) {
					propDevClass = devClassesNames[dcIndex];
					
					DeviceClassObject dco = wrapped.getDeviceClassObject(propDevClass);
					// The key counts as a DCO property once the class matches, even if the DCO is
					// missing or the value is null, so get() never falls through to the device
					// properties.
					isDCOProperty = true;
					dcoValue = null;
					
					if (dco != null) {
						String[] dcoProps = dco.getPropertyNames();						
						String[] lowerProps = HDMUtility.convertStringArrayToLowerCase(dcoProps);
						
						String dcoProperty = property.substring(index + 1);
						String lowerProp = lowerProperty.substring(index + 1);						
						
						String correctDCOProp = getDCOProperty(lowerProps, dcoProps, lowerProp);
						if (correctDCOProp != null) {
							boolean isReadable = hasGetMethod(dco.getClass(), correctDCOProp, lowerProp, true);
							dcoValue = isReadable? getDCOPropertyValue(dco, devClasses[dcIndex], correctDCOProp, lowerProp) : null;
						} else {
							// An unknown property is still claimed as a DCO property when a getter
							// matches it case-insensitively; dcoValue then stays null.
							isDCOProperty = hasGetMethod(dco.getClass(), dcoProperty, lowerProp, false);
						}
					}
				}
			}
		}
		return isDCOProperty;
	}
	
	/**
	 * Returns the DCO property name matching the given name, preferring an exact
	 * match over a case-insensitive one, or null if none matches.
	 */
	private static String getDCOProperty(String[] lowerDCOProps, String[] dcoProps, String dcoProperty) {
		if (lowerDCOProps == null) return null;
		String dcoProp = null;
		for (int i = 0; i < lowerDCOProps.length; i++) {
			// An exact match returns at once, while a case-insensitive match is kept only if no
			// exact one follows; the last case-insensitive hit wins.
			if (dcoProps[i].equals(dcoProperty)) return dcoProps[i];					
			if (lowerDCOProps[i].equals(dcoProperty)) dcoProp = dcoProps[i];
		}
		return dcoProp;
	}
	
	/**
	 * Returns the index of the given device class in the array or -1 if it is not there.
	 */
	private static int checkDeviceClassSupported(String[] devClasses, String dc) {
		for (int i = 0; i < devClasses.length; i++) {
			if (devClasses[i].equals(dc)) {
				return i;
			}
		}		
		return -1;
	}
	
	/**
	 * Reads the value of a DCO property through the DCO's getFilterProperty method.
	 * Returns null if the DCO reports a HomeDeviceException.
	 */
	private Object getDCOPropertyValue(DeviceClassObject dco, Class dc, String dcoProperty, String lowerProperty) {
		Object result = null;
		if (hasGetMethod(dc, dcoProperty, lowerProperty, true)) {
			try {				
				if (getFilterMethod == null) {
					// The method is looked up on the DCO's direct superclass and cached for the
					// lifetime of this borrowed instance.
					getFilterMethod = dco.getClass().getSuperclass().getDeclaredMethod(GET_FILTER_PROPERTY_METHOD, STRING_CLASS);					
				}				
				result = getFilterMethod.invoke(dco, new Object[] {dcoProperty});
			}catch(InvocationTargetException e) {
				Throwable target = e.getTargetException();
				// A HomeDeviceException from the DCO is reported as a null value, not as a
				// failure.
				if(target instanceof HomeDeviceException) return null;
				if (target instanceof RuntimeException) throw (RuntimeException)target;
				if (target instanceof Error) throw (Error)target;
				// A checked cause is rewrapped with only its message, so its stack trace is lost.
				throw new RuntimeException(target.getMessage());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e.getMessage());
			} catch (NoSuchMethodException e) {
				// the value stays null
			}
		}
		return result;
	}
	
	/**
	 * Checks whether the class has a public getter with a return value for the property.
	 * If isCorrect is set, the exact getter name is used, otherwise the getter name
	 * is matched case-insensitively.
	 */
	private static boolean hasGetMethod(
		Class dc,
		String property,
		String lowerProperty,
		boolean isCorrect
	) {
		if (isCorrect) {			
			// This builds the bean getter name, so "level" becomes "getLevel"; property must not
			// be empty.
			String methodPrefix = new StringBuffer().append(GET).append(Character.toUpperCase(property.charAt(0))).toString();            
            String propertySuffix = property.substring(1);            
            String methodName = new StringBuffer().append(methodPrefix).append(propertySuffix).toString();
			
			Method method = getMethod(dc, methodName);
			return method != null && method.getReturnType() != Void.TYPE;
		} 
		
		String methodName = new StringBuffer().append(GET).append(lowerProperty).toString();           
        
		Method[] methods = dc.getMethods();
		for(int i = 0; i < methods.length; i++) {                        
            String mName = methods[i].getName();
            // Only names whose fourth character is upper case, such as "getX…", are treated as
            // getters.
            if(mName.length() > 3) {
            	char ch = mName.charAt(3);
                if(Character.isUpperCase(ch) && methods[i].getReturnType() != Void.TYPE) {
                	String lowerMethodName = mName.toLowerCase();                    
                    if(lowerMethodName.equals(methodName))
                        return true;
            	}
            }
        }        
		return false;
	}
	
	/**
	 * Returns array containing full names (the package is included) of the device
	 * classes for the supported device classes.
	 * 
	 * @return array of supported device classes with full names
	 */
	private static String[] getDeviceClassesNames(Class[] devClasses) {		
		String[] devClassesNames = new String[devClasses.length];
		for(int i = 0; i < devClasses.length; i++) {
			devClassesNames[i] = devClasses[i].getName();
		}		
		return devClassesNames;
	}	
	
	/**
	 * Returns a reference to the public method with the given name that is
	 * available from the specified class or null if such a method does not
	 * exist among the methods of the class.
	 * 
	 * @param clz - a class from which the method reference will be returned
	 * @param operationMethodName - the name of the method
	 * @return a reference to the public method with the given name that is
	 * available from the specified class or null if such a method does not
	 * exist among the methods of the class.
	 */
	private static Method getMethod(Class clz, String operationMethodName) {		
		Method method = null;
		try {
			// A null parameter list means a no-argument method; any lookup failure is treated as
			// if no such method exists.
			method = clz.getMethod(operationMethodName, null);
		} catch (Throwable t) {}
		return method;
	}	
	
	public int size() {
        // This facade supports get() only; every other Dictionary operation throws.
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public Enumeration keys() {
        throw new UnsupportedOperationException();
    }

    public Enumeration elements() {
        throw new UnsupportedOperationException();
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }
    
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
