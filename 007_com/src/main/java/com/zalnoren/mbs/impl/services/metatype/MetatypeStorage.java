/*
 * Persists metatype processing state in a custom DB named "metatype", obtained from the DBManager
 * service, and mirrors the per-bundle part of it in an in-memory cache. The DB holds metadata
 * types with their storable flag under TYPES, one MTPInfo per bundle and pid under BUNDLES,
 * serialized providers under DATA keyed by provider id, a running id counter under ID, and bundle
 * modification markers under MOD. load() fills the type table and cache at startup and prunes
 * uninstalled bundles; the store and delete methods then keep cache and DB in step. A service
 * listener swaps the DB as DBManager comes and goes, while the static read/write helpers define
 * the stream format in which negative version numbers select which fields are present.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.framework.access.FrameworkBootupListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.metatype.Attribute;
import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Class that saves the info about metatype documents
 * of bundles and also metatype documents data. 
 */
public class MetatypeStorage 
implements 
	ServiceListener, 
	FrameworkBootupListener {
	/**
	 * Names of the top-level DB nodes; every path built below starts with one of them.
	 */
	private static final String TYPES      = "TYPES";
	private static final String BUNDLES    = "BUNDLES";
	private static final String DATA       = "DATA";
	private static final String ID         = "ID";
	private static final String MODIFIED   = "MOD";

	/**
	 * Kept so the bootup listener can be unregistered either by close() or after its first
	 * bundleArchivesUpdated callback.
	 */
	private ServiceRegistration frameworkBootupListenerReg;
	private BundleContext context;
	/**
	 * dbManRef, dbMan and db change together under dbLock; db stays null when getCustomDB fails,
	 * and most methods then throw IOException "DB service not available.".
	 */
	private ServiceReference<?> dbManRef;
	private DB db;
	private DBManager dbMan;
	
	private static final String CUSTOM_DB_NAME = "metatype";
	 
	//false if the mbs.storage.empty property is set; suppresses reports about not properly stored data
	boolean notEmptyStorage;

	/**
	 * When true the custom DB is opened at the bundle data file named "metatype" instead of the
	 * DBManager's default location.
	 */
	private boolean storeDBinDataRootDir;

	/**
	 * Throws IOException only when no DBManager reference exists at this moment; a failure while
	 * opening the custom DB is logged and leaves db null, so the error surfaces later from the
	 * first DB call.
	 */
	MetatypeStorage(BundleContext bCtx) throws IOException {
		context = bCtx;
		// Any value returned for mbs.storage.empty, not only "true", switches notEmptyStorage off
		// and silences the fault reports in load and getMetaData.
		notEmptyStorage = PropertyUtils.getProperty(context, "mbs.storage.empty", null) == null;
		storeDBinDataRootDir = PropertyUtils.getBoolean(bCtx, "mbs.metatype.storeDBinDataRootDir");
		dbManRef = bCtx.getServiceReference(DBManager.class.getName());
		
		if (dbManRef == null) {
			throw new IOException("DBManager service not available.");
		} else {
			try {
				this.dbMan = (DBManager)bCtx.getService(dbManRef);
				this.db = (storeDBinDataRootDir)
					? dbMan.getCustomDB(CUSTOM_DB_NAME, Activator.context.getDataFile(CUSTOM_DB_NAME))
					: dbMan.getCustomDB(CUSTOM_DB_NAME);
			} catch (Throwable t) {
				Activator.log.error("[Storage ERROR] Could not get custom DB!", t);
			}
		}
		
		try {
			// The filter limits events to the DBManager class, so serviceChanged sees only
			// registrations and removals of that service.
			bCtx.addServiceListener(this, "(objectClass=" + DBManager.class.getName() + ')');
		} catch (InvalidSyntaxException e) {/*can be ignored*/}
		
		// Registering as a FrameworkBootupListener is what gets bundleArchivesUpdated called.
		frameworkBootupListenerReg = bCtx.registerService(FrameworkBootupListener.class.getName(), this, null);
	}
	
	/**
	 * Reverses the constructor: stops both listeners, releases the custom DB and the DBManager,
	 * then empties the type table and cache so a later load starts from an empty state.
	 */
	synchronized void close() {
		if (frameworkBootupListenerReg != null) {
			frameworkBootupListenerReg.unregister();
			frameworkBootupListenerReg = null;
		}
		context.removeServiceListener(this);
		
		if (this.dbMan != null) {
			// The custom DB is released only if it was obtained, while the DBManager reference is
			// released whenever dbMan was set.
			if (this.db != null) {
				try {
					this.dbMan.ungetCustomDB(CUSTOM_DB_NAME);
				} catch (IOException ioExc) {
					Activator.log.error("[Storage ERROR] Error closing DB!", ioExc);
				}
			}
			context.ungetService(this.dbManRef);
			this.dbManRef = null;
			this.dbMan = null;
			this.db = null;
		}
		clearCache();
	}

	/**
	 * Metadata types mapped to their storable flag
	 */
	private Hashtable<String, Boolean> mdTypes = new Hashtable<String, Boolean>(3, 1.0F);

	/**
	 * Maps a bundle id to its BundleData; the pid lookups below scan its public values array slot
	 * by slot, so they cost one pass over all slots.
	 */
	HashLongObjS cache = new HashLongObjS(30, 1.0d);

	/**
	 * Last provider id handed out; -1 means the ID node has not been read yet, so getProviderId
	 * reads it once and then counts in memory.
	 */
	private int id = -1;
	
	/**
	 * Guards db, dbMan and dbManRef and serializes DB access between the storage methods and
	 * serviceChanged.
	 */
	private Object dbLock = new Object();
	

	/**
	 * Tracks the availability of the DBManager service
	 */
	public void serviceChanged(ServiceEvent event) {
		ServiceReference<?> sRef = event.getServiceReference();
		synchronized(this.dbLock) {
			switch (event.getType()) {
				case ServiceEvent.REGISTERED:
					// Only one DBManager is adopted; further registrations are ignored while a
					// reference is held.
					if (this.dbManRef == null) {
						this.dbManRef = sRef;
						try {
							this.dbMan = (DBManager)this.context.getService(this.dbManRef);
							this.db = (storeDBinDataRootDir)
									? dbMan.getCustomDB(CUSTOM_DB_NAME, context.getDataFile(CUSTOM_DB_NAME))
									: dbMan.getCustomDB(CUSTOM_DB_NAME);
						} catch (Throwable t) {
							Activator.log.error("[Storage ERROR] Could not get custom DB!", t);
						}
					}
				break;
				case ServiceEvent.UNREGISTERING:
					// Only the tracked reference matters; another DBManager going away leaves the
					// current DB in place.
					if (sRef.equals(this.dbManRef)) {
						this.context.ungetService(this.dbManRef);
						this.dbManRef = null;
						this.db = null;
						this.dbMan = null;
					}
				break;
				case ServiceEvent.MODIFIED:
					//Nothing to do
			}
		}
	}


	/**
	 * Loads the stored types and the bundles' metatype infos from the DB into the cache.
	 * Nodes of bundles that are no longer installed are deleted.
	 * @return true if the bundles node is present in the DB
	 * @throws IOException 
	 */
	synchronized boolean load() throws IOException {
		boolean result = false;
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			// The DB lock spans the whole read-and-prune pass so nodes do not change under the
			// iteration; the finally block releases it even when a read throws.
			this.db.lock();

			try {
				DBNode topNode;

				topNode = this.db.getNode(new String[] {TYPES});

				if (topNode.isValid()) {
					for (DBNode node = topNode.firstChild(); node != null; node = node.next()) {
						// Values are read as the Boolean flags that addType and setStorable write;
						// names are interned like the keys those methods put.
						this.mdTypes.put(node.getName().intern(), Boolean.valueOf(((Boolean)node.getValue()).booleanValue()));
					}

					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[Storage] Loaded types: {0}", mdTypes.toString()), null);
					}
				} else {
					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[Storage] Not present: {0}", TYPES), null);
					}
				}

				topNode = this.db.getNode(new String[] {BUNDLES});

				if (!topNode.isValid()) {
					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[Storage] Not present: {0}", BUNDLES), null);
					}
				} else {
					// True as soon as the BUNDLES node exists, even when every bundle under it
					// ends up pruned.
					result = true;

					DBNode bundleNode = topNode.firstChild();
					DBNode nextBundleNode = null;
					long bundleId = -1;
					Bundle bundle = null;

					// Reused for each bundle; its entries move into a BundleData and the list is
					// cleared before the next bundle.
					List<MTPInfo> list = new ArrayList<MTPInfo>(5);

					//iteration on all bundles
					while (bundleNode != null) {
						try {
							bundleId = Long.parseLong(bundleNode.getName());
							// getBundle returns null for an id with no installed bundle, which
							// sends the node to the delete branch below.
							bundle = this.context.getBundle(bundleId);
						} catch (NumberFormatException nfe) {
							if (Activator.log.getLogLevel() >= 4) {
								Activator.log.debug(NLS.fmt("[Storage] Unknown bundle: {0}", bundleNode.getName()), nfe);
							}
						}

						if (bundle != null) {
							DBNode pid = bundleNode.firstChild();
							DBNode nextPidNode = null;

							while (pid != null) {
								try {
									// checkMetaInfo may delete the pid node it is given, which the
									// next-node logic below has to cope with.
									final MTPInfo info = checkMetaInfo(pid);

									if (info != null) {
										info.bundleId = bundleId;
										info.bundle = bundle;

										list.add(info);
									}
								} catch (IOException ioe) {
									if (this.notEmptyStorage) {
										Activator.log.fault(0, NLS.fmt("[Metatype] Not properly saved MTPInfo: {0}", pid.getName()), null);
									}
								}
								DBNode nextNode;
								// A deleted node can no longer give its successor, so the walk
								// resumes from the last surviving sibling, or from the first child
								// when nothing survived before it. Example: children a, b, c where
								// b is deleted: nextPidNode is a, so the walk continues with
								// a.next(), now c.
								if (pid.isValid()) {
									nextPidNode = pid;
									nextNode = pid.next();
								} else{
									nextNode = nextPidNode == null 
											? bundleNode.firstChild()
											: nextPidNode.next();
								}
								pid = nextNode;
							}
							
							// Bundles without any readable pid node get no cache entry, so
							// isBundlePresent and the pid lookups do not see them.
							if (list.size() > 0) {
								MTPInfo[] infos = new MTPInfo[list.size()];

								infos = list.toArray(infos);

								final BundleData bd = new BundleData(infos);

								this.cache.put(bundleId, bd);

								list.clear();
							}

							// Same scheme as for pid nodes: remembering the last kept bundle node
							// lets the walk restart correctly after a deletion.
							nextBundleNode = bundleNode;
							bundleNode = bundleNode.next();
						} else {
							// The whole bundle node is removed from the DB when getBundle gave no
							// bundle for it.
							bundleNode.delete();
							bundleNode = nextBundleNode == null 
								? topNode.firstChild() 
								: nextBundleNode.next();

							if (Activator.log.getLogLevel() >= 4) {
								Activator.log.debug(NLS.fmt("[Storage] Deleted: {0}:{1}", BUNDLES, Long.toString(bundleId)), null);
							}
						} //end if(bundle != null)
					} //end bundle while
				} //end if(topnode)
			} finally {
				this.db.unlock();
			}
		}
		return result;
	}

	/**
	 * Empties types and cache but deletes only the BUNDLES subtree; TYPES, DATA, ID and MOD stay
	 * in the DB.
	 */
	void clear() throws IOException {
		clearCache();

		final String[] path = new String[] {BUNDLES};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			this.db.delete(path);
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Deleted: {0}", toString(path)), null);
		}
	}

	private void clearCache() {
		this.mdTypes.clear();
		this.cache.removeAll();
	}

	/**
	 * Returns the MTPInfo held in a pid node, or null. A node whose type is not 20 (the code
	 * storeMetaInfo writes with) is deleted outright. The info's id links to DATA/<id>; a present
	 * data node of another type raises IOException, which is logged here and makes the data node
	 * be deleted.
	 */
	private MTPInfo checkMetaInfo(DBNode pidNode) throws IOException {
		String[] datapath = new String[2];
		MTPInfo mtpInfo = null;

		if (pidNode.getType() != 20) {
			pidNode.delete();
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[Storage] Not properly stored: {0}", pidNode.getName()), null);
			}
		} else {
			mtpInfo = new MTPInfo();
			DBNode dataNode = null;

			try {
				pidNode.getValue(mtpInfo);
				mtpInfo.pid = pidNode.getName();

				datapath[0] = DATA;
				datapath[1] = mtpInfo.id + "";
				dataNode = this.db.getNode(datapath);

				if (dataNode.isValid() && dataNode.getType() != 20) {
					throw new IOException("Data format not as expected.");
				}
			} catch (IOException ioe) {
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[Storage] Not properly stored: {0}", pidNode.getName()), ioe);
				}

				if (dataNode != null && dataNode.isValid()) {
					dataNode.delete();
				}
			} finally {
				// datapath[1] is assigned only after getValue and the pid assignment succeeded, so
				// null here means the MTPInfo could not be read and the half-filled object is
				// dropped.
				if (datapath[1] == null) {
					mtpInfo = null;
				}
			}
		}
		return mtpInfo;
	}

	/**
	 * Compares the ids listed under BUNDLES with the installed bundles and deletes everything
	 * stored for the missing ones; null from listBundleIDs means nothing is stored, and names that
	 * are not numbers are skipped.
	 */
	void scanForUninstalledBundles() throws IOException {
		final String[] bids = listBundleIDs();

		if (bids == null) {
			return;
		}
		
		for (int i = 0; i < bids.length; i++) {
			try {
				long bid = Long.parseLong(bids[i]);
				
				if (this.context.getBundle(bid) == null) {
					deleteBundle(bid);
				}
			} catch (NumberFormatException nfe) {/*can be ignored*/}
		}
	}

	/**
	 * Types that are unknown count as not storable.
	 */
	boolean isStorable(String type) {
		final Boolean b = this.mdTypes.get(type);
		return b != null && b.booleanValue();
	}

	/**
	 * A type already present keeps its in-memory flag, yet the DB value is overwritten with the
	 * new one. Example: addType("x", TRUE) then addType("x", FALSE) leaves TRUE in memory and
	 * FALSE in the DB until the next load.
	 */
	void addType(String type, Boolean storable) throws IOException {
		synchronized(this.mdTypes) {
			if (this.mdTypes.get(type) == null) {
				this.mdTypes.put(type.intern(), storable);
			}
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Add type {0} storable {1}", type, storable), null);
		}

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			this.db.setValue(new String[] {TYPES, type}, storable, (byte) 10);
		}
	}

	/**
	 * The flag is read before removal because removal loses it; an unknown type returns early
	 * without touching the DB. For a storable type each installed bundle's cached infos of that
	 * type lose both their DATA and BUNDLES nodes.
	 */
	void removeType(String type) throws IOException {
		boolean storable = isStorable(type);
		synchronized(this.mdTypes) {
			if (this.mdTypes.remove(type) == null) {
				return;
			}
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Remove type : {0}", type), null);
		}

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
	
			this.db.delete(new String[] {TYPES, type});
			if (storable) {
				Bundle[] bdls = this.context.getBundles();
				
				for (int i = 0; i < bdls.length; i++) {
					MTPInfo[] mtpi = getMetaInfos(bdls[i].getBundleId(), new String[] {type});
				
					if (mtpi != null) {
						for (int j = 0; j < mtpi.length; j++) {
							// deleteMetaData and deleteMetaInfo take dbLock again, which is
							// possible because this thread already holds it and Java monitors are
							// reentrant.
							deleteMetaData(mtpi[j].id);
							deleteMetaInfo(mtpi[j]);
						}
					}
				}
			}
		}
	}

	boolean hasType(String type) {
		return this.mdTypes.get(type) != null;
	}

	/**
	 * Unlike addType this overwrites an existing flag both in memory and in the DB.
	 */
	void setStorable(String type, Boolean store) throws IOException {
		this.mdTypes.put(type.intern(), store);
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Set type {0} storable {1}", type, store), null);
		}

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}

			this.db.setValue(new String[] {TYPES, type}, store, (byte) 10);
		}
	}

	/**
	 * Hashtable methods synchronize on the table itself, so holding its monitor keeps the array
	 * size and the enumeration consistent against concurrent adds and removes.
	 */
	String[] getTypes() {
		final String[] types;
		synchronized(this.mdTypes) {
			types = new String[this.mdTypes.size()];
			
			int i = 0;
			for (Enumeration<String> e = this.mdTypes.keys(); e.hasMoreElements();) {
				types[i++] = e.nextElement();
			}
		}
		return types;
	}

	/**
	 * True only after markBundle(id, true); entries that load builds start with processed false.
	 */
	boolean isBundlePresent(long bundleId) {
		final BundleData bd = (BundleData) this.cache.get(bundleId);
		return bd != null && bd.processed;
	}

	/**
	 * Returns the child names under BUNDLES, which are bundle ids written as decimal strings by
	 * storeMetaInfo.
	 */
	String[] listBundleIDs() throws IOException {
		String[] ss;
		String[] path = new String[] {BUNDLES};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
	
			ss = this.db.list(path, (byte) 2);
		}
		return ss;
	}

	/**
	 * Creates an empty BundleData when none exists so the flag can be recorded before any info is
	 * stored; the create-if-absent step is under the cache monitor, the flag write is not.
	 */
	void markBundle(long bundleId, boolean processed) {
		BundleData bd = null;

		synchronized(this.cache) {
			bd = (BundleData) this.cache.get(bundleId);
			if (bd == null) {
				bd = new BundleData();
				this.cache.put(bundleId, bd);
			}
		}
		bd.processed = processed;
	}

	/**
	 * deleteBundleData finds the DATA ids through the cache entry, so it must run before that
	 * entry is removed; the MOD marker is removed too, so haveToProcess then returns 0 for this
	 * bundle.
	 */
	void deleteBundle(long bundleId) throws IOException {
		final String[] path = new String[] {BUNDLES, String.valueOf(bundleId)};
		final String[] pathMod = new String[] {MODIFIED, String.valueOf(bundleId)};

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}

			deleteBundleData(bundleId);
			this.cache.remove(bundleId);
			this.db.delete(path);
			this.db.delete(pathMod);
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Deleted: {0}", toString(path)), null);
		}
	}

	/**
	 * Only infos whose type is currently in the type table are found; it has no DB null check of
	 * its own and relies on the caller having checked under dbLock, as deleteBundle does.
	 */
	void deleteBundleData(long bundleId) throws IOException {
		MTPInfo[] mtpi = getMetaInfos(bundleId, getTypes());
		if(mtpi != null) {
			String[] path = new String[] {DATA, ""};
			for (int i = 0; i < mtpi.length; i++) {
				path[1] = String.valueOf(mtpi[i].id);
				if (this.db.isPresent(path)) {
					this.db.delete(path);
				}
			}
		}
	}

	/**
	 * Answers from the cache only; the DB is not consulted.
	 */
	boolean isMetaInfoPresent(long bundleId, String pid) {
		final BundleData bd = (BundleData) this.cache.get(bundleId);

		return bd != null && bd.get(pid) != null;
	}

	/**
	 * The cache is updated first, so the entry stays even when the DB write then throws; an
	 * existing entry with the same pid is replaced.
	 */
	void storeMetaInfo(MTPInfo info) throws IOException {
		BundleData bd = null;

		synchronized(this.cache) {
			bd = (BundleData) this.cache.get(info.bundleId);
			if (bd == null) {
				bd = new BundleData();
				this.cache.put(info.bundleId, bd);
			}
		}
		bd.add(info);

		final String[] path = new String[] {BUNDLES, String.valueOf(info.bundleId), info.pid};

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			this.db.setValue(path, info, (byte) 20);
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Stored {0} => {1}", toString(path), info), null);
		}
	}

	/**
	 * NOTE: more than one bundles with same pid can be found to avoid parsing all such bundles we get the first found.
	 */
	MTPInfo getMetaInfo(String pid) {
		// Entries that are configOnly or whose bundle is missing or uninstalled are skipped; when
		// several remain, the first in hash-slot order wins and the others are only logged at
		// warning level.
		MTPInfo matched = null;

		//iterate over bundles
		synchronized(this.cache) {
			// Empty slots of the hash table are null and are skipped.
			for (int i = 0; i < this.cache.values.length; i++) {
				if (this.cache.values[i] != null) {
					final BundleData bd = (BundleData) this.cache.values[i];
					
					final MTPInfo mtp = bd.get(pid);
					final Bundle bundle = mtp == null ? null: mtp.bundle;
					
					if (mtp != null && !mtp.configOnly &&	bundle != null && bundle.getState() != Bundle.UNINSTALLED) {
						if (matched != null) {
							if (Activator.log.getLogLevel() >= 2) {
								Activator.log.warning(NLS.fmt("Multiple xml's with pid {0} are defined, must be parsed to determine the real one. Ignoring data from {1}.",
										pid, mtp.bundle.getSymbolicName() + ' ' + mtp.xmlLocation), null);
							}
						} else {
							matched = mtp;
						}
					}
				}
			}
		}
		return matched;
	}

	/**
	 * @param pid - for which metainfo are returned
	 * @return <code>true</code> if metainfo for pid is cached.
	 */	
	boolean hasAnyMetaInfo(String pid) {
		//iterate over bundles
		synchronized(this.cache) {
			// Unlike getMetaInfo this counts configOnly entries and entries of uninstalled bundles
			// as well.
			for (int i = 0; i < this.cache.values.length; i++) {
				if (this.cache.values[i] != null) {
					final BundleData bd = (BundleData) this.cache.values[i];
					
					final MTPInfo mtp = bd.get(pid);
					
					if (mtp != null) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Collects every cached info for the pid, without the configOnly or bundle-state filter of
	 * getMetaInfo; order follows the hash slots.
	 */
	List<MTPInfo> getMetaInfos(String pid) {
		final List<MTPInfo> mtps = new LinkedList<MTPInfo>();

		//iterate over bundles
		synchronized(this.cache) {
			for (int i = 0; i < this.cache.values.length; i++) {
				if (this.cache.values[i] != null) {
					final BundleData bd = (BundleData) this.cache.values[i];
					
					final MTPInfo mtp = bd.get(pid);
					
					if (mtp != null) {
						mtps.add(mtp);
					}
				}
			}
		}
		return mtps;
	}

	/**
	 * null when the bundle has no cache entry; with null types BundleData returns its own array
	 * rather than a copy.
	 */
	MTPInfo[] getMetaInfos(long bundleId, String[] types) {
		final BundleData bd = (BundleData) this.cache.get(bundleId);
		
		return bd == null ? null : bd.enumerate(types);
	}

	/**
	 * The cache entry is removed even when the DB then turns out to be unavailable and IOException
	 * is thrown.
	 */
	void deleteMetaInfo(MTPInfo mtp) throws IOException {
		final BundleData bd = (BundleData) this.cache.get(mtp.bundleId);

		if (bd != null) {
			bd.remove(mtp.pid);
		}

		final String[] path = new String[] {BUNDLES, String.valueOf(mtp.bundleId), mtp.pid};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			this.db.delete(path);
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Deleted: {0}", toString(path)), null);
		}
	}

	/**
	 * A node only counts when it exists and has type 20, the code storeMetaData writes with.
	 */
	boolean isMetaDataPresent(int id) throws IOException {
		final String[] path = new String[] {DATA, String.valueOf(id)};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			return this.db.isPresent(path) && this.db.getType(path) == 20;
		}
	}

	/**
	 * Returns null when the node is missing or has another type; a read failure is reported as a
	 * fault while notEmptyStorage holds and then rethrown.
	 */
	MetatypeProviderImpl getMetaData(int id, String pid) throws IOException {
		final String[] path = new String[] {DATA, String.valueOf(id)};

		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			try {

				if (!this.db.isPresent(path) || this.db.getType(path) != 20) {
					return null;
				}

				final MetatypeProviderImpl provider = new MetatypeProviderImpl();

				this.db.getValue(path, provider);

				return provider;
			} catch (IOException ioe) {
				if (this.notEmptyStorage) {
					Activator.log.fault(0, "[Metatype] Not properly stored MetatypeProviderImpl:".concat(toString0(id, pid)), null);
				}
				throw ioe;
			}
		}
	}

	void storeMetaData(int id, MetatypeProviderImpl mtp) throws IOException {
		final String[] path = new String[] {DATA, String.valueOf(id)};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
	
			// rawData is true only while setValue serializes the provider, so the serialized form
			// is written under that flag.
			mtp.rawData = true;
			
			try {
				this.db.setValue(path, mtp, (byte) 20);
			} finally {
				//be sure to set the internal (temporary) flag to false to keep the caller's useful data
				mtp.rawData = false;
			}
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Stored: {0}", toString(path)), null);
		}
	}

	/**
	 * A missing node is not an error; the call then does nothing.
	 */
	void deleteMetaData(int id) throws IOException {
		final String[] path = new String[] {DATA, String.valueOf(id)};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			if (this.db.isPresent(path)) {
				this.db.delete(path);
			}
		}
	}

	/**
	 * Increments and persists before returning, so ids stay unique across restarts while the ID
	 * node survives. Example: no ID node yet, so -1 becomes 0, is written and returned; with 7
	 * stored the first call returns 8.
	 */
	int getProviderId() throws IOException {
		final String[] path = new String[] {ID};
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}

			if (this.id == -1) {
				final Object o = this.db.getValue(path);

				this.id = o == null ? -1 : ((Integer) o).intValue();
			}
			this.id++;
			this.db.setValue(path, this.id);
		}
		return this.id;
	}

	/**
	 * Stops at the first null element, so markBundle's path prints as ":MOD:<id>" until "OSGi" is
	 * filled in. Example: {BUNDLES, "5", "p"} gives ":BUNDLES:5:p".
	 */
	private String toString(String[] path) {
		final StringBuffer buffer = new StringBuffer(path.length * 10);
		for (int i = 0; i < path.length && path[i] != null; i++) {
			buffer.append(':').append(path[i]);
		}

		return buffer.toString();
	}
	
	private String toString0(int id, String pid) {
		final StringBuffer buffer = new StringBuffer(30);
		buffer.append("pid: ").append(pid);
		buffer.append(", bundle: ").append(String.valueOf(id));
		
		return buffer.toString();
	}

	/**
	 * Per-bundle set of MTPInfo keyed by pid with linear search. Adding a new pid or removing one
	 * builds a new array, while replacing an existing pid writes into the current array; all
	 * access goes through the instance monitor.
	 */
	static class BundleData {
		/**
		 * Shared zero-length array used for empty bundles and for enumerate results with no match.
		 */
		private static MTPInfo[] EMPTY = new MTPInfo[0];

		MTPInfo[] infos;
		/**
		 * Set by markBundle; load leaves it false for entries it rebuilds.
		 */
		boolean processed;

		BundleData() {
			this(EMPTY);
		}

		BundleData(MTPInfo[] infos) {
			this.infos = infos;
		}

		synchronized MTPInfo get(String pid) {
			final int index = find(pid);

			return index < 0 ? null : this.infos[index];
		}

		/**
		 * Null types returns the live array; otherwise only infos whose type is contained in types
		 * are copied. Example: types {"a"} and info types a, b, a: the list is created at i = 0
		 * with capacity 3 and two infos are returned.
		 */
		synchronized MTPInfo[] enumerate(String[] types) {
			if (types == null) {
				return this.infos;
			}
			List<MTPInfo> list = null;

			for (int i = 0; i < this.infos.length; i++) {
				if (MetaDataManagerImpl.contains(types, this.infos[i].type)) {
					if (list == null) {
						list = new ArrayList<MTPInfo>(this.infos.length - i);
					}
					list.add(this.infos[i]);
				}
			}

			return list != null ? list.toArray(new MTPInfo[list.size()]) : EMPTY;
		}

		/**
		 * Example: infos [p0, p1] and a new p2 give a three-element copy; an info for p1 replaces
		 * index 1 in place.
		 */
		synchronized void add(MTPInfo info) {
			final int index = find(info.pid);

			if (index < 0) {

				MTPInfo[] newInfos = new MTPInfo[this.infos.length + 1];

				System.arraycopy(this.infos, 0, newInfos, 0, this.infos.length);

				newInfos[this.infos.length] = info;

				this.infos = newInfos;
			} else {
				this.infos[index] = info;
			}
		}

		/**
		 * Example: [p0, p1, p2] without p1: the first copy takes p0, the second copies p2 to index
		 * 1 of the new two-element array.
		 */
		synchronized void remove(String pid) {
			final int index = find(pid);

			if (index >= 0) {
				if (this.infos.length == 1) {
					this.infos = EMPTY;
				} else {
					final MTPInfo[] newInfos = new MTPInfo[this.infos.length - 1];

					System.arraycopy(this.infos, 0, newInfos, 0, index);
					System.arraycopy(this.infos, index + 1, newInfos, index, newInfos.length - index);

					this.infos = newInfos;
				}
			}
		}

		/**
		 * pid must not be null because equals is called on it; -1 signals no match.
		 */
		private int find(String pid) {
			for (int i = 0; i < this.infos.length; i++) {
				if (pid.equals(this.infos[i].pid)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Stores the bundle's last modified time in the MOD node of the DB.
	 * @param bundle is the bundle for which the marker is set
	 * @param osgiProcessed is used to create OSGi marker node
	 * @throws IOException 
	 */
	void markBundle(Bundle bundle, boolean osgiProcessed) throws IOException {
		// The third element stays null for the first write and becomes "OSGi" for the marker child
		// below.
		final String[] path = new String[] {MODIFIED, String.valueOf(bundle.getBundleId()), null};
		final long mod = bundle.getLastModified();
		synchronized(this.dbLock) {
			if (this.db == null) {
				throw new IOException("DB service not available.");
			}
			this.db.setValue(path, mod);
			if (osgiProcessed) {
				path[2] = "OSGi";
				// The child is written with a null value and type code 0; haveToProcess only
				// checks that some child exists.
				this.db.setValue(path, null, (byte) 0);
			}
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[Storage] Stored {0} => {1}", toString(path), Long.toString(mod)), null);
		}
	}

	/**
	 * Checks the marker stored for the bundle.
	 * @param bundle is the bundle for which the marker is checked
	 * @param checkOsgi whether the OSGi marker node is checked as well
	 * @return 0 if the bundle has to be processed, 1 if only the OSGi marker is missing, 2 if it is up to date
	 */
	int haveToProcess(Bundle bundle, boolean checkOsgi) {
		final String[] path = new String[] {MODIFIED, String.valueOf(bundle.getBundleId())};
		DBNode modNode;

		try {
			// No dbLock and no null check here: a null db throws NullPointerException, which the
			// catch turns into 0. Example: stored 100 and lastModified 120 give 0; both 120 with
			// checkOsgi and no child give 1; with a child, 2.
			modNode = this.db.getNode(path);

			//compare bundle lastModified time with one stored as MODIFIED node value or check existence in DB
			return (!modNode.isValid() || modNode.getLongValue() < bundle.getLastModified()) ? 0 :
				(checkOsgi) && modNode.firstChild() == null ? 1 : 2;

		} catch (Exception exc) {
			//if error return 0 to cause this bundle to be processed
			return 0;
		}
	}

	/**
	 * Reads what writeExternDict wrote: the size first, then for version -2 and below the
	 * dictionary's own readObject, for later versions that many UTF key/value pairs. Size 0 or -1
	 * yields null.
	 */
	static ExternalizableDictionary readExternDict(InputStream in, int version) throws IOException {
		final int size = PDataStream.readInt(in);

		ExternalizableDictionary props = null;

		if (size > 0) {
			props = new ExternalizableDictionary(size, 1.0F);
			if (version <= -2) {
				try {
					props.readObject(in);
				} catch (Exception exc) {
					throw (exc instanceof IOException) ? (IOException)exc : new IOException(exc.getMessage());
				}				
			} else {
				for (int i = 0; i < size; i++) {
					props.put(PDataStream.readUTF(in), PDataStream.readUTF(in));
				}
			}
		}
		return props;
	}

	/**
	 * -1 means null, matching writeStringArray; any element may be null.
	 */
	static String[] readStringArray(InputStream in) throws IOException {
		final int length = PDataStream.readInt(in);

		if (length == -1) {
			return null;
		}

		final String[] toReturn = new String[length];

		for (int i = 0; i < length; i++) {
			toReturn[i] = PDataStream.readString(in);//can be null
		}
		return toReturn;
	}

	/**
	 * -1 or 0 both yield null; each OCDImpl reads its own fields from the stream, with -1L as its
	 * first constructor argument.
	 */
	static OCDImpl[] readOCDArray(InputStream in, int version) throws IOException {
		OCDImpl[] array = null;

		final int length = PDataStream.readInt(in);

		if (length > 0) {
			array = new OCDImpl[length];

			for (int i = 0; i < length; i++) {
				array[i] = new OCDImpl(-1L, in, version);
			}
		}
		return array;
	}

	/**
	 * Same count convention as readOCDArray: -1 or 0 yields null.
	 */
	static ADImpl[] readADArray(InputStream in, int version) throws IOException {
		ADImpl[] array = null;

		final int length = PDataStream.readInt(in);

		if (length > 0) {
			array = new ADImpl[length];

			for (int i = 0; i < length; i++) {
				array[i] = new ADImpl(in, version);
			}
		}
		return array;
	}

	/**
	 * Pairs are read as UTF strings; a count of -1 or 0 yields null, matching writeDictionary.
	 */
	static Dictionary<String, String> readDictionary(InputStream in) throws IOException {
		final int length = PDataStream.readInt(in);

		Dictionary<String, String> props = null;

		if (length > 0) {
			props = new Hashtable<String, String>(length, 1.0F);

			for (int i = 0; i < length; i++) {
				props.put(PDataStream.readUTF(in), PDataStream.readUTF(in));
			}
		}
		return props;
	}

	/**
	 * A count of -1 or 0 yields null, matching writeInts for null.
	 */
	static int[] readInts(InputStream in) throws IOException {
		int[] array = null;

		final int length = PDataStream.readInt(in);

		if (length > 0) {
			array = new int[length];

			for (int i = 0; i < length; i++) {
				array[i] = PDataStream.readInt(in);
			}
		}
		return array;
	}

	/**
	 * Mirror of writeDesignateObject. Per attribute the int selects the content: -1 a single
	 * string, a positive count a list of that many strings, 0 no content. attributes is created
	 * only for a positive size, and the loop does not run otherwise.
	 */
	static DesignateObject readDesignateObject(InputStream is) throws IOException {
		DesignateObject res = new DesignateObject();
		
		boolean present = PDataStream.readBoolean(is);
		if (present) {
			res.bundle = PDataStream.readString(is);
		}
		present = PDataStream.readBoolean(is);
		if (present) {
			res.factoryPid = PDataStream.readString(is);
		}
		res.factory = PDataStream.readBoolean(is);
		res.merge = PDataStream.readBoolean(is);
		res.optional = PDataStream.readBoolean(is);

		int size = PDataStream.readInt(is);
		if (size > 0) {
			res.attributes = new ArrayList<Attribute>(size);
		}
		for (int i = 0; i < size; i++) {
			Attribute attr = new Attribute();
			present = PDataStream.readBoolean(is);
			if (present) {
				attr.adref = PDataStream.readString(is);
			}
			int type = PDataStream.readInt(is);
			if (type == -1) {
				attr.content = PDataStream.readString(is);
			} else if (type > 0) {
				List<String> content = new ArrayList<String>(type);
				for (int j = 0; j < type; j++) {
					content.add(PDataStream.readString(is));
				}
				attr.content = content;
			}
			res.attributes.add(attr);
		}
		return res;
	}
	
	/*********************WRITING********************************************/

	static void writeOCD(OutputStream out, ObjectClassDefinition ocd, int version) throws IOException {
		// Field order: name, id, for version -2 and below a marker byte 2 with localized pid and
		// localization or 0, description, required and optional ADs, designates for -3 and below,
		// then icons, input and output ADs, nested OCDs and modifiers for -2 and below.
		boolean isStandart = false;
		ObjectClassDefinitionImpl impl = null;
		if (ocd instanceof ObjectClassDefinitionImpl) {
			impl = (ObjectClassDefinitionImpl)ocd;
			isStandart = true;
		}
		PDataStream.writeString(ocd.getName(), out);
		PDataStream.writeString(ocd.getID(), out);

		AttributeDefinition[] allDefs = null;
		// Only versions -5 and -6 collect all definitions, which makes each written AD carry its
		// index among them.
		if (version == -5 || version == -6) {
			allDefs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		}

		if (version <= -2) {
			if (isStandart) {
				out.write(2);
				PDataStream.writeString(impl.getLocalized(impl.rawOcd.pid), out);
				PDataStream.writeString(impl.rawOcd.localization, out);
			} else {
				out.write(0);
			}
		}

		PDataStream.writeString(ocd.getDescription(), out);
		writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), version, allDefs);
		writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), version, allDefs);

		if (version <= -3) {
			if (isStandart) {
				PDataStream.writeBoolean(impl.rawOcd.designates != null, out);
				if (impl.rawOcd.designates != null) {
					PDataStream.writeInt(impl.rawOcd.designates.size(), out);
					Enumeration<String> en = impl.rawOcd.designates.keys();
					while (en.hasMoreElements()) {
						String key = en.nextElement();
						PDataStream.writeString(key, out);
						writeDesignateObject(out, impl.rawOcd.designates.get(key));
					}
				}
			} else {
				PDataStream.writeBoolean(false, out);
			}
		} 
		if (version <= -2) {
			writeHashIntObjNS(out, isStandart ? impl.rawOcd.icons : null);

			AttributeDefinition[] input = null;
			AttributeDefinition[] output = null;
			ObjectClassDefinition[] nested = null;
			Dictionary<String, String> modifiers = null;

			if (ocd instanceof ObjectClassDefinitionEx) {
				final ObjectClassDefinitionEx ex = (ObjectClassDefinitionEx)ocd;
				// Filters 3 and 4 are stored as the input and output AD arrays in that order, and
				// readers must follow the same order.
				input = ex.getAttributeDefinitions(3);
				output = ex.getAttributeDefinitions(4);
				nested = ex.getObjectClassDefinitions();
				
				String[] keys = ex.getModifierKeys();
				if (keys != null && keys.length > 0) {
					modifiers = new Hashtable<String, String>(keys.length, 1.0F);
					for (int i = 0; i < keys.length; i++) {
						modifiers.put(keys[i], ex.getModifier(keys[i]));
					}
				}
			}
			writeADArray(out, input, version, allDefs); 
			writeADArray(out, output, version, allDefs);
			writeOCDArray(out, nested, version);
			writeDictionary(modifiers, out);
		}
	}

	/**
	 * Null and empty are both written as -1, which readOCDArray turns into null.
	 */
	static void writeOCDArray(OutputStream out, ObjectClassDefinition[] array, int version) throws IOException {
		if (array == null || array.length == 0) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(array.length, out);
			for (int i = 0; i < array.length; i++) {
				writeOCD(out, array[i], version);
			}
		}
	}

	/**
	 * Matches by identity first, then by equal ID; when nothing matches it returns 0, which is
	 * indistinguishable from a match at index 0.
	 */
	static int findAttributeIndex(AttributeDefinition attribute, AttributeDefinition[] allDefs) {
		for (int i = 0; i < allDefs.length; i++) {
			if (allDefs[i] != null) {
				if (allDefs[i] == attribute) {
					return i;
				} else {
					String defId = allDefs[i].getID();
					if (defId != null && defId.equals(attribute.getID())) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	static void writeAttributeDefinition(OutputStream out, AttributeDefinition attribute, 
			int version, AttributeDefinition[] allDefs) throws IOException {
		PDataStream.writeString(attribute.getName(), out);
		PDataStream.writeString(attribute.getID(), out);
		PDataStream.writeString(attribute.getDescription(), out);
		PDataStream.writeInt(attribute.getCardinality(), out);

		int syntax = attribute.getType();
		// For versions above -3 syntax 100 is stored as 12, so the syntax-100 branch further down
		// only runs at -3 and below.
		if (version > -3 && syntax == 100) {
			syntax = 12;
		}
		PDataStream.writeInt(syntax, out);
		//store the attribute's index among all definitions
		if (allDefs != null) {
			// Written only when writeOCD passed all definitions, that is for versions -5 and -6.
			PDataStream.writeInt(findAttributeIndex(attribute, allDefs), out);
		}
		// The cast requires an AttributeDefinitionImpl whenever syntax 101 is written at version
		// -4 or -6.
		if ((version == -4 || version == -6) && syntax == 101) {
			PDataStream.writeString(((AttributeDefinitionImpl)attribute).getEnumType(), out);
		}
		writeStringArray(attribute.getOptionValues(), out);
		writeStringArray(attribute.getOptionLabels(), out);

		String[] defaults = attribute.getDefaultValue();
		writeStringArray(defaults, out);
		
		if (version <= -2) {
			ExternalizableDictionary xtrn = null;
			Dictionary<String, String> modifiers = null;
			if (attribute instanceof AttributeDefinitionEx) {
				final AttributeDefinitionEx ex = (AttributeDefinitionEx)attribute;
				Dictionary<String, ?> d = ex.getProperties();
				if (d != null) {
					xtrn = new ExternalizableDictionary(d.size(), 1.0F);
					xtrn.copyFrom(d);
				}
				String[] keys = ex.getModifierKeys();
				if (keys != null && keys.length > 0) {
					modifiers = new Hashtable<String, String>(keys.length, 1.0F);
					for (int i = 0; i < keys.length; i++) {
						modifiers.put(keys[i], ex.getModifier(keys[i]));
					}
				}
			}
			writeExternDict(xtrn, out);
			// One type per default pair, taken from the even-indexed entries. Example: defaults
			// {"a", "x", "b", "y"} give two ints, getType("a") and getType("b"); without defaults
			// or the Ex interface a null array, written as -1.
			if (syntax == 100) {
				int[] syntaxes = null;
				if (defaults != null && (attribute instanceof AttributeDefinitionEx)) {
					final AttributeDefinitionEx ex = (AttributeDefinitionEx)attribute;
					syntaxes = new int[defaults.length / 2];
					for (int i = 0; i < syntaxes.length; i++) {
						syntaxes[i] = ex.getType(defaults[i * 2]);
					}
				}
				writeInts(syntaxes, out);
			}
			writeDictionary(modifiers, out);
		} else {
			// Versions above -2 keep properties as a plain string dictionary, each value written
			// via toString.
			Dictionary<String, ?> properties = null;
			if (attribute instanceof AttributeDefinitionEx) {
				final AttributeDefinitionEx ex = (AttributeDefinitionEx)attribute;
				properties = ex.getProperties();
			}
			writeDictionary(properties, out);
		}
	}

	static void writeADArray(OutputStream out, AttributeDefinition[] array, 
			int version, AttributeDefinition[] allDefs) throws IOException {
		if (array == null || array.length == 0) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(array.length, out);
			for (int i = 0; i < array.length; i++) {
				writeAttributeDefinition(out, array[i], version, allDefs);
			}
		}
	}

	/**
	 * Null is -1 while an empty array is 0, unlike writeADArray, which writes -1 for both.
	 */
	static void writeStringArray(String[] array, OutputStream out) throws IOException {
		if (array == null) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(array.length, out);
			for (int i = 0; i < array.length; i++) {
				PDataStream.writeString(array[i], out);
			}
		}
	}

	/**
	 * Empty and null are both -1; the size is written before writeObject, which readExternDict
	 * reads first as well.
	 */
	static void writeExternDict(ExternalizableDictionary props, OutputStream out) throws IOException {
		if (props == null || props.isEmpty()) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(props.size(), out);
			try {
				props.writeObject(out);
			} catch (Exception exc) {	
				throw (exc instanceof IOException) ? (IOException)exc : new IOException(exc.getMessage());
			}
		}
	}

	static void writeDictionary(Dictionary<String, ?> props, OutputStream out) throws IOException {
		if (props == null || props.isEmpty()) {
			PDataStream.writeInt(-1, out);
		} else {
			// The size bounds the enumeration, and every value is stored as its toString form.
			int size = props.size();
			PDataStream.writeInt(size, out);
			if (size > 0) {
				final Enumeration<String> k = props.keys();
				while (size-- > 0) {
					String key = k.nextElement();
					PDataStream.writeUTF(key, out);
					PDataStream.writeUTF(props.get(key).toString(), out);
				}
			}
		}
	}

	static void writeInts(int[] array, OutputStream out) throws IOException {
		if (array == null) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(array.length, out);
			for (int i = 0; i < array.length; i++) {
				PDataStream.writeInt(array[i], out);
			}
		}
	}

	/**
	 * Version -2 and below read int-keyed UTF pairs from writeHashIntObjNS; older data is a string
	 * dictionary read with the pair format, and only keys that parse as int are kept, with size
	 * reused to hold the parsed key.
	 */
	static HashIntObjNS readIcons(InputStream in, int version) throws IOException{
		HashIntObjNS obj = null;
		int size;
		if (version <= -2) {
			size = PDataStream.readInt(in);
			if (size > 0) {
				obj = new HashIntObjNS(size, 1.0F);
				for (int i = 0; i < size; i++) {
					obj.put(PDataStream.readInt(in), PDataStream.readUTF(in));
				}
			} 
		} else {
			final ExternalizableDictionary d = readExternDict(in, -1);
			size = d == null ? 0 : d.size();
			if (size > 0) {
				String key;
				obj = new HashIntObjNS(size, 1.0F);
				for (Enumeration<String> e = d.keys(); e.hasMoreElements();) {
					try {
						key = e.nextElement().toString();
						size = Integer.parseInt(key);
						obj.put(size, d.get(key));
					} catch (Exception e1) {/*can be ignored*/}
				}
			}
		}
		return obj;
	}

	/**
	 * Example: adref "r" and content list ["a", "b"] write true, "r", 2, "a", "b"; a plain string
	 * content writes -1 and the string.
	 */
	static void writeDesignateObject(OutputStream out, DesignateObject dobj) throws IOException {
		PDataStream.writeBoolean(dobj.bundle != null, out);
		if (dobj.bundle != null) {
			PDataStream.writeString(dobj.bundle, out);
		}
		PDataStream.writeBoolean(dobj.factoryPid != null, out);
		if (dobj.factoryPid != null) {
			PDataStream.writeString(dobj.factoryPid, out);
		}
		PDataStream.writeBoolean(dobj.factory, out);
		PDataStream.writeBoolean(dobj.merge, out);
		PDataStream.writeBoolean(dobj.optional, out);
		
		PDataStream.writeInt(dobj.attributes != null ? dobj.attributes.size() : 0, out);
		if (dobj.attributes == null) {
			return;
		}

		for (int i = 0; i < dobj.attributes.size(); i++) {
			Attribute attr = dobj.attributes.get(i);
			PDataStream.writeBoolean(attr.adref != null, out);
			if (attr.adref != null) {
				PDataStream.writeString(attr.adref, out);
			}
			if (attr.content instanceof String) {
				PDataStream.writeInt(-1, out);
				PDataStream.writeString((String)attr.content, out);
			} else if (attr.content instanceof List){
				List<String> content = (List<String>)attr.content;
				PDataStream.writeInt(content.size(), out);
				for (int j = 0; j < content.size(); j++) {
					PDataStream.writeString(content.get(j), out);
				}
			} else {
				// Content that is neither a String nor a List is written as 0, which
				// readDesignateObject reads back as no content.
				PDataStream.writeInt(0, out);
			}
		}
	}

	/**
	 * The count comes from size() and is followed by one int key and UTF value for each non-null
	 * slot of the raw arrays.
	 */
	static void writeHashIntObjNS(OutputStream out, HashIntObjNS obj) throws IOException {
		if (obj == null) {
			PDataStream.writeInt(-1, out);
		} else {
			PDataStream.writeInt(obj.size(), out);
			for (int i = 0; i < obj.values.length; i++) {
				if (obj.values[i] != null) {
					PDataStream.writeInt(obj.keys[i], out);
					PDataStream.writeUTF(obj.values[i].toString(), out);
				}
			}
		}
	}

	/**
	 * Takes effect once: the listener unregisters itself on the first call. Reprocessing runs on a
	 * new thread, one processUpdated call per bundle with the current type list;
	 * Activator.mdManager is read for each bundle, and a null manager skips that bundle.
	 */
	public void bundleArchivesUpdated(final List<Bundle> modifiedBundleArchives) {
		if (this.frameworkBootupListenerReg != null) {
			this.frameworkBootupListenerReg.unregister();
			this.frameworkBootupListenerReg = null;
		}
		
		if (modifiedBundleArchives != null && modifiedBundleArchives.size() > 0) {
			new Thread(new Runnable() {
				public void run() {
					Iterator<Bundle> iterator = modifiedBundleArchives.iterator();
					while(iterator.hasNext()) {
						Bundle modifiedBundle = iterator.next();
						MetaDataManagerImpl metaDataManager = Activator.mdManager;
						if (metaDataManager != null) {
							metaDataManager.processUpdated(modifiedBundle, getTypes(), false, false);
						}
					}
				}
			}).start();
		}
	}
}
