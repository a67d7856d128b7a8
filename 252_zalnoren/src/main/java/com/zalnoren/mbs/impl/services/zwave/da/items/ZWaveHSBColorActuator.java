package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCColorSwitch;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveHSBColorUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Controls the HSB(hue, saturation, brightness) color properties of the Color Switch CC.
 * This device class implements {@link CCColorSwitch} version 3.
 */
@ZWaveCommandClassId(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH)
@ZWaveRequiredCommandClasses(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(3)
@LogSource
public class ZWaveHSBColorActuator extends ZWaveMetaDeviceClass implements Actuator<Color>,
        MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
            ZWaveHSBColorActuator.class);

    /** Color switch command class wrapping the network access */
    protected CCColorSwitchWrapper ccColorSwitch;
    /** Holds the Color read initially, returned by the first getValue() call. */
    protected Color firstGetValue = null;
    /** Shows whether the initial read result is still to be returned by getValue(). */
    protected boolean isFirstGetValue = false;
    /** Holds the exception received when trying to get the first Color. */
    protected IOException firstGetValueException = null;
    protected final Object hsbSync = new Object();

    /** The context of the command class */
    protected Object context = new Object();

    private Map<String, Object> attributes = new HashMap<String,Object>();

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
                                throws ZWaveInsufficientInformationException,
                                ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) {
            logger.trace_debug("Initializing - ZWaveHSBColorActuator");
        }

        CCColorSwitch ccCS = (CCColorSwitch)getCommandClass(CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH);
        // The wrapper is built with this class's context object, so messages that it triggers can
        // be told apart in messagesReceived.
        ccColorSwitch = new CCColorSwitchWrapper(ccCS, zwNetAccess, context);

        // Test if the color scheme we need is supported
        try {
            // The cached report is preferred and the device is asked only when no cached report
            // exists; a failed request becomes an insufficient-information exception.
            CCColorSwitch.SupportedColorsReport suppCls = ccColorSwitch.getCachedSupportedColors();
            if (suppCls == null) {
                suppCls = ccColorSwitch.getSupportedColors();
            }

            // Check if we have the required bits
            if ((suppCls.supportedColorsBitmask[0] & 0x1c)
                    != 0x1c) {
                // Bits 0x1c of the first mask byte are bits 2, 3 and 4; all three must be set, and
                // a device missing any one of them is rejected.
                throw createZWaveUnsupportedDeviceException(null,
                    "The HSB color scheme is not supported!");
            }
        } catch (IOException e) {
            throw createZWaveInsufficientInformationException(e,
                    "Could not get the supported colors by the device!");
        }
        
        initAttributes();
        // Only command 4 of command class 51 is delivered to this listener.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                51, new int[] {4});
        zwNetAccess.setListener(this, msgListenerConfig);
    }


    @Override
    public Color getValue() throws IOException {
        // The first call returns the result of the initial read
        if (isFirstGetValue) {
            // The flag is checked again under the lock so that only one caller consumes the
            // initial result.
            synchronized (hsbSync) {
                if (isFirstGetValue) {
                    try {
                        /* If the initial read failed with an IOException, it is thrown here once.
                         * Subsequent calls to getValue return the current value. */
                        if (firstGetValueException != null) {
                            throw firstGetValueException;
                        }

                        // When the initial read succeeded, its value is returned.
                        return firstGetValue;
                    } finally {
                        // Cleared in finally so that the stored value or exception is handed out
                        // once, whether it is returned or thrown.
                        isFirstGetValue = false;
                        firstGetValueException = null;
                    }
                }
                // The first read value has already been used, go for the current value
            }
        }

        return ZWaveHSBColorUtil.
            convertDriverColorsToRGBColorUnit(ccColorSwitch.getAllColors());
    }


    @Override
    public void setValue(Color rgbColor) throws IOException {
        // Generate the colors with driver format
        com.zalnoren.mbs.services.zwave.commandclasses.Color[] colors =
            ZWaveHSBColorUtil.convertColorUnitToDriverColors(rgbColor);
        // The second argument is passed as 255 unchanged.
        ccColorSwitch.setColors(colors, 255L);
        // After a set, the colors are read back and the new value is published through
        // doGetAfterSet.
        getAfterSet(5, 0);
    }


    public Range<Color> getRange() throws IOException {
        return null;
    }


    public Class<?> getDeviceClassInterface() {
        return Actuator.class;
    }

    @Override
    public void processWakeUp() {
    }

    public void processNIF() {
    }

    @Override
    public void doInitialRead() {
        try {
            com.zalnoren.mbs.services.zwave.commandclasses.Color[] colors =
                    ccColorSwitch.getAllColors();
            firstGetValue = ZWaveHSBColorUtil.
                convertDriverColorsToRGBColorUnit(colors);
        } catch (IOException ioe) {
            /* If the initial read fails with an IOException, it will be thrown from inside the 
             * getValue() when called for the first time. */
            firstGetValueException = ioe;
        } finally {
            // The flag is set even when the read fails, so the first getValue() reports either the
            // value or the stored exception.
            isFirstGetValue = true;
        }
    }

    @Override
    public void doFakeInitialRead() {
        // A sleeping device cannot be read now, so the first getValue() throws this exception and
        // later calls read the device.
        firstGetValueException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstGetValue = true;
    }

    public void poll() throws Exception {
        Color color = getValue();
        zwNetAccess.deviceClassObjectPropertyChanged("value", color);
    }
    

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        com.zalnoren.mbs.services.zwave.commandclasses.Color[] colors =
            ccColorSwitch.getAllColors();
        Color color = ZWaveHSBColorUtil.
            convertDriverColorsToRGBColorUnit(colors);
        zwNetAccess.deviceClassObjectPropertyChanged("value", color);
    }


    @Override
    public void dispose() {
        super.dispose();
        ccColorSwitch = null;
    }


    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // Messages whose context is this class's own context are skipped; those come from this
        // actuator's own requests and are already handled after setValue.
        if (context != this.context) {
            // traverse the messages set and process it
            for (ZWaveMessage msg : messages) {
                // filter out the required messages
                if (msg.getCmdClass() == CCColorSwitch.COMMAND_CLASS_COLOR_SWITCH &&
                        msg.getCmdId() == 4) {
                    // initiate get()
                    getAfterSet(5, 0);
                } else {
                    if (logger.enabled) {
                        logger.trace_debug("Unexpected message with CC: " + msg.getCmdClass() + ", " +
                                "command id: " + msg.getCmdId() + ", received by listener: " + this);
                    }
                }
            }
        }
    }
    
    private void initAttributes() {
        attributes.put("da.quantity",Color.class.getName());
        // After this the map can no longer be changed, so initAttributes must run only once per
        // instance.
        attributes = Collections.unmodifiableMap(attributes);
    }

    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }

}
