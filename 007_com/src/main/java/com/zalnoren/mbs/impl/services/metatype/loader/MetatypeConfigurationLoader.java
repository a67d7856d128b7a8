/*
 * Creates initial Configuration Admin configurations from the default values in bundles' metatype
 * definitions. It also deletes the configurations it created when their definitions disappear,
 * change version, or their bundle is uninstalled. A ServiceTracker waits until both a
 * MetaDataManager and a ConfigurationAdmin are available, then registers for metadata events and
 * scans the installed bundles on a background thread. Each PID's version, defining location and
 * creation marker are kept in LoaderStorage, and a framework state stamp saved at stop lets a
 * later start skip the scan when the stamp is unchanged. lockMDM and unlockMDM count running work
 * so that stop and service removal can wait for it.
 */
package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.cm.GlobalConfigProperties;
import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.MetaDataListener;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Serves as tracker customizer for the two required services, as listener for metadata events, and
 * as synchronous bundle listener for uninstalls. init must run before any callback, because it
 * sets the context, log and storage that all of them use.
 */
public class MetatypeConfigurationLoader implements MetaDataListener, ServiceTrackerCustomizer<Object, Object>,
        SynchronousBundleListener
{
    /**
     * Upper bound, passed to wait, on how long stop and removedService block while inUse is set;
     * that is 90 seconds when ticks are milliseconds.
     */
    private static final long PROCESSING_TIMEOUT = 90000L;
    /**
     * Builds an LDAP OR filter of the form (|(objectClass=<MetaDataManager
     * name>)(objectClass=<ConfigurationAdmin name>)), so that one tracker reports both service
     * kinds to addingService and removedService.
     */
    private static final String SERV_FILTER = new StringBuilder().
            append("(|(objectClass=").
            append(MetaDataManager.class.getName()).
            append(")(").
            append("objectClass").
            append('=').
            append(ConfigurationAdmin.class.getName()).
            append("))").toString();

    /**
     * Types passed to addMetaDataListener. Indices 1 and 3 are the factory kinds that
     * metaDataChanged0 tests to choose between processFactoryMTP and processMTP.
     */
    private static final String[] METADATA_TYPES = new String[]{"Config", "FactoryConfig", "ExternalConfig", "ExternalFactoryConfig"};
    /**
     * Index 1 is tested as a factory type alongside METADATA_TYPES. When createOsgiConfigs is
     * false, metaDataChanged drops every event whose type ends with "OSGi".
     */
    private static final String[] OSGI_METADATA_TYPES = new String[]{"Config_OSGi", "FactoryConfig_OSGi"};
    /**
     * Shared result of parseVerString for null, "NULL_VERSION", malformed input or more than three
     * segments. It is compared element by element and must never be modified.
     */
    private static final short[] NULL_VERSION_ARR = new short[]{0, 0, 0};
    /**
     * Modifier key read from OCDs and attribute definitions. A value equal to FALSE_VAL, ignoring
     * case, turns loading off.
     */
    private static final String LOAD_MOD = "load";
    private static final String FALSE_VAL = "false";
    /**
     * Tracks every service that matches SERV_FILTER, with this instance as customizer. It is
     * opened in init and closed in stop.
     */
    private ServiceTracker<?, Object> tracker;
    /**
     * Set from the first matching service in addingService and cleared in removedService. Methods
     * that use configAdmin copy it to a local first, so a clear that happens between the null
     * check and the call cannot hit them.
     */
    private MetaDataManager mdManager;
    private ConfigurationAdmin configAdmin;
    private BundleContext bc;
    /**
     * References of the services currently adopted. Only the first service of each kind is
     * adopted; later ones are still tracked and ungot, but never used.
     */
    private ServiceReference<?> mdRef, cmRef, fwAccessRef;
    private FrameworkAccess fwAccess;
    /**
     * Becomes true once the initial scan has started for the current service pair. removedService
     * resets it so that a new pair triggers a new scan.
     */
    private volatile boolean bundlesProcessed = false;
    private Log log;
    private LoaderStorage mtStorage;
    private Permission servPermission;
    private boolean servPermissionCreated;
    /**
     * lastFwState is -1 until it is loaded from storage, and it is only loaded when
     * FrameworkAccess exists. count is the number of lockMDM calls not yet matched by unlockMDM.
     */
    private int lastFwState = -1, count = 0;
    /**
     * Volatile so that the wait loops in stop and removedService see the value cleared by
     * unlockMDM in another thread.
     */
    private volatile boolean inUse = false;
    private boolean logDebug = false;
    /**
     * Decided once in init: true when a ConditionalPermissionAdmin service is registered. It
     * routes metadata events through PrivDispatcher.
     */
    private boolean security;
    /**
     * Guards the lazy creation of pd, and also serialises every privileged metaDataChanged call.
     */
    private Object securityLock = new Object();
    private SecurityUtil securityUtil = null;
    private PrivDispatcher pd = null;
    /**
     * Read in init; it stays true unless the mbs.mtp.osgi.createConfigs property is exactly
     * "false".
     */
    private boolean createOsgiConfigs = true;
    private FragmentConfigsUtil fragmentConfigsUtil;
    
    /**
     * The order of steps matters. The Log is created before checkDebug and storage use it, and
     * storage is listening before the tracker opens. Because fwAccess is fetched only after
     * tracker.open, a scan started during open sees fwAccess as null and runs fully, without
     * comparing stamps.
     */
    void init(BundleContext bc) {
        this.bc = bc;
        // Only the exact lowercase string "false" disables OSGi configurations; an absent property
        // or any other value keeps them enabled.
        this.createOsgiConfigs = !"false".equals(PropertyUtils.getProperty(bc, "mbs.mtp.osgi.createConfigs", null));
        
        // Checks for the service by name only. A security manager installed later is not detected.
        security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
        if (security) {
            securityUtil = new SecurityUtil(true);
        }


        // The assignment inside the call sets the log field that checkDebug and the rest of the
        // class use.
        mtStorage = new LoaderStorage(bc, log = new Log(bc));
        mtStorage.registerListener();
        bc.addBundleListener(this);

        checkDebug();
        this.fragmentConfigsUtil = new FragmentConfigsUtil(bc, mtStorage);

        try {
            // The filter is built only from class names, so this catch is not expected to fire.
            tracker = new ServiceTracker(bc, bc.createFilter(SERV_FILTER), this);
        } catch (InvalidSyntaxException e) {}

        // open may call addingService synchronously for services already registered. This can
        // start the initial scan before init returns.
        tracker.open();

        fwAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
        fwAccess =  (fwAccessRef != null) ? (FrameworkAccess) bc.getService(fwAccessRef) : null;
        if (fwAccess != null) {
            // The stamp saved by the previous stop. processInstalledBundles skips the scan when
            // the current stamp still equals it.
            lastFwState = mtStorage.loadFwState();
        }

    }

    /**
     * Waits for in-flight processing, then stops listening and stores the framework stamp before
     * storage shuts down. Closing the tracker afterwards calls removedService for each tracked
     * service.
     */
    void stop() {
        // wait for running bundle processing to finish, at most PROCESSING_TIMEOUT ms
        long startAt;
        // Each pass subtracts the elapsed ticks plus 10 from rem, so wakeups from other unlockMDM
        // calls still use up the budget. For example, returning after 30000 ticks leaves 90000 -
        // 30010 = 59990. The extra 10 makes sure the loop ends even if the tick does not advance.
        for (long rem = PROCESSING_TIMEOUT; inUse && (rem > 0); rem -= (Time.getTick() - startAt + 10)) {
            startAt = Time.getTick();
            // wait needs the monitor of this, the same object on which unlockMDM calls notifyAll.
            synchronized (this) {
                try {
                    wait(rem);
                } catch (InterruptedException e) {
                }
            }
        }

        bc.removeBundleListener(this);
        if (fwAccess != null) {
            // The stamp is saved so that the next init can skip rescanning bundles when the
            // framework has not changed.
            lastFwState = fwAccess.getFrameworkStateStamp();
            mtStorage.storeFwState(lastFwState);
        }

        mtStorage.stop();

        if (tracker != null) {
            tracker.close();
        }

        if (fwAccessRef != null) {
            bc.ungetService(fwAccessRef);
            fwAccessRef = null;  fwAccess = null;
        }
    }

    /**
     * Level 4 is applied to the log level when mbs.mtp.debug is set, and to the print level when
     * mbs.mtp.console is set. The two settings are independent.
     */
    private void checkDebug() {
        logDebug = PropertyUtils.getBoolean(bc, "mbs.mtp.debug");
        if (logDebug) {
            log.setLogLevel(4);
        }
        if (PropertyUtils.getBoolean(bc, "mbs.mtp.console")) {
            log.setPrintLevel(4);
        }
    }

    /**
     * Returns null when there is no ConfigurationAdmin. Otherwise it uses the extended lookup when
     * available, or else the first match of a service.pid filter. A listing error also gives null,
     * so callers treat a failure as "not present".
     */
    private Configuration getExistringConf(String pid) {
        ConfigurationAdmin cm = configAdmin;
        if (cm == null) {
            return null;
        }
        if (cm instanceof ExtConfigurationAdmin) {
            return ((ExtConfigurationAdmin) cm).findConfiguration(pid);
        }

        //OSGI part
        Configuration[] all = null;
        try {
            // The pid is inserted into the filter as-is. A pid that makes the filter invalid
            // raises InvalidSyntaxException, which ends as null.
            all = cm.listConfigurations("(service.pid=" + pid + ')');
        } catch (InvalidSyntaxException e) {
        } catch (IOException e) {}

        return (all != null && all.length > 0) ? all[0] : null;
    }

    private boolean existsPid(String pid) {
        return getExistringConf(pid) != null;
    }

    /**
     * Returns null when there is no ConfigurationAdmin, when listing fails, or when no
     * configurations exist. Once any configuration exists, the list is created even if it stays
     * empty. Configurations that throw IllegalStateException, meaning they were already deleted,
     * are skipped.
     */
    private List<Configuration> getFPIDConfigs(String fPid) {
        ConfigurationAdmin cm = configAdmin;
        if (cm == null) {
            return null;
        }
        if (cm instanceof ExtConfigurationAdmin) {
            return ((ExtConfigurationAdmin) cm).findFactoryConfigurations(fPid);
        }

        //Pure OSGI part
        Configuration[] all = null;
        try {
            all = cm.listConfigurations(null);
        } catch (InvalidSyntaxException e) {
        } catch (IOException e) {}
        List<Configuration> results = null;
        for (int i = 0; all != null && i < all.length; i++) {
            if (results == null) {
                results = new ArrayList<Configuration>(2);
            }

            try {
                if (fPid.equals(all[i].getFactoryPid())) {
                    results.add(all[i]);
                }
            } catch (IllegalStateException e) {}
        }

        return results;
    }

    /**
     * Same matching as getFPIDConfigs, but stops at the first configuration whose factory PID
     * equals fPid. With no ConfigurationAdmin, it reports false.
     */
    private boolean existsFactoryConf(String fPid) {
        ConfigurationAdmin cm = configAdmin;
        if (cm == null) {
            return false;
        }
        if (cm instanceof ExtConfigurationAdmin) {
            List<Configuration> list = ((ExtConfigurationAdmin) cm).findFactoryConfigurations(fPid);
            return (list != null && list.size() > 0);
        }

        //Pure OSGI part
        Configuration[] all = null;
        try {
            all = cm.listConfigurations(null);
        } catch (InvalidSyntaxException e) {
        } catch (IOException e) {}

        for (int i = 0; all != null && i < all.length; i++) {
            try {
                if (fPid.equals(all[i].getFactoryPid())) {
                    return true;
                }
            } catch (IllegalStateException e) {}
        }

        return false;
    }

    /**
     * Deletes c only when this loader owns it for bLocation. For a factory configuration with a
     * stored definition location, that location must equal bLocation. Otherwise the PID must be
     * marked as created by this loader and bound to bLocation. Configurations with no marker and
     * no definition are never deleted here.
     */
    private void cleanConfig(Configuration c, String bLocation) throws IOException {
        String location = null, pid = null;
        try {
            location = c.getBundleLocation();
            pid = c.getPid();
        } catch (IllegalStateException ignore) {
            return;
        }

        String definitionLocation = mtStorage.getFPidDefinitionLocation(pid);

        if (definitionLocation != null) {
            if (definitionLocation.equals(bLocation)) {
                c.delete();
            }
        } else if (mtStorage.isCreatedByMetatypeLoader(pid)) {
            if (location != null) {
                if (location.equals(bLocation)) {
                    c.delete();
                }
            }
        }
    }

    /**
     * Used when the defining bundle is gone. It deletes a loader-created configuration that is
     * unbound, or whose bound location matches no installed bundle. A configuration bound to an
     * installed bundle is kept.
     */
    private void cleanConfigNoBundle(Configuration c) throws IOException {
        String location = null, pid = null;
        try {
            location = c.getBundleLocation();
            pid = c.getPid();
        } catch (IllegalStateException ignore) {
            return;
        }
        if (!mtStorage.isCreatedByMetatypeLoader(pid)) {
            return;
        }

        if (location != null) {
            Bundle[] all = bc.getBundles();
            for (int i = 0; i < all.length; i++) {
                if (location.equals(all[i].getLocation())) {
                    return;
                }
            }
        }
        c.delete();
    }

    private void cleanPid(String pid, String bLocation) throws IOException {
        cleanPid(pid, bLocation, false);
    }

    /**
     * Tries pid as a plain PID first. If no such configuration exists, it treats pid as a factory
     * PID and cleans each configuration of that factory.
     */
    private void cleanPid(String pid, String bLocation, boolean bundleNotAvailable) throws IOException {
        Configuration conf = getExistringConf(pid);
        try {
            if (conf == null) {
                List<Configuration> fp = getFPIDConfigs(pid);
                //Under OSGI all created configurations must have different PIDs, even being properties the same
                for (int i = 0; fp != null && i < fp.size(); i++) {
                    if (bundleNotAvailable) {
                        cleanConfigNoBundle(fp.get(i));
                    } else {
                        cleanConfig(fp.get(i), bLocation);
                    }
                }
            } else if (bundleNotAvailable) {
                cleanConfigNoBundle(conf);
            } else {
                cleanConfig(conf, bLocation);
            }
        } finally {
            // Runs even when a delete throws IOException, so stored version and location data
            // never outlive a clean attempt.
            mtStorage.removePidInfo(pid);
        }
    }

    /**
     * When security is on, the call runs through PrivDispatcher with the arguments boxed in
     * metaDataChanged0's parameter order. Any exception is logged and not rethrown, so the caller
     * is never disturbed.
     */
    public void metaDataChanged(int event, long bundleId, String type, String pid, String version, int sourceType) {
        if (!createOsgiConfigs && (type != null) && type.endsWith("OSGi")) {
            return;
        }        
        
        if (security) {
            // Holding securityLock for the whole call means that only one privileged event is
            // processed at a time.
            synchronized (securityLock) {
                if (pd == null) {
                    pd = new PrivDispatcher(this);
                }
                try {
                    securityUtil.doPrivileged(pd, 0,
                            new Object[]{new Integer(event), new Long(bundleId), type, pid, version, new Integer(sourceType)},
                            null, null, null);
                } catch (Exception e) {
                    log.error(NLS.fmt("Error {0} in privileged call to metaDataChanged method for pid {1}", e.getMessage(), pid), e);
                }
            }
        } else {
            metaDataChanged0(event, bundleId, type, pid, version, sourceType);
        }
    }

    /**
     * Handles event codes 0, 2 and 4; all other codes fall through the switch. Source type 2 is
     * ignored entirely. A missing bundle stops every event except 2, which still cleans up with
     * bundleNotAvailable set.
     */
    void metaDataChanged0(int event, long bundleId, String type, String pid, String version, int sourceType) {
        if (logDebug) {
            log.debug(NLS.fmt("MTP Changed: {0} ev {1} sourceType {2} bundleid {3}", new Object[]{pid, Integer.toString(event),  Integer.toString(sourceType), Long.toString(bundleId)}), null);
        }
        if (sourceType == 2) {
            return;
        }

        Bundle b = bc.getBundle(bundleId);
        if (b == null && event != 2) {
            return;
        }

        String location = (b != null) ? b.getLocation() : null;
        try {
            switch (event) {
            case 0:
                if (logDebug) {
                    log.debug(NLS.fmt("Pid ADDED EVENT: {0}", pid), null);
                }
                // Factory kinds are FactoryConfig, ExternalFactoryConfig and FactoryConfig_OSGi.
                // Every other type is handled as a single configuration.
                boolean isFactory = type.equals(METADATA_TYPES[1]) || type.equals(METADATA_TYPES[3]) || type.equals(OSGI_METADATA_TYPES[1]),
                        isPresent = false;
                String cVersion = null;
                MetaTypeProviderExtern mtpExtern = mdManager.getMetaTypeProvider(pid, false);
                // When a configuration already exists without a stored version and the provider
                // has metadata from this bundle, it is left untouched and nothing is created.
                if (((!isFactory) && existsPid(pid)) || (isFactory && existsFactoryConf(pid))) {
                    isPresent = true;
                    cVersion = mtStorage.getPidVersion(pid);
                    if (cVersion == null) {
                        if (mtpExtern.hasMetadata(pid, b.getBundleId())) {
                            return;
                        }
                    }
                }

                // An existing configuration with a different version is removed before recreation.
                // For example, a stored "1.2" against a new "1.3" parses to [1,2,0] and [1,3,0],
                // which differ, so cleanPid runs. Equal versions keep the configuration, and
                // processMTP then skips it because it exists.
                if (isPresent && (!compareVersions(pid, cVersion, version))) {
                    cleanPid(pid, location);
                }

                if (isFactory) {
                    processFactoryMTP(pid, version, mtpExtern, location, b);
                } else {
                    processMTP(pid, version, mtpExtern, location, b);

                }
                break;
            case 2:
                cleanPid(pid, location, (b == null));
                break;
            // Cleans and recreates unconditionally, without comparing versions.
            case 4:
                cleanPid(pid, location, (b == null));
                if (type.equals(METADATA_TYPES[1]) || type.equals(METADATA_TYPES[3]) || type.equals(OSGI_METADATA_TYPES[1])) {
                    processFactoryMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, b);
                } else {
                    processMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, b);
                }
                break;
            }
        } catch (IOException ioe) {
           // Only IOException is caught here; SecurityException from checkBundlePermission and
           // other runtime errors propagate to the caller.
           log.error(NLS.fmt("[Config] Error while processing event for PID {0}", pid), ioe);
        }
    }

    /**
     * Returns true for the same reference, including both null, and for the stored "NULL_VERSION"
     * against null. A null stored version with a non-null new one counts as different. Otherwise
     * both strings are reduced to three shorts, so "1.0" equals "1.0.0".
     */
    private boolean compareVersions(String pid, String s1, String s2) {
        if (s1 == s2) return true;
        if (s1 == null) {
           return false;
        }
        if (s1.equals("NULL_VERSION") && s2 == null) {
            return true;
        }
        return compareShortVersions(parseVerString(pid, s1), parseVerString(pid, s2));
    }

    /**
     * Both arrays come from parseVerString and always have length 3, so indexing up to 2 is in
     * range.
     */
    private boolean compareShortVersions(short[] pver1, short[] pver2) {
        if (pver1 == pver2) return true;
        for (int i = 0; i < 3; i++) {
            if (pver1[i] != pver2[i]) {
                return false;
            }
        }
        return true;
    }

    private short[] parseVerString(String pid, String ver) {
        return ((ver == null) || ver.equals("NULL_VERSION")) ? MetatypeConfigurationLoader.NULL_VERSION_ARR : parseVerString(pid, ver, 0, ver.length());
    }

    private short[] parseVerString(String pid, String ver, int begin, int end) {
        short[] arrVer = {0, 0, 0};
        int indexVer = 0, d;
        try {
            while (true) {
                // Advances d to the next dot or to end, so that begin..d spans one segment.
                for (d = begin; (d < end) && ver.charAt(d) != '.'; d++) {}
                arrVer[indexVer++] = Short.parseShort(ver.substring(begin, d));
                if (d == end) {
                    break;
                }
                if (indexVer == 3) {
                    return MetatypeConfigurationLoader.NULL_VERSION_ARR;
                }
                // Skips past the dot so that the next segment starts after it.
                begin = ++d;
            }
        } catch (NumberFormatException nfe) {
            log.warning(NLS.fmt("Wrong MTP version detected for PID: {0}", pid), nfe);
            return MetatypeConfigurationLoader.NULL_VERSION_ARR;
        }

        return arrVer;
    }

    /**
     * Marks work as in progress even when it returns false. Every caller must therefore call
     * unlockMDM in a finally block, whatever the result, or stop will wait for the full timeout.
     */
    private synchronized boolean lockMDM() {
        // may exits but must be processed only when there is mdManager
        inUse = true;
        count++;
        return this.mdManager != null;
    }

    /**
     * Calls nest, so inUse clears only when the last holder leaves. The notifyAll then wakes the
     * waits in stop and removedService.
     */
    private synchronized void unlockMDM() {
        count--;
        if (count <= 0) {
            inUse = false;
        }
        if (!inUse) {
            notifyAll();
        }
    }

    /**
     * Adopts the first MetaDataManager and the first ConfigurationAdmin that arrive. As soon as
     * both are present, it activates fragment handling, registers for metadata events and starts
     * the background scan. Returning the service keeps every match tracked, so removedService
     * ungets it later.
     */
    public Object addingService(ServiceReference<Object> ref) {
        String[] oClass = (String[]) ref.getProperty("objectClass");
        Object service = bc.getService(ref);

        if ((mdRef == null) && isIn(MetaDataManager.class.getName(), oClass)) {
            mdRef = ref;
            mdManager = (MetaDataManager) service;
        } else if ((cmRef == null) && isIn(ConfigurationAdmin.class.getName(), oClass)) {
            cmRef = ref;
            configAdmin = (ConfigurationAdmin) service;
        }

        // Checking bundlesProcessed means the scan starts only once per service pair, even if more
        // services arrive later.
        if (!bundlesProcessed && mdManager != null && configAdmin != null) {
            this.fragmentConfigsUtil.activate(mdManager, configAdmin);
            mdManager.addMetaDataListener(this, METADATA_TYPES);
            processInstalledBundles(true);
            bundlesProcessed = true;
        }

        return service;
    }

    public void modifiedService(ServiceReference<Object> ref, Object service) {
    }

    /**
     * Blocks under the monitor of this until running work finishes or the timeout passes; wait
     * releases the monitor, so unlockMDM can still enter. Only then does it detach the departing
     * service, so processing never loses its manager part way through.
     */
    public void removedService(ServiceReference<Object> ref, Object service) {
        synchronized (this) {
            if (ref == mdRef || ref == cmRef) {
                // wait for running bundle processing to finish, at most PROCESSING_TIMEOUT ms
                long startAt;
                for (long rem = PROCESSING_TIMEOUT; inUse && (rem > 0); rem -= (Time.getTick() - startAt + 10)) {
                    startAt = Time.getTick();
                    try {
                        wait(rem);
                    } catch (InterruptedException e) {
                    }
                }

                
                if (ref == mdRef) {
                    mdManager.removeMetaDataListener(this);
                    fragmentConfigsUtil.deactivate();
                    mdManager = null;
                    mdRef = null;
                } else if (ref == cmRef) {
                	fragmentConfigsUtil.deactivate();                	
                    cmRef = null;
                    configAdmin = null;
                }

                // This is reached with mdManager non-null only when ConfigurationAdmin left.
                // Removing the listener stops events until both services are back and
                // addingService registers it again.
                if (mdManager != null) {
                    mdManager.removeMetaDataListener(this);
                }
                
                bundlesProcessed = false;
            }
        }

        // Runs for every tracked reference, including services that were never adopted, balancing
        // the getService in addingService.
        bc.ungetService(ref);
    }

    private boolean isIn(String element, String[] arr) {
        if (arr == null || arr.length == 0) {
            return false;
        }

        for (int i = 0; i < arr.length; i++) {
            if (element.equals(arr[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips the scan when there is no MetaDataManager, or when the framework stamp equals the one
     * saved at the last stop. With asynch set, ownership of the lock passes to the runnable, which
     * releases it when processBundles ends.
     */
    private void processInstalledBundles(boolean asynch) {
        boolean unlock = true;
        try {
            if (!lockMDM()) {
                return;
            }

            if (fwAccess != null) {
                int fwstate = fwAccess.getFrameworkStateStamp();
                if (fwstate == lastFwState) {
                    return;
                }
            }

            if (asynch) {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            processBundles();
                        } finally {
                            unlockMDM();
                        }
                    }
                };
                // Cleared before submission so that the outer finally does not release the lock
                // the runnable still holds.
                unlock = false;
                ServiceReference<?> ref = bc.getServiceReference(ThreadPoolManager.class.getName());
                // The thread pool is used when one is registered; otherwise a new thread is
                // created. The pool reference is released right after submission.
                ThreadPoolManager thPoolMan = (ref != null) ? (ThreadPoolManager) bc.getService(ref) : null;
                try {
                    if (thPoolMan != null) {
                        thPoolMan.execute(r, "CM Bundle Process");
                    } else {
                        ThreadUtils.createThread(null, r, "CM Bundle Process").start();
                    }
                } finally {
                    if (ref != null) {
                        bc.ungetService(ref);
                    }
                }
            } else {
                processBundles();
            }
        } finally {
            if (unlock) {
                unlockMDM();
            }
        }
    }

    private void processBundles() {
        Bundle[] bundles = bc.getBundles();

        // Each bundle is wrapped separately, so one failing bundle is logged and the rest are
        // still processed.
        for (int i = 0; bundles != null && i < bundles.length; i++) {
            try {
                processBundle(bundles[i]);
            } catch (Throwable th) {
                log.error(NLS.fmt("Error while processing installed bundle {0}", bundles[i]), th);
            }
        }
    }

    /**
     * The lock nests inside processInstalledBundles's lock, so count simply rises again. Each
     * provided PID is created fresh, kept, or cleaned and recreated when its stored version
     * differs from the manager's version.
     */
    private void processBundle(Bundle bundle) {
        long bundleId = bundle.getBundleId();
        if (logDebug) {
            log.debug(NLS.fmt("Processing bundle: {0}", Long.toString(bundleId)), null);
        }
        try {
            if (!lockMDM()) {
                return;
            }
            String location = bundle.getLocation();
            String[] pids = null;
            // When OSGi configurations are disabled, the type-filtered overload is used with the
            // plain Config type in place of the full listing.
            if (createOsgiConfigs) {
                pids = mdManager.getMetaTypeProvidedPids(bundleId);
            } else {
                pids = mdManager.getMetaTypeProvidedPids(bundleId, new String[] {"Config", "metatype.pid"});
            }
            
            if (pids != null) {
                // The array holds pairs, and only the even slots, which are the PIDs, are read. A
                // trailing unpaired element is ignored by the division by 2.
                for (int i = 0; i < pids.length / 2; i++) {
                    int j = i * 2;
                    if (logDebug) {
                        log.debug(NLS.fmt("Processing PID: {0}", pids[j]), null);
                    }

                    String version = mdManager.getMetaTypeProviderVersion(pids[j]);
                    if (logDebug) {
                        log.debug(NLS.fmt("Version  from MDM: {0}", version), null);
                    }
                    if (existsPid(pids[j])) {
                        String cVersion = mtStorage.getPidVersion(pids[j]);
                        if (logDebug) {
                            log.debug(NLS.fmt("Version  from storage: {0}", cVersion), null);
                        }
                        // An existing configuration without a stored version is left alone, as is
                        // one whose version matches. For example, a stored "1.0" against the
                        // manager's "1.1" falls through to clean and recreate.
                        if (cVersion == null || compareVersions(pids[j], cVersion, version)) {
                            continue;
                        }
                    }
                    if (logDebug) {
                        log.debug(NLS.fmt("MUST BE REALLY PROCESSED: {0}", pids[j]), null);
                    }

                    cleanPid(pids[j], location);

                    processMTP(pids[j], version, mdManager.getMetaTypeProvider(pids[j], false), location, bundle);
                }
            } else {
                if (logDebug) {
                    log.debug("No PIDs to process.", null);
                }
            }
            String[] fpids = null;
            if (createOsgiConfigs) {
                fpids = mdManager.getMetaTypeProvidedFactoryPids(bundleId);
            } else {
                fpids = mdManager.getMetaTypeProvidedPids(bundleId, new String[] {"FactoryConfig", "metatype.factory.pid"});
            }
            if (fpids != null) {
                for (int i = 0; i < fpids.length / 2; i++) {
                    int j = i * 2;
                    MetaTypeProviderExtern provider = mdManager.getMetaTypeProvider(fpids[j], false);
                    String version = mdManager.getMetaTypeProviderVersion(fpids[j]);
                    // Versions are compared only when factory configurations exist and the
                    // provider has this bundle's metadata. Otherwise processFactoryMTP runs
                    // directly and applies its own checks, including the null-provider case.
                    if (existsFactoryConf(fpids[j]) && (provider != null && provider.hasMetadata(fpids[j], bundleId))) {
                        String cVersion = mtStorage.getPidVersion(fpids[j]);
                        if (cVersion == null || compareVersions(fpids[j], cVersion, version)) {
                            continue;
                        }

                        cleanPid(fpids[j], location);
                    } //We need factory configuration created only if there is any OCD or if the provided AE's are not trivial 
                    processFactoryMTP(fpids[j], version, provider, location, bundle);
                }
            }
        } catch (IOException ioe) {
            log.error(NLS.fmt("IOError while processing bundle {0}", Long.toString(bundleId)), ioe);
            
        } finally {
            unlockMDM();
        }
    }

    /**
     * Builds the ServicePermission once. If building it throws, the flag still stays set and
     * checks are skipped from then on. The SecurityException is unchecked, so it leaves processMTP
     * and processFactoryMTP unlogged.
     */
    private void checkBundlePermission(Bundle b) throws SecurityException {
        if (!servPermissionCreated) {
            servPermissionCreated = true;
            try {
                servPermission = new ServicePermission(ConfigurationAdmin.class.getName(), "get");
            } catch (Throwable e) {
                //No permission support
            }
        }

        if ((null != servPermission) && !b.hasPermission(servPermission)) {
            throw new SecurityException(NLS.fmt("Access denied {0} for bundle {1}", servPermission, b.getSymbolicName()));
        }
    }

    /**
     * Creates a single configuration only if the provider exists, its OCD is an
     * ObjectClassDefinitionEx, the load modifier allows it, and no configuration with the PID
     * exists yet. A designate naming a specific bundle replaces the binding location; "*" keeps
     * the caller's location.
     */
    private void processMTP(String pid, String version, MetaTypeProviderExtern mtp, String location, Bundle b) throws IOException {
        if (logDebug) {
            log.debug(NLS.fmt("Config header to be processed: {0} {1} {2}", pid, version, location), null);
        }

        if (mtp == null) {
            log.error(NLS.fmt("Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.", pid), null);
            return;
        }

        ObjectClassDefinition tmp = mtp.getObjectClassDefinition(pid, null);
        if (!(tmp instanceof ObjectClassDefinitionEx)) {
            if (logDebug) {
                log.debug(NLS.fmt("Pid {0} of bundle {1} will not be processed. Corresponding OCD is not an ObjectClassDefinitionEx!", pid, location), null);
            }
            return;
        }
        ObjectClassDefinitionEx ocd = (ObjectClassDefinitionEx) tmp;

        DesignateObject des = ocd.getObject();
        if (des != null && des.bundle != null && !"*".equals(des.bundle)) {
            location = des.bundle;
        }

        if (!toLoad(ocd)) {
            return;
        }

        Configuration config = getExistringConf(pid);
        if (config != null) {
            if (logDebug) {
                log.debug(NLS.fmt("Configuration with PID {0} already exists. Configuration of bundle {1} will not be processed.", pid, location), null);
            }

            return;
        }
        if (logDebug) {
            log.debug(NLS.fmt("XML resource and PID to be processed: {0} {1}", pid, location), null);
        }

        // The permission is checked on the providing bundle b, even when the designate changed the
        // location.
        checkBundlePermission(b);

        AttributeDefinition[] all = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL),
                req = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);

        processAttributeDefinitions(all, req, false, pid, location, version, b);

        log.info(NLS.fmt("Initial configuration data of PID: {0}  has been processed.", pid));

    }

    /**
     * Creates an unbound factory configuration from the OCD defaults, unless a designate names a
     * bundle, in which case it binds to that bundle. It then creates one more factory
     * configuration for each per-bundle configuration object.
     */
    private void processFactoryMTP(String fpid, String version, MetaTypeProviderExtern mtp, String location, Bundle b) throws IOException {
        if (logDebug) {
            log.debug(NLS.fmt("Factory config header to be processed: {0} {1} {2}", fpid, version, location), null);
        }

        if (mtp == null) {
            log.error(NLS.fmt("Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.", fpid), null);
            return;
        }
        
        // Factory configurations already created from this bundle's metadata suppress the whole
        // method, including the per-object configurations.
        if (existsFactoryConf(fpid) && mtp.hasMetadata(fpid, b.getBundleId())) {
            log.warning(NLS.fmt("Configurations with factory PID {0} already exist. Configuration(s) of bundle {1} will not be processed.", fpid, location), null);
            return;
        }

        ObjectClassDefinition tmp = mtp.getObjectClassDefinition(fpid, null);
        if (!(tmp instanceof ObjectClassDefinitionEx)) {
            if (logDebug) {
                log.debug(NLS.fmt("Pid {0} of bundle {1} will not be processed. Corresponding OCD is not an ObjectClassDefinitionEx!", fpid, location), null);
            }
            return;
        }
        ObjectClassDefinitionEx ocd = (ObjectClassDefinitionEx) tmp;
        if (logDebug) {
            log.debug(NLS.fmt("Created OCD will be loaded: {0} {1}", fpid, String.valueOf(toLoad(ocd))), null);
        }

        boolean designate = false;
        DesignateObject des = ocd.getObject();
        if (des != null && des.bundle != null && !"*".equals(des.bundle)) {
            location = des.bundle;
            designate = true;
        }

        ObjectClassDefinition[] ocds = mtp.getConfigurationObjectsFor(fpid, b.getBundleId());
        // Returns only when the OCD is switched off and there are no configuration objects; if
        // objects exist, they are still created below.
        if (!toLoad(ocd) && (ocds == null)) {
            return;
        }
        if (logDebug) {
            log.debug(NLS.fmt("XML resource and PID to be processed: {0} {1}", fpid, location), null);
        }
        
        // A designate with "*" also counts here, although it left designate false and the location
        // unbound above.
        boolean isDesignated = ocd.getObject() != null;
        // The default configuration is created when the OCD has no designate or no configuration
        // objects, loading is allowed, and the provider has metadata from this bundle.
        if ((!isDesignated || ocds == null || ocds.length == 0) && toLoad(ocd) && mtp.hasMetadata(fpid, b.getBundleId())) {
            checkBundlePermission(b);

            AttributeDefinition[] all = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL),
                    req = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);

            processAttributeDefinitions(all, req, true, fpid, designate ? location : null, version, b);
        }

        //Then put the new configurations.
        if (ocds != null) {
            checkBundlePermission(b);

            for (int i = 0; i < ocds.length; i++) {
                processCAE(ocd, ocds[i], fpid, designate ? location : null, version, b);
            }
        }

        log.info(NLS.fmt("Initial configuration data of PID: {0}  has been processed.", fpid));
    }

    /**
     * Merges the defaults of one configuration object over those of the factory OCD. Required
     * attributes are handled first, then optional ones, and the result becomes a new factory
     * configuration. The defining bundle's own location is stored, not the designate location, so
     * cleanConfig can match it when that bundle is uninstalled.
     */
    private void processCAE(ObjectClassDefinition originalOCD, ObjectClassDefinition currentOCD, String pid,
            String location, String version, Bundle bundle) {
        try {

            AttributeDefinition[] origAE = originalOCD.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), currentAE =
                    currentOCD.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);

            Hashtable<String, Object> props = null;
            if (origAE != null) {
                props = new Hashtable<String, Object>(origAE.length, 1);
                processAE(origAE, currentAE, props, bundle, true, pid);
            }

            currentAE = currentOCD.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
            origAE = originalOCD.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);

            if (origAE != null) {
                if (props == null) {
                    props = new Hashtable<String, Object>(origAE.length, 1);
                }

                processAE(origAE, currentAE, props, bundle, false, pid);
            }
            // With no ConfigurationAdmin, the computed properties are discarded and nothing is
            // created.
            ConfigurationAdmin cm = configAdmin;
            if (cm == null) {
                return;
            }
            
        	Configuration config = cm.createFactoryConfiguration(pid, location);
            mtStorage.storePidVersion(config, version);
            mtStorage.storeFPidDefinitionLocation(config.getPid(), bundle.getLocation());
            GlobalConfigProperties.getInstance().updateProperties(pid, props);
            config.update(props);
            if (logDebug) {
                log.debug(NLS.fmt("Updating configuration with default properties: {0} PID: {1} props: {2}", config.getFactoryPid(), config.getPid(), props), null);
            }

        } catch (IOException ioe) {
            log.error(NLS.fmt("Error while loading initial configuration {0} to CM.", pid), ioe);
        }
    }

    /**
     * For each original attribute, the first current attribute with the same ID, ignoring case,
     * supplies the default value and the key. Cardinality, and the type for non-enum values, still
     * come from the original. When no current attribute matches, the original's own default is
     * used.
     */
    private void processAE(AttributeDefinition[] origAE, AttributeDefinition[] currentAE, Hashtable<String, Object> props,
            Bundle bundle, boolean isRequired, String pid) throws IllegalArgumentException {
        for (int i = 0; i < origAE.length; i++) {
            int j = 0;
            if (currentAE != null) {
                for (; j < currentAE.length; j++) {
                    if (currentAE[j].getID().equalsIgnoreCase(origAE[i].getID())) {
                        AttributeDefinitionEx ex = (AttributeDefinitionEx) currentAE[j];
                        if (toLoad(ex, isRequired) && ex.getDefaultValue() != null) {
                            try {
                                // Type 101 values go through getEnumObject with the current
                                // definition's enum type and the bundle. All other types use
                                // getRealObject with the original type.
                                if (ex.getType() == 101) {
                                    props.put(ex.getID(), Util.getEnumObject(ex.getDefaultValue(),
                                            origAE[i].getCardinality(), ex.getEnumType(), bundle));
                                } else {
                                    props.put(ex.getID(), Util.getRealObject(ex.getDefaultValue(),
                                            origAE[i].getCardinality(), origAE[i].getType(), null));
                                }
                            } catch (Exception e) {
                                log.error(NLS.fmt("Error while loading initial configuration {0} to CM. Problem at attribute: {1}", pid, currentAE[j].getID()), e);
                            }
                        } else {
                            if (isRequired && ex.getDefaultValue() == null && log.getDebug()) {
                                log.debug(NLS.fmt("No default value for attribute {0} of {1}.", ex.getName(), pid),
                                        null);
                            }
                        }

                        // Leaving the loop with j below currentAE.length is what prevents the
                        // fallback below.
                        break;
                    }
                }
            }
            // For example, an original "port" with no current match reaches this branch, and its
            // own default is loaded.
            if ((currentAE == null) || (j == currentAE.length)) {
                AttributeDefinitionEx ex = ((AttributeDefinitionEx) origAE[i]);
                if (toLoad(ex, isRequired) && ex.getDefaultValue() != null) {
                    try {
                        if (ex.getType() == 101) {
                            props.put(ex.getID(), Util.getEnumObject(ex.getDefaultValue(),
                                    ex.getCardinality(), ex.getEnumType(), bundle));
                        } else {
                            props.put(ex.getID(), Util.getRealObject(ex.getDefaultValue(),
                                    ex.getCardinality(), ex.getType(), null));
                        }
                    } catch (Exception e) {
                        log.error(NLS.fmt("Error while loading initial configuration {0} to CM. Problem at attribute: {1}", pid, origAE[i].getID()), e);
                    }
                }
            }
        }
    }

    //Checks if the attribute should be processed
    private boolean toLoad(AttributeDefinitionEx ae, boolean isRequired) {
        // Type 100 attributes are never loaded. Required attributes load regardless of the
        // modifier, and optional ones load unless their load modifier is "false", ignoring case.
        return ae.getType() != 100
                && (isRequired || !FALSE_VAL.equalsIgnoreCase(ae.getModifier(LOAD_MOD)));
    }

    //Checks if the object should be processed
    private boolean toLoad(ObjectClassDefinitionEx ocd) {
        // Loads unless the modifier equals "false", ignoring case. A missing modifier does not
        // match "false", so it loads.
        return !FALSE_VAL.equalsIgnoreCase(ocd.getModifier(LOAD_MOD));
    }

    /**
     * Matches IDs exactly, with case, unlike the case-insensitive matching in processAE.
     */
    private boolean isRequired(AttributeDefinition ad, AttributeDefinition[] required) {
        if (required == null) {
            return false;
        }
        for (int i = 0; i < required.length; i++) {
            if (ad.getID().equals(required[i].getID())) return true;
        }

        return false;
    }

    /**
     * This method is responsible for reading values from a Meta Type document and storing them to the ConfigurationAdmin
     * service.
     */
    private void processAttributeDefinitions(AttributeDefinition[] all, AttributeDefinition[] required,
            boolean factory, String pid, String location, String version, Bundle bundle) {
        try {
            if (all == null) {
                return;
            }

            // Sized to the attribute count with load factor 1, so every attribute fits without
            // rehashing.
            Hashtable<String, Object> props = new Hashtable<String, Object>(all.length, 1);

            for (int j = 0; j < all.length; j++) {
                AttributeDefinitionEx ex = (AttributeDefinitionEx) all[j];
                if (toLoad(ex, isRequired(all[j], required)) && (all[j].getDefaultValue() != null)) {
                    try {
                        if (ex.getType() == 101) {
                            props.put(ex.getID(), Util.getEnumObject(ex.getDefaultValue(),
                                    ex.getCardinality(), ex.getEnumType(), bundle));
                        } else {
                            props.put(ex.getID(), Util.getRealObject(ex.getDefaultValue(),
                                    ex.getCardinality(), ex.getType(), null));
                        }
                    } catch (Exception e) {
                        log.error(NLS.fmt("Error while loading initial configuration {0} to CM. Problem at attribute: {1}", pid, all[j].getID()), e);
                    }
                }
            }

            ConfigurationAdmin cm = configAdmin;
            if (cm == null) {
                return;
            }
            
            // A non-null location is replaced by the host bundle's location when
            // FragmentConfigsUtil returns one, so a fragment's configuration is bound to its host.
            // A null location stays unbound.
            if(location!=null) {
	            //check if the passed config PID has a host bundle and get its location
	            String hostLocation = fragmentConfigsUtil.checkForHostBundleLocation(bundle);
	        	if(hostLocation!=null) {
	        		location = hostLocation;
	        	}
            }
        	
        	Configuration config = null;
            GlobalConfigProperties.getInstance().updateProperties(pid, props);
            boolean needsUpdate = true, owned = false;
            // A factory configuration is always new and owned. For a plain PID not yet created by
            // this loader, the extended admin creates it with the properties in one step and
            // reports ownership, so no separate update follows. A standard admin returns the
            // existing or a new configuration bound to location.
            if (factory) {
                config = cm.createFactoryConfiguration(pid, location);
                owned = true;
            } else {
               if (cm instanceof ExtConfigurationAdmin) {
                   ExtConfigurationAdmin ext = (ExtConfigurationAdmin) cm;
                   if (!mtStorage.isCreatedByMetatypeLoader(pid)) {
                       owned = ext.createAndInitializeConfiguration(pid, location, props);
                       needsUpdate = false;
                   } else {
                       owned = true;
                   }
                   config = ext.findConfiguration(pid);
                   // The configuration is re-read because the extended create call returns only
                   // ownership; if it cannot be found, nothing is stored or updated.
                   if (config == null) {
                       log.error(NLS.fmt("Configuration {0} not created or has been deleted.", pid), null);
                       return;
                   }
               } else{
            	   config = cm.getConfiguration(pid, location);
            	   owned = true;
               }
            } 

            // The version and factory definition location are recorded only for owned
            // configurations. Those records are what later allow version comparisons and
            // cleanConfig deletions.
            if (owned) {
                mtStorage.storePidVersion(config, version);
                if (factory) mtStorage.storeFPidDefinitionLocation(config.getPid(), bundle.getLocation());
            }
            if (needsUpdate) {
                config.update(props);
                if (logDebug) {
                    log.debug(NLS.fmt("Configuration updated with default properties {0} {1}", config.getPid(), props), null);
                }
            }
        } catch (IOException ioe) {
            log.error(NLS.fmt("Error while loading initial configuration {0} to CM.", pid), ioe);
        }
    }

    //The method cleans the configuration when a bundle is uninstalled.
    public void bundleChanged(BundleEvent event) {
        if (event.getType() != BundleEvent.UNINSTALLED) {
            return;
        }

        ConfigurationAdmin cm = configAdmin;
        if (cm == null) {
            return;
        }
        try {
            Configuration[] all = cm.listConfigurations(null);

            for (int i = 0; all != null && i < all.length; i++) {
               cleanConfig(all[i], event.getBundle().getLocation());
            }
        } catch (InvalidSyntaxException e) {
        } catch (IOException ioe) {
            log.error(NLS.fmt("Error processing uninstalled bundle {0}", event.getBundle()), ioe);
        }
    }
}
