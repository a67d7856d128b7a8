package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;

/**
 * Utility methods to store/load ConfigNode and properties in DB Each property
 * value is stored in separated DB node while complex property value has its own
 * DB branch. The DB nodes structure in each DB looks like this:
 * 
 * <root>/Rule1/joe2/props/path/Interval/props/path/Interval/value
 * 
 * <root>/Rule1/joe2/type
 * 
 * <root>/Rule1/joe2/env
 * 
 * <root>/Rule1/joe2/props/path/Interval/props/path/Days 0-5
 * <root>/Rule1/joe2/props/path/Interval/props/path/Hours 12
 * <root>/Rule1/joe2/props/path/Interval/props/path/Minutes 30-40 
 * 
 */
public final class ConfigDBUtils {

	/**
	 * String used as prefix in all names of dbs in the persistent storage
	 */
	public static final String DB_CONFIGTREE_PREFIX = "configtree.";

	/**
	 * Log level to be used when log messages are related to DB functionality.
	 */
	public static final int LOG_LEVEL = 2;

	/**
	 * Name of DB node containing ConfigNode properties
	 */
	public static final String PROPERTIES_NODE = "props";

	/**
	 * Name of DB node containing property value type
	 */
	public static final String PROPERTY_TYPE_NODE = "type";

	/**
	 * Name of DB node containing property value
	 */
	public static final String PROPERTY_VALUE_NODE = "value";

	/**
	 * Tree for DB configuration value
	 */
	public static final String[] EMPTY_CONFIG_TREE = new String[] { "" };

	/**
	 * Tree for DB property value
	 */
	public static final String[] EMPTY_PROPERTIES_TREE = new String[] { "", "" };

	/**
	 * Open dbs (safety check to avoid opening the same DB more than once)
	 */
	private static Map dbMap = new HashMap();

	/**
	 * DBs that should be backed up (dbname: WeakReference to Configurable)
	 */
	private static Map dbBackupMap = new HashMap();
	
	/** 
	 * Action to get property from the System bundle context
	 */
	public static final int ACTION_GET_PROP = 1;
	private static final SecurityUtil SU = new SecurityUtil();
	private static PrivilegedDispatcher privDispatcher = new PrivilegedDispatcher() {
		public Object dispatchPrivileged(int action, Object context,
				Object name, Object d1, Object d2) throws Exception {
			switch(action) {
			case ACTION_GET_PROP:
				return PropertyUtils.getProperty((BundleContext)context, (String)name);
			}
			return null;
		}
	};
	
	
	static DB alldbs;
	
	/**
	 * DBManager used to access the custom DBs
	 */
	public static DBManager dbm;

	/**
	 * DB Version.
	 */
	final static int VERSION = 1;

	/**
	 * Name of DB containing db names which contain configured runtime objects
	 */
	final static String ALL_DBS = DB_CONFIGTREE_PREFIX + "alldbs";

	// While a restore is in progress, close() does nothing.
	public static boolean restore = false;

	private ConfigDBUtils() {
		// no instances
	}

	public synchronized static DB open(String dbName) throws IOException {
		if (isDebugOn()) {
			debug("openDB()");
		}

		String dbRefactoredName = refactorDBName(dbName);

		// note that return DB can be closed if user have closed the ConfigNode
		// tree and then re-open /restore will call open for ConfigNode tree dbs
		// while ConfigNode will attempt to re-open the tree db/s.
		DB db = (DB) dbMap.get(dbRefactoredName);
		// A cached DB may have been closed by its user. In that case it is reopened through the
		// DBManager and the cache entry is replaced.
		if (db != null && !db.isClosed()) {
			return db;
		}

		if (dbm != null) {
			db = dbm.getCustomDB(dbRefactoredName, true);
			// A freshly created, empty DB may still have data under the old unprefixed name. That
			// data is migrated in before the DB is cached.
			if (db.list(null, (byte) 0).length == 0) {
				moveOldToNewDB(db, dbRefactoredName, dbName);
			}
			dbMap.put(dbRefactoredName, db);
			return db;
		}
		throw new IOException("DBManager is not available!");
	}

