package com.hg.osgi.fwk.management.backup.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hg.osgi.fwk.management.backup.configuration.ApplicationBackupConfiguration;
import com.hg.osgi.fwk.management.backup.configuration.BackupAdminExtConfig;
import com.hg.osgi.fwk.management.backup.configuration.Feature;
import com.hg.osgi.fwk.management.backup.exceptions.BackupAdminExtException;
import com.hg.osgi.fwk.management.backup.services.BackupAdminExt;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate so the loopback listener starts as soon as the component is satisfied, without waiting
 * for a consumer.
 */
@Component(service = BackupAdminExt.class, immediate = true)
@Designate(ocd = BackupAdminExtConfig.class)
public class BackupAdminExtImpl implements BackupAdminExt {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * port used by auto backup for the listening socket
	 */
	private static final String AUTOBACKUP_PORT_PRS = "hg.fwk.backup.socketport";

	/**
	 * Default auto backup port
	 */
	private static final int AUTOBACKUP_PORT_DEFAULT = 23175;

	/**
	 * Property used to get default backup path.
	 */
	private static final String AUTOBACKUP_FILE_DEFAULT = "mbs.backupadmin.autobackup.file";

	/**
	 * Folder searched for application backup configuration files.
	 */
	private static final String RES_FOLDER = "/res";

	/**
	 * Parameter key marking an auto backup request, which is written to the
	 * default backup path.
	 */
	protected static final String AUTOBACKUP_INTERNAL_PROP = "autobackup";

	/**
	 * Name of the backup file
	 */
	protected static final String BACKUP_FILE_NAME = "backup.bak";

	/**
	 * Backup admin service.
	 */
	private BackupAdmin backupAdmin;

	/**
	 * Contains all application backup configuration.
	 */
	private List<ApplicationBackupConfiguration> appConfig = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Backup admin socket listener, will be used to trigger default backups.
	 */
	private BackupAdminExtSocketListener backupAdminExtSocketListener;

	/**
	 * Path of the default backup used by backup admin socket listener
	 */
	private String defaultBackupPath;

	/**
	 * Guarded by synchronizing on this instance when tested and set, so two requests cannot both
	 * start a backup.
	 */
	private boolean isBackupRunning = false;

	private BackupAdminExtConfig componentConfig;

	private BundleContext bundleContext;

	private String backupFilePath;

	private Thread backupThread;

	@Activate
	public void activated(BundleContext bundleContext, BackupAdminExtConfig config) {
		logger.debug("BackupAdminExtImpl activated");
		this.bundleContext = bundleContext;
		componentConfig = config;

		// Read before the listener starts so a level backup received right away already sees the
		// application configuration.
		readConfigurationFiles(bundleContext);

		// Auto backups go only to this framework property path; when it is unset, auto backup
		// requests are skipped.
		defaultBackupPath = PropertyUtils.getProperty(bundleContext, AUTOBACKUP_FILE_DEFAULT);
		initializeBackupPath();

		backupAdminExtSocketListener = new BackupAdminExtSocketListener(this,
				PropertyUtils.getInteger(bundleContext, AUTOBACKUP_PORT_PRS, AUTOBACKUP_PORT_DEFAULT),
				config.autoBackupUpdateLevel());
		backupAdminExtSocketListener.startListening();
	}

	@Modified
	public void modified(BundleContext bundleContext, BackupAdminExtConfig config) {
		logger.debug("BackupAdminExtImpl modified");
		componentConfig = config;
		initializeBackupPath();
		// Entries are appended to appConfig, so each modification adds another copy of every
		// file's entries; duplicates only repeat bundle names into the same sets.
		readConfigurationFiles(bundleContext);
		backupAdminExtSocketListener.updateUpdateLevel(config.autoBackupUpdateLevel());
	}

