package com.zalnoren.mbs.impl.services.da.common.loader;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects all methods from a class. Filter methods which are same or overrides their superclass methods.
 */
public class FilterDeviceClassMethods {

    /** The expected size of device class method list. */
    private static final int SIZE = 5;
    /** FIM methods and their parameters. Keys are method names. */
    private static HashMap<String, Class<?>[]> fiMethods = mapFIMethods();
    /** Filtered methods. As keys are methods and values are their parameters. */
    private HashMap<Method, Class<?>[]> uniqueMethodMap;

    /**
     * The methods are computed once here. getUniqueMethods exposes the resulting map directly.
     */
    public FilterDeviceClassMethods(Class<?> deviceClass, boolean generatedMethods) {

        filterMethods(deviceClass, generatedMethods);
    }

    /**
     * Filters all methods from the class by checking if they are the same or overrides their superclass methods. All methods are collected to the
     * <code>uniqueMethodMap</code> map. Also this method discards methods from the FIM class. Static methods are skipped.
     *
     * @param clazz The class whose methods will be filtered.
     * @param generatedMethods If this flag is <code>true</code>, then only methods which return type is equals to the superclass return type
     *            will be excluded from the list.
     */
    private void filterMethods(Class<?> clazz, boolean generatedMethods) {
        ArrayList<Method> deviceClassMethods = getAllMethods(clazz);

        int methodsLength = deviceClassMethods.size();
        uniqueMethodMap = new HashMap<Method, Class<?>[]>(methodsLength, 1);

        // The list holds the class first, then its interfaces depth-first. The first occurrence of
        // a signature is kept, and later duplicates or overridden methods are dropped.
        loop: for(int i = 0; i < methodsLength; i++) {
            Method method = deviceClassMethods.get(i);
            if ((method.getModifiers() & Modifier.STATIC) == Modifier.STATIC) { // static methods are skipped
                continue;
            }

            // get required method data; this data will be compared with other methods
            String firstMethodName = method.getName();
            Class<?>[] firstMethodParams = method.getParameterTypes();
            Class<?>[] firstMethodExceptionTypes = method.getExceptionTypes();
            Class<?> firstMethodReturnType = method.getReturnType();

            // This is a linear scan over the methods kept so far, quadratic in the method count.
            // That is acceptable for small device interfaces.
            for(Method currentMethod : uniqueMethodMap.keySet()) {

                if (isEqualsMethods(firstMethodName, firstMethodParams, firstMethodExceptionTypes,
                        firstMethodReturnType, currentMethod, generatedMethods)) {
                    continue loop;
                }
            }
            // filter out  the methods from fi
            for(Map.Entry<String, Class<?>[]> fiMethod : fiMethods.entrySet()) {
                // FunctionalItem methods are matched by name and exact parameters only. The return
                // type is ignored.
                if (isFIMethod(firstMethodName, firstMethodParams, fiMethod.getKey(), fiMethod.getValue())) {
                    continue loop;
                }
            }
            uniqueMethodMap.put(method, firstMethodParams);
        }
    }

    /**
     * Collects all methods from a class including interfaces and superinterfaces.
     *
     * @param clazz The class from which methods will be collected.
     * @return Collected methods.
     */
    private static ArrayList<Method> getAllMethods(Class<?> clazz) {
        ArrayList<Class<?>> classes = getSuperInterfaces(clazz, new ArrayList<Class<?>>(SIZE));
        ArrayList<Method> result = new ArrayList<Method>(SIZE);
        for (Class<?> tmpClass : classes) {
            for (Method method : tmpClass.getDeclaredMethods()) {
                // Bridge methods are skipped so covariant overrides do not appear twice.
                if (!method.isBridge()) {
                    result.add(method);
                }
            }
        }
        return result;
    }

    /**
     * Collects superinterfaces of some class.
     *
     * @param clazz The class from which interfaces will be collected.
     * @param result Collected interfaces.
     * @return The specified list with collected interfaces.
     */
    private static ArrayList<Class<?>> getSuperInterfaces(Class<?> clazz, ArrayList<Class<?>> result) {
        // The visited check prevents interfaces reachable through several paths from being added
        // or walked twice.
        if (result.contains(clazz)) {
            return result;
        }
        result.add(clazz);
        Class<?>[] classes = clazz.getInterfaces();
        for(int i = 0; i < classes.length; i++) {
            result = getSuperInterfaces(classes[i], result);
        }
        return result;
    }

