/*
 * Gathers the fixed names and numbers a LAWMO plug-in works with: the alert item type sent when an
 * action completes, the root node type, child node names, result codes and lock states. All
 * members are compile-time constants, so classes that use them get the values copied in at build
 * time and must be rebuilt if one changes. The private constructor leaves the class with no
 * instances.
 */
package com.zalnoren.mbs.services.dmtplugin.law;

/**
 * This class summarizes all needed LAWMO constants.
 * 
 */
public final class LAWMOConstants {

	// alert item type constant for the LAWMO alerts
	// sent on finishing the execution of lawmo action
	public static final String ALERT_ITEM_TYPE = "urn:oma:at:lawmo:1.0:OperationComplete";

	// node types
	public static final String NODE_TYPE_ROOT = "urn:oma:mo:oma-lawmo:1.0";

	// node names
	public static final String NODE_NAME_STATE = "State";
	/**
	 * Each name is a single path segment with no slash, so callers join them with parent paths
	 * themselves.
	 */
	public static final String NODE_NAME_WIPE_LIST = "AvailableWipeList";
	public static final String NODE_NAME_ITEM_NAME = "ListItemName";
	public static final String NODE_NAME_TO_BE_WIPED = "ToBeWiped";
	public static final String NODE_NAME_CONFIG = "LAWMOConfig";
	public static final String NODE_NAME_NOTIFY_USER = "NotifyUser";
	public static final String NODE_NAME_OPERATIONS = "Operations";
	public static final String NODE_NAME_OP_FULLY_LOCK = "FullyLock";
	public static final String NODE_NAME_OP_PARTIALLY_LOCK = "PartiallyLock";
	public static final String NODE_NAME_OP_UNLOCK = "UnLock";
	public static final String NODE_NAME_OP_FACTORY_RESET = "FactoryReset";
	public static final String NODE_NAME_OP_WIPE = "Wipe";

	// result codes
	public static final int RESULT_CODE_OP_SUCC = 1200;

	/**
	 * Success codes sit in the 1200s and failures in the 1400s, so the hundreds digit separates
	 * outcome: 1201 is a successful data wipe while 1405 is a failed wipe.
	 */
	public static final int RESULT_CODE_OP_WIPE_DATA_SUCC = 1201;

	public static final int RESULT_CODE_OP_WIPE_DATA_TREE_SUCC = 1202;

	public static final int RESULT_CODE_CLIENT_ERROR = 1400;

	public static final int RESULT_CODE_USER_CANCELLED = 1401;

	public static final int RESULT_CODE_FULLY_LOCK_FAILED = 1402;

	public static final int RESULT_CODE_PARTIALLY_LOCK_FAILED = 1403;

	public static final int RESULT_CODE_UNLOCK_FAILED = 1404;

	public static final int RESULT_CODE_WIPE_FAILED = 1405;

	public static final int RESULT_CODE_WIPE_NOT_PERFORMED = 1406;

	// lawmo states constants
	public static final int STATE_FULLY_LOCKED = 10;

	/**
	 * Lock states are spaced ten apart, from 10 for fully locked through 20 for partially locked
	 * to 30 for unlocked.
	 */
	public static final int STATE_PARTIALLY_LOCKED = 20;

	public static final int STATE_UNLOCKED = 30;

	private LAWMOConstants() {
	}
}
