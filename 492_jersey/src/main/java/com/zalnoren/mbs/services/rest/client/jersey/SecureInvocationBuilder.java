/*
 * Decorates a JAX-RS Invocation.Builder, following the same pattern as SecureInvocation for
 * request building. Each HTTP verb runs on a delegate from SecurityDelegate.wrap and wraps any
 * Response it produces in SecureResponse. Each build method turns the delegate's Invocation into a
 * SecureInvocation carrying the same bundle and access control contexts. Header and property
 * setters forward to the delegate and return this wrapper. The reactive rx methods are refused,
 * while async and the GenericType overloads pass the delegate's result through.
 */
package com.zalnoren.mbs.services.rest.client.jersey;

import com.zalnoren.util.security.SecurityDelegate;

import java.security.AccessControlContext;
import java.util.Locale;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.CompletionStageRxInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.RxInvoker;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureInvocationBuilder implements Invocation.Builder {
	private static final Logger LOG = LoggerFactory.getLogger(SecureInvocationBuilder.class);

	private final Invocation.Builder builder;
	/**
	 * Kept beside the wrapped delegate only so the build methods can hand the same contexts to
	 * SecureInvocation.wrap.
	 */
	private final BundleContext bundleContext;
	private final AccessControlContext accessControlContext;

	public static Invocation.Builder wrap(BundleContext bundleContext, AccessControlContext accessControlContext, Invocation.Builder builder) {
		// With no SecurityManager installed, the caller gets the original builder, and none of the
		// wrapping in this class applies to it or to the responses and invocations it creates.
		if (null == System.getSecurityManager())
			return builder;

		return new SecureInvocationBuilder(bundleContext, accessControlContext, builder);
	}

	private SecureInvocationBuilder(BundleContext bundleContext, AccessControlContext accessControlContext, Invocation.Builder builder) {
		// The delegate is the secured view of the builder; the raw builder passed in is not kept.
		this.builder = SecurityDelegate.wrap(Invocation.Builder.class, builder, accessControlContext, bundleContext);
		this.bundleContext = bundleContext;
		this.accessControlContext = accessControlContext;
	}

	@Override
	public Response get() {
		// Every verb returning a Response wraps the delegate's Response in SecureResponse before
		// returning it.
		Response response = builder.get();
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Class<T> responseType) {
		T o = builder.get(responseType);
		// Typed overloads rewrap only when the result is a Response: get(Response.class) yields a
		// SecureResponse, and get(String.class) returns the String unchanged. put, post, delete,
		// options, trace and method follow the same rule.
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public CompletionStageRxInvoker rx() {
		// Reactive invokers are not offered: the call is logged at warn level and then fails with
		// UnsupportedOperationException, so callers must use the synchronous verbs, async or a
		// build method instead.
		LOG.warn("Invocation of method public CompletionStageRxInvoker rx() from " + this.getClass().getName() + " not supported!");

		throw new UnsupportedOperationException("Method not supported!");
	}

	@Override
	public <T extends RxInvoker> T rx(Class<T> clazz) {
		// Same refusal as rx(), whatever RxInvoker class is requested.
		LOG.warn("Invocation of method public <T extends RxInvoker> T rx(Class<T> clazz) from " + this.getClass().getName() + " not supported!");

		throw new UnsupportedOperationException("Method not supported!");
	}

	@Override
	public <T> T get(GenericType<T> responseType) {
		// GenericType results are returned as the delegate produced them, with no SecureResponse
		// wrapping, even when the type is Response.
		return builder.get(responseType);
	}

	@Override
	public Response put(Entity<?> entity) {
		Response response = builder.put(entity);
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T put(Entity<?> entity, Class<T> responseType) {
		T o = builder.put(entity, responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T put(Entity<?> entity, GenericType<T> responseType) {
		return builder.put(entity, responseType);
	}

	@Override
	public Response post(Entity<?> entity) {
		Response response = builder.post(entity);
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T post(Entity<?> entity, Class<T> responseType) {
		T o = builder.post(entity, responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T post(Entity<?> entity, GenericType<T> responseType) {
		return builder.post(entity, responseType);
	}

	@Override
	public Response delete() {
		Response response = builder.delete();
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T delete(Class<T> responseType) {
		T o = builder.delete(responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T delete(GenericType<T> responseType) {
		return builder.delete(responseType);
	}

	@Override
	public Response head() {
		Response response = builder.head();
		return new SecureResponse(response);
	}

	@Override
	public Response options() {
		Response response = builder.options();
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T options(Class<T> responseType) {
		T o = builder.options(responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T options(GenericType<T> responseType) {
		return builder.options(responseType);
	}

	@Override
	public Response trace() {
		Response response = builder.trace();
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T trace(Class<T> responseType) {
		T o = builder.trace(responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T trace(GenericType<T> responseType) {
		return builder.trace(responseType);
	}

	@Override
	public Response method(String name) {
		Response response = builder.method(name);
		// Any HTTP method name goes to the delegate unchanged, and the returned Response is
		// wrapped just as for the fixed verbs.
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T method(String name, Class<T> responseType) {
		T o = builder.method(name, responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T method(String name, GenericType<T> responseType) {
		return builder.method(name, responseType);
	}

	@Override
	public Response method(String name, Entity<?> entity) {
		Response response = builder.method(name, entity);
		return new SecureResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T method(String name, Entity<?> entity, Class<T> responseType) {
		T o = builder.method(name, entity, responseType);
		if (o instanceof Response) {
			o = (T) new SecureResponse((Response) o);
		}
		return o;
	}

	@Override
	public <T> T method(String name, Entity<?> entity, GenericType<T> responseType) {
		return builder.method(name, entity, responseType);
	}

	@Override
	public Invocation build(String method) {
		Invocation invocation = builder.build(method);
		// Reuses the contexts from construction, so the built Invocation is secured the same way
		// as this builder.
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public Invocation build(String method, Entity<?> entity) {
		Invocation invocation = builder.build(method, entity);
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public Invocation buildGet() {
		Invocation invocation = builder.buildGet();
		// buildGet, buildDelete, buildPost and buildPut differ only in which delegate method
		// supplies the Invocation before it is wrapped.
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public Invocation buildDelete() {
		Invocation invocation = builder.buildDelete();
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public Invocation buildPost(Entity<?> entity) {
		Invocation invocation = builder.buildPost(entity);
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public Invocation buildPut(Entity<?> entity) {
		Invocation invocation = builder.buildPut(entity);
		return SecureInvocation.wrap(bundleContext, accessControlContext, invocation);
	}

	@Override
	public AsyncInvoker async() {
		// Returned directly from the delegate, without any wrapper from this package.
		return builder.async();
	}

	@Override
	public Invocation.Builder accept(String... mediaTypes) {
		builder.accept(mediaTypes);
		// Setters return this rather than the delegate's return value, so a fluent chain stays on
		// the wrapper and its verbs still wrap responses.
		return this;
	}

	@Override
	public Invocation.Builder accept(MediaType... mediaTypes) {
		builder.accept(mediaTypes);
		return this;
	}

	@Override
	public Invocation.Builder acceptLanguage(Locale... locales) {
		builder.acceptLanguage(locales);
		return this;
	}

	@Override
	public Invocation.Builder acceptLanguage(String... locales) {
		builder.acceptLanguage(locales);
		return this;
	}

	@Override
	public Invocation.Builder acceptEncoding(String... encodings) {
		builder.acceptEncoding(encodings);
		return this;
	}

	@Override
	public Invocation.Builder cookie(Cookie cookie) {
		builder.cookie(cookie);
		return this;
	}

	@Override
	public Invocation.Builder cookie(String name, String value) {
		builder.cookie(name, value);
		return this;
	}

	@Override
	public Invocation.Builder cacheControl(CacheControl cacheControl) {
		builder.cacheControl(cacheControl);
		return this;
	}

	@Override
	public Invocation.Builder header(String name, Object value) {
		builder.header(name, value);
		return this;
	}

	@Override
	public Invocation.Builder headers(MultivaluedMap<String, Object> headers) {
		// Headers are stored on the delegate, and the wrapper keeps no request state of its own.
		builder.headers(headers);
		return this;
	}

	@Override
	public Invocation.Builder property(String name, Object value) {
		builder.property(name, value);
		return this;
	}
}
