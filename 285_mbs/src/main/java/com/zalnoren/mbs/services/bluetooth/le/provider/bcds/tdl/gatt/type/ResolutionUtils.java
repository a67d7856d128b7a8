/*
 * Converts between raw characteristic bytes and the decoded fields of the sensor beans, in both
 * directions. Each init method reads fixed byte offsets through BtUtils and writes the results
 * straight into the package-visible fields of the bean passed in. Each set method encodes one
 * value into a fixed offset of a byte array owned by the caller. The private helpers hold the
 * scaling rules. For nullable single-byte fields, raw 0xFF stands for null, and the accepted input
 * ranges keep every real encoded value below 255, so the two never collide.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Utility class for resolving the characteristics values.
 * 
 */
final class ResolutionUtils {

    /**
     * Masks shared by the violation byte and the self-test byte; they are positive, so a masked
     * result above zero means the bit is set.
     */
    private static final byte BIT0 = 0x01;
    private static final byte BIT1 = 0x02;
    private static final byte BIT2 = 0x04;
    private static final byte BIT3 = 0x08;
    private static final byte BIT4 = 0x10;
    private static final byte BIT5 = 0x20;

    private ResolutionUtils() {
    }

    /**
     * Offsets 14 and 15 are not read here.
     */
    static void initLoggingSummary(byte[] data, LoggingSummary bean) {
        // Only the six low bits are decoded; for example 0x05 sets pressureViolation and
        // humidityViolation.
        int violations = BtUtils.characteristicGetIntValue(data, 17, 0);
        bean.pressureViolation = (violations & BIT0) > 0;
        bean.temperatureViolation = (violations & BIT1) > 0;
        bean.humidityViolation = (violations & BIT2) > 0;
        bean.shockViolation = (violations & BIT3) > 0;
        bean.tiltViolation = (violations & BIT4) > 0;
        bean.illuminanceViolation = (violations & BIT5) > 0;
        bean.pressureMin = ResolutionUtils.resolutionToPressure(BtUtils.characteristicGetIntValue(data, 17, 1));
        bean.pressureMax = ResolutionUtils.resolutionToPressure(BtUtils.characteristicGetIntValue(data, 17, 2));
        bean.temperatureMin = ResolutionUtils.resolutionToTemperature(BtUtils.characteristicGetIntValue(data, 17, 3));
        bean.temperatureMax = ResolutionUtils.resolutionToTemperature(BtUtils.characteristicGetIntValue(data, 17, 4));
        bean.humidityMin = ResolutionUtils.resolutionToHumidity(BtUtils.characteristicGetIntValue(data, 17, 5));
        bean.humidityMax = ResolutionUtils.resolutionToHumidity(BtUtils.characteristicGetIntValue(data, 17, 6));
        bean.periodicViolationCounter = BtUtils.characteristicGetIntValue(data, 17, 7);
        bean.shockViolationCounter = BtUtils.characteristicGetIntValue(data, 17, 8);
        // The only read here with second argument 18, and the next read starts at offset 11, so
        // shock energy covers offsets 9 and 10.
        bean.shockEnergy = ResolutionUtils.resolutionToEnergy(BtUtils.characteristicGetIntValue(data, 18, 9));
        bean.shockAcceleration = ResolutionUtils
                .resolutionToAcceleration(BtUtils.characteristicGetIntValue(data, 17, 11));
        bean.tiltViolationCounter = BtUtils.characteristicGetIntValue(data, 17, 12);
        bean.tiltMax = BtUtils.characteristicGetIntValue(data, 17, 13);
        // The low nibble holds four failure flags and the high nibble the illuminance value; 0x53
        // gives environmental and accelerometer failures and illuminanceValue 5.
        int selfTestResult = BtUtils.characteristicGetIntValue(data, 17, 16);
        bean.environmentalSensorFailed = (selfTestResult & BIT0) > 0;
        bean.accelerometerSensorFailed = (selfTestResult & BIT1) > 0;
        bean.externalFlashFailed = (selfTestResult & BIT2) > 0;
        bean.temperatureSensorFailed = (selfTestResult & BIT3) > 0;
        bean.illuminanceValue = (byte) (((selfTestResult & 0xFF) >> 4));
    }

    static void initTimeSummary(byte[] data, TimeSummary bean) {
        bean.startTime = BtUtils.characteristicGetIntValue(data, 20, 0);
        bean.endTime = BtUtils.characteristicGetIntValue(data, 20, 4);
    }

    static void initSystemConfigurations(byte[] data, SystemConfigurations bean) {
        bean.measurementTimeInterval = BtUtils.characteristicGetIntValue(data, 17, 0);
        bean.initialDelay = BtUtils.characteristicGetIntValue(data, 17, 1);
    }

    /**
     * Only the first byte of the encoded result is kept and written at offset 0, the slot
     * initSystemConfigurations reads back.
     */
    static void setSystemConfigurationsMeasurementTimeInterval(byte[] data, int measurementTimeInterval) {
        data[0] = BtUtils.characteristicSetIntValue(measurementTimeInterval, 17)[0];
    }

