/*
 * Wraps a parsed GATT SteResults and exposes it through the item-level SteResults interface. It
 * covers per-axis acceleration mean and variance, temperature, illuminance, per-axis magnetic
 * field strength, six threshold violation flags and a rolling counter. Each getter reads straight
 * from the wrapped object, with no caching, scaling or conversion in this class.
 * ShortTermExperimentImpl creates instances both for getResults calls and for results pushed to
 * steResult.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.SteResults;

public class SteResultsImpl implements SteResults {
    /**
     * Fixed at construction; a null value would fail on the first getter call.
     */
    private final com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteResults data;

    public SteResultsImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteResults data) {
        this.data = data;
    }

    @Override
    public float getAccelerationArithmeticMeanX() {
        return data.getAccelerationArithmeticMeanX();
    }

    @Override
    public float getAccelerationArithmeticMeanY() {
        return data.getAccelerationArithmeticMeanY();
    }

    @Override
    public float getAccelerationArithmeticMeanZ() {
        return data.getAccelerationArithmeticMeanZ();
    }

    @Override
    public float getAccelerationVarianceX() {
        return data.getAccelerationVarianceX();
    }

    @Override
    public float getAccelerationVarianceY() {
        return data.getAccelerationVarianceY();
    }

    @Override
    public float getAccelerationVarianceZ() {
        return data.getAccelerationVarianceZ();
    }

    @Override
    public float getTemperature() {
        return data.getTemperature();
    }

    @Override
    public float getIlluminance() {
        return data.getIlluminance();
    }

    @Override
    public float getMagneticFieldStrengthX() {
        return data.getMagneticFieldStrengthX();
    }

    @Override
    public float getMagneticFieldStrengthY() {
        return data.getMagneticFieldStrengthY();
    }

    @Override
    public float getMagneticFieldStrengthZ() {
        return data.getMagneticFieldStrengthZ();
    }

    @Override
    public boolean hasAccelerationViolation() {
        return data.hasAccelerationViolation();
    }

    @Override
    public boolean hasMagneticFieldStrengthViolation() {
        return data.hasMagneticFieldStrengthViolation();
    }

    @Override
    public boolean hasIlluminanceHighViolation() {
        return data.hasIlluminanceHighViolation();
    }

    @Override
    public boolean hasIlluminanceLowViolation() {
        return data.hasIlluminanceLowViolation();
    }

    @Override
    public boolean hasTemperatureHighViolation() {
        return data.hasTemperatureHighViolation();
    }

    @Override
    public boolean hasTemperatureLowViolation() {
        return data.hasTemperatureLowViolation();
    }

    @Override
    public int getRollingCounter() {
        // Returned unchanged; this class keeps no earlier results to compare against.
        return data.getRollingCounter();
    }

}
