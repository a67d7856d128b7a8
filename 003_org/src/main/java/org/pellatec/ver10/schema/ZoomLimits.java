package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ZoomLimits complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ZoomLimits">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Range" type="{http://www.pellatec.org/ver10/schema}Space1DDescription"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZoomLimits", namespace = "http://www.pellatec.org/ver10/schema", propOrder = { "range" })
@SuppressWarnings("all") public class ZoomLimits {

	// Range is the only, required element. A null range marshals as an empty ZoomLimits that the
	// schema would reject.
	@XmlElement(name = "Range", namespace = "http://www.pellatec.org/ver10/schema", required = true)
	protected Space1DDescription range;

	/**
	 * Gets the value of the range property.
	 * 
	 * @return possible object is {@link Space1DDescription }
	 * 
	 */
	public Space1DDescription getRange() {
		return range;
	}

	/**
	 * Sets the value of the range property.
	 * 
	 * @param value
	 *            allowed object is {@link Space1DDescription }
	 * 
	 */
	public void setRange(Space1DDescription value) {
		this.range = value;
	}

}
