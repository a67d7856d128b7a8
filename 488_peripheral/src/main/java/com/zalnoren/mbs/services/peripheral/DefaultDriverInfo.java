/*
 * Holds a driver's description as a plain bean: an element array, PID and FPID strings and a
 * configuration map, given through constructors or setters and read back through the DriverInfo
 * getters. The four-argument constructor chains to the one-argument one, which the no-argument one
 * calls with null, so any field not given stays null. Status starts at STATUS_NOT_INITIALIZED and
 * the error stays null, since no method here changes either. toString builds a multi-line text
 * from the status, each element and the identifiers.
 */
package com.zalnoren.mbs.services.peripheral;

import java.util.Map;

public class DefaultDriverInfo implements DriverInfo
{

	private DriverElementInfo[] elements;
	private String pid;
	private String fpid;
	private Map configurationProperties;
	/**
	 * Protected so that subclasses can move the driver through the DriverInfo status codes;
	 * getStatus and toString read it.
	 */
	protected int status = STATUS_NOT_INITIALIZED;
	protected DriverError error;

	public DefaultDriverInfo()
	{
		this(null);
	}

	public DefaultDriverInfo(DriverElementInfo[] elements)
	{
		// The array is stored by reference, so later changes the caller makes to it show through
		// getDriverElementsInfo.
		this.elements = elements;
	}

	public DefaultDriverInfo(DriverElementInfo[] elements, String fPID,
			String pID, final Map configurationProperties)
	{
		this(elements);
		this.fpid = fPID;
		this.pid = pID;
		this.configurationProperties = configurationProperties;
	}

	public DriverElementInfo[] getDriverElementsInfo()
	{
		return elements;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Set information about elements that are included in the driver.
	 * 
	 * @param elements
	 *            will be the information about driver elements given by the
	 *            implementer of the interface.
	 * @see #getDriverElementsInfo()
	 */
	public void setDriverElementsInfo(DriverElementInfo[] elements)
	{
		this.elements = elements;
	}

	/**
	 * Returns a <code>String</code> object representing this driver info.
	 * 
	 * @return a string representation of the object
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(100);
		// The local copy shadows the field; reading it through getStatus lets a subclass override
		// supply the value shown.
		int status = getStatus();
		buffer.append("Status="
				+ (status == STATUS_NOT_INITIALIZED ? "NOT_INITIALIZED"
						: (status == STATUS_INSTALLED ? "INSTALLED"
								: (status == STATUS_NOT_INSTALLED ? "NOT_INSTALLED"
										: (status == STATUS_INSTALLING ? "INSTALLING"
												: (status == STATUS_UNINSTALLING ? "UNINSTALLING"
														: (status == STATUS_UPDATING ? "UPDATING"
																: (status == STATUS_NOT_INSTALLED ? "NOT_INSTALLED"
																		: (status == STATUS_STARTING ? "STARTING"
																				: (status == STATUS_STARTED ? "STARTED"
																						: "STOPPING"))))))))));
		buffer.append('\n');
		// A null element array, as left by the no-argument constructor, adds no element text.
		if (elements != null)
		{
			for (int j = 0; j < elements.length; j++)
			{
				buffer.append(elements[j].toString()).append(' ');
			}
		}

		buffer.append(super.toString()).append("FPID=").append(fpid)
				.append('\n').append("PID=").append(pid).append('\n')
				.append("ConfigProperties=").append(configurationProperties);

		return buffer.toString();
	}

	public void install() throws DriverException
	{

	}

	public void uninstall() throws DriverException
	{

	}

	public void update() throws DriverException
	{

	}

	public void start() throws DriverException
	{

	}

	public void stop() throws DriverException
	{

	}

	public DriverError getError()
	{
		return error;
	}

	public String getFPID()
	{
		return fpid;
	}

	public String getPID()
	{
		return pid;
	}

	public Map getConfigurationProperties()
	{
		return configurationProperties;
	}

	public void setFPID(String fPID)
	{
		fpid = fPID;
	}

	public void setPID(String pID)
	{
		pid = pID;
	}

	public void setConfigurationProperties(final Map configurationProperties)
	{
		this.configurationProperties = configurationProperties;
	}

}
