package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is representation of the value of Reference Time Information 
 * characteristic of the BLE SDK. It extracts information about Reference Time Information from the raw byte-array data.
 * 
 *  <p>Contains values for Reference Time Source.
 */
public class ReferenceTimeInfomation {
    /**
     * These accuracy values are special codes rather than measurements.
     */
    public static final short ACCURACY_OUT_OF_RANGE = 254;
    
    public static final short ACCURACY_UNKNOWN = 255;
    
    /** if the Source is unknown */
    private static final short VALUE_UNKNOWN = 0;
    public  static final Source UNKNOWN = new Source(
            VALUE_UNKNOWN, "Unknown"); 
    
    /**  if the Source is Network Time Protocol */
    private static final short VALUE_NETWORK_TIME_PROTOCOL = 1;
    public static final Source NETWORK_TIME_PROTOCOL = new Source(
            VALUE_NETWORK_TIME_PROTOCOL, "Network Time Protocol");
    
    /**  if the Source is GPS */
    private static final short VALUE_GPS = 2;
    public static final Source GPS = new Source(
            VALUE_GPS, "GPS");
    
    /**  if the Source is Radio Time Signal */
    private static final short VALUE_RADIO_TIME_SIGNAL = 3;
    public static final Source RADIO_TIME_SIGNAL = new Source(
            VALUE_RADIO_TIME_SIGNAL, "Radio Time Signal");
    
    /**  if the Source is Manual */
    private static final short VALUE_MANUAL = 4;
    public static final Source MANUAL = new Source(
            VALUE_MANUAL, "Manual");
    
    /**  if the Source is Atomic Clock */
    private static final short VALUE_ATOMIC_CLOCK = 5;
    public static final Source ATOMIC_CLOCK = new Source(
            VALUE_ATOMIC_CLOCK, "Atomic Clock");
    
    /**  if the Source is Cellular Network */
    private static final short VALUE_CELLULAR_NETWORK = 6;
    public static final Source CELLULAR_NETWORK = new Source(
            VALUE_CELLULAR_NETWORK, "Cellular Network");

    /** Holds the group of available instances regarding the source. */
    private static final Map<Short, Source> SOURCE_INSTANCES = new HashMap<Short, Source>();
    
    static {
        SOURCE_INSTANCES.put(new Short(VALUE_UNKNOWN), UNKNOWN);
        SOURCE_INSTANCES.put(new Short(VALUE_NETWORK_TIME_PROTOCOL), NETWORK_TIME_PROTOCOL);
        SOURCE_INSTANCES.put(new Short(VALUE_GPS), GPS);
        SOURCE_INSTANCES.put(new Short(VALUE_RADIO_TIME_SIGNAL), RADIO_TIME_SIGNAL);
        SOURCE_INSTANCES.put(new Short(VALUE_MANUAL), MANUAL);
        SOURCE_INSTANCES.put(new Short(VALUE_ATOMIC_CLOCK), ATOMIC_CLOCK);
        SOURCE_INSTANCES.put(new Short(VALUE_CELLULAR_NETWORK), CELLULAR_NETWORK);
    }
    /**
     * This class contains the value and information about the source. 
     */
    public static final class Source {
        
        /** The value of the group. */
        private final short value;
        
        /** short information */
        private final String info;
        
        /**
         * Constructor and only way to create objects of this class. 
         * @param value the value of the group. Must be unique for the group.
         * @param info the information. It is not expected to be unique.
         */
        Source( short value, String info ) {
            this.value = value;
            this.info = info;
        }

        /**
         * Getter.
         * @return the value of the group.
         */
        public short getValue() {
            return this.value;
        }

        /**
         * Getter.
         * @return the information of the group.
         */
        public String getInformation() {
            return this.info;
        }
    }
    
    /**
     * Method that will look for specific Source in the set of such
     * returning the that has value same as the argument value.
     * @param value the value that is related to Source
     * @return the found instance of null no such value was defined.
     */
    private static Source getSource( short value ) {
        return SOURCE_INSTANCES.get(new Short(value));
    }
    
    /** Source */
    private final Source source;
    
    /** Accuracy */
    private final short accuracy;
    
    /** Days Since Update */
    private final short days;
    
    /** Hours Since Update */
    private final short hours;
    
    /** Hold the bytes data. */
    private final byte[] data;
    
    /** 
     * Constructor and only way to create instances of this class.
     * @param value The value of the Reference Time Information to be extracted.
     */
    public ReferenceTimeInfomation( byte[] value ) {
        // The four one-byte fields are read from index 0 up to 3, so the source is the first byte
        // and hours is the last. No length check is made here, and arrays longer than 4 bytes
        // have their extra bytes ignored.
        int index = 0;
        // A source value outside 0..6 gives null.
        source = getSource(
                 (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index++ ));
        accuracy = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index++ );
        days = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index++ );
        hours = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index++ );
        this.data = value;
    }
    
    /** Getter.
     * @return the source
     */
    public Source getSource() {
        return this.source;
    }
    
    /** Getter.
     * @return the accuracy
     */
    public short getAccuracy() {
        return this.accuracy;
    }
 
    /** Getter.
     * @return the days since update
     */
    public short getDaysSinceUpdate() {
        return this.days;
    }

    /** Getter.
     * @return the hours since update
     */
    public short getHoursSinceUpdate() {
        return this.hours;
    }
    
    /** Getter for the byte array data of this class. */
    public byte[] getBytesData() {
        return this.data;
    }
    
    /** String representation. */
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        // Shows null when the source byte had no matching entry.
        sb.append( "[ReferenceTimeInfomation]" ).append( " source: " )
            .append( this.source == null ? "null" : String.valueOf( this.source.value ) )
            .append( ", accuracy: " ).append( accuracy )
            .append( ", days: " ).append( days )
            .append( ", hours: " ).append( hours );
        return sb.toString();
    }
}
