package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WideDynamicRangeOptions complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WideDynamicRangeOptions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Mode" type="{http://www.pellatec.org/ver10/schema}WideDynamicMode" maxOccurs="unbounded"/>
 *         &lt;element name="Level" type="{http://www.pellatec.org/ver10/schema}FloatRange"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WideDynamicRangeOptions", namespace = "http://www.pellatec.org/ver10/schema", propOrder = { "mode", "level" })
@SuppressWarnings("all") public class WideDynamicRangeOptions {

	// Mode repeats without bound and needs at least one entry, yet an empty list still marshals
	// without an error. With field access, JAXB fills this list directly on unmarshal.
	@XmlElement(name = "Mode", namespace = "http://www.pellatec.org/ver10/schema", required = true)
	@XmlSchemaType(name = "string")
	protected List<WideDynamicMode> mode;
	// Unlike WideDynamicRangeOptions20, Level is required here. A null range gives output that
	// does not match the schema.
	@XmlElement(name = "Level", namespace = "http://www.pellatec.org/ver10/schema", required = true)
	protected FloatRange level;

	/**
	 * Gets the value of the mode property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the mode property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMode().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link WideDynamicMode }
	 * 
	 * 
	 */
	public List<WideDynamicMode> getMode() {
		// The list is created lazily, so callers never see null. A missing Mode and an empty list
		// read the same way.
		if (mode == null) {
			mode = new ArrayList<WideDynamicMode>();
		}
		// This returns the live list and not a copy. Changes made through it are what gets
		// marshalled, which is why there is no setter.
		return this.mode;
	}

	/**
	 * Gets the value of the level property.
	 * 
	 * @return possible object is {@link FloatRange }
	 * 
	 */
	public FloatRange getLevel() {
		return level;
	}

	/**
	 * Sets the value of the level property.
	 * 
	 * @param value
	 *            allowed object is {@link FloatRange }
	 * 
	 */
	public void setLevel(FloatRange value) {
		this.level = value;
	}

}
