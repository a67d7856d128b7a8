package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Regulatory Certification Data List characteristic.  
 */
public class RegCertDataList {

    private final byte authBodyType;
    private final byte authBodyStructureType;
    private final byte[] authBodyData;
    
    /** Hold the bytes data. */
    private final byte[] data;

    /**
     * Constructor
     * @param value the raw characteristic data
     */
    public RegCertDataList(byte[] value)
    {
        // The first byte is the body type and the second the structure type; every byte from index
        // 2 on is body data.
        authBodyType = (byte)BtUtils.characteristicGetIntValue( value, 
                                BtUtils.FORMAT_UINT8, 0 );
        
        authBodyStructureType = (byte)BtUtils.characteristicGetIntValue( value, 
                                BtUtils.FORMAT_UINT8, 1 );
        
        // A 2-byte input gives an empty body array, and an input shorter than 2 bytes cannot be
        // parsed here.
        authBodyData = new byte[value.length - 2];
        for (int i =0;i<value.length - 2;i++){
            authBodyData[i] = (byte)BtUtils.characteristicGetIntValue( value, 
                    BtUtils.FORMAT_UINT8, i + 2 );
        }
       
        this.data = value;
    }
    
    /**
     * Getter for the data, called authBodyType.
     * 
     * @return the authBodyType
     */
    public byte getAuthBodyType() {
        return this.authBodyType;
    }
    
    /**
     * Getter for the data, called authBodyStructureType.
     * 
     * @return the authBodyStructureType
     */
    public byte getAuthBodyStructureType() {
        return this.authBodyStructureType;
    }

    /**
     * Getter for the data, called authBodyData.
     * 
     * @return the byte array result authBodyData
     */
    public byte[] getAuthBodyData() {
        return this.authBodyData;
    }

    /**
     * Getter for the byte array internal array of this class.
     * 
     * @return the byte array result
     */
    public byte[] getBytesData() {
        return this.data;
    }
    
    /**
     * String representation.
     * 
     * @return the string result
     */
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        sb.append( "[RegCertDataList]" ).append( " authBodyType(hex): " )
            .append( BtUtils.bytesToHexstring(new byte[] { this.authBodyType })).append( ", authBodyStructureType: " )
            .append( this.authBodyStructureType ).append( ", authBodyData(hex): " )
            .append( BtUtils.bytesToHexstring(this.authBodyData)).append( ", authBodyData: " )
            .append( new String( this.authBodyData ) );
        return sb.toString();
    }   
}
