/*
 * Delegates every ServletContext call unchanged to the single context it was built with, passing
 * arguments through and returning results as they are, so behaviour is exactly that of the wrapped
 * ServletContextImpl. The class holds no state of its own beyond that reference, so changes made
 * through it land on the shared context. Exceptions thrown by the wrapped context reach the caller
 * unchanged.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The ServletContext of another HttpContext as handed out by {@link ServletContextImpl#getContext}:
 * every call goes to that context, but the caller does not get the implementation object itself.
 */
final class ServletContextWrapper implements ServletContext {

	/**
	 * Declared as the interface type, so only ServletContext methods can be reached through it,
	 * although the constructor accepts only a ServletContextImpl.
	 */
	private final ServletContext context;

	/**
	 * Keeps the given reference as it is; a null argument would be stored and each later call
	 * would then throw NullPointerException.
	 */
	ServletContextWrapper(ServletContextImpl context) {
		this.context = context;
	}

	public String getContextPath() {
		return context.getContextPath();
	}

	/**
	 * The result comes straight from the wrapped context and is not wrapped again here, so
	 * whatever that context hands out for the path is what the caller gets.
	 */
	public ServletContext getContext(String uripath) {
		return context.getContext(uripath);
	}

	public int getMajorVersion() {
		return context.getMajorVersion();
	}

	public int getMinorVersion() {
		return context.getMinorVersion();
	}

	public int getEffectiveMajorVersion() {
		return context.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return context.getEffectiveMinorVersion();
	}

	public String getMimeType(String file) {
		return context.getMimeType(file);
	}

	/**
	 * Raw Set, Enumeration, Map and Class types in these signatures match the interface methods
	 * after erasure, so they still override them.
	 */
	public Set getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return context.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return context.getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return context.getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return context.getNamedDispatcher(name);
	}

	public Servlet getServlet(String name) throws ServletException {
		return context.getServlet(name);
	}

	public Enumeration getServlets() {
		return context.getServlets();
	}

	public Enumeration getServletNames() {
		return context.getServletNames();
	}

	/**
	 * The log overloads go to the wrapped context's own logging, so messages appear there and not
	 * under a separate name.
	 */
	public void log(String msg) {
		context.log(msg);
	}

	public void log(Exception exception, String msg) {
		context.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		context.log(message, throwable);
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}

	public String getInitParameter(String name) {
		return context.getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return context.getInitParameterNames();
	}

	/**
	 * Mutators such as this one change the shared context, so every holder of that context,
	 * wrapped or not, sees the new parameter.
	 */
	public boolean setInitParameter(String name, String value) {
		return context.setInitParameter(name, value);
	}

	public Object getAttribute(String name) {
		return context.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return context.getAttributeNames();
	}

	/**
	 * Attributes set or removed here live in the wrapped context's attribute store, shared with
	 * code that uses that context directly.
	 */
	public void setAttribute(String name, Object object) {
		context.setAttribute(name, object);
	}

	public void removeAttribute(String name) {
		context.removeAttribute(name);
	}

	public String getServletContextName() {
		return context.getServletContextName();
	}

	/**
	 * Servlet, filter and listener registrations are made on the wrapped context, with any
	 * restrictions on when they are allowed enforced by that context.
	 */
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		return context.addServlet(servletName, className);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		return context.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class servletClass) {
		return context.addServlet(servletName, servletClass);
	}

	public Servlet createServlet(Class c) throws ServletException {
		return context.createServlet(c);
	}

	public ServletRegistration getServletRegistration(String servletName) {
		return context.getServletRegistration(servletName);
	}

	public Map getServletRegistrations() {
		return context.getServletRegistrations();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		return context.addFilter(filterName, className);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		return context.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class filterClass) {
		return context.addFilter(filterName, filterClass);
	}

	public Filter createFilter(Class c) throws ServletException {
		return context.createFilter(c);
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return context.getFilterRegistration(filterName);
	}

	public Map getFilterRegistrations() {
		return context.getFilterRegistrations();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return context.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(Set sessionTrackingModes) {
		context.setSessionTrackingModes(sessionTrackingModes);
	}

	public Set getDefaultSessionTrackingModes() {
		return context.getDefaultSessionTrackingModes();
	}

	public Set getEffectiveSessionTrackingModes() {
		return context.getEffectiveSessionTrackingModes();
	}

	public void addListener(String className) {
		context.addListener(className);
	}

	public void addListener(EventListener t) {
		context.addListener(t);
	}

	public void addListener(Class listenerClass) {
		context.addListener(listenerClass);
	}

	public EventListener createListener(Class c) throws ServletException {
		return context.createListener(c);
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return context.getJspConfigDescriptor();
	}

	public ClassLoader getClassLoader() {
		return context.getClassLoader();
	}

	/**
	 * The varargs array is passed through as is, not copied.
	 */
	public void declareRoles(String... roleNames) {
		context.declareRoles(roleNames);
	}

	public String getVirtualServerName() {
		return context.getVirtualServerName();
	}
}
