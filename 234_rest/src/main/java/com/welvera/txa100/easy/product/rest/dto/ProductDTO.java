/*
 * Carries one product's descriptive, status and capability data as a mutable bean. Gson
 * @SerializedName and JAXB @XmlElement give most fields a lowercase wire name, while canBeReplaced
 * and canDuplicate keep their camel case. Identity rests on id alone, because equals and hashCode
 * ignore every other field. getEditableProperties exposes the user-editable subset as a map keyed
 * by product.* names, and getMappableEntityClass names MappableProductImpl under the
 * HasLinkedMappableEntity contract.
 */
package com.welvera.txa100.easy.product.rest.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.product.model.BatteryLevel;
import com.welvera.easy.product.model.ConfigurationVersion;
import com.welvera.easy.product.model.Health;
import com.welvera.easy.product.model.MappableProductImpl;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

public final class ProductDTO implements Serializable, HasLinkedMappableEntity {

    /**
     * Fixed at 1L so the serialized form stays readable across compatible field changes; changing
     * it makes streams written with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sole basis of equals and hashCode; leave it unchanged while the DTO is held in a hash-based
     * set or used as a map key, or lookups will miss it.
     */
    private String id;
    private Integer index;
    private String name;
    @SerializedName("catalogid")
    @XmlElement(name = "catalogid")
    private String catalogId;

    private String description;
    @SerializedName("devicetype")
    @XmlElement(name = "devicetype")
    private String deviceType;
    private String use;
    private String landmark;
    @SerializedName("locationid")
    @XmlElement(name = "locationid")
    private String locationId;
    @SerializedName("creationdate")
    @XmlElement(name = "creationdate")
    private String creationDate;
    @SerializedName("configurationversion")
    @XmlElement(name = "configurationversion")
    private ConfigurationVersion configurationVersion;
    private Integer state;
    @SerializedName("batterylevel")
    @XmlElement(name = "batterylevel")
    private BatteryLevel batteryLevel;
    private Health health;
    /**
     * Wire name channelids; the accessors copy this list in both directions.
     */
    @SerializedName("channelids")
    @XmlElement(name = "channelids")
    private List<String> channelsID;
    @SerializedName("serialnumber")
    @XmlElement(name = "serialnumber")
    private String serialNumber;
    /**
     * A primitive int, so an absent value reads as 0 and cannot be told apart from an explicit 0,
     * whereas boxed fields such as state and productProfile stay null.
     */
    @SerializedName("mediatype")
    @XmlElement(name = "mediatype")
    private int mediaType;
    @SerializedName("productprofile")
    @XmlElement(name = "productprofile")
    private Integer productProfile;
    @SerializedName("channeldeviceids")
    @XmlElement(name = "channeldeviceids")
    private List<String> channelDeviceId;

