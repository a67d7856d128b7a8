package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** The class gives an API for working with the Thermostat Set Point command class. */
@CommandClass(0x43)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Set Point")
@PlaceHolder(false)
@LogSource
public class ThermostatSetPointInfo extends TZWaveCommandClass implements ClassInfoProvider, CCThermostatSetPoint
{
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ThermostatSetPointInfo.class);

	/**
	 * The version of the data
	 */
	private final static int VERSION = 1;
	/**
	 * cached values
	 */
	private byte[] types;

	/**
	 * Optional parameter map given at construction. When it is non-null, fillCache takes the
	 * supported-types bytes from key 5 instead of querying the device.
	 */
	private final Map buggyCmd2Param;

	public ThermostatSetPointInfo(ZWaveCtrl zwCtrl, ZWaveDev zwDev, int ep,
			boolean ep0, Map buggyCmdsParams) {
		super(zwCtrl, zwDev.zwdev, ep, ep0);
		buggyCmd2Param = buggyCmdsParams;

	}

	/**
	 * Gets the supported Setpoints types if the cache is filled with them.
	 * 
	 * @return the supported setpoints types 
	 */
	public byte[] getCachedSupportedTypes() {
		// Hands out a copy, so callers cannot change the cache. Returns null while nothing is
		// cached.
		byte[] res = null;

		if (types != null) {
			res = new byte[types.length];
			System.arraycopy(types, 0, res, 0, types.length);
		}

		return res;
	}

	/**
	 * Performs initial filling of the cache for this device
	 * 
	 * @return true if operation success 
	 * @throws java.io.IOException if fill cache fails
	 */
	public boolean fillCache() throws IOException {
		// The cache is filled at most once. Once types is set, this returns false and sends no new
		// request, so the device is never re-queried.
		boolean res = types == null;

		if (res) {
			// With a parameter map, a missing key 5 leaves types null, and the next call tries
			// again.
			types = buggyCmd2Param == null ? getSupportedTypes()
					: (byte[]) buggyCmd2Param.get(new Integer(5));
		}
		return res;
	}

	/**
	 * Restore this class's data from the object input stream parameter.
	 * 
	 * @param input 
	 * @throws java.io.IOException if the restore is fail 
	 */
	public void restore(InputStream input) throws IOException {
		// Stream layout is int version, boolean presence flag, then an int length and that many
		// bytes. It must match store exactly, and any other version rejects the whole stream.
		int ver = PDataStream.readInt(input);
		if (ver != VERSION) {
			throw new IOException("Unsupported data version.");
		}

		// When the flag is false, types keeps its current value and is not cleared.
		if (PDataStream.readBoolean(input)) {
			int len = PDataStream.readInt(input);
			types = new byte[len];
			for (int i = 0; i < types.length; i++) {
				types[i] = PDataStream.readByte(input);
			}
		}
	}

	/**
	 * Stores this class's data in the object output stream parameter.
	 * 
	 * @param output 
	 * @throws java.io.IOException if the store is fail 
	 */
	public void store(OutputStream output) throws IOException {
		// Keep this layout in step with restore: version, presence flag, length, bytes.
		PDataStream.writeInt(VERSION, output);

		boolean has = (types != null);
		PDataStream.writeBoolean(has, output);
		if (has) {
			PDataStream.writeInt(types.length, output);
			for (int i = 0; i < types.length; i++) {
				PDataStream.writeByte(types[i], output);
			}
		}
	}

	/**
	 * Appends class dynamic information to the StringBuffer string buffer.
	 * 
	 * @param sb 
	 * @return the provided StringBuffer
	 */
	public StringBuffer toString(StringBuffer sb) {
		sb
				.append("\tThermostat Set Point:\t")
				.append(
						types != null ? Util.toHexString(parseSupportedTypes(types))
								: "Not Available.").append("\r\n");
		return sb;
	}

	/**
	 * @return the Command Class code
	 */
	public int getCommandClass() {
		return 67;
	}

	/**
	 * Resets the number of the current FAIL counters, calling the fireNodeStatusChanged method.
	 */
	public void resetFailCounter() {
		super.fic.resetCounters();
	}

	/**
	 * Sets Set Point of given type
	 * @param type
	 *            the setpoint type
	 * @param precision
	 *            the precision value
	 * @param value
	 *            the value to set
	 * @throws java.io.IOException
	 *             if there are problems sending the request or if the size is not 1, 2 or 4
	 */
	public void setSetPoint(int type, int precision, int scale, int size, int value)
		throws IOException
	{
		// Only 1, 2 or 4 bytes are accepted; fillValue writes exactly size bytes after the two
		// header bytes.
		if (size != 1 && size != 2 && size != 4) {
			throw new IOException("Size have to be 1, 2 or 4");
		}
		
		byte[] params = new byte[2/* header */+ size];
		// Out-of-range arguments are cut by masks without an error: type keeps 4 bits, precision
		// 3, scale 2 and size 3. For example, type 1, precision 1, scale 0 and size 2 give header
		// bytes 0x01 and 0x22.
		params[0] = (byte) (0x0F & type);
		params[1] = (byte) (0xE0 & (precision << 5));
		params[1] |= (byte) (0x18 & (scale << 3));
		params[1] |= (byte) (0x07 & size);

		fillValue(params, 2, size, value);
		sendMayBeMultiChannel(67, 1, params, null);
	}

	/**
	 * Gets Set Point for given setpoint type
	 * @param type
	 *            the setpoint type
	 * 
	 * @return Set Point for given setpoint type
	 * @throws java.io.IOException
	 *             if there are problems sending the request or the report is unexpected
	 */
	public SetPoint getSetPoint(int type) throws IOException
	{

		ZWaveMessage[] reportBuff = new ZWaveMessage[1];
		byte[] params = new byte[1];
		params[0] = (byte) (0x0F & type);
		
		// Request is command 2 and the reply must be command 3. The one-element array receives the
		// reply message.
		sendMayBeMultiChannel(67, 2, params, reportBuff);
		// Any other reply goes to handleUnexpectedMessageAndException, and its result is thrown.
		if (!checkExpectedReport(67,
				3, reportBuff[0])) {
		    throw handleUnexpectedMessageAndException(reportBuff[0]);
        }
		
		// SetPoint is built from all report parameters as received.
		SetPoint res = new SetPoint(reportBuff[0].getParameters());
        if(logger.enabled)logger.trace_debug_new("ThermostatSetPointInfo.java", 190, 4, "SetPoint: %s", new Object[]{res});
		return res;
	}

	public byte[] getSupportedTypes() throws IOException {
		byte[] res;
        if(logger.enabled)logger.trace_debug_new("ThermostatSetPointInfo.java", 200, 5, "IN", new Object[0]);

		ZWaveMessage[] reportBuff = new ZWaveMessage[1];
		// Command 4 carries no parameters and must be answered by command 5. The raw bitmask bytes
		// are returned without parsing.
		sendMayBeMultiChannel(67,
				4, null, reportBuff);
		if (checkExpectedReport(67,
				5, reportBuff[0])) {
	        if(logger.enabled)logger.trace_debug_new("ThermostatSetPointInfo.java", 210, 5, "END OK: %s", new Object[]{reportBuff[0]});
			res = reportBuff[0].getParameters();
		} else
		{
            if(logger.enabled)logger.trace_debug_new("ThermostatSetPointInfo.java", 214, 5, "The received message was not of the expected type", new Object[0]);
            throw handleUnexpectedMessageAndException(reportBuff[0]);
		}

		return res;
	}

    /**
     * Parse buf to bitMask and return supported ThermostatSetpointTypes.
     * 
     * @param bitMask the buf from which supported ThermostatSetpointTypes must be parsed
     * @return supported ThermostatSetpointTypes
     */
	public int[] parseSupportedTypes(byte[] bitMask) {
		// Null gives null; an empty array gives an empty result.
		if (bitMask == null) {
			return null;
		}
		// Each byte yields at most 8 types, so this bounds the count. The array is trimmed to the
		// real count at the end.
		int[] tmp = new int[bitMask.length * 8];
		int indx = 0;
		if (bitMask.length >= 1) {
			// Bit 0 of the first byte is skipped. Bits 1 to 7 map to types 1, 2, 7, 8, 9, 10, 11,
			// so 0x06 gives {1, 2}.
			for (int j = 1; j < 8; j++) {
				if ((bitMask[0] & 1 << j) != 0) {
					switch (j) {
					case 1: tmp[indx++] = 1; break;
					case 2: tmp[indx++] = 2; break;
					case 3: tmp[indx++] = 7; break;
					case 4: tmp[indx++] = 8; break;
					case 5: tmp[indx++] = 9; break;
					case 6: tmp[indx++] = 10; break;
					case 7: tmp[indx++] = 11; break;
					}
				}
			}
		}
		if (bitMask.length >= 2) {
			// Only bits 0 to 3 of the second byte count, mapping to 12 to 15. Higher bits and any
			// further bytes are ignored.
			for (int j = 0; j < 8; j++) {
				if ((bitMask[1] & 1 << j) != 0) {
					switch (j) {
					case 0: tmp[indx++] = 12; break;
					case 1: tmp[indx++] = 13; break;
					case 2: tmp[indx++] = 14; break;
					case 3: tmp[indx++] = 15; break;
					}
				}
			}
		}
		int[] res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
        if(logger.enabled)logger.trace_debug_new("ThermostatSetPointInfo.java", 298, 6, "supported SetpointTypes: %s", new Object[]{Util.toHexString(res)});
		return res;
	}
}
