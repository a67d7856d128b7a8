/*
 * Tracks an electric meter's current tariff and a map of absolute index per tariff on top of the
 * base energy device's single overall index. The "tariff" and "indexWithTariff" device events are
 * handled here, and all others go to the base class. Indexes only move upward: a reading is stored
 * only when no previous value exists or it is strictly greater. A reading for the current tariff
 * updates both the per-tariff map and the overall index. The map is exposed with string keys.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.ElectricMeter;
import com.welvera.domovea.devices.objects.EnergyIndexWithTariff;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Electric meter device
 *
 */
public class ElectricMeterImpl extends AbstractEnergyDevice implements ElectricMeter {
    /**
     * Returned through getDefaultMaximumDisplayedFlow to the base class.
     */
    private static final double DEFAULT_MAXIMUM_DISPLAYED_FLOW = 10000.0;

    @PropertyReset("tariff")
    protected Integer tariff;

    @PropertyReset("indexMap")
    private Map<Integer, Double> indexMap;

    /**
     * Constructor
     *
     * @param uid the UID of the device
     * @param properties the properties of the device
     * @param factory the factory
     */
    protected ElectricMeterImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
        super(uid, properties, factory);
    }

    @Override
    protected double getDefaultMaximumDisplayedFlow() {
        return DEFAULT_MAXIMUM_DISPLAYED_FLOW;
    }

    @Override
    public final Map<String, Double> getIndexMap() {
        logDebug("getIndexMap : {}", indexMap);
        // Returns a string-keyed copy, which is an empty map rather than null before any tariff
        // index is recorded.
        return toStringDoubleMap(indexMap);
    }

    @Override
    public Double getIndex(Integer tariff) {
        logDebug("getIndex({})", tariff);
        // Null until the first per-tariff index is stored.
        if (indexMap == null) {
            return null;
        }
        return indexMap.get(tariff);
    }

    @Override
    public final Integer getTariff() {
        logDebug("getTariff : {}", tariff);
        return tariff;
    }

    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
        switch (property) {

            case "tariff":
                updateTariff((Integer) newValue);
                break;

            case "indexWithTariff":
                updateIndexWithTariff((EnergyIndexWithTariff) newValue);
                break;

            default:
                super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
                break;
        }
    }

    /**
     * @param newValue The new indexWithTariff value from device event
     */
    private void updateIndexWithTariff(EnergyIndexWithTariff newValue) {
        logInfo("ElectricMeterImpl.updateIndexWithTariff : {}", newValue);
        // Only non-negative indexes for tariffs 0 to 254 are accepted; anything else, such as
        // tariff 255, is logged and dropped.
        if (newValue != null && newValue.getIndex() >= 0 && newValue.getTariff() >= 0 && newValue.getTariff() <= 254) {

            double newIndex = getNewIndexDirect(newValue.getIndex());

            Double oldIndex = getIndex(newValue.getTariff());
            // Readings must increase: with a stored 1200.0, a new 1150.0 is ignored and a new
            // 1250.0 is stored.
            if (oldIndex == null || newIndex > oldIndex) {
                updateIndexOfTariff(newValue.getTariff(), newIndex);
                // The overall index follows only readings for the tariff currently in force.
                if (tariff != null && newValue.getTariff() == tariff) {
                    updateIndexAbsoluteValue(newIndex, oldIndex);
                }
            }
        } else {
            logWarn("IndexWithTariff value is incorrect [{}]", newValue);
        }
    }

    @Override
    protected void updateIndex(Number newValue) {
        logInfo("ElectricMeterImpl.updateIndex : {}", newValue);
        if (newValue != null && !(newValue.doubleValue() < 0)) {

            double newIndex = getNewIndex(newValue);
            // The comparison baseline is the current tariff's index when a tariff is known,
            // otherwise the overall index.
            Double oldIndex = tariff == null ? getIndex() : getIndex(tariff);
            if (oldIndex == null || newIndex > oldIndex) {
                updateIndexAbsoluteValue(newIndex, oldIndex);
                // Mirrors the accepted reading into the current tariff's map entry.
                if (tariff != null) {
                    updateIndexOfTariff(tariff, newIndex);
                }
            }
        } else {
            logWarn("Index value is incorrect [{}]", newValue);
        }
    }

    /**
     * Update the index map with the index of the given tariff and fire the new map
     *
     * @param tariffId id of the tariff to set the index
     * @param newIndex New tariff's index absolute value
     */
    private void updateIndexOfTariff(int tariffId, double newIndex) {
        Map<Integer, Double> oldMap;
        // A snapshot is taken before mutation so the event carries the previous contents; it is
        // null on first use.
        if (this.indexMap == null) {
            oldMap = null;
            this.indexMap = new HashMap<>();
        } else {
            oldMap = new HashMap<>(this.indexMap);
        }
        this.indexMap.put(tariffId, newIndex);
        fireUpdatedValue("indexMap", toStringDoubleMap(this.indexMap), toStringDoubleMap(oldMap));
    }

    /**
     * @param tariff The new tariff value
     */
    protected void updateTariff(Integer tariff) {
        logInfo("updateTariff : {}", tariff);
        Integer oldValue = this.tariff;
        this.tariff = tariff;
        propertyChanged("tariff", this.tariff, oldValue, false);
        // Switching tariff sets the overall index to that tariff's stored index, with the previous
        // overall index as the old value. This passes null when no reading exists for the new
        // tariff.
        updateIndexAbsoluteValue(getIndex(this.tariff), getIndex());
    }

    /**
     * Convert an index map
     *
     * @param map the original map
     * @return the new map with integer key converted in string
     */
    private Map<String, Double> toStringDoubleMap(Map<Integer, Double> map) {
        // Always returns a new map with keys converted by Integer.toString, so {1=350.5} becomes
        // {"1"=350.5}.
        Map<String, Double> copy = new HashMap<>();
        if (map != null) {
            for (Map.Entry<Integer, Double> e : map.entrySet()) {
                copy.put(Integer.toString(e.getKey()), e.getValue());
            }
        }
        return copy;
    }
}
