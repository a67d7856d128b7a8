/*
 * Holds the names and codes a SCOMO plug-in uses: the root node type, node and operation names,
 * status and state numbers for Download, Delivered and Deployed entries, and result codes. Nearly
 * every member is a compile-time constant, but NODE_PATH_ROOT is filled once at class load by
 * readSCOMORoot, so callers read it at run time rather than getting a copied value. The private
 * constructor leaves the class with no instances.
 */
package com.zalnoren.mbs.services.dmtplugin.scomo;

import com.zalnoren.util.common.PropertyUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class contains all needed SCOMO constants.
 */
public final class SCOMOConstants {

	// root type constant
	public static final String ROOT_TYPE = "urn:oma:mo:oma-scomo:1.0";

	// node names
	public static final String NODE_NAME_DOWNLOAD = "Download";
	public static final String NODE_NAME_INVENTORY = "Inventory";
	public static final String NODE_NAME_DELIVERED = "Delivered";
	public static final String NODE_NAME_DEPLOYED = "Deployed";
	public static final String NODE_NAME_OPERATIONS = "Operations";

	public static final String NODE_NAME_PKG_ID = "PkgID";
	public static final String NODE_NAME_NAME = "Name";
	public static final String NODE_NAME_DESCRIPTION = "Description";
	public static final String NODE_NAME_ENV_TYPE = "EnvType";
	public static final String NODE_NAME_PKG_TYPE = "PkgType";
	public static final String NODE_NAME_STATUS = "Status";
	public static final String NODE_NAME_STATE = "State";
	public static final String NODE_NAME_PKG_URL = "PkgURL";

	public static final String NODE_NAME_ID = "ID";
	public static final String NODE_NAME_PKG_ID_REF = "PkgIDRef";
	public static final String NODE_NAME_VERSION = "Version";
	public static final String NODE_NAME_EXT = "Ext";
	public static final String NODE_NAME_COMP_TYPE = "CompType";
	public static final String NODE_NAME_FILTER = "Filter";

	/**
	 * Operation names can share strings with tree node names: NODE_NAME_OP_DOWNLOAD and
	 * NODE_NAME_DOWNLOAD are both "Download", so only the parent path tells a subtree from an
	 * operation.
	 */
	public static final String NODE_NAME_OP_DOWNLOAD = "Download";
	public static final String NODE_NAME_OP_DOWNLOAD_INST = "DownloadInstall";
	public static final String NODE_NAME_OP_DOWNLOAD_INST_INACT = "DownloadInstallInactive";
	public static final String NODE_NAME_OP_INSTALL = "Install";
	public static final String NODE_NAME_OP_INSTALL_INACT = "InstallInactive";
	public static final String NODE_NAME_OP_REMOVE = "Remove";
	public static final String NODE_NAME_OP_ACTIVATE = "Activate";
	public static final String NODE_NAME_OP_DEACTIVATE = "Deactivate";

