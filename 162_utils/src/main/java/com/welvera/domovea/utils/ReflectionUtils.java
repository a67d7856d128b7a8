package com.welvera.domovea.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for java.lang.reflect package.
 * Offer most relevant methods from this package to manipulate fields, methods.
 * It provides safe access to classes because it handles all exceptions of this package to provide
 * a simple and safe access to this functionnality.
 */
public class ReflectionUtils {

    // +++++++++++ FIELDS +++++++++++

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionUtils.class);

    // +++++++++++ CONSTRUCTORS +++++++++++

    /**
     * Private constructor to keep class not instantiable.
     */
    private ReflectionUtils() {
    }

    // +++++++++++ PUBLIC STATIC METHODS +++++++++++

    /**
     * Does the object have the field '{@code fieldName}' ?
     * The operation is safe, no exception will be raised, <code>false</code>
     * will be return instead.
     *
     * @param object
     *            Object where we search field {@code fieldName}
     * @param fieldName
     *            Name of the field we search in object
     * @return <code>true</code> if object has the field, <code>false</code> otherwise.
     */
    public static boolean hasField(final Object object, final String fieldName) {
        if (object != null && fieldName != null) {
            // Lookup uses the runtime class, so fields declared only in a subclass of the static
            // type are also found.
            final Field field = getField(object.getClass(), fieldName);
            return field != null;
        }
        return false;
    }

    /**
     * Get object's field.
     * <p>
     * This method is safe and tries to reach '{@code fieldName}' through its path, split
     * by '/', on '{@code object}' given. The genericity of the method allows
     * us to get any kind of object that can be assigned to the class as return type.
     * <p>
     * For example, <strong>address/city/name</strong> given in '{@code fieldName}'
     * will be equivalent to <code>"object.address.city.name"</code>.<br>
     * </p>
     *
     *
     * @param object
     *            main object on which we want to get the attribute value
     * @param fieldName
     *            Path of the field we want to reach
     * @return the field value or <code>null</code> if it couldn't be reach/find/etc.
     */
    public static <T> T getFieldValue(final Object object, final String fieldName) {
        T fieldValue = null;
        if (fieldName != null) {
            // "a/b/c" becomes the queue [a, b, c], consumed front to back by the recursive
            // overload.
            final Queue<String> queue = new LinkedList<>(Arrays.asList(fieldName.split("/")));
            try {
                fieldValue = getFieldValue(object, queue);
            } catch (final IllegalAccessException e) {
                // field couldn't be reach
                LOGGER.warn("Impossible to get field value for object [{}], path [{}]", object, fieldName, e);
            }
        }
        return fieldValue;
    }


    /**
     * Recursive method that consumes the path elements one by one. It is then easy to get
     * the second level of attribute (<i>a2</i>) by calling
     * getFieldValue(original, "a2") and then get the third level of attribute by calling
     * getFieldValue(a2, "a3").
     * <p>
     * As this method is recursive, so security is not relevant here except fields that are not
     * null at each step as well.</p>
     *
     * @param object
     *            object we want to get field value
     * @param queue
     *            FIFO list of fields to browse
     * @return attribute value
     */
    @SuppressWarnings("unchecked")
    private static <T> T getFieldValue(final Object object, final Queue<String> queue) throws IllegalAccessException {
        // When the queue is exhausted, poll returns null, which ends the recursion with the
        // current object.
        final String fieldName = queue.poll();

        // A null intermediate value stops the walk and returns null without reading the remaining
        // path.
        if (object == null || fieldName == null) {
            // The unchecked cast is not checked here; a wrong T fails later with
            // ClassCastException at the caller.
            return (T) object;
        }

        final Field field = getField(object.getClass(), fieldName);

        // A missing field returns null without throwing, so an unknown path and a null value look
        // the same to callers.
        if (field == null) {
            LOGGER.debug("Impossible to find field [{}] in class [{}] (recursively searched in all superclasses)",
                fieldName, object.getClass());
            return null;
        }

        final boolean accessible = field.isAccessible();
        if (!accessible) {
            field.setAccessible(true);
        }
        final Object intermediateValue = field.get(object);
        // The original accessibility flag is restored after reading, so a later call sees the same
        // state.
        field.setAccessible(accessible);
        return getFieldValue(intermediateValue, queue);
    }

    /**
     * Recursively find field '{@code fieldName}' on object on the class '{@code zeClass}'.
     *
     * @param zeClass
     *            class that we search the field
     * @param fieldName
     *            name of the field we search {@code fieldName}
     *
     * @return Field reference if found, null otherwise
     */
    private static Field getField(final Class<?> zeClass, final String fieldName) {
        try {
            // getField finds only public fields, including inherited ones; everything else falls
            // back to the declared-field search.
            return zeClass.getField(fieldName);
        } catch (NoSuchFieldException | SecurityException e) {
            // attempting to find the field on any superclass
            return getFieldOnAnySuperClass(zeClass, fieldName);
        }
    }

    /**
     * Recursively get field from any super class of '{@code zeClass}'.
     *
     * @param zeClass
     *            class that we search the field
     * @param fieldName
     *            name of the field we search
     *
     * @return field 'fieldName' if found, null otherwise
     */
    private static Field getFieldOnAnySuperClass(final Class<?> zeClass, final String fieldName) {
        try {
            return zeClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException | SecurityException e) {
            // Object has no superclass, so recursion stops here before getSuperclass would return
            // null.
            if (Object.class.equals(zeClass)) {
                return null;
            }
            // For an interface, getSuperclass returns null and the next call throws
            // NullPointerException.
            return getFieldOnAnySuperClass(zeClass.getSuperclass(), fieldName);
        }
    }

    /**
     * This method tries to retrieve the method 'methodName' of parameterTypes as parameters from either
     * public or private scope of 'clazz' or its super classes. If exists this method will return the matching
     * {@link Method}, null otherwise.
     *
     * @param clazz
     *            The class to retrieve method from
     * @param methodName
     *            The name of the method
     * @param parameterTypes
     *            The parameters of the call
     *
     * @return the matching {@code Method} reference if available, {@code null} otherwise
     */
    public static Method findMethodRecursive(final Class<?> clazz, final String methodName, final Class<?>... parameterTypes) {
        Method method = null;
        if (clazz != null) {
            try {
                // getMethod finds only public methods, including inherited ones.
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException | SecurityException e) {
                // This method must be private maybe?
            }

            // private methods are not retrieved using getMethod method.
            if (method == null) {
                try {
                    // getDeclaredMethod finds methods of any visibility, but only those declared
                    // on this exact class.
                    method = clazz.getDeclaredMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException | SecurityException e) {
                    // we finally gave up and we are not allowed to access
                    // method, check superclass
                    if (!Object.class.equals(clazz)) {
                        // The recursion stops at Object; for interfaces getSuperclass is null, and
                        // the null check above ends the search.
                        method = findMethodRecursive(clazz.getSuperclass(), methodName, parameterTypes);
                    }
                }
            }
        }
        return method;
    }

    /**
     * Try to invoke the {@code method} on the the specified {@code invokeOn}.
     *
     * @param method
     *            {@link Method} to invoke
     * @param invokeOn
     *            The {@link Object} which the method will be called on
     * @return the object as a result of the invocation
     */
    @SuppressWarnings("unchecked")
    public static <T> T tryInvoke(final Method method, final Object invokeOn) {
        T result = null;
        if (method != null) {
            try {
                // Only methods with no parameters can be invoked this way; others throw
                // IllegalArgumentException, which is logged and gives null.
                result = (T) method.invoke(invokeOn);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.debug("Impossible to invoke method [{}] on object [{}]", method.getName(), invokeOn, e);
            }
        }
        return result;
    }

    /**
     * Gets all annotated fields for the class and also for all its superclasses.
     * Annotation 'annotationClass' is searched on the declared fields.
     *
     * @param pClass
     *            Class on which we want to search for the annotation
     * @param annotationClass
     *            Class of annotation
     * @return List of java.lang.reflect.Field : with the specified annotation
     */
    public static final List<Field> getAllAnnotatedFields(final Class<?> pClass, final Class<? extends Annotation> annotationClass) {
        final ArrayList<Field> lAnnotedFields = new ArrayList<Field>();
        // The hierarchy includes interfaces, so their declared constant fields are scanned too.
        final List<Class<?>> lClasses = getAllSuperClassesOfAClass(pClass);

        for (final Class<?> lClass : lClasses) {
            // Find all fields declared in 'lClass'
            for (final Field field : lClass.getDeclaredFields()) {
                // Fields of an interface reached through several paths appear once per path, so
                // duplicates are possible.
                if (field.isAnnotationPresent(annotationClass)) {
                    lAnnotedFields.add(field);
                }
            }
        }
        return lAnnotedFields;
    }

    /**
     * Gets the hierarchy of class for the current class (super classes/interfaces).
     *
     * @param pClass
     *            Class for which we want to find interfaces and super classes
     * @return List of classes and interfaces implemented/extended by pClass.
     */
    protected static final List<Class<?>> getAllSuperClassesOfAClass(final Class<?> pClass) {
        final ArrayList<Class<?>> lClasses = new ArrayList<Class<?>>();
        recursiveFindClassHierarchy(pClass, lClasses);
        return lClasses;

    }

    /**
     * Recursive method to find all hierarchy with super classes/interfaces in the classes hierarchy.
     *
     * @param pClass
     *            current class
     * @param lClasses
     *            Class hierarchy
     */
    private static final void recursiveFindClassHierarchy(final Class<?> pClass, final ArrayList<Class<?>> lClasses) {
        if (pClass != null) {
            // A class is added before its supers, so the list runs from most specific to least
            // specific; no duplicate check is made.
            lClasses.add(pClass);
            // Interfaces have a null superclass, which the null check handles on the next call.
            if (pClass != Object.class) {
                recursiveFindClassHierarchy(pClass.getSuperclass(), lClasses);

                for (final Class<?> itf : pClass.getInterfaces()) {
                    recursiveFindClassHierarchy(itf, lClasses);
                }
            }
        }
    }
}
