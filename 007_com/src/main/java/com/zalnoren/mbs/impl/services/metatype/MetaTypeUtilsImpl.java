/*
 * Validates and converts configuration property dictionaries against the metatype definitions
 * registered for a PID. validateProperties and the convertProperties methods take the same path:
 * finish lazy activator initialization, get the MetaTypeProvider and its ObjectClassDefinition
 * from the MetaDataManagerImpl, and resolve the providing bundle id, through dispatchPrivileged
 * when a security manager is installed. Each property key is then matched case-insensitively to an
 * AttributeDefinition and handed, by cardinality, to a single-value or a multi-value helper. The
 * check helpers record messages in an error dictionary keyed by attribute ID, while the get
 * helpers return converted objects and throw IllegalArgumentException on the first problem.
 * getTypeAndString separately reports an object's type name and string form.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.Convertor;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * <p>
 * Implementation of the <code>MetaTypeUtils</code> service.
 * </p>
 * 
 * @see MetaTypeUtils
 */
public class MetaTypeUtilsImpl implements MetaTypeUtils, PrivilegedDispatcher {

	/**
	 * Supplies the MetaTypeProvider for a PID and the id of the bundle that provides it; both
	 * public entry points depend on it.
	 */
	private MetaDataManagerImpl metaDataManager;

	/**
	 * bundle context to get metadata provider bundles from
	 */
	private BundleContext context;

	/**
	 * Runs dispatchPrivileged when a security manager is present, so the bundle-id lookup happens
	 * inside a privileged block.
	 */
	private SecurityUtil su;

	MetaTypeUtilsImpl(MetaDataManagerImpl mdm, BundleContext context) {
		this.metaDataManager = mdm;
		this.context = context;
		this.su = new SecurityUtil(false);
	}

