package com.zalnoren.mbs.services.zigbee.zcl.utils;

/**
 * This class encapsulates the information contained in an Attribute Status
 * Record.
 */
public class AttributeStatusRecord {

	/**
	 * Unset fields stay -1, or null for the value, so a reader can tell which format built the
	 * record.
	 */
	private int status = -1;
	private int attributeId = -1;
	private int attributeDataType = -1;
	private Object attributeValue = null;

	/**
	 * Creates a new AttributeStatusRecord according to the Write Attribute
	 * Responses format
	 * 
	 * @param status
	 *            the attribute status
	 */
	public static AttributeStatusRecord getAttributeStatusRecord(int status) {
		// Only the status is set; the id and data type remain -1.
		AttributeStatusRecord record = new AttributeStatusRecord();
		record.setStatus(status);
		return record;
	}

	/**
	 * Creates a new AttributeStatusRecord according to the Write Attribute
	 * Undivided Responses format
	 * 
	 * @param status
	 *            the attribute status
	 * @param attributeId
	 *            the attribute Id
	 */
	public static AttributeStatusRecord getAttributeStatusRecord(int status,
			int attributeId) {
		// This builds the same record as getWriteAttributeStatusRecord.
		AttributeStatusRecord record = new AttributeStatusRecord();
		record.setStatus(status);
		record.setAttributeId(attributeId);
		return record;
	}

	/**
	 * Creates a new AttributeStatusRecord according to the Read Attribute
	 * Responses format
	 * 
	 * @param status
	 *            the attribute status
	 * @param attributeId
	 *            the attribute Id
	 * @param attributeDataType
	 *            the data type
	 * @param attributeValue
	 *            the attribute value
	 */
	public static AttributeStatusRecord getReadAttributeStatusRecord(
			int status, int attributeId, int attributeDataType, Object attributeValue) {
		AttributeStatusRecord record = new AttributeStatusRecord();
		record.setStatus(status);
		record.setAttributeId(attributeId);
		record.setAttributeDataType(attributeDataType);
		record.setAttributeValue(attributeValue);
		return record;
	}

	/**
	 * Creates a new AttributeStatusRecord according to the format used for Write
	 * Attribute Responses
	 * 
	 * @param status
	 *            the status of a write attribute operation
	 * @param attributeId
	 *            the attribute identifier
	 * @return AttributeStatusRecord the created instance
	 */
	public static AttributeStatusRecord getWriteAttributeStatusRecord(
			int status, int attributeId) {
		AttributeStatusRecord record = new AttributeStatusRecord();
		record.setStatus(status);
		record.setAttributeId(attributeId);
		return record;
	}

	/**
	 * Creates new AttributeStatusRecord according to the format used for
	 * Discover attributes Response
	 * 
	 * @param attributeId
	 *            the attribute identifier
	 * @param attributeDataType
	 *            the attribute data type
	 * @return AttributeStatusRecord the created instance
	 */
	public static AttributeStatusRecord getDiscoverAttributeStatusRecord(
			int attributeId, int attributeDataType) {
		// The status stays -1, because a discover record carries no status.
		AttributeStatusRecord record = new AttributeStatusRecord();
		record.setAttributeId(attributeId);
		record.setAttributeDataType(attributeDataType);
		return record;
	}

	/**
	 * Creates new <code>AttributeStatusRecord</code> object
	 */
	private AttributeStatusRecord() {
	}

	/**
	 * Returns status of the operation
	 * 
	 * @return Status of the operation.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns attribute identifier
	 * 
	 * @return Attribute identifier.
	 */
	public int getAttributeId() {
		return attributeId;
	}

	/**
	 * Returns value of the attribute
	 * 
	 * @return attribute value.
	 */
	public Object getAttributeValue() {
		return attributeValue;
	}

	/**
	 * Returns data type of the attribute
	 * 
	 * @return Attribute data type.
	 */
	public int getAttributeDataType() {
		return attributeDataType;
	}

	/**
	 * Sets status of the operation
	 * 
	 * @param status
	 *            status of the operation.
	 */
	private void setStatus(int status) {
		this.status = status;

	}

	/**
	 * Sets specified attribute identifier
	 * 
	 * @param attributeId
	 *            attribute identifier to set.
	 */
	private void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	/**
	 * Sets the specified attribute value.
	 * 
	 * @param attributeValue
	 *            value of the attribute.
	 */
	private void setAttributeValue(Object attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * Sets the specified attribute data type.
	 * 
	 * @param attributeDataType
	 *            data type of the attribute.
	 */
	private void setAttributeDataType(int attributeDataType) {
		this.attributeDataType = attributeDataType;
	}

}
