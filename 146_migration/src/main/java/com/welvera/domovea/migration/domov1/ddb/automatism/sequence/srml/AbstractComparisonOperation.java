/*
 * Shared base for comparison operations bound from XML. Attributes give id, type and an optional
 * component, and Left and Right children give the two operands. Besides plain getters, it derives
 * from the right operand whether a Read is used, that Read's location, and any LocalData. Every
 * derived getter tolerates a missing right operand or Read and returns false or null instead of
 * failing.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Abstract comparison operation.
 */
public abstract class AbstractComparisonOperation {

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * A primitive int, so a missing type attribute reads as 0.
     */
    @XmlAttribute(name = "type")
    private int type;

    /**
     * Boxed, so a missing component attribute stays null instead of 0.
     */
    @XmlAttribute(name = "component")
    private Integer component;

    @XmlElement(name = "Left")
    private ComparisonOperandLeftV1 operandLeft;

    @XmlElement(name = "Right")
    private ComparisonOperandRightV1 operandRight;

    /* Getters */

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Integer getComponent() {
        return component;
    }

    public ComparisonOperandLeftV1 getOperandLeft() {
        return operandLeft;
    }

    public ComparisonOperandRightV1 getOperandRight() {
        return operandRight;
    }

    /**
     * True only when a Right operand exists and it holds a Read. It checks the same condition that
     * getLocation uses to return non-null.
     */
    public boolean useLocation() {
        return (operandRight != null) && (operandRight.getRead() != null);
    }

    /**
     * Example: for Right holding Read it returns that Read's location. For Right holding only
     * LocalData, or no Right at all, it returns null.
     */
    public Integer getLocation() {
        return (operandRight == null || operandRight.getRead() == null)
               ? null
               : operandRight.getRead().getLocation();
    }

    /**
     * Returns null when there is no Right operand, or when Right holds no LocalData.
     */
    public LocalDataV1 getLocalData() {
        return operandRight != null ? operandRight.getLocalData() : null;
    }
}
