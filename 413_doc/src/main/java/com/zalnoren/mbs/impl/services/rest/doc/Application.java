/*
 * Publishes REST API documentation over the OSGi HTTP service as an immediately activated
 * component that offers no service of its own. Activation runs through PrivilegedRunner, which
 * calls back dispatchPrivileged and then activate0. activate0 opens a bundle tracker, then
 * registers the Servlet at /restdoc and the bundled Swagger UI files beneath it.
 * DocGeneratorService instances are kept in a map keyed by service id, and that map is shared with
 * the Servlet and locked on itself. Every tracked-bundle change and every service bind or unbind
 * refreshes the servlet's ETag, so clients refetch the combined listing.
 */
package com.zalnoren.mbs.impl.services.rest.doc;

import com.zalnoren.mbs.services.rest.doc.DocGeneratorService;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;

@Component(immediate = true, service = {}, configurationPolicy = ConfigurationPolicy.IGNORE)
public class Application implements BundleTrackerCustomizer<Bundle>, PrivilegedDispatcher {
	private HttpService					http;
	private final SecurityUtil			securityUtil;
	private BundleTracker<Bundle>		tracker;
	private Servlet						servlet;
	// Holds services keyed by service id. The Servlet reads this same map instance, so every
	// access on either side synchronizes on the map.
	private final Map<Long,DocGeneratorService> docServices;

	public Application() {
		securityUtil = new SecurityUtil(false);
		docServices = new HashMap<Long,DocGeneratorService>();
	}

	@Activate
	protected void activate(final BundleContext bundleContext) throws NamespaceException, ServletException {
		try {
			// The bundle context comes back as arg1 of dispatchPrivileged, which ignores the type
			// 0.
			PrivilegedRunner.doPrivileged(null, this, 0, bundleContext);
		} catch (final Exception e) {
			if (e instanceof NamespaceException) {
				throw (NamespaceException) e;
			}
			if (e instanceof ServletException) {
				throw (ServletException) e;
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			// Any other checked exception is wrapped so that only the declared types leave
			// activation.
			throw new ServletException(e);
		}
	}

	private void activate0(final BundleContext bundleContext) throws NamespaceException, ServletException {
		// Bundles in any of these three states are offered to addingBundle. Callbacks that fire
		// while open() runs find servlet still null and do nothing, and the Servlet constructor
		// sets its own initial ETag.
		tracker = new BundleTracker<Bundle>(bundleContext, Bundle.INSTALLED | Bundle.RESOLVED | Bundle.ACTIVE, this);
		tracker.open();
		// Assigning servlet here lets later updateEtag calls reach it. It gets the same tracker
		// and map that this component keeps filling.
		http.registerServlet("/restdoc", servlet = new Servlet(tracker, docServices, securityUtil), null, null);
		http.registerResources("/restdoc/swagger-ui", "/swagger-ui-2.2.10", null);
	}

	@Deactivate
	protected void deactivate(final BundleContext bundleContext) {
		// Both aliases are unregistered before the tracker closes, so no request can reach a
		// servlet whose tracker is closed.
		http.unregister("/restdoc");
		http.unregister("/restdoc/swagger-ui");
		tracker.close();
		tracker = null;
		servlet = null;
	}

	@Reference
	protected void bindHttpService(final HttpService http) {
		this.http = http;
	}

	protected void unbindHttpService(final HttpService http) {
		this.http = null;
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	protected void bindDocService(DocGeneratorService docService, Map properties) {
		// The service id is unique per registration, and unbind removes by the same key.
		Long id = (Long) properties.get(Constants.SERVICE_ID);
		synchronized (docServices) {
			docServices.put(id, docService);
		}
		updateEtag();
	}

    protected void unbindDocService(DocGeneratorService restDoc, Map properties) {
		Long id = (Long) properties.get(Constants.SERVICE_ID);
		synchronized (docServices) {
			docServices.remove(id);
		}
		updateEtag();
	}

	@Override
	public Bundle addingBundle(final Bundle bundle, final BundleEvent event) {
		// only bundles declaring the restdoc header are tracked
		if (null == bundle.getHeaders("").get("X-Bosch-Restdoc-Included")) {
			// Returning null leaves the bundle untracked, so modifiedBundle and removedBundle are
			// never called for it.
			return null;
		}
		updateEtag();
		return bundle;
	}

	@Override
	public void modifiedBundle(final Bundle bundle, final BundleEvent event, final Bundle object) {
		updateEtag();
	}

	@Override
	public void removedBundle(final Bundle bundle, final BundleEvent event, final Bundle object) {
		updateEtag();
	}

	@Override
	public Object dispatchPrivileged(final int type, final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
		activate0((BundleContext) arg1);
		return null;
	}

	private void updateEtag() {
		// Reads the field once into a local, because deactivate may null it while tracker or
		// reference callbacks run on other threads.
		final Servlet lServlet = servlet;
		if (lServlet != null) {
			lServlet.updateEtag();
		}
	}
}
