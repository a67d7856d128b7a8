package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;

import org.osgi.framework.Version;
import org.osgi.service.deploymentadmin.BundleInfo;

/**
 * Contains the implementation of the BundleInfo interface.
 * 
 */
public class BundleInfoImpl implements BundleInfo {

    /**
     * 
     * Contains the "symbolic name" of the bundle.
     *
     */
    private String name;
    /**
     * 
     * Contains the "version" of the bundle.
     *
     */
    private Version version;

    /**
     * Constructor taking the name and version from a bundle entry.
     * @param entry
     */
    public BundleInfoImpl(BundleEntry entry) {
        // Both values are taken once; later changes to the entry are not reflected.
        this.name = entry.getSymbName();
        this.version = entry.getVersion();
    }

    /**
     * Constructor used for the bundles that are not from a 
     * deployment package and do not have a bundle entry:
     */
    public BundleInfoImpl(String name, Version version) {
        // name may be null when the symbolic name lookup failed.
        this.name = name;
        this.version = version;
    }

    /**
     * @return The symbolic name of this bundle.
     */
    public String getSymbolicName() {
        return name;
    }

    /**
     * @return The version of this bundle.
     */
    public Version getVersion() {
        return version;
    }
}
