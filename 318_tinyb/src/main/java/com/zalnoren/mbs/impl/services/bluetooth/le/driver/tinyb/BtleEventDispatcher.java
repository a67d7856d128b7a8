/*
 * Publishes Bluetooth LE controller, device, GATT and pairing changes as OSGi EventAdmin events.
 * The class is its own ServiceTrackerCustomizer. The constructor builds a tracker for EventAdmin,
 * open() starts it, and the tracker callbacks set or clear the single eventAdmin field that every
 * post method reads. Each post method follows the same path: return with a warning if no
 * EventAdmin is held, fill a Hashtable of properties keyed by address, wrap it in an Event under a
 * fixed topic, log it at debug and hand it to postEvent. Until open() has run and an EventAdmin
 * has been added, events are dropped, not queued.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor.AuthenticationEventImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acting as the tracker's customizer means the framework calls addingService and removedService on
 * this instance as EventAdmin services appear and disappear.
 */
public class BtleEventDispatcher implements ServiceTrackerCustomizer<EventAdmin, EventAdmin> {
    final static Logger LOG = LoggerFactory.getLogger(BtleEventDispatcher.class);

    /**
     * Built in the constructor with this object as its customizer; nothing is tracked until open()
     * is called.
     */
    private ServiceTracker<EventAdmin, EventAdmin> serviceTracker;
    /**
     * Used only in addingService, to turn a service reference into the service object.
     */
    private BundleContext bundleContext;
    /**
     * The one EventAdmin used for posting. It is null before the first service is added and after
     * that service is removed. It is written under the instance lock in the tracker callbacks and
     * read without the lock by the post methods.
     */
    private EventAdmin eventAdmin;

    public BtleEventDispatcher(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // Tracking by class name matches any registered EventAdmin, and passing this routes
        // service arrivals and departures back into this class.
        this.serviceTracker = new ServiceTracker<EventAdmin, EventAdmin>(bundleContext,
                                                                         EventAdmin.class.getName(),
                                                                         this);
    }


    /**
     * Must be called before posting can succeed, because opening the tracker is what triggers
     * addingService for EventAdmin services already registered.
     */
    public void open() {
        this.serviceTracker.open();
    }


    /**
     * Closing the tracker calls removedService for each tracked service, which clears eventAdmin
     * so that later posts are skipped.
     */
    public void close() {
        this.serviceTracker.close();
    }


    /**
     * Publishes a controller state change with HCI, Address and the raw state; for example, state
     * 5 is stored as Integer 5 under "State".
     */
    public void postControllerStateEvent(BluetoothLEController controller, int state) {
        // The same guard opens every post method: without an EventAdmin the event is logged and
        // lost, never buffered for a later retry.
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerStateEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        // Hashtable rejects null values, so getHci() and getAddress() must return non-null or put
        // throws NullPointerException; the argument 5 is only the initial capacity.
        Dictionary<String, Object> props = new Hashtable<String, Object>(5);
        props.put("HCI", controller.getHci());
        props.put("Address", controller.getAddress());
        props.put("State", Integer.valueOf(state));

        // The readable state text is added only when debug logging is on, so subscribers cannot
        // rely on "dumpState" being present.
        if (LOG.isDebugEnabled()) {
            props.put("dumpState", BtleControllerImpl.dumpControllerState(state));
        }

        Event event = new Event("mbs/btle/controller/state/changed", props);

        LOG.debug("[BtleEventDispatcher][postControllerStateEvent] Posting {} " +
                  " with props: {}", event, props);

        // EventAdmin.postEvent delivers asynchronously, so this returns before any handler has
        // run.
        eventAdmin.postEvent(event);
    }


    /**
     * The alias is read from the controller at call time rather than passed in, and a null alias
     * would make the Hashtable put throw.
     */
    public void postControllerAliasEvent(BluetoothLEController controller) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerStateEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(5);
        props.put("Address", controller.getAddress());
        props.put("Alias", controller.getAlias());

        Event event = new Event("mbs/btle/controller/alias/changed", props);

        LOG.debug("[BtleEventDispatcher][postControllerStateEvent] Posting {} " +
                  " with props: {}", event, props);

