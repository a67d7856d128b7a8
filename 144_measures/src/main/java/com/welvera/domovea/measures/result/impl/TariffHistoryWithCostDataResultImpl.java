/*
 * Builds a dated history of tariff changes and attaches a cost to each tariff, keyed by epoch
 * millis in the inherited dataResult map, with one TariffHistoryWithCostItemDataResultImpl per
 * date. pushTariffChange records which tariff starts at a date, with no cost. pushTariffCost must
 * come after it, since it only prices entries already present. When a cost period begins after its
 * tariff started, pushTariffCost also adds an entry at the period start that carries that tariff
 * and cost.
 */
package com.welvera.domovea.measures.result.impl;

import com.welvera.domovea.measures.enums.MeasureDataType;
import com.welvera.domovea.measures.result.TariffHistoryWithCostDataResult;
import com.welvera.domovea.measures.result.item.TariffHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.result.item.impl.TariffHistoryWithCostItemDataResultImpl;
import com.welvera.domovea.measures.result.item.impl.TariffItemImpl;
import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.impl.AbstractDataResult;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.DateTime;

public class TariffHistoryWithCostDataResultImpl
        extends AbstractDataResult<TariffHistoryWithCostItemDataResult>
        implements TariffHistoryWithCostDataResult {

    public TariffHistoryWithCostDataResultImpl(DateTime beginDate, DateTime endDate) {
        super(MeasureDataType.MAP.getMeasureDataType(),
                KindAggregateType.VALUE, PeriodAggregateType.ITEM, beginDate, endDate);
    }

    @CoverageIgnore(reason = "trivial")
    public void pushData(List<MeasureItem> values) {
        // do nothing
    }

    /**
     * A second change on the same date replaces the tariff held there, and the new tariff's cost
     * starts as null.
     */
    public void pushTariffChange(Long dateMillis, Integer value) {
        if (!dataResult.containsKey(dateMillis)) {
            dataResult.put(dateMillis, createItemDataResult(new DateTime(dateMillis)));
        }

        dataResult.get(dateMillis).updateItemResult(new TariffItemImpl(value, null));
    }

    /**
     * Entries in [fromDateMillis, toDateMillis) whose tariff id matches get the cost, and a null
     * bound leaves that side open. For example, with changes at 100 (tariff 1) and 300 (tariff 2),
     * pushTariffCost(150, 250, 1, 0.5) finds no entry in range. It then finds tariff 1 at 100,
     * before 150, and adds an entry at 150 with tariff 1 and cost 0.5, while the entry at 100
     * keeps its earlier cost.
     */
    public void pushTariffCost(Long fromDateMillis, Long toDateMillis, Integer tariffId, Double cost) {
        // Update tariff with cost
        if (fromDateMillis != null || toDateMillis != null) {
            // Get subMap to search
            SortedMap<Long, TariffHistoryWithCostItemDataResult> subTariffChange;
            if (toDateMillis == null) {
                subTariffChange = dataResult.tailMap(fromDateMillis);
            } else if (fromDateMillis == null) {
                subTariffChange = dataResult.headMap(toDateMillis);
            } else {
                subTariffChange = dataResult.subMap(fromDateMillis, toDateMillis);
            }

            // Apply cost for each iTem
            for (Map.Entry<Long, TariffHistoryWithCostItemDataResult> tariffChange : subTariffChange.entrySet()) {
                if (tariffChange.getValue().getTariff().getId().equals(tariffId)) {
                    tariffChange.getValue().getTariff().setCost(cost);
                }
            }
        }

        // Add start period data
        if (fromDateMillis != null) {
            // lowerEntry is strictly before from; an existing entry exactly at from is handled by
            // the loop above and is kept here.
            Map.Entry<Long, TariffHistoryWithCostItemDataResult> previousTariffChange = dataResult.lowerEntry(fromDateMillis);
            // if same tariff at start, update result
            if (previousTariffChange != null && !dataResult.containsKey(fromDateMillis)) {
                // Nothing is added when the tariff in force before the period start is a different
                // one, or when no change comes before it.
                if (previousTariffChange.getValue().getTariff().getId().equals(tariffId)) {
                    TariffHistoryWithCostItemDataResult newEntry = createItemDataResult(new DateTime(fromDateMillis));
                    newEntry.updateItemResult(new TariffItemImpl(tariffId, cost));
                    dataResult.put(fromDateMillis, newEntry);
                }
            }
        }
    }

    @Override
    public TariffHistoryWithCostItemDataResult createItemDataResult(DateTime date) {
        return new TariffHistoryWithCostItemDataResultImpl(date);
    }

    public List<TariffHistoryWithCostItemDataResult> getData() {
        return getDataInternal();
    }

}
