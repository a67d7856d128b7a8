package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.DeploymentUtilities;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizer;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizerManager;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

/**
 * Contains the implementation of the <code>BundleDeploymentPackage</code> interface.
 * Each bundle installed in the framework should have a corresponding BundleDeploymentPackage
 * object. There are two different types of bundles in the framework - bundles
 * that are installed through BundleDeploymentPackage (using its BundleInfo) and
 * "plain" bundles, installed with bundleContext.installBundle().
 * 
 */
public class BundleDeploymentPackageImpl implements DeploymentPackage,
        Serializable, Externalizable {
    /**
     * State is externalized through the bundle id only. The Bundle reference is transient and is
     * looked up again by the restoring constructor.
     */
    private static final long serialVersionUID = 1L;

    private static final int CMD_GET_DP_NAME = 0;
    private static final int CMD_GET_BUNDLE_NAME = 1;

    /**
     * One stateless dispatcher shared by all instances for the privileged name lookups.
     */
    private static InternalDispatcher internalDispatcher = new InternalDispatcher();

    /**
     * The bundle id.
     */
    private long bundleID;

    /**
     * The name of the corresponding deployment package.
     */
    private String dpName;

    /**
     * Contains a reference to the corresponding bundle.
     */
    private transient Bundle b;

    /**
     * Indicates wether the object is stale.
     */
    private boolean stopped = false;

    /**
     * A flag stating whether the bundles from the dp were successfully started
     */
    private boolean bss = false;

    /**
     * Contains a reference to the DeploymentPackageManager of the deployment
     * package to whom this bundle belongs
     */
    private DeploymentPackageManager dpManager;

    /**
     * Constructor used for bundles installed not with DeploymentPackages.
     * 
     * @param bundle
     *            The bundle to create a new BundleDeploymentPackage for.
     * @param dpManager
     *            DeploymentPackageManager of the DeploymentPackage that
     *            contains this bundle.
     */
    public BundleDeploymentPackageImpl(Bundle bundle,
            DeploymentPackageManager dpManager) {
        // bundle must be non-null here, since its id is read at once.
        b = bundle;
        bundleID = b.getBundleId();
        this.dpManager = dpManager;
    }

    /**
     * Constructor used by the deserialization process. It restores the bundle
     * object itself.
     * 
     * @param bundleID
     *            The id of the bundle whose BundleDeploymentPackage needs to be
     *            restored.
     * @param bc
     *            BundleContext.
     * @param dpManager
     *            The DeploymentPackageManager of the deployment package to
     *            which the bundle belongs
     */
    public BundleDeploymentPackageImpl(long bundleID, BundleContext bc,
            DeploymentPackageManager dpManager) {
        // getBundle returns null for an id that is no longer installed, which leaves this object
        // stale from the start.
        b = bc.getBundle(bundleID);
        this.bundleID = bundleID;
        this.dpManager = dpManager;
    }

    /**
     * Returns whether this <code>DeploymentPackage</code> object has gone stale.
     * It is stale if the bundle is missing or uninstalled, or if this object
     * has been stopped.
     * 
     * @return <code>true</code> if this <code>DeploymentPackage</code> has
     *         been uninstalled or stopped; <code>false</code> otherwise.
     */
    @Override
    public boolean isStale() {
        if (b == null)
            return true;

        // stopped stays true after stop(), so staleness cannot be undone.
        return (((b.getState() == Bundle.UNINSTALLED) || stopped));
    }

    /**
     * @return The name of the deployment package that contains this bundle. It
     *         may be <code>null</code>.
     */
    @Override
    public String getName() {
        // The name is cached after the first non-null lookup. A null result is looked up again on
        // the next call.
        if (dpName == null) {
            dpName = getDeploymentPackageName(b);
        }
        return dpName;
    }

    /**
     * Method for obtaining the bundle Symbolic Name.
     * 
     * @param b
     *            the <code>Bundle</code> instance
     * @return the SymbolicName of the <code>Bundle</code>
     */
    private static String getBundleName(Bundle b) {
        // The lookup is wrapped like getDeploymentPackageName. Any failure, including
        // RuntimeException, is swallowed and yields null.
        if (DeploymentActivator.security) {
            try {
                return (String) PrivilegedRunnerEx.doPrivileged(
                        internalDispatcher, CMD_GET_BUNDLE_NAME, b);
            } catch (Exception e) {
                if (DeploymentActivator.LOG_DEBUG)
                    DeploymentActivator.debug(
                            "Exception is thrown in the privilege block!", e);
            }
        } else {
            try {
                return (String) internalDispatcher.dispatchPrivileged(
                        CMD_GET_BUNDLE_NAME, b, null, null, null);
            } catch (Exception e) {
                if (DeploymentActivator.LOG_DEBUG)
                    DeploymentActivator.debug("Exception is thrown!", e);
            }
        }
        return null;
    }

    /**
     * Method for obtaining the Deployment Package name for the given bundle
     * 
     * @param b
     *            the Bundle
     * @return the name of the Deployment Package for this bundle
     */
    private static String getDeploymentPackageName(Bundle b) {
        if (DeploymentActivator.security) {
            try {
                return (String) PrivilegedRunnerEx.doPrivileged(
                        internalDispatcher, CMD_GET_DP_NAME, b);
            } catch (Exception e) {
                if (DeploymentActivator.LOG_DEBUG)
                    DeploymentActivator.debug(
                            "Exception is thrown in the privilege block!", e);
            }
        } else {
            try {
                return (String) internalDispatcher.dispatchPrivileged(
                        CMD_GET_DP_NAME, b, null, null, null);
            } catch (Exception e) {
                if (DeploymentActivator.LOG_DEBUG)
                    DeploymentActivator.debug("Exception is thrown!", e);
            }
        }

        return null;
    }

    /**
     * @return The version of the bundle that this object represents.
     */
    @Override
    public Version getVersion() {
        return b == null ? Version.emptyVersion : b.getVersion();
    }

    /*
     * This method should return information for all the bundles belonging to
     * the given deployment package. Each BundleDeploymentPackageImpl object
     * represents only one bundle, so a single entry is returned.
     */

    /**
     * @return An array with one <code>BundleInfo</code> describing the bundle
     *         that this object represents.
     */
    @Override
    public BundleInfo[] getBundleInfos() {
        // This object stands for exactly one bundle, so a single entry is always returned. When
        // the name lookup fails, its symbolic name may be null.
        BundleInfoImpl[] info = new BundleInfoImpl[1];
        info[0] = new BundleInfoImpl(getBundleName(b), getVersion());
        return info;
    }

    /**
     * @param symbolicName
     *            The symbolic name of the bundle to be returned.
     * @return Returns the bundle if its symbolic name matches the parameter
     *         <code>symbolicName</code> (ignoring case). Returns <code>null</code> if
     *         the name does not match or the current DeploymentPackage is stale.
     */
    @Override
    public Bundle getBundle(String symbolicName) {
        // The field is copied to a local so a concurrent stop() clearing it cannot cause a null
        // dereference between the check and its use.
        Bundle b = this.b;
        if (b == null) {
            return null;
        }

        String name = getBundleName(b);
        // A null symbolicName never matches, since equalsIgnoreCase returns false for null.
        if ((name == null) || (!name.equalsIgnoreCase(symbolicName))) {
            return null;
        }

        return b;
    }

    /*
     * This method is specified to return the paths for all resources, included
     * in the DeloyementPackage that belongs to the bundle represented by this
     * object. Since this object describes only the boundle itself, this array
     * should always be empty and we can avoid all the potential overhead by
     * just returning null.
     */

    @Override
    public String[] getResources() {
        /*
         * Method not implemented.
         */
        return null;
    }

    /*
     * We do not support the processing of any resources other then the bundle
     * itself so this method returns null.
     */

    /**
     * @param resource
     * @return null Always. A bundle does not support processing of any
     *         resources except the bundle itself.
     */
    @Override
    public ServiceReference getResourceProcessor(String resource) {
        return null;
    }

    /**
     * @param header The name of the header to be returned.
     * @return The custom defined main attributes header of the bundle,
     *         represented by the current DeploymentPackage object. Returns null
     *         if the current DeploymentPackage is stale or in case the
     *         specified header is not present on the bundle.
     */
    @Override
    public String getHeader(String header) {
        if (b == null) {
            return null;
        }

        if ((header == null) || (header.length() == 0)) {
            return null;
        }

        // Headers are read with the framework's default locale.
        return b.getHeaders().get(header);
    }

    /*
     * Since we don't support processing of any resources, this method should
     * just return null.
     */

    /**
     * @param resource
     *            resource hasn't been used.
     * @param header
     *            header hasn't been used.
     * @return null Always. A bundle does not support processing of any
     *         resources except the bundle itself.
     */
    @Override
    public String getResourceHeader(String resource, String header) {
        return null;
    }

    /**
     * Uninstalls the bundle represented by this DeploymentPackage object. This
     * DeploymentPackage represents a single bundle and therefore the method
     * uninstallForced() is exactly the same as uninstall().
     * 
     * @throws DeploymentException
     *             if the uninstall fails.
     */
    @Override
    public void uninstall() throws DeploymentException {
        // This uses a local copy of the field, as in getBundle. An object that is already stopped
        // has nothing to uninstall and returns quietly.
        Bundle b = this.b;
        if (b == null) {
            return;
        }
        try {
            // remove first from the dp manager and then uninstall:
            // NOTE: this line has also been added in the method
            // "uninstallForced" below.
            dpManager.removeBundle(getDeploymentPackageName(b));

            // uninstall directly unless an install customizer is present:
            InstallCustomizer ic = InstallCustomizerManager
                    .getInstallCustomizer();
            // An install customizer, when present, takes over the uninstall itself.
            if (ic == null) {
                b.uninstall();
            } else {
                ic.performBundleUninstall(b);
            }
        } catch (Exception exc) {
            // Any failure, including the dpManager update, becomes a CODE_OTHER_ERROR carrying the
            // cause. The bundle may by then be removed from dpManager while still installed.
            throw new DeploymentException(
                    DeploymentException.CODE_OTHER_ERROR,
                    NLS.fmt(
                            "Error while uninstalling bundle with id: {0}",
                            Long.toString(bundleID)), exc);
        }
    }

    /**
     * Uninstalls the bundle represented by this DeploymentPackage object. This
     * DeploymentPackage represents a single bundle and therefore the method
     * uninstallForced() is exactly the same as uninstall().
     * 
     * @return <code>false</code> in case of failure, <code>true</code>
     *         otherwise
     */
    @Override
    public boolean uninstallForced() {
        Bundle b = this.b;
        if (b == null) {
            // Nothing is left to uninstall, so this counts as success.
            return true;
        }

        // remove first from the dp manager and then uninstall:
        dpManager.removeBundle(getDeploymentPackageName(b));

        try {
            // uninstall directly unless an install customizer is present:
            InstallCustomizer ic = InstallCustomizerManager
                    .getInstallCustomizer();
            // Unlike uninstall(), the dpManager removal above is outside the try, so a failure
            // there propagates instead of returning false.
            if (ic == null) {
                b.uninstall();
            } else {
                ic.performBundleUninstall(b);
            }
            return true;
        } catch (Exception exc) {
            DeploymentActivator.error(NLS.fmt(
                    "Error while uninstalling deployment package with id {0}",
                    Long.toString(b.getBundleId())), exc);
            return false;
        }
    }

    /**
     * Tests this <code>BundleDeploymentPackageImpl</code> objects for equality
     * with the specified object.
     * 
     * @param other
     *            The object to test for equality with this
     *            <code>BundleDeploymentPackageImpl</code> object.
     * @return <code>true</code> if <code>other</code> is an instance of the
     *         class <code>BundleDeploymentPackageImpl</code> and the ids of
     *         the bundles contained in them coincide. Returns
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof BundleDeploymentPackageImpl)) {
            return false;
        }

        BundleDeploymentPackageImpl otherBundleDp = (BundleDeploymentPackageImpl) other;
        // Equality depends only on the bundle id, and so does hashCode.
        return (bundleID == otherBundleDp.bundleID);
    }

    /**
     * @return A hash code derived from the bundle id, consistent with equals.
     */
    @Override
    public int hashCode() {
        return (int) (bundleID ^ (bundleID >>> 32));
    }

    /**
     * Makes this <code>DeploymentPackage</code> stale, setting the
     * reference to the bundle to <code>null</code>.
     */
    void stop() {
        // Clearing the reference makes every accessor below return its stale value.
        b = null;
        stopped = true;
    }

    /**
     * This method is called whenever a bundle represented by this object is
     * uninstalled. It sets this object stale.
     */
    public void bundleUninstalled() {
        // The order matters: the package name is looked up through b before stop() clears it. Any
        // Throwable is only logged, so the object may then stay non-stale.
        try {
            // first remove the bundle from the dpManager:
            dpManager.removeBundle(getDeploymentPackageName(b));
            dpManager.releaseBundleDeploymentPackage(b);
            stop();
        } catch (Throwable th) {
            DeploymentActivator.error("Exception while processing bundle uninstallation", th);
        }
    }

    /**
     * Not implemented.
     * @param os doesn't matter.
     * @throws IOException doesn't matter.
     */
    @Override
    public void writeObject(OutputStream os) throws IOException {
        // not much to write
    }

    /**
     * Not implemented.
     * @param is doesn't matter.
     * @throws IOException doesn't matter.
     * @throws ClassNotFoundException  doesn't matter.
     */
    @Override
    public void readObject(InputStream is) throws IOException,
            ClassNotFoundException {
        // NOTE: the bundle object is restored in the constructor!
    }

    /**
     * Sets the flag whether the component was started successfully or not
     * 
     * @param b
     */
    public void setBundlesSuccessfullyStarted(boolean b) {
        // This only records the flag; nothing in this class reads it.
        bss = b;
    }

    /**
     * @return the value of the flag
     */
    public boolean getBundlesSuccessfullyStarted() {
        return bss;
    }

    /**
     * Inner class for internal usage only. It implements the
     * {@link PrivilegedRunnerEx.Dispatcher} interface.
     * 
     * 
     */
    private static class InternalDispatcher implements
            PrivilegedRunnerEx.Dispatcher {
        public Object dispatchPrivileged(int type, Object first, Object second,
                Object third, Object fourth) throws Exception {
            switch (type) {
            case CMD_GET_DP_NAME:
                return DeploymentUtilities
                        .getDeploymentPackageName((Bundle) first);
            case CMD_GET_BUNDLE_NAME:
                return DeploymentUtilities.getBundleName((Bundle) first);
            }
            return null;
        }
    }

    /**
     * Display names are not supported for a single bundle.
     *
     * @return Always <code>null</code>.
     */
	public String getDisplayName() {
		return null;
	}

    /**
     * Icons are not supported for a single bundle.
     *
     * @return Always <code>null</code>.
     */
	public URL getIcon() {
		return null;
	}
}
