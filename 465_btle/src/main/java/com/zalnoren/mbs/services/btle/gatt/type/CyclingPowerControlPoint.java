package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Provides used mnemonics for Cycling Power Control Point characteristic.
 * 
 */
public final class CyclingPowerControlPoint {

	/** Op code of Set Cumulative Value op code */
	public static final short OP_CODE_SET_CUMULATIVE_VALUE = 0x01;

	/** Op code of Update Sensor Location op code */
	public static final short OP_CODE_UPDATE_SENSOR_LOCATION = 0x02;

	/** Op code of Request Supported Sensor Locations op code */
	public static final short OP_CODE_REQUEST_SUPPORTED_SENSOR_LOCATIONS = 0x03;

	/** Op code of Set Crank Length op code */
	public static final short OP_CODE_SET_CRANK_LENGTH = 0x04;

	/** Op code of Request Crank Length op code */
	public static final short OP_CODE_REQUEST_CRANK_LENGTH = 0x05;

	/** Op code of Set Chain Length op code */
	public static final short OP_CODE_SET_CHAIN_LENGTH = 0x06;

	/** Op code of Request Chain Length op code */
	public static final short OP_CODE_REQUEST_CHAIN_LENGTH = 0x07;

	/** Op code of Set Chain Weight op code */
	public static final short OP_CODE_SET_CHAIN_WEIGHT = 0x08;

	/** Op code of Request Chain Weight op code */
	public static final short OP_CODE_REQUEST_CHAIN_WEIGHT = 0x09;

	/** Op code of Set Span Length op code */
	public static final short OP_CODE_SET_SPAN_LENGTH = 0x0a;

	/** Op code of Request Span Length op code */
	public static final short OP_CODE_REQUEST_SPAN_LENGTH = 0x0b;

	/** Op code of Start Offset Compensation op code */
	public static final short OP_CODE_START_OFFSET_COMPENSATION = 0x0c;

	/**
	 * Op code of Mask Cycling Power Measurement Characteristic Content op code
	 */
	public static final short OP_CODE_MASK_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_CONTENT = 0x0d;

	/** Op code of Request Sampling Rate op code */
	public static final short OP_CODE_REQUEST_SAMPLING_RATE = 0x0e;

	/**
	 * Op code of Request Factory Calibration Date op code
	 */
	public static final short OP_CODE_REQUEST_FACTORY_CALIBRATION_DATE = 0x0f;

	/**
	 * Op code of Start Enhanced Offset Compensation op code
	 */
	public static final short OP_CODE_START_ENHANCED_OFFSET_COMPENSATION = 0x10;

	/** Op code of Response Code op code */
	public static final short OP_CODE_RESPONSE_CODE = 0x20;

	/** Response value of Success response code */
	public static final short RESPONSE_CODE_SUCCESS = 0x01;

	/**
	 * Response value of Op Code Not Supported response code
	 */
	public static final short RESPONSE_CODE_OP_CODE_NOT_SUPPORTED = 0x02;

	/**
	 * Response value of Invalid Parameter response code
	 */
	public static final short RESPONSE_CODE_INVALID_PARAMETER = 0x03;

	/**
	 * Response value of Operation Failed response code
	 */
	public static final short RESPONSE_CODE_OPERATION_FAILED = 0x04;

	/**
	 * Hidden constructor
	 */
	private CyclingPowerControlPoint() {
	}

	/**
	 * Holds used mnemonic for Cycling Power Control Point characteristic write
	 * request
	 * 
	 */
	public static class Request {

		/**
		 * Data of Cycling Power Control Point characteristic request
		 */
		private final byte[] data;

