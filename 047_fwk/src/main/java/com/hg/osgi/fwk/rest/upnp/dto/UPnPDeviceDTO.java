/*
 * Carries one UPnP device's network address and descriptive fields, and can be serialised as JSON
 * by Gson and as XML by JAXB. The annotations give both formats the same lowercase names, so one
 * class serves either media type. In code, values come only from the full constructor. Gson and
 * JAXB instead fill the private fields reflectively after calling the no-arg constructor, since
 * there are no setters.
 */
package com.hg.osgi.fwk.rest.upnp.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element and the type are both named upnpdevice, which is the XML tag a client sees for
 * a single device.
 */
@XmlRootElement(name = "upnpdevice")
@XmlType(name = "upnpdevice")
public class UPnPDeviceDTO {

	@XmlElement
	private String ip;
	@XmlElement
	private Integer port;
	/**
	 * The Gson and JAXB names are kept equal by hand. Changing only one annotation would make the
	 * JSON key and the XML element for the same field differ.
	 */
	@SerializedName("friendlyname")
	@XmlElement(name = "friendlyname")
	private String friendlyName;
	@XmlElement
	private String manufacturer;
	@SerializedName("manufacturerurl")
	@XmlElement(name = "manufacturerurl")
	private String manufacturerUrl;
	@SerializedName("modeldescription")
	@XmlElement(name = "modeldescription")
	private String modelDescription;
	@SerializedName("modelnumber")
	@XmlElement(name = "modelnumber")
	private String modelNumber;
	@SerializedName("modelname")
	@XmlElement(name = "modelname")
	private String modelName;
	@SerializedName("modelurl")
	@XmlElement(name = "modelurl")
	private String modelUrl;
	@SerializedName("serialnumber")
	@XmlElement(name = "serialnumber")
	private String serialNumber;
	@XmlElement
	private String type;
	@SerializedName("presentationurl")
	@XmlElement(name = "presentationurl")
	private String presentationUrl;

	/**
	 * Required by JAXB, and used by Gson to create the instance before it sets the fields.
	 */
	public UPnPDeviceDTO() {

	}

	public UPnPDeviceDTO(String ip, Integer port, String friendlyName, String manufacturer, String manufacturerUrl,
			String modelDescription, String modelNumber, String modelName, String modelUrl, String serialNumber,
			String type, String presentationUrl) {
		super();
		this.ip = ip;
		this.port = port;
		this.friendlyName = friendlyName;
		this.manufacturer = manufacturer;
		this.manufacturerUrl = manufacturerUrl;
		this.modelDescription = modelDescription;
		this.modelNumber = modelNumber;
		this.modelName = modelName;
		this.modelUrl = modelUrl;
		this.serialNumber = serialNumber;
		this.type = type;
		this.presentationUrl = presentationUrl;
	}

	public String getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getManufacturerUrl() {
		return manufacturerUrl;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelUrl() {
		return modelUrl;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getType() {
		return type;
	}

	public String getPresentationUrl() {
		return presentationUrl;
	}

}
