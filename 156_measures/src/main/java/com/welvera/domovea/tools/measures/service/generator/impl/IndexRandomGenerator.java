/*
 * Produces a running index. Each call adds a random delta from [minDelta, maxDelta) to a total
 * that starts at 0, then returns that total rounded with precision 0.
 */
package com.welvera.domovea.tools.measures.service.generator.impl;

import com.welvera.domovea.utils.MathUtils;

public class IndexRandomGenerator extends AbstractRandomValueGenerator {

    private Double minDelta;
    private Double maxDelta;
    /**
     * The unrounded total is kept, so rounding errors do not build up. For example, deltas 40.3
     * then 12.9 give totals 40.3 and 53.2.
     */
    private Double previousValue;

    public IndexRandomGenerator(Double minDelta, Double maxDelta) {
        super();
        this.minDelta = minDelta;
        this.maxDelta = maxDelta;
        this.previousValue = 0D;
    }

    @Override
    public Object nextValue() {
        final Double random = getRandom().nextDouble(minDelta, maxDelta);
        this.previousValue = previousValue + random;
        return MathUtils.roundDoubleValue(previousValue, 0);
    }
}
