package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;

/**
 * Abstract field bus element.
 */
public abstract class AbstractFieldBusElement {

    /* Constants */
    private static final String KEY_GROUP_ADDRESS = "groupAddress";
    /**
     * Keys are matched case-sensitively, so "groupAddress" and "DatapointType" must appear with
     * exactly this spelling.
     */
    private static final String KEY_DATAPOINT_TYPE = "DatapointType";

    /* Getters */

    /**
     * Abstract method to get all parameters of the event element.
     *
     * @return the list
     */
    public abstract List<ParameterV1> getParameters();

    /**
     * Get the parameters groupAddress.
     *
     * @return the parameters groupAddress
     */
    public String getGroupAddress() {
        String result = null;

        // Subclasses supply the list; a null list gives a null result instead of failing.
        List<ParameterV1> parameters = getParameters();
        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // The loop does not stop at the first match, so when a name repeats, the last
                // occurrence wins.
                if (KEY_GROUP_ADDRESS.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Get the datapoint type parameter.
     *
     * @return the datapoint type parameter
     */
    public Integer getDatapointType() {
        Integer result = null;

        List<ParameterV1> parameters = getParameters();
        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                if (KEY_DATAPOINT_TYPE.equals(parameterV1.getName())) {
                    // Throws NumberFormatException if the value is not an integer, and also if it
                    // is null.
                    result = Integer.parseInt(parameterV1.getValue());
                }
            }
        }

        return result;
    }
}
