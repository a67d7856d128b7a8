/*
 * Reports the level of an emulated actuator from incoming messages. init registers for every Basic
 * command and for command 3 of class 38. messagesReceived converts the first parameter of a Basic
 * Set, a Basic Report or a class 38 command 3 message into a dimensionless quantity and publishes
 * it as the "value" property. Nothing in this class sends anything to the device.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec;

import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.items.base.ZWaveActuatorBase;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;
import java.util.Set;

@ZWaveManufacturerId(21076)
@ZWaveProductTypeId(33281)
@ZWaveProductId(32801)
@LogSource
public class ActuatorEmulation extends ZWaveActuatorBase implements MessageListener {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ActuatorEmulation.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug("Initializing - ActuatorEmulation");

        // Maps each command class to the command ids the listener accepts.
        HashMap<Integer, int[]> ccToCommands = new HashMap<Integer, int[]>();
        // 32: Basic (all commands), 38: Multilevel Switch (report only)
        ccToCommands.put(32, null);
        ccToCommands.put(38, new int[] {3});
        this.msgListenerConfig = new MessageListenerConfiguration(this.getMessageListenerChannels(), ccToCommands);
        zwNetAccess.setListener(this, this.msgListenerConfig);
    }

    /**
     * {@inheritDoc}
     */
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 38
                    && msg.getCmdId() == 3) {
                // Masking keeps the low eight bits, so the level is 0 to 255 and a byte of -1
                // becomes 255; it is published in unit ONE as "value".
                int level = msg.getParameters()[0] & 0xFF;
                Dimensionless lvl = UnitUtil.createQuantity(level, SI.ONE);
                zwNetAccess.deviceClassObjectPropertyChanged("value", lvl);
            } else if (msg.getCmdClass() == 32) {
                int cmd = msg.getCmdId();
                // Because Basic is registered with no command filter, Basic commands other than 1
                // and 3 also reach this switch, which drops them without logging.
                switch(cmd) {
                    case 1: // Basic Set
                    case 3: // Basic Report
                        int level = msg.getParameters()[0] & 0xFF;
                        Dimensionless lvl = UnitUtil.createQuantity(level, SI.ONE);
                        zwNetAccess.deviceClassObjectPropertyChanged("value", lvl);
                        break;
                    default:

                }
            }
            else {
                // Messages of classes other than 32 and 38 land here, and so do class 38 messages
                // whose command is not 3.
                if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
            }
        }
    }
}
