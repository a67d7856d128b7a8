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
 *         &lt;element name="NodeToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "nodeToken" })
@XmlRootElement(name = "GetNode", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GetNode {

	// The node token is the only element and it is required. Null gives an empty GetNode.
	@XmlElement(name = "NodeToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String nodeToken;

	/**
	 * Gets the value of the nodeToken property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNodeToken() {
		// Null means the token was unset or missing.
		return nodeToken;
	}

	/**
	 * Sets the value of the nodeToken property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNodeToken(String value) {
		this.nodeToken = value;
	}

}