	@Deactivate
	public void deactivated() {
		stopBackupThreadIfNecessary();
		// Closing the server socket unblocks accept so the listener thread can exit.
		backupAdminExtSocketListener.stopListening();
		try {
			// The last backup file is removed on deactivation, so getLastBackup returns null after
			// a restart until a new backup succeeds.
			Files.deleteIfExists(Paths.get(backupFilePath));
		} catch (IOException e) {
			logger.error("An error occured while trying to remove the last backup file.", e);
		}
	}

	@Reference
	public void setBackupAdmin(BackupAdmin backupAdmin) {
		this.backupAdmin = backupAdmin;
	}

	@Override
	public void backup(Map<String, Object> parameters) throws BackupAdminExtException {
		this.backup(parameters, true);
	}

	@Override
	public boolean isBackupRunning() {
		return isBackupRunning;
	}

	@Override
	public String getLastBackup() {
		String res = null;
		// Returns the path only when the file exists, so callers get null before the first
		// successful backup.
		if (Files.exists(Paths.get(backupFilePath))) {
			res = backupFilePath;
		}

		return res;
	}

	/**
	 * Will initialize the backup path.
	 */
	protected void initializeBackupPath() {
		if (componentConfig.backupDefaultPath() != null && !componentConfig.backupDefaultPath().isEmpty()) {
			backupFilePath = componentConfig.backupDefaultPath();
		} else {
			backupFilePath = bundleContext.getDataFile(BACKUP_FILE_NAME).getAbsolutePath();
		}
	}

	/**
	 * Will perform the backup operation. If the backup is already running will
	 * ignore the request. An auto backup request is ignored when no default
	 * backup path is defined.
	 * 
	 * @param parameters
	 * @param createThread
	 *            if true, a separate thread is created to perform the backup.
	 * @throws BackupAdminExtException
	 *             if fails.
	 */
	protected void backup(final Map<String, Object> parameters, boolean createThread) throws BackupAdminExtException {
		logger.debug("BackupAdminExtImpl a new backup has been triggered.");
		// if house keeping request check if a backup path has been defined
		if (parameters != null && parameters.containsKey(AUTOBACKUP_INTERNAL_PROP)) {
			if (defaultBackupPath == null || defaultBackupPath.isEmpty()) {
				// the backup path seems empty, because no property has been
				// defined ignore the backup.
				logger.debug("BackupAdminExtImpl the backup path is null or empty, nothing to do.");
				return;
			}
		}

		// check if the backup isn't already running
		synchronized (this) {
			if (isBackupRunning) {
				logger.debug("BackupAdminExtImpl a backup is already running, nothing to do.");
				// backup running, ignoring request.
				return;
			} else {
				isBackupRunning = true;
			}
		}

		if (createThread) {
			launchBackupInThread(parameters);
		} else {
			// Runs on the caller's thread; the socket listener uses this so requests are handled
			// one at a time.
			backupOperation(parameters);
		}
	}

