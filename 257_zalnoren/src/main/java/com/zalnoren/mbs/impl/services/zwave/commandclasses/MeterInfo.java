package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.commandclasses.MeterSupportedScales;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

@CommandClass(CCMeter.COMMAND_CLASS_METER)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Meter")
@PlaceHolder(false)
@LogSource
public class MeterInfo extends TZWaveCommandClass implements ClassInfoProvider, CCMeter {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MeterInfo.class);

	private MeterSupportedReport meterSuppReport;

	public int ccMeterVer;
	
	private int meterTypeV1 = -1;
	private int meterScaleV1 = -1;
	
	private int meterRateTypeV2V3 = -1;
	
	private static final int DATA_VERSION_2 = 2;
	private static final int DATA_VERSION = 3;
	
	public MeterInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance,
			boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);

		ccMeterVer = getCachedVersion(dev.zwdev, isSecure);

	}

	/**
	 * Requests the meter report for the "default", non-extended (V4) meter
	 * functionality.
	 * 
	 * @return The meter report sent by the device.
	 * @throws IOException
	 */
	@Override
	public Measure status() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// Meter Get
		sendMayBeMultiChannel(COMMAND_CLASS_METER, 1, null, resp);

		// Meter Report
		if (checkExpectedReport(COMMAND_CLASS_METER, 2, resp[0])) {
			Measure msr = Measure.parseMeterReport(resp[0], ccMeterVer);
			return msr;
		} else {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}

	/**
	 * Request report for specific "default" (V1) scale.(should not be needed
	 * for devices v4 unless non-extended scales are of interest) <br> Sending
	 * this method may force device to send non-auto (status) measure.
	 * 
	 * @param scale
	 *            The scale. See Device Manual or CommandClass Specifications.
	 * @return Latest meter report of specific scale.
	 * @throws IOException
	 */
	@Override
	public Measure status(short scale)
			throws IOException {

		byte[] params = null;

		switch (ccMeterVer) {
		case 2:
			// Version 2 keeps only two scale bits (bits 3-4), so scale 4 or above is masked to 0;
			// version 1 sends no parameter at all.
			params = new byte[] { (byte) (0x18 & (scale << 3)) };
			break;
		case 3:
			// Version 3 widens the scale field to three bits (bits 3-5); version 4 and above never
			// reach this switch through the extended overload, but a direct call sends no
			// parameter.
			params = new byte[] { (byte) (0x38 & (scale << 3)) };
			break;
		}

		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_METER, 1, params, resp);

		if (checkExpectedReport(COMMAND_CLASS_METER, 2, resp[0])) {
			Measure msr = Measure.parseMeterReport(resp[0], ccMeterVer);
			// A report for a different scale is treated as unexpected rather than returned, since
			// the device may answer with its default measure.
			if (msr.scale == scale) {
				return msr;
			}
		}

		throw handleUnexpectedMessageAndException(resp[0]);
	}

	/**
	 * Requests non-"default" (non V1) extended V4 scales report (if supported by
	 * device).
	 * 
	 * @param scale
	 *            the meter measure scale
	 * @param isScale2Extension
	 *            whether this is extended (scale2) meter request. In case
	 *            extended scale is specified, the first scale field is sent
	 *            with value of 7 and the scale is sent in a second byte
	 * @param rateType
	 *            the meter rate type
	 * @return A report with the measure for the specified scale and ratetype.
	 * @throws IOException
	 */
	public Measure status(long scale, boolean isScale2Extension, int rateType)
			throws IOException {
		// Devices below version 4 have no rate-type or scale2 field, so rateType and the extension
		// flag are ignored here.
		if (ccMeterVer < 4) {
			return status((short) scale);
		}

		//we may request scale2extension without letting user specify scale1
		//scale1 must be 7 for the device to know it will receive scale2
		int scale1 = isScale2Extension ? 0x7 : (int) scale;

		byte[] params = isScale2Extension ? new byte[2] : new byte[1];

		//first byte always refers to non-ext scale
		params[0] = (byte) (0x38 & (scale1 << 3));
		// Rate type occupies bits 6-7 of the first byte, e.g. rateType 1 with scale 2 gives 0x40 |
		// 0x10 = 0x50.
		params[0] |= (0xC0 & (rateType << 6));

		if (isScale2Extension) {
			// Only the low 8 bits of the long scale are sent.
			params[1] = (byte) scale;
		}

		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_METER, 1, params, resp);

		if (checkExpectedReport(COMMAND_CLASS_METER, 2, resp[0])) {
			Measure msr = Measure.parseMeterReport(resp[0], ccMeterVer);
			// Comparison is against the full requested scale, so with the extension the parsed
			// report must carry the scale2 value for this to succeed.
			if (msr.scale == scale) {
				return msr;
			}
		}

		throw handleUnexpectedMessageAndException(resp[0]);
	}

	/**
	 * Retrieve cached report for Supported Meter Scales and types.
	 * 
	 * @return the cached report, or null if none is cached.
	 */
	public MeterSupportedReport getCachedSupportedMeterScales() {

		return meterSuppReport;
	}

	/**
	 * Request the Supported Meter Types and Scales.
	 * 
	 * @return Download the supported report for meter types and scales.
	 * @throws IOException
	 */
	@Override
	public MeterSupportedReport getSupportedMeterScales()
			throws IOException {

		ZWaveMessage[] resp = new ZWaveMessage[1];
		// Meter Supported Get
		sendMayBeMultiChannel(COMMAND_CLASS_METER, 3, null, resp);

		// Meter Supported Report
		if (checkExpectedReport(COMMAND_CLASS_METER, 4, resp[0])) {
			byte[] params = resp[0].getParameters();

			int meterType = params[0] & 0x1F;

			boolean resetAllowed = (params[0] & 0x80) == 0x80;

			// Bits 5-6 hold the supported rate types, bit 7 the reset flag and bits 0-4 the meter
			// type; e.g. 0xA1 gives type 1, rate types 1, reset allowed.
			int meterRateType = (params[0] & 0x60) >> 5;

			BitSet scales2SupportedBitmask = null;

			byte supportedScalesBitmask;

			if (ccMeterVer == 2) {
				// Version 2 reports only four scale bits; the upper nibble is not scale data
				// there.
				supportedScalesBitmask = (byte) (params[1] & 0xF);
			} else {
				supportedScalesBitmask = params[1];
				if (ccMeterVer >= 4) {
					//extended meter supported extension. next MSTBitBytesCount = reportSize - 3 bytes
					//contain BitMask that defines the supported types of the scale2 field
					boolean hasMoreScaleTypes = (params[1] & 0x80) == 0x80;
					// Bit 7 flags the scale2 extension in version 4, so it must be cleared before
					// it is read as a scale.
					supportedScalesBitmask = (byte) (params[1] & 0x7F); //clear AtMSB
					if (hasMoreScaleTypes && params.length > 2) {
						int mstCount = params[2] & 0xFF;
						// The scale2 bitmask is used only when the report length matches the
						// declared count exactly; otherwise it stays null.
						if (params.length == 3 + mstCount) {
							//we have scale2 extended supported Scales Bit Mask
							scales2SupportedBitmask = Util.byteArrayToBitSet(
									params, 3, 3 + mstCount, 0);
						}

					}
				}
			}

			MeterSupportedReport report = new MeterSupportedReport(
					meterType, resetAllowed, supportedScalesBitmask,
					meterRateType, scales2SupportedBitmask);

			return report;
		} else {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}

	/**
	 * Reset the accumulated values.
	 */
	@Override
	public void reset() throws IOException {
		// Meter Reset
		sendMayBeMultiChannel(COMMAND_CLASS_METER, 5, null, null);
	}

	protected int getCachedVersion(ZWaveDevice dev, boolean isSecure) {
		int ver = dev.getVersion(COMMAND_CLASS_METER, isSecure);
		// An unknown version (-1) is treated as version 1 so parsing always has a usable version.
		return ver == -1 ? 1 : ver;
	}

	/**
	 * Retrieves the latest measure type that was accessed. <br>
	 * Note that this type is NOT current. Also note - this may be cached
	 * ignoring any device reports or explicit queries for status.
	 * 
	 * @return -1 - doesnt have latest type data available for version >= 2
	 * @see {@link #status()} {@link #status(short)}
	 * @see {@link #fillCache()}
	 */
	public int getCachedType() {
		return meterTypeV1;
	}

	/**
	 * Retrieves the latest scale of a version 1 device.
	 * <br>
	 * Note that this may be cached ignoring any device reports or explicit
	 * queries for status.
	 * 
	 * @return -1 - doesnt have latest type data available for version >= 2
	 * @see {@link #status()} {@link #status(short)}
	 * @see {@link #fillCache()}
	 */
	public int getCachedScale() {
		return meterScaleV1;
	}

	/**
	 * Retrieves the rate type of the latest measure (versions 2 and 3). <br>
	 * Note that this may be cached ignoring any device reports or explicit
	 * queries for status.
	 * 
	 * @return -1 - doesnt have rate type data available
	 */
	public int getCachedRateType() {
		return meterRateTypeV2V3;
	}

	/**
	 * This method guarantees that all the needed data to be available in the
	 * cache might be requested especially in device's initialization.
	 * 
	 * @return whether have written data in the cache or not.
	 */
	@Override
	public boolean fillCache() throws IOException {

		boolean doWrite = false;

		// The constructor already maps -1 to 1, so this branch only runs if ccMeterVer was set to
		// -1 afterwards; returning true then reports the cache as written without data.
		if (ccMeterVer == -1) {
			ccMeterVer = dev.getVersion(COMMAND_CLASS_METER, isSecure);

			if (ccMeterVer == -1)
				return true;
		}

		// A version 1 device has no supported-scales command, so its type and scale are learned
		// from one status report, only once.
		if (ccMeterVer == 1 && meterTypeV1 == -1) {
			Measure msr = status();
			meterTypeV1 = msr.type;
			meterScaleV1 = msr.scale;
			doWrite = true;
		} else if (ccMeterVer >= 2) {
			// Version 4 and above have no single rate type, so only the supported report is cached
			// for them.
			if (ccMeterVer <= 3 && meterRateTypeV2V3 == -1) {
				Measure msr = status();

				meterRateTypeV2V3 = msr.rate;
				doWrite = true;
			}

			if (meterSuppReport == null) {
				meterSuppReport = getSupportedMeterScales();
				doWrite = true;
			}
		}

		return doWrite;
	}

	@Override
	public void store(OutputStream os) throws IOException {

		// The layout written here must match the DATA_VERSION branch of restore field for field;
		// changing it requires a new data version.
		PDataStream.writeInt(DATA_VERSION, os);

		PDataStream.writeInt(ccMeterVer, os);

		if (ccMeterVer == 1) {
			PDataStream.writeInt(meterTypeV1, os);
			PDataStream.writeInt(meterScaleV1, os);
		} else if (ccMeterVer >= 2) {

			if (ccMeterVer <= 3)
				PDataStream.writeInt(meterRateTypeV2V3, os);

			boolean hasCache = meterSuppReport != null;
			PDataStream.writeBoolean(hasCache, os);
			if (hasCache) {
				PDataStream.writeInt(meterSuppReport.meterType, os);
				PDataStream.writeBoolean(meterSuppReport.resetAllowed, os);
				PDataStream.writeByte(meterSuppReport.supportedScalesBitmask,
						os);
				PDataStream.writeInt(meterSuppReport.supportedRateTypes, os);
				writeBitSet(meterSuppReport.supportedScales2Bitmask, os);
			}
		}
	}

	@Override
	public void restore(InputStream is) throws IOException {

		int dataVer = PDataStream.readInt(is);

		// The stored ccVer, not the current ccMeterVer, decides which fields follow, so data is
		// read in the order it was written.
		if (dataVer == DATA_VERSION) {
			int ccVer = PDataStream.readInt(is);

			if (ccVer == 1) {
				meterTypeV1 = PDataStream.readInt(is);
				meterScaleV1 = PDataStream.readInt(is);
			} else if (ccVer >= 2) {

				if (ccVer <= 3)
					meterRateTypeV2V3 = PDataStream.readInt(is);

				if (PDataStream.readBoolean(is)) {
					int meterType = PDataStream.readInt(is);
					boolean isResetAllowed = PDataStream.readBoolean(is);
					byte supportedScalesBitmasks = PDataStream.readByte(is);
					int supportedRateTypes = PDataStream.readInt(is);
					BitSet supportedScales2Bitmask = readBitSet(is);

					meterSuppReport = new MeterSupportedReport(meterType,
							isResetAllowed, supportedScalesBitmasks,
							supportedRateTypes, supportedScales2Bitmask);
				}
			}
		} else if (dataVer > 0 & dataVer <= DATA_VERSION_2) {
			restoreV2(is, dataVer);
		} else {
			throw new IOException("Unsupported data version: " + dataVer);
		}
	}

	/**
	 * Restores the supported report stored in data versions 1 and 2.
	 * 
	 * @param is
	 * @param dataVersion
	 * @throws IOException
	 */
	public void restoreV2(InputStream is, int dataVersion) throws IOException {
		if (PDataStream.readBoolean(is)) {

			int meterType = PDataStream.readInt(is);
			boolean isResetAllowed = PDataStream.readBoolean(is);
			byte supportedScalesBitmasks = PDataStream.readByte(is);
			int supportedRateTypes = 0;
			BitSet supportedScales2Bitmask = null;

			// Version 1 data stops after the scales bitmask, so rate types default to 0 and scale2
			// to null.
			if (dataVersion == DATA_VERSION_2) {
				supportedRateTypes = PDataStream.readInt(is);
				supportedScales2Bitmask = readBitSet(is);
			}

			meterSuppReport = new MeterSupportedReport(meterType,
					isResetAllowed, supportedScalesBitmasks,
					supportedRateTypes, supportedScales2Bitmask);
		}
	}

	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_METER;
	}
	
	@Override
	public void resetFailCounter() {
		fic.resetCounters();
	}

	/**
	 * Mirror of writeBitSet: a presence flag, then a length and that many bytes; absent means
	 * null.
	 */
	private BitSet readBitSet(InputStream is) throws IOException {
		boolean hasCache = PDataStream.readBoolean(is);

		if (hasCache) {
			int len = PDataStream.readInt(is);
			byte[] res = new byte[len];
			for (int i = 0; i < len; i++) {
				res[i] = PDataStream.readByte(is);
			}

			return Util.byteArrayToBitSet(res, 0, res.length, 0);
		}

		return null;
	}

	private void writeBitSet(BitSet set, OutputStream os) throws IOException {
		boolean hasCache = set != null;

		PDataStream.writeBoolean(hasCache, os);
		if (hasCache) {
			// The byte count follows the highest set bit, so an empty set writes a zero-length
			// array.
			byte[] arr = Util.bitSetToByteArray(set, set.length());

			PDataStream.writeInt(arr.length, os);

			for (int i = 0; i < arr.length; i++) {
				PDataStream.writeByte(arr[i], os);
			}
		}
	}

	@Override
	public StringBuffer toString(StringBuffer sb) {

		// Nothing is printed for version 1 or before the supported report is cached.
		if (ccMeterVer < 2 || meterSuppReport == null)
			return sb;
		
		sb.append("\tMeter(").append(instance).append("):");
		sb.append("\r\n\t\tMeter Type:\t\t")
				.append(Util.toHexString(meterSuppReport.meterType));

		MeterSupportedScales suppTypes = MeterSupportedScales.parseSupportedMeterScales(meterSuppReport);

		sb.append("\r\n\t\tSupported Meter Scales:\t").append(
				suppTypes == null || suppTypes.supportedScalesBitmaskV1toV3 == null ? "Not Available."
						: Util.toHexString(
						Util.bitSetToSetBitPositionsArray(suppTypes.supportedScalesBitmaskV1toV3)));

		sb.append("\r\n\t\tMeter Reset Allowed: \t")
				.append(meterSuppReport.resetAllowed);

		sb.append("\r\n\t\tSupported Meter Rate Type: \t")
				.append(Util.toHexString(meterSuppReport.supportedRateTypes));

		sb.append("\r\n\n\t\tSupported Meter Scales \t(V4 Extension)");
		if (suppTypes == null || suppTypes.supportedScalesBitmaskV4 == null) {
			sb.append("Not Available.");
		} else {
			sb.append("\r\n\t\tScale 2:\t\t").append(Util
					.toHexString(Util.bitSetToSetBitPositionsArray(suppTypes.supportedScalesBitmaskV4)));
		}
		sb.append("\r\n");

		return sb;
	}


}
