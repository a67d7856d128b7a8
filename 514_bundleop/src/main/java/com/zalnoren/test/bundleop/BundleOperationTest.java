package com.zalnoren.test.bundleop;

import com.zalnoren.tee.tfw.asrt.TestTemplate;
import com.zalnoren.util.common.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Checks if bundles from project can be installed, started, stopped,
 * restarted, updated and uninstalled.
 */
public class BundleOperationTest extends TestTemplate {
    /**
     * installBundle matches this prefix against the BundleException message, then expects
     * "<symbolic name> : <version>" after it, to reuse the bundle that is already installed.
     */
    private static final String ERR_EXISTING_BUNDLE = "There is existing bundle with the same symbolic name and bundle version: ";
    /**
     * The Bundle-SymbolicName header may carry directives after this separator, for example
     * "a.b;singleton:=true". Only the part before it is compared.
     */
    private static final char BUNDLE_HEADERS_SEPARATOR = ';';

    private static final String BUNDLES_BASE_PROPERTY = "mbs.bundles.base";
    /**
     * When this property is true, findBundle matches installed bundles by symbolic name alone and
     * ignores Bundle-Version.
     */
    private static final String TEE_EXECUTION_OSGI_COMPARE_ONLY_SYM_NAMES = "tee.execution.osgi.compare.symnames.only";

    private static BundleContext bc;
    private static final String DEPENDANT_BUNDLES = "test.dependant.bundles";
    private static final String PROJECT_BUNDLES = "test.project.bundles";
    /**
     * A numeric suffix is appended, starting at 0, as in "...skip_on_jvm.0" and
     * "...skip_on_jvm.1". setUp reads these keys in order until the first one that is missing.
     */
    private static final String JVM_SKIP_BUNDLES = "test.project.bundles.skip_on_jvm.";

    public static final String DEPENDANT_BUNDLES_LINUX = "test.dependant.bundles.linux";
    public static final String PROJECT_BUNDLES_LINUX = "test.project.bundles.linux";
    public static final String LINUX = "linux";

    private static final String DELIM = ",";

    private static final String PACKAGE_ADMIN = "org.osgi.service.packageadmin.PackageAdmin";

    /**
     * Maps each configured bundle name to the state it had before the tests, so tearDown can put
     * that state back. UNINSTALLED means the bundle was absent.
     */
    private final Map bundleStates = new Hashtable();
    private String locationString = "";
    private final List depBundles = new Vector();
    private final List prjBundles = new Vector();
    private final List skipBundles = new Vector();
    /**
     * This list is static, so it survives across test instances. It is filled only once, from the
     * first setUp, with "symbolicName version" strings. tearDown uninstalls every bundle whose
     * string is not in this list.
     */
    private static List initialBundles = new Vector();
    /**
     * The setup work runs only on the first setUp call. The lists and states collected there are
     * kept in instance fields and read by the later test methods.
     */
    private boolean setupEnvironment = true;
    /**
     * Set only by testUninstallProjectBundles. Until that test has run, tearDown leaves the
     * framework untouched.
     */
    private boolean restoreEnvironment = false;
    private final static boolean DEBUG = true;
    private ServiceTracker packageAdminTrack;
    
    /**
     * Holds the message of the last service that came back null from a register event.
     * testServiceFactory fails if this is set.
     */
    private String failedServiceGot = null;

    public BundleOperationTest(BundleContext bc) {
        BundleOperationTest.bc = bc;
        // The listener calls checkServiceGot for registered services during all tests. Its outcome
        // is reported by testServiceFactory.
        RegisterEventListener rel = new RegisterEventListener(this);
		bc.addServiceListener(rel);
    }

