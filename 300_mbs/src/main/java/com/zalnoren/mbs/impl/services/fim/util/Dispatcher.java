package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Field;
import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * <code>Dispatcher</code> uses <code>PrivilegedRunner</code> to perform privileged actions
 * 
 */
public final class Dispatcher implements PrivilegedDispatcher {
	public static final int GET_DECLARED_METHODS = 0;
	public static final int GET_METHODS = 1;
	public static final int GET_DECLARED_FIELDS = 2;
	public static final int GET_DECLARED_CONSTRUCTORS = 3;
	public static final int GET_FIELD_VALUE = 4;
	public static final int GET_DECLARED_METHOD = 5;
	public static final int GET_CONSTRUCTOR = 6;
	public static final int ADAPT = 7;
	public static final int GET_CLASS_LOADER = 8;
	public static final int GET_FI_SERVICE_REF = 9;
	public static final int GET_FI_SERVICE = 10;
	public static final int CLASS_FOR_NAME = 11;
	public static final int GET_PACKAGE_NAME = 12;
	public static final int LOAD_CLASS = 13;
	public static final int GET_FIELD = 14;

	public static final int GET_SERVICE = 15;

	/**
	 * The singleton instance of the class.
	 */
	private static final Dispatcher disp = new Dispatcher();

	/**
	 * Security context in which the dispatcher is initialized.
	 */
	private final Object controlContext;

	/**
	 * The caller's security context is captured once, when the class initializes, and every later
	 * doPrivileged call runs with it. When there is no security manager it stays null.
	 */
	private Dispatcher() {
		SecurityManager sm = System.getSecurityManager();
		controlContext = sm != null ? sm.getSecurityContext() : null;
	}

	/**
	 * The result is null both for an unknown type and when no service matches, so callers cannot
	 * tell the two cases apart.
	 */
	public Object dispatchPrivileged(int type, Object target, Object param1, Object param2, Object param3) throws Exception {
		switch (type) {
			case GET_DECLARED_METHODS: {
				return ((Class<?>) target).getDeclaredMethods();
			}
			case GET_METHODS: {
				return ((Class<?>) target).getMethods();
			}
			case GET_DECLARED_FIELDS: {
				return ((Class<?>) target).getDeclaredFields();
			}
			case GET_DECLARED_CONSTRUCTORS: {
				// This calls getConstructors, so only public constructors are returned, despite
				// the constant's name.
				return ((Class<?>) target).getConstructors();
			}
			case GET_FIELD_VALUE: {
				// The null receiver means the field must be static.
				return ((Field) target).get(null);
			}
			case GET_DECLARED_METHOD: {
				// When param2 is null, only a method with no parameters is looked up; otherwise
				// param2 must be the single parameter type.
				return param2 == null ? ((Class<?>) target).getDeclaredMethod((String) param1) : ((Class<?>) target).getDeclaredMethod((String) param1, (Class<?>) param2);
			}
			case GET_CONSTRUCTOR: {
				return ((Class<?>) target).getConstructor();
			}
			case ADAPT: {
				return ((Bundle) target).adapt((Class<?>) param1);
			}
			case GET_CLASS_LOADER: {
				return ((Class<?>) target).getClassLoader();
			}
			case GET_FI_SERVICE_REF: {
				// param1 is an OSGi filter string, and null matches any service. Only the first
				// reference found is used.
				Collection<ServiceReference<FunctionalItem>> refs = ((BundleContext) target).getServiceReferences(FunctionalItem.class, (String) param1);
				if (refs.isEmpty()) {
					return null;
				}
				return refs.iterator().next();
			}
			case GET_FI_SERVICE: {
				Collection<ServiceReference<FunctionalItem>> sRefs = ((BundleContext) target).getServiceReferences(FunctionalItem.class, (String) param1);
				if (sRefs.isEmpty()) {
					return null;
				}
				// This obtains the service through the target context, so that context's bundle
				// becomes a user of it and is responsible for releasing it with ungetService.
				return ((BundleContext) target).getService(sRefs.iterator().next());
			}
			case CLASS_FOR_NAME: {
				// The class is initialized on load and resolved with the loader of the class
				// passed in param1.
				return Class.forName((String) target, true, ((Class<?>) param1).getClassLoader());
			}
			case GET_PACKAGE_NAME: {
				// This throws if the class has no Package object, because getPackage can return
				// null.
				return ((Class<?>) target).getPackage().getName();
			}
			case LOAD_CLASS: {
				return ((Bundle) target).loadClass((String) param1);
			}
			case GET_FIELD: {
				return ((Class<?>) target).getField((String) param1);
			}
			case GET_SERVICE: {
				return ((BundleContext) target).getService((ServiceReference<?>) param1);
			}
		}

		return null;
	}

	/**
	 * Calls method {@link PrivilegedRunner#doPrivileged(Object, PrivilegedDispatcher, int, Object, Object, Object, Object)} with zero object parameters
	 * 
	 * @param type the type of the operation
	 * @param target the object which should be processed
	 * @return the result of <code>dispatchPrivileged()</code> method
	 * @throws Exception if operation fails
	 */
	public static Object doPrivileged(int type, Object target) throws Exception {
		return PrivilegedRunner.doPrivileged(disp.controlContext, disp, type, target, null, null, null);
	}

	/**
	 * Calls method {@link PrivilegedRunner#doPrivileged(Object, PrivilegedDispatcher, int, Object, Object, Object, Object)} with one object parameter
	 * 
	 * @param type the type of the operation
	 * @param target the object which should be processed
	 * @param param1 optional parameter which is used in the operation if not <code>null</code>
	 * @return the result of <code>dispatchPrivileged()</code> method
	 * @throws Exception if operation fails
	 */
	public static Object doPrivileged(int type, Object target, Object param1) throws Exception {
		return PrivilegedRunner.doPrivileged(disp.controlContext, disp, type, target, param1, null, null);
	}

	/**
	 * Calls method {@link PrivilegedRunner#doPrivileged(Object, PrivilegedDispatcher, int, Object, Object, Object, Object)} with two object parameters
	 * 
	 * @param type the type of the operation
	 * @param target the object which should be processed
	 * @param param1 first optional parameter which is used in the operation if not <code>null</code>
	 * @param param2 second optional parameter which is used in the operation if not <code>null</code>
	 * @return the result of <code>dispatchPrivileged()</code> method
	 * @throws Exception if operation fails
	 */
	public static Object doPrivileged(int type, Object target, Object param1, Object param2) throws Exception {
		return PrivilegedRunner.doPrivileged(disp.controlContext, disp, type, target, param1, param2, null);
	}
}
