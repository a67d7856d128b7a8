/*
 * Decodes a 19-byte sensor event-detection configuration, indexes 0 through 18, into read-only
 * fields, and lets callers produce an edited copy. The constructor reads each field from its fixed
 * offset with BitUtils, using the little-endian setting in ENDIANNESS; the getters and toString
 * expose the parsed values. The nested Builder starts from a clone of an existing object's bytes.
 * Its setters patch single bytes, bits or byte ranges in place and return the builder for
 * chaining, and createBean parses the bytes again into a new object. Each field is written at the
 * same offset and with the same format code that the constructor reads it with.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils.BitUtils;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.helper.CissHelper;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Immutable container for the contents of Event Detection Configuration Characteristic.
 * 
 */
public final class EventDetectionConfiguration {

    /**
     * Shared by the constructor and the Builder's multi-byte setters; the setters branch on it to
     * choose the order in which the encoded bytes are copied.
     */
    private static final BitUtils.Endianness ENDIANNESS = BitUtils.Endianness.LITTLE;

    // Offset 0: 1 byte; a cleared bit means the sensor is enabled.
    private final boolean enableAccelerationSensor;
    /**
     * Each of these flags comes from one bit of byte 0, from bit 1 for the gyroscope up to bit 7
     * for acoustic, and a cleared bit means enabled, as for acceleration.
     */
    private final boolean enableGyroscopeSensor;
    private final boolean enableMagneticSensor;
    private final boolean enableTemperatureSensor;
    private final boolean enableHumiditySensor;
    private final boolean enablePressureSensor;
    private final boolean enableLightSensor;
    private final boolean enableAcousticSensor;
    
    // Offset 1: 1 byte.
    private final int notificationInterfaceMode;
    
    // Offset 2: 1 byte.
    private final boolean enableEventDetectionMode;
    
    // Offset 3: 2 bytes.
    private final int thresholdAcceleration;
    
    // Offset 5: 2 bytes.
    private final int thresholdGyroscope;
    
    // Offset 7: 2 bytes.
    private final int thresholdMagnetometer;
    
    // Offset 9: 1 byte.
    private final int thresholdTemperature;
    
    // Offset 10: 1 byte.
    private final int thresholdHumidity;
    
    // Offset 11: 3 bytes.
    private final int thresholdPressure;
    
    // Offset 14: 3 bytes.
    private final int thresholdLight;
    
    // Offset 17: 2 bytes.
    private final int thresholdAcoustic;
    
    /**
     * Kept as passed in, not copied, so the parsed fields stay fixed while getBytesData reflects
     * the array's current contents.
     */
    private final byte[] data;


    /**
     * Returns a new EventDetectionConfiguration object from its binary representation.
     * @param data  the binary representation.
     */
    public EventDetectionConfiguration(byte[] data) {
        this.data = data;
        
        // Byte 0 is read whole and each mask tests one bit, with a cleared bit giving true. For
        // example, a byte of 0x05 has bits 0 and 2 set, so the acceleration and magnetic sensors
        // come out disabled and the other six enabled.
        int val = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 17, 0);
        this.enableAccelerationSensor = (val & 0x0001) == 0;
        this.enableGyroscopeSensor = (val & 0x0002) == 0;
        this.enableMagneticSensor = (val & 0x0004) == 0;
        this.enableTemperatureSensor = (val & 0x0008) == 0;
        this.enableHumiditySensor = (val & 0x0010) == 0;
        this.enablePressureSensor = (val & 0x0020) == 0;
        this.enableLightSensor = (val & 0x0040) == 0;
        this.enableAcousticSensor = (val & 0x0080) == 0;
        
