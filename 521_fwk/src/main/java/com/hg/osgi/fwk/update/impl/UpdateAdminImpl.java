/*
 * Reads a remote properties manifest, then downloads and installs the bundle jar it names,
 * reporting progress as posted events. checkUpdate stores the resolved file URL and a VersionInfo
 * in volatile fields and, when the version differs from the one last installed, posts AVAILABLE
 * and in AUTOMATIC mode calls launchUpdate itself. launchUpdate copies those fields and runs
 * install on a pool thread, which buffers the jar in memory, installs it or updates the bundle
 * with the same symbolic name, and hands its status to end. stopUpdate only sets a flag that the
 * download loop reads after each read. Callers and the pool thread share the state through
 * volatile fields.
 */
package com.hg.osgi.fwk.update.impl;

import com.hg.osgi.fwk.update.UpdateAdmin;
import com.hg.osgi.fwk.update.UpdateEvent;
import com.hg.osgi.fwk.update.UpdateInfo;
import com.hg.osgi.fwk.update.UpdateMode;
import com.hg.osgi.fwk.update.UpdateStatus;
import com.hg.osgi.fwk.update.VersionInfo;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.JarInputStream;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link UpdateAdmin} of the gateway. The update manifest is a properties file at the URL of the
 * component property {@link #MANIFEST_URL}, with the keys date, version, size, releaseNotes and
 * file (the update file, relative to the manifest's URL). The update file is a bundle jar: it is
 * downloaded on a pool thread, then installed, or updates the installed bundle of the same
 * symbolic name. The admin posts its {@link UpdateEvent}s under {@link #TOPIC_PREFIX}.
 */
@Component(immediate = true)
@Service(UpdateAdmin.class)
public class UpdateAdminImpl implements UpdateAdmin {

	/** The component property giving the URL of the update manifest; no update is checked without it. */
	static final String MANIFEST_URL = "manifest.url";

	/** The topic of the update events, followed by the event's name. */
	static final String TOPIC_PREFIX = "com/welvera/services/update/UpdateEvent/";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	EventAdmin eventAdmin;

	@Reference
	ThreadPoolManager threadPoolManager;

	private BundleContext bundleContext;

	/**
	 * Null makes checkUpdate log and return without contacting any server.
	 */
	private volatile String manifestUrl;

	private volatile UpdateMode mode = UpdateMode.MANUAL;

	private volatile VersionInfo lastManifest;

	private volatile URL updateFile;

	/**
	 * Null until an install succeeds, so the first manifest read after activation always counts as
	 * a new version.
	 */
	private volatile String installedVersion;

	/**
	 * Reset by launchUpdate; install reads it once per buffer read, so cancelling takes effect
	 * only after the current read returns.
	 */
	private volatile boolean stopped;

	private volatile int downloadPercent;

	/**
	 * Null until the first update ends, which makes getUpdateInfo return null.
	 */
	private volatile UpdateStatus status;

	private volatile DateTime lastUpdate;

	@Activate
	@Modified
	protected void activate(ComponentContext context) {
		bundleContext = context.getBundleContext();
		Object url = context.getProperties().get(MANIFEST_URL);
		manifestUrl = url == null ? null : url.toString();
	}

	@Override
	public UpdateMode getUpdateMode() {
		return mode;
	}

	@Override
	public void setUpdateMode(UpdateMode mode) {
		if (mode != null) {
			this.mode = mode;
			post(UpdateEvent.CONFIGURATIONCHANGED);
		}
	}

	@Override
	public UpdateInfo getUpdateInfo() {
		return status == null ? null : new UpdateInfo(lastUpdate, downloadPercent, status);
	}

	@Override
	public VersionInfo getLastManifest() {
		return lastManifest;
	}

	@Override
	public void checkUpdate() {
		String url = manifestUrl;
		if (url == null) {
			logger.info("No update manifest URL is configured: no update checked");
			return;
		}
		Properties manifest = new Properties();
		try (InputStream in = new URL(url).openStream()) {
			manifest.load(in);
			// The file value is resolved against the manifest URL, so a plain file name points
			// into the manifest's own directory.
			updateFile = new URL(new URL(url), manifest.getProperty("file"));
			// A missing or non-numeric size makes Long.valueOf throw; the catch below then returns
			// and leaves the previous manifest in place.
			lastManifest = new VersionInfo(manifest.getProperty("date"), manifest.getProperty("version"),
					Long.valueOf(manifest.getProperty("size")), manifest.getProperty("releaseNotes"));
		} catch (Exception e) {
			logger.error("The update manifest " + url + " could not be read", e);
			return;
		}
		if (!lastManifest.getVersion().equals(installedVersion)) {
			post(UpdateEvent.AVAILABLE);
			if (mode == UpdateMode.AUTOMATIC) {
				launchUpdate(true);
			}
		}
	}

	@Override
	public void launchUpdate(boolean automatic) {
		// Copied into locals so that a check running at the same time cannot swap the manifest or
		// file during this install.
		final VersionInfo manifest = lastManifest;
		final URL file = updateFile;
		if (manifest == null) {
			logger.info("No update manifest received: no update launched");
			return;
		}
		logger.info("Update to " + manifest.getVersion() + " launched " + (automatic ? "automatically" : "by the user"));
		// Reset before STARTED is posted, so listeners reading the state see a fresh download.
		stopped = false;
		downloadPercent = 0;
		post(UpdateEvent.STARTED);
		threadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				end(install(manifest, file));
			}
		}, "UpdateAdmin download");
	}

	@Override
	public void stopUpdate() {
		stopped = true;
	}

	/** Downloads the update file and installs it; returns how the update ended. */
	private UpdateStatus install(VersionInfo manifest, URL file) {
		try {
			URLConnection connection = file.openConnection();
			// Falls back to the manifest's size when the server reports no length (-1), which
			// keeps the percentages meaningful.
			long size = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : manifest.getSize();
			ByteArrayOutputStream jar = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					if (stopped) {
						return UpdateStatus.CANCELED;
					}
					jar.write(buffer, 0, n);
					// Example: size 20000 after 8192 bytes gives 819200 / 20000 = 40. The long
					// multiply avoids int overflow, and the cap at 100 covers more bytes than
					// announced. A size of 0 or less gives 0.
					int percent = size > 0 ? (int) Math.min(100, jar.size() * 100L / size) : 0;
					if (percent != downloadPercent) {
						downloadPercent = percent;
						post(UpdateEvent.STATECHANGED);
					}
				}
			}
			// Set without an event here; end posts the final STATECHANGED.
			downloadPercent = 100;
			byte[] bytes = jar.toByteArray();
			String name;
			try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(bytes))) {
				// A jar without a manifest makes getManifest return null, so this throws and the
				// update ends as FAILED.
				name = in.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			}
			Bundle installed = null;
			// The loop does not stop at a match, so when several bundles share the name the last
			// one returned is updated.
			for (Bundle bundle : bundleContext.getBundles()) {
				if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(name)) {
					installed = bundle;
				}
			}
			if (installed == null) {
				bundleContext.installBundle(file.toString(), new ByteArrayInputStream(bytes));
			} else {
				installed.update(new ByteArrayInputStream(bytes));
			}
			// Recorded only after success, so a failed or cancelled version is offered again at
			// the next check.
			installedVersion = manifest.getVersion();
			return UpdateStatus.DONE;
		} catch (Exception e) {
			logger.error("The update to " + manifest.getVersion() + " failed", e);
			return UpdateStatus.FAILED;
		}
	}

	private void end(UpdateStatus status) {
		lastUpdate = DateTime.now();
		this.status = status;
		post(UpdateEvent.STATECHANGED);
	}

	private void post(UpdateEvent event) {
		// The topic is the prefix plus the constant's name, and the event carries no properties.
		eventAdmin.postEvent(new Event(TOPIC_PREFIX + event, Collections.<String, Object>emptyMap()));
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Cleared only when the departing service is the bound one, so a replacement bound first
		// is kept.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		if (this.threadPoolManager == threadPoolManager) {
			this.threadPoolManager = null;
		}
	}
}
