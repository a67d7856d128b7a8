/*
 * Holds one parsed ESF line. EsfFileParser.parseLine fills it from the regex groups, and each
 * field is the raw matched text with no conversion or validation.
 */
package com.welvera.domovea.migration.ets.esf;

public class EsfLineData {

	/**
	 * Can be the empty string, because its column allows zero characters.
	 */
	private String groupAddressName;
	private String groupAddressNumber;
	private String principalGroupAddressName;
	/**
	 * Null when the address has only two dot-separated parts, such as "1.3".
	 */
	private String middleGroupAddressName;
	private String dataType;
	private String priority;
	/**
	 * Null when the line ends after the priority column.
	 */
	private String connectedGroupAddresses;

	public String getPrincipalGroupAddressName() {
		return principalGroupAddressName;
	}

	public void setPrincipalGroupAddressName(String principalGroupAddressName) {
		this.principalGroupAddressName = principalGroupAddressName;
	}

	public String getMiddleGroupAddressName() {
		return middleGroupAddressName;
	}

	public void setMiddleGroupAddressName(String middleGroupAddressName) {
		this.middleGroupAddressName = middleGroupAddressName;
	}

	public String getGroupAddressNumber() {
		return groupAddressNumber;
	}

	public void setGroupAddressNumber(String groupAddressNumber) {
		this.groupAddressNumber = groupAddressNumber;
	}

	public String getGroupAddressName() {
		return groupAddressName;
	}

	public void setGroupAddressName(String groupAddressName) {
		this.groupAddressName = groupAddressName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getConnectedGroupAddresses() {
		return connectedGroupAddresses;
	}

	public void setConnectedGroupAddresses(String connectedGroupAddresses) {
		this.connectedGroupAddresses = connectedGroupAddresses;
	}

}
