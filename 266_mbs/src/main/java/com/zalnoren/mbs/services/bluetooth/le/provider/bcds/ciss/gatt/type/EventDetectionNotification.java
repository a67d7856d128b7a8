package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.helper.CissHelper;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Immutable container for the contents of Event Detection Notification Characteristic.
 * 
 */
public final class EventDetectionNotification {

    // Offset 0: 1 byte(s), four 2-bit event types.
    private final int notificationAcceleration;
    private final int notificationGyroscope;
    private final int notificationMagnetic;
    private final int notificationTemperature;
    
    // Offset 1: 1 byte(s), four 2-bit event types.
    private final int notificationHumidity;
    private final int notificationPressure;
    private final int notificationLight;
    private final int notificationAcoustic;
    
    private final byte[] data;


    /**
     * Returns a new EventDetectionNotification object from its binary representation.
     * @param data  the binary representation.
     */
    public EventDetectionNotification(byte[] data) {
        // The array is kept by reference rather than copied, so later changes made by the caller
        // show through getBytesData() but not through the already decoded fields.
        this.data = data;
        
        // The same four-field layout is used in both bytes: bits 0-1, 2-3, 4-5 and 6-7, each
        // masked and shifted down to a value from 0 to 3. Example: 0xE4 (0b11100100) gives
        // acceleration 0, gyroscope 1, magnetic 2 and temperature 3.
        int val = BtUtils.characteristicGetIntValue(data, 17, 0);
        this.notificationAcceleration = val & 0x0003;
        this.notificationGyroscope = (val & 0x000C) >> 2; 
        this.notificationMagnetic = (val & 0x0030) >> 4;
        this.notificationTemperature = (val & 0x00C0) >> 6;
        
        // Byte 1 holds humidity, pressure, light and acoustic in the same bit positions as byte 0,
        // so the data must have at least two bytes.
        val = BtUtils.characteristicGetIntValue(data, 17, 1);
        this.notificationHumidity = val & 0x0003; 
        this.notificationPressure = (val & 0x000C) >> 2;
        this.notificationLight = (val & 0x0030) >> 4;
        this.notificationAcoustic = (val & 0x00C0) >> 6;
    }

    
    /**
     * Returns value of Acceleration Event Type field.
     * @return  value of Acceleration Event Type field.
     */
    public int getNotificationAcceleration() { return this.notificationAcceleration; }
    
    /**
     * Returns value of Gyroscope Event Type field.
     * @return  value of Gyroscope Event Type field.
     */
    public int getNotificationGyroscope() { return this.notificationGyroscope; }
    
    /**
     * Returns value of Magnetic Event Type field.
     * @return  value of Magnetic Event Type field.
     */
    public int getNotificationMagnetic() { return this.notificationMagnetic; }
    
    /**
     * Returns value of Temperature Event Type field.
     * @return  value of Temperature Event Type field.
     */
    public int getNotificationTemperature() { return this.notificationTemperature; }
    
    /**
     * Returns value of Humidity Event Type field.
     * @return  value of Humidity Event Type field.
     */
    public int getNotificationHumidity() { return this.notificationHumidity; }
    
    /**
     * Returns value of Pressure Event Type field.
     * @return  value of Pressure Event Type field.
     */
    public int getNotificationPressure() { return this.notificationPressure; }
    
    /**
     * Returns value of Light Event Type field.
     * @return  value of Light Event Type field.
     */
    public int getNotificationLight() { return this.notificationLight; }
    
    /**
     * Returns value of Acoustic Event Type field.
     * @return  value of Acoustic Event Type field.
     */
    public int getNotificationAcoustic() { return this.notificationAcoustic; }
    
    /**
     * Returns the binary representation for this object.
     * @return  the binary representation for this object.
     */
    public byte[] getBytesData() {
        // A copy is returned so callers cannot change the stored bytes.
        return data.clone();
    }

    /**
     * String local representation of the object.
     * @return  the object in a string format.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        sb.append('[').append("Event Detection Notification Characteristic").append(']');
        sb.append("\n\tAcceleration sensor event: ").append(readableEventType(this.notificationAcceleration));
        sb.append("\n\tGyroscope sensor event: ").append(readableEventType(this.notificationGyroscope));
        sb.append("\n\tMagnetic sensor event: ").append(readableEventType(this.notificationMagnetic));
        sb.append("\n\tTemperature sensor event: ").append(readableEventType(this.notificationTemperature));
        sb.append("\n\tHumidity sensor event: ").append(readableEventType(this.notificationHumidity));
        sb.append("\n\tPressure sensor event: ").append(readableEventType(this.notificationPressure));
        sb.append("\n\tLight sensor event: ").append(readableEventType(this.notificationLight));
        sb.append("\n\tAcoustic sensor event: ").append(readableEventType(this.notificationAcoustic));

        return sb.toString();
    }
    
    private String readableEventType(int eventType) {
        // Prefixing the description with the binary form keeps the raw two-bit code visible even
        // when the description is generic.
        return "(0b" + Integer.toBinaryString(eventType) + ") " +
               CissHelper.getCissNotificationEventTypeDescription(eventType);
    }
    
}
