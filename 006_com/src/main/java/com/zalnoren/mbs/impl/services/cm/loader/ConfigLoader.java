package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader implementation class
 */
class ConfigLoader implements PrivilegedDispatcher {

	/**
	 * Logger 
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
	
	/**
	 * file extension for configuration files
	 */
	private static final String FILE_EXT = ".properties"; 
	
	/**
	 * Benchmark utility for measuring operation execute time
	 */
	private final BenchmarkUtil benchmark;
	
	/**
	 * Database (storage) utility for persisting properties
	 */
	private final DB db;
	
	/**
	 * Configuration admin service for creating/updating/deleting configurations
	 */
	private final ConfigurationAdmin cm;
	
	/**
	 * List of watched folders for changes in configuration files
	 */
	private final List<File> folders;
	
	/**
	 * In memory file cache storing configuration files
	 */
	final Map<String, FileInfo> fileCache;
	
	/**
	 * In memory PID cache storing the last applied modification time of each PID
	 */
	final Map<String, Long> pidCache;
	
	/**
	 * Flag specifying if internal maps changed
	 */
	boolean saveCache;
	
	/**
	 * 
	 * Constructs an instance of the {@link ConfigLoader} 
	 * 
	 * @param db
	 * @param cm
	 * @param folders
	 * @param benchmark
	 */
	public ConfigLoader(final DB db, final ConfigurationAdmin cm, final List<File> folders,
        final BenchmarkUtil benchmark) {
		this.db = db;
		this.cm = cm;
		this.folders = folders;
		this.benchmark = benchmark;
		// fileCache needs this bundle's class loader so that FileInfo values can be created when
		// the map is read back from the DB.
		final ExternalizableMap _cache = new ExternalizableMap();
		// register this bundle CL as one which should be used for loading objects - ie. for reflection
		_cache.setClassLoader(this.getClass().getClassLoader());
		this.fileCache = _cache;
		this.pidCache = new ExternalizableMap();
		this.loadCache();
	}

