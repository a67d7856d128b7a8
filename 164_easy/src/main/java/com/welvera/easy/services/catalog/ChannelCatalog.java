package com.welvera.easy.services.catalog;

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
 * <p>Classe Java pour ChannelCatalog complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="ChannelCatalog">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Name"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}ChannelType"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}ChannelCode"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}ChannelVersion"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}NbDatapoint"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}CodeManufacturer"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}ContainerSize"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Category"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Picture"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}AsciiCode"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Functions"/>
 *       &lt;/sequence>
 *       &lt;attribute name="isInput" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isOutput" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isGenericChannel" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isDeviceChannel" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isDomovea" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isExportableDefaultValue" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "name",
    "channelType",
    "channelCode",
    "channelVersion",
    "nbDatapoint",
    "codeManufacturer",
    "containerSize",
    "categoryid",
    "picture",
    "asciiCode",
    "functions"
})
public class ChannelCatalog {

    // Element order comes from propOrder and must match the schema sequence for output to be
    // valid.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String name;
    // Hex text in the XML is turned into bytes, so "0A1B" becomes the two bytes 0x0A and 0x1B.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] channelType;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] channelCode;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] channelVersion;
    // Primitive int: a missing element reads as 0, which looks the same as an explicit 0.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int nbDatapoint;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] codeManufacturer;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int containerSize;
    // Plain int, not the Category enum, so values outside 1 to 7 are kept as they are.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int categoryid;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected String picture;
    // Optional, unlike the other hexBinary fields, so it may be null.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] asciiCode;
    // Optional; null when the channel has no Functions element.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected ChannelCatalog.Functions functions;
    // Input and output flags return Boolean and may be null, unlike the four flags below that fall
    // back to false.
    @XmlAttribute(name = "isInput")
    protected Boolean isInput;
    @XmlAttribute(name = "isOutput")
    protected Boolean isOutput;
    @XmlAttribute(name = "isGenericChannel")
    protected Boolean isGenericChannel;
    @XmlAttribute(name = "isDeviceChannel")
    protected Boolean isDeviceChannel;
    @XmlAttribute(name = "isDomovea")
    protected Boolean isDomovea;
    @XmlAttribute(name = "isExportableDefaultValue")
    protected Boolean isExportableDefaultValue;

    /**
     * Obtient la valeur de la propriété name.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Définit la valeur de la propriété name.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Obtient la valeur de la propriété channelType.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getChannelType() {
        // The stored array is returned itself; writing into it changes this object.
        return channelType;
    }

    /**
     * Définit la valeur de la propriété channelType.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setChannelType(byte[] value) {
        this.channelType = value;
    }

    /**
     * Obtient la valeur de la propriété channelCode.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getChannelCode() {
        return channelCode;
    }

    /**
     * Définit la valeur de la propriété channelCode.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setChannelCode(byte[] value) {
        // The caller's array is stored as passed, so later writes by the caller are seen here too.
        this.channelCode = value;
    }

    /**
     * Obtient la valeur de la propriété channelVersion.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getChannelVersion() {
        return channelVersion;
    }

    /**
     * Définit la valeur de la propriété channelVersion.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setChannelVersion(byte[] value) {
        this.channelVersion = value;
    }

    /**
     * Obtient la valeur de la propriété nbDatapoint.
     * 
     */
    public int getNbDatapoint() {
        return nbDatapoint;
    }

    /**
     * Définit la valeur de la propriété nbDatapoint.
     * 
     */
    public void setNbDatapoint(int value) {
        this.nbDatapoint = value;
    }

    /**
     * Obtient la valeur de la propriété codeManufacturer.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getCodeManufacturer() {
        return codeManufacturer;
    }

    /**
     * Définit la valeur de la propriété codeManufacturer.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setCodeManufacturer(byte[] value) {
        this.codeManufacturer = value;
    }

    /**
     * Obtient la valeur de la propriété containerSize.
     * 
     */
    public int getContainerSize() {
        return containerSize;
    }

    /**
     * Définit la valeur de la propriété containerSize.
     * 
     */
    public void setContainerSize(int value) {
        this.containerSize = value;
    }

