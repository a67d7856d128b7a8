/*
 * Runs one OSGi deployment session that installs, updates or uninstalls a deployment package by
 * moving bundles and resources between the installed package (target) and the incoming one
 * (source). installUpdate drives install and update in a fixed order: stop old bundles, install or
 * update bundles from the stream, start customizer bundles, feed resources to resource processors,
 * drop stale resources, prepare and commit processors, then uninstall leftover bundles. uninstall
 * follows a shorter path of its own, and both paths have matching rollback methods. Most framework
 * and processor actions go through dispatchPrivileged under an integer type code, and the slow
 * ones run as jobs on a watchdog thread with a 300000 ms wait. Across phases the session shares
 * the current stream entry, a progress counter sent with events, and per-session tables of
 * processors that were begun or started, which the rollback paths consult.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin;

import static com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator.LOG_DEBUG;
import static com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator.LOG_DEBUG_STACKS;
import static com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator.debug;
import static com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator.error;
import static com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator.warning;
import static com.zalnoren.util.propertiesfile.NLS.fmt;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;
import com.zalnoren.mbs.deploymentadmin.util.DPConstants;
import com.zalnoren.mbs.deploymentadmin.util.ExtendedInstallCustomizer;
import com.zalnoren.mbs.deploymentadmin.util.InputStreamParser;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizer;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizerManager;
import com.zalnoren.mbs.deploymentadmin.util.ResourceEntry;
import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.deploymentadmin.spi.DeploymentCustomizerPermission;
import org.osgi.service.deploymentadmin.spi.DeploymentSession;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;
import org.osgi.service.deploymentadmin.spi.ResourceProcessorException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implements PrivilegedRunnerEx.Dispatcher so that this object, together with a type code, can be
 * handed to PrivilegedRunnerEx.doPrivileged as well as called directly.
 */
public class DeploymentSessionImpl implements DeploymentSession, DPConstants, PrivilegedRunnerEx.Dispatcher {

    /**
     * Values of deploymentAction; the constructor picks one from the staleness of the two packages
     * and it does not change afterwards.
     */
    final static int INSTALL   = 0;
    final static int UPDATE    = 1;
    final static int UNINSTALL = 2;

    /**
     * Context for bundle lookups and framework listeners; the vendor field and getDataFile0 read
     * their properties through DeploymentActivator.bc instead.
     */
    private BundleContext bc;
    /**
     * The package currently installed under this name. processBundles removes each bundle entry
     * from it once the source package takes that bundle over.
     */
    private DeploymentPackageImpl targetDP;
    /**
     * The incoming package; its bundle entries receive framework ids as bundles are installed or
     * updated.
     */
    private DeploymentPackageImpl srcDP;
    private DeploymentAdminImpl dai;
    /**
     * Entry last read from the stream. processBundles leaves it on the first non-bundle entry so
     * processResources can begin there without reading again, and getInstallUpdateBundleEntry
     * exposes it while a bundle is installed or updated.
     */
    private ResourceEntry dpe;
    /**
     * Progress index sent with every event from dispatchPrivileged; each phase resets or advances
     * it before dispatching.
     */
    private int globalCounter;

    /**
     * Set by cancel; installUpdate, uninstall, rollback, uninstallrollback and commitResources
     * then fail with CODE_CANCELLED.
     */
    private boolean canceled = false;

    /**
     * Holds -1 only until the constructor has run.
     */
    private int deploymentAction = -1;

    /**
     * Passed as the storage folder both to an ExtendedInstallCustomizer and to
     * FrameworkAccess.installBundleInSpecificStorage.
     */
    private String folderName;  // this is required for the install customizer.

    /**
     * Receives the deployment_additional events sent from dispatchPrivileged.
     */
    private DeploymentEventSender eventSender;
    private DeploymentPackageManager dpManager;
    /**
     * installBundle marks each newly installed entry here, and the finally block of installUpdate
     * clears those marks.
     */
    private DeploymentCrashManager crashManager;

    // Trackers
    private ServiceTracker packageAdminTracker;
    /**
     * Tracks the registered ResourceProcessor services that findProcessor searches by service.pid.
     */
    private ServiceTracker resourceProcessorsTracker;
    /**
     * Supplies FrameworkAccess for installing bundles when no ExtendedInstallCustomizer is set.
     */
    private ServiceTracker fwAccessTracker;

    /**
     * PIDs of resource processors that already received the begin job in this session, so that job
     * runs at most once per PID; installUpdate and uninstall clear it when they finish.
     */
    private Hashtable usedProcessors = new Hashtable(10);
    /**
     * Processors that have processed at least one resource; ROLLBACK_RESOURCES rolls back only
     * these. The finally block of installUpdate sets this table to null rather than clearing it.
     */
    private Hashtable startedRPs = new Hashtable(3);

    /**
     * When null, each job runs on a new thread created by executeThread; otherwise it runs on this
     * pool.
     */
    private ThreadPoolManager thpm = null;
    /**
     * Defaults to true. The constructor sets it from mbs.deploymentadmin.allowUntrustedInstall,
     * and any value other than "true" (ignoring case) turns it off.
     */
    private boolean allowUntrusted = true;

    /**
     * True only while an install or update dispatch is in progress; getInstallUpdateBundleEntry
     * reads it.
     */
    private boolean isInstallUpdateBundle;

    /**
     * Read once at construction from the framework properties; getACC checks its prefix.
     */
    private String vendor = DeploymentActivator.bc.getProperty(Constants.FRAMEWORK_VENDOR);

    /**
     * Only stores the collaborators, reads the untrusted-install property and chooses
     * deploymentAction; no bundle or resource work happens here.
     */
    public DeploymentSessionImpl(BundleContext bc, DeploymentPackageImpl targetDP, DeploymentPackageImpl newDP, DeploymentAdminImpl dai, 
                                 String folderName, ThreadPoolManager thMgr, DeploymentEventSender evSender, 
                                 DeploymentPackageManager deploymentManager, 
                                 DeploymentCrashManager crashHandler, ServiceTracker pkgAdminTracker, 
                                 ServiceTracker resourceProcessors, ServiceTracker frameworkAccess) {
        this.bc = bc;
        this.targetDP = targetDP;
        this.srcDP = newDP;
        this.dai = dai;
        this.thpm = thMgr;
        this.folderName = folderName;
        eventSender = evSender;
        dpManager = deploymentManager;
        crashManager = crashHandler;

        // Tracker to get reference to the packageAdmin.
        packageAdminTracker = pkgAdminTracker;
        // Tracker to get reference to the registered resource processors
        resourceProcessorsTracker = resourceProcessors;

        fwAccessTracker = frameworkAccess;

        // Reads whether installation of untrusted deployment packages is allowed.
        String prop = DeploymentActivator
                .bc.getProperty("mbs.deploymentadmin.allowUntrustedInstall");
        // A missing property leaves the default of true.
        if (prop != null)
            allowUntrusted = prop.equalsIgnoreCase("true");

        // Staleness selects the action: a stale target means nothing is installed, so INSTALL,
        // even when the source is stale as well; a stale source alone gives UNINSTALL; neither
        // stale gives UPDATE.
        if (srcDP.isStale() || targetDP.isStale()) {
            if (targetDP.isStale()) {               // install is done now!!!
                deploymentAction = INSTALL;
            } else {                                // it is an uninstall!!
                deploymentAction = DeploymentSessionImpl.UNINSTALL;
            }
        } else {                                    // it is an update!!
            deploymentAction = DeploymentSessionImpl.UPDATE;
        }
    }

    public DeploymentPackage getTargetDeploymentPackage() {
        return targetDP;
    }
    public DeploymentPackage getSourceDeploymentPackage() {
        return srcDP;
    }

    /**
     * Returns the private data folder of a bundle that belongs to this session's package. The
     * bundle is matched by framework id against the source package on install and against the
     * target package otherwise; when security is on, the caller also needs
     * DeploymentCustomizerPermission with action privatearea for that bundle's symbolic name.
     */
    public File getDataFile(Bundle bundle) {
    	
        String symbolicName = null;
        long bundleId = bundle.getBundleId();

        DeploymentPackageImpl dp;
        // Install looks up ids in the source package; update and uninstall look them up in the
        // target package.
        if (deploymentAction == INSTALL) {
            dp = srcDP;
        } else  {
            dp = targetDP;
        }
        Enumeration els = dp.getBundleEntriesEnumeration();
        while (els.hasMoreElements()) {
            BundleEntry be = (BundleEntry)els.nextElement();
            if (be.getId() == bundleId) {
                symbolicName = be.getSymbName();
                break;
            }
        }
        // A bundle that matches no entry is refused with a SecurityException rather than a
        // DeploymentException.
        if (symbolicName == null)
            throw new SecurityException(fmt("Bundle: {0} is not part of the deployment package: {1}", bundle, dp.getName()));

        if (DeploymentActivator.security) {
            // The filter names the bundle's symbolic name; a bundle a.b gives the filter
            // (name=a.b).
            Permission perm = new DeploymentCustomizerPermission("(name=" + symbolicName + ")", "privatearea");
            SecurityManager sm = System.getSecurityManager();
            if (null != sm) {
                sm.checkPermission(perm);
            }

        	try {
				// Any failure inside the privileged call is logged and makes this method return
				// null instead of throwing.
				return (File)PrivilegedRunnerEx.doPrivileged(this, DataFile, new Long(bundleId));
			} catch (Exception e) {
				error("Error while getting data file.", e);
			}
			return null;
        }
        return getDataFile0(new Long(bundleId));
    }

