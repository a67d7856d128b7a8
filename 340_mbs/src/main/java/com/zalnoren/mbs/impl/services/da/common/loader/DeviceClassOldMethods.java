package com.zalnoren.mbs.impl.services.da.common.loader;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Holds old generated DC style methods.
 */
public class DeviceClassOldMethods {

    /**
     * Classification codes returned by getMethodType. Each method falls into exactly one category.
     */
    public static final byte METHOD_TYPE_GETTER = 1;
    public static final byte METHOD_TYPE_SETTER = 2;
    public static final byte METHOD_TYPE_OPERATION = 3;

    /** Getter methods. Keys are names of properties. */
    private HashMap<String, Method> getters;
    /** Setter methods. Keys are names of properties. */
    private HashMap<String, Method> setters;
    /** Methods related with device class operations. Keys are names of operations. */
    private HashMap<String, Method> operations;

    private DeviceClassOldMethods(HashMap<String, Method> getters, HashMap<String, Method> setters,
            HashMap<String, Method> operations) {
        this.getters = getters;
        this.setters = setters;
        this.operations = operations;
    }

    /**
     * Obtains old generated style method related with getter of the specified property.
     *
     * @param propertyName The name of the required property.
     * @return Method object or <code>null</code>.
     */
    public Method getGetterMethod(String propertyName) {
        return getters.get(propertyName);
    }

    /**
     * Obtains the old generated style method related with setter of the specified property.
     *
     * @param propertyName The name of the required property.
     * @return Method object or <code>null</code>.
     */
    public Method getSetterMethod(String propertyName) {
        return setters.get(propertyName);
    }

    /**
     * Obtains the old generated style method related with this device class object operation.
     *
     * @param operationName The name of the operation.
     * @return Method object or <code>null</code>.
     */
    public Method getOperationMethod(String operationName) {
        return operations.get(operationName);
    }

    /**
     * Constructs object with old generated methods.
     *
     * @param dcInterface The device class interface.
     * @return The constructed object.
     */
    public static DeviceClassOldMethods createDeviceClassOldMethods(Class dcInterface) {
        Method[] methods = dcInterface.getMethods();
        return createDCMethodsOldDC(methods);
    }

    /**
     * Constructs object with old device class classes and possibly old device class objects.
     *
     * @param allMehtods All methods from the device class and the device class object.
     * @return The constructed object.
     */
    public static DeviceClassOldMethods createDCMethodsOldDC(Method[] allMehtods) {
        // Sized for roughly half the methods in each map with load factor 1. Example: 10 methods
        // give a capacity of 6. Maps may still grow.
        int size = allMehtods.length / 2 + 1;
        HashMap<String, Method> getters = new HashMap<String, Method>(size, 1);
        HashMap<String, Method> setters = new HashMap<String, Method>(size, 1);
        HashMap<String, Method> operations = new HashMap<String, Method>(size, 1);
        int len = allMehtods.length;
        // Iterates backwards, so if two methods map to the same key, the one earlier in the array
        // is stored last and wins.
        while (len-- > 0) {
            String type = allMehtods[len].getName();
            switch (getMethodType(type, allMehtods[len])) {
                case METHOD_TYPE_OPERATION: {
                    operations.put(type, allMehtods[len]);
                    break;
                }
                case METHOD_TYPE_GETTER: {
                    type = getPropertyName(type);
                    getters.put(type, allMehtods[len]);
                    break;
                }
                case METHOD_TYPE_SETTER: {
                    type = getPropertyName(type);
                    setters.put(type, allMehtods[len]);
                    break;
                }
            }
        }
        return new DeviceClassOldMethods(getters, setters, operations);
    }

    /**
     * Obtains property name for the specified method.
     *
     * @param methodName The getter or setter method name.
     * @return The property name.
     */
    public static String getPropertyName(String methodName) {
        // Assumes a 3-letter prefix and at least 4 characters. Example: "getColor" gives "color".
        // getMethodType guarantees a length over 3 for getters and setters.
        return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
    }

    /**
     * Gets the name of some property's getter method.
     *
     * @param propertyName The property name.
     * @return The name of property's getter method.
     */
    public static String getGetterMethodName(String propertyName) {
        // Throws for an empty property name. Example: "color" gives "getColor".
        return "get" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    /**
     * Gets the name of some property's setter method.
     *
     * @param propertyName The property name.
     * @return The name of property's setter method.
     */
    public static String getSetterMethodName(String propertyName) {
        return "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    /**
     * Determines the type of the specified method.
     *
     * @param methodName Method name.
     * @param methodObj The method.
     * @return Method type.
     */
    public static byte getMethodType(String methodName, Method methodObj) {

        // A bare "get" or "set" has no property part, so it counts as an operation.
        if (methodName.length() <= 3) {
            return METHOD_TYPE_OPERATION;
        }

        if (methodName.startsWith("get")) {
            // A getter must return a value and take no parameters. Otherwise the method is treated
            // as an operation.
            if (methodObj.getReturnType() == void.class) {
                return METHOD_TYPE_OPERATION;
            } else { // Check method parameters
                Class<?>[] methodParams = methodObj.getParameterTypes();
                if (methodParams != null && methodParams.length > 0) {
                    return METHOD_TYPE_OPERATION;
                }
                return METHOD_TYPE_GETTER;
            }
        } else if (methodName.startsWith("set")) {
            Class<?>[] methodParams = methodObj.getParameterTypes();

            // A setter must return void and take exactly one parameter.
            if (methodObj.getReturnType() != void.class) {
                return METHOD_TYPE_OPERATION;
            } else {
                if (methodParams != null && methodParams.length == 1) {
                    return METHOD_TYPE_SETTER;
                }
                return METHOD_TYPE_OPERATION;
            }

        } else {
            return METHOD_TYPE_OPERATION;
        }
    }
}
