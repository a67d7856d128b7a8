package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/** 
 * Class that contains constants for the SC Control Point characteristic,
 * internal classes for Request and Response extraction.
 */
public final class SCControlPoint {
    
    public static final short OP_CODE_SET_CUMULATIVE_VALUE = 1;

    public static final short OP_CODE_START_SENSOR_CALIBRATION = 2;
    
    public static final short OP_CODE_UPDATE_SENSOR_LOCATION = 3;
    
    public static final short OP_CODE_REQUEST_SUPPORTED_SENSOR_LOCATIONS = 4;
    
    public static final short OP_CODE_RESPONSE_CODE = 16;
    
    public static final short RESPONSE_CODE_SUCCESS = 1;
    
    public static final short RESPONSE_CODE_OP_CODE_NOT_SUPPORTED = 2;
    
    public static final short RESPONSE_CODE_INVALID_PARAMETER = 3;
    
    public static final short RESPONSE_CODE_OPERATION_FAILED = 4;

    /** Instantiation not allowed for this class. */
    private SCControlPoint() {
        //nothing to instantiate
    }
    
    /**
     * Request. Used for writing to the SC Control Point characteristic.
     */
    public static class Request {
        
        /** Contains the data passed to the Data parameter. */
        private final byte[] data;
        
        /**
         * Constructor.
         * @param opCode The operation code to be used.
         * @param parameter A Long for setting the cumulative value, a Short for 
         * updating the sensor location; ignored otherwise.
         */
        public Request( short opCode, Object parameter ) {
            byte[] param = null;
            switch( opCode ) {
                case OP_CODE_SET_CUMULATIVE_VALUE: 
                            // A parameter of the wrong type is ignored, and the request then holds
                            // only the op code.
                            if( parameter instanceof Long ) { 
                                // The Long is cut to an int before encoding, so only its low 32
                                // bits are sent.
                                param = BtUtils.characteristicSetIntValue( ( (Long)parameter ).intValue(), BtUtils.FORMAT_UINT32 );
                            }
                            break;
                case OP_CODE_UPDATE_SENSOR_LOCATION:
                            if( parameter instanceof Short ) {
                                param = BtUtils.characteristicSetIntValue( ( (Short)parameter ).intValue(), BtUtils.FORMAT_UINT8 );
                            }
                            break;
                default: 
            }
            // The op code is always the first byte, with any parameter bytes placed after it.
            int size = param == null ? 1 : 1 + param.length;
            data = new byte[size];
            if( param != null )
                System.arraycopy( param, 0, data, 1, size-1 );
            data[0] = BtUtils.characteristicSetIntValue( opCode, BtUtils.FORMAT_UINT8 )[0];
        }
        
        /** Getter for the data contained by this object. */
        public byte[] getBytesData() {
            return this.data;
        }
    }
    
    /**
     * Indication. Used to extract data received as response of SC Request.
     */
    public static class Response {
        
        /** Holds the Op Code. */
        private final short opCode;
        
        /** Holds the Request Op Code. */
        private final short requestOpCode;
        
        /** Holds the Response Value. */
        private final short responseValue;
        
        /** Optional parameter. */
        private Object responseParameter;
        
        /**
         * Constructor and only way to create an instance of this class.
         * @param data The data retrieved from the device.
         * @exception IllegalArgumentException if the data is to short.
         */
        public Response( byte[] data ) {
            if( data == null )
                throw new IllegalArgumentException( "Insufficient data: null" );
            if( data.length - 1 < 0 )
                throw new IllegalArgumentException( "Insufficient data: " + data.length ); 
            int index = 0;
            opCode = (short)BtUtils.characteristicGetIntValue( 
                                            data, BtUtils.FORMAT_UINT8, index++ );
            // Only response-code indications are accepted; any other op code in the first byte
            // throws.
            if( opCode != OP_CODE_RESPONSE_CODE )
                throw new IllegalArgumentException( "Response code should be " + OP_CODE_RESPONSE_CODE );
            if( index >= data.length )
                throw new IllegalArgumentException( "Insufficient data: " + data.length 
                                                    + " for requested op code" );
            // Fields are read forwards: op code, then request op code, then response value at
            // increasing indices.
            requestOpCode = (short)BtUtils.characteristicGetIntValue( data, BtUtils.FORMAT_UINT8, index++ );
            if( index >= data.length )
                throw new IllegalArgumentException( "Insufficient data: " + data.length 
                                                    + " for response value" );
            responseValue = (short)BtUtils.characteristicGetIntValue( data, BtUtils.FORMAT_UINT8, index++ );
            
            if( responseValue == RESPONSE_CODE_SUCCESS ) {
                switch( requestOpCode ) {
                    case OP_CODE_REQUEST_SUPPORTED_SENSOR_LOCATIONS:
                            // Every byte still left after the response value, from index up to
                            // the end, is one supported location. It can be empty when no bytes
                            // remain.
                            short[] locations = new short[data.length - index];
                            for( int i = index; i < data.length; i++ ) {
                                locations[i - index] = (short)
                                    BtUtils.characteristicGetIntValue( data, BtUtils.FORMAT_UINT8, i );
                            }
                            responseParameter = locations;
                            break;
                    default:
                }
            }
        }
        
        /** Getter. Gives the Operation Code of this response. */
        public short getOpCode() {
            return this.opCode;
        }
        
        /** Getter. Gives the Requested Operation Code in this response. */
        public short getRequestedOpCode() {
            return this.requestOpCode;
        }
        
        /** Getter. Gives the Response Value in this response. */
        public short getResponseValue() {
            return this.responseValue;
        }
        
        /** 
         * Getter. This method returns the optional parameter if there is one
         * or null if there is not.
         */
        public Object getResponseParameter() {
            return this.responseParameter;
        }
    }

}