    /**
     * Builds the path storage-root/data/bundle-id: with root /fw, id 42 and / as separator it
     * gives /fw/data/42. Creating the File object does not create anything on disk.
     */
    public File getDataFile0 (Long bundleId) {
        String fwStorageDir = DeploymentActivator.bc.getProperty("mbs.storage.root");
        // The parts are joined with File.separator. A storage root of null becomes the text
        // "null".
        String dir = fwStorageDir + File.separator + "data" + File.separator + bundleId;
        return new File(dir);
    }

    /**
     * Runs the install or update phases in order against the stream; each phase depends on state
     * the previous one left behind, such as bundle ids and dpe. On any Throwable it rolls back the
     * source changes, then the transaction if this method opened it, and rethrows as a
     * DeploymentException, wrapping other errors with CODE_OTHER_ERROR.
     */
    void installUpdate(InputStreamParser isp, Object principal)
            throws DeploymentException {

        if (canceled) {
            throw new DeploymentException(DeploymentException.CODE_CANCELLED);
        }

        if (LOG_DEBUG)
            debug("Start installUpdate method execution.", null);
        Transaction t = null;
        boolean inTransaction = false;
        try {
            TransactionManager trnsManager = DeploymentAdminFactory.getTransactionManager();
            // A transaction is opened only when a manager exists and none is current; a
            // transaction that is already running is left for its owner to commit or roll back.
            if (trnsManager != null && trnsManager.getTransaction() == null) {
                t = trnsManager.begin();
                inTransaction = true;
            }

            if (LOG_DEBUG)debug("Session package 1: " + srcDP.getName() + ':' + System.currentTimeMillis(), LOG_DEBUG_STACKS ? new Exception("InstallUpdateStack") : null);
            // Old bundles are stopped before any are replaced; on install this returns at once.
            shutdownBundles();

            if (LOG_DEBUG)debug("Session package 2: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            // Bundles must lead the stream; this step also leaves dpe on the first resource entry.
            processBundles(isp);
            if (LOG_DEBUG)debug("Session package 3: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            // Customizers are started after the bundles are in place and packages are refreshed,
            // and before resources, because processResources finds processors among the registered
            // services.
            startCustomizers(false);

            if (LOG_DEBUG)debug("Session package 4: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            processResources(isp);

            if (LOG_DEBUG)debug("Session package 5: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            // Target resources absent from the new package are dropped before the commit, so the
            // commit also covers those drops.
            dropResources();

            if (LOG_DEBUG)debug("Session package 6: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            commitResources(false);

            if (LOG_DEBUG)debug("Session package 7: " + srcDP.getName() + ':' + System.currentTimeMillis(), null);
            // Leftover target bundles are uninstalled last, so any of them that provide processors
            // are still present while dropResources and commitResources run.
            dropBundles();

            if (inTransaction)
                t.commit();
        } catch (Throwable exc) {
            error("Error while install update method execution.", exc);
            try {
                // rollback runs before the finally block nulls startedRPs, so it can still tell
                // which processors were started.
                rollback(principal);
            } catch (Throwable t1) {
                error("Error while install update method execution ROLLBACK.", t1);
            } finally {
                // The transaction is rolled back even when rollback itself failed, because this
                // sits in a finally.
                if (inTransaction)
                    t.rollback();
            }
            throw (exc instanceof DeploymentException) ?
                    (DeploymentException) exc :
                    new DeploymentException(DeploymentException.CODE_OTHER_ERROR,
                                            fmt ("Error in installUpdate: {0}", exc), exc);
        }
        finally {
            // Runs on success and on failure alike: startedRPs becomes null, usedProcessors is
            // emptied and the crash marks set by installBundle are cleared.
            startedRPs = null;
            usedProcessors.clear();
            crashManager.clearMarked();
        }
    }
    /**
     * Stops the target package's bundles, walking its entries in reverse order; a failing stop
     * only logs a warning, so the remaining bundles are still stopped.
     */
    private void shutdownBundles() {
        if (getDeploymentAction() == INSTALL) {
            // Bundles are stopped only on update or uninstall.
            return;
        }
        if (LOG_DEBUG)
            debug("Stop target deployment package bundles.", null);

        Vector tdpBundleEntries = targetDP.getBundleEntries();
        int size = tdpBundleEntries.size();

        // globalCounter follows the index, so STOP_BUNDLE events count down from the last entry.
        for (int i = size - 1; i > -1; i--) {
            globalCounter = i;

            BundleEntry nextEntry = (BundleEntry)tdpBundleEntries.elementAt(i);
            // Customizer bundles are not stopped here; startCustomizers needs them running to
            // supply resource processors.
            if (nextEntry.isCustomizer()) {
                continue;
            }
            Long bid = new Long(nextEntry.getId());
            try {
                //- stop the bundle.
                dispatchPrivileged (STOP_BUNDLE, bid, null, null, null);
            } catch (Throwable t) {
                warning (fmt("error stopping bundle with id {0}", bid), t);
            }
        }
    }
    /**
     * Stops all new bundles. Involved when there is a failure during update
     * and a rolllback is needed.
     *
     */
    private void stopNewBundles() {
        // Bundles should be stopped in reverse order as well.
        Vector sdpBundleEntries = srcDP.getBundleEntries();
        int size = sdpBundleEntries.size();

        // Unlike shutdownBundles, customizer bundles are stopped too, and the loop runs over the
        // source package's entries.
        for (int i = size - 1; i > -1; i--) {
            BundleEntry nextEntry = (BundleEntry)sdpBundleEntries.elementAt(i);
            Long bid = new Long(nextEntry.getId());
            try {
                //- stop the bundle.
                dispatchPrivileged (STOP_BUNDLE, bid, null, null, null);
            } catch (Throwable t) {
                warning(fmt("error stopping bundle with id {0}", bid), t);
            }
        }
    }
    /**
     * Uninstalls, in reverse order, the bundles this session installed. An entry marked updated is
     * kept because it replaced an installed bundle in place, and an entry is also kept when the
     * non-stale target still holds a bundle with its symbolic name.
     */
    private void dropNewBundles(Object principal) throws DeploymentException {
        Vector newBundles = srcDP.getBundleEntries();
    
        if (newBundles.size() > 0) {
            for (int i = newBundles.size() - 1; i > -1; i--) {
                BundleEntry nextBE = (BundleEntry)newBundles.elementAt(i);
                if (nextBE.isUpdated()) 
                    continue;
                // Uninstall the new bundles in the new DP if
                // no bundles are already installed at their places.
                if (!(targetDP.isStale() || targetDP.getBundle0(
                        nextBE.getSymbName(), false, principal) == null)) {
                    continue;
                }
                // dropBundle skips id 0, so an entry whose id was never set is not uninstalled.
                dropBundle(nextBE.getId());
            }
        }
    }

    /**
     * Refreshes packages first so new or updated bundles are resolved, then starts the customizers
     * of the package this action works on; on update the target package's customizers are started
     * as well.
     */
    private void startCustomizers(boolean forced) throws DeploymentException {
        refreshPackages();

        startDpCustomizers(getRelatedDP(), forced);

        if (deploymentAction == UPDATE) {
            startDpCustomizers(targetDP, forced);
        }
    }

    /**
     * Starts each customizer bundle of dp and records the service PIDs it registered. A customizer
     * whose id no longer resolves to a bundle fails with 464 unless forced, in which case it is
     * skipped.
     */
    private void startDpCustomizers(DeploymentPackageImpl dp, boolean forced)
            throws DeploymentException {
        globalCounter = 0;
        Enumeration bundleEntriesEnum = dp.getBundleEntriesEnumeration();

        while (bundleEntriesEnum.hasMoreElements()) {
            BundleEntry entry = (BundleEntry) bundleEntriesEnum.nextElement();
            if (!entry.isCustomizer()) {
                continue;
            }

            Bundle bundle = bc.getBundle(entry.getId());
            if (bundle != null) {
                startBundle(bundle);
                // The PIDs are read after the start returns, so only services registered by then
                // are recorded.
                entry.setResourceProcessorPIDs(getResourceProcessorPIDs(bundle));
            } else if (!forced) {
                throw new DeploymentException
                        (464,
                         fmt("Missing resources processor {0} ({1})",
                             Long.toString(entry.getId()), entry.getName()));
            }
            // The counter advances only for customizer entries, giving each start its own event
            // index.
            globalCounter++;
        }
    }

    /**
     * Collects the String service.pid values of all services the bundle registered, skipping
     * services whose PID is absent or not a String. Returns null rather than an empty array when
     * nothing qualifies, for example for a bundle that registered two services without PIDs.
     */
    private String[] getResourceProcessorPIDs(Bundle bundle) {
        ServiceReference[] sRefs = bundle.getRegisteredServices();
        String[] result = null;
        if (null != sRefs && sRefs.length > 0) {
            List resProcessorPIDs = new ArrayList(sRefs.length);
            for(int i = 0; i < sRefs.length; i++) {
                Object currentPID = sRefs[i].getProperty(Constants.SERVICE_PID);
                if (currentPID instanceof String) {
                    resProcessorPIDs.add(currentPID);
                }
            }
            if (!resProcessorPIDs.isEmpty()){
                result = (String[])resProcessorPIDs.toArray(
                        new String[resProcessorPIDs.size()]);
            }
        }
        return result;
    }
    /**
     * Uninstalls target bundles whose symbolic name, compared ignoring case, appears nowhere in
     * the source. With target A, B, C and source a, C only B is dropped. Ids are collected first
     * and dropped in reverse order, and the first failure ends the loop with a
     * DeploymentException.
     */
    private void dropBundles() throws DeploymentException {
        if (LOG_DEBUG)
            debug("Drop target bundles.", null);
        Vector targetBundleEntries = targetDP.getBundleEntries();
        Vector sourceBundleEntries = srcDP.getBundleEntries();

        Vector bundleIds = new Vector();

        for (int i = 0; i < targetBundleEntries.size(); i++) {
            BundleEntry currentTargetEntry =
                    (BundleEntry) targetBundleEntries.get(i);
            for (int ii = 0; ii < sourceBundleEntries.size(); ii++) {
                if (currentTargetEntry.getSymbName().equalsIgnoreCase(((BundleEntry) (
                        sourceBundleEntries.get(ii))).getSymbName())) {
                    // Nulling the entry marks it as still needed by the source package.
                    currentTargetEntry = null;
                    break;
                }
            }

            if (currentTargetEntry != null)
                bundleIds.addElement(new Long(currentTargetEntry.getId()));
        }

        if (bundleIds.size() > 0) {
            for (int t = bundleIds.size() - 1; t > -1; t--) {
                // Drop each target bundle which is not part of the new.
                dropBundle(((Long) bundleIds.elementAt(t)).longValue());
                globalCounter = t;
            }
        }
    }

    /**
     * Starts every non-customizer, non-fragment bundle of the related package after a package
     * refresh. A failure does not stop the loop: it marks the package as not fully started and
     * logs a warning, so callers must read the outcome from that package flag.
     */
    void startAllBundles() {
        refreshPackages();

        DeploymentPackageImpl dp = getRelatedDP();
        Enumeration els = dp.getBundleEntriesEnumeration();
        Bundle b;
        while (els.hasMoreElements()) {
            BundleEntry entry = (BundleEntry)els.nextElement();
            b = bc.getBundle(entry.getId());
            // The bundle is looked up before the customizer check, but customizers are skipped
            // here because startCustomizers has already started them.
            if (entry.isCustomizer()) {
                continue;
            }
            try {
                if (b != null) {
                	// Code that starts all non-fragment bundles.
                	if (!isFragmentBundle(b)) {
                		dispatchPrivileged (START_BUNDLE, b, null, null, null);
                	}
                } else {
                    dp.setBundlesSuccessfullyStarted(false);

                    warning(fmt(
                            "Bundle was not found and cannot be started. Bundle entry ID is {0}",
                            entry.getId() + ""), null);
                }

            } catch (Throwable t) {
                dp.setBundlesSuccessfullyStarted(false);

                warning(fmt(
                        "Error while starting bundle {0} at start of deployment package ",
                        b == null ? entry.getId() + "" : b.getSymbolicName()), t);
            }
        }
    }

    /**
     * Id 0 is the OSGi system bundle and is never uninstalled here. An id with no bundle makes
     * UNINSTALL_BUNDLE return quietly, and any other failure is wrapped with CODE_OTHER_ERROR.
     */
    private void dropBundle(final long bundleId) throws DeploymentException {
        try {
            if (bundleId != 0) {
                dispatchPrivileged (UNINSTALL_BUNDLE, new Long(bundleId), null, null, null);
            }
        } catch (Throwable t) {
            throw new DeploymentException(DeploymentException
                    .CODE_OTHER_ERROR, fmt
                    ("Error while uninstalling bundle with id: {0}", bundleId + ""),
                    t);
        }
    }

    /**
     * Reads the leading bundle entries of the stream, updating any bundle the target package holds
     * under the same symbolic name and installing the rest, then checks each one against the
     * manifest. An entry flagged missing has no content, so the target's entry is moved into the
     * source package instead. The loop ends at the first non-bundle entry, which stays in dpe for
     * processResources.
     */
    private void processBundles(InputStreamParser isp)
            throws DeploymentException {
        // Process bundles only if the new deployment package contains bundle entries.
        if (srcDP.getBundleEntries().size() == 0)
            return;

        if (LOG_DEBUG)
            debug("Process bundles.", null);

        Bundle b;
        boolean updated = false;

        // Count the bundle entries in the new Deployment Package that are not missing.
        int newSize = 0;
        Enumeration entries = srcDP.getBundleEntriesEnumeration();
        while (entries.hasMoreElements()) {
            BundleEntry entry = (BundleEntry) entries.nextElement();
            if (entry.isMissing()) continue;

            newSize++;
        }

        // counter counts every bundle entry read from the stream, missing ones included.
        int counter = 0;

        try {
            dpe = isp.getNextEntry();
        } catch (SecurityException se) {
            throw new DeploymentException(
                    456,
                    "Security exception while reading occured!", se);
        } catch (java.io.IOException ioExc) {
            throw new DeploymentException(
                    DeploymentException.CODE_OTHER_ERROR,
                    "Error while retrieving next dp entry!", ioExc);
        }

        // If bundles are packed at the beginning of the input stream, then
        // the first bundle entry must be the first entry in the stream..
        if (newSize > 0) {
            // When at least one packed bundle is expected, a stream that starts with a resource or
            // holds no entries fails with 450.
            if (!(dpe instanceof BundleEntry)) {
                throw new DeploymentException(450,
                     "Bundles that are packed are not at the beginning of the deployment package!");
            }
        }

        Version verTarget = targetDP.getVersion();
        // An empty target version means nothing is installed, so the lookup by symbolic name is
        // skipped and every bundle is installed.
        boolean emptyTargetDP = Version.emptyVersion.equals(verTarget);

        while (dpe != null && dpe instanceof BundleEntry) {
            globalCounter = counter;

            if (LOG_DEBUG)
                debug(fmt("Process next entry from input stream {0}", dpe.getName()), null);
        	
            BundleEntry be = (BundleEntry) dpe;
            b = null;
            boolean isMissing = be.isMissing();

            if (!isMissing) {
                if (!emptyTargetDP)
                    b = targetDP.getBundle(be.getSymbName());

                if (b != null) { // already installed.. update it
                    // we should update, so the bundles in the target dp is part
                    // of the target dp instead of source dp.
                    updateBundle(be, b, isp.getInputStream());
                    updated = true;
                } else { // not found .. install it
                    //we should install it, so it will be part of the DP.
                    b = installBundle(be, isp.getInputStream());
                    updated = false;
                }

                // Remove the bundle from targetDp it will be added to the new Dp.
                targetDP.remove(be);

                if (b != null) {
                    try {
                        // A bundle whose name or version does not match the manifest is
                        // uninstalled inside checkBundleConformity, and the failure is then
                        // rethrown here.
                        checkBundleConformity(b);
                    } catch (BundleException bex) {
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "Error while uninstalling bundle!", bex);
                    }

                    // Store the id of the installed bundle.
                    BundleEntry tempEntry = srcDP.getBundleEntry(be.
                            getSymbName());

                    if (tempEntry != null) {
                        // The source entry receives the framework id so later phases can find the
                        // bundle; the updated flag is set only for in-place updates, which
                        // dropNewBundles then leaves alone on rollback.
                        tempEntry.setId(b.getBundleId());
                        if (updated)
                            tempEntry.setIsUpdated();
                    }
                }
            } else { // we have to move the bundleentry to the newDp, with all teh required info.
                // Get the matching be in the targetDp first!
                BundleEntry beS = srcDP.getBundleEntry(be.getSymbName());
                BundleEntry beT = targetDP.getBundleEntry(be.getSymbName());

                // Modify the be in the srcDp so we have to use the be that
                // has all the required info.
                srcDP.remove(beS);
                srcDP.add(beT);
            }
            // Code for storing the signers for the current Bundle Entry
            if (dai.certCheck) {
            	String[][] signers = checkSigners(dpe);
            	srcDP.addSigners(signers);
            }
            counter++;
            try {
                // The current entry is closed before the parser moves on to the next one.
                isp.closeEntry();
                dpe = isp.getNextEntry();
            } catch (SecurityException se) {
                throw new DeploymentException(
                        456,
                        "Security exception while reading occured!", se);
            } catch (DeploymentException de) {
                throw de;
            } catch (Exception exc) {
                throw new DeploymentException(
                        DeploymentException.CODE_OTHER_ERROR,
                        "Error while retrieving next dp entry!", exc);
            }
        }

        // For example, a manifest that declares 3 bundles with content while the stream holds only
        // 2 bundle entries before the first resource gives counter 2 < newSize 3, so the session
        // fails.
        if (counter < newSize) {
            throw new DeploymentException(
                    DeploymentException.CODE_OTHER_ERROR,
                    "The number of packed bundles is less than the number of declared in manifest!",
                    null);
        }
    }

    /**
     * Returns the trusted signer chains of the entry, which may be null. A signed entry with no
     * trusted chain fails with 456 only when untrusted installs are disallowed; an entry without
     * certificates always passes.
     */
    private String[][] checkSigners(ResourceEntry entry) throws DeploymentException {
    	String[][] signers = entry.getCerts();
    	Certificate[] certs = entry.getCertificates();
    	
    	if (certs != null && signers == null && !allowUntrusted) {
    		// Signed, but by no trusted certificate, and untrusted installs are not allowed.
    		throw new DeploymentException(456, 
    				fmt("No trusted certificate was found in the keystore for the deployment " +
    						"package {0}. The DP certificates are: {1}", 
    						srcDP.getName(), getCertificateStringReprecentation(certs)));
    	}
    	return signers;
    }
    
    /**
     * Only X509 certificates contribute, each as its subject DN in brackets: two of them give
     * [[CN=a][CN=b]], and none give [].
     */
    private String getCertificateStringReprecentation(Certificate[] certs) {
    	StringBuffer buffer = new StringBuffer(200);
    	buffer.append('[');
    	for (int i = 0; i < certs.length; i++) {
    		Certificate c = certs[i];
    		if (c instanceof X509Certificate) {
				X509Certificate x509cert = (X509Certificate)c;
				buffer.append('[');
				buffer.append(x509cert.getSubjectDN().toString());
				buffer.append(']');
    		}
    	}
    	buffer.append(']');
    	return buffer.toString();
    }
    
	/**
	 * Checks whether the new version of the updated bundle is compatible with the
	 * information in the DP Manifest. 
	 * 
	 * @param b The updated bundle to be checked for conformity with DP Manifest.
	 * @throws DeploymentException
	 * @throws BundleException
	 */
    private void checkBundleConformity(Bundle b)
            throws DeploymentException, BundleException {
        // The manifest must list this exact symbolic name and version; otherwise the bundle is
        // uninstalled at once and the session fails with 457.
        BundleEntry tempEntry = srcDP.getBundleEntry(b.getSymbolicName(),
                b.getVersion());
        if (tempEntry == null) {
            bc.getBundle(b.getBundleId()).uninstall();
            throw new DeploymentException(
                    457,
                    fmt("The symbolic name or version in the deployment package manifest is not the same as the symbolic name and version in the bundle ({0})",b));
        }

        // The raw header, directives included, is compared as an exact string, so a bundle header
        // carrying ;singleton:=true does not match a manifest value without it.
        String bHeader = b.getHeaders("").get(Constants.BUNDLE_SYMBOLICNAME);

        if (bHeader == null) // no conformity check for this
            return;

        String realHeader = tempEntry.getHeader(Constants.BUNDLE_SYMBOLICNAME);
        if (!realHeader.equals(bHeader)) { // uninstall the bundle because it
            // does not match the dp
            // manifest
            bc.getBundle(b.getBundleId()).uninstall();

            throw new DeploymentException(457, fmt("The symbolic name or version in the deployment package manifest is not the same as the symbolic name and version in the bundle ({0})", b));
        }
    }

    /**
     * Updates the installed bundle in place from the stream and copies its id onto the entry. The
     * flag is true only for the length of the dispatch, which is the only time
     * getInstallUpdateBundleEntry returns dpe.
     */
    private void updateBundle(final BundleEntry be, final Bundle targetDPBundle, final InputStream is) throws DeploymentException {
        try {
            // The bundle is previously installed.
            // Update the previously installed bundle.
            isInstallUpdateBundle = true;
            dispatchPrivileged (UPDATE_BUNDLE, targetDPBundle, is, null, null);
            be.setId(targetDPBundle.getBundleId());
        } catch (Throwable t) {
            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,"Error while updating bundle!", t);
        } finally {
            isInstallUpdateBundle = false;
        }
    }

    /**
     * Installs a new bundle from the stream, records its id on the entry and marks the entry with
     * the crash manager; the finally block of installUpdate clears those marks.
     */
    private Bundle installBundle(final BundleEntry be, final InputStream is) throws DeploymentException {
        try {
            isInstallUpdateBundle = true;
            Bundle bundle = (Bundle) dispatchPrivileged (INSTALL_BUNDLE, be.getSymbName(), is, null, null);

            be.setId(bundle.getBundleId());
            crashManager.mark(be);

            return bundle;
        } catch (Throwable t) {
            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,"Error while installing bundle", t);
        } finally {
            isInstallUpdateBundle = false;
        }
    }

    /**
     * Wraps any start failure, including a timeout from the watchdog, as CODE_OTHER_ERROR naming
     * the bundle.
     */
    private void startBundle(Bundle b) throws DeploymentException {
        try {
            dispatchPrivileged(START_BUNDLE, b, null, null, null);
        } catch (Throwable t) {
            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,
                    fmt("Failed to start bundle: {0}",
                        b.getSymbolicName()), t);
        }
    }

    /**
     * The subsession that is responsible for uninstalling a previous installed
     * deployment package.
     *
     */
    protected void uninstall(boolean forced) throws DeploymentException {
        if (canceled) {
            throw new DeploymentException(DeploymentException.CODE_CANCELLED);
        }

        // Bundles are stopped before customizers start. A resource failure triggers
        // uninstallrollback and, when forced, is swallowed so that the bundles are still dropped
        // below.
        shutdownBundles();
        try {
            startCustomizers(forced);
            dropAllResources(forced);
            commitResources(forced);
        } catch (DeploymentException dex) {
            error("Error while processing resource processors of a deployment package.", dex);
            try {
                uninstallrollback();
            } catch (Throwable t) {
                error("problems in ROLLBACK while uninstalling", t);
            }
            if (!forced)
                throw dex;
        } finally {
            usedProcessors.clear();
        }
        try {
            // Bundles are dropped even after a forced resource failure, and the refresh in finally
            // runs whatever happens.
            dropBundles();
        } catch (DeploymentException dex) {
            error("Error while dropping bundles during uninstall of a deployment package!", dex);
            if (!forced)
                throw dex;
        } finally {
            refreshPackages();
        }
    }

    /**
     * Rolls back the source DP changes. Called when an exception occurs during
     * install or update.
     *
     * @param principal
     *            the principal
     * @throws DeploymentException
     *             if the rollback fails
     */
    protected void rollback(Object principal) throws DeploymentException {
        if (canceled) {
            throw new DeploymentException(DeploymentException.CODE_CANCELLED);
        }

        if (LOG_DEBUG)
            debug("Rollback.", null);

        try {
            // Customizers are started again so their processors are registered for
            // ROLLBACK_RESOURCES; each rollback step logs its failure and continues, so the new
            // bundles are still stopped and dropped.
            startCustomizers(false);
        } catch (DeploymentException de) {
            error("Error while stopping customizers during rollback! ", de);
        }

        try {
            rollbackResources();
        } catch (DeploymentException de) {
            error("Error occured while rolling back resources.", de);
        }

        stopNewBundles();
        try {
            dropNewBundles(principal);
        } catch (DeploymentException de) {
            error("Error while dropping new bundles during rollback! ", de);
        }
    }

    /**
     * Rolls back the target DP changes. Called when an exception occurs during
     * uninstall.
     *
     * @throws DeploymentException
     */
    protected void uninstallrollback() throws DeploymentException {
        if (canceled) {
            throw new DeploymentException(DeploymentException.CODE_CANCELLED);
        }

        if (LOG_DEBUG)
            debug("Rollback.", null);
        try {
            // Only the target package's processors are rolled back; bundles are left as they are.
            rollbackTargetResources();
        } catch (DeploymentException de) {
            error("Error occured while rolling back resources.", de);
        }
    }

    //returns if the underlying operation has been canceled
    protected boolean isCancelled() {
        return canceled;
    }

    /**
     * Joins each DN chain with ';', keeping chain order: {{CN=a, CN=b}, {CN=c}} becomes
     * [CN=a;CN=b, CN=c]. Null input gives null, and an empty chain gives an empty string. The
     * argument must be a String[][].
     */
    static public String[] formatDNChains(Object certs) {
        if(certs == null) {
            return null;
        }
        String[][] certsArray = (String[][])certs;
        int certsNumber = certsArray.length;
        String[] result = new String[certsNumber];
        for(int i = 0; i < certsNumber; i++){
            String[] dnChain = certsArray[i];
            StringBuffer nextChain = new StringBuffer();
            for(int j = 0; j < dnChain.length; j++){
                String dn = dnChain[j];
                nextChain.append(dn);
                if(j != dnChain.length - 1){
                    nextChain.append(';');
                }
            }
            result[i] = nextChain.toString();
        }
        return result;
    }

    /**
     * Feeds each resource entry that has content and a Resource-Processor header to that
     * processor, reading the entry fully into memory first. It starts from the dpe left by
     * processBundles, or reads the first entry when dpe is null. Reading stops once as many
     * entries as the source declares with content have been handled, and entries without a
     * processor header still count toward that number.
     */
    private void processResources(InputStreamParser isp)
            throws DeploymentException {
        if (LOG_DEBUG)
            debug("Process resources.", null);

        int processedCounter = 0;
        int resourceCount = 0;

        Enumeration entries = srcDP.getResourceEntriesEnumeration();
        while (entries.hasMoreElements()) {
            ResourceEntry nextEntry = (ResourceEntry) entries.nextElement();
            if (nextEntry.isMissing())
                continue;
            ++resourceCount;
        }

        if (dpe == null) {
            try {
                dpe = isp.getNextEntry();
            } catch (SecurityException se) {
                throw new DeploymentException(
                        456,
                        "Security exception while reading occured!", se);
            } catch (java.io.IOException ioExc) {
                throw new DeploymentException(
                        DeploymentException.CODE_OTHER_ERROR,
                        "Error while retrieving next dp entry!", ioExc);

            }
        }

        globalCounter = 0;
        while (dpe != null) {
            DeploymentActivator.debug(NLS.fmt("Process next entry from input stream {0}", dpe.getName()), null);

            boolean missing = dpe.isMissing();
            if (!missing) {
                String pid = dpe.getHeader("Resource-Processor");
                if (pid != null) {

                    // Check the DpManager for the DP that the processor.
                    String mapping = dpManager.getMappedDp(pid);
                    if (mapping != null) { // IF NULL-> IT IS ON FIRST INSTALL.
                        // A processor already mapped to a package with another name is refused
                        // with 458; no mapping at all means the processor is being installed for
                        // the first time.
                        if (!(srcDP.getName().equals(mapping))) {
                            throw new DeploymentException(
                                    458,
                                    "Resource processor belongs to another deployment package.");
                        }
                    }

                    InputStream is;

                    try {
                        is = isp.getInputStream();
                        try {
                            // Create a ByteArrayInputStream that can later be reread.
                            int read = 0;
                            byte[] buff = new byte[1024];
                            // The whole entry is copied into memory, so the processor reads a copy
                            // that stays valid after the parser's stream is closed below.
                            BAOS baos = new BAOS(1024);
                            while ((read = is.read(buff, 0, 1024)) != -1) {
                                baos.write(buff, 0, read);
                            }
                            is = new ByteArrayInputStream(baos.getBuf(), 0,
                                    baos.getCount());
                            baos.close();

                            // Store signers
                            if (dai.certCheck) {
                                String[][] signers = checkSigners(dpe);
                                srcDP.addSigners(signers);
                            }

                        } catch (IOException ioExc) {
                            error("IO Error processing resources", ioExc);
                            throw new DeploymentException(
                                    DeploymentException.CODE_OTHER_ERROR,
                                    "resource processor failed", ioExc);
                        }
                        // With security on, the processing runs under the access control context
                        // built from the source package's signers.
                        if (DeploymentActivator.security) {
                        	findProcessor(pid);// To check the presence of processor
                        	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(srcDP), PROCESS_RESOURCES, 
                        			                         pid, dpe.getHeader("Name"), is, srcDP);
                        } else {
                        	dispatchPrivileged (PROCESS_RESOURCES, pid, dpe.getHeader("Name"), is, srcDP);
	                    }
                    } catch (ResourceProcessorException rex) {
                        // processRPE always throws, mapping the processor's code to a deployment
                        // code.
                        processRPE(rex);
                    } catch (DeploymentException e) {
                        throw e;
                    } catch (Throwable t){
                        error("Error processing resources", t);
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "resource processor failed", t);
                    }
                }

            }
            processedCounter++;
            try {
                // this is needed because the isp.getInput... is buffered.
                isp.closeEntry();
            } catch (Exception z) {
                if (LOG_DEBUG)
                    debug("Error closing stream", z);
            }
            // Once the declared count is reached dpe becomes null and the loop ends, leaving the
            // rest of the stream unread.
            if (processedCounter < resourceCount) {
                try {
                    dpe = isp.getNextEntry(); // get the next entry.
                    ++globalCounter;
                } catch (SecurityException se) {
                    throw new DeploymentException(
                            456,
                            "Security exception while reading occured!", se);
                } catch (java.io.IOException ioExc) {
                    throw new DeploymentException(
                            DeploymentException.CODE_OTHER_ERROR,
                            "Error while retrieving next dp entry!", ioExc);
                }
            } else {
                dpe = null;
            }
        }
        // remove the manifest file and all language files if we have more resources
        // then entries counted, otherwise we'll throw exception

