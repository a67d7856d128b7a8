package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.db.CustomTypeHandler;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom type handler for storage operations.
 */
public class CustomTypeHandlerImpl implements CustomTypeHandler {
	private static final int TYPE_BEAN = 1001;
	private static final int TYPE_BEAN_ARRAY = TYPE_BEAN + 1;
	/**
	 * Marker stored in place of a property whose getter returns the bean itself, so a
	 * self-reference is written without recursing.
	 */
	private static final Byte THIS_OBJECT = new Byte((byte)-101);
			
	@Override
	public Object read_Value(int type, InputStream is, DeviceClassLoader deviceClassLoader) 
			throws Exception {
		switch (type) {
			case TYPE_BEAN:
				return read_Bean(is, deviceClassLoader);
			case TYPE_BEAN_ARRAY:
				return read_BeanArray(is, deviceClassLoader);
			default:
				// Unknown type codes end in the utility's exception; the null return only
				// satisfies the compiler.
				StorageUtility.throwIOExceptionForUnsupportedType(type);
				return null;
		}
	}
	
	@Override
	public void write_Value(Object value, OutputStream os) throws Exception {
		// Any array is cast to Object[]; a primitive array here would fail the cast.
		if (value.getClass().isArray()) {
			PDataStream.writeInt(TYPE_BEAN_ARRAY, os);
			write_BeanArray((Object[])value, os);
		} else {
			PDataStream.writeInt(TYPE_BEAN, os);
			write_Bean(value, os);
		}
	}
	
	private Object read_BeanArray(InputStream is, DeviceClassLoader deviceClassLoader) 
					throws Exception {
		int len = PDataStream.readInt(is);
		String className = PDataStream.readUTF(is).intern();
		
		// create the new bean array.
		Object array = StorageUtility.createArray(className, len, deviceClassLoader);
		
		// The elements are read even without an array, so the stream stays positioned after it.
		for (int i = 0; i < len; i++) {
			Object element = read_Bean(is, deviceClassLoader);
			if (array != null) {
				Array.set(array, i, element);
			}
		}
		return array;
	}
	
	private Object read_Bean(InputStream is, DeviceClassLoader deviceClassLoader) throws Exception {
		String beanClassName = PDataStream.readString(is);
		// A null class name is how a null bean was written, giving a null element on read.
		if (beanClassName == null) {
			return null;
		}
		beanClassName = beanClassName.intern();
		
		Class<?> beanClass;
		try {
			beanClass = StorageUtility.loadClass(beanClassName, deviceClassLoader);
		} catch (Throwable t) {
			LogInternal.errorStorage("Unable to load bean class '" + beanClassName + "'.", t);
			StorageUtility.read_Map(is, deviceClassLoader, this);
			return null;
		}
		
		// Create a new object instance.
		Object object = HDMConvert.createBean(null, beanClass);
		
		// read the map of bean properties.
		Map<Object, Object> beanProps = StorageUtility.read_Map(is, deviceClassLoader, this);
		Iterator<Map.Entry<Object, Object>> iterator = beanProps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, Object> prop = iterator.next();
			Object[] obj;
			try {
				// Each property is set on its own; a failing setter is logged and the rest of the
				// properties still get applied.
				obj = getSetMethodAndValue(object, beanClass, beanClassName,
						(String)prop.getKey(), prop.getValue());
				if (obj != null) {
					((Method)obj[0]).invoke(object, (Object[])obj[1]);
				}
			} catch (Throwable e) {
				LogInternal.errorStorage("Unable to invoke set property '" 
									+ prop.getKey() + "' operation with stored value '"
									+ StorageUtility.toLogString(prop.getValue())
									+ "' for class '" + beanClassName + "'.", e);
			}
		}
		return object;
	}
	
	/**
	 * Return the set method and its correct parameter for bean set property.
	 * @param bean The bean object.
	 * @param beanClass The bean class.
	 * @param beanClassName The bean class name.
	 * @param property The property name.
	 * @param value The property value.
	 * @return The array of 2 elements. First is the set method of the bean the second is
	 * the array of correct parameters of the set method.
	 * @throws IOException Throw if a set method does not exists for the property.
	 * @throws InvocationTargetException If a bean recursive reference is used and the creation
	 * of the bean throws exception.
	 * @throws IllegalAccessException If the creation of the bean throws exception.
	 * @throws InstantiationException If the creation of the bean throws exception.
	 */
	private static Object[] getSetMethodAndValue(Object bean, Class<?> beanClass, 
							String beanClassName, String property, Object value) 
			throws IOException, InvocationTargetException, IllegalAccessException, 
					InstantiationException {
		Method[] methods = beanClass.getMethods();
		// The setter name is "set" plus the property with its first letter upper-cased, e.g.
		// "level" gives "setLevel". An empty property name throws StringIndexOutOfBoundsException.
		String methodName = "set" + Character.toUpperCase(property.charAt(0)) 
								+ property.substring(1);
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				Class<?>[] types = methods[i].getParameterTypes();
				if (types != null && types.length == 1) {					
					// Correct the bean recursive reference. 
					if (beanClass.equals(types[0]) && THIS_OBJECT.equals(value)) {
						value = bean;
					}
					Object[] data = new Object[] {HDMConvert.getCorrectValue(bean, types[0], 
															value, false)};
					// The first public one-argument setter with the matching name wins; overloads
					// are not compared.
					return new Object[] {methods[i], data};
				}
			}
		}
		
		// If the bean class has no correct set property operation. 
		throw new IOException("The bean class " + beanClassName 
				+ " has no setter method for property " + property);
	}
	
	private void write_BeanArray(Object[] beans, OutputStream os) throws Exception {
		int len = beans.length;
		PDataStream.writeInt(len, os);
		
		// Write the component bean class name.
		PDataStream.writeUTF(beans.getClass().getComponentType().getName(), os);
		
		// Write the elements of the array.
		for (int i = 0; i < len; i++) {
			if (beans[i] == null) {
				// A false boolean marks a null element; read_Bean sees it as a null class name.
				PDataStream.writeBoolean(false, os);
			} else {
				write_Bean(beans[i], os);
			}
		}
	}
	
	private void write_Bean(Object bean, OutputStream os) throws Exception {
		Map<String, Object> beanProps = new HashMap<String, Object>(5, 1);
		Method[] methods = bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			Class<?>[] params = methods[i].getParameterTypes();
			Class<?> result = methods[i].getReturnType();
			// Only public instance getters without parameters count, and getClass is excluded so
			// the class is not stored as a property.
			if (((methods[i].getModifiers() & Modifier.STATIC) == 0)
						&& params.length == 0
						&& !(result == Class.class && name.equals("getClass"))) {
				// Correct get or isGet methods of the bean.
				if (name.startsWith("get") && name.length() > 3) {
					name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				} else if (name.startsWith("is") && name.length() > 2
						&& (result == Boolean.TYPE || result == Boolean.class)) {
					name = Character.toLowerCase(name.charAt(2)) + name.substring(3);
				} else {
					// skip all the other methods.
					continue;
				}
				Object value = methods[i].invoke(bean);
				if (value == null) {
					beanProps.put(name, null);
				} else {
					// Self-reference is found with equals, so a property value merely equal to the
					// bean is also stored as the marker.
					if (value.equals(bean)) {
						// This is a recursive reference.
						beanProps.put(name, THIS_OBJECT);
					} else {
						beanProps.put(name, value);
					}
				}
			}
		}
		// Write the bean class name.
		PDataStream.writeString(bean.getClass().getName(), os);
		
		// Write the map with properties.
		StorageUtility.write_Map(beanProps, os, this);
	}
}
