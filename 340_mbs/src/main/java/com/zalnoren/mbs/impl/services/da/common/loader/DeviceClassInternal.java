package com.zalnoren.mbs.impl.services.da.common.loader;

import com.zalnoren.mbs.impl.services.da.common.fihelper.FunctionalItemHelperWrapper;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// DeviceClassInternal holds the logic to get information for the device
// class internals: properties getters/setters, and operations and allow
// getting of information from them
public class DeviceClassInternal<D extends DeviceClassData> {
	// stores the metadata methods of the device class
	// property getter methods, the key is the property name
	// and the value is the property getter method
	private HashMap<String, Method> propertyGetters =
		new HashMap<String, Method>(4);
	// property setter methods, the key is the property name
	// and the value is the property setter method
	private HashMap<String, Method> propertySetters =
		new HashMap<String, Method>(4);
	// operation methods, the key is the operation name
	// and the value is the operation method
	private HashMap<String, Method> operations =
		new HashMap<String, Method>(4);
	// methods that are implemented the old device class way - their names
	// should start with get/set/execute
	// getter methods, the key is the property name
	// and the value is the property getter method
	private HashMap<String, Method> otherPropertyGetters;
	// setter methods, the key is the property name
	// and the value is the property setter method
	private HashMap<String, HashSet<Method>> otherPropertySetters;
	// operation methods, the key is the operation name
	// and the value is the operation method
	private HashMap<String, HashSet<Method>> otherOperations;

	// constructor
	public DeviceClassInternal(D dcDataManager, FunctionalItemHelperWrapper dcInterfaceMetadataGetter,
			Class dcInterface, String dcName, ManagedLogExt log, ManagedLogObject logProperty) {
		// get the FI metadata for the device class interface
		ItemMetadata itemMetadata = dcInterfaceMetadataGetter
				.getItemMetadata(dcInterface, log, logProperty);

		// get all the methods of the device class interface
		Method[] dcMethods = dcDataManager.getDeviceClassMethods(
				dcInterface, dcName);

		// if the FI metadata do not exist - read the device class
		// methods in the old device class interface way
		if (itemMetadata == null) {
			// These stay null for old-style classes. The getters below treat null as "no entries".
			otherPropertyGetters = null;
			otherPropertySetters = null;
			otherOperations = null;

			// checks the dc methods
			checkOldMethods(dcName, dcMethods);

			// process the methods in the old way
			processOldDC(dcMethods);
		} else {
			// otherwise process the device class as a FI
			otherPropertyGetters = new HashMap<String, Method>(2);
			otherPropertySetters = new HashMap<String, HashSet<Method>>(2);
			otherOperations = new HashMap<String, HashSet<Method>>(2);

			// processFIProperties and processFIOperations change the dcMethods
			// so copy the array to have the original dc methods available
			// for processOtherMethods
			Method[] temp = dcMethods;
			// The array is copied because the cached array from getDeviceClassMethods is shared,
			// and the FI steps overwrite matched entries with null.
			dcMethods = new Method[dcMethods.length];
			System.arraycopy(temp, 0, dcMethods, 0, dcMethods.length);

			// add the properties that are reflected as device class methods
			processFIProperties(itemMetadata, dcMethods);

			// add the operations that are reflected as device class methods
			processFIOperations(itemMetadata, dcMethods);

			// the methods that are not marked as null are old methods that
			// might be properties or operations and have property/operation
			// naming convention, so mark them specially
			processOtherMethods(dcMethods);

			// Empty maps become null so lookups can skip them. Every getter therefore has to
			// handle null.
			otherPropertyGetters = otherPropertyGetters.isEmpty() ?
					null : otherPropertyGetters;
			otherPropertySetters = otherPropertySetters.isEmpty() ?
					null : otherPropertySetters;
			otherOperations = otherOperations.isEmpty() ?
					null : otherOperations;
		}
		// This applies to both paths, so callers of getPropertyGetters and the other map getters
		// may receive null.
		propertyGetters = propertyGetters.isEmpty() ? null : propertyGetters;
		propertySetters = propertySetters.isEmpty() ? null : propertySetters;
		operations = operations.isEmpty() ? null : operations;
	}

	// checks for two or more methods with the same name but different
	// parameter types because this is not allowed by the old way
	private static void checkOldMethods(String dcName, Method[] methods) {
		// check for two or more methods with the same name but different parameter types
		for(int i = methods.length; i-- > 1;) {
			// Get a method with the name to check if are more methods with this name
			String methodName = methods[i].getName();
			// All pairs are compared, so any repeated name is rejected whatever its parameters
			// are. For example, set(int) and set(String) throw here.
			for(int j = i; j-- > 0;) {
				// Get the name of the second method to compare it with the first one
				if(methodName.equals(methods[j].getName())) {
					throw new RuntimeException("The device class '" + dcName +
						"' has two or more methods with same name but different parameter types");
				}
			}
		}
	}