		/**
		 * Constructor.
		 * 
		 * @param opCode
		 *            op code
		 * @param opParameter
		 *            parameter for provided op code
		 */
		public Request(final short opCode, final Object opParameter) {
			byte[] dataBuffer = null;
			switch (opCode) {
			// Only a Long is accepted; intValue keeps the low 32 bits, so 4294967297L is sent as
			// 1. A parameter of any other type, or null, leaves the request as the op code byte
			// alone.
			case CyclingPowerControlPoint.OP_CODE_SET_CUMULATIVE_VALUE:
				if (opParameter instanceof Long) {
					dataBuffer = BtUtils.characteristicSetIntValue(
							((Long) opParameter).intValue(),
							20 /* uint32 */);
				}
				break;
			case CyclingPowerControlPoint.OP_CODE_UPDATE_SENSOR_LOCATION:
				// Only a Short is accepted and written as one byte, so only the low 8 bits reach
				// the device.
				if (opParameter instanceof Short) {
					dataBuffer = BtUtils.characteristicSetIntValue(
							((Short) opParameter).intValue(),
							17 /* uint8 */);
				}
				break;
			// These op codes share one uint16 parameter taken from an Integer. Only the low 16
			// bits are written, so 65537 is sent as 1.
			case CyclingPowerControlPoint.OP_CODE_SET_CRANK_LENGTH:
			case CyclingPowerControlPoint.OP_CODE_SET_CHAIN_LENGTH:
			case CyclingPowerControlPoint.OP_CODE_SET_CHAIN_WEIGHT:
			case CyclingPowerControlPoint.OP_CODE_SET_SPAN_LENGTH:
			case CyclingPowerControlPoint.OP_CODE_MASK_CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_CONTENT:
				if (opParameter instanceof Integer) {
					dataBuffer = BtUtils.characteristicSetIntValue(
							((Integer) opParameter).intValue(),
							18 /* uint16 */);
				}
				break;
			// Request op codes and unknown codes carry no parameter, so dataBuffer stays null and
			// the request is one byte long.
			default:
				break;
			}
			// The buffer is one byte longer than the parameter. A uint16 parameter gives 3 bytes
			// in total, and no parameter gives 1.
			final int paramLength = dataBuffer == null ? 0 : dataBuffer.length;
			this.data = new byte[1 + paramLength];
			// The op code goes in the first byte, and the parameter fills the bytes after it.
			if (dataBuffer != null) {
				System.arraycopy(dataBuffer, 0, this.data, 1, paramLength);
			}
			// Only the first byte of the encoded op code is used. It must land at index 0, which
			// is the first slot of the array.
			dataBuffer = BtUtils.characteristicSetIntValue(opCode,
							17 /* uint8 */);
			this.data[0] = dataBuffer[0];
		}

		/**
		 * Gets the data which should be send to Cycling Power Control Point.
		 * 
		 * @return data which should be send
		 */
		public byte[] getBytesData() {
			// The internal array itself is returned, so a caller that changes it changes this
			// request.
			return this.data;
		}
	}

	/**
	 * Holds used mnemonic for Cycling Power Control Point characteristic write
	 * response
	 * 
	 */
	public static class Response {

		/** Response op code */
		private final short opCode;

		/** Requested op code */
		private final short requestOpCode;

		/** Response value */
		private final short responseValue;

		/** Response parameter */
		private Object responseParameter;

