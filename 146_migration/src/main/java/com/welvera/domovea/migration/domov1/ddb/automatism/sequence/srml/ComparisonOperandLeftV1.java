/*
 * Left side of a comparison, bound from a Left element. Each field maps to a different child
 * element, either an event kind or a read kind, and children that are absent stay null. Callers
 * find out which kind is present by null-testing the getters, as ComparisonOperationV1's has
 * methods and EventPendingV1 do. The code does not check that only one child is set, so several
 * may be non-null at once.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Comparison operand left.
 */
@XmlRootElement(name = "Left")
public class ComparisonOperandLeftV1 {

    /**
     * Constructor.
     */
    public ComparisonOperandLeftV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "FieldBusEvent")
    private FieldBusEventV1 fieldBusEvent;

    /**
     * Read by EventPendingV1.getVariableEvent through the condition's left operand.
     */
    @XmlElement(name = "VariableEvent")
    private VariableEventV1 variableEvent;

    @XmlElement(name = "DeviceEvent")
    private DeviceEventV1 deviceEvent;

    /**
     * Tested by ComparisonOperationV1.hasHomeStatusRead.
     */
    @XmlElement(name = "HomeStatusRead")
    private HomeStatusReadV1 homeStatusRead;

    @XmlElement(name = "FieldBusRead")
    private FieldBusReadV1 fieldBusRead;

    /**
     * Bound to the Read element. The right operand binds the same element, and
     * AbstractComparisonOperation reads that one for location.
     */
    @XmlElement(name = "Read")
    private ReadV1 read;

    @XmlElement(name = "DeviceRead")
    private DeviceReadV1 deviceRead;


    /* Getters */
    public FieldBusEventV1 getFieldBusEvent() {
        return fieldBusEvent;
    }

    public VariableEventV1 getVariableEvent() {
        return variableEvent;
    }

    public DeviceEventV1 getDeviceEvent() {
        return deviceEvent;
    }

    public HomeStatusReadV1 getHomeStatusRead() {
        return homeStatusRead;
    }

    public FieldBusReadV1 getFieldBusRead() {
        return fieldBusRead;
    }

    public DeviceReadV1 getDeviceRead() {
        return deviceRead;
    }

    public ReadV1 getRead() {
        return read;
    }
}
