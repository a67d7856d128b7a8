package com.welvera.domovea.helper.service;

/**
 * One KNX write: a group address, a data type and a value, all kept as strings.
 */
public interface KnxWriteDescriptor {
    /**
     * @return KnxGroupAddress into which the KnxValue should be written
     */
    String getKnxGroupAddress();

    /**
     * @return Knx data type of the value
     */
    String getDataType();

    /**
     * @return A knx value
     */
    String getDataValue();
}