    /**
     * Obtient la valeur de la propriété categoryid.
     * 
     */
    public int getCategoryid() {
        return categoryid;
    }

    /**
     * Définit la valeur de la propriété categoryid.
     * 
     */
    public void setCategoryid(int value) {
        this.categoryid = value;
    }

    /**
     * Obtient la valeur de la propriété picture.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPicture() {
        return picture;
    }

    /**
     * Définit la valeur de la propriété picture.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPicture(String value) {
        this.picture = value;
    }

    /**
     * Obtient la valeur de la propriété asciiCode.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getAsciiCode() {
        return asciiCode;
    }

    /**
     * Définit la valeur de la propriété asciiCode.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setAsciiCode(byte[] value) {
        this.asciiCode = value;
    }

    /**
     * Obtient la valeur de la propriété functions.
     * 
     * @return
     *     possible object is
     *     {@link ChannelCatalog.Functions }
     *     
     */
    public ChannelCatalog.Functions getFunctions() {
        return functions;
    }

    /**
     * Définit la valeur de la propriété functions.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelCatalog.Functions }
     *     
     */
    public void setFunctions(ChannelCatalog.Functions value) {
        this.functions = value;
    }

    /**
     * Obtient la valeur de la propriété isInput.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsInput() {
        return isInput;
    }

    /**
     * Définit la valeur de la propriété isInput.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsInput(Boolean value) {
        this.isInput = value;
    }

    /**
     * Obtient la valeur de la propriété isOutput.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsOutput() {
        return isOutput;
    }

    /**
     * Définit la valeur de la propriété isOutput.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsOutput(Boolean value) {
        this.isOutput = value;
    }

    /**
     * Obtient la valeur de la propriété isGenericChannel.
     * 
     * @return
     *     false if the property is not set
     *     
     */
    public boolean isIsGenericChannel() {
        // An absent attribute is treated as false, so the setter's null and false read back alike.
        if (isGenericChannel == null) {
            return false;
        } else {
            return isGenericChannel;
        }
    }

    /**
     * Définit la valeur de la propriété isGenericChannel.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsGenericChannel(Boolean value) {
        this.isGenericChannel = value;
    }

    /**
     * Obtient la valeur de la propriété isDeviceChannel.
     * 
     * @return
     *     false if the property is not set
     *     
     */
    public boolean isIsDeviceChannel() {
        if (isDeviceChannel == null) {
            return false;
        } else {
            return isDeviceChannel;
        }
    }

    /**
     * Définit la valeur de la propriété isDeviceChannel.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsDeviceChannel(Boolean value) {
        this.isDeviceChannel = value;
    }

    /**
     * Obtient la valeur de la propriété isDomovea.
     * 
     * @return
     *     false if the property is not set
     *     
     */
    public boolean isIsDomovea() {
        if (isDomovea == null) {
            return false;
        } else {
            return isDomovea;
        }
    }

    /**
     * Définit la valeur de la propriété isDomovea.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsDomovea(Boolean value) {
        this.isDomovea = value;
    }

    /**
     * Obtient la valeur de la propriété isExportableDefaultValue.
     * 
     * @return
     *     false if the property is not set
     *     
     */
    public boolean isIsExportableDefaultValue() {
        if (isExportableDefaultValue == null) {
            return false;
        } else {
            return isExportableDefaultValue;
        }
    }

    /**
     * Définit la valeur de la propriété isExportableDefaultValue.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsExportableDefaultValue(Boolean value) {
        this.isExportableDefaultValue = value;
    }


    /**
     * <p>Classe Java pour anonymous complex type.
     * 
     * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Function" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "function"
    })
    public static class Functions {

        // The schema requires at least one Function, but an empty list is still accepted here.
        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected List<FunctionOfChannel> function;

        /**
         * Gets the value of the function property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the function property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getFunction().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link FunctionOfChannel }
         * 
         * 
         */
        public List<FunctionOfChannel> getFunction() {
            // Lazy creation gives callers an empty list instead of null when no Function was read.
            if (function == null) {
                function = new ArrayList<FunctionOfChannel>();
            }
            return this.function;
        }

    }

}
