package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is representation of the value of Report Reference Information 
 * characteristic of the BLE SDK. It extracts information about Report Reference Information from the raw byte-array data.
 * 
 *  <p>Contains values for Report Reference Type.
 */
public class ReportReference {
    
    /**  if the ReportType is Input Report */
    private static final short VALUE_INPUT_REPORT = 1;
    public static final ReportType INPUT_REPORT = new ReportType(
            VALUE_INPUT_REPORT, "Input Report");
    
    /**  if the ReportType is Output Report */
    private static final short VALUE_OUTPUT_REPORT = 2;
    public static final ReportType OUTPUT_REPORT = new ReportType(
            VALUE_OUTPUT_REPORT, "Output Report");
    
    /**  if the ReportType is Feature Report */
    private static final short VALUE_FEATURE_REPORT = 3;
    public static final ReportType FEATURE_REPORT = new ReportType(
            VALUE_FEATURE_REPORT, "Feature Report");
    
    /** Holds the group of available instances regarding the report type. */
    private static final Map<Short, ReportType> INSTANCES = new HashMap<Short, ReportType>();
    
    static {
        INSTANCES.put(new Short(VALUE_INPUT_REPORT), INPUT_REPORT);
        INSTANCES.put(new Short(VALUE_OUTPUT_REPORT), OUTPUT_REPORT);
        INSTANCES.put(new Short(VALUE_FEATURE_REPORT), FEATURE_REPORT);
    }
    
    /**
     * This class contains the value and information about the ReportType. 
     */
    public static final class ReportType {
        
        /** The value of the group. */
        private final short value;
        
        /** short information */
        private final String info;
        
        /**
         * Constructor and only way to create objects of this class. 
         * @param value the value of the group. Must be unique for the group.
         * @param info the information. It is not expected to be unique.
         */
        ReportType( short value, String info ) {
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
     * Method that will look for specific ReportType in the set of such
     * returning the that has value same as the argument value.
     * @param value the value that is related to ReportType
     * @return the found instance of null no such value was defined.
     */
    public static ReportType getReportType( short value ) {
        return INSTANCES.get( new Short( value ) );
    }
    
    /** Report ID */
    private final short reportID;
    
    /** Report Type */
    private final ReportType reportType;
    
    /** Hold the bytes data. */
    private final byte[] data;
    
    /** 
     * Constructor and only way to create instances of this class.
     * @param value The value of the Report Reference to be extracted.
     */
    public ReportReference( byte[] value ) {
        // Byte 0 is the report ID and byte 1 is the report type; the index is stepped back
        // afterwards but is not used again.
        int index = 0;
        reportID = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index++ );
        short ref = (short)BtUtils.characteristicGetIntValue( value, BtUtils.FORMAT_UINT8, index-- );
        // A type outside 1..3 gives null, which makes toString fail.
        reportType = getReportType(ref);
        this.data = value;
    }
    
    /** Getter.
     * @return report type
     */
    public ReportType getReportType() {
        return this.reportType;
    }
    
    /** Getter.
     * @return report ID
     */
    public short getReportID() {
        return this.reportID;
    }
    
    /** Getter for the byte array data of this class. */
    public byte[] getBytesData() {
        return this.data;
    }
    
    /** String representation. */
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        sb.append( "[ReportReference]" ).append( " reportID: " ).append( this.reportID )
            .append( ", reportType value: " ).append( this.reportType.value )
            .append( " reportType info: " ).append( this.reportType.info );
        return sb.toString();
    }
}
