/*
 * Serves a JSON description of the metadata of every tracked FunctionalItem service and
 * republishes itself to serve static files under the same alias. A ServiceTracker, customized by
 * this class, collects FunctionalItem services; each one's first object class is reference-counted
 * so that only the first arrival or last departure of an interface bumps the last-modified time. A
 * service listener filtered on TypeFactory also bumps that time. The time feeds conditional GETs.
 * The serializer built in init turns the tracked services into JSON on each GET. register, then
 * init by the HTTP service, then unregister is the expected order.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Servlet used to serialize the FunctionalItems metadata
 */
public final class JSONMetadataServlet
		extends HttpServlet
		implements ServiceListener, ServiceTrackerCustomizer<FunctionalItem, FunctionalItem> {

	/**
	 * The JSON file extension
	 */
	static final String JSON_EXTENSION = ".json";

	static final String METADATA = "metadata";

	/**
	 * The name of the metadata resource
	 */
	private static final String FIM_METADATA_RESOURCE = JSONMetadataServlet.METADATA + JSONMetadataServlet.JSON_EXTENSION;

	/**
	 * Passed to ServiceTracker.getServices so that an empty array, not null, reaches the
	 * serializer when nothing is tracked.
	 */
	private static final FunctionalItem[] EMPTY_FI = new FunctionalItem[0];

	private static final String ALIAS = "/fim";

	private static final String RESOURCES_NAME = "/res";

	private static final String METADATA_ALIAS = JSONMetadataServlet.ALIAS + '/' + JSONMetadataServlet.FIM_METADATA_RESOURCE;

	private final BundleContext context;

	private final ServiceTracker<FunctionalItem, FunctionalItem> tracker;

	/**
	 * Guards only the take-and-clear of the two registrations in unregister, so two concurrent
	 * calls unregister them once.
	 */
	private final Object lock = new Object();

	/**
	 * Guards lastModified and objectClasses, which tracker callbacks, the service listener and
	 * request threads all touch.
	 */
	private final Object metadataLock = new Object();

	/**
	 * Counts tracked services per main interface; an interface is present only while its count is
	 * at least one.
	 */
	private final Map<String, Integer> objectClasses = new HashMap(20);

	private FunctionalItemHelper helper;

	private JSONMetadataSerializer serializer;

	private ServiceRegistration<Servlet> servletReg;

	private ServiceRegistration<Servlet> resourcesReg;

	/**
	 * Starts at construction time so conditional GETs have a baseline before any service event.
	 */
	private long lastModified = System.currentTimeMillis();

	private final Logger logger;

	public JSONMetadataServlet(BundleContext context) {
		this.context = context;
		this.logger = LoggerFactory.getLogger(JSONMetadataServlet.class);
		// Passing this as customizer makes the tracker call addingService and removedService here;
		// it stays closed until init opens it.
		this.tracker = new ServiceTracker(context, FunctionalItem.class.getName(), this);
	}

	public void setHelper(FunctionalItemHelper helper) {
		this.helper = helper;
		// The helper may arrive before or after init creates the serializer, so it is kept here
		// and also pushed to an existing serializer.
		if (this.serializer != null) {
			this.serializer.setHelper(helper);
		}
	}

	/**
	 * Registers the servlet
	 */
	public void register() {
		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin("JSONMetadataServlet.register");
		}

		try {
			// registered with the legacy alias property only: the alias whiteboard registers it on every
			// HTTP service, so a servlet pattern too would register the same object twice on Jetty's
			Dictionary<String, String> servletProps = new Hashtable(2, 1.0f);
			servletProps.put("alias", METADATA_ALIAS);
			this.servletReg = this.context.registerService(Servlet.class, this, servletProps);

			// The same servlet object is registered a second time with resource properties, so
			// files under the prefix are served at the alias for both the legacy and whiteboard
			// models.
			Dictionary<String, String> resourcesProps = new Hashtable(4, 1.0f);
			resourcesProps.put("resources.alias", ALIAS);
			resourcesProps.put("resources.name", RESOURCES_NAME);
			resourcesProps.put("osgi.http.whiteboard.resource.pattern", ALIAS + "/*");
			resourcesProps.put("osgi.http.whiteboard.resource.prefix", RESOURCES_NAME);
			this.resourcesReg = this.context.registerService(Servlet.class, this, resourcesProps);
		} finally {
			if (bench != null) {
				bench.end("JSONMetadataServlet.register");
			}
		}
	}

	/**
	 * Unregisters the servlet
	 */
	public void unregister() {
		final ServiceRegistration<Servlet> sreg;
		final ServiceRegistration<Servlet> rreg;
		synchronized (this.lock) {
			// A null registration means register never ran or unregister already ran, so repeat
			// calls do nothing.
			if (this.servletReg == null) {
				return;
			}
			sreg = this.servletReg;
			rreg = this.resourcesReg;
			this.servletReg = null;
			this.resourcesReg = null;
		}

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin("JSONMetadataServlet.unregister");
		}

		try {
			try {
				// Listener removal goes first so no TypeFactory event bumps the timestamp while
				// the service is going away; any failure here skips the remaining unregistrations
				// but is only logged.
				this.context.removeServiceListener(this);
				sreg.unregister();
				rreg.unregister();
			} catch (Exception e) {
				this.logger.error("[FIM Web JS Lib] " + e.getMessage(), e);
			}
		} finally {
			// Runs even if unregistering failed, so tracked services are always released and
			// destroy is still attempted.
			this.tracker.close();
			try {
				this.destroy();
			} catch (Exception e) {
				this.logger.error("[FIM Web JS Lib] " + e.getMessage(), e);
			} finally {
				if (bench != null) {
					bench.end("JSONMetadataServlet.unregister");
				}
			}
		}
	}

	public void init()
			throws ServletException {
		super.init();

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin("JSONMetadataServlet.init");
		}

		try {
			final String typeFactoryFilter = "(objectClass=" + TypeFactory.class.getName() + ')';
			try {
				this.serializer = new JSONMetadataSerializer();
				this.serializer.setHelper(this.helper);
				// Opening the tracker and adding the listener run with this code's own
				// permissions, not those of the HTTP service thread calling init.
				AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
					public Void run()
							throws InvalidSyntaxException {
						JSONMetadataServlet.this.context.addServiceListener(JSONMetadataServlet.this, typeFactoryFilter);
						JSONMetadataServlet.this.tracker.open();
						return null;
					}
				});
			} catch (Exception e) {
				String msg = e.getMessage();
				// Only the cause's message is kept; a null message yields just the fixed prefix.
				throw new ServletException("Failed to open FunctionalItems tracker. " + (msg == null ? "" : msg));
			}
		} finally {
			if (bench != null) {
				bench.end("JSONMetadataServlet.init");
			}
		}
	}

	public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
		FunctionalItem fi = this.context.getService(reference);
		if (fi == null) {
			return null;
		}

		// The first entry of the objectClass property decides the item's interface; a service
		// without one is released and, by returning null, left untracked.
		String mainInterface = JSONMetadataServlet.getMainInterface(reference);
		if (mainInterface == null) {
			this.logger.debug("[FIM Web JS Lib] No main object class found for '{}'", fi.getUID());
			this.context.ungetService(reference);
			return null;
		}

		addObjectClass(mainInterface);
		return fi;
	}

	public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {}

	public void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
		try {
			// removeObjectClass ignores null, so an interface-less reference only gets its service
			// released here.
			removeObjectClass(JSONMetadataServlet.getMainInterface(reference));
		} finally {
			this.context.ungetService(reference);
		}
	}

	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
			// Only REGISTERED (1) and UNREGISTERING (4) TypeFactory events change the timestamp;
			// MODIFIED events fall through untouched.
			case 1:
			case 4:
				synchronized (this.metadataLock) {
					this.lastModified = System.currentTimeMillis();
				}
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// max-age=0 makes clients revalidate each time, and the revalidation is answered through
		// getLastModified.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "max-age=0");

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin("JSONMetadataServlet.doGet");
		}

		// The response body is {"metadata": ...}, built from a snapshot of the services tracked at
		// this moment.
		Writer output = new FastUTF8StreamWriter(new BufferedOutputStream(response.getOutputStream()));
		try {
			JSONWriter writer = new JSONWriter(output);
			writer.object();

			writer.key("metadata");
			this.serializer.writeMetadata(this.tracker.getServices(EMPTY_FI), writer);

			writer.endObject();
		} catch (JSONException e) {
			this.logger.error("[FIM Web JS Lib] " + e.getMessage(), e);
		} finally {
			try {
				// Flushing in finally pushes out buffered bytes even after a JSON error; a flush
				// failure, such as a dropped client, is ignored.
				output.flush();
			} catch (IOException e) {
			}
			if (bench != null) {
				bench.end("JSONMetadataServlet.doGet");
			}
		}
	}

	/**
	 * HttpServlet compares this millisecond value with If-Modified-Since to decide whether to
	 * answer with 304.
	 */
	protected long getLastModified(HttpServletRequest req) {
		synchronized (this.metadataLock) {
			return this.lastModified;
		}
	}

	private void addObjectClass(String mainInterface) {
		if (mainInterface == null) {
			return;
		}
		synchronized (this.metadataLock) {
			Integer entry = this.objectClasses.get(mainInterface);
			// For example, a first service with interface a.B stores 1 and bumps the time; a
			// second a.B service stores 2 and leaves the time alone.
			if (entry == null) {
				entry = Integer.valueOf(1);
				this.lastModified = System.currentTimeMillis();
			} else {
				entry = Integer.valueOf(entry.intValue() + 1);
			}
			this.objectClasses.put(mainInterface, entry);
		}
	}

	private void removeObjectClass(String mainInterface) {
		if (mainInterface == null) {
			return;
		}
		synchronized (this.metadataLock) {
			Integer entry = this.objectClasses.get(mainInterface);
			if (entry != null) {
				// A count of 2 drops to 1 silently; a count of 1 removes the key and bumps the
				// time, since that interface is gone. Unknown keys are ignored.
				if (entry.intValue() > 1) {
					this.objectClasses.put(mainInterface, Integer.valueOf(entry.intValue() - 1));
				} else {
					this.objectClasses.remove(mainInterface);
					this.lastModified = System.currentTimeMillis();
				}
			}
		}
	}

	private static String getMainInterface(ServiceReference<FunctionalItem> reference) {
		String[] objectClasses = (String[]) reference.getProperty("objectClass");
		if ((objectClasses == null) || (objectClasses.length == 0)) {
			return null;
		}
		return objectClasses[0];
	}
}