        // Only the low two bits of byte 1 are kept, so a byte of 0x07 gives mode 3 and the upper
        // six bits are ignored.
        val = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 17, 1);
        this.notificationInterfaceMode = val & 0x0003; 
        
        // Unlike the sensor flags, this bit is not inverted: a set bit 0 in byte 2 means enabled.
        val = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 17, 2);
        this.enableEventDetectionMode = (val & 0x0001) > 0;
        
        // Each threshold is read at the offset given in its field comment. The format code passed
        // with it is the same one the matching Builder setter passes to BtUtils, so both sides use
        // the same code for each field.
        this.thresholdAcceleration = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 3);
        this.thresholdGyroscope = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 5);
        this.thresholdMagnetometer = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 7);
        this.thresholdTemperature = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 33, 9);
        this.thresholdHumidity = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 17, 10);
        this.thresholdPressure = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 19, 11);
        this.thresholdLight = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 19, 14);
        // The acoustic threshold covers bytes 17 and 18, the highest index this class reads or
        // writes.
        this.thresholdAcoustic = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 17);
    }

    
    public boolean isEnableAccelerationSensor() { return this.enableAccelerationSensor; }
    public boolean isEnableGyroscopeSensor() { return this.enableGyroscopeSensor; }
    public boolean isEnableMagneticSensor() { return this.enableMagneticSensor; }
    public boolean isEnableTemperatureSensor() { return this.enableTemperatureSensor; }
    public boolean isEnableHumiditySensor() { return this.enableHumiditySensor; }
    public boolean isEnablePressureSensor() { return this.enablePressureSensor; }
    public boolean isEnableLightSensor() { return this.enableLightSensor; }
    public boolean isEnableAcousticSensor() { return this.enableAcousticSensor; }
    public int getNotificationInterfaceMode() { return this.notificationInterfaceMode; }
    public boolean isEnableEventDetectionMode() { return this.enableEventDetectionMode; }
    public int getThresholdAcceleration() { return this.thresholdAcceleration; }
    public int getThresholdGyroscope() { return this.thresholdGyroscope; }
    public int getThresholdMagnetometer() { return this.thresholdMagnetometer; }
    public int getThresholdTemperature() { return this.thresholdTemperature; }
    public int getThresholdHumidity() { return this.thresholdHumidity; }
    public int getThresholdPressure() { return this.thresholdPressure; }
    public int getThresholdLight() { return this.thresholdLight; }
    public int getThresholdAcoustic() { return this.thresholdAcoustic; }
    /**
     * Returns the binary representation for this object.
     * @return  the binary representation for this object.
     */
    public byte[] getBytesData() {
        // A copy is returned, so changes made by the caller, including those made by a Builder
        // seeded from this object, never reach this object's array.
        return data.clone();
    }

    /**
     * String local representation of the object.
     * @return  the object in a string format.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        sb.append('[').append("Event Detection Configuration Characteristic").append(']');
        sb.append("\n\tAcceleration sensor enabled: ").append(this.enableAccelerationSensor);
        sb.append("\n\tGyroscope sensor enabled: ").append(this.enableGyroscopeSensor);
        sb.append("\n\tMagnetic sensor enabled: ").append(this.enableMagneticSensor);
        sb.append("\n\tTemperature sensor enabled: ").append(this.enableTemperatureSensor);
        sb.append("\n\tHumidity sensor enabled: ").append(this.enableHumiditySensor);
        sb.append("\n\tPressure sensor enabled: ").append(this.enablePressureSensor);
        sb.append("\n\tLight sensor enabled: ").append(this.enableLightSensor);
        sb.append("\n\tAcoustic sensor enabled: ").append(this.enableAcousticSensor);
        // The mode is shown both in binary and with the text CissHelper gives for it.
        sb.append("\n\tNotification mode: ").append(readableInterfaceMode(this.notificationInterfaceMode));
        sb.append("\n\tEvent detection mode enabled: ").append(this.enableEventDetectionMode);
        sb.append("\n\tAcceleration threshold: ").append(this.thresholdAcceleration);
        sb.append("\n\tGyroscope threshold: ").append(this.thresholdGyroscope);
        sb.append("\n\tMagnetometer threshold: ").append(this.thresholdMagnetometer);
        sb.append("\n\tTemperature threshold: ").append(this.thresholdTemperature);
        sb.append("\n\tHumidity threshold: ").append(this.thresholdHumidity);
        sb.append("\n\tPressure threshold: ").append(this.thresholdPressure);
        sb.append("\n\tLight threshold: ").append(this.thresholdLight);
        sb.append("\n\tAcoustic threshold: ").append(this.thresholdAcoustic);

        return sb.toString();
    }
    
    /**
     * For mode 2 this yields "(0b10) " followed by the helper's description.
     * Integer.toBinaryString drops leading zeros, so mode 1 shows as "(0b1)".
     */
    private String readableInterfaceMode(int interfaceMode) {
        return "(0b" + Integer.toBinaryString(interfaceMode) + ") " +
               CissHelper.getCissNotificationInterfaceDescription(interfaceMode);
    }

    /**
     * Helper builder class for Event Detection Configuration Characteristics.
     */
    public static class Builder extends AbstractBuilder<EventDetectionConfiguration> {

        /**
         * The builder is seeded with a clone of the object's bytes, so its setters never modify
         * the source object. The setters index the array from getData directly, up to index 18 in
         * thresholdAcoustic, so an array too short for the index being written throws
         * ArrayIndexOutOfBoundsException.
         */
        public Builder(EventDetectionConfiguration obj) {
            super(obj.getBytesData());
        }

        /**
         * Parses whatever getData holds at the time of the call, through the same constructor used
         * for received data.
         */
        @Override
        protected EventDetectionConfiguration createBean() {
            return new EventDetectionConfiguration(getData());
        }
        
        /**
         * The flag is negated before it is written to bit 0 because the constructor reads a
         * cleared bit as enabled. The other seven sensor setters do the same for bits 1 to 7.
         */
        public Builder enableAccelerationSensor(boolean enableAccelerationSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableAccelerationSensor, data[0], 0);
            return this;
        }

        public Builder enableGyroscopeSensor(boolean enableGyroscopeSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableGyroscopeSensor, data[0], 1);
            return this;
        }

        public Builder enableMagneticSensor(boolean enableMagneticSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableMagneticSensor, data[0], 2);
            return this;
        }

        public Builder enableTemperatureSensor(boolean enableTemperatureSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableTemperatureSensor, data[0], 3);
            return this;
        }

        public Builder enableHumiditySensor(boolean enableHumiditySensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableHumiditySensor, data[0], 4);
            return this;
        }

        public Builder enablePressureSensor(boolean enablePressureSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enablePressureSensor, data[0], 5);
            return this;
        }

        public Builder enableLightSensor(boolean enableLightSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableLightSensor, data[0], 6);
            return this;
        }

        public Builder enableAcousticSensor(boolean enableAcousticSensor) {
            byte[] data = getData();
            data[0] = BitUtils.setUnset(!enableAcousticSensor, data[0], 7);
            return this;
        }
        
        /**
         * The whole of byte 1 is replaced with the first encoded byte, while the constructor keeps
         * only its low two bits, so any higher bits are written but never read back into a field.
         */
        public Builder notificationInterfaceMode(int notificationInterfaceMode) {
            byte[] data = getData();
            data[1] = BtUtils.characteristicSetIntValue(notificationInterfaceMode, 17)[0];
            return this;
        }
        
        /**
         * No negation here, which matches the constructor treating a set bit 0 of byte 2 as
         * enabled.
         */
        public Builder enableEventDetectionMode(boolean enableEventDetectionMode) {
            byte[] data = getData();
            data[2] = BitUtils.setUnset(enableEventDetectionMode, data[2],  0);
            return this;
        }
        
        /**
         * The value is encoded by BtUtils into tempData and two bytes are copied to offsets 3 and
         * 4. With ENDIANNESS set to LITTLE, the else branch runs and keeps tempData's order, while
         * the BIG branch would swap the two bytes. The gyroscope and magnetometer setters follow
         * the same pattern for offsets 5–6 and 7–8.
         */
        public Builder thresholdAcceleration(int thresholdAcceleration) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdAcceleration, 18);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[3] = tempData[1];
                data[4] = tempData[0];
            }
            else {
                data[3] = tempData[0];
                data[4] = tempData[1];
            }
            return this;
        }
        
        public Builder thresholdGyroscope(int thresholdGyroscope) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdGyroscope, 18);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[5] = tempData[1];
                data[6] = tempData[0];
            }
            else {
                data[5] = tempData[0];
                data[6] = tempData[1];
            }
            return this;
        }
        
        public Builder thresholdMagnetometer(int thresholdMagnetometer) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdMagnetometer, 18);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[7] = tempData[1];
                data[8] = tempData[0];
            }
            else {
                data[7] = tempData[0];
                data[8] = tempData[1];
            }
            return this;
        }
        
        /**
         * Temperature and humidity occupy one byte each, so only the first encoded byte is stored,
         * at offset 9 and offset 10 respectively.
         */
        public Builder thresholdTemperature(int thresholdTemperature) {
            byte[] data = getData();
            data[9] = BtUtils.characteristicSetIntValue(thresholdTemperature, 33)[0];
            return this;
        }
        
        public Builder thresholdHumidity(int thresholdHumidity) {
            byte[] data = getData();
            data[10] = BtUtils.characteristicSetIntValue(thresholdHumidity, 17)[0];
            return this;
        }
        
        /**
         * Three encoded bytes fill offsets 11 to 13, and the light setter below does the same for
         * offsets 14 to 16; the BIG branches reverse all three bytes.
         */
        public Builder thresholdPressure(int thresholdPressure) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdPressure, 19);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[11] = tempData[2];
                data[12] = tempData[1];
                data[13] = tempData[0];
            }
            else {
                data[11] = tempData[0];
                data[12] = tempData[1];
                data[13] = tempData[2];
            }
            return this;
        }
        
        public Builder thresholdLight(int thresholdLight) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdLight, 19);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[14] = tempData[2];
                data[15] = tempData[1];
                data[16] = tempData[0];
            }
            else {
                data[14] = tempData[0];
                data[15] = tempData[1];
                data[16] = tempData[2];
            }
            return this;
        }
        
        /**
         * This setter writes offsets 17 and 18, the last two bytes of the layout, in the same way
         * as the acceleration setter.
         */
        public Builder thresholdAcoustic(int thresholdAcoustic) {
            byte[] data = getData();
            byte[] tempData = BtUtils.characteristicSetIntValue(thresholdAcoustic, 18);
            if (ENDIANNESS == BitUtils.Endianness.BIG) {
                data[17] = tempData[1];
                data[18] = tempData[0];
            }
            else {
                data[17] = tempData[0];
                data[18] = tempData[1];
            }
            return this;
        }
    }

}
