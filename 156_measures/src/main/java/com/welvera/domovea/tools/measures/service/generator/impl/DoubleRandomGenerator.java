/*
 * Draws independent uniform doubles in [min, max) and rounds each one with MathUtils to the
 * configured precision.
 */
package com.welvera.domovea.tools.measures.service.generator.impl;

import com.welvera.domovea.utils.MathUtils;

public class DoubleRandomGenerator extends AbstractRandomValueGenerator {

    private Double min;
    private Double max;
    private int precision;

    public DoubleRandomGenerator(Double min, Double max, int precision) {
        super();
        this.min = min;
        this.max = max;
        this.precision = precision;
    }

    @Override
    public Object nextValue() {
        // ThreadLocalRandom.nextDouble throws when min is not below max, and unboxing a null bound
        // throws too.
        final Double random = getRandom().nextDouble(min, max);
        return MathUtils.roundDoubleValue(random, this.precision);
    }

}
