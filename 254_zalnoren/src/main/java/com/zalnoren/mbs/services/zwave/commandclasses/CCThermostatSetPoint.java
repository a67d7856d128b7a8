package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Thermostat Setpoint Command Class sets and reads the target values (setpoints) of a
 * thermostat, one per setpoint type.
 */
@ProviderType
public interface CCThermostatSetPoint extends ZWaveCommandClass {

	/**
	 * A Thermostat Setpoint Report: type, precision, scale and the signed value.
	 */
	public static class SetPoint {
		/** the setpoint type */
		public int setPointType;
		/** number of decimal digits of the value */
		public int precision;
		/** the scale (unit) of the value */
		public int scale;
		/** the size of the value in bytes (1, 2 or 4) */
		public int size;
		/** the signed value, without its decimal point */
		public int value;

		/**
		 * Parses the report parameters: type, then precision/scale/size, then the value bytes
		 * (most significant first).
		 * @param params the report's parameters
		 */
		public SetPoint(byte[] params) {
			// Only the low 4 bits carry the type; the high bits of the first byte are dropped.
			setPointType = params[0] & 0x0F;
			// The second byte packs precision in bits 7-5, scale in bits 4-3 and size in bits 2-0;
			// for example 0x22 gives precision 1, scale 0, size 2.
			precision = (params[1] >> 5) & 0x07;
			scale = (params[1] >> 3) & 0x03;
			size = params[1] & 0x07;
			// The first value byte is taken signed and the later ones unsigned, so the sign comes
			// from the most significant byte. For example, size 2 with bytes 0xFF 0x38 gives -200,
			// which is -20.0 at precision 1. A size of 0 or 1 reads one byte, and parameters
			// shorter than 2 + size throw ArrayIndexOutOfBoundsException.
			value = params[2];
			for (int i = 1; i < size; i++) {
				value = (value << 8) | (params[2 + i] & 0xFF);
			}
		}

		@java.lang.Override
		public String toString() {
			return "type: " + setPointType + ", precision: " + precision + ", scale: " + scale + ", size: " + size
					+ ", value: " + value;
		}
	}

	/**
	 * Sets the setpoint of a type.
	 * @throws java.io.IOException on communication failure or if the size is not 1, 2 or 4
	 */
	void setSetPoint(int type, int precision, int scale, int size, int value) throws java.io.IOException;

	/**
	 * Reads the setpoint of a type.
	 * @param type the setpoint type
	 * @return the report
	 * @throws java.io.IOException on communication failure
	 */
	SetPoint getSetPoint(int type) throws java.io.IOException;

	/**
	 * Reads the bit mask of the setpoint types the device supports.
	 * @throws java.io.IOException on communication failure
	 */
	byte[] getSupportedTypes() throws java.io.IOException;

	/**
	 * Turns a bit mask of supported types into the list of types.
	 */
	int[] parseSupportedTypes(byte[] bitMask);

	/**
	 * @return the bit mask of supported setpoint types read last, or null if never read
	 */
	byte[] getCachedSupportedTypes();
}
