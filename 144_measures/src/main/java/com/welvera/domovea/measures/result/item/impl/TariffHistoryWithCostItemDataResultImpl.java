/*
 * Holds the single tariff recorded for one date in a tariff history. updateItemResult replaces it
 * with each TariffItem passed and only logs any other type, and getTariff returns null until one
 * has been set.
 */
package com.welvera.domovea.measures.result.item.impl;

import com.welvera.domovea.measures.result.item.TariffHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.result.item.TariffItem;
import com.welvera.domovea.statistics.result.item.impl.AbstractItemDataResult;

import org.joda.time.DateTime;

public class TariffHistoryWithCostItemDataResultImpl extends AbstractItemDataResult
        implements TariffHistoryWithCostItemDataResult {

    private TariffItem tariff;

    public TariffHistoryWithCostItemDataResultImpl(DateTime date) {
        super(date);
    }

    @Override
    public void updateItemResult(Object newValue) {
        if (newValue instanceof TariffItem) {
            this.tariff = (TariffItem) newValue;
        } else {
            logger.warn(String.format("%s : unexpected type.", this.getClass().getName()));
        }
    }

    @Override
    public TariffItem getTariff() {
        return tariff;
    }
}
