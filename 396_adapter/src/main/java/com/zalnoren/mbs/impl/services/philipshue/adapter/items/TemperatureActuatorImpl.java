/*
 * Exposes a Hue light's colour temperature as a Temperature actuator in kelvin. The driver uses a
 * reciprocal scale, so fromDriverTemperature and toDriverTemperature convert in both directions by
 * dividing 1000000 by the value. The constructor seeds a cached value from the light. setValue
 * checks a request against a fixed 2000 K to 6535 K range and sends it to the light, while
 * getValue returns the cache. Only propertyChanged updates the cache, when the light reports
 * "colorTemperature".
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the TemperatureActuator DeviceClassObject.
 * </p>
 *
 */
public class TemperatureActuatorImpl extends HueDCOSpi implements Actuator<Temperature> {

    /**
     * The DeviceClass of the DCOs that this DCO implements.
     */
    public static String             DC             = Actuator.class.getName();

    /**
     * The names of the properties that this DCO implements.
     */
    private static final String[]    PROP_NAMES     = new String[] { "range", "value" };

    private static final Logger      LOGGER         = LoggerFactory.getLogger(TemperatureActuatorImpl.class.getName());

    /**
     * Shared by all instances; the static block below marks the value as a Temperature quantity
     * under the "da.quantity" key.
     */
    private static final Map<String, Object>  ATTRIBUTES     = new HashMap<String, Object>();

    static {
        // value specialization
        ATTRIBUTES.put("da.quantity", Temperature.class.getName());
    }

    /**
     * Because the scale is reciprocal, the smaller driver number is the higher temperature:
     * 1000000 / 153 gives 6535 K with integer division, and 1000000 / 500 gives 2000 K.
     */
    private static final Temperature            MAX_VALUE   = fromDriverTemperature(153); // about 6535 K
    private static final Temperature            MIN_VALUE   = fromDriverTemperature(500); // 2000 K
    /**
     * Range from MIN_VALUE to MAX_VALUE with a step of 1 K.
     */
    private static final Range<Temperature>     RANGE       = new Range<Temperature>(MIN_VALUE, MAX_VALUE, new Temperature(1, SI.KELVIN), null);

    /**
     * Cached temperature guarded by lock; it stays null if the initial read fails or the driver
     * reports 0.
     */
    private Temperature           value;
    private String                uid;
    private PhilipsHueLight philipsHueLight;

    /**
     * Creates a new instance of DeviceClassObject.
     *
     * @see HueDCOSpi#HueDCOSpi(AdapterInternalFacade, DeviceSpiImpl)
     */
    public TemperatureActuatorImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device) {
        super(adapterInternalFacade, device);
        Object driverDevice = getDeviceSpiImpl().getDriverDevice();
        if (driverDevice instanceof PhilipsHueLight){
            this.philipsHueLight = (PhilipsHueLight) getDeviceSpiImpl().getDriverDevice();
        }
        // A failed read is logged and not rethrown, so construction still succeeds and getValue
        // returns null until the first colorTemperature update.
        try {
            this.value = fromDriverTemperature(philipsHueLight.getColorTemperature());
        } catch (Exception e){
            LOGGER.error("Unable to read initial color temperature value for device {}", device.getUID(), e);
        }
    }

    /**
     * @see Actuator#getRange()
     */
    public Range<Temperature> getRange() throws IOException {
        return RANGE;
    }

    /**
     * @see Actuator#getValue()
     */
    @Override
    public Temperature getValue() throws IOException {
        synchronized (lock) {
            return this.value;
        }
    }

    /**
     * @see Actuator#setValue(Quantity)
     */
    @Override
    public void setValue(Temperature newValue) throws IOException {
        // Bounds are checked before the lock is taken; a positive compareTo here means the request
        // is colder than 2000 K, which also keeps the divisor in toDriverTemperature well away
        // from zero.
        if (MIN_VALUE.compareTo(newValue) > 0) {
            throw new IllegalArgumentException("The value to set " + newValue + " is below the minimum value " + MIN_VALUE);
        }

        if (MAX_VALUE.compareTo(newValue) < 0) {
            throw new IllegalArgumentException("The value to set " + newValue + " is above the maximum value " + MAX_VALUE);
        }

        // Only sends the command and leaves this.value as it is until the light reports back
        // through propertyChanged; for example 4000 K is sent as 1000000 / 4000 = 250.
        synchronized (lock) {
            try {
                this.philipsHueLight.setColorTemperature(toDriverTemperature(newValue));
            } catch (PhilipsHueException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * @see DeviceClassObject#getUID()
     */
    @Override
    public String getUID() {
        return this.uid;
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

    @Override
    public void propertyChanged(String name, Object value) {
        // Only Integer "colorTemperature" reports are handled; anything else is ignored and wakes
        // no waiter.
        if ("colorTemperature".equals(name) && value instanceof Integer) {
            synchronized (lock) {
                // A reported 400 becomes 1000000 / 400 = 2500 K, and a reported 0 becomes null.
                Temperature driverTemperature = fromDriverTemperature((Integer) value);
                if (this.value != driverTemperature) {
                    this.value = driverTemperature;
                    deviceClassObjectPropertyChanged("value", driverTemperature);
                }
                // Wakes one thread waiting on the shared lock, even when no event was sent.
                lock.notify();
            }
        }
    }

    /**
     * @see HueDCOSpi#getUIDSuffix()
     */
    @Override
    public String getUIDSuffix() {
        return "ColorTemperatureActuator";
    }

    /**
     * Integer division truncates: 6000 K gives 1000000 / 6000 = 166, which converts back to
     * 1000000 / 166 = 6024 K, so a round trip need not return the same temperature.
     */
    private static int toDriverTemperature(Temperature value){
        return (1000000 / value.intValue());
    }

    /**
     * A driver value of 0 yields null instead of dividing by zero; any other value v becomes
     * 1000000 / v kelvin, truncated.
     */
    private static Temperature fromDriverTemperature(int value){
        if (value == 0) return null;
        // units from phillips hue service differ from the supported by DA
        // units are 1000000 / value
        return new Temperature(1000000 / value, SI.KELVIN);
    }

}
