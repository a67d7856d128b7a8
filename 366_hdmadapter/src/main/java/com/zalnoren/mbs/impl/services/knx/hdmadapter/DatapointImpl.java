package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.knx.cemi.APCI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.dpt.DatapointTypeMetadata;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatapointImpl implements Datapoint {
    /** SLF4J logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatapointImpl.class);

    // Actual data:

    /** KNX Datapoint key unique inside its device class. */
    private final String key;
    /** Datapoint type (DPT). */
    private DPT dpt;
    /** Grouped addresses and their behavior on KNX. */
    private DatapointInfo info;

    // Ready data for easier calculations:

    /** Read request L_Data cEMI frame for this KNX datapoint. */
    private final L_Data_cEMI readFrame;
    /** {@link #toString()} saved for performance. */
    private String toString;

    // Range is important only when datapoint value type is Number

    /** Should raw values be multiplied with some factor and added some value to result in meaningful. */
    private boolean isScaleNeeded;
    /** Minimum value allowed by the internal data structure. */
    private Number minValueRaw;
    /** Maximum value allowed by the internal data structure. */
    private Number maxValueRaw;
    /** Minimum value allowed by the meaning of the datapoint. */
    private Number minValueDisplay;
    /** Maximum value allowed by the meaning of the datapoint. */
    private Number maxValueDisplay;
    /** Unit of measurement to display. */
    private String unit;
    /** Map of possible datapoint state text values. */
    private Map<String, String> enumValues;

    /**
     * DatapointImpl constructor.
     * 
     * @param key local HD key, based not on the {@link DatapointType}
     * @param datapointInfo KNX Datapoint
     */
    public DatapointImpl(String key, DatapointInfo datapointInfo) {
        this.info = datapointInfo;
        this.key = key;

        this.dpt = DPTUtility.constructDPT(info.getType());
        this.readFrame = MulticastService.A_GroupValue_Read(info.getAddress(), 1, true);
    }

    /**
     * Fix the min/max values to three sets: raw Number for {@link DPT}, Display minimum Number and Display maximum
     * Number.
     * 
     * @param deviceClassConfig device class Configuration to be used when the values need to be saved
     */
    void initRange(ConfigNode deviceClassConfig) {
        DatapointType type = info.getType();
        DatapointType type0 = DatapointType.getDatapointType(dpt.getMajor());
        DatapointTypeMetadata metadata = (type != null) ? DPTUtility.getMetadata(type) : null;
        DatapointTypeMetadata metadata0 = (type0 != null) ? DPTUtility.getMetadata(type0) : null;

        // Defaults must be set first, because initCustomRange compares the configured values
        // against them to decide whether scaling is needed.
        initDefaultRange(type, metadata, metadata0);

        // The first three characters of the key are dropped, so a key shorter than three
        // characters throws here; the rest is the prefix of every per-datapoint config property
        // read below.
        String property = key.substring(3);

        initCustomRange(type, deviceClassConfig, property);
        initUnitAndEnumValues(deviceClassConfig, property, metadata, metadata0);
    }

    private void initDefaultRange(DatapointType type, DatapointTypeMetadata metadata,
                                  DatapointTypeMetadata metadata0) {
        // These types carry a raw encoding whose range differs from the meaning of the value, so
        // raw limits come from the major-type metadata and display limits from the subtype
        // metadata.
        boolean isScaleNeeded = type == DatapointType.DPT_SCALING // unsigned percent 1-byte
                             || type == DatapointType.DPT_ANGLE // unsigned 1-byte
                             || type == DatapointType.DPT_TIME_PERIOD_10_MSEC
                             || type == DatapointType.DPT_TIME_PERIOD_100_MSEC // unsigned 2-bytes
                             || type == DatapointType.DPT_PERCENT_V16
                             || type == DatapointType.DPT_DELTA_TIME_10_MSEC
                             || type == DatapointType.DPT_DELTA_TIME_100_MSEC; // signed 2-bytes

        if (metadata != null) {
            this.minValueDisplay = metadata.getMinValue();
            this.maxValueDisplay = metadata.getMaxValue();
        } else {
            this.minValueDisplay = null;
            this.maxValueDisplay = null;
        }

        // When scaling is not needed the raw and display ranges are the same objects, so a value
        // passes through unchanged unless the config overrides one of them.
        if (isScaleNeeded) {
            if (metadata0 != null) {
                this.minValueRaw = metadata0.getMinValue();
                this.maxValueRaw = metadata0.getMaxValue();
            } else {
                this.minValueRaw = null;
                this.maxValueRaw = null;
            }
        } else {
            this.minValueRaw = this.minValueDisplay;
            this.maxValueRaw = this.maxValueDisplay;
        }
    }

    private void initCustomRange(DatapointType type, ConfigNode deviceClassConfig, String property) {
        // Scaling and angle always keep scaling off, even when range overrides are configured for
        // them; their conversion is left entirely to the DPT.
        if (type != DatapointType.DPT_SCALING && type != DatapointType.DPT_ANGLE) { // exclude scaling and angle
            // Snapshot of the defaults, so that only an actual change by the config switches
            // scaling on.
            Number minValueRaw0 = minValueRaw;
            Number maxValueRaw0 = maxValueRaw;
            Number minValueDisplay0 = minValueDisplay;
            Number maxValueDisplay0 = maxValueDisplay;

            // Find if the DP-specific range parameters are specified in device class config
            Number number;
            if ((number = DatapointImpl.getNumberProperty(deviceClassConfig, property + "_min_raw")) != null) {
                minValueRaw = number;
            }

            if ((number = DatapointImpl.getNumberProperty(deviceClassConfig, property + "_max_raw")) != null) {
                maxValueRaw = number;
            }

            if ((number = DatapointImpl.getNumberProperty(deviceClassConfig, property + "_min_display")) != null) {
                minValueDisplay = number;
            }

            if ((number = DatapointImpl.getNumberProperty(deviceClassConfig, property + "_max_display")) != null) {
                maxValueDisplay = number;
            }

            // Scaling needs all four limits; a missing one leaves values unscaled. With no
            // override, or overrides equal to the defaults, this is false even for the types
            // marked in initDefaultRange, because this field is set only here.
            this.isScaleNeeded = minValueDisplay != null && maxValueDisplay != null && minValueRaw != null && maxValueRaw != null
                    && (!DPTUtility.equals(minValueRaw0, minValueRaw)
                        || !DPTUtility.equals(maxValueRaw0, maxValueRaw)
                        || !DPTUtility.equals(minValueDisplay0, minValueDisplay)
                        || !DPTUtility.equals(maxValueDisplay0, maxValueDisplay));
        } else {
            this.isScaleNeeded = false;
        }
    }

    private void initUnitAndEnumValues(ConfigNode deviceClassConfig, String property,
                                       DatapointTypeMetadata metadata, DatapointTypeMetadata metadata0) {
        Object value;
        // Any non-null property value is turned into text, so a numeric unit setting becomes its
        // string form.
        if ((value = deviceClassConfig.getProperty(property + "_unit")) != null) {
            unit = String.valueOf(value);
        }

        // A configured enum replaces the metadata enums entirely; if it cannot be parsed the
        // warning is logged and enumValues keeps whatever value it already had.
        if ((value = deviceClassConfig.getProperty(property + "_enum")) != null) {
            try {
                this.enumValues = parseMapString(String.valueOf(value));
            } catch (Exception e) {
                LOGGER.warn("[KNX][Adapter][Datapoint] Invalid enum values for property {} = {}.", new Object[] { property, value, e });
            }
        } else {
            // Subtype enums win; the major-type enums are only a fallback when the subtype has
            // none.
            if (metadata != null) {
                enumValues = metadata.getEnumValues();
            }
            if ((this.enumValues == null) && (metadata0 != null)) {
                enumValues = metadata0.getEnumValues();
            }
        }
    }

    /**
     * Get a property value from the given Configuration node and its internal values may be
     * retrieved as <code>double</code>s .
     * 
     * @param key parameter key
     * @return the value as Number (Double), or <code>null</code>
     */
    private static Number getNumberProperty(ConfigNode deviceClassConfig, String key) {
        Object value = deviceClassConfig.getProperty(key);

        if (value == null) {
            return null;
        }
        // Numbers are returned as they are, so the result is a Double only when it was parsed from
        // text.
        if (value instanceof Number) {
            return (Number) value;
        }

        final String valueStr = value.toString().trim();

        if (valueStr.length() == 0) {
            return null;
        }

        try {
            double valueDouble = Double.parseDouble(valueStr);

            // NaN counts as not configured, so "NaN" never overrides a default limit.
            return Double.isNaN(valueDouble) ? null : new Double(valueDouble);
        } catch (Exception e) {
            LOGGER.debug("[KNX][Adapter][Datapoint] Cannot parse string {} as double number.", value, e);

            // Fallback for forms Double.parseDouble rejects but Long.decode accepts, such as
            // "0x1F" or "#FF".
            try {
                return new Double(Long.decode(valueStr).doubleValue());
            } catch (Exception ex) {
                LOGGER.debug("[KNX][Adapter][Datapoint] Cannot decode string {} as long number.", value, ex);

                return null;
            }
        }
    }

    public String toString() {
        // Cached on first call; a later setDatapointInfo does not refresh the cached text.
        if (toString == null) {
            toString = calculateToString();
        }

        return toString;
    }

    private String calculateToString() {
        StringBuilder sb = new StringBuilder();

        sb.append('<');
        sb.append("DP ").append(key);
        sb.append(" := ");

        sb.append(info.toString());

        sb.append('>');

        return sb.toString();
    }

    /**
     * Send an <code>A_GroupValue_Write</code> cEMI frame on KNX bus for this KNX datapoint. <br>
     * Note that this method is synchronous and may be blocking for a while, waiting for device response confirmation.
     * 
     * @param knxDevice parent Device of this Datapoint
     * @return true if devices confirmed the request, or false if there was no response
     * @throws IOException on {@link KnxProtocolAdapter#dataRequest dataRequest()} error
     */
    boolean writeToKnx(KnxDeviceImpl knxDevice) throws IOException {
        L_Data_cEMI writeFrame;
        // Values of up to 6 bits fit inside the APCI octet and are sent as a single byte; longer
        // ones travel as a separate data array.
        if (this.dpt.getPDUBitsLength() > 6) {
            writeFrame = MulticastService.A_GroupValue_Write(this.info.getAddress(), 1, this.dpt.getPDU(), true);
        } else {
            writeFrame = MulticastService.A_GroupValue_Write(this.info.getAddress(), 1, this.dpt.getPDU()[0], true);
        }

        // Writes are sent even while the device is offline, whereas reads skip offline devices.
        return dataRequest(writeFrame, knxDevice, false);
    }

    /**
     * Send an <code>A_GroupValue_Read</code> cEMI frame on KNX bus for this KNX datapoint. <br>
     * Note that this method is synchronous and may be blocking for a while, waiting for device response confirmation.
     * 
     * @param knxDevice parent Device of this Datapoint
     * @return true if devices confirmed the request, or false if there was no response
     * @throws IOException on {@link KnxProtocolAdapter#dataRequest dataRequest()} error
     */
    boolean readFromKnx(KnxDeviceImpl knxDevice) throws IOException {
        return dataRequest(this.readFrame, knxDevice, true);
    }

    private boolean dataRequest(L_Data_cEMI frame, KnxDeviceImpl knxDevice, boolean skipOffline) throws IOException {
        try {
            boolean confirmed = knxDevice.getKnxProtocolAdapter().dataRequest(frame, knxDevice, skipOffline);

            LOGGER.debug("[KNX][Adapter][Datapoint] Frame sent: {}", frame);

            // One retry only; the caller sees false after two unconfirmed attempts.
            if (!confirmed) {
                // Try once more:
                confirmed = knxDevice.getKnxProtocolAdapter().dataRequest(frame, knxDevice, skipOffline);

                // The level check guards both branches, so the info line on a second-try success
                // is also dropped when warnings are disabled.
                if (LOGGER.isWarnEnabled()) {
                    if (!confirmed) {
                        LOGGER.warn("[KNX][Adapter][Datapoint] Frame {} to {} is not confirmed after 2 attempts!", new Object[] { APCI.asString(frame.getAPCI()), KnxProtocolAdapter.toGroupAddressString(frame.getDestination()) });
                    } else {
                        LOGGER.info("[KNX][Adapter][Datapoint] Frame {} to {} was confirmed on the 2nd try.", new Object[] { APCI.asString(frame.getAPCI()), KnxProtocolAdapter
                                .toGroupAddressString(frame.getDestination()) });
                    }
                }
            }

            return confirmed;
        } catch (Exception e) {
            throw (IOException) new IOException("Problem with frame " + APCI.asString(frame.getAPCI()) + " to "
                                                + KnxProtocolAdapter.toGroupAddressString(frame.getDestination()) + " !")
                    .initCause(e);
        }
    }

    // DATA

    /**
     * If scaling is needed and this KNX datapoint value is a {@link Number}, this method returns the value converted
     * from the raw range to the display range.
     * 
     * @return the scaled or unchanged value, or <code>null</code> if not initialised
     */
    public Object getValue() {
        Object value = this.dpt.getValueObject();
        // Non-numeric values such as booleans or strings bypass scaling in both directions.
        if (this.isScaleNeeded && (value instanceof Number)) {
            return DPTUtility.fromRawValue((Number) value, this.minValueRaw, this.maxValueRaw, this.minValueDisplay, this.maxValueDisplay);
        }
        return value;
    }

    /**
     * Set a value to this KNX datapoint, converting it to KNX raw value, suitable for a bus frame. <br>
     * When this value represents a <code>Number</code>, it will be scaled according to the configured raw and display
     * limits.
     * 
     * @param value the new value for this KNX datapoint
     * @throws DPTException
     */
    public void setValue(Object value) throws DPTException {
        if (this.isScaleNeeded && (value instanceof Number)) {
            this.dpt.setValueObject(DPTUtility.toRawValue((Number) value, this.minValueRaw, this.maxValueRaw, this.minValueDisplay, this.maxValueDisplay));
        } else {
            this.dpt.setValueObject(value);
        }
    }

    // METADATA

    public Map<String, Object> getMetadata() {
        Object value = null;
        Map<String, Object> metadata = new HashMap<String, Object>();

        if ((value = this.minValueDisplay) != null) {
            // Limits are exported as strings, not Numbers.
            metadata.put("min", String.valueOf(value));
        }
        if ((value = this.maxValueDisplay) != null) {
            metadata.put("max", String.valueOf(value));
        }
        if (this.unit != null) {
            metadata.put("unit", this.unit);
        }
        if (this.enumValues != null) {
            metadata.put("enum", this.enumValues);
        }

        StringBuilder access = new StringBuilder();

        if (this.info.isReadEnabled()) {
            access.append('R');
        }

        // Write access implies event reporting, hence "WE"; transmit or update alone gives only
        // "E". A read-only datapoint gives "R", and none of these flags gives "".
        if (this.info.isWriteEnabled()) {
            access.append("WE");
        } else if (this.info.isTransmitEnabled() || this.info.isUpdateEnabled()) {
            access.append('E');
        }

        metadata.put("access", access.toString());

        if ((value = this.info.getAddressesAsString()) != null) {
            metadata.put("addresses", value);
        }

        return metadata;
    }

    // GETTERS / SETTERS

    public DPT getDPT() {
        return this.dpt;
    }

    public void setDPT(DPT dpt) {
        this.dpt = dpt;
    }

    public DatapointInfo getDatapointInfo() {
        return this.info;
    }

    void setDatapointInfo(DatapointInfo info) {
        this.info = info;
        // The cached read frame is final, so only its destination is redirected; the DPT built
        // from the old type is kept.
        this.readFrame.setDestination(info.getAddress());
    }

    /**
     * This method tries to parse a map string sourced as <code>{a=b,c=d;e=f}</code> and returns a {@link HashMap}
     * instance with these parsed values. Curly braces around the string are optional and both separators are
     * accepted: <code>,</code> (comma) or <code>;</code> (semicolon). A repeated key overwrites the earlier value.
     * 
     * @param mapStr the map string to parse
     * @return a Map instance parsed from the given <code>mapStr</code>, or <code>null</code> if it is empty
     */
    private static Map<String, String> parseMapString(String mapStr) {
        mapStr = mapStr.trim();
        if (mapStr.length() == 0) {
            return null;
        }

        // Braces are removed only as a matched pair; a lone brace stays part of the first or last
        // token.
        if ((mapStr.charAt(0) == '{') && (mapStr.charAt(mapStr.length() - 1) == '}')) {
            mapStr = mapStr.substring(1, mapStr.length() - 1).trim();

            if (mapStr.length() == 0) {
                return null;
            }
        }

        // Empty entries such as ",," are skipped by the tokenizer, but a token without '=' fails
        // the whole string.
        StringTokenizer st = new StringTokenizer(mapStr, ",;");

        HashMap<String, String> result = new HashMap<String, String>();

        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int equals = pair.indexOf('=');

            if (equals == -1) {
                throw new IllegalArgumentException("Invalid key-value pair: " + pair);
            }

            String key = pair.substring(0, equals).trim();
            // A pair ending in '=' maps to an empty value rather than failing.
            String value = equals < pair.length() - 1 ? pair.substring(equals + 1).trim() : "";

            result.put(key, value);
        }

        return result;
    }

    public Number getMinValueRaw() {
        return minValueRaw;
    }

    public Number getMaxValueRaw() {
        return maxValueRaw;
    }

    public Number getMinValueDisplay() {
        return minValueDisplay;
    }

    public Number getMaxValueDisplay() {
        return maxValueDisplay;
    }

    public String getUnit() {
        return unit;
    }
}
