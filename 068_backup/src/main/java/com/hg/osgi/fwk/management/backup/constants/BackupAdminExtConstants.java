package com.hg.osgi.fwk.management.backup.constants;

/**
 * This is the list of constants used by BackupAdminExt API.
 */
public class BackupAdminExtConstants {

    // Private constructor because contants aren't to be instantiated
    private BackupAdminExtConstants() {}

    /**
     * Subset of applications bundles of the running OSGi framework to backup.
     * The identifier of applications is the path of the application's file on
     * the filesystem
     */
    public static final String APPLICATIONS_SET = "applications";

    /**
     * Subset of features bundles of the running OSGi framework to backup. The
     * Identifier of features have to match one of the feature's symbolic name,
     * i.e. the symbolic name might be repeated and is not unique.
     */
    public static final String FEATURES_SET = "features";

    /**
     * Used to determine whether or not backup is per-level of StartLevelAdmin
     * service.
     */
    public static final String PER_LEVEL = "level";
}
