/*
 * Wraps a JAX-RS Client so that invocation builders made from a Link are handed to
 * SecureInvocationBuilder, together with the access control context and bundle context captured
 * when the client was wrapped. wrap returns the client unchanged when no security manager is
 * installed, so the wrapper only exists under one. Targets, SSL settings and configuration go
 * straight to the wrapped client. property and register return this wrapper, so chained calls keep
 * using it.
 */
package com.zalnoren.mbs.services.rest.client.jersey;

import java.net.URI;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Client decorator: the invocation builders it makes run their calls under the access control
 * context of the code that wrapped the client (see {@link SecureInvocationBuilder}); every other
 * call goes to the wrapped client. Without a security manager the client is not wrapped.
 */
public class SecureClient implements Client {
	private final Client client;
	/**
	 * Captured once in the constructor, so it holds the permissions of the call stack that called
	 * wrap, not of later callers.
	 */
	private final AccessControlContext accessControlContext;
	/**
	 * Taken from the bundle that loaded SecureClient; FrameworkUtil.getBundle yields null when the
	 * class is not loaded by an OSGi bundle.
	 */
	private final BundleContext bundleContext;

	public static Client wrap(Client client) {
		if (null == System.getSecurityManager())
			return client;

		return new SecureClient(client);
	}

	private SecureClient(Client client) {
		this.client = client;
		this.accessControlContext = AccessController.getContext();
		this.bundleContext = FrameworkUtil.getBundle(SecureClient.class).getBundleContext();
	}

	@Override
	public void close() {
		client.close();
	}

	@Override
	public WebTarget target(String uri) {
		// The WebTarget is returned as is, so invocations built through a target are not wrapped;
		// only invocation(Link) goes through SecureInvocationBuilder.
		return client.target(uri);
	}

	@Override
	public WebTarget target(URI uri) {
		return client.target(uri);
	}

	@Override
	public WebTarget target(UriBuilder uriBuilder) {
		return client.target(uriBuilder);
	}

	@Override
	public WebTarget target(Link link) {
		return client.target(link);
	}

	@Override
	public Invocation.Builder invocation(Link link) {
		// Both captured contexts are passed along, so the builder runs its calls under the context
		// of the code that wrapped the client.
		return SecureInvocationBuilder.wrap(bundleContext, accessControlContext, client.invocation(link));
	}

	@Override
	public SSLContext getSslContext() {
		return client.getSslContext();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return client.getHostnameVerifier();
	}

	@Override
	public Configuration getConfiguration() {
		return client.getConfiguration();
	}

	@Override
	public Client property(String name, Object value) {
		client.property(name, value);
		// Returns this rather than the wrapped client's result, so a fluent chain stays on the
		// wrapper.
		return this;
	}

	@Override
	public Client register(Class<?> componentClass) {
		client.register(componentClass);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, int priority) {
		client.register(componentClass, priority);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, Class<?>... contracts) {
		client.register(componentClass, contracts);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
		client.register(componentClass, contracts);
		return this;
	}

	@Override
	public Client register(Object component) {
		client.register(component);
		return this;
	}

	@Override
	public Client register(Object component, int priority) {
		client.register(component, priority);
		return this;
	}

	@Override
	public Client register(Object component, Class<?>... contracts) {
		client.register(component, contracts);
		return this;
	}

	@Override
	public Client register(Object component, Map<Class<?>, Integer> contracts) {
		client.register(component, contracts);
		return this;
	}
}
