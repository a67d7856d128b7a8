/*
 * Right side of a comparison, bound from a Right element. It holds an optional Read and optional
 * LocalData, which AbstractComparisonOperation reads null-safely.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Comparison operand right.
 */
@XmlRootElement(name = "Right")
public class ComparisonOperandRightV1 {

    /**
     * Constructor.
     */
    public ComparisonOperandRightV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "Read")
    private ReadV1 read;

    /**
     * Null when no LocalData child exists, and getLocalData in the base class then returns null.
     */
    @XmlElement(name = "LocalData")
    private LocalDataV1 localData;

    /* Getters */
    public ReadV1 getRead() {
        return read;
    }

    public LocalDataV1 getLocalData() {
        return localData;
    }
}
