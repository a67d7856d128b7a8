/*
 * Maps a sequencedata record whose values arrive as child elements rather than attributes. The id
 * and constant flag are primitives, so an absent element reads as 0 or false. Current and default
 * values stay unparsed strings, with the data type and subtype alongside as text.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequencedata;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="sequencedata")
public class SequenceDataV1 {

	@XmlElement(name = "id")
	private int id;
	
	@XmlElement(name = "name")
	private String name;
	
	@XmlElement(name = "constant")
	private boolean constant;
	
	@XmlElement(name = "currentvalue")
	private String currentValue;
	
	@XmlElement(name = "defaultvalue")
	private String defaultValue;
	
	@XmlElement(name = "datatype")
	private String dataType;
	
	@XmlElement(name = "datasubtype")
	private String dataSubType;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean getConstant() {
		return constant;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDataSubType() {
		return dataSubType;
	}	
}
