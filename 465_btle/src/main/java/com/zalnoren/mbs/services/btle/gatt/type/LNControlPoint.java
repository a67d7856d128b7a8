package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.io.UnsupportedEncodingException;

/**
 * Defines an LN Control Point object that encapsulates the
 * underlying data as specified in the LN Control Point governing files.
 */
public final class LNControlPoint {
    public static final short OP_CODE_SET_CUMULATIVE_VALUE = 0x01;
    public static final short OP_CODE_MASK_LOCATION_AND_SPEED_CHARACTERISTIC_CONTENT = 0x02;
    public static final short OP_CODE_NAVIGATION_CONTROL = 0x03;
    public static final short OP_CODE_REQUEST_NUMBER_OF_ROUTES = 0x04;
    public static final short OP_CODE_REQUEST_NAME_OF_ROUTE = 0x05;
    public static final short OP_CODE_SELECT_ROUTE = 0x06;
    public static final short OP_CODE_SET_FIX_RATE = 0x07;
    public static final short OP_CODE_SET_ELEVATION = 0x08;

    public static final short OP_CODE_RESPONSE_CODE = 0x20;

    public static final short RESPONSE_CODE_SUCCESS = 0x01;
    public static final short RESPONSE_CODE_OP_CODE_NOT_SUPPORTED = 0x02;
    public static final short RESPONSE_CODE_INVALID_PARAMETER = 0x03;
    public static final short RESPONSE_CODE_OPERATION_FAILED = 0x4;

    private LNControlPoint() {}

    /**
     * Control Point Request that encapsulates the
     * underlying data as specified in the LN (Location and Navigation) Control Point governing files.
     */
    public static class Request {
        private final byte[] data;

        /**
         * Creates a Control Point Request by parsing the data according to specified opCode and value.
         * The format of the appropriate opCode is specified in the LN (Location and Navigation) Control Point
         * governing files.
         * @param opCode
         * @param value
         */
        public Request(short opCode, Object value) {
            byte[] value_ = null;
            // value formats: 17 = uint8, 18 = uint16, 19 = uint24, 35 = sint24
            switch (opCode) {
                case OP_CODE_SET_CUMULATIVE_VALUE:
                    if (value instanceof Integer) {
                        value_ = BtUtils.characteristicSetIntValue((Integer) value, 19);
                    }
                    break;
                case OP_CODE_MASK_LOCATION_AND_SPEED_CHARACTERISTIC_CONTENT:
                case OP_CODE_REQUEST_NAME_OF_ROUTE:
                case OP_CODE_SELECT_ROUTE:
                    if (value instanceof Integer) {
                        value_ = BtUtils.characteristicSetIntValue((Integer) value, 18);
                    }
                    break;
                case OP_CODE_NAVIGATION_CONTROL:
                case OP_CODE_SET_FIX_RATE:
                    if (value instanceof Short) {
                        value_ = BtUtils.characteristicSetIntValue((Short) value, 17);
                    }
                    break;
                case OP_CODE_SET_ELEVATION:
                    if (value instanceof Integer) {
                        value_ = BtUtils.characteristicSetIntValue((Integer) value, 35);
                    }
                    break;
                default:
                    break;
            }

            int opCodeLen = 1;
            // The payload comes first and the op code goes last, in the final byte, to match the
            // end-first layout the parsers in this package read.
            int offset = (value_ != null) ? value_.length + opCodeLen : opCodeLen;
            data = new byte[offset];
            // If the value's type does not match the op code, or the op code is unknown, value_
            // stays null and the request holds only the op code byte.
            if (value_ != null) {
                System.arraycopy(value_, 0, data, 0, offset - opCodeLen);
            }
            value_ = BtUtils.characteristicSetIntValue(opCode, 17);
            // Only the low byte of the uint8 encoding is used, so op codes above 0xFF cannot be
            // sent.
            data[offset - opCodeLen] = value_[0];
        }

        /**
         * Gets the bytes data representation of this Request
         * @returns byte array of data
         */
        public byte[] getBytesData() {
            return data;
        }
    }

    /**
     * Control Point Response that encapsulates the
     * underlying data as specified in the LN (Location and Navigation) Control Point governing files.
     */
    public static class Response {
        private final short opCode;
        private final short requestOpCode;
        private final short responseValue;

        private Object responseParameter;

        /**
         * Creates Response object according data that was sent to device
         * @param data according device specification
         */
        public Response(byte[] data) {
            if (data == null) {
                throw new IllegalArgumentException("Insufficient data: null");
            }
            int dataLen = data.length;
            int offset = dataLen - 1; // points to the last byte

            if (offset < 0) {
                throw new IllegalArgumentException("Insufficient data: " + dataLen);
            }
            // value formats: 17 = uint8, 18 = uint16
            opCode = (short) BtUtils.characteristicGetIntValue(data,
                    17, offset);
            // Anything other than a response code is rejected, so requestOpCode and responseValue
            // are always set on an object that is built.
            if (opCode == OP_CODE_RESPONSE_CODE) {
                offset --;
                if (offset < 0) {
                    throw new IllegalArgumentException("Insufficient data: " + dataLen + " for requested op code");
                }
                requestOpCode = (short) BtUtils.characteristicGetIntValue(data, 17,
                        offset);
                offset --;
                if (offset < 0) {
                    throw new IllegalArgumentException("Insufficient data: " + dataLen + " for response value");
                }
                responseValue = (short) BtUtils.characteristicGetIntValue(data, 17,
                        offset);
                // A response parameter is parsed only on success, and only for the two op codes
                // below; in all other cases it stays null.
                if (responseValue == RESPONSE_CODE_SUCCESS) {
                    switch (requestOpCode) {
                        case OP_CODE_REQUEST_NUMBER_OF_ROUTES:
                            // The route count is a uint16 just below the response value.
                            offset -= 2;
                            if (offset < 0) {
                                throw new IllegalArgumentException("Insufficient data: " + dataLen +
                                        " for response parameter");
                            }
                            responseParameter = new Integer(BtUtils.characteristicGetIntValue(data,
                                    18, offset));
                            break;
                        case OP_CODE_REQUEST_NAME_OF_ROUTE:
                            // The route name is all bytes from index 0 up to the response value;
                            // when there are none it becomes an empty string.
                            byte[] nameData = new byte[offset];
                            System.arraycopy(data, 0, nameData, 0, offset);
                            try {
                                responseParameter = new String(nameData, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {}
                            break;
                        default:
                            break;
                    }
                }
            } else {
                throw new IllegalArgumentException("Response code should be " + OP_CODE_RESPONSE_CODE);
            }
        }

        /**
         * Gets value of the opCode that is specified in the LN (Location and Navigation) Control Point
         * governing files.
         * @returns value
         */
        public short getOpCode() {
            return opCode;
        }

        /**
         * Gets value of the opCode that was sent to device
         * and is specified in the LN (Location and Navigation) Control Point
         * governing files.
         * @returns value
         */
        public short getRequestedOpCode() {
            return requestOpCode;
        }


        /**
         * Gets the value that is specified in the LN (Location and Navigation) Control Point
         * governing files.
         * @returns value
         */
        public short getResponseValue() {
            return responseValue;
        }

        /**
         * Gets response parameter
         * @returns parameter
         */
        public Object getResponseParameter() {
            return responseParameter;
        }
    }
}
