package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Class, responsible for handling of ZigBee events, related to ZigBee devices
 * added, updated or removed.
 */
public class ZigBeeDevicesHandler implements EventHandler
{
    /**
     * The associated ZigBee home protocol adapter.
     */
    private final ZigBeeHomeProtocolAdapter adapter;

    /**
     * The bundle context to be used for registering of the event handlers.
     */
    private final BundleContext bc;

    /**
     * The registration of the ZigBee devices event handler.
     */
    private ServiceRegistration handlerReg;

    /**
     * Flag indicating that the handler is not open.
     */
    private boolean closed = true;

    /**
     * Creates a new instance, traking ZigBeeDevices
     * events adding, updating or removing.
     * 
     * @param adapter the associated ZigBee home protocol adapter.
     * @param bc the bundle context to be used for registering of the event handlers.
     */
    public ZigBeeDevicesHandler(ZigBeeHomeProtocolAdapter adapter, BundleContext bc)
    {
        this.adapter = adapter;
        this.bc = bc;
    }

    /**
     * Initializes the set of the class fields, registers the handler.
     */
    public void open()
    {
        // The closed flag makes open idempotent, so repeated calls register the handler only once.
        if (closed)
        {
            closed = false;
            if (handlerReg == null)
            {
                Activator.log.info("[ZigBeeDevicesEventHandler] Registering ZigBeeDevices handler");
                // The table is sized for exactly two entries with load factor 1, so adding both
                // properties never forces a rehash.
                Dictionary properties = new Hashtable(2, 1);
                if (Activator.EVENT_HANDLER_PRIORITY != null)
                {
                    properties.put("mbs.events.handlerPriority", Activator.EVENT_HANDLER_PRIORITY);
                }
                // Only these four topics are delivered to this handler; a topic not listed here
                // must also be added to handleEvent.
                properties.put("event.topics", new String[]{
                            "com/zalnoren/mbs/services/zigbee/added", 
                            "com/zalnoren/mbs/services/zigbee/updated",
                            "com/zalnoren/mbs/services/zigbee/removed",
                            "com/zalnoren/mbs/services/zigbee/message/new-node"});
                this.handlerReg = bc.registerService(EventHandler.class.getName(), this, properties);
            }
        }
    }

    /**
     * Unregisters the handler.
     */
    public void close()
    {
        // Repeated close calls unregister only once. Clearing handlerReg lets a later open
        // register the handler again.
        if (!closed)
        {
            closed = true;
            if (handlerReg != null)
            {
                Activator.log.info("[ZigBeeDevicesEventHandler]"
                            + " Unregistering ZigBeeDevices handler");
                this.handlerReg.unregister();
                this.handlerReg = null;
            }
        }
    }

    /**
     * Handles the ZigBee device events. The event handler distinguishes
     * the added, updated, removed and new node topics.
     *
     * @param event The received event to be processed.
     */
    public void handleEvent(Event event)
    {
        // Events may still arrive just after close has started unregistering the handler, so this
        // check drops them.
        if (this.closed)
        {
            return;
        }

        String topic = event.getTopic();
        // Both the connection PID and the IEEE address are required; an event missing either is
        // logged and dropped before the topic is examined.
        String connectionPid = (String)event.getProperty("pan.service.pid");
        if (connectionPid == null)
        {
            Activator.log.error("[ZigBeeDevicesEventHandler]"
                    + " Connection PID not availabe in ZigBee event : " + event, null);
            return;
        }

        byte[] deviceIEEE = (byte[])event.getProperty("ieee.address");
        if (deviceIEEE == null)
        {
            Activator.log.error("[ZigBeeDevicesEventHandler]"
                    + " Device IEEE address not availabe in ZigBee event : " + event, null);
            return;
        }

        if (Activator.log.getDebug())
        {
            Activator.log.debug("[ZigBeeDevicesEventHandler]"
                    + " Processing ZigBee device event with topic " + topic
                    + " for ZigBee device " + ByteUtils.bytesToHexString(deviceIEEE),
                    null);
        }

        if ("com/zalnoren/mbs/services/zigbee/added".equals(topic)
                || "com/zalnoren/mbs/services/zigbee/updated".equals(topic))
        {
            Boolean networkJoinFlag = (Boolean)event.getProperty("joining.the.network");
            Boolean isKnown = (Boolean)event.getProperty("is.known");
            // A device counts as announced only when it is joining the network and is explicitly
            // flagged as unknown. A missing flag counts as false.
            boolean announced = (networkJoinFlag != null && networkJoinFlag.booleanValue())
                    && (isKnown != null && !isKnown.booleanValue());
            boolean joinFlag = (networkJoinFlag != null && networkJoinFlag.booleanValue());
            Integer refreshMask = (Integer)event.getProperty("refresh.mask");
            // A missing refresh mask is passed on as 0.
            int mask = (refreshMask != null) ? refreshMask.intValue() : 0;
            try
            {
                // A ZigBeeException is logged and swallowed so that the event dispatcher never
                // receives it.
                this.adapter.processDevice(connectionPid, deviceIEEE, mask, announced, joinFlag);
            }
            catch (ZigBeeException e)
            {
                Activator.log.error("Error while processing ZigBee device event with topic "
                        + topic + " for ZigBee device " + ByteUtils.bytesToHexString(deviceIEEE),
                        e);
            }
        }
        else if ("com/zalnoren/mbs/services/zigbee/removed".equals(topic))
        {
            this.adapter.deviceRemoved(connectionPid, deviceIEEE);
        }
        else if ("com/zalnoren/mbs/services/zigbee/message/new-node".equals(topic))
        {
            this.adapter.processNewNode(deviceIEEE);
        }
    }

}
