/*
 * Serves the console page for setting a new password. GET requests and any POST that does not
 * complete write the shared HTML template. A POST whose current credentials log in with the
 * administration role, and whose two new-password fields match, stores the new credential for that
 * user and then redirects to the login path. The first instance constructed loads the template
 * into a static field, and every later instance reuses it.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web console page that lets an administrator change a user's password.
 */
public class ChangePasswordServlet extends SimpleWebConsolePlugin {

	// Request parameters
	public static final String PASSWORD_PARAM = "p";

	public static final String USERNAME_PARAM = "u";

	public static final String	CONFIRMPASS_PARAM		= "confirmpass";

	public static final String	NEWPASS_PARAM			= "newpass";

	public static final String PATH = "/system/console/WebConsoleSecurityProvider/ChangePassword";

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and filled lazily by the first constructor call, so later instances
	 * skip reading the resource.
	 */
	private static String TEMPLATE = null;

	private SimpleLogin simpleLoginService;
	private UserAdmin userAdminService;
	private static Logger _logger = LoggerFactory
			.getLogger(ChangePasswordServlet.class);

	public ChangePasswordServlet(SimpleLogin simpleLogin, UserAdmin userAdmin) {
		super("changePasswordScreen", "Change Password", new String[] {});
		simpleLoginService=simpleLogin;
		userAdminService=userAdmin;
		if (TEMPLATE == null) {
			TEMPLATE = readTemplateFile("/res/changepassword.html");
		}
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		renderContent(request, response);
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String user = request.getParameter(USERNAME_PARAM);
		String pass = request.getParameter(PASSWORD_PARAM);

		try{
			// Re-authenticates with the submitted current password. Any exception in this block,
			// including a failed login, falls through to rerendering the form.
			Authorization auth = simpleLoginService.login(user, pass);

			if (auth.hasRole("administration")) {
				String newpass = request.getParameter(NEWPASS_PARAM);
				String confirmpass = request.getParameter(CONFIRMPASS_PARAM);
				// If the two fields differ, the update is skipped and the form is rendered again
				// with no message.
				if(newpass.equals(confirmpass)){
					// Looks up the role by the same name used to log in, so the password that
					// changes belongs to the account that just authenticated.
					User userObj = (User) userAdminService.getRole(user);

					simpleLoginService.createCredential(userObj, newpass);

					response.sendRedirect("/system/console/WebConsoleSecurityProvider/Login");
					// Returning here keeps the form from also being written after the redirect.
					return;
				}
			}
		}
		catch (Exception e) {
			_logger.error("Error occurred during login");
		}
		renderContent(request, response);
	}


	/**
	 * Ignores the request and always prints the same static template, so the page carries no
	 * per-request state or error text.
	 */
	protected void renderContent(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		PrintWriter pw = res.getWriter();
		pw.print(TEMPLATE);
	}

}
