package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Represents Environmental Thresholds Characteristic.
 */
public final class EnvironmentalThresholds {
    /**
     * May be the same array a builder still holds; it stays unchanged because the builder clones
     * before its next write.
     */
    private final byte[] data;

    /** Minimal temperature threshold */
    Float temperatureMinThreshold;
    /** Maximal temperature threshold*/
    Float temperatureMaxThreshold;
    /** Minimal humidity threshold */
    Integer humidityMinThreshold;
    /** Maximal humidity threshold*/
    Integer humidityMaxThreshold;
    /** Minimal pressure threshold */
    Float pressureMinThreshold;
    /** Maximal pressure threshold */
    Float pressureMaxThreshold;

    /**
     * Creates a new object with given data bits.
     * @param data the bit data of the object, cannot be {@code null}
     */
    public EnvironmentalThresholds(byte[] data) {
        // The array is kept as given, not copied, so the caller must not change it afterwards.
        this.data = data;
        // Each of the six fields may come out null when ResolutionUtils treats it as absent, so
        // callers must check before unboxing.
        ResolutionUtils.initEnvironmentalThresholds(data, this);
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMaxThreshold
     * @see #getHumidityMinThreshold
     * @see #getHumidityMaxThreshold
     * @see #getPressureMinThreshold
     * @see #getPressureMaxThreshold
     * @return the field value
     */
    public Float getTemperatureMinThreshold() {
        return temperatureMinThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMinThreshold
     * @see #getHumidityMinThreshold
     * @see #getHumidityMaxThreshold
     * @see #getPressureMinThreshold
     * @see #getPressureMaxThreshold
     * @return the field value
     */
    public Float getTemperatureMaxThreshold() {
        return temperatureMaxThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMinThreshold
     * @see #getTemperatureMaxThreshold
     * @see #getHumidityMaxThreshold
     * @see #getPressureMinThreshold
     * @see #getPressureMaxThreshold
     * @return the field value
     */
    public Integer getHumidityMinThreshold() {
        return humidityMinThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMinThreshold
     * @see #getTemperatureMaxThreshold
     * @see #getHumidityMinThreshold
     * @see #getPressureMinThreshold
     * @see #getPressureMaxThreshold
     * @return the field value
     */
    public Integer getHumidityMaxThreshold() {
        return humidityMaxThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMinThreshold
     * @see #getTemperatureMaxThreshold
     * @see #getHumidityMinThreshold
     * @see #getHumidityMaxThreshold
     * @see #getPressureMaxThreshold
     * @return the field value
     */
    public Float getPressureMinThreshold() {
        return pressureMinThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getTemperatureMinThreshold
     * @see #getTemperatureMaxThreshold
     * @see #getHumidityMinThreshold
     * @see #getHumidityMaxThreshold
     * @see #getPressureMinThreshold
     * @return the field value
     */
    public Float getPressureMaxThreshold() {
        return pressureMaxThreshold;
    }

    /**
     * Returns the bit representation.
     * @return the bit representation, not {@code null}
     */
    public byte[] getBytesData() {
        // A clone, so callers cannot change the bytes this bean was parsed from.
        return data.clone();
    }

    @Override
    public String toString() {
        final String separator = " \n\t";
        StringBuilder sb = new StringBuilder(100);
        sb.append('[').append("Environmental Thresholds Characteristic").append(']');

        // Every threshold is optional, so each line appears only when its value is present; with
        // all six absent only the header is printed.
        if (getTemperatureMinThreshold() != null) {
            sb.append(separator).append("Temperature minimal threshold: ").append(getTemperatureMinThreshold()).append("\u00B0C");
        }
        if (getTemperatureMaxThreshold() != null) {
            sb.append(separator).append("Temperature maximal threshold: ").append(getTemperatureMaxThreshold()).append("\u00B0C");
        }
        if (getHumidityMinThreshold() != null) {
            sb.append(separator).append("Humidity minimal threshold: ").append(getHumidityMinThreshold()).append('%');
        }
        if (getHumidityMaxThreshold() != null) {
            sb.append(separator).append("Humidity maximal threshold: ").append(getHumidityMaxThreshold()).append('%');
        }
        if (getPressureMinThreshold() != null) {
            sb.append(separator).append("Pressure minimal threshold: ").append(getPressureMinThreshold()).append("hPa");
        }
        if (getPressureMaxThreshold() != null) {
            sb.append(separator).append("Pressure maximal threshold: ").append(getPressureMaxThreshold()).append("hPa");
        }
        return sb.toString();
    }

    /**
     * Builds Environmental Thresholds objects.
     */
    public static class Builder extends AbstractBuilder<EnvironmentalThresholds> {
        /**
         * Creates a new builder.
         */
        public Builder() {
            // Six zeroed bytes; a bean built without setters parses whatever all-zero bytes mean
            // for each threshold.
            super(new byte[6]);
        }

        /**
         * Creates a new builder with initialized data from the given object
         * @param obj the object to initialize the builder with
         */
        public Builder(EnvironmentalThresholds obj) {
            // getBytesData already returns a clone, so the builder never shares the source bean's
            // array.
            super(obj.getBytesData());
        }

        @Override
        protected EnvironmentalThresholds createBean() {
            // getData runs before build sets readyToCopy, so this bean gets the current array and
            // the next setter works on a copy.
            return new EnvironmentalThresholds(getData());
        }

        /**
         * Changes field Minimal temperature threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder temperatureMinThreshold(Float threshold) {
            // getData clones first if a bean was already built, so earlier beans keep their
            // values; null is passed on unchanged.
            ResolutionUtils.setEnvironmentalThresholdsTemperatureMinThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Maximal temperature threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder temperatureMaxThreshold(Float threshold) {
            // Same copy-before-write rule as the other setters; null is passed on unchanged.
            ResolutionUtils.setEnvironmentalThresholdsTemperatureMaxThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Minimal humidity threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder humidityMinThreshold(Integer threshold) {
            // Humidity is whole numbers only, unlike the float temperature and pressure
            // thresholds.
            ResolutionUtils.setEnvironmentalThresholdsHumidityMinThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Maximal humidity threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder humidityMaxThreshold(Integer threshold) {
            ResolutionUtils.setEnvironmentalThresholdsHumidityMaxThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Minimal pressure threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder pressureMinThreshold(Float threshold) {
            // Same copy-before-write rule as the other setters; null is passed on unchanged.
            ResolutionUtils.setEnvironmentalThresholdsPressureMinThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Maximal pressure threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder pressureMaxThreshold(Float threshold) {
            ResolutionUtils.setEnvironmentalThresholdsPressureMaxThreshold(getData(), threshold);
            return this;
        }
    }
}
