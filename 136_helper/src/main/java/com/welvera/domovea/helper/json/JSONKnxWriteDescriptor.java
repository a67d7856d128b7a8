package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.KnxWriteDescriptor;

/**
 * Json object to retrieve the description of a KNX group address write
 */
public class JSONKnxWriteDescriptor implements KnxWriteDescriptor {
	/**
	 * All three values stay as the raw strings from the file; no parsing or validation is done
	 * here.
	 */
	@Expose private String groupAddress;
	@Expose private String dataPointType;
	@Expose private String value;

	@Override public String getKnxGroupAddress() {	return groupAddress;	}
	@Override public String getDataType() {	return dataPointType;	}
	@Override public String getDataValue() {	return value;	}

}
