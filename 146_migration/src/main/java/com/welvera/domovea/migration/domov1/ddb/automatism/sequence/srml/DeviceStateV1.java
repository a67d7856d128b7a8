package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Device state.
 */
@XmlRootElement(name = "DeviceAction")
public class DeviceStateV1 {

    /**
     * Constructor.
     */
    public DeviceStateV1() {
        // Do not need to instantiate anything
    }

    /* Keys */
    private static final String KEY_PROPERTY = "Property";
    /**
     * The operation name can come from either a "Property" or a "Method" parameter.
     */
    private static final String KEY_METHOD = "Method";
    private static final String KEY_PARAMETER = "Param";
    private static final String KEY_LOCATION = "location";

    /**
     * This parameter value marks an action that takes its value from a variable.
     */
    private static final String VALUE_USE_VARIABLE = "useVariable";

    /* Fields */
    @XmlElementWrapper(name = "Params")
    @XmlElement(name = "Param")
    private List<ParameterV1> parameters;

    @XmlElementWrapper(name = "DeviceIds")
    @XmlElement(name = "Id")
    private List<String> deviceIds;

    /* Getters */

    public List<String> getDeviceIds() {
        // Returns a copy, never null, even when the "DeviceIds" wrapper is missing.
        return (deviceIds != null) ? new ArrayList<>(deviceIds) : new ArrayList<>();
    }

    /**
     * Returns a copy of the parameters list handled by the device state.
     *
     * @return the new parameters list
     */
    public List<ParameterV1> getParameters() {
        return (parameters != null) ? new ArrayList<>(parameters) : new ArrayList<>();
    }

    /**
     * Get the operation name parameter.
     *
     * @return the operation name parameter
     */
    public String getOperation() {
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // When both keys are present, whichever comes last in the list is returned.
                if (KEY_PROPERTY.equals(parameterV1.getName())
                    || KEY_METHOD.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Get the parameter parameter.
     *
     * @return the parameter parameter
     */
    public String getParameter() {
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                if (KEY_PARAMETER.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Tells whether a variable is used, i.e. if the parameter equals "useVariable"
     *
     * @return true if a variable is used, false otherwise
     */
    public boolean useVariable() {
        // False when no "Param" parameter exists, because equals is called on the constant.
        return VALUE_USE_VARIABLE.equals(getParameter());
    }

    /**
     * Get the location parameter.
     *
     * @return the location parameter
     */
    public Integer getLocation() {
        Integer result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                if (KEY_LOCATION.equals(parameterV1.getName())) {
                    // Throws NumberFormatException on a non-numeric or null location value.
                    result = Integer.parseInt(parameterV1.getValue());
                }
            }
        }

        return result;
    }
}
