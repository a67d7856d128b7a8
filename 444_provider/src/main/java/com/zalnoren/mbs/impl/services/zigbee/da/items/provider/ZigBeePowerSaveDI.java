package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.ZigBeePowerSave;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ZigBeePowerSave interface.
 */
public class ZigBeePowerSaveDI extends AbstractDeviceClassObjectV3 implements ZigBeePowerSave
{
    /** Storage key of the initialized flag of the device. */
    private static final String IS_INITIALIZED = "isInitialized";

    /** PollControl specific constants. */
    private static final int SHORT_POLL_INTERVAL_MIN_VALUE = 250;
    /**
     * Upper bound for the short poll interval in milliseconds; toQuarterseconds turns it into
     * 65535 quarter seconds, the most that fits in the int sent with the set command.
     */
    private static final int SHORT_POLL_INTERVAL_MAX_VALUE = 16383750;
    private static final int LONG_POLL_INTERVAL_MIN_VALUE = 1000;
    /**
     * Upper bound in milliseconds; 1802240000 / 250 gives 7208960 quarter seconds.
     */
    private static final long LONG_POLL_INTERVAL_MAX_VALUE = 1802240000L;
    private static final long CHECK_IN_INTERVAL_MIN_VALUE = 0;
    private static final long CHECK_IN_INTERVAL_MAX_VALUE = 1802240000L;
    /**
     * Milliseconds per quarter second; every conversion between device attributes and property
     * values uses this factor.
     */
    private static final int QUARTERSECOND_TO_MILLISECOND = 250;

    /** Properties supported. */
    private static final String[] PROPERTY_NAMES =
    {
        "awake",
        "wakeUpInterval",
        "longPollInterval",
        "shortPollInterval",
    };

    /** Operations supported. */
    private static final String[] OPERATION_NAMES =
    {
        "sleep",
        "subscribe",
        "unsubscribe",
    };

    /** Parent HomeDevice. */
    private final HomeDeviceSpiAccess parent;

    /**
     * Variables for storing the values of poll control attributes. They serve as a cache for getting the
     * respective property value - the value read on activation is returned once, later gets read the property again.
     */
    private Number wakeUpInterval;
    /**
     * Kept in milliseconds, converted from the quarter second attribute values that are read on
     * activation.
     */
    private Number longPollInterval;
    private Number shortPollInterval;

    /**
     * The lists of subscription IDs for wake up. Permanent subscriptions are kept with negative IDs in the
     * wake up times map, one time subscriptions with positive IDs until the next check-in.
     */
    private final List<Integer> subscribers = new ArrayList<>();
    /**
     * IDs are kept positive here and in subscribers; the negation for permanent IDs happens only
     * in the wake up times map.
     */
    private final List<Integer> subscribersOneTime = new ArrayList<>();

    /** A Map to hold all client's desired wake up times in milliseconds for the device. */
    private final Map<Integer, Long> subscribersWakeUpTimes = new HashMap<>();

