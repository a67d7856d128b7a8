package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DateTime comparison operation.
 */
@XmlRootElement(name = "DateTimeComparisonOperation")
public class DateTimeComparisonOperationV1 extends AbstractComparisonOperation {

    /**
     * Constructor.
     */
    public DateTimeComparisonOperationV1() {
        // Do not need to instantiate anything
    }
}
