/*
 * Keeps the state of one Z-Wave Color Switch command class on one device endpoint and turns color
 * requests into command payloads for it. The constructor reads the device's version of the class
 * once. That version decides whether Color Set and Start Level Change payloads end with a duration
 * byte. The supported-colors report is the only cached data: fillCache fills it from the device,
 * store and restore persist it, and the color validators read it. Every get, set and level-change
 * call builds a small byte array and sends it through sendMayBeMultiChannel, tagged with its
 * command number. Validation problems are only logged as warnings; they never stop a send.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCColorSwitch;
import com.zalnoren.mbs.services.zwave.commandclasses.Color;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An instance holds two things: the cached SupportedColorsReport, which may be null until filled
 * or restored, and the class version fixed at construction.
 */
@CommandClass(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Color Switch")
@PlaceHolder(false)
@LogSource
public class ColorSwitchInfo extends TZWaveCommandClass implements ClassInfoProvider, CCColorSwitch {

    // logger attributes
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ColorSwitchInfo.class);

    // ColorSwitch supported versions
    private static final int VER_01 = 1; // Basic functionality
    /**
     * From this version on, Color Set (command 5) carries a duration byte, because
     * isDurationSupported tests for a version above VER_01.
     */
    private static final int VER_02 = 2; // Duration
    /**
     * From this version on, Start Level Change (command 6) also carries a duration byte, because
     * isDurationSupported tests for a version above VER_02.
     */
    private static final int VER_03 = 3; // Startlevel change duration field

    // Data versions
    private final static int DATA_VERSION_01 = 1;

    // cached data
    private CCColorSwitch.SupportedColorsReport supportedColorsReport;
    // device supported CC version
    private final int ccColorCtrlVer;

    /* construction */
    /**
     * ColorSwitchInfo constructor
     *
     * @param ctrl
     *            the ZWaveCtrl instance to access the driver and other base services
     * @param dev
     *            the ZWaveDev this class will manage
     * @param instance
     *            the CC's instance ID. Used for multi-channel/endpoint devices.
     * @param isSecure
     *            whether this CC should be secure or not
     */
    public ColorSwitchInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
        // The version field is final, so every payload layout this instance builds follows the
        // version read here.
        ccColorCtrlVer = this.dev.getVersion(COMMAND_CLASS_COLOR_SWITCH, isSecure);
    }

    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_COLOR_SWITCH;
    }

    // serialization

    @Override
    public void store(OutputStream os) throws IOException {
        // Layout written: an int format version, a presence flag, then writeByteArray's own flag,
        // length and bytes. restore must read the same fields in the same order. For example,
        // bitmask {0x1C, 0x00} is written as 1, true, true, 2, 0x1C, 0x00.
        PDataStream.writeInt(DATA_VERSION_01, os); // format == 1
        {
            // supported colors bitmask
            boolean hasCachedSupportedColors = supportedColorsReport != null;
            PDataStream.writeBoolean(hasCachedSupportedColors, os);
            if (hasCachedSupportedColors) {
                writeByteArray(supportedColorsReport.supportedColorsBitmask, os);
                if (logger.enabled) {
                    logger.trace_debug_new("ColorSwitchInfo.java", 86, 16, "stored successfully SupportedColors",
                            new Object[0]);
                }
            }
        }
    }

    @Override
    public void restore(InputStream is) throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 94, 11, "restoring data...", new Object[0]);
        }
        // Only format 1 is understood; any other number ends in an IOException before anything is
        // read into the cache.
        int dataVer = PDataStream.readInt(is);
        if (dataVer == DATA_VERSION_01) {
            { // supported colors bitmask
                boolean hasCachedSupportedColors = PDataStream.readBoolean(is);
                // When the stored flag is false the current cache is left as it is, so restoring
                // does not clear an already filled report.
                if (hasCachedSupportedColors) {
                    supportedColorsReport = new CCColorSwitch.SupportedColorsReport();
                    // This may be null when the inner flag of writeByteArray was false.
                    supportedColorsReport.supportedColorsBitmask = readByteArray(is);
                }
            }
            return;
        }
        // for all other versions
        throw new IOException("Unsupported data version: " + dataVer);
    }

    @Override
    public boolean fillCache() throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 110, 2, "filling cache...", new Object[0]);
        }
        boolean res = false;
        {
            // The device is asked only when nothing is cached yet. The method returns true only
            // when it did fetch. If getSupportedColors throws, the cache stays null and the
            // exception propagates.
            if (supportedColorsReport == null) {
                supportedColorsReport = getSupportedColors();
                res = true;
            }
        }
        return res;
    }

    @Override
    public StringBuffer toString(StringBuffer sb) {
        // Appends nothing when no report is cached. The supported color ids come from parsing the
        // cached bitmask and are printed in hex.
        if (supportedColorsReport != null) {
            sb.append("\tAlarm").append(instance > 0 ? "(" + instance + ")" : "").append(":");
            int[] suppColorTypes = CCColorSwitch.SupportedColorsReport
                    .parseBitmask(supportedColorsReport.supportedColorsBitmask);
            sb.append("\r\n\t\tSupported Z-Wave Color types:\t");
            sb.append(suppColorTypes != null ? Util.toHexString(suppColorTypes) : "Not Available.").append("\r\n");
            sb.append("\r\n");
        }
        return sb;
    }

    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }

    @Override
    public CCColorSwitch.SupportedColorsReport getCachedSupportedColors() {
        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 145, 4, "Getting supported colors from cache...",
                    new Object[0]);
        }
        // Returns a new report built from the cached one, or null; it never talks to the device.
        return supportedColorsReport != null
                ? new CCColorSwitch.SupportedColorsReport(supportedColorsReport)
                : null;
    }

    @Override
    public CCColorSwitch.SupportedColorsReport getSupportedColors() throws IOException {

        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 160, 7, new Exception(), "Invoked from here:",
                    new Object[0]);
        }

        // The one-element array is an out-parameter that sendMayBeMultiChannel fills with the
        // device's reply.
        ZWaveMessage[] resp = new ZWaveMessage[1];

        // supported get
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 1, null, resp);

        // supported report
        if (checkExpectedReport(COMMAND_CLASS_COLOR_SWITCH, 2, resp[0])) {
            // The report is built from the reply parameters but is not stored in the cache here;
            // only fillCache does that.
            byte[] params = resp[0].getParameters();
            CCColorSwitch.SupportedColorsReport report = new CCColorSwitch.SupportedColorsReport(params);
            return report;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }

    @Override
    public Color getColor(int colorId) throws IOException {

        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 195, 5, new Exception(), "Invoked from here: ",
                    new Object[0]);
        }

        // validate the colorId parameter
        validateColorId(colorId);

        // validateColorId above may already have queried the device for supported colors if the
        // cache was empty.
        ZWaveMessage[] resp = new ZWaveMessage[1];

        // Color Get (command 3) carries a single byte, the color id, and expects a Color Report
        // (command 4) back.
        byte[] data = new byte[] {
                (byte)colorId
        };

        // color get
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 3, data, resp);

        // color report
        if (checkExpectedReport(COMMAND_CLASS_COLOR_SWITCH, 4, resp[0])) {

            byte[] params = resp[0].getParameters();

            if (logger.enabled) {
                logger.trace_debug_new("ColorSwitchInfo.java", 209, 5, "ColorId= %d",
                        new Object[] {Byte.valueOf(params[0])});
            }

            // The class version is passed so that parsing can follow that version's report layout.
            Color report = Color.parseColorReport(params, ccColorCtrlVer);

            return report;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }

    @Override
    public Color[] getAllColors() throws IOException {

        if (logger.enabled) {
            logger.trace_debug_new("ColorSwitchInfo.java", 229, 3, new Exception(), "Invoked from here: ",
                    new Object[0]);
        }

        // fill in the color id`s table with those, reported from get.SupportedColor.command
        CCColorSwitch.SupportedColorsReport suppColorsReport = getCachedSupportedColors();
        // Without a cached report the device is asked each time this runs, because the result is
        // not cached here.
        if (suppColorsReport == null) {
            suppColorsReport = getSupportedColors();
        }

        int[] suppColorIds = CCColorSwitch.SupportedColorsReport.parseBitmask(suppColorsReport.supportedColorsBitmask);

        // Sends one Color Get per supported id. For example, a bitmask that parses to ids {2, 3,
        // 4} gives three round trips, and the result array has the same order.
        Color colors[] = new Color[suppColorIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = getColor(suppColorIds[i]);
        }

        return colors;
    }

    /**
     * Payload: count 1, color id, value and an optional duration. For example, id 2, value 200 and
     * 1500 ms on version 2 give [1, 2, (byte)200, 2], since 1500 ms rounds to 2 seconds.
     */
    public void setColor(Color color, long transitionDuration) throws IOException {
        validateColor(color);

        // color set
        boolean addDuration = isDurationSupported(5);

        if (addDuration) {
            validateTransitionDuration(transitionDuration);
        } else {
            logger.trace_info_new("ColorSwitchInfo.java", 267, 12,
                    "CCColorSwitch version %d does Not support duration. Duration %d will be ignored.",
                    new Object[] {ccColorCtrlVer, transitionDuration});
        }
        // The array is 3 bytes, or 4 when the device version accepts a duration.
        byte[] data = new byte[3 + (addDuration ? 1 : 0)];

        data[0] = 1;// one color component
        data[1] = (byte)color.colorId;
        data[2] = (byte)color.currentValue;
        if (addDuration) {
            data[3] = (byte)convertDuration(transitionDuration);
        }
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 5, data, null);
    }

    @Override
    public void setColors(Color[] colors, long transitionDuration) throws IOException {
        // A count outside the standard range is only logged, so the payload is still built with
        // every color given.
        validateNumberOfColorComponets(colors.length);
        for (int i = 0; i < colors.length; i++) {
            validateColor(colors[i]);
        }
        // color set
        boolean addDuration = isDurationSupported(5);
        if (addDuration) {
            validateTransitionDuration(transitionDuration);
        } else {
            logger.trace_info_new("ColorSwitchInfo.java", 315, 13,
                    "CCColorSwitch version %d does Not support duration. Duration %d will be ignored.",
                    new Object[] {ccColorCtrlVer, transitionDuration});
        }
        // Each color takes two bytes after the count byte. For example, three colors with a
        // duration give 3*2+1+1 = 8 bytes: [3, id0, v0, id1, v1, id2, v2, dur].
        int dataLength = colors.length * 2 + 1 + (addDuration ? 1 : 0);
        byte[] data = new byte[dataLength];
        data[0] = (byte)colors.length;
        int j = 0;
        for (int i = 0; i < colors.length; i++) {
            // The index 2i+1 places the pairs at offsets 1-2, 3-4, 5-6 and so on, right after the
            // count byte at offset 0.
            j = i * 2 + 1;
            data[j] = (byte)colors[i].colorId;
            data[j + 1] = (byte)colors[i].currentValue;
        }
        if (addDuration) {
            data[dataLength - 1] = (byte)convertDuration(transitionDuration);
        }
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 5, data, null);
    }

    @Override
    public void startLevelChange(int startLevelChangeType, boolean ignoreStartLevel, Color startLevel,
            long transitionDuration) throws IOException {
        validateColor(startLevel);
        // start level change
        boolean addDuration = isDurationSupported(6);
        if (addDuration) {
            validateTransitionDuration(transitionDuration);
        } else {
            logger.trace_info_new("ColorSwitchInfo.java", 364, 14,
                    "CCColorSwitch version %d does Not support duration. Duration %d will be ignored.",
                    new Object[] {ccColorCtrlVer, transitionDuration});
        }
        byte[] data = new byte[3 + (addDuration ? 1 : 0)];

        // The change type goes to bits 7-6 and the ignore flag to bit 5. For example, type 1 with
        // ignoreStartLevel true gives 0x40 | 0x20 = 0x60.
        int upDownMask = (startLevelChangeType << 6);
        int ignoreStartLevelMask = ((ignoreStartLevel ? 1 : 0) << 5);

        data[0] = (byte)(upDownMask | ignoreStartLevelMask);

        // color id
        data[1] = (byte)startLevel.colorId;

        // start level
        data[2] = (byte)startLevel.currentValue;
        // The duration byte is added only from version 3, as isDurationSupported(6) decides.
        if (addDuration) {
            data[3] = (byte)convertDuration(transitionDuration);
        }
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 6, data, null);
    }

    @Override
    public void stopLevelChange(int colorId) throws IOException {
        // Stop Level Change (command 7) carries only the color id, and no duration at any version.
        validateColorId(colorId);
        // data
        byte[] data = new byte[] {
                (byte)colorId
        };
        // stop level change
        sendMayBeMultiChannel(COMMAND_CLASS_COLOR_SWITCH, 7, data, null);

    }

    /**
     * Validates incoming transition duration parameter for color commands
     *
     * @param transitionDuration
     *            the transition duration to be validated
     */
    @Override
    public final void validateTransitionDuration(long transitionDuration) {

        // convert duration to seconds supported by the CC CLASS
        long durationSeconds = Math.round((double)transitionDuration / 1000);

        // -1 is the marker for the device's factory default duration. Any other value is checked
        // against 0 to 127*60 = 7620 seconds, and a value out of range is only logged.
        if (transitionDuration != -1) {
            if (durationSeconds < 0 || durationSeconds > 0x7F * 60) {
                logger.trace_warning_new("ColorSwitchInfo.java", 419, 21,
                        "Invalid 'duration' value - %d. The value must be between 0 and 127 minutes in seconds!",
                        new Object[] {Long.valueOf(transitionDuration)});
            }
        } else {
            logger.trace_info_new("ColorSwitchInfo.java", 422, 21,
                    "Duration not specified - will be set to factory default.", new Object[0]);
        }
    }

    /**
     * Verify if the duration parameter is supported by the device and API
     * @param operaionId command id of the check function
     * @return flag if the operation is supported
     */
    @Override
    public final boolean isDurationSupported(int operaionId) {
        // 5 is Color Set, which needs version 2 or higher. 6 is Start Level Change, which needs
        // version 3 or higher. Any other command id gets false.
        if (operaionId == 5) { // color set
            return ccColorCtrlVer > VER_01 ? true : false;
        } else if (operaionId == 6) { // start level change
            return ccColorCtrlVer > VER_02 ? true : false;
        }
        return false;
    }

    /**
     * Checks if the given number of color components is in the standard range; only logs a warning otherwise
     * @param colorsCount number to check
     */
    public final void validateNumberOfColorComponets(int colorsCount) {
        // True whenever a bit above the low five is set. This means any count above 31 warns, and
        // so does any negative count.
        if ((colorsCount & ~0b11111) != 0) {
            logger.trace_warning_new("ColorSwitchInfo.java", 465, 20,
                    "Incorrect number of color components- %d. The standard number is up to %d.",
                    new Object[] {Integer.valueOf(colorsCount), Integer.valueOf(0b11111)});
        }
    }

    /**
     * Validate a color index; only logs a warning when validation fails
     * @param colorId color index to validate
     * @throws IOException when the supported colors can't be read from the device
     */
    @Override
    public void validateColorId(int colorId) throws IOException {
        // An index outside 0 to 8 only logs a warning. The support check below still runs, and it
        // can query the device and throw an IOException if nothing is cached.
        if (colorId < 0 || colorId > 8) {
            logger.trace_warning_new("ColorSwitchInfo.java", 488, 19,
                    "Incorrect color index - %d. The standard color indexes are in the range of 0 to 8.",
                    new Object[] {Integer.valueOf(colorId)});
        }
        // check if the colored component id is supported by the device
        CCColorSwitch.SupportedColorsReport suppColorsReport = getCachedSupportedColors();
        if (suppColorsReport == null) {
            suppColorsReport = getSupportedColors();
        }

        int[] suppColorIds = CCColorSwitch.SupportedColorsReport.parseBitmask(suppColorsReport.supportedColorsBitmask);
        boolean isColorSupported = false;
        // The loop stops at the first match. An id missing from the parsed bitmask leaves the flag
        // false, which only logs a warning.
        for (int i = 0; i < suppColorIds.length && !isColorSupported; i++) {
            isColorSupported = (suppColorIds[i] == colorId);
        }
        if (!isColorSupported) {
            logger.trace_warning_new("ColorSwitchInfo.java", 501, 19, "Color id not supported by the device %d. ",
                    new Object[] {Integer.valueOf(colorId)});
        }

    }

    /**
     * Convert the transition duration to device format.
     */
    private long convertDuration(long duration) throws IllegalArgumentException {

        // check for factory default duration value
        if (duration == -1) {
            // 0xFF asks the device for its factory default duration.
            return 0xFF;
        }

        // convert duration to seconds supported by the CC CLASS
        long durationSeconds = Math.round((double)duration / 1000);

        // Durations under 128 seconds are sent as plain seconds. For example, 127000 ms gives 127.
        if ((durationSeconds >> 7) == 0) { // in seconds (7-bit only)
            return durationSeconds;
            // in minutes (7-bit minutes scaled in a byte + 127)
        } else {
            // Longer durations are rounded to whole minutes and offset by 0x7F. For example,
            // 300000 ms is 300 s, which is 5 minutes, which is sent as 132 (0x84). A value of 128
            // s rounds to 2 minutes and is sent as 129.
            int durationMin = (int)Math.round((double)durationSeconds / 60);
            return durationMin + 0x7F; // Each unit stands for 1 minute
        }
    }

    /**
     * Validate a color; only logs a warning when validation fails
     * @param color to validate
     * @throws IOException when the supported colors can't be read from the device
     */
    @Override
    public final void validateColor(Color color) throws IOException {
        // Validate color id
        validateColorId(color.colorId);
        // Validate color value
        if (color.currentValue < 0) {
            // Values outside 0 to 255 are only warned about. The later (byte) cast in the set
            // methods keeps just the low eight bits.
            logger.trace_warning_new("ColorSwitchInfo.java", 537, 18, "Color set value too low: %d.",
                    new Object[] {Integer.valueOf(color.currentValue)});
        } else if (color.currentValue > 0xFF) {
            logger.trace_warning_new("ColorSwitchInfo.java", 539, 18, "Color set value too high: %d.",
                    new Object[] {Integer.valueOf(color.currentValue)});
        }
    }

    // private helper methods

    private byte[] readByteArray(InputStream is) throws IOException {
        // Mirrors writeByteArray: a presence flag, then an int length, then that many bytes. It
        // returns null when the flag is false.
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

    private void writeByteArray(byte[] arr, OutputStream os) throws IOException {
        // A null array writes only a false flag, so readByteArray gives null back for it.
        boolean hasCache = arr != null;
        PDataStream.writeBoolean(hasCache, os);
        if (hasCache) {
            PDataStream.writeInt(arr.length, os);
            for (int i = 0; i < arr.length; i++) {
                PDataStream.writeByte(arr[i], os);
            }
        }
    }
}

// class ColorSwitchInfo
