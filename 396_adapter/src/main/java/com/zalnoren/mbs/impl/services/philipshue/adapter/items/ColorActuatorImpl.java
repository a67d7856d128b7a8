/*
 * Presents a light's colour as an HSV Color Actuator. It translates between item HSV (hue
 * 0–359.9999, saturation and value 0–1) and the driver's HSB integers (hue 0–65535, saturation
 * 0–254, brightness 1–254) through Util.convert. The initial colour is read in the constructor; a
 * failure is logged and value stays null. setValue converts a colour in any unit to HSV and writes
 * it to the driver without touching the cache. Only propertyChanged, given an HSB "hsb" event,
 * replaces the cached value, publishes "value" on change and notifies one waiter on lock.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.impl.services.philipshue.adapter.Util;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.HSB;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.units.system.Colors;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorActuatorImpl extends HueDCOSpi implements Actuator<Color>
{
	public static String DC = Actuator.class.getName();
	private static final String[] PROP_NAMES = { "range", "value" };
	private static final Logger LOGGER = LoggerFactory.getLogger(ColorActuatorImpl.class.getName());

	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();

	static {
		ATTRIBUTES.put("da.quantity", Color.class.getName());
	}

	/**
	 * The hue bound stops just below 360, which as a hue equals 0.
	 */
	private static final Color MAX_VALUE = new Color(Colors.HSV, new Number[]{359.9999, 1, 1});
	private static final Color MIN_VALUE = new Color(Colors.HSV, new Number[]{0, 0, 0});

	/**
	 * Allows a step of 0.001 in each of the three HSV components.
	 */
	private static final Range<Color> RANGE = new Range<Color>(MIN_VALUE, MAX_VALUE, new Color(Colors.HSV, new Number[]{0.001d, 0.001d, 0.001d}), null);

	private Color value;
	private PhilipsHueLight philipsHueLight;

	public ColorActuatorImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device)
	{
		super(adapterInternalFacade, device);
		Object driverDevice = getDeviceSpiImpl().getDriverDevice();
		if (driverDevice instanceof PhilipsHueLight) {
			this.philipsHueLight = (PhilipsHueLight)getDeviceSpiImpl().getDriverDevice();
		}

		try {
			this.value = fromDriverHSB(this.philipsHueLight.getHsb());
		}
		catch (Exception e) {
			LOGGER.error("Unable to read initial color value for device {}", device.getUID(), e);
		}
	}

	@Override
	public Range<Color> getRange() throws IOException
	{
		return RANGE;
	}

	@Override
	public Color getValue() throws IOException
	{
		return value;
	}

	@Override
	public void setValue(Color value) throws IOException
	{
		synchronized (lock) {
			// The incoming components are converted from the colour's own unit to HSV first, so
			// toDriverHSB can read indices 0, 1 and 2 as hue, saturation and value. No range check
			// is made here.
			Color valueToSet = new Color(value.getUnit().convert(value.getValue(), Colors.HSV), Colors.HSV);
			try {
				philipsHueLight.setHsb(toDriverHSB(valueToSet));
			}
			catch (PhilipsHueException e) {
				// Only the message is kept; the cause is dropped.
				throw new IOException(e.getMessage());
			}
		}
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
	public void propertyChanged(String name, Object driverValue)
	{
		if ("hsb".equals(name) && driverValue instanceof HSB) {
			synchronized (lock) {
				HSB driverHSB = (HSB)driverValue;
				Color driverColor = fromDriverHSB(driverHSB);
				// Comparing the converted Color means identical driver reports don't republish.
				if (!driverColor.equals(value)) {
					value = driverColor;
					deviceClassObjectPropertyChanged("value", value);
				}
				// Notifies whether or not the value changed.
				lock.notify();
			}
		}
	}

	@Override
	public String getUIDSuffix()
	{
		return "ColorActuator";
	}

	private HSB toDriverHSB(Color value)
	{
		// Each component is scaled onto the driver's range and then truncated by intValue when the
		// HSB is built.
		Number hDriver = Util.convert(0, 359.9999, 0, 65535, value.getValue(0));
		Number sDriver = Util.convert(0, 1, 0, 254, value.getValue(1));
		// Brightness has a driver lower bound of 1, not 0, the same as in BrightnessActuatorImpl.
		Number bDriver = Util.convert(0, 1, 1, 254, value.getValue(2));

		return new HSB(hDriver.intValue(), sDriver.intValue(), bDriver.intValue());
	}

	private Color fromDriverHSB(HSB value)
	{
		// The inverse of toDriverHSB with the bound pairs swapped; the results are kept as
		// unrounded Numbers.
		Number hueColor = Util.convert(0, 65535, 0, 359.9999, value.getHue());
		Number sColor = Util.convert(0, 254, 0, 1, value.getSaturation());
		Number bColor = Util.convert(1, 254, 0, 1, value.getBrightness());

		return new Color(Colors.HSV, new Number[]{hueColor, sColor, bColor});
	}

}
