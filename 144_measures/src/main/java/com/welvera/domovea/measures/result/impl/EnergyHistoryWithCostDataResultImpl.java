/*
 * Collects, per date, energy consumption split by tariff index and then prices it, with one
 * EnergyHistoryWithCostItemDataResultImpl per date in the inherited dataResult map keyed by epoch
 * millis. Consumption goes in first through pushIndexesConsumption, pushIndexesConsumptionByDate
 * or pushIndexConsumption, which create the date entries and attach one EnergyTariffItemImpl per
 * non-zero index. Unit costs then go in through pushTariffCostHistory or pushTariffUnitCost. These
 * only touch dates and tariff items that already exist, so a cost pushed before its consumption is
 * not kept. Each dated item keeps its own consumption and cost totals up to date.
 */
package com.welvera.domovea.measures.result.impl;

import com.welvera.domovea.measures.enums.MeasureDataType;
import com.welvera.domovea.measures.result.EnergyHistoryWithCostDataResult;
import com.welvera.domovea.measures.result.item.EnergyHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.result.item.impl.EnergyHistoryWithCostItemDataResultImpl;
import com.welvera.domovea.measures.result.item.impl.EnergyTariffItemImpl;
import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.IndexesDataResult;
import com.welvera.domovea.statistics.result.NumberDataResult;
import com.welvera.domovea.statistics.result.impl.AbstractDataResult;
import com.welvera.domovea.statistics.result.item.IndexesItemDataResult;
import com.welvera.domovea.statistics.result.item.NumberItemDataResult;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;

import org.joda.time.DateTime;

public class EnergyHistoryWithCostDataResultImpl
        extends AbstractDataResult<EnergyHistoryWithCostItemDataResult>
        implements EnergyHistoryWithCostDataResult {

    public EnergyHistoryWithCostDataResultImpl(PeriodAggregateType period,
            DateTime beginDate, DateTime endDate) {
        super(MeasureDataType.INDEXES.getMeasureDataType(),
                KindAggregateType.SUBTRACT, period, beginDate, endDate);
    }

    /**
     * Ignores its input; this result is filled only through the push methods below.
     */
    @CoverageIgnore(reason = "trivial")
    public void pushData(List<MeasureItem> values) {
        // do nothing
    }

    public void pushTariffCostHistory(Integer tariffId, NumberDataResult tariffCostHistory) {
        pushTariffCostHistory(tariffId, tariffCostHistory, 1.0);
    }

    /**
     * Each tariff cost entry applies from its own date up to, but not including, the next entry's
     * date, and the last entry applies to every later date. For example, entries at 100 (0.2) and
     * 200 (0.3) with multiplier 2 give 0.4 to dates in [100, 200) and 0.6 to dates from 200 on,
     * while dates before 100 keep what they had. A null history does nothing.
     */
    public void pushTariffCostHistory(Integer tariffId, NumberDataResult tariffCostHistory, double multiplier) {
        if (tariffCostHistory != null) {
            // Apply each tariff cost to data result
            NavigableMap<Long, NumberItemDataResult> mapTariffCost = tariffCostHistory.getMapDataInternal();
            for (Map.Entry<Long, NumberItemDataResult> entryTariffCost : mapTariffCost.entrySet()) {
                // Get next date to set tariff cost until the next date
                Long nextDateMillis = mapTariffCost.higherKey(entryTariffCost.getKey());
                pushTariffUnitCost(entryTariffCost.getKey(), nextDateMillis, tariffId, entryTariffCost.getValue()
                        .getValue(), multiplier);
            }
        }
    }

    public void pushIndexConsumption(Long dateMillis, Integer indexId, Integer valueInt) {
        pushIndexConsumption(dateMillis, indexId, Double.valueOf(valueInt));
    }

    /**
     * The date entry is created even for a null or zero value, so the date still appears in
     * getData with no tariff item and a null consumption.
     */
    public void pushIndexConsumption(Long dateMillis, Integer indexId, Double value) {
        if (!dataResult.containsKey(dateMillis)) {
            dataResult.put(dateMillis, createItemDataResult(new DateTime(dateMillis)));
        }

        // A zero or null value adds no tariff item, and a second push for the same index on the
        // same date updates the stored item instead of adding one.
        if (value != null && !value.equals(0D)) {
            dataResult.get(dateMillis).updateItemResult(new EnergyTariffItemImpl(indexId, value, null));
        }
    }

    /**
     * An empty or null map still registers the date, so dates without consumption stay in the
     * history.
     */
    public void pushIndexesConsumptionByDate(Long dateMillis, Map<Integer, Double> mapIndexConsumption) {
        if (mapIndexConsumption != null && !mapIndexConsumption.isEmpty()) {
            for (Map.Entry<Integer, Double> itemMapIndexConsumption : mapIndexConsumption.entrySet()) {
                pushIndexConsumption(dateMillis, itemMapIndexConsumption.getKey(), itemMapIndexConsumption.getValue());
            }
        } else {
            if (!dataResult.containsKey(dateMillis)) {
                dataResult.put(dateMillis, createItemDataResult(new DateTime(dateMillis)));
            }
        }
    }

    public void pushIndexesConsumption(IndexesDataResult indexesDataResult) {
        // Apply each indexes consumption to data result
        for (IndexesItemDataResult itemTariffHistory : indexesDataResult.getData()) {
            pushIndexesConsumptionByDate(itemTariffHistory.getDateAsObject().getMillis(),
                    itemTariffHistory.getRawIndexes());
        }
    }

    public void pushTariffUnitCost(Long fromDateMillis, Long toDateMillis, Integer indexId, Double tariffUnitCost) {
        pushTariffUnitCost(fromDateMillis, toDateMillis, indexId, tariffUnitCost, 1.0);
    }

    /**
     * The range includes fromDateMillis and excludes toDateMillis, a null bound leaves that side
     * open, and both null does nothing. The cost is set on the given index of each existing date
     * entry in range, and entries without that index are unchanged. For example, unit cost 0.15
     * with multiplier 2 sets 0.3 per unit.
     */
    public void pushTariffUnitCost(Long fromDateMillis, Long toDateMillis, Integer indexId, Double tariffUnitCost, double multiplier) {
        if ((toDateMillis != null || fromDateMillis != null)) {
            // Get subMap to search
            SortedMap<Long, EnergyHistoryWithCostItemDataResult> subEnergyTariff;
            if (toDateMillis == null) {
                subEnergyTariff = dataResult.tailMap(fromDateMillis);
            } else if (fromDateMillis == null) {
                subEnergyTariff = dataResult.headMap(toDateMillis);
            } else {
                subEnergyTariff = dataResult.subMap(fromDateMillis, toDateMillis);
            }

            // Set tariff cost
            double costToApply = tariffUnitCost * multiplier;
            for (Map.Entry<Long, EnergyHistoryWithCostItemDataResult> energyTariff : subEnergyTariff.entrySet()) {
                energyTariff.getValue().setTariffUnitCost(indexId, costToApply);
            }
        }
    }

    @Override
    public EnergyHistoryWithCostItemDataResult createItemDataResult(DateTime date) {
        return new EnergyHistoryWithCostItemDataResultImpl(date);
    }

    public List<EnergyHistoryWithCostItemDataResult> getData() {
        return getDataInternal();
    }
}