		/**
		 * Constructor.
		 * 
		 * @param data
		 *            response read from Cycling Power Control Point
		 *            characteristic
		 */
		public Response(final byte[] data) {
			// The fields are read from the start of the array. The first byte is the response op
			// code, then the request op code, then the response value, and any parameter bytes
			// follow them.
			if (data == null) {
				throw new IllegalArgumentException("Insufficient data: null");
			}
			int dataLength = data.length;
			int offset = 0;
			// An empty array fails here, before any byte is read.
			if (offset >= dataLength) {
				throw new IllegalArgumentException("Insufficient data: "
						+ dataLength);
			}
			this.opCode = (short) BtUtils.characteristicGetIntValue(data,
					17 /* uint8 */, offset);
			// Only a response op code of 0x20 is accepted. Any other value is rejected, even when
			// the array is long enough.
			if (this.opCode != CyclingPowerControlPoint.OP_CODE_RESPONSE_CODE) {
				throw new IllegalArgumentException("Response code should be "
						+ CyclingPowerControlPoint.OP_CODE_RESPONSE_CODE);
			}

			// Each fixed field needs one more byte, so an array shorter than 3 bytes throws at the
			// first field it cannot reach.
			if (++offset >= dataLength) {
				throw new IllegalArgumentException("Insufficient data: "
						+ dataLength + " for requested op code");
			}
			this.requestOpCode = (short) BtUtils.characteristicGetIntValue(
					data, 17 /* uint8 */, offset);

			if (++offset >= dataLength) {
				throw new IllegalArgumentException("Insufficient data: "
						+ dataLength + " for response value");
			}
			this.responseValue = (short) BtUtils.characteristicGetIntValue(
					data, 17 /* uint8 */, offset);

			// Any response value other than success leaves responseParameter null, and any
			// trailing parameter bytes are ignored.
			if (this.responseValue == CyclingPowerControlPoint.RESPONSE_CODE_SUCCESS) {
				switch (this.requestOpCode) {
				case CyclingPowerControlPoint.OP_CODE_REQUEST_SUPPORTED_SENSOR_LOCATIONS:
				case CyclingPowerControlPoint.OP_CODE_START_ENHANCED_OFFSET_COMPENSATION:
					// Every byte after the response value becomes one unsigned entry. With 5
					// bytes in total the list has 2 entries, and with 3 bytes it is empty rather
					// than null.
					final short[] buffer = new short[dataLength - offset - 1];
					for (int i = 0; i < buffer.length; i++) {
						buffer[i] = (short) BtUtils.characteristicGetIntValue(
								data, 17 /* uint8 */, offset + 1 + i);
					}
					this.responseParameter = buffer;
					break;
				case CyclingPowerControlPoint.OP_CODE_REQUEST_CRANK_LENGTH:
				case CyclingPowerControlPoint.OP_CODE_REQUEST_CHAIN_LENGTH:
				case CyclingPowerControlPoint.OP_CODE_REQUEST_CHAIN_WEIGHT:
				case CyclingPowerControlPoint.OP_CODE_REQUEST_SPAN_LENGTH:
					// The uint16 value occupies the two bytes just after the response value. With
					// 5 bytes in total it is read from index 3.
					offset += 1;
					if (offset + 2 > dataLength) {
						throw new IllegalArgumentException(
								"Insufficient data: " + dataLength
										+ " for response parameter");
					}
					this.responseParameter = new Integer(BtUtils
							.characteristicGetIntValue(data,
									18 /* uint16 */, offset));
					break;
				// Unlike the length replies, this two-byte value is read as signed and stored as a
				// Short.
				case CyclingPowerControlPoint.OP_CODE_START_OFFSET_COMPENSATION:
					offset += 1;
					if (offset + 2 > dataLength) {
						throw new IllegalArgumentException(
								"Insufficient data: " + dataLength
										+ " for response parameter");
					}
					this.responseParameter = (short) BtUtils
							.characteristicGetIntValue(data,
									34 /* sint16 */, offset);
					break;
				case CyclingPowerControlPoint.OP_CODE_REQUEST_SAMPLING_RATE:
					// A single unsigned byte is stored as a Short, so 0..255 is never negative.
					if (++offset >= dataLength) {
						throw new IllegalArgumentException(
								"Insufficient data: " + dataLength
										+ " for response parameter");
					}
					this.responseParameter = (short) BtUtils
							.characteristicGetIntValue(data,
									17 /* uint8 */, offset);
					break;
				case CyclingPowerControlPoint.OP_CODE_REQUEST_FACTORY_CALIBRATION_DATE:
					// The date takes the 7 bytes directly after the response value. Any extra
					// trailing bytes are ignored, and an array of 10 bytes reads from index 3.
					offset += 1;
					if (offset + 7 > dataLength) {
						throw new IllegalArgumentException(
								"Insufficient data: " + dataLength
										+ " for response parameter");
					}
					byte[] buf = new byte[7];
					System.arraycopy(data, offset, buf, 0, 7);
					this.responseParameter = new DateTime(buf);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Gets response op code.
		 * 
		 * @return response op code
		 */
		public short getOpCode() {
			return this.opCode;
		}

		/**
		 * Gets request op code.
		 * 
		 * @return request op code
		 */
		public short getRequestedOpCode() {
			return this.requestOpCode;
		}

		/**
		 * Gets response value.
		 * 
		 * @return response value
		 */
		public short getResponseValue() {
			return this.responseValue;
		}

		/**
		 * Gets response parameter.
		 * 
		 * @return response parameter
		 */
		public Object getResponseParameter() {
			// This is null unless the response value was success and the requested op code has a
			// parameter case above. Its runtime type depends on that op code: short[], Integer,
			// Short or DateTime.
			return this.responseParameter;
		}
	}
}
