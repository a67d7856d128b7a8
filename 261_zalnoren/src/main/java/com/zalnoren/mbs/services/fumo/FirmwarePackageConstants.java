/*
 * Gathers the result codes, result property keys, event topic strings and package state numbers
 * shared by firmware package code; FirmwarePackage.getState reports one of the STATE_ values. All
 * are compile-time constants, so other classes get copies at build time and must be rebuilt if one
 * changes. The private constructor leaves the class with no instances.
 */
package com.zalnoren.mbs.services.fumo;

/**
 * Defines the common constants for the firmware packages.
 */
public final class FirmwarePackageConstants {

	// result codes
	public static final int RESULT_CODE_SUCCESS = 200;
	public static final int RESULT_CODE_MANAGEMENT_CLIENT_ERROR = 400; // this is backup solution in case of any other previously
																		// not defined error
	public static final int RESULT_CODE_USER_CANCELED = 401;
	/**
	 * Codes 401 to 412 name specific client-side failures, leaving 400 for anything else; the 500s
	 * cover server, out-of-memory and network failures on the same pattern.
	 */
	public static final int RESULT_CODE_CORRUPTED_UPDATE_PKG = 402;
	public static final int RESULT_CODE_DEVICE_MISMATCH = 403;
	public static final int RESULT_CODE_PKG_VALIDATION = 404;
	public static final int RESULT_CODE_NOT_ACCESSIBLE = 405;
	public static final int RESULT_CODE_AUTH_FAILURE = 406;
	public static final int RESULT_CODE_REQ_TIME_OUT = 407;
	public static final int RESULT_CODE_NOT_IMPLEMENTED = 408;
	public static final int RESULT_CODE_UNDEFINED_ERROR = 409;
	public static final int RESULT_CODE_UPDATE_FAILED = 410;
	public static final int RESULT_CODE_MALFORMED_URL = 411;
	public static final int RESULT_CODE_SERVER_UNAVAILABLE = 412;
	public static final int RESULT_CODE_SERVER_ERROR = 500; // this is backup solution in case of any other previously
															// not defined error
	public static final int RESULT_CODE_DOWNLOAD_OUT_OF_MEMORY = 501;
	public static final int RESULT_CODE_UPDATE_OUT_OF_MEMORY = 502;
	public static final int RESULT_CODE_DOWNLOAD_NETWORK_ISSUE = 503;

	// property names for the update result
	public static final String PROP_RESULT_CODE = "ResultCode";
	/**
	 * Keys under which an update result reports its code, package name and version.
	 */
	public static final String PROP_PKG_NAME = "PkgName";
	public static final String PROP_PKG_VERSION = "PkgVersion";

	// event topics
	public static final String UPDATE_EVENT_CLASS = "com/zalnoren/mbs/services/fumo/UpdateEvent/";
	/**
	 * Each topic appends a suffix to the shared prefix, so EVENT_TOPIC_UPDATE_FINISHED is
	 * "com/zalnoren/mbs/services/fumo/UpdateEvent/UPDATE_FINISHED" and changing the prefix moves
	 * all three topics together.
	 */
	public static final String EVENT_TOPIC_UPDATE_FINISHED = UPDATE_EVENT_CLASS + "UPDATE_FINISHED";
	public static final String EVENT_TOPIC_DOWNLOAD_AND_UPDATE_FINISHED = UPDATE_EVENT_CLASS + "DOWNLOAD_AND_UPDATE_FINISHED";
	public static final String EVENT_TOPIC_DOWNLOAD_FINISHED = UPDATE_EVENT_CLASS + "DOWNLOAD_FINISHED";

	// FirmwarePackage states
	public static final int STATE_IDLE = 10;
	/**
	 * States rise in steps of ten from 10 to 100; update-failed and successful states come in
	 * pairs split only by a DATA or NO_DATA suffix.
	 */
	public static final int STATE_DOWNLOAD_FAILED = 20;
	public static final int STATE_DOWNLOAD_PROGRESSING = 30;
	public static final int STATE_DOWNLOAD_COMPLETE = 40;
	public static final int STATE_READY_UPDATE = 50;
	public static final int STATE_UPDATE_PROGRESSING = 60;
	public static final int STATE_UPDATE_FAILED_DATA = 70;
	public static final int STATE_UPDATE_FAILED_NO_DATA = 80;
	public static final int STATE_SUCCESSFUL_DATA = 90;
	public static final int STATE_SUCCESSFUL_NO_DATA = 100;

	private FirmwarePackageConstants() {
	}
}
