package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

import org.pellatec.ver10.schema.PTZSpeed;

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
 *         &lt;element name="ProfileToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *         &lt;element name="Velocity" type="{http://www.pellatec.org/ver10/schema}PTZSpeed"/>
 *         &lt;element name="Timeout" type="{http://www.w3.org/2001/XMLSchema}duration" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "profileToken", "velocity", "timeout" })
@XmlRootElement(name = "ContinuousMove", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class ContinuousMove {

	// The field order in propOrder must match the schema sequence: token, velocity, then timeout.
	// Reordering changes the XML output.
	@XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String profileToken;
	// Velocity is required, and a null value breaks the schema without any error from JAXB.
	@XmlElement(name = "Velocity", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected PTZSpeed velocity;
	// Timeout is an xs:duration mapped to javax.xml.datatype.Duration. Null omits the element, so
	// no timeout is sent.
	@XmlElement(name = "Timeout", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected Duration timeout;

	/**
	 * Gets the value of the profileToken property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProfileToken() {
		return profileToken;
	}

	/**
	 * Sets the value of the profileToken property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProfileToken(String value) {
		this.profileToken = value;
	}

	/**
	 * Gets the value of the velocity property.
	 * 
	 * @return possible object is {@link PTZSpeed }
	 * 
	 */
	public PTZSpeed getVelocity() {
		return velocity;
	}

	/**
	 * Sets the value of the velocity property.
	 * 
	 * @param value
	 *            allowed object is {@link PTZSpeed }
	 * 
	 */
	public void setVelocity(PTZSpeed value) {
		this.velocity = value;
	}

	/**
	 * Gets the value of the timeout property.
	 * 
	 * @return possible object is {@link Duration }
	 * 
	 */
	public Duration getTimeout() {
		// This may return null when the Timeout element was absent.
		return timeout;
	}

	/**
	 * Sets the value of the timeout property.
	 * 
	 * @param value
	 *            allowed object is {@link Duration }
	 * 
	 */
	public void setTimeout(Duration value) {
		this.timeout = value;
	}

}