    /** Constructor of objects representing polling control DI. */
    public ZigBeePowerSaveDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceSpiAccess parent,
            HomeDeviceAdminSpiAccess spi, Log log)
    {
        // Binds this object to cluster 32, the cluster whose check-in command is handled in
        // handleNotification.
        super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(), ZigBeePowerSave.class.getName(), null,
                new int[] {32}, 1, log);
        this.parent = parent;
    }

    /** activate poll control DI */
    @Override
    public void activate()
    {
        super.activate();
        // check if poll control device is initialized. This must be done only once!
        HomeDeviceStorage storage = zbHomeDevice.getHomeDeviceStorage();
        // A missing stored flag counts as false, so a device is treated as new until its first
        // activation has finished.
        boolean isInitialized = DeviceClassUtils.booleanValue((Boolean) storage.readStoredProperty(IS_INITIALIZED));

        String sStrict = zbHomeDevice.getProperties().get("strict.poll.control");
        boolean isStrict = (sStrict != null && "true".equals(sStrict.toLowerCase()));

        // Strict waiting is skipped on first activation, so a new device is never blocked waiting
        // for a check-in.
        if (isStrict && isInitialized)
        {
            // wait for check-in for total period 10 seconds
            if (log.getDebug())
            {
                log.debug("[ZigBeePowerSaveDI] Strict poll control! Wait for Check-In message to activate home device" +
                        " with UID : " + zbHomeDevice.getUID(), null);
            }
            // Holding the subscribers monitor lets handleNotification and deactivate wake this
            // wait through notifyAll.
            synchronized (subscribers)
            {
                // The one time entry stays in the map until a check-in runs calcWakeUpTime, which
                // drops it and ends the loop below.
                int checkInId = subscribe(true, 10); // one time subscription for 10 seconds!
                // Permanent subscriptions stay in the map, so the loop waits only for the one
                // time entry.
                while (subscribersWakeUpTimes.containsKey(new Integer(checkInId)) && isActive())
                {
                    try
                    {
                        // Waits at most one second per round so a change in the active state is
                        // seen even without a notify.
                        subscribers.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // ignore it
                    }
                }

                if (!isActive())
                {
                    // On deactivation nothing is read and the initialized flag is left unchanged.
                    return;
                }
                else
                {
                    if (log.getDebug())
                    {
                        log.debug("[ZigBeePowerSaveDI] Check-In message was received from home device with UID :" +
                                " " + zbHomeDevice.getUID(), null);
                    }
                }
            }
        }

        // read poll control attributes of device via an array AttributeIdentifiers
        AttributeIdentifier[] attribs =
                new AttributeIdentifier[] {getAttributeIdentifier(0), getAttributeIdentifier(1),
                        getAttributeIdentifier(2)};
        try
        {
            // If the read fails, the cached fields stay null and the getters fall back to reading
            // the property.
            Object[] values = readPreparedAttributes(attribs, null);

            wakeUpInterval = (Number) attributeValueToPropertyValue(attribs[0], values[0]); // in ms
            longPollInterval = (Number) attributeValueToPropertyValue(attribs[1], values[1]); // in ms
            shortPollInterval = (Number) attributeValueToPropertyValue(attribs[2], values[2]); // in ms
        }
        catch (IOException ex)
        {
            log.warning("[ZigBeePowerSaveDI] Failed to reading Poll Control attribute of device " +
                    zbHomeDevice.getUID(), ex);
        }

        // Stored after the attribute read, whether or not that read succeeded, so only the very
        // first activation skips strict waiting.
        if (!isInitialized)
        {
            // active device must be stored initialized bit as true. This must be done only once
            storage.storeProperty(IS_INITIALIZED, Boolean.TRUE);
        }

        if (log.getDebug())
        {
            log.debug("[ZigBeePowerSaveDI] Activated for home device with UID : " + zbHomeDevice.getUID(), null);
        }
    }

    /** Deactivate and reset properties */
    @Override
    public void deactivate()
    {
        super.deactivate();
        synchronized (subscribers)
        {
            // Releases a strict activation that is still waiting in activate.
            subscribers.notifyAll();
        }
    }

    /** @see ZigBeePowerSave#getWakeUpInterval() */
    public long getWakeUpInterval() throws IOException
    {
        if (wakeUpInterval != null)
        {
            try
            {
                // The cached value is handed out once; the finally clears it so later calls read
                // the device again.
                return wakeUpInterval.longValue();
            }
            finally
            {
                wakeUpInterval = null;
            }
        }
        return ((Number) getProperty("wakeUpInterval")).longValue();
    }

    /** @see ZigBeePowerSave#setWakeUpInterval(long) */
    public void setWakeUpInterval(long interval) throws IOException
    {
        if (interval >= CHECK_IN_INTERVAL_MIN_VALUE && interval <= CHECK_IN_INTERVAL_MAX_VALUE)
        {
            Number value = new Long(interval);
            setProperty("wakeUpInterval", value);
            spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "wakeUpInterval", value);
        }
        else
        {
            throw new IllegalArgumentException("Property value is not in range: " + CHECK_IN_INTERVAL_MIN_VALUE +
                    " - " + CHECK_IN_INTERVAL_MAX_VALUE);
        }
    }

    /** @see ZigBeePowerSave#sleep() */
    public void sleep() throws IOException
    {
        executeOperation("sleep", null, null, true, true);
    }

    /** @see ZigBeePowerSave#subscribe(boolean, int) */
    public int subscribe(boolean isOneTime, int wakeUpTime)
    {
        if (wakeUpTime < 0)
        {
            throw new IllegalArgumentException("Negative wake up time is not allowed: " + wakeUpTime);
        }

        synchronized (subscribersWakeUpTimes)
        {
            List<Integer> subs = isOneTime ? subscribersOneTime : subscribers;

            int id = getUniqueId(subs);
            subs.add(id - 1, new Integer(id));

            if (!isOneTime)
            {
                id = -id;
            }

            // Seconds become milliseconds in int arithmetic before widening, so wake up times
            // above about 2147483 seconds overflow.
            subscribersWakeUpTimes.put(new Integer(id), new Long(wakeUpTime * 1000));
            return id;
        }
    }

    /** @see ZigBeePowerSave#unsubscribe(int) */
    public void unsubscribe(int subscriptionId)
    {
        Integer id = new Integer(subscriptionId);
        synchronized (subscribersWakeUpTimes)
        {
            // A lookup in the map rejects both unknown IDs and IDs with the wrong sign.
            if (subscribersWakeUpTimes.remove(id) == null)
            {
                throw new IllegalArgumentException("Invalid subscription id: " + subscriptionId);
            }

            if (subscriptionId < 0)
            {
                // Permanent IDs are stored positive in the list, so the sign is flipped back
                // before removal.
                subscribers.remove(new Integer(-subscriptionId));
            }
            else
            {
                // Removes by object, not by index, because id is an Integer.
                subscribersOneTime.remove(id);
            }
        }
    }

    /** @see ZigBeePowerSave#getShortPollInterval() */
    public long getShortPollInterval() throws IOException
    {
        if (shortPollInterval != null)
        {
            try
            {
                return shortPollInterval.longValue();
            }
            finally
            {
                shortPollInterval = null;
            }
        }
        return ((Number) getProperty("shortPollInterval")).longValue();
    }

    /** @see ZigBeePowerSave#setShortPollInterval(long) */
    public void setShortPollInterval(long shortPollInterval) throws IOException
    {
        if (shortPollInterval >= SHORT_POLL_INTERVAL_MIN_VALUE && shortPollInterval <= SHORT_POLL_INTERVAL_MAX_VALUE)
        {
            // The value is sent in quarter seconds as an int, e.g. 1000 ms becomes 4.
            sendZCLCommand(getCommandIdentifier(3), new Object[] {new Integer((int) toQuarterseconds(shortPollInterval))},
                    "shortPollInterval", true, true);
            spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "shortPollInterval",
                    new Long(shortPollInterval));
        }
        else
        {
            throw new IllegalArgumentException("Argument value is not in range: " + SHORT_POLL_INTERVAL_MIN_VALUE +
                    " - " + SHORT_POLL_INTERVAL_MAX_VALUE);
        }
    }

    /** @see ZigBeePowerSave#getLongPollInterval() */
    public long getLongPollInterval() throws IOException
    {
        if (longPollInterval != null)
        {
            try
            {
                return longPollInterval.longValue();
            }
            finally
            {
                longPollInterval = null;
            }
        }
        return ((Number) getProperty("longPollInterval")).longValue();
    }

    /** @see ZigBeePowerSave#setLongPollInterval(long) */
    public void setLongPollInterval(long longPollInterval) throws IOException
    {
        if (longPollInterval >= LONG_POLL_INTERVAL_MIN_VALUE && longPollInterval <= LONG_POLL_INTERVAL_MAX_VALUE)
        {
            sendZCLCommand(getCommandIdentifier(2),
                    new Object[] {new Long(toQuarterseconds(longPollInterval))},
                    "longPollInterval", true, true);
            spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "longPollInterval",
                    new Long(longPollInterval));
        }
        else
        {
            throw new IllegalArgumentException("Argument value is not in range: " + LONG_POLL_INTERVAL_MIN_VALUE +
                    " - " + LONG_POLL_INTERVAL_MAX_VALUE);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="methods overridden from AbstractDeviceClassObject...">
    /** Get device which is the owner of this device class object. */
    @Override
    protected HomeDeviceSpiAccess getDeviceHDM()
    {
        return parent;
    }

    /**
     * Handle zcl notification from cluster.
     * @param cluster The related zcl cluster for this override
     * @param command The related zcl command
     */
    @Override
    public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl,
            int transactionId, Object[] parameters)
    {
        if (!activated)
        {
            return;
        }

        // check-in command of the poll control cluster
        if (cluster.getIdentifier() == 32 &&
                command.getIdentifier() == 0)
        {
            synchronized (subscribers)
            {
                // The map total is in milliseconds and is converted here to the quarter seconds
                // sent in the response; 0 means the device need not stay awake.
                int wakeUpTime = (int) toQuarterseconds(calcWakeUpTime());
                try
                {
                    // The response is sent while the subscribers monitor is held, so activate
                    // cannot finish its wait before it goes out.
                    sendZCLResponse(getCommandIdentifier(0), transactionId,
                            new Object[] {wakeUpTime > 0, wakeUpTime});

                    spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "awake", Boolean.TRUE);

                    HashMap properties = new HashMap();
                    properties.put("clusterId", new Integer(32));
                    properties.put("eventSource", new Integer(0));
                    properties.put("commandIds", new int[] {0});
                    postClusterChangedEvent(properties);
                }
                catch (IOException e)
                {
                    // do nothing
                }

                // notify subscribers
                subscribers.notifyAll();
            }
        }
    }

    /** Return the property names to watch. */
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    /** Return the operation names to watch. */
    public String[] getOperationNames()
    {
        return OPERATION_NAMES;
    }

    /** Returns attribute identifiers required to condition with given property. */
    protected AttributeIdentifier[] getAttributeIdsForProperty(String property)
    {
        // Property to attribute mapping: 0 wake up interval, 1 long poll, 2 short poll; this
        // follows the order read in activate.
        if (property.equals("wakeUpInterval"))
        {
            return getAttributeIdentifiers(0);
        }
        else if (property.equals("shortPollInterval"))
        {
            return getAttributeIdentifiers(2);
        }
        else if (property.equals("longPollInterval"))
        {
            return getAttributeIdentifiers(1);
        }
        return null;
    }

    /** Returns command identifier required to run with given operation. */
    protected CommandIdentifier getCommandIdForOperation(String operation)
    {
        if (operation.equals("sleep"))
        {
            return getCommandIdentifier(1);
        }
        return null;
    }

    /** Convert value between property and representative attribute. */
    @Override
    protected Object propertyValueToAttributeValue(String property, Object value)
    {
        if (property.equals("wakeUpInterval"))
        {
            AttributeIdentifier attrib = getAttributeIdsForProperty(property)[0];

            Number nValue = convertToQuarterseconds((Number) value, attrib); // in quarterseconds;

            // Stores the converted quarter second value, the unit the device uses.
            storeAttribute(attrib, nValue);

            return nValue;
        }
        return value;
    }

    /** Convert value between representative attribute and property. */
    @Override
    protected Object attributeValueToPropertyValue(AttributeIdentifier aid, Object value)
    {
        if (value != null)
        {
            if (aid.getId() == 0 || aid.getId() == 1 || aid.getId() == 2)
            {
                storeAttribute(aid, value);

                return convertToMilliseconds((Number) value);
            }
        }
        return value;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="helpers">
    /** Returns time interval in quarter seconds. */
    private long toQuarterseconds(long milliseconds)
    {
        // Rounds half up to the nearest quarter second, e.g. 1130 ms gives 4 + 130/125 = 5.
        return (milliseconds / QUARTERSECOND_TO_MILLISECOND) + (milliseconds % QUARTERSECOND_TO_MILLISECOND) / (QUARTERSECOND_TO_MILLISECOND / 2);
    }

    /** Converts quarter seconds to milliseconds. */
    private Number convertToMilliseconds(Number n)
    {
        return new Long(n.longValue() * QUARTERSECOND_TO_MILLISECOND);
    }

    /** Converts milliseconds to quarter seconds based on a attribute descriptor. */
    private Number convertToQuarterseconds(Number n, AttributeIdentifier aid)
    {
        long converted = toQuarterseconds(n.longValue());

        // Type 33 attributes get an Integer; every other type gets a Long.
        return aid.getType() == 33 ? (Number) new Integer((int) converted)
                : (Number) new Long(converted);
    }

    /**
     * Calculates the total device wake up time in milliseconds, with a margin of 2 seconds added,
     * and drops the one time subscriptions.
     */
    private long calcWakeUpTime()
    {
        synchronized (subscribersWakeUpTimes)
        {
            long time = 0;
            for (Iterator<Map.Entry<Integer, Long>> i = subscribersWakeUpTimes.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<Integer, Long> iEntry = i.next();

                time += iEntry.getValue().longValue();

                // Positive keys are one time subscriptions, so they count toward this check-in
                // only and are then dropped.
                if (iEntry.getKey().intValue() > 0)
                {
                    i.remove();
                }
            }
            subscribersOneTime.clear();

            // Adds a 2000 ms margin only when some wake up time was requested; e.g. 10 s becomes
            // 12000 ms.
            return time > 0 ? time + 2 * 1000 : 0;
        }
    }

    /**
     * Creates unique ID for some subscription by checking for an empty slot in the device's wake up subscription list.
     * @return the unique ID for the subscription. It is value between 1 and the subscription list size incremented.
     */
    private int getUniqueId(List<Integer> subs)
    {
        synchronized (subscribersWakeUpTimes)
        {
            // Returns the first position i (1-based) whose entry is not i; e.g. [1,2,4] gives 3.
            // This relies on the list staying ordered; subscribe inserts each new ID at its sorted position.
            for (int i = 0; i < subs.size();)
            {
                if (subs.get(i).intValue() != ++i)
                {
                    return i;
                }
            }

            // No gap was found, so the next ID follows the last one.
            return subs.size() + 1;
        }
    }
    //</editor-fold>
}
