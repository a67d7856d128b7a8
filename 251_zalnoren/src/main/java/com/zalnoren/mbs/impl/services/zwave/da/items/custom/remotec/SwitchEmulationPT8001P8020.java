/*
 * Tracks the on/off state of an emulated switch from Basic command class messages. init registers
 * for every command of class 32, and messagesReceived publishes Basic Set and Basic Report values
 * as the boolean "on" property; the rest of the switch behaviour comes from ZWaveSwitchBase.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Set;

@ZWaveManufacturerId(21076)
@ZWaveProductTypeId(32769)
@ZWaveProductId(32800)
@LogSource
public class SwitchEmulationPT8001P8020 extends ZWaveSwitchBase implements MessageListener {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(SwitchEmulationPT8001P8020.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Base initialization runs first; the lines below then set msgListenerConfig to one
        // covering class 32 only.
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug("Initializing - SwitchEmulationPT8001P8020");

        // 32: Basic command class
        this.msgListenerConfig = new MessageListenerConfiguration(this.getMessageListenerChannels(),
                32);
        zwNetAccess.setListener(this, this.msgListenerConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 32) {
                int cmd = msg.getCmdId();
                switch (cmd) {
                    case 1: // Basic Set
                    case 3: // Basic Report
                        // The first parameter, masked to 0 to 255, counts as on when nonzero, e.g.
                        // 99 gives true and 0 gives false.
                        int level = msg.getParameters()[0] & 0xFF;
                        zwNetAccess.deviceClassObjectPropertyChanged("on", level != 0);
                        break;
                    // Other Basic commands are dropped without logging, while messages of any
                    // other class are logged below.
                    default:
                }
            } else {
                if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
            }
        }
    }

}
