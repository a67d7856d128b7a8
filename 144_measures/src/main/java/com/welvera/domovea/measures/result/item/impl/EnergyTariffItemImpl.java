/*
 * Holds one tariff's consumption and cost within a dated energy item. A cost given at construction
 * is kept, and the unit cost is derived from it. Later changes to consumption or unit cost
 * recompute the cost as unit cost times consumption, or set it to null when either is missing.
 */
package com.welvera.domovea.measures.result.item.impl;

import com.welvera.domovea.measures.result.item.EnergyTariffItem;
import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class EnergyTariffItemImpl implements EnergyTariffItem {

    private Integer tariffId;
    private Double consumption; // Not round (round is done in Energy)
    private Double cost; // Not round (round is done in Energy)
    private Double unitCost;

    @Constructor({ "id", "consumption", "cost" })
    public EnergyTariffItemImpl(Integer tariffId, Double consumption, Double cost) {
        this.tariffId = tariffId;
        this.consumption = consumption;
        // The "cost" property holds the total cost: it is kept, and the unit cost derived from it
        this.cost = cost;
        // For example, cost 6.0 over consumption 3.0 gives a unit cost of 2.0; a zero or missing
        // consumption leaves the unit cost null.
        this.unitCost = (cost != null && consumption != null && consumption.doubleValue() != 0)
                ? cost / consumption : null;
    }

    @Override
    public Integer getId() {
        return tariffId;
    }

    @Override
    public Double getConsumption() {
        return this.consumption;
    }

    @Override
    public void setConsumption(Double consumption) {
        // An unchanged value skips the recomputation, so a cost given at construction is kept.
        // With unit cost 2.0, moving consumption from 3.0 to 4.0 gives cost 8.0.
        if (this.consumption == null || !this.consumption.equals(consumption)) {
            this.consumption = consumption;
            updateCost();
        }
    }

    @Override
    public void setUnitCost(Double unitCost) {
        if (this.unitCost == null || !this.unitCost.equals(unitCost)) {
            this.unitCost = unitCost;
            updateCost();
        }
    }

    @Override
    public Double getCost() {
        return this.cost;
    }

    private void updateCost() {
        if (this.unitCost != null && this.consumption != null) {
            this.cost = this.unitCost * this.consumption;
        } else {
            this.cost = null;
        }
    }

}
