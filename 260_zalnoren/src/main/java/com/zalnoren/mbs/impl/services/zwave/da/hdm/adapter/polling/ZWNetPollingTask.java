/*
 * Runs periodic Z-Wave device polling on one timer task. In a normal controller state, each tick
 * removes one DevicePollingInfo from the network's poll queue, then polls or skips that node,
 * updates its online-status weight and poll interval, and offers it back. The constructor
 * registers a ManagedService config whose pollFlirs flag decides whether FLiRS entries are polled,
 * then schedules the task. Controller state 40 marks every device offline once and sets
 * maintenanceStarted; the next normal tick clears it, resets the queue and marks sleeping devices
 * online. cancel() drops the network and queue references and unregisters the config service.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

@LogSource
public class ZWNetPollingTask {
    static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWNetPollingTask.class);

    /**
     * Timer task created in the constructor; its timer() callback drives every polling step and
     * its cancel() also tears down the config registration.
     */
    public final Threads.Task task;
    /**
     * Both references are set to null by a successful cancel(); run() then sees the missing
     * network in its finally block and cancels.
     */
    ZWaveNetwork zwNet;
    PollingPriorityQueueImpl queue;

    public static final long FLIRS_POLLING_INTERVAL = 5 * 60 * 1000; // 5 minutes

    public static final long MINIMUM_POLLING_INTERVAL  = 40000;
    // node default polling interval
    public static final long DEFAULT_POLLING_INTERVAL  = 40000;
    // maximum polling interval
    public static final long MAXIMUM_POLLING_INTERVAL  = 3600000;
    // factor applied to the polling interval when a node does not acknowledge
    public static final long INCREMENTAL_STEP          = 2;

    // online status weight of a device that answers polling
    public static final int ONLINE_STATUS_STABLE_WEIGHT  = 0;
    // lowest online status weight; reaching it marks the device as offline
    public static final int ONLINE_STATUS_CRITICAL_WEIGHT = -2;

    /**
     * PID under which the polling config is registered, so configuration for this PID reaches
     * pollConfig.
     */
    private static final String POLLING_CONFIG_PID = "com.zalnoren.mbs.services.zwave.polling";

    /**
     * True only while timer() is inside run(); the finally in timer() resets it even when run()
     * throws.
     */
    public boolean pollStarted = false;
    /**
     * Set when the controller first reports state 40 and cleared on the next tick with a normal
     * controller state, so each maintenance period triggers its status changes once on entry and
     * once on exit.
     */
    private boolean maintenanceStarted = false;
    /**
     * ManagedService instance whose pollFlirs flag is read before each poll of a FLiRS node.
     */
    private final ZWNetPollingConfig pollConfig;
    /**
     * Kept so cancel() can unregister the config service; nulled afterwards so a second cancel()
     * does not unregister again.
     */
    ServiceRegistration pollingConfigSvcReg;

    public ZWNetPollingTask(ZWaveNetwork aZwNetImpl) {
        zwNet = aZwNetImpl;
        queue = zwNet.getPollQueue();
        //register polling config 
        this.pollConfig = new ZWNetPollingConfig();
        // The Hashtable holds only the service PID that identifies the config to the configuration
        // service.
        final Dictionary pollingConfigProps = new Hashtable(1);
        pollingConfigProps.put("service.pid", POLLING_CONFIG_PID); //$NON-NLS-1$
        this.pollingConfigSvcReg = Activator.bundleContext.registerService(ManagedService.class.getName(), pollConfig,  pollingConfigProps);

        task = Activator.threads.new Task(){

            public void timer(int event) {
                try {
                    // Flag is set before run() and cleared in finally, so it tracks exactly the
                    // time spent inside run().
                    pollStarted = true;

                    if(logger.enabled)
                        logger.trace_debug_new("polling started: %b, call run() at time: %d", new Object[]{pollStarted, Time.getTick()}); //$NON-NLS-1$

                    run();
                } finally {
                    pollStarted = false;
                    if(logger.enabled)
                        logger.trace_debug_new("polling finished: %b", new Object[]{!pollStarted}); //$NON-NLS-1$
                }
            }

            // The network and queue references are dropped only if super.cancel() succeeded, but
            // the config service is unregistered in every case.
            public boolean cancel() {
                boolean res = super.cancel();
                if(res) {
                    zwNet = null;
                    queue = null;
                }

                ServiceRegistration srvReg = pollingConfigSvcReg;
                if(srvReg != null) {
                    try {
                        srvReg.unregister();
                    } catch(IllegalStateException ise) {
                        // Already unregistered. Do nothing.
                    }
                    pollingConfigSvcReg = null;
                }
                if (logger.enabled) {
                    logger.trace_debug_new("clear polling task, success: %b", new Object[]{res}); //$NON-NLS-1$
                }
                return res;
            }

            // Handles one node per tick in this order: controller check, maintenance exit,
            // dequeue, pre-checks, poll, configure, status update, re-queue. Every path that takes
            // an entry out of the queue either re-offers it exactly once or drops it on purpose.
            public void run() {

                // verify controller state
                if(verifyAndProcessControllerState()){
                	return;
                }

                // Runs only after the controller is back in state 0, because the check above
                // returns early for any other state.
                verifyAndProcessMaintenanceStarted();

                DevicePollingInfo dpi = null;
                ZWaveHomeDeviceSpiBase zwDevSpi = null;

                try {
                    // The entry is removed here and is out of the queue until a later step offers
                    // it back; an early return that does not re-offer it drops the node from
                    // polling.
                    dpi = queue.remove();
                    zwDevSpi = dpi != null ? zwNet.getZWaveDeviceSpi(dpi.nodeId) : null;

                    if(verifyDPIBeforePolling(dpi, zwDevSpi)){
                        return;
                    }

                    // A true result means pollClassicDevice has already re-offered the entry, so
                    // returning here avoids queuing it twice.
                    if (pollDevice(dpi, zwDevSpi)) {
                        return;
                    }

                    // Reached only after a poll or minimal poll that did not throw.
                    configureDevice(dpi);
                } catch (Exception e) {
                    // NoACK failures return here, already re-queued with a longer interval. Other
                    // exceptions return false and fall through to the status update and re-queue
                    // below, with no exception passed on.
                    if(processPollingException(dpi, zwDevSpi, e)) {
                        return;
                    }
                } finally {
                    // stop the task once the network or its queue is gone
                    if (zwNet == null || zwNet.getPollQueue() == null) {
                        if(logger.enabled)
                            logger.trace_debug_new("Stop thread because of: zwNet: %s, queue: %s", new Object[]{zwNet, zwNet != null ? zwNet.getPollQueue() : null}); //$NON-NLS-1$
                        cancel();
                    }
                }

                try {
                    // 0: not initialized
                    if (zwDevSpi.getStatus() != 0){
                        updateDeviceOnlineStatusWeight(dpi, zwDevSpi, null);
                    }
                } catch (Exception ex) {
                    if(logger.enabled)
                        logger.trace_debug_new("Exception while updating device status.",ex, new Object[]{}); //$NON-NLS-1$
                } finally {
                    // After a tick that reaches this point, a non-FLiRS interval raised by NoACK
                    // back-off drops straight back to the default, e.g. 3600000 becomes 40000
                    // after one good poll.
                    if (!dpi.isFliRSDevice) {
                        if(dpi.currPollInterval > DEFAULT_POLLING_INTERVAL){
                            dpi.currPollInterval = DEFAULT_POLLING_INTERVAL;
                            if(logger.enabled)
                                logger.trace_debug_new("node: %d - DECREMENTED to DEFAULT PollingInterval: %d", new Object[]{dpi.nodeId, dpi.currPollInterval}); //$NON-NLS-1$
                        }
                    }
                    // Single re-offer point for the normal path; the early-return paths above
                    // either re-offer the entry themselves or intentionally do not.
                    queue.offer(dpi);
                }

            }
        };

        // Schedules the task with DEFAULT_POLLING_INTERVAL, so at most one queue entry is handled
        // per tick.
        Activator.threads.addTimer(task, 1, DEFAULT_POLLING_INTERVAL);

        if(logger.enabled)
            logger.trace_debug_new("Initialization and ADD TIMER with PollInterval: %d", new Object[]{DEFAULT_POLLING_INTERVAL}); //$NON-NLS-1$
    }

    /**
     * Returns true when the failure was a missing ACK, either as the exception itself or as its
     * direct cause; the entry has then been re-queued and the caller must stop. Any other
     * exception only logs a warning.
     */
    final boolean processPollingException(DevicePollingInfo dpi, ZWaveHomeDeviceSpiBase zwDevSpi, Exception e) {
        final Throwable cause = e.getCause();
        if (cause instanceof NoACKIOException || e instanceof NoACKIOException) {
            if(logger.enabled) 
                logger.trace_debug_new("node: %d - Exception while polling", e, new Object[]{dpi.nodeId}); //$NON-NLS-1$
            try {
                // Passing the exception makes this a failure update, which lowers the weight and
                // may mark the node offline.
                updateDeviceOnlineStatusWeight(dpi, zwDevSpi, e);
            } catch (Exception ex) {
                if(logger.enabled)
                    logger.trace_debug_new("Exception while updating device status.",ex, new Object[]{}); //$NON-NLS-1$
            } finally {
                // back off the polling interval
                if (!dpi.isFliRSDevice) {
                    // Doubling back-off capped at MAXIMUM_POLLING_INTERVAL: 40000, 80000, 160000
                    // and so on up to 2560000, then 5120000 is capped to 3600000, so seven
                    // straight NoACKs reach the cap.
                    dpi.currPollInterval *= INCREMENTAL_STEP;
                    if (dpi.currPollInterval > MAXIMUM_POLLING_INTERVAL) {
                        dpi.currPollInterval = MAXIMUM_POLLING_INTERVAL;
                    }
                    if(logger.enabled)
                        logger.trace_debug_new("node: %d - INCREMENTED new PollingInterval: %d", new Object[]{dpi.nodeId, dpi.currPollInterval}); //$NON-NLS-1$
                }
                // Re-queued inside finally, so the entry stays in the queue even if the status
                // update throws.
                queue.offer(dpi);
            }
            return true;
        }
        logger.trace_warning_new("Polling for node: %d  is acknowledged but exception occurred: %s", e, new Object[]{dpi.nodeId, e.getMessage()}); //$NON-NLS-1$
        return false;
    }

    /**
     * The configuration state returned by configureDevice is only logged; this method does not act
     * on it.
     */
    final void configureDevice(DevicePollingInfo dpi) {
        // configure device on every poll if device configurator is set
        if (zwNet.deviceConfigurator != null) {
            int devConfigState = zwNet.deviceConfigurator.getDeviceConfigurationState(dpi.nodeId);
            if(logger.enabled)
                logger.trace_debug_new("configure node: %d, currConfigState: %d", new Object[]{dpi.nodeId,devConfigState}); //$NON-NLS-1$
            // Configuration is attempted only for states 0, 3 and 4; any other state is left as
            // reported.
            if (devConfigState == 0
                    || devConfigState == 4
                    || devConfigState == 3) {
                devConfigState = zwNet.deviceConfigurator.configureDevice(dpi.nodeId);
            }
            if(logger.enabled)
                logger.trace_debug_new("configure node: %d, resultConfigState: %d", new Object[]{dpi.nodeId,devConfigState}); //$NON-NLS-1$
        } else {
            if(logger.enabled)
                logger.trace_debug_new("SKIP CONFIGURE node: %d, deviceConfigurator==NULL", new Object[]{dpi.nodeId}); //$NON-NLS-1$
        }
    }

    // returns true if the device was put back into the queue without polling
    final boolean pollDevice(DevicePollingInfo dpi, ZWaveHomeDeviceSpiBase zwDevSpi)
            throws Exception {

        // Plus devices always get a minimal poll, or an info refresh if not initialized,
        // regardless of their expected next poll time; only other devices go through the timing
        // logic.
        if(!zwDevSpi.dev.isPlus()) {
            return pollClassicDevice(dpi, zwDevSpi);
        } else {
            if(logger.enabled)
                logger.trace_debug_new("node: %d do only minimal poll for plus device.", new Object[]{dpi.nodeId}); //$NON-NLS-1$
            // Timestamp is set before the poll, so it is recorded even when the poll throws.
            dpi.lastPolled = Time.getTick();
            // 0: not initialized
            if(zwDevSpi.getStatus() != 0){
                zwDevSpi.minimalPoll();
            } else {
                if(logger.enabled)
                    logger.trace_debug_new("node: %d - NOT_INITIALIZED... forcing info update instead of polling.", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                // For an uninitialized node, the controller's device info is refreshed and the
                // home device set up again instead of polling.
                zwNet.controller.updateDeviceInfo(zwDevSpi.dev.getNodeID());
                zwDevSpi.setupHomeDevice(true);
            }
        }
        return false;
    }

    /**
     * Returns true only when the node is not yet due and is below the maximum interval; in that
     * case the entry has already been offered back.
     */
    private boolean pollClassicDevice(DevicePollingInfo dpi, ZWaveHomeDeviceSpiBase zwDevSpi)
            throws Exception {
        long currentTime = Time.getTick();

        // Positive diff means the node is not yet due. A node backed off to
        // MAXIMUM_POLLING_INTERVAL is still handled early, so its online status can recover.
        long diff = dpi.expectedNextPollTime - currentTime;
        if(logger.enabled)
            logger.trace_debug_new("node: %d, diff(expectedTime - currentTime) = %d, isFLIRS= %b", new Object[]{dpi.nodeId, diff,dpi.isFliRSDevice}); //$NON-NLS-1$

        if (diff <= 0) {
            // A full poll needs full polling enabled, a positive minimalPollingInterval, and at
            // least minimalPollingInterval*1000 ticks since the last full poll. E.g. a value of
            // 120 needs 120000, so a node fully polled 100000 ticks ago gets only a minimal poll.
            if (!zwDevSpi.disableFullPoll && zwDevSpi.minimalPollingInterval > 0
                    && (currentTime - dpi.lastFullPolled >= (zwDevSpi.minimalPollingInterval*1000L))) {
                if(logger.enabled)
                    logger.trace_debug_new("node: %d  - POLL START", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                // Both timestamps are set before poll(), so a failing full poll still counts
                // against the minimal full-poll spacing.
                dpi.lastFullPolled = currentTime;
                dpi.lastPolled = currentTime;
                if(zwDevSpi.getStatus() != 0){
                    zwDevSpi.poll();
                } else {
                    if(logger.enabled)
                        logger.trace_debug_new("node: %d - NOT_INITIALIZED... forcing info update instead of polling", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                    zwNet.controller.updateDeviceInfo(zwDevSpi.dev.getNodeID());
                    zwDevSpi.setupHomeDevice(true);
                }

            } else {
                if(logger.enabled)
                    logger.trace_debug_new("node: %d - not polling device since it's specific minimum poll interval has not been reached or polling is disabled. Doing minimal polling to maintain online/offline status"
                            , new Object[]{dpi.nodeId}); 
                dpi.lastPolled = currentTime;
                if(zwDevSpi.getStatus() != 0){
                    zwDevSpi.minimalPoll();
                } else {
                    if(logger.enabled)
                        logger.trace_debug_new("node: %d - NOT_INITIALIZED... forcing info update instead of polling", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                    zwNet.controller.updateDeviceInfo(zwDevSpi.dev.getNodeID());
                    zwDevSpi.setupHomeDevice(true);
                }
            }
        } else {
            // Inside this else, diff is always positive, so only the interval comparison decides
            // between attempting a poll and skipping.
            if (diff > 0 && dpi.currPollInterval == MAXIMUM_POLLING_INTERVAL) {
                // attempt to poll device with currPollInterval= MAX_POLL_INTERVAL
                if (!zwDevSpi.disableFullPoll && zwDevSpi.minimalPollingInterval > 0
                        && (currentTime - dpi.lastFullPolled >= (zwDevSpi.minimalPollingInterval*1000L))) {
                    if(logger.enabled)
                        logger.trace_debug_new("node: %d - POLL START - Attempt to poll device with currPollInterval= MAX_POLL_INTERVAL", new Object[]{dpi.nodeId}); // $NON-NLS-1$
                    dpi.lastFullPolled = currentTime;
                    dpi.lastPolled = currentTime;
                    if(zwDevSpi.getStatus() != 0){
                        zwDevSpi.poll();
                    } else {
                        if(logger.enabled)
                            logger.trace_debug_new("node: %d - NOT_INITIALIZED... forcing info update instead of polling", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                        zwNet.controller.updateDeviceInfo(zwDevSpi.dev.getNodeID());
                        zwDevSpi.setupHomeDevice(true);
                    }
                } else {
                    if(logger.enabled)
                        logger.trace_debug_new("node: %d - not polling device since it's specific minimum poll interval has not been reached or polling is disabled. Doing minimal polling to maintain online/offline status"
                                , new Object[]{dpi.nodeId}); 
                    dpi.lastPolled = currentTime;
                    if(zwDevSpi.getStatus() != 0){
                        zwDevSpi.minimalPoll();
                    } else {
                        if(logger.enabled)
                            logger.trace_debug_new("node %d - NOT_INITIALIZED... forcing info update instead of min polling", new Object[]{dpi.nodeId}); //$NON-NLS-1$
                        zwNet.controller.updateDeviceInfo(zwDevSpi.dev.getNodeID());
                        zwDevSpi.setupHomeDevice(true);
                    }
                }
            } else {
                // SKIP POLL
                if(logger.enabled)
                    logger.trace_debug_new("node: %d - SKIP POLL", new Object[]{dpi.nodeId}); 
                // Re-offered without touching timestamps, weight or interval; run() returns right
                // away and does not offer it again.
                queue.offer(dpi);
                return true;
            }
        }
        return false;
    }

    // returns true if polling of this device should be skipped
    final boolean verifyDPIBeforePolling(DevicePollingInfo dpi, ZWaveHomeDeviceSpiBase zwDevSpi) {
        // A null entry or a node without a device SPI is not offered back, so that node leaves the
        // queue.
        if (dpi == null || zwDevSpi == null) {
            if(logger.enabled)
                logger.trace_debug_new("SKIP POLLING since NULL object: dpi: %s, zwDevSpi: %s", new Object[]{dpi, zwDevSpi}); //$NON-NLS-1$
            return true;
        }

        // FLiRS entries are re-queued untouched while the config disables FLiRS polling.
        if(dpi.isFliRSDevice && !pollConfig.pollFlirs){
            if(logger.enabled)
                logger.trace_debug_new("SKIP POLLING for flirs device: %s", new Object[]{dpi}); //$NON-NLS-1$
            queue.offer(dpi);
            return true;
        }

        // After any failure the weight is non-zero; auto-routing is then switched on for the node
        // before the next attempt.
        if(dpi.onlineStatusWeight != ONLINE_STATUS_STABLE_WEIGHT){
            if (!zwNet.controller.getTxOptionAutoRoute(dpi.nodeId)) {
                zwNet.controller.setTxOptionAutoRoute(dpi.nodeId, true);
            }
        }

        return false;
    }

    final void verifyAndProcessMaintenanceStarted(){
        // Exit from maintenance: the queue is reset, sleeping devices are set to status 2, and
        // non-sleeping devices keep their status until a poll updates them.
        if(maintenanceStarted){
            maintenanceStarted = false;
            queue.reset();
            ZWaveDevice[] devs = null;
            try {
                // If the device list cannot be read, the flag is still cleared and the queue still
                // reset, but no statuses change.
                devs = zwNet.controller.getDevices();
            } catch (IOException e) {
                if(logger.enabled)
                    logger.trace_debug_new("Exception getting devices.", e, new Object[]{}); 
            }
            if(devs != null) { 
                for(int i = 0, len = devs.length; i < len; i++) {
                    if (devs[i].isSleepingDevice()) {
                        setDeviceStatus(devs[i].getNodeID(), 2, false);
                    }
                }
            }
        }
    }

    /**
     * Returns true for any non-zero controller state, so that tick is skipped. Only state 40 has
     * side effects, and only on the first such tick.
     */
    final boolean verifyAndProcessControllerState(){
        int cntrlState = zwNet.controller.getControllerState();
        // 0: controller in normal state
        if (cntrlState != 0) {
            if(logger.enabled)
                logger.trace_debug_new("SKIP POLLING since CONTROLLER is NOT NORMAL state.", new Object[]{});

            if (cntrlState == 40) {
                if (!maintenanceStarted) {
                    maintenanceStarted = true;
                    ZWaveDevice[] devs = null;
                    try {
                        devs = zwNet.controller.getDevices();
                    } catch (IOException e) {
                        if(logger.enabled)
                            logger.trace_debug_new("Exception getting devices.", e, new Object[]{}); 
                    }
                    if (devs != null) {
                        for (int i = 0, len = devs.length; i < len; i++) {
                            // Every device known to the controller is set to status 1, the value
                            // used for offline.
                            setDeviceStatus(devs[i].getNodeID(), 1, false);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A null exception means success; otherwise the weight steps down toward
     * ONLINE_STATUS_CRITICAL_WEIGHT.
     */
    final void updateDeviceOnlineStatusWeight(DevicePollingInfo dpi, ZWaveHomeDeviceSpiBase zwDevSpi, Exception e) {
        if (e == null) {
            // Status is only pushed when the weight was not stable, so a node that keeps answering
            // triggers no status change.
            if (dpi.onlineStatusWeight != ONLINE_STATUS_STABLE_WEIGHT) {
                if(logger.enabled){
                    logger.trace_debug_new("node: %d - Set ONLINE status", new Object[]{dpi.nodeId}); 
                }
                setDeviceStatus(dpi.nodeId, 2, false);
                dpi.onlineStatusWeight = ONLINE_STATUS_STABLE_WEIGHT;
            }
            if(logger.enabled){
                logger.trace_debug_new("node: %d - polling OK and onlineStatusWeight: %d", new Object[]{dpi.nodeId, dpi.onlineStatusWeight}); 
            }
        } else {
            // polling failed
            dpi.onlineStatusWeight--;
            // Clamp keeps the weight in the range -2 to 0: 0 becomes -1, then -2, and stays at -2
            // on further failures.
            if (dpi.onlineStatusWeight < ONLINE_STATUS_CRITICAL_WEIGHT) {
                dpi.onlineStatusWeight = ONLINE_STATUS_CRITICAL_WEIGHT;
            }
            if(logger.enabled){
                logger.trace_debug_new("node: %d - polling FAILED and onlineStatusWeight: %d", new Object[]{dpi.nodeId, dpi.onlineStatusWeight}); 
            }

            // At the critical weight the node is set offline unless it already is. Before that,
            // e.g. at -1, a node with status 2 and no error stays online but is flagged with a
            // communication error.
            if (dpi.onlineStatusWeight == ONLINE_STATUS_CRITICAL_WEIGHT && zwDevSpi.status != 1) {
                setDeviceStatus(dpi.nodeId, 1, false);
            } else if (zwDevSpi.getError() == null && zwDevSpi.status == 2) {
                // dev is online, but there is communication issue
                setDeviceStatus(dpi.nodeId, 2, true);
            }
        }

    }

    private void setDeviceStatus(int nodeId, int status, boolean onlineDevCommError) {
        if(logger.enabled)
            logger.trace_debug_new("node: %d, status: %s", new Object[]{nodeId, ZWaveNetwork.STATUS_STRING[status]}); 
        // The SPI is looked up again by node ID rather than taken from the caller.
        ZWaveHomeDeviceSpiBase zwDevSpi = zwNet.getZWaveDeviceSpi(nodeId);
        zwDevSpi.setDeviceStatus(status, onlineDevCommError);
    }

}
