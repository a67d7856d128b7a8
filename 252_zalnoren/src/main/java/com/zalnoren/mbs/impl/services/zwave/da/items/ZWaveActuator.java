/*
 * Tracks an actuator's level by listening for command class 38, command 3 messages and publishing
 * each level as the dimensionless "value" property. init runs the base initialization first, then
 * registers this object as the listener on the base class's message channels. messagesReceived
 * then handles each batch, logging and skipping messages with empty parameters or with another
 * class or command.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.base.ZWaveActuatorBase;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Set;

@ZWaveCommandClassId(38)
@ZWaveRequiredCommandClasses(38)
@ZWaveCommandClassVersion(-2147483648)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveActuator extends ZWaveActuatorBase implements MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveActuator.class);

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Base initialization runs first; the listener setup below uses zwNetAccess and
        // getMessageListenerChannels() from the base class.
        super.init(zWaveNetworkAccess);

        if (logger.enabled) {
            logger.trace_debug_new("ZWaveActuator.java", 45, 1, "Initializing - ZWaveActuator", new Object[0]);
        }

        // Restricts delivery to command class 38 with command id 3, the same pair that
        // messagesReceived checks again for each message.
        this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                38, new int[]{3});
        this.zwNetAccess.setListener(this, this.msgListenerConfig);
    }

    @Override
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 38 &&
                    msg.getCmdId() == 3) {
                byte[] params = msg.getParameters();
                if (params != null && params.length > 0) {
                    // The first parameter byte is read unsigned: a raw byte of 0x63 gives 99, and
                    // 0xFF gives 255 rather than the signed value -1.
                    int level = params[0] & 0xFF;
                    // The level is wrapped as a quantity in the unit ONE, so consumers of "value"
                    // get a Dimensionless rather than a raw int; any bytes after the first are
                    // ignored.
                    Dimensionless lvl = (Dimensionless) UnitUtil.createQuantity(new Integer(level), SI.ONE);
                    this.zwNetAccess.deviceClassObjectPropertyChanged("value", lvl);
                } else {
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveActuator.java", 72, 2, "Empty parameters received by listener: %s ",
                                new Object[]{this});
                    }
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveActuator.java", 75, 2,
                            "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                            new Object[]{msg.getCmdClass(), msg.getCmdId(), this});
                }
            }
        }
    }
}