	/**
	 * Sets the DB for backup/restore of the given BaseConfigurable
	 * 
	 * @param dbName
	 * @param configurable
	 */
	public synchronized static void setBackup(String dbName,
			BaseConfigurable configurable) {

		// alldbs may have been closed meanwhile; request it again if so.
		if (alldbs != null && alldbs.isClosed()) {
			// Dropping the closed reference makes the block below request a fresh alldbs from the
			// DBManager.
			alldbs = null;
		}

		if (alldbs == null && dbm != null) {
			try {
				alldbs = dbm.getCustomDB(ALL_DBS, true);
				// This only seeds the list while alldbs has no entries. See initAllDBs.
				initAllDBs(alldbs, dbm.listCustomDBAliases());
			} catch (Exception exc) {
				Logger.error(1, "Error opening alldbs!", exc);
			}
		}

		if (alldbs != null) {
			try {
				// Registers the refactored name in alldbs so that backup() includes this DB even
				// when no configurable is tracked for it.
				initNode(new String[] { refactorDBName(dbName) }, alldbs);
			} catch (IOException ioExc) {
				Logger.error(1, "Error saving alldbs!", ioExc);
			}
		}

		// A weak reference keeps this map from holding the configurable alive. Once it is
		// collected, restore() finds no one to notify.
		dbBackupMap.put(refactorDBName(dbName), new WeakReference(
				configurable));
	}

	public synchronized static void disposeConfigurable(String dbName) {
		// dbName is used as given, with no refactoring. Callers must pass the prefixed name that
		// open() and setBackup() store.
		dbBackupMap.remove(dbName);
		DB db = (DB) dbMap.remove(dbName);
		if (db != null && dbm != null) {
			try {
				dbm.ungetCustomDB(db);
			} catch (IOException ioExc) {
				Logger.warning(LOG_LEVEL, "Error closing db: " + dbName, ioExc);
			}
		}
	}

	public synchronized static void backup(OutputStream out) throws Exception {

		ZipOutputStream zout = null;
		String key = null;
		ZipEntry entry = null;
		DB db = null;
		HashMap backedup = new HashMap();
		boolean notcached = false;

		if (!dbBackupMap.isEmpty()) {

			zout = new ZipOutputStream(out);

			for (final Iterator keys = dbBackupMap.keySet().iterator(); keys
					.hasNext();) {
				entry = new ZipEntry(key = refactorDBName((String) keys.next()));
				zout.putNextEntry(entry);
				db = (DB) dbMap.get(key);
				// The notcached flag is set on every pass. It records whether this loop opened the
				// DB itself, so that only such DBs are released in the finally block. DBs cached
				// in dbMap stay open.
				if (notcached = db == null) {
					db = dbm.getCustomDB(key);
				}
				if (db != null) {
					try {
						db.backup(zout);
					} finally {
						if (notcached) {
							dbm.ungetCustomDB(db);
						}
						// The key is recorded even when backup throws. Because of this, the alldbs
						// pass below never writes a second zip entry for the same DB.
						backedup.put(key, key);
					}
				} else {
					Logger.error(1, "Error saving db: " + key
							+ ". The DB does not exist!", null);
				}
				zout.closeEntry();
			}
		}

		if (dbm != null) {

			// alldbs may have been closed meanwhile - see setBackup method.
			if (alldbs == null || alldbs.isClosed()) {
				alldbs = dbm.getCustomDB(ALL_DBS, true);
				initAllDBs(alldbs, dbm.listCustomDBAliases());
			}

			// Backup the rest of the alldbs
			String aliases[] = alldbs.list(new String[] {}, (byte) 2);
			for (int i = 0; i < aliases.length; i++) {

				// Always be sure tat when changing the alldb name we have
				// changed also the code in this method. Refactoring is done to be sure
				// that it is the new alldb is called
				String refactoredAlias = refactorDBName(aliases[i]);

				// The backedup keys are refactored names, so each alias is refactored the same way
				// before the lookup.
				if (backedup.get(refactoredAlias) == null) {
					db = (DB)dbMap.get(refactoredAlias);
					if (notcached = db == null) {
						db = dbm.getCustomDB(refactoredAlias);						
					}
					if (db == null) {
						Logger.error(1, "Error saving db: " + refactoredAlias
								+ ". The DB does not exist!", null);
						continue;
					}
					if (zout == null) {
						zout = new ZipOutputStream(out);
					}
					try {
						entry = new ZipEntry(refactoredAlias);
						zout.putNextEntry(entry);
						db.backup(zout);
					} finally {
						if (notcached) {
							dbm.ungetCustomDB(db);
						}
					}
					zout.closeEntry();
				}
			}

			// The alldbs entry is written last, and only when at least one other entry was
			// written.
			if (zout != null) {
				entry = new ZipEntry(ALL_DBS);
				zout.putNextEntry(entry);
				alldbs.backup(zout);
				zout.closeEntry();
			}
		}

		// When nothing was written, no ZipOutputStream was ever created, and the output stream is
		// left untouched.
		if (zout != null) {
			zout.flush();
			zout.finish();
		} else {
			Logger.warning(LOG_LEVEL, "There is nothing to backup.", null);
		}

	}

