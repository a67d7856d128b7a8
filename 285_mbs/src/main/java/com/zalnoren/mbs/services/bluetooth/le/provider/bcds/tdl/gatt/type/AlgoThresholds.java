package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Represents Algo Thresholds Characteristic. Allows for changing and storing the threshold settings of the device.
 */
public final class AlgoThresholds {
    /**
     * May be the same array a builder still holds; it stays unchanged because the builder clones
     * before its next write.
     */
    private final byte[] data;

    /** Energy threshold */
    float energyThreshold;
    /** Acceleration threshold */
    Float accelerationThreshold;
    /** Time above threshold */
    float timeAboveThreshold;
    /** Tilt threshold */
    Integer tiltThreshold;

    /**
     * Creates a new object with given data bits.
     * @param data the bit data of the object, cannot be {@code null}
     */
    public AlgoThresholds(byte[] data) {
        // The array is kept as given, not copied, so the caller must not change it afterwards.
        this.data = data;
        // Every field is filled from the bytes, so a bean always matches its getBytesData result.
        ResolutionUtils.initAlgoThresholds(data, this);
    }

    /**
     * Returns the message field value.
     * @see #getAccelerationThreshold
     * @see #getTiltThreshold
     * @return the field value
     */
    public float getEnergyThreshold() {
        return energyThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getEnergyThreshold
     * @see #getTiltThreshold
     * @return the field value
     */
    public Float getAccelerationThreshold() {
        return accelerationThreshold;
    }

    /**
     * Returns the message field value.
     * @see #getEnergyThreshold
     * @see #getAccelerationThreshold
     * @return the field value
     */
    public float getTimeAboveThreshold() {
        return timeAboveThreshold;
    }

    /**
     * Returns the message field value or {@code null} if it is not present.
     * @see #getEnergyThreshold
     * @see #getAccelerationThreshold
     * @return the field value
     */
    public Integer getTiltThreshold() {
        return tiltThreshold;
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
        sb.append('[').append("Algo Thresholds Characteristic").append(']');
        sb.append(separator).append("Energy threshold: ").append(getEnergyThreshold()).append('G');
        // Acceleration and tilt are nullable and are left out of the text when absent; energy and
        // time-above are always printed.
        if (getAccelerationThreshold() != null) {
            sb.append(separator).append("Acceleration threshold : ").append(getAccelerationThreshold()).append('G');
        }
        sb.append(separator).append("Time-above threshold: ").append(getTimeAboveThreshold()).append("msec");
        if (getTiltThreshold() != null) {
            sb.append(separator).append("Tilt threshold: ").append(getTiltThreshold()).append('\u00B0');
        }
        return sb.toString();
    }

    /**
     * Builds Algo Thresholds objects.
     */
    public static class Builder extends AbstractBuilder<AlgoThresholds> {
        /**
         * Creates a new builder.
         */
        public Builder() {
            // Five zeroed bytes; a bean built without setters parses whatever all-zero bytes mean
            // for each field.
            super(new byte[5]);
        }

        /**
         * Creates a new builder with initialized data from the given object
         * @param obj the object to initialize the builder with
         */
        public Builder(AlgoThresholds obj) {
            // getBytesData already returns a clone, so the builder never shares the source bean's
            // array.
            super(obj.getBytesData());
        }

        @Override
        protected AlgoThresholds createBean() {
            // getData runs before build sets readyToCopy, so the bean receives the current array
            // and the next setter works on a copy.
            return new AlgoThresholds(getData());
        }

        /**
         * Changes field Energy threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder energyThreshold(float threshold) {
            // getData clones first if a bean was already built, so earlier beans keep their
            // values.
            ResolutionUtils.setAlgoThresholdsEnergyThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Acceleration threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder accelerationThreshold(Float threshold) {
            // null is passed on unchanged; how absence is encoded is left to ResolutionUtils.
            ResolutionUtils.setAlgoThresholdsAccelerationThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Time-above threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder timeAboveThreshold(float threshold) {
            ResolutionUtils.setAlgoThresholdsTimeAboveThreshold(getData(), threshold);
            return this;
        }

        /**
         * Changes field Tilt threshold value.
         * @param threshold value to be set
         * @return this builder object
         */
        public Builder tiltThreshold(Integer threshold) {
            // null is passed on unchanged, as for acceleration threshold.
            ResolutionUtils.setAlgoThresholdsTiltThreshold(getData(), threshold);
            return this;
        }
    }
}
