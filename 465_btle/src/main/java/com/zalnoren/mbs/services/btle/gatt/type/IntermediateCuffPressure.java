package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Defines Intermediate Cuff Pressure object that encapsulates the
 * underlying data as specified in the Intermediate Cuff Pressure governing file.
 */
public class IntermediateCuffPressure extends PressureMeasurement {
    /**
     * Holds the cuff pressure parsed by parseBloodPressureData, which the superclass constructor
     * calls.
     */
    private float intermediate;
    /**
     * Creates IntermediateCuffPressure object according passed value
     * @param data data as received in the BluetoothGattCharacteristic onCharacteristicChanged() callback
     *  according BTLE specification
     * @throws IllegalArgumentException if the provided data are insufficient
     */
    public IntermediateCuffPressure(byte[] data) {
        super(data);
    }

    /**
     * Gets current cuff pressure
     * @return current cuff pressure
     */
    public float getCurrentCuffPressure() {
        return intermediate;
    }

    /*
     * Parses data for intermediate cuff pressure
     * @param offset position of current offset
     * @return offset after parsing
     */
    @Override
    protected int parseBloodPressureData(int offset) {
        // The SFLOAT takes the two bytes just below the offset passed in, and the returned offset
        // tells the caller where parsing stops.
        int newOffset = offset - 2;
        if (newOffset < 0) {
            // Reads the inherited data field, so it must already be assigned when the superclass
            // constructor calls this method.
            throw new IllegalArgumentException("Insufficient data: " + data.length + " for intermediate");
        }
        // 50 = SFLOAT value format
        intermediate = BtUtils.characteristicGetFloatValue(data, 50, newOffset);
        return newOffset;
    }

    /**
     * Gets the information of this IntermediateCuffPressure
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(150);
        sb.append("[BloodPressureMeasurement] flags: ").append(flags).
                append(", intermediate: ").append(intermediate).
                append(", unit: ").append(unit).
                append(", timestamp: ").append(timestamp).
                append(", pulseRate: ").append(pulseRate).
                append(", userID: ").append(userID).
                append(", status: ").append(status);
        return sb.toString();
    }
}
