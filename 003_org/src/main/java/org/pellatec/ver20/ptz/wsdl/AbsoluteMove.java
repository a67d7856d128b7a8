package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZSpeed;
import org.pellatec.ver10.schema.PTZVector;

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
 *         &lt;element name="Position" type="{http://www.pellatec.org/ver10/schema}PTZVector"/>
 *         &lt;element name="Speed" type="{http://www.pellatec.org/ver10/schema}PTZSpeed" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "profileToken", "position", "speed" })
@XmlRootElement(name = "AbsoluteMove", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class AbsoluteMove {

	// All elements use the ptz wsdl namespace even though the schema types come from ver10.
	// Changing the namespace breaks matching on the wire.
	@XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String profileToken;
	// Position is required, and propOrder fixes it between the token and the speed in the output
	// order.
	@XmlElement(name = "Position", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected PTZVector position;
	// Speed is optional, so null omits it. Whatever the receiving device does without a speed is
	// outside this class.
	@XmlElement(name = "Speed", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected PTZSpeed speed;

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
	 * Gets the value of the position property.
	 * 
	 * @return possible object is {@link PTZVector }
	 * 
	 */
	public PTZVector getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 * 
	 * @param value
	 *            allowed object is {@link PTZVector }
	 * 
	 */
	public void setPosition(PTZVector value) {
		this.position = value;
	}

	/**
	 * Gets the value of the speed property.
	 * 
	 * @return possible object is {@link PTZSpeed }
	 * 
	 */
	public PTZSpeed getSpeed() {
		return speed;
	}

	/**
	 * Sets the value of the speed property.
	 * 
	 * @param value
	 *            allowed object is {@link PTZSpeed }
	 * 
	 */
	public void setSpeed(PTZSpeed value) {
		this.speed = value;
	}

}
