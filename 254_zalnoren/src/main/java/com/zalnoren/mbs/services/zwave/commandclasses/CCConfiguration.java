package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Configuration Command Class commands.
 */
@ProviderType
public interface CCConfiguration extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_CONFIGURATION = 0x70;

public static final int VAR_LEN_1 = 0x01;

public static final int VAR_LEN_2 = 0x02;

public static final int VAR_LEN_4 = 0x04;

//@{ Command IDs
public static final int GET = 0x05;

public static final int REPORT = 0x06;

public static final int SET = 0x04;
//@}

//@{ Additional commands in Version 2
public static final int BULK_SET_V2 = 0x07;

public static final int BULK_GET_V2 = 0x08;

public static final int BULK_REPORT_V2 = 0x09;
//@}

// Bit masks used by Version 2
public static final int DEFAULT_BIT_MASK_V2 = 0x80;

public static final int SIZE_MASK_V2 = 0x07;

public static final int HANDSHAKE_BIT_MASK_V2 = 0x40;

/**
 *
 * Set the configuration variable to the specified value in the non-volatile memory.
 *
 * @param variableId Parameter number.
 * @param value Parameter value in BYTE_SIZE_1.
 * @throws IOException if not acknowledged.
 */
public void setVar(int variableId, byte value) throws IOException;

/**
 *
 * Set the configuration variable to the specified value in the non-volatile memory.
 *
 * @param variableId Parameter number.
 * @param value Parameter value in BYTE_SIZE_2.
 * @throws IOException if not acknowledged.
 */
public void setVar(int variableId, short value) throws IOException;

/**
 *
 * Set the configuration variable to the specified value in the non-volatile memory.
 *
 * @param variableId Parameter number.
 * @param value Parameter value in BYTE_SIZE_4.
 * @throws IOException if not acknowledged.
 */
public void setVar(int variableId, int value) throws IOException;

/**
 *
 * Set the configuration variable to the specified value in the non-volatile memory.
 *
 * @param variableId Parameter number.
 * @param size Size of parameter.
 * @param value Parameter value in the size given by the length attribute.
 * @throws IOException if not acknowledged.
 */
public void setVar(int variableId, int size, long value) throws IOException;

/**
 *
 * @param variableId Parameter number.
 * @param size Size of parameter.
 * @throws IOException if not acknowledged.
 */
public void resetToDefault(int variableId, int size) throws IOException;

/**
 *
 * Get parameter value
 *
 * @param variableId
 * @return the value of the specified variableId
 * @throws IOException
 */
public ConfigReport getVar(int variableId) throws IOException;

public byte getVarByte(int variableId) throws IOException;

public short getVarShort(int variableId) throws IOException;

public int getVarInt(int variableId) throws IOException;

/**
 *
 * Get parameter values
 *
 * @param offsetId
 * @param numberOfParametrs
 * @return
 * @throws IOException
 */
public ConfigReport[] getVars(int offsetId, int numberOfParametrs) throws IOException;

/**
 *
 * Bulk set configuration variables.
 *
 * @param offsetId Parameter offset.
 * @param size Parameters size.
 * @param values Values to set.
 * @param handshake Handshake.
 * @param isDefault Use default values.
 * @return
 * @throws IOException
 */
public ConfigReport[] setVars(int offsetId, int size, int[] values, boolean handshake, boolean isDefault)
		throws IOException;

public ConfigReport[] setVars(int offsetId, int[] values) throws IOException;

public ConfigReport[] setVars(int offsetId, short[] values) throws IOException;

public ConfigReport[] setVars(int offsetId, byte[] values) throws IOException;

public ConfigReport[] resetToDefault(int offsetId, int size, int numOfParams, boolean handshake)
		throws IOException;

/*****************************************************************
* Public classes                                            

*****************************************************************/

/**
 * Command parameter objects.
 **/

class ConfigReport {

	// values from Levels byte
	public int len;

	/**
	 *
	 * Variable number.
	 *
	 */
	public int varId;

	/**
	 *
	 * Configuration Variable value.
	 *
	 */
	public long value;

	/**
	 *
	 * Configuration Variable value is (true) or is not (false) default value on device
	 *
	 */
	public Boolean factoryDefaultValue;

	public static ConfigReport parseConfigReport(ZWaveMessage msg, int version) {
		final byte[] frame = msg.getParameters();

		ConfigReport confRep = new ConfigReport();
		// The parameter number is read as an unsigned byte, so numbers range from 0 to 255.
		confRep.varId = frame[0] & 0xFF;

		// The low three bits give the value size; only 1, 2 and 4 are decoded, any other size
		// leaves value at 0.
		confRep.len = frame[1] & 0x07;
		confRep.value = getValue(frame, 2, confRep.len);
		if (version == 2) {
			// Bit 7 of the size byte reports whether the value is the device default; only parsed
			// for version 2, so it stays null otherwise.
			boolean factoryDefault = (frame[1] & 0x80) != 0;
			confRep.factoryDefaultValue = factoryDefault ? Boolean.TRUE : Boolean.FALSE;
		}

		return confRep;
	}

	private static long getValue(byte[] data, int pos, int len) {
		long res = 0;

    	// Each case sign-extends from its own width, so bytes FF FE with size 2 give -2, not
    	// 65534.
    	switch(len) {
    	case VAR_LEN_1: {
    		res = (byte) (data[pos] & 0xFF);
    		break;
    	}
    	case VAR_LEN_2: {
    		res = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    		// The cast to short restores the sign lost by masking; 0x8000 becomes -32768.
    		res = (short)res;
    		break;
    	}
    	case VAR_LEN_4: {
    		res = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
    				| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    		// The four-byte sum is already an int; the cast keeps the sign when widening to long.
    		res = (int)res;
    		break;
    	}
    	default: {
    		break;
    	}
    	}

		return res;
	}

}
}