	static {
		// Without a security manager the value is read directly; with one, doPrivileged runs the
		// read under this class's own permissions, so code that first touches SCOMOConstants needs
		// no permission the read requires.
		if (null == System.getSecurityManager()) {
			NODE_PATH_ROOT = readSCOMORoot();
		} else {
			NODE_PATH_ROOT = (String) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return readSCOMORoot();
				}
			});
		}
	}
	/**
	 * Left without an initializer because static initializers run in textual order; an initializer
	 * here would overwrite the value the static block above has just stored.
	 */
	public static String NODE_PATH_ROOT;

	/**
	 * Called only from the static block, so the property is read once per class loading, with
	 * "./SCM" passed as the default value.
	 */
	private static String readSCOMORoot() {
		return PropertyUtils.getProperty(null, "mbs.dmtplugin.scomo.root", "./SCM");
	}

	// download status constants
	public static final int DOWNLOAD_STATUS_IDLE_START = 10;
	public static final int DOWNLOAD_STATUS_DOWNLOAD_FAIL = 20;
	public static final int DOWNLOAD_STATUS_DOWNLOAD_PROGRESSING = 30;
	public static final int DOWNLOAD_STATUS_DOWNLOAD_COMPLETE = 40;
	public static final int DOWNLOAD_STATUS_INSTALL_PROGRESSING = 50;
	public static final int DOWNLOAD_STATUS_INSTALL_FAIL_WITH_DATA = 60;
	public static final int DOWNLOAD_STATUS_INSTALL_FAIL_WITHOUT_DATA = 70;

	// delivered status constants
	public static final int DELIVERED_STATUS_IDLE_START = 10;
	/**
	 * Status numbers are reused across entry kinds: 20 is download fail for Download but remove
	 * fail for Delivered and Deployed, so a value must be read together with its subtree.
	 */
	public static final int DELIVERED_STATUS_REMOVE_FAIL = 20;
	public static final int DELIVERED_STATUS_REMOVE_PROGRESSING = 30;
	public static final int DELIVERED_STATUS_INSTALL_PROGRESSING = 40;
	public static final int DELIVERED_STATUS_INSTALL_FAIL_WITH_DATA = 50;
	public static final int DELIVERED_STATUS_INSTALL_FAIL_WITHOUT_DATA = 60;

	// delivered state constants
	public static final int DELIVERED_STATE_DELIVERED = 10;
	/**
	 * States are numbered apart from statuses and both start at 10, so 10 is idle start as a
	 * status but delivered as a state.
	 */
	public static final int DELIVERED_STATE_INSTALLED = 20;

	// deployed status constants
	public static final int DEPLOYED_STATUS_IDLE_START = 10;
	public static final int DEPLOYED_STATUS_REMOVE_FAIL = 20;
	public static final int DEPLOYED_STATUS_REMOVE_PROGRESSING = 30;
	public static final int DEPLOYED_STATUS_ACTIVATE_FAIL = 40;
	public static final int DEPLOYED_STATUS_ACTIVATE_PROGRESSING = 50;
	public static final int DEPLOYED_STATUS_DEACTIVATE_FAIL = 60;
	public static final int DEPLOYED_STATUS_DEACTIVATE_PROGRESSING = 70;

	// deployed state constants
	public static final int DEPLOYED_STATE_INACTIVE = 10;
	public static final int DEPLOYED_STATE_ACTIVE = 20;

	// result codes
	public static final int RESULT_CODE_SUCCESSFUL = 1200;
	public static final int RESULT_CODE_SUCCESSFUL_ALREADY_DONE = 1250;

	/**
	 * Client-side failures run from 1400 to 1413 plus 1450 for the ACL_UP_FAIL case; download
	 * server failures start at 1500.
	 */
	public static final int RESULT_CODE_CLIENT_ERROR = 1400;
	public static final int RESULT_CODE_USER_CANCELLED = 1401;
	public static final int RESULT_CODE_DOWNLOAD_FAILED = 1402;
	public static final int RESULT_CODE_AUTHENTICATION_FAILURE = 1403;
	public static final int RESULT_CODE_DOWNLOAD_OUT_OF_MEMORY = 1404;
	public static final int RESULT_CODE_INSTALL_FAILED = 1405;
	public static final int RESULT_CODE_INSTALL_OUT_OF_MEMORY = 1406;
	public static final int RESULT_CODE_PACKAGE_VALIDATION_FAILED = 1407;
	public static final int RESULT_CODE_REMOVE_FAILED = 1408;
	public static final int RESULT_CODE_ACTIVATE_FAILED = 1409;
	public static final int RESULT_CODE_DEACTIVATE_FAILED = 1410;
	public static final int RESULT_CODE_NOT_IMPLEMENTED = 1411;
	public static final int RESULT_CODE_UNDEFINED_ERROR = 1412;
	public static final int RESULT_CODE_UNSUPPORTED_ENVIROMENT = 1413;
	public static final int RESULT_CODE_CLIENT_ERROR_ACL_UP_FAIL = 1450;

	public static final int RESULT_CODE_DOWNLOAD_SERVER_ERROR = 1500;
	public static final int RESULT_CODE_DOWNLOAD_SERVER_UNAVAILABLE = 1501;

	private SCOMOConstants() {
	}
}