	/**
	 * Execute configuration files processing
	 */
	void process() {
		try {
			// The type code is ignored; dispatchPrivileged always runs process0.
			PrivilegedRunner.doPrivileged(null, this, -1, null);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Executes the file processing
	 */
	void process0() {
		logger.info( Messages.PROCESSING_FOLDERS, folders);
		benchmark.begin("process");
		try {
			// The keys are PIDs to change; a null value means delete unless loadConfigurationData
			// fills it in with properties.
			final Map<String, Properties> modifiedPids = new HashMap<String, Properties>();
			checkUpdatedFiles(modifiedPids);
			loadConfigurationData(modifiedPids);
			applyConfigurationData(modifiedPids);
		} catch (Exception e) {
			logger.error(Messages.ERR_PROCESSING_FOLDER, e);
		} finally {
			benchmark.end("process");
			// The cache is saved even when processing failed, so that entries added before the
			// failure are kept.
			this.saveCache();
		}
	}

	/**
	 * Gets the cached info for a configuration file, creating it (and an OSGi
	 * factory Configuration for a factory PID file) when missing
	 * 
	 * @param file
	 * @param fpid
	 * @return the file info
	 * @throws IOException
	 */
	private final FileInfo getFileInfo(File file, String fpid) throws IOException {
		final String path = file.getAbsolutePath();
		final String name = file.getName();
		FileInfo nfo = fileCache.get(path);
		if (nfo == null) {
			nfo = new FileInfo();
			nfo.path = file;
			nfo.fpid = fpid;
			// The PID is the file name without ".properties"; for example "foo.properties" gives
			// PID "foo".
			nfo.pid = name.substring(0, name.length() - FILE_EXT.length());
			if (fpid != null) {
				// For a factory file the cached mapping is reused so that the same file keeps the
				// same generated PID across runs and restarts.
				nfo.pid = findPid(name, fpid);
				if (null == nfo.pid) {
					// A new factory configuration is created just to obtain a PID; its properties
					// are set later by applyConfigurationData.
					final Configuration configuration = cm.createFactoryConfiguration(fpid, null);
					nfo.pid = configuration.getPid();
				}
			}
			fileCache.put(path, nfo);
			this.saveCache = true;
		}
		return nfo;
	}

	/**
	 * Looks up the PID already mapped to a file of the given factory PID
	 * 
	 * @param fileName
	 * @param fpid
	 * @return the PID, or <code>null</code> if there is no mapping
	 */
	private final String findPid(String fileName, String fpid) {
		for (FileInfo nfo : fileCache.values()) {
			if (fpid.equals(nfo.fpid) && nfo.path.getName().equals(fileName)) {
				logger.debug(Messages.FOUND_MAPPING, new Object[]{fpid, fileName, nfo.pid});
				return nfo.pid;
			}
		}
		return null;
	}

	/**
	 * Checks if the specified configuration is up-to-date (is the file changed).
	 * 
	 * @param nfo
	 * @return <code>true</code> if configuration needs an update
	 */
	private final boolean needsUpdate(FileInfo nfo) {
		final Long lastMod = this.pidCache.get(nfo.pid);
		// check for modified date
		return lastMod == null || lastMod < nfo.path.lastModified();
	}

	/**
	 * Processes all found configuration data and creates Configuration-s
	 * 
	 * @param modifiedPids
	 */
	private final void applyConfigurationData(Map<String, Properties> modifiedPids) {
		try {
			benchmark.begin("applyConfigurationData");
			for (Map.Entry<String, Properties> entry : modifiedPids.entrySet()) {
				final String pid = entry.getKey();
				// A null value means every file for this PID was removed.
				final Dictionary properties = entry.getValue();
				try {
					final Configuration configuration = this.cm.getConfiguration(pid, null);
					if(properties == null) {
						// delete configuration
						configuration.delete();
						// remove from cache
						this.pidCache.remove(pid);
					} else {
						// apply modified properties
						configuration.update(properties);
						// store change time in cache
						this.pidCache.put(pid, new Long(this.getSaveTime(pid)));
					}
					this.saveCache = true;
				} catch (Exception e) {
					logger.error(Messages.ERR_APPLY_PID, new Object[]{pid, properties, e});
				}
			}
		} finally {
			benchmark.end("applyConfigurationData");
		}
	}

	/**
	 * Loads property keys/values for every modified PID
	 * 
	 * @param modifiedPids
	 */
	private final void loadConfigurationData(Map<String, Properties> modifiedPids) {
		benchmark.begin("loadConfigurationData");
		try {
			// This copy is consumed folder by folder, so each cached file is handled at most once
			// even when folder paths share a prefix.
			final Map<String, FileInfo> cache = new HashMap<String, FileInfo>(fileCache);
			// PIDs of removed files are marked first, so files of the same PID in any folder are reloaded.
			for (FileInfo nfo : fileCache.values()) {
				if (!nfo.path.exists() && !modifiedPids.containsKey(nfo.pid)) {
					modifiedPids.put(nfo.pid, null);
				}
			}
			for (File folder : folders) {
				loadConfigurationData(modifiedPids, cache, folder.getAbsolutePath());
			}
		} finally {
			benchmark.end("loadConfigurationData");
		}
	}
	
	/**
	 * Loads the data of the cached files under the given folder and marks
	 * PIDs of removed files for deletion
	 * 
	 * @param modifiedPids
	 * @param cache
	 * @param _folder
	 */
	private final void loadConfigurationData(Map<String, Properties> modifiedPids, final Map<String, FileInfo> cache, final String _folder) {
		Iterator<Map.Entry<String, FileInfo>> iterator = cache.entrySet().iterator();
		// clean removed files
		while (iterator.hasNext()) {
			final Map.Entry<String, FileInfo> entry = iterator.next();
			final FileInfo nfo = entry.getValue();
			// This is a plain string prefix test, so folder "a" also matches files under "ab".
			if(!nfo.path.getAbsolutePath().startsWith(_folder)) {
				continue;
			}
			iterator.remove();
			if (!nfo.path.exists()) {
				// A file that is removed does not override a PID that other files still mark as
				// modified.
				if (!modifiedPids.containsKey(nfo.pid)) {
					modifiedPids.put(nfo.pid, null);
				}
				this.fileCache.remove(entry.getKey());
				this.saveCache = true;
				logger.debug(Messages.PID_FOR_DELETION, nfo.pid, nfo.fpid);
				continue;
			}
			
			// update modified pids
			if (modifiedPids.containsKey(nfo.pid)) {
				// Properties from several files of the same PID are merged in folder order, with
				// later folders overriding earlier keys.
				final Properties properties = load(nfo, modifiedPids.get(nfo.pid));
				modifiedPids.put(nfo.pid, properties);
			}
		}
	}

	/**
	 * Checks for updated configuration files (only modified)
	 * 
	 * @param modifiedPids
	 */
	private final void checkUpdatedFiles(Map<String, Properties> modifiedPids) {
		benchmark.begin("checkUpdatedFiles");
		try {
			for (File profile : folders) {
				if (!profile.exists()) {
					continue;
				}
				final File[] files = profile.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					File file = files[i];
					try {
						if (file.isFile() && file.getName().endsWith(".properties")) {
							FileInfo nfo = getFileInfo(file, null);
							if (needsUpdate(nfo)) {
								modifiedPids.put(nfo.pid, null);
							}
						} else if (file.isDirectory()) {
							String fpid = file.getName();
							final File[] subs = file.listFiles();
							if (subs != null) {
								// Sorting gives a stable order in which factory configurations are
								// created for new files.
								Arrays.sort(subs);
							}
							for (int j = 0; subs != null && j < subs.length; j++) {
								File sub = subs[j];
								if (sub.isFile() && sub.getName().endsWith(".properties")) {
									FileInfo nfo = this.getFileInfo(sub, fpid);
									if (needsUpdate(nfo)) {
										modifiedPids.put(nfo.pid, null);
									}
								}
							}
						}
					} catch (IOException e) {
						logger.error(Messages.ERR_PROCESSING_FILE, file, e);
					}
				}
			}
		} finally {
			benchmark.end("checkUpdatedFiles");
		}
	}

	/**
	 * Loads the properties of the specified configuration file
	 * 
	 * @param nfo
	 * @param properties
	 * @return the given (or new) properties with the file's entries added; unchanged if the file can not be read
	 */
	private static final Properties load(final FileInfo nfo, Properties properties) {
		Properties ret = properties;
		// When the file cannot be read, the given properties, or an empty set, are still returned.
		if(null == ret) {
			ret = new Properties();
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(nfo.path);
			ret.load(is);
		} catch (IOException e) {
			logger.error(Messages.ERR_LOADING_FILE, nfo.path, e);
		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (IOException e) {
				// Ignore on exit
			}
		}
		return ret;
	}
	
	private static String[] FILE_CACHE_PATH = new String[] { "fileCache" }; 
	private static String[] PID_CACHE_PATH = new String[] { "pidCache" }; 
	
	/**
	 * Saves current cache to mBedded file (persistent) storage
	 */
	private final void saveCache() {
		// Writes to the DB happen only when something changed since the last save.
		if(!this.saveCache) {
			return;
		}
		benchmark.begin("saveCache");
		try {
			db.setValue(FILE_CACHE_PATH, this.fileCache, (byte) 20);
			db.setValue(PID_CACHE_PATH, this.pidCache, (byte) 20);
		} catch (Exception e) {
			logger.error(Messages.ERR_CACHE_SAVE, e);
		} finally {
			benchmark.end("saveCache");
			// The flag is cleared even when saving fails, so a failed save is not retried until
			// the next change.
			this.saveCache = false;
		}
	}

	/**
	 * Load cache from mBedded file (persistent) storage
	 */
	private final void loadCache() {
		benchmark.begin("loadCache");
		// A cache that is unreadable leaves empty maps, which causes every file to be reapplied.
		this.fileCache.clear();
		this.pidCache.clear();
		try {
			if (db.isPresent(FILE_CACHE_PATH)) {
				db.getValue(FILE_CACHE_PATH, (ExternalizableMap) this.fileCache);
			}
			if (db.isPresent(PID_CACHE_PATH)) {
				db.getValue(PID_CACHE_PATH, (ExternalizableMap) this.pidCache);
			}
		} catch (Throwable e) {
			logger.warn(Messages.ERR_CACHE_LOAD, e);
		} finally {
			benchmark.end("loadCache");
		}
	}

	/**
	 * Get the time of latest modification of property file with a given PID.
	 * 
	 * @param pid
	 * @return save time as long
	 */
	private long getSaveTime(String pid) {
		long lMod = -1;
		for(Iterator<FileInfo> it = this.fileCache.values().iterator(); it.hasNext();) {
			final FileInfo nfo = it.next();
			if(nfo.pid.equals(pid) && nfo.path.lastModified() > lMod) {
				lMod = nfo.path.lastModified();
			}
		}
		// When no cached file has this PID, the current time is used instead.
		return lMod == -1 ? System.currentTimeMillis() : lMod;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		this.process0();
		return null;
	}

}
