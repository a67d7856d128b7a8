/*
 * Exposes a Hue light as an on/off switch device class object. The constructor takes the light
 * from the owning device and seeds a cached on flag from its current state. on() and off() send
 * commands to the light under the shared lock, while isOn() only reads the cache. propertyChanged
 * refreshes the cache when the light reports a "state" change, then republishes it as the "on"
 * property.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Implementation of the Switch Device Class Object.
 * </p>
 * 
 */
public class SwitchImpl extends HueDCOSpi implements Switch {

    /**
     * The DeviceClass of the DCOs that this DCO implements.
     */
    public static String DC                = Switch.class.getName();

    /**
     * The names of the properties that this DCO implements.
     */
    private static final String[] PROP_NAMES = new String[] { "on" };
    private static final String[] OPERATION_NAMES = new String[] { "on", "off" };
    private PhilipsHueLight philipsHueLight;

    /**
     * Shared by every instance and never filled in this class, so getAttributes returns an empty
     * map.
     */
    private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();

    /**
     * Cached on/off flag, written in the constructor and in propertyChanged and read by isOn
     * without contacting the light.
     */
    private boolean state;

    /**
     * Creates a new instance of DeviceClassObject.
     * 
     * @see HueDCOSpi#HueDCOSpi(AdapterInternalFacade, DeviceSpiImpl)
     */
    public SwitchImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device) {
        super(adapterInternalFacade, device);
        // The light is taken only when the driver device is a PhilipsHueLight; its current state
        // then seeds the cache so it starts out matching the hardware.
        Object driverDevice = getDeviceSpiImpl().getDriverDevice();
        if (driverDevice instanceof PhilipsHueLight) {
            this.philipsHueLight = (PhilipsHueLight) getDeviceSpiImpl().getDriverDevice();
        }
        // Only State.ON counts as on; any other starting state leaves the cache off.
        this.state = PhilipsHueLight.State.ON == philipsHueLight.getState();
    }

    /**
     * @see DeviceClassObjectSpi#getTags()
     */
    public Set<String> getTags() {
        // various metadata services can be implemented to obtain this information
        return null;
    }

    /**
     * @see DeviceClassObjectSpi#setTags(Set)
     */
    public void setTags(Set<String> tags) {
        return;
    }

    /**
     * @see DeviceClassObjectSpi#getObjectClass()
     */
    public List<String> getObjectClass() {
        return null;
    }

    /**
     * @see DeviceClassObjectSpi#getAttributes()
     */
    public Map<String, ?> getAttributes() {
        return ATTRIBUTES;
    }

    /**
     * @see DeviceClassObjectSpi#getItemMetadata()
     */
    public ItemMetadata getItemMetadata() {
        // TODO handle firmware metadata!
        return null;
    }

    /**
     * @see DeviceObjectSpi#getDeviceClass()
     */
    public String getDeviceClass() {
        return DC;
    }

    /**
     * @see DeviceObjectSpi#getPropertyNames()
     */
    public String[] getPropertyNames() {
        return PROP_NAMES;
    }

    /**
     * @see Switch#getOperationNames()
     */
    @Override
    public String[] getOperationNames() {
        return OPERATION_NAMES;
    }

    /**
     * Returns the cached flag, so right after on() or off() it may still show the old value until
     * the light reports the change through propertyChanged.
     */
    public boolean isOn() throws IOException {
        return state;
    }

    public void on() throws IOException {
        // Holding the lock orders commands against propertyChanged, which updates the cache under
        // the same lock.
        synchronized (lock) {
            try {
                philipsHueLight.setState(PhilipsHueLight.State.ON);
            } catch (PhilipsHueException e) {
                // Driver failures become IOException carrying only the message, to fit the Switch
                // method signature.
                throw new IOException(e.getMessage());
            }
        }
    }

    public synchronized void off() throws IOException {
        synchronized (lock) {
            try {
                philipsHueLight.setState(PhilipsHueLight.State.OFF);
            } catch (PhilipsHueException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    @Override
    public void propertyChanged(String name, Object value) {
        // Only "state" notifications carrying a State value are handled; other names or value
        // types are ignored and wake no waiter.
        if ("state".equals(name) && value instanceof PhilipsHueLight.State) {
            synchronized (lock) {
                PhilipsHueLight.State stateIn = (PhilipsHueLight.State) value;
                // States other than ON and OFF leave the cache unchanged and send no event, but
                // waiters are still woken.
                if (stateIn == PhilipsHueLight.State.ON) {
                    this.state = true;
                    deviceClassObjectPropertyChanged("on", this.state);
                } else if (stateIn == PhilipsHueLight.State.OFF) {
                    this.state = false;
                    deviceClassObjectPropertyChanged("on", this.state);
                }
                // Wakes every thread waiting on the shared lock, whether or not the flag changed.
                lock.notifyAll();
            }
        }
    }

    /**
     * @see HueDCOSpi#getUIDSuffix()
     */
    @Override
    public String getUIDSuffix() {
        return "Switch";
    }

}
