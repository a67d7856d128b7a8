/*
 * Tracks metatype definitions for the bundles of an OSGi framework and answers lookups for them by
 * pid. Bundle events feed processBundle and processUpdated, which read manifest headers of the
 * registered types and XML files under OSGI-INF/metatype, turn each entry into an MTPInfo kept in
 * MetatypeStorage, and tell MetaDataListener objects. Lookups such as getProvider and
 * getAggregated try an optional pid cache, then the storage, then XML streams read from bundles or
 * an external directory, and last the MetaTypeProvider services found by three pid trackers.
 * MetaDataPlugin services register the header types, and a type whose plugins all leave can be
 * dropped from storage after a timer delay. start must run before lookups, and close waits for
 * running event handlers before it releases the storage.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.MetaDataListener;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaDataPlugin;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.manparser.AttributePair;
import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.meta.TypedValue;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of {@link MetaDataManager} Service interface
 * 
 * @see MetaDataManager
 * @see MetaTypeService
 */
public final class MetaDataManagerImpl implements 
				MetaDataManager, 
				SynchronousBundleListener,
				ServiceListener,
				TimerListener,
				MetaTypeService,
				FrameworkListener 
{	
	/**
	 * One-element type arrays whose element 0 is the type key for ManagedService providers
	 * (Config) and ManagedServiceFactory providers (FactoryConfig). The key is used both in
	 * storage and in the registered-provider table of MTPCustomizer.
	 */
	protected static final String[] CONFIG = new String[]{"Config"};
	protected static final String[] F_CONFIG = new String[]{"FactoryConfig"};

	/**
	 * Service property names that carry the pid list of a MetaTypeProvider registered directly.
	 * They also serve as type keys in MTPCustomizer and as filters for two of the pid trackers.
	 */
	protected static final String MTPID = "metatype.pid";
	protected static final String F_MTPID = "metatype.factory.pid";
	
	// Extended set of types
	/**
	 * The managed service has a meta type prov
	 */
	protected static final String[] C_OSGI = {
		"Config_OSGi", "Config", MTPID
	};
	/**
	 * the managed serv factory has a meta type prov
	 */
	protected static final String[] F_OSGI = {
		"FactoryConfig_OSGi", "FactoryConfig", F_MTPID
	};
	
	/**
	 * Folder checked by hasAnyMetaData when fwAccess is present; processOSGiXMLs and the fallback
	 * check use the same path without the trailing slash.
	 */
	private static final String METATYPE_DOCUMENTS_FOLDER = "OSGI-INF/metatype/";
	
	/**
	 * Version that getVersion returns for a null or empty version string, parsed from "0.0.0".
	 */
	private static final Version DEFAULT_VERSION = TypedValue.getVersion("0.0.0");
	
	/**
	 * Holds the MTPInfo records, parsed providers, known types and per-bundle marks. close sets it
	 * to null, and timer checks for null before it removes a type.
	 */
	private MetatypeStorage storage;
	
	/**
	 * Reference and service of the optional resource manager. notifyListeners switches its context
	 * around each listener call when it is present, and close releases the reference.
	 */
	private ServiceReference<?> 	resmanRef;
	private ResourceManager resman;
	
	/**
	 * Pid-to-provider cache, created in start only when mbs.metadata.cache is true; every use
	 * checks it for null first. removeFromCache drops its entries per bundle.
	 */
	protected Hashtable<String, MetatypeProviderImpl>	cache;
	
	private BundleContext	context;
	
	/**
	 * Registered MetaDataListener wrappers. Add, remove and findListeners guard the list with
	 * listenersLock, while close clears it under the instance lock.
	 */
	private List<MDL> 	listeners = new ArrayList<MDL>(5);
	private Object		listenersLock = new Object();
	
	/**
	 * Number of registered MetaDataPlugin services that declared each type. updateType raises it
	 * and removeType lowers it, both while holding a lock on this map.
	 */
	private final Map<String, Integer>		typesCounts = new HashMap<String, Integer>(3);
	/**
	 * Pending type removals, mapping a timer event id to its type. removeType fills it using
	 * nextId, and timer and unscheduleRemoveTypeTimer empty it.
	 */
	private final Map<Integer, String> 		typesIds = new HashMap<Integer, String>(3);
	
	private int nextId = 1;
	/**
	 * Delay in milliseconds before an unused type is removed, read from mbs.mtp.removeTypeTimeout.
	 * A value of zero or less turns off both plugin counting and removal.
	 */
	private long timeInterval = 15000;

    /**
     * External folder that findHighestVersion scans for newer XML files, or null when
     * mbs.mtp.externalDir names nothing usable. externalDirFiles caches its listing and is reset
     * to null after each processing batch, so the next batch lists the folder again.
     */
    private static File externalDir = null;
    private static String externalDirName = null;
    private static String[] externalDirFiles;
    
	/**
	 * True when a ConditionalPermissionAdmin service was present at construction; lookups then run
	 * through pa as privileged actions.
	 */
	boolean security = false;
	PA pa;
	/**
	 * start sets this and close clears it. Once it is false the pid trackers skip per-pid removal,
	 * because close clears those maps itself.
	 */
	boolean opened = false;
	
	/**
	 * Three trackers over services that carry service.pid, metatype.pid and metatype.factory.pid.
	 * Each keeps the matching pid-to-references map below, and getRegisteredMTP searches the maps
	 * in that order.
	 */
	private ServiceTracker<?, ServiceReference<?>> pidTracker;
	private ServiceTracker<?, ServiceReference<?>> mpidTracker;
	private ServiceTracker<?, ServiceReference<?>> mfpidTracker;
	private ServiceTracker<Timer, Timer> timerTracker;
	
	private Filter pidFilter;
	private Filter mpidFilter;
	private Filter mfpidFilter;
	
	private Map<String, List<ServiceReference<?>>> pidsMap = new HashMap<String, List<ServiceReference<?>>>();
	private Map<String, List<ServiceReference<?>>> mpidsMap = new HashMap<String, List<ServiceReference<?>>>();
	private Map<String, List<ServiceReference<?>>> mfpidsMap = new HashMap<String, List<ServiceReference<?>>>();
	
	/**
	 * Tracker for every MetaTypeProvider service. Its customizer records pid and name pairs per
	 * bundle and type, which checkMTPCache reads.
	 */
	private ServiceTracker<MetaTypeProvider, MetaTypeProvider> mtpTracker = null;
	private MTPCustomizer<MetaTypeProvider, MetaTypeProvider> mtpCustomizer = null;
	/**
	 * The system bundle; the customizer ignores service changes while it is stopping.
	 */
	private Bundle systemBundle = null;
	
	BenchmarkUtil benchmark = null;
	
	/**
	 * Bit set holding STOPPED and WAITING. Event handlers raise busy unless STOPPED is set, and
	 * close waits on this object until busy falls to zero.
	 */
	private int state;
	private int busy;
	private static final int STOPPED = 1;
	private static final int WAITING = 2;
	/**
	 * NOT_WAITING is the bitwise complement of WAITING (-3 is ~2), so state & NOT_WAITING clears
	 * only the WAITING bit.
	 */
	private static final int NOT_WAITING = -3;
	
	/**
	 * Reads configuration and builds the storage without opening any tracker or bundle listener;
	 * start does that. The framework listener is added only when scanMetaDataDir is set, which
	 * includes the case of a storage that held no data.
	 */
	MetaDataManagerImpl(BundleContext context, BenchmarkUtil benchmark) throws IOException {
		this.context = context;
		this.benchmark = benchmark;	
		this.systemBundle = context.getBundle(0);
		try{
			this.pidFilter = context.createFilter("(service.pid=*)");
			this.mpidFilter = context.createFilter("(" + MTPID + "=*)");
			this.mfpidFilter = context.createFilter("(" + F_MTPID + "=*)");
		} catch(InvalidSyntaxException exc){
			exc.printStackTrace();
		}
		
		storage = new MetatypeStorage(context);
		// A storage with no saved data turns on the external directory scan, so parseHeader
		// compares every pid against the external files.
		if (!storage.notEmptyStorage) {//new storage
			Activator.scanMetaDataDir = true;
		}
		
		// A malformed timeout is ignored and the 15000 ms default is kept.
		String str = PropertyUtils.getProperty(context, "mbs.mtp.removeTypeTimeout", null);
		
		if (str != null) {
			try {
				timeInterval = Long.parseLong(str);
			} catch (NumberFormatException nfe) {/* ignore */}
		}
		
		// The default is ../../../configs, relative to the working directory. A missing path or a
		// plain file leaves externalDir null, and findHighestVersion then finds nothing.
		String dir = PropertyUtils.getProperty(context, "mbs.mtp.externalDir", "../../../configs");
		if (dir != null) {
			externalDirName = dir;
			externalDir = new File(dir);
			if (!externalDir.exists()) {
				Activator.log.info(NLS.fmt("[MetaDataManager] External dir defined by mbs.mtp.externalDir: {0} does not exist.", dir));
				externalDir = null;
			} else {
				if (!externalDir.isDirectory()) {
					Activator.log.info(NLS.fmt("[MetaDataManager] External dir defined by mbs.mtp.externalDir: {0} is not a directory.", dir));
					externalDir = null;
				}
			}
		}
	
		// Security mode is fixed here; a permission admin registered later does not change it.
		security = context.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
		if (security) {
			pa = new PA(context);
		}
		resmanRef = context.getServiceReference("com.zalnoren.mbs.framework.resman.ResourceManager");
		resman = resmanRef != null ? (ResourceManager)context.getService(resmanRef) : null;
		
		if (Activator.scanMetaDataDir) {
			context.addFrameworkListener(this);
		}
	}
	
	/**
	 * @throws IOException
	 */
	public synchronized void start() throws IOException {
		// opened is set first because the pid trackers check it in removedService, so their maps
		// stay current from the moment they open.
		opened = true;
		Bundle[] bundles;
		boolean withStorage;
		boolean processConfigs;
		boolean storeConfigs;
		
		// The trackers open before the storage loads and the bundles are processed, so registered
		// providers are already in the pid maps and in mtpCustomizer when processUpdated runs.
		benchmark.begin("mtdMgr.start.mtpTracker");
		timerTracker = new ServiceTracker<Timer, Timer>(this.context,
				Timer.class,
				null);
		timerTracker.open();
		
		mtpCustomizer = new MTPCustomizer<MetaTypeProvider, MetaTypeProvider>();
		mtpTracker = new ServiceTracker<MetaTypeProvider, MetaTypeProvider>(this.context,
				MetaTypeProvider.class,
				mtpCustomizer);
		mtpTracker.open();
		benchmark.end("mtdMgr.start.mtpTracker");
			
		benchmark.begin("mtdMgr.start.openpidTracker");
		pidTracker = openPidTracker(this.pidFilter, "service.pid", pidsMap);
		benchmark.end("mtdMgr.start.openpidTracker");
		
		benchmark.begin("mtdMgr.start.openmpidTracker");
		mpidTracker = openPidTracker(this.mpidFilter, MTPID, mpidsMap);
		benchmark.end("mtdMgr.start.openmpidTracker");
		
		benchmark.begin("mtdMgr.start.openmfpidTracker");
		mfpidTracker = openPidTracker(this.mfpidFilter, F_MTPID, mfpidsMap);
		benchmark.end("mtdMgr.start.openmfpidTracker");
		
		benchmark.begin("mtdMgr.start.storage.load");
		// withStorage is true when saved data was loaded. processUpdated passes it on to
		// processBundle, which then only processes bundles the storage already knows.
		withStorage = storage.load();
		benchmark.end("mtdMgr.start.storage.load");
		
		benchmark.begin("mtdMgr.start.addListeners");
		if (PropertyUtils.getBoolean(context, "mbs.metadata.cache")) {
			cache = new Hashtable<String, MetatypeProviderImpl>(20, 0.9f);
		}
		// Config types are stored only when they are also processed; otherwise storeConfigs stays
		// false.
		processConfigs = PropertyUtils.getBoolean(context, "mbs.metadata.configs.process");
		storeConfigs = false;

		if (processConfigs) {
			storeConfigs = PropertyUtils.getBoolean(context, "mbs.metadata.configs.store");
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] process configs: {0}", String.valueOf(processConfigs)), null);
			Activator.log.debug(NLS.fmt("[MetaDataManager] store configs: {0}", String.valueOf(storeConfigs)), null);
        }

		// The bundle listener is added before the bundle snapshot is taken, so a bundle installed
		// in between is seen by at least one of the two paths.
		context.addBundleListener(this);
		bundles = context.getBundles();
		
		try {
			// Only MetaDataPlugin registrations reach serviceChanged.
			String filter = "(objectClass=" + MetaDataPlugin.class.getName() + ')';
			context.addServiceListener(this, filter);
		} catch (InvalidSyntaxException ise) {/* can never occur*/}
		benchmark.end("mtdMgr.start.addListeners");

		benchmark.begin("mtdMgr.start.processPlugins");
		// Plugins are processed before any bundle, so getTypes already holds every header type
		// when the bundles are scanned. A null reference means all current plugins plus the config
		// types.
		processPlugins(null, processConfigs, storeConfigs);
		benchmark.end("mtdMgr.start.processPlugins");
		
		benchmark.begin("mtdMgr.start.processUpdated");
		if (bundles != null) {
			String[] types = getTypes();
			for (int i = 0; i < bundles.length; i++) {
				// With checkModified true, processUpdated skips bundles that the storage reports
				// as unchanged.
				processUpdated(bundles[i], types, true, withStorage);
			}
		}
		
		storage.scanForUninstalledBundles();
		benchmark.end("mtdMgr.start.processUpdated");
	}
	
	/**
	 * Opens a tracker over services matching pidFilter and maintains pidsMap, which maps each pid
	 * in the pidProp property to the references that carry it. The property may be a String, a
	 * String array or a Collection; nulls and non-String elements are skipped, and a service whose
	 * property is none of these is not tracked. The tracked object is the reference itself, which
	 * the modify and remove callbacks get back as service.
	 */
	ServiceTracker<?, ServiceReference<?>> openPidTracker(Filter pidFilter, 
			final String pidProp, 
			final Map<String, List<ServiceReference<?>>> pidsMap) 
	{
		ServiceTracker<?, ServiceReference<?>> pidTracker = new ServiceTracker<Object, ServiceReference<?>>(this.context, 
		pidFilter, 
			new ServiceTrackerCustomizer<Object, ServiceReference<?>>() {
				// Appends the reference to the pid's list, creating the list on first use. A
				// reference that carries several pids appears in several lists.
				private ServiceReference<?> addingServiceByPid(String pid, ServiceReference<Object> reference) {
					synchronized(pidsMap) {
						List<ServiceReference<?>> pidServices = pidsMap.get(pid);
						if (pidServices == null){
							pidServices = new ArrayList<ServiceReference<?>>();
							pidsMap.put(pid, pidServices);
						}
						pidServices.add(reference);
					}
					return reference;
				}
				
				@SuppressWarnings("unchecked")
				public ServiceReference<?> addingService(
						ServiceReference<Object> reference) 
				{
					Object pids = reference.getProperty(pidProp);
					if (pids instanceof String) {
						String pid = (String)pids;
						return addingServiceByPid(pid, reference);
					}
					else if(pids instanceof String[]){
						String[] pidsArray = (String[])pids;
						for(String pid : pidsArray){
							if(pid != null){
								addingServiceByPid(pid, reference);
							}
						}
						return reference;
					}
					else if(pids instanceof Collection){
						Collection pidsCol = (Collection)pids;
						for(Iterator it = pidsCol.iterator(); it.hasNext();){
							Object pidObj = it.next();
							if(pidObj instanceof String){
								String pid = (String)pidObj;
								addingServiceByPid(pid, reference);
							}
						}
						return reference;
					}
					else{
						return null;
					}
				}

				// Handles a changed pid on a modified service. If the new pid's list lacks the
				// service, it is added there and removed from the first other pid list that holds
				// it, and that list leaves the map once it is empty. Example: a service moving
				// from pid a to b leaves {b=[ref]}.
				private void modifiedServiceByPid(String pid, ServiceReference<Object> reference, ServiceReference<?> service) {
					synchronized(pidsMap) {
						List<ServiceReference<?>> pidServices = pidsMap.get(pid);
						if (pidServices == null){
							pidServices = new ArrayList<ServiceReference<?>>();
							pidsMap.put(pid, pidServices);
						}
						if(!pidServices.contains(service)){
							pidServices.add(reference);
							for(Iterator<String> it = pidsMap.keySet().iterator(); it.hasNext();){
								String pidKey = it.next();
								if(pidKey.equals(pid)){
									continue;
								}
								pidServices = pidsMap.get(pidKey);
								if(pidServices.remove(service)){
									if(pidServices.isEmpty()){
										// An emptied list of the previous pid is removed from
										// the map.
										it.remove();
									}
									break;
								}
							}
						}
					}
				}

				public void modifiedService(
						ServiceReference<Object> reference,
						ServiceReference<?> service) 
				{
					Object pids = reference.getProperty(pidProp);
					if (pids instanceof String) {
						String pid = (String)pids;
						modifiedServiceByPid(pid, reference, service);
					}
					else if(pids instanceof String[]){
						String[] pidsArray = (String[])pids;
						for(String pid : pidsArray){
							if(pid != null){
								modifiedServiceByPid(pid, reference, service);
							}
						}
					}
					else if(pids instanceof Collection){
						Collection pidsCol = (Collection)pids;
						for(Iterator it = pidsCol.iterator(); it.hasNext();){
							Object pidObj = it.next();
							if(pidObj instanceof String){
								String pid = (String)pidObj;
								modifiedServiceByPid(pid, reference, service);
							}
						}
					}
				}

				// Removes the reference from the pid's list and drops the list once it is empty,
				// so pidsMap never holds empty lists.
				private void removedServiceByPid(String pid, ServiceReference<?> service) {
					synchronized(pidsMap) {
						List<ServiceReference<?>> pidServices = pidsMap.get(pid);
						if (pidServices != null){
							pidServices.remove(service);
							if(pidServices.isEmpty()){
								pidsMap.remove(pid);
							}
						}
					}
				}

				public void removedService(
						ServiceReference<Object> reference,
						ServiceReference<?> service) {
					// After close has cleared opened, the maps are cleared as a whole, so per-pid
					// removal is skipped.
					if(opened){
						Object pids = reference.getProperty(pidProp);
						if (pids instanceof String) {
							String pid = (String)pids;
							removedServiceByPid(pid, service);
						}
						else if(pids instanceof String[]){
							String[] pidsArray = (String[])pids;
							for(String pid : pidsArray){
								if(pid != null){
									removedServiceByPid(pid, service);
								}
							}
						}
						else if(pids instanceof Collection){
							Collection pidsCol = (Collection)pids;
							for(Iterator it = pidsCol.iterator(); it.hasNext();){
								Object pidObj = it.next();
								if(pidObj instanceof String){
									String pid = (String)pidObj;
									removedServiceByPid(pid, service);
								}
							}
						}
					}
				}
			});
		pidTracker.open();
		return pidTracker;
	}
	
	/**
	 * Stops the manager.
	 * It closes its storage so basically it stops its work.
	 */
	public void close() {
		// Stops further bundle and plugin events. Handlers already running are awaited below
		// through busy.
		context.removeServiceListener(this);
        context.removeBundleListener(this);
		opened = false;
        // A null type matches every entry, so all pending type removals are cancelled.
        unscheduleRemoveTypeTimer(null);
		
		if(timerTracker != null){
			timerTracker.close();
		}
		
		if (mtpTracker != null){
			mtpTracker.close();
			mtpTracker = null;
			mtpCustomizer = null;
		}
		if (pidTracker != null){
			pidTracker.close();
			pidTracker = null;
			pidsMap.clear();
		}
		if (mpidTracker != null){
			mpidTracker.close();
			mpidTracker = null;
			mpidsMap.clear();
		}
		if (mfpidTracker != null){
			mfpidTracker.close();
			mfpidTracker = null;
			mfpidsMap.clear();
		}
		
		// Waits until every handler that raised busy has finished; each handler calls notifyAll
		// when busy reaches zero and WAITING is set. STOPPED then makes later handlers return at
		// once.
		synchronized (this) {
			while (busy > 0) {
				try {
					state |= WAITING;
					wait();
					state = state & NOT_WAITING;
				} catch (InterruptedException ie) {
					/* ignore*/
				}
			}
			state |= STOPPED;
			
			if (cache != null) {
				cache.clear();
			}
			listeners.clear();
		}
		
		if (resmanRef != null) {
			context.ungetService(resmanRef);
		}
		
		// The storage is closed only after the wait, so no running handler still uses it.
		if (storage != null) {
			storage.close();
		}

		storage = null;
	}

	/**
	 * Gets the id of the bundle that provides given pid.
	 * <pre>
	 * @param pid - the given pid
	 * @return long - the id of the bundle, which contains given pid
	 * </pre>
	 */
	public long getProvidingBundle(String pid) {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getProvidingBundle for : {0}", pid), null);
        }
        // When lazy initialization is on, the first lookup completes it through
        // Activator.finishInit; each public lookup repeats this check.
        if (Activator.lazyInit) {            	
			Activator.finishInit();
		}
		if (pid != null) {		
			// Scanning first parses the not-yet-checked XML files for the pid, and marks those
			// without definitions as configOnly, before getMetaInfo picks one.
			scanMTPInfos(pid);
			MTPInfo info = storage.getMetaInfo(pid);

			if (info != null) {
				return info.bundleId;
			}

			// The method returns -1 below when neither storage nor a tracked service provides the
			// pid.
			MetatypeProviderImpl mtp = getRegisteredMTP(pid, -1);
			
			if (mtp != null) {
				return mtp.bundleId;
			}
		}

		return -1;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getAggregatedMetaTypeProvider(java.lang.String)
	 */
	public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) throws IOException {
		// Starts the walk up the super chain at level 0 with an empty list of visited pids.
		return pid == null ? null : getAggregated(pid, new ArrayList<String>(3), 0);
	}

	@SuppressWarnings("unused")
	private int extractXmlType(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_DOCUMENT, null, null);
		parser.nextTag();
		String tname = parser.getName();
		return tname.endsWith("MetaData") ? 0 : 1; 
	}

	/**
	 * Resolves the provider for pid. If its definition names a parent through a super attribute,
	 * it is merged recursively with the parent's aggregated definition. The provider comes from
	 * the cache, else from storage (a stored object or freshly parsed XML), else from tracked
	 * services. processedPids detects cycles: with A super B and B super A, the call for B finds A
	 * already visited and throws. Returns null when no provider is found.
	 */
	private MetatypeProviderImpl getAggregated(String pid, List<String> processedPids, int level) throws IOException {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] get aggregation on pid={0}; level={1}", pid, Integer.toString(level)), null);
        }
        if (Activator.lazyInit) {            	
			Activator.finishInit();
		}
		MetatypeProviderImpl mtp = null;
		if (cache != null) {
			mtp = cache.get(pid);
		}
		if (mtp == null) {
			scanMTPInfos(pid);
			MTPInfo info = storage.getMetaInfo(pid);
			if (info == null) {
				mtp = getRegisteredMTP(pid, -1);
			} else {
				Bundle bundle = info.bundle;
				// An info whose bundle is gone causes all of that bundle's records to be deleted,
				// and the lookup fails.
				if (bundle == null) {
					try {
						storage.deleteBundle(info.bundleId);
					} catch (IOException ioe) {
						if (Activator.log.getLogLevel() >= 4) {
							Activator.log.debug(NLS.fmt("[MetaDataManager] Error deleting mtps for bundle : {0}", String.valueOf(info.bundleId)), ioe);
                        }
					}
					
					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[MetaDataManager] No such bundle: {0}", String.valueOf(info.bundleId)), null);
                    }
					
					return null;
				} else {
					try {
						// The stored parsed object is preferred; on a read error or a miss, the
						// XML is parsed again.
						mtp = storage.getMetaData(info.id, pid);
					} catch (IOException ioe) {
						Activator.log.error("[MetaDataManager] Error loading provider for pid" + info.pid, ioe);
					}
					
					if (mtp == null) {
						InputStream is = getInputStream(info);
						if (is != null) {
							// For storable types the parsed provider is kept in storage, so later
							// lookups skip parsing.
							boolean fullObject = storage.isStorable(info.type);
							
							try {
								mtp = new MetatypeProviderImpl(is, info.name, info.getXMLType(), info.bundleId);
								
								// A parsed file with no definitions is rejected with
								// IllegalArgumentException, and a parser error is rethrown as
								// IOException.
								if (!mtp.hasOCDs()) {
									throw new IllegalArgumentException("[MetatypeProviderImpl] Not a valid metatype xml."); 
								}
							} catch (XmlPullParserException xppe) {
								throw new IOException(xppe.getMessage());
							}
									
							// Only the requested pid is cached here, and an existing entry is not
							// replaced.
							if (mtp.hasOCDs() && (cache != null) && cache.get(info.pid) == null) {
								cache.put(info.pid, mtp);
							}
							mtp.bundleId = info.bundleId;
							
							if (fullObject) {
								try {
									storage.storeMetaData(info.id, mtp);
								} catch (IOException ioe) {
									Activator.log.error("[MetaDataManager] Error storing data for pid" + info.pid, ioe);
								}
							}
							
						} else if (Activator.log.getLogLevel() >= 4) {
							Activator.log.debug(NLS.fmt("[MetaDataManager] Not found resource for url: {0}", info.xmlLocation), null);
                        }
					}
				}
			}
		}

		if (mtp == null) {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] Not found metadata for pid: {0}", pid), null);
            }
			return null;
		}
			
		// ocd may be null; search4SuperPid then returns null and the provider is returned without
		// merging.
		ObjectClassDefinition ocd = mtp.getObjectClassDefinition(pid, null);
		String parentPid = search4SuperPid(ocd, pid);
		processedPids.add(pid);
		
		if (parentPid != null) {
			if (processedPids.contains(parentPid)) {
				RuntimeException rte = new RuntimeException("Circular pid dependence.");
				
				Activator.log.error(NLS.fmt(
								"[MetaDataManager] Pid {0} depends on {1}; processed={2}",
								pid,
								parentPid, 
								processedPids), 
						rte);
				throw rte;
			} else if (level > 21) {
				RuntimeException rte = new RuntimeException("Level" + String.valueOf(level));
				Activator.log.error("[MetaDataManager] Too much dependencies" + processedPids.toString(), rte);
				throw rte;
			} else {			
				level++;
				MetatypeProviderImpl parentMTP = getAggregated(parentPid, processedPids, level);
				
				if (parentMTP == null) {
					throw new IllegalArgumentException("Can not be found metadata for parent pid" + parentPid);
				}
				
				ObjectClassDefinition parentOCD = parentMTP.getObjectClassDefinition(parentPid, null);
				
				if (parentOCD == null) {
					throw new IllegalArgumentException("Parent metatype provider does not provide data for pid" + parentPid);
				}
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[MetaDataManager] aggregate <{0}, {1}>", ocd.getID(), parentOCD.getID()), null);
                }
				
				// The merged result is a new provider that holds only the aggregated definition,
				// and it is not cached.
				mtp = aggregate(ocd, parentOCD);
			}
		}
						
		return mtp;
	}

	/**
	 * Builds one definition from a parent and a child. The parent's attribute definitions fill
	 * four buckets, one per filter value 1 to 4. The child's attributes then override by id,
	 * delete when the id starts with '!', or are appended to their own bucket, and the super
	 * attribute is skipped. Nested definitions are merged by pid in the same way. The result takes
	 * the child's name, id and description.
	 */
	private MetatypeProviderImpl aggregate(ObjectClassDefinition ocd,
			ObjectClassDefinition parentOcd) {

		int[] types = new int[] {1, 2, 3, 4};
		List<?>[] v = new List[types.length];
						
		for (int i = 0; i < v.length; i++) {
			// A bucket stays empty when the parent returns null for that filter value.
			v[i] = new ArrayList<AttributeDefinition>(5);
			AttributeDefinition[] ads = parentOcd.getAttributeDefinitions(types[i]);
			if (ads != null) {
				v[i] = new ArrayList<AttributeDefinition>(Arrays.asList(ads));
			}
		}
		for (int i = 0; i < v.length; i++) {
			AttributeDefinition[] attrs = ocd.getAttributeDefinitions(types[i]);
			if (attrs != null) {
				for (int j = 0; j < attrs.length; j++) {
					String id = attrs[j].getID();
					// super only links to the parent and is not copied into the merged result.
					if (!"super".equals(id)) {
						addAD((List[])v, attrs[j], i);
					}
				}
			}
		}
		List<ObjectClassDefinition> n = new ArrayList<ObjectClassDefinition>(3);
		ObjectClassDefinition[] nested = null;
		// The parent's nested definitions come first. The child's nested definitions replace those
		// with the same pid, remove one named after a leading '!', or are appended.
		if (parentOcd instanceof ObjectClassDefinitionEx) {
			fill(n, ((ObjectClassDefinitionEx)parentOcd).getObjectClassDefinitions());
		}
		if (ocd instanceof ObjectClassDefinitionEx) {
			nested = (((ObjectClassDefinitionEx)ocd).getObjectClassDefinitions());
			if (n != null && nested != null) {
				for (int i = 0; i < nested.length; i++) {
					addOCD(n, (ObjectClassDefinitionEx)nested[i]);
				}
			}
		}
		// When the merged list is empty, nested keeps the child's array, which may be null.
		if (n != null && n.size() > 0) {
			nested = new ObjectClassDefinition[n.size()]; 
			nested = n.toArray(nested);
		}

		// The parent's full list gives each attribute its display order in toADs.
		AttributeDefinition[] allDefinitions = parentOcd.getAttributeDefinitions(-1);
		OCDImpl aggregated = new OCDImpl(ocd.getName(), 
										 ocd.getID(), 
										 ocd.getDescription(),
										 toADs(v[0], allDefinitions),
										 toADs(v[1], allDefinitions),
										 toADs(v[2], allDefinitions),
										 toADs(v[3], allDefinitions),
										 null,
										 null,
										 nested,  
										 null,
										 -1);
		
		return new MetatypeProviderImpl(aggregated);
	}

	/**
	 * Copies the non-null elements of array into v; a null array adds nothing.
	 */
	private static void fill(List<ObjectClassDefinition> v, ObjectClassDefinition[] array) {
		if (array != null) {
			for(int i = 0, len = array.length; i < len; i++) {
				if (array[i] != null) {
					v.add(array[i]);
				}
			}
		}
	}
	
	/**
	 * Finds the parent pid as the single default value of the one attribute whose id is super.
	 * Returns null for a null definition or when there is no super attribute. Throws
	 * IllegalArgumentException when super has no value, several values, or occurs twice. Example:
	 * super with default {"base.pid"} yields base.pid.
	 */
	private String search4SuperPid(ObjectClassDefinition ocd, String pid) {
		if (ocd == null) {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] Not found ocd for pid: {0}", pid), null);
            }
			return null;
		} else {
			AttributeDefinition[] all = ocd.getAttributeDefinitions(-1);
			String parentPid = null; 
			if (all != null) {
				for (int i = 0; i < all.length; i++) {
					if ("super".equals(all[i].getID())) {
						if (parentPid == null) {
							String[] defaultValues = all[i].getDefaultValue();
							if (defaultValues != null && defaultValues.length != 0) {
								if (defaultValues.length > 1) {
									throw new IllegalArgumentException("Multiple parents specified by the 'super' attribute for pid" + pid);
								}
								parentPid = defaultValues[0];
							} else {
								throw new IllegalArgumentException("Parent not specified by the 'super' attribute for pid" + pid);
							}
						} else {
							throw new IllegalArgumentException("Multiple 'super' attributes specified by objectclass" + ocd.getID());
						}
					}
				}	
			}
			return parentPid;
		}
	}
	
	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProvider(java.lang.String, boolean)
	 */
	public MetaTypeProviderExtern getMetaTypeProvider(String pid,  
				boolean original) 
		throws IOException {

		// No bundle restriction (-1) and no types.
		return getProvider(pid, null, original, -1, security);
	}
	
	/**
	 * Gets the MetaTypeProvider for the given pid, optionally restricted to a bundle and
	 * running the lookup as a privileged action when security is enabled.
	 * 
	 * @see #getMetaTypeProvider(String, boolean)
	 * @param pid
	 * @param types
	 * @param original
	 * @param bid
	 * @param security
	 * @return the MetatypeProviderImpl for the pid
	 * @throws IOException
	 */
	protected MetatypeProviderImpl getProvider(String pid, String[] types, boolean original, long bid, boolean security) 
		throws IOException 
	{
		if (pid == null) {
			return null;
		}
	
		// In security mode the arguments go onto the shared pa object after pa.lock(), and the
		// lookup runs through AccessController.doPrivileged. The checked exception it wraps is
		// rethrown as IOException.
		if (security) {
			pa.lock();
			pa.s = pid;
			pa.bool = original;
			pa.type = 2;
			pa.bid = bid;
			pa.types = types;

			try {
				return (MetatypeProviderImpl)AccessController.doPrivileged(pa);
			} catch (PrivilegedActionException pae) {
				throw(IOException)pae.getException();
			}
		}
	
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getMetaTypeProvider({0}, {1})", pid, original ? "true" : "false"), null);
        }        
		if (Activator.lazyInit) {            
			Activator.finishInit();
		}
		
		// With a bundle id, the bundle must exist. initBundle also processes it first if the
		// storage has no record of it.
		if (bid != -1 && initBundle(bid, types) == null) {
			return null;
		}
		
		MetatypeProviderImpl mtp = null;
		
		// original true skips the cache and the merge below and goes straight to parsing the XML.
		if (!original && cache != null) {
			mtp = cache.get(pid);
			
			// A cached provider is returned only if it actually defines this pid.
			if (mtp != null) {
				ObjectClassDefinition ocd = mtp.getObjectClassDefinition(pid, null);
				if (ocd != null) {
					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[MetaDataManager] Cached metatype provider with ocd: {0}", ocd.toString()), null);
                    }				
					return mtp;
				}
			} 
		}       		
		
		// A pid with no stored info can only come from registered MetaTypeProvider services.
		if (!storage.hasAnyMetaInfo(pid)) {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] No meta info in storage for pid: {0}", pid), null);
            }	
			
			return getRegisteredMTP(pid, bid);
		} else if (!original) {
			try {
				List<MTPInfo> infos = storage.getMetaInfos(pid);
				MTPInfo mainInfo = null;
				MetatypeProviderImpl ocdHolder = null;
				List<OCDImpl> 
					  accumulatedList = null,
					  currentList;
			
				for (MTPInfo info : infos) {
					// The stored parsed object is used when present; otherwise the XML is parsed.
					MetatypeProviderImpl mProv = storage.getMetaData(info.id, pid);
					
					if (mProv == null) {
						InputStream is = getInputStream(info);
						
						// An info whose XML cannot be opened is skipped.
						if (is == null) {
							continue;
						}
						
						mProv = new MetatypeProviderImpl(is, info.name, info.getXMLType(), info.bundleId);
						mProv.bundleId = info.bundleId;
						
						if (mProv.hasOCDs()) {
							if (ocdHolder != null) {
								if (Activator.log.getLogLevel() >= 1) {
									Activator.log.error(NLS.fmt("Object class definition {0} defined in multiple bundles. Last appearance in {1}.", pid, info.bundle), null);
								}
							} else {
								ocdHolder = mProv;
								mainInfo = info;
							}
						} else {// XML with not valid metatype data, so storing info to skip this XML next time
							info.configOnly = true;
							storage.storeMetaInfo(info);
						}
					} else if (ocdHolder != null) {
						Activator.log.error(NLS.fmt("Object class definition {0} defined in multiple bundles. Last appearance in {1}.", pid, info.bundle), null);
					} else {
						mainInfo = info;
						ocdHolder = mProv;
					}
					
					// A provider with no configs for this pid adds nothing.
					currentList = (mProv.configs != null) ? mProv.configs.get(pid) : null;
					
					if (currentList != null) {
						if (accumulatedList == null) {
							accumulatedList = new LinkedList<OCDImpl>();
						}
						accumulatedList.addAll(currentList);
					}
				}
				
				// With a storable type, the holder is stored back with the joined configs. It is
				// also cached under every pid it provides.
				if (mainInfo != null) {
					if (accumulatedList != null) {
						if (ocdHolder.configs == null) {
							ocdHolder.configs = new Hashtable<String, List<OCDImpl>>(3);
						}
						ocdHolder.configs.put(pid, accumulatedList);
					}
					try {
						if (storage.isStorable(mainInfo.type)) {
							storage.storeMetaData(mainInfo.id, ocdHolder);
						}
					} catch (IOException ioe) {
						Activator.log.error("[MetaDataManager] Error storing data for pid" + mainInfo.pid, ioe);
					}
					
					if (cache != null) {
						Enumeration<String> keys = ocdHolder.getProvidedPids();
						while (keys.hasMoreElements()) {
							cache.put(keys.nextElement(), ocdHolder);
						}
					}
					return ocdHolder;
				} else {
					Activator.log.error(NLS.fmt("No ObjectClassDefinition for pid: {0}", pid), null);
					return null;
				}
			} catch (Exception ioe) {
				Activator.log.error("[MetaDataManager] Error loading provider for pid" + pid, ioe);
			}
		}
		
		// Fallback path for original requests and failed merges: parses the XML of the info that
		// getMetaInfo picks.
		scanMTPInfos(pid);
		MTPInfo info = storage.getMetaInfo(pid);
		InputStream is = getInputStream(info);
		
		if (is != null) {
			try {
				mtp = new MetatypeProviderImpl(is, info.name, info.getXMLType(), info.bundleId);
				
				if (!mtp.hasOCDs()) {
					throw new IllegalArgumentException("[MetatypeProviderImpl] Not a valid metatype xml.");
				}
			} catch (XmlPullParserException xppe) {
				throw new IOException(xppe.getMessage());
			}
			
			// The fresh provider is cached under all the pids it provides. It is stored only if
			// the storage has no object for that id yet.
			mtp.bundleId = info.bundleId;
			
			if (cache != null) {
				Enumeration<String> keys = mtp.getProvidedPids();
				while (keys.hasMoreElements()) {
					cache.put(keys.nextElement(), mtp);
				}
			}
			
			try {
				if (storage.isStorable(info.type) && !storage.isMetaDataPresent(info.id)) {
					storage.storeMetaData(info.id, mtp);
				}
			} catch (IOException ioe) {
				Activator.log.error("[MetaDataManager] Error storing data for pid" + info.pid, ioe);
			}
			return mtp;
		} else {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] Null resource for pid: {0}", info.pid), null);
            }
		}
		
		return null;
	}

	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProviderXML(java.lang.String)
	 */
	public InputStream getMetaTypeProviderXML(String pid) throws IOException {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getMetaTypeProviderXML for : {0}", pid), null);
        }
		
		// A null pid returns null before any security or init work.
		if (pid == null) {
			return null;
		} else {
			return getMetaTypeProviderXML(pid, security);
		}
	}

	/**
	 * Returns a stream on the pid's XML, or null; the caller owns and closes the stream. If the
	 * info's bundle is gone or the stream cannot be opened, all records of that bundle are
	 * deleted.
	 */
	InputStream getMetaTypeProviderXML(String pid, boolean security) throws IOException {
		if (security) {
			pa.lock();
			pa.s = pid;
			pa.type = 3;

			try {
				return (InputStream)AccessController.doPrivileged(pa);
			} catch (PrivilegedActionException pae) {
				throw(IOException)pae.getException();
			}
		}
		if (Activator.lazyInit) {            
			Activator.finishInit();
		}
		scanMTPInfos(pid);
		MTPInfo info = storage.getMetaInfo(pid);
		if (info != null) {
			Bundle bundle = info.bundle;
			if (bundle != null) {
				InputStream is = getInputStream(info);
				if (is != null) {
					return is;
				} 
			} 
			try {
				storage.deleteBundle(info.bundleId);
			}catch(Exception ioe){
				Activator.log.error(NLS.fmt("[MetaDataManager] Error deleting mtps for bundle : {0}", new Long(info.bundleId)), ioe);
			}
			
		} else if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Not found meta info for pid: {0}", pid), null);
        }
		return null;
	}	
	
	/**
	 * Returns the {@link InputStream} of the xml which contains the metatype data of the <code>info</code> 
	 * @param info the {@link MTPInfo} object which describes the xml with metatype data
	 * @return  the {@link InputStream} of the xml which contains the metatype data 
	 */
	private InputStream getInputStream(MTPInfo info) {	
		if (info == null) {
			return null;
		}
		
		Bundle bundle = info.bundle;
		
		// Returns null when the info's bundle is gone.
		if (bundle != null) {
			// External infos are read from a file path if it exists, else xmlLocation is opened as
			// a URL. If that fails, the method falls through to the bundle lookup below.
			if (info.external) {
				try {
					File f = new File(info.xmlLocation);
					return f.exists() ? new FileInputStream(f) : new URL(info.xmlLocation).openStream();
				} catch (IOException ioe) {
					Activator.log.error(NLS.fmt("Error reading from xml file {0}", info.xmlLocation), ioe);
				}
			} 
			
			// Tries the bundle resource first and then the raw entry, through fwAccess when
			// present, else through Bundle.getResource and getEntry. getResource searches through
			// the bundle's class loader, while getEntry reads only the bundle's own content.
			if(Activator.fwAccess != null){
				InputStream is = Activator.fwAccess.getResource(bundle, info.xmlLocation);

				if (is == null) {
					is = Activator.fwAccess.getEntry(bundle, info.xmlLocation, null);
				}

				return is;

			} else {
			    
				try {
					URL resource  = bundle.getResource(info.xmlLocation);

					if (resource == null) {
						resource = bundle.getEntry(info.xmlLocation); 
					}
					
					return resource != null ? resource.openStream() : null;
				} catch (IOException ioe) {
					Activator.log.error(NLS.fmt("Error reading from xml file {0}", info.xmlLocation), ioe);
				} catch(IllegalStateException ise) {
                    // The Bundle calls throw IllegalStateException once the bundle has been
                    // uninstalled.
                    Activator.log.error(NLS.fmt("Error getting resource {0} from bundle {1}", info.xmlLocation, bundle), ise);
                    return null;
                }
			} 
		}
		
		return null;
	}
	
	/**
	 * Checks one info. Infos already marked configOnly, or with a stored object, are skipped.
	 * Otherwise the XML is parsed: a file with no definitions is marked configOnly and the flag is
	 * stored so the file is not parsed again, while a valid provider is cached under all its pids
	 * but not stored. Parse errors are only logged.
	 */
	private void scanMTPInfo(MTPInfo info) {
		MetatypeProviderImpl mProv;

		try {
			if (info.configOnly || (storage.getMetaData(info.id, info.pid) != null)) {
				return;
			}
		} catch (IOException ioe) {/*the null value is handle below*/}

		InputStream is = getInputStream(info);

		if (is == null) {
			return;					
		}

		try {
			mProv = new MetatypeProviderImpl(is, info.name, info.getXMLType(), info.bundleId);
			if(!mProv.hasOCDs()) { // XML with not valid metatype data, so storing info to skip this XML next time
				info.configOnly = true;
				storage.storeMetaInfo(info);
			} else if (cache != null) {
				Enumeration<String> keys = mProv.getProvidedPids();
				while (keys.hasMoreElements()) {
					cache.put(keys.nextElement(), mProv);
				}
			}
		} catch (Exception ioe) {
			Activator.log.error("[MetaDataManager] Error loading provider for pid" + info.pid, ioe);
		}
	}

	private void scanMTPInfos(String pid) {
		List<MTPInfo> infos = storage.getMetaInfos(pid);
		for (MTPInfo info : infos) {
			scanMTPInfo(info);
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProviderResource(java.lang.String)
	 */
	public URL getMetaTypeProviderResource(String pid) {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getMetaTypeProviderResource for : {0}", pid), null);
        }

		if (pid == null) {
			return null;
		}
		if (Activator.lazyInit) {            	
			Activator.finishInit();
		}
		scanMTPInfos(pid);
		MTPInfo info = storage.getMetaInfo(pid);
		
		if (info != null) {
			Bundle bundle = info.bundle;
			if (bundle != null) {
				URL result = null;

				// External infos give a file URL when the path exists, else xmlLocation parsed as
				// a URL. Bundle infos use getResource only, which yields null when the resource is
				// not visible.
				if(info.external) {
					try {
						File f = new File(info.xmlLocation);
						result = f.exists() ? f.toURI().toURL() : new URL(info.xmlLocation);
					} catch (IOException ioe) {
						Activator.log.error(NLS.fmt("Error reading from xml file {0}", info.xmlLocation), ioe);
					}
				} else {
					result = bundle.getResource(info.xmlLocation);
				}

				return result;
			} else {
				try {
					storage.deleteBundle(info.bundleId);
				} catch (IOException ioe) {
					Activator.log.error("[MetaDataManager] Error while deleting metatype info of bundle", ioe);
                }
			}
		} else if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Not found meta info for pid: {0}", pid), null);
        }

		return null;
	}

	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProviderVersion(java.lang.String)
	 */
	public String getMetaTypeProviderVersion(String pid) {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getMetaTypeProviderVersion for : {0}", pid), null);
        }
		
		if (pid == null) {
			return null;
		}
		
		if (Activator.lazyInit) {            	
			Activator.finishInit();
		}
		
		scanMTPInfos(pid);
		
		MTPInfo info = storage.getMetaInfo(pid);

		// A stored info takes precedence, even when its version is null.
		if (info != null) {
			return info.version;
		} else {
			// Otherwise, the first reference under the pid in pidsMap whose service is a
			// MetaTypeProvider supplies its metadata.version property. A non-String value logs an
			// error and yields null. The service is fetched only to test its type and is released
			// at once.
			ServiceReference<?>[] refs = null;
			synchronized(pidsMap){
				List<ServiceReference<?>> pidRefs = pidsMap.get(pid);
				if (pidRefs != null) {
					refs = pidRefs.toArray(new ServiceReference[pidRefs.size()]);
				}
			}
			if (refs != null) {
				Object serviceObj;
				Object prop;
				for (int i = 0; i < refs.length; i++) {
					serviceObj = context.getService(refs[i]);
					if (serviceObj instanceof MetaTypeProvider){
						context.ungetService(refs[i]);
						prop = refs[i].getProperty("metadata.version");
						if (prop != null && !(prop instanceof String)) {
							Activator.log.error("[MetaDataManager] Incorrect metatype provider registration properties:", null);
					        return null;
						} else {
							return (String)prop;
						}
					} else {
						context.ungetService(refs[i]);
					}
				}
			}
		}		
		
		return null;
	}

	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProvidedPids(long)
	 */
	public String[] getMetaTypeProvidedPids(long bundleId){
		// OSGi pids use the C_OSGI type list, with names included, and give null rather than an
		// empty array.
		return getMetaTypeProvidedPids(bundleId, C_OSGI, true, false);
	}

	/**
	 * @param bundleId the bundleId
	 * @return the factory pids of this bundleID
	 */
	public String[] getMetaTypeProvidedFactoryPids(long bundleId) {
		// Factory pids use the F_OSGI type list.
		return getMetaTypeProvidedPids(bundleId, F_OSGI, true, false);
	}			
	
	/**
	 * Returns the bundle, or null if the id is unknown. A bundle the storage has not seen is
	 * processed now, with OSGi XML scanning on when types is null or names one of the two OSGi
	 * types. Example: types {"Config"} reads headers only, while {"Config_OSGi"} also reads
	 * OSGI-INF/metatype.
	 */
	private Bundle initBundle(long bundleId, String[] types) {
		Bundle bundle = context.getBundle(bundleId);		
		
		if (bundle == null) {
			return null;
		}
		
		if (!storage.isBundlePresent(bundleId)) {
			if (types != null) {
				boolean getOsgi = false;
				
				for (int i = 0; i < types.length; i++) {
					if (types[i].equals(C_OSGI[0]) || types[i].equals(F_OSGI[0])) {
						getOsgi = true;
						break;
					}
				}
				this.processBundle(bundle, types, true, getOsgi, false);
				
			} else {
				this.processBundle(bundle, types, true, true, false);
			}
		}
		
        // Drops the cached external folder listing so the next batch lists the folder again.
        externalDirFiles = null;
        
		return bundle;
	}

	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProvidedPids(long, java.lang.String[])
	 */
	public String[] getMetaTypeProvidedPids(long bundleId, String[] types) {
		return getMetaTypeProvidedPids(bundleId, types, true, false);
	}

	/**
	 * Logs the request at debug level, then uses the instance security flag.
	 */
	String[] getMetaTypeProvidedPids(long bundleId, String[] types, boolean names, boolean emptyArrayCheck) {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] getMetaTypeProvidedPids({0}, {1})", Long.toString(bundleId), toString(types)), null);
        }
		return getMetaTypeProvidedPids(bundleId, types, names, security, emptyArrayCheck);
	}
	
	/**
	 * Records, per bundle and type key, the pids and names of registered MetaTypeProvider
	 * services, as alternating pid and name entries in one list. Adding fills the lists; removal
	 * takes entries out and prunes empty lists and bundles. The tracked object is the service
	 * itself, fetched once per handled reference.
	 */
	class MTPCustomizer<T, S> implements ServiceTrackerCustomizer<T, T> {
		/**
		 * Keyed by the bundle id boxed to Long; the inner maps are ConcurrentHashMaps.
		 */
		Map<Number, Map<String, List<String>>> map = new HashMap<Number, Map<String, List<String>>>(6);

		public T addingService(ServiceReference<T> reference){
			// While the system bundle is stopping, new providers are ignored.
			if (MetaDataManagerImpl.this.systemBundle.getState() == Bundle.STOPPING) {
				return null;
			}
			return handleService(reference, true);
		}
		
		@SuppressWarnings("unchecked")
		private synchronized T handleService(ServiceReference<T> reference, boolean add) {
			Bundle bundle = null;
			
			// A reference without a bundle has already been unregistered.
			if (reference == null || ((bundle = reference.getBundle())) == null) {
				return null;
			} else {
				String 	metaDataType;
    	    	T service = null;
			
				// Services not registered under MetaTypeProvider are ignored.
				String[] classes = (String[])reference.getProperty("objectClass");
				if (!MetaDataManagerImpl.contains(classes, MetaTypeProvider.class.getName())) {		    	        				    	        
					return service;
				}  
				
				Map<String, List<String>> mapPerBundle;
				List<String> list;
				Object pids;
				Iterator<String> iter;
				
				try {
					metaDataType = (String)reference.getProperty("metadata.type");
					
					int steps = metaDataType == null ? 3 : 1;
					
					for (int step = 0; step < steps; step++) {			
						// metaDataType stays null when step 0 finds neither interface, and it ends
						// each pid loop as null, so a later step runs only when its own property
						// is set.
						if (step == 0 && metaDataType == null) {
							if (MetaDataManagerImpl.contains(classes, ManagedService.class.getName())) {
								metaDataType = CONFIG[0];
							} else if (MetaDataManagerImpl.contains(classes, ManagedServiceFactory.class.getName())) {
								metaDataType = F_CONFIG[0];
							}
						} else if (step == 1 && reference.getProperty(MTPID) != null) {
							metaDataType = MTPID;
						} else if (step == 2 && reference.getProperty(F_MTPID) != null) {
							metaDataType = F_MTPID;
						}
						
						if (metaDataType != null) {
							// map is keyed by the boxed long, so get, put and remove must all pass
							// a Long.
							mapPerBundle = map.get(bundle.getBundleId());
							
							if (mapPerBundle == null) {
								// Removing from a bundle or type with no record logs an error and
								// returns null.
								if (add) {
									mapPerBundle = new ConcurrentHashMap<String, List<String>>();
									map.put(bundle.getBundleId(), mapPerBundle);
								} else {
									Activator.log.error(NLS.fmt("[Cache]Trying to remove MetaTypeProvider of type {0} declared by {1}, from an empty table.", metaDataType, bundle), null);
									return null;
								}
							}
							
							list = mapPerBundle.get(metaDataType);
							
							if (list == null) {
								if (add) {
									list = new LinkedList<String>();
									mapPerBundle.put(metaDataType, list);
								} else {
									Activator.log.error(NLS.fmt("[Cache]Trying to remove MetaTypeProvider of type {0} declared by {1}, from an empty table.", metaDataType, bundle), null);
									return null;
								}
							}
							
		                    if (step == 0) {
		                    	pids = reference.getProperty("service.pid");
		                    } else if (step == 1) {
		                    	pids = reference.getProperty(MTPID);
		                    } else {
		                    	pids = reference.getProperty(F_MTPID);
		                    }
		                    
		                    // From here on, metaDataType holds the current pid and metaDataTypeOld
		                    // keeps the type key. pids may be a String, a Collection or a String
		                    // array; any other type fails the cast and is logged.
		                    if (pids != null) {
		    	                String metaDataTypeOld = metaDataType;
		                    	
		    					if (pids instanceof String) {		
		    						classes = null;
		    						metaDataType = (String)pids;	
		                            iter = null;    						
		    					} else if (pids instanceof Collection) {
		    						classes = null;
		                            iter = ((Collection<String>)pids).iterator();
		                            metaDataType = iter.next();
		                        } else {
		    						classes = (String[])pids;
		    						metaDataType = classes[0];					
		                            iter = null;
		    					}
		    					
		    	                int j = 0;
		    	                
		    	                	while (metaDataType != null) {
		    	                	if (Activator.log.getLogLevel() >= 4) {
		    	                		Activator.log.debug(NLS.fmt("[MetaDataManager] found registered mtp {0}", metaDataType), null);
		    	                    }
		    	                	
		    	                	String name = null;
		    	                	
		    	                	try {            	
		    	                    	// The service is fetched once and reused for every pid. A
		    	                    	// failure or a missing definition leaves name null, and
		    	                    	// the null name is still recorded.
		    	                    	if (service == null) {
		    	                			service = context.getService(reference);
		    	                		}
		    	                					    	                	
		    	                		ObjectClassDefinition localOcd = ((MetaTypeProvider)service).getObjectClassDefinition(metaDataType, null);

		    	                		if(localOcd == null){
					    	                Activator.log.error("[MetaDataManager] Incorrect metatype provider data:", null);
		    	                		} else {
		    	                			name = localOcd.getName();	
		    	                		}
		    	                	} catch(Exception exc) {
		    	                		Activator.log.error("[MetaDataManager] Incorrect metatype provider data:", exc);
		    		            	}
		    	                							
		                            // List.remove takes the first equal entry, so the earliest
		                            // matching pid and name are the ones removed.
		                            if (add) {
		                            	list.add(metaDataType);
		                            	list.add(name);
		                            } else {
		                            	list.remove(metaDataType);
		                            	list.remove(name);
		                            	
		                            	// When the type's list empties, the type key goes; when
		                            	// the bundle has no keys left, the bundle goes too and the
		                            	// call returns at once.
		                            	if (list.size() == 0) {
											mapPerBundle.remove(metaDataTypeOld);
											
											if (mapPerBundle.size() == 0) {
												map.remove(Long.valueOf(bundle.getBundleId()));
												return null;
											}
											
											metaDataType = null;
											break;
										}
		                            }
		    	                	
		                            // Advances to the next pid from the iterator or the array; the
		                            // loop ends when none remains.
		                            if (iter != null && iter.hasNext()) {
		                            	metaDataType = iter.next();
		                            } else if (classes != null) {
		    	                	    j++;
		    	                	    if (j < classes.length) {
		    	                	    	metaDataType = classes[j];
		    	                	    } else {
		    	                	    	metaDataType = null;
		    	                	    }
		    	                	} else {
		                            	metaDataType = null;
		    	                	}
		    	                }
		                    }
						}
					}
				} catch (ClassCastException cce) {
	                Activator.log.error("[MetaDataManager] Incorrect metatype provider registration properties:", cce);
				}
				
				return service;
			}
		}
		
		/**
		 * A modification is handled as a removal followed by an add, so the recorded pids follow
		 * the new properties.
		 */
		public void modifiedService(ServiceReference<T> reference, T service){
			if (MetaDataManagerImpl.this.systemBundle.getState() == Bundle.STOPPING) {
				return;
			}
			removedService(reference, service);
			addingService(reference);
		}

		public void removedService(ServiceReference<T> reference, T service){
			if (MetaDataManagerImpl.this.systemBundle.getState() == Bundle.STOPPING) {
				return;
			}
			handleService(reference, false);
		}
		
		/**
		 * Joins the lists of the given types for one bundle. With names, the pid and name pairs
		 * are kept; without, every second entry is skipped so only pids remain. Returns null when
		 * the bundle, or every given type, has no record. Example: [a, A, b, B] without names
		 * gives [a, b].
		 */
		synchronized List<String> checkMTPCache(long bundleId, String[] types, boolean names) {
			Map<String, List<String>> mapPerBundle = map.get(bundleId);
			
			if (mapPerBundle == null) {
				return null;
			}
			
			List<String> accumulated = null, list;
			Iterator<String> it;
			
			for (int t = 0; t < types.length; t++) {
				list = mapPerBundle.get(types[t]);
				if (list != null) {
					if (accumulated == null) {
						accumulated = new LinkedList<String>();
					}
					if (names) {
						accumulated.addAll(list);
					} else {
						// the list holds pid/name pairs; only the pids are taken
						for (it = list.iterator(); it.hasNext();) {
							accumulated.add(it.next());
							it.next();
						}
					}
				}
			}
			return accumulated;
		}
		
		/**
		 * Called when a bundle's data is deleted.
		 */
		synchronized void removeBundle(long bundleId) {
			map.remove(bundleId);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#getMetaTypeProvidedPids(long, java.lang.String[], boolean)
	 */
	String[] getMetaTypeProvidedPids(long bundleId, String[] types, boolean includeNames, boolean security, boolean emptyArrayCheck) {
		// In security mode the request runs through pa. If the privileged call throws, the error
		// is logged and the lookup continues without privileges below.
		if (security) {
			pa.lock();
			pa.bid = bundleId;
			pa.bool = includeNames;    
			pa.emptyArrayCheck = emptyArrayCheck;
			pa.types = types;
			pa.type = 1;

			try {
				return (String[])AccessController.doPrivileged(pa);
			} catch (PrivilegedActionException pae) {
				Activator.log.error("Error in getMetaTypeProvidedPids", pae.getException());
			}
		}

		if (Activator.lazyInit) {            
			Activator.finishInit();
		}
		
		// initBundle ensures the bundle's headers and XML files have been processed.
		Bundle bundle = initBundle(bundleId, types);
		
		if (bundle == null) {
			return null;
		}
		
		// Builds pid and name pairs from storage. For OSGi types the name is the definition name
		// from the provider; otherwise it is the info's stored name. Without includeNames only
		// pids are added. Example with names: two infos give [p1, n1, p2, n2].
		MTPInfo[] infos = storage.getMetaInfos(bundleId, types);
		List<String> pidsAndNames = null;
		
		if (infos != null) {
			ObjectClassDefinition ocd;
			for (int i = 0; i < infos.length; i++) {
				if (pidsAndNames == null) {
					// Sized for one pid and one name per remaining info.
					pidsAndNames = new ArrayList<String>((infos.length - i) * 2);
				}
				
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[MetaDataManager] found: {0}; {1}", infos[i].pid, infos[i].name), null);
                }
				
				pidsAndNames.add(infos[i].pid);
				boolean addOriginalName = true;
				
				if (includeNames) {
					if (C_OSGI[0].equals(infos[i].type) || F_OSGI[0].equals(infos[i].type)) {
						MetaTypeProvider provider = null;
						try {
							provider = getMetaTypeProvider(infos[i].pid, false);
						}catch(IOException ioe){
							Activator.log.error("Error in getMetaTypeProvidedPids", ioe);
						}
						if (provider != null) {
							ocd = provider.getObjectClassDefinition(infos[i].pid, null);
							if (ocd != null) {
								pidsAndNames.add(ocd.getName());	
								addOriginalName = false;
							}
						}			
					}
					if (addOriginalName) {
						pidsAndNames.add(infos[i].name);
					}
				}
			}
		}

		// Pairs from registered MetaTypeProvider services for the same types are appended; with
		// null types, none are.
		List<String> cached = types != null ? checkMTPCache(bundleId, types, includeNames) : null;
		
		if (pidsAndNames != null) {
			if (cached != null) {
				pidsAndNames.addAll(cached);
			}
		} else {
			pidsAndNames = cached;
		}

		if (pidsAndNames != null && pidsAndNames.size() > 0) {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] Pid-name pairs for bundle {0}={1}", Long.toString(bundleId), pidsAndNames), null);
            }
			return pidsAndNames.toArray(new String[pidsAndNames.size()]);
		}
		
		// An empty result is null, unless emptyArrayCheck is set and Activator.emptyArray is true,
		// in which case the shared EMPTY array is returned.
		return emptyArrayCheck && Activator.emptyArray ? EMPTY : null;
	}

	private static final String[] EMPTY = new String[0];	
	
	/**
	 * Reads the customizer once into a local, so a close that clears it in between yields null
	 * instead of a failure.
	 */
	List<String> checkMTPCache(long bundleId, String[] types, boolean names) {
		MTPCustomizer<MetaTypeProvider, MetaTypeProvider> local = mtpCustomizer;
		return local != null ? local.checkMTPCache(bundleId, types, names) : null;
	}	
	
	/**
	 * Formats an array as [a, b] for debug output, or <null> for a null array.
	 */
	private String toString(String[] array) {
		if (array == null) {
			return "<null>";
		}
		
		StringBuffer buffer = new StringBuffer(50);
		buffer.append('[');
		
		if (array.length > 0) {
			int i = 0;
			while (true) {			
				buffer.append(array[i]);
				i++;
				if (i == array.length) {
					break;
				}
				buffer.append(", ");
			}		
		}
		
		buffer.append(']');
		
		return buffer.toString();		
	}
	
	/**
	 * Empties the cache and the whole storage without notifying any listener.
	 */
	private void delete() throws IOException {
		if (cache != null) {
			cache.clear();
		}
		
		storage.clear();
	}
		
	/**
	 * Removes the meta data of the given bundle and notifies the listeners.
	 * @param bundleId the id of the bundle, which should be deleted from the meta data storage. 
	 */
	private void deleteBundle(long bundleId) throws IOException{
		MTPCustomizer<MetaTypeProvider, MetaTypeProvider> local = mtpCustomizer;
		if(local != null){
			local.removeBundle(bundleId);
		}
		
		// The infos are read before the storage delete, so that afterwards each removed pid can be
		// announced with code 2 to the listeners of its type.
		MTPInfo[] infos = storage.getMetaInfos(bundleId, null);
		
		if (cache != null) {
			removeFromCache(bundleId);
		}
		
		storage.deleteBundle(bundleId);
		
		if (infos != null && infos.length != 0) {
			MDL[] mdls = null;
			
			for (int i = 0; i < infos.length; i++) {
				mdls = findListeners(infos[i].type);
				
				if (mdls != null && mdls.length > 0) {
					notifyListeners(mdls, infos[i], 2);
				}
			}
		}
	}
	
	/**
	 * Updates the stored meta data of the bundle against its current headers.
	 * @param bundle that {@link Bundle}, which data should be updated.
	 */
	void processUpdated(Bundle bundle, String[] types, boolean checkModified, boolean withStorage) {
		benchmark.begin("mtdMgr.processUpdated.removeCache");
		
		long bundleId = bundle.getBundleId();
		
		try {
			
			// With checkModified, a storage answer of 2 from haveToProcess ends the update before
			// anything changes.
			if (checkModified && storage.haveToProcess(bundle, false) == 2) {
				return;
			}
			
			if (cache != null) {
				removeFromCache(bundleId);
			}
		} finally {
			benchmark.end("mtdMgr.processUpdated.removeCache");	
		}
		
		try {
			MTPInfo[] stored = storage.getMetaInfos(bundleId, null);
			
			// A bundle with no stored infos is processed from scratch.
			if (stored == null || stored.length == 0) {
				this.processBundle(bundle, types, false, false, withStorage);
				
				externalDirFiles = null;
				
				return;
			}			
			
			if (types == null) {
				types = getTypes();
			}
			
			// The method works on a copy because matched entries are set to null below.
			stored = stored.clone();
			
			if (stored !=null && (stored.length > 0)) {
				for (int i = 0; i < stored.length; i++) {
					// Any stored info with XML type 0 causes the whole bundle to be deleted and
					// processed again instead of compared.
					if (stored[i].getXMLType() == 0) {
						if (Activator.log.getLogLevel() >= 4) {
							Activator.log.debug(NLS.fmt("[MetaDataManager] Updating ... Different OSGi-XML meta infos for bundle: {0}", Long.toString(stored[i].bundleId)), null);
                        }
						
						storage.deleteBundle(bundleId);
						this.processBundle(bundle, types, false, false, withStorage);
						
						externalDirFiles = null;
						
						return;
					}
				}
			}			
			
			storage.markBundle(bundleId, false);
			
			int processed = 0;
            Dictionary<String, String> headers = null;
            String header;
            
            // With fwAccess the headers are loaded lazily, only once bundleHasHeader finds one of
            // the types. Without it they are read up front, and a bundle without headers is
            // skipped.
            if (Activator.fwAccess != null || (headers = bundle.getHeaders()) != null) {
    			MTPInfo info;
    			
    			List<MTPInfo> tmp = null;
    			
    			benchmark.begin("mtdMgr.processUpdated.processTypes");
    			
    			for (int i = 0; i < types.length; i++) {
    				if (headers == null) {
    					if (!bundleHasHeader(bundle, types[i])) {
    						continue;
    					}
    					headers = bundle.getHeaders();
    				}		
    				
    				header = headers.get(types[i]);
    				
    				if (header != null) {
    					if (Activator.log.getLogLevel() >= 4) {
    						Activator.log.debug(NLS.fmt("[MetaDataManager] Bundle {0} updated, new {1} header: {2}", String.valueOf(bundleId), types[i], header), null);
                        }
    					if (tmp == null) {
    						tmp = new ArrayList<MTPInfo>(3);
    					}
    					
    					benchmark.begin("mtdMgr.processUpdated.parseHeader");
    					// parseHeader appends to tmp and returns false for an invalid header or
    					// when it found no complete entry.
    					boolean parseHeader = parseHeader(header, tmp, types[i], bundleId, bundle);
    					benchmark.end("mtdMgr.processUpdated.parseHeader");
    					
    					benchmark.begin("mtdMgr.processUpdated.inParseHeader");
    					if (parseHeader) {
    						MDL[] listeners = findListeners(types[i]);
    						
    						
    						int j;
    						// Each new entry is matched by pid against the stored copies. An
    						// unmatched entry is stored and announced with code 0. A match with
    						// the same version, type, name and XML location is left alone.
    						// Otherwise the old record and parsed object are deleted and the new
    						// one stored: a type change sends code 2 to the old type's listeners
    						// and 0 to the new, while a change within the same type sends 4.
    						for (int index = tmp.size(); index-- > 0;) {
    							info = tmp.get(index);
    							for (j = 0; j < stored.length; j++) {			
    								if (stored[j] != null && stored[j].pid.equals(info.pid)) {
    									break; //already there ...
    								}
    							}
    							
    							if (j == stored.length) {
    								if (Activator.log.getLogLevel() >= 4) {
    									Activator.log.debug(NLS.fmt("[MetaDataManager] New meta info for bundle {0}: {1}", String.valueOf(bundleId), info.pid), null);
    		                        }
    								processMetaInfo(info);
    								notifyListeners(listeners, info, 0);
    							} else {			
    								// versionsCompare treats 1.2 and 1.2.0 as the same version.
    								boolean versionMatch = versionsCompare(info.version, stored[j].version);
    								boolean typeMatch = (types[i].equals(stored[j].type));
    								boolean nameAndXmlMatch = (info.xmlLocation.equals(stored[j].xmlLocation)) && 
    											(info.name == null ? stored[j].name == null : info.name.equals(stored[j].name));			
    								if (versionMatch && typeMatch && nameAndXmlMatch) {
    									if (Activator.log.getLogLevel() >= 4) {
    										Activator.log.debug(NLS.fmt("[MetaDataManager] The same meta info for pid: {0}", info.pid), null);
    				                    }
    								} else {
    									if (Activator.log.getLogLevel() >= 4) {
    										Activator.log.debug(NLS.fmt("[MetaDataManager] Different meta info version, type or xmlLocation for pid: {0}", info.pid), null);
    										
    				                    }
    									storage.deleteMetaData(stored[j].id);
    									storage.deleteMetaInfo(stored[j]);
    									
    									if (!typeMatch) {
    										notifyListeners(findListeners(stored[j].type), stored[j], 2);
    									}
    									
    									processMetaInfo(info);									
    									notifyListeners(listeners, info, typeMatch ? 4 : 0);										
    								}
    								// Matched entries are nulled and counted, so the final loop
    								// finds only the stale ones.
    								stored[j] = null;
    								processed++;
    							}
    						}
    						
    						tmp.clear();
    					}
    					benchmark.end("mtdMgr.processUpdated.inParseHeader");
    				}
    			}
    			externalDirFiles = null;
            } else if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] Missing manifest headers for bundle {0}", String.valueOf(bundleId)), null);
            }
			
			benchmark.end("mtdMgr.processUpdated.processTypes");
			
			// Removes the stored infos that the headers no longer declare and announces each with
			// code 2. The loop stops once processed reaches the copy's length, that is, after
			// every remaining non-null entry has been handled.
			for (int i = 0; processed < stored.length; i++) {
				if (stored[i] != null) {
					benchmark.begin("mtdMgr.processUpdated.deleteMetaIfPresent");
					if (storage.isMetaInfoPresent(bundleId, stored[i].pid)) {
						storage.deleteMetaInfo(stored[i]);
					}
					benchmark.end("mtdMgr.processUpdated.deleteMetaIfPresent");
					
					benchmark.begin("mtdMgr.processUpdated.notifyListeners.REMOVED");
					notifyListeners(findListeners(stored[i].type), stored[i], 2);
					benchmark.end("mtdMgr.processUpdated.notifyListeners.REMOVED");
					
					processed++;
				}				
			}

			
		}catch(IOException io_exc){
			Activator.log.error("[MetaDataManager] Error while getting stored bundle pids.", io_exc);
		}
	}
	
	/**
	 * Reads the manifest headers of the given types, stores an MTPInfo for each complete entry
	 * and, with notify, tells the type's listeners with code 0. A null types means all stored
	 * types; an error on one entry is logged and the rest continue. Unlike processUpdated it does
	 * not compare with stored infos, and processMetaInfo keeps any existing record for the same
	 * bundle and pid.
	 */
	protected void processTypesOnBundle(Bundle bundle, String[] types, boolean notify) {
		if (types == null) {
			types = getTypes();
		}
		
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Process {0} for {1}", String.valueOf(bundle.getBundleId()), toString(types)), null);
        }
		
		if (types.length == 0) {
			return;
		}			
        Dictionary<String, String> headers = null;
        String header;
        
        // There is nothing to read when neither fwAccess nor the bundle's headers are available.
        if(!(Activator.fwAccess != null || ((headers = bundle.getHeaders()) != null))) {
            return;
        }
		
		List<MTPInfo> tmp = null; 
		
		for (int i = 0; i < types.length; i++) {		
			if (headers == null) {
				if (!bundleHasHeader(bundle, types[i])) {
					continue;
				}
				headers = bundle.getHeaders();
			}		
			
			header = headers.get(types[i]);

			if (header != null) {
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[MetaDataManager] Header for {0}={1}", types[i], header), null);
                }
				if (tmp == null) {
					tmp = new ArrayList<MTPInfo>(3);
				}
				
				if (parseHeader(header, tmp, types[i], bundle.getBundleId(), bundle)) {
					MDL[] listeners = notify ? findListeners(types[i]) : null;		
					
					MTPInfo info;
					for (int index = 0, size = tmp.size(); index < size; index++) {
						info = tmp.get(index);
						try {
							processMetaInfo(info);
							if (notify) {
								notifyListeners(listeners, info, 0);
							}
						} catch (Throwable t) {
				    		Activator.log.error("[MetaDataManager] Error parsing meta data. Problem at pid:" + info.pid, t);	    					
					    }
					}
					
					tmp.clear();
				}
			}
		}
	}

	private String[] getTypes() {
		return storage.getTypes();
	}
	
	/**
	 * Searches the service.pid map first, then metatype.pid, then metatype.factory.pid, and
	 * returns the first hit.
	 */
	private MetatypeProviderImpl getRegisteredMTP(String pid, long bid) {
		MetatypeProviderImpl mtp = null;
		mtp = getRegisteredMTP0(pid, bid, pidsMap);
        if(mtp == null){
        	mtp = getRegisteredMTP0(pid, bid, mpidsMap);
        	if(mtp == null){
        		mtp = getRegisteredMTP0(pid, bid, mfpidsMap);
        	}
        }
		return mtp;
	}
	
	/**
	 * Copies the pid's references under the map lock, then checks them outside it. With a bid
	 * other than -1, only references from that bundle count. The first one whose service is a
	 * MetaTypeProvider is wrapped in a new MetatypeProviderImpl for this pid, which is not cached.
	 */
	private MetatypeProviderImpl getRegisteredMTP0(String pid, long bid, Map<String, List<ServiceReference<?>>> pidsMap) {
		ServiceReference<?>[] refs = null;
		synchronized(pidsMap){
			List<ServiceReference<?>> pidRefs = pidsMap.get(pid);
			if (pidRefs != null) {
				refs = pidRefs.toArray(new ServiceReference[pidRefs.size()]);
			}
		}
		
		if(refs != null && refs.length > 0) {
			MetatypeProviderImpl mtp;
			Object provider;
			
			for (int i = 0; i < refs.length; i++) {
				if (bid != -1 && bid != refs[i].getBundle().getBundleId()) {
					continue;
				}
				provider = context.getService(refs[i]);

				if (provider instanceof MetaTypeProvider) {
					mtp = new MetatypeProviderImpl();
					mtp.init((MetaTypeProvider)provider, pid);
					mtp.bundleId = refs[i].getBundle().getBundleId();
					return mtp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * After this call the {@link MTPInfo} object is associated with a specific id.
	 * @param info the {@link MTPInfo} object
	 * @throws IOException if some error occurred
	 */
	private void processMetaInfo(MTPInfo info) throws IOException {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Process meta info for pid: {0}", info.pid), null);
        }
		
		// An existing record for the same bundle and pid is kept unchanged. A new one gets a fresh
		// provider id unless it already has one (-1 means none); if getting the id fails, the info
		// is not stored.
		if (!storage.isMetaInfoPresent(info.bundleId, info.pid)) {
			if (info.id == -1) {
				try {
					info.id = storage.getProviderId();
				} catch (IOException e) {
					Activator.log.error("[MetaDataManager] Error processing getting id for MTPInfo.", e);
					return;
				}
			}
			
			storage.storeMetaInfo(info);
		}
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Processed meta info for pid: {0}", info.pid), null);
        }
	}
	
	/**
	 * Searches the external folder listing for files whose name contains pid. A name with an
	 * underscore and a .xml suffix carries a version between the last underscore and the last dot,
	 * and the highest such version wins; a name without an underscore that ends in pid.xml is
	 * taken without a version. Example: my.pid_1.2.0.xml and my.pid_1.10.0.xml give the second,
	 * version 1.10.0. Returns the file, the version and the version string, or null.
	 */
	static Object[] findHighestVersion(String pid) {
		File highestF = null;
		String highestS = null;
		Version highestV = null, v;
		if (externalDir != null) {
			String[] list = externalDirFiles;
			// The listing stays cached in externalDirFiles until a caller resets it.
			if (list == null) {
				externalDirFiles = list = externalDir.list();
			}
			if (list != null) {
				for (int t = 0; t < list.length; t++) {
					File one = new File(externalDir, list[t]);
					if (one.isFile() && list[t].indexOf(pid) != -1) {
						String s = list[t];
						int index = s.lastIndexOf("_");
						if (index != -1) {
							int endIndex = s.lastIndexOf(".");
							if (endIndex != -1
									&& s.regionMatches(endIndex, ".xml", 0, 4)) {
								String currentS = s.substring(index + 1, endIndex);
								v = getVersion(currentS, pid);
								if (highestV == null || v.compareTo(highestV) > 0) {
									highestF = one;
									highestS = currentS;
									highestV = v;
								}
							}
						} else if (s.endsWith(pid + ".xml")) {
							highestF = one;
						}
					}
				}
			}
		}
		return highestF != null ? new Object[]{highestF, highestV, highestS} : null;
	}
	
	/**
	 * Parses the manifest header value <code>xConfig</code> of the given <code>type</code> and
	 * fills <code>mtpList</code> with an {@link MTPInfo} object for each complete entry.
	 * @param xConfig the value of the header
	 * @param mtpList the list to which the found entries are added
	 * @param type the key of the header
	 * @param bundleId
	 * @param bundle
	 * @return true if <code>mtpList</code> is not empty
	 */
	private boolean parseHeader(String xConfig, List<MTPInfo> mtpList, String type, long bundleId, Bundle bundle) {
		ManifestHeader header = null;
        try {
        	// An unparsable header is logged at debug level and yields false.
        	header = ManifestParser.parseValue(xConfig, type, false);
    	} catch (InvalidManifestException exc) {
    		if (Activator.log.getLogLevel() >= 4) {
    			Activator.log.debug(NLS.fmt("[MetaDataManager] non complete mtp: {0}", xConfig, null), exc);
    		}
    		return false;
    	}
    	
        // Each clause becomes one MTPInfo built from its xml, pid, name and version attributes,
        // matched ignoring case; empty and non-String values are ignored. Header types starting
        // with External mark the info as external.
        for (ManifestClause clause : header.getClauses()) {
        	MTPInfo mtpInfo = new MTPInfo();
        	mtpInfo.external = type.startsWith("External");
        	for (AttributePair ap : clause.getAttributes()) {
        		if (ap.value instanceof String) {
        			String key = (ap.key);
		        	String value = (ap.value.toString());	                    	
		        	if (value.length() != 0) {
		        		if (key.equalsIgnoreCase("xml")) {
			                mtpInfo.xmlLocation = value;
			            } else if (key.equalsIgnoreCase("pid")) {
			                mtpInfo.pid = value;
			            } else if (key.equalsIgnoreCase("name")) {
			                mtpInfo.name = value;
			            } else if (key.equalsIgnoreCase("version")) {
			                mtpInfo.version = value;
			            } 
		        	}
	        	}
	        }

	        mtpInfo.type = type;
	        mtpInfo.bundleId = bundleId;
	        mtpInfo.bundle = bundle;
	        Version prevVersion = mtpInfo.version != null ? getVersion(mtpInfo.version, mtpInfo.pid) : null;
	        // When external scanning is on, or the clause gives no version, a matching external
	        // file replaces the XML location and sets the external flag. Its version replaces the
	        // clause version only when it is higher, and an external file without a version clears
	        // it. Example: clause version 1.0.0 and file pid_1.1.0.xml give version 1.1.0 and the
	        // external path.
	        if (externalDir != null && mtpInfo.pid != null && (Activator.scanMetaDataDir || prevVersion == null)) {
	        	Object[] highest = findHighestVersion(mtpInfo.pid);
	        	if (highest != null) {
	        		mtpInfo.xmlLocation = externalDirName + File.separatorChar + ((File)highest[0]).getName();
	        		mtpInfo.external = true;
	        		if (highest[1] != null) {
	        			if (prevVersion == null || prevVersion.compareTo((Version)highest[1]) < 0) {
	        				mtpInfo.version = (String)highest[2];
	        			}
	        		} else {
	        			mtpInfo.version = null;
	        		}
	        	}
	        }
	        // Entries missing a pid or an xml location are dropped.
	        if (mtpInfo.pid != null && mtpInfo.xmlLocation != null) {
	        	if (Activator.log.getLogLevel() >= 4) {
	        		Activator.log.debug(NLS.fmt("[MetaDataManager] mtp found: {0}", mtpInfo.toString()), null);
                }
	            mtpList.add(mtpInfo);
	        } else {
	        	if (Activator.log.getLogLevel() >= 4) {
	        		Activator.log.debug(NLS.fmt("[MetaDataManager] non complete mtp: {0}", mtpInfo.toString()), null);
                }
	        }
		}
        
        return !mtpList.isEmpty();
	}

	/**
	 * @param listeners
	 * @param info
	 */
	private void notifyListeners(MDL[] listeners, MTPInfo info, int eventType) {
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Notify Listeners: event={0}; info={1}", Integer.toString(eventType), info), null);
        }

		// With a null array nothing is sent, although the debug log has already run.
		if (listeners == null) {
			return;
		}
		
		// Walks the array from the end; findListeners builds it in reverse, so listeners are
		// called in the order they were added. With a resource manager, each call runs in the
		// listener's object context and switches back to this bundle's context afterwards, even on
		// failure. A throwing listener only logs a warning.
		for (int i = listeners.length; i-- > 0;) {			
			boolean rmSwitch = false;
			if (resman != null) {
				resman.switchToObjectContext(listeners[i].listener);
				rmSwitch = true;
			}
			try {
				listeners[i].listener.metaDataChanged(eventType, info.bundleId, info.type, info.pid, info.version, 0);
			} catch (Throwable t) {
				Activator.log.warning("[MetaDataManager] Error notifying metadata listener:" + listeners[i].listener, t);
			} finally {
				if (rmSwitch) {
					resman.switchToBundleContext(context.getBundle());
				}
			}
		}
	}
	
	/**
	 * Returns all listeners that works with given <code>type</code> (passed to {@link MetaDataManager#addMetaDataListener(MetaDataListener, String[])})
	 * @param type the type of the listeners which should be returned
	 * @return all listeners that works with given <code>type</code> (passed to {@link MetaDataManager#addMetaDataListener(MetaDataListener, String[])})
	 */
	private MDL[] findListeners(String type) {
		List<MDL> filtered = null;
		// Callers may run while the list is changed, so this takes listenersLock, the same lock
		// that add and remove hold.
		synchronized (listenersLock) {
			for (int i = listeners.size(); i-- > 0;) {			
				MDL mtpl = listeners.get(i);
				
				// A listener registered with null types receives every type.
				if ((mtpl.types != null) && !contains(mtpl.types, type)) {
					continue;		
				}
			
				if (filtered == null) {
					filtered = new ArrayList<MDL>(i + 1);
				}
				
				filtered.add(mtpl);
			}
		}
		
		MDL[] mtpls = null;
		
		// Returns null when no listener matches.
		if (filtered != null) {
			mtpls = new MDL[filtered.size()];
			mtpls = filtered.toArray(mtpls);
		}
		
		return mtpls;
	}
	
	/**
	 * Matches by identity; callers hold listenersLock.
	 */
	private MDL findListener(MetaDataListener listener) {
		for (int i = listeners.size(); i-- > 0;) {
			MDL mtpl = listeners.get(i);
			if (mtpl.listener == listener) {
				return mtpl;
			}
		}
		
		return null;
	}
	
	/**
	 * Pairs a listener with the types it asked for; null types means all types.
	 */
	private static class MDL {
		MetaDataListener listener;
		String[] types;
	}

	/**
	 * Checks if the src contains target.
	 * @param src the source String[]
	 * @param target the target
	 * @return true if the src contains target
	 */
	static boolean contains(String[] src, String target) {
		if (src == null) {
			return false;
		}
		for (int i = 0; i < src.length; i++) {
			// A null target matches a null element.
			if (target == null ? src[i] == null : target.equals(src[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps each attribute definition with its order: its index in the parent's full list, found
	 * by identity or by id, else its position in this bucket. Example: a child-only attribute at
	 * bucket index 3 gets order 3, even if a parent attribute also has order 3. Returns null for
	 * an empty bucket.
	 */
	private List<ADImpl> toADs(List<?> list, AttributeDefinition[] allDefinitions) {
		if (list.size() == 0) {
			return null;
		}
		
		List<ADImpl> attrs = new ArrayList<ADImpl>(list.size());
		AttributeDefinition ad = null;
		String defId;
		
		for (int i = 0; i < list.size(); i++) {
			ad = (AttributeDefinition)list.get(i);
			int order = i;
			
			if (allDefinitions != null) {
				for (int j = 0; j < allDefinitions.length; j++) {
					if (allDefinitions[j] == ad) {
						order = j;
						break;
					}
					defId = allDefinitions[j].getID();
					if ((defId != null) && defId.equals(ad.getID())) {
						order = j;
						break;
					}					
				}
			}
			attrs.add(new ADImpl(ad, order));
		}
		
		return attrs;
	}
	
	/**
	 * Position of the definition with this id, or -1.
	 */
	private int adIndex(List<AttributeDefinition> v, String id) {
		for (int i = 0, size = v.size(); i < size; i++) {
			if (id.equals(v.get(i).getID())) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Compares by PID, so every element must be an ObjectClassDefinitionEx.
	 */
	private int ocdIndex(List<ObjectClassDefinition> v, String id) {
		for (int i = 0, size = v.size(); i < size; i++) {
			if (id.equals(((ObjectClassDefinitionEx)v.get(i)).getPID())) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Merges one child attribute into the buckets. An id already present in any bucket is replaced
	 * in place, keeping the parent's bucket and position. An id !x removes x, and an id !x with no
	 * x to remove is appended as it is. Anything else is appended to the child's bucket. Example:
	 * parent buckets [host, port] and [], with child port in bucket 1, give [host, port'] and [];
	 * a child !host then leaves [port'].
	 */
	private void addAD(List<AttributeDefinition>[] v, AttributeDefinition attr, int position) {
		String id = attr.getID();
		int index;
		
		for (int j = 0; j < v.length; j++) {
			index = adIndex(v[j], id);
			
			if (index != -1) {
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[MetaDataManager] AD change: {0}", id), null);
                }
				v[j].set(index, attr);
				return;
			}
		}				

		// an id starting with '!' removes the inherited definition
		if ((id.length() > 0) && (id.charAt(0) == '!')) {
			String sid = id.substring(1);
			for (int j = 0; j < v.length; j++) {
				index = adIndex(v[j], sid);
				
				if (index != -1) {
					if (Activator.log.getLogLevel() >= 4) {
						Activator.log.debug(NLS.fmt("[MetaDataManager] AD remove: {0}", sid), null);
                    }
					v[j].remove(index);
					return;
				}
			}
		}
		
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] AD add: {0}", id), null);
        }
		v[position].add(attr);
	}
	
	/**
	 * Applies the same rules as addAD to nested definitions, keyed by PID in a single list.
	 */
	private void addOCD(List<ObjectClassDefinition> n, ObjectClassDefinitionEx ocd) {
		String id = ocd.getPID();
		int index;
		
		index = ocdIndex(n, id);
		
		if (index != -1) {
			if (Activator.log.getLogLevel() >= 4) {
				Activator.log.debug(NLS.fmt("[MetaDataManager] ObjectClassDefinitionImpl change: {0}", id), null);
            }
			n.set(index, ocd);
			return;
		}

		if ((id.length() > 0) && (id.charAt(0) == '!')) {
			String sid = id.substring(1);
			index = ocdIndex(n, sid);			
			if (index != -1) {
				if (Activator.log.getLogLevel() >= 4) {
					Activator.log.debug(NLS.fmt("[MetaDataManager] ObjectClassDefinitionImpl remove: {0}", sid), null);
                }
				n.remove(index);
				return;
			}
		}
		
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] ObjectClassDefinitionImpl add: {0}", id), null);
        }
		n.add(ocd);
	}
	
	//new version is in v1, old is in v2
	static boolean versionsCompare(String v1, String v2) {
		if (v1 == null) {
			return v2 == null;
		} else if (v2 == null) {
			return false;
		} else if (v1.equals(v2)) {
			return true;
		}
		
		int[] version1 = new int[]{0, 0, 0};
	    int[] version2 = new int[]{0, 0, 0};
	    
	    parseAndFixVersion(v1, version1);
	    parseAndFixVersion(v2, version2);
	    
	    int i = 3;
	    
	    // Walks from micro down to major; i ends below zero only when all three parts are equal.
	    while (i-- > 0 && version1[i] == version2[i]) {}
	    
		return i < 0;
	}
	
	/**
	 * Drops every cache entry whose provider belongs to the bundle. Hashtable key enumerations are
	 * not fail-fast, so removing entries during the walk is allowed, and the lock on the cache
	 * keeps other synchronized Hashtable calls out meanwhile.
	 */
	private void removeFromCache(long bundleId) {
		synchronized (cache) {
			Enumeration<String> k = cache.keys();
			String pid;
			MetatypeProviderImpl mtp;
			while (k.hasMoreElements()) {
				pid = k.nextElement();
				mtp = cache.get(pid);
				if (mtp.bundleId == bundleId) {
					cache.remove(pid);
				}			
			}
		}
	}
	
	/**
	 * Gets an instance of {@link MetaTypeInformation} for a given bundle
	 * @param bdl the bundle of interest
	 * @return MetaTypeInformation
	 */
	public MetaTypeInformation getMetaTypeInformation(Bundle bdl) {
		if (Activator.lazyInit) {            
			Activator.finishInit();
		}
		// The returned object keeps this manager and the bundle id, not the Bundle.
		return new MetaTypeInformationImpl(this, bdl.getBundleId());
	}

	/**
	 * This method is invoked by the {@link Timer} with ids scheduled in {@link #removeType(String)}
	 * @param eventId the id passed to {@link Timer#addNotifyListener(TimerListener, int, int, long, int)}
	 */
	public void timer(int eventId){
		// Runs when a scheduled removal fires. If a plugin has registered the type again, its
		// count is above zero and nothing happens. If the type has no count, it is removed from
		// storage, unless close has already dropped the storage.
		String type = typesIds.remove(Integer.valueOf(eventId));
		
		if(type == null) {
			Activator.log.error("Please report a BUG, with a stackTrace included!", new Exception("RuntimeError"));
		}
		
		synchronized(typesCounts){
			boolean notFound = false;
			
			try {
				Integer count = typesCounts.get(type);
				if(count == null) {
					notFound = true;
				} else if(count.intValue() > 0) {
					return;
				} else {
					Activator.log.error("Please report a BUG, with a stackTrace included!", new Exception("RuntimeError"));
				}
			}catch(NoSuchElementException nse){
				notFound = true;
			}
			
			try {
				if(notFound && storage != null) {
					storage.removeType(type);
				}
			}catch(IOException ioe){
				Activator.log.error(NLS.fmt("Error. Deleting storage records for type {0} failed.", type), ioe);
			}
		}
	}
	
	/**
	 * Loads a resource bundle through pa as a privileged action; any failure gives null.
	 */
	ResourceBundle getBundle(String name, String locale, Bundle loader) {
		pa.lock();
		pa.type = 4;
		pa.s = name;
		pa.s1 = locale;
		pa.b = loader;
		try {
			return (ResourceBundle)AccessController.doPrivileged(pa);
		} catch (Exception impossible) {
			return null;
		}
	}
	
	/**
	 * Removes the {@link MetaDataPlugin} methadata type from map on service unregistered 
	 * @param event the {@link ServiceEvent} fired when a {@link MetaDataPlugin} service changed.
	 */	
	public void serviceChanged(ServiceEvent event) {
		// An unregistered plugin lowers its types' counts only when removal timing is on;
		// otherwise nothing is done.
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			if (timeInterval > 0) {
				// busy is raised under the instance lock unless STOPPED is set, and lowered in
				// finally; the last handler out wakes a waiting close.
				synchronized(this) {
					if ((state & STOPPED) != 0) {
						return;
					}
					busy++;
				}				
				try {
					removePlugins(event.getServiceReference());
				} finally {
					synchronized(this) {
						busy--;
						if(busy == 0 && ((state & WAITING) != 0)) {
							notifyAll();
						}
					}
				}
			}
		} else if (event.getType() == ServiceEvent.REGISTERED) {			
			synchronized(this) {
				if ((state & STOPPED) != 0) {
					return;
				}
				busy++;
			}
			try {
				// A new plugin's types are added and, if they are new to the storage, looked up in
				// every bundle.
				processPlugins(event.getServiceReference(), false, false);
			} finally {
				synchronized(this) {
					busy--;
					if(busy == 0 && ((state & WAITING) != 0)) {
						notifyAll();
					}
				}
			}
		}
	}
	
	/**
	 * Removes the {@link MetaDataPlugin} methadata type from map
	 * @param reference the {@link MetaDataPlugin} which is unregistered
	 */
	private void removePlugins(ServiceReference<?> reference) {
		// The MetaData property holds one type or an array of types; runtime errors are logged.
		try {
			Object value = reference.getProperty("MetaData");
			if (value instanceof String) {
				removeType((String)value);
			} 
			else if (value instanceof String[]) {
				String types[] = (String[])value;
				for (int j = 0; j < types.length; j++) {
					removeType(types[j]);
				}
			} 
			else {
				Activator.log.warning(NLS.fmt("[MetaDataManager] Unexpected MetaData value {0}", value), null);
			}
		}catch(RuntimeException re){
			Activator.log.error("[MetaDataManager] Unexpected error occured.", re);
		}
	}
	
	/**
	 * Removes the metadata type
	 * @param value the type which should be removed
	 */
	private void removeType(String value) {
		if(F_OSGI[0].equals(value) || C_OSGI[0].equals(value)) {
			return;
		}
		
		try {
			synchronized(typesCounts) {
				final int i = typesCounts.get(value).intValue() - 1;
				if(i > 0) {
					typesCounts.put(value, Integer.valueOf(i));
				} else {
					typesCounts.remove(value);
					typesIds.put(Integer.valueOf(this.nextId), value);
					final Timer timer = timerTracker.getService();
					if(timer != null){ 
						timer.addNotifyListener(this, 5, 0, this.timeInterval, this.nextId++);
					}
				}
			}
		}catch(NoSuchElementException e){
			Activator.log.error("Please report a BUG, with a stackTrace included!", e);
		}
	}

	/**
	 * Adds (a) metadata type(s) which should be handled 
	 * @param reference the {@link ServiceReference} to the {@link MetaDataPlugin} object
	 * @param processConfigs indicates should the MetaDatas of <i>config</i>-type bundles should be handled 
	 * @param storeConfigs indicates should the MetaDatas of <i>config</i>-type bundles should be stored
	 */
	private void processPlugins(ServiceReference<?> reference, boolean processConfigs, boolean storeConfigs) {
		Dictionary<String, Boolean> map = null;
		
		// Holds typesCounts for the whole run, so counts and type registration change together.
		synchronized(typesCounts) {
			if (reference == null) {
			    // The start call seeds the four config types, with storeConfigs as their storable
			    // flag, when configs are processed.
			    if (processConfigs) {
		        	map = new Hashtable<String, Boolean>(6, 1.0f);
		        	Boolean store = storeConfigs ? Boolean.TRUE : Boolean.FALSE;
		        	map.put(CONFIG[0], store);
		        	map.put(F_CONFIG[0], store);
		        	map.put(C_OSGI[0], store);
		        	map.put(F_OSGI[0], store);
		        }
		
		        ServiceReference<?>[] refs;
		        try {        	
		            refs = context.getServiceReferences(MetaDataPlugin.class.getName(), null);
		            
		            if (refs != null && refs.length > 0) {
		            	if (map == null) {
		            		map = new Hashtable<String, Boolean>(3, 1.0f); 
		            	}
		            	
		            	for (int i = 0; i < refs.length; i++) {
		            		processPlugin(refs[i], map);
		            	}
		            } 
		        } 
		        catch (InvalidSyntaxException e) {
		        /* cannot occur*/
		        }    		    	        
		    } 
		    else {
		    	map = new Hashtable<String, Boolean>(1, 1.0f);
		    	processPlugin(reference, map);
		    }
		    
		    if (map == null || map.size() == 0) {
		    	return;
		    }
		    
		    List<String> notProcessed = null;	   
		    Enumeration<String> e = map.keys();
		    
		    // Types unknown to the storage are added with their storable flag. A known type
		    // becomes storable when some plugin now asks for it; this method only turns the flag
		    // on.
		    while (e.hasMoreElements()) {	    	
		    	String type = e.nextElement().toString();
		    	
	            try {
		    		if (!storage.hasType(type)) {
		    			if (Activator.log.getLogLevel() >= 4) {
		    				Activator.log.debug(NLS.fmt("[MetaDataManager] New meta info type: {0}", type), null);
		                }
		    			
		    			if (notProcessed == null) {
		    				notProcessed = new ArrayList<String>(3);
		    			}
		    			
		    			notProcessed.add(type);
		    			
		            	storage.addType(type, map.get(type));
		            } 
		            else if (Boolean.TRUE == map.get(type) && !storage.isStorable(type)) {
		            	storage.setStorable(type, Boolean.TRUE);
		            }
		    	}
		    	catch (IOException ioe){
		    		Activator.log.error("[MetaDataManager] Error occured.", ioe);
		    	}
		    }
		    
		    // Only a single new plugin triggers a scan of all bundles for its new types; at start,
		    // start itself processes the bundles.
		    if (reference != null && notProcessed != null) {
		    	Bundle[] bundles = context.getBundles();
		    	
		    	if (bundles != null) {
		    		String[] types = new String[notProcessed.size()];
		    		types = notProcessed.toArray(types);
		    		
		    		for (int i = 0; i < bundles.length; i++) {
		    			processTypesOnBundle(bundles[i], types, false);
		    		}
		    		
		    	    externalDirFiles = null;
		    	}  
		    }
		}    		    	
	}
	
	/**
	 * Unregisters the scheduled type removal timers; all of them if <code>type</code> is null.
	 * @param type type
	 */
	private void unscheduleRemoveTypeTimer(String type) {
		// Removes matching entries from typesIds and tells the Timer to drop their events; the
		// entries go even when no Timer is available.
		for (Iterator<Map.Entry<Integer, String>> i = typesIds.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Integer, String> entry = i.next();
			if (type != null && !type.equals(entry.getValue())) {
				continue;
			}
			final Timer timer = timerTracker.getService();
			
			if(timer != null) {
				timer.removeListener(this, entry.getKey().intValue());
			}

			i.remove();
		}		
	}
	
	/** 
	 * Gets the type of the MetaDataPlugin and updates the 'possibly/already' processed types
	 * @param reference the reference of the MetaDataPlugin
	 * @param map
	 */
	private void processPlugin(ServiceReference<?> reference, Dictionary<String, Boolean> map) {	
		// Reads the plugin's MetaData types and counts each one. The service is held only for this
		// call and released in finally, and counting is skipped when timeInterval is not positive.
		MetaDataPlugin plugin = (MetaDataPlugin)context.getService(reference);
		
		try {
			Object value = reference.getProperty("MetaData");
			
			if (value instanceof String) {
				updateType(plugin, value.toString(), map, timeInterval > 0 ? typesCounts : null);
			} else if (value instanceof String[]) {
				String[] types = (String[])value;
				
				for (int j = 0; j < types.length; j++) {
					updateType(plugin, types[j], map, timeInterval > 0 ? typesCounts : null);
				}
			} else {
				Activator.log.warning(NLS.fmt("[MetaDataManager] Unexpected MetaData value {0} for plugin {1}", value, plugin), null);
			}
		}catch(RuntimeException re){
			Activator.log.error("[MetaDataManager] Unexpected error occured.", re);
		}finally{
			context.ungetService(reference);
		}
	}
	
	/**
	 * Updates the already processed types and the type counts
	 * @param plugin
	 * @param type
	 * @param map
	 * @param typesCounts
	 */
	private void updateType(MetaDataPlugin plugin, String type, Dictionary<String, Boolean> map, 
			Map<String, Integer> typesCounts) {
		// A type's flag becomes TRUE once any plugin returns true from processed(type), and a TRUE
		// flag is not asked again. The first count for a type cancels any pending removal of it.
		// Example: plugins answering false and then true leave TRUE.
		Boolean b = map.get(type);
		
		if (b == null || !b.booleanValue()) {
			b = plugin.processed(type) ? Boolean.TRUE : Boolean.FALSE;
			map.put(type, b);
		}
		
		if(typesCounts != null){
			if (typesCounts.containsKey(type)) {
				typesCounts.put(type, Integer.valueOf(typesCounts.get(type).intValue() + 1));
			} else {
				typesCounts.put(type, ONE); 
				unscheduleRemoveTypeTimer(type);
			}
		}
	}
	
	/**
	 * Uses fwAccess when present, else the bundle's header dictionary.
	 */
	private boolean bundleHasHeader(Bundle bundle, String header) {
		if (Activator.fwAccess != null) {
			return Activator.fwAccess.hasHeader(bundle, header);
		} else {
			Dictionary<String, String> headers = bundle.getHeaders();
			return headers != null && headers.get(header) != null;
		}
	}
	
	/**
	 * True if the bundle declares a header of the given types or, when types is null, any name in
	 * C_OSGI or F_OSGI, including the pid property names. With checkOsgi, bundles other than the
	 * system bundle also count when OSGI-INF/metatype has an entry; an error in that check gives
	 * false.
	 */
	private boolean hasAnyMetaData(Bundle bundle, String[] types, boolean checkOsgi) {
		if (types != null) {
			for (String type : types) {
			    if (bundleHasHeader(bundle, type)) {
					return true;
			    }
			}
		} else {
			for (String type : C_OSGI) {
				if (bundleHasHeader(bundle, type)) {
					return true;
				}
			}
			for (String type : F_OSGI) {
				if (bundleHasHeader(bundle, type)) {
					return true;
				}
			}
		}
		
		if (bundle.getBundleId() != 0 && checkOsgi) {
			if (Activator.fwAccess != null) {
				return Activator.fwAccess.hasEntry(bundle, METATYPE_DOCUMENTS_FOLDER, true);
			} else {
				try {
					Enumeration<String> en = bundle.getEntryPaths("OSGI-INF/metatype");
					
					return en != null && en.hasMoreElements();
				} catch (Exception exc) {
					return false;
				}
			}
		}
		
		return false;		
	}
	
	/**
	 * Read once when the class initializes, from Activator.context, so that field must be set
	 * before this class is first used. With initOnResolve, installed bundles wait in
	 * installedBundles until RESOLVED.
	 */
	private static boolean initOnResolve = false;
	private static Hashtable<Bundle, Bundle> installedBundles = null;
	
	static {
		initOnResolve = PropertyUtils.getBoolean(Activator.context, "mbs.mtp.initOnResolve"); 
		
		if (initOnResolve) {
			installedBundles = new Hashtable<Bundle, Bundle>(20);
		}
	}
	
	/**
	 * Mask of the bundle event types that bundleChanged handles: INSTALLED (1), UPDATED (8) and
	 * UNINSTALLED (16) make 25, and initOnResolve adds RESOLVED (32).
	 */
	private static int PROCESS = 25;
	
	static {
		if (initOnResolve) {
			PROCESS |= 32;
		}
	}
	
	/**
	 * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
	 */
	public void bundleChanged(BundleEvent event) {
		int type = event.getType();
		
		// Other event types return before busy is touched.
		if ((type & PROCESS) == 0) {
			return;
		}
		
		synchronized(this) {
			if ((state & STOPPED) != 0) {
				return;
			}
			busy++;
		}
			
		try {
			Bundle bundle = event.getBundle();
			
			switch (type) {
				case BundleEvent.INSTALLED: {
					// With initOnResolve, an installed bundle is only recorded here and is
					// processed later on RESOLVED. An UPDATED event before that keeps the record,
					// so the bundle is still processed through the RESOLVED path.
					if (initOnResolve) {
						installedBundles.put(bundle, bundle);
					} else {
						// Without initOnResolve, a new bundle is processed at once, with OSGi XML
						// scanning.
						processBundle(bundle, getTypes(), false, true, false);
						externalDirFiles = null;
					}
					
					break;   			    		    		
				}
				case BundleEvent.UNINSTALLED: {
					try {
						// deleteBundle removes the bundle's records, cache entries and
						// registered-provider pairs, and notifies the listeners.
						deleteBundle(bundle.getBundleId());
					} catch (IOException ioe) {
						Activator.log.error("[MetaDataManager] Error while deleting metatype info of bundle" + bundle.getBundleId(), ioe);
					}
					if (initOnResolve) {
						installedBundles.remove(bundle);
					}
					break;
				}
				case BundleEvent.UPDATED: {
					// An UPDATED event for a bundle still waiting for RESOLVED leaves it in the
					// waiting table and does no processing.
					if (!initOnResolve || !installedBundles.containsKey(bundle)) {
						processUpdated(bundle, getTypes(), false, false);
					}
					
					break;
				}
				case BundleEvent.RESOLVED: {
					// Only bundles recorded at INSTALLED are processed here, and only once,
					// because remove takes them out.
					if (initOnResolve && installedBundles.remove(bundle) != null) {
						processBundle(bundle, getTypes(), false, false, false);
						externalDirFiles = null;
					}
					
					break;
				}	    		
			}
		} finally {
			synchronized(this) {
				busy--;
				if(busy == 0 && (state & WAITING) != 0) {
					notifyAll();
				}
			}
		}
	}
	
	/**
	 * Runs checkForNewerMetadata once, when the framework has started, and then unregisters
	 * itself; the constructor adds this listener only when scanMetaDataDir is set.
	 */
	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED) {
			checkForNewerMetadata();
			context.removeFrameworkListener(this);
		}
	}
	
	/**
	 * Walks every bundle record in the storage's cache while holding its lock, comparing each
	 * info's version with the highest external file for its pid. A newer file repoints the info to
	 * the external path and version, stores it, deletes the parsed object so the next lookup
	 * parses the new file, and notifies listeners with code 4. Storage errors are only printed.
	 * Example: stored 1.0.0 and file pid_1.2.0.xml switch to 1.2.0.
	 */
	private void checkForNewerMetadata() {
		HashLongObjS cache = storage.cache;			
		
		synchronized(cache) {
			long[] bids = cache.keys;
			MetatypeStorage.BundleData bundleData;
			MTPInfo one;
			Object[] externalInfo;
			Version current;
			
			if (bids == null) {
				return;
			}
			
			for (int t = 0; t < bids.length; t++) {
				// Slots in the hash arrays may be empty and are skipped.
				if (cache.values[t] == null) {
					continue;
				}
				bundleData = (MetatypeStorage.BundleData)cache.get(bids[t]);
				
				if (bundleData.infos == null) {
					continue;
				}
				for (int y = 0; y < bundleData.infos.length; y++) {
					one = bundleData.infos[y];
					externalInfo = findHighestVersion(one.pid);
					if (externalInfo != null && externalInfo[1] != null) {
						current = getVersion(one.version, one.pid);
						if (((Version)externalInfo[1]).compareTo(current) > 0) {
							one.version = (String)externalInfo[2];
							one.external = true;
							one.xmlLocation = externalDirName + File.separatorChar + ((File)externalInfo[0]).getName();
							
							try {
								storage.storeMetaInfo(one);
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							try {
								storage.deleteMetaData(one.id);
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							//notify
							MDL[] mdls   = findListeners(CONFIG[0]);
							MDL[] mdlfs  = findListeners(F_CONFIG[0]);
							notifyListeners(one.type == C_OSGI[0] ? mdls : mdlfs, one, 4);
						}
					}
				}				
			}

			externalDirFiles = null;
		}
	}

	/**
	 * @param checkModified specifies if there is a need to check the storage before processing (in case of filling the storage on start).
	 */
	protected void processBundle(Bundle bundle, String[] types, boolean checkModified, boolean getOsgi, boolean withStorage) {
		// withStorage limits processing to bundles that have a record in the storage's cache;
		// otherwise bundles with no metadata header or metatype folder are skipped.
		if (withStorage) {
			if (storage.cache.get(bundle.getBundleId()) == null) {
				return;
			}
		} else if (!hasAnyMetaData(bundle, types, true)) {
			return;
		}
		
		long bundleId = bundle.getBundleId();
		
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Process bundle {0}", String.valueOf(bundleId)), null);
        }
		
		boolean osgiProcessed = false;
		int process = 0;
		
		// With checkModified, a haveToProcess answer of 2 only marks the bundle, and only when
		// OSGi scanning was asked for. Any other answer reprocesses: OSGi XML files first when
		// getOsgi, then headers only if the answer was 0, and then the bundle is marked in memory
		// and in storage.
		if (checkModified && ((process = storage.haveToProcess(bundle, getOsgi)) == 2)) {
			if (getOsgi) {
				storage.markBundle(bundleId, true);		
			}
		} else {
			storage.markBundle(bundleId, false);
			
			if (getOsgi) {
				osgiProcessed = true;
				List<MTPInfo> mtps;
				
				if ((mtps = processOSGiXMLs(bundle)) != null) {
					MDL[] mdls = findListeners(CONFIG[0]);
					MDL[] mdlfs = findListeners(F_CONFIG[0]);
					
					for (int i = 0; i < mtps.size(); i++) {
						MTPInfo mtpInfo = mtps.get(i);
						// processOSGiXMLs assigns the C_OSGI[0] constant itself, so the identity
						// check picks Config listeners for those infos and FactoryConfig listeners
						// otherwise.
						notifyListeners(mtpInfo.type == C_OSGI[0] ? mdls : mdlfs, mtpInfo, 0);
					}
				}
			}			

			if (process == 0) {
				processTypesOnBundle(bundle, types, true);
			}
			
			storage.markBundle(bundleId, osgiProcessed);
			
			try {
				storage.markBundle(bundle, osgiProcessed);
			} catch (IOException ioe) {
				Activator.log.error("[MetaDataManager] Storage Error", ioe);
			}
		}
		
		if (Activator.log.getLogLevel() >= 4) {
			Activator.log.debug(NLS.fmt("[MetaDataManager] Bundle processed: {0}", String.valueOf(bundleId)), null);
        }
	}
	
	/**
	 * Looks to the bundle for desired metatype XMLs SPEC required (OSGi metatype xmls).
	 * The method also calls {@link OSGiObjectClassCreator} for parsing the xml.
	 * @param bundle the {@link Bundle} in which to search for desired XMLs.
	 */
	private List<MTPInfo> processOSGiXMLs(Bundle bundle) {
		long bundleID = bundle.getBundleId();
		// Returns null when the bundle has no XML entries in that folder.
		URL[] urls = findXMLEntries(bundle, "OSGI-INF/metatype");
		
		if (urls == null) {
			return null;
		}
		
		MetatypeProviderImpl mtp = null;
		
		List<MTPInfo> mtps = null;
		
		boolean isMetaDataFile = false;
		Hashtable<String, OCDImpl> allOCDsInFile = null;
		
		for (int i = 0; i < urls.length; i++) {
			OSGiObjectClassCreator oosc = null;
			
			try {
				isMetaDataFile = true;
				
				InputStream is = urls[i].openStream();
				// A file that cannot be read or parsed, or that holds no definitions, is logged as
				// bad and skipped.
				oosc = OSGiObjectClassCreator.parseXML(is, false, bundle.getBundleId());
				
				if (oosc == null) {
					isMetaDataFile = false;
				} else {
					allOCDsInFile = oosc.getOcds();
				}
				
				if (allOCDsInFile == null) {
					isMetaDataFile = false;	
				}
			} catch (IOException ioe) {
				Activator.log.warning(NLS.fmt("Bad metatype resource: {0}", urls[i]), ioe);
				isMetaDataFile = false;
			} catch (IllegalArgumentException iae) {
				Activator.log.warning(NLS.fmt("Bad metatype resource: {0}", urls[i]), iae);
				isMetaDataFile = false;
			}
			
			if (isMetaDataFile) {
				Enumeration<String> osds = allOCDsInFile.keys();
				// Each definition in the file becomes its own provider, sharing the file's
				// configs, and gets its own MTPInfo with a new provider id.
				while (osds.hasMoreElements()) {
					mtp = new MetatypeProviderImpl();
					mtp.configs = oosc.getConfigs();
					mtp.bundleId = bundleID;
					String tmp = osds.nextElement();
					OCDImpl parsedOCD = allOCDsInFile.get(tmp);					
					mtp.addOCD(tmp, parsedOCD);
	
					MTPInfo mtpInfo = new MTPInfo();
	
					mtpInfo.pid = tmp;
	
					tmp = urls[i].toString();
	
					if (tmp.startsWith("storage")) {
						tmp = tmp.substring(tmp.indexOf('/', 8));	
					} else if (tmp.startsWith("bundleentry")) {
						tmp = tmp.substring(tmp.indexOf('/', 14) + 1);
					}
					
					mtpInfo.xmlLocation = tmp;
					mtpInfo.bundleId = bundleID;
					mtpInfo.bundle = bundle;
					mtpInfo.version = parsedOCD.version;
					mtpInfo.name = parsedOCD.name;
					
					// The type is FactoryConfig_OSGi or Config_OSGi, taken from the designate for
					// this pid if there is one, else from the definition's own factory flag.
					if (parsedOCD.designates != null) {
						DesignateObject dobj = parsedOCD.designates.get(mtpInfo.pid);
						
						if (dobj == null) {
							mtpInfo.type = parsedOCD.factory ? F_OSGI[0] : C_OSGI[0];
						} else {
							mtpInfo.type = dobj.factory ? F_OSGI[0] : C_OSGI[0];
						}
						
					} else {
						mtpInfo.type = parsedOCD.factory ? F_OSGI[0] : C_OSGI[0];
					}
					
					try {
						// An id failure ends the scan and returns null, dropping the infos already
						// collected.
						mtpInfo.id = storage.getProviderId();
						processMetaInfo(mtpInfo);
					} catch (IOException e) {
						Activator.log.error("[MetaDataManager] Error processing OSGi's metatype XMLs.", e);
						return null;
					}
					
					if (cache != null) {
						cache.put(mtpInfo.pid, mtp);
					}
					
					if (mtps == null) {
						mtps = new ArrayList<MTPInfo>(3);
					}
					
					mtps.add(mtpInfo);
					
					// The parsed provider is stored unless one is present, after the OSGi type is
					// added to the storage as storable if it is missing.
					try {
						if (!storage.isMetaDataPresent(mtpInfo.id)) {
							if (!storage.hasType(mtpInfo.type)) {
								storage.addType(mtpInfo.type, Boolean.TRUE);
							}
							
							storage.storeMetaData(mtpInfo.id, mtp);
						}
					} catch (IOException ioe) {
						Activator.log.error(NLS.fmt("[MetaDataManager] Error storing data for OSGi XML contained in bundle: {0}", Long.toString(bundleID)), ioe);
					}
				}
			} else {
				Activator.log.warning(NLS.fmt("Bad metatype resource: {0}", urls[i]), null);
			}					
		}
		return mtps;
	}

	/**
	 * Returns the URLs of the entries contained in the given path (<code>path</code>) and bundle.
	 * @param bundle
	 * @param path
	 * @return the URLs of the entries contained in the given path (<code>path</code>) and bundle.
	 */
	private URL[] findXMLEntries(Bundle bundle, String path) {
		// Lists the entry paths directly under path, skipping the system bundle, and keeps the
		// .xml ones. An uninstalled bundle is logged and yields what was found so far. Returns
		// null instead of an empty array.
		List<URL> result = new ArrayList<URL>();
		
		try {
			Enumeration<String> urls = bundle.getBundleId() != 0 ? bundle.getEntryPaths(path) : null;
			URL url;
			
			while (urls != null && urls.hasMoreElements()) {
				String urlName = urls.nextElement();
				
				if (urlName.endsWith(".xml")) {
					try {
						url = bundle.getEntry(urlName);
						result.add(url);
					} catch(IllegalStateException ise) {
		                Activator.log.error(NLS.fmt("Error getting resource {0} from bundle {1}", urlName, bundle), ise);
		            }
				}
			}
		}catch(IllegalStateException ise) {
			Activator.log.error(NLS.fmt("Error getting resource {0} from bundle {1}", path, bundle), ise);
		}
		
		if (result.size() == 0) {
			return null;
		} else {
			URL[] toReturn = new URL[result.size()];
			toReturn = result.toArray(toReturn);
			return toReturn;
		}
	}
		
	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#addMetaDataListener(com.zalnoren.mbs.services.metatype.MetaDataListener, java.lang.String[])
	 */
	public void addMetaDataListener(MetaDataListener listener, String[] types){
		if(listener == null){
			throw new NullPointerException();
		}
		
		synchronized(listenersLock){
			// Adding a known listener again only replaces its types, so each listener is held
			// once.
			MDL mtpl = findListener(listener);
			
			if (mtpl == null) {
				mtpl = new MDL();
				mtpl.listener = listener;
				listeners.add(mtpl);
			}
			
			mtpl.types = types;
		}
	}
	
	/**
	 * @see com.zalnoren.mbs.services.metatype.MetaDataManager#removeMetaDataListener(com.zalnoren.mbs.services.metatype.MetaDataListener)
	 */
	public void removeMetaDataListener(MetaDataListener listener){
		synchronized(listenersLock){
			MDL mtpl = findListener(listener);
			
			if (mtpl != null) {
				listeners.remove(mtpl);
			}
		}
	}
	
	private static final Integer ONE = Integer.valueOf(1);
	
	/**
	 * Deletes the meta data storage content of the given bundles, or all of it if none are given.
	 * @param bids
	 */
	public void deleteBundleData(long[] bids) throws IOException{
		// Null or empty means wipe everything, and delete then notifies no listener, unlike
		// deleteBundle.
		if (bids == null || bids.length == 0) {
			delete();		
		} else {
			for (int i = 0; i < bids.length; i++) {
				deleteBundle(bids[i]);
			}
		}
	}
	
	/**
	 * Re-reads a bundle's headers against storage for all stored types, skipping the bundle if the
	 * storage reports it unchanged.
	 */
	public void updateBundleData(Bundle bundle) {
		processUpdated(bundle, null, true, false);
	}
	
	/**
	 * ASCII letters only.
	 */
	private static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	
	/**
	 * Keeps the longest valid prefix of a version part: digits for a number; letters, digits and
	 * underscores for a qualifier. An empty prefix gives "0" for a number and null for a
	 * qualifier. Example: 2a gives 2, rc1-x gives rc1, and -x gives null.
	 */
	private static String fixModifier(String modStr, boolean number) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < modStr.length(); i++) {
			char c = modStr.charAt(i);
			
			if (number) {
				if (Character.isDigit(c)) {
					sb.append(c);
				} else {
					break;
				}
			} else {
				if (Character.isDigit(c) || isAlpha(c) || c == '_' || c == '_' /*'-' is not allowed per the spec*/) {
					sb.append(c);
				} else {
					break;
				}
			}
		}
		if (sb.length() == 0) {
			return number ? "0" : null;
		}
		return sb.toString();
	}
	
	/**
	 * Return a duck typed version in case that the desired version input (<code>versionStr</code>) corresponds not to the OSGi specification.
	 * @param versionStr the String representation of the version
	 * @param pid the corresponding pid of the version
	 * @return a duck typed version in case that the desired version input (<code>versionStr</code>) corresponds not to the OSGi specification.
	 */
	static Version getVersion(String versionStr, String pid) {
		if(versionStr == null || versionStr.length() == 0) {
			return DEFAULT_VERSION;
		}
			
		// A string that TypedValue cannot parse is logged and repaired part by part. Example:
		// 1.2a.3.rc1-x gives version 1.2.3 with qualifier rc1.
		try {		
			return TypedValue.getVersion(versionStr);
		} catch (Exception e) {
			Log log = Activator.log;
			if (log != null) {
				log.warning(NLS.fmt("Invalid version {0} for pid {1}.", versionStr, pid), e);
			}
			int[] mods = new int[]{0, 0, 0};
			String qual = parseAndFixVersion(versionStr, mods);
			return new Version(mods[0], mods[1], mods[2], qual);
		}
	}
	
	/**
	 * Fills mods with the first three dot-separated parts, each cut to its leading digits, and
	 * returns the fourth part cut to a valid qualifier, or null. Missing parts keep the caller's
	 * zeros. Example: 1.x gives [1, 0, 0], since x becomes 0.
	 */
	private static String parseAndFixVersion(String versionStr, int[] mods) {
		StringTokenizer st = new StringTokenizer(versionStr, ".", false);
		int cntr = 0;
		String qual = null;
	
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();	
			
			if (cntr < 3) {
				try {
					final int num = Integer.parseInt(token);
					mods[cntr++] = num;
				} catch (NumberFormatException nfe) {
					mods[cntr++] = Integer.parseInt(fixModifier(token, true));
				}
			} else {
				qual = fixModifier(token, false);
				break;
			}
		}	
		
		return qual;
	}
}
