package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Device read.
 */
@XmlRootElement(name = "DeviceRead")
public class DeviceReadV1 {

    /* Keys */
    private static final String KEY_PROPERTY = "Property";

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * Bound from the "deviceID" attribute, spelled with a capital ID.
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
     * Returns a copy of the parameters list handled by the read element.
     *
     * @return the new parameters list
     */
    public List<ParameterV1> getParameters() {
        // Never null; an empty list is returned when there are no parameters.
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
                if (KEY_PROPERTY.equals(parameterV1.getName())) {
                    // The last matching "Property" parameter wins; the result is null when there
                    // is none.
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }
}
