/*
 * Decorates a JAX-RS Invocation when a SecurityManager is installed. Calls go to a delegate
 * obtained from SecurityDelegate.wrap with the given access control and bundle contexts, and a
 * Response returned by invoke or invoke(Class) comes back wrapped in SecureResponse. Without a
 * SecurityManager, wrap hands back the original invocation.
 */
package com.zalnoren.mbs.services.rest.client.jersey;

import com.zalnoren.util.security.SecurityDelegate;

import java.security.AccessControlContext;
import java.util.concurrent.Future;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

public class SecureInvocation implements Invocation {
	private final Invocation invocation;

	public static Invocation wrap(BundleContext bundleContext, AccessControlContext accessControlContext, Invocation invocation) {
		if (null == System.getSecurityManager())
			return invocation;

		return new SecureInvocation(bundleContext, accessControlContext, invocation);
	}

	private SecureInvocation(BundleContext bundleContext, AccessControlContext acceccControlContext, Invocation invocation) {
		this.invocation = SecurityDelegate.wrap(Invocation.class, invocation, acceccControlContext, bundleContext);
	}

	@Override
	public Invocation property(String name, Object value) {
		invocation.property(name, value);
		// Returns the wrapper rather than the delegate's result, so chained calls keep going
		// through it.
		return this;
	}

	@Override
	public Response invoke() {
		return new SecureResponse(invocation.invoke());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T invoke(Class<T> responseType) {
		T o = invocation.invoke(responseType);
		// Only a Response result is rewrapped: invoke(Response.class) yields a SecureResponse,
		// while invoke(String.class) returns the String as is.
		if (o instanceof Response)
			o = (T) new SecureResponse((Response) o);
		return o;
	}

	@Override
	public <T> T invoke(GenericType<T> responseType) {
		// Results here and from all the submit methods come straight from the delegate, without
		// SecureResponse wrapping.
		return invocation.invoke(responseType);
	}

	@Override
	public Future<Response> submit() {
		return invocation.submit();
	}

	@Override
	public <T> Future<T> submit(Class<T> responseType) {
		return invocation.submit(responseType);
	}

	@Override
	public <T> Future<T> submit(GenericType<T> responseType) {
		return invocation.submit(responseType);
	}

	@Override
	public <T> Future<T> submit(InvocationCallback<T> callback) {
		return invocation.submit(callback);
	}

}
