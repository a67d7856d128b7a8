/*
 * Presents an SCD short-term experiment GATT service as a ShortTermExperiment item, with a
 * readable results property and a readable and writable configuration. Reads and writes go through
 * the inherited get and run helpers. Configuration is translated field by field between the GATT
 * type and the item type, with the two sensor output data rates mapped between raw integer codes
 * and enums. Results arrive either through getResults or as raw bytes pushed to steResult, which
 * publishes them as a change of the results property.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.ShortTermExperiment;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.SteConfiguration;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.SteResults;

import java.io.IOException;

public class ShortTermExperimentImpl extends AbstractItem implements ShortTermExperiment {
    private static final String[] PROPERTIES = { "results", "configuration" };
    /**
     * No operations are offered, only the two properties.
     */
    private static final String[] OPERATIONS = new String[0];

    private com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment service;

    public ShortTermExperimentImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment service) {
        super(ShortTermExperiment.class.getName(), PROPERTIES, OPERATIONS, service.getUuid(), service.getAssignedName());
        this.service = service;
    }

    @Override
    public SteResults getResults() throws IOException {
        return new SteResultsImpl(get(() -> service.getResultsCharacteristic().getResults()));
    }

    @Override
    public SteConfiguration getConfiguration() throws IOException {
        // The conversion runs on the value get returns, so an unknown ODR code surfaces here as an
        // IllegalArgumentException rather than inside get.
        return toSteConfiguration(get(() -> service.getConfigurationCharacteristic().getConfiguration()));
    }

    @Override
    public void setConfiguration(SteConfiguration value) throws IOException {
        // The conversion happens inside the run callback, so an IllegalArgumentException, or a
        // NullPointerException for a null ODR, arises there.
        run(() -> service.getConfigurationCharacteristic().setConfiguration(fromSteConfiguration(value)));
    }

    private static SteConfiguration toSteConfiguration(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteConfiguration value) {
        return new SteConfiguration(value.getUnixTime(), value.isAccelerometerSensorEnabled(), value.isMagnetometerSensorEnabled(), value.isLightSensorEnabled(), value.isTemperatureSensorEnabled(),
                toAccelerometerSensorOdr(value.getAccelerometerSensorOdr()), toLightSensorOdr(value.getLightSensorOdr()), value.getAccelerationThreshold(), value.getIlluminanceLowThreshold(),
                value.getIlluminanceHighThreshold(), value.getMagneticFieldStrengthThreshold(), value.getTemperatureLowThreshold(), value.getTemperatureHighThreshold(),
                value.isAccelerationToFlashEnabled(), value.isMagneticFieldStrengthToFlashEnabled(), value.isIlluminanceToFlashEnabled(), value.isTemperatureToFlashEnabled(),
                value.getFreeBytesInSerialFlash());
    }

    /**
     * The builder receives no free-bytes value; that field is carried only in the read direction.
     */
    private static com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteConfiguration fromSteConfiguration(SteConfiguration value) {
        return new com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteConfiguration.Builder().unixTime(value.getUnixTime())
                .accelerometerSensorOdr(fromAccelerometerSensorOdr(value.getAccelerometerSensorOdr())).lightSensorOdr(fromLightSensorOdr(value.getLightSensorOdr()))
                .enableAccelerometerSensor(value.isAccelerometerSensorEnabled()).enableMagnetometerSensor(value.isMagnetometerSensorEnabled()).enableLightSensor(value.isLightSensorEnable())
                .enableTemperatureSensor(value.isTemperatureSensorEnable()).accelerationThreshold(value.getAccelerationThreshold())
                .illuminanceLowThreshold(value.getIlluminanceLowThreshold()).illuminanceHighThreshold(value.getIlluminanceHighThreshold())
                .magneticFieldStrengthThreshold(value.getMagneticFieldStrengthThreshold()).temperatureLowThreshold(value.getTemperatureLowThreshold())
                .temperatureHighThreshold(value.getTemperatureHighThreshold()).enableAccelerationToFlash(value.isAccelerationToFlashEnabled())
                .enableMagneticFieldStrengthToFlash(value.isMagneticFieldStrengthToFlashEnabled()).enableIlluminanceToFlash(value.isIlluminanceToFlashEnabled())
                .enableTemperatureToFlash(value.isTemperatureToFlashEnabled()).build();
    }

    /**
     * Codes 0 to 4 map to 400, 800, 1600, 3200 and 6400 Hz, each step doubling the rate; for
     * example, code 2 gives ODR_1600HZ. Any other code throws IllegalArgumentException.
     */
    private static SteConfiguration.AccelerometerSensorOdr toAccelerometerSensorOdr(int odr) {
        switch (odr) {
            case 0:
                return SteConfiguration.AccelerometerSensorOdr.ODR_400HZ;
            case 1:
                return SteConfiguration.AccelerometerSensorOdr.ODR_800HZ;
            case 2:
                return SteConfiguration.AccelerometerSensorOdr.ODR_1600HZ;
            case 3:
                return SteConfiguration.AccelerometerSensorOdr.ODR_3200HZ;
            case 4:
                return SteConfiguration.AccelerometerSensorOdr.ODR_6400HZ;
        }
        throw new IllegalArgumentException(
                "Unsupported value \"" + odr + "\". The supported accelerometer ODR are: 400Hz(0), 800Hz(1), 1600Hz(2), 3200Hz(3) or 6400Hz(4).");
    }

    /**
     * Inverse of toAccelerometerSensorOdr, so reading a configuration and writing it back
     * unchanged keeps the same code. A null enum throws NullPointerException from the switch.
     */
    private static int fromAccelerometerSensorOdr(SteConfiguration.AccelerometerSensorOdr odr) {
        switch (odr) {
            case ODR_400HZ:
                return 0;
            case ODR_800HZ:
                return 1;
            case ODR_1600HZ:
                return 2;
            case ODR_3200HZ:
                return 3;
            case ODR_6400HZ:
                return 4;
        }
        throw new IllegalArgumentException("Unsupported value \"" + odr + "\". The supported accelerometer ODR are: 400Hz(0), 800Hz(1), 1600Hz(2), 3200Hz(3) or 6400Hz(4).");
    }

    /**
     * Only 0 and 16 (0x10) are valid, and 16 gives ODR_800MS; any other code, such as 1, throws
     * IllegalArgumentException.
     */
    private static SteConfiguration.LightSensorOdr toLightSensorOdr(int odr) {
        switch (odr) {
            case 0:
                return SteConfiguration.LightSensorOdr.ODR_100MS;
            case 16:
                return SteConfiguration.LightSensorOdr.ODR_800MS;
        }
        throw new IllegalArgumentException("Unsupported value \"" + odr + "\". The supported light ODR are: 100ms(0x00) or 800ms(0x10)");
    }

    /**
     * Inverse mapping: ODR_800MS becomes 0x10, which is 16, matching toLightSensorOdr.
     */
    private static int fromLightSensorOdr(SteConfiguration.LightSensorOdr odr) {
        switch (odr) {
            case ODR_100MS:
                return 0;
            case ODR_800MS:
                return 0x10;
        }
        throw new IllegalArgumentException("Unsupported value \"" + odr + "\". The supported light ODR are: 100ms(0x00) or 800ms(0x10)");
    }

    /**
     * Parses the notified bytes into the GATT SteResults and publishes them under "results", the
     * name listed in PROPERTIES, so listeners see the same type that getResults returns.
     */
    void steResult(byte[] result) {
        propertyChanged("results", new SteResultsImpl(new com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteResults(result)));
    }

}
