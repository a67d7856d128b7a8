package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZConfigurationOptions;

/**
 * <p>
 * Java class anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PTZConfigurationOptions" type="{http://www.pellatec.org/ver10/schema}PTZConfigurationOptions"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "ptzConfigurationOptions" })
@XmlRootElement(name = "GetConfigurationOptionsResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GetConfigurationOptionsResponse {

	// This required element holds the whole options object. A null value marshals as an empty
	// response.
	@XmlElement(name = "PTZConfigurationOptions", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected PTZConfigurationOptions ptzConfigurationOptions;

	/**
	 * Gets the value of the ptzConfigurationOptions property.
	 * 
	 * @return possible object is {@link PTZConfigurationOptions }
	 * 
	 */
	public PTZConfigurationOptions getPTZConfigurationOptions() {
		// The getter may return null if a reply lacked the element, so check before use.
		return ptzConfigurationOptions;
	}

	/**
	 * Sets the value of the ptzConfigurationOptions property.
	 * 
	 * @param value
	 *            allowed object is {@link PTZConfigurationOptions }
	 * 
	 */
	public void setPTZConfigurationOptions(
			PTZConfigurationOptions value) {
		this.ptzConfigurationOptions = value;
	}

}
