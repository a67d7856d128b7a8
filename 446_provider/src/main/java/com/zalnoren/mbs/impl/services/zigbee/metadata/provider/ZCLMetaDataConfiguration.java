/*
 * Watches OSGi bundles for ZigBee cluster metadata, meaning XML entries under "zcl-metadata", and
 * keeps a metadata store in ZCLMetaDataManager in step with them. Configuration Admin calls
 * updated(), which checks the provider lists, registers the listeners, seeds an action queue on
 * the first call and starts one worker task. bundleChanged adds install, update and uninstall
 * actions to that queue under lock and wakes the worker. The worker drains the queue through
 * processProviders, which parses or deletes metadata and then writes non-default provider names
 * back to the extended list in the configuration. The activator registers the metadata service
 * once every pending provider is handled, or after framework startup once the queue is empty.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataEvent;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

/**
 * Helper implementation of bundle listeners which monitors for deployed bundles and installs/uninstalls
 * the relevant metadata resources.
 */
public class ZCLMetaDataConfiguration implements BundleListener, FrameworkListener, ManagedService {

    /**
     * Service PID used to find the configuration when the extended provider list is read or
     * written, and named in log messages.
     */
    static final String METADATA_PROVIDERS_CONFIG_PID = "zigbee.metadata.providers.pid";
    
    /**
     * Key of the mandatory provider names; updated() drops any configuration in which this list is
     * missing or empty.
     */
    private static final String METADATA_PROVIDERS_DEFAULT = "zigbee.metadata.providers";
    /**
     * Key of the providers beyond the defaults; setExtProvidersToConfiguration adds and removes
     * non-default names here as providers come and go.
     */
    private static final String METADATA_PROVIDERS_EXTENDED = "zigbee.metadata.providers.ext";
    /**
     * Key of a flat list of Integer pairs, profile id then cluster id; updated() rejects an odd
     * size because isProfileCluster reads two entries per step.
     */
    private static final String METADATA_PROFILE_CLUSTERS = "zigbee.metadata.profile.clusters";
        
    private final ZCLMetaDataManager zclManager;
    private final ThreadPoolManager tpManager;
    private final BundleContext bc;
    private final Activator activator;
    
    /*
    * Contains the versions of the installed ZigBee metadata providers.
    * Map<String symbolicName, Version version>
    */
    private final Map<String, Version> installedMetadataBundles;

    /*
     * Contains symbolic names of default metadata providers.
     */
    private final List<String> defaultMetadataProviders;
    
    /**
     * FIFO of pending actions, read and written only under lock; addInQueue keeps one entry per
     * bundle name, except that an UPDATE followed by an INSTALL keeps both.
     */
    private final List<ProviderAction> providerActionQueue;
    /**
     * Replaced in place by updated() only when the configuration carries the profile cluster key,
     * so an update without that key keeps the previous pairs.
     */
    private List<Integer> profileClusterIds;
    /**
     * Names of providers whose metadata is still awaited; created from the defaults on the first
     * update, and once it is empty removePendingMetadataProvider asks the activator to register
     * the service.
     */
    private Set pendingMetadataProviders;
    
    /**
     * Immutable queue entry pairing an action type with the bundle, or just its name when the
     * bundle is no longer in the framework.
     */
    static class ProviderAction {
        static final int INSTALL = 1;
        static final int UNINSTALL = 2;
        static final int UPDATE = 3;
        final int actionType;
        final Bundle bundle;
        final String bundleName;
        /**
         * Uses the bundle's symbolic name when a bundle is given and ignores the third argument;
         * ProviderAction(UNINSTALL, null, "x") keeps "x". A null name is rejected because
         * addInQueue matches entries with equals on it.
         */
        public ProviderAction(int actionType, Bundle b, String bundleName) {
            this.actionType = actionType;
            this.bundle = b;
            this.bundleName = b == null ? bundleName : bundle.getSymbolicName();
            if (this.bundleName == null) {
                throw new IllegalArgumentException("Bundle name is NULL.");
            }
        }
        /**
         * Text used by the debug logs; a type outside the three constants is printed as "UNKNOWN:
         * " plus its number.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder("ProviderAction: ");
            sb.append("name: ").append(bundleName).append(", ");
            sb.append("actionType: ");
            if (actionType == INSTALL) {
                sb.append("INSTALL");
            } else if (actionType == UNINSTALL) {
                sb.append("UNINSTALL");
            } else if (actionType == UPDATE) {
                sb.append("UPDATE");
            } else {
                sb.append("UNKNOWN: ").append(actionType);
            }
            return sb.toString();
        }
    }
    /**
     * Monitor for the action queue and the state the worker changes while draining it; producers
     * call notifyAll on it and the worker waits on it.
     */
    Object lock = new Object();
    /**
     * Set when the worker is started and cleared by dispose or a worker failure; volatile because
     * it is read outside the lock by the worker loop and by updated().
     */
    private volatile boolean runningQueue;
    /**
     * Set when the framework STARTED event arrives, so a later updated() does not register the
     * framework listener again.
     */
    private boolean isFrameworkStared; 

    /**
     * Runs the worker loop through doPrivileged.
     */
    private final SecurityUtil security = new SecurityUtil(false);

