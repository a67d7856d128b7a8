/*
 * Tracks DmtAdmin services and, while one is bound, keeps a single DmtRemoteHandler registered as
 * both a Dmt and a DmtEventListener service. start reads configuration into public static fields,
 * creates the shared Log and then opens the tracker. The tracker callbacks bind, swap or release
 * the DmtAdmin under the sync lock. stop closes the tracker before closing the log.
 */
package com.zalnoren.mbs.impl.services.remote.dmt;

import com.zalnoren.mbs.services.remote.dmt.Dmt;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtEventListener;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator for the Remote DMT Handler
 * 
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	/**
	 * Wildcard value for service.exported.interfaces, asking that every interface the handler is
	 * registered under be exported.
	 */
	private static final String[] ALL = new String[]{"*"}; //$NON-NLS-1$

	public static Log log;
	public static boolean LOG_DEBUG;
	public static boolean MEASUREMENTS;
	/**
	 * Read from configuration at start, defaulting to 20 when the property gives no value.
	 */
	public static int valueStrMaxLen;

	/**
	 * Guards da, sReg and handler, which the tracker callbacks can change concurrently.
	 */
	private final Object sync = new Object();
	private BundleContext bc;
	private ServiceRegistration sReg;
	private ServiceTracker daTracker;
	private DmtAdmin da;
	private DmtRemoteHandler handler;

	/**
	 * @see BundleActivator#start(BundleContext)
	 */
	public void start(final BundleContext context) {
		bc = context;

		long time = 0;
		// Timing is on when either the full or the per-bundle measurement property is true.
		MEASUREMENTS = PropertyUtils.getBoolean(bc, "mbs.measurements.full") || //$NON-NLS-1$
				PropertyUtils.getBoolean(bc, "mbs.measurements.bundles"); //$NON-NLS-1$

		if (MEASUREMENTS) {
			time = Time.getTick();
		}

		valueStrMaxLen = PropertyUtils.getInteger(
				bc,
				"com.zalnoren.osgimobile.dmt.remote.valueStringMaxLen", 20); //$NON-NLS-1$

		log = new Log(bc);
		LOG_DEBUG = log.getDebug();
		
		if (LOG_DEBUG) {
			log.debug("[DMT Remote Handler] Bundle starting.", null); //$NON-NLS-1$
		}
		// bc must already be set here, because open can call addingService at once for DmtAdmin
		// services that already exist.
		daTracker = new ServiceTracker(context, DmtAdmin.class.getName(), this);
		daTracker.open();
		
		if (LOG_DEBUG) {
			log.debug("[DMT Remote Handler] Bundle started.", null); //$NON-NLS-1$
		}
		if (MEASUREMENTS) {
			log.measure("[DMT Remote Handler] Startup took " + (Time.getTick() - time)); //$NON-NLS-1$
		}
	}

	/**
	 * @see BundleActivator#stop(BundleContext)
	 */
	public void stop(final BundleContext context) {
		long time = 0;
		if (MEASUREMENTS) {
			time = Time.getTick();
		}
		if (LOG_DEBUG) {
			log.debug("[DMT Remote Handler] Bundle stopping.", null); //$NON-NLS-1$
		}
		// Closing the tracker calls removedService for each tracked DmtAdmin, which unregisters
		// the handler, so bc is cleared only afterwards.
		daTracker.close();
		bc = null;
		
		if (LOG_DEBUG) {
			log.debug("[DMT Remote Handler] Bundle stopped.", null); //$NON-NLS-1$
		}
		if (MEASUREMENTS) {
			log.measure("[DMT Remote Handler] Stopping took " + (Time.getTick() - time)); //$NON-NLS-1$
		}

		// The log is closed last because the steps above still write to it.
		log.close();
	}

	/**
	 * @see ServiceTrackerCustomizer#addingService(ServiceReference)
	 */
	public Object addingService(final ServiceReference sRef) {
		// The service is returned even when another DmtAdmin is already bound, so the tracker
		// keeps it as a spare that removedService can switch to.
		final Object service = bc.getService(sRef);
		synchronized (sync) {
			if (da != null) {
				return service;
			}
			da = (DmtAdmin)service;
		}
		//register the DmtRemoteHandler as a Dmt instance and
		//as a DmtEventListener instance
		final Hashtable props = new Hashtable(4, 1.0f);
		props.put("service.pid", "DMT"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("service.exported.interfaces", ALL); //$NON-NLS-1$
		props.put("remote.exported.methods", DmtRemoteHandler.EXPORTED_METHODS); //$NON-NLS-1$
		props.put("osgi.filter.event", new Integer(64)); //$NON-NLS-1$

		final DmtRemoteHandler lHandler;
		final ServiceRegistration lReg = bc.registerService(
				new String[]{Dmt.class.getName(), DmtEventListener.class.getName()},
				lHandler = new DmtRemoteHandler(), props);

		synchronized (sync) {
			// The registration is kept only if a DmtAdmin is still bound and no other call
			// registered first; otherwise it is unregistered below.
			if (da != null && sReg == null) {
				sReg = lReg;
				handler = lHandler;
				handler.setDA(da);
				return service;
			}
		}

		// another registration won or the DmtAdmin went away meanwhile
		lReg.unregister();
		return service;
	}

	/**
	 * @see ServiceTrackerCustomizer#modifiedService(ServiceReference, Object)
	 */
	public void modifiedService(final ServiceReference reference, final Object service) {
		// we don't care
	}

	/**
	 * @see ServiceTrackerCustomizer#removedService(ServiceReference, Object)
	 */
	public void removedService(final ServiceReference sRef, final Object service) {
		bc.ungetService(sRef);
		ServiceRegistration lReg = null;
		synchronized (sync) {
			// Removal of a spare DmtAdmin that is not the bound one needs no change.
			if (da == null || !da.equals(service)) {
				return;
			}
			// If another DmtAdmin is still tracked, the handler is rebound to it and stays
			// registered.
			if (daTracker.size() > 0) {
				da = (DmtAdmin)daTracker.getService();
				handler.setDA(da);
			} else {
				// The registration is copied here and unregistered after the lock is released.
				lReg = sReg;
				da = null;
				sReg = null;
				handler = null;
			}
		}
		if (lReg != null) {
			lReg.unregister();
		}
	}
}
