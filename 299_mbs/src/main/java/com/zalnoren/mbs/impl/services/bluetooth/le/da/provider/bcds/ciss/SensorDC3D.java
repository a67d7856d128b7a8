/*
 * Presents one three-axis quantity from the I40 service's inertial data characteristic as a sensor
 * item, chosen by sensor type: accelerometer, gyroscope or magnetometer. getValue reads the value
 * over GATT on demand, and inertialUpdated receives decoded notifications. Both paths wrap the
 * value with a unit resolved once at construction.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.InertialData;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

import java.io.IOException;

public class SensorDC3D extends AbstractSensor implements Sensor {
    private static final String LOG_HEADER ="[SensorDC]: ";

    private static final String[] PROPERTIES = new String[] {
            "value",
            "range"
    };
    private static final String[] OPERATIONS = new String[0];

    private InertialDataCharacteristic inertialChar;
    private Unit unit;

    public SensorDC3D(I40Service service, InertialDataCharacteristic inertialDataCharacteristic,
                      AbstractSensor.SensorType sensorType) {
        super(Sensor.class.getName(), PROPERTIES, OPERATIONS, service, inertialDataCharacteristic, sensorType);

        // Runs after super because the super call must come first, so the superclass also sees a
        // null service or characteristic before this check rejects it.
        if (service == null) {
            throw new IllegalArgumentException(LOG_HEADER + " service must not be null");
        }
        if (inertialDataCharacteristic == null) {
            throw new IllegalArgumentException(LOG_HEADER + " characteristic must not be null");
        }
        this.inertialChar = inertialDataCharacteristic;
        // Cached so each Quantity uses the same unit.
        this.unit = getUnit();
    }

    /**
     * Packs the x, y and z readings for the selected type, in that order, into one CompoundNumber
     * with no scaling, so the raw integer values reach the Quantity unchanged. A type outside the
     * three yields the plain number 0 rather than a compound value.
     */
    private Number getInertialValue(InertialData inertialData) {
        switch (type) {
            case ACCELEROMETER:
                int x = inertialData.getAccelerometerX();
                int y = inertialData.getAccelerometerY();
                int z = inertialData.getAccelerometerZ();
                return new CompoundNumber(new Number[] {x, y, z});
            case GYROSCOPE:
                x = inertialData.getGyroscopeX();
                y = inertialData.getGyroscopeY();
                z = inertialData.getGyroscopeZ();
                return new CompoundNumber(new Number[] {x, y, z});
            case MAGNETOMETER:
                x = inertialData.getMagnetometerX();
                y = inertialData.getMagnetometerY();
                z = inertialData.getMagnetometerZ();
                return new CompoundNumber(new Number[] {x, y, z});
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
            temp = getInertialValue(inertialChar.getInertialData());
        } catch (GattException e) {
            CissItemsProvider.LOG.error(LOG_HEADER + hd.getUID() + " " + e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
        return createQuantity(temp);
    }

    /**
     * Publishes a "value" change from notification data without another device read.
     */
    void inertialUpdated(InertialData inertialData) {
        Number temp = getInertialValue(inertialData);
        propertyChanged("value", createQuantity(temp));
    }

    @Override
    public Range getRange() throws IOException {
        // This sensor reports no range.
        return null;
    }
}
