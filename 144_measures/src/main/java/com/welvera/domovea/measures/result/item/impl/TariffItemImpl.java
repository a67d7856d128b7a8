/*
 * Pairs a tariff id with its cost. The id is fixed at construction, while the cost can be changed
 * later through setCost, as the tariff history does when it prices its entries.
 */
package com.welvera.domovea.measures.result.item.impl;

import com.welvera.domovea.measures.result.item.TariffItem;
import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class TariffItemImpl implements TariffItem {

    private Integer tariffId;
    private Double cost;

    @Constructor({ "id", "cost" })
    public TariffItemImpl(Integer tariffId, Double cost) {
        this.tariffId = tariffId;
        this.cost = cost;
    }

    @Override
    public Integer getId() {
        return tariffId;
    }

    public Double getCost() {
        return cost;
    }

    @Override
    public void setCost(Double cost) {
        this.cost = cost;
    }

}
