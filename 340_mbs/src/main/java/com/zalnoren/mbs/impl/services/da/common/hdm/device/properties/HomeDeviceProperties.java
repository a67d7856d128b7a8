/*
 * Presents one HomeDevice as a read-only Dictionary whose only working operation is get(), which
 * answers fixed device attributes, device-class-object properties or the device's generic
 * properties. Each key is trimmed and lowercased, then dispatched on its first character to the
 * known attribute names, and any other key falls through to the device-class check and then to the
 * device's own property lookup. Device class data is loaded on first need into a pooled ClassArray
 * and cached in public fields, which the companion pool fills when leasing and clears on release.
 * The isSet flag chooses the preset adapter name and parent UID over the wrapped device's values.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.device.properties;

import com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert;
import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;

public class HomeDeviceProperties extends Dictionary<String, Object> {
	private static final String LOWER_UID = "uid"; //$NON-NLS-1$
	private static final String LOWER_PARENT_UID = "parent.uid"; //$NON-NLS-1$
	private static final String GET_FILTER_PROPERTY_METHOD = "getFilterProperty"; //$NON-NLS-1$
	/**
	 * Parameter types for the reflective lookup of getFilterProperty(String).
	 */
	private static final Class[] STRING_CLASS = new Class[] {String.class};
	
	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> keys() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<Object> elements() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Assigned by the pool before each lease; every lookup except an empty key dereferences it.
	 */
	public HomeDevice wrapped;
	
	// lazy init fields;
	public String adapterName;
	public String parentUID;
	/**
	 * Affects only the adapter and parent.uid keys; all other keys always read from wrapped.
	 */
	public boolean isSet; // if true, use the set values, else wrapped.getXXX()
	/**
	 * Stays null both before loading and when the device has no classes, so an empty result is
	 * queried again on later lookups.
	 */
	public Class[] devClasses;
	/**
	 * Holds class names in the same order as devClasses, so one index addresses both arrays.
	 */
	public String[] devClassesNames;
	/**
	 * Lowercased copy of devClassesNames, used for the case-insensitive class match.
	 */
	public String[] devClassesLowerCase;
	/**
	 * Reflective getFilterProperty method, looked up once and reused until release.
	 */
	public Method getFilterMethod;
	/**
	 * Carries the value found by isDCOProperty back to get, because that method can return only a
	 * boolean.
	 */
	public Object dcoValue;
	
	/**
	 * Borrowed from classArrayPool in getDeviceClassesInfo and handed back by the pool's release.
	 */
	public ClassArray classArray;
	
	public ClassArrayPool classArrayPool;
	
	public HomeDeviceProperties(ClassArrayPool classArrayPool) {
		this.classArrayPool = classArrayPool;
	}
	
	/**
	 * Looks up a property by its case-insensitive, trimmed key.
	 * @param key
	 * @return the property value or null
	 */
	@Override
	public Object get(Object key) {
		// A key that is not a String throws ClassCastException. The trimmed key keeps its original
		// case for the getter fallback in isDCOProperty.
		String propKey = ((String)key).trim(); // the value should be trimmed()
		
		String keyLower = propKey.toLowerCase();
		
		// Guards charAt below. A blank key such as "  " trims to empty and yields null.
		if(keyLower.length() == 0) {
			return null;
		}
		switch (keyLower.charAt(0)) {
		case 'a':
			if("adapter".equals(keyLower)) { //$NON-NLS-1$
				if(isSet == true) {
					return adapterName;
				}
				ProtocolAdapterInfo adapterInfo = wrapped.getProtocolAdapterInfo();
				return adapterInfo == null ? null : adapterInfo.getName();
			}
			break;
		case 'd':
			if("device.classes".equals(keyLower)) { //$NON-NLS-1$
				if(devClasses == null) {
					getDeviceClassesInfo();
				}
				return devClassesNames;
			}
			break;
		case 'e':
			if("error.code".equals(keyLower)) { //$NON-NLS-1$
				HomeDeviceError error = wrapped.getError();
				// The raw error code is mapped through HDMUtility.getError before it is returned.
				return error == null ? null : HDMUtility.getError(error.getCode());
			} else if("error.message".equals(keyLower)) { //$NON-NLS-1$
				HomeDeviceError error = wrapped.getError(); 
				return error == null ? null : error.getMessage();
			}
			break;
		case 'n':
			if("name".equals(keyLower)) { //$NON-NLS-1$
				return wrapped.getName();
			} 
			break;
		case 'p':
			if(LOWER_PARENT_UID.equals(keyLower)) {
				return isSet ? parentUID :  wrapped.getParentUID();
			}
			break;
		case 's':
			if("status".equals(keyLower)) { //$NON-NLS-1$
				return String.valueOf(wrapped.getStatus());
			} 
			break;
		case 't':
			if("type".equals(keyLower)) { //$NON-NLS-1$
				return wrapped.getType();
			} else if("timestamp.added".equals(keyLower)) { //$NON-NLS-1$
				// Boxed so that the Dictionary can return it as an Object.
				return new Long(wrapped.getTimestampAdded());
			} 
			break;
		case 'u':
			if(LOWER_UID.equals(keyLower)) { 
				return wrapped.getUID();
			} 
			break;
		case 'v':
			if("vendor".equals(keyLower)) { //$NON-NLS-1$
				return wrapped.getVendor();
			} else if("version".equals(keyLower)) { //$NON-NLS-1$
				return wrapped.getVersion();
			} 
			break;
		default:
			break;
		}
		// isDCOProperty must run first because it sets dcoValue, and keys it rejects go to the
		// device with their lowercased spelling.
		return isDCOProperty(propKey, keyLower) ? dcoValue : wrapped.getProperty(keyLower);
	}
	
	/**
	 * For "a.Meter.Level" the prefix "a.meter" is matched against the lowercased class names, and
	 * the original-case name then fetches the DCO. The suffix "level" is resolved to a property
	 * name, and the method returns true with dcoValue as the answer, which may be null. It returns
	 * false when the key has no dot, no class matches, or the suffix names neither a property nor
	 * a getter.
	 */
	private boolean isDCOProperty(String property, String lowerProperty) {
		boolean isDCOProperty = false;
		int index = property.lastIndexOf('.');
		if(index != -1) {
			if(devClassesLowerCase == null) {
				if(devClasses == null) {
					getDeviceClassesInfo();
				}
				devClassesLowerCase = CommonUtility.convertStringArrayToLowerCase(devClassesNames);
			}
			if(devClasses != null) {
				String propDevClass = lowerProperty.substring(0, index);
				int dcIndex = CommonUtility.indexOf_Null(devClassesLowerCase, propDevClass);
				if(dcIndex != -1) {
					// getDeviceClassObject is given the class name in its original case.
					propDevClass = devClassesNames[dcIndex];
					DeviceClassObject dco = wrapped.getDeviceClassObject(propDevClass);
					isDCOProperty = true;
					// Cleared so a previous lookup's value cannot leak into this one.
					dcoValue = null;
					if(dco != null) {
						String lowerProp = lowerProperty.substring(index + 1);
						// The suffix "type" is reserved and returns the DCO type instead of a
						// property.
						if(lowerProp.equals("type")) { //$NON-NLS-1$
							dcoValue = dco.getType();
						} else {
							String[] dcoProps = dco.getPropertyNames(); // HDM maybe return null if no props
							String[] lowerProps = CommonUtility.convertStringArrayToLowerCase(dcoProps);
							
							String correctDCOProp = getDCOProperty(lowerProps, dcoProps, lowerProp);

							if(correctDCOProp != null) {
								// The value is read only when the class exposes a getter.
								// Otherwise the key still counts as a DCO property, with a null
								// value.
								boolean isReadable = HDMConvert.getGetterMethod(devClasses[dcIndex], correctDCOProp) != null;
								dcoValue = isReadable ? getDCOPropertyValue(dco, correctDCOProp) : null;
							} else {
								String dcoProperty = property.substring(index + 1);
								// The suffix is not among the property names, so the key is
								// accepted as a DCO property with a null value only if a getter
								// exists for the suffix as typed.
								isDCOProperty = HDMConvert.getGetterMethod(devClasses[dcIndex], dcoProperty) != null; // check if its valid method
							}
						}
					}
				}
			}
		}
		return isDCOProperty;
	}
	
	private void getDeviceClassesInfo() {
		classArray = classArrayPool.get();
		HDMUtility.getFullDeviceClasses(wrapped, classArray);
		int size = classArray.size();
		// No classes leaves both fields null, so isDCOProperty skips the class match.
		if(size == 0) {
			devClasses = null;
			devClassesNames = null;
		} else {
			devClasses = classArray.get();
			devClassesNames = getDeviceClassesNames(size);
		}
	}
	
	/**
	 * returns original property name; an exact match wins over a case-insensitive one
	 * @param lowerDCOProps
	 * @param dcoProps
	 * @param dcoProperty
	 * @return the original property name or null
	 */
	private static String getDCOProperty(String[] lowerDCOProps, String[] dcoProps, String dcoProperty) {
		// A device class object that has no property names yields no match.
		if(lowerDCOProps == null) {
			return null;
		}
		String dcoProp = null;
		// For names {"Level","level"} and the lookup "level", i=0 records "Level" as a
		// case-insensitive match, then i=1 returns "level" as the exact match.
		for (int i = 0; i < lowerDCOProps.length; i++) {
			if(dcoProps[i].equals(dcoProperty)) {
				return dcoProps[i];
			} 
			if(lowerDCOProps[i].equals(dcoProperty)) {
				dcoProp = dcoProps[i];
			}
		}
		return dcoProp;
	}
	
	/**
	 * Reads the value through the "kernel" field declared on the DCO's superclass by invoking its
	 * getFilterProperty(String).
	 */
	private Object getDCOPropertyValue(DeviceClassObject dco, String dcoProperty) {
		Object result = null;
		try {
			Field dcoKernel = dco.getClass().getSuperclass().getDeclaredField("kernel"); //$NON-NLS-1$
			if(getFilterMethod == null) {
				getFilterMethod = dcoKernel.getType().getDeclaredMethod(GET_FILTER_PROPERTY_METHOD, STRING_CLASS);
			}
			result = getFilterMethod.invoke(dcoKernel.get(dco), dcoProperty);
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			// A HomeDeviceException from the kernel means there is no value, so null is returned.
			if(target instanceof HomeDeviceException) {
				return null;
			} 
			if(target instanceof RuntimeException) {
				throw (RuntimeException)target;
			}
			if(target instanceof Error) {
				throw (Error)target;
			}
			// Other checked exceptions are rethrown unchecked and keep only their message.
			throw new RuntimeException(target.getMessage());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchMethodException e) {
		} catch (NoSuchFieldException e) {
		}
		// A missing kernel field or filter method leaves result null.
		return result;
	}
	
	private String[] getDeviceClassesNames(int size) {
		String[] devClassesNames = new String[size];
		for (int i = 0; i < size; i++) {
			devClassesNames[i] = devClasses[i].getName();
		}
		return devClassesNames;
	}
}
