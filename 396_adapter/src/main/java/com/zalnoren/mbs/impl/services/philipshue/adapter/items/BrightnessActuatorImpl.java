/*
 * Presents a light's brightness as a percentage Actuator. The item side uses 0–100 % in steps of 1
 * and the driver side uses 1–254, with Util.convert translating in both directions. The
 * constructor reads the initial brightness; a failure is logged and leaves value null. setValue
 * checks the range and sends the converted value to the driver without touching the cache. Only
 * propertyChanged, on a "brightness" Integer, updates the cached value: it publishes "value" when
 * the value differs and then notifies a waiter on the shared lock.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.impl.services.philipshue.adapter.Util;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrightnessActuatorImpl extends HueDCOSpi implements Actuator<Dimensionless>
{
	public static String DC = Actuator.class.getName();
	private static final String[] PROP_NAMES = { "range", "value" };
	private static final Logger LOGGER = LoggerFactory.getLogger(BrightnessActuatorImpl.class.getName());

	/**
	 * A static map shared by all instances and returned directly by getAttributes; it declares the
	 * quantity type of the value.
	 */
	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();

	static {
		ATTRIBUTES.put("da.quantity", Dimensionless.class.getName());
	}

	private static final int MIN = 0;
	private static final int MAX = 100;
	private static final int STEP = 1;
	/**
	 * The range reported to clients, built once from MIN, MAX and STEP in percent.
	 */
	private static final Range<Dimensionless> RANGE = new Range<Dimensionless>(new Dimensionless(MIN, SI.PERCENT), new Dimensionless(MAX, SI.PERCENT), new Dimensionless(STEP, SI.PERCENT), null);

	private Dimensionless value;
	private String uid;
	private PhilipsHueLight philipsHueLight;

	public BrightnessActuatorImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device)
	{
		super(adapterInternalFacade, device);
		Object driverDevice = getDeviceSpiImpl().getDriverDevice();
		if (driverDevice instanceof PhilipsHueLight) {
			this.philipsHueLight = (PhilipsHueLight)getDeviceSpiImpl().getDriverDevice();
		}

		try {
			this.value = fromDriverBrightness(this.philipsHueLight.getBrightness());
		}
		catch (Exception e) {
			LOGGER.error("Unable to read initial color temperature value for device {}", device.getUID(), e);
		}
	}

	@Override
	public Range<Dimensionless> getRange() throws IOException
	{
		return RANGE;
	}

	@Override
	public Dimensionless getValue() throws IOException
	{
		synchronized (lock) {
			return value;
		}
	}

	@Override
	public void setValue(Dimensionless value) throws IOException
	{
		// Out-of-range values are rejected before any driver call, with IllegalArgumentException
		// rather than IOException.
		if (MIN > value.intValue()) {
			throw new IllegalArgumentException("The value to set " + value + " is below the minimum value " + MIN);
		}
		else if (MAX < value.intValue()) {
			throw new IllegalArgumentException("The value to set " + value + " is above the maximum value " + MAX);
		}

		synchronized (lock) {
			try {
				// The cached value is left as it was here; only propertyChanged replaces it.
				this.philipsHueLight.setBrightness(toDriverBrightness(value));
			}
			catch (PhilipsHueException e) {
				// Only the message is carried over; the driver exception is not attached as the
				// cause.
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public String getUID()
	{
		return uid;
	}

	@Override
	public Set<String> getTags()
	{
		return null;
	}

	@Override
	public void setTags(Set<String> tags)
	{
	}

	@Override
	public List<String> getObjectClass()
	{
		return null;
	}

	@Override
	public Map<String, ?> getAttributes()
	{
		return ATTRIBUTES;
	}

	@Override
	public ItemMetadata getItemMetadata()
	{
		return null;
	}

	@Override
	public String getDeviceClass()
	{
		return DC;
	}

	@Override
	public String[] getPropertyNames()
	{
		return PROP_NAMES;
	}

	@Override
	public void propertyChanged(String name, Object value)
	{
		if ("brightness".equals(name) && value instanceof Integer) {
			synchronized (lock) {
				// Comparing in percent means a repeated driver report of the same level publishes
				// nothing.
				Dimensionless driverBrightness = fromDriverBrightness((Integer) value);
				if (!driverBrightness.equals(this.value)) {
					this.value = driverBrightness;
					deviceClassObjectPropertyChanged("value", driverBrightness);
				}
				// Runs whether or not the value changed, and wakes one thread waiting on lock.
				lock.notify();
			}
		}
	}

	@Override
	public String getUIDSuffix()
	{
		return "BrightnessActuator";
	}

	/**
	 * Passes the item bounds 0..100 and the driver bounds 1..254 to Util.convert, then truncates
	 * the result to int for the driver.
	 */
	private static int toDriverBrightness(Dimensionless value)
	{
		return Util.convert(MIN, MAX, 1, 254, value.intValue()).intValue();
	}

	/**
	 * The reverse mapping, from driver 1..254 to 0..100 percent; the Number returned by
	 * Util.convert is kept without truncation.
	 */
	private static Dimensionless fromDriverBrightness(int value)
	{
		return new Dimensionless(Util.convert(1, 254, MIN, MAX, value), SI.PERCENT);
	}
}
