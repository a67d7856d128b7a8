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
 *         &lt;element name="PresetTourToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "presetTourToken" })
@XmlRootElement(name = "CreatePresetTourResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class CreatePresetTourResponse {

	// The response carries the token of the new tour. It is required, yet null is still accepted
	// on unmarshal when the element is missing.
	@XmlElement(name = "PresetTourToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String presetTourToken;

	/**
	 * Gets the value of the presetTourToken property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPresetTourToken() {
		// Check for null before using the token, because JAXB does not reject a reply that lacks
		// it.
		return presetTourToken;
	}

	/**
	 * Sets the value of the presetTourToken property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPresetTourToken(String value) {
		this.presetTourToken = value;
	}

}
