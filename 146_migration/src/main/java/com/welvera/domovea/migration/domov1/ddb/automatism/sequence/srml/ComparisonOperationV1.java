/*
 * Concrete ComparisonOperation element. It adds null-safe checks of which read kind the inherited
 * left operand carries. Each check returns false when Left is missing as well as when that child
 * is absent.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Comparison operation.
 */
@XmlRootElement(name = "ComparisonOperation")
public class ComparisonOperationV1 extends AbstractComparisonOperation {

    /* Methods */
    public boolean hasHomeStatusRead() {
        // Returns false instead of failing when the Left child was never unmarshalled.
        ComparisonOperandLeftV1 left = getOperandLeft();
        return (left != null) && (left.getHomeStatusRead() != null);
    }

    public boolean hasFieldBusRead() {
        ComparisonOperandLeftV1 left = getOperandLeft();
        return (left != null) && (left.getFieldBusRead() != null);
    }

    /**
     * Checks only the left operand's Read. The right operand's Read is covered by useLocation.
     */
    public boolean hasRead() {
        ComparisonOperandLeftV1 left = getOperandLeft();
        return (left != null) && (left.getRead() != null);
    }

    public boolean hasDeviceRead() {
        ComparisonOperandLeftV1 left = getOperandLeft();
        return (left != null) && (left.getDeviceRead() != null);
    }
}
