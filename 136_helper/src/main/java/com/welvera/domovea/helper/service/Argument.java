package com.welvera.domovea.helper.service;

/**
 * Both the value and the type are stored as strings; the value is converted to that type later.
 */
public interface Argument {

    /**
     * @return Argument datatype
     */
    String getType();

    /**
     * @return Argument value, as a string, to be casted to given datatype
     */
    String getValue();

    /**
     * @param value Argument value, as a string, to be casted to given datatype
     */
    void setValue(String value);

    void setType(String type);
}
