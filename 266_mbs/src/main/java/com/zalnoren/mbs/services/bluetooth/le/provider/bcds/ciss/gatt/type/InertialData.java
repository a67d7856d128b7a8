package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils.BitUtils;

/**
 * Immutable container for the contents of Inertial Data Characteristic.
 * 
 */
public final class InertialData {
    
    private static final BitUtils.Endianness ENDIANNESS = BitUtils.Endianness.BIG;

    // Offset 0: 2 bytes/16 bits: signed integer.
    // - LSB = 1mg.
    private final int accelerometerX;
    
    // Offset 2: 2 bytes/16 bits: signed integer.
    // - LSB = 1mg.
    private final int accelerometerY;
    
    // Offset 4: 2 bytes/16 bits: signed integer.
    // - LSB = 1mg.
    private final int accelerometerZ;
    
    // Offset 6: three 12-bit values packed into the following 36 bits.
    private final int gyroscopeX;
    private final int gyroscopeY;
    private final int gyroscopeZ;
    
    // Offset 10: X and Y are 14-bit values packed right after the gyroscope bits;
    // Z is the 16-bit value at offset 14.
    private final int magnetometerX;
    private final int magnetometerY;
    private final int magnetometerZ;
    
    // Offset 16: Packet Counter, 1 byte.
    private final int packetCounter;
      
    private final byte[] data;
    
    
    /**
     * Returns a new InertialData object from its binary representation.
     * @param data  the binary representation.
     */
    public InertialData(byte[] data) {
        this.data = data;        
        // The accelerometer values use code 34, which differs from the 18 used for the gyroscope
        // and magnetometer words; the field comments describe these accelerometer values as
        // signed.
        this.accelerometerX = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 34, 0x00);
        this.accelerometerY = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 34, 0x02);
        this.accelerometerZ = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 34, 0x04);

        // The three gyroscope values are 12 bits each, packed big-endian across the 16-bit words
        // at 6, 8 and 10. X is the top 12 bits of word 6; Y is the low nibble of word 6 followed
        // by the high byte of word 8; Z is the low byte of word 8 followed by the top nibble of
        // word 10. Example: words 0xABCD, 0xEF01, 0x2xxx give X=0xABC, Y=0xDEF and Z=0x012.
        int gyrBits00to15 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 0x06);
        int gyrBits16to31 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 0x08);
        int gyrBits32to47 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 0x0A);
        this.gyroscopeX = gyrBits00to15 >> 4;
        this.gyroscopeY = (gyrBits00to15 & 0x0F) << 8  | gyrBits16to31 >> 8;
        this.gyroscopeZ = (gyrBits16to31 & 0x00FF) << 4 |  gyrBits32to47 >> 12;

        // Word 10 is read again here because its top nibble belongs to gyroscope Z and its low 12
        // bits start magnetometer X. The words are combined by masking and shifting only, so the
        // 12-bit and 14-bit parts come out unsigned.
        int magBits00to15 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 0x0A);
        int magBits16to31 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 18, 0x0C);
        int magBits32to47 = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 34, 0x0E);
        // X is the low 12 bits of word 10 shifted left by 2, plus the top 2 bits of word 12,
        // giving 14 bits. Y is the remaining low 14 bits of word 12.
        this.magnetometerX =(magBits00to15 & 0x0FFF) << 2 | (magBits16to31 & 0xC000) >> 14;
        this.magnetometerY = (magBits16to31 & 0x3FFF);
        this.magnetometerZ = magBits32to47;

        // The packet counter is one byte at offset 16, so the data must be at least 17 bytes long.
        this.packetCounter = BitUtils.characteristicGetIntValue(data, ENDIANNESS, 17, 0x10);
    }
    
    /**
     * Returns value of the accelerometer X.
     * @return  value of the accelerometer X.
     */
    public int getAccelerometerX() { return this.accelerometerX; }
    
    /**
     * Returns value of the accelerometer Y.
     * @return  value of the accelerometer Y.
     */
    public int getAccelerometerY() { return this.accelerometerY; }
    
    /**
     * Returns value of the accelerometer Z.
     * @return  value of the accelerometer Z.
     */
    public int getAccelerometerZ() { return this.accelerometerZ; }
    
    /**
     * Returns value of the gyroscope X.
     * @return  value of the gyroscope X.
     */
    public int getGyroscopeX() { return this.gyroscopeX; }
    
    /**
     * Returns value of the gyroscope Y.
     * @return  value of the gyroscope Y.
     */
    public int getGyroscopeY() { return this.gyroscopeY; }
    
    /**
     * Returns value of the gyroscope Z.
     * @return  value of the gyroscope Z.
     */
    public int getGyroscopeZ() { return this.gyroscopeZ; }
    
    /**
     * Returns value of the magnetometer X.
     * @return  value of the magnetometer X.
     */
    public int getMagnetometerX() { return this.magnetometerX; }
    /**
     * Returns value of the magnetometer Y.
     * @return  value of the magnetometer Y.
     */
    public int getMagnetometerY() { return this.magnetometerY; }
    
    /**
     * Returns value of the magnetometer Z.
     * @return  value of the magnetometer Z.
     */
    public int getMagnetometerZ() { return this.magnetometerZ; }
    
    /**
     * Returns the value of the packet counter.
     * @return Value of the packet counter.
     */
    public int getPacketCounter() { return this.packetCounter; }
    
    /**
     * Returns the binary representation for this object.
     * @return  the binary representation for this object.
     */
    public byte[] getBytesData() {
        // A copy is returned so the bytes held by this object cannot be changed through the
        // result.
        return data.clone();
    }
    
     
    /**
     * String local representation of the object.
     * @return  the object in a string format.
     */
    @Override
    public String toString() {
        final String separator = " \n\t";
        StringBuilder sb = new StringBuilder(100);

        sb.append("[Inertial Data Characteristic]");
        sb.append(separator + "Counter: " + this.packetCounter + " packet(s)");
        sb.append(separator + "Accelerometer: (" + this.accelerometerX + ", " + this.accelerometerY + ", " + this.accelerometerZ + ") mg");
        sb.append(separator + "Gyroscope: (" + this.gyroscopeX + ", " + this.gyroscopeY + ", " + this.gyroscopeZ + ") °/s");
        sb.append(separator + "Magnetometer: (" + this.magnetometerX + ", " + this.magnetometerY + ", " + this.magnetometerZ + ") uT");

        return sb.toString();
    }
    
}
