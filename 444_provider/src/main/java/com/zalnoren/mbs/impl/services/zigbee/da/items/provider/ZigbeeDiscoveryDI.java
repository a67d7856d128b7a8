/*
 * Opens and closes the ZigBee network for joining new devices, and stores device-specific link
 * keys through the coordinator. startWithTimeout turns a millisecond timeout into a join window of
 * whole seconds, capped at 255. It marks the home device as pairing, asks the local ZigBee device
 * to permit joining, and broadcasts a ZDO permit-joining request. When the timeout is non-zero,
 * the Timer service calls timer() on expiry; stop() ends the window at once. The Timer comes from
 * an OSGi ServiceTracker opened in activate(), so start and stop fail until a Timer is tracked.
 * duration holds the current window and is read and written only under lock.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.da.items.ZigBeeDiscovery;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ZigbeeDiscoveryDI implements ZigBeeDiscovery, DeviceClassObjectSpiAccess, ServiceTrackerCustomizer,
        TimerListener
{
    /** Constants without well defined values. */
    private static final int INFINITY = 0; // This is not official value. It will "replaced" with MAX_DURATION!
    /**
     * Upper bound in seconds for the join window; a longer or zero timeout is clamped to it.
     */
    private static final int MAX_DURATION = 255;
    /**
     * Event code used both when registering and when removing this object as a timer listener, so
     * the two must match.
     */
    private static final int EVENT_FINISHED = 0;

    /** Logger object. */
    private final Log log;

    /** bundle context and service trackers. */
    private final BundleContext bc;
    private final ServiceTracker tracker;

    /** Coodrinator connection tracker. */
    private final CoordinatorConnectionTracker ccTracker;

    /** Timer service. */
    private Timer timer;

    /** Home device access for communication with IAPI level. */
    private final HomeDeviceAdminSpiAccess spi;
    private final HomeDeviceSpiAccess zbHomeDevice;

    /**
     * Guards duration together with the pairing-state and permit-joining calls that go with each
     * change to it.
     */
    private final Object lock = new Object();
    private boolean activated = false;
    /**
     * Join window in seconds; isStarted() reports true for any value above 0.
     */
    private int duration = INFINITY;

    public ZigbeeDiscoveryDI(HomeDeviceSpiAccess zbHomeDevice, CoordinatorConnectionTracker ccTracker,
                             HomeDeviceAdminSpiAccess spi, BundleContext bc, Log log)
    {
        this.zbHomeDevice = zbHomeDevice;
        this. ccTracker = ccTracker;
        this.spi = spi;
        this.log = log;
        this.bc = bc;
        // Passes this object as the customizer, so addingService and removedService maintain the
        // timer field; tracking begins only in activate().
        tracker = new ServiceTracker(bc, Timer.class.getName(), this);
    }

    /** Method used for sending permit joining broadcast for specific duration. */
    private void permitJoiningBroadcast(int seconds) throws ZigBeeException
    {
        byte[] permitJoinPayload = NetworkManagementServicesImpl.getInstance().getMgmt_Permit_Joining_Req_Payload(seconds, true);
        ZDOFrameImpl impl = new ZDOFrameImpl(permitJoinPayload, ZigBeeUtils.getNextFrameId());
        // Addressed to the 16-bit broadcast address and sent without a result listener, so send
        // errors surface only as exceptions from sendZigBeeMessage.
        ZigBeeMessage message = new ZigBeeMessageImpl(null, Constants._16_BIT_BROADCAST_ADDRESS, 0, 0, 0, 54, impl, 4);
        zbHomeDevice.getZigBeeDevice().getCoordinatorConnection().getTransmitService().sendZigBeeMessage(message, null);

    }

    //<editor-fold defaultstate="collapsed" desc="device class object methods">
    public long getDefaultPollingInterval(String propertyName)
    {
        return 0;
    }

    public String getDeviceClass()
    {
        return ZigBeeDiscovery.class.getName();
    }

    public String[] getPropertyNames()
    {
        return new String[] { "started" };
    }

    public Map getPropertyMetaData(String propertyName)
    {
        return null;
    }

    public String[] getOperationNames()
    {
        return new String[] {"allow", "start", "startWithTimeout", "stop"};
    }

    public Map getOperationMetaData(String operationName)
    {
        return null;
    }

    public boolean configure()
    {
        return true;
    }

    public void activate()
    {
        // Opening the trackers here is what makes a Timer, and with it start and stop, available.
        ccTracker.open();
        tracker.open();
        activated = true;
    }

    public void deactivate()
    {
        ccTracker.close();
        tracker.close();
        activated = false;
    }

    public boolean isActive()
    {
        return activated;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="methods related to the service tracker">
    public Object addingService(ServiceReference sRef)
    {
        // A service is obtained for every tracked reference; removedService releases it with
        // ungetService.
        Object service = bc.getService(sRef);
        if (service instanceof Timer)
        {
            timer = (Timer) service;
        }
        return service;
    }

    public void modifiedService(ServiceReference sRef, Object service)
    {
        // do nothing
    }

    public void removedService(ServiceReference sRef, Object service)
    {
        bc.ungetService(sRef);
        // Drops the listener before clearing the reference so a pending expiry is not delivered to
        // a pairing state that can no longer be stopped by timer.
        if (service instanceof Timer && timer != null)
        {
            timer.removeListener(this, EVENT_FINISHED);
            timer = null;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="methods related to timer usage">
    public void timer(int event)
    {
        synchronized (lock)
        {
            // Only a clamped window sends the closing requests on expiry. For example,
            // startWithTimeout(30000) sets duration to 30, so expiry only marks pairing finished
            // and resets duration, while startWithTimeout(600000) sets 255 and also sends both
            // requests.
            if (duration == MAX_DURATION)
            {
                try
                {
                    zbHomeDevice.getZigBeeDevice().permitJoining(INFINITY);
                    permitJoiningBroadcast(INFINITY);
                }
                catch (ZigBeeException e)
                {
                    log.error("Error while exiting Paring mode!", e);
                }
            }
            zbHomeDevice.pairingFinished();
            duration = INFINITY;
        }
        // Fired outside the lock so listeners that call back into this object cannot deadlock on
        // it.
        spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "started", Boolean.FALSE);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="zibgee device class object methods">
    public String getType()
    {
        return null;
    }

    public int getEndpoint()
    {
        return -1;
    }

    public int[] getClusters()
    {
        return null;
    }

    public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl, int transactionId, Object[] parameters)
    {
        // empty
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="zibgee discovery methods">
    public void allow(byte[] ieeeAddress, byte[] code) throws IOException
    {
        // An 18-byte value is treated as an install code: its CRC is checked and a link key
        // derived from it. Any other length, including null, is passed to the coordinator
        // unchanged as the key.
        if (code != null && code.length == 18)
        {
            if (!InstallCodeUtils.validateInstallCode(code))
            {
                throw new IllegalArgumentException("Install code with wrong CRC: " + ByteUtils.bytesToHexString(code));
            }
            ccTracker.getCoordinatorInterface().setDeviceSpecificLinkKey(ieeeAddress, InstallCodeUtils.getLinkKey(code));
        }
        else
        {
            ccTracker.getCoordinatorInterface().setDeviceSpecificLinkKey(ieeeAddress, code);
        }
    }

    public boolean isStarted() throws IOException
    {
        synchronized (lock)
        {
            return (duration > INFINITY);
        }
    }

    public void start() throws IOException
    {
        startWithTimeout((long)INFINITY);
    }

    public void startWithTimeout(long timeout) throws IOException
    {
        // Negative timeouts are rejected; 0 means a window with no timer.
        if (timeout < INFINITY)
        {
            throw new IllegalArgumentException("Invalid value for duration provided : " + timeout);
        }
        // Checked even for start(), which registers no listener, because stop() needs the timer
        // later.
        if (timer == null)
        {
            throw new IOException("Timer service unavailable!");
        }
        try
        {
            synchronized (lock)
            {
                // Removes a listener left from an earlier window so its expiry cannot end the new
                // one.
                timer.removeListener(this, EVENT_FINISHED);
                // Integer division truncates: 1500 ms gives 1 s, while 500 ms gives 0, which the
                // next check turns into 255, and 300000 ms gives 300, also clamped to 255.
                duration = (int)(timeout/1000);
                if (duration == INFINITY || duration > MAX_DURATION)
                {
                    // MAX_DURATION is the longest possible join non broadcast duration defined from spec.
                    duration = MAX_DURATION;
                }
                // change the state of the home dev., so the user of zwd will not be able to invoke operations on it.
                zbHomeDevice.pairingStarted();
                zbHomeDevice.getZigBeeDevice().permitJoining(duration);
                // broadcast permit joining broadcast
                permitJoiningBroadcast(duration);

                if (timeout != INFINITY)
                {
                    // The timer receives the original millisecond timeout, not the clamped
                    // seconds. With timeout 0 no listener is added, so pairing lasts until stop().
                    timer.addNotifyListener(this, 5, 0, timeout, EVENT_FINISHED);
                }
            }
        }
        catch (ZigBeeException zbe)
        {
            synchronized (lock)
            {
                // Resets state so isStarted() reports false after a failed start; the cause is
                // kept on the thrown IOException.
                duration = INFINITY;
                zbHomeDevice.pairingFinished();
            }
            throw (IOException) new IOException("Error while setting pairing mode: "
                    + zbHomeDevice.getUID()).initCause(zbe);
        }
        // Reached only on success, so listeners see "started" true only when both permit-joining
        // calls went through.
        spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "started", Boolean.TRUE);
    }

    public void stop() throws IOException
    {
        if (timer == null)
        {
            throw new IOException("Timer service unavailable!");
        }
        try
        {
            synchronized (lock)
            {
                // Removed first so an already scheduled expiry does not call timer() after this
                // stop.
                timer.removeListener(this, EVENT_FINISHED);
                zbHomeDevice.pairingFinished();
                zbHomeDevice.getZigBeeDevice().permitJoining(INFINITY);
                permitJoiningBroadcast(INFINITY);
                duration = INFINITY;
            }
        }
        catch (ZigBeeException zbe)
        {
            throw (IOException) new IOException("Error while setting normal mode: "
                    + zbHomeDevice.getUID()).initCause(zbe);
        }
        spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "started", Boolean.FALSE);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="methods related to the device class object spi access">

    public String getUID()
    {
        // These identity and metadata methods return null or do nothing, so this object carries no
        // UID, name, tags or metadata of its own.
        return null;
    }

    public String getName()
    {
        return null;
    }

    public void setName(String name)
    {
        // empty
    }

    public Set<String> getTags()
    {
        return null;
    }

    public void setTags(Set<String> tags)
    {
        // empty
    }

    public List<String> getObjectClass()
    {
        return null;
    }

    public Map<String, ?> getAttributes()
    {
        return null;
    }

    public ItemMetadata getItemMetadata()
    {
        return null;
    }
    //</editor-fold>
}
