package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSensor;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class holds information for the Multilevel Sensor command class and also
 * implements the {@link CCMultilevelSensor} interface in order to provide the
 * appropriate command class specific API functionality for that CC.
 */
@CommandClass(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Multilevel Sensor")
@PlaceHolder(false)
@LogSource
public class MultilevelSensorInfo extends TZWaveCommandClass implements
		ClassInfoProvider, CCMultilevelSensor {

	/**
	 * The logger associated with this class.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			MultilevelSensorInfo.class);

	/** The older data format, still accepted on restore. */
	private static final int DATA_VERSION_2 = 2;
    /** The data format used to perform backup and restore actions. */
    private static final int DATA_VERSION = 3;

    /** The Command Class version of this class . */
    private int CC_VERSION;

    /**
     * Cached type and scale from one plain status report, used only for versions 1 to 4; -1 means
     * not yet read.
     */
    private int sensorType_v1_v4 = -1;
	private int sensorScale_v1_v4 = -1;
	
	/** the bit masks of supported sensor types returned by the 0x02 report */
	private byte [] supportedTypes_v5 = null;
	
	/** Pairs of sensor type and its supported scale bit mask, returned by 0x06 reports */
    private byte [] supportedScales_v5 = null;
    
    /**
	 * Creates an instance of this supporting class.
	 * <p>
	 * The Command Class version will be obtained directly from the node on
	 * which this command class was advertised.
	 * 
	 * @param ctrl
	 *            The associated controller instance.
	 * @param dev
	 *            The associated node instance.
	 * @param instance
	 *            The endpoint associated with this command class instance.
     * @param isSecure
     *            <code>true</code> if this is a Secure CC instance.
	 */
	public MultilevelSensorInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);
        // May be -1 when the node's version is not known yet; fillCache retries the lookup before
        // using it.
        CC_VERSION = getCachedVersion();
	}

	/**
	 * Fill the cache with data returned from the node. If the return value is
	 * <code>false</code>, there is no point in attempting to fill the cache
	 * again.
	 */
	public boolean fillCache() throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 86, 1, "CCMultilevelSensor Version: %d", new Object[] {Integer.valueOf(CC_VERSION)});
		// An unknown version returns true so the caller tries again later rather than giving up on
		// this command class.
		if (CC_VERSION == -1) {
			CC_VERSION = dev.getVersion(COMMAND_CLASS_SENSOR_MULTILEVEL, isSecure);
			if (CC_VERSION == -1) { // Still -1?
				return true; // we should try again later
			}
		}

        // Version 0 or any other value below 1 falls through to return false, so nothing is ever
        // cached for it.
        if (CC_VERSION > 0 && CC_VERSION < 5) {
            // Only the first successful call queries the node; once a type is cached, later calls
            // fall through to false.
            if(sensorType_v1_v4 == -1){
                if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 96, 1, "CCMultilevelSensor Version: %d", new Object[] {Integer.valueOf(CC_VERSION)});
                // Any IOException from status() propagates and leaves the cache at -1, so a later
                // call repeats the query.
                Measure m = status();
                sensorType_v1_v4 = m.type;
                sensorScale_v1_v4 = m.scale;
				return true;
            }
        } else if(CC_VERSION >= 5) {
        	// The cache counts as filled only when both arrays are present; a restore that brought
        	// back only one array triggers a full re-query.
        	if(supportedTypes_v5 == null || supportedScales_v5 == null){
        		if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 104, 1, "CCMultilevelSensor Version: %d", new Object[] {Integer.valueOf(CC_VERSION)});
        		byte [] suppTypes = getSupportedSensorTypes();
        		supportedTypes_v5 = suppTypes;
        		// The scales array is a flat list of pairs, [type, scaleMask, type, scaleMask,
        		// ...], one pair per supported type. For example, types 1 and 5 give 4 bytes.
        		int [] parsedSuppTypes = Measure.parseSupportedSensorTypes(supportedTypes_v5);
				byte [] scales = new byte[parsedSuppTypes.length*2];
				// One Supported Scale Get goes out per type, so a node advertising many types
				// costs as many round trips as there are types.
				for(int i=0, j=0;i<parsedSuppTypes.length;i++,j+=2){
					// The type is stored as a signed byte; types above 127 read back negative and
					// will not match an int targetType in getCachedSupportedScales.
					scales[j] = (byte) parsedSuppTypes[i];
					scales[j+1] = getSupportedScales(parsedSuppTypes[i]);
				}
				supportedScales_v5 = scales;
				return true;
        	}
        }

		// false here means everything for the known version is already cached.
		return false;
	}

    public int getCachedType() {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 126, 5, "", new Object[0]);
        return sensorType_v1_v4;
    }

    public int getCachedScale() {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 133, 2, "", new Object[0]);
        return sensorScale_v1_v4;
    }

	/**
	 * Returns a copy so callers cannot alter the cache; null for versions below 5 or before the
	 * cache is filled.
	 */
	public byte[] getCachedSupportedSensorTypes() {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 140, 4, "", new Object[0]);
		if (CC_VERSION >= 5 && supportedTypes_v5 != null) {
			int len = supportedTypes_v5.length;
			byte [] res = new byte[len];
			System.arraycopy(supportedTypes_v5, 0, res, 0, len);
			return res;
		}
		return null;
	}

	/** 
	 * Get supported scales for all sensor types
	 */
	public byte[] getCachedSupportedScales() {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 158, 3, "", new Object[0]);
		if (CC_VERSION >= 5 && supportedScales_v5 != null) {
			int len = supportedScales_v5.length;
			byte [] res = new byte[len];
			System.arraycopy(supportedScales_v5, 0, res, 0, len);
			return res;
		}
		return null;
	}

	/**
	 * Get the cached scale bitmask for given type of sensor
	 */
	public byte getCachedSupportedScales(int targetType) {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 176, 3, "targetType= %d", new Object[] {Integer.valueOf(targetType)});
		if (CC_VERSION >= 5 && supportedScales_v5 != null) {
			// Steps over the type entries of the type/scale pairs; the length - 1 bound stops an
			// odd trailing byte from being read as a type.
			for(int i=0;i<supportedScales_v5.length-1;i+=2){
				if(targetType == supportedScales_v5[i]){
                    if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 180, 3, "found for targetType= %d, scaleBitmask= %d", new Object[] {Integer.valueOf(targetType), Byte.valueOf(supportedScales_v5[i + 1])});
					return supportedScales_v5[i+1];
				}
			}
		}
		// -1 means no cached entry for this type, or the version is below 5.
		return -1;
	}

	/**
	 * Restores the state of the command class instance.
	 */
	public void restore(InputStream is) throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 192, 12, "restoring.", new Object[0]);
        // The layout is a data version, then the CC version, then per-version fields, matching
        // store(). Any other data version raises an IOException.
        int dataVer = PDataStream.readInt(is);
        if (dataVer == DATA_VERSION) {
			    // The stored CC version is read only to choose the layout; CC_VERSION itself is
			    // left unchanged.
			    int ccVer = PDataStream.readInt(is);
	            // A stored version of 0 or -1 was written with no further fields, so nothing more
	            // is read.
	            if (ccVer > 0 && ccVer < 5) {
	                sensorType_v1_v4 = PDataStream.readInt(is);
	                sensorScale_v1_v4 = PDataStream.readInt(is);
                    if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 200, 12, "restore V1-V4: sensorType", new Object[0]);
	            } else if (ccVer >= 5) {
	                supportedTypes_v5 = readByteArray(is);
	                supportedScales_v5 = readByteArray(is);
                    if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 204, 12, "restore V5: supportedTypes= %s, supportedScales= %s", new Object[] {supportedTypes_v5, supportedScales_v5});
	            }
        } else if (dataVer == DATA_VERSION_2) {
            restoreV2(is);
		} else {
			throw new IOException("Unsupported data version: " + dataVer);
		}
	}
	
	/**
	 * Restore data in old format version.
	 * 
	 * @param is the stream with saved data.
	 * @throws IOException if an error occurs.
	 */
	public void restoreV2(InputStream is) throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 216, 13, "restoring.", new Object[0]);
        int ccVer = PDataStream.readInt(is);
        // The old format keeps a flag and then only the type; the scale stays at its current
        // value.
        if (ccVer > 0 && ccVer < 5) {
			boolean hasCache = PDataStream.readBoolean(is);
			if (hasCache) {
				sensorType_v1_v4 = PDataStream.readInt(is);
			}
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 227, 13, "restore V1-V4: sensorType", new Object[0]);
        } else if (ccVer >= 5) {
			supportedTypes_v5 = readByteArray(is);
			supportedScales_v5 = readByteArray(is);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 231, 13, "restore V5: supportedTypes= %s, supportedScales= %s", new Object[] {supportedTypes_v5, supportedScales_v5});
		}
	}

	/**
	 * Stores the state of the command class instance.
	 */
	public void store(OutputStream os) throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 239, 15, "storing.", new Object[0]);
        // Always writes the current format (DATA_VERSION), never version 2.
        PDataStream.writeInt(3, os);
		PDataStream.writeInt(CC_VERSION, os);
        // For an unknown version (-1), only the two header ints are written, and restore reads
        // nothing further.
        if (CC_VERSION > 0 && CC_VERSION < 5) {
            PDataStream.writeInt(sensorType_v1_v4, os);
            PDataStream.writeInt(sensorScale_v1_v4, os);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 251, 15, "store V1-V4: sensorType", new Object[0]);
        } else if (CC_VERSION >= 5) {
			writeByteArray(supportedTypes_v5, os);
			writeByteArray(supportedScales_v5, os);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 257, 15, "store V5: supportedTypes= %s, supportedScales= %s", new Object[] {supportedTypes_v5, supportedScales_v5});
		}
	}

	/**
	 * Returns a string representation of the data contained in this class.
	 */
	public StringBuffer toString(StringBuffer sb) {
        sb.append("\tMultilevel Sensor").append(instance > 0 ? "(" + instance + ")" : "");
        if (CC_VERSION > 0 && CC_VERSION < 5) {
            sb.append(" type: \t"+ sensorType_v1_v4);
        } else if (CC_VERSION >= 5) {
            sb.append("\r\n\t\tsupported sensor types: \t");
            // An empty array stands in when nothing is cached, so parsing runs without a null
            // check and yields no types.
            int [] suppTypes = Measure.parseSupportedSensorTypes(supportedTypes_v5 != null ? supportedTypes_v5 : new byte[]{});            
            sb.append(supportedTypes_v5 != null ? Util.toHexString(suppTypes) : "Not Available.");
            if(supportedScales_v5 != null){
	            // Walks the type/scale pairs; j indexes the parsed type list, which assumes the
	            // pairs follow the same order as the supported-types mask, as fillCache builds
	            // them.
	            for(int i = 0, j = 0; i< supportedScales_v5.length; i+=2, j++){
	                sb.append("\r\n\t\tsensor type:\t").append(Util.toHexString(suppTypes[j]));
		            int [] suppScales = Measure.parseSupportedScales(supportedScales_v5[i+1]);
	                sb.append("\tscales:\t").append(Util.toHexString(suppScales));
	            }
            }else{
                sb.append(" supported scales: \tNot Available.");
            }
        } else { // CC_VERSION unknown
        	sb.append(" type: \t Not Available");
        }
        sb.append("\r\n");
		return sb;
	}

	/**
     * Get Version from node.
	 */
	private int getCachedVersion() {
        int ver = dev.getVersion(COMMAND_CLASS_SENSOR_MULTILEVEL, isSecure);
		return ver;
	}

	/**
	 * Read a boolean, length and then entries from the stream and return a
	 * byte[] of the last.
	 * 
	 * @param is
	 *            the stream to read from.
	 * @return the read byte[].
	 * @throws IOException
	 *             if an error occurs while reading.
	 */
	private byte[] readByteArray(InputStream is) throws IOException {
		boolean hasCache = PDataStream.readBoolean(is);
		if (hasCache) {
			int len = PDataStream.readInt(is);
			byte[] res = new byte[len];
			for (int i = 0; i < len; i++) {
				res[i] = PDataStream.readByte(is);
			}
			return res;
		}
		return null;
	}

	/**
	 * Write a boolean and if is not null the length and then entries to the
	 * stream.
	 * 
	 * @param arr
	 *            the array of bytes to write.
	 * @param os
	 *            the stream to write to.
	 * @throws IOException
	 *             if an error occurs while writing.
	 */
	private void writeByteArray(byte[] arr, OutputStream os) throws IOException {
		boolean hasCache = arr != null;
		PDataStream.writeBoolean(hasCache, os);
		if (hasCache) {
			PDataStream.writeInt(arr.length, os);
			for (int i = 0; i < arr.length; i++) {
				PDataStream.writeByte(arr[i], os);
			}
		}
	}

	public int getCommandClass() {
		return COMMAND_CLASS_SENSOR_MULTILEVEL;
	}

	/**
	 * Resets the failure counter for the respective command class report.
	 */
	public void resetFailCounter() {
		fic.resetCounters();
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// API
	// ////////////////////////////////////////////////////////////////////////

	/** see {@link CCMultilevelSensor#status} */
	 public Measure status() throws IOException {
		 if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 355, 14, "", new Object[0]);
		 ZWaveMessage [] resp = new ZWaveMessage[1]; 
	     sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_MULTILEVEL, 4, null, resp);
	     if(checkExpectedReport(COMMAND_CLASS_SENSOR_MULTILEVEL, 5, resp[0])){
	    	Measure measure = Measure.parseMultilevelSensorReport(resp[0]);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 366, 14, "measure: %s", new Object[] {measure});
	    	return measure;
	     }
	     throw handleUnexpectedMessageAndException(resp[0]);
	 }

	/** see {@link CCMultilevelSensor#status} */
	 public Measure status(int sensorType, int scale) throws IOException {
		 ZWaveMessage [] resp = new ZWaveMessage[1]; 
		 byte [] data = new byte[2];
		 data[0] = (byte) (sensorType & 0xff); /*byte0 = Sensor Type*/
		 // The scale goes into bits 3–4: (scale << 3) & 24 keeps two bits, so scale 2 gives 0x10
		 // and scale 5 is truncated to 1.
		 data[1] = (byte) ((scale<<3) & 24); /*byte 1 bits [3, 4] = scale, no other bit is set*/
		 sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_MULTILEVEL, 4, data, resp);
	     if(checkExpectedReport(COMMAND_CLASS_SENSOR_MULTILEVEL, 5, resp[0])){
	    	Measure measure = Measure.parseMultilevelSensorReport(resp[0]);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 390, 14, "measure: %s", new Object[] {measure});
	    	return measure;
	     }
	     throw handleUnexpectedMessageAndException(resp[0]);
	 }

	/** see {@link CCMultilevelSensor#getSupportedSensorTypes}  */
	public byte[] getSupportedSensorTypes() throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 400, 9, "", new Object[0]);
		ZWaveMessage [] resp = new ZWaveMessage[1]; 
		sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_MULTILEVEL, 1, null, resp);
		if(checkExpectedReport(COMMAND_CLASS_SENSOR_MULTILEVEL, 2, resp[0])){
			byte [] params = resp[0].getParameters();
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 411, 9, "types: %s", new Object[] {Util.toHexString(Measure.parseSupportedSensorTypes(params))});
			return params;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}

	/** see {@link CCMultilevelSensor#getSupportedScales}  */
	public byte getSupportedScales(int sensorType) throws IOException {
        if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 421, 8, " get scales for type: %s", new Object[] {Util.toHexString(sensorType)});
		ZWaveMessage [] resp = new ZWaveMessage[1]; 
		sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_MULTILEVEL, 3, new byte[]{(byte) sensorType}, resp);
		if(checkExpectedReport(COMMAND_CLASS_SENSOR_MULTILEVEL, 6, resp[0])){
			byte [] params = resp[0].getParameters();
			// Only the low 4 bits carry the scale mask; params[0] is the echoed sensor type and is
			// not checked against the request.
			byte scaleBitMask = (byte) (params[1] & 15);
            if (logger.enabled) logger.trace_debug_new("MultilevelSensorInfo.java", 433, 8, "type: %s, scales: %s", new Object[] {Util.toHexString(sensorType), Util.toHexString(Measure.parseSupportedScales(scaleBitMask))});
			return scaleBitMask;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
}
