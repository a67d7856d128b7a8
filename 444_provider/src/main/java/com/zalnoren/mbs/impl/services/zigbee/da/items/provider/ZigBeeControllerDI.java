/*
 * Presents a ZigBee coordinator as a home-device object with one property, "channel", and three
 * operations, reaching the coordinator through a connection tracker that activate opens and
 * deactivate closes. Channel switches are sent to the coordinator asynchronously, and the calling
 * thread then waits on a shared lock until this object's success or failure callback clears a flag
 * or 20 seconds pass. Router neighbor tables are built by a depth-first walk from the controller
 * itself. Each router is queried with paged Mgmt_Lqi requests, its entries become Neighbor objects
 * once reserved addresses are dropped, and eligible unvisited neighbors are then queried in turn.
 * A shared semaphore keeps restarts from overlapping.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.da.items.Neighbor;
import com.zalnoren.mbs.services.zigbee.da.items.RouterNeighborTable;
import com.zalnoren.mbs.services.zigbee.da.items.ZigBeeController;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Acts as the device-class object and also as the coordinator callback for channel switches, so
 * success and failure below are invoked with this instance after setChannelSync passes it to
 * switchChannel.
 */
public class ZigBeeControllerDI implements ZigBeeController, DeviceClassObjectSpiAccess,
        CoordinatorInterface.CoordinatorCallback {

    private final HomeDeviceSpiAccess zbHomeDevice;
    /**
     * Permit that restart takes without waiting, so a second restart running at the same time gets
     * IllegalStateException instead of blocking.
     */
    private final Semaphore           resetSemaphore;
    private final CoordinatorConnectionTracker ccTracker;
    private final HomeDeviceAdminSpiAccess     spi;
    private final Log                          log;

    /**
     * Last channel seen by getChannel; it starts at 0, so the first read of any valid channel
     * counts as a change and publishes the property.
     */
    private int currentChannel;

    private boolean activated;
    
    /**
     * Milliseconds, compared against System.currentTimeMillis differences, so a channel switch is
     * waited on for at most 20 seconds.
     */
    private static final int CALLBACK_TIMEOUT = 20000;

    private final Object callbackLock = new Object();
    /**
     * True from just before switchChannel is sent until success or failure runs; guarded by
     * callbackLock together with callbackFailed.
     */
    private boolean callbackLockFlag  = false;
    private boolean callbackFailed    = false;

    public ZigBeeControllerDI(HomeDeviceSpiAccess zbHomeDevice, Semaphore resetSemaphore,
            CoordinatorConnectionTracker ccTracker, HomeDeviceAdminSpiAccess spi, Log log) {
        this.zbHomeDevice = zbHomeDevice;
        this.resetSemaphore = resetSemaphore;
        this.ccTracker = ccTracker;
        this.spi = spi;
        this.log = log;
    }

    @Override
    public String getDeviceClass() {
        return ZigBeeController.class.getName();
    }

    @Override
    public String[] getPropertyNames() {
        return new String[]{ "channel" };
    }

    @Override
    public String[] getOperationNames() {
        return new String[]{ "findBestChannel", "restart", "getRouterNeighborTables" };
    }

    @Override
    public long getDefaultPollingInterval(String propertyName) {
        return 0;
    }

    @Override
    public Map<String, Object> getPropertyMetaData(String propertyName) {
        return null;
    }

    @Override
    public Map<String, String> getOperationMetaData(String operationName) {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public int[] getClusters() {
        return null;
    }

    @Override
    public int getEndpoint() {
        return -1;
    }

    @Override
    public boolean configure() {
        return true;
    }

    @Override
    public void activate() {
        // The tracker supplies the coordinator interface and connection used by every channel,
        // restart and neighbor-table call, so it is opened before the object reports itself
        // active.
        ccTracker.open();
        activated = true;
    }

    @Override
    public void deactivate() {
        ccTracker.close();
        activated = false;
    }

    @Override
    public boolean isActive() {
        return activated;
    }

    @Override
    public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl,
            int transactionId, Object[] parameters) {
        // do nothing -- the controller has no clusters
    }

    @Override
    public int getChannel() throws IOException {
        // Asks the coordinator on every call rather than trusting the cache. For example, with a
        // cached 0 and a coordinator value of 15, the property is updated and 15 is cached; a
        // second call returning 15 sends no update.
        final int currentChannel = getCoordinatorInterface().getCurrentChannel();
        if (currentChannel != this.currentChannel) {
            updateCurrentChannelProperty(currentChannel);
        }
        this.currentChannel = currentChannel;
        return currentChannel;
    }
    private void updateCurrentChannelProperty(int currentChannel) {
        try {
            // Throwable is caught so that a failed property update is only logged and getChannel
            // still returns the channel it read.
            final Map<String, String> channelPropsUpdate = new HashMap<String, String>();
            channelPropsUpdate.put("connection.channel", String.valueOf(currentChannel));
            zbHomeDevice.updateProperties(channelPropsUpdate);
        } catch (Throwable ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void setChannel(int channel) throws IllegalArgumentException, IOException {
        // Only channels 11 to 26 inclusive are accepted, so 10 or 27 is rejected before anything
        // is sent to the coordinator.
        if (channel < 11 || channel > 26) {
            throw new IllegalArgumentException("Coordinator channel is out of range!");
        }
        try {
            setChannelSync(channel);
        } catch (IOException ex) {
            // Wraps the failure with the device UID, keeping the original exception as its cause.
            throw new IOException("Error while setting ZigBee channel " + zbHomeDevice.getUID(), ex);
        }
    }

    private void setChannelSync(int channel) throws IOException {
        // The flag is set before switchChannel is called, so a callback that arrives on another
        // thread before the wait below still clears it and the loop is skipped.
        synchronized (callbackLock) {
            callbackLockFlag = true;
            callbackFailed = false;
        }
        getCoordinatorInterface().switchChannel(channel, this);
        synchronized (callbackLock) {
            long startTime = System.currentTimeMillis();
            long timeout;
            // Each pass waits only for the time left. After 5000 ms it waits 15000 ms, and a
            // wakeup with the flag still set loops and recomputes. The argument stays above zero,
            // so the wait never becomes unbounded. Interrupts are swallowed and waiting continues.
            while (callbackLockFlag && ((timeout = System.currentTimeMillis() - startTime) < CALLBACK_TIMEOUT)) {
                try {
                    callbackLock.wait(CALLBACK_TIMEOUT - timeout);
                } catch (InterruptedException e) { // ignore
                    
                }
            }
            // Only failure sets callbackFailed. If the timeout ends with no callback at all, the
            // method returns without an exception and the flag stays set until the next call
            // resets it.
            if (callbackFailed) {
                throw new IOException("Coordinator failed to switch channel");
            }
        }
    }

    @Override
    public int findBestChannel() throws IOException {
        return getCoordinatorInterface().findBestChannel();
    }

    @Override
    public void restart() throws IOException {
        if (!resetSemaphore.tryAcquire()) {
            throw new IllegalStateException("Reset in progress for controller " + zbHomeDevice.getUID());
        }

        try {
            getCoordinatorInterface().softReset();
        } finally {
            // Released in finally so that an exception from softReset does not leave the permit
            // held and block every later restart.
            resetSemaphore.release();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<RouterNeighborTable> getRouterNeighborTables() throws IOException {
        final ZigBeeDevice device = zbHomeDevice.getZigBeeDevice();
        final Set<RouterNeighborTable> tableSet = new HashSet<RouterNeighborTable>();
        // A HashSet of byte arrays compares them by identity, which is why isVisited checks the
        // contents with a linear scan instead of calling contains.
        final Set<byte[]> visited = new HashSet<byte[]>();
        fillRouterNeighborTables(tableSet, visited, device.getIEEEAddress(), device.getNetworkAddress());
        // Returns a read-only view over the tables collected during this single walk.
        return Collections.unmodifiableSet(tableSet);
    }

    /**
     * This is a recursive method for building RouterNeighborTables starting from
     * the controller
     * @param tableSet method store the results in this set
     * @param visited a set of all visited IEEE addresses so far
     * @param ieeeAddress IEEE address of the starting point
     * @param networkAddress network address of the starting point
     * @throws IOException
     */
    private void fillRouterNeighborTables(Set<RouterNeighborTable> tableSet, Set<byte[]> visited, byte[] ieeeAddress,
            byte[] networkAddress) throws IOException {

        // The router is marked before it is queried, so a neighbor that lists it back is skipped
        // and the recursion cannot loop.
        visited.add(ieeeAddress);

        // A null result means the request or its status failed. That router then gets no table and
        // its neighbors are not explored, while an IOException from the tracker ends the whole
        // walk.
        final NeighborTableEntry[] entries = getNeighborTable(getTransmitService(), ieeeAddress, networkAddress);
        if (entries != null) {

            final Set<Neighbor> neighbors = fillNeighbors(entries);
            tableSet.add(new RouterNeighborTable(ieeeAddress, networkAddress, neighbors));

            // Neighbors whose receiver is OFF, whose device type is 2, or that were already
            // visited are not queried. Neighbors with an UNKNOWN receiver state are still
            // followed.
            for (Neighbor neighbor : neighbors) {
                // add only reciver on routers
                if (neighbor.getRxOnWhenIdle() == Neighbor.ReceiverState.OFF
                        || neighbor.getDeviceType() == 2
                        || isVisited(visited, neighbor)) {
                    continue;
                }

                // dive in the next neighbor
                fillRouterNeighborTables(tableSet, visited, neighbor.getIEEEAddress(), neighbor.getNetworkAddress());
            }
        }
    }

    /**
     * Returns true when the entry should be kept. It is false when the network address matches any
     * of the five broadcast constants or the IEEE address matches the invalid-address constant.
     */
    private boolean filterReservedAddresses(byte[] ieeeAddress, byte[] nwkAddress) {
        return !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS)
                && !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS_RESERVED)
                && !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE)
                && !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS_ROUTERS_AND_COORDINATOR)
                && !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS_LOW_POWER_ROUTERS)
                && !ByteUtils.match(ieeeAddress, Constants._64_BIT_INVALID_ADDRESS);
    }

    /**
     * Get the neighbor table with Mgmt_LQI request
     * @param transmitService
     * @param ieeeAddress of the router whose neighbor table is requested
     * @param networkAddress
     * @return the neighbor table entries, or null if the request failed
     */
    public NeighborTableEntry[] getNeighborTable(TransmitService transmitService, byte[] ieeeAddress,
            byte[] networkAddress) {
        final String ieeeAddressStr = ByteUtils.bytesToHexString(ieeeAddress);
        log.info("Will try to get neighbor table of a device with IEEE address: " + ieeeAddressStr);
        int neighborsRead = 0;
        int neighborsTotal = 0;
        // Neighbor table index to request next, advanced from each response so that long tables
        // are read across several pages.
        int startIndex = 0;
        final NetworkManagementServices nwkManagementService = NetworkManagementServicesImpl.getInstance();
        final List<NeighborTableEntry> neighbors = new ArrayList<NeighborTableEntry>();
        do {
            // Each page is a new ZDO frame carrying the start index and a fresh frame id,
            // addressed to the router by both its IEEE and network addresses.
            final ZDOFrameImpl zdoFrame = new ZDOFrameImpl(nwkManagementService.getMgmt_Lqi_Req_Payload(startIndex),
                    ZigBeeUtils.getNextFrameId());
            final ZigBeeMessage request = new ZigBeeMessageImpl(ieeeAddress, networkAddress,
                    0, 0, 0, 49, zdoFrame, 1);

            ZigBeeMessage response = null;
            try {
                response = transmitService.sendZigBeeMessageBlocking(request);
            } catch (ZigBeeException zbe) {
                log.warning("Could not get router neighbor table of device with IEEE address: " + ieeeAddressStr, zbe);
                
                // A send failure discards any pages already read and returns null rather than a
                // partial table.
                return null;
            }

            final ZDOFrame zdoRspFrame = (ZDOFrame) response.getFrame();
            final MgmtLqiResponse mgmtLqiRsp = nwkManagementService.parse_Mgmt_lqi_rsp(zdoRspFrame.getPayloadData());
            
            final int status = mgmtLqiRsp.getStatus();
            // A status of 0 means success; any other status aborts the whole table with null,
            // including entries already collected.
            if (status != 0) {
                log.error(
                        "Received a not successful Mgmt_Lqi_rsp from device with IEEE address: " + ieeeAddressStr
                                + ". Status code: " + ZDOStatusEnumeration.getString(status), null);
                
                return null;
            }
            neighborsTotal = mgmtLqiRsp.getNeighborTableEntries();
            NeighborTableEntry[] entries = mgmtLqiRsp.getNeighborTableList();
            // An empty page ends reading even if fewer than the reported total have arrived, so a
            // router that stops returning entries cannot keep the loop running.
            if (entries == null || entries.length == 0) {
                break;
            } else {

                neighborsRead += entries.length;
                neighbors.addAll(Arrays.asList(entries));
                // increment the start index
                if (neighborsRead < neighborsTotal) {
                    // Paging example: with a total of 5, a first page of 3 at index 0 gives read 3
                    // and next index 3. A second page of 2 gives read 5 and the loop ends. The
                    // index is based on the start index the response reports.
                    startIndex = mgmtLqiRsp.getStartIndex() + entries.length;
                }
            }
        } while (neighborsRead < neighborsTotal);
        if (neighbors.size() == 0) {
            log.warning("No neighbors found after Mgmt_Lqi_req to device with IEEE address: " + ieeeAddressStr, null);
        } else {
            if (log.getDebug())
                log.debug("NeighborTable is successfully read for device with IEEE address: " + ieeeAddressStr, null);
        }
        // A router that reports no neighbors yields an empty array, not null, so its table is
        // still added with an empty neighbor set.
        return neighbors.toArray(new NeighborTableEntry[neighbors.size()]);
    }

    /**
     * Converts raw entries into Neighbor objects, dropping reserved or broadcast addresses and
     * mapping the integer receiver state and relationship fields to enums.
     */
    private Set<Neighbor> fillNeighbors(NeighborTableEntry[] entries) {
        final Set<Neighbor> neighbors = new HashSet<Neighbor>();
        for (int i = 0; i < entries.length; i++) {
            final NeighborTableEntry entry = entries[i];
            if (filterReservedAddresses(entry.getIEEEAddress(), entry.getNetworkAddress())) {
                neighbors.add(new Neighbor(entry.getIEEEAddress(), entry.getNetworkAddress(), entry.getDeviceType(),
                        getReciverState(entry.getRxOnWhenIdle()), getRelationship(entry.getRelationship()),
                        entry.getDepth(), entry.getLQI()));
            }

        }
        return neighbors;
    }

    /**
     * Compares array contents, so a neighbor counts as visited even when its address is a
     * different array instance from the one recorded.
     */
    private boolean isVisited(Set<byte[]> visited, Neighbor neighbor) {
        for (byte[] address : visited) {
            if (ByteUtils.match(address, neighbor.getIEEEAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values 0 to 4 map to fixed relationships. Any other value is logged and treated as UNKNOWN
     * instead of failing the whole neighbor table.
     */
    private Neighbor.Relationship getRelationship(int relationship) {
        switch (relationship) {
        case 0:
            return Neighbor.Relationship.PARENT;
        case 1:
            return Neighbor.Relationship.CHILD;
        case 2:
            return Neighbor.Relationship.SIBLING;
        case 3:
            return Neighbor.Relationship.UNKNOWN;
        case 4:
            return Neighbor.Relationship.PREVIOUS_CHILD;
        default:
            log.warning("Unknown neighbor relationship value: " + relationship, null);
            return Neighbor.Relationship.UNKNOWN;
        }
    }

    /**
     * Values 0 to 2 map to OFF, ON and UNKNOWN. Anything else is logged and becomes UNKNOWN, and
     * the walk then still follows that neighbor.
     */
    private Neighbor.ReceiverState getReciverState(int reciverState) {
        switch (reciverState) {
        case 0:
            return Neighbor.ReceiverState.OFF;
        case 1:
            return Neighbor.ReceiverState.ON;
        case 2:
            return Neighbor.ReceiverState.UNKNOWN;
        default:
            log.warning("Unknown neighbor receiver state value: " + reciverState, null);
            return Neighbor.ReceiverState.UNKNOWN;
        }
    }

    /**
     * Nothing is cached; each call asks the tracker again, so an IOException from the tracker
     * reaches the caller.
     */
    private CoordinatorInterface getCoordinatorInterface() throws IOException {
        return ccTracker.getCoordinatorInterface();
    }

    private TransmitService getTransmitService() throws IOException {
        return ccTracker.getCoordinatorConnection().getTransmitService();
    }

    @Override
    public void success(Object result) {
        synchronized (callbackLock) {
            callbackLockFlag = false;
            callbackLock.notifyAll();
        }
        homeDeviceRefresh("channel");
    }

    @Override
    public void failure(int error) {
        // Sets the failure flag and wakes the waiting setChannelSync, which then throws
        // IOException. Error code 2 only changes the logged message.
        synchronized (callbackLock) {
            callbackLockFlag = false;
            callbackFailed = true;
            callbackLock.notifyAll();
        }
        if (error == 2) {
            log.error("Can't find channel with a small background noise.", null);
        } else {
            log.error("Can't switch channel", null);
        }
    }

    /**
     * Used to refresh the get properties
     * Do not hold any locks when calling it!
     *
     * @param changedProperty
     */
    private void homeDeviceRefresh(String changedProperty) {

        // A null spi is allowed and skips the refresh. A RuntimeException from the SPI is logged
        // so that the success callback still completes.
        if (spi != null) {
            try {
                spi.homeDeviceRefresh(zbHomeDevice, this, changedProperty);
            } catch (RuntimeException re) {
                log.warning(
                        "Error while calling HomeDeviceAdminSpi#homeDeviceRefresh for device with UID "
                                + zbHomeDevice.getUID(), re);
            }
        }

    }

    /* The following methods are not implemented. */
    @Override
    public String getUID() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public Set<String> getTags() {
        return null;
    }

    @Override
    public void setTags(Set<String> tags) {
    }

    @Override
    public List<String> getObjectClass() {
        return null;
    }

    @Override
    public Map<String, ?> getAttributes() {
        return null;
    }

    @Override
    public ItemMetadata getItemMetadata() {
        return null;
    }
}
