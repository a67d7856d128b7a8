package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Class that contains constants for the Record Access Control Point
 * characteristic, internal classes for Request and Response extraction.
 * Contains Operation Code, Operator, Filter Type and Response Code values.
 */
public final class RecordAccessControlPoint {

    public static final short OP_CODE_REPORT_STORED_RECORDS = 1;
    
    public static final short OP_CODE_DELETE_STORED_RECORDS = 2;
    
    public static final short OP_CODE_ABORT_OPERATION = 3;
    
    public static final short OP_CODE_REPORT_NUMBER_OF_STORED_RECORDS = 4;
    
    public static final short OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE = 5;
    
    public static final short OP_CODE_RESPONSE_CODE = 6;

    public static final short OPERATOR_NULL = 0;
    
    public static final short OPERATOR_ALL_RECORDS = 1;
    
    public static final short OPERATOR_LESS_THAN_OR_EQUAL_TO = 2;
    
    public static final short OPERATOR_GREATER_THAN_OR_EQUAL_TO = 3;
    
    public static final short OPERATOR_WITHIN_RANGE_OF = 4;
    
    public static final short OPERATOR_FIRST_RECORD = 5;
    
    public static final short OPERATOR_LAST_RECORD = 6;

    public static final short FILTER_TYPE_NONE = 1;

    public static final short FILTER_TYPE_SEQUENCE_NUMBER = 2;

    public static final short FILTER_TYPE_USER_FACING_TIME = 3;
    
    public static final short RESPONSE_CODE_SUCCESS = 1;
    
    public static final short RESPONSE_CODE_OP_CODE_NOT_SUPPORTED = 2;
    
    public static final short RESPONSE_CODE_INVALID_OPERATOR = 3;
    
    public static final short RESPONSE_CODE_OPERATOR_NOT_SUPPORTED = 4;
    
    public static final short RESPONSE_CODE_INVALID_OPERAND = 5;
    
    public static final short RESPONSE_CODE_NO_RECORDS_FOUND = 6;
    
    public static final short RESPONSE_CODE_ABORT_UNSUCCESSFUL = 7;
    
    public static final short RESPONSE_CODE_PROCEDURE_NOT_COMPLETED = 8;
    
    public static final short RESPONSE_CODE_OPERAND_NOT_SUPPORTED = 9;
    
    /** Instantiation not allowed for this class. */
    private RecordAccessControlPoint() {
        //nothing to instantiate
    }
    
    /**
     * Request. Used for writing to the RACP characteristic.
     */
    public static class Request {
        
        /** Contains the data passed to the Data parameter. */
        private final byte[] data;
        
        /**
         * Constructor.
         * @param operationCode The operation code to be used.
         * @param operator The code that needs to select which of the records will be the 
         * target of the RACP procedure.
         * @param filterType Filter type.
         * @param operands Objects to be used as candidates for operators, constructed according to the specification.
         */
        public Request( short operationCode, short operator, short filterType, Object[] operands ) {
            // Filter data is only built for the comparison operators; for every other operator the
            // request holds just the operator and the op code.
            byte[] filterData = convertFilterData( operator, filterType, operands );
            // The layout is written backwards: filter bytes come first, then the operator, and the
            // op code is last.
            int size = filterData == null ? 2 : 2 + filterData.length;
            data = new byte[size];
            if( filterData != null )
                System.arraycopy( filterData, 0, data, 0, size-2 );
            data[size-2] = BtUtils.characteristicSetIntValue( operator, BtUtils.FORMAT_UINT8 )[0];
            data[size-1] = BtUtils.characteristicSetIntValue( operationCode, BtUtils.FORMAT_UINT8 )[0];
        }
        
        private byte[] convertFilterData( short operator, short filterType, Object[] operands ) {
            byte[] ret = null; 
            switch( operator ) {
                case OPERATOR_LESS_THAN_OR_EQUAL_TO:
                // Less-or-equal and greater-or-equal take one operand, while within-range takes
                // two.
                case OPERATOR_GREATER_THAN_OR_EQUAL_TO: ret = convertOperands( filterType, operands, 1 ); 
                                                        break;
                case OPERATOR_WITHIN_RANGE_OF:          ret = convertOperands( filterType, operands, 2 ); 
                                                        break;
                default:
            }
            return ret;
        }
        
        private byte[] convertOperands( short filterType, Object[] operands, int count ) {
            byte[] ret = null;
            // Too few operands or an unknown filter type give null, which drops the whole filter
            // part and not just the bad operand.
            if( operands != null && operands.length >= count )
                if( filterType == FILTER_TYPE_SEQUENCE_NUMBER ) {
                    // One filter-type byte is followed by two bytes per operand; for a range this
                    // gives 1 + 2*2 = 5 bytes.
                    ret = new byte[1+count*2];
                    ret[0] = BtUtils.characteristicSetIntValue( 
                                                filterType, BtUtils.FORMAT_UINT8 )[0];
                    for( int i = 0; i < count; i++ ) {
                        byte[] temp = convertSequenceNumber( operands[i] );
                        // An operand that is not an Integer leaves its two bytes as zero, and the
                        // request is still sent.
                        if( temp != null && temp.length == 2 )
                            System.arraycopy( temp, 0, ret, 1+i*2, 2 );
                    }
                } else if( filterType == FILTER_TYPE_USER_FACING_TIME ) {
                    // Each user-facing-time operand takes 9 bytes: 7 date-time bytes and a 2-byte
                    // signed offset, so a range gives 1 + 2*9 = 19 bytes.
                    ret = new byte[1+count*9];
                    ret[0] = BtUtils.characteristicSetIntValue( 
                                            filterType, BtUtils.FORMAT_UINT8 )[0];
                    for( int i = 0; i < count; i++ ) {
                        byte[] temp = convertUserFacingTime( operands[i] );
                        if( temp != null && temp.length == 9 ) 
                            System.arraycopy( temp, 0, ret, 1+i*9, 9 );
                    }
                }
            return ret;
        }
        
