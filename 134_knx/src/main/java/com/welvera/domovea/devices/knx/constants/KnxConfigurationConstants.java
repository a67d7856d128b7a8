package com.welvera.domovea.devices.knx.constants;

import com.welvera.domovea.devices.knx.configuration.enums.KnxReadingOfIndicationsEnum;

/**
 * Provides all constants related to the KNX adapter configuration.
 *
 */
public class KnxConfigurationConstants {
	
	/**
	 * Private constructor: this class only holds static constants and is never instantiated.
	 */
	private KnxConfigurationConstants() {
	}

	public static final String ADAPTER_TYPE = "KNX";
	
	/**
	 * Unless configured otherwise, indications are read only when the bus connection is made,
	 * never periodically.
	 */
	public static final KnxReadingOfIndicationsEnum READING_OF_INDICATIONS_DEFAULT = KnxReadingOfIndicationsEnum.ONLY_AT_BUS_CONNECTION;
	
	/**
	 * Zero means no extra wait is added after a send by default.
	 */
	public static final long DELAY_AFTER_SEND_DEFAULT = 0;
	
	/**
	 * Timer default; its unit is not stated here.
	 */
	public static final int TIMER_DURATION_DEFAULT = 180;
	
	public static final short STEP_LIGHT_INTENSITY_DEFAULT = 20;

	/**
	 * Default KNX timeout (in milliseconds).
	 */
	public static final long DEFAULT_KNX_TIMEOUT = 60000L;

	/**
	 * Default KNX connection interval (in milliseconds).
	 */
	public static final long DEFAULT_KNX_CONNECT_INTERVAL = 120000L;

	/**
	 * Default KNX initial connection delay (in milliseconds).
	 */
	public static final long DEFAULT_KNX_INITIAL_CONNECT_DELAY = 10000L;
	
	

}
