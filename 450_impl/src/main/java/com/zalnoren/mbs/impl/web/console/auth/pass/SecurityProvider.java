/*
 * Gates web console access on a UserAdmin Authorization that holds the "administration" role. The
 * request-based authenticate admits everyone when anonymous connect is enabled. Otherwise it
 * reuses an authorization stored on the request or session, or else challenges with HTTP Basic or
 * redirects to a login form, depending on the mode. In form mode this class also serves that form:
 * GET renders the template, and POST logs in through SimpleLogin, replaces the session and
 * redirects to the saved page. While any HttpErrorHandler is tracked, a failed check returns false
 * without a challenge or redirect.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleSecurityProvider3;
import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

class SecurityProvider extends SimpleWebConsolePlugin implements
		WebConsoleSecurityProvider3 {
	private static final long serialVersionUID = 8987249590948571619L;

	/**
	 * The path where Activator mounts this servlet in form mode, and the target of the redirect
	 * sent for unauthenticated requests.
	 */
	final static String ALIAS_SERVLET = "/system/console/WebConsoleSecurityProvider/Login";

	/**
	 * Key under which the originally requested URI is saved, for doPost to redirect back to after
	 * login.
	 */
	final static String REDIRECT_ATTR = "SecurityProvider.RedirectPage";

	private static final String LABEL = "loginScreen";

	private static final String TITLE = "%loginTitle";

	private static final String[] CSS_REFS = new String[0];

	/**
	 * Loaded only in form mode, so in Basic mode it stays null.
	 */
	private String TEMPLATE;

	private final SimpleLogin userAdmin;

	private final String encoding;

	private final BundleContext bundleContext;

	final boolean basicAuth;

	final ServiceTracker<HttpErrorHandler, HttpErrorHandler> hasErrors;

	SecurityProvider(final SimpleLogin userAdmin,
			final boolean basicAuth,
			final String encoding,
			final BundleContext bundleContext,
			final ServiceTracker<HttpErrorHandler, HttpErrorHandler> hasErrors) {
		super(LABEL, TITLE, CSS_REFS);
		this.userAdmin = userAdmin;
		this.encoding = encoding;
		this.basicAuth = basicAuth;
		this.bundleContext = bundleContext;
		this.hasErrors = hasErrors;
		if (!basicAuth) {
			TEMPLATE = readTemplateFile("/res/login.html");
		}
	}

	/**
	 * Every role check passes; the role gate is applied at authentication time instead.
	 */
	public boolean authorize(final Object user, final String role) {
		return true;
	}

	/**
	 * This overload never yields a user object; access decisions go through the request-based
	 * overload.
	 */
	public Object authenticate(final String username, final String password) {
		return null;
	}

	public boolean authenticate(final HttpServletRequest request,
								final HttpServletResponse response) {
		final boolean anonymous = PropertyUtils.getBoolean(bundleContext,
				"mbs.useradmin.anonymousConnect");
		if (anonymous) {
			return true;
		}
		try {
			// May be null when the container refuses to create a session; every later step handles
			// a null session.
			final HttpSession session = SecurityProvider
					.getSessionQuiet(request);
			return basicAuth ? doBasicAuthentication(request, response,
					session) : doFormAuthentication(request, response, session);
		} catch (final Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * The request attribute takes precedence over the session one. Only an Authorization holding
	 * "administration" is accepted, and it is written back to both places, so one found only on
	 * the request persists into the session.
	 */
	private Authorization getAuthorization(final HttpServletRequest request,
										   final HttpSession session) {
		Object authObj = request
				.getAttribute("org.osgi.service.useradmin.authorization");
		if (null == authObj) {
			authObj = null == session ? null : session
					.getAttribute("org.osgi.service.useradmin.authorization");
		}
		if (authObj instanceof Authorization) {
			final Authorization realAuth = (Authorization) authObj;
			if (realAuth.hasRole("administration")) {
				return setAuthorization(realAuth, request, session);
			}
		}
		return null;
	}

	/**
	 * Writes the same attribute keys that getAuthorization reads and that logout removes.
	 */
	private Authorization setAuthorization(final Authorization realAuth,
										   final HttpServletRequest request,
										   final HttpSession session) {
		request.setAttribute("org.osgi.service.http.authentication.remote.user", realAuth.getName());
		request.setAttribute("org.osgi.service.useradmin.authorization", realAuth);
		// store in the session for future requests if any
		if (null != session) {
			session.setAttribute("org.osgi.service.http.authentication.remote.user", realAuth
					.getName());
			session.setAttribute("org.osgi.service.useradmin.authorization", realAuth);
		}
		return realAuth;
	}

	private boolean doFormAuthentication(final HttpServletRequest request,
										 final HttpServletResponse response,
										 final HttpSession session) throws IOException {
		Authorization auth;
		// check existing
		auth = getAuthorization(request, session);
		if (null != auth) {
			return true;
		}
		// Returns false without redirecting, so the registered error handler produces the
		// response.
		if (hasErrors.size() > 0) {
			// continue with the error handler
			return false;
		}

		// store current URL, send redirect, wait form auth
		request.setAttribute(SecurityProvider.REDIRECT_ATTR, request
				.getRequestURI());
		// doPost reads the session copy, because the POST arrives as a separate request.
		if (null != session) {
			session.setAttribute(SecurityProvider.REDIRECT_ATTR, request
					.getRequestURI());
		}
		response.sendRedirect(SecurityProvider.ALIAS_SERVLET);
		return false;
	}

	private boolean doBasicAuthentication(final HttpServletRequest request,
										  final HttpServletResponse response,
										  final HttpSession session) throws IOException {
		Authorization auth;
		// check existing
		auth = getAuthorization(request, session);
		if (null != auth) {
			return true;
		}
		if (hasErrors.size() > 0) {
			// continue with the error handler
			return false;
		}

		// try to authenticate
		String authorization = request.getHeader("Authorization");
		if (authorization != null) {
			try {
				// we take the string after the "Basic " part only
				authorization = authorization.substring(authorization
						.indexOf("Basic")
						+ "Basic".length() + 1).trim();
				final String decoded = new String(Base64
						.decode(SecurityProvider.asciiGetBytes(authorization)),
						encoding);
				int i = decoded.indexOf(':');
				if (i > -1 && i < decoded.length()) {
					final String username = decoded.substring(0, i);
					String pass = null;
					if (++i < decoded.length()) {
						pass = decoded.substring(i);
					}
					if (username != null && pass != null) {
						auth = userAdmin.login(username, pass);
						if (auth.hasRole("administration")) {
							setAuthorization(auth, request, session);
							request
									.setAttribute("org.osgi.service.http.authentication.type", "Basic");
							if (null != session) {
								session.setAttribute(
										"org.osgi.service.http.authentication.type", "Basic");
							}
							return true;
						}
					}
				}
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		// failed, send 401
		response.setHeader("WWW-Authenticate",
				"Basic realm=\"OSGi Management Console\"");
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
					"Authorization Required");
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		response.flushBuffer();
		return false;
	}

	/**
	 * Creates a session if none exists. Any throwable becomes null, so callers can run without a
	 * session.
	 */
	private final static HttpSession getSessionQuiet(
			final HttpServletRequest request) {
		try {
			return request.getSession();
		} catch (final Throwable t) {
			return null;
		}
	}

	/**
	 * Keeps only the low 8 bits of each char, so 'A' (65) becomes byte 65. Chars above 255 lose
	 * their high bits.
	 */
	private static byte[] asciiGetBytes(final String text) {
		final int size = text.length();
		final byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) text.charAt(i);
		}
		return bytes;
	}

	/**
	 * The "u" and "p" parameters are passed to SimpleLogin. A login failure, an exception or a
	 * missing role all fall through to re-rendering the form.
	 */
	protected void doPost(final HttpServletRequest request,
						  final HttpServletResponse response)
			throws ServletException, IOException {
		final String user = request.getParameter("u");
		final String pass = request.getParameter("p");
		try {
			final Authorization auth = userAdmin.login(user, pass);
			if (auth.hasRole("administration")) {
				HttpSession session = SecurityProvider
						.getSessionQuiet(request);
				// Read before invalidate(), because invalidating the session discards its
				// attributes.
				final String redirectUrl = (String) session
						.getAttribute(SecurityProvider.REDIRECT_ATTR);
				// start a new session for the logged-in user
				session.invalidate();
				session = SecurityProvider.getSessionQuiet(request);
				setAuthorization(auth, request, session);
				if (redirectUrl != null) {
					response.sendRedirect(redirectUrl);
				}
				// Sets the content length to zero even when there is no saved page to redirect to.
				response.setContentLength(0);
				return;
			}
		} catch (final Exception e) {
		}
		renderContent(request, response);
	}

	protected void doGet(final HttpServletRequest request,
						 final HttpServletResponse response)
			throws ServletException, IOException {
		renderContent(request, response);
	}

	protected void renderContent(final HttpServletRequest request,
								 final HttpServletResponse response)
			throws ServletException, IOException {
		// Prints the form template read in the constructor.
		response.getWriter().print(TEMPLATE);
	}

	// ---------- WebConsoleSecurityProvider3 interface ------------------------

	public void logout(final HttpServletRequest request,
					   final HttpServletResponse response) {
		// remove the auto-login cookie
		final Cookie[] cookies = request.getCookies();
		// Sending the same cookie back with max age 0 and path "/" expires it. Only the first
		// match is handled.
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			final Cookie c = cookies[i];
			if ("mbs.http.login.auto".equals(c.getName())) {
				c.setMaxAge(0);
				c.setPath("/");
				response.addCookie(c);
				break;
			}
		}
		// take care of the session, cleanup, invalidate
		final HttpSession session = SecurityProvider.getSessionQuiet(request);
		if (null != session) {
			session.removeAttribute("org.osgi.service.http.authentication.type");
			session.removeAttribute("org.osgi.service.useradmin.authorization");
			session.removeAttribute("org.osgi.service.http.authentication.remote.user");
			session.invalidate();
		}
		// remove the authorization at all
		if (!(basicAuth && hasErrors.size() == 0)) {
			try {
				response.sendRedirect(request.getServletPath());
			} catch (final IOException e) {
			}
		} else {
			final String auth = request.getHeader("Authorization");
			if (null != auth && auth.toLowerCase().startsWith("basic ")) {
				// send error again
				response.setHeader("WWW-Authenticate",
						"Basic realm=\"OSGi Management Console\"");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED );
			}
		}
	}

}
