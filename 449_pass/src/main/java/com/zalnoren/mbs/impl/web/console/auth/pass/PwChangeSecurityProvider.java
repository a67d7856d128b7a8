/*
 * Extends the console login handler so that an administrator who logs in with the built-in default
 * password goes to the change-password page instead of the console. An environment variable can
 * opt out of this. Otherwise, a successful administrator login replaces the HTTP session with a
 * fresh one, stores the authorization on both the request and the new session, and redirects to
 * the page saved under SecurityProvider.RedirectPage or to the console home. A failed or
 * non-administrator login renders the login form again. The class also derives a credential store
 * path under a data directory.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwChangeSecurityProvider extends SecurityProvider {
	public static final String NO_CHANGE_PW_VAR = "PREDIX_MACHINE_NOCHANGE_PW";
	
	/**
	 * Password compared against at login; a match triggers the forced redirect to the
	 * change-password page.
	 */
	private static final String CONSOLE_DEFAULT_PASSWORD = "predix2machine";
	private static final long serialVersionUID = 1L;
	public static final String PATH = "/system/console/WebConsoleSecurityProvider/Login";
	private static final String CONSOLE_HOME = "/system/console";
	private SimpleLogin userAdminService;

	private static Logger _logger = LoggerFactory
			.getLogger(PwChangeSecurityProvider.class);

	/**
	 * Resolved once at class load from the data-directory system property if it is set, else from
	 * the JVM working directory, and always ends in the platform separator.
	 */
	private static final String ROOT_FOLDER = (System.getProperty("predix.data.dir") != null ? System
			.getProperty("predix.data.dir") : System.getProperty("user.dir"))
			+ File.separator;
	
	private static final String SECURITY_FOLDER = PwChangeSecurityProvider.ROOT_FOLDER + "security"
			+ File.separator;
	
	/**
	 * For example, with no property set and a working directory of /opt/app on a Unix system, this
	 * is /opt/app/security/users.store.
	 */
	public static final String CRED_STORE_PATH = SECURITY_FOLDER + "users.store";

	PwChangeSecurityProvider(SimpleLogin userAdmin, boolean basicAuth,
			String encoding, BundleContext bundleContext,
			ServiceTracker hasErrors) {
		super(userAdmin, basicAuth, encoding, bundleContext, hasErrors);
		this.userAdminService = userAdmin;
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String user = request.getParameter("u");
		String pass = request.getParameter("p");

		try {
			Authorization auth = userAdminService.login(user, pass);
			
			if (auth.hasRole("administration")) {
				//If default password and "PREDIX_MACHINE_NOCHANGE_PW" env var not set, redirect to "change pass page".
				if (pass.equals(CONSOLE_DEFAULT_PASSWORD) && !Boolean.toString(true).equalsIgnoreCase(
						System.getenv(NO_CHANGE_PW_VAR))) {
					// Redirect to the password creation page.
					response.sendRedirect(ChangePasswordServlet.PATH);
					// A zero content length marks the redirect response as having no body.
					response.setContentLength(0);
					return;
				}
				// successful login, set authorization and redirect
				HttpSession session = request.getSession();
				// The saved target must be read before invalidate, because the old session's
				// attributes are lost afterwards.
				String redirectUrl = (String) session
						.getAttribute("SecurityProvider.RedirectPage");
				// start a new session for the logged-in user
				session.invalidate();
				// A fresh session is issued after login, so the session id used before
				// authentication is not carried into the logged-in state.
				session = request.getSession();
				auth=setAuthorization(auth, request, session);

				// Falls back to the console home when nothing was saved, or when the saved page is
				// this login page, which would otherwise send the user back to the form.
				if (redirectUrl == null || redirectUrl.isEmpty()
						|| redirectUrl.equals(PATH)) {
					redirectUrl = CONSOLE_HOME;
				}
				// redirect to the target URL or to the console home
				response.sendRedirect(redirectUrl);
				response.setContentLength(0);
				return;
			}
		} catch (Exception e) {
			_logger.error("Error logging in");
		}
		renderContent(request, response);
	}

	/**
	 * Stores the authorization under the OSGi HTTP remote-user and user-admin authorization
	 * attribute names: on the request for the current call and on the session for later requests.
	 * Returns the same object it was given.
	 */
	private Authorization setAuthorization(Authorization realAuth, HttpServletRequest request, HttpSession session){
		/* map the real authorization to the request and session attributes */
		request.setAttribute("org.osgi.service.http.authentication.remote.user",
				realAuth.getName());
		request.setAttribute("org.osgi.service.useradmin.authorization", realAuth);

		if (null != session) {
			session.setAttribute("org.osgi.service.http.authentication.remote.user",
					realAuth.getName());
			session.setAttribute("org.osgi.service.useradmin.authorization", realAuth);
		}
		return realAuth;
	}
}
