package com.zalnoren.util.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Wraps an object in a proxy of one interface whose calls reach the object inside
 * <code>AccessController.doPrivileged</code>, so that callers with fewer permissions (for example
 * the framework calling a ManagedService or an EventHandler) do not limit what the object may do.
 */
public final class SecurityDelegate implements InvocationHandler, PrivilegedDispatcher {

	private final Object delegate;
	private final AccessControlContext acc;

	private SecurityDelegate(Object delegate, AccessControlContext acc) {
		this.delegate = delegate;
		this.acc = acc;
	}

	/**
	 * Returns a proxy of <code>iface</code> that forwards every call to <code>delegate</code> with
	 * the delegate's privileges.
	 *
	 * @param iface the interface the proxy implements
	 * @param delegate the object that serves the calls
	 * @param acc the context that further limits the calls, or null for none
	 * @param bc the context of the bundle whose class loader defines the proxy
	 * @return the proxy
	 */
	public static <T> T wrap(Class<T> iface, T delegate, AccessControlContext acc, BundleContext bc) {
		ClassLoader loader = null;
		// The proxy interface must be visible from the chosen loader. The bundle's loader is used
		// when the bundle has a wiring, and iface's own loader otherwise.
		BundleWiring wiring = bc.getBundle().adapt(BundleWiring.class);
		if (wiring != null) {
			loader = wiring.getClassLoader();
		}
		if (loader == null) {
			loader = iface.getClassLoader();
		}
		Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { iface },
				new SecurityDelegate(delegate, acc));
		return iface.cast(proxy);
	}

	/**
	 * Forwards the call to the delegate through {@link PrivilegedRunner}.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// The type is ignored by dispatchPrivileged. args is null for methods without
			// parameters, which Method.invoke treats as no arguments.
			return PrivilegedRunner.doPrivileged(acc, this, 0, method, args, null, null);
		} catch (InvocationTargetException e) {
			// Method.invoke wraps what the delegate throws. Unwrapping hands the proxy's caller
			// the delegate's own exception.
			throw e.getTargetException();
		}
	}

	/**
	 * Calls the method given as arg1 on the delegate with the arguments given as arg2.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception {
		// equals, hashCode and toString on the proxy also arrive here and are answered by the
		// delegate.
		return ((Method) arg1).invoke(delegate, (Object[]) arg2);
	}
}
