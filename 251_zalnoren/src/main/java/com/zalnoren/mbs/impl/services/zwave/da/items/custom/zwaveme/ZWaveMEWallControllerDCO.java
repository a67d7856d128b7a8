/*
 * Exposes a wall controller as a Detector whose detected state follows basic set commands sent by
 * the device. init registers the object as a listener for basic command class messages.
 * messagesReceived then turns each basic set into a "detected" property change: any nonzero first
 * parameter means true, zero means false. No state is kept to read back, so isDetected always
 * throws and the read, poll and wake-up hooks do nothing.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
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
import java.util.Set;

@ZWaveManufacturerId( 0x0115 )
@ZWaveProductTypeId( 0x1000 )
@ZWaveProductId( 0x0004 )
@LogSource
public class ZWaveMEWallControllerDCO extends ZWaveMetaDeviceClass implements Detector, MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMEWallControllerDCO.class);

    @Override
    public void init(final ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug_new("ZWaveMEWallControllerDCO.java", 45, 5, "Initializing - ZWaveMe.WallControllerDCO", new Object[0]);
        // register this as basic command class message listener
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 32, new int[]{});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    public boolean isDetected() throws IOException {
        // Callers must rely on "detected" property changes instead, since no value is stored to
        // return.
        throw new IOException("The device is event based!");
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        // The device is published as a Detector item, not as a key input.
        return Detector.class;
    }

    @Override
    public void processWakeUp() {
        // reserved
    }

    @Override
    public void processNIF() {
    }

    @Override
    public void doInitialRead() {
        // not supported
    }

    @Override
    public void doFakeInitialRead() {
        // not supported
    }

    @Override
    public void poll() throws Exception {
    }

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    }

    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 32 &&
                            msg.getCmdId() == 1) {
                // Masking with 0xFF turns the signed byte into 0 to 255 before the test. For
                // example, 0xFF (byte -1) becomes 255 and reports TRUE, while 0x00 reports FALSE.
                // The message must carry at least one parameter.
                zwNetAccess.deviceClassObjectPropertyChanged("detected", (msg.getParameters()[0] & 0xFF) != 0 ? Boolean.TRUE : Boolean.FALSE);
            } else {
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMEWallControllerDCO.java", 112, 7, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                                    new Object[]{msg.getCmdClass(), msg.getCmdId(), this});
            }
        }
    }

}
