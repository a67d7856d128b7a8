/*
 * Service component that discovers Philips Hue bridges, pairs them one at a time and tracks the
 * lights they expose. startDiscoveringDevices clears the bridge queue and asks BridgeManagement to
 * search. handleEvent is subscribed to BridgeManagement's property-changed events and reacts each
 * time its state returns to NORMAL. It loads the found bridges into a queue and pairs them in
 * turn. When the queue is drained, the inherited autoPauseServiceTrackerAfter30s is called.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.iot.service.PhilipsHueManager;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.philipshue.da.items.BridgeInfo;
import com.zalnoren.mbs.services.philipshue.da.items.BridgeManagement;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(service = {})
public class PhilipsHueManagerImpl extends AbstractIotManagerImpl<PhilipsHueServiceTracker> implements PhilipsHueManager, EventHandler {

    @Reference
    private BridgeManagement bridgeManagement;

    @Reference
    private DeviceManager deviceManager;

    @Reference
    DomoveaFactoryListener factoryListener;

    @Reference
    private Timer timer;

    private ServiceRegistration<EventHandler> confSR;

    // Bridges still waiting to be paired: null means no search result is loaded, and each pairing
    // attempt removes the head element.
    Queue<BridgeInfo> bridgesInfo;

    public PhilipsHueManagerImpl() {
        super("fim:device:iot:philipshue:manager");
    }

    @Override
    public DomoveaFactoryListener getDomoveaFactoryListener() {
        return factoryListener;
    }

    @Override
    protected PhilipsHueServiceTracker createServiceTracker(BundleContext bundleContext) throws InvalidSyntaxException {
        return new PhilipsHueServiceTracker(bundleContext, deviceManager);
    }

    @Override
    public Timer getTimer() {
        return timer;
    }

    protected void activateCallback() {
        subscribeToBridgesInfoEvents();
    }

    @Override
    protected void registerCallback() {
        logger.debug("PhilipsHueManagerImpl callback activating");
        super.registerCallback();
        factoryListener.addFactoryUid(getUID());
        logger.debug("PhilipsHueManagerImpl callback ending");
    }

    @Override
    protected void deactivateCallback() {
        unsubscribeToBridgesInfoEvents();
        super.deactivateCallback();
    }

    protected final void subscribeToBridgesInfoEvents() {
        Dictionary<String, Object> eventProperties = new Hashtable<>();
        eventProperties.put("event.topics", new String[] { "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" });

        String eventFilter = "(uid=" + bridgeManagement.getUID() + ")";
        eventProperties.put("event.filter", eventFilter);

        if (confSR == null) {
            confSR = bundleContext.registerService(EventHandler.class, this, eventProperties);
        } else {
            confSR.setProperties(eventProperties);
        }
    }

    private void unsubscribeToBridgesInfoEvents() {
        if (confSR != null) {
            confSR.unregister();
            confSR = null;
        }
    }

    public boolean startDiscoveringDevices() {
        try {
            // Outside the NORMAL state nothing is started, yet true is still returned; false only
            // reports an IOException from the search.
            if (bridgeManagement.getState() == BridgeManagement.State.NORMAL) {
                // Drops any bridges left over from an earlier search before a new search begins.
                updateBridgesInfo(null);
                bridgeManagement.searchBridges();
                startServiceTracker(false);
            }
            return true;
        } catch (IOException e) {
            logError("Impossible to search for Philips Hue bridges", e);
            return false;
        }
    }

    @Override
    public void handleEvent(Event event) {

        String propertyName = (String) event.getProperty("property.name");
        Object newValue = event.getProperty("property.value.new");
        Object oldValue = event.getProperty("property.value.old");

        switch (propertyName) {
        case "state":
            bridgeManagementStateChanged((BridgeManagement.State) newValue, (BridgeManagement.State) oldValue);
            break;

        case "bridgesInfo":
            // The set is copied into a new queue, so later changes to the event's set do not
            // affect the pairing order.
            updateBridgesInfo((Set<BridgeInfo>) newValue);
            break;

        default:
            // nothing to do
            break;
        }

    }

    private void bridgeManagementStateChanged(BridgeManagement.State newValue, BridgeManagement.State oldValue) {
        // Changes to any state other than NORMAL are ignored. For example, SEARCHING_BRIDGES to
        // NORMAL loads the bridges and starts pairing, and PAIRING or UNPAIRING to NORMAL moves on
        // to the next bridge. Reaching NORMAL from any other state throws IllegalStateException.
        if (BridgeManagement.State.NORMAL.equals(newValue)) {
            if (BridgeManagement.State.SEARCHING_BRIDGES.equals(oldValue)) {
                updateBridgesInfo(bridgeManagement.getBridgesInfo());
                startOrContinuePairing();
            } else if (BridgeManagement.State.PAIRING.equals(oldValue) || BridgeManagement.State.UNPAIRING.equals(oldValue)) {
                startOrContinuePairing();
            } else {
                throw new IllegalStateException("Unknown bridge management state change : [old: " + oldValue + " / new: " + newValue + "]");
            }
        }
    }

    private void updateBridgesInfo(Set<BridgeInfo> bi) {
        if (bi == null) {
            bridgesInfo = null;
        } else {
            bridgesInfo = new LinkedBlockingQueue<>(bi);
        }
    }

    private void startOrContinuePairing() {
        // A failed attempt returns false, and the loop polls the next bridge. A successful
        // pairBridge call or an empty queue returns true and ends the loop. At most one bridge is
        // paired per call; the next is tried on the following return to NORMAL.
        if (bridgesInfo != null) {
            boolean successful = tryPairing(bridgesInfo.poll());
            while (!successful) {
                successful = tryPairing(bridgesInfo.poll());
            }
        }
    }

    private boolean tryPairing(BridgeInfo bridgeInfo) {
        boolean succeed = true;
        if (bridgeInfo != null) {
            String macAddress = bridgeInfo.getAddressMAC();
            try {
                logDebug("Trying to pair bridge with macAddress [{}]", macAddress);
                bridgeManagement.pairBridge(macAddress);
            } catch (IOException e) {
                String message = e.getMessage();
                // An already-paired bridge is only logged at debug level, but both error cases
                // count as a failure, so the loop moves on to the next bridge.
                if (message != null && message.matches("The bridge with MAC address: " + macAddress + " has been already paired\\.")) {
                    // nothing to do
                    logDebug("Bridge [{}] is already paired...", macAddress);
                } else {
                    logError("Impossible to pair bridge [{}]", macAddress, e);
                }
                succeed = false;
            }
        } else {
            // A null bridge means the queue is exhausted; it counts as success so the caller's
            // loop stops.
            autoPauseServiceTrackerAfter30s();
        }
        return succeed;
    }

    protected void unpairAllBridges() {

        try {
            // Each Device service with da.equipment=bridge is unpaired by its bridge.address.mac
            // attribute; an IOException for one bridge is logged inside unpairBridge and does not
            // stop the others.
            FIUtils.forEachServiceByFilter("(da.equipment=bridge)", Device.class, bundleContext, device -> {
                String macAddress = (String) device.getAttributes().get("bridge.address.mac");
                unpairBridge(macAddress);
            });
        } catch (InvalidSyntaxException e) {
            logError("Impossible to unpair all paired bridges", e);
        }

    }

    private void unpairBridge(String macAddress) {
        try {
            bridgeManagement.unpairBridge(macAddress);
        } catch (IOException e) {
            logError("Impossible to unpair bridge : {}", macAddress, e);
        }
    }

}
