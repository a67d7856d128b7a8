package bundle;

import java.io.IOException;
import java.net.URL;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The embedded Apache Felix web console on the program's HTTP service (008_com): starts the console's own bundle
 * activator, which publishes the console's servlet and its servlet context (whose security asks the web console
 * security providers) for an HTTP whiteboard, and registers that servlet and the console's resources on the HTTP
 * service at the console's root (/system/console), under that context's security. The servlet is handed its requests
 * with the paths that a whiteboard gives it (the root as the context path, the rest as the servlet path).
 */
public class WebConsoleActivator implements BundleActivator {

	/**
	 * Embedded as a value inside the servlet filter, where its parentheses must be escaped;
	 * unescaped they would end that filter early.
	 */
	private static final String CONTEXT = "(osgi.http.whiteboard.context.name=org.apache.felix.webconsole)";

	private final BundleActivator console = new org.apache.felix.webconsole.internal.OsgiManagerActivator();

	private ServiceTracker<Object, Object> http;

	private ServiceTracker<Servlet, Servlet> servlet;

	/** The alias that the console's servlet has on the HTTP service. */
	private volatile String root;

	@Override
	public void start(final BundleContext context) throws Exception {
		// The HTTP services of 008_com are the ones that are also its HttpHelper.
		http = new ServiceTracker<Object, Object>(context, "com.zalnoren.mbs.services.http.HttpHelper", null);
		http.open();
		// Matches only servlets that select the console's whiteboard context, that is, the
		// console's own servlet.
		servlet = new ServiceTracker<Servlet, Servlet>(context, context.createFilter("(&(objectClass=" + Servlet.class.getName()
				+ ")(osgi.http.whiteboard.context.select=" + CONTEXT.replace("(", "\\(").replace(")", "\\)") + "))"), null) {

			@Override
			public Servlet addingService(final ServiceReference<Servlet> reference) {
				final HttpService service = (HttpService) http.getService();
				final ServiceReference<?>[] helpers;
				try {
					helpers = context.getServiceReferences(ServletContextHelper.class.getName(), CONTEXT);
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
				// Returning null leaves the servlet untracked, so nothing is registered and
				// removedService is never called for it.
				if (service == null || helpers == null) {
					return null;
				}
				final ServletContextHelper helper = (ServletContextHelper) context.getService(helpers[0]);
				// Every alias below is derived from this path, for example /system/console and
				// /system/console/res.
				root = (String) helpers[0].getProperty("osgi.http.whiteboard.context.path");
				// Hands the HTTP service's security, resource and MIME questions to the whiteboard
				// context, so the console's security providers decide access.
				final HttpContext security = new HttpContext() {

					@Override
					public boolean handleSecurity(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
						return helper.handleSecurity(request, response);
					}

					@Override
					public URL getResource(final String name) {
						return helper.getResource(name);
					}

					@Override
					public String getMimeType(final String name) {
						return helper.getMimeType(name);
					}
				};
				final Servlet manager = context.getService(reference);
				final Servlet console = new GenericServlet() {

					private static final long serialVersionUID = 1L;

					@Override
					public void init(final ServletConfig config) throws ServletException {
						manager.init(config);
					}

					@Override
					public void destroy() {
						manager.destroy();
					}

					@Override
					public void service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
						// A request for /system/console/bundles comes from the HTTP service with
						// servlet path /system/console and path info /bundles. The console sees
						// context path /system/console, servlet path /bundles and no path info, as
						// under a whiteboard. A request for the root itself gets an empty servlet
						// path.
						manager.service(new HttpServletRequestWrapper((HttpServletRequest) request) {

							@Override
							public String getContextPath() {
								return super.getContextPath() + super.getServletPath();
							}

							@Override
							public String getServletPath() {
								return super.getPathInfo() == null ? "" : super.getPathInfo();
							}

							@Override
							public String getPathInfo() {
								return null;
							}
						}, response);
					}
				};
				try {
					service.registerServlet(root, console, null, security);
					service.registerResources(root + "/res", "/res", security);
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
				// The tracked object is the console's servlet itself, so removedService gets it
				// back and the reference stays held until then.
				return manager;
			}

			@Override
			public void removedService(final ServiceReference<Servlet> reference, final Servlet manager) {
				final HttpService service = (HttpService) http.getService();
				if (service != null) {
					service.unregister(root + "/res");
					service.unregister(root);
				}
				// Balances the getService of the servlet in addingService.
				context.ungetService(reference);
			}
		};
		// The HTTP tracker must be open before this, because addingService reads it.
		servlet.open();
		console.start(context);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Stopping the console first withdraws its servlet while the HTTP tracker is still open,
		// so removedService can still unregister both aliases.
		console.stop(context);
		servlet.close();
		http.close();
	}
}
