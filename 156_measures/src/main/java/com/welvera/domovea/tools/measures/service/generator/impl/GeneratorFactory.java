/*
 * Chooses a generator from the measure item's runtime type. Energy items get a running index that
 * grows by [0, 100) per step. Min/max items get values in [-5, 35) with precision 1. Any other
 * type yields null. Energy is tested first, so an item of both types gets the index generator.
 */
package com.welvera.domovea.tools.measures.service.generator.impl;

import com.welvera.domovea.measures.services.EnergyMeasureItem;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.MinMaxMeasureItem;
import com.welvera.domovea.tools.measures.generator.ValueGenerator;

public class GeneratorFactory {

    public static ValueGenerator getValueGenerator(MeasureItem item) {
        if (item instanceof EnergyMeasureItem) {
            return new IndexRandomGenerator(0D, 100D);
        } else if (item instanceof MinMaxMeasureItem){
            return new DoubleRandomGenerator(-5D, 35D, 1);
        }
        return null;
    }
}