	// Known DB names registered in alldbs on its first initialization
	static String[] allnames = new String[] { "AbsoluteTimerCondition",
			"AstroTimerCondition", "DailyTimerCondition",
			"DCOOperationCommand", "DCOPropertyCommand",
			"DCOPropertyCondition", "DeviceTemplates", "EmptyCondition",
			"FilterDCOOperationCommand", "FilterDCOPropertyCommand",
			"FilterDCOPropertyCondition", "FilterHDPropertyCondition",
			"HDPropertyCondition", "IntervalTimerCondition", "LogCommand",
			"LogicCondition", "NthDayTimerCondition", "Rule",
			"RuleStateCommand", "SceneCommand", "StatusCondition",
			"ZoneDCOOperationCommand", "ZoneDCOPropertyCommand",
			"PostponeCondition", "DelayCondition", "EventCondition",
			"EventCommand", "DailyPeriodCondition", "GroupCommand" };
	
	static boolean initAllDBs = true;
	
	/**
	 * This runs at most once per class load, and only when alldbs has no entries. It registers the
	 * known names from allnames, then any extra names from the "mbs.configtree.alldbNames"
	 * property (separated by commas or spaces), but only names that already exist as DB aliases.
	 * Each matched alias is nulled in allAliases, so it is registered only once.
	 */
	static void initAllDBs(DB alldbs, String[] allAliases) throws Exception {
		
		if (initAllDBs) {
		
			// check if alldbs is still empty
			String aliases[] = alldbs.list(new String[] {}, (byte) 2);			
			if (aliases.length == 0) {
				
				// initAllDBs for the first time 
				String[] name = new String[1];
				for (int i=0; i<allnames.length; i++) {
					for (int j=0; j<allAliases.length; j++) {
						String currentAllias = refactorDBName(allnames[i]);
						if (currentAllias.equals(allAliases[j])) {
							allAliases[j] = null;
							name[0] = currentAllias;
							initNode(name, alldbs);
							break;
						}
					}
				}
				// The flag is cleared before the property step. An exception in that step
				// therefore does not cause a retry.
				initAllDBs = false;
				
				String alldbNames = (String)SU.doPrivileged(privDispatcher, 
						ACTION_GET_PROP, Activator.bc, "mbs.configtree.alldbNames");
				if (alldbNames != null) {
					StringTokenizer tokens = new StringTokenizer(alldbNames, ", ");
					while (tokens.hasMoreElements()) {
						name[0] = tokens.nextToken();
						for (int j=0; j<allAliases.length; j++) {
							// Property names are compared exactly as written, without refactoring.
							// They must already be in the stored "configtree." lower-case form.
							if (name[0].equals(allAliases[j])) {
								allAliases[j] = null;
								initNode(name, alldbs);
								break;
							}
						}
					}
				}			
			}
			
				
		}
	}
	
	/**
	 * Adds the path with the value 0 only if it is not already present, so repeated calls are
	 * harmless.
	 */
	static void initNode(String[] name, DB db) throws IOException {
			DBNode node = db.getNode(name);
			if (!node.isValid()) {
				db.setValue(name, 0);
			}
	}

	public static void restore(InputStream in, int ver, DBManager dbm)
			throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry ze = null;
		String dbName = null;
		DB db = null;
		BaseConfigurable configurable = null;
		boolean unget = false; 
		WeakReference bcRef = null;