	// read the device class methods in the old way - their names should
	// start with get/set/execute
	private void processOldDC(Method[] dcMethods) {
		// Old-style classes allow a name only once, as enforced by checkOldMethods, so put never
		// overwrites an entry.
		for (int i = dcMethods.length; i-- > 0;) {
			// get the device class method name
			String name = dcMethods[i].getName();
			// check if the method is a property getter or setter or operation
			switch (DeviceClassOldMethods.getMethodType(name, dcMethods[i])) {
			// property getter
			case 1:
				// extract the property name
				name = DeviceClassOldMethods.getPropertyName(name);
				// add the extracted name and method to the hash map
				// containing the property getter methods
				propertyGetters.put(name, dcMethods[i]);
				break;
			// property setter
			case 2:
				// extract the property name
				name = DeviceClassOldMethods.getPropertyName(name);
				// add the extracted name and method to the hash map
				// containing the property setter methods
				propertySetters.put(name, dcMethods[i]);
				break;
			// operation
			case 3:
				// add the name and method to the hash map
				// containing the operations methods
				operations.put(name, dcMethods[i]);
				break;
			}
		}
	}

	// process FI properties and put them as device class methods
	private void processFIProperties(ItemMetadata itemMetadata, Method[] dcMethods) {
		Map<String, PropertyMetadata> fiProperties = itemMetadata.getProperties();
		// Returning early avoids iterating an empty map. The map itself is assumed non-null.
		if(fiProperties.isEmpty()) return;

		for (Map.Entry<String, PropertyMetadata> entry : fiProperties.entrySet()) {
			// get the name and the metadata of the property
			String propertyName = entry.getKey();
			PropertyMetadata metadata = entry.getValue();

			// check if the FI contains the property getter methods and if
			// it does add them to the hash map containing the property getters
			Method method = MetadataUtil.getGetter(metadata);
			if (method != null) {
				propertyGetters.put(propertyName, method);

				// remove the methods with the same name and without parameters
				// from the array containing all device class methods
				// so scanning old methods is faster
				String name = method.getName();
				for (int i = dcMethods.length; i-- > 0;) {
					if (dcMethods[i] != null
							&& dcMethods[i].getReturnType() != void.class
							&& dcMethods[i].getName().equals(name)
							&& dcMethods[i].getParameterTypes().length == 0) {
						dcMethods[i] = null;
						// Only the first matching getter is removed. Another getter with the same
						// name and no parameters cannot exist in one interface.
						break;
					}
				}
			}

			// check if the FI contains the property setter methods and if it
			// does add them to the hash map containing the property setters
			method = MetadataUtil.getSetter(metadata);
			if (method != null) {
				propertySetters.put(propertyName, method);

				// remove the methods with the same name and with the same
				// parameters as the FI setter from the array containing all
				// device class methods so scanning old methods is faster
				String name = method.getName();
				Class<?>[] methodParams = method.getParameterTypes();
				for (int i = dcMethods.length; i-- > 0;) {
					if (dcMethods[i] != null
							&& dcMethods[i].getReturnType() == void.class
							&& dcMethods[i].getName().equals(name)) {
						Class<?>[] dcMethodParams = dcMethods[i]
						        .getParameterTypes();
						// Only the first parameter is compared, so the FI setter is assumed to
						// take at least one argument. A setter with no parameters would throw
						// ArrayIndexOutOfBoundsException.
						if (dcMethodParams.length == 1
								&& dcMethodParams[0] == methodParams[0]) {
							dcMethods[i] = null;
							break;
						}
					}
				}
			}
		}
	}

	// process FI operations and put them as device class methods
	private void processFIOperations(ItemMetadata itemMetadata, Method[] dcMethods) {
		Map<String, OperationMetadata> fiOperations = itemMetadata.getOperations();
        if (fiOperations.isEmpty()) return;

        for (Map.Entry<String, OperationMetadata> entry : fiOperations.entrySet()) {
        	String name = entry.getKey();
        	// The operation method is assumed non-null. A null would fail at method.getName().
        	Method method = MetadataUtil.getOperationMethod(entry.getValue());

        	// add the operation
        	operations.put(name, method);

        	// remove the methods with the same name and with the same
			// parameters as the FI operation from the array containing all
			// device class methods so scanning old methods is faster
        	name = method.getName();
        	Class<?>[] methodParams = method.getParameterTypes();
        	// Return types only have to agree on void versus non-void, not on the exact type.
        	// Parameter types must match exactly and in order.
        	boolean hasReturnValue = method.getReturnType() != void.class;
        	methodLoop: for (int i = dcMethods.length; i-- > 0;) {
				if (dcMethods[i] != null
						&& (hasReturnValue ?
                        	(dcMethods[i].getReturnType() != void.class) :
				                (dcMethods[i].getReturnType() == void.class)) &&
							dcMethods[i].getName().equals(name) ) {
					Class<?>[] dcMethodParams =	dcMethods[i].getParameterTypes();
					if(dcMethodParams.length == methodParams.length) {
						for(int p =methodParams.length; p-- > 0;) {
							// On a parameter mismatch the next candidate is tried instead of this
							// method being nulled.
							if(methodParams[p] != dcMethodParams[p]) continue methodLoop;
						}
						dcMethods[i] = null;
						break;
					}
				}
			}
        }
	}

