package com.zalnoren.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs actions, and common framework, file and system property calls, with the privileges of the
 * calling code's own protection domain (inside <code>AccessController.doPrivileged</code>), limited
 * to one access control context when one was given at creation.
 */
public class SecurityUtil {

	/**
	 * These codes are meaningful only to ACTIONS. Each case reads its arguments from fixed
	 * positions.
	 */
	private static final int GET_PROPERTY = 1;
	private static final int REGISTER_SERVICE = 2;
	private static final int GET_SERVICE_REFERENCES = 3;
	private static final int GET_SERVICE = 4;
	private static final int GET_METHOD = 5;
	private static final int GET_LOCATION = 6;
	private static final int GET_FILE_INPUT_STREAM = 7;
	private static final int EXISTS = 8;
	private static final int LIST = 9;
	private static final int CREATE_THREAD = 10;
	private static final int START_BUNDLE = 11;
	private static final int STOP_BUNDLE = 12;

	/** Runs this class's own actions. */
	private static final PrivilegedDispatcher ACTIONS = new PrivilegedDispatcher() {
		public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
				throws Exception {
			// Where a bundle context is needed, it is the last argument used: arg4 for
			// REGISTER_SERVICE, arg3 for GET_SERVICE_REFERENCES and arg2 for GET_SERVICE.
			switch (type) {
			case GET_PROPERTY:
				// With a null default, System.getProperty gives null when the key is unset, so one
				// case serves both getProperty methods.
				return System.getProperty((String) arg1, (String) arg2);
			case REGISTER_SERVICE:
				return ((BundleContext) arg4).registerService((String[]) arg1, arg2, (Dictionary) arg3);
			case GET_SERVICE_REFERENCES:
				return ((BundleContext) arg3).getServiceReferences((String) arg1, (String) arg2);
			case GET_SERVICE:
				return ((BundleContext) arg2).getService((ServiceReference) arg1);
			case GET_METHOD:
				return ((Class) arg1).getMethod((String) arg2, (Class[]) arg3);
			case GET_LOCATION:
				return ((Bundle) arg1).getLocation();
			case GET_FILE_INPUT_STREAM:
				return new FileInputStream((File) arg1);
			case EXISTS:
				// Boxed because actions return Object. exists() unboxes it.
				return Boolean.valueOf(((File) arg1).exists());
			case LIST:
				return ((File) arg1).list();
			case CREATE_THREAD:
				return new Thread((Runnable) arg1, (String) arg2);
			case START_BUNDLE:
				((Bundle) arg1).start();
				return null;
			case STOP_BUNDLE:
				((Bundle) arg1).stop();
				return null;
			default:
				// Reached only for a code outside 1 to 12.
				throw new IllegalArgumentException("Unknown action: " + type);
			}
		}
	};

	private final AccessControlContext acc;

	/**
	 * Creates an instance whose actions are not limited by any access control context.
	 */
	public SecurityUtil() {
		this((AccessControlContext) null);
	}

	/**
	 * Creates an instance whose actions are limited to the access control context current at
	 * creation when <code>useCreatorContext</code> is true, and are not limited otherwise.
	 */
	public SecurityUtil(boolean useCreatorContext) {
		// AccessController.getContext captures the creator's context at this point. Later actions
		// are then limited by the creator's permissions as well as by this class's own domain.
		this(useCreatorContext ? AccessController.getContext() : null);
	}

	/**
	 * Creates an instance whose actions are limited to the given context (null for none).
	 */
	public SecurityUtil(AccessControlContext acc) {
		this.acc = acc;
	}

