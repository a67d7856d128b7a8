/*
 * Turns reports for command class 37 into an "on" property change, on top of the behavior
 * inherited from ZWaveSwitchBase. init lets the base class initialize first and then registers
 * this instance as listener for command 3 only. messagesReceived publishes a boolean taken from
 * the first payload byte.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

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
import com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Set;

@ZWaveCommandClassId(37)
@ZWaveRequiredCommandClasses(37)
@ZWaveCommandClassVersion((int)0x80000000L)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveSwitch extends ZWaveSwitchBase implements MessageListener {
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSwitch.class);


    @Override
    public void init(ZWaveNetworkAccess znWaveNetAccess)
            throws ZWaveInsufficientInformationException,
            ZWaveUnsupportedDeviceException {
        super.init(znWaveNetAccess);

        if (logger.enabled) logger.trace_debug_new("ZWaveSwitch.java", 44, 1, "Initializing - ZWaveSwitch", new Object[0]); //$NON-NLS-1$


        // Overwrites msgListenerConfig with a configuration that listens only for command 3 of
        // class 37 on this item's channels, and then registers it.
        msgListenerConfig = new MessageListenerConfiguration(
        		getMessageListenerChannels(), 37,
                new int[] { 
                        3
                });
        
        zwNetAccess.setListener(this, msgListenerConfig);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener#messagesReceived
     * (java.util.Set, java.lang.Object)
     */
    @Override
    public void messagesReceived(final Set<ZWaveMessage> messages,final Object ctx) {
        for (final ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 37
            		&& msg.getCmdId() == 3) {
                final byte[] param = msg.getParameters();
                if (param != null && param.length > 0) {
                    // Any nonzero first byte counts as on, so 0x01 and 0xFF give true and 0x00
                    // gives false; bytes after the first are ignored.
                    boolean state = param[0] != 0x00?true:false;
                    this.zwNetAccess.deviceClassObjectPropertyChanged("on", state); //$NON-NLS-1$
                } else {
                    // A null or empty payload is logged and publishes nothing.
                    if (logger.enabled) logger.trace_debug_new("ZWaveSwitch.java", 68, 2, "Empty parameters received by listener: %s", new Object[]{this}); //$NON-NLS-1$
                }
            } else {
                // Messages with any other class or command are only logged.
                if (logger.enabled) logger.trace_debug_new("ZWaveSwitch.java", 71, 2, "Unexpected message with CC: %d, command id: %d, received by listener: %s", //$NON-NLS-1$
                		new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
            }
        }
    }
}
