/*
 * Exposes a device's protection timeout through the ProtectionV2Timeout interface and converts
 * between milliseconds and the one-byte encoding the protection command class uses. init checks
 * that the device supports timeouts, then registers this object as a message listener. Unsolicited
 * reports reach messagesReceived and are published as "timeout" property changes. doInitialRead or
 * doFakeInitialRead stores one result, and the next getTimeout hands it back before later calls
 * query the device again. The setters write the encoded value and then call getAfterSet.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCProtection;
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
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2Timeout;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveRequiredCommandClasses(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveProtectionV2Timeout extends ZWaveMetaDeviceClass implements
        ProtectionV2Timeout, MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtectionV2Timeout.class);

    // Command class handle looked up in init; every method that reads or writes the timeout
    // assumes init has set it.
    private CCProtection ccProtection;

    // Result of doInitialRead kept for the next getTimeout: either firstTimeout (in milliseconds,
    // -1 when unset) or this exception to rethrow, with isFirstGetTimeout telling whether a result
    // is pending.
    private IOException firstGetTimeoutException = null;
    // Lock for consuming the pending first result, so two concurrent getTimeout calls cannot both
    // return it.
    private final Object sync = new Object();
    private boolean isFirstGetTimeout = false;
    private long firstTimeout = -1;

    /**
     * {@inheritDoc }
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws
            ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);

        if(logger.enabled) logger.trace_debug("Initializing - ZWaveProtectionV2Timeout");

        // Must come before the report lookup below, which goes through this handle.
        ccProtection = (CCProtection) getCommandClass(CCProtection.COMMAND_CLASS_PROTECTION);

        // A cached supported-protection report avoids a device round trip; the device is queried
        // only when nothing is cached.
        CCProtection.SupportedProtectionReport suppProtReport = ccProtection.getCachedSupportedProtection();
        try {
            if (suppProtReport == null) {
                // we have no cached report - trying to get the report
                suppProtReport = ccProtection.getSupportedProtection();

                // if still something is missing -> can't continue
                if (suppProtReport == null) {
                    // A null answer is treated like a failed read, so both paths raise the same
                    // insufficient-information error.
                    throw new ZWaveInsufficientInformationException(
                            this, zWaveNetworkAccess,
                            new IOException(), "Could not get protection supported report.");
                }
            }
        } catch (IOException e) {
            throw new ZWaveInsufficientInformationException(
                    this, zWaveNetworkAccess, e, "Could not get protection supported report.");
        }

        if (!suppProtReport.timeout) {
            throw new ZWaveUnsupportedDeviceException(this, zWaveNetworkAccess,
                    null, "The device does not support timeout!");
        }

        // Registration comes last, so it happens only after both checks pass; the configuration
        // filters command id 0x0B, the only command messagesReceived handles.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                0x75, new int[]{0x0B});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    // The value from the device is converted to milliseconds before storing, as getTimeout does for
    // later reads, so the first getTimeout returns the same unit.
    public void doInitialRead() {
        // The finally block marks the result pending whether the read succeeded or failed, so the
        // next getTimeout either returns the value or rethrows the stored exception.
        try {
            firstTimeout = convertReportedTimeoutToMilliseconds(ccProtection.getTimeout());
        } catch (IOException ioe) {
            firstGetTimeoutException = ioe;
        } finally {
            isFirstGetTimeout = true;
        }
    }

    public void doFakeInitialRead() {
        // Records an exception instead of contacting the device, so the first getTimeout fails
        // with it and later calls read the device normally.
        firstGetTimeoutException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstGetTimeout = true;
    }

    /**
     * Reads the timeout back and fires the notification.
     */
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // cmd and version are not used; the value is read back and published in milliseconds, so a
        // reported 65 is published as 120000.
        int timeout = ccProtection.getTimeout();
        zwNetAccess.deviceClassObjectPropertyChanged("timeout",
                new Long(convertReportedTimeoutToMilliseconds(timeout)));
    }

    /**
     * Reads the timeout and fires the notification for devices that are not Z-Wave Plus.
     */
    public void poll() throws Exception {
        if(logger.enabled) logger.trace_debug("DeviceClass: %s", getDeviceClassInterface());
        // Z-Wave Plus devices are skipped. getTimeout is used rather than the command class, so
        // the first poll after an initial read publishes the stored result, or throws its
        // exception, without a device query.
        if(!zwNetAccess.getDevice().isPlus()) {
            long timeout = getTimeout();
            zwNetAccess.deviceClassObjectPropertyChanged("timeout", new Long(timeout));
        }
    }

    /**
     * {@inheritDoc }
     */
    public Class<?> getDeviceClassInterface() {
        return ProtectionV2Timeout.class;
    }

    public void processWakeUp() {
    }

    public void processNIF() {
    }

    /**
     * {@inheritDoc }
     */
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if(msg.getCmdClass() == CCProtection.COMMAND_CLASS_PROTECTION && msg.getCmdId() == 0x0B) {
                byte[] params = msg.getParameters();
                // params[0] & 0xFF reads the first byte as unsigned 0 to 255; for example byte
                // 0xFE gives 254, which converts to 191 minutes, 11460000 ms.
                if(params != null){
                    zwNetAccess.deviceClassObjectPropertyChanged(
                            "timeout", new Long(convertReportedTimeoutToMilliseconds(
                            params[0] & 0xFF)));
                } else {
                    logger.trace_warning("ZWaveMessage with null parameters received: %s", msg);
                }

            } else {
                if(logger.enabled) logger.trace_debug(
                        "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                        new Object[]{new Integer(msg.getCmdClass()), new Integer(msg.getCmdId()), this});
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    public void clear() throws IOException {
        // 0 is written raw rather than through convertTimeoutToCCFormat; it reads back as 0 ms.
        ccProtection.setTimeout(0);
        getAfterSet();
    }

    /**
     * {@inheritDoc }
     */
    public void setInfiniteRFProtection() throws IOException {
        // 255 lies outside both converted ranges, so a later read reports it unchanged as 255
        // rather than as milliseconds.
        ccProtection.setTimeout(255);
        getAfterSet();
    }

    /**
     * {@inheritDoc }
     */
    public long getTimeout() throws IOException {
        // The unlocked check lets the common case, with no pending result, skip the lock; the
        // second check under the lock decides which caller consumes the result.
        if(isFirstGetTimeout) {
            synchronized (sync) {
                if(isFirstGetTimeout) {
                    try {
                        if(firstGetTimeoutException != null) {
                            throw firstGetTimeoutException;
                        }

                        return firstTimeout;
                    } finally {
                        // The resets run in finally, so the pending result is consumed once even
                        // when it is an exception being rethrown.
                        firstGetTimeoutException = null;
                        isFirstGetTimeout = false;
                        firstTimeout = -1;
                    }
                }
            }
        }

        int timeout = ccProtection.getTimeout();

        return convertReportedTimeoutToMilliseconds(timeout);
    }

    /**
     * {@inheritDoc }
     */
    public void setTimeout(long timeout) throws IOException {
        // Zero is accepted and encodes to 0.
        if (timeout < 0) {
            throw new IllegalArgumentException("Invalid timeout - timeout cannot be negative!");
        }

        ccProtection.setTimeout(convertTimeoutToCCFormat(timeout));
        getAfterSet();
    }

    /**
     * Converts a reported timeout (0-60 seconds, 65-254 minutes) to milliseconds;
     * other values are returned unchanged.
     */
    private long convertReportedTimeoutToMilliseconds(int timeout) {
        // Examples: 30 gives 30000; 65 gives (65-63)*60000 = 120000; 254 gives 11460000; 61 to 64
        // and 255 fall through unchanged.
        if (timeout >= 0 && timeout <= 60) {
            return timeout * 1000;
        } else {
            if (timeout >= 65 && timeout <= 254) {
                return (timeout - 63) * 60 * 1000;
            }
        }
        return timeout;
    }

    /**
     * Converts a timeout in milliseconds to the command class format.
     */
    private int convertTimeoutToCCFormat(long timeout) {
        // Seconds count only below one minute and are dropped from one minute up. Examples: 45000
        // gives 45; 90000 gives minutes=1, so 60, which reads back as 60000; 150000 gives 2+63 =
        // 65, which reads back as 120000.
        int minutes = (int) (timeout / 60 / 1000);
        int seconds = (int) ((timeout % (60 * 1000)) / 1000);
        if (minutes == 0) {
            return seconds;
        }
        if (minutes == 1) {
            return 60;
        }
        return minutes + 63;
    }
}
