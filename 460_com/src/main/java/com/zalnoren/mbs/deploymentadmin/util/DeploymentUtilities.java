package com.zalnoren.mbs.deploymentadmin.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Internal framework class.
 */
public final class DeploymentUtilities {

    /**
     * Empty private constructor.
     */
    private DeploymentUtilities() {
    }

    /**
     * Creates the Deployment Package name from the symbolic name and version of
     * the given bundle.
     * @param b Bundle
     * @return Deployment Package name from the symbolic name and version of the
     * given bundle
     */
    public static String getDeploymentPackageName(Bundle b) {
        // A null bundle yields "_0.0.0": an empty name plus the empty version.
        String prefix = getBundleName(b);
        String suffix = (b == null ? Version.emptyVersion : b.getVersion()).toString();

        // Capacity is exact: name, one '_' and the version.
        StringBuffer dpName = new StringBuffer(prefix.length() + suffix.length() + 1);
        dpName.append(prefix).append('_').append(suffix);
        return dpName.toString();
    }

    /**
     * Built in utility method. Checks if the provided bundle has symbolic name. If none,
     * the Bundle-Name header is tried. If it is missing, the bundle location is returned.
     * Note that Bundle.getSymbolicName() returns null if missing.
     * @param b Bundle
     * @return The bundle/bundle instal name
     */
    public static String getBundleName(Bundle b) {
        // Falls back from symbolic name to the Bundle-Name header to location; empty strings count
        // as absent.
        if(b == null) {
            return "";
        }
        String res = b.getSymbolicName();
        if(res != null && res.length() != 0) {
            return res;
        }

        res = b.getHeaders().get(Constants.BUNDLE_NAME);
        if(res != null && res.length() != 0) {
            return res;
        }

        return b.getLocation();
    }
}
