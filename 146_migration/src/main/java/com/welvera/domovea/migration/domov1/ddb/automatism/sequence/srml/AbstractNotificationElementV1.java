package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Abstract notification element.
 */
public abstract class AbstractNotificationElementV1 {

    /**
     * Constructor.
     */
    public AbstractNotificationElementV1() {
        // Do not need to instantiate anything
    }

    /* Keys */
    private static final String KEY_MESSAGE = "Message";
    /**
     * Keys are case-sensitive and must match the parameter names exactly as they appear in the
     * XML.
     */
    private static final String KEY_TITLE = "Title";
    private static final String KEY_SEVERITY = "Severity";

    /* Fields */
    @XmlElementWrapper(name = "Params")
    @XmlElement(name = "Param")
    private List<ParameterV1> parameters;

    /* Getters */

    /**
     * Returns a copy of the parameters list handled by the notification element.
     *
     * @return the new parameters list
     */
    protected List<ParameterV1> getParameters() {
        // Callers receive a copy, so changing the returned list leaves the stored parameters
        // untouched.
        return (parameters != null)
               ? new ArrayList<>(parameters)
               : new ArrayList<>();
    }

    /**
     * Get the timeout parameter.
     *
     * @return the timeout parameter
     */
    public abstract long getTimeout();

    /**
     * Get the message parameter.
     *
     * @return the message parameter
     */
    public String getMessage() {
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // Every parameter is scanned, so with duplicate "Message" entries the last one is
                // returned.
                if (KEY_MESSAGE.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Get the title parameter.
     *
     * @return the title parameter
     */
    public String getTitle() {
        String result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                // As with the message, the last "Title" entry wins when the name repeats.
                if (KEY_TITLE.equals(parameterV1.getName())) {
                    result = parameterV1.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Get the severity parameter.
     *
     * @return the severity parameter
     */
    public Integer getSeverity() {
        Integer result = null;

        if (parameters != null) {
            for (ParameterV1 parameterV1 : parameters) {
                if (KEY_SEVERITY.equals(parameterV1.getName())) {
                    // Throws NumberFormatException on a non-numeric or null value, so a bad
                    // severity stops the caller.
                    result = Integer.parseInt(parameterV1.getValue());
                }
            }
        }

        return result;
    }
}
