/*
 * Presents one environmental quantity from the I40 service's environmental data characteristic as
 * a sensor item, selected by the sensor type given to the constructor. getValue reads the value on
 * demand from the characteristic, and envUpdated receives values pushed from decoded
 * notifications. Both paths share the same per-type scaling and wrap the number with the unit
 * resolved once at construction.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.attributes.BluetoothLEAttributes;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EnvironmentalData;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

import java.io.IOException;

public class SensorDC extends AbstractSensor implements Sensor, BluetoothLEAttributes {
    private static final String LOG_HEADER ="[SensorDC]: ";

    private static final String[] PROPERTIES = new String[] {
            "value",
            "range"
    };
    private static final String[] OPERATIONS = new String[0];

    private EnvironmentalDataCharacteristic env;
    private Unit unit;

    public SensorDC(I40Service service, EnvironmentalDataCharacteristic env, AbstractSensor.SensorType type) {
            super(Sensor.class.getName(), PROPERTIES, OPERATIONS, service, env, type);

        // These checks run after the super call because Java requires that call first, so the
        // superclass constructor also receives any null arguments.
        if (service == null) {
            throw new IllegalArgumentException(LOG_HEADER + " service must not be null");
        }

        if (env == null) {
            throw new IllegalArgumentException(LOG_HEADER + " characteristic must not be null");
        }

        this.env = env;
        // Resolved once and reused for every Quantity this sensor produces.
        this.unit = getUnit();
    }

    /**
     * Temperature is divided by 10 and humidity by 100, so raw 235 gives 23.5 and raw 4550 gives
     * 45.5. Illuminance, pressure and noise level pass through unscaled, and any other type yields
     * 0.
     */
    private Number getEnvValue(EnvironmentalData envData) {
        switch (type) {
            case TEMPERATURE:
                return envData.getTemperature()/10f;
            case HUMIDITY:
                return envData.getHumidity()/100f;
            case ILLUMINANCE:
                return envData.getIlluminance();
            case PRESSURE:
                return envData.getPressure();
            case NOISE_LEVEL:
                return envData.getNoiseLevel();
        }
            return 0;
    }

    private Quantity createQuantity(Number value) {
        return new Quantity(value, unit);
    }

    @Override
    public Quantity getValue() throws IOException {
        Number temp;
        try {
            temp = getEnvValue(env.getEnvironmentalData());
        } catch (GattException e) {
            CissItemsProvider.LOG.error(LOG_HEADER + hd.getUID() + " " + e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
        return createQuantity(temp);
    }

    /**
     * Fires a "value" change from already-decoded data without reading the device again.
     */
    void envUpdated(EnvironmentalData envData) {
        Number temp = getEnvValue(envData);
        propertyChanged("value", createQuantity(temp));
    }

    @Override
    public Range getRange() throws IOException {
        // No range is reported for this sensor.
        return null;
    }
}