	/**
	 * Runs action <code>type</code> of the dispatcher with one argument.
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1) throws Exception {
		return PrivilegedRunner.doPrivileged(acc, dispatcher, type, arg1, null, null, null);
	}

	/**
	 * Runs action <code>type</code> of the dispatcher with two arguments.
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2)
			throws Exception {
		return PrivilegedRunner.doPrivileged(acc, dispatcher, type, arg1, arg2, null, null);
	}

	/**
	 * Runs action <code>type</code> of the dispatcher with three arguments.
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2,
			Object arg3) throws Exception {
		return PrivilegedRunner.doPrivileged(acc, dispatcher, type, arg1, arg2, arg3, null);
	}

	/**
	 * Runs action <code>type</code> of the dispatcher with four arguments.
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		return PrivilegedRunner.doPrivileged(acc, dispatcher, type, arg1, arg2, arg3, arg4);
	}

	/**
	 * Runs one of this class's own actions; checked exceptions are turned into runtime ones for
	 * the methods that declare none.
	 */
	private Object run(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		try {
			// Runtime exceptions pass unchanged. Checked ones become IllegalStateException with
			// the original as cause, because the callers of run declare none.
			return PrivilegedRunner.doPrivileged(acc, ACTIONS, type, arg1, arg2, arg3, arg4);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the system property, or null when it is not set.
	 */
	public String getProperty(String key) {
		return (String) run(GET_PROPERTY, key, null, null, null);
	}

	/**
	 * Returns the system property, or <code>def</code> when it is not set.
	 */
	public String getProperty(String key, String def) {
		return (String) run(GET_PROPERTY, key, def, null, null);
	}

	/**
	 * Returns true when the system property is set to "true", ignoring case.
	 */
	public boolean getBooleanProperty(String key) {
		// Boolean.valueOf(null) is false, so an unset property reads as false.
		return Boolean.valueOf(getProperty(key)).booleanValue();
	}

	/**
	 * Registers the service under one interface name through the given bundle context.
	 */
	public ServiceRegistration registerService(String clazz, Object service, Dictionary props,
			BundleContext bc) {
		return registerService(new String[] { clazz }, service, props, bc);
	}

	/**
	 * Registers the service under the interface names through the given bundle context.
	 */
	public ServiceRegistration registerService(String[] clazzes, Object service, Dictionary props,
			BundleContext bc) {
		return (ServiceRegistration) run(REGISTER_SERVICE, clazzes, service, props, bc);
	}

	/**
	 * Returns the references of the services of the class that match the filter, or null.
	 */
	public ServiceReference[] getServiceReferences(String clazz, String filter, BundleContext bc)
			throws InvalidSyntaxException {
		try {
			// A bad filter surfaces as the declared InvalidSyntaxException. Any other checked
			// exception is wrapped like in run.
			return (ServiceReference[]) PrivilegedRunner.doPrivileged(acc, ACTIONS,
					GET_SERVICE_REFERENCES, clazz, filter, bc, null);
		} catch (InvalidSyntaxException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the service object of the reference, or null.
	 */
	public Object getService(ServiceReference ref, BundleContext bc) {
		return run(GET_SERVICE, ref, bc, null, null);
	}

	/**
	 * Returns the public method of the class with the name and parameter types.
	 */
	public Method getMethod(Class clazz, String name, Class[] parameterTypes)
			throws NoSuchMethodException {
		try {
			// NoSuchMethodException keeps its declared type. SecurityException from getMethod is a
			// runtime exception and passes unchanged.
			return (Method) PrivilegedRunner.doPrivileged(acc, ACTIONS, GET_METHOD, clazz, name,
					parameterTypes, null);
		} catch (NoSuchMethodException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the location of the bundle.
	 */
	public String getLocation(Bundle bundle) {
		return (String) run(GET_LOCATION, bundle, null, null, null);
	}

	/**
	 * Opens the file for reading.
	 */
	public FileInputStream getFileInputStream(File file) throws IOException {
		try {
			// FileNotFoundException is an IOException and is rethrown as is. Other checked
			// exceptions become IOException so the declared signature holds.
			return (FileInputStream) PrivilegedRunner.doPrivileged(acc, ACTIONS,
					GET_FILE_INPUT_STREAM, file, null, null, null);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Tells whether the file exists.
	 */
	public boolean exists(File file) {
		return ((Boolean) run(EXISTS, file, null, null, null)).booleanValue();
	}

	/**
	 * Returns the names in the directory, or null when it is not a directory.
	 */
	public String[] list(File dir) {
		// File.list also gives null on an I/O error, not only for a non-directory.
		return (String[]) run(LIST, dir, null, null, null);
	}

	/**
	 * Creates (but does not start) a thread running <code>r</code>.
	 */
	public Thread createThread(Runnable r, String name) {
		// The thread is built inside doPrivileged, so the access control context it inherits stops
		// at this privileged frame rather than covering the whole caller stack.
		return (Thread) run(CREATE_THREAD, r, name, null, null);
	}

	/**
	 * Starts the bundle.
	 */
	public void start(Bundle bundle) throws BundleException {
		runBundleAction(START_BUNDLE, bundle);
	}

	/**
	 * Stops the bundle.
	 */
	public void stop(Bundle bundle) throws BundleException {
		runBundleAction(STOP_BUNDLE, bundle);
	}

	private void runBundleAction(int type, Bundle bundle) throws BundleException {
		try {
			// The START and STOP actions return null. A BundleException from start or stop keeps
			// its declared type.
			PrivilegedRunner.doPrivileged(acc, ACTIONS, type, bundle, null, null, null);
		} catch (BundleException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
