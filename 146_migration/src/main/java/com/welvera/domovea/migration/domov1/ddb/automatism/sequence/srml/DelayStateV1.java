package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Delay state.
 */
@XmlRootElement(name = "Delay")
public class DelayStateV1 {

    /* Constants */
    private static final String KEY_TIMESPAN = "timeSpan";

    /* Fields */
    @XmlElementWrapper(name = "Params")
    @XmlElement(name = "Param")
    private List<ParameterV1> parameters;

    /* Getters */

    /**
     * Returns a copy of the parameters list handled by the delay state.
     *
     * @return the new parameters list
     */
    public List<ParameterV1> getParameters() {
        // Returns a copy, or an empty list when the "Params" wrapper is missing.
        return (parameters != null) ? new ArrayList<>(parameters) : new ArrayList<>();
    }

    /**
     * Get the timespan parameter.
     *
     * @return the timespan parameter
     */
    public String getTimespan() {
        // The value is returned as a raw string, unparsed, and stays null when there is no
        // "timeSpan" parameter.
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // The key is matched case-sensitively, and with duplicates the last match wins.
                if (KEY_TIMESPAN.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

}
