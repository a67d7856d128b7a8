/*
 * Holds a channel's fields for REST transfer through plain getters and setters, and turns the
 * client-editable subset into a property map for updates. The wrapper types (Integer index and
 * functionId, Boolean exportable) can be null and so can mean "not given". The primitive flags
 * always have a value and are false unless set. getEditableProperties builds a new map from the
 * current field values on each call.
 */
package com.welvera.txa100.easy.channel.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * A channel as the REST API shows it. On an update, {@link #getEditableProperties()} gives the
 * properties the client may change, under the names the channel manager reads; those left out of
 * the request (null) are not changed.
 */
public class ChannelDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Integer index;

    /**
     * On the wire, both Gson and JAXB use the lowercase name "channeltype" instead of the Java
     * field name; productid, locationid, functionid and norocker follow the same rule.
     */
    @SerializedName("channeltype")
    @XmlElement(name = "channeltype")
    private String channelType;

    @SerializedName("productid")
    @XmlElement(name = "productid")
    private String productId;

    private String description;

    private String landmark;

    @SerializedName("locationid")
    @XmlElement(name = "locationid")
    private String locationId;

    private String name;

    private String route;

    /**
     * An Integer, so an update request can leave it out; when set, it goes into the editable map
     * under "SelectedFunction".
     */
    @SerializedName("functionid")
    @XmlElement(name = "functionid")
    private Integer functionId;

    /**
     * Primitive flags such as this one cannot be null, so a request cannot mark them as "not
     * given"; getEditableProperties leaves them all out.
     */
    private boolean generic;

    private String use;

    private List<String> parameters;

    private boolean device;

    private boolean fpl;

    private boolean sensor;

    /**
     * A Boolean rather than a boolean, so that a missing value differs from false; it is the only
     * flag in the editable map.
     */
    private Boolean exportable;

    private boolean supervisable;

    private boolean battery;

    private boolean infrared;

    private boolean ledcontrol;

    private boolean logical;

    private boolean masterslave;

    private Map<Integer, ConnectionCodesListsDTO> functionscc;

    private String icon;

    @SerializedName("norocker")
    @XmlElement(name = "norocker")
    private boolean noRocker;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(final String channelType) {
        this.channelType = channelType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(final String landmark) {
        this.landmark = landmark;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(final String locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(final String route) {
        this.route = route;
    }

    public Integer getFunctionId() {
        return functionId;
    }

    public void setFunctionId(final Integer functionId) {
        this.functionId = functionId;
    }

    public boolean isGeneric() {
        return generic;
    }

    public void setGeneric(final boolean generic) {
        this.generic = generic;
    }

    public String getUse() {
        return use;
    }

    public void setUse(final String use) {
        this.use = use;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(final List<String> parameters) {
        this.parameters = parameters;
    }

    public boolean isDevice() {
        return device;
    }

    public void setDevice(final boolean device) {
        this.device = device;
    }

    public boolean isFpl() {
        return fpl;
    }

    public void setFpl(final boolean fpl) {
        this.fpl = fpl;
    }

    public boolean isSensor() {
        return sensor;
    }

    public void setSensor(final boolean sensor) {
        this.sensor = sensor;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public void setExportable(final Boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isSupervisable() {
        return supervisable;
    }

    public void setSupervisable(final boolean supervisable) {
        this.supervisable = supervisable;
    }

    public boolean isBattery() {
        return battery;
    }

    public void setBattery(final boolean battery) {
        this.battery = battery;
    }

    public boolean isInfrared() {
        return infrared;
    }

    public void setInfrared(final boolean infrared) {
        this.infrared = infrared;
    }

    public boolean isLedcontrol() {
        return ledcontrol;
    }

    public void setLedcontrol(final boolean ledcontrol) {
        this.ledcontrol = ledcontrol;
    }

    public boolean isLogical() {
        return logical;
    }

    public void setLogical(final boolean logical) {
        this.logical = logical;
    }

    public boolean isMasterslave() {
        return masterslave;
    }

    public void setMasterslave(final boolean masterslave) {
        this.masterslave = masterslave;
    }

    public Map<Integer, ConnectionCodesListsDTO> getFunctionscc() {
        return functionscc;
    }

    public void setFunctionscc(final Map<Integer, ConnectionCodesListsDTO> functionscc) {
        this.functionscc = functionscc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public boolean isNoRocker() {
        return noRocker;
    }

    public void setNoRocker(final boolean noRocker) {
        this.noRocker = noRocker;
    }

    /**
     * @return the properties to change: "Landmark", "Location", "Name", "Description", "Use",
     *         "isExportable" and "SelectedFunction", each only when set in this DTO
     */
    public Map<String, Object> getEditableProperties() {
        // A new map on each call, so the caller may change it without touching this DTO.
        final Map<String, Object> properties = new HashMap<String, Object>();
        putIfSet(properties, "Landmark", landmark);
        // The key differs from the field name: locationId is put as "Location", just as functionId
        // is put as "SelectedFunction".
        putIfSet(properties, "Location", locationId);
        putIfSet(properties, "Name", name);
        putIfSet(properties, "Description", description);
        putIfSet(properties, "Use", use);
        // Because exportable is a Boolean, an explicit false is still put. A request with name
        // "Hall" and exportable false gives {Name=Hall, isExportable=false}.
        putIfSet(properties, "isExportable", exportable);
        putIfSet(properties, "SelectedFunction", functionId);
        return properties;
    }

    /**
     * Skips only null; any other value, including false or 0, is put into the map.
     */
    private static void putIfSet(final Map<String, Object> properties, final String key, final Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }
}
