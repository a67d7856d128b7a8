package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is representation of the value of RSC Measurement 
 * characteristic of the BLE SDK. It extracts information about Running Speed 
 * and Cadence Measurement from the raw byte-array data.
 * 
 * <p>It contains constants, values and getters for set of information that exists 
 * in the bits of the data abstracted as configuration. These are the flags indicating 
 * which fields are present, the instantaneous speed, the instantaneous cadence, 
 * instantaneous stride length if the stride length flag bit is set, the total 
 * distance if the total distance flag bit is set and the walking or running status 
 * taken from the walking/running status flag bit. 
 */
public class RSCMeasurement {

    /**
     * Flag bits are tested against the byte read from the last position of the array, not the
     * first.
     */
    private static final short INSTANTANEOUS_STRIDE_LENGTH = 1 << 0;
    
    private static final short TOTAL_DISTANCE = 1 << 1;
    
    private static final short WALKING_RUNNING_STATUS = 1 << 2;
    
    private static final byte VALUE_WALKING = 0x00;
    
    public static final RunningWalkingStatus WALKING = new RunningWalkingStatus( 
                                                                VALUE_WALKING, "Walking" ); 
    
    private static final byte VALUE_RUNNING = 0x01;
    
    public static final RunningWalkingStatus RUNNING = new RunningWalkingStatus( 
                                                                VALUE_RUNNING, "Running" ); 

    /** Holds the group of available instances regarding the walking or running status. */
    private static final Map<Byte, RunningWalkingStatus> INSTANCES = new HashMap<Byte, RunningWalkingStatus>();
    
    static {
        INSTANCES.put( new Byte( VALUE_WALKING ), WALKING );
        INSTANCES.put( new Byte( VALUE_RUNNING ), RUNNING );
    }

    /**
     * This class contains the value and information about the walking 
     * or running status.
     */
    public static final class RunningWalkingStatus {
        
        /** The value of the group. */
        private final byte value;
        
        /** short information */
        private final String info;
        
        /**
         * Constructor and only way to create objects of this class. 
         * @param value the value of the group. Must be unique for the group.
         * @param info the information. It is not expected to be unique.
         */
        RunningWalkingStatus( byte value, String info ) {
            this.value = value;
            this.info = info;
        }

        /**
         * Getter.
         * @return the value of the group.
         */
        public byte getValue() {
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
     * Method that will look for specific RunningWalkingStatus in the set of such
     * returning the that has value same as the argument value.
     * @param value the value that is related to RunningWalkingStatus
     * @return the found instance of null no such value was defined.
     */
    public static RunningWalkingStatus getRunningWalkingStatus( byte value ) {
        return INSTANCES.get( new Byte( value ) );
    }
    
    /** Holds the elements' flags. */
    private final short flags;
    
    /** Holds the Instantaneous Speed value. */
    private final int instantaneousSpeed;
    
    /** Holds the Instantaneous Cadence value. */
    private final short instantaneousCadence;
    
    /** An optional field. */
    private int instantaneousStrideLength;
    
    /** An optional field. */
    private long totalDistance;
    
    /** Holds the Walking Running Status. */
    private final RunningWalkingStatus walkingRunningStatus;
    
    /** Hold the bytes data. */
    private final byte[] data;

    /** 
     * Constructor and only way to create instances of this class.
     * The fields are read from the end of the data towards its beginning.
     * @param value The value of the RSC Measurement to be extracted.
     * @exception IllegalArgumentException if the data is to short.
     */
    public RSCMeasurement( byte[] value ) {
        if( value == null )
            throw new IllegalArgumentException( "Insufficient data: null" );
        // Rejects an empty array; at least the flags byte must be present.
        if( value.length - 1 < 0 )
            throw new IllegalArgumentException( "Insufficient data: " + value.length );
        
        int index = value.length - 1;
        // The layout is read backwards: flags come from the last byte and each later field sits at
        // lower indices.
        flags = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index );
        
        // Instantaneous speed takes the two bytes just before the flags; with a 3-byte array it
        // starts at index 0.
        index -= 2;
        if( index < 0 )
            throw new IllegalArgumentException( "Insufficient data: " + value.length 
                                                                            + " for instantaneous speed" );
        instantaneousSpeed = BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT16, index );
        
