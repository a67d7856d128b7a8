package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WideDynamicRange20 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WideDynamicRange20">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Mode" type="{http://www.pellatec.org/ver10/schema}WideDynamicMode"/>
 *         &lt;element name="Level" type="{http://www.w3.org/2001/XMLSchema}float" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WideDynamicRange20", namespace = "http://www.pellatec.org/ver10/schema", propOrder = { "mode", "level" })
@SuppressWarnings("all") public class WideDynamicRange20 {

	// Mode is required, so marshalling a null mode yields output that breaks the schema; JAXB
	// itself does not reject the null. The @XmlSchemaType marks the enum as written as its string
	// value.
	@XmlElement(name = "Mode", namespace = "http://www.pellatec.org/ver10/schema", required = true)
	@XmlSchemaType(name = "string")
	protected WideDynamicMode mode;
	// Level may be absent, so a null Float means the element is left out. Keep it boxed, because a
	// primitive float would always be written as 0.0.
	@XmlElement(name = "Level", namespace = "http://www.pellatec.org/ver10/schema")
	protected Float level;

	/**
	 * Gets the value of the mode property.
	 * 
	 * @return possible object is {@link WideDynamicMode }
	 * 
	 */
	public WideDynamicMode getMode() {
		// This returns whatever the field holds, including null when no Mode element was read.
		return mode;
	}

	/**
	 * Sets the value of the mode property.
	 * 
	 * @param value
	 *            allowed object is {@link WideDynamicMode }
	 * 
	 */
	public void setMode(WideDynamicMode value) {
		this.mode = value;
	}

	/**
	 * Gets the value of the level property.
	 * 
	 * @return possible object is {@link Float }
	 * 
	 */
	public Float getLevel() {
		return level;
	}

	/**
	 * Sets the value of the level property.
	 * 
	 * @param value
	 *            allowed object is {@link Float }
	 * 
	 */
	public void setLevel(Float value) {
		this.level = value;
	}

}
