/*
 * Builds configured objects from property maps and turns loosely typed property values into typed
 * ones. createConfigurable accepts a Map or a Dictionary and switches to doPrivileged when a
 * security manager is installed. It then loads the class named after the given type plus "Impl"
 * through that type's loader, instantiates it and hands it the properties through
 * ManagedService.updated. The Converter constants map one raw value to one target type, falling
 * back to a default, and asList and asArray apply a converter to each element of a collection,
 * array or comma-separated string. The assert and get helpers throw ConfigurationException
 * carrying the property name.
 */
package com.zalnoren.mbs.services.metatype.annotations;

import com.zalnoren.mbs.osgi.Activator;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public final class Configurable {
	
	/**
	 * Shared by all callers; created once at class initialisation from the bundle context
	 * Activator holds at that moment.
	 */
	static Log log = new Log(Activator.bundleContext);

	/**
	 * Every constant below returns _default when value is null or of a kind it cannot convert.
	 */
	public interface Converter<T> {
		public T convert(Object value, T _default);
	}

	public static <T> T createConfigurable(final Class<T> c, final Map<?, ?> properties) {
		Dictionary<?, ?> props = null;
		// A Dictionary that is also a Map, such as a Hashtable, is used as is; other maps are
		// copied into a Hashtable, and a null map passes on null properties.
		if(properties instanceof Dictionary) {
			props = (Dictionary) properties;
		} else if(null != properties) {
			props = new Hashtable(properties);
		}

		return createConfigurable(c, props);
	}

	public static <T> T createConfigurable(final Class<T> c, final Dictionary<?, ?> properties) {
		// Under a security manager, loading and instantiating run with this code's own permissions
		// instead of the caller's.
		if(null != System.getSecurityManager()) {
			return AccessController.doPrivileged(new PrivilegedAction<T>() {
				public T run() {
					return createConfigurable0(c, properties);
				}
			});
		}
		return createConfigurable0(c, properties);
	}

	/**
	 * Instantiates the class named after <code>c</code> with the suffix "Impl",
	 * which must be a ManagedService, and passes it the properties.
	 */
	@SuppressWarnings("unchecked")
	static <T> T createConfigurable0(final Class<T> c, 
			final Dictionary<?, ?> properties) {
		// For a class from the bootstrap loader this is null, and the following call then fails
		// into the catch below.
		ClassLoader loader = c.getClassLoader();
		try {
			// Example: for com.x.Foo the class com.x.FooImpl is loaded; it needs an accessible
			// no-argument constructor.
			Class<T> implementation = (Class<T>) loader.loadClass(c.getName()+"Impl");
			T impl = implementation.newInstance();
			((ManagedService)impl).updated((Dictionary) properties);
			return impl;
		} catch (Throwable t) {
			log.error(NLS.fmt("Cannot create configuration for class {0} " +
				"with properties {1}.", c, properties), t);
		}
		return null;
	}

	public static final Converter<Boolean>	BOOLEAN =
		new Converter<Boolean>() {
			public Boolean convert(Object value, Boolean _default) {
				if(null == value) return _default;
				if(value instanceof Boolean) return (Boolean)value;
				// Goes through intValue, so 2 gives true, while both 0 and 0.5 give false; a
				// String gives TRUE only when it equals "true" exactly, case and spaces included,
				// and FALSE otherwise, never the default.
				if(value instanceof Number) return ((Number)value).intValue() != 0;
				if(value instanceof String) return Boolean.TRUE.toString().
						equals(value) ? Boolean.TRUE : Boolean.FALSE;
				return _default;
			}
		};
	public static final Converter<Character> CHAR = 
		new Converter<Character>() {
			public Character convert(Object value, Character _default) {
				if(null == value) return _default;
				if(value instanceof Character) return (Character)value;
				// An empty or blank string gives the default.
				if(value instanceof String) {
					String s = value.toString().trim();
					return s.length() == 0 ? _default : new Character(s.charAt(0));
				}
				return _default;
			}
		};
	public static final Converter<Byte>	BYTE = 
		new Converter<Byte>() {
			public Byte convert(Object value, Byte _default) {
				if(null == value) return _default;
				if(value instanceof Byte) return (Byte)value;
				// byteValue wraps out-of-range numbers: 300 becomes 44; other objects are parsed
				// from their trimmed toString.
				if(value instanceof Number) return new Byte(((Number)value).byteValue());
				try {
					return new Byte(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	public static final Converter<Short>	SHORT = 
		new Converter<Short>()  {
			public Short	convert(Object value, Short _default) {
				if(null == value) return _default;
				if(value instanceof Short) return (Short)value;
				// shortValue wraps, so 70000 becomes 4464.
				if(value instanceof Number) return new Short(((Number)value).shortValue());
				try {
					return new Short(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	public static final Converter<Integer> INTEGER = 
		new Converter<Integer>() {
			public Integer convert(Object value, Integer _default) {
				if(null == value) return _default;
				if(value instanceof Integer) return (Integer)value;
				// intValue truncates, so a Double 3.9 becomes 3.
				if(value instanceof Number) return new Integer(((Number)value).intValue());
				try {
					return new Integer(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	
	public static final Converter<Long> LONG = 
		new Converter<Long> () {
			public Long	convert(Object value, Long _default) {
				if(null == value) return _default;
				if(value instanceof Long) return (Long)value;
				if(value instanceof Number) return new Long(((Number)value).longValue());
				try {
					return new Long(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	public static final Converter<Float>	FLOAT = 
		new Converter<Float> () {
			public Float	convert(Object value, Float _default) {
				if(null == value) return _default;
				if(value instanceof Float) return (Float)value;
				if(value instanceof Number) return new Float(((Number)value).floatValue());
				try {
					return new Float(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	public static final Converter<Double> DOUBLE = 
		new Converter<Double>() {
			public Double	convert(Object value, Double _default) {
				if(null == value) return _default;
				if(value instanceof Double) return (Double)value;
				if(value instanceof Number) return new Double(((Number)value).doubleValue());
				try {
					return new Double(value.toString().trim());
				} catch(NumberFormatException ignore) {
				}
				return _default;
			}
		};
	public static final Converter<String> STRING = 
		new Converter<String>() {
			public String convert(Object value, String _default) {
				if(null == value) return _default;
				if(value instanceof String) return (String)value;
				// Only non-String values are trimmed; a String is returned unchanged.
				return value.toString().trim();
			}
		};
	
	@SuppressWarnings("unchecked")
	public static List asList(
		final Object value, 
		final Converter convertor,
		final List defaultValue) {
		List data = new ArrayList();
		// A null value returns defaultValue unconverted.
		if(null == value) {
			return defaultValue;
		} 
		if(value instanceof Collection) {
			data.addAll((Collection)value);
		} else if(value.getClass().isArray()) {
			int size = Array.getLength(value);
			for(int i = 0;i < size;i++) {
				data.add(Array.get(value, i));
			}
		} else {
			// Commas split with no escaping, and the pieces are not trimmed before conversion.
			StringTokenizer tok = 
				new StringTokenizer(value.toString().trim(), ",");
			while(tok.hasMoreTokens()) {
				data.add(tok.nextToken());
			}
		}
		int size = data.size();
		for(int i=0;i < size;i++) {
			// The default passed is null, so an element that fails to convert becomes null:
			// "1,x,3" with INTEGER gives [1, null, 3].
			Object converted = convertor.convert(data.get(i), null);
			data.set(i, converted);
		}
		return data;
	}
	
	public static Object asArray(
		final Object value, 
		final Class arrayType, 
		final Converter convertor,
		final Object defaultValue) {
		if(null == value) {
			// The default must be an array whose component type is exactly arrayType; it is
			// returned without conversion.
			if(null != defaultValue && (
					!defaultValue.getClass().isArray() ||
					!defaultValue.getClass().getComponentType().equals(arrayType)
					)) {
				throw new IllegalArgumentException(
						"Error the default value "+defaultValue+
						" is not array of type "+arrayType);
			}
			return defaultValue;
		}
		List data = asList(value, convertor, null);
		Object array = Array.newInstance(arrayType, data.size());
		int size=data.size();
		for(int i=0; i<size; i++) {
			// For a primitive arrayType each value is unwrapped, and a null element from a failed
			// conversion throws IllegalArgumentException.
			Array.set(array, i, data.get(i));
		}
		return array;
	}
	
	public static void assertRange(
		final String name,
		final double value, 
		final double min, 
		final double max) throws 
		ConfigurationException {
		// Both bounds are inclusive; NaN fails both comparisons and so is accepted.
		if(value < min || value > max) {
			throw new ConfigurationException(
				name, 
				"Property value not in range ["+min+", "+max+"]");
		}
	}
	
	public static void assertOptions(
		final String name,
		final String value, 
		final List<String> optionValues) throws 
		ConfigurationException {
		// A null option list means no restriction; matching uses equals, so it is case sensitive.
		if(null != optionValues && !optionValues.contains(value)) {
			throw new ConfigurationException(
				name, 
				"The value is not within the available options: "+optionValues);
		}
	}
	
	public static void assertPassword(
		final String name, final String value) throws
		ConfigurationException {
		// Counts chars, so "12345" fails and "123456" passes; a null value raises
		// NullPointerException.
		if(value.length() < 6) {
			throw new ConfigurationException(name, 
				"Password property value size is too small! It must be >= 6!");
		}
	}
	
	public static Object get(
		final String name,
		final Dictionary<?, ?> configuration, 
		final boolean required) throws ConfigurationException {
		Object ret = configuration.get(name);
		// An absent optional property simply yields null.
		if(required && null == ret) {
			throw new ConfigurationException(name, 
				"Required property is not set in the configuration data");
		}
		return ret; 
	}
		
	private Configurable(){}
}
