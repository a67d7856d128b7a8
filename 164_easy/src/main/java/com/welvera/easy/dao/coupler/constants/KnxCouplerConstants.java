/*
 * Defines event topics, event property keys and request names for coupler handling. Each topic is
 * the coupler base path plus a private suffix, so COUPLER_FOUND_TOPIC becomes
 * com/welvera/knxng/services/coupler/FOUND.
 */
package com.welvera.easy.dao.coupler.constants;

import com.welvera.easy.product.model.SerialNumber;

public class KnxCouplerConstants {

	private static final String CONFLICT = "/CONFLICT";
	private static final String FOUND = "/FOUND";
	private static final String TRANSLATIONS_LOADED = "/TRANSLATIONS_LOADED";
	private static final String TRANSLATIONS_FAILED = "/TRANSLATIONS_FAILED";
	private static final String REPLACED = "/REPLACED";

	public static final String COUPLER_TOPIC = "com/welvera/knxng/services/coupler";
	/**
	 * The base path is repeated as a literal rather than taken from COUPLER_TOPIC, so a change to
	 * the base must be made on each of these lines.
	 */
	public static final String COUPLER_FOUND_TOPIC = "com/welvera/knxng/services/coupler"+FOUND;
	public static final String COUPLER_CONFLICT_TOPIC = "com/welvera/knxng/services/coupler"+ CONFLICT;
	public static final String TRANSLATIONS_LOADED_TOPIC = "com/welvera/knxng/services/coupler"+ TRANSLATIONS_LOADED;
	public static final String TRANSLATIONS_FAILED_TOPIC = "com/welvera/knxng/services/coupler"+ TRANSLATIONS_FAILED;
	public static final String COUPLER_REPLACED_TOPIC = "com/welvera/knxng/services/coupler"+ REPLACED;

	public static final String COUPLER_CONFLICT_CAUSE = "cause";
	public static final String OLD_SERIAL_NUMBER = "oldSerialNumber";
	public static final String NEW_SERIAL_NUMBER = "newSerialNumber";
	/**
	 * One SerialNumber instance, built at class load and shared by every user of this constant.
	 */
	public static final SerialNumber DEFAULT_SERIAL_NUMBER = new SerialNumber("0123456789AB");

	/**
	 * The request and event names below and the keys above are all distinct strings, so each can
	 * be matched by value.
	 */
	public static final String DISCOVER_COUPLER_REQUEST = "discoverCoupler";
	public static final String RELEARN_CONFIGURATION_COUPLER_REQUEST = "relearnConfigurationCoupler";
	public static final String WRITE_COUPLER_REQUEST = "writeCoupler";
	public static final String COUPLER_AVAILABLE_CHANGED = "couplerAvailableChanged";
	public static final String COUPLER_ADRESS = "couplerAddress";
	public static final String COUPLER_CONFIGURATION = "couplerConfiguration";
	public static final String TRANSLATIONS = "translations";
	public static final String RESET_FACTORY_COUPLER_START = "resetFactoryCouplerStart";
	public static final String RESET_FACTORY_COUPLER_DONE = "resetFactoryCouplerDone";
	public static final String RESET_FACTORY_COUPLER_FAIL = "resetFactoryCouplerFail";
	public static final String COUPLER_STATUS = "couplerStatus";
	public static final String EVENT_COUPLER_IGNORED = "couplerIgnored";
	public static final String EVENT_COUPLER_NOT_RESOLVED = "couplerNotResolved";
	public static final String COUPLER_SERIAL_NUMBER = "couplerSerialNumber";

	public static final long REARM_WAIT_AFTER_EVENT = 1000;
	public static final int END_OF_DISCOVERY_TIMER_ID = 0;

	/**
	 * Hide the public constructor
	 */
	private KnxCouplerConstants() {

	}
}
