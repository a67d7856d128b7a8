/*
 * Mutable holder for four strings: a prefix, a middle part, a KNX group address and a KNX
 * datapoint type. It can be built empty and filled through setters, or built in one step through
 * the annotated constructor, whose @Constructor list names the four properties in parameter order.
 * No field is checked or transformed on the way in or out.
 */
package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class KNXBridgeConfigurationBean {
	public static final String PROPERTY_PREFIX = "prefix";
	public static final String PROPERTY_MIDDLE = "middle";
	public static final String PROPERTY_KNX_GROUP_ADDRESS = "knxGroupAddress";
	public static final String PROPERTY_KNX_DATAPOINT_TYPE = "knxDatapointType";

	private String prefix;
	private String middle;
	private String knxGroupAddress;
	private String knxDatapointType;
	
	/**
	 * Leaves all four fields null until the setters are called.
	 */
	public KNXBridgeConfigurationBean() {
		
	}
	
	@Constructor({PROPERTY_PREFIX, 
				  PROPERTY_MIDDLE, 
				  PROPERTY_KNX_GROUP_ADDRESS, 
				  PROPERTY_KNX_DATAPOINT_TYPE
				})
	public KNXBridgeConfigurationBean(String prefix, String middle, String knxGroupAddress, String knxDatapointType) {
		this.prefix = prefix;
		this.middle = middle;
		this.knxGroupAddress = knxGroupAddress;
		this.knxDatapointType = knxDatapointType;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMiddle() {
		return middle;
	}

	public void setMiddle(String middle) {
		this.middle = middle;
	}

	public String getKnxGroupAddress() {
		return knxGroupAddress;
	}

	public void setKnxGroupAddress(String knxGroupAddress) {
		this.knxGroupAddress = knxGroupAddress;
	}

	public String getKnxDatapointType() {
		return knxDatapointType;
	}

	public void setKnxDatapointType(String knxDatapointType) {
		this.knxDatapointType = knxDatapointType;
	}
}
