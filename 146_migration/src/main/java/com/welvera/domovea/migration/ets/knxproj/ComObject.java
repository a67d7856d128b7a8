/*
 * Binds a communication object definition. Besides Id and Name, it keeps the size, datapoint type,
 * number, function text and six flag attributes, all as unparsed attribute text.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class ComObject extends AbstractJAXBIdName {

	@XmlAttribute(name = "ObjectSize")
	private String objectSize;

	@XmlAttribute(name = "DatapointType")
	private String datapointType;

	/**
	 * Number is kept as a string, so a caller needs an explicit parse before sorting or doing
	 * arithmetic on it.
	 */
	@XmlAttribute(name = "Number")
	private String number;

	@XmlAttribute(name = "FunctionText")
	private String functionText;

	/**
	 * The flags are the literal attribute text, and an absent flag is null, so callers must handle
	 * null before comparing values.
	 */
	@XmlAttribute(name = "CommunicationFlag")
	private String communicationFlag;

	@XmlAttribute(name = "ReadFlag")
	private String readFlag;

	@XmlAttribute(name = "ReadOnInitFlag")
	private String readOnInitFlag;

	@XmlAttribute(name = "TransmitFlag")
	private String transmitFlag;

	@XmlAttribute(name = "UpdateFlag")
	private String updateFlag;

	@XmlAttribute(name = "WriteFlag")
	private String writeFlag;

	public String getFunctionText() {
		return functionText;
	}

	public String getDatapointType() {
		return datapointType;
	}

	public String getCommunicationFlag() {
		return communicationFlag;
	}

	public String getReadFlag() {
		return readFlag;
	}

	public String getReadOnInitFlag() {
		return readOnInitFlag;
	}

	public String getTransmitFlag() {
		return transmitFlag;
	}

	public String getUpdateFlag() {
		return updateFlag;
	}

	public String getWriteFlag() {
		return writeFlag;
	}

	public String getObjectSize() {
		return objectSize;
	}

	public String getNumber() {
		return number;
	}

}
