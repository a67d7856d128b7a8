/*
 * Presents one Bluetooth adapter as a BluetoothLEController service and keeps a locked list of its
 * devices in step with the adapter. The constructor loads the adapter's known devices and then
 * subscribes an AdapterNotification. From then on, adapter notifications add, replace and remove
 * devices and forward state, alias and device events through the event dispatcher. Scans started
 * here may be stopped later by a Timer callback, and a shared iteration counter makes stale
 * expirations do nothing. restartController powers the adapter off and waits on a condition that
 * the powered-changed notification signals. init registers the service, and close disables
 * notifications, clears the list and unregisters.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothAdapter;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothDevice;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BtleControllerImpl implements BluetoothLEController, TimerListener {

    private static final Logger LOG = LoggerFactory.getLogger(BtleControllerImpl.class);

    long lescanTimeout;

    final BtleEventDispatcher eventDispatcher;
    final BluetoothAdapter adapter;
    
    /**
     * Outside the constructor, every read and write of this list holds devicesLock, because
     * notification threads and service callers touch it at the same time.
     */
    final List<BtleDeviceImpl> devices = new LinkedList<BtleDeviceImpl>();
    final Lock devicesLock = new ReentrantLock();

    final BundleContext bc;

    /**
     * The powered-changed notification signals poweredCondition, and restartController waits on it
     * while polling the adapter's powered flag.
     */
    final Lock poweredLock = new ReentrantLock();
    final Condition poweredCondition = poweredLock.newCondition();

    /**
     * discoveryLock makes startLeScanTimeout, stopLeScan and timer() run one at a time, so their
     * reads and writes of discoveryIteration never overlap.
     */
    final Lock discoveryLock = new ReentrantLock();
    final Condition discoveryCondition = discoveryLock.newCondition();

    /**
     * ctl is this object, or a SecurityDelegate wrapper of it when Activator.acc is set. It is
     * handed to every device and registered as the service, so outside calls go through the
     * wrapper.
     */
    BluetoothLEController ctl;
    private ServiceRegistration<BluetoothLEController> srAdapter;
    
    /**
     * Each successful start or stop of a scan increments this counter, and timer() acts only when
     * its event number still equals it.
     */
    private int discoveryIteration = 0;

    /**
     * Devices are loaded before notifications are enabled, so later adds replace entries by
     * address instead of duplicating them. If getDevices throws, the catch is reached before
     * enableNotifications, and the controller then gets no adapter events.
     */
    public BtleControllerImpl(BundleContext bc, BluetoothAdapter adapter) {
        this.bc = bc;
        this.eventDispatcher = Activator.getEventDispatcher();
        this.adapter = adapter;
        this.ctl = this;
        if(Activator.acc != null) {
            ctl = SecurityDelegate.wrap(BluetoothLEController.class, ctl, Activator.acc, bc);
        }

        try {
            List<BluetoothDevice> devices = adapter.getDevices();
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    this.devices.add(new BtleDeviceImpl(devices.get(i), ctl));
                }
            }
            
            adapter.enableNotifications(new AdapterNotification());
        } catch (BluetoothException e) {
            LOG.error("Error while executing actions on adapter {}", adapter.getAddress(), e);
        }
    }

    public String getAddress() {
        return this.adapter.getAddress();
    }

    public String getHci() {
        return this.adapter.getInterfaceName();
    }

    // 1 = discovery, 0 = normal, -1 = powered off
    public int getState() {
        // Powered is tested first, so an unpowered adapter reports -1 even if its discovering flag
        // is still set.
        if (this.adapter.getPowered()) {
            if (this.adapter.getDiscovering()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public String getAlias() {
        return this.adapter.getAlias();
    }

    public void powerOn() throws com.zalnoren.mbs.services.btle.BluetoothException {
        setPower(true);

    }

    public void powerOff() throws com.zalnoren.mbs.services.btle.BluetoothException {
        setPower(false);
    }

    /**
     * Asking for the current power state only logs a warning. Any exception from reading or
     * setting the state comes back wrapped in the service's BluetoothException.
     */
    void setPower(boolean power) throws com.zalnoren.mbs.services.btle.BluetoothException {
        try {
            if (power == adapter.getPowered()) {
                LOG.warn("Controller {} is already powered {}", getAddress(), (power ? "on" : "off"));
            } else {
                // XXX: need to wait for property change?
                this.adapter.setPowered(power);
            }
        } catch (Exception exc) {
            throw new com.zalnoren.mbs.services.btle.BluetoothException("Can't power " + (power ? "on" : "off") + " controller " + adapter.getAddress(), exc);
        }
    }

    /**
     * A failure to read the state is logged and reported as powered off.
     */
    public boolean isPowered() {
        try {
            return this.adapter.getPowered();
        } catch (Exception exc) {
            LOG.warn("Can't get powered state for controller {}", adapter.getAddress(), exc);
        }

        return false;
    }


    public void restartController() throws com.zalnoren.mbs.services.btle.BluetoothException {
        restartController(true);
    }

    /**
     * The restart flag only chooses which event is posted: true posts a restart event and false,
     * from resetController, posts a reset event. If the adapter is already off, stopping
     * discovery, disconnecting devices and powering off are skipped, and the event is posted
     * before powering on.
     */
    void restartController(boolean restart) throws com.zalnoren.mbs.services.btle.BluetoothException {

        if (this.adapter.getPowered()) {
            if (this.adapter.getDiscovering()) {
                try {
                    this.adapter.stopDiscovery();
                } catch (BluetoothException e) {
                    LOG.error("Error while trying to invoke stopDiscovery of adapter {}", adapter.getAddress(), e);
                }
            }

            // Connected devices are disconnected under the list lock. A GattException from one
            // device is logged and the loop goes on to the rest.
            devicesLock.lock();

            try {
                for (BluetoothLEDevice dev : devices) {
                    try {
                        if (dev != null && dev.isConnected()) {
                            dev.disconnectGatt();
                        }
                    } catch (GattException ex) {
                        LOG.warn("Failed to disconnect {} ", dev.getName(),  ex);
                    }
                }
            } finally {
                devicesLock.unlock();
            }
            
            try {
                this.adapter.setPowered(false);
            } catch (BluetoothException e) {
                LOG.error("Error while trying to invoke setPowered of adapter {}", adapter.getAddress(), e);
            }
        }
        
        if(restart) {
            eventDispatcher.postControllerRestartEvent(this);
        }else{
            eventDispatcher.postControllerResetEvent(this);
        }

        // Polls until the adapter reports off, waiting up to 100 ms each time on poweredCondition.
        // c is checked before it is incremented, so checks at c = 0 to 20 allow 21 waits, about
        // 2.1 s at most, and the check at 21 logs and breaks. An interrupt only ends the current
        // wait.
        int c = 0;
        while (this.adapter.getPowered()) {
            if (c++ > 20) {
                LOG.warn("Can't turn off controller {} in time", getAddress());
                break;
            }
            
            poweredLock.lock();
            try {
                poweredCondition.await(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } finally {
                poweredLock.unlock();
            }
        }

        // Power is turned back on even when the off state was never seen in time.
        try {
            this.adapter.setPowered(true);
        } catch (BluetoothException e) {
            LOG.error("Error while trying to invoke setPowered of adapter {}", adapter.getAddress(), e);
        }
        
    }

    public void resetController() throws com.zalnoren.mbs.services.btle.BluetoothException {
        restartController(false);
    }

    public void startLeScan() throws com.zalnoren.mbs.services.btle.BluetoothException {
        // Uses the discovery timeout from the driver configuration.
        startLeScanTimeout(Activator.driverConfig.discoveryTimeout());
    }

    public void startLeScanTimeout(long timeout) throws com.zalnoren.mbs.services.btle.BluetoothException {
        this.discoveryLock.lock();

        try {
            int state = getState();
            // Only states 0 and 1 pass, so a powered-off adapter (-1) is refused with its state
            // label.
            if (state != 0 && state != 1) {
                throw new com.zalnoren.mbs.services.btle.BluetoothException("BluetoothLEController is in state " + dumpControllerState(getState()));
            }
            try {
                // The filter uses an empty UUID list, the configured RSSI and transport, and 0 for
                // the pathloss argument. If the adapter rejects it, discovery still starts without
                // a filter.
                adapter.setDiscoveryFilter(Collections.<String> emptyList(), Activator.driverConfig.discoveryRSSI(), 0, Activator.driverConfig.discoveryTransport(), true);
            } catch (Exception ex) {
                LOG.warn("Adapter does not support filtering: {}", adapter.getName(), ex);
            }

            LOG.debug("Starting discovery on controller {} with timeout {}", getAddress(), timeout);
            try {
                this.adapter.startDiscovery();
                
                // Incremented only after startDiscovery returns. A timeout of 0 or less sets no
                // timer, so the scan runs until stopLeScan is called. If startDiscovery throws,
                // the error is logged and nothing is thrown to the caller.
                discoveryIteration++;
                if (timeout > 0) {
                    Timer timer = Activator.getTimer();
                    if (timer != null) {
                        // the iteration number lets timer() ignore expirations of older scans
                        timer.addNotifyListener(this, 5, 0, timeout, discoveryIteration);
                    }
                }
            } catch (BluetoothException e) {
                LOG.error("Error while trying to startDiscovery of adapter {}", adapter.getAddress(), e);
            } 
        } finally {
            discoveryLock.unlock();
        }
        
    }

    public boolean isDiscovering() {
        return this.adapter.getDiscovering();
    }

    /**
     * Incrementing the counter here cancels any pending expiration. For example, a scan started as
     * iteration 3 sets a timer with event 3, this stop makes the counter 4, and timer(3) then
     * returns at once.
     */
    public void stopLeScan() throws com.zalnoren.mbs.services.btle.BluetoothException {
        this.discoveryLock.lock();
        try {
            LOG.debug("Stopping discovery on controller {}", getAddress());

            this.adapter.stopDiscovery();
            
            discoveryIteration++;
        } catch (BluetoothException e) {
            LOG.error("Error while trying to stop discovery in adapter {}", adapter.getAddress(), e);
        } finally {
            discoveryLock.unlock();
        }        
    }


    /**
     * Returns a snapshot of the wrapped devices taken under the lock, so later list changes do not
     * show in the array.
     */
    public BluetoothLEDevice[] getDevices() {

        devicesLock.lock();
        
        try {
            BluetoothLEDevice[] toReturn = new BluetoothLEDevice[devices.size()];
            for (int i = 0; i < toReturn.length; i++) {
                BtleDeviceImpl dev = devices.get(i);
                toReturn[i] = dev.getWrapped();
            }

            return toReturn;
        } finally {
            devicesLock.unlock();
        }
    }

    /**
     * Linear search by exact address string. A null address or no match gives null.
     */
    public BluetoothLEDevice getDevice(final String address) {
    	
    	devicesLock.lock();
    	
    	try {
	    	if ( address != null ) {
	    		for ( final BtleDeviceImpl device : devices ) {
	    			if ( address.equals( device.getAddress() ) ) {
	    				return device.getWrapped();
	    			}
	    		}
	    	}
    	} finally {
    		devicesLock.unlock();
    	}
    	
		return null;
    }

    /**
     * Unlike getDevice, this method needs a non-null address, because it calls equals on it.
     * device is reset to null after each non-matching entry, so it stays non-null only for the
     * removed match. device.remove() runs after the lock is released.
     */
    public void removeDevice(String address) {

        BtleDeviceImpl device = null;

        devicesLock.lock();
        try {
            for (final Iterator<BtleDeviceImpl> devicesIter = devices.iterator(); devicesIter.hasNext();) {
                device = devicesIter.next();
                if (address.equals(device.getAddress())) {
                    devicesIter.remove();
                    break;
                }
                device = null;
            }
        } finally {
            devicesLock.unlock();
        }

        if (device != null) {
            device.remove();
        }
    }

    /**
     * Must follow construction for the controller to be visible as a service. ctl, which may be
     * the wrapper, is registered with the HCI interface name and address as properties, and close
     * unregisters it.
     */
    protected void init() throws com.zalnoren.mbs.services.btle.BluetoothException {
        Dictionary<String, String> props = new Hashtable<String, String>(3);
        props.put("HCI", getHci());
        props.put("Address", getAddress());

        this.srAdapter = Activator.bc.registerService(BluetoothLEController.class, this.ctl, props);
        LOG.info("Adapter service registered {}",  getAddress());

    }

    /**
     * Notifications are disabled before the list is cleared. Unregistering happens only if init
     * registered the service.
     */
    protected void close(boolean adapterRemoved) {

        if (this.adapter != null) {
            try {
                this.adapter.disableNotifications();
            } catch (BluetoothException e) {
                LOG.error("Error while trying to disableNotifications in adapter {}", adapter.getAddress());
            }
            devicesLock.lock();
            try {
                devices.clear();
            } finally {
                devicesLock.unlock();
            }
        }

        if (this.srAdapter != null) {
            this.srAdapter.unregister();
        }

    }

    /**
     * Handles adapter events by their numeric type, as the inline comments label them. Each
     * device-list change is made under devicesLock, and events are posted to the dispatcher after
     * the lock is released.
     */
    class AdapterNotification implements BluetoothNotification<BluetoothEvent<Object>> {
        
        @Override
        public void run(BluetoothEvent<Object> event) {
            if (event.getType() == 30) { // device added
                final BluetoothDevice device = (BluetoothDevice) event.getValue();
                boolean fireEvent = true;
                // The wrapper is built before the lock is taken, which keeps the locked part
                // short.
                BtleDeviceImpl dev = new BtleDeviceImpl(device, ctl);

                devicesLock.lock();
                try {                	
                    for (final Iterator<BtleDeviceImpl> devIter = devices.iterator(); devIter.hasNext();) {
                        final BtleDeviceImpl d = devIter.next();
                        // Matching by address means a device reported again replaces the old entry
                        // instead of being listed twice.
                        if (d.getAddress().equals(device.getAddress())) {
                            devIter.remove();
                            // already known: replace it without an added event
                            fireEvent = false;
                            break;
                        }
                    }

                    devices.add(dev);
                } finally {
                    devicesLock.unlock();
                }

                if (fireEvent) {
                    eventDispatcher.postDeviceAddedEvent(dev);
                }
            } else if (event.getType() == 31) { // device removed
                final String deviceAddress = (String) event.getValue();

                BtleDeviceImpl dev = null;

                devicesLock.lock();
                try {
                    for (final Iterator<BtleDeviceImpl> devIter = devices.iterator(); devIter.hasNext();) {
                        final BtleDeviceImpl d = devIter.next();
                        // An address not in the list leaves dev null, so no removed event is
                        // posted.
                        if (d.getAddress().equals(deviceAddress)) {
                            devIter.remove();
                            dev = d;
                            break;
                        }
                    }
                } finally {
                    devicesLock.unlock();
                }

                if (dev != null) {
                    eventDispatcher.postDeviceRemovedEvent(dev);
                }
            } else if (event.getType() == 6) { // discovering changed
                final Boolean discovering = (Boolean) event.getValue();
                // Discovering changes are reported only while the adapter is powered, as 1 or 0 to
                // match getState.
                if (adapter.getPowered()) {
                    eventDispatcher.postControllerStateEvent(BtleControllerImpl.this, discovering ? 1 : 0);
                }
            } else if (event.getType() == 4) { // powered changed
                final Boolean powered = (Boolean) event.getValue();
                // signalAll wakes any restartController waiting for power off, and it then checks
                // the powered flag again.
                eventDispatcher.postControllerStateEvent(BtleControllerImpl.this, powered ? 0 : -1);

                poweredLock.lock();
                try {
                    poweredCondition.signalAll();
                } finally {
                    poweredLock.unlock();
                }
            } else if (event.getType() == 2) { // alias changed
                eventDispatcher.postControllerAliasEvent(BtleControllerImpl.this);
            }

        }

    }
    
    /**
     * Turns the state codes from getState into labels. Any other value gives "INVALID".
     */
    static final String dumpControllerState(int state) {
        switch (state) {
        case -1:
            return "POWERED OFF";
        case 0:
            return "NORMAL";
        case 1:
            return "DISCOVERY";
        default:
            return "INVALID";
        }
    }

    @Override
    public void timer(int event) {
        discoveryLock.lock();
        try {
            // Expirations from a scan that has since been restarted or stopped carry an older
            // iteration number and are ignored. When the numbers match, the counter is not
            // incremented, so a second call with the same number would stop discovery again.
            if (event != discoveryIteration) {
                return;
            }
            
            LOG.debug("Discovery on controller {} expired, stopping it", getAddress());
            adapter.stopDiscovery();
            
        } catch (BluetoothException be) {
            LOG.error("Error while trying to stop discovery in adapter {}", adapter.getAddress());
        } finally {
            discoveryLock.unlock();
        }
    }

    /**
     * Copies the list under the lock and calls readServices on the copy, so devicesLock is not
     * held while the reads run.
     */
    void updateServices() {
        List<BtleDeviceImpl> devices = null;
        
        this.devicesLock.lock();
        try {
            devices = new LinkedList<>(this.devices);
        }finally {
            this.devicesLock.unlock();
        }        
        
        for(BtleDeviceImpl dev:devices) {
            dev.readServices();
        }        
    }

    /**
     * Built from the adapter's address and alias, both read fresh on each call.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder("BtleController["); //$NON-NLS-1$
        sb.append(getAddress()).append(' ').append(getAlias());
        sb.append(']');

        return sb.toString();
    }

}
