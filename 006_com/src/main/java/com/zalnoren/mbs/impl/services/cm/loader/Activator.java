/*
 * Loads configuration from folders into Configuration Admin. Start reads the poll period, config
 * root and profile list from bundle properties, and builds the folder list as root/common followed
 * by one folder per profile. It opens trackers for DBManager and ConfigurationAdmin, and for Timer
 * only when the period is positive. All trackers use this object as customizer. Once both CM and
 * DB are held, a ConfigLoader is built on a custom DB and run once; each timer tick runs it again.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator implementation class for the configuration loader.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, TimerListener {

	private BundleContext bundleContext;
	private BenchmarkUtil benchmark;
	/**
	 * Built once both cm and db are present, cleared when either is removed, and rebuilt by a
	 * later addingService.
	 */
	private ConfigLoader loader;

	/**
	 * Stays -1 when the property is absent; any value up to 0 means no timer tracker and no
	 * polling.
	 */
	private int pollPeriod = -1;

	/**
	 * This same list object is handed to ConfigLoader, so clearing it in stop also empties the
	 * loader's folders.
	 */
	private final List<File> folders = new ArrayList<File>();

	private ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> cmTracker;
	private ServiceTracker<DBManager, DBManager> dbTracker;
	private ServiceTracker<Timer, Timer> timerTracker;

	/**
	 * Holds the first tracked reference of each type; removedService matches on these by identity.
	 */
	private ServiceReference<ConfigurationAdmin> cmRef;
	private ServiceReference<DBManager> dbRef;
	private ServiceReference<Timer> timerRef;

	private ConfigurationAdmin cm;
	private DBManager db;
	private Timer timer;

	/**
	 * {@inheritDoc}
	 */
	public final void start(final BundleContext bc) throws Exception {
		bundleContext = bc;
		benchmark = new BenchmarkUtil(bc);
		// get the poll period value
		pollPeriod = PropertyUtils.getInteger(bc, "com.zalnoren.mbs.osgi.cm.polling.period", -1);
		// get the base folder path
		final String root = PropertyUtils.getProperty(bc, "com.zalnoren.mbs.osgi.cm.config.root", "../../../config");
		// get additional profiles
		final String profiles = PropertyUtils.getProperty(bc, "com.zalnoren.mbs.osgi.cm.config.profiles");
		// E.g. root "../../../config" with profiles "dev;eu" yields common, dev, eu, processed in
		// that order.
		folders.add(new File(root, "common"));
		if (null != profiles) {
			StringTokenizer tok = new StringTokenizer(profiles, ",;:");
			while (tok.hasMoreTokens()) {
				folders.add(new File(root, tok.nextToken()));
			}
		}
		dbTracker = new ServiceTracker(bc, DBManager.class.getName(), this);
		dbTracker.open();
		cmTracker = new ServiceTracker(bc, ConfigurationAdmin.class.getName(), this);
		cmTracker.open();
		if (pollPeriod > 0) {
			timerTracker = new ServiceTracker(bc, Timer.class.getName(), this);
			timerTracker.open();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void stop(final BundleContext bc) throws Exception {
		folders.clear();

		if (null != dbTracker) {
			dbTracker.close();
			dbTracker = null;
		}
		if (null != cmTracker) {
			cmTracker.close();
			cmTracker = null;
		}
		if (null != timerTracker) {
			timerTracker.close();
			timerTracker = null;
		}

		if (null != benchmark) {
			benchmark.close();
			benchmark = null;
		}

		bundleContext = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void timer(int event) {
		// Reading the field once avoids a null dereference if removedService clears it between the
		// check and the call.
		final ConfigLoader _loader = loader;
		if (null != _loader) {
			_loader.process();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final synchronized Object addingService(final ServiceReference ref) {
		final Object service = bundleContext.getService(ref);
		// Only the first service of each type is used; later ones are still returned, so the
		// tracker keeps tracking them.
		if (service instanceof ConfigurationAdmin && cmRef == null) {
			cmRef = ref;
			cm = (ConfigurationAdmin)service;
		}
		if (service instanceof DBManager && dbRef == null) {
			dbRef = ref;
			db = (DBManager)service;
		}
		if (service instanceof Timer && timerRef == null) {
			timerRef = ref;
			timer = (Timer)service;
			timer.addNotifyListener(this, 1, 1, pollPeriod, 0);
		}
		if (loader == null && cm != null && db != null) {
			try {
				DB custom = db.getCustomDB("com.zalnoren.mbs.osgi.cm.loader");
				loader = new ConfigLoader(custom, cm, folders, benchmark);
				loader.process();
			} catch (IOException e) {
				// On failure the loader stays null, and the next addingService call tries again.
				e.printStackTrace();
			}
		}
		return service;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void modifiedService(final ServiceReference ref, final Object service) {
	}

	/**
	 * {@inheritDoc}
	 */
	public final synchronized void removedService(final ServiceReference ref, final Object service) {
		boolean dispose = false;
		if (ref == cmRef) {
			dispose = true;
			cmRef = null;
			cm = null;
		}
		if (ref == dbRef) {
			dispose = true;
			dbRef = null;
			db = null;
		}
		if (ref == timerRef) {
			timer.removeListener(this, 0);
			timerRef = null;
			timer = null;
		}
		// The loader is discarded only when CM or DB goes away; losing the timer just stops
		// polling.
		if (dispose && loader != null) {
			loader = null;
		}
		// Balances the getService in addingService, including references that were never stored.
		bundleContext.ungetService(ref);
	}
}
