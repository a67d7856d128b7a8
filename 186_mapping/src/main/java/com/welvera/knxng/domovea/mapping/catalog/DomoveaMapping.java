package com.welvera.knxng.domovea.mapping.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A DOMOVEA mapping for a KNX device.
 * 		
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Functions"/>
 *       &lt;/sequence>
 *       &lt;attribute name="kind" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="applicationVersion" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="deviceType" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="manufacturer" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="code" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="domoveaVersion" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "functions"
})
public class DomoveaMapping {

    // Required single Functions child; it is null if the element is missing, since JAXB does not
    // reject it by default.
    @XmlElement(name = "Functions", required = true)
    protected Functions functions;
    // Boxed so that a missing attribute can be told apart from 0 on the field, while the getter
    // collapses both to 0.
    @XmlAttribute(name = "kind")
    protected Integer kind;
    // HexBinaryAdapter turns the hex text into bytes when reading and back when writing, for
    // example "0A1F" becomes the two bytes 0x0A and 0x1F.
    @XmlAttribute(name = "applicationVersion")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] applicationVersion;
    // Written back as hex text; a null array leaves the attribute out when marshalling.
    @XmlAttribute(name = "deviceType")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] deviceType;
    // The only attribute marked required here; it is kept as plain text rather than hex.
    @XmlAttribute(name = "manufacturer", required = true)
    protected String manufacturer;
    // Same hex conversion as applicationVersion, and the field stays null when the attribute is
    // absent.
    @XmlAttribute(name = "type")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] type;
    // Hex text bound to raw bytes, with null when absent.
    @XmlAttribute(name = "code")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] code;
    // Hex bytes, unlike the domoveaVersion string and the String version on DomoveaCatalog.
    @XmlAttribute(name = "version")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] version;
    // Optional free text with no hex conversion.
    @XmlAttribute(name = "domoveaVersion")
    protected String domoveaVersion;

    /**
     * Gets the value of the functions property.
     * 
     * @return
     *     possible object is
     *     {@link Functions }
     *     
     */
    public Functions getFunctions() {
        return functions;
    }

    /**
     * Sets the value of the functions property.
     * 
     * @param value
     *     allowed object is
     *     {@link Functions }
     *     
     */
    public void setFunctions(Functions value) {
        this.functions = value;
    }

    /**
     * Gets the value of the kind property.
     * If null, returns 0.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public int getKind() {
        // A missing kind reads as 0, so callers cannot tell an absent attribute from an explicit
        // 0.
        if (kind == null) return 0;
        return kind;
    }

    /**
     * Sets the value of the kind property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setKind(Integer value) {
        this.kind = value;
    }

    /**
     * Gets the value of the applicationVersion property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getApplicationVersion() {
        // Returns the stored array itself, so changing its bytes changes this object.
        return applicationVersion;
    }

    /**
     * Sets the value of the applicationVersion property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setApplicationVersion(byte[] value) {
        // Stores the given array itself, so later changes by the caller show up here.
        this.applicationVersion = value;
    }

    /**
     * Gets the value of the deviceType property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getDeviceType() {
        return deviceType;
    }

    /**
     * Sets the value of the deviceType property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setDeviceType(byte[] value) {
        this.deviceType = value;
    }

    /**
     * Gets the value of the manufacturer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Sets the value of the manufacturer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setType(byte[] value) {
        this.type = value;
    }

    /**
     * Gets the value of the code property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setCode(byte[] value) {
        this.code = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setVersion(byte[] value) {
        this.version = value;
    }

    /**
     * Gets the value of the domoveaVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomoveaVersion() {
        return domoveaVersion;
    }

    /**
     * Sets the value of the domoveaVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomoveaVersion(String value) {
        this.domoveaVersion = value;
    }

}
