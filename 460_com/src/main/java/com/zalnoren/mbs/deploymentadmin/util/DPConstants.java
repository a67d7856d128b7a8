/*
 * Holds the shared string constants of the deployment admin code: manifest header names, event
 * topics and event property keys, and system property names. Classes that implement the interface,
 * such as the manifest parser, use these constants without qualification. All fields but the last
 * are compile-time constants.
 */
package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.common.PropertyUtils;

/**
 * Internal framework class.
 */
public interface DPConstants {
    /**
     * Interface fields are implicitly public, static and final, so leaving out public here and
     * below does not narrow access.
     */
    static final String ENABLE_CERT_CHECK_PROPERTY = "mbs.certificates";
	
	//The timeout for waiting the user's input
	static final String SESSION_TIMEOUT = "mbs.sessiontimeout";
	
    //the mimetype for the deployment packages
    public static final String DP_MIME_TYPE = "application/vnd.osgi.dp";

    //mandatory manifest headers definitions
    static final String DP_NAME = "DeploymentPackage-SymbolicName";
    static final String DP_VERSION = "DeploymentPackage-Version";
    /**
     * The parser treats a package as a fix-pack when this header is present at all, whatever its
     * value.
     */
    static final String DP_FIXPACK = "DeploymentPackage-FixPack";
    static final String DP_DISPLAY_NAME = "DeploymentPackage-Name";
    
    static final String DP_ICON = "DeploymentPackage-Icon";

    /**
     * Its value is used as a prefix. Entries whose Name starts with it are filed as localization
     * files, and locale variants such as prefix_en_US.properties, prefix_en.properties and
     * prefix.properties are built from it.
     */
    static final String BUNDLE_LOCALIZATION = "Bundle-Localization";

    static final String NAME = "Name"; //manifest ResourceEntry's mandatory header definitions
    /**
     * The parser accepts only "true" in any letter case as set, and throws code 452 for it outside
     * a fix-pack.
     */
    static final String MISSING = "DeploymentPackage-Missing"; //Missing

    /**
     * An entry that has either this header or Bundle-Version is taken as a bundle. BundleEntry
     * cuts the name at the first ';', so "a.b;singleton:=true" compares as "a.b".
     */
    static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName"; //manifest ResourceEntry's optional header definitions
    static final String BUNDLE_VERSION = "Bundle-Version"; //Bundle-Version
    static final String RP_PID = "Resource-Processor"; //Resource-Processor
    /**
     * Read with Boolean.valueOf, so only "true" in any letter case counts, and an absent header
     * gives false.
     */
    static final String CUSTOMIZER = "DeploymentPackage-Customizer"; //Customizer

    //other manifets headers definitions
    static final String COPYRIGHT = "DeploymentPackage-Copyright";
    static final String ADDRESS = "DeploymentPackage-ContactAddress";
    static final String DESCR = "DeploymentPackage-Description";
    static final String DOC_URL = "DeploymentPackage-DocURL";
    static final String VENDOR = "DeploymentPackage-Vendor";

    static final String LICENSE = "DeploymentPackage-License";

    //Events TOPICs constants
    static final String TOPIC_INSTALL = "org/osgi/service/deployment/INSTALL";
    static final String TOPIC_UNINSTALL = "org/osgi/service/deployment/UNINSTALL";
    static final String TOPIC_COMPLETE = "org/osgi/service/deployment/COMPLETE";

    //Event properties constants
    static final String EVENTPROP_DP_READABLE_NAME = "deploymentpackage.readablename";
    static final String EVENTPROP_DP_CURRENT_VERSION = "deploymentpackage.currentversion";
    static final String EVENTPROP_DP_NEXT_VERSION = "deploymentpackage.nextversion";

    //Event topic constants
    static final String TOPIC_INSTALL_BUNDLE = "org/osgi/service/deployment_additional/INSTALL_BUNDLE";
    static final String TOPIC_UPDATE_BUNDLE = "org/osgi/service/deployment_additional/UPDATE_BUNDLE";
    static final String TOPIC_UNINSTALL_BUNLDE = "org/osgi/service/deployment_additional/UNINSTALL_BUNDLE";
    static final String TOPIC_START_BUNDLE = "org/osgi/service/deployment_additional/START_BUNDLE";
    static final String TOPIC_STOP_BUNLDE = "org/osgi/service/deployment_additional/STOP_BUNDLE";
    static final String TOPIC_PROCESS_RESOURCE = "org/osgi/service/deployment_additional/INSTALL_RESOURCE";
    static final String TOPIC_DROP_RESOURCE = "org/osgi/service/deployment_additional/UNINSTALL_RESOURCE";
    static final String TOPIC_INSTALL_BUNDLE_PRIVATE = "org/osgi/service/deployment_private/INSTALL_BUNDLE";
    static final String TOPIC_ROLLBACK = "org/osgi/service/deployment_additional/ROLLBACK";
    //Event properties constants
    static final String EVENTPROP_INSTALLNAME = "deploymentpackage.name";
    static final String EVENTPROP_SUCCESSFUL = "successful";
    static final String INSTALL_EVENT_COMPLETE = "Is_Install_Event";
    static final String EVENTPROP_DATA = "DATA";
    static final String EVENTPROP_DEPLOYMENT_PACKAGE = "DEPLOYMENTPACKAGE";
    static final String EVENTPROP_CURRENT_INDEX = "CURRENTINDEX";

    static final String ALLOW_UNTRUSTED = "mbs.deploymentadmin.allowUntrustedInstall";
	/**
	 * Unlike the other fields, this one is computed once, when the interface is first initialized,
	 * so later changes to the property are not seen.
	 */
	static final String ICON_STORAGE_ROOT =
		PropertyUtils.getProperty(null, "mbs.deploymentadmin.iconcachearea", "iconcache");
}
