package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Device event.
 */
@XmlRootElement(name = "DeviceEvent")
public class DeviceEventV1 {

    /**
     * Constructor.
     */
    public DeviceEventV1() {
        // Do not need to instantiate anything
    }

    /* Keys */
    private static final String KEY_PROPERTY = "Property";

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * Attribute name is "deviceID" with a capital ID; a different case would fail to bind.
     */
    @XmlAttribute(name = "deviceID")
    private String deviceId;

    @XmlElementWrapper(name = "Params")
    @XmlElement(name = "Param")
    private List<ParameterV1> parameters;

    /* Getters */
    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns a copy of the parameters list handled by the event element.
     *
     * @return the new parameters list
     */
    public List<ParameterV1> getParameters() {
        // The copy means callers cannot change the event's stored parameters.
        return (parameters != null)
               ? new ArrayList<>(parameters)
               : new ArrayList<>();
    }

    /**
     * Get the property name parameter.
     *
     * @return the property name parameter
     */
    public String getPropertyName() {
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // Every parameter is scanned, so the last "Property" entry wins and the result is
                // null if there is none.
                if (KEY_PROPERTY.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }
}