    @SerializedName("version")
    @XmlElement(name = "version")
    private String version;
    /**
     * These flags are primitives and default to false when a payload omits them.
     */
    @SerializedName("isnew")
    @XmlElement(name = "isnew")
    private boolean isNew;
    @SerializedName("isrepeatable")
    @XmlElement(name = "isrepeatable")
    private boolean isRepeatable;
    @SerializedName("isrepeater")
    @XmlElement(name = "isrepeater")
    private boolean isRepeater;
    @SerializedName("canBeReplaced")
    @XmlElement(name = "canBeReplaced")
    private boolean canBeReplaced;
    @SerializedName("canDuplicate")
    @XmlElement(name = "canDuplicate")
    private boolean canDuplicate;
    @SerializedName("readonlyname")
    @XmlElement(name = "readonlyname")
    private String readonlyname;
    @SerializedName("shortreadonlyname")
    @XmlElement(name = "shortreadonlyname")
    private String shortReadonlyname;
    /**
     * The wire name isunidir drops the Rf of the Java name, so clients must send and read
     * isunidir.
     */
    @SerializedName("isunidir")
    @XmlElement(name = "isunidir")
    private boolean isRfUnidir;
    @SerializedName("isrfmixte")
    @XmlElement(name = "isrfmixte")
    private boolean isRfMixte;
    @SerializedName("individualaddress")
    @XmlElement(name = "individualaddress")
    private String individualAddress;
    @SerializedName("linkoccupationratio")
    @XmlElement(name = "linkoccupationratio")
    private String linkOccupationRatio;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * @return the index
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(final Integer index) {
        this.index = index;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the catalogId
     */
    public String getCatalogId() {
        return catalogId;
    }

    /**
     * @param catalogId the catalogId to set
     */
    public void setCatalogId(final String catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the use
     */
    public String getUse() {
        return use;
    }

    /**
     * @param use the use to set
     */
    public void setUse(final String use) {
        this.use = use;
    }

    /**
     * @return the landmark
     */
    public String getLandmark() {
        return landmark;
    }

    /**
     * @param landmark the landmark to set
     */
    public void setLandmark(final String landmark) {
        this.landmark = landmark;
    }

    /**
     * @return the locationId
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * @param locationId the locationId to set
     */
    public void setLocationId(final String locationId) {
        this.locationId = locationId;
    }

    /**
     * @return the creationDate
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(final String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the configurationVersion
     */
    public ConfigurationVersion getConfigurationVersion() {
        return configurationVersion;
    }

    /**
     * @param configurationVersion the configurationVersion to set
     */
    public void setConfigurationVersion(final ConfigurationVersion configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    /**
     * @return the state
     */
    public Integer getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(final Integer state) {
        this.state = state;
    }

    /**
     * @return the batteryLevel
     */
    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * @param batteryLevel the batteryLevel to set
     */
    public void setBatteryLevel(final BatteryLevel batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * @return the health
     */
    public Health getHealth() {
        return health;
    }

    /**
     * @param health the health to set
     */
    public void setHealth(final Health health) {
        this.health = health;
    }

    /**
     * @return the channelsID
     */
    public List<String> getChannelsID() {
        // Returns a fresh copy, so caller changes do not reach the DTO; if the field is still
        // null, the ArrayList copy constructor throws NullPointerException.
        return new ArrayList<String>(channelsID);
    }

    /**
     * @param channelsID the channelsID to set
     */
    public void setChannelsID(List<String> channelsID) {
        // Stores a copy, so later changes to the caller's list are not seen here; a null argument
        // throws NullPointerException rather than clearing the field.
        this.channelsID = new ArrayList<String>(channelsID);
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the mediaType
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * @param mediaType the mediaType to set
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return the productProfile
     */
    public Integer getProductProfile() {
        return productProfile;
    }

    /**
     * @param productProfile the productProfile to set
     */
    public void setProductProfile(final Integer productProfile) {
        this.productProfile = productProfile;
    }

    /**
     * Objects.hash wraps id in a one-element array, giving 31 + id.hashCode(), or 31 when id is
     * null; for id "7" that is 31 + 55 = 86. It must stay in step with equals, which also looks
     * only at id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Two DTOs are equal when their ids match, whatever their other fields, and Objects.equals
     * also makes two DTOs with null ids equal. The class is final, so the instanceof test cannot
     * admit a subclass that would break symmetry.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ProductDTO))
            return false;
        ProductDTO other = (ProductDTO) obj;
        return Objects.equals(id, other.id);
    }

    /**
     * Builds a new HashMap on every call with exactly five entries, so callers may change it
     * freely. Keys do not all mirror field names: product.usage holds use and product.location
     * holds locationId. Unset string fields are stored as null values rather than left out, since
     * HashMap accepts nulls.
     */
    public Map<String, Object> getEditableProperties() {
        Map<String, Object> attributesMap = new HashMap<String, Object>();
        attributesMap.put("product.name", this.name);
        attributesMap.put("product.usage", this.use);
        attributesMap.put("product.landmark", this.landmark);
        attributesMap.put("product.location", this.locationId);
        // The primitive flag is autoboxed to Boolean, so this entry is never null.
        attributesMap.put("product.repeater", this.isRepeater);
        return attributesMap;
    }

    /**
     * Same copy-in, copy-out handling as channelsID, including the NullPointerException when the
     * list is null.
     */
    public List<String> getChannelDeviceId() {
        return new ArrayList<String>(channelDeviceId);
    }

    public void setChannelDeviceId(List<String> channelDeviceId) {
        this.channelDeviceId = new ArrayList<String>(channelDeviceId);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Bean introspection reads isNew and setNew as a property named new, while the wire name is
     * isnew through the annotation.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isRepeatable() {
        return isRepeatable;
    }

    public void setRepeatable(boolean isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    public boolean isRepeater() {
        return isRepeater;
    }

    public void setRepeater(boolean isRepeater) {
        this.isRepeater = isRepeater;
    }

    public boolean isCanBeReplaced() {
        return canBeReplaced;
    }

    public void setCanBeReplaced(boolean canBeReplaced) {
        this.canBeReplaced = canBeReplaced;
    }

    public boolean isCanDuplicate() {
        return canDuplicate;
    }

    public void setCanDuplicate(boolean canDuplicate) {
        this.canDuplicate = canDuplicate;
    }

    /**
     * Satisfies HasLinkedMappableEntity by returning the MappableProductImpl class itself, not an
     * instance.
     */
    @Override
    public Class<?> getMappableEntityClass() {
        return MappableProductImpl.class;
    }

    public String getReadonlyname() {
        return readonlyname;
    }

    public void setReadonlyname(String readonlyname) {
        this.readonlyname = readonlyname;
    }

    public String getShortReadonlyname() {
        return shortReadonlyname;
    }

    public void setShortReadonlyname(String shortReadonlyname) {
        this.shortReadonlyname = shortReadonlyname;
    }

    public boolean isRfUnidir() {
        return isRfUnidir;
    }

    public void setRfUnidir(boolean isRfUnidir) {
        this.isRfUnidir = isRfUnidir;
    }

    public boolean isRfMixte() {
        return isRfMixte;
    }

    public void setRfMixte(boolean isRfMixte) {
        this.isRfMixte = isRfMixte;
    }

    public String getIndividualAddress() {
        return individualAddress;
    }

    public void setIndividualAddress(String individualAddress) {
        this.individualAddress = individualAddress;
    }

    public String getLinkOccupationRatio() {
        return linkOccupationRatio;
    }

    public void setLinkOccupationRatio(String linkOccupationRatio) {
        this.linkOccupationRatio = linkOccupationRatio;
    }

}
