package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class implementing the COMMAND_CLASS_WAKE_UP v1 and v2.
 */
@CommandClass(0x84)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Wake Up")
@PlaceHolder(false)
@LogSource
public class WakeUpInfo extends TZWaveCommandClass implements ClassInfoProvider, CCWakeUp
{
    /** class logger. */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(WakeUpInfo.class);


    /**
     * The version of the stored data.
     */
    private static final int VERSION = 1;

    /**
     * The ZWave device responsible for handling.
     */
    private final ZWaveDev zwdev;

    /**
     * The ZWave controller that the zwdev belongs to.
     */
    private final ZWaveCtrl zwctrl;

    /**
     * Cached WakeUpIntervalReport.
     */
    private WakeUpIntervalReport cache = null;

    /**
     * Cached version 2 report.
     * This field contains the same reference as the one in {@link #cache}
     * if this field is not null.
     */
    private WakeUpIntervalReportV2 cacheV2 = null;


    /**
     * Creates the WakeUpInfo command class.
     *
     * @param ctrl the ZWave controller that the zwdev belongs to.
     * @param zwdev   The ZWave device responsible for handling.
     * @param instance the instance number
     * @param isSecure if the command class is used in secure communication.
     */
    public WakeUpInfo(ZWaveCtrl ctrl, ZWaveDev zwdev, int instance, boolean isSecure)
    {
        // The base class gets the inner device object, while this class keeps the ZWaveDev wrapper
        // because it needs storeDeviceInfo() after a cache change.
        super(ctrl, zwdev.zwdev, instance, isSecure);
        this.zwdev = zwdev;
        this.zwctrl = ctrl;
    }


    /**
     * Gets a copy of the latest cached WakeUpIntervalReport.
     * If the cache holds a version 2 report then a WakeUpIntervalReportV2 copy is returned.
     *
     * @return a copy of the latest cached WakeUpIntervalReport, or null if there is no cache
     */
    @Override
    public WakeUpIntervalReport getCachedWakeUpInterval()
    {
        // A copy is returned so callers cannot change the cached report; the version field picks
        // the copy constructor, so a version 2 cache must always hold a WakeUpIntervalReportV2 or
        // the cast fails.
        if (cache != null)
            return cache.version == 2 ? new WakeUpIntervalReportV2((WakeUpIntervalReportV2) cache) : new WakeUpIntervalReport(cache);
        else
            return null;
    }


    /**
     * Queries the device for the wake up interval and caches the received report.
     * If the report differs from the cached one the device info is stored.
     *
     * @return the received wake up interval report. {@link WakeUpIntervalReport#version} will be set to 1 or 2.
     * If the device is a v2 device then a WakeUpIntervalReportV2 will be returned
     *
     * @throws IOException if communication failed
     */
    @Override
    public WakeUpIntervalReport getWakeUpInterval() throws IOException
    {
        // The device is always asked; the cache is only the baseline for deciding whether a store
        // is needed.
        WakeUpIntervalReport r = doGetWakeUpInterval();
        // equals is called on the fresh report, so a null cache simply compares unequal and forces
        // a store.
        if (!r.equals(cache))
        {
            setCache(r);
            // Device info is persisted only when the report changed, avoiding a write on every
            // poll.
            zwdev.storeDeviceInfo();
        }
        return r;
    }


