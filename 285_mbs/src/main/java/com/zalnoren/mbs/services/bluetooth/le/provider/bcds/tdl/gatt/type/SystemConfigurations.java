/*
 * Holds the two one-byte system configuration fields, decoded once from a byte array, plus a
 * Builder that edits a byte array before producing a new instance. The constructor keeps the array
 * it is given and decodes it through ResolutionUtils. Later changes to that array alter
 * getBytesData output but not the decoded getters.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Container of System Configurations characteristic.
 * 
 */
public final class SystemConfigurations {

    private final byte[] data;

    int measurementTimeInterval;
    int initialDelay;

    public SystemConfigurations(byte[] data) {
        super();
        this.data = data;
        ResolutionUtils.initSystemConfigurations(data, this);
    }

    public int getMeasurementTimeInterval() {
        return measurementTimeInterval;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    /**
     * The returned copy keeps callers, including Builder(obj), from changing this instance's bytes
     * through it.
     */
    public byte[] getBytesData() {
        return data.clone();
    }

    @Override
    public String toString() {
        final String separator = " \n\t";

        StringBuilder sb = new StringBuilder(100);
        sb.append('[').append("System Configurations Characteristic").append(']');
        sb.append(separator).append("Measurement time interval: ").append(getMeasurementTimeInterval());
        sb.append(separator).append("Initial delay before starting logging: ").append(getInitialDelay());
        return sb.toString();
    }

    public static class Builder extends AbstractBuilder<SystemConfigurations> {

        public Builder() {
            // Two bytes: the measurement interval at offset 0 and the initial delay at offset 1.
            super(new byte[2]);
        }

        public Builder(SystemConfigurations obj) {
            super(obj.getBytesData());
        }

        @Override
        protected SystemConfigurations createBean() {
            return new SystemConfigurations(getData());
        }

        public Builder measurementTimeInterval(int measurementTimeInterval) {
            ResolutionUtils.setSystemConfigurationsMeasurementTimeInterval(getData(), measurementTimeInterval);
            return this;
        }

        public Builder initialDelay(int initialDelay) {
            ResolutionUtils.setSystemConfigurationsInitialDelay(getData(), initialDelay);
            return this;
        }
    }
}