	// processing the other device class methods that are not FI property or
	// operation related methods
	private void processOtherMethods(Method[] dcMethods) {
		// loop through the other device class methods
		for (int i = dcMethods.length; i-- > 0;) {
			// skip the device class methods that are used for the FI part
			if(dcMethods[i] == null) continue;

			// get the device class method name
			String name = dcMethods[i].getName();
			// check if the method is a property getter or setter or operation
			switch (DeviceClassOldMethods.getMethodType(name, dcMethods[i])) {
			// property getter
			case 1:
				// extract the property name
				name = DeviceClassOldMethods.getPropertyName(name);
				// add the extracted name and method to the hash map
				// containing the property getter methods
				otherPropertyGetters.put(name, dcMethods[i]);
				// A getter keeps the last method found for the name, while setters and operations
				// keep every overload in a set.
				break;
			// property setter
			case 2:
				// extract the property name
				name = DeviceClassOldMethods.getPropertyName(name);
				// add the extracted name and method to the hash map
				// containing the property setter methods
				put(otherPropertySetters, name, dcMethods[i]);
				break;
			// operation
			case 3:
				// add the name and method to the hash map
				// containing the operations methods
				put(otherOperations, name, dcMethods[i]);
				break;
			}
		}
	}

	// add the argument name and the method to the other methods map
	private static void put(HashMap<String, HashSet<Method>> otherMethods, String name, Method method) {
		// get the methods corresponding to the argument name
		HashSet<Method> methods = otherMethods.get(name);

		// if at the moment there are no such methods add
		// create an element to summarize the methods
		if (methods == null) {
			// Most names have a single method, so the set starts small.
			methods = new HashSet<Method>(1);
			otherMethods.put(name, methods);
		}

		// add the method to the methods corresponding to the argument name
		methods.add(method);
	}

	// return the property getters of the device class
	public HashMap<String, Method> getPropertyGetters() {
		return propertyGetters;
	}

	// return the property setters of the device class
	public HashMap<String, Method> getPropertySetters() {
		return propertySetters;
	}

	// return the operations of the device class
	public HashMap<String, Method> getOperations() {
		return operations;
	}

	// return the other property getters of the device class
	public HashMap<String, Method> getOtherPropertyGetters() {
		return otherPropertyGetters;
	}

	// return the other property setters of the device class
	public HashMap<String, HashSet<Method>> getOtherPropertySetters() {
		return otherPropertySetters;
	}

	// return the other operations of the device class
	public HashMap<String, HashSet<Method>> getOtherOperations() {
		return otherOperations;
	}

	// get the property getter method from the device class
	// and if there isn't such one, get it from the other getters
	public Method getPropertyGetter(String property) {
		Method method = (propertyGetters == null ? null : propertyGetters.get(property));
		// FI getters take precedence over other getters with the same property name.
		return method != null ? method : (otherPropertyGetters == null ? null :	otherPropertyGetters.get(property));
	}

	// check for property setter method from the device class
	// and if there isn't such one, check in the other setters
	public boolean hasPropertySetter(String property) {
		return propertySetters != null && propertySetters.containsKey(property)
			|| otherPropertySetters != null && otherPropertySetters.containsKey(property);
	}

	// get the property setter method from the device class
	public Method getPropertySetter(String property) {
		// This returns only the FI setter. Old-style overloads must be fetched with
		// getOtherPropertySetter, even when hasPropertySetter is true.
		return propertySetters == null ? null : propertySetters.get(property);
	}

	// get the property setter methods from the old DC
	public HashSet<Method> getOtherPropertySetter(String property) {
		return otherPropertySetters == null ? null : otherPropertySetters.get(property);
	}

	// checks for operation in the device class
	// and if there isn't such one, check in the other operations
	public boolean hasOperation(String operation) {
		return operations != null && operations.containsKey(operation)
			|| otherOperations != null && otherOperations.containsKey(operation);
	}

	// get the operation method from the device class
	public Method getOperation(String operation) {
		// As with setters, an operation found only among the other operations yields null here.
		return operations == null ? null : operations.get(operation);
	}

	// get the operation methods from the old device class
	public HashSet<Method> getOtherOperation(String operation) {
		return otherOperations == null ? null : otherOperations.get(operation);
	}
}