    /**
     * Issues the WAKE_UP_INTERVAL_GET request to the device and returns
     * the WakeUpIntervalReport of either version dependent on the device and the response.
     * The capabilities are requested only if the device reports a version above 1;
     * an unknown version is treated as version 1.
     *
     * @return a new instance of WakeUpIntervalReport
     * @throws IOException if communication failed
     */
    private WakeUpIntervalReport doGetWakeUpInterval() throws IOException
    {
        // -1 marks fields the device did not report; the v2 limits stay -1 on the v1 path.
        int wakeUpInterval = -1;
        int wakeNotifyNodeId = -1;

        int minimum = -1;
        int maximum = -1;
        int def = -1;
        int step = -1;

        ZWaveMessage resp[] = new ZWaveMessage[1];
        sendMayBeMultiChannel(0x84, 0x05, null, resp);

        if (checkExpectedReport(0x84, 0x06, resp[0]))
        {
            byte[] params = resp[0].getParameters();

            // The interval is a 24-bit big-endian value; bytes 0x00 0x0E 0x10 give 3600 seconds.
            wakeUpInterval = (0xFF & params[0]) << 16;
            wakeUpInterval |= (0xFF & params[1]) << 8;
            wakeUpInterval |=  0xFF & params[2];
            if (logger.enabled)
            {
                logger.trace_debug_new("WakeUpInfo.java", 109, 1, "wake up interval is %d", wakeUpInterval);
            }
            // The fourth byte is the node that receives wake up notifications, masked to 0..255.
            wakeNotifyNodeId = 0xFF & params[3];
            if (logger.enabled)
            {
                logger.trace_debug_new("WakeUpInfo.java", 111, 1, "wake up node id is %d", wakeNotifyNodeId);
            }
            
            // The version is looked up only after a valid interval report, so a failed first
            // exchange never costs a version query.
            int ver = dev.getVersion(0x84, isSecure);
            if (ver == -1)
            {
                if (logger.enabled)
                {
                    logger.trace_debug_new("WakeUpInfo.java", 121, 1, "Could not get the version of Wake Up CC. Will fallback to version 1.");
                }
                // -1 means the version is unknown; treating it as 1 skips the capabilities request
                // instead of failing the whole read.
                ver = 1; //try to continue as if the device is v1
            }
            if (ver > 1)
            {
                //version 2 get minimum, maximum, default & step
                if (logger.enabled)
                {
                    logger.trace_debug_new("WakeUpInfo.java", 126, 1, "reading wakeup v2 info");
                }
                // resp is reused; resp[0] is overwritten by the capabilities response.
                sendMayBeMultiChannel(0x84, 0x09, null, resp);
                if (logger.enabled)
                {
                    logger.trace_debug_new("WakeUpInfo.java", 132, 1, "received response");
                }

                if (checkExpectedReport(0x84, 0x0A, resp[0]))
                {
                    if (logger.enabled)
                    {
                        logger.trace_debug_new("WakeUpInfo.java", 136, 1, "response is of expected type");
                    }
                    byte[] v2Params = resp[0].getParameters();

                    // Minimum, maximum, default and step are each 24-bit big-endian values in
                    // bytes 0-2, 3-5, 6-8 and 9-11.
                    minimum = (0xFF & v2Params[0]) << 16;
                    minimum |= (0xFF & v2Params[1]) << 8;
                    minimum |= 0xFF & v2Params[2];
                    if (logger.enabled)
                    {
                        logger.trace_debug_new("WakeUpInfo.java", 141, 1, "minimum %d", minimum);
                    }

                    maximum = (0xFF & v2Params[3]) << 16;
                    maximum |= (0xFF & v2Params[4]) << 8;
                    maximum |= 0xFF & v2Params[5];
                    if (logger.enabled)
                    {
                        logger.trace_debug_new("WakeUpInfo.java", 145, 1, "maximum %d", maximum);
                    }

                    def = (0xFF & v2Params[6]) << 16;
                    def |= (0xFF & v2Params[7]) << 8;
                    def |= 0xFF & v2Params[8];

                    if (logger.enabled)
                    {
                        logger.trace_debug_new("WakeUpInfo.java", 149, 1, "default %d", def);
                    }

                    step = (0xFF & v2Params[9]) << 16;
                    step |= (0xFF & v2Params[10]) << 8;
                    step |= 0xFF & v2Params[11];

                    if (logger.enabled)
                    {
                        logger.trace_debug_new("WakeUpInfo.java", 153, 1, "step %d", step);
                    }

                    return new WakeUpIntervalReportV2(wakeNotifyNodeId, wakeUpInterval, minimum, maximum, def, step);
                }
                else
                {
                    // A v2 device that answers the interval request but not the capabilities
                    // request fails the whole read; no v1 report is returned instead.
                    throw handleUnexpectedMessageAndException(resp[0]);
                }
            }
            else
            {
                WakeUpIntervalReport r = new WakeUpIntervalReport(wakeNotifyNodeId, wakeUpInterval);
                return r;
            }
        }
        else
        {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#fillCache()
     */
    @Override
    public boolean fillCache() throws IOException 
    {
        // The device is queried only when nothing is cached, so a restored cache avoids any radio
        // traffic.
        boolean result = false;
        if (cache == null)
        {
            WakeUpIntervalReport tmp = doGetWakeUpInterval();
            // cache is null here, so result is true whenever a report was received.
            result = !tmp.equals(cache);
            if (result)
            {
                // Unlike getWakeUpInterval, the device info is not stored here.
                setCache(tmp);
            }
        }
        return result;
    }

    /**
     * Sets the latest cache to the specified value.
     *
     * @param r the wake up interval report cache
     */
    private void setCache(WakeUpIntervalReport r)
    {
        // cache and cacheV2 must be set together: cacheV2 is either null or the same object as
        // cache, and toString and setWakeUpInterval rely on that.
        cache = r;

        if (cache.version == 2)
        {
            cacheV2 = (WakeUpIntervalReportV2) cache;
        }
        else
        {
            cacheV2 = null;
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#restore(InputStream)
     */
    @Override
    public void restore(InputStream is) throws IOException
    {
        // Data of any other format version is rejected rather than read with a wrong layout.
        if (PDataStream.readInt(is) == VERSION)
        {
            restoreWakeUpIntervalReport(is);
        }
        else
        {
            throw new IOException("Unsupported data version.");
        }
    }


    /**
     * Restores the cached wake up interval report from persistent storage.
     *
     * @param is the input stream to the cache
     * @throws IOException if reading from the stream fails
     */
    private void restoreWakeUpIntervalReport(InputStream is) throws IOException
    {
        // A false flag leaves the current cache as it is.
        if (PDataStream.readBoolean(is))
        {
            int node = PDataStream.readInt(is);
            int interval = PDataStream.readInt(is);
            // The order node, interval, version, then the four v2 limits must match store exactly.
            int version = PDataStream.readInt(is);
            if (version == 2)
            {
                int min = PDataStream.readInt(is);
                int max = PDataStream.readInt(is);
                int def = PDataStream.readInt(is);
                int step = PDataStream.readInt(is);
                cacheV2 = new WakeUpIntervalReportV2(node, interval, min, max, def, step);
                cache = cacheV2;
            }
            else
            {
                cache = new WakeUpIntervalReport(node, interval);
                cacheV2 = null;
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#store(OutputStream)
     */
    @Override
    public void store(OutputStream os) throws IOException 
    {
        boolean has = cache != null;
        // Layout: format version, presence flag, then node, interval, report version and, for
        // version 2, min, max, def, step.
        PDataStream.writeInt(VERSION, os);
        PDataStream.writeBoolean(has, os);
        if (has)
        {
            // The v1 part also writes the report version, which restore reads to decide whether
            // the v2 part follows.
            storeWakeUpV1IntervalReport(os);
            if (cache.version == 2)
            {
                storeWakeUpV2IntervalReport(os);
            }
        }
    }


    /**
     * Stores the version 2 part of the wake up interval report from the cache to the specified output stream.
     *
     * @param os the output stream to store the report to
     * @throws IOException on write errors
     */
    private void storeWakeUpV2IntervalReport(OutputStream os) throws IOException
    {
        WakeUpIntervalReportV2 v2 = (WakeUpIntervalReportV2) cache;
        PDataStream.writeInt(v2.min, os);
        PDataStream.writeInt(v2.max, os);
        PDataStream.writeInt(v2.def, os);
        PDataStream.writeInt(v2.step, os);
    }

    /**
     * Stores the version 1 part of the wake up interval report from the cache to the specified output stream.
     *
     * @param os the output stream to store the report to
     * @throws IOException on write errors
     */
    private void storeWakeUpV1IntervalReport(OutputStream os) throws IOException
    {
        PDataStream.writeInt(cache.node, os);
        PDataStream.writeInt(cache.interval, os);
        PDataStream.writeInt(cache.version, os);
    }


    /**
     * Gets String representation of the object.
     * The method uses the cached data only.
     *
     * @param sb an existing StringBuffer instance to receive string data
     * @return received StringBuffer instance
     */
    @Override
    public StringBuffer toString(StringBuffer sb)
    {
        if (cache != null)
        {
            sb.append("\tWake Up(").append(instance).append("):")
            .append("\r\n\t\tInterval:\t").append(cache.interval)
            .append("\r\n\t\tNotify Node:\t").append(Util.toHexString(cache.node));
            if (cache.version == 2)
            {
                // cacheV2 is non-null here because setCache and restore set it whenever the cached
                // version is 2.
                sb.append("\r\n\t\tMinimum:\t").append(cacheV2.min)
                .append("\r\n\t\tMaximum:\t").append(cacheV2.max)
                .append("\r\n\t\tStep:   \t").append(cacheV2.step)
                .append("\r\n\t\tDefault:\t").append(cacheV2.def);
            }
            sb.append("\r\n");
        }

        return sb;
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider#getCommandClass()
     */
    @Override
    public int getCommandClass()
    {
        return 0x84;
    }


    /**
     * Send the WAKE_UP_NO_MORE_INFORMATION command to the device.
     * The report is not sent if a wake up frame was not queued for broadcast for this node.
     * Also if a firmware update is active for this node the report will not be sent either.
     * If a wake up frame was sent via broadcast to all listeners then the entry is removed from the controller
     * through this call.
     *
     * @throws IOException on communication failure
     */
    public void sendWakeUpNoMoreInfo() throws IOException
    {
        // The command is sent only if a broadcast wake up is pending for this node and no firmware
        // update is running for it, so a wake up notification is never answered twice and an
        // update is not cut short.
        if (zwctrl.checkLastBroadcastWakeUp(dev.getNodeID()) && !zwctrl._isFirmwareUpdateRunning(dev.getNodeID()))
        {
            doSendWakeUpNoMoreInfo();
            // The controller is told first, then the pending broadcast entry is removed so a later
            // call does nothing.
            zwctrl.wunmiSent(dev.getNodeID());
            //clean up the wake up frame queued for broadcast
            zwctrl.clearLastWakeUp(dev.getNodeID());
        }
    }


    /**
     * Sends the request without any checks or cleanups (within the controller)
     * 
     * @throws IOException on communication error
     */
    private void doSendWakeUpNoMoreInfo() throws IOException
    {
        if (logger.enabled)
        {
            logger.trace_debug_new("WakeUpInfo.java", 331, 2, new Exception(), "called from here");
        }
        send(0x84, 0x08, null, null);
    }


    /**
     * Issues a WAKE_UP_INTERVAL_SET request.
     * If cached data for minimum and maximum values in wake up interval is available then they will be respected
     * when calculating the actual interval (meaning an interval lesser than minimum or greater than maximum will become
     * those minimum or maximum values).
     *
     * @param seconds the interval of wake ups in seconds
     * @param nodeId the node ID to receive the wake up notification frames (0x01 for the main controller)
     * @throws IOException if the request cannot be sent
     */
    @Override
    public void setWakeUpInterval(int seconds, int nodeId) throws IOException
    {
        // Clamping only happens with cached v2 limits; without them the value goes out unchanged.
        // The step is not applied.
        if (cacheV2 != null)
        {
            //version 2 is supported
            if (seconds < cacheV2.min)
            {
                seconds = cacheV2.min;
            }
            else if (seconds > cacheV2.max)
            {
                seconds = cacheV2.max;
            }
        }
        doSetWakeUpInterval(seconds, nodeId);
    }


    /**
     * Set the wake up interval seconds, that the device
     * will wake up on and after the node it should notify.
     * 
     * @param seconds seconds to set the wake up interval
     * @param nodeId the node to receive the wake up notifications
     *
     * @throws IOException if the attempt was not successful
     */
    private void doSetWakeUpInterval(int seconds, int nodeId) throws IOException 
    {
        byte params[] = new byte[4];

        // The interval is sent as 3 bytes big-endian; bits above 24 are dropped, so 0x1000010
        // becomes 16.
        params[2] = (byte) (seconds & 0xff);           
        params[1] = (byte) ((seconds & 0xff00) >> 8);  
        params[0] = (byte) ((seconds & 0xff0000) >> 16);  

        // Only the low byte of nodeId is sent.
        params[3] = (byte) (0xff & nodeId);

        send(0x84, 0x04, params, null);

        // A return route to the notification node is assigned so the device can reach it when it
        // wakes.
        if (toAssignReturnRoute())
        {
            zwCtrl.assignReturnRoute(dev, zwCtrl.getDevice(nodeId));
            //wait for the ack to the assign get to the device
            try
            {
                // The short pause gives the route assignment time to be acknowledged before the
                // next frame; an interruption is ignored.
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
                //no big deal
            }
        }
    }


    /**
     * Resets the internal fail counter.
     */
    @Override
    public void resetFailCounter()
    {
        fic.resetCounters();
    }
}
