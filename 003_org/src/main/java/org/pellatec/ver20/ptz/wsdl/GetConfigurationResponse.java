package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZConfiguration;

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
 *         &lt;element name="PTZConfiguration" type="{http://www.pellatec.org/ver10/schema}PTZConfiguration"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "ptzConfiguration" })
@XmlRootElement(name = "GetConfigurationResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GetConfigurationResponse {

	// There is exactly one required configuration here, unlike the list form in
	// GetConfigurationsResponse.
	@XmlElement(name = "PTZConfiguration", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected PTZConfiguration ptzConfiguration;

	/**
	 * Gets the value of the ptzConfiguration property.
	 * 
	 * @return possible object is {@link PTZConfiguration }
	 * 
	 */
	public PTZConfiguration getPTZConfiguration() {
		// Null is possible when the element was missing from the parsed reply.
		return ptzConfiguration;
	}

	/**
	 * Sets the value of the ptzConfiguration property.
	 * 
	 * @param value
	 *            allowed object is {@link PTZConfiguration }
	 * 
	 */
	public void setPTZConfiguration(PTZConfiguration value) {
		this.ptzConfiguration = value;
	}

}
