/*
 * Declarative Services component that wires up the console's password-based login. On activation
 * it reads the encoding and basic-auth settings, builds the login security provider and the
 * change-password servlet from the injected login and user-admin services, and registers the
 * provider as a WebConsoleSecurityProvider. Only when basic auth is off does it also mount both
 * servlets and the static resources on the HTTP service, using itself as the HttpContext.
 * Deactivate undoes those registrations based on the same flag. The three reference setters supply
 * the fields that activate uses directly.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle authentication for web console bundle.
 */
@Component(immediate = true, name = WebConsoleAuthService.SERVICE_PID, configurationPolicy = ConfigurationPolicy.ignore, provide = HttpContext.class)
public class WebConsoleAuthService implements HttpContext {
	/**
	 * Also used as the component name in the annotation above.
	 */
	public static final String	SERVICE_PID					= "com.zalnoren.mbs.impl.web.console.auth.pass.WebConsoleAuthService";

	public static final String	MBS_WEB_CONSOLE_AUTH_BASIC	= "mbs.web.console.auth.basic";

	public static final String	MBS_HTTP_ENCODING			= "mbs.http.encoding";

	// The logger
	private static Logger _logger = LoggerFactory
			.getLogger(WebConsoleAuthService.class);

	// Services
	private HttpService							http;

	private SimpleLogin		simpleLogin;

	// Tracks the registered HTTP error handler services.
	private ServiceTracker errorTracker;

	// Registration of the security provider.
	private ServiceRegistration<WebConsoleSecurityProvider> securityProviderReg;

	private UserAdmin userAdmin;

	// Whether the login servlets were registered in activate.
	private boolean formLogin;

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service starting");
		}

		// Tracks HttpErrorHandler services with no filter and is handed to the provider.
		errorTracker = new ServiceTracker(ctx.getBundleContext(),
				HttpErrorHandler.class, null);
		boolean basicAuth;
		// Defaults to ISO8859_1 when the property is unset.
		String encoding = PropertyUtils.getProperty(ctx.getBundleContext(),
				MBS_HTTP_ENCODING, "ISO8859_1");
		// Only the exact string true enables basic auth. An unset property defaults to true, while
		// values such as TRUE or yes turn it off.
		basicAuth = "true".equals(PropertyUtils.getProperty(
				ctx.getBundleContext(), MBS_WEB_CONSOLE_AUTH_BASIC, "true"));

		// register web admin security provider
		PwChangeSecurityProvider provider = new PwChangeSecurityProvider(
				simpleLogin, basicAuth, encoding, ctx.getBundleContext(), errorTracker);
		ChangePasswordServlet changePasswordProvider = new ChangePasswordServlet(
				simpleLogin,userAdmin);

		// Form login is the negation of the provider's basicAuth field, and this same flag later
		// decides what deactivate unregisters.
		formLogin = !provider.basicAuth;
		if (formLogin) {
			try {
				http.registerServlet(PwChangeSecurityProvider.PATH, provider,
						null, this);
				http.registerServlet(ChangePasswordServlet.PATH,
						changePasswordProvider, null, this);
				// Serves the bundle's res folder under /static, with content types supplied by
				// getMimeType below.
				http.registerResources("/static",
						"res", null);
			} catch (ServletException | NamespaceException e) {
				// A failure here is only logged, and the security provider is still registered
				// below.
				_logger.error("Error occurred registering servlets", e);
			}
		}
		// Registered in both login modes, with no service properties.
		securityProviderReg = ctx.getBundleContext().registerService(
				WebConsoleSecurityProvider.class, provider, null);
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Unregisters both paths only when they were registered for form-based login.
		if (formLogin) {
			http.unregister(PwChangeSecurityProvider.PATH);
			http.unregister(ChangePasswordServlet.PATH);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service stopping");
		}
		// The null check covers a deactivate with no stored registration.
		if (securityProviderReg != null) {
			securityProviderReg.unregister();
		}
	}

	@Reference
	public void setHttpService(HttpService httpService) {
		this.http = httpService;
	}

	@Reference
	public void setSimpleLogin(SimpleLogin simpleLoginService) {
		this.simpleLogin = simpleLoginService;
	}
	@Reference
	public void setUserAdmin(UserAdmin userAdminService) {
		this.userAdmin = userAdminService;
	}

	/**
	 * Returning true lets every request under this context through to its servlet or resource.
	 */
	@Override
	public boolean handleSecurity(HttpServletRequest requests,
			HttpServletResponse response) throws IOException {
		// NOT SUPPORTED
		return true;
	}

	@Override
	public URL getResource(String name) {
		return null;
	}

	@Override
	public String getMimeType(String file) {
		// Chooses by suffix only and is case sensitive, so photo.JPG or any unmatched name such as
		// app.js is reported as text/html.
		if (file.endsWith(".jpg")) {
			return "image/jpeg";
		}
		if (file.endsWith(".png")) {
			return "image/png";
		}
		if (file.endsWith(".css")) {
			return "text/css";
		}
		return "text/html";
	}

}
