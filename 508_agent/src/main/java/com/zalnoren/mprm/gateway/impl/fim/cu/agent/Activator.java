/*
 * Runs the bundle lifecycle for the functional-item control-unit agent. start() sets up logging
 * and the FunctionalItemAdmin, registers this object as a ManagedServiceFactory for grouping
 * configurations unless a system property says to skip it, and tracks FunctionalItemHelper
 * services. When a helper appears, register() opens the admin, starts tracking GroupAdmin, creates
 * the root CU and builds the grouping CUs and the CUFactoriesManager. Configuration updates and
 * deletions rebuild those CUs and the manager through configUpdated(), from a snapshot of the
 * pid-keyed config map. Losing the helper or stopping the bundle tears everything down in
 * unregister().
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.config.FIGroupingConfig;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp.FICreationMetadataManager;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Represents the Activator of the cu agent.
 * 
 */
public class Activator implements BundleActivator, ManagedServiceFactory,
		ServiceTrackerCustomizer {

	private static final String LOG_LEVEL_PROPERTY = "osgidm.fim.cu.log.level";
	private static final String PRINT_LEVEL_PROPERTY = "osgidm.fim.cu.log.print.level";
	/**
	 * Read with Boolean.getBoolean, so only a system property equal to "true", ignoring case,
	 * skips config registration; start() and register() both check it.
	 */
	private static final String SKIP_CONFIG_PROPERTY = "osgidm.fim.cu.config.skip"; 
	
	private static final String ROOT_FI_CU_VERSION = "1.0.0";
	
	/** The BundleContext. */
	private BundleContext bc;  
	
	private CUFactoriesManager cuFactoriesManager;
	
	private RootCU rootCU;
	
	private Log log;
	
	private ServiceRegistration configRegistration;
	
	private Map<String, FIGroupingConfig> groupingConfigs;
	private List<RootCU> groupingCUs;
	
	private FunctionalItemAdmin fiAdmin;
	private GroupsCUFactory groupsCUFactory;
	private ServiceTracker groupAdminTracker;
	private ServiceTracker functionalItemHelperTracker;
	private FICreationMetadataManager fiCreationMetaDataManager;
	
	private Logger logger;
	
	/**
	 * True until the first updated() call, letting that first configuration arrive without a
	 * rebuild when the root CU does not exist yet.
	 */
	private boolean onStart = true;

	public void start(BundleContext bc) throws Exception {
		this.log = new Log(bc);
		this.bc = bc;
		
		// Integer.getInteger falls back to the default when the system property is absent or not a
		// valid integer.
		log.setLogLevel(Integer.getInteger(LOG_LEVEL_PROPERTY, Log.DEFAULT_LOG_LEVEL));
		log.setPrintLevel(Integer.getInteger(PRINT_LEVEL_PROPERTY, Log.DEFAULT_PRINT_LEVEL)); 
		
		logger = new Logger(log, "FIMCUAgent.Activator");
		
		if (logger.isDebugON()) {
			logger.debug("Starting");
		}
		
		groupingConfigs = new HashMap<String, FIGroupingConfig>();
		fiAdmin = new FunctionalItemAdmin(bc, log); 
		
		if (Boolean.getBoolean(SKIP_CONFIG_PROPERTY)) {
			log.debug("Skipping Functional Items Grouping Configuration", null);
		}
		else {
			registerConfig();
		}
		
		// This object is the customizer for both trackers, so addingService and removedService
		// dispatch on the service's runtime type.
		functionalItemHelperTracker = new ServiceTracker(bc, FunctionalItemHelper.class.getName(), this);
		functionalItemHelperTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
	  	if (logger.isDebugON()) {
			logger.debug("Stopping");
		}
		
		// Closing the tracker calls removedService for each tracked helper, which runs
		// unregister() before stop() runs it again; the null-guarded steps skip whatever the first
		// pass released.
		functionalItemHelperTracker.close();
	  	
		logger = null;
		stop();
	}
	
	// SERVICE TRACKER CUSTOMIZER (FunctionalItemHelper and GroupAdmin)
	@Override
	public Object addingService(ServiceReference ref) {
		// The returned object is what the tracker later hands to removedService, where the
		// matching ungetService is made.
		Object service = bc.getService(ref);
		if (service instanceof FunctionalItemHelper) {
			register((FunctionalItemHelper) service);
		}
		else if (service instanceof GroupAdmin) {
			// A single field holds the factory, so each GroupAdmin that arrives replaces the
			// previous reference.
			groupsCUFactory = new GroupsCUFactory(bc, log, fiAdmin, (GroupAdmin) service);
		}
		return service;
	}

	@Override
	public void modifiedService(ServiceReference ref, Object service) {}

	@Override
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof FunctionalItemHelper) {
			unregister();
		}
		else if (service instanceof GroupAdmin) {
			groupsCUFactory.close();
			groupsCUFactory = null;
		}
		bc.ungetService(ref);
	}
	
	
  // CONFIG MANAGED SERVICE FACTORY
	
	@Override
	public String getName() {
		return "Functional Items Grouping Configuration";
	}
	
	@Override
	public void updated(String pid, Dictionary properties) throws ConfigurationException {
		// Each pid keeps exactly one config, so an update for a known pid replaces the earlier
		// one.
		FIGroupingConfig groupConfig = new FIGroupingConfig(properties);
		// The map has its own lock because configUpdated() copies its values while holding the
		// lock on this object.
		synchronized (groupingConfigs) {
			groupingConfigs.put(pid, groupConfig);				
		}
		// The first update after start only records the config and does not rebuild unless the root
		// CU already exists. Later updates and all deletions call configUpdated(), which closes and
		// recreates every grouping CU and the factories manager.
		if (onStart && rootCU == null) {
			onStart = false;
		}
		else {
			configUpdated();
		}
	}

	@Override
	public void deleted(String pid) {
		synchronized (groupingConfigs) {
			groupingConfigs.remove(pid);
		}	
		configUpdated();
	}
	
	private void register(FunctionalItemHelper helper) {
		// The tracker is handed to fiAdmin.open() first but opened only after the metadata manager
		// exists, so a GroupAdmin callback finds the admin already open.
		groupAdminTracker = new ServiceTracker(bc, GroupAdmin.class.getName(), this);
		fiAdmin.open(log, groupAdminTracker, helper);
		fiCreationMetaDataManager = new FICreationMetadataManager(bc, log, fiAdmin);
		groupAdminTracker.open();
		
		// Once rootCU is non-null, any later updated() call rebuilds instead of only recording the
		// config.
		rootCU = new RootCU(bc, "Functional Items", "mprm.osgi.fi.root", ROOT_FI_CU_VERSION);
		configUpdated();
		
		// This re-registers the config factory when unregister() removed it after an earlier
		// helper went away and a helper has returned.
		if (configRegistration == null && !Boolean.getBoolean(SKIP_CONFIG_PROPERTY)) {
			registerConfig();
		}
	}
	
	/** Registers this as the factory of the grouping configurations. */
	private void registerConfig() {
		Properties properties = new Properties();
		properties.put(Constants.SERVICE_PID, "mprm.osgi.fi.fpid");
		// The SERVICE_PID lets Configuration Admin deliver factory configurations for this pid to
		// updated() and deleted().
		configRegistration = bc.registerService(ManagedServiceFactory.class.getName(), this, (java.util.Dictionary) properties);
	}
	
	/**
	 * The factories manager is closed first, then the root CU, config registration, metadata
	 * manager, admin and GroupAdmin tracker.
	 */
	private void unregister() {
		unregisterCUFactoriesManager();
		
		if (rootCU != null) {
			rootCU.close();
			rootCU = null;
		}
		
		if (configRegistration != null) {
			configRegistration.unregister();
			configRegistration = null;
		}
		
		if (fiCreationMetaDataManager != null) {
			fiCreationMetaDataManager.close();
			fiCreationMetaDataManager = null;
		}
		
		if (fiAdmin != null) {
			fiAdmin.close();
		}
		
		if (groupAdminTracker != null) {
			groupAdminTracker.close();
			groupAdminTracker = null;
		}
	}
	
	private void stop() { 
		unregister();
		groupingConfigs = null;
		
		removeGroupingCUs();
		
		groupingCUs = null;
		fiAdmin = null;
	}
	
	/**
	 * Rebuilds from a snapshot. With pids p1→A and p2→B, the old manager and CUs are closed, two
	 * RootCUs named by A and B's groupName are added, and a new manager gets {A, B}. Configs equal
	 * under equals collapse in the HashSet.
	 */
	private synchronized void configUpdated() {
		unregisterCUFactoriesManager();
		removeGroupingCUs();
		
		Set<FIGroupingConfig> groupConfigs = new HashSet<FIGroupingConfig>();
		synchronized (groupingConfigs) {
			groupConfigs.addAll(groupingConfigs.values());
		}
		
		for (FIGroupingConfig groupConfig : groupConfigs) {
			addGroupingCU(groupConfig.groupName);
		}
		
		registerCUFactoriesManager(groupConfigs);
	}
	
	private void addGroupingCU(String groupName) {
		// The list is created lazily; removeGroupingCUs() returns early while it is still null.
		if (groupingCUs == null) {
			groupingCUs = new ArrayList<RootCU>();
		}
		groupingCUs.add(new RootCU(bc, groupName, "mprm.osgi.fi.root", ROOT_FI_CU_VERSION));
	}
	
	private void removeGroupingCUs() {
		if (groupingCUs == null) {
			return;
		}
		
		for (RootCU rootCU : groupingCUs) {
			rootCU.close();
		}
		
		// The list is cleared rather than nulled, so addGroupingCU() reuses it.
		groupingCUs.clear();
	}
	
	private synchronized void registerCUFactoriesManager(Set<FIGroupingConfig> groupConfigs) {
		// A manager is created only when none exists; configUpdated() always closes the old one
		// first, so the new one receives the fresh config set.
		if (cuFactoriesManager == null) {
			cuFactoriesManager = new CUFactoriesManager(bc, log, fiAdmin, groupConfigs);
			cuFactoriesManager.open();
		}
	} 

	private synchronized void unregisterCUFactoriesManager() {
		if (cuFactoriesManager != null) {
			cuFactoriesManager.close();
			cuFactoriesManager = null;
		}
	}	
	
}