	/**
	 * Returns null when nothing is wrong; otherwise returns messages keyed by attribute ID or
	 * property key. A validationType of 2 also reports missing required attributes. An IOException
	 * from the metadata lookup also yields null.
	 */
	public Dictionary<String, String> validateProperties(String pid, Dictionary<String, Object> props, int validationType)
			throws IllegalArgumentException {
		if (pid == null) {
			throw new IllegalArgumentException("Null pid.");
		}
		if ((props == null) || (props.size() == 0)) {
			throw new IllegalArgumentException("No properties to set!");
		}
		// Initialization must finish before the metadata manager is asked for providers.
		if (Activator.lazyInit) {
			Activator.finishInit();
		}

		try {
			MetaTypeProvider provider = metaDataManager.getMetaTypeProvider(pid, false);
			if (provider == null) {
				throw new IllegalArgumentException("No MetaTypeProvider for pid:" + pid);
			}
			// The -1 is always overwritten or left behind by a throw. RuntimeExceptions pass
			// through unchanged, and checked exceptions are rethrown as IllegalArgumentException
			// with the same message.
			long bid = -1;
			try {
				if (System.getSecurityManager() != null) {
					// Routes to dispatchPrivileged with type 0; the returned Long is unboxed into
					// bid.
					bid = (Long) su.doPrivileged(this, 0, pid);
				} else {
					bid = metaDataManager.getProvidingBundle(pid);
				}
			} catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				throw new IllegalArgumentException(e.getMessage());
			}
			ObjectClassDefinition ocd = provider.getObjectClassDefinition(pid, null);
			if (ocd == null) {
				throw new IllegalArgumentException(NLS.fmt("No ObjectClassDefinition for pid: {0}", pid));
			}
			Dictionary<String, String> errors = null;
			AttributeDefinition[] attrs = null;
			// first check if all required attributes are present
			if (validationType == 2) {
				attrs = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
				if ((attrs != null) && (attrs.length > 0)) {
					// Capacity 5 with load factor 1; the table grows as entries are added.
					errors = new Hashtable<String, String>(5, 1);
					for (int i = 0; i < attrs.length; i++) {
						if (props.get(attrs[i].getID()) == null) {
							errors.put(attrs[i].getID(), "Missing value for required attribute.");
						}
					}
				}
			}
			// check here if all present attributes have proper length
			attrs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
			// When there are no attribute definitions, no per-key checks run and only the
			// required-attribute errors, if any, are returned.
			if ((attrs != null) && (attrs.length > 0)) {
				if (errors == null) {
					errors = new Hashtable<String, String>(5, 1);
				}
				Enumeration<String> keys = props.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					Object value = props.get(key);

					// A non-String value is reported under its key and skipped, so it is never
					// matched to a definition.
					if (!(value instanceof String)) {
						errors.put(key.toString(), NLS.fmt("Non String value: {0}", value));
						continue;
					}
					// first try to find a corresponding AttrDef for this key:

					int i = 0;
					String k = key.toString();
					// Linear, case-insensitive search; the first definition whose ID matches wins,
					// and i equal to attrs.length means none matched.
					while ((i < attrs.length) && !k.equalsIgnoreCase(attrs[i].getID())) {
						i++;
					}
					if (i == attrs.length) {
						errors.put(key, "Unable to find attribute definition for this key!");
						continue;
					}
					// then apply value(s)
					if (attrs[i].getCardinality() != 0) {
						// Multivalue property
						checkMultiValueProperty(value.toString(), attrs[i], errors, context.getBundle(bid));
					} else {
						// single value property
						checkSingleValue(value.toString(), attrs[i], errors, context.getBundle(bid));
					}
				}// while
			}
			// An empty error table is turned into null, so callers can treat null as meaning the
			// properties are valid.
			return ((errors != null) && (errors.size() > 0)) ? errors : null;
		} catch (IOException ioe) {
			// no error reporting here ?
			return null;
		}

	}

	/**
	 * Strict mode: passing null as the failure list makes the first unconvertible entry throw.
	 */
	public Dictionary convertProperties(String pid, Dictionary props) throws IllegalArgumentException {
		return convertProperties0(pid, props, null);
	}

	/**
	 * Eager mode: failures are added to failedToConvert and conversion continues with the
	 * remaining entries.
	 */
	public Dictionary convertPropertiesEager(String pid, Dictionary props, List failedToConvert) throws IllegalArgumentException {
		return convertProperties0(pid, props, failedToConvert);
	}

	/**
	 * Shared conversion loop; failedToConvert decides whether a failure throws (null) or is
	 * collected (non-null).
	 */
	private Dictionary convertProperties0(String pid, Dictionary props, List failedToConvert) throws IllegalArgumentException {
		if (pid == null) {
			throw new IllegalArgumentException("Null pid.");
		}
		if ((props == null) || (props.size() == 0)) {
			throw new IllegalArgumentException("No properties to set!");
		}
		try {
			if (Activator.lazyInit) {
				Activator.finishInit();
			}
			MetaTypeProvider provider = metaDataManager.getMetaTypeProvider(pid, false);
			if (provider == null) {
				throw new IllegalArgumentException("No MetaTypeProvider for pid:" + pid);
			}
			long bid = -1;
			try {
				if (System.getSecurityManager() != null) {
					bid = (Long) su.doPrivileged(this, 0, pid);
				} else {
					bid = metaDataManager.getProvidingBundle(pid);
				}
			} catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				throw new IllegalArgumentException(e.getMessage());
			}
			ObjectClassDefinition ocd = provider.getObjectClassDefinition(pid, null);
			if (ocd == null) {
				throw new IllegalArgumentException(NLS.fmt("No ObjectClassDefinition for pid: {0}", pid));
			}
			AttributeDefinition[] attrs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
			// With no definitions the caller's dictionary itself is returned, not a converted
			// copy.
			if ((attrs == null) || (attrs.length == 0)) {
				// there are no attributes, nothing to convert:
				return props;
			}
			// all present attributes will be applied via the newly created AttrDs
			Dictionary properties = new Hashtable(props.size(), 1);
			// The result keeps the caller's key spelling even when it matched a definition ID of
			// different case.
			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = props.get(key);

				// Keys must be Strings because matching uses equalsIgnoreCase against definition
				// IDs.
				if (!(key instanceof String)) {
					if (failedToConvert == null) {
						throw new IllegalArgumentException("Non String value found:" + key);
					}
					// The list receives the key in this case and the unknown-key case, but the
					// value in the non-String-value and conversion-failure cases.
					failedToConvert.add(key);
					continue;
				}
				if (!(value instanceof String)) {
					if (failedToConvert == null) {
						throw new IllegalArgumentException("Non String value found:" + value);
					}
					failedToConvert.add(value);
					continue;
				}

				// first try to find a corresponding AttrDef for this key:

				int i = 0;
				String k = key.toString();
				while ((i < attrs.length) && !k.equalsIgnoreCase(attrs[i].getID())) {
					i++;
				}
				if (i == attrs.length) {
					if (failedToConvert == null) {
						throw new IllegalArgumentException("Unable to find AttributeDefinition for key" + key.toString());
					}
					failedToConvert.add(key);
					continue;
				}
				try {
					// Cardinality 0 selects single-value conversion; any other value selects
					// vector or array parsing.
					value = (attrs[i].getCardinality() == 0) ? getSingleValue(value.toString(), attrs[i], context.getBundle(bid))
							: getMultiValueProperty(value.toString(), attrs[i], context.getBundle(bid));
					// Only successfully converted entries reach the result, so in eager mode it
					// can hold fewer entries than props.
					properties.put(key, value);
				} catch (IllegalArgumentException iae) {
					if (failedToConvert == null) {
						throw iae;
					}
					failedToConvert.add(value);
				}// catch

			}// while
			return properties;
		} catch (IOException ioe) {
			// IOExceptions are rethrown as IllegalArgumentException carrying the same message,
			// matching the declared exception.
			throw new IllegalArgumentException(ioe.getMessage());
		}
	}

	/**
	 * Returns a two-element array: the type name at index 0 and Convertor's string form at index
	 * 1.
	 */
	public String[] getTypeAndString(Object object) throws IllegalArgumentException {
		String type = getType(object);
		String string = Convertor.objectToString(object);
		return new String[] {type, string};
	}

	/**
	 * Non-arrays return their class name, for example "java.lang.Integer". Primitive arrays return
	 * names such as "int[]". Object arrays are limited to String, Integer, Long and Double arrays,
	 * plus enum arrays, which return the bare component name without "[]". A Boolean[] therefore
	 * throws.
	 */
	private String getType(Object obj) {
		Class<? extends Object> clazz = obj.getClass();
		if (clazz.isArray()) {
			if (clazz.getComponentType().isPrimitive()) {
				String name;
				if (clazz == boolean[].class)
					name = "boolean";
				else if (clazz == byte[].class)
					name = "byte";
				else if (clazz == char[].class)
					name = "char";
				else if (clazz == short[].class)
					name = "short";
				else if (clazz == int[].class)
					name = "int";
				else if (clazz == long[].class)
					name = "long";
				else if (clazz == float[].class)
					name = "float";
				else if (clazz == double[].class)
					name = "double";
				else {
					throw new IllegalArgumentException("Unsupported type" + clazz.getName());
				}
				return name + "[]";
			} else {
				if (clazz == String[].class) {
					return "java.lang.String[]";
				}
				if (clazz == Integer[].class) {
					return "java.lang.Integer[]";
				}
				if (clazz == Long[].class) {
					return "java.lang.Long[]";
				}
				if (clazz == Double[].class) {
					return "java.lang.Double[]";
				}
				// Any Throwable from the enum check is swallowed, and the method falls through to
				// the unsupported-type exception.
				try {
					Class<?> compType = clazz.getComponentType();
					if (compType.isEnum()) {
						return compType.getName();
					}
				} catch (Throwable t) {
					/* enum support not available, fall through */
				}
				throw new IllegalArgumentException("Unsupported type" + clazz.getName());
			}
		} else {
			return clazz.getName();
		}
	}

	/**
	 * A negative cardinality means a vector, parsed with '[' and limited to -cardinality elements;
	 * a positive one means an array, parsed with '{'. For example, cardinality -3 with four parsed
	 * elements records a count error and returns.
	 */
	private static void checkMultiValueProperty(String value, AttributeDefinition def, Dictionary<String, String> errs, Bundle bundle) {
		int cardinality = def.getCardinality();
		try {
			String values[] = null;
			// try to parse valid array
			if (cardinality < 0) {
				// vector
				values = Convertor.toArray(value, '[');
				// Widening to long before negating keeps the limit correct for Integer.MIN_VALUE,
				// where -(long)cardinality is 2147483648 rather than a negative int.
				if (values.length > -(long)cardinality) {
					errs.put(def.getID(), "Elements count exceeds allowed maximum of" + (-cardinality));
					return;
				}
			} else { // cardinality>0
				// array
				values = Convertor.toArray(value, '{');
				if (values.length > cardinality) {
					errs.put(def.getID(), "Elements count exceeds allowed maximum of" + cardinality);
					return;
				}
			}

			// All code below relates to using an aray now
			StringBuffer buffer = null;
			// Each element is validated separately, and all failures are joined with "; " into a
			// single message for the attribute.
			for (int i = 0; i < values.length; i++) {
				String valid = def.validate(values[i]);
				if ((valid != null) && (valid.length() > 0)) {
					if (buffer == null) {
						buffer = new StringBuffer(50);
						buffer.append("Problems validating attribute:");
					} else {
						buffer.append("; ");
					}
					buffer.append("Value {0} exceeds its possible maximum: {1}").append(values[i]).append(", problem:").append(valid);
				}
			}
			if (buffer != null) {
				errs.put(def.getID(), buffer.toString());
			} else {
				// 101 is the enum type
				if ((def.getType() == 101) && (def instanceof AttributeDefinitionEx)) {
					// The converted object is discarded; the call only detects conversion
					// failures, which surface as IllegalArgumentException and are recorded by the
					// catch below.
					Util.getEnumObject(values, cardinality, ((AttributeDefinitionEx)def).getEnumType(), bundle);
				} else {
					// Per-element value types are only available from AttributeDefinitionEx; plain
					// definitions pass null.
					int syntaxes[] = (def instanceof AttributeDefinitionEx) ? Util.getValueTypes((AttributeDefinitionEx)def) : null;
					Util.getRealObject(values, cardinality, def.getType(), syntaxes);
				}
			}
		} catch (IllegalArgumentException ia_exc) {
			// Stored under the attribute ID, replacing any earlier message for the same ID.
			errs.put(def.getID(), ia_exc.getMessage());
		}
	}

	/**
	 * Same parsing, limits and validation as checkMultiValueProperty, but it throws on the first
	 * problem and returns the converted vector or array.
	 */
	private static Object getMultiValueProperty(String value, AttributeDefinition def, Bundle bundle) {
		int cardinality = def.getCardinality();
		String values[] = null;
		if (cardinality < 0) {
			// vector
			values = Convertor.toArray(value, '[');
			if (values.length > -(long)cardinality) {
				throw new IllegalArgumentException(NLS.fmt("No more than {0} allowed for attribute {1}", Integer.toString(-cardinality), def
						.getName()));
			}
		} else { // cardinality>0
			// array
			values = Convertor.toArray(value, '{');
			if (values.length > cardinality) {
				throw new IllegalArgumentException(NLS.fmt("No more than {0} allowed for attribute {1}", Integer.toString(cardinality), def
						.getName()));
			}
		}
		StringBuffer buffer = null;
		for (int i = 0; i < values.length; i++) {
			String valid = def.validate(values[i]);
			if ((valid != null) && (valid.length() > 0)) {
				if (buffer == null) {
					buffer = new StringBuffer(50);
					buffer.append("Problems validating attribute").append(def.getName()).append(": ");
				} else {
					buffer.append("; ");
				}
				buffer.append("Value {0} exceeds its possible maximum: {1}").append(values[i]).append(", problem:").append(valid);
			}
		}
		if (buffer != null) {
			throw new IllegalArgumentException(buffer.toString());
		} else {
			// 101 is the enum type
			if ((def.getType() == 101) && (def instanceof AttributeDefinitionEx)) {
				// Enum conversion is used only when the definition is an AttributeDefinitionEx;
				// otherwise type 101 falls through to getRealObject.
				return Util.getEnumObject(values, cardinality, ((AttributeDefinitionEx)def).getEnumType(), bundle);
			} else {
				int syntaxes[] = (def instanceof AttributeDefinitionEx) ? Util.getValueTypes((AttributeDefinitionEx)def) : null;
				return Util.getRealObject(values, cardinality, def.getType(), syntaxes);
			}
		}
	}

	/**
	 * Type 100 values are parsed as key/value sets; every other type gets a validate call followed
	 * by a trial conversion.
	 */
	private static void checkSingleValue(String value, AttributeDefinition def, Dictionary<String, String> errs, Bundle bundle) {
		// just check length if simple value (100 is the map type)
		if (def.getType() != 100) {
			String errMsg = def.validate(value);
			if ((errMsg != null) && (errMsg.length() > 0)) {
				errs.put(def.getID(), errMsg);
			} else {
				try {
					String className = (def instanceof AttributeDefinitionEx) ? ((AttributeDefinitionEx)def).getEnumType() : null;
					// The result is discarded; the conversion only detects bad data, which the
					// catch reports.
					Util.makeObject(value.toString(), def.getType(), className, bundle);
				} catch (IllegalArgumentException ia_exc) {
					errs.put(def.getID(), NLS.fmt("Illegal data received: {0}. {1}", value, ia_exc.getMessage()));
				}
			}
			return;
		}
		if (!(def instanceof AttributeDefinitionEx)) {
			errs.put(def.getID(), "AttributeDefinition class not as expected.");
			return;
		}
		// try to parse valid set
		try {
			// Parsed into a flat array of alternating entries: keys at even indexes and values at
			// odd indexes.
			String[] array = Convertor.toArray(value, '<');
			AttributeDefinitionEx ex = (AttributeDefinitionEx)def;
			// A null result means the set passed validation; otherwise the returned array holds
			// key/message pairs.
			String[] valid = ex.validate(array);
			StringBuffer buffer = null;
			if (valid == null) {
				for (int i = 0; i < array.length; i++) {
					// The extra increment makes each iteration consume a pair: for
					// {"a","1","b","2"}, the first pass reads key "a" and value array[1], and the
					// next starts at index 2.
					String key = array[i++];
					// can value be different in AttrDefEx from null ?
					int syntax = ex.getType(key);
					// A key whose type is -1 is not converted.
					if (syntax != -1) {
						try {
							Util.makeObject(array[i], syntax, ex.getEnumType(), bundle);
						} catch (Exception exc) {
							if (buffer == null) {
								buffer = new StringBuffer(50);
							} else {
								buffer.append("; ");
							}
							buffer.append("Key").append(key).append(", problem:").append(exc.getMessage());
						}
					}
				}// for
			} else { // valid!=null
				// Pairs with an empty or null message are skipped, so only actual problems reach
				// the buffer.
				for (int i = 0; i < valid.length; i++) {
					String key = valid[i++];
					String val = valid[i];
					if ((val != null) && (val.length() > 0)) {
						if (buffer == null) {
							buffer = new StringBuffer(50);
						} else {
							buffer.append("; ");
						}
						buffer.append("Key").append(key).append(", problem:").append(val);
					}
				}// for
			}// else
			// Entries that fail produce one combined message stored under the attribute ID.
			if (buffer != null) {
				errs.put(def.getID(), buffer.toString());
			}
		} catch (IllegalArgumentException ia_exc) {
			errs.put(def.getID(), ia_exc.getMessage());
		}
	}

	/**
	 * Returns the converted object for a single-valued attribute, or, for type 100, a Hashtable
	 * built from the parsed key/value pairs; any problem throws IllegalArgumentException.
	 */
	private static Object getSingleValue(String value, AttributeDefinition def, Bundle bundle) {
		// just check length if simple value (100 is the map type)
		if (def.getType() != 100) {
			String errMsg = def.validate(value);
			if ((errMsg != null) && (errMsg.length() > 0)) {
				throw new IllegalArgumentException(errMsg);
			} else {
				String className = (def instanceof AttributeDefinitionEx) ? ((AttributeDefinitionEx)def).getEnumType() : null;
				return Util.makeObject(value.toString(), def.getType(), className, bundle);
			}
		}
		if (!(def instanceof AttributeDefinitionEx)) {
			// The map type requires the extended definition, because per-key types and set
			// validation exist only there.
			throw new IllegalArgumentException(NLS.fmt("AttributeDefinition class of {0}  not as expected.", def.getName()));
		}
		// try to parse valid set
		String[] array = Convertor.toArray(value, '<');
		AttributeDefinitionEx ex = (AttributeDefinitionEx)def;
		String[] valid = ex.validate(array);
		if (valid != null) {
			// will collect message info here
			StringBuffer buffer = null;
			for (int i = 0; i < valid.length; i++) {
				String key = valid[i++];
				String val = valid[i];
				if ((val != null) && (val.length() > 0)) {
					if (buffer == null) {
						buffer = new StringBuffer(50);
						buffer.append("Problems at attribute").append(def.getName()).append(": ");
					} else {
						buffer.append("; ");
					}
					buffer.append("Key").append(key).append(", problem:").append(val);
				}
			}// for
			if (buffer != null) {
				throw new IllegalArgumentException(buffer.toString());
			}
		}
		// Capacity array.length / 2 leaves room for one slot per key/value pair.
		Dictionary<String, Object> newValue = new Hashtable<String, Object>(array.length / 2, 1);
		for (int i = 0; i < array.length; i++) {
			String key = array[i++];
			// can value be different in AttrDefEx from null ?
			int syntax = ex.getType(key);
			// Keys whose type is -1 are left out of the resulting table, so it can hold fewer
			// pairs than the input.
			if (syntax != -1) {
				String className = (def instanceof AttributeDefinitionEx) ? ((AttributeDefinitionEx)def).getEnumType() : null;
				newValue.put(key, Util.makeObject(array[i], syntax, className, bundle));
			}
		}
		return newValue;
	}

	/**
	 * Ignores type and the extra arguments; returns the providing bundle id boxed as a Long, which
	 * the callers unbox.
	 */
	public Object dispatchPrivileged(final int type, final Object pid, final Object second, final Object third, final Object fourth)
			throws Exception {
		return new Long(metaDataManager.getProvidingBundle((String)pid));

	}
}