    public void setUp() throws Exception {
        // Guard that makes the rest of setUp run once per instance.
        if (!setupEnvironment) {
            return;
        }
        setupEnvironment = false;

        // get the PackageAdmin from the framework context
        openPackageAdminTracker();

        // check if operation system string is set and store it
        String osName = PropertyUtils.getProperty(bc, "os.name", null);

        // check if base location for bundles is set and store it
        locationString = PropertyUtils.getProperty(bc, BUNDLES_BASE_PROPERTY, null);
        // This must follow the read of locationString, because setupLocation may prefix it with
        // "file:".
        setupLocation();

        // read dependant bundles from project properties
        String dependantProp = null;
        String projectProp = null;
        String skipBundlesProp = null;
        
        //check for operation system dependent properties
        if(osName.toLowerCase().indexOf(LINUX)!=-1) {
        	dependantProp = PropertyUtils.getProperty(bc, DEPENDANT_BUNDLES_LINUX, null);
        	projectProp = PropertyUtils.getProperty(bc, PROJECT_BUNDLES_LINUX, null);
        }
        
        if (dependantProp == null){
	        // Dependant bundles default to an empty list. Project bundles, by contrast, are
	        // required, as the assert below shows.
	        dependantProp = PropertyUtils.getProperty(bc, DEPENDANT_BUNDLES, "");
        }
        if (projectProp == null) {
	        projectProp = PropertyUtils.getProperty(bc, PROJECT_BUNDLES, null);
        }
        assertNotNull("Project properties are missing", projectProp);

        // remember the bundles installed before the test,
        // so that they are kept on tear down
        if (initialBundles.isEmpty()) {
            Bundle[] bundles = bc.getBundles();
            assertNotNull("No bundles in bundle context", bundles);
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i] != null) {
                    initialBundles.add(bundles[i].getSymbolicName() + " "
                            + bundles[i].getVersion());
                }
            }
        }

        // iterate through dependant bundles and install them if they are not
        for (StringTokenizer depTokenizer = new StringTokenizer(dependantProp, DELIM); depTokenizer
                .hasMoreTokens();) {
            String bundleName = depTokenizer.nextToken().trim();
            depBundles.add(bundleName);
            // The state is recorded before installing, so a bundle that had to be installed here
            // is saved as UNINSTALLED and is removed again on restore.
            Bundle bundle = saveBundleState(bundleName, bundleStates);
            // try to install the bundle
            if (bundle == null) {
                bundle = installBundle(bundleName);
            }
        }

        // start previously install dependant bundles
        for (int i = 0; i < depBundles.size(); i++) {
            String bundleName = (String) depBundles.get(i);
            Bundle bundle = findBundle(bundleName);
            if (bundle != null && !isFragment(bundle)) {
                startBundle(bundle);
            }
        }

        // iterate through project bundles, save their states
        for (StringTokenizer prjTokenizer = new StringTokenizer(projectProp, DELIM); prjTokenizer
                .hasMoreTokens();) {
            String bundleName = prjTokenizer.nextToken().trim();
            // Names are interned and go into Lists compared with contains. Each name is also saved
            // here with its pre-test state for tearDown.
            prjBundles.add(bundleName.intern());
            saveBundleState(bundleName, bundleStates);
        }

        // counter++ inside the condition walks suffixes 0, 1, 2 and so on, and stops at the first
        // key that has no value.
        int counter = 0;
        //read the bundles that should not be tested on the current JVM;
        //and add them to the skipBundles list if the current JVM match
        //the given skip_on_jvm patterns
        while((skipBundlesProp = PropertyUtils.getProperty(bc, JVM_SKIP_BUNDLES + counter++, null)) != null) {
	        for (StringTokenizer tokenizer = new StringTokenizer(skipBundlesProp, DELIM); 
	        		tokenizer.hasMoreTokens();) {
	            String bundleName = tokenizer.nextToken().trim();
	            // Each line has the form "vmName,vmVersion,bundle1,bundle2,...". The first two
	            // tokens are removed just below.
	            skipBundles.add(bundleName.intern());
	        }
        
	        // The name and version match case-insensitively as substrings, and a version of "*"
	        // matches any version. A line of "J9,*,x.jar" skips x.jar on every VM whose name
	        // contains "j9". The first matching line wins. If no line matches, skipBundles ends up
	        // empty.
	        if(!skipBundles.isEmpty()) {
		        //first element is the vm name
		        String jvmName = (String) skipBundles.remove(0);
		        //second element is the vm version
		        String jvmVersion = (String) skipBundles.remove(0);
		        String currentJVMName = PropertyUtils.getProperty(bc, "java.vm.name", null);
		        String currentJVMVersion = PropertyUtils.getProperty(bc, "java.vm.version", null);
		        if(currentJVMName != null && currentJVMVersion != null &&
			        		currentJVMName.toLowerCase().indexOf(jvmName.toLowerCase()) >= 0 &&
			        		(jvmVersion.equals("*") || 
			        				currentJVMVersion.toLowerCase().indexOf(jvmVersion.toLowerCase()) >= 0)) {
	        		//the current JVM is one of the specified JVMS then
	        		//return and do not read further config lines
	        		return;
		        } else {
		        	//clear skipBundles if the current JVM is not among the JVMS skipped on the line
		        	skipBundles.clear();
		        }
	        }
        }
        
    }

    /**
     * Opens package admin tracker.
     */
    private void openPackageAdminTracker() {
        // A tracker left open from a previous setup is closed first, so only one tracker stays
        // open.
        if (packageAdminTrack != null) {
            packageAdminTrack.close();
        }
        packageAdminTrack = new ServiceTracker(bc, PACKAGE_ADMIN, null);
        packageAdminTrack.open();
    }

    /**
     * Closes package admin tracker.
     */
    private void closePackageAdminTracker() {
        if (packageAdminTrack != null) {
            packageAdminTrack.close();
            packageAdminTrack = null;
        }
    }

    /**
     * Adds prefix to base location string.
     */
    private void setupLocation() {
        // Only on the Eclipse framework, a base location that does not parse as a URL gets a
        // "file:" prefix, for example "/opt/b/" becomes "file:/opt/b/". The prefix is added once,
        // because the result then parses as a URL.
        if ("Eclipse".equals(
                bc.getProperty(Constants.FRAMEWORK_VENDOR))) {
            try {
                new URL(locationString);
            } catch (MalformedURLException mue) {
                locationString = "file:" + locationString;
            }
        }
    }

    /**
     * Saves bundle state to <code>Table</code> which maps bundle's name to
     * its state.
     *
     * @param bundleName
     *            bundle's name
     * @param table
     *            <code>Table</code> where bundle's states will be saved
     * @return installed <code>Bundle</code>
     */
    public Bundle saveBundleState(String bundleName, Map table) {
        // An absent bundle is saved as UNINSTALLED. restoreBundleState reads that as "remove it
        // again if it exists".
        Bundle bundle = findBundle(bundleName);
        if (bundle != null) {
            table.put(bundleName, new Integer(bundle.getState()));
        } else {
            table.put(bundleName, new Integer(Bundle.UNINSTALLED));
        }
        return bundle;
    }

    /**
     * Returns only the bundle name in the bundle location, not including any
     * version or other "decorations".
     *
     * @param bundle
     *            <code>Bundle</code> object reference
     * @return bundle name in Bundle's location
     */
    private static String getOnlyName(Bundle bundle) {
        String location = bundle.getLocation();
        return getOnlyName(location);
    }

    /**
     * Returns only the bundle name in the bundle location, not including any
     * version or other "decorations".
     *
     * @param location
     *            bundle's location
     * @return bundle location's name
     */
    private static String getOnlyName(String location) {
        // A location ending in "/" names a directory. The trailing slash and everything up to the
        // first colon are dropped. For example, "reference:file:/x/dir/" becomes "file:/x/dir" and
        // then "dir". After that, only the text after the last '/' or '\' is kept, so
        // "file:/a/b/c.jar" gives "c.jar".
        if (location.endsWith("/")) {
            location = location.substring(0, location.length() - 1);
            int colonIndex = location.indexOf(':');
            if (colonIndex >= 0) {
                location = location.substring(colonIndex + 1);
            }
        }
        int index1 = location.lastIndexOf('\\');
        int index2 = location.lastIndexOf('/');
        int index = Math.max(index1, index2);
        if (index >= 0) {
            location = location.substring(index + 1);
        }
        return location;
    }

    /**
     * Tries to start <code>Bundle</code>.
     *
     * @param bundle
     *            <code>Bundle</code> to start
     */
    private static void startBundle(Bundle bundle) {
        try {
        	log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
            // START_TRANSIENT leaves the persistent autostart setting unchanged.
            bundle.start(Bundle.START_TRANSIENT);
        } catch (Throwable e) {
            log("starting", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
            // A start failure fails the current test, which stops the loop in setUp.
            fail("Bundle " + bundle.getLocation() + ", id = " + bundle.getBundleId() + " start failed! "
                    + e.getMessage(), e);
        }
    }

    /**
     * Tries to uninstall <code>Bundle</code>.
     *
     * @param bundle
     *            <code>Bundle</code> to uninstall
     */
    private static void uninstallBundle(Bundle bundle) {
        try {
            log("uninstall", bundle.getLocation() + ", id = " + bundle.getBundleId());
            bundle.uninstall();
        } catch (Throwable e) {
            log("uninstalling", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
            fail("Bundle " + bundle.getLocation() + ", id = " + bundle.getBundleId() + " failed! "
                    + e.getMessage(), e);
        }
    }

    /**
     * Restores the bundle states changed during the tests.
     */
    public void tearDown() {
        if (!restoreEnvironment) {
            return;
        }

        // Project bundles are restored before dependants, so bundles that use the dependants are
        // handled first. The tracker is closed only after both calls, because restoreBundleState
        // needs PackageAdmin.
        restoreBundleState(prjBundles);
        restoreBundleState(depBundles);
        closePackageAdminTracker();

        // uninstall all bundles that were not installed before the test
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i] != null) {
                // The signature has the same "symbolicName version" format as the strings stored
                // in initialBundles.
                String sign = bundles[i].getSymbolicName() + " " + bundles[i].getVersion();
                if (!initialBundles.contains(sign)) {
                    // Failures are ignored, so one bundle that refuses to uninstall does not stop
                    // the cleanup of the rest.
                    try {
                        bundles[i].uninstall();
                    } catch (Exception exc) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Returns references to installed in <code>BundleContext</code>
     * <code>Bundle</code>s with this name in <code>Bundle</code>'s location.
     *
     * @param bundleName
     *            symbolic name of <code>Bundle</code> to search for
     * @return references to <code>Bundle</code>s from this <code>BundleContext</code>
     */
    public Bundle findBundle(String bundleName) {
        // Lookup happens in three stages. First the last segment of the location is compared with
        // the full name. Next it is compared with the name's own last segment. Finally the jar's
        // manifest is read and compared by symbolic name, and by version unless the property says
        // otherwise.
        Bundle[] bundles = bc.getBundles();
        String onlyBundleName = getOnlyName(bundleName);
        for (int i = 0; i < bundles.length; i++) {
            Bundle bundle = bundles[i];
            String location = getOnlyName(bundle);
            if (location.equals(bundleName)) {
                return bundle;
            }
            if (location.equals(onlyBundleName)) {
                return bundle;
            }
        }

        // A relative name that does not exist as a file is retried under the bundles base
        // property. The base is concatenated directly, so it has to end with a separator.
        File bundleFile = new File(bundleName);
        if (!bundleFile.exists()) {
            String base = PropertyUtils.getProperty(bc, BUNDLES_BASE_PROPERTY, null);
            if (base != null) {
                bundleFile = new File(base + bundleName);
            }
        }

        Bundle result = null;
        if (bundleFile.exists()) {
            JarFile bundleJar = null;
            try {
                bundleJar = new JarFile(bundleFile);
                Manifest mf = bundleJar.getManifest();
                Attributes attr = mf.getMainAttributes();
                String symName = attr.getValue(new Attributes.Name(Constants.BUNDLE_SYMBOLICNAME));
                if (symName != null) {
                    if (symName.indexOf(BUNDLE_HEADERS_SEPARATOR) != -1) {
                        symName = symName.substring(0, symName.indexOf(BUNDLE_HEADERS_SEPARATOR));
                    }
                    boolean compareSymNamesOnly = PropertyUtils.getBoolean(
                            bc, TEE_EXECUTION_OSGI_COMPARE_ONLY_SYM_NAMES);
                    if (compareSymNamesOnly) {
                        for (int i = 0; i < bundles.length; ++i) {
                            if (symName.equals(bundles[i].getSymbolicName())) {
                                return bundles[i];
                            }
                        }
                        return null;
                    }
                    String versionStr = attr.getValue(new Attributes.Name(Constants.BUNDLE_VERSION));
                    // A jar without Bundle-Version is compared against Version.emptyVersion
                    // (0.0.0).
                    Version version = versionStr != null ? new Version(versionStr) : Version.emptyVersion;
                    for (int i = 0; i < bundles.length; ++i) {
                        if (symName.equals(bundles[i].getSymbolicName()) && version.equals(bundles[i].getVersion())) {
                            return bundles[i];
                        }
                    }
                }
            } catch (IOException e) {
                log("Failed to parse bundle manifest for location:" + bundleName);
            } finally {
                // The jar is closed on every path, including the early returns inside the try
                // block.
                if (bundleJar != null) {
                    try {
                        bundleJar.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Restores the saved states of the given bundles.
     *
     * @param bundlesNames
     *            <code>List</code> of names of previously saved bundles
     */
    public void restoreBundleState(List bundlesNames) {
        PackageAdmin packageAdmin = (PackageAdmin) packageAdminTrack.getService();
        // The list is walked in reverse, undoing the setup order.
        for (int i = bundlesNames.size() - 1; i >= 0; i--) {
            String key = (String) bundlesNames.get(i);
            int oldState = ((Integer) bundleStates.get(key)).intValue();
            Bundle bundle = findBundle(key);
            if (bundle == null) {
                // A bundle that was present before the tests but is now missing is installed again
                // before its old state is applied.
                if (oldState != Bundle.UNINSTALLED) {
                    bundle = installBundle(key);
                } else {
                    continue;
                }
            }
            try {
                switch (oldState) {
                // UNINSTALLED here means the bundle did not exist before the tests, so it is
                // removed.
                case Bundle.UNINSTALLED: {
                    if (bundle != null) {
                        uninstallBundle(bundle);
                    }
                    break;
                }
                // RESOLVED: the bundle is resolved and then stopped, since a fragment cannot be
                // stopped. Only the transient stop is used, so persistent settings stay as they
                // were.
                case Bundle.RESOLVED: {
                    packageAdmin.resolveBundles(new Bundle[] {bundle});
                    if (!isFragment(bundle)) {
                        log("stop", bundle.getLocation() + ", id = " + bundle.getBundleId());
                        bundle.stop(Bundle.STOP_TRANSIENT);
                    }
                    break;
                }
                // A bundle caught in STARTING or STOPPING is cycled. The restart uses
                // START_ACTIVATION_POLICY, so a lazy bundle can go back to waiting for its
                // activation trigger.
                case Bundle.STARTING:
                case Bundle.STOPPING: {
                    packageAdmin.resolveBundles(new Bundle[] {bundle});
                    if (isFragment(bundle)) {
                        break;
                    }
                    log("stop", bundle.getLocation() + ", id = " + bundle.getBundleId());
                    bundle.stop(Bundle.STOP_TRANSIENT);
                    log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
                    bundle.start(Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY);
                    break;
                }
                case Bundle.ACTIVE: {
                    log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
                    bundle.start(Bundle.START_TRANSIENT);
                    break;
                }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks if the bundle is fragment.
     *
     * @param bundle
     *            the bundle to check.
     * @return true if bundle is fragment, false - otherwise
     */
    private static boolean isFragment(Bundle bundle) {
        return bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null;
    }

    /**
     * Tries to install bundle
     *
     * @param bundleName
     *            name of bundle to install
     * @return installed <code>Bundle</code> or <code>null</code> if failed
     */
    public Bundle installBundle(String bundleName) {
        try {
            log("install", bundleName);
            // locationString is prepended with no separator of its own.
            Bundle bundle = bc.installBundle(locationString + bundleName);
            return bundle;
        } catch (BundleException e) {            
            String message = e.getMessage();
            // The message is "<prefix><name> : <version>". The offset index + 3 skips " : ".
            if (message != null && message.startsWith(ERR_EXISTING_BUNDLE)) {
                message = message.substring(ERR_EXISTING_BUNDLE.length());
                int index = message.indexOf(" : ");
                if (index != -1) {
                    String name = message.substring(0, index);
                    Version version = new Version(message.substring(index + 3));
                    Bundle[] bundles = bc.getBundles();
                    for (int i = 0; i < bundles.length; ++i) {
                        Bundle bundle = bundles[i];
                        if (name.equals(bundle.getSymbolicName())
                                && version.equals(bundle.getVersion())) {
                            return bundle;
                        }
                    }
                }
            }
            log("installing", bundleName, e);
            // fail throws, so the return null below is reached only if fail returns.
            fail("Install of Bundle with name: \"" + bundleName + "\" failed!", e);
        } catch (Throwable e) {            
            log("installing", bundleName, e);
            fail("Install of Bundle with name: \"" + bundleName + "\" failed!", e);
        }
        return null;
    }
    
    /**
     * Requests PackageAdmin to refresh packages for List of bundles and waits until it will
     * be done
     *
     * @param bundles bundles to refresh
     */
    private void refreshPackages(Bundle[] bundles) {
    	
    	// An empty array returns at once. A null array is passed on to PackageAdmin as is.
    	if (bundles != null && bundles.length == 0) {
    		return;
    	}
    	
        final PackageAdmin admin = (PackageAdmin)packageAdminTrack.getService();
        final boolean[] flag = new boolean[]{false};
        
        FrameworkListener listener = new FrameworkListener() {
            public void frameworkEvent(FrameworkEvent event) {
                int eventType = event.getType();
                
                if (eventType == FrameworkEvent.PACKAGES_REFRESHED) {
                    synchronized(flag) {
                        flag[0] = true;
                        flag.notifyAll();
                    }
                }
            }
        };

        // The listener is registered before refreshPackages is called, so a PACKAGES_REFRESHED
        // event that arrives quickly is not missed.
        bc.addFrameworkListener(listener);
        admin.refreshPackages(bundles);
        int retry = 0;
        synchronized(flag) {
            // The loop waits for at most 2 × 30 s = 60 s. After that it continues even if no event
            // came, and the retry counter also covers spurious wakeups.
            while (!flag[0] && retry++ < 2) {
                try {
                    flag.wait(30*1000);
                } catch (InterruptedException ex) {
                }
            }
        }        
        bc.removeFrameworkListener(listener);        
    }

    /**
     * Snapshots bundle states for all bundles in the bundle accessor. Used for
     * better diagnostics.
     *
     * @param bundleNames
     *            a List of bundle names
     * @param bundleStates
     *            the Table to store the snapshot
     */
    private void snapshotBundleStates(List bundleNames, Map bundleStates) {
        log("Snapshotting bundle states...");

        for (int i = 0; i < bundleNames.size(); i++) {
            String bundleName = (String) bundleNames.get(i);
            if(skipBundles.contains(bundleName)) {
        		continue;	//skip the current bundle
    		}
            Bundle bundle = findBundle(bundleName);
            assertNotNull("Bundle " + bundleName + " isn't installed properly", bundle);
            // The snapshot is keyed by Bundle object, not by name. The update test reads it back
            // through the Bundle that findBundle returns.
            bundleStates.put(bundle, new Integer(bundle.getState()));
        }

        log("Snapshot:");
        for (Iterator it = bundleStates.keySet().iterator(); it.hasNext();) {
            Bundle bundle = (Bundle) it.next();
            log(bundle.getLocation() + ", id = " + bundle.getBundleId() + " : " + getBundleState(bundle.getState()));
        }
    }

    /**
     * Gets bundle state as String representation.
     *
     * @param state
     *            a state of the desired bundle
     * @return bundle's state
     */
    private static String getBundleState(int state) {
    	switch (state) {
    	case Bundle.UNINSTALLED:
    		return "UNINSTALLED";
    	case Bundle.INSTALLED:
    		return "INSTALLED";
    	case Bundle.RESOLVED:
    		return "RESOLVED";
    	case Bundle.STARTING:
    		return "STARTING";
    	case Bundle.STOPPING:
    		return "STOPPING";
    	case Bundle.ACTIVE:
    		return "ACTIVE";
    	default:
    		return "UNKNOWN(" + state + ")";
    	}
    }
    
    /**
     * Runs from the service listener for each registered service. A getService that returns null
     * records a message for testServiceFactory. The service is ungotten again on every path after
     * the get, to release the reference.
     */
    void checkServiceGot(ServiceReference ref) {
		if (ref == null) {
			failedServiceGot = "Service reference got on register event should not be null";
			log("null service reference", "unknown bundle");
			return;
		}

		Bundle b = ref.getBundle();

		Object service = null;
		try {
			service = bc.getService(ref);
		} catch (Exception exc) {
			log("getting service from", b.getSymbolicName() + ", id = " + b.getBundleId(), exc);
			return;
		}

		if (service == null) {
			Object oc = ref.getProperty(Constants.OBJECTCLASS);
			StringBuffer servFailed = new StringBuffer("[");
			if (oc instanceof String[]) {
				// OBJECTCLASS is normally a String[]. A plain String is accepted as well.
				String[] occ = (String[])oc;
				for (int i = 0; i < occ.length; i++) {
					servFailed.append(occ[i]);
					if (i < occ.length - 1) {
						servFailed.append(", ");
					}
				}
			} else if (oc instanceof String) {
				servFailed.append(oc.toString());
			}
			servFailed.append(']');

			System.out.println(servFailed.toString());
			failedServiceGot = "Bundle " + b.getSymbolicName() + ", id = " + b.getBundleId()
					+ " - service got on register event should be " + servFailed + ", not null";
			log("null service", b.getSymbolicName() + ", id = " + b.getBundleId());
		}

		try {
			bc.ungetService(ref);
		} catch (Exception exc) {
			log("ungetting service from", b.getSymbolicName() + ", id = " + b.getBundleId(), exc);
		}
	}

    /**
     * Installs project bundles.
     *
     * @throws Exception if failed
     */
    public void testInstallProjectBundles() throws Exception {
        Bundle bundle = null;
        Vector activeBundles = new Vector();
        for (int i = 0; i < prjBundles.size(); i++) {
            String bundleName = (String) prjBundles.get(i);
            if(skipBundles.contains(bundleName)) {
        		continue;	//skip the current bundle
    		}
            // Only bundles that were not installed yet are installed and resolved here. Bundles
            // that were already present and are not fragments are stopped afterwards, so the next
            // test starts them from a stopped state.
            bundle = findBundle(bundleName);
            if (bundle == null) {
                bundle = installBundle(bundleName);
                PackageAdmin packageAdmin = (PackageAdmin) packageAdminTrack.getService();
                packageAdmin.resolveBundles(new Bundle[] {bundle});                        
            } else if (!isFragment(bundle)) {
                activeBundles.add(bundle);
            }
        }
        // The stop loop runs in reverse order of discovery.
        for (int i = activeBundles.size() - 1; i >= 0; --i) {
            bundle = (Bundle)activeBundles.elementAt(i);
            try {
                log("stop", bundle.getLocation() + ", id = " + bundle.getBundleId());
                bundle.stop(Bundle.STOP_TRANSIENT);
            } catch (Throwable e) {
                log("stopping", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
                fail("Failed to stop bundle " + bundle.getSymbolicName() + ", id = " + bundle.getBundleId() + " " + e.toString(), e);
            }
        }
    }

    /**
     * Checks if bundles from project are started.
     *
     * @throws Exception if failed
     */
    public void testStartProjectBundles() throws Exception {
        Bundle bundle = null;
        for (int i = 0; i < prjBundles.size(); i++) {
            String bundleName = (String) prjBundles.get(i);
            if(skipBundles.contains(bundleName)) {
        		continue;	//skip the current bundle
    		}
            bundle = findBundle(bundleName);
            assertNotNull("Bundle " + bundleName + " isn't installed properly", bundle);
            if (isFragment(bundle)) {
                continue;
            }

            try {
                log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
                bundle.start(Bundle.START_TRANSIENT);
                // The state is checked right after start, so a start that leaves the bundle
                // STARTING (for example under a lazy activation policy) fails the test.
                assertEquals("Bundle failed to activated properly", Bundle.ACTIVE, bundle.getState());
            } catch (Throwable e) {
                log("starting", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
                fail("Bundle " + bundleName + ", id = " + bundle.getBundleId()
                        + " failed to start: " + e.toString(), e);
            }
        }
    }

    /**
     * Checks if bundles can be restarted.
     *
     * @throws Exception
     *             if failed
     */
    public void testRestartProjectBundles() throws Exception {
        Bundle bundle = null;
        for (int i = 0; i < prjBundles.size(); i++) {
            String bundleName = (String) prjBundles.get(i);
            if(skipBundles.contains(bundleName)) {
        		continue;	//skip the current bundle
    		}
            bundle = findBundle(bundleName);
            assertNotNull("Bundle " + bundleName + " isn't installed properly", bundle);
            if (isFragment(bundle)) {
                continue;
            }
            try {
                log("stop", bundle.getLocation() + ", id = " + bundle.getBundleId());
                bundle.stop(Bundle.STOP_TRANSIENT);
                log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
                bundle.start(Bundle.START_TRANSIENT);
                assertEquals("Bundle with id " + bundle.getBundleId()
                        + " failed to start properly again",
                        Bundle.ACTIVE, bundle.getState());
            } catch (Throwable e) {
                log("restarting", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
                fail("Bundle " + bundleName + ", id = " + bundle.getBundleId() + " failed to properly start again: " + e.toString(), e);
            }
        }
    }

    /**
     * Checks if all project <code>Bundle</code>s are updated.
     *
     * @throws Exception
     *             if failed
     */
    public void testUpdateProjectBundles() throws Exception {
        PackageAdmin packAdmin = (PackageAdmin) packageAdminTrack.getService();

        // snapshot bundle statuses for all project bundles
        Hashtable bundleStatesBefore = new Hashtable();
        // The states are captured before update, refresh and resolve. At the end, each bundle must
        // return to its captured state.
        snapshotBundleStates(prjBundles, bundleStatesBefore);
        Vector bundlesToProcess = new Vector();
        
        for (int j = 0; j < prjBundles.size(); j++) {
            String key = (String) prjBundles.get(j);
            if(skipBundles.contains(key)) {
        		continue;	//skip the current bundle
    		}
            Bundle bundle = findBundle(key);
            assertNotNull("Bundle must available after installation phase", bundle);
            bundlesToProcess.addElement(bundle);
        }
        //resolve all project bundles before the update
        Bundle[] projectBundles = new Bundle[bundlesToProcess.size()];
        for(int i = 0; i < projectBundles.length; i++) {
        	projectBundles[i] = (Bundle)bundlesToProcess.elementAt(i);
        }
        // Resolving first lets the snapshot-to-update comparison cover bundles that were only
        // INSTALLED.
        packAdmin.resolveBundles(projectBundles);

        // first we call 'update' upon all bundles from the project
        for (int i = 0; i < projectBundles.length; i++) {
            try {
                log("update", projectBundles[i].getLocation() + ", id = " + projectBundles[i].getBundleId());
                projectBundles[i].update();
            } catch (Throwable t) {
                // A failed update is only logged. The state comparison below is what fails the
                // test.
                log("updating", projectBundles[i].getLocation(), t);
            }
        }
        // now we call refresh packages and resolve bundles and check statuses
        // we skip the refresh in "eager" update mode
        if(!"eager".equals(PropertyUtils.getProperty(bc, "mbs.update", null))) {
            log("refreshpackages", "[bundles]");
        	refreshPackages(projectBundles);
        }
        packAdmin.resolveBundles(projectBundles);

        // now we check statuses for all bundles - They must be like before
        for (Iterator it = prjBundles.iterator(); it.hasNext();) {
            String bundleStr = (String) it.next();
            if(skipBundles.contains(bundleStr)) {
        		continue;	//skip the current bundle
    		}
            Bundle bundle = findBundle(bundleStr);
            assertNotNull("Bundle " + bundleStr + " is not available after update", bundle);
            int oldState = ((Integer) bundleStatesBefore.get(bundle)).intValue();
            // Only bundles that were ACTIVE are started again. Every other bundle must reach its
            // old state through refresh and resolve alone.
            if (oldState == Bundle.ACTIVE) {
                try {
                    log("start", bundle.getLocation() + ", id = " + bundle.getBundleId());
                    bundle.start(Bundle.START_TRANSIENT);
                } catch (Throwable t) {
                    log("starting", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), t);
                    fail("Bundle " + bundle.getSymbolicName() + ", id = " + bundle.getBundleId() + " failed to start after update: " + t, t);
                }
            }
            assertEquals("Bundle " + bundle.getLocation()
                    + " doesn't have the same status after update", oldState, bundle
                    .getState());
        }
    }

    public void testServiceFactory() throws Exception {
        assertNull("Service reference should not be null. Details: " + failedServiceGot, failedServiceGot);
    }

    /**
     * Tries to uninstall project bundles.
     *
     * @throws Exception
     *             if failed
     */
    public void testUninstallProjectBundles() throws Exception {
        // Setting this flag enables tearDown's restore, even if the uninstalls below fail.
        restoreEnvironment = true;
        for (int i = prjBundles.size() - 1; i >= 0; i--) {
            String bundleName = (String) prjBundles.get(i);
            if(skipBundles.contains(bundleName)) {
        		continue;	//skip the current bundle
    		}
            int bundleState = ((Integer) bundleStates.get(bundleName)).intValue();
            // Only bundles that were absent before the tests are uninstalled. Bundles that were
            // already present are left in place.
            if (bundleState == Bundle.UNINSTALLED) {
                Bundle bundle = findBundle(bundleName);
                assertNotNull("Bundle " + bundleName + " is not available after installation phase", bundle);
                try {
                    log("uninstall", bundle.getLocation() + ", id = " + bundle.getBundleId());
                    bundle.uninstall();
                } catch (Throwable e) {
                    log("uninstalling", bundle.getSymbolicName() + ", id = " + bundle.getBundleId(), e);
                    fail("Bundle " + bundleName + ", id = " + bundle.getBundleId() + " failed to uninstall properly: " + e.toString(), e);
                }
                assertEquals("Bundle " + bundleName + " doesn't has UNINSTALLED status", Bundle.UNINSTALLED, bundle.getState());
            }
        }
    }

    /**
     * Logs an exception thrown while performing an action on a bundle.
     *
     * @param action
     *            the performed action
     * @param bundle
     *            the bundle description
     * @param e
     *            the thrown exception
     */
    private static void log(String action, String bundle, Throwable e) {
        System.err.println("[Bundle Operation Test] exception thrown while " + action + " " + bundle + ": ");
        e.printStackTrace(System.err);
    }

    /**
     * Logs an action performed on a bundle.
     *
     * @param action
     *            the performed action
     * @param bundle
     *            the bundle description
     */
    private static void log(String action, String bundle) {
        System.out.println("[Bundle Operation Test] {" + action + "} " + bundle);
    }

    /**
     * Logs a message.
     *
     * @param message
     *            to log
     */
    private static void log(String message) {
        System.out.println("[Bundle Operation Test] " + message);
    }
}
