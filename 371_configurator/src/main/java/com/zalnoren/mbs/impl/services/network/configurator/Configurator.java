package com.zalnoren.mbs.impl.services.network.configurator;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The purpose of this class is to host the logic of the Network Configurator.
 * 
 */
public class Configurator implements
        EventHandler,
        ServiceTrackerCustomizer,
        PrivilegedDispatcher {

    /** Separator of the IPs in a list value. */
    private static final String LIST_SEPARATOR = ",";

    /** Logging message. */
    private static final String FAILED_MSG = "[Configurator] Failed to process configuration!";

    /** Fields accesses lock. */
    private final Object fieldsLock = new Object();

    /** Configuration updates lock. */
    private final Object updatesLock = new Object();

    /** Configurator handler registration. */
    private ServiceRegistration eventHandlerReg;

    /** Configurations logic. */
    private NetConfigurationsManager configManager;

    /** Used for bundle actions and dynamic reconfiguration. */
    private BundleContext bc;

    /** Worker thread that applies the queued updates. */
    private ConfiguratorThread configThread;

    /** Used for dynamic reconfiguration. */
    private ServiceTracker configAdminTracker;

    /** Tracks the NetworkManager service. */
    private ServiceTracker netManagerTracker;

    /** The current network manager, used for the initial updates. */
    private NetworkManager netManager;

    /**
     * Starts the Network Configurator.
     * 
     * @param context
     *            bundle context
     */
    public void start(BundleContext context) {
        if (Activator.debug) {
            Activator.debug("[Configurator] Start Configurator.");
        }

        synchronized (fieldsLock) {
            bc = context;
            configAdminTracker = new ServiceTracker(bc, ConfigurationAdmin.class.getName(), null);
            configAdminTracker.open();
            netManagerTracker = new ServiceTracker(bc, NetworkManager.class.getName(), this);
            netManagerTracker.open();

            configManager = new NetConfigurationsManager();
            configManager.start(context);
        }

        // event topics
        Dictionary regProps = new Hashtable<String, String[]>(1, 1f);
        regProps.put("event.topics", new String[]{
            "NetworkAdapter/*", "NetworkConnection/*"
        });
        eventHandlerReg = context.registerService(EventHandler.class.getName(), this, regProps);

        // Also called from addingService once a NetworkManager appears; here it only produces
        // updates if a manager was already tracked when the tracker opened.
        doInitialUpdates();
    }

    /**
     * Stops the Network Configurator.
     * 
     * @param context
     *            bundle context
     */
    public void stop(BundleContext context) {
        if (Activator.debug) {
            Activator.debug("[Configurator] Stop Configurator.");
        }

        // The handler is unregistered first so that no new events enqueue work while the worker
        // and managers are being torn down.
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }

        synchronized (fieldsLock) {
            if (configThread != null) {
                // stopRunning drops queued updates; an update already being applied finishes, and
                // later calls to enqueueUpdates on this thread return false.
                configThread.stopRunning();
                configThread = null;
            }
            // cancel possible stalled configuration
            // manager actions

            if (configManager != null) {
                configManager.stop(context);
                configManager = null;
            }

            if (netManagerTracker != null) {
                netManagerTracker.close();
                netManagerTracker = null;
            }

            if (configAdminTracker != null) {
                configAdminTracker.close();
                configAdminTracker = null;
            }

            bc = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi
     * .framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {
        // Called by the tracker opened in start, so bc is set before any call here.
        Object service = bc.getService(reference);

        if (service instanceof NetworkManager) {
            boolean doInitialUpdates = false;
            synchronized (fieldsLock) {
                // Only the first NetworkManager seen becomes current and triggers the initial
                // updates; later ones are tracked but ignored while it is present.
                if (netManager == null) {
                    netManager = (NetworkManager) service;
                    doInitialUpdates = true;
                }
            }

            // Initial updates run outside fieldsLock because doInitialUpdates takes updatesLock
            // first and then fieldsLock.
            if (doInitialUpdates) {
                doInitialUpdates();
            }
        }

        return service;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi
     * .framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference reference, Object service) {
        // not interesting
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org
     * .osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference reference, Object service) {
        synchronized (fieldsLock) {
            // When the current manager goes away, the tracker's remaining service, or null,
            // becomes current; no initial updates are redone for the replacement.
            if (netManager == service) {
                netManager = (NetworkManager) netManagerTracker.getService();
            }
        }

        bc.ungetService(reference);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        // Only NetworkEvent instances carry the adapter and connection needed to build an update;
        // other events on the subscribed topics are ignored.
        if (!((Object) event instanceof NetworkEvent)) {
            return;
        }

        try {
            // Runs handleEvent0 through dispatchPrivileged; checked exceptions from the privileged
            // call are dropped and runtime exceptions passed on.
            PrivilegedRunner.doPrivileged(null, this, -1, event);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // NOP
        }
    }

    private void handleEvent0(Event event) {
        NetConfiguration[] configs;
        synchronized (fieldsLock) {
            if (configManager == null) {
                return;
            }

            // Configurations are read under fieldsLock so stop cannot clear configManager in
            // between; filtering and update generation then run without the lock.
            configs = configManager.getConfigurations(event.getTopic());
            if (configs.length == 0) {
                return;
            }
        }

        NetworkAdapter adapter = ((NetworkEvent) (Object) event).getNetworkAdapter();
        // A null adapter name still matches configurations with no interfaces or an empty
        // interface entry.
        configs = filterConfigurations(configs, adapter != null ? adapter.getName() : null);
        if (configs.length == 0) {
            return;
        }

        List updates = new ArrayList();
        for (int i = 0; i < configs.length; i++) {
            NetUpdateInfo updateInfo = generateUpdateInfo((NetworkEvent) (Object) event, configs[i]);

            if (updateInfo != null) {
                updates.add(updateInfo);
            }
        }

        if (updates.isEmpty()) {
            return;
        }

        // updatesLock is taken before fieldsLock here, the same order used by doInitialUpdates;
        // the worker holds updatesLock while its update steps take fieldsLock, so reversing the
        // order anywhere could deadlock.
        synchronized (updatesLock) {
            synchronized (fieldsLock) {
                // enqueueUpdates returns false once this thread has drained its queue and stopped,
                // so a new thread is created and started; a stopped thread cannot be restarted.
                if (configThread == null || !configThread.enqueueUpdates(updates)) {
                    configThread = new ConfiguratorThread();
                    configThread.enqueueUpdates(updates);
                    configThread.start();
                }
            }
        }
    }

    /**
     * Generates and performs initial reconfiguration updates (if any exists).
     */
    private void doInitialUpdates() {
        // Generation runs under updatesLock so it reads system properties and configurations while
        // no queued update is being applied.
        synchronized (updatesLock) {
            List updates = generateInitialUpdates();
            if (!updates.isEmpty()) {
                synchronized (fieldsLock) {
                    if (configThread == null || !configThread.enqueueUpdates(updates)) {
                        configThread = new ConfiguratorThread();
                        configThread.enqueueUpdates(updates);
                        configThread.start();
                    }
                }

            }
        }
    }

    /**
     * Generates a network update object for the specified configuration from
     * the specified event.
     * 
     * @param ne
     *            the network event.
     * @param config
     *            the network configuration.
     * @return Returns a NetUpdateInfo object for the specified configuration
     *         from the specified event.
     */

    private static NetUpdateInfo generateUpdateInfo(NetworkEvent ne, NetConfiguration config) {
        String topic = ne.getTopic();
        // Added, Enabled and Linked topics add every IP of the adapter's connections; the Removed
        // group below removes them. An event with no adapter or no IP yields no update.
        if ("NetworkAdapter/Added".equals(topic)
                || "NetworkAdapter/Enabled".equals(topic)
                || "NetworkAdapter/Linked".equals(topic)) {
            NetworkAdapter adapter = ne.getNetworkAdapter();
            if (adapter != null) {
                return new NetUpdateInfo(config, getIPs(adapter), true);
            }
        } else if ("NetworkAdapter/Removed".equals(topic)
                || "NetworkAdapter/Disabled".equals(topic)
                || "NetworkAdapter/Unlinked".equals(topic)) {
            NetworkAdapter adapter = ne.getNetworkAdapter();
            if (adapter != null) {
                return new NetUpdateInfo(config, getIPs(adapter), false);
            }
        } else if ("NetworkConnection/Created".equals(topic)
                || "NetworkConnection/Connected".equals(topic)
                || "NetworkConnection/Enabled".equals(topic)) {
            NetworkConnection connection = ne.getNetworkConnection();
            if (connection != null) {
                // The connection IP is read from its current status under the key "IP"; with no IP
                // there is nothing to add or remove, so no update is made.
                String ip = (String) connection.getCurrentStatus().get("IP");
                if (ip != null) {
                    return new NetUpdateInfo(config, new String[]{
                        ip
                    }, true);
                }
            }
        } else if ("NetworkConnection/Destroyed".equals(topic)
                || "NetworkConnection/Disconnected".equals(topic)
                || "NetworkConnection/Disabled".equals(topic)) {
            NetworkConnection connection = ne.getNetworkConnection();
            if (connection != null) {
                String ip = (String) connection.getCurrentStatus().get("IP");
                if (ip != null) {
                    return new NetUpdateInfo(config, new String[]{
                        ip
                    }, false);
                }
            }
        }
        return null;
    }

    /**
     * Generates the initial network configuration updates (if any exists).
     * Generates network updates objects based on the current state of the
     * NetworkService. An initial network update object is generated for each
     * configuration that should apply on IPs which are already present
     * in the NetworkService. For example, if interested in
     * NetworkAdapter/Added but the IP of an already added NetworkAdapter is not
     * written in the system properties or configurations defined in the
     * specified NetConfiguration, an initial update object with the missing
     * IPs is generated.
     * 
     * Additionally, concerning removal, an initial update object is generated
     * for IPs which are not currently present in the NetworkService but are
     * already used for some configuration defined in the specified
     * NetConfiguration.
     * 
     * 
     * @return Returns a list with configuration updates for all
     *         interested-in.
     */
    private List generateInitialUpdates() {
        List result = new ArrayList();

        NetworkManager netMan = null;
        NetConfiguration[] configs = null;
        ConfigurationAdmin configAdmin = null;
        synchronized (fieldsLock) {
            if (configAdminTracker != null) {
                configAdmin = (ConfigurationAdmin) configAdminTracker.getService();
            }
        }

        if (configAdmin == null) {
            return result;
        }

        try {
            Configuration[] factoryConfigs = configAdmin
                    .listConfigurations("(service.factoryPid=network.configurator.factory.pid)");
            if (null != factoryConfigs) {
                configs = new NetConfiguration[factoryConfigs.length];
                for (int i = 0; i < factoryConfigs.length; i++) {
                    configs[i] = new NetConfiguration(factoryConfigs[i].getProperties());
                }
            }
        } catch (Exception e) {
            Activator.error("[Configurator] Failed to obtain initial configurations", e);
            return result;
        }

        // initial configurations are ready

        synchronized (fieldsLock) {
            netMan = netManager;
        }

        // Without a network manager there is no current state to compare against, so no initial
        // updates are produced.
        if (netMan == null || configs == null) {
            return result;
        }

        NetworkAdapter[] allAdapters = netMan.getNetworkAdapters();

        for (int i = 0; i < configs.length; i++) {
            NetConfiguration config = configs[i];

            String[] triggers = config.getTriggers();

            boolean interestedInAdd = false;
            boolean interestedInRemove = false;
            // A configuration is interested in adding if any trigger is in the add group, and in
            // removing if any is in the remove group; both can be true, giving two updates.
            for (int j = 0; j < triggers.length; j++) {
                String topic = triggers[j];

                if ("NetworkAdapter/Added".equals(topic)
                        || "NetworkAdapter/Enabled".equals(topic)
                        || "NetworkAdapter/Linked".equals(topic)
                        || "NetworkConnection/Created".equals(topic)
                        || "NetworkConnection/Connected".equals(topic)
                        || "NetworkConnection/Enabled".equals(topic)) {
                    interestedInAdd = true;
                    break;
                }
            }

            for (int j = 0; j < triggers.length; j++) {
                String topic = triggers[j];

                if ("NetworkAdapter/Removed".equals(topic)
                        || "NetworkAdapter/Disabled".equals(topic)
                        || "NetworkAdapter/Unlinked".equals(topic)
                        || "NetworkConnection/Destroyed".equals(topic)
                        || "NetworkConnection/Disconnected".equals(topic)
                        || "NetworkConnection/Disabled".equals(topic)) {
                    interestedInRemove = true;
                    break;
                }
            }

            if (!interestedInAdd && !interestedInRemove) {
                continue;
            }

            NetworkAdapter[] adapters = getAdaptersForConfig(config, allAdapters);

            // currIPs may hold duplicates when connections share an IP; the result sets below
            // remove them.
            List currIPs = new ArrayList();
            // IPs used in the configuration
            // that are currently present in the NetworkService
            for (int j = 0; j < adapters.length; j++) {
                String[] adapterIPs = getIPs(adapters[j]);
                for (int k = 0; k < adapterIPs.length; k++) {
                    currIPs.add(adapterIPs[k]);
                }
            }

            // Removal is queued before addition for the same configuration, so both apply in that
            // order.
            if (interestedInRemove) {
                Set ipsToRemove = new HashSet();
                // IPs to be removed from some of the current
                // configurations
                ipsToRemove.addAll(getObsoleteIPsInSysProps(currIPs, config));
                // IPs that are obsolete and will be searched for removal
                ipsToRemove.addAll(getObsoleteIPsInConfigs(currIPs, config));

                if (!ipsToRemove.isEmpty()) {
                    result
                            .add(new NetUpdateInfo(
                                    config,
                                    (String[]) ipsToRemove.toArray(new String[ipsToRemove.size()]),
                                    false));
                }
            }

            if (interestedInAdd) {
                Set ipsToAdd = new HashSet();
                // IPs to be added to some of the current
                // configurations
                ipsToAdd.addAll(getMissingIPsInSysProps(currIPs, config));
                // IPs that are missing and will be searched for adding
                ipsToAdd.addAll(getMissingIPsInConfigs(currIPs, config));

                if (!ipsToAdd.isEmpty()) {
                    result.add(new NetUpdateInfo(config, (String[]) ipsToAdd
                            .toArray(new String[ipsToAdd.size()]), true));
                }
            }
        }

        return result;
    }

    /**
     * Helper method. Update the system properties according to the given update
     * information.
     * 
     * @param updateInfo
     *            the object with the configuration that will be updated, the
     *            IPs of the event that triggered the update calls and the type
     *            of the update (IPs are added or removed).
     */
    private static void doUpdateSysProps(NetUpdateInfo updateInfo) {
        // Each listed system property is rewritten even if its value does not change; an unset
        // property becomes the joined list, possibly empty.
        String[] sysProps = updateInfo.getConfiguration().getSysProps();
        for (int i = 0; i < sysProps.length; i++) {
            String val = System.getProperty(sysProps[i]);
            String newVal = updateIPs((val != null ? val : ""), updateInfo);
            System.setProperty(sysProps[i], newVal);
        }
    }

    /**
     * Update the configurations from configuration administration with values
     * according to the given update information.
     * 
     * @param updateInfo
     *            the object with the configuration that will be updated, the
     *            IPs of the event that triggered the update calls and the type
     *            of the update (IPs are added or removed).
     */
    private void doUpdateConfigurations(NetUpdateInfo updateInfo) {
        TargetConfiguration[] targetConfigs = updateInfo.getConfiguration().getConfigurations();
        if (targetConfigs.length == 0) {
            return;
        }

        ConfigurationAdmin configAdmin = null;
        synchronized (fieldsLock) {
            if (configAdminTracker != null) {
                configAdmin = (ConfigurationAdmin) configAdminTracker.getService();
            }
        }

        if (configAdmin == null) {
            return;
        }

        for (int i = 0; i < targetConfigs.length; i++) {

            try {
                Configuration[] configs = configAdmin.listConfigurations(targetConfigs[i]
                        .getFilter());
                if (configs == null) {
                    continue;
                }

                String[] propNames = targetConfigs[i].getProps();
                for (int j = 0; j < configs.length; j++) {
                    for (int k = 0; k < propNames.length; k++) {
                        Object newVal;
                        // Properties are fetched again for each property name so each update
                        // builds on the dictionary just stored for the previous name.
                        Dictionary properties = configs[j].getProperties();
                        Object val = properties.get(propNames[k]);

                        // A String value stays a comma-joined String and a String[] stays an
                        // array; other types are left unchanged.
                        if (val instanceof String) {
                            newVal = updateIPs((String) val, updateInfo);
                        } else if (val instanceof String[]) {
                            newVal = updateIPs((String[]) val, updateInfo);
                        } else {
                            // don't know how to process this val
                            continue;
                        }

                        properties.put(propNames[k], newVal);
                        // A failure listing or updating aborts the remaining configurations for
                        // this target only; the next target is still tried.
                        configs[j].update(properties);
                    }
                }
            } catch (Exception e) {
                Activator.error("[Configurator] Failed to perform configuration update!", e);
            }
        }
    }

    /**
     * Returns the IPs from the specified list that are missing in the system
     * properties of the specified configuration.
     * 
     * @param currIPs
     *            the list of IP addresses.
     * @param config
     *            network configuration.
     * @return Returns a collection containing the missing IPs.
     */
    private static Collection getMissingIPsInSysProps(Collection currIPs, NetConfiguration config) {
        Set result = new HashSet();
        String[] sysProps = config.getSysProps();
        if (sysProps.length == 0 || currIPs.isEmpty()) {
            return result;
        }

        for (int i = 0; i < sysProps.length; i++) {
            String val = System.getProperty(sysProps[i]);
            // An unset or empty property means every current IP is missing, so the input
            // collection itself is returned rather than a copy.
            if (val == null || val.length() == 0) {
                // all IPs can be added
                return currIPs;
            }

            // IPs missing from any one listed property are collected; e.g. properties "a,b" and
            // "b" with current IPs a and b give {a}.
            String[] valIPs = Util.split(val, LIST_SEPARATOR);
            Iterator it = currIPs.iterator();
            while (it.hasNext()) {
                String ip = (String) it.next();
                boolean found = false;
                for (int p = 0; p < valIPs.length; p++) {
                    if (ip.equals(valIPs[p])) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    result.add(ip);
                }
            }
        }

        return result;
    }

    /**
     * Checks whether there is in the system properties of the specified
     * configuration a value that is missing in the specified list of IPs.
     * 
     * @param currIPs
     *            the list of IP addresses.
     * @param config
     *            network configuration.
     * @return Returns a collection containing the obsolete IPs.
     */
    private static Collection getObsoleteIPsInSysProps(Collection currIPs, NetConfiguration config) {
        Set result = new HashSet();
        String[] sysProps = config.getSysProps();
        if (sysProps.length == 0) {
            return result;
        }

        for (int i = 0; i < sysProps.length; i++) {
            String val = System.getProperty(sysProps[i]);
            if (val == null || val.length() == 0) {
                continue;
            }

            String[] valIPs = Util.split(val, LIST_SEPARATOR);
            for (int j = 0; j < valIPs.length; j++) {
                if (!currIPs.contains(valIPs[j])) {
                    result.add(valIPs[j]);
                }
            }
        }

        return result;
    }

    /**
     * Returns the IPs from the specified list that are missing in the
     * properties of the target configurations of the specified configuration.
     * 
     * @param currIPs
     *            the list of IPs to be checked.
     * @param config
     *            network configuration.
     * @return Returns a collection containing the missing IPs.
     */
    private Collection getMissingIPsInConfigs(Collection currIPs, NetConfiguration config) {
        Set result = new HashSet();
        TargetConfiguration[] targetConfigs = config.getConfigurations();
        if (targetConfigs.length == 0 || currIPs.isEmpty()) {
            return result;
        }

        ConfigurationAdmin configAdmin = null;
        synchronized (fieldsLock) {
            if (configAdminTracker != null) {
                configAdmin = (ConfigurationAdmin) configAdminTracker.getService();
            }
        }

        if (configAdmin == null) {
            return result;
        }

        for (int i = 0; i < targetConfigs.length; i++) {
            Configuration[] configs = null;
            try {
                configs = configAdmin.listConfigurations(targetConfigs[i].getFilter());
            } catch (Exception e) {
                Activator.error(FAILED_MSG, e);
            }

            if (configs == null) {
                continue;
            }

            String[] propNames = targetConfigs[i].getProps();
            for (int j = 0; j < configs.length; j++) {
                for (int k = 0; k < propNames.length; k++) {

                    String[] valIPs;
                    Object val = configs[j].getProperties().get(propNames[k]);
                    if (val instanceof String) {
                        valIPs = ((String) val).length() > 0 ? Util.split((String) val,
                                LIST_SEPARATOR) : new String[0];
                    } else if (val instanceof String[]) {
                        valIPs = (String[]) val;
                    } else {
                        // don't know what to do with this kind
                        // of
                        // values
                        continue;
                    }

                    // An empty value in any target property means all current IPs are missing; the
                    // method returns at once, ignoring other properties.
                    if (valIPs.length == 0) {
                        // all IPs can be added
                        return currIPs;
                    }

                    Iterator it = currIPs.iterator();
                    while (it.hasNext()) {
                        String ip = (String) it.next();
                        boolean found = false;
                        for (int p = 0; p < valIPs.length; p++) {
                            if (ip.equals(valIPs[p])) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            result.add(ip);
                        }
                    }

                }
            }
        }

        return result;
    }

    /**
     * Checks whether the properties of all previous completed configural
     * operations contain a value, which is missing in the specified list of
     * IPs.
     * 
     * @param currIPs
     *            The list of IPs to be checked.
     * @param config
     *            network configuration.
     * @return Returns a collection containing the obsolete IPs.
     */
    private Collection getObsoleteIPsInConfigs(Collection currIPs, NetConfiguration config) {
        Set result = new HashSet();

        TargetConfiguration[] targetConfigs = config.getConfigurations();
        if (targetConfigs.length == 0) {
            return result;
        }

        ConfigurationAdmin configAdmin = null;
        synchronized (fieldsLock) {
            if (configAdminTracker != null) {
                configAdmin = (ConfigurationAdmin) configAdminTracker.getService();
            }
        }

        if (configAdmin == null) {
            return result;
        }

        for (int i = 0; i < targetConfigs.length; i++) {
            Configuration[] configs = null;
            try {
                configs = configAdmin.listConfigurations(targetConfigs[i].getFilter());
            } catch (Exception e) {
                Activator.error(FAILED_MSG, e);
            }

            if (configs == null) {
                continue;
            }

            String[] propNames = targetConfigs[i].getProps();
            for (int j = 0; j < configs.length; j++) {
                for (int k = 0; k < propNames.length; k++) {

                    String[] valIPs;
                    Object val = configs[j].getProperties().get(propNames[k]);
                    if (val instanceof String) {
                        valIPs = ((String) val).length() > 0 ? Util.split((String) val,
                                LIST_SEPARATOR) : new String[0];
                    } else if (val instanceof String[]) {
                        valIPs = (String[]) val;
                    } else {
                        // don't know what to do
                        // with this kind of values
                        continue;
                    }

                    // Comparison is exact string match, so surrounding spaces in a stored value
                    // make it count as obsolete.
                    for (int p = 0; p < valIPs.length; p++) {
                        if (!currIPs.contains(valIPs[p])) {
                            result.add(valIPs[p]);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Performs the specified bundle action(s) for the specified configuration.
     * The action is performed only on the bundle with specified defined
     * bundle's symbolic name.
     * 
     * @param config
     *            the network configuration.
     */
    private void doBundleActions(NetConfiguration config) {
        // updates and bundle actions are guaranteed
        // to be processed serially
        BundleContext bc;
        synchronized (fieldsLock) {
            bc = this.bc;
        }

        if (bc == null) {
            return;
        }

        Bundle[] bundles = bc.getBundles();

        // 0 means no bundle action
        if (config.getAction() == 0) {
            return;
        }

        String[] targetBundles = config.getBundleSymbolicNames();
        for (int i = 0; i < targetBundles.length; i++) {
            String targetSymbolicName = targetBundles[i];
            if (targetSymbolicName == null) {
                continue;
            }

            Bundle targetBundle = null;
            for (int j = 0; j < bundles.length; j++) {
                // Only the first installed bundle with a matching symbolic name is acted on.
                if (targetSymbolicName.equals(bundles[j].getSymbolicName())) {
                    targetBundle = bundles[j];
                    break;
                }
            }

            if (targetBundle == null) {
                continue;
            }

            try {
                doBundleAction(targetBundle, config.getAction());
            } catch (Exception e) {
                Activator.error("[Configurator] Failed to perform bundle action!", e);
            }
        }
    }

    /**
     * Performs bundle action.
     * 
     * @param bundle
     *            the bundle object to be started or stopped.
     * @param action
     *            the action: 1 start, 2 stop, 3 restart.
     * @throws BundleException
     *             if any error occurs while stopping or starting bundle
     *             operation.
     */
    private static void doBundleAction(Bundle bundle, int action) throws BundleException {
        if (Activator.debug) {
            Activator.debug("[Configurator] doBundleAction: " + bundle + "; action: " + action);
        }
        int state = bundle.getState();

        if (state == Bundle.UNINSTALLED) {
            return;
        }

        switch (action) {
            case 1: // start
                // Start is skipped when already starting or active, and stop when stopping or not
                // started, so repeated updates do not fail.
                if (state != Bundle.STARTING && state != Bundle.ACTIVE) {
                    bundle.start();
                }
                break;
            case 2: // stop
                if (state != Bundle.STOPPING && state != Bundle.RESOLVED
                        && state != Bundle.INSTALLED) {
                    bundle.stop();
                }
                break;
            case 3: // restart
                if (state != Bundle.STOPPING && state != Bundle.RESOLVED
                        && state != Bundle.INSTALLED) {
                    bundle.stop();
                }
                // Restart always calls start, even when the stop step was skipped because the
                // bundle was not running.
                bundle.start();
                break;
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
    }

    /**
     * Helper method. Updates the specified ips String with the IP addresses
     * according to the given update information.
     * 
     * @param ips
     *            the initial IPs.
     * @param updateInfo
     *            the update information.
     * @return Returns a string, containing the updated IPs.
     */
    private static String updateIPs(String ips, NetUpdateInfo updateInfo) {
        String[] currIPs = ips.length() > 0 ? Util.split(ips, LIST_SEPARATOR) : new String[0];

        String[] newIPs = updateIPs(currIPs, updateInfo);
        StringBuffer sb = new StringBuffer();

        boolean first = true;
        for (int i = 0; i < newIPs.length; i++) {
            if (!first) {
                sb.append(LIST_SEPARATOR);
            } else {
                first = false;
            }

            sb.append(newIPs[i]);
        }

        return sb.toString();
    }

    /**
     * Helper method. Updates the specified ips array.
     * 
     * @param ips
     *            the initial IPs.
     * @param updateInfo
     *            the update information.
     * @return Returns an array , containing the updated IPs.
     */
    private static String[] updateIPs(String[] ips, NetUpdateInfo updateInfo) {
        List result = new ArrayList();
        for (int i = 0; i < ips.length; i++) {
            result.add(ips[i]);
        }

        String[] changedIPs = updateInfo.getIPs();
        for (int i = 0; i < changedIPs.length; i++) {
            if (updateInfo.isIPsAdded()) {
                // Adding skips IPs already present, keeping existing order and appending new ones
                // at the end; removing drops the first match only.
                if (!result.contains(changedIPs[i])) {
                    result.add(changedIPs[i]);
                }

            } else {
                result.remove(changedIPs[i]);
            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Helper method. Returns those configurations from the specified array,
     * applicable for the specified interface name.
     * 
     * @param configs
     *            array to be checked.
     * @param ifaceName
     *            the interface name to be checked.
     * @return Returns an array of the applicable configurations.
     */
    private static NetConfiguration[] filterConfigurations(NetConfiguration[] configs,
            String ifaceName) {
        List result = new ArrayList();
        for (int i = 0; i < configs.length; i++) {
            String[] interfaces = configs[i].getInterfaces();

            if (interfaces.length == 0) {
                result.add(configs[i]);
                continue;
            }

            for (int j = 0; j < interfaces.length; j++) {
                String iface = interfaces[j];
                // An empty interface entry matches any adapter name, like an empty interface list.
                if (iface.length() != 0 && !iface.equals(ifaceName)) {
                    continue;
                }
                result.add(configs[i]);
                break;
            }
        }

        return (NetConfiguration[]) result.toArray(new NetConfiguration[result.size()]);
    }

    private static NetworkAdapter[] getAdaptersForConfig(NetConfiguration config,
            NetworkAdapter[] adapters) {
        String[] interfaces = config.getInterfaces();
        if (interfaces.length == 0) {
            return adapters;
        }

        List result = new ArrayList();
        for (int i = 0; i < adapters.length; i++) {
            String adapterIface = adapters[i].getName();

            for (int j = 0; j < interfaces.length; j++) {
                String iface = interfaces[j];
                // Same matching rule as filterConfigurations: an empty entry matches every
                // adapter.
                if (iface.length() != 0 && !iface.equals(adapterIface)) {
                    continue;
                }

                result.add(adapters[i]);
                break;
            }
        }

        return (NetworkAdapter[]) result.toArray(new NetworkAdapter[result.size()]);
    }

    /**
     * @param adapter
     *            the network adapter.
     * @return the adapter's IPs.
     */
    private static String[] getIPs(NetworkAdapter adapter) {
        List result = new ArrayList();

        Iterator it = adapter.getConnections().iterator();
        while (it.hasNext()) {
            NetworkConnection conn = (NetworkConnection) it.next();

            // Connections with no "IP" in their status are skipped, so the result can be empty.
            String ip = (String) conn.getCurrentStatus().get("IP");
            if (ip != null) {
                result.add(ip);
            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

// ========================================================================

    private class ConfiguratorThread extends Thread {

        /**
         * The thread's work queue.
         * 
         * @GuardedBy queue
         */
        private final List queue = new ArrayList();

        /**
         * Determines whether the thread is running.
         * 
         * @GuardedBy queue
         */
        private boolean running;

        ConfiguratorThread() {
            super("Network Configurator");

            running = true;
        }

        public void run() {

            while (isRunning()) {
                NetUpdateInfo updateInfo;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        // The thread marks itself stopped under the queue lock when it finds the
                        // queue empty, so a concurrent enqueueUpdates either lands before this
                        // check and is processed, or sees running false and makes the caller start
                        // a fresh thread; no update is left in a queue nobody drains.
                        running = false;
                        return;
                    }

                    updateInfo = (NetUpdateInfo) queue.remove(0);
                }

                // A failing update is logged and the loop moves on, so one bad configuration does
                // not stop later updates in the queue.
                try {
                    // Holding updatesLock makes each update's system property, configuration and
                    // bundle steps run as one unit, serialised with the generation of initial
                    // updates, so those never read a half-applied state.
                    synchronized (updatesLock) {
                        doUpdateSysProps(updateInfo);

                        doUpdateConfigurations(updateInfo);

                        doBundleActions(updateInfo.getConfiguration());
                    }

                } catch (Exception e) {
                    Activator.error("[Configurator] Failed to process update!", e);
                }
            }

        }

        private boolean isRunning() {
            boolean running;

            synchronized (queue) {
                running = this.running;
            }

            return running;
        }

        public void stopRunning() {
            synchronized (queue) {
                running = false;
                queue.clear();
            }
        }

        /**
         * Queues the specified update objects for configuration update.
         * 
         * @param updateInfos
         *            the list with the specified updates to be performed
         *            eventually.
         * @return Returns <code>true</code> if the specified updates are queued
         *         for configuration.
         */
        public boolean enqueueUpdates(List updateInfos) {
            synchronized (queue) {
                if (!running) {
                    return false;
                }

                queue.addAll(updateInfos);

                return true;
            }
        }
    }

// ========================================================================

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int,
     *      java.lang.Object, java.lang.Object, java.lang.Object,
     *      java.lang.Object)
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
        // Target of PrivilegedRunner.doPrivileged from handleEvent; arg1 is the event passed
        // there.
        handleEvent0((Event) arg1);
        return null;
    }
}