        eventAdmin.postEvent(event);
    }


    /**
     * One method covers both directions: the boolean selects the CONNECTED or DISCONNECTED topic.
     * The address is stored under "controller.id" rather than the "Address" key used by the other
     * controller events.
     */
    public void postControllerConnectedEvent(BluetoothLEController controller, boolean connected) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerStateEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("HCI", controller.getHci());
        props.put("controller.id", controller.getAddress());

        Event event = new Event(connected
                ? "com/zalnoren/util/driver/EventConstants/CONNECTED"
                : "com/zalnoren/util/driver/EventConstants/DISCONNECTED",
                props);

        LOG.debug("[BtleEventDispatcher][postControllerStateEvent] Posting {} " +
                  " with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Carries only HCI and Address, the same property pair used by the reset, added and removed
     * events that follow.
     */
    public void postControllerRestartEvent(BluetoothLEController controller) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerRestartEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("HCI", controller.getHci());
        props.put("Address", controller.getAddress());

        Event event = new Event("mbs/btle/controller/restart", props);

        LOG.debug("[BtleEventDispatcher][postControllerRestartEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Identical in shape to the restart event; subscribers tell the two apart only by topic.
     */
    public void postControllerResetEvent(BluetoothLEController controller) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerResetEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("HCI", controller.getHci());
        props.put("Address", controller.getAddress());

        Event event = new Event("mbs/btle/controller/reset", props);

        LOG.debug("[BtleEventDispatcher][postControllerResetEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Announces a newly known controller under the HCI_ADDED topic, with HCI and Address as
     * properties.
     */
    public void postControllerAddedEvent(BluetoothLEController controller) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerAddedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("HCI", controller.getHci());
        props.put("Address", controller.getAddress());

        Event event = new Event("mbs/btle/controller/HCI_ADDED", props);

        LOG.debug("[BtleEventDispatcher][postControllerAddedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Mirrors the added event under the HCI_REMOVED topic, with the same HCI and Address
     * properties.
     */
    public void postControllerRemovedEvent(BluetoothLEController controller) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postControllerRemovedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("HCI", controller.getHci());
        props.put("Address", controller.getAddress());

        Event event = new Event("mbs/btle/controller/HCI_REMOVED", props);

        LOG.debug("[BtleEventDispatcher][postControllerRemovedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Device events add "ControllerAddress", read through getController(), so the device must
     * already have a controller or this throws.
     */
    public void postDeviceAddedEvent(BtleDeviceImpl btleDevice) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceAddedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());

        Event event = new Event("mbs/btle/device/added", props);

        LOG.debug("[BtleEventDispatcher][postDeviceAddedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Takes the BluetoothLEDevice interface rather than BtleDeviceImpl, so any device
     * implementation can be reported as removed.
     */
    public void postDeviceRemovedEvent(BluetoothLEDevice btleDevice) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceRemovedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());

        Event event = new Event("mbs/btle/device/removed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceRemovedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Unlike the controller state event, the readable "dumpState" text is always included here,
     * whatever the log level.
     */
    public void postDeviceStateEvent(BtleDeviceImpl btleDevice, int state) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceStateEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("State", Integer.valueOf(state));
        props.put("dumpState", BtleDeviceImpl.dumpState(state));

        Event event = new Event("mbs/btle/device/state/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceStateEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * RSSI is boxed as a Short, so subscribers must cast the property to Short; for example, -60
     * is stored as Short -60.
     */
    public void postDeviceRSSIChangedEvent(BtleDeviceImpl btleDevice, short value) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceRSSIChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("RSSI", Short.valueOf(value));

        Event event = new Event("mbs/btle/device/rssi/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceRSSIChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * TxPower is also boxed as a Short, so it needs the same cast as RSSI on the receiving side.
     */
    public void postDeviceTxPowerChangedEvent(BtleDeviceImpl btleDevice, short value) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceTxPowerChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("TxPower", Short.valueOf(value));

        Event event = new Event("mbs/btle/device/txpower/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceTxPowerChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * The resolved service is identified only by its UUID, next to the device and controller
     * addresses.
     */
    public void postDeviceServiceResolvedEvent(BtleDeviceImpl btleDevice, GattService service) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceServiceResolvedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("UUID", service.getUuid());

        Event event = new Event("mbs/btle/service/resolved", props);

        LOG.debug("[BtleEventDispatcher][postDeviceServiceResolvedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * The map is put into the event as is, so subscribers receive this map instance with Integer
     * keys; it must be non-null for the Hashtable.
     */
    public void postDeviceManufacturerDataChangedEvent(BtleDeviceImpl btleDevice,
                                                       Map<Integer, byte[]> manufacturerData) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceManufacturerDataChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("ManufacturerData", manufacturerData);

        Event event = new Event("mbs/btle/device/manufacturerData/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceManufacturerDataChangedEvent] Posting {} with props: {}",
                  event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Same pattern as manufacturer data, but the service data map is keyed by String.
     */
    public void postDeviceServiceDataChangedEvent(BtleDeviceImpl btleDevice, Map<String, byte[]> serviceData) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceServiceDataChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("ServiceData", serviceData);

        Event event = new Event("mbs/btle/device/serviceData/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceServiceDataChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Same pattern again, with the advertising data map keyed by Short.
     */
    public void postDeviceAdvertisingDataChangedEvent(BtleDeviceImpl btleDevice,
                                                      Map<Short, byte[]> advertisingData) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceAdvertisingDataChangedEvent] EventAdmin service " +
                     "not available, skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("AdvertisingData", advertisingData);

        Event event = new Event("mbs/btle/device/advertisingData/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceAdvertisingDataChangedEvent] Posting {} with props: {}",
                  event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * As with controllers, the alias is read from the device at call time and must be non-null.
     */
    public void postDeviceAliasChangedEvent(BtleDeviceImpl btleDevice) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postDeviceAliasChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("Alias", btleDevice.getAlias());

        Event event = new Event("mbs/btle/device/alias/changed", props);

        LOG.debug("[BtleEventDispatcher][postDeviceAliasChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Carries only the device address and the flag bytes, without the ControllerAddress that the
     * other device events include; advertisingFlags must be non-null.
     */
    public void postDeviceAdvertisingflagsChangedEvent(BtleDeviceImpl btleDevice, byte[] advertisingFlags) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postAdvertisingcflagsChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put("Address", btleDevice.getAddress());
        props.put("AdvertisingFlags", advertisingFlags);

        Event event = new Event("mbs/btle/device/advertisingflags/changed", props);

        LOG.debug("[BtleEventDispatcher][postAdvertisingcflagsChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * A characteristic is identified by four values: device address, controller address, the UUID
     * of its owning service reached through ch.getService(), and its own UUID.
     */
    public void postCharacteristicChangedEvent(BtleDeviceImpl btleDevice,
                                               GattCharacteristic ch,
                                               byte[] value) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postCharacteristicChangedEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(11);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("ServiceUUID", ch.getService().getUuid());
        props.put("Char.UUID", ch.getUuid());

        // The value is optional because a null array cannot go into a Hashtable, so subscribers
        // must cope with a missing "Value".
        if (value != null) {
            props.put("Value", value);
        }

        Event event = new Event("mbs/btle/characteristic/changed", props);

        LOG.debug("[BtleEventDispatcher][postCharacteristicChangedEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    /**
     * Chooses the topic from the authentication type and adds only the fields that type uses; the
     * whole event object is attached as well under "AuthenticationEvent".
     */
    public void postAuthenticationEvent(BtleDeviceImpl btleDevice, AuthenticationEventImpl value) {
        if (this.eventAdmin == null) {
            LOG.warn("[BtleEventDispatcher][postAuthenticationEvent] EventAdmin service not available, " +
                     "skipping driver event.");

            return;
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(11);
        props.put("Address", btleDevice.getAddress());
        props.put("ControllerAddress", btleDevice.getController().getAddress());
        props.put("AuthenticationEvent", value);

        // Stays null if the type matches none of the branches below.
        String topic = null;
        AuthenticationEventImpl authEvent = value;

        // A passkey notification carries both the passkey and the entered count, while a
        // confirmation request carries only the passkey. A PIN notification carries pinCode, and
        // the two plain requests add nothing beyond the common properties.
        if (value.getType() == AuthenticationEventImpl.Type.PASSKEY_NOTIFICATION) {
            topic = "mbs/btle/device/notify/passkey";
            props.put("passkey", authEvent.getPasskey());
            props.put("entered", authEvent.getEntered());
        } else if (value.getType() == AuthenticationEventImpl.Type.PIN_CODE_NOTIFICATION) {
            topic = "mbs/btle/device/notify/pinCode";
            props.put("pinCode", authEvent.getPinCode());
        } else if (value.getType() == AuthenticationEventImpl.Type.REQUEST_PASSKEY) {
            topic = "mbs/btle/device/request/passkey";
        } else if (value.getType() == AuthenticationEventImpl.Type.REQUEST_PIN_CODE) {
            topic = "mbs/btle/device/request/pincode";
        } else if (value.getType() == AuthenticationEventImpl.Type.REQUEST_CONFIRMATION) {
            topic = "mbs/btle/device/request/confirmation";
            props.put("passkey", authEvent.getPasskey());
        } else {
            // An unrecognised type is only logged here; the topic is left null and execution
            // continues to the Event construction below.
            LOG.error("[BtleEventDispatcher][postAuthenticationEvent] Unknown authentication type: {}", value.getType());
        }

        Event event = new Event(topic, props);

        LOG.debug("[BtleEventDispatcher][postAuthenticationEvent] Posting {} with props: {}", event, props);

        this.eventAdmin.postEvent(event);
    }


    @Override
    public synchronized EventAdmin addingService(ServiceReference<EventAdmin> reference) {
        EventAdmin service = this.bundleContext.getService(reference);

        if (this.eventAdmin == null) {
            this.eventAdmin = service;
        }

        return service;
    }


    @Override
    public void modifiedService(ServiceReference<EventAdmin> reference, EventAdmin service) {

    }


    @Override
    public synchronized void removedService(ServiceReference<EventAdmin> reference, EventAdmin service) {
        if (service == this.eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