	/**
	 * Will actually launch the backup operation itself into a separated thread.
	 * 
	 * @param parameters
	 *            the list of potential filters used to select backup.
	 */
	private void launchBackupInThread(final Map<String, Object> parameters) {
		// Reached only when no backup is flagged as running, so an alive thread here is one whose
		// operation already cleared the flag.
		stopBackupThreadIfNecessary();

		backupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				backupOperation(parameters);
			}
		}, "BackupThread");

		backupThread.start();
	}

	/**
	 * Will stop the backup Thread if it's already running.
	 */
	private void stopBackupThreadIfNecessary() {
		if ((backupThread != null) && (backupThread.isAlive()))
			backupThread.interrupt();
	}

	/**
	 * Will actually do the backup operation. Must be called within backupThread
	 * for default invocation or via another thread for call from socket
	 * listener.
	 */
	private void backupOperation(Map<String, Object> parameters) {
		try {
		boolean failed = false;
		String backupPath = null;
		// Auto backups write to the framework property path and other backups to the configured
		// path, so an auto backup never overwrites the last backup returned by getLastBackup.
		if ((parameters != null) && (parameters.containsKey(AUTOBACKUP_INTERNAL_PROP))) {
			backupPath = defaultBackupPath;
		} else {
			backupPath = backupFilePath;
		}

		logger.debug("BackupAdminExtImpl backup file path: {0}.", backupPath);
		if (backupPath != null) {
			// Writes into a sibling "_tmp" file and renames it only on success, so a failed run
			// leaves the previous backup in place. Example: backup.bak is written as
			// backup.bak_tmp first.
			File backupFile = new File(backupPath + "_tmp");
			// Delete the old temp file if any
			try {
				Files.deleteIfExists(backupFile.toPath());
			} catch (IOException e1) {
				logger.error("BackupAdminExtImpl an error occurred while trying to remove old archive: "
						+ backupFile.toPath(), e1);
			}

			File parent = backupFile.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}

			try (OutputStream out = new FileOutputStream(backupFile)) {
				// A null bundle list is passed when no filter matched or no configuration exists;
				// what that means is decided by BackupAdmin.
				MultiBackupStatus status = backupAdmin.backup(getBundlesList(parameters), out, false);
				// status 1 means the backup failed
				if (status.getStatus() == 1) {
					logger.error("Backup initiated by listener failed {0}", defaultBackupPath, null);
					failed = true;
				}
			} catch (IOException e) {
				logger.error("BackupAdminExtImpl an error occured while trying to create the output file.", e);
				failed = true;
			} catch (BackupAdminException e) {
				logger.error("BackupAdminExtImpl an error occured while trying to backup the configuration.", e);
				failed = true;
			} finally {
				logger.debug("The backup operation has been done, rename the file.");
				if (backupFile.isFile()) {
					try {
						if (failed) {
							Files.deleteIfExists(backupFile.toPath());
						} else {
							File target = new File(backupPath);
							// The old target is deleted first because Files.move without options
							// fails when the target exists.
							Files.deleteIfExists(target.toPath());
							Files.move(backupFile.toPath(), target.toPath());
						}
					} catch (IOException e1) {
						logger.error("BackupAdminExtImpl an error occurred while trying to remove temp file.", e1);
					}
				}
			}
		}

		} finally {
			// remove backup flag
			synchronized (this) {
				logger.debug("BackupAdminExtImpl the backup has been done.");
				isBackupRunning = false;
			}
		}
	}

	/**
	 * read all config files into memory.
	 * 
	 * @param bundleContext
	 */
	private void readConfigurationFiles(BundleContext bundleContext) {
		try {
			// get resource folder
			Enumeration<URL> urls = bundleContext.getBundle().findEntries(RES_FOLDER, "*.json", true);
			if (urls != null) {
				Type listType = new TypeToken<ArrayList<ApplicationBackupConfiguration>>() {
				}.getType();
				Gson gsonReader = new Gson();

				while (urls.hasMoreElements()) {
					URL confFile = urls.nextElement();
					try (BufferedReader conf = new BufferedReader(new InputStreamReader(confFile.openStream()));) {
						StringBuilder sB = new StringBuilder();
						String line;

						// Line breaks are dropped while joining, which JSON parsing does not need.
						while ((line = conf.readLine()) != null) {
							sB.append(line);
						}

						List<ApplicationBackupConfiguration> cfgs = gsonReader.fromJson(sB.toString(), listType);
						if (cfgs != null) {
							appConfig.addAll(cfgs);
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("An error occurred while trying to retrieve res folder.", e);
		}
	}

	/**
	 * Will transform the set passed in parameter in a list of bundle.
	 * 
	 * @param bundlesNames
	 * @return
	 */
	private List<Bundle> buildBundlesArray(Set<String> bundlesNames) {
		List<Bundle> bundles = null;
		// Each name picks the first installed bundle with that symbolic name, so only one version
		// is backed up. Returns null, not an empty list, when nothing matches.
		Bundle[] installedBundles = bundleContext.getBundles();
		for (String bundleSymbolicName : bundlesNames) {
			for (Bundle b : installedBundles) {
				if (b.getSymbolicName().equals(bundleSymbolicName)) {
					if (bundles == null) {
						bundles = new ArrayList<>();
					}
					bundles.add(b);
					break;
				}
			}
		}
		return bundles;
	}

	/**
	 * Will return the list of bundles to backup based on the level,
	 * applications or features filter.
	 * 
	 * @return
	 */
	private List<Bundle> getBundlesList(Map<String, Object> parameters) {
		List<Bundle> bundles = null;
		// we got application backup configuration, we can proceed
		if ((appConfig != null) && (!appConfig.isEmpty()) && (parameters != null) && (!parameters.isEmpty())) {
			Set<String> res = null;
			Object searchFilter;
			// got a level use it, will ignore others filters
			if ((searchFilter = parameters.get("level")) != null && searchFilter instanceof Integer) {
				res = getBundlesPerLevel(searchFilter);
				// if no level defined, use application as reference
			} else if ((searchFilter = parameters.get("applications")) != null && searchFilter instanceof List) {
				res = getBundlesPerApplications(searchFilter);
				// if no application or level defined, use features as reference
			} else if ((searchFilter = parameters.get("features")) != null && searchFilter instanceof List) {
				res = getBundlesPerFeatures(searchFilter);
			}

			if (res != null) {
				bundles = buildBundlesArray(res);
			}
		}

		return bundles;
	}

	/**
	 * Will return the list of bundle to backup for the feature list passed in
	 * parameters.
	 * 
	 * @param searchFilter
	 * @return
	 */
	private Set<String> getBundlesPerFeatures(Object searchFilter) {
		Set<String> resSet = new HashSet<>();
		List<String> feats = (List<String>) searchFilter;
		logger.debug("BackupAdminExtImpl a backup by applications.");
		for (String feat : feats) {
			for (ApplicationBackupConfiguration cfg : appConfig) {
				// An application entry without a features array makes getFeatures return null; such
				// entries are skipped.
				if (cfg.getFeatures() == null) continue;
				for (Feature feature : cfg.getFeatures()) {
					if (feat.equals(feature.getName())) {
						resSet.addAll(feature.getBundles());
					}
				}
			}
		}
		
		return resSet;
	}

	/**
	 * Will return the list of bundle to backup for the application list passed
	 * in parameters.
	 * 
	 * @param searchFilter
	 * @return
	 */
	private Set<String> getBundlesPerApplications(Object searchFilter) {
		Set<String> resSet = new HashSet<>();
		List<String> apps = (List<String>) searchFilter;
		logger.debug("BackupAdminExtImpl a backup by applications.");
		for (String app : apps) {
			// get the app
			for (ApplicationBackupConfiguration cfg : appConfig) {
				if (cfg.getFeatures() == null) continue;
				if (app.equals(cfg.getApplication())) {
					for (Feature feature : cfg.getFeatures()) {
						resSet.addAll(feature.getBundles());
					}
				}
			}
		}
		return resSet;
	}

	/**
	 * Will return the list of bundle to backup for the specified level.
	 * 
	 * @param perLevel
	 * @return
	 */
	private Set<String> getBundlesPerLevel(Object perLevel) {
		Set<String> resSet = new HashSet<>();
		int level = ((Integer) perLevel).intValue();
		logger.debug("BackupAdminExtImpl a backup by level has been requested, for level {0}.", perLevel);
		for (ApplicationBackupConfiguration cfg : appConfig) {
			if (cfg.getFeatures() == null) continue;
			for (Feature feature : cfg.getFeatures()) {
				// get all bundles, in feature where the level is less than or
				// equal to the level passed in parameters
				if (feature.getLevel() <= level) {
					resSet.addAll(feature.getBundles());
				}
			}
		}
		return resSet;
	}
}
