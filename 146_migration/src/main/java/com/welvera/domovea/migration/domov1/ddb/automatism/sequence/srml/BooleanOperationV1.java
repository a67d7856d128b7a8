package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Boolean operation.
 */
@XmlRootElement(name = "BooleanOperation")
public class BooleanOperationV1 {

    /**
     * Constructor.
     */
    public BooleanOperationV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * Primitive int, so a missing "type" attribute reads as 0.
     */
    @XmlAttribute(name = "type")
    private int type;

    @XmlElement(name = "Operand")
    private List<OperandV1> operands;

    /* Getters */
    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns a copy of the operands list.
     *
     * @return the operand list
     */
    public List<OperandV1> getOperands() {
        // Returns a copy, never null; the result is empty when no operands were bound.
        return (operands != null)
               ? new ArrayList<>(operands)
               : new ArrayList<>();
    }
}