    /**
     * Gets all methods from FIM. Creates map which keys are the method names and as values are their parameters.
     *
     * @return The map with FIM methods.
     */
    private static HashMap<String, Class<?>[]> mapFIMethods() {
        // getMethods includes public methods inherited from Object and superinterfaces. Overloads
        // with the same name overwrite each other, so only one parameter list per name is kept.
        Method[] m = FunctionalItem.class.getMethods();
        int methodsLength = m.length;
        HashMap<String, Class<?>[]> fiMethodsMap = new HashMap<String, Class<?>[]>(methodsLength, 1);
        for(int i = 0; i < methodsLength; i++) {
            fiMethodsMap.put(m[i].getName(), m[i].getParameterTypes());
        }
        return fiMethodsMap;
    }

    /**
     * Is the method with that name, parameters and return type is same to the methods with same name, parameters and return type.
     *
     * @param firstMethodName Name of the first method.
     * @param firstMethodParams Parameters of the first method.
     * @param firstMethodExceptions "Throw(s)" of the first method.
     * @param firstMethodReturnType Return type of the first method.
     * @param secondMethod The second method.
     * @param generatedMethods If this flag is <code>true</code>, then the methods will be compared by methods return type.
     * @return <code>true</code> if both methods are same, otherwise <code>false</code>
     */
    private static boolean isEqualsMethods(String firstMethodName, Class<?>[] firstMethodParams, Class<?>[] firstMethodExceptions,
            Class<?> firstMethodReturnType, Method secondMethod, boolean generatedMethods) {

        if (!firstMethodName.equals(secondMethod.getName())) {
            return false;
        }

        if (!methodsHaveEqualsParameters(firstMethodParams, secondMethod.getParameterTypes())) {
            return false;
        }

        Class<?>[] secondMethodExceptions = secondMethod.getExceptionTypes();

        // Declared exceptions must match in order, just like parameters. A narrowed throws clause
        // is kept as a distinct method.
        if (!methodsHaveEqualsParameters(firstMethodExceptions, secondMethodExceptions)) {
            return false;
        }

        if (generatedMethods) { // the methods must have same return type
            return firstMethodReturnType == secondMethod.getReturnType();

        } else { // the return type of the second method must be assignable to the first one
            // A method with a covariant return type declared later is dropped when the kept
            // method's return type can accept it.
            return firstMethodReturnType.isAssignableFrom(secondMethod.getReturnType());
        }
    }

    /**
     * Is the method with some name and parameters is FIM method.
     *
     * @param methodName Searched method name.
     * @param methodParams Searched method parameters.
     * @param fiMethodName FIM method name.
     * @param fiMethodParams FIM method parameters.
     * @return <code>true</code> if the parameters specify an FIM method, otherwise <code>false</code>.
     */
    private static boolean isFIMethod(String methodName, Class<?>[] methodParams, String fiMethodName, Class<?>[] fiMethodParams) {

        if (!methodName.equals(fiMethodName)) {
            return false;
        }

        return methodsHaveEqualsParameters(methodParams, fiMethodParams);
    }

    /**
     * Determines whether two arrays of parameter types are equal.
     *
     * @param paramTypes1 The first array of parameter types.
     * @param paramTypes2 The second array of parameter types.
     * @return <code>true</code> if two arrays of parameter types are equal, otherwise <code>false</code>.
     */
    private static boolean methodsHaveEqualsParameters(Class<?>[] paramTypes1, Class<?>[] paramTypes2) {
        int lengthParam1 = paramTypes1.length;

        if (lengthParam1 == paramTypes2.length) {
            for(int i = 0; i < lengthParam1; i++) {

                // Identity comparison of Class objects, so types from different class loaders
                // never match.
                if (paramTypes1[i] != paramTypes2[i]) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns all unique methods related with device class and device class object.
     *
     * @return all unique methods related with device class and device class object.
     */
    public HashMap<Method, Class<?>[]> getUniqueMethods() {
        return uniqueMethodMap;
    }
}
