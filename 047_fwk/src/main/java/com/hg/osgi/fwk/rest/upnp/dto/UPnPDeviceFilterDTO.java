/*
 * Holds six string attributes of a UPnP device: manufacturer, model name, friendly name, UDN, type
 * and model number. They can be read from JSON through Gson or from XML through JAXB under the
 * lowercase names in the annotations. Any attribute missing from the input stays null.
 */
package com.hg.osgi.fwk.rest.upnp.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "upnpdevicefilter")
@XmlType(name = "upnpdevicefilter")
public class UPnPDeviceFilterDTO {
	@XmlElement(name = "manufacturer")
	private String manufacturer;
	@SerializedName("modelname")
	@XmlElement(name = "modelname")
	private String modelName;
	@SerializedName("friendlyname")
	@XmlElement(name = "friendlyname")
	private String friendlyName;
	@SerializedName("udn")
	@XmlElement(name = "udn")
	private String udn;
	@SerializedName("type")
	@XmlElement(name = "type")
	private String type;
	@SerializedName("modelnumber")
	@XmlElement(name = "modelnumber")
	private String modelNumber;

	/**
	 * Lets Gson and JAXB create an instance and set the private fields reflectively, since the
	 * class has no setters.
	 */
	public UPnPDeviceFilterDTO() {

	}

	public UPnPDeviceFilterDTO(String manufacturer, String modelName, String friendlyName, String udn, String type,
			String modelNumber) {
		super();
		this.manufacturer = manufacturer;
		this.modelName = modelName;
		this.friendlyName = friendlyName;
		this.udn = udn;
		this.type = type;
		this.modelNumber = modelNumber;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getUdn() {
		return udn;
	}

	public String getType() {
		return type;
	}

	public String getModelNumber() {
		return modelNumber;
	}

}
