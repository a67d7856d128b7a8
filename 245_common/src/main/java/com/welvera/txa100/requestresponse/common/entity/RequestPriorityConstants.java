/*
 * Holds integer priority values for requests and the default priority group; RequestBuilder starts
 * every request from DEFAULT_REQUEST_PRIORITY and DEFAULT_PRIORITY_GROUP.
 */
package com.welvera.txa100.requestresponse.common.entity;

/**
 * This class contains all constants relative to priority of a request.
 */
public class RequestPriorityConstants {

	/**
	 * Integer.MIN_VALUE is below every other constant here.
	 */
	public static final int POISON_REQUEST_PRIORITY = Integer.MIN_VALUE;

	public static final int STOP_LOCALIZATION_PRIORITY = -2;

	public static final int READ_SN_PRODUCT_CHECK_INSTALL = -1;

	/**
	 * Has the same value, -1, as READ_SN_PRODUCT_CHECK_INSTALL, so the two cannot be told apart by
	 * value.
	 */
	public static final int HIGH_PRIORITY_COUPLER_REQUEST = -1;

	public static final int DEFAULT_REQUEST_PRIORITY = 1;

	public static final int LABEL_PRIORITY = 2;

	public static final int WRITE_INIT_PARAMETER_FRAME_PRIORITY = 2;

	public static final int PRODUCT_RESTART_LOW_PRIORITY = 25;

	public static final int WRAP_UP_RF_DISCOVERY_PRIORITY = 40;

	public static final int LINK_ADD_SUPERVISION_GROUPADDRESS = 100;

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private RequestPriorityConstants(){
	}

	/**
	 * Default priority group
	 */
	public static final int DEFAULT_PRIORITY_GROUP = 1;
}