        /**
         * Returns null unless the operand is an Integer; only the first two encoded bytes are
         * kept.
         */
        private byte[] convertSequenceNumber( Object operand ) {
            byte[] ret = null;
            if( operand instanceof Integer ) {
                byte[] temp = BtUtils.characteristicSetIntValue( 
                                        ( (Integer)operand ).intValue(), BtUtils.FORMAT_UINT16 );
                ret = new byte[2];
                System.arraycopy( temp, 0, ret, 0, 2 );
            }
            return ret;
        }
        
        private byte[] convertUserFacingTime( Object operand ) {
            byte[] ret = null;
            // The operand must be an array of a DateTime followed by a Short; anything else gives
            // null.
            if( operand instanceof Object[] && ( (Object[])operand ).length >= 2 ) {
                Object op1 = ( (Object[])operand )[0];
                Object op2 = ( (Object[])operand )[1];
                if( op1 instanceof DateTime && op2 instanceof Short ) {
                    byte[] rDateTime = ((DateTime)op1).getBytesData();
                    ret = new byte[9];
                    // Only the first 7 bytes of the DateTime data are copied.
                    System.arraycopy( rDateTime, 0, ret, 0, 7 );
                    rDateTime = BtUtils.characteristicSetIntValue( 
                                    ((Short)op2).shortValue(), BtUtils.FORMAT_SINT16 );
                    System.arraycopy( rDateTime, 0, ret, 7, 2 );
                }
            }
            return ret;
        }
        
        /** Getter for the data contained by this object. */
        public byte[] getBytesData() {
            return this.data;
        }
    }
    
    /**
     * Indication. Used to extract data received as response of RACP Request.
     */
    public static class Response {
        
        /** Holds the Op Code. */
        private final short opCode;
        
        /** Holds the Request Op Code if it was the callback. */
        private short reqOpCode;
        
        /** Holds the Response Code if it was the callback. */
        private short responseCode;
        
        /** Response Value can be of type Integer when Number of Stored Records Response. */
        private Object responseValue;
        
        /**
         * Constructor and only way to create an instance of this class.
         * @param data The data retrieved from the device.
         * @exception IllegalArgumentException if the data is to short.
         */
        public Response( byte[] data ) {
            // A null or empty array is rejected before the op code is read from the last byte.
            if( data == null )
                throw new IllegalArgumentException( "Insufficient data: null" );
            if( data.length - 1 < 0 )
                throw new IllegalArgumentException( "Insufficient data: " + data.length ); 
            int index = data.length - 1;
            opCode = (short)BtUtils.characteristicGetIntValue( 
                                            data, BtUtils.FORMAT_UINT8, index-- );
            // The byte just below the op code is the operator, and it is skipped; the count is
            // read from the two bytes below that.
            if( opCode == OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE ) {
                // the operator byte is skipped
                if( index - 2 < 0 )
                    throw new IllegalArgumentException( "Insufficient data: " + data.length
                                                            + " for number of records value" );
                responseValue = new Integer( 
                                BtUtils.characteristicGetIntValue( 
                                                        data, BtUtils.FORMAT_UINT16, index - 2 ) );
            } else if( opCode == OP_CODE_RESPONSE_CODE ) {
                // After skipping the operator byte, the request op code follows, and the response
                // code comes from the byte below it.
                index--;
                if( index < 0 )
                    throw new IllegalArgumentException( "Insufficient data: " + data.length 
                                                            + " for requested op code" );
                reqOpCode = (short)
                    BtUtils.characteristicGetIntValue( data, BtUtils.FORMAT_UINT8, index );
                // A response-code answer needs at least 4 bytes in total.
                if( index - 1 < 0 )
                    throw new IllegalArgumentException( "Insufficient data: " + data.length 
                                                            + " for response code" );
                responseCode = (short)
                    BtUtils.characteristicGetIntValue( data, BtUtils.FORMAT_UINT8, index-- -1 );
            }
        }
        
        /** Getter. It can be one of the RACP Op Code constant values or 
         * RecordAccessControlPoint#OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE. 
         */
        public short getOperationCode() {
            return this.opCode;
        }
        
        /** 
         * Getter for the Request Op Code. Works when the Operation Code of 
         * the Response is RecordAccessControlPoint#OP_CODE_RESPONSE_CODE. 
         */
        public short getRequestOpCode() {
            return this.reqOpCode;
        }
        
        /** 
         * Getter for the Response Code of the Response.
         * Works when the Operation Code of the Response is 
         * RecordAccessControlPoint#OP_CODE_RESPONSE_CODE.  
         */
        public short getResponseCode() {
            return this.responseCode;
        }
        
        /** 
         * Getter for the Response Value.
         * Works when the Operation Code of the Response is 
         * RecordAccessControlPoint#OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE. 
         */
        public Object getResponseValue() {
            return this.responseValue;
        }
    }

}
