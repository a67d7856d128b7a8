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
 * JAXB binds this class by its fields, not its accessors, so renaming a field changes the XML
 * unless the annotation names it. The propOrder list must name every element field exactly once,
 * and it fixes the order in which elements are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "codeManufacturer",
    "deviceType",
    "applicationVersion",
    "subApplication",
    "commercialReference",
    "mediatype",
    "profile",
    "eModeDeviceObjectIndex",
    "maskVersion",
    "maxAssociation",
    "maxGroupAddress",
    "maxSerialNumber",
    "channels",
    "deviceChannels"
})
public class ProductCatalog {

    // Hex-binary elements travel as hex text and are decoded into raw bytes, so the array length
    // is half the number of hex digits. For example, "0A1B" becomes two bytes.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] codeManufacturer;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] deviceType;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] applicationVersion;
    // Unlike the three code fields above it, this one is optional, so it stays null when the
    // element is absent.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] subApplication;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String commercialReference;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected MediaType mediatype;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected ProductProfile profile;
    // This field is optional and stays null when the element is absent from the XML.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] eModeDeviceObjectIndex;
    // The four limits below are boxed Integers, so an absent element leaves null rather than zero.
    // Callers that unbox them must check for null first.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer maskVersion;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer maxAssociation;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer maxGroupAddress;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer maxSerialNumber;
    // This element is required, yet it is only checked when the schema is validated. Without
    // validation a document that lacks it still leaves this field null.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected ProductCatalog.Channels channels;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected ProductCatalog.DeviceChannels deviceChannels;
    // The fields below are XML attributes, not elements, so they sit outside propOrder and their
    // order is never checked.
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "useRunStateControl")
    protected Boolean useRunStateControl;
    @XmlAttribute(name = "isFixedGroupAddr")
    protected Boolean isFixedGroupAddr;
    @XmlAttribute(name = "isFixedDomainAddr")
    protected Boolean isFixedDomainAddr;
    @XmlAttribute(name = "isFixedIndividualAddr")
    protected Boolean isFixedIndividualAddr;
    @XmlAttribute(name = "isFixedFunction")
    protected Boolean isFixedFunction;
    @XmlAttribute(name = "restartAfterDwldRequired")
    protected Boolean restartAfterDwldRequired;
    @XmlAttribute(name = "isRfMixte")
    protected Boolean isRfMixte;
    @XmlAttribute(name = "isStdUsed")
    protected Boolean isStdUsed;
    @XmlAttribute(name = "isRepeater")
    protected Boolean isRepeater;

    /**
     * Gets the value of the codeManufacturer property.
     *
     */
    public byte[] getCodeManufacturer() {
        // The getter returns the stored array itself, so writing into it changes this object.
        return codeManufacturer;
    }

    /**
     * Sets the value of the codeManufacturer property.
     *
     */
    public void setCodeManufacturer(byte[] value) {
        // The setter stores the caller's array as it is, and later changes made by the caller show
        // through here.
        this.codeManufacturer = value;
    }

    /**
     * Gets the value of the deviceType property.
     *
     */
    public byte[] getDeviceType() {
        return deviceType;
    }

    /**
     * Sets the value of the deviceType property.
     *
     */
    public void setDeviceType(byte[] value) {
        this.deviceType = value;
    }

    /**
     * Gets the value of the applicationVersion property.
     *
     */
    public byte[] getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Sets the value of the applicationVersion property.
     *
     */
    public void setApplicationVersion(byte[] value) {
        this.applicationVersion = value;
    }

    /**
     * Gets the value of the subApplication property.
     *
     */
    public byte[] getSubApplication() {
        return subApplication;
    }

    /**
     * Sets the value of the subApplication property.
     *
     */
    public void setSubApplication(byte[] value) {
        this.subApplication = value;
    }

    /**
     * Gets the value of the commercialReference property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCommercialReference() {
        return commercialReference;
    }

    /**
     * Sets the value of the commercialReference property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCommercialReference(String value) {
        this.commercialReference = value;
    }

    /**
     * Gets the value of the mediatype property.
     *
     * @return possible object is {@link MediaType }
     *
     */
    public MediaType getMediatype() {
        return mediatype;
    }

    /**
     * Sets the value of the mediatype property.
     *
     * @param value allowed object is {@link MediaType }
     *
     */
    public void setMediatype(MediaType value) {
        this.mediatype = value;
    }

    /**
     * Gets the value of the profile property.
     *
     * @return possible object is {@link ProductProfile }
     *
     */
    public ProductProfile getProfile() {
        return profile;
    }

    /**
     * Sets the value of the profile property.
     *
     * @param value allowed object is {@link ProductProfile }
     *
     */
    public void setProfile(ProductProfile value) {
        this.profile = value;
    }

    /**
     * Gets the value of the eModeDeviceObjectIndex property.
     *
     */
    public byte[] getEModeDeviceObjectIndex() {
        return eModeDeviceObjectIndex;
    }

    /**
     * Sets the value of the eModeDeviceObjectIndex property.
     *
     */
    public void setEModeDeviceObjectIndex(byte[] value) {
        this.eModeDeviceObjectIndex = value;
    }

    /**
     * Gets the value of the maskVersion property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMaskVersion() {
        return maskVersion;
    }

    /**
     * Sets the value of the maskVersion property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setMaskVersion(Integer value) {
        this.maskVersion = value;
    }

    /**
     * Gets the value of the maxAssociation property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMaxAssociation() {
        return maxAssociation;
    }

    /**
     * Sets the value of the maxAssociation property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setMaxAssociation(Integer value) {
        this.maxAssociation = value;
    }

    /**
     * Gets the value of the maxGroupAddress property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMaxGroupAddress() {
        return maxGroupAddress;
    }

    /**
     * Sets the value of the maxGroupAddress property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setMaxGroupAddress(Integer value) {
        this.maxGroupAddress = value;
    }

    /**
     * Gets the value of the maxSerialNumber property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMaxSerialNumber() {
        return maxSerialNumber;
    }

    /**
     * Sets the value of the maxSerialNumber property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setMaxSerialNumber(Integer value) {
        this.maxSerialNumber = value;
    }

    // This may return null when the XML carries no channels element, because only the inner list
    // is created on first use.
    public ProductCatalog.Channels getChannels() {
        return channels;
    }

    public void setChannels(ProductCatalog.Channels value) {
        this.channels = value;
    }

    /**
     * Gets the value of the deviceChannels property.
     *
     * @return possible object is {@link ProductCatalog.DeviceChannels }
     *
     */
    public ProductCatalog.DeviceChannels getDeviceChannels() {
        return deviceChannels;
    }

    /**
     * Sets the value of the deviceChannels property.
     *
     * @param value allowed object is {@link ProductCatalog.DeviceChannels }
     *
     */
    public void setDeviceChannels(ProductCatalog.DeviceChannels value) {
        this.deviceChannels = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the useRunStateControl property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isUseRunStateControl() {
        // A missing attribute reads as false here, but the field stays null, so marshalling writes
        // no attribute rather than "false". Every boolean getter below follows the same rule.
        if (useRunStateControl == null) {
            return false;
        } else {
            return useRunStateControl;
        }
    }

    /**
     * Sets the value of the useRunStateControl property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setUseRunStateControl(Boolean value) {
        // Passing null clears the attribute, and the getter then reports false.
        this.useRunStateControl = value;
    }

    /**
     * Gets the value of the isFixedGroupAddr property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsFixedGroupAddr() {
        if (isFixedGroupAddr == null) {
            return false;
        } else {
            return isFixedGroupAddr;
        }
    }

    /**
     * Sets the value of the isFixedGroupAddr property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsFixedGroupAddr(Boolean value) {
        this.isFixedGroupAddr = value;
    }

    /**
     * Gets the value of the isFixedDomainAddr property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsFixedDomainAddr() {
        if (isFixedDomainAddr == null) {
            return false;
        } else {
            return isFixedDomainAddr;
        }
    }

    /**
     * Sets the value of the isFixedDomainAddr property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsFixedDomainAddr(Boolean value) {
        this.isFixedDomainAddr = value;
    }

    /**
     * Gets the value of the isFixedIndividualAddr property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsFixedIndividualAddr() {
        if (isFixedIndividualAddr == null) {
            return false;
        } else {
            return isFixedIndividualAddr;
        }
    }

    /**
     * Sets the value of the isFixedIndividualAddr property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsFixedIndividualAddr(Boolean value) {
        this.isFixedIndividualAddr = value;
    }

    /**
     * Gets the value of the isFixedFunction property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsFixedFunction() {
        if (isFixedFunction == null) {
            return false;
        } else {
            return isFixedFunction;
        }
    }

    /**
     * Sets the value of the isFixedFunction property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsFixedFunction(Boolean value) {
        this.isFixedFunction = value;
    }

    /**
     * Gets the value of the restartAfterDwldRequired property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isRestartAfterDwldRequired() {
        if (restartAfterDwldRequired == null) {
            return false;
        } else {
            return restartAfterDwldRequired;
        }
    }

    /**
     * Sets the value of the restartAfterDwldRequired property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setRestartAfterDwldRequired(Boolean value) {
        this.restartAfterDwldRequired = value;
    }

    /**
     * Gets the value of the isRfMixte property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsRfMixte() {
        if (isRfMixte == null) {
            return false;
        } else {
            return isRfMixte;
        }
    }

    /**
     * Sets the value of the isRfMixte property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsRfMixte(Boolean value) {
        this.isRfMixte = value;
    }

    /**
     * Gets the value of the isStdUsed property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsStdUsed() {
        if (isStdUsed == null) {
            return false;
        } else {
            return isStdUsed;
        }
    }

    /**
     * Sets the value of the isStdUsed property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsStdUsed(Boolean value) {
        this.isStdUsed = value;
    }

    /**
     * Gets the value of the isRepeater property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isIsRepeater() {
        if (isRepeater == null) {
            return false;
        } else {
            return isRepeater;
        }
    }

    /**
     * Sets the value of the isRepeater property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setIsRepeater(Boolean value) {
        this.isRepeater = value;
    }

    // An empty type name makes this an anonymous complex type, nested inside the channels element
    // of its parent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "channel",
    })
    public static class Channels {

        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
        protected List<ChannelOfProduct> channel;

        /**
         * Gets the value of the channel property.
         *
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the channel property.</p>
         *
         * <p>
         * For example, to add a new item, do as follows:</p>
         * <pre>
         * getChannel().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list {@link ChannelOfProduct }</p>
         *
         *
         */
        public List<ChannelOfProduct> getChannel() {
            // The list is created on first access, so callers never see null. Calling the getter
            // on an empty object still leaves an empty list behind.
            if (channel == null) {
                channel = new ArrayList<ChannelOfProduct>();
            }
            return this.channel;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "deviceChannel",
    })
    public static class DeviceChannels {

        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
        protected List<DeviceChannelOfProduct> deviceChannel;

        /**
         * Gets the value of the deviceChannel property.
         *
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the deviceChannel property.</p>
         *
         * <p>
         * For example, to add a new item, do as follows:</p>
         * <pre>
         * getDeviceChannel().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list {@link DeviceChannelOfProduct }</p>
         *
         *
         */
        public List<DeviceChannelOfProduct> getDeviceChannel() {
            // This list is created on first access in the same way, so callers never see null.
            if (deviceChannel == null) {
                deviceChannel = new ArrayList<DeviceChannelOfProduct>();
            }
            return this.deviceChannel;
        }

    }

}
