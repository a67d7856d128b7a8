package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.mbs.services.swadmin.SoftwareComponent;
import com.zalnoren.mbs.services.swadmin.SoftwareResource;
import com.zalnoren.tools.iagent.rpc.spi.BundleManagerDelegate;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * Implements the delegate interface for bundle manager install, uninstall and update.
 */
public final class SoftwareAdminBundleDelegate implements BundleManagerDelegate {
    /**
     * Property with which we activate the delegate.
     */
    private static final String IAGENT_SWADMIN_BUNDLE_SUPPORT = "iagent.swadmin.bundle.support"; //NOT-L10N
    
    /**
     * The software type of bundles.
     */
    private static final String BUNDLE_TYPE = "application/vnd.osgi.bundle"; //NOT-L10N
    
    /**
     * A reference to the swadmin that was used to install this bundle delegate.
     */
    private final SoftwareAdmin admin;

    /**
     * Constructor.
     * @param swAdmin the swadmin.
     */
    public SoftwareAdminBundleDelegate(Object swAdmin) {
        // The flag is published as a JVM-wide system property, so it reflects whichever delegate
        // was constructed last; passing null advertises "false" and leaves admin null, making
        // every later call fail.
        System.setProperty(IAGENT_SWADMIN_BUNDLE_SUPPORT, swAdmin == null ? "false" : "true"); //NOT-L10N
        this.admin = (SoftwareAdmin) swAdmin;
    }

    /**
     * {@inheritDoc}
     */
    public Object install(String location, InputStream in) {
        File temp = null;
        try {
            // location contains the name of the bundle.
            String name = Activator.getFileNameFromLocation(location);
            // The stored file keeps a .jar suffix even when the location names none, so the URL
            // handed to the swadmin always ends in .jar.
            if (!name.toLowerCase().endsWith(".jar")) { //NOT-L10N
                name = name + ".jar"; //NOT-L10N
            }
            temp = Activator.saveFile(in, name, null);
            // The same two-entry dictionary goes to openResource, download and install, so all
            // three steps see the original location and the no-start flag.
            Dictionary props = new Hashtable(2, 1.0f);
            props.put("swadmin.ext.bundle.install.location", location); //NOT-L10N
            // The bundle is installed but not started; starting it is left to the caller.
            props.put("swadmin.ext.bundle.install.start", Boolean.FALSE); //NOT-L10N
            SoftwareResource softResource = admin.openResource(
                    temp.toURL().toExternalForm(), BUNDLE_TYPE, props);
            softResource.download(props);
            SoftwareComponent[] softComponent = softResource.install(props);
            // Only the first component returned by install is used; an empty array throws here and
            // is reported as install error -6000.
            Bundle b = (Bundle) softComponent[0].getRealComponent();
            return b;
        } catch (Exception e) {
            // Failures are returned as an Error value rather than thrown, so callers must check
            // the result type.
            return new com.zalnoren.tools.iagent.Error(
                    -6000,
                    NLSMessages.SoftwareAdminBundleDelegate_FailedToInstallBundle + DebugUtils.toString(e),
                    DebugUtils.getStackTrace(e));
        } finally {
            // clean up the temp file.
            if (temp != null) {
                // The temp file is deleted whether install succeeded or not, so the swadmin must
                // have finished reading it by now.
                temp.delete();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object uninstall(Bundle bundle) {
        try {
            // A bundle not managed by this swadmin has no component and is reported as already
            // uninstalled with code -10000.
            SoftwareComponent component = findSwComponent(admin, bundle);
            if (component == null) {
                Long bid = new Long(bundle.getBundleId());
                String errorMessage = NLS.fmt(NLSMessages.SoftwareAdminBundleDelegate_BundlesUninstalled, bid);
                return new com.zalnoren.tools.iagent.Error(-10000, errorMessage);
            }
            Dictionary props = new Hashtable(1, 1.0f);
            // Forced uninstall is requested so the swadmin does not refuse it.
            props.put("swadmin.uninstall.forced", "true"); //NOT-L10N
            component.uninstall(props);
            return null;
        } catch (Exception e) {
            // A bundle already gone by the time the swadmin failed is reported with the same
            // -10000 code as a missing component, not as a generic -6000 failure.
            if (bundle.getState() == Bundle.UNINSTALLED) {
                Long bid = new Long(bundle.getBundleId());
                String errorMessage = NLS.fmt(NLSMessages.SoftwareAdminBundleDelegate_BundlesUninstalled, bid);
                return new com.zalnoren.tools.iagent.Error(-10000, errorMessage);
            } else {
                return new com.zalnoren.tools.iagent.Error(
                        -6000,
                        NLSMessages.SoftwareAdminBundleDelegate_FailedToUnisntallBundle + DebugUtils.toString(e),
                        DebugUtils.getStackTrace(e));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object update(Bundle bundle, InputStream in) {
        File temp = null;
        try {
            temp = Activator.saveFile(in, "jar"); //NOT-L10N
            Dictionary props = new Hashtable(1, 1.0f);
            // The resource is opened before the component lookup, so a malformed file fails even
            // for an unknown bundle.
            SoftwareResource softResource = admin.openResource(temp.toURL()
                    .toExternalForm(), BUNDLE_TYPE, props);
            SoftwareComponent component = findSwComponent(admin, bundle);
            // An unknown bundle is reported with code -10000, as in uninstall.
            if (component == null) {
                Long bid = new Long(bundle.getBundleId());
                String errorMessage = NLS.fmt(NLSMessages.SoftwareAdminBundleDelegate_BundlesUninstalled, bid);
                return new com.zalnoren.tools.iagent.Error(-10000, errorMessage);
            }
            component.update(softResource, props);
            return null;
        } catch (Exception e) {
            return new com.zalnoren.tools.iagent.Error(
                    -6000,
                    NLSMessages.SoftwareAdminBundleDelegate_FailedToUpdateBundle + DebugUtils.toString(e),
                    DebugUtils.getStackTrace(e));
        } finally {
            // clean up the temp file.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Clean up, remove the property with which we communicate availability of
     * the delegate.
     */
    public static void dispose() {
        // Removing the property makes availability unknown rather than "false".
        Properties systemProps = System.getProperties();
        systemProps.remove(IAGENT_SWADMIN_BUNDLE_SUPPORT);
    }
    
    /**
     * Finds the software component associated with this bundle.
     * @param admin     the swadmin to search.
     * @param bundle    the bundle object.
     * @return the software component associated with this bundle, or null if not found.
     */
    private static SoftwareComponent findSwComponent(SoftwareAdmin admin, Bundle bundle) {
        SoftwareComponent[] components = admin.getComponents(BUNDLE_TYPE);
        for (int i = 0; components != null && i < components.length; i++) {
            // Matching uses equals on the real component, so the bundle object must compare equal
            // to the one the swadmin holds; a component with a null real component throws here.
            if (components[i].getRealComponent().equals(bundle)) {
                return components[i];
            }
        }
        return null;
    }
}