        // Cadence is one byte below the speed, so the mandatory part needs at least 4 bytes.
        index--;
        if( index < 0 )
            throw new IllegalArgumentException( "Insufficient data: " + value.length 
                                                                        + " for instantaneous cadence" );
        instantaneousCadence = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index );
        
        // Stride length is only present when bit 0 is set; otherwise the field stays 0, which the
        // getter reports as absent.
        if( ( flags & INSTANTANEOUS_STRIDE_LENGTH ) != 0 ) {
            index -= 2;
            if( index < 0 )
                throw new IllegalArgumentException( "Insufficient data: " + value.length 
                                                        + " for INSTANTANEOUS_STRIDE_LENGTH" );
            instantaneousStrideLength = BtUtils.characteristicGetIntValue( 
                                                        value, BtUtils.FORMAT_UINT16, index );
        }
        
        // Total distance takes 4 bytes below whatever was read before it, so its position depends
        // on whether stride length was present.
        if( ( flags & TOTAL_DISTANCE ) != 0 ) {
            index -= 4;
            if( index < 0 )
                throw new IllegalArgumentException( "Insufficient data: " + value.length 
                                                                        + " for TOTAL_DISTANCE" );
            // The mask widens the signed int into an unsigned 32-bit value, so 0xFFFFFFFF becomes
            // 4294967295 rather than -1.
            totalDistance = BtUtils.characteristicGetIntValue( value, 
                                                    BtUtils.FORMAT_UINT32, index ) & 0x00000000ffffffffL;
        }
        
        // Bit 2 of the flags is shifted down to 0 or 1, and both values are always in INSTANCES,
        // so the lookup never yields null here.
        byte walkingRunningValue = (byte)( (flags & WALKING_RUNNING_STATUS ) >> 2 );
        walkingRunningStatus = getRunningWalkingStatus( walkingRunningValue );
        
        // The caller's array is kept as given, so later changes to it show through getBytesData.
        this.data = value;
    }
    
    /**
     * Getter for the Instantaneous Speed value.
     * @return the retrieved Instantaneous Speed value.
     */
    public int getInstantaneousSpeed() {
        return this.instantaneousSpeed;
    }
    
    /**
     * Getter for the Instantaneous Cadence.
     * @return the Instantaneous Cadence value.
     */
    public short getInstantaneousCadence() {
        return this.instantaneousCadence;
    }
    
    /**
     * Getter for the optional field Instantaneous Stride Length.
     * @return The value of Instantaneous Stride Length if available, or 0.
     */
    public int getInstantaneousStrideLength() {
        return this.instantaneousStrideLength;
    }
    
    /**
     * Getter for the optional field Total Distance.
     * @return The value of the field Total Distance, or 0.
     */
    public long getTotalDistance() {
        return this.totalDistance;
    }

    /** Getter. */
    public RunningWalkingStatus getRunningWalkingStatus() {
        return this.walkingRunningStatus;
    }
    
    /** Getter for the byte array data of this class. */
    public byte[] getBytesData() {
        return this.data;
    }
    
    /** String representation. */
    public String toString() {
        StringBuilder sb = new StringBuilder( 200 );
        sb.append( "[RSCMeasurement]" ).append( " flags: " ).append( this.flags )
            .append( ", instantaneousSpeed: " ).append( this.instantaneousSpeed )
            .append( ", instantaneousCadence: " ).append( this.instantaneousCadence )
            .append( ", instantaneousStrideLength: " ).append( this.instantaneousStrideLength )
            .append( ", totalDistance: " ).append( this.totalDistance )
            .append( ", walkingRunningStatus value: " ).append( this.walkingRunningStatus.value )
            .append( " info: " ).append( this.walkingRunningStatus.info );
        return sb.toString();
    }
}
