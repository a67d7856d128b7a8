package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.GeoLocation;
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
 *         &lt;element name="Target" type="{http://www.pellatec.org/ver10/schema}GeoLocation"/>
 *         &lt;element name="Speed" type="{http://www.pellatec.org/ver10/schema}PTZSpeed" minOccurs="0"/>
 *         &lt;element name="AreaHeight" type="{http://www.w3.org/2001/XMLSchema}float" minOccurs="0"/>
 *         &lt;element name="AreaWidth" type="{http://www.w3.org/2001/XMLSchema}float" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "profileToken", "target", "speed", "areaHeight", "areaWidth" })
@XmlRootElement(name = "GeoMove", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GeoMove {

	// propOrder must follow the schema sequence exactly: token, target, speed, areaHeight,
	// areaWidth.
	@XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected String profileToken;
	// Target is required, and a null GeoLocation gives output that does not match the schema.
	@XmlElement(name = "Target", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
	protected GeoLocation target;
	// Speed is optional. Null omits it.
	@XmlElement(name = "Speed", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected PTZSpeed speed;
	// AreaHeight and AreaWidth are optional floats. They are boxed so that null can mean absent,
	// since a primitive would always write 0.0.
	@XmlElement(name = "AreaHeight", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected Float areaHeight;
	// AreaWidth comes after AreaHeight in the output because of propOrder, not because of where
	// the field is declared.
	@XmlElement(name = "AreaWidth", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected Float areaWidth;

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
	 * Gets the value of the target property.
	 * 
	 * @return possible object is {@link GeoLocation }
	 * 
	 */
	public GeoLocation getTarget() {
		return target;
	}

	/**
	 * Sets the value of the target property.
	 * 
	 * @param value
	 *            allowed object is {@link GeoLocation }
	 * 
	 */
	public void setTarget(GeoLocation value) {
		this.target = value;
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

	/**
	 * Gets the value of the areaHeight property.
	 * 
	 * @return possible object is {@link Float }
	 * 
	 */
	public Float getAreaHeight() {
		// This returns null when AreaHeight was not given, so unboxing without a check throws a
		// NullPointerException.
		return areaHeight;
	}

	/**
	 * Sets the value of the areaHeight property.
	 * 
	 * @param value
	 *            allowed object is {@link Float }
	 * 
	 */
	public void setAreaHeight(Float value) {
		this.areaHeight = value;
	}

	/**
	 * Gets the value of the areaWidth property.
	 * 
	 * @return possible object is {@link Float }
	 * 
	 */
	public Float getAreaWidth() {
		// As with the height, a null return means AreaWidth was absent.
		return areaWidth;
	}

	/**
	 * Sets the value of the areaWidth property.
	 * 
	 * @param value
	 *            allowed object is {@link Float }
	 * 
	 */
	public void setAreaWidth(Float value) {
		this.areaWidth = value;
	}

}