    /**
     * Offset 1 matches the initialDelay read, so data needs at least two bytes.
     */
    static void setSystemConfigurationsInitialDelay(byte[] data, int initialDelay) {
        data[1] = BtUtils.characteristicSetIntValue(initialDelay, 17)[0];
    }

    static void initEnvironmentalThresholds(byte[] data, EnvironmentalThresholds bean) {
        bean.temperatureMinThreshold = ResolutionUtils.resolutionToTemperature(BtUtils
                .characteristicGetIntValue(data, 17, 0));
        bean.temperatureMaxThreshold = ResolutionUtils.resolutionToTemperature(BtUtils
                .characteristicGetIntValue(data, 17, 1));
        bean.humidityMinThreshold = ResolutionUtils.resolutionToHumidity(BtUtils
                .characteristicGetIntValue(data, 17, 2));
        bean.humidityMaxThreshold = ResolutionUtils.resolutionToHumidity(BtUtils
                .characteristicGetIntValue(data, 17, 3));
        bean.pressureMinThreshold = ResolutionUtils.resolutionToPressure(BtUtils
                .characteristicGetIntValue(data, 17, 4));
        bean.pressureMaxThreshold = ResolutionUtils.resolutionToPressure(BtUtils
                .characteristicGetIntValue(data, 17, 5));
    }

    /**
     * These setters write one byte each at offsets 0 to 5, so data must hold at least six bytes; a
     * null threshold is stored as 0xFF and reads back as null.
     */
    static void setEnvironmentalThresholdsTemperatureMinThreshold(byte[] data, Float threshold) {
        data[0] = ResolutionUtils.temperatureToResolution(threshold);
    }

    static void setEnvironmentalThresholdsTemperatureMaxThreshold(byte[] data, Float threshold) {
        data[1] = ResolutionUtils.temperatureToResolution(threshold);
    }

    static void setEnvironmentalThresholdsHumidityMinThreshold(byte[] data, Integer threshold) {
        data[2] = ResolutionUtils.humidityToResolution(threshold);
    }

    static void setEnvironmentalThresholdsHumidityMaxThreshold(byte[] data, Integer threshold) {
        data[3] = ResolutionUtils.humidityToResolution(threshold);
    }

    static void setEnvironmentalThresholdsPressureMinThreshold(byte[] data, Float threshold) {
        data[4] = ResolutionUtils.pressureToResolution(threshold);
    }

    static void setEnvironmentalThresholdsPressureMaxThreshold(byte[] data, Float threshold) {
        data[5] = ResolutionUtils.pressureToResolution(threshold);
    }

    /**
     * Energy spans offsets 0 and 1, matching the two bytes its setter writes; acceleration, time
     * above threshold and tilt follow at offsets 2, 3 and 4.
     */
    static void initAlgoThresholds(byte[] data, AlgoThresholds bean) {
        bean.energyThreshold = ResolutionUtils.resolutionToEnergy(BtUtils.characteristicGetIntValue(data, 18, 0));
        bean.accelerationThreshold = ResolutionUtils.resolutionToAcceleration(BtUtils.characteristicGetIntValue(data,
                17, 2));
        bean.timeAboveThreshold = BtUtils.characteristicGetIntValue(data, 17, 3) * 2.5f;
        bean.tiltThreshold = ResolutionUtils.resolutionToTilt(BtUtils.characteristicGetIntValue(data, 17, 4));
    }

    /**
     * energyToResolution returns the low byte first, so the low byte goes to offset 0.
     */
    static void setAlgoThresholdsEnergyThreshold(byte[] data, float threshold) {
        byte[] tmp = ResolutionUtils.energyToResolution(threshold);
        data[0] = tmp[0];
        data[1] = tmp[1];
    }

    static void setAlgoThresholdsAccelerationThreshold(byte[] data, Float threshold) {
        data[2] = accelerationToResolution(threshold);
    }

    static void setAlgoThresholdsTimeAboveThreshold(byte[] data, float threshold) {
        // uint8, 2.5msec resolution (2.5msec to 637.5msec)
        if (threshold < 2.5 || threshold > 637.5) {
            throw new IllegalArgumentException("Unsupported value \"" + threshold
                    + "\". The time-above threshold must be in the range 2.5msec up to 637.5msec.");
        }
        // Division truncates, so both 10.0 and 11.0 become raw 4 (11.0 gives 4.4, rounded down);
        // the bounds keep the raw value between 1 and 255.
        data[3] = BtUtils.characteristicSetIntValue((int) (threshold / 2.5), 17)[0];
    }

    static void setAlgoThresholdsTiltThreshold(byte[] data, Integer threshold) {
        data[4] = tiltToResolution(threshold);
    }

    /**
     * Energy has no null sentinel, so raw 3000 gives 300.0.
     */
    private static float resolutionToEnergy(int resolution) {
        return resolution / 10f;
    }