		while ((ze = zin.getNextEntry()) != null) {
			// Only the lookup and the restore hold the class lock. The restored() callback runs
			// after the lock is released, so a configurable that calls back into these
			// synchronized methods cannot deadlock.
			synchronized (ConfigDBUtils.class) {
				unget = false;
				configurable = null;
				dbName = ze.getName();
				String dbNameRefactored = refactorDBName(dbName);
				db = (DB) dbMap.get(dbNameRefactored);
				if (db == null) {
					db = dbm.getCustomDB(dbNameRefactored, true);
					// Do not cache the alldbs db as it will be closed after
					// every backup an care must be taken to close/open it to
					// get the current state
					if (!dbNameRefactored.equals(ALL_DBS)) {
						// alldbs is never put in dbMap. backup() reopens it whenever it is null or
						// closed.
						dbMap.put(dbNameRefactored, db);
					}
					unget = true;
				}
				if (db != null) {
					db.restore(zin);
					bcRef = (WeakReference) dbBackupMap
							.get(dbNameRefactored);
					if (bcRef != null) {
						configurable = (BaseConfigurable) bcRef
								.get();
					}
				}
				if (configurable == null && unget) {
					dbMap.remove(dbNameRefactored);
				}
			}
			//here is unsynch to prevent deadlock 
			if (configurable != null) {
				// When a configurable is registered, its DB is not released here, even if it was
				// opened above. The unget flag and configurable are reset for each entry.
				configurable.restored();
			} else {
				if (unget) {
					dbm.ungetCustomDB(db);
				}
			}
		}
	}

	/**
	 * Close all opened DBs
	 */
	public synchronized static void close() {
		// While a restore is in progress the cached DBs must stay open, so closing is skipped
		// entirely.
		if (restore) {
			return;
		}
		for (final Iterator it = dbMap.values().iterator(); it.hasNext();) {
			DB db = (DB) it.next();
			if (db != null) {
				try {
					if (isDebugOn()) {
						debug("closeDB()");
					}
					dbm.ungetCustomDB(db);
					db = null;
				}
				catch (Exception e) {
					Logger.error(1, "Error closing database!", e);
				}
			}
		}
		dbMap.clear();
		dbBackupMap.clear();
	}

	/**
	 * Checks if the given tree is persistent in DB
	 * 
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the object itself.
	 * @return whether the value is persistent in DB or not
	 */
	public synchronized static boolean hasConfig(String dbName, String[] tree) {
		if (isDebugOn()) {
			debug("hasConfig(" + ConfigUtils.treeToPath(tree) + ")");
		}
		try {
			final DB db = checkDB(dbName);
			return isPresent(db, tree);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads the values of a ConfigNode from the persistent storage
	 * 
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the object itself.
	 * @return the loaded ConfigNode
	 */
	public synchronized static ConfigNode loadConfig(String dbName, String[] tree)
			throws IOException {
		ConfigNode result = null;
		if (isDebugOn()) {
			debug("loadConfig(" + ConfigUtils.treeToPath(tree) + ")");
		}
		final DB db = checkDB(dbName);
		if (isPresent(db, tree)) {
			result = loadNode(db, tree);
		}
		return result;
	}

	/**
	 * Persists a ConfigNode in the persistent storage
	 * 
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the tree itself.
	 * @param node
	 *            - the ConfigNode
	 */
	public synchronized static void saveConfig(String dbName, String[] tree,
			ConfigNode node) throws IOException, CftException {
		if (isDebugOn()) {
			debug("saveConfig(" + ConfigUtils.treeToPath(tree) + ") "
					+ ((node == null) ? "NULL node" : ""));
		}
		final DB db = checkDB(dbName);
		// delete the old tree
		if (isPresent(db, tree)) {
			// The whole old subtree is removed first. Properties or children missing from the new
			// node therefore do not survive.
			db.delete(tree);
		}
		if (node == null) {
			// already deleted
			return;
		}
		saveNode(db, tree, node);
	}

	/**
	 * Replaces the loaded ConfigNode with a new one
	 * 
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the tree itself.
	 * @param node
	 *            - A loaded ConfigNode
	 */
	public synchronized static void replaceConfig(String dbName,
			String[] parentTree, ConfigNode node) throws IOException,
			CftException {
		if (isDebugOn()) {
			debug("replaceConfig(" + ConfigUtils.treeToPath(parentTree) + ", "
					+ node.getName() + ")");
		}
		final String[] configTree = ConfigUtils.combineTree(parentTree,
				EMPTY_CONFIG_TREE);
		// Builds the path parentTree plus the node name. For example, {"Rule1"} and node "joe2"
		// give {"Rule1", "joe2"}.
		configTree[configTree.length - 1] = node.getName();
		saveConfig(dbName, configTree, node);
	}

	/**
	 * Deletes a ConfigNode from the persistent storage
	 * 
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the tree itself.
	 * @return <code>true</code> if successfully deletes the ConfigNode
	 *         otherwise <code>false</code>.
	 */
	public synchronized static boolean deleteConfig(String dbName, String[] tree)
			throws IOException {
		if (isDebugOn()) {
			debug("deleteConfig(" + ConfigUtils.treeToPath(tree) + ")");
		}
		final DB db = checkDB(dbName);
		if (isPresent(db, tree)) {
			db.delete(tree);
			return true;
		}
		return false;
	}

	/**
	 * Persists a single property in DB
	 * 
	 * @param dbName
	 *            - name for the DB
	 * @param tree
	 *            - this tree is correlated to the DB tree without the name of
	 *            the tree itself.
	 * @param key
	 *            - property name
	 * @param value
	 *            - property value
	 * @throws IOException
	 *             - in case writing the property into the DB fails
	 * @throws CftException -
	 *             in case the type of the property is not supported
	 */
	public synchronized static void updateConfigProperty(String dbName,
			String[] tree, String key, Object value) throws IOException,
			CftException {
		String[] propertyTree = ConfigUtils.combineTree(tree,
				EMPTY_PROPERTIES_TREE);
		// The path becomes tree + props + key. For example, {"Rule1", "joe2"} with key "path"
		// gives {"Rule1", "joe2", "props", "path"}.
		propertyTree[propertyTree.length - 2] = PROPERTIES_NODE;
		propertyTree[propertyTree.length - 1] = key;

		// A null value means delete. Deleting a property that is absent does nothing.
		if (value == null) {
			if (isDebugOn()) {
				debug("deleteProperty(" + ConfigUtils.treeToPath(propertyTree)
						+ ")");
			}
			final DB db = checkDB(dbName);
			if (isPresent(db, propertyTree)) {
				db.delete(propertyTree);
			}
		} else {
			// Set the property
			if (isDebugOn()) {
				debug("setProperty(" + ConfigUtils.treeToPath(propertyTree)
						+ ")");
			}
			final DB db = checkDB(dbName);
			saveProperty(db, propertyTree, key, value);
		}
	}

	private static DB checkDB(String dbName) throws IOException {
		final DB db = open(dbName);
		return db;
	}

	public static String[] getChildNames(String dbName, String path[])
			throws IOException {
		final DB db = checkDB(dbName);
		final String[] treePath = ConfigUtils.combineTree(
				new String[] { dbName }, path);
		if (isPresent(db, treePath)) {
			return db.list(treePath, (byte) 0); // only childs
		}
		return null;
	}

	/**
	 * Writes the ConfigNode into DB. The tree argument represents path to the
	 * db node representing the root of the ConfigNode.
	 */
	private static void saveNode(DB db, String[] tree, ConfigNode configNode)
			throws IOException, CftException {
		if (configNode == null) {
			final String msg = "Can not save NULL ConfigNode in DB for "
					+ ConfigUtils.treeToPath(tree);
			throw new IOException(msg);
		}

		// make sure the node is stored as branch
		db.setValue(tree, null, (byte) 0);

		if (isDebugOn()) {
			debug("   saveNode(" + ConfigUtils.treeToPath(tree) + ")");
		}

		final String[] configTree = ConfigUtils.combineTree(tree,
				EMPTY_CONFIG_TREE);

		// save properties
		configTree[configTree.length - 1] = PROPERTIES_NODE;

		String key = null;
		Object value = null;
		String[] propertyTree = null;
		for (final Iterator it = configNode.keys().iterator(); it.hasNext();) {
			// The copy is made once, from configTree while it still ends in "props", so that
			// reusing configTree for children later does not disturb it.
			if (propertyTree == null) {
				// preserve propertyTree[1] if such exists
				propertyTree = ConfigUtils.combineTree(configTree,
						EMPTY_CONFIG_TREE);
			}
			key = (String) it.next();
			value = configNode.getProperty(key);
			propertyTree[propertyTree.length - 1] = key;
			saveProperty(db, propertyTree, key, value);
		}

		// save children
		for (final Iterator it1 = configNode.childrenEntries().iterator(); it1
				.hasNext();) {
			final Map.Entry e = (Map.Entry) it1.next();
			final String childName = (String) e.getKey();
			final ConfigNode child = (ConfigNode) e.getValue();
			configTree[configTree.length - 1] = childName;

			saveNode(db, configTree, child);

		}
	}

	/**
	 * Load the ConfigNode from DB. The tree argument represents path to the db
	 * node representing the root of the ConfigNode.
	 */
	private static ConfigNode loadNode(DB db, String[] tree) throws IOException {
		final String[] configTree = ConfigUtils.combineTree(tree,
				EMPTY_CONFIG_TREE);
		final ConfigNode configNode = new ConfigNode();
		String name = null;
		// if case of root tree contains only one member - the path
		if (tree.length > 1) {
			name = tree[tree.length - 1];
		} else {
			name = tree[0];
		}

		configNode.setName(name);
		configTree[configTree.length - 1] = PROPERTIES_NODE;

		// load properties
		if (isPresent(db, configTree)) {
			// Type 2 lists the property names directly under the "props" node.
			final String[] keys = db.list(configTree, (byte) 2);

			// preserve configTree root
			final String[] propertyTree = ConfigUtils.combineTree(configTree,
					EMPTY_CONFIG_TREE);

			for (int i = 0; i < keys.length; i++) {
				final String key = keys[i];
				propertyTree[propertyTree.length - 1] = key;
				final Object value = loadProperty(db, propertyTree);
				configNode.setProperty(key, value);
			}
		}

		// load children
		final String[] children = db.list(tree, (byte) 0); // only childs
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				final String childName = children[i];
				// The "props" branch holds properties, not a child node, so it is skipped here.
				if (!childName.equals(PROPERTIES_NODE)) {
					configTree[configTree.length - 1] = childName;
					final ConfigNode child = loadNode(db, configTree);
					if (child != null) {
						configNode.addChild(child);
					}
				}
			}
		}
		return configNode;
	}

	private static void saveProperty(DB db, String[] propertyTree, String key,
			Object value) throws IOException, CftException {
		if (isDebugOn()) {
			debug("      saveProperty(" + ConfigUtils.treeToPath(propertyTree)
					+ ")");
		}
		byte dbType = getPropertyDBType(value);
		// Type 20 marks a value with no built-in DB type. Such a value is written as a "type" leaf
		// holding the factory type name plus a "value" leaf holding the serialized bytes.
		if (dbType != 20) {
			db.setValue(propertyTree, value, dbType);
		} else {
			// A null value is passed to the factory lookup as the string "null".
			if (value == null) {
				value = "null";
			}
			final ObjectFactory factory = ObjectFactoryTracker
					.getFactory(value);
			if (factory == null) {
				// The first path element is passed as the type in the exception, and the rest of
				// the path as its tree.
				final String type = propertyTree[0];
				final String[] arr = new String[propertyTree.length - 1];
				System.arraycopy(propertyTree, 1, arr, 0,
						propertyTree.length - 1);
				final CftException exc = new CftException(type, arr,
						"Unsupported object: " + value.getClass().getName(),
						key, value.toString());
				throw exc;
			}
			final String type = factory.getConfigTypeName(value);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(bout, 256));
			factory.writeObject(type, value, out);
			out.flush();
			out.close();
			final byte[] valueArray = bout.toByteArray();
			propertyTree = ConfigUtils
					.combineTree(propertyTree, EMPTY_CONFIG_TREE);
			propertyTree[propertyTree.length - 1] = PROPERTY_TYPE_NODE;
			db.setValue(propertyTree, type, (byte) 2);
			propertyTree[propertyTree.length - 1] = PROPERTY_VALUE_NODE;
			db.setValue(propertyTree, valueArray, (byte) 12);
		}
	}

	private static Object loadProperty(DB db, String[] propertyTree)
			throws IOException {
		if (isDebugOn()) {
			debug("      loadProperty(" + ConfigUtils.treeToPath(propertyTree)
					+ ")");
		}
		// Type 0 marks a branch, meaning the value was written through an ObjectFactory as
		// type/value leaves. Any other type is returned directly.
		if (db.getType(propertyTree) != 0) {
			return db.getValue(propertyTree);
		}
		propertyTree = ConfigUtils.combineTree(propertyTree, EMPTY_CONFIG_TREE);
		propertyTree[propertyTree.length - 1] = PROPERTY_TYPE_NODE;
		final String type = (String) db.getValue(propertyTree);
		propertyTree[propertyTree.length - 1] = PROPERTY_VALUE_NODE;
		final byte[] valueArray = (byte[]) db.getValue(propertyTree);
		final ObjectFactory factory = ObjectFactoryTracker.getFactory(type);
		if (factory == null) {
			throw new IOException("Unsupported object type: " + type);
		}
		final ByteArrayInputStream bin = new ByteArrayInputStream(valueArray);
		final DataInputStream in = new DataInputStream(new BufferedInputStream(
				bin, 256));
		final Object value = factory.readObject(type, in);
		in.close();
		return value;
	}

	public static byte getPropertyDBType(Object value) {
		// Values with none of the types below, including null, get 20. saveProperty() hands these
		// to an ObjectFactory.
		byte dbType = 20;
		if (value instanceof String) {
			dbType = 2;
		} else if (value instanceof Integer) {
			dbType = 4;
		} else if (value instanceof Byte || value instanceof byte[]) {
			dbType = 12;
		} else if (value instanceof Boolean) {
			dbType = 10;
		} else if (value instanceof Long) {
			dbType = 8;
		} else if (value instanceof Double) {
			dbType = 18;
		} else if (value instanceof Float) {
			dbType = 16;
		}
		return dbType;
	}
	

	private static boolean isDebugOn() {
		return Logger.isDebugOn(LOG_LEVEL);
	}

	private static void debug(String msg) {
		Logger.debug(LOG_LEVEL, "[db] " + msg);
	}

	// prevent exception on db.isPresent
	private static boolean isPresent(DB db, String[] path) throws IOException {
		if (path == null) {
			throw new IllegalArgumentException(
					"The config type is not specified. The path has not to be null!");
		}
		return db.isPresent(path);
	}
	
	
	// convert the old db to the new one with 'configtree.' prefix
	private static void moveOldToNewDB(DB db, String newDBName, String oldDBName)
			throws IOException {
		
		// Migration happens only when a DB with the old unprefixed name exists.
		if (Arrays.asList(dbm.listCustomDBAliases()).contains(oldDBName)) {
					
			final DB dbOld = dbm.getCustomDB(oldDBName, true);
					
			final String[] path = new String[] { oldDBName };
			final ConfigNode cft = loadNode(dbOld, path);			
			// The old tree is only written when it has children. An empty old DB is still deleted
			// below.
			if (cft != null && cft.getChildrenCount() > 0) { 		
				try {
					saveNode(db, path, cft);
				} catch (CftException e) {
					Logger.error(1, "DB is not converted!", e);
				}				
			}		
			
			// Any backup registration under the old name is moved to the new name before the old
			// DB is disposed.
			if (dbBackupMap.containsKey(oldDBName)) {
				final BaseConfigurable bConfig = (BaseConfigurable) ((WeakReference) dbBackupMap
						.remove(oldDBName)).get();
				setBackup(newDBName, bConfig);
			}
			disposeConfigurable(oldDBName);
			// This call assumes alldbs is not null here.
			alldbs.delete(new String[] { oldDBName });

			if (!dbm.deleteCustomDB(dbOld)) {
				Logger
						.warning(LOG_LEVEL,
								"Deletion for old DB with (name=" + oldDBName
										+ ") has failed!", null);
			}
		}					
	}

	// add db prefix in order to unique the db name eliminating the change to
	// use the same name with already internal used dbs.
	// all db names to be lower case
	private static String refactorDBName(String dbName) {
		// Names that already carry the prefix stay unchanged, including their case. Any other name
		// is lower-cased and then prefixed, so "Rule" and "rule" both map to "configtree.rule".
		return (dbName.startsWith(DB_CONFIGTREE_PREFIX)) ? dbName
				: (DB_CONFIGTREE_PREFIX + dbName.toLowerCase());
	}
}
