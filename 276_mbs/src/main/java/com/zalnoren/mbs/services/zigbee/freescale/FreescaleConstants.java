/*
 * Declares shared values for the Freescale driver: configuration property keys, int codes for
 * device network states, two network attribute identifiers and a default channel mask. As
 * interface fields they are all implicitly public, static and final.
 */
package com.zalnoren.mbs.services.zigbee.freescale;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants for the Freescale Driver
 */
@ProviderType
public interface FreescaleConstants {
	/**
	 * Property: the period for automatic check of the zigbee thread
	 */
	public static final String PROPERTY_ALIVE_THREAD_SCAN_PERIOD = "aliveThreadScanPeriod";
	

    /** NETWORK STATES: */
    public static final int STATE_DEVICE_INITIALIZED         = 0x00;
    /**
     * The state codes are not contiguous: nothing is defined for 0x06 to 0x08 or for 0x0D to 0x0F,
     * so a value in those gaps matches no constant.
     */
    public static final int STATE_DEVICE_NETWORK_DISCOVERY   = 0x01;
    public static final int STATE_DEVICE_JOIN_NETWORK        = 0x02;
    public static final int STATE_DEVICE_COORDINATOR_STARTING= 0x03;
    public static final int STATE_DEVICE_ROUTER_RUNNING      = 0x04;
    public static final int STATE_DEVICE_END_DEVICE_RUNNING  = 0x05;
    public static final int STATE_DEVICE_LEAVE_NETWORK       = 0x09;
    public static final int STATE_DEVICE_AUTHENTICATION_0A   = 0x0A;
    public static final int STATE_DEVICE_STOPPING            = 0x0B;
    public static final int STATE_DEVICE_ORPHAN_JOIN         = 0x0C;
    public static final int STATE_DEVICE_COORDINATOR_RUNNING = 0x10;
    public static final int STATE_DEVICE_COORDINATOR_STOPPED = 0x11;
    public static final int STATE_DEVICE_KEY_TRANSFER        = 0x11;
    public static final int STATE_DEVICE_AUTHENTICATION_12   = 0x12;
    public static final int STATE_DEVICE_OFF_NETWORK         = 0x13;
    /**
     * -1 lies outside the 0x00 to 0xFF range of the other codes, so it cannot equal a state byte
     * read as unsigned.
     */
    public final static int STATE_DEVICE_UNKNOWN             = -1;


    //Property to indicate whether the additional ZDP message StartNwkEx should be send after standard
    //StartNwk one.
    public static final String PROPERTY_SEND_ZDP_START_NWK_EX = "sendZDPStartNwkEx";

    public static final int NWK_USE_TREE_ADDR_ALLOC = 0x90;
    public static final int NWK_SOFTWARE_VERSION = 0xDB;
    
    /**
     * Keys for configuring the application description: its profile, device id and version, and
     * its input and output cluster lists.
     */
    public static final String PROPERTY_APPLICATION_PROFILE_ID         = "applicationProfileId";
    public static final String PROPERTY_APPLICATION_DEVICE_ID 		   = "applicationDeviceId";
    public static final String PROPERTY_APPLICATION_DEVICE_VERSION     = "applicationDeviceVersion";
    public static final String PROPERTY_INPUT_CLUSTERS_LIST            = "inputClustersList";
    public static final String PROPERTY_OUTPUT_CLUSTERS_LIST           = "outputClustersList";
    
    public static final Integer DEFAULT_CHANNEL_MASK = new Integer(25369);
}
