package com.welvera.knxng.domovea.mapping.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}InputValue" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="input" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="output" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="channelIndex" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="inputKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="outputKey" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="outputDefaultValue" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="productType" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inputValue"
})
public class Mapping {

    // The only list in this package the schema allows to be empty, with minOccurs 0.
    @XmlElement(name = "InputValue")
    protected List<InputValue> inputValue;
    // Optional, unlike output and outputKey, which are required.
    @XmlAttribute(name = "input")
    protected String input;
    @XmlAttribute(name = "output", required = true)
    protected String output;
    // Boxed and returned boxed, so getChannelIndex can return null; unboxing it without a check
    // throws a NullPointerException.
    @XmlAttribute(name = "channelIndex")
    protected Integer channelIndex;
    @XmlAttribute(name = "inputKey")
    protected String inputKey;
    // Required by the schema, but nothing in this class enforces it.
    @XmlAttribute(name = "outputKey", required = true)
    protected String outputKey;
    @XmlAttribute(name = "outputDefaultValue")
    protected String outputDefaultValue;
    // Boxed so that an absent attribute stays null; isRequired treats that as false.
    @XmlAttribute(name = "required")
    protected Boolean required;
    // Hex text converted to bytes, and left out when marshalled if it is null.
    @XmlAttribute(name = "productType")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] productType;

    /**
     * Gets the value of the inputValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the inputValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInputValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InputValue }
     * 
     * 
     */
    public List<InputValue> getInputValue() {
        // Created on first access; an absent InputValue list and an empty one look the same to
        // callers.
        if (inputValue == null) {
            inputValue = new ArrayList<InputValue>();
        }
        // Returned live, so edits made through it are written out.
        return this.inputValue;
    }

    /**
     * Gets the value of the input property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInput() {
        return input;
    }

    /**
     * Sets the value of the input property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInput(String value) {
        this.input = value;
    }

    /**
     * Gets the value of the output property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutput() {
        return output;
    }

    /**
     * Sets the value of the output property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutput(String value) {
        this.output = value;
    }

    /**
     * Gets the value of the channelIndex property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getChannelIndex() {
        // May return null when the attribute is absent; there is no default here, unlike getKind.
        return channelIndex;
    }

    /**
     * Sets the value of the channelIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setChannelIndex(Integer value) {
        this.channelIndex = value;
    }

    /**
     * Gets the value of the inputKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInputKey() {
        return inputKey;
    }

    /**
     * Sets the value of the inputKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInputKey(String value) {
        this.inputKey = value;
    }

    /**
     * Gets the value of the outputKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputKey() {
        return outputKey;
    }

    /**
     * Sets the value of the outputKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutputKey(String value) {
        this.outputKey = value;
    }

    /**
     * Gets the value of the outputDefaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputDefaultValue() {
        return outputDefaultValue;
    }

    /**
     * Sets the value of the outputDefaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutputDefaultValue(String value) {
        this.outputDefaultValue = value;
    }

    /**
     * If true, this is a mandatory Mappings Element
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isRequired() {
    	// Treats a missing attribute as not mandatory.
    	if (required == null) return false;
        return required;
    }

    /**
     * Sets the value of the required property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRequired(Boolean value) {
        this.required = value;
    }

    /**
     * Gets the value of the productType property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getProductType() {
        return productType;
    }

    /**
     * Sets the value of the productType property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setProductType(byte[] value) {
        this.productType = value;
    }

}
