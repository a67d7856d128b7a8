package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the HDM device class info for a KNX home device item.
 */
public class DeviceItemInfo extends DeviceClassInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceItemInfo.class);

	/**
	 * Action ids for PRIVILEGED_DISPATCHER; each must match a case in its switch.
	 */
	private static final int GET_PROPERTY_NAMES = 1;

	private static final int GET_OPERATION_NAMES = 2;

	private static final PrivilegedDispatcher PRIVILEGED_DISPATCHER = new PrivilegedDispatcher() {
		public Object dispatchPrivileged(int actionID, Object param1,
				Object param2, Object param3, Object param4) throws Exception {
			switch (actionID) {
			case GET_PROPERTY_NAMES: {
				return getProperties((List<Class<?>>) param1);
			}
			case GET_OPERATION_NAMES: {
				return getOperations((List<Class<?>>) param1);
			}
			}
			// Unknown action ids give null, which the callers treat as no names.
			return null;
		}
	};

	/**
	 * Service attributes which might be used to create the device class
	 * information.
	 */
	private final Map<String, ?> attributes;

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 */
	public DeviceItemInfo(Class<?> objectClass) {
		this(objectClass, (String) null);
	}

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param deviceType the type of the home device, may be <code>null</code>
	 */
	public DeviceItemInfo(Class<?> objectClass, String deviceType) {
		// The names are computed before super runs. If both come back null, super throws
		// IllegalArgumentException.
		super(objectClass, deviceType, getPropertyNames(objectClass, null), getOperationNames(
				objectClass, null));
		this.attributes = null;
	}

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param serviceAttributes attributes which might contain additional
	 *        information about the object class, such as the type (via "type" key)
	 */
	public DeviceItemInfo(Class<?> objectClass, Map<String, ?> serviceAttributes) {
		// The type comes from the "type" attribute. The attributes are stored as given, and a null
		// map is allowed.
		super(objectClass, getType(serviceAttributes), getPropertyNames(objectClass, null),
				getOperationNames(objectClass, null));
		this.attributes = serviceAttributes;
	}

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param helper a helper to get the FIM metadata for the object class
	 */
	public DeviceItemInfo(Class<?> objectClass, FunctionalItemHelper helper) {
		// With a helper the names come from FIM metadata instead of annotations. No type is set
		// here.
		super(objectClass, null, getPropertyNames(objectClass, helper), getOperationNames(
					objectClass, helper));
		this.attributes = null;
	}

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param deviceType the type of the home device, may be <code>null</code>
	 * @param helper a helper to get the FIM metadata for the object class
	 */
	public DeviceItemInfo(Class<?> objectClass, String deviceType, FunctionalItemHelper helper) {
		super(objectClass, deviceType, getPropertyNames(objectClass, helper), getOperationNames(
					objectClass, helper));
		this.attributes = null;
	}

	/**
	 * Creates a <code>DeviceClass</code> for the specified object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param serviceAttributes attributes which might contain additional
	 *        information about the object class, such as the type (via "type" key)
	 * @param helper a helper to get the FIM metadata for the object class
	 */
	public DeviceItemInfo(Class<?> objectClass, Map<String, ?> serviceAttributes, FunctionalItemHelper helper) {
		super(objectClass, getType(serviceAttributes), getPropertyNames(objectClass, helper),
				getOperationNames(objectClass, helper));
		this.attributes = serviceAttributes;
	}

	/**
	 * Gets the service attributes of the object class, if specified.
	 * 
	 * @return the service attributes of the object class or null if not
	 *         specified
	 */
	public final Map<String, ?> getAttributes() {
		return this.attributes;
	}

	/**
	 * Gets the operation names available for the device class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param helper a helper to get the FIM metadata for the object class
	 * 
	 * @return the implemented operation names
	 */
	private static String[] getOperationNames(Class<?> objectClass, FunctionalItemHelper helper) {
		// With a helper, a class without ItemMetadata is rejected, not treated as empty.
		if (helper != null) {
			ItemMetadata itemMetadata = helper.getItemMetadata(objectClass);
			if (itemMetadata != null) {
				Map<String, OperationMetadata> operations = itemMetadata.getOperations();
				return operations != null ? operations.keySet().toArray(new String[operations.size()]) : null;
			}
			throw new IllegalArgumentException("No ItemMetadata for object class '" + objectClass + "'.");
		}
		else {
			List<Class<?>> interfaces = getInterfaces(objectClass);
			Set<String> operationNames = null;
			// The reflective scan runs privileged. Any failure, including a non-String constant,
			// is logged and yields null.
			try {
				operationNames = (Set<String>) SECURITY.doPrivileged(PRIVILEGED_DISPATCHER,
						GET_OPERATION_NAMES, interfaces);
			}
			catch (Exception e) {
				LOGGER.error("Unexpected error while getting operation names for object class {}.",
						objectClass, e);
			}
			// An empty set maps to null, which DeviceClassInfo treats as not configured.
			return operationNames != null && !operationNames.isEmpty() ?
					operationNames.toArray(new String[operationNames.size()]) :
					null;
		}
	}

	/**
	 * Gets the property names available for the object class.
	 * 
	 * @param objectClass the class of the objects which can be available in HDM
	 * @param helper a helper to get the FIM metadata for the object class
	 * 
	 * @return the implemented property names
	 */
	private static String[] getPropertyNames(Class<?> objectClass, FunctionalItemHelper helper) {
		if (helper != null) {
			ItemMetadata itemMetadata = helper.getItemMetadata(objectClass);
			if (itemMetadata != null) {
				Map<String, ?> properties = itemMetadata.getProperties();
				return properties != null ? properties.keySet().toArray(new String[properties.size()]) : null;
			}
			throw new IllegalArgumentException("No ItemMetadata for object class '" + objectClass + "'.");
		}
		else {
			List<Class<?>> interfaces = getInterfaces(objectClass);
			Set<String> s = null;
			try {
				s = (Set<String>) SECURITY.doPrivileged(PRIVILEGED_DISPATCHER,
						GET_PROPERTY_NAMES, interfaces);
			}
			catch (Exception e) {
				LOGGER.error("Unexpected error while getting property names for object class {}.",
						objectClass, e);
			}

			// An empty set becomes null for the same reason as the operation names.
			return s != null && !s.isEmpty() ? s.toArray(new String[s.size()]) : null;
		}
	}

	/**
	 * Collects the specified class and its interfaces which are annotated
	 * with {@link Item}.
	 */
	private static final List<Class<?>> getInterfaces(Class<?> clazz) {
		List<Class<?>> result = new ArrayList<Class<?>>();

		// The class itself counts only when it carries @Item.
		if (clazz.isAnnotationPresent(Item.class)) {
			result.add(clazz);
		}

		// Only direct interfaces annotated with @Item are followed, recursively. The superclass
		// and unannotated interfaces are not walked. Shared super-interfaces may appear twice, and
		// the name sets absorb the duplicates.
		Class<?>[] infs = clazz.getInterfaces();
		if (infs.length == 0) {
			return result;
		}
		else {
			for (Class<?> n : infs) {
				if (n.isAnnotationPresent(Item.class)) {
					result.addAll(getInterfaces(n));
				}
			}
			return result;
		}
	}

	/**
	 * Extracts the property names as described via the {@link Property} annotations 
	 * in the specified interfaces.
	 */
	private static final Set<String> getProperties(List<Class<?>> interfaces) throws IllegalArgumentException,
			IllegalAccessException {
		if (interfaces != null) {
			Set<String> result = new HashSet<String>();
			for (Class<?> clazz : interfaces) {
				Field[] fields = clazz.getDeclaredFields();
				if (fields != null) {
					for (Field f : fields) {
						if (f.isAnnotationPresent(Property.class)) {
							// Reads the static field's value, so the property name is the
							// constant's value, not the field's name. A non-String value throws
							// ClassCastException.
							result.add((String) f.get(null));
						}
					}
				}
			}
			return result;
		}
		// Null input gives null, not an empty set.
		return null;
	}

	/**
	 * Extracts the operation names as described via the {@link Operation} annotations 
	 * in the specified interfaces.
	 */
	private static final Set<String> getOperations(List<Class<?>> interfaces)
			throws IllegalArgumentException, IllegalAccessException {
		Set<String> result = new HashSet<String>();
		// Throws NullPointerException on a null list, unlike getProperties.
		for (Class<?> clazz : interfaces) {
			Method[] ms = clazz.getDeclaredMethods();
			for (Method f : ms) {
				if (f.isAnnotationPresent(Operation.class)) {
					// The method name is used, so overloads collapse into one operation.
					result.add(f.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the type which is to be used as custom type of the object
	 * class.
	 * 
	 * @param attributes the attributes from which the type should be retrieved
	 * @return the value of the "type" attribute as string or <code>null</code>
	 *         if no type is provided
	 */
	public static String getType(Map<String, ?> attributes) {
		if (attributes != null) {
			Object type = attributes.get("type");
			if (type != null) {
				// Any non-null value is accepted and turned into a String with toString.
				return type.toString();
			}
		}
		return null;
	}

}