    private static Float resolutionToAcceleration(int resolution) {
        if (resolution == 0xFF) {
            return null;
        }
        return resolution / 10f;
    }

    private static Integer resolutionToTilt(int resolution) {
        if (resolution == 0xFF) {
            return null;
        }
        return resolution;
    }

    /**
     * The sentinel is checked first, so raw 255 never turns into 87.5; raw 130 gives 65 - 40 =
     * 25.0.
     */
    private static Float resolutionToTemperature(int resolution) {
        if (resolution == 0xFF) {
            return null;
        }

        return (resolution / 2f) - 40.0f;
    }

    private static Integer resolutionToHumidity(int resolution) {
        if (resolution == 0xFF) {
            return null;
        }
        return resolution;
    }

    private static Float resolutionToPressure(int resolution) {
        if (resolution == 0xFF) {
            return null;
        }
        // Maps raw 0 to 254 onto 300 to 1100 hPa in steps of 400/127, about 3.15 hPa; raw 127
        // gives 700.0.
        return ((400f * resolution) / 127f) + 300f;
    }

    /**
     * The upper bound scales to 65535, the most two bytes hold; 300.0 becomes 3000, written as
     * bytes 0xB8 and 0x0B.
     */
    private static byte[] energyToResolution(float energy) {
        // uint16
        // 0.1 G resolution. (0 G up to 6553.5 G)
        if (energy < 0 || energy > 6553.5) {
            throw new IllegalArgumentException("Unsupported value \"" + energy
                    + "\". The energy threshold must be in the range 0G up to 6553.5G.");
        }
        return uint16((int) (energy * 10));
    }

    /**
     * Null becomes 255, the read-side sentinel; accepted values map to 10 to 80, so 2.5 becomes
     * 25.
     */
    private static byte accelerationToResolution(Float acceleration) {
        // 0.1 G resolution. (1.0G up to 8.0 G)

        if (acceleration == null) {
            return uint8(255);
        }
        if (acceleration < 1 || acceleration > 8) {
            throw new IllegalArgumentException("Unsupported value \"" + acceleration
                    + "\". The acceleration threshold must be in the range 1.0G up to 8.0G.");
        }

        return uint8((int) (acceleration * 10));
    }

    private static byte tiltToResolution(Integer tilt) {
        // 1° resolution. (0° up to 150°)

        if (tilt == null) {
            return uint8(255);
        }
        if (tilt < 0 || tilt > 150) {
            throw new IllegalArgumentException("Unsupported value \"" + tilt
                    + "\". The tilt threshold must be in the range 0\u00b0 up to 150\u00b0.");
        }
        return uint8(tilt);
    }

    /**
     * -40 maps to 0 and 85 to 250; 25.3 gives 130.6, truncated to 130, which reads back as 25.0.
     */
    private static byte temperatureToResolution(Float temperature) {
        // 0.5°C resolution. (-40°C to 85°C)

        if (temperature == null) {
            return uint8(255);
        }
        if (temperature < -40 || temperature > 85) {
            throw new IllegalArgumentException("Unsupported value \"" + temperature
                    + "\". The threshold temperature must be in the range -40\u00b0C up to 85\u00b0C.");
        }

        // shift into the non-negative range
        temperature += 40;

        return uint8((int) (temperature * 2));
    }

    private static byte humidityToResolution(Integer humidity) {
        // 1% resolution. (0% to 100%)

        if (humidity == null) {
            return uint8(255);
        }
        if (humidity < 0 || humidity > 100) {
            throw new IllegalArgumentException("Unsupported value \"" + humidity
                    + "\". The threshold humidity must be in the range 0% up to 100%.");
        }
        return uint8(humidity);
    }

    /**
     * 1013 gives 127 * 713 / 400 = 226.37, stored as 226, which reads back as about 1011.8, so a
     * round trip can lose up to one step.
     */
    private static byte pressureToResolution(Float pressure) {
        // (300hPa to 1100hPa)

        if (pressure == null) {
            return uint8(255);
        }
        if (pressure < 300 || pressure > 1100) {
            throw new IllegalArgumentException("Unsupported value \"" + pressure
                    + "\". The threshold pressure must be in the range 300hPa up to 1100hPa.");
        }
        return uint8((int) ((127 * (pressure - 300)) / 400));
    }

    /**
     * All callers here range-check first, so inputs stay within 0 to 255.
     */
    private static byte uint8(int value) {
        return (byte) (makeUnsigned(value, 8) & 0xFF);
    }

    private static byte[] uint16(int value) {
        value = makeUnsigned(value, 16);
        byte[] result = new byte[2];
        result[0] = (byte) (value & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        return result;
    }

    /**
     * With size 8, -1 becomes 128 + 127 = 255 and -128 becomes 128 + 0 = 128.
     */
    private static int makeUnsigned(int value, int size) {
        if (value < 0) { // the actual value is unsigned
            value = (1 << (size - 1)) + (value & ((1 << (size - 1)) - 1));
        }
        return value;
    }

}