        resourceCount -= isp.getManifest().getLocalizationFiles().size();
        if (resourceCount > processedCounter) {
            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,
                    "The number of packed resource entries is lower than mentioned in manifest!",
                    null);
        }
    }
    /**
     * Prepares and then commits the resource processors of the target and the
     * source deployment packages.
     *
     */
    private void commitResources(boolean forced) throws DeploymentException {
        if (canceled) {
            throw new DeploymentException(DeploymentException.CODE_CANCELLED);
        }

        if (LOG_DEBUG)
            debug("Commit resources.", null);

        // procs holds the PIDs already handled in the current phase; the target and source prepare
        // loops share it, so a processor used by both packages is prepared only once, and it is
        // recreated for the commit phase.
        Vector procs = new Vector(10);

        // Prepare target resources.
        Vector targetVector = (targetDP != null) ?
                targetDP.getResourceEntries() : new Vector(0);
        for (int i = targetVector.size() - 1; i > -1; i--) {

            globalCounter = i;

            ResourceEntry re = (ResourceEntry) targetVector.elementAt(i);
            ResourceEntry sre = srcDP.getResourceEntry(re.getName());
            // A target entry whose source counterpart has no content keeps its resource, so it is
            // skipped here.
            if (sre != null && sre.isMissing()) continue;
            String pid = re.getPid();

            if (null != pid && !procs.contains(pid)) {
                try {
                    if (DeploymentActivator.security) {
                    	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(targetDP), 
                    			                      PREPARE_ALL_RESOURCES, re, null, null, null);
                    } else {
                    	dispatchPrivileged (PREPARE_ALL_RESOURCES, re, null, null, null);
                    }
                } catch (ResourceProcessorException rex) {
                    processRPE(rex);
                } catch (DeploymentException e) {
                    // When forced, prepare failures are ignored and the PID still counts as done.
                    if (!forced) {
                        throw e;
                    }
                } catch (Throwable t) {
                    if (!forced) {
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "drop all resources failed", t);
                    }
                }
                procs.add(pid);
           }
        }

        // Precommit.
        Vector srcVector = (srcDP != null) ? srcDP.getResourceEntries() : new Vector();
        for (int i = srcVector.size() - 1; i > -1; i--) {

            // The source loops keep counting up from wherever the target loop left globalCounter.
            globalCounter ++;
            ResourceEntry re = (ResourceEntry) srcVector.elementAt(i);

            if (re.isMissing()) continue;

            String pid = re.getPid();
            if (null != pid && !procs.contains(pid)) {
                try {
                    if (DeploymentActivator.security) {
                    	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(srcDP), PREPARE_ALL_RESOURCES, re, null, null, null);
                    } else {
                    	dispatchPrivileged (PREPARE_ALL_RESOURCES, re, null, null, null);
                    }
                } catch (ResourceProcessorException rex) {
                    processRPE(rex);
                } catch (Throwable t) {
                    error("Error while committing resource processors", t);
                    throw new DeploymentException(
                            DeploymentException.CODE_OTHER_ERROR,
                            "drop all resources failed", t);
                }
                procs.add(pid);
            }
        }

        //commit resource processors.
        procs = new Vector(10);

        targetVector = (targetDP != null) ? targetDP.getResourceEntries() :
                new Vector(0);
        for (int i = targetVector.size() - 1; i > -1; i--) {

            globalCounter = i;

            ResourceEntry re = (ResourceEntry) targetVector.elementAt(i);
            String pid = re.getPid();
            ResourceEntry sre = srcDP.getResourceEntry(re.getName());
            if (sre != null && sre.isMissing()) continue;
            // COMMIT_ALL_RESOURCES only logs a warning when the commit job itself fails, so these
            // handlers mainly see a processor that cannot be found.
            if (null != pid && !procs.contains(pid)) {
                try {
                    if (DeploymentActivator.security) {
                    	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(targetDP), COMMIT_ALL_RESOURCES, re, null, null, null);
                    } else {
                    	dispatchPrivileged (COMMIT_ALL_RESOURCES, re, null, null, null);
                    }
                } catch (ResourceProcessorException rex) {
                    processRPE(rex);
                } catch (DeploymentException e) {
                    if (!forced) {
                        throw e;
                    }

                } catch (Throwable t) {
                    if (!forced) {
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "drop all resources failed", t);

                    }
                }
                procs.add(pid);
            }
        }

        // Commit new resources.
        srcVector = (srcDP != null) ? srcDP.getResourceEntries() : new Vector();
        for (int i = srcVector.size() - 1; i > -1; i--) {
            globalCounter ++;
            ResourceEntry re = (ResourceEntry) srcVector.elementAt(i);
            // An entry without content is replaced in the source package by the target's entry,
            // which holds the processor data for the resource that stays installed.
            if (re.isMissing()) {
                ResourceEntry reS = srcDP.getResourceEntry(re.getName());
                ResourceEntry reT = targetDP.getResourceEntry(re.getName());

                // Modify the re in the srcDp so we have to use the reT that
                // has all the required info.
                srcDP.remove(reS);
                srcDP.add(reT);
            } else {
                String pid = re.getPid();
                if (null != pid && !procs.contains(pid)) {
                    try {
                        if (DeploymentActivator.security) {
                                PrivilegedRunnerEx.doPrivileged(this, 
                                    (AccessControlContext)getACC(srcDP), COMMIT_ALL_RESOURCES, re, null, null, null);
                        } else {
                                dispatchPrivileged (COMMIT_ALL_RESOURCES, re, null, null, null);
                        }
                        } catch (ResourceProcessorException rex) {
                            processRPE(rex);
                        } catch (Throwable t) {
                            error("Error while committing resource processors", t);
                            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,"drop all resources failed", t);
                    }
                    procs.add(pid);
                }
            }
        }
    }

    /**
     * Scans the tracked processor services for one whose service.pid equals pid and returns the
     * first match, or null. A non-String PID only produces a warning and never matches.
     */
    private ResourceProcessor findProcessor(String pid) {
    	if (LOG_DEBUG)
    		debug(fmt("Find resource processor for service with pid {0}", pid), null);
        ServiceReference[] sRefs = resourceProcessorsTracker.getServiceReferences();
    	if (sRefs != null) {
	    	for (int i = 0; i < sRefs.length; i++) {
	            ServiceReference ref = sRefs[i];
	            Object sPid = ref.getProperty(Constants.SERVICE_PID);
                if (sPid != null && !(sPid instanceof String)) {
                    warning(fmt("Found resource processor with service.pid which is not String. The resource processor service is: {0} ", resourceProcessorsTracker.getService(ref)), null);
                }
	            if (pid.equals(sPid)) {
	                return (ResourceProcessor) resourceProcessorsTracker.getService(ref);
	             }
	        }
    	}
    	return null;
    }
    /**
     * Sends DROP_ALL_RESOURCES once per distinct PID of the target package, skipping entries
     * without a PID and the package icon. When forced, failures are ignored and the PID still
     * counts as handled.
     */
    private void dropAllResources(boolean forced) throws DeploymentException {
        Vector procs = new Vector(10);
        Enumeration els = targetDP.getResourceEntriesEnumeration();
        while (els.hasMoreElements()) {
            ResourceEntry re = (ResourceEntry) els.nextElement();
            String pid = re.getPid();

            if (null == pid) {
                // An entry without a PID has no processor to drop; later entries still are.
                continue;
            } else if (isIconResource(targetDP, re.getName())) {
            	//don't process the icon
            	continue;
            }
            if (!procs.contains(pid)) {
                try {
                    if (DeploymentActivator.security) {
                    	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(targetDP), DROP_ALL_RESOURCES, 
                    			                        pid, null, null, null);
                    } else {
                    	dispatchPrivileged (DROP_ALL_RESOURCES, pid, null, null, null);
                    }
                } catch (DeploymentException e) {
                    if (!forced)
                        throw e;
                } catch (Throwable t) {
                    if (!forced)
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "drop all resources failed", t);
                }
                procs.add(pid);
            }
        }
    }

    /**
     * Drops each target resource that has no source entry with the same name and PID, both
     * compared ignoring case, where two null PIDs also match. Target x/p1, y/p2 with source X/P1
     * drops only y. When the source has no resources at all, every target resource is dropped. The
     * target entries are walked in reverse.
     */
    private void dropResources() throws DeploymentException {
        if (LOG_DEBUG)
            debug("Drop resources.", null);
        Vector toDrop = targetDP.getResourceEntries(); // toDrop vector holds
        // all target
        // entries.
        Vector tmp = srcDP.getResourceEntries(); // tmp hold all new entries.
        if (toDrop.size() > 0) {
            if (tmp.size() > 0) { // drop in target, those entries that are not
                // in new.
                for (int i = toDrop.size() - 1; i > -1; i--) {
                    boolean found = false;
                    ResourceEntry toDropEntry = (ResourceEntry) toDrop
                            .elementAt(i);
                    for (int j = 0; j < tmp.size(); j++) {
                        ResourceEntry tmpEntry = (ResourceEntry) tmp
                                .elementAt(j);
                        if (toDropEntry.getName().equalsIgnoreCase(tmpEntry.getName()) && 
                        		(((toDropEntry.getPid()==null) && (tmpEntry.getPid()==null)) || 
                        		toDropEntry.getPid().equalsIgnoreCase(tmpEntry.getPid())
                        		)) {
                            found = true;
                        }
                    }
                    if (!found)
                        dropResources(toDropEntry);
                }
            } else { // drop all entries in target.
                for (int i = toDrop.size() - 1; i > -1; i--) {
                    ResourceEntry toDropEntry = (ResourceEntry) toDrop
                            .elementAt(i);
                    dropResources(toDropEntry);
                }
            }
        }
    }

    /**
     * Asks the entry's processor to drop this one resource of the target package; an entry without
     * a PID is left alone.
     */
    private void dropResources(ResourceEntry re) throws DeploymentException {
        String pid = re.getPid();
        if (pid == null) // no resource processor for this entry.
            return;
        try {
            if (DeploymentActivator.security) {
                    PrivilegedRunnerEx.doPrivileged(this, 
                        (AccessControlContext)getACC(targetDP), DROP_RESOURCE, pid, re.getName(), null, null);
            } else {
                    dispatchPrivileged(DROP_RESOURCE, pid, re.getName(), null, null);
            }
        }  catch (DeploymentException e) {
            throw e;
        } catch (Throwable t) {
            // A processor that cannot be found surfaces here as 464; a failure of the drop job
            // itself is only logged inside DROP_RESOURCE.
            throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR,"rollback failed", t);
        }
    }

    protected int getDeploymentAction() {
        return deploymentAction;
    }

    /**
     * Cancellation.
     *
     * @throws DeploymentException
     */
    protected void cancel() throws DeploymentException {
        // The flag is set before the rollback so any later phase that checks it fails with
        // CODE_CANCELLED; only the source package's processors are rolled back here.
        canceled = true;
        if (LOG_DEBUG)
            debug("Cancel called", LOG_DEBUG_STACKS ? new Exception("CancelStack") : null);
        rollbackResources();
    }

    /**
     * Called by the DA if a rollback is necesarry.
     *
     * @throws DeploymentException
     */
    protected void rollbackResources() throws DeploymentException {
        // Sends ROLLBACK_RESOURCES once per distinct PID, in source order; the first failure ends
        // the loop. The dispatch skips processors that never processed a resource.
        Hashtable usedPids = new Hashtable(3);
        Enumeration entries = srcDP.getResourceEntriesEnumeration();
        while (entries.hasMoreElements()) {
            ResourceEntry re = (ResourceEntry) entries.nextElement();
            String pid = re.getPid();
            if (pid != null) {
                if (usedPids.get(pid) == null) {
                    usedPids.put(pid, "true");
                    try {
                        if (DeploymentActivator.security) {
                                PrivilegedRunnerEx.doPrivileged(this, 
                                    (AccessControlContext)getACC(srcDP), ROLLBACK_RESOURCES, pid, null, null, null);
                        } else {
                            dispatchPrivileged (ROLLBACK_RESOURCES, pid, null, null, null);
                        }
                    } catch (DeploymentException e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new DeploymentException(
                                DeploymentException.CODE_OTHER_ERROR,
                                "rollback failed", t);
                    }
                }
            }
        }
    }

    /**
     * Called by the DA if a rollback is necesarry.
     *
     * @throws DeploymentException
     */
    protected void rollbackTargetResources() throws DeploymentException {
        Hashtable usedPids = new Hashtable(3);
        Vector targetResources = targetDP.getResourceEntries();
        // The target entries are walked in reverse, and each distinct PID is rolled back once.
        for (int i = targetResources.size() - 1; i > -1; i--) {
            ResourceEntry re = (ResourceEntry) targetResources.elementAt(i);
            String pid = re.getPid();
            if (usedPids.get(pid) == null) {
                usedPids.put(pid, "true");
                try {
                    if (DeploymentActivator.security) {
                    	PrivilegedRunnerEx.doPrivileged(this, (AccessControlContext)getACC(targetDP), 
                    			                         UNINSTALL_ROLLBACK, pid, null, null, null);
                    } else {
                    	dispatchPrivileged (UNINSTALL_ROLLBACK, pid, null, null, null);
                    }
                } catch (DeploymentException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new DeploymentException(
                            DeploymentException.CODE_OTHER_ERROR,
                            "rollback failed", t);
                }
            }
        }
    }

    /**
     * Returns dpe only while a bundle install or update dispatch is running and the entry is a
     * bundle; otherwise null.
     */
    BundleEntry getInstallUpdateBundleEntry() {
        return isInstallUpdateBundle && dpe instanceof BundleEntry
               ? (BundleEntry)dpe : null;
    }

    // ------ Privileged actions implementation ---------------

    private final static int UNINSTALL_BUNDLE = 0;
    /**
     * Type codes for dispatchPrivileged. The same codes are passed to the direct calls and to
     * PrivilegedRunnerEx.doPrivileged.
     */
    private final static int STOP_BUNDLE = 1;
    private final static int UPDATE_BUNDLE = 2;
    private final static int INSTALL_BUNDLE = 3;
    private final static int START_BUNDLE = 4;

    private final static int PROCESS_RESOURCES = 5;
    private final static int DROP_ALL_RESOURCES = 6;
    private final static int ROLLBACK_RESOURCES = 7;
    private final static int COMMIT_ALL_RESOURCES = 8;
    private final static int DROP_RESOURCE = 9;
    private final static int UNINSTALL_ROLLBACK = 11;
    private final static int DataFile = 12;
    private final static int PREPARE_ALL_RESOURCES = 13;
    private final static int ASSIGN_TO_TRANSACTION = 14;

    /**
     * Always throws: processor code 1 becomes 462, 461 stays 461, and any other code becomes
     * CODE_OTHER_ERROR, with the processor's message kept.
     */
    private void processRPE(ResourceProcessorException rpe) throws DeploymentException {
        int code = rpe.getCode();
        String msg = rpe.getMessage();
        switch (code) {
            case 1:
                throw new DeploymentException(462, msg, rpe);
            case 461:
                throw new DeploymentException(461, msg, rpe);
            default:
                throw new DeploymentException(DeploymentException
                        .CODE_OTHER_ERROR, msg, rpe);
        }
    }

    /**
     * Builds the access control context for the package's signer DN chains through
     * ConditionalPermissionAdmin, or returns null when that service is absent. An unsigned package
     * also gets null when the framework vendor string has the prefix checked here.
     */
    private Object getACC(DeploymentPackageImpl dp) {
        Object acc = null;
        ConditionalPermissionAdmin cpa = dai.condPerAdmin;
        if(cpa != null){
            String[][] signers = dp.getSigners();
    	    if (signers.length == 0 && vendor != null && vendor.startsWith("Eclipse")) {
    		    return null;
    	    }
    	String[] parsed = formatDNChains(signers);
            acc = cpa.getAccessControlContext(parsed);
        }
        return acc;
    }

    /**
     * Refreshes all packages and waits up to RECEIVE_EVENT_TIMEOUT for PACKAGES_REFRESHED. A
     * missing PackageAdmin is logged, a missing event only warns, and any Throwable is swallowed,
     * so callers always go on.
     */
    private void refreshPackages() {
        try {
	        final PackageAdmin pa = (PackageAdmin) packageAdminTracker.getService();

	        if (null == pa) {
	            error("Package Admin service not found!", null);
	            return;
	        }

	        DeploymentEventListener eventListener = new DeploymentEventListener(
	                DeploymentAdminImpl.RECEIVE_EVENT_TIMEOUT, FrameworkEvent.PACKAGES_REFRESHED);

	        try {
	            // The listener is added before refreshPackages, which completes asynchronously, so
	            // the refreshed event cannot be delivered before anyone is listening.
	            bc.addFrameworkListener(eventListener);
	            pa.refreshPackages(null);

	            FrameworkEvent fe = eventListener.waitForFrameworkEvent();

	            if (null == fe) {
	                warning(fmt(
	                        "Refresh packges framework event is not received for: {0}", new Long(DeploymentAdminImpl.RECEIVE_EVENT_TIMEOUT)), null);
	            }
	        } finally {
	            bc.removeFrameworkListener(eventListener);
	            eventListener.clear();
	        }
		} catch (Throwable t) {
		}
	}

	/**
	 * Performs the action selected by type with arguments whose meaning depends on it. Slow
	 * actions run as Execute jobs on a watchdog thread and fail with 465 when still unfinished
	 * after 300000 ms (five minutes). Returns a Boolean for stop and uninstall, the Bundle for
	 * install, the File for DataFile, and null otherwise.
	 */
	public Object dispatchPrivileged(final int type, final Object arg1, final Object arg2,
			final Object arg3, final Object arg4) throws Exception {
		switch (type) {
	    case UNINSTALL_BUNDLE: {
	        long bid = ((Long) arg1).longValue();
	        Bundle b = bc.getBundle(bid);
	
	        // A bundle id that no longer resolves returns FALSE without an event.
	        if (b != null) {
                InstallCustomizer ic = InstallCustomizerManager.getInstallCustomizer();
                if (ic instanceof ExtendedInstallCustomizer) {
                    ((ExtendedInstallCustomizer) ic).performDPBundleUninstall(b);
                } else {
                    // Normal uninstall operation.
                    b.uninstall();
                }


                // The event is sent only after the uninstall succeeded.
                eventSender.sendEvent("org/osgi/service/deployment_additional/UNINSTALL_BUNDLE", b, srcDP, globalCounter);
	            return Boolean.TRUE;
	        }
	        return Boolean.FALSE;
	    }
	
	    case STOP_BUNDLE: {
	
	        long bid = ((Long) arg1).longValue();
	        Bundle b = bc.getBundle(bid);
	        if (b != null) {
	            eventSender.sendEvent("org/osgi/service/deployment_additional/STOP_BUNDLE", b, srcDP, globalCounter);
	
	            // The job is started while this thread holds the monitor of execute, and
	            // waitForCompletion is called inside the same block.
	            Execute execute = new Execute(2, b, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            // An unfinished job fails with 465; an exception the job recorded is rethrown
	            // unchanged.
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Stop of bundle did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	            execute = null;
	            return Boolean.TRUE;
	        }
	        return Boolean.FALSE;
	
	    }
	
	    // Sends the event, then updates through an ExtendedInstallCustomizer when one is set, or
	    // through Bundle.update otherwise.
	    case UPDATE_BUNDLE: {
	
	        Bundle b = (Bundle) arg1;
	        eventSender.sendEvent("org/osgi/service/deployment_additional/UPDATE_BUNDLE", b, srcDP, globalCounter);
	                               InstallCustomizer ic = InstallCustomizerManager.getInstallCustomizer();
	                                if(ic instanceof ExtendedInstallCustomizer){
	                                    ((ExtendedInstallCustomizer) ic).performDPBundleUpdate((InputStream) arg2, b);
	                                } else {
	            b.update((InputStream) arg2);
	    }
	        break;
	    }
	
	    // Installs through an ExtendedInstallCustomizer when one is set, otherwise through
	    // FrameworkAccess into folderName; either way the bundle is returned unstarted for the
	    // session to start later.
	    case INSTALL_BUNDLE: {
	
	        String name = (String) arg1;
	        InputStream is = (InputStream) arg2;
	        eventSender.sendEvent("org/osgi/service/deployment_additional/INSTALL_BUNDLE", name, srcDP, globalCounter);
	
	                              InstallCustomizer ic = InstallCustomizerManager.getInstallCustomizer();
	                          if (ic instanceof ExtendedInstallCustomizer) {
	                                Bundle installedBundle = ((ExtendedInstallCustomizer) ic).performDPBundleInstall(is,
	                                              folderName, name);
	                            int bundleState = installedBundle.getState();
	                            // A customizer that started the bundle is only logged as an error;
	                            // the bundle is still returned.
	                            if (bundleState == Bundle.ACTIVE || bundleState == Bundle.STARTING) {
	                                        error(fmt("ExtendedInstallCustomizer must not start the installed bundle! Bundle id: {0}, state: {1}",
	                                              Long.toString(installedBundle.getBundleId()), Integer.toString(bundleState)), null);
	                            }
	                                return installedBundle;
	                              } else {
                            // The operation is privileged.
                            FrameworkAccess fa = (FrameworkAccess) fwAccessTracker.getService();
                            if (fa != null)
                                return fa.installBundleInSpecificStorage(folderName, name, is, true);
                            throw new BundleException("Unable to install bundle - " + "framework access service unavailable!");
	                            }
	    }
	
	    // A bundle already ACTIVE or STARTING is left alone and no event is sent.
	    case START_BUNDLE: {
	        Bundle b = (Bundle) arg1;
	
	        int bundleState = b.getState();
	        if ((bundleState != Bundle.ACTIVE) && (bundleState != Bundle.STARTING)) {
	            eventSender.sendEvent("org/osgi/service/deployment_additional/START_BUNDLE", b, srcDP, globalCounter);
	            Execute execute = new Execute(1, b, null, null);
	            synchronized(execute) {
	                    executeThread(execute, "DeploymentAdmin Watchdog");
	
	                execute.waitForCompletion(300000L);
	                }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Start of bundle did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	            execute = null;
	        }
	        break;
	    }
	
	    case PROCESS_RESOURCES: {
	        String pid = (String) arg1;
	        if (LOG_DEBUG)
	            debug(fmt("Process resources of resource processor with pid {0}", pid), null);
	
	        final String nameToUse = (String) arg2;
	        InputStream is = (InputStream) arg3;
	        DeploymentPackageImpl dp = (DeploymentPackageImpl) arg4;
	
	        // An icon resource may have no processor; any other resource without one fails with
	        // 464.
	        ResourceProcessor rp = findProcessor(pid);
	
	        boolean isIcon = isIconResource(dp, nameToUse);
	        if (null == rp && !isIcon) {
	            throw new DeploymentException(464, fmt("Resource processor (PID={0}) "
	                    + "for '{1}' is not found.", pid, nameToUse));
	        }
	
	        // an icon is stored with the deployment package
	        byte[][] cachedResourceData = new byte[1][];
	        // The icon is buffered and stored with the package; if no processor exists, processing
	        // ends here.
	        if(isIcon){
	            ByteArrayOutputStream bos = readIntoBuffer(is);
	            cachedResourceData[0] = bos.toByteArray();
	            String iconFile = DeploymentPackageImpl.storeIcon(nameToUse, dp, new ByteArrayInputStream(cachedResourceData[0]));
	            dp.setIcon(iconFile);
	            if(rp == null) {
	                return null;
	            }
	        }
	
	                // The event is sent inside AccessController.doPrivileged, so it runs with this
	                // code's own permissions.
	                AccessController.doPrivileged(new PrivilegedExceptionAction() {
	        public Object run() {
	                eventSender.sendEvent("org/osgi/service/deployment_additional/INSTALL_RESOURCE", nameToUse, srcDP, globalCounter);
	                        return null;
	                    }
	                });
	
	        Execute execute;
	        // Each processor is begun at most once per session, whichever of process, drop-all or
	        // drop first reaches it.
	        if (usedProcessors.get(pid) == null) {  // begin
	            usedProcessors.put(pid, "true");

	
	            execute = new Execute(3, rp, this, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Begin of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	        }
	
	        execute = null;

	        if (LOG_DEBUG)
	            debug("Prepare.", null);
	
	        // Marking the processor here lets ROLLBACK_RESOURCES know that it must be rolled back.
	        startedRPs.put(rp, Boolean.TRUE);

	        if (LOG_DEBUG)
	            debug("Process.", null);
	
	        // For an icon, readIntoBuffer has already consumed the original stream, so the
	        // processor gets a fresh stream over the cached bytes.
	        execute = new Execute(9, rp, nameToUse,
	                cachedResourceData[0] != null ? new ByteArrayInputStream(
	                        cachedResourceData[0]) : is);
	        synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	            execute.waitForCompletion(300000L);
	            }
	        if (!execute.done) {
	            throw new DeploymentException(465, fmt("Process of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	        }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	        execute = null;
	        break;
	    }
	
	    case DROP_ALL_RESOURCES: {
	        final String pid = (String) arg1;
	        if (LOG_DEBUG)
	            debug("Drop all resources of resource processor with pid " + pid,
	                  null);
	
	        ResourceProcessor rp = findProcessor(pid);
	
	        // The event uses "*" plus the PID and is sent before the lookup, so it also goes out
	        // when the processor is missing.
	        eventSender.sendEvent("org/osgi/service/deployment_additional/UNINSTALL_RESOURCE", "*" + pid, srcDP, globalCounter);
	
	        if (rp == null) {
	            throw new DeploymentException(464, fmt("Resource processor (PID={0}) "
	                    + "for '{1}' is not found.", pid, ""));
	        }
	
	        if (LOG_DEBUG)
	            debug("Prepare.", null);
	
	        Execute execute;
	        if (usedProcessors.get(pid) == null) {  // begin
	            usedProcessors.put(pid, "true");
	
	            execute = new Execute(3, rp, this, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Begin of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	        }
	
	        execute = null;
	        try {
	            if (LOG_DEBUG)
	                debug("Dropped.", null);
	            execute = new Execute(8, rp, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Drop all resources "
	                        + "of resource processor did not finish for {0} ms.",
	                        Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	            execute = null;
	        } catch (Throwable t) {
	            if (LOG_DEBUG)
	                debug("Rollback.", null);
	            execute = new Execute(6, rp, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Rollback processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	             execute = null;
	
	            throw t instanceof DeploymentException ? (DeploymentException) t
	                    : new DeploymentException(
	                    DeploymentException.CODE_OTHER_ERROR,
	                    "Other/unknown error", t);
	        }
	        break;
	    }
	    case ROLLBACK_RESOURCES: {
	
	        String pid = (String) arg1;
	        ResourceProcessor rp = findProcessor(pid);
	        if (rp == null) {
	            throw new DeploymentException(464, fmt("Resource processor (PID={0}) for "
	                    + "'{1}' is not found.", pid, ""));
	        }
	
	        // Only processors recorded in startedRPs are rolled back; others return without a job.
	        Object started = startedRPs.get(rp);
	        if (started != null) {
	            if (LOG_DEBUG) {
	                debug(fmt("Rollback resource with pid {0}", pid), null);
	                debug("Rollback.", null);
	            }
	
	            Execute execute = new Execute(6, rp, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	                }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Rollback of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	            execute = null;
	        }
	        break;
	    }
	    case COMMIT_ALL_RESOURCES: {
	
	        ResourceEntry rEntry = (ResourceEntry) arg1;
	        ResourceProcessor nextRp = findProcessor(rEntry.getPid());
	
	        // An icon without a processor is skipped rather than failing with 464.
	        if(isIconResource(getRelatedDP(), rEntry.getName())){
	                if(nextRp == null){
	                        break;
	                }
	        }
	        if (nextRp == null) {
	
	            throw new DeploymentException(
	                    464,
	                    fmt("Resource processor (PID={0}) for '{1}' is not found.", rEntry.getPid(), ""));
	        }
	
	        if (LOG_DEBUG)
	            debug(fmt(
	                    "Commit all resources of resource processor with pid {0}",
	                    rEntry.getPid()), null);
	
	        try {
	            if (LOG_DEBUG)
	                debug("Commit.", null);
	
	            Execute execute = new Execute(5, nextRp, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	                }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Commit of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                    throw execute.getException();
	                }
	            execute = null;
	        } catch (Throwable t) {
	                    warning(fmt("Exception is thrown during execution of commit() method of resource processor with pid {0}", rEntry.getPid()), t);
	        }
	        break;
	    }
	
	    case DROP_RESOURCE: {
	
	        String pid = (String) arg1;
	        ResourceProcessor rp = findProcessor(pid);
	        if (rp == null) {
	            throw new DeploymentException(
	                    464,
	                    fmt("Resource processor (PID={0}) for '{1}' is not found.", pid, ""));
	        }
            // The UNINSTALL_RESOURCE event carries the resource name; DROP_ALL_RESOURCES sends "*"
            // plus the PID instead.
            eventSender.sendEvent("org/osgi/service/deployment_additional/UNINSTALL_RESOURCE", (String)arg2, srcDP, globalCounter);
	
	        if (LOG_DEBUG) {
	            debug(fmt("Rollback resource with pid {0}", pid), null);
	            debug("Begin.", null);
	        }
	
	        Execute execute;
	        if (usedProcessors.get(pid) == null) { // begin
	            usedProcessors.put(pid, "true");
	
	            execute = new Execute(3, rp, this, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Begin of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	        }
	        execute = null;
	        try {
	            execute = new Execute(7, rp, arg2, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	                if (execute.getException() != null) {
	                    throw execute.getException();
	                }
	            execute = null;
	        } catch (Throwable t) {
	            warning(fmt("Error while dropping resource with name {0}", (String) arg2), t);
	        }
	        break;
	    }
	
	    case UNINSTALL_ROLLBACK: {
	        String pid = (String) arg1;
	        ResourceProcessor rp = findProcessor(pid);
	        if (rp == null) {
	            throw new DeploymentException(464, fmt("Resource processor (PID={0}) for "
	                    + "'{1}' is not found.", pid, ""));
	        }
	
	        if (LOG_DEBUG) {
	            debug(fmt("Rollback resource with pid {0}", pid), null);
	            debug("Rollback.", null);
	        }
	
	        // Unlike ROLLBACK_RESOURCES, the rollback runs whether or not the processor was
	        // started in this session.
	        Execute execute = new Execute(6, rp, null, null);
	        synchronized(execute) {
	            executeThread(execute, "DeploymentAdmin Watchdog");
	            execute.waitForCompletion(300000L);
	        }
	        if (!execute.done)
	        {
	            throw new DeploymentException(465, fmt("Rollback of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	        }
	        if (execute.getException() != null) {
	            throw execute.getException();
	        }
	        execute = null;
	
	        break;
	    }
	
	    case DataFile:
	        // Lets getDataFile reach getDataFile0 through PrivilegedRunnerEx.
	        return getDataFile0((Long) arg1);
	
	    case PREPARE_ALL_RESOURCES: {
	        ResourceEntry rEntry = (ResourceEntry) arg1;
	        ResourceProcessor nextRp = findProcessor(rEntry.getPid());
	
	        // As with commit, an icon without a processor is skipped rather than failing with 464.
	        if (isIconResource(getRelatedDP(), rEntry.getName())) {
	            if (nextRp == null) {
	                break;
	            }
	        }
	
	        if (nextRp == null) {
	            throw new DeploymentException(
	                    464,
	                    fmt("Resource processor (PID={0}) for '{1}' is not found.", rEntry
	                            .getPid(), rEntry.getName()));
	        }
	
	        if (LOG_DEBUG) {
	            debug(fmt(
	                    "Commit all resources of resource processor with pid {0}",
	                    rEntry.getPid()), null);
	            debug("Prepare.", null);
	        }
	
	            Execute execute = new Execute(4, nextRp, null, null);
	            synchronized(execute) {
	                executeThread(execute, "DeploymentAdmin Watchdog");
	                execute.waitForCompletion(300000L);
	            }
	            if (!execute.done) {
	                throw new DeploymentException(465, fmt("Prepare of resource processor did not finish for {0} ms.", Integer.toString(300000)));
	            }
	            // An exception the prepare job recorded is rethrown, so commitResources can pass a
	            // ResourceProcessorException on to processRPE.
	            if (execute.getException() != null) {
	                throw execute.getException();
	            }
	            execute = null;
	            break;
	    }
	
	    case ASSIGN_TO_TRANSACTION: {
	        TransactionManager trnsManager = DeploymentAdminFactory.getTransactionManager();
	        // The thread is joined to the current transaction only when a manager exists and a
	        // transaction is active.
	        if(trnsManager != null && trnsManager.getTransaction() != null) {
	            trnsManager.getTransaction().associateThread((Thread)arg1);
	        }
	        break;
	    }
	        }
	    return null;
	}

	/**
	 * Runs r on the thread pool when one was given. Otherwise it creates a thread, tries to
	 * associate it with the current transaction, ignoring any failure, and starts it.
	 */
	private void executeThread(Runnable r, String name) {
        if(thpm == null) {
            // The requested stack size is 60 * 1024 = 61440 bytes.
            Thread th = new Thread (null, r, name, 60*1024);

            try {
                dispatchPrivileged(ASSIGN_TO_TRANSACTION, th, null, null, null);
            } catch (Exception e) {

            }

            th.start();
        } else {
            thpm.execute(r, name);
        }
    }

    /**
     * Checks entryName for matching of icon header
     * @param dp  related deployment package
     * @param entryName name to be checked
     * @return true if DeploymentPackage-Icon exists and the same as entryName,
     * false otherwise
     */
    private boolean isIconResource(DeploymentPackageImpl dp, String entryName){
        // Matches the DeploymentPackage-Icon header with or without a leading slash: the header
        // /icons/a.png matches the entry icons/a.png, and icons/a.png matches itself. A missing
        // header gives false.
        String iconHeader = dp.getManifestParser().get("DeploymentPackage-Icon");
        if(iconHeader == null){
            return false;
        } else {
            if(iconHeader.equals(entryName) || iconHeader.equals("/" + entryName)){
                return true;
            } else {
                return false;
            }
        }
    }

    private DeploymentPackageImpl getRelatedDP(){
        // The source package for install and update, the target package for uninstall.
        return ((deploymentAction == INSTALL) || (deploymentAction == UPDATE)) ? srcDP : targetDP;
    }
 
    /**
     * Uses PackageAdmin's bundle type when the service is available, otherwise treats any bundle
     * with a Fragment-Host header as a fragment.
     */
    private boolean isFragmentBundle(Bundle bundle) {
    	// 1st Approach
    	PackageAdmin pa = (PackageAdmin) packageAdminTracker.getService();
        if (null == pa) {
            // 2nd Approach
            return null != bundle.getHeaders("").get(Constants.FRAGMENT_HOST);
        } else {
        	return (PackageAdmin.BUNDLE_TYPE_FRAGMENT == pa.getBundleType(bundle));
        }
    }
    
    /**
     * Copies the stream into memory in 4096-byte chunks until end of stream; the input stream
     * itself is not closed here. Closing a ByteArrayOutputStream has no effect, so the returned
     * buffer stays usable.
     */
    private ByteArrayOutputStream readIntoBuffer(InputStream is) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try{
            byte[] data = new byte[4096];
            for(int i = is.read(data); -1 != i; i = is.read(data)){
                bos.write(data, 0, i);
            }
        } finally {
            if(null != bos){
                bos.close();
            }
        }
        return bos;
    }
}
