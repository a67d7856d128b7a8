/*
 * Defines the contract for a driver: status and operation codes, element and error accessors,
 * lifecycle calls that may throw DriverException, and getters for the PID, FPID and configuration.
 */
package com.zalnoren.mbs.services.peripheral;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface DriverInfo
{

	// Driver status
	public static final int STATUS_NOT_INITIALIZED = 0;

	public static final int STATUS_INSTALLED = 1;

	public static final int STATUS_STARTED = 3;

	public static final int STATUS_NOT_INSTALLED = 4;

	/**
	 * From this code on, each status value is a power of two, from 8 to 128.
	 */
	public static final int STATUS_INSTALLING = 8;

	public static final int STATUS_UPDATING = 16;

	public static final int STATUS_UNINSTALLING = 32;

	public static final int STATUS_STARTING = 64;

	public static final int STATUS_STOPPING = 128;

	// Driver operations
	public static final int OPERATION_INSTALL = 0;

	/**
	 * Operation codes are numbered apart from status codes and overlap them, so 3 is both
	 * OPERATION_START and STATUS_STARTED; read a value only with its context.
	 */
	public static final int OPERATION_UNINSTALL = 1;

	public static final int OPERATION_UPDATE = 2;

	public static final int OPERATION_START = 3;

	public static final int OPERATION_STOP = 4;

	public DriverElementInfo[] getDriverElementsInfo();

	public int getStatus();

	public DriverError getError();

	public void install() throws DriverException;

	public void uninstall() throws DriverException;

	public void update() throws DriverException;

	public void start() throws DriverException;

	public void stop() throws DriverException;

	public String getFPID();

	public String getPID();

	public Map getConfigurationProperties();

}
