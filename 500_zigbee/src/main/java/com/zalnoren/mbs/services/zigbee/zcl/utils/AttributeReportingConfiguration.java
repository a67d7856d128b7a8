package com.zalnoren.mbs.services.zigbee.zcl.utils;

/**
 * This class encapsulates Attribute Reporting Configuration data
 */
public class AttributeReportingConfiguration {
	/**
	 * Fields stay 0 or null when the no-argument constructor is used, until a setter runs.
	 */
	private int attributeDataType;
	private int attributeId;
	private int direction;
	private int maxReportingInterval;
	private int minReportingInterval;
	/**
	 * The type of this value depends on attributeDataType; it is stored as given, with no check
	 * against that type.
	 */
	private Object reportableChange;
	private int status;
	private int timeoutPeriod;

	/**
	 * Creates new instance
	 */
	public AttributeReportingConfiguration() {
	}

	/**
	 * Creates new instance from the attribute parameters
	 * 
	 * @param attributeDataType
	 *            the attribute data type (see the ZCL metadata)
	 * @param attributeId
	 *            the attribute id
	 * @param direction
	 *            the direction
	 * @param maxReportingInterval
	 *            the maximum reporting interval
	 * @param minReportingInterval
	 *            the minimum reporting interval
	 * @param reportableChange
	 *            the reportable change
	 * @param status
	 *            the status
	 * @param timeoutPeriod
	 *            the timeout period
	 */
	public AttributeReportingConfiguration(int attributeDataType,
			int attributeId, int direction, int maxReportingInterval,
			int minReportingInterval, Object reportableChange, int status,
			int timeoutPeriod) {
		// Arguments are stored unchecked, so min may exceed max and no id range is enforced.
		this.attributeDataType = attributeDataType;
		this.attributeId = attributeId;
		this.direction = direction;
		this.maxReportingInterval = maxReportingInterval;
		this.minReportingInterval = minReportingInterval;
		this.reportableChange = reportableChange;
		this.status = status;
		this.timeoutPeriod = timeoutPeriod;
	}

	/**
	 * Gets the attribute data type
	 * 
	 * @return the attribute data type
	 */
	public int getAttributeDataType() {
		return attributeDataType;
	}

	/**
	 * Sets the attribute data type
	 * 
	 * @param attributeDataType
	 *            the attribute data type
	 */
	public void setAttributeDataType(int attributeDataType) {
		this.attributeDataType = attributeDataType;
	}

	/**
	 * Gets the attribute identifier
	 * 
	 * @return the attribute identifier
	 */
	public int getAttributeId() {
		return attributeId;
	}

	/**
	 * Sets the attribute identifier
	 * 
	 * @param attributeId
	 *            the attribute identifier
	 */
	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	/**
	 * Gets the reporting direction
	 * 
	 * @return the reporting direction
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * Sets the direction
	 * 
	 * @param direction
	 *            the direction
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Gets the maximum reporting interval
	 * 
	 * @return the maximum reporting interval
	 */
	public int getMaxReportingInterval() {
		return maxReportingInterval;
	}

	/**
	 * Sets the maximum reporting interval
	 * 
	 * @param maxReportingInterval
	 *            the maximum reporting interval
	 */
	public void setMaxReportingInterval(int maxReportingInterval) {
		this.maxReportingInterval = maxReportingInterval;
	}

	/**
	 * Gets the minimum reporting interval
	 * 
	 * @return the minimum reporting interval
	 */
	public int getMinReportingInterval() {
		return minReportingInterval;
	}

	/**
	 * Sets the minimum reporting interval
	 * 
	 * @param minReportingInterval
	 *            the minimum reporting interval
	 */
	public void setMinReportingInterval(int minReportingInterval) {
		this.minReportingInterval = minReportingInterval;
	}

	/**
	 * Gets the reportable change
	 * 
	 * @return the reportable change
	 */
	public Object getReportableChange() {
		return reportableChange;
	}

	/**
	 * Sets the reportable change
	 * 
	 * @param reportableChange
	 *            the reportable change
	 */
	public void setReportableChange(Object reportableChange) {
		this.reportableChange = reportableChange;
	}

	/**
	 * Gets the reporting configuration status
	 * 
	 * @return the reporting configuration status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the reporting configuration status
	 * 
	 * @param status
	 *            the reporting configuration status
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Gets the timeout period
	 * 
	 * @return the timeout period
	 */
	public int getTimeoutPeriod() {
		return timeoutPeriod;
	}

	/**
	 * Sets the timeout period
	 * 
	 * @param timeoutPeriod
	 *            the timeout period
	 */
	public void setTimeoutPeriod(int timeoutPeriod) {
		this.timeoutPeriod = timeoutPeriod;
	}

}
