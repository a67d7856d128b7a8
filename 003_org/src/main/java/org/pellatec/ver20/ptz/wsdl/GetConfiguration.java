package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element name="PTZConfigurationToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "ptzConfigurationToken" })
@XmlRootElement(name = "GetConfiguration", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GetConfiguration {

	// The element name and the getter keep the PTZ acronym in upper case. JAXB matches by the
	// annotation name, not by the Java name.
	@XmlElement(name = "PTZConfigurationToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String ptzConfigurationToken;

	/**
	 * Gets the value of the ptzConfigurationToken property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPTZConfigurationToken() {
		// Null means the required token was unset or missing.
		return ptzConfigurationToken;
	}

	/**
	 * Sets the value of the ptzConfigurationToken property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPTZConfigurationToken(String value) {
		this.ptzConfigurationToken = value;
	}

}
