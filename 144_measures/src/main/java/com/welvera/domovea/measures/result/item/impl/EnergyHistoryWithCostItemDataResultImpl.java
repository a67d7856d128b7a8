/*
 * Holds one date's consumption broken down by tariff, as a set of EnergyTariffItem with at most
 * one item per tariff id, together with the total consumption and total cost over those items.
 * Each change made through this class recomputes both totals from the whole set.
 */
package com.welvera.domovea.measures.result.item.impl;

import com.welvera.domovea.measures.result.item.EnergyHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.result.item.EnergyTariffItem;
import com.welvera.domovea.statistics.result.item.impl.AbstractItemDataResult;
import com.welvera.domovea.utils.MathUtils;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class EnergyHistoryWithCostItemDataResultImpl extends AbstractItemDataResult
        implements EnergyHistoryWithCostItemDataResult {

    /**
     * At most one item per tariff id is kept by updateItemResult's own search, not by the set.
     */
    private Set<EnergyTariffItem> energyTariffItems = new HashSet<EnergyTariffItem>();
    private Double consumption;
    private Double cost;

    public EnergyHistoryWithCostItemDataResultImpl(DateTime date) {
        super(date);
    }

    /**
     * A new tariff id adds the item. A known id keeps the stored item and passes the new item's
     * consumption and cost to setTariffConsumption and setTariffUnitCost, each of which recomputes
     * the totals. Any other type is only logged.
     */
    @Override
    public void updateItemResult(Object newValue) {
        if (newValue instanceof EnergyTariffItem) {
            EnergyTariffItem newEnergyTariffItem = (EnergyTariffItem) newValue;

            // Check if already exist
            boolean alreadyExist = false;
            for (EnergyTariffItem energyTariffItem : energyTariffItems) {
                if (energyTariffItem.getId().equals(newEnergyTariffItem.getId())) {
                    alreadyExist = true;
                }
            }

            // Change data value if new Object
            if (!alreadyExist) {
                energyTariffItems.add(newEnergyTariffItem);
                updateDataInternal();
            } else {
                // Force value only
                setTariffConsumption(newEnergyTariffItem.getId(), newEnergyTariffItem.getConsumption());
                setTariffUnitCost(newEnergyTariffItem.getId(), newEnergyTariffItem.getCost());
            }
        } else {
            logger.warn(String.format("%s : unexpected type.", this.getClass().getName()));
        }
    }

    /**
     * Null means no tariff item has a consumption; otherwise the summed value goes through
     * MathUtils.roundDoubleValue with 4.
     */
    public Double getConsumption() {
        return consumption != null ? MathUtils.roundDoubleValue(consumption, 4) : null;
    }

    public Double getCost() {
        return cost != null ? MathUtils.roundDoubleValue(cost, 4) : null;
    }

    /**
     * The set itself is returned, so items edited through it do not refresh the totals until a
     * method of this class recomputes them.
     */
    public Set<EnergyTariffItem> getTariffs() {
        return energyTariffItems;
    }

    public void setTariffConsumption(int tariffId, Double consumption) {
        // Update cost if modification is detected
        for (EnergyTariffItem energyTariffItem : energyTariffItems) {
            if (energyTariffItem.getId().intValue() == tariffId) {
                // update
                energyTariffItem.setConsumption(consumption);
                // Update values
                updateDataInternal();
            }
        }
    }

    /**
     * The item recomputes its own cost from unit cost and consumption, and the totals follow; an
     * unknown tariff id changes nothing.
     */
    @Override
    public void setTariffUnitCost(int tariffId, Double unitCost) {
        // Update cost if modification is detected
        for (EnergyTariffItem energyTariffItem : energyTariffItems) {
            if (energyTariffItem.getId().intValue() == tariffId) {
                // update
                energyTariffItem.setUnitCost(unitCost);
                // Update values
                updateDataInternal();
            }
        }
    }

    /**
     * Null values are skipped rather than counted as zero, so a total is null only when no item
     * has that value. For example, one item with consumption 2.0 and cost 0.4 and another with
     * consumption 3.0 and no cost give consumption 5.0 and cost 0.4.
     */
    private void updateDataInternal() {
        Double tmpConsumption = null;
        Double tmpCost = null;
        for (EnergyTariffItem energyTariffItem : energyTariffItems) {
            if (energyTariffItem.getConsumption() != null) {
                if (tmpConsumption == null) {
                    tmpConsumption = energyTariffItem.getConsumption();
                } else {
                    tmpConsumption = tmpConsumption + energyTariffItem.getConsumption();
                }
            }

            if (energyTariffItem.getCost() != null) {
                if (tmpCost == null) {
                    tmpCost = energyTariffItem.getCost();
                } else {
                    tmpCost = tmpCost + energyTariffItem.getCost();
                }
            }
        }

        // Update values
        consumption = tmpConsumption;
        cost = tmpCost;
    }
}