    /**
     * Only allocates the collections; no listener is registered until updated() receives a valid
     * configuration.
     */
    public ZCLMetaDataConfiguration(ZCLMetaDataManager zclManager, ThreadPoolManager tpManager, BundleContext bc, Activator activator) {
        this.zclManager = zclManager;
        this.tpManager = tpManager;
        this.bc = bc;
        this.activator = activator;
        defaultMetadataProviders = new ArrayList();
        installedMetadataBundles = new HashMap();
        providerActionQueue = new ArrayList();
        profileClusterIds = new ArrayList();
    }

    
    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary properties) {
        // A null dictionary means no configuration exists yet; nothing is registered and no worker
        // is started.
        if (properties == null) {
            activator.getLog().error("Null configuration received! Pid: " + METADATA_PROVIDERS_CONFIG_PID + "!", null);
            return;
        }

        // Both lists go through list(), so each may be given as a List or as one comma-separated
        // String.
        List providersDefault = list(properties.get(METADATA_PROVIDERS_DEFAULT));
        List providersExt = list(properties.get(METADATA_PROVIDERS_EXTENDED));
        // Not passed through list(), so this value must already be a List of Integer.
        List profileClusterIdsLocal = (List) properties.get(METADATA_PROFILE_CLUSTERS);
        
        // Without default providers the pending set could never be seeded, so the whole call is
        // abandoned before any listener is added.
        if (providersDefault == null || providersDefault.isEmpty()) {
            activator.log.error("ZCL Metadata Service requires default (mandatory) providers.", null);
            return;
        }
        
        // For example [260, 6, 260] is rejected, while [260, 6] is one pair, profile 260 with
        // cluster 6.
        if (profileClusterIdsLocal != null && (profileClusterIdsLocal.size() % 2 != 0)) {
            activator.log.error("ZCL Metadata Service requires profile cluster list to be of even size!.", null);
            return;
        }
        
        /* Wait for the framework STARTED event while the system bundle is still starting */
        if (bc.getBundle(0).getState() == Bundle.STARTING && !isFrameworkStared) {
            bc.addFrameworkListener(this);
        }
        
        // Registered on every valid update; OSGi ignores a second registration of the same
        // listener object.
        bc.addBundleListener(this);
        
        //Extended providers from the current configuration.
        List extMetadataProviders = new ArrayList();
        // The queue and provider lists are shared with bundleChanged and the worker, so all
        // seeding happens under the same monitor.
        synchronized (lock) {
            // defaultMetadataProviders is filled only here, so the bundle scan runs once, on the
            // first valid configuration, and later calls skip to the cluster list.
            if (defaultMetadataProviders.isEmpty()) {
                //Init. Add all providers
                //Default providers
                defaultMetadataProviders.addAll(providersDefault);
                //set current extended providers
                if (providersExt != null) {
                    extMetadataProviders.addAll(providersExt);
                }
                
                // Symbolic name to bundle; bundles without a symbolic name are skipped, and when
                // two bundles share a name the later one wins.
                Map bundlesNames = new HashMap();
                Bundle[] bundles = bc.getBundles();
                for (int i = 0; i < bundles.length; i++) {
                    String symbolicName = bundles[i].getSymbolicName();
                    if (symbolicName != null) {
                        bundlesNames.put(symbolicName, bundles[i]);
                    }
                }
                
                //check for providers in conf and not in system. uninstall metadata.
                //check for resolved or active providers in sys. install metadata.
                for (Iterator it = extMetadataProviders.iterator(); it.hasNext();) {
                    String providerName = (String) it.next();
                    if (!bundlesNames.containsKey(providerName) && !defaultMetadataProviders.contains(providerName)) {
                        ProviderAction action = new ProviderAction(ProviderAction.UNINSTALL, null, providerName);
                        providerActionQueue.add(action);
                    }
                }
                
                // RESOLVED or ACTIVE providers are queued for install and UNINSTALLED bundles for
                // uninstall; bundles in any other state are only logged.
                for (Iterator it = bundlesNames.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String symbolicName = (String) entry.getKey();
                    Bundle bundle = (Bundle) entry.getValue();
                    int bundleState = bundle.getState();                
                    if (bundleState == Bundle.RESOLVED || bundleState == Bundle.ACTIVE) {
                        if (isMetadataProvider(bundle)) {
                            ProviderAction action = new ProviderAction(ProviderAction.INSTALL, bundle, symbolicName);
                            addInQueue(action);
                            if (activator.log.getDebug()) {
                                activator.log.debug("[MetaData] Init: install " + action.bundleName, null);
                            }
                        }
                    } else if (bundleState == Bundle.UNINSTALLED) {
                        ProviderAction action = new ProviderAction(ProviderAction.UNINSTALL, bundle, symbolicName);
                        addInQueue(action);
                    } else {
                        boolean isProvider = isMetadataProvider(bundle);
                        if (isProvider && activator.log.getDebug()) {
                            activator.log.debug("[MetaData] Init: state of " + symbolicName + " = " + bundleState, null);
                        }
                    }
                }
            }
            // Cleared and refilled rather than reassigned, so the list object seen by
            // isProfileCluster stays the same.
            if (profileClusterIdsLocal != null) {
                if (profileClusterIds != null) {
                    profileClusterIds.clear();
                } else {
                    profileClusterIds = new ArrayList();
                }
                profileClusterIds.addAll(profileClusterIdsLocal);
            }
            
            // The set is created once from the defaults; extMetadataProviders is filled only on
            // the first call, so later calls add no names here.
            if (pendingMetadataProviders == null) {
                pendingMetadataProviders = new HashSet();
                for (int i = 0; i < defaultMetadataProviders.size(); i++) {
                    pendingMetadataProviders.add(defaultMetadataProviders.get(i));
                }
            }
            for (int i = 0; i < extMetadataProviders.size(); i++) {
                pendingMetadataProviders.add(extMetadataProviders.get(i));
            }
        }
       
        // Starts the worker only when none is running; the flag stays true until dispose or a
        // worker failure.
        if (!runningQueue) {
            runningQueue = true;
            tpManager.execute(new Runnable() {
                /* (non-Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                public void run() {
                    activator.log.info("[MetaData] Start update configuration queue.");
                    try {
                        ZCLMetaDataConfiguration.this.security.doPrivileged(new PrivilegedDispatcher() {
                            public Object dispatchPrivileged(int type, Object a1, Object a2, Object a3, Object a4) throws Exception {
                                // Drains the queue, then waits on lock until an action arrives or
                                // runningQueue is cleared; bundleChanged and dispose call
                                // notifyAll to wake it, and the inner flag check lets dispose end
                                // the loop.
                                while (runningQueue) {
                                    processProviders();
                                    synchronized (lock) {
                                        while (runningQueue && providerActionQueue.isEmpty()) {
                                            try {
                                                // wait releases the monitor, so bundleChanged can
                                                // enqueue while the worker sleeps.
                                                lock.wait();
                                            } catch (InterruptedException ex) {
                                                activator.log.warning(ex.getMessage(), ex);
                                            }
                                        }
                                    }
                                }
                                return null;
                            }
                        }, 0, null);

                    } catch (Throwable ex) {
                        runningQueue = false;
                        ZCLMetaDataConfiguration.this.activator.log.warning(ex.toString(), ex);
                        return;
                    } finally {
                        activator.log.info("[MetaData] Stop update configuration queue.");
                    }
                }
            }, "Initial ZCL Providers");
        }
    }
    
    /**
     * A list value as given, or a comma-separated String (as a properties file gives it) split into one.
     */
    private static List list(Object value) {
        // The String form is trimmed and split on commas with any surrounding spaces, so " a , b,c
        // " gives [a, b, c]. It is copied into an ArrayList because setExtProvidersToConfiguration
        // adds to and removes from the result, which a fixed-size Arrays.asList list would not
        // allow. A null value stays null.
        return value instanceof String ? new ArrayList(Arrays.asList(((String) value).trim().split("\\s*,\\s*"))) : (List) value;
    }

    /**
     * Steps through the list two entries at a time as (profile, cluster) pairs; with [260, 6, 260,
     * 8], isProfileCluster(260, 8) matches on the second pair and (261, 6) returns false.
     */
    boolean isProfileCluster(int iProfileId, int iClusterId) {
        for (Iterator pcIds = profileClusterIds.iterator(); pcIds.hasNext();) {
            Integer profileId = (Integer) pcIds.next();
            Integer clusterId = (Integer) pcIds.next();
            if (iProfileId == profileId.intValue() && clusterId.intValue() == iClusterId) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
     */
    public void bundleChanged(BundleEvent event) {
        
        int eventType = event.getType();
        Bundle bundle = event.getBundle();
        ProviderAction action = null;
        /* Listen for newly deployed bundles and validate them for ZCL metadata support */
        if (eventType == BundleEvent.RESOLVED || eventType == BundleEvent.STARTED) {
            if (isMetadataProvider(bundle)) {
                // The name argument may be null because the constructor takes the name from the
                // bundle.
                action = new ProviderAction(ProviderAction.INSTALL, bundle, null);
            }
        } else if (eventType == BundleEvent.UPDATED) {
            if (isMetadataProvider(bundle)) {
                action = new ProviderAction(ProviderAction.UPDATE, bundle, null);
            }
        } else if (eventType == BundleEvent.UNINSTALLED) {
            String symbolicName = bundle.getSymbolicName();
            if (symbolicName != null ) {
                action = new ProviderAction(ProviderAction.UNINSTALL, bundle, null);
            }
        }
        if (action != null) {
            if (activator.log.getDebug()) {
                activator.log.debug("[MetaData] Add " + action.bundleName + ", event " + eventType, null);
            }
            // Enqueue and wake-up happen under one monitor, so the worker cannot check the queue
            // between them and miss the action.
            synchronized (lock) {
                addInQueue(action);
                lock.notifyAll();
            }
            
            if (activator.log.getDebug()) {
                if(eventType == BundleEvent.RESOLVED || eventType == BundleEvent.STARTED) {
                    activator.log.debug("[MetaData] Bundle RESOLVED/STARTED event. Added provider action " + action, null);
                } else if (eventType == BundleEvent.UPDATED) {
                    activator.log.debug("[MetaData] Bundle UPDATE event. Added provider action " + action, null);
                }
            }
        }
    }
    
    /**
     * Caller must hold lock. Only the first entry with the same name is examined: with [UPDATE a],
     * adding INSTALL a gives [UPDATE a, INSTALL a]; with [INSTALL a], adding UNINSTALL a gives
     * [UNINSTALL a], so the newest action moves to the tail.
     */
    private void addInQueue(ProviderAction action) {
        for (int i = 0; i < providerActionQueue.size(); i++) {
            ProviderAction actionItem = providerActionQueue.get(i);
            if (actionItem.bundleName.equals(action.bundleName)) {
                if (actionItem.actionType != ProviderAction.UPDATE || action.actionType != ProviderAction.INSTALL) {
                    providerActionQueue.remove(i);
                }
                break;
            }
        }
        
        providerActionQueue.add(action);
    }
    
    /**
     * Drains the queue under lock, so bundleChanged blocks until the whole batch is processed.
     * Changes to the configuration are gathered by name, TRUE to add and FALSE to remove; a later
     * action for the same name overwrites the earlier value. They are written only after the lock
     * is released.
     */
    private void processProviders() {
        Map providersMap = new LinkedHashMap();
        synchronized (lock) {
            while (!providerActionQueue.isEmpty()) {
                // Removing from the head keeps actions in arrival order.
                ProviderAction action = providerActionQueue.remove(0);
                if (activator.log.getDebug()) {
                    activator.log.debug("[MetaData] Will process " + action, null);
                }
                if (action.actionType == ProviderAction.INSTALL) {
                    String updateProviderToConfig = installProvider(action);
                    activator.log.info("[MetaData] Provider \"" + action.bundleName + "\" was installed, config: " + (updateProviderToConfig != null));
                    if (updateProviderToConfig != null) {
                        providersMap.put(updateProviderToConfig, Boolean.TRUE);
                    }
                } else if (action.actionType == ProviderAction.UPDATE) {
                    // Element 0 is a provider removed from the configuration and element 1 a newly
                    // recorded one; either may be null.
                    String[] updateProviderToConfig = updateProvider(action.bundle);
                    activator.log.info("[MetaData] Provider \"" + action.bundleName + "\" was updated, config: "
                        + (updateProviderToConfig[0] != null) + ", " + (updateProviderToConfig[1] != null));
                    if (updateProviderToConfig[0] != null) {
                        providersMap.put(updateProviderToConfig[0], Boolean.FALSE);
                    }
                    if (updateProviderToConfig[1] != null) {
                        providersMap.put(updateProviderToConfig[1], Boolean.TRUE);
                    }
                } else if (action.actionType == ProviderAction.UNINSTALL) {
                    activator.log.info("[MetaData] Provider \"" + action.bundleName + "\" was uninstalled");
                    // Always returns the name, so every uninstall also removes that name from the
                    // extended list if present.
                    String removeProviderToConfig = unininstallProvider(action.bundleName);
                    if (removeProviderToConfig != null) {
                        providersMap.put(removeProviderToConfig, Boolean.FALSE);
                    }
                }
            }
        }
        
        if (!providersMap.isEmpty()) {
            setExtProvidersToConfiguration(providersMap);
        }
    }

    /**
     * The bundle is checked again because its content is read now, not when it was queued. A name
     * already recorded is left alone even with another version, since version changes arrive as
     * UPDATE. Only a first install of a non-default provider returns its name for the extended
     * list.
     */
    private String installProvider(ProviderAction action) {
        boolean updateConfiguration = false;
        String providerName = action.bundleName;
        Bundle bundle = action.bundle;
        if (isMetadataProvider(bundle)) {
            boolean isInstalled = installedMetadataBundles.containsKey(providerName);
            if (!isInstalled) {
                installedMetadataBundles.put(providerName, bundle.getVersion());
                if (!defaultMetadataProviders.contains(providerName)) {
                    updateConfiguration = true;
                }
                installMetadata(bundle);
            }
        }
        
        return updateConfiguration ? providerName : null;
    }

    /**
     * Uninstalls the metadata of the provider and returns its name to be removed from the configuration.
     */
    private String unininstallProvider(String providerName) {
        // Removing from the pending set comes first, so an uninstalled provider no longer holds
        // back service registration.
        if (providerName == null) {
            return null;
        }
        removePendingMetadataProvider(providerName, false);
        installedMetadataBundles.remove(providerName);
        uninstallMetadata(providerName);
        
        return providerName;
    }

    /**
     * Works only when the bundle has no recorded version or a different one. A bundle with no
     * recorded version is recorded and, unless it is default, reported as new. Then at most one
     * configured extended provider that is not this bundle, not installed and not default has its
     * metadata deleted and is reported as removed. Example: ext list [a, b], a updated and b gone
     * gives [b, null] when a was recorded.
     */
    private String[] updateProvider(Bundle bundle) {
        String newSymbolicName = null;
        String oldSymbolicName = null;
        if (isMetadataProvider(bundle)) {
            String symbolicName = bundle.getSymbolicName();
            boolean doUpdate = false;
            boolean checkSymbolicName = false;
            Version version = installedMetadataBundles.get(symbolicName);
            if (version == null) {
                doUpdate = true;
            } else if (!version.equals(bundle.getVersion())) {
                doUpdate = true;
            }
            if (doUpdate) {
                if (version == null) {
                    checkSymbolicName = true;
                    installedMetadataBundles.put(symbolicName, bundle.getVersion());
                }

                //Only one provider that is no longer in the system is uninstalled,
                //and only if it's in the configuration.
                List bundlesNames = new ArrayList();
                // Names of every bundle in the framework with a symbolic name, used to tell which
                // configured providers are gone.
                Bundle[] bundles = bc.getBundles();
                for (int i = 0; i < bundles.length; i++) {
                    String symName = bundles[i].getSymbolicName();
                    if (symName != null) {
                        bundlesNames.add(symName);
                    }
                }
                
                Object[] providers = getExtProvidersFromConfiguration();
                if (providers != null) {
                    for (int i = 0; i < providers.length; i++) {
                        String providerName = (String) providers[i];
                        if (!symbolicName.equals(providerName) && !bundlesNames.contains(providerName)
                                && !defaultMetadataProviders.contains(providerName)) {
                            //Only removing provider
                            uninstallMetadata(providerName);
                            installedMetadataBundles.remove(providerName);
                            oldSymbolicName = providerName;
                            break;
                        }
                    }
                }
                
                // Parses only when doUpdate is true; an UPDATE with an unchanged recorded version
                // leaves the stored metadata as it is.
                installMetadata(bundle);
                
                if (checkSymbolicName) {
                    if (!defaultMetadataProviders.contains(symbolicName)) {
                        newSymbolicName = symbolicName;
                    }
                }
            }
        }
        return new String[] {oldSymbolicName, newSymbolicName};
    }

    /**
     * Install metadata for specified provider.
     * @param bundle
     */
    private void installMetadata(Bundle bundle) {
        try {
            String symbolicName = bundle.getSymbolicName();
            // The store location is derived from the symbolic name alone, so every version of one
            // provider uses the same entry.
            String[] resDBPath = ZCLMetaDataManager.genBundleResourcesDBPath(symbolicName);
            ZCLBundleResources bundleResource = null;
            // A stored entry whose version equals the bundle's is restored without parsing. A
            // different or missing stored version, or a failure while loading it, deletes the old
            // entry so the bundle is parsed again from scratch.
            if (zclManager.isPresentDB(resDBPath)) {
                try {
                    bundleResource = new ZCLBundleResources(resDBPath);
                    if (bundleResource.getVersion() != null && bundleResource.getVersion().equals(bundle.getVersion())) {
                        zclManager.restoreZCLBundleResources(bundleResource);
                        removePendingMetadataProvider(symbolicName, true);
                        return;
                    }
                } catch (Throwable ex) {
                    activator.log.warning("Incompatible metadata changes, the old DB structure will be deleted - " + symbolicName, ex);
                }
                //Clear old
                uninstallMetadata(symbolicName);
                bundleResource = null;
            }
            
            if (bundleResource == null) {
                bundleResource = new ZCLBundleResources();
            }
            //Set default provider
            bundleResource.setDefaultProvider(defaultMetadataProviders.contains(symbolicName));
            //Set providers name
            bundleResource.setProviderName(symbolicName);
            //Set providers version
            bundleResource.setVersion(bundle.getVersion());
            //Set providers last modified
            bundleResource.setLastModified(bundle.getLastModified());

            // A parse error is logged but the finally block still stores whatever was collected,
            // saves the store and clears the pending entry, so a provider with bad XML does not
            // hold back service registration.
            try {              
                zclManager.parseMetadata(bundleResource, bundle);
            } catch (Exception e) {
                activator.log.error("An error has occurred while parsing metadata from bundle \"" + bundle.getSymbolicName() + "\".", e);
            } finally {
                //Store description into db
                bundleResource.store(resDBPath);
                //Save representation into backing storage.
                zclManager.saveDB();
                removePendingMetadataProvider(symbolicName, true);
            }

            if (activator.log.getDebug()) {
                activator.log.debug("[MetaData] Installed ZigBee metadata provider: "
                        + bundle.getSymbolicName() + ", " + Arrays.asList(resDBPath), null);
            }
        } catch (Exception ex) {
            // Catches failures outside parsing, such as storing or loading the entry; in that path
            // the provider stays in the pending set.
            activator.log.error("An error has occurred while installing metadata from bundle \""
                    + bundle.getSymbolicName() + "\".", ex);
        }
    }

    /**
     * Uninstall metadata for specified provider.
     * @param bundleSymbolicName
     */
    private void uninstallMetadata(String bundleSymbolicName) {
        // Reads the resource paths recorded at install time. If loading them fails, forceRestore
        // fills a fresh object and its paths are used instead. When no stored entry exists, only
        // the entry path itself is deleted and no events are sent.
        String[] resDBPath = ZCLMetaDataManager.genBundleResourcesDBPath(bundleSymbolicName);
        String[][] resources = null;
        ZCLBundleResources bundleResource = null;
        try {
            if (zclManager.isPresentDB(resDBPath)) {
                bundleResource = new ZCLBundleResources(resDBPath);
                resources = bundleResource.getResourcesPaths();
            }
        } catch (Exception ex) {
            activator.log.warning("Error occures while uninstall metadata from bundle \"" + bundleSymbolicName + "\".", ex);
            bundleResource = new ZCLBundleResources();
            this.zclManager.forceRestore(resDBPath, bundleResource);
            resources = bundleResource.getResourcesPaths();
        }

        //Clear the active cache of the ZCLMetaDataManager.
        this.zclManager.clearCache();

        //Clear all resources
        List deletePaths = new ArrayList(1 + (resources == null ? 0 : resources.length));
        // The provider's own entry is always deleted, even when it recorded no resources.
        deletePaths.add(resDBPath);
        if (resources != null) {
            boolean isDefaultProvider = defaultMetadataProviders.contains(bundleSymbolicName);
            for (int i = 0; i < resources.length; i++) {
                // A non-default provider may not remove public cluster descriptions; those paths
                // are logged and kept, and their ids are left in place.
                if (ZCLMetaDataManager.isPublicClusterDBPath(resources[i]) && !isDefaultProvider) {
                    String clusterId = resources[i][resources[i].length - 1];
                    activator.log.error("ZCL provider \"" + bundleSymbolicName + "\" hasn't permission to uninstall (install) general cluster description \""
                            + clusterId + "\", " + Arrays.asList(resources[i]), null);
                } else {
                    //Clear reference IDs for the resources
                    zclManager.clearResourceIds(resources[i]);
                    deletePaths.add(resources[i]);
                }
            }
        }

        // The events below are built from paths that are really deleted, so the kept public paths
        // send no notification.
        String[][] deletePathsArr = new String[deletePaths.size()][];
        deletePaths.toArray(deletePathsArr);

        List clusterPathsToClean = new ArrayList();
        List clusterParentPathsToClean = new ArrayList();
        List devicesProfilePath = new ArrayList();
        
        if (bundleResource != null) {
            for (int i = 0; i < deletePathsArr.length; i++) {
                // Segment 1 picks the kind of resource: "clusters", "devices" or "profiles".
                // Cluster paths look like public/cluster[/rev],
                // profiles/profile/cluster[/derived]/rev or
                // manufacturers/code/cluster[/derived]/rev, where a "derived" segment marks a
                // derived description. Fields not in the path stay -1.
                if (deletePathsArr[i].length >= 3) {
                    String metadataProvider = bundleSymbolicName;
                    String metadataProviderVersion = bundleResource.getVersion() != null
                            ? bundleResource.getVersion().toString() : null;
                    if ("clusters".equals(deletePathsArr[i][1])) {
                        int clusterId = -1;
                        int revision = -1;
                        boolean isBase = true;
                        int profileId = -1;
                        int manufacturerCode = -1;
                        if ("public".equals(deletePathsArr[i][2]) && deletePathsArr[i][3] != null) {
                            clusterId = Integer.parseInt(deletePathsArr[i][3]);
                            if (deletePathsArr[i].length > 4) {
                                // Example: {p, "clusters", "public", "6", "derived", "2"} gives
                                // cluster 6, DERIVED, revision 2, and the parent {p, "clusters",
                                // "public", "6", "derived"} is kept for cleanup. A four-segment
                                // public path gives the cluster with revision -1 and no parent.
                                if (deletePathsArr[i].length == 6 && "derived".equals(deletePathsArr[i][4])) {
                                    isBase = false;
                                    revision = Integer.parseInt(deletePathsArr[i][5]);
                                } else {
                                    revision = Integer.parseInt(deletePathsArr[i][4]);
                                }
                                String[] parentPath = new String[deletePathsArr[i].length - 1];
                                System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                                if (!isIn(parentPath, clusterPathsToClean)) {
                                    clusterPathsToClean.add(parentPath);
                                }
                            }
                        } else if (deletePathsArr[i].length > 5 && "profiles".equals(deletePathsArr[i][2])
                                && deletePathsArr[i][3] != null && deletePathsArr[i][4] != null) {
                            // Example: {p, "clusters", "profiles", "260", "6", "1"} gives profile
                            // 260, cluster 6, BASE, revision 1. Both the path without its last
                            // segment and the one without its last two segments are queued for
                            // cleanup.
                            profileId = Integer.parseInt(deletePathsArr[i][3]);
                            clusterId = Integer.parseInt(deletePathsArr[i][4]);
                            if (deletePathsArr[i].length == 7 && "derived".equals(deletePathsArr[i][5])) {
                                isBase = false;
                                revision = Integer.parseInt(deletePathsArr[i][6]);
                            } else {
                                revision = Integer.parseInt(deletePathsArr[i][5]);
                            }
                            String[] parentPath = new String[deletePathsArr[i].length - 1];
                            System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                            if (!isIn(parentPath, clusterPathsToClean)) {
                                clusterPathsToClean.add(parentPath);
                            }
                            parentPath = new String[deletePathsArr[i].length - 2];
                            System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                            if (!isIn(parentPath, clusterParentPathsToClean)) {
                                clusterParentPathsToClean.add(parentPath);
                            }
                        } else if (deletePathsArr[i].length > 5 && "manufacturers".equals(deletePathsArr[i][2])
                                && deletePathsArr[i][3] != null && deletePathsArr[i][4] != null) {
                            // Same layout as the profile branch, with the manufacturer code in
                            // place of the profile id.
                            manufacturerCode = Integer.parseInt(deletePathsArr[i][3]);
                            clusterId = Integer.parseInt(deletePathsArr[i][4]);
                            if (deletePathsArr[i].length == 7 && "derived".equals(deletePathsArr[i][5])) {
                                isBase = false;
                                revision = Integer.parseInt(deletePathsArr[i][6]);
                            } else {
                                revision = Integer.parseInt(deletePathsArr[i][5]);
                            }
                            String[] parentPath = new String[deletePathsArr[i].length - 1];
                            System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                            if (!isIn(parentPath, clusterPathsToClean)) {
                                clusterPathsToClean.add(parentPath);
                            }
                            parentPath = new String[deletePathsArr[i].length - 2];
                            System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                            if (!isIn(parentPath, clusterParentPathsToClean)) {
                                clusterParentPathsToClean.add(parentPath);
                            }
                        }
                        // Listeners hear about every cluster path that had an id, whether base or
                        // derived.
                        if (clusterId != -1) {
                            zclManager.notifiyListeners(new ZCLMetaDataEvent(4, profileId,
                                    clusterId, revision, isBase ? ClusterDescription.Hierarchy.BASE : ClusterDescription.Hierarchy.DERIVED, manufacturerCode,
                                    metadataProvider, metadataProviderVersion));
                        }
                    } else if ("devices".equals(deletePathsArr[i][1])) {
                        // Device paths send no event; only their parent is queued for cleanup.
                        String[] parentPath = new String[deletePathsArr[i].length - 1];
                        System.arraycopy(deletePathsArr[i], 0, parentPath, 0, parentPath.length);
                        if (!isIn(parentPath, devicesProfilePath)) {
                            devicesProfilePath.add(parentPath);
                        }
                    } else if ("profiles".equals(deletePathsArr[i][1])) {
                        int profileId = Integer.parseInt(deletePathsArr[i][2]);
                        zclManager.notifiyListeners(new ZCLMetaDataEvent(4, profileId,
                                metadataProvider, metadataProviderVersion));
                    }
                }
            }
        }

        // Leaves go first, then cluster parents, grandparents and device parents, so each parent
        // delete runs after its children are gone; saveDB then persists the result once.
        zclManager.forceDelete(deletePathsArr, false);

        String[][] parentPathsToCleanArr = new String[clusterPathsToClean.size()][];
        clusterPathsToClean.toArray(parentPathsToCleanArr);
        this.zclManager.forceDelete(parentPathsToCleanArr, true);

        parentPathsToCleanArr = new String[clusterParentPathsToClean.size()][];
        clusterParentPathsToClean.toArray(parentPathsToCleanArr);
        this.zclManager.forceDelete(parentPathsToCleanArr, true);
        
        parentPathsToCleanArr = new String[devicesProfilePath.size()][];
        devicesProfilePath.toArray(parentPathsToCleanArr);
        this.zclManager.forceDelete(parentPathsToCleanArr, true);
        
        zclManager.saveDB();
    }
    
    /**
     * Linear search by content, used to collect each parent path only once.
     */
    private boolean isIn(String[] path, List lPaths) {
        if (path == null || lPaths == null) {
            return false;
        }
        for (Iterator i = lPaths.iterator(); i.hasNext();) {
            if (areEqual(path, (String[]) i.next())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Element-wise string equality where equal references, including two nulls, count as equal;
     * {"a", null} equals {"a", null} but not {"a", "b"}.
     */
    private boolean areEqual(String[] s1, String[] s2) {
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        if (s1.length != s2.length) {
            return false;
        }
        for (int i = 0; i < s1.length; i++) {
            if (s1[i] == s2[i]) {
                continue;
            }
            if (s1[i] == null || s2[i] == null) {
                return false;
            }
            if (!s1[i].equals(s2[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 
     * @param providerName
     * @param isInstalled
     * @return true if the provider service is registered.
     */
    private boolean removePendingMetadataProvider(String providerName, boolean isInstalled) {
        // Registers the service whenever the set is empty after the call, even when the name was
        // not in it, so installs after the set first becomes empty also call
        // registerZCLMetaDataService.
        boolean registerService = false;
        boolean isRemoved = pendingMetadataProviders.remove(providerName);
        registerService = pendingMetadataProviders.isEmpty();
        if (activator.log.getDebug() && isRemoved) {
            if (isInstalled) {
                activator.log.debug("[MetaData] Pending \"" + providerName + "\" was installed", null);
            } else {
                activator.log.debug("[MetaData] Pending \"" + providerName + "\" was uninstalled", null);
            }
        }
        if (registerService) {
            this.activator.registerZCLMetaDataService();
        }
        return registerService;
    }

    /**
     * Checks whether the specified bundle is a ZigBee metadata providers.
     * @param bundle to check.
     * @return true if the specified bundle is a bundle providing supported ZigBee metadata, false otherwise.
     */
    private boolean isMetadataProvider(Bundle bundle) {
        try {
            // A provider needs a symbolic name and at least one .xml entry anywhere below
            // "zcl-metadata", since the search is recursive; findEntries returns null when nothing
            // matches.
            String symbolicName = bundle.getSymbolicName();
            return (symbolicName != null) && (bundle.findEntries("zcl-metadata", "*.xml",
                    true) != null);
        } catch (IllegalStateException ex) {
            // OSGi throws IllegalStateException for an uninstalled bundle, which is expected
            // during removal and logged only at debug level; any other state gets a warning.
            if (bundle.getState() != Bundle.UNINSTALLED) {
                activator.log.warning("Unable to check for ZigBee metadata!", ex);
            } else if (activator.log.getDebug()) {
                activator.log.debug("Unable to check for ZigBee metadata of uninstalled bundle!", ex);
            }
            return false;
        }
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
     */
    public void frameworkEvent(FrameworkEvent event) {
        // Covers startup with an empty pending set or with providers that never arrive. The task
        // checks the queue under lock every three seconds and registers the service once it is
        // empty. An interrupt only shortens the current sleep.
        if (event.getType() == FrameworkEvent.STARTED) {
            //Starting providers service
            this.isFrameworkStared = true;
            // Removed right away so the task is started only once.
            this.bc.removeFrameworkListener(this);
            this.tpManager.execute(new Runnable() {
                /* (non-Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                public void run() {
                    while (true) {
                        if (ZCLMetaDataConfiguration.this.activator.log.getDebug()) {
                            ZCLMetaDataConfiguration.this.activator.log.debug("[MetaData] FRAMEWORK STARTED", null);
                        }
                        boolean isEmpty;
                        synchronized (ZCLMetaDataConfiguration.this.lock) {
                            isEmpty = ZCLMetaDataConfiguration.this.providerActionQueue.isEmpty();
                        }
                        if (isEmpty) {
                            ZCLMetaDataConfiguration.this.activator.registerZCLMetaDataService();
                            return;
                        }
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException ex) { }
                    }
                }
            }, "Register ZCLMetadataProvider service on start up.");
        }
    }

    /**
     * Clearing the flag and the queue, then calling notifyAll, ends the worker's wait; queued
     * actions are dropped. A drain already in progress holds the lock, so this blocks until that
     * drain finishes. The bundle listener is not removed here.
     */
    void dispose() {
        this.runningQueue = false;
        synchronized (lock) {
            this.providerActionQueue.clear();
            this.lock.notifyAll();
        }
    }

    /**
     * Applies the add and remove markers to the extended list. A missing dictionary or key starts
     * an empty list. Example: ext [a, b] with {b: FALSE, c: TRUE} becomes [a, c]. The list is put
     * back as a List, replacing any comma-separated String, and update() runs only when something
     * changed.
     */
    private void setExtProvidersToConfiguration(Map providersMap) {
        Configuration providersConfig = getZCLMetadataProvidersConfig();
        if (providersConfig != null) {
            List providers = null;
            Dictionary properties = providersConfig.getProperties();
            if (properties == null) {
                activator.log.info("Set extended providers. No configuration properties for pid: "
                        + ZCLMetaDataConfiguration.METADATA_PROVIDERS_CONFIG_PID);
                properties = new Hashtable();
            } else {
                providers = list(properties.get(METADATA_PROVIDERS_EXTENDED));
            }
            if (providers == null) {
                providers = new ArrayList();
                properties.put(METADATA_PROVIDERS_EXTENDED, providers);
            }
            boolean updateConfig = false;
            for (Iterator it = providersMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String providerName = (String) entry.getKey();
                Boolean add = (Boolean) entry.getValue(); 
                if (add.booleanValue()) {
                    if (!providers.contains(providerName)) {
                        providers.add(providerName);
                        updateConfig = true;
                    }
                } else {
                    if (providers.remove(providerName)) {
                        updateConfig = true;
                    }
                }
            }
            if (updateConfig) {
                properties.put(METADATA_PROVIDERS_EXTENDED, providers);
                try {
                    providersConfig.update(properties);
                } catch (IOException ex) {
                    activator.log.error("Error is occured while update Metadata configuration.", ex);
                }
            }
        }
    }

    /**
     * Null when Configuration Admin, the configuration, its properties or the key is absent; a
     * comma String is returned split into names.
     */
    private Object[] getExtProvidersFromConfiguration() {
        Configuration providersConfig = getZCLMetadataProvidersConfig();
        if (providersConfig != null) {
            Dictionary properties = providersConfig.getProperties();
            if (properties != null) {
                List providers = list(properties.get(METADATA_PROVIDERS_EXTENDED));
                return providers == null ? null : providers.toArray();
            }
            activator.log.info("Get extended providers. No configuration properties for pid: "
                    + ZCLMetaDataConfiguration.METADATA_PROVIDERS_CONFIG_PID);
        }
        return null;
    }

    /**
     * Matches configurations by service.pid and uses the first; listConfigurations returns null
     * when none match. An I/O or filter error is logged and treated as no configuration.
     */
    private Configuration getZCLMetadataProvidersConfig() {
        try {
            ConfigurationAdmin cAdmin = ZCLMetaDataConfiguration.this.activator.getConfigAdmin();
            if (cAdmin == null) {
                return null;
            }
            String filter = "(" + Constants.SERVICE_PID + "=" + ZCLMetaDataConfiguration.METADATA_PROVIDERS_CONFIG_PID
                    + ")";
            Configuration[] configs = cAdmin.listConfigurations(filter);
            if (configs != null && configs.length > 0) {
                return configs[0];
            }
        } catch (IOException | InvalidSyntaxException ex) {
            activator.log.error("Error is occured while get Metadata configuration.", ex);
        }
        return null;
    }
}
