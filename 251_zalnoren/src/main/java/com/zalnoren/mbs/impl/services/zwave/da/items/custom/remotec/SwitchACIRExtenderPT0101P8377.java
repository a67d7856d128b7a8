/*
 * Drives an on/off switch through the Basic command class and keeps its reported state current.
 * init fetches the Basic command class object and registers for Basic commands 3 and 1 and for
 * command 3 of class 64. on and off go through setState, which sets the Basic value, calls
 * getAfterSet, then posts a class 64, command 2 request. Incoming Basic and class 64 reports, as
 * well as doGetAfterSet, publish the state as the boolean "on" property, and isOn reads it through
 * ccBasic.get().
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec;

import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBasic;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Switch device class for the ACIR extender, driven through the Basic command class.
 */

@ZWaveManufacturerId(21076)
@ZWaveProductTypeId(257)
@ZWaveProductId(33655)
@LogSource
public class SwitchACIRExtenderPT0101P8377 extends ZWaveMetaDeviceClass implements Switch, MessageListener {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(SwitchACIRExtenderPT0101P8377.class);
    /**
     * Set in init and cleared in dispose; isOn, setState and doGetAfterSet all use it, so init
     * must run first.
     */
    private CCBasic ccBasic;
    /**
     * Holds the last request built by setState; the loop variable in messagesReceived shadows it.
     */
    ZWaveMessage msg;
    /**
     * The listener filter built in init, from command class to accepted command ids.
     */
    Map<Integer, int[]> ccClass;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug("Initializing - " + SwitchACIRExtenderPT0101P8377.class.getSimpleName());

        // Taken from the base class rather than constructed here, then cast to CCBasic.
        ccBasic = (CCBasic) super.getCommandClass(CCBasic.COMMAND_CLASS_BASIC);

        ccClass = new HashMap<Integer, int[]>();
        ccClass.put(CCBasic.COMMAND_CLASS_BASIC, new int[] {3, 1 });
        ccClass.put(64, new int[]{ 3 });
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), ccClass);
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOn() throws IOException {
        // Any nonzero Basic value counts as on, so 255, 1 and 99 all give true.
        return ccBasic.get() != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void on() throws IOException {
        setState(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void off() throws IOException {
        setState(false);
    }

    /**
     * Set device state.
     *
     * @param on <code>true</code> to set device on, <code>false</code> to set it off
     */
    private void setState(boolean on) throws IOException {
        if (on) {
            // 255 is written for on and 0 for off; every reader in this class treats only 0 as
            // off. Exceptions from set and getAfterSet are not caught here and reach the caller of
            // on or off.
            ccBasic.set(255);
        } else {
            ccBasic.set(0);
        }
        getAfterSet();
        // request the current state from the device: class 64, command 2, transmit options 37
        msg = ZWaveMessage.createSinglecastMessage(zwNetAccess.getDevice(), 64, 2, 37, null);
        try {
            // The class 64, command 3 messages that init registers for are handled in
            // messagesReceived and published as "on".
            zwNetAccess.getController().post(msg);
        } catch (IOException ioe) {
            // A failed post is logged and swallowed, so on and off still return normally after the
            // Basic set.
            if (logger.enabled) logger.trace_debug(ioe,"Problem communicating with the controller");
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getDeviceClassInterface() {
        return Switch.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processWakeUp() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processNIF() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doInitialRead() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFakeInitialRead() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void poll() throws Exception {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // Ignores cmd and version and publishes the Basic value read through ccBasic as the "on"
        // flag.
        zwNetAccess.deviceClassObjectPropertyChanged("on", ccBasic.get() != 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        super.dispose();
        // Cleared after the base class's own cleanup, releasing the reference taken in init.
        ccBasic = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == CCBasic.COMMAND_CLASS_BASIC
                    && (msg.getCmdId() == 3
                         || msg.getCmdId() == 1)){
                // Both accepted message kinds carry the state in the first parameter; e.g. 0xFF
                // gives 255, published as true, and 0 gives false.
                int state = msg.getParameters()[0] & 0xFF;
                zwNetAccess.deviceClassObjectPropertyChanged("on", state != 0);
            } else if (msg.getCmdClass() == 64
                       && msg.getCmdId() == 3) {
                int state = msg.getParameters()[0] & 0xFF;
                zwNetAccess.deviceClassObjectPropertyChanged("on", state != 0);
            }
            else {
                if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
            }
        }
    }
}
