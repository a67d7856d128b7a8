package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.util.io.Remote;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HttpService main implementation class
 */

class HttpServiceImpl implements HttpService, HttpHelper, Remote {
	private static final String URL_SEP = "/";   //$NON-NLS-1$
	private static final char URL_SEP_CHAR = '/';

	private final Bundle bundleOwner;

	HttpServiceFactory factory;

	static String redirect = null;

	static HttpPrivRunner security_runner = new HttpPrivRunner();

	/**
	 * Creates new service instance.
	 * @param factory the parent factory.
	 */
	HttpServiceImpl(HttpServiceFactory factory, Bundle bundleOwner) {
		this.factory = factory;
		this.bundleOwner = bundleOwner;
	}

	/**
	 * (non-Javadoc)
	 * @see org.osgi.service.http.HttpService#registerResources(java.lang.String, java.lang.String, org.osgi.service.http.HttpContext)
	 */
	public void registerResources(String alias, String name, HttpContext ctx) throws NamespaceException, IllegalArgumentException {
		// A null alias table makes every registration return silently, with no exception.
		Hashtable aliases = this.factory.aliases;
		if (aliases == null) {
			return;
		}
		// Validation comes first, so an invalid or duplicate alias throws before a default context
		// is created or the table changes.
		checkAlias(alias, aliases);      
		// A name of length one is accepted even when it is "/", so the root name can be served;
		// longer names ending with '/' are rejected.
		if (name == null || (name.length() > 1 && name.charAt(name.length() - 1) == URL_SEP_CHAR)) {
			throw new IllegalArgumentException("Name MUST not be null and " +   //$NON-NLS-1$
					" MUST NOT end with '/'!");   //$NON-NLS-1$
		}
		if (ctx == null) {
			ctx = new DefaultHttpContext(bundleOwner);
		}
		aliases.put(alias, new ResourceProperties(alias, name, ctx, bundleOwner.getBundleId()));
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] Resource registered at \"{0}\"", alias), null);   //$NON-NLS-1$
		}
	}

	/**
	 * Check whether a new alias is valid and not already registered in the system.
	 * @param alias registration alias
	 * @param aliases current server aliases
	 * @throws IllegalArgumentException if <code>alias</code> is invalid
	 * @throws NamespaceException if <code>alias</code> is already registered
	 */
	static final void checkAlias(String alias, Hashtable aliases) throws IllegalArgumentException, NamespaceException {
		// "/" alone is the one alias allowed to end with '/'; every other alias must start with
		// '/' and must not end with it, so "/a" passes and "/a/" fails.
		if (alias == null || (!alias.equals(URL_SEP) && alias.endsWith(URL_SEP)) || !alias.startsWith(URL_SEP)) {
			throw new IllegalArgumentException("Alias MUST start with '/'" +   //$NON-NLS-1$
					" and " +   //$NON-NLS-1$
					" MUST NOT end with '/'!");   //$NON-NLS-1$
		}
		if (aliases.containsKey(alias)) {
			throw new NamespaceException(NLS.fmt(
					"Alias \"{0}\" is already registered", alias));   //$NON-NLS-1$
		}
	}

	/**
	 * (non-Javadoc)
	 * @see org.osgi.service.http.HttpService#registerServlet(java.lang.String, javax.servlet.Servlet, java.util.Dictionary, org.osgi.service.http.HttpContext)
	 */
	public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext ctx) throws NamespaceException, IllegalArgumentException, ServletException {   
		registerServlet0(alias, false, servlet, initparams, ctx, this.factory, this.bundleOwner);
	}

	/**
	 * Performs a servlet registration. 
	 * @param alias servlet alias
	 * @param sys flag whether the servlet is system or bundle aliased
	 * @param servlet a servlet instance to be registered
	 * @param initparams init parameters 
	 * @param ctx the HttpContext to be used
	 * @param factory the parent factory to be used
	 * @throws NamespaceException if there are alias colisions
	 * @throws IllegalArgumentException if the alias is invalid
	 * @throws ServletException if the servlet is already registered or its initialization fails
	 */
	static void registerServlet0(String alias, boolean sys, Servlet servlet, Dictionary initparams, HttpContext ctx, HttpServiceFactory factory, Bundle bundleOwner) throws NamespaceException, IllegalArgumentException, ServletException {
		Hashtable aliases = factory.aliases;
		if (aliases == null) {
			return;
		}
		checkAlias(alias, aliases);
		if (servletAlreadyRegistered(servlet, factory, aliases)) {
			throw new ServletException("Servlet already registered");   //$NON-NLS-1$
		}
		if (ctx == null) {
			ctx = new DefaultHttpContext(bundleOwner);
		}
		// A ServletContextImpl is shared by all servlets registered with an equal HttpContext and
		// is created on first use.
		ServletContextImpl servletCtx = (ServletContextImpl) factory.contexts.get(ctx);
		if (servletCtx == null) {
			servletCtx = new ServletContextImpl(ctx, factory);
			factory.contexts.put(ctx, servletCtx);
		}
		ServletProperties servletProps = new ServletProperties(alias, servlet, initparams, ctx, bundleOwner.getBundleId());
		ServletConfigImpl servletConfig = new ServletConfigImpl(servletProps, servletCtx);
		// The object context is switched only while servlet.init runs and is always switched back
		// in finally, even when init throws.
		String oldCtx = null;
		if (HttpActivator.resman != null) {
			oldCtx = HttpActivator.resman.switchToObjectContext(servlet);
		}
		try {
			// init must succeed before the alias is published; if it throws, nothing is put into
			// aliases or system_aliases.
			servlet.init(servletConfig);
			aliases.put(alias, servletProps);
			if (sys) {
				HttpServiceFactory.system_aliases.put(alias, servletProps);
			}
			factory.addAlternativeRegistrations(alias, servletProps);
			if (HttpActivator.LOG_DEBUG) {
				HttpActivator.log.debug(NLS.fmt("[HTTP] Servlet registered at \"{0}\"", alias), null);   //$NON-NLS-1$
			}
		} finally {
			if (oldCtx != null) {
				HttpActivator.resman.switchToContext(oldCtx);
			}
		}
	}

	/**
	 * HTTP servlet unregistration.
	 * This methods removes alternative aliases for an 
	 * HttpService servlet registration.
	 * @param alias servlet registration alias
	 * @param factory the parent serlvet factory
	 * @param aliases current servlet registrations
	 */
	static final void unregisterAlternatives(String alias, HttpServiceFactory factory, Hashtable aliases) {
		String[] alternatives = (String[]) factory.aliasToAlternatives.get(alias);
		if (alternatives == null) {
			return;
		}
		for (int i = 0; i < alternatives.length; i++) {
			aliases.remove(alternatives[i]);
		}
	}

	/**
	 * Checks whether a servlet is already registered.
	 * @param servlet the servlet to be checked
	 * @param factory the parent servlet factory
	 * @param aliases current servlet aliases
	 * @return true if the servelt is already registered, false otherwise
	 */
	static final boolean servletAlreadyRegistered(Servlet servlet, HttpServiceFactory factory, Hashtable aliases) {
		for (Enumeration e = aliases.elements(); e.hasMoreElements();) {
			AliasProperties ap = (AliasProperties) e.nextElement();
			// Instances are compared with equals, so one servlet object can be registered under
			// one alias only; resources are skipped.
			if (ap instanceof ServletProperties && servlet.equals(((ServletProperties) ap).servlet)) {
				return true;
			}
		}
		// Servlets of system registrations are also checked unless this is the default factory, so
		// the same instance cannot appear under both.
		if (!factory.def_factory) {
			for (Enumeration e = HttpServiceFactory.system_aliases.elements(); e.hasMoreElements();) {
				AliasProperties ap = (AliasProperties) e.nextElement();
				if (ap instanceof ServletProperties && servlet.equals(((ServletProperties) ap).servlet)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * (non-Javadoc)
	 * @see org.osgi.service.http.HttpService#unregister(java.lang.String)
	 */
	public final void unregister(String alias) throws IllegalArgumentException {   
		Hashtable aliases = this.factory.aliases;
		if (aliases == null) {
			return;
		}
		// The cast assumes every value in the alias table is an AliasPropertiesImpl.
		AliasPropertiesImpl aliasProps = (AliasPropertiesImpl) aliases.get(alias);
		if (aliasProps == null) {
			throw new IllegalArgumentException(NLS.fmt(
					"No such alias - \"{0}\"", alias));   //$NON-NLS-1$
		}
		
		// Only the bundle that registered an alias may unregister it; another bundle gets
		// IllegalArgumentException and nothing is removed.
		long bId = this.bundleOwner.getBundleId();
		if (bId != aliasProps.bId) {
			throw new IllegalArgumentException(NLS.fmt(
				"Alias \"{0}\" has not been registered by bundle with id {1}", alias, Long
						.toString(bId)));   //$NON-NLS-1$
		}
		if (aliasProps instanceof ServletProperties) {
			ServletProperties servletProps = (ServletProperties) aliasProps;
			String oldCtx = null;
			if (HttpActivator.resman != null) {
				oldCtx = HttpActivator.resman.switchToObjectContext(
						((ServletProperties) aliasProps).getServlet());
			}
			try {
					// destroy runs inside the servlet's object context, and the context's temp
					// directory is deleted afterwards.
					servletProps.servlet.destroy();
					ServletContextImpl servletCtx = (ServletContextImpl)
							this.factory.contexts.get(aliasProps.httpCtx);
					if (servletCtx != null) {
						File tempDir = (File) servletCtx.getAttribute("javax.servlet.context.tempdir");   //$NON-NLS-1$
						if (tempDir != null) {
							// With security on, the delete runs through the privileged runner as
							// action 3, and any Throwable is dropped so that unregistration still
							// completes.
							if (HttpActivator.security) {
								try {
									// action 3: delete directory
									PrivilegedRunner.doPrivileged(null, security_runner,
										3, this, tempDir, null, null);
								} catch (Throwable t) {
								}
							} else {
								deleteDir(tempDir);
							}
						}
					}
			} finally {
				if (oldCtx != null) {
					HttpActivator.resman.switchToContext(oldCtx);
				}
			}
			// The servlet config is read after destroy, and its context link is cleared so that
			// the context is not reached through the destroyed servlet.
			ServletConfig servletConfig = servletProps.servlet.getServletConfig();
			if (servletConfig instanceof ServletConfigImpl) {
				((ServletConfigImpl) servletConfig).servletContext = null;
			}
		}
		// Unlike close, this path has already called destroy; the main alias and its alternative
		// aliases are then removed.
		unregisterNoDestroy(aliasProps, aliases);
		unregisterAlternatives(alias, this.factory, aliases);
	}

	/**
	 * Deletes a directory denoted by dir
	 * @param dir the path of the diredctory which is intended to be deleted
	 */
	final void deleteDir(File dir) {
		// dir.list() returns null when dir is not a directory or cannot be read; in that case only
		// dir.delete() below runs.
		String[] files = dir.list();
		File f = null;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				f = new File(dir, files[i]);
				// Anything that is not a plain file is recursed into, and the recursive call then
				// just deletes it.
				if (f.isFile()) {
					f.delete();
				} else {
					deleteDir(f);
				}
			}
		}
		// Runs after the children are removed, because File.delete() fails on a directory that
		// still has entries; any failure is ignored.
		dir.delete();
	}

	/**
	 * (non-Javadoc)
	 * @see org.osgi.service.http.HttpService#createDefaultHttpContext()
	 */
	public final HttpContext createDefaultHttpContext() {
		return new DefaultHttpContext(this.bundleOwner);
	}

	/**
	 * Unregisters all aliases registered by the bundle with the given id.
	 */
	public final void close(long id) {
		Hashtable aliases = this.factory.aliases;
		if (aliases == null) {
			return;
		}
		// Entries are removed from the table while its enumeration is still being read, and
		// servlets are not destroyed here.
		for (Enumeration e = aliases.elements(); e.hasMoreElements();) {
			AliasPropertiesImpl aliasProps = (AliasPropertiesImpl) e.nextElement();
			if (id == aliasProps.bId) {
				unregisterNoDestroy(aliasProps, aliases);
			}
		}
	}

	/**
	 * Performs alias unregistration without calling Servlet.destroy
	 * @param aliasProps alias properties related to the alias to be unregistered
	 * @param aliases table of current aliases
	 */
	private void unregisterNoDestroy(AliasPropertiesImpl aliasProps, Hashtable aliases) {
		// The servlet context is dropped per HttpContext, so other aliases sharing that
		// HttpContext lose their cached context too.
		this.factory.contexts.remove(aliasProps.httpCtx);
		aliases.remove(aliasProps.alias);
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] Alias \"{0}\" unregistered", aliasProps.alias), null);   //$NON-NLS-1$
		}
	}

	/**
	 * Returns remote interface implemented by this class.
	 * @return the classes representing remote interfaces.
	 */
	public final Class[] remoteInterfaces() {
		return new Class[] { HttpHelper.class };
	}

	/**
	 * Processes HTTP requests.
	 * Prepares and dispathes request to the server manager.
	 * @param is  same as socket's inputStream. 
	 * @param os  same as socket's outputStream.
	 * @param isSecure boolean variable, used in https protocol. 
	 */
	public final void process(InputStream is, OutputStream os, boolean isSecure) {
		this.process(is, os, isSecure, false);
	}

	public void process(InputStream is, OutputStream os, boolean isSecure, boolean useCallerPrivileges) {
		ThreadProcess tp = new ThreadProcess(
			is, os, isSecure, this.factory.serverManager);
		if (HttpActivator.security) {
			try {
				if (useCallerPrivileges) {
					// When asked, the caller's access control context is captured before the
					// privileged call, so the thread process can run with the caller's rights.
					tp.acc = AccessController.getContext();
				}
				// action 1: run the thread process
				PrivilegedRunner.doPrivileged(null, security_runner,
						1, tp);
			} catch (Exception e) {
			}
		} else {
			tp.run();
		}
	}

	/**
	 * Processes the HTTP request of the socket.
	 * Prepares and dispathes request to the server manager.
	 * @param socket the remote client socket
	 * @param isSecure boolean variable, used in https protocol. 
	 */
	public void process(Socket socket, boolean isSecure) throws IOException {
		ThreadProcess tp = new ThreadProcess(
			socket, isSecure, this.factory.serverManager);
		if (HttpActivator.security) {
			try {
				PrivilegedRunner.doPrivileged(null, security_runner,
						1, tp);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				// Checked exceptions other than IOException are wrapped so that only IOException
				// reaches the caller.
				throw new IOException(e.toString());
			}
		} else {
			tp.run();
		}
	}

	/**
	 * Returns the corresponding HTTP response for a request.
	 * @param httpInput the source HTTP request 
	 * @return the corresponding byte response 
	 */
	public byte[] getHttpOutput(byte[] httpInput) throws IOException {
		if (HttpActivator.security) {
			try {
				// action 0: produce the HTTP output
				return (byte[]) PrivilegedRunner.doPrivileged(null, security_runner,
						0, this, httpInput, null, null);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		} else {
			return getHttpOutput0(httpInput);
		}
	}

	/**
	 * Returns a corresponding reponse to a specified HTTP request.
	 * @param httpInput HTTP request
	 * @return the corresponding HTTP response
	 * @throws IOException if the request cannot be processed
	 */
	byte[] getHttpOutput0(byte[] httpInput) throws IOException {
		Request request = Request.getInstance(httpInput, this.factory.serverManager);
		Response response = Response.getInstance(
				(Socket) null, request, HttpConstants.persistentConnection, HttpConstants.responseTimeout);
		try {
			try {
				response.checkUsed();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(HttpConstants.RESP_BUFFER_SIZE);
				// The request writes into a memory buffer instead of a socket; if handleRequest
				// returns true, that buffer is the whole reply.
				request.out = bytes;
				if (request.handleRequest(response)) {
					return bytes.toByteArray();
				}
				// When the request was not fully handled, the buffer is detached and the response
				// object builds the answer itself.
				request.out = null;
				response.makeAnswer(-1, null);
				if (HttpActivator.toTimeWatch) {
					long end = Time.getTick();
					if (HttpActivator.LOG_DEBUG) {
						HttpActivator.log.debug("RR " + request.requestURI + "?" + request.query + //$NON-NLS-1$ //$NON-NLS-2$
							"::" + request.start + ":" + end + ":" + (end - //$NON-NLS-1$ //$NON-NLS-2$
													     request.start), null);   //$NON-NLS-1$
					}
				}
			} catch (HttpException e) {
				response.makeAnswer(e.getType(), e.getMessage());
			}
			return response.getHttpOutput();
		} finally {
			// Request and response are released on every path, including returns from inside the
			// try.
			request.release();
			response.release();
		}
	}

	/**
	 * Returns array with the aliases information.
	 * return the curent aliases properties 
	 */
	public final AliasProperties[] getAliases() {
		// Returns null rather than an empty array when there is no alias table.
		AliasProperties[] aliases;
		Hashtable aliasesH = this.factory.aliases;
		if (aliasesH == null) {
			return null;
		}
		// The table is locked while it is copied, so its size and the number of elements
		// enumerated stay equal.
		synchronized (aliasesH) {
			aliases = new AliasProperties[aliasesH.size()];
			int i = 0;
			for (Enumeration e = aliasesH.elements(); e.hasMoreElements();) {
				aliases[i++] = (AliasProperties) e.nextElement();
			}
		}
		return aliases;
	}

	/**
	 * Sets default page for redirecting.
	 * @param page a string with the location of the new default page
	 */
	public void setRedirectPage(String page) {
		// The redirect page is static, so setting it affects every instance of this service.
		redirect = page;
	}

	/**
	 * Gets current page for redirecting.
	 * returns a string with location of the current default redirect page
	 */
	public String getRedirectPage() {
		return redirect;
	}

	/**
	 * Gets the mime-type of a resource.
	 * @param resource resource name to recognize.
	 * @return a string with mime-type
	 */
	public String getMimeType(String resource) {
		return HttpConstants.map.getContentTypeFor(resource);
	}

	/**
	 * Permission required to create a new user session
	 */
	static final RuntimePermission sessionPerm = 
		new RuntimePermission("mbs.http.createSession"); //$NON-NLS-1$

	public HttpSession createSession(String userName) {
		if (HttpActivator.security) {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				// The permission is checked before entering the privileged block, so the caller
				// itself must hold it.
				sm.checkPermission(sessionPerm);
			}
			try {
				// action 7: create session
				return (HttpSession) PrivilegedRunner.doPrivileged(null, security_runner,
						7, this, userName, null, null);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception exc) {
				// Checked failures from the privileged call reach the caller as
				// IllegalArgumentException; runtime exceptions pass through unchanged.
				throw new IllegalArgumentException(exc.toString());
			}
		} else {
			return createSession0(userName);
		}
	}

	/**
	 * Creates a new user session
	 */
	HttpSession createSession0(String userName) {
		Hashtable sessions = this.factory.serverManager.sessions;
		ServiceTracker uaTracker = HttpActivator.uaTracker;
		// Without a UserAdmin tracker the method returns null, but a tracker with no service
		// present throws instead.
		if (uaTracker == null) {
			return null;
		}
		UserAdmin ua = (UserAdmin) uaTracker.getService();
		if (ua == null) {
			throw new IllegalArgumentException("No UserAdmin Service!");   //$NON-NLS-1$
		}
		Role r = ua.getRole(userName);
		// Only a User role can own a session; groups, other roles and unknown names are rejected.
		if (r == null || !(r instanceof User)) {
			throw new IllegalArgumentException(NLS.fmt("No Such User {0}", userName));  //$NON-NLS-1$
		}
		Authorization autho = ua.getAuthorization((User) r);
		String id = HttpServletRequestImpl.getSessionId();
		ApplicationSession session = new ApplicationSession(id, sessions);
		// The authorization is stored only when UserAdmin returns one; the session is registered
		// under its id either way.
		if (autho != null) {
			session.setAttribute("org.osgi.service.useradmin.authorization", autho);   //$NON-NLS-1$
		}
		sessions.put(id, session);
		return session;
	}
}
