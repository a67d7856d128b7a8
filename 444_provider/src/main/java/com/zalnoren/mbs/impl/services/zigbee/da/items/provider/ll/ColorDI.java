/*
 * Exposes a color light as a transition actuator, turning HSV or xyY colors into command
 * parameters for the color control (768) and level control (8) clusters and turning attribute
 * reads back into colors. prepare reads the color mode and caches one color in bValue, which the
 * first getValue hands out; later reads go through readColor, which picks the decoding from
 * clrMode. Writes pass through the superclass check (range test, stopping other transitions), send
 * a level command and then a color command, record the mode and start the end timer. Brightness
 * changes arrive from level reports or from values posted by sibling transitions, and are folded
 * into lValue.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.TransitionActuator;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.lighting.ColorControl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * This class represents an implementation of a color-based device item.
 * 
 * @see ColorControl
 * @see AbstractTransition
 */
public class ColorDI extends AbstractTransition<Color> implements ColorControl {

	/**
	 * The device item's cluster ids: color control, level control and on/off.
	 */
	private static final int[] CLUSTERS = new int[] { 768, 8, 6 };

	/**
	 * The minimal and maximal saturation and brightness values.
	 */
	private static final Double D0 = new Double(0d), D1 = new Double(1d);

	/**
	 * HSV color range.
	 */
	private final Range<Color> hsvRange = new Range<Color>(new Color(Colors.HSV, new Number[] { D0, D0, D0 }), new Color(Colors.HSV, new Number[] { new Double(360), D1, D1 }), null, null);
	/**
	 * XYY color range.
	 */
	private final Range<Color> xyRange = new Range<Color>(new Color(Colors.XYY, new Number[] { D0, D0, D0 }), new Color(Colors.XYY, new Number[] { D1, D1, D1 }), null, null);

	/**
	 * The value read during preparation and not yet returned.
	 */
	private Color bValue = null;
	/**
	 * The last known color.
	 */
	private Color lValue = null;

	/**
	 * Additional metadata for this item.
	 */
	private final Map<String, String> fiAttribs;

	/**
	 * The order is fixed because readHSV and readXY index the read values 0..2: two color-control
	 * attributes (enhanced hue 16384 or hue 0 plus saturation 1, or x 3 and y 4), then level
	 * attribute 0 of cluster 8.
	 */
	private final AttributeIdentifier[] hsvAttribs, xyAttribs;
	private final boolean hasEnhancedHue, hasHSV, hasXY;
	/**
	 * Command 67 is used with enhanced hue and 6 otherwise; writeHSV sends it with hue, saturation
	 * and time.
	 */
	private final int moveHueCommand;

	private static final int CM_HSV = 0x00;
	private static final int CM_XY = 0x01;
	private static final int CM_KELVIN = 0x02;
	/**
	 * Stays -1 when prepare finds no color mode and neither HSV nor XY is supported; readColor
	 * then falls back to lValue.
	 */
	private int clrMode = -1;

	/**
	 * Creates this device item.
	 * 
	 * @param zbHomeDevice the HomeDevice interface bound to this instance.
	 * @param capabilities used to distinguish provided services.
	 */
	public ColorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess hdmAdminSpi, int capabilities, BundleContext bc, Log log) {
		super(zbHomeDevice, hdmAdminSpi, TransitionActuator.class.getName(), CLUSTERS, bc, log);
		// Each capability flag is tested with isSet: 2 for enhanced hue, 1 for HSV, 8 for XY.
		hasEnhancedHue = isSet(capabilities, 2);
		hasHSV = isSet(capabilities, 1);
		hasXY = isSet(capabilities, 8);
		moveHueCommand = (hasEnhancedHue) ? 67 : 6;

		hsvAttribs = new AttributeIdentifier[] { getAttributeIdentifier(hasEnhancedHue ? 16384 : 0, 768), getAttributeIdentifier(1, 768),
		        getAttributeIdentifier(0, 8) };

		xyAttribs = new AttributeIdentifier[] { getAttributeIdentifier(3, 768), getAttributeIdentifier(4, 768),
		        getAttributeIdentifier(0, 8) };

		fiAttribs = new HashMap<String, String>();
		fiAttribs.put("da.quantity", Color.class.getName());
		fiAttribs.put("da.operates", "lights");
	}

	// ColorControl protocol
	public Color getValue() throws IOException {
		// The cached value is returned only once; the finally block clears it so the next call
		// reads the device.
		if (bValue != null) {
			try {
				return bValue;
			} finally {
				bValue = null;
			}
		}

		return readColor(false);
	}

	public void setValue(Color value) throws IOException {
		start(value, 0);
	}

	public Range<Color> getRange() throws IOException {
		return null;
	}

	public boolean isStarted() throws IOException {
		return hasOwnerTransition;
	}

	public void start(Color value, long duration) throws IOException {
		// An exact unit match wins over a compatible one, and XY is tried before HSV; for example
		// an HSV color on a device with both capabilities skips the first branch and goes to
		// writeHSV.
		Unit<Color> unit = value.getUnit();
		if (hasXY && Colors.XYY.equals(unit)) {
			writeXY(value, duration);
		} else if (hasHSV && Colors.HSV.equals(unit)) {
			writeHSV(value, duration);
		} else if (hasXY && unit.isCompatible(Colors.XYY)) {
			writeXY(value, duration);
		} else if (hasHSV && unit.isCompatible(Colors.HSV)) {
			writeHSV(value, duration);
		} else {
			throw new IllegalArgumentException("Incompatible unit: " + value.getUnit());
		}
	}

	public void stop() throws IOException {
		// Only a transition this item started is stopped: stop command 3 goes to level control,
		// then command 71, and onEnd reports the final value and clears the ownership flag.
		if (isStarted()) {
			// stop level and color movement
			sendZCLCommand(getCommandIdentifier(3, 8), null, null, true, true);
			sendZCLCommand(getCommandIdentifier(71), null, null, true, true);
			// stopping events
			onEnd();
		}
	}

	public void activate() {
		// Sibling transitions get the last color only in HSV or XY mode; in Kelvin mode it is not
		// posted.
		if (lValue != null && (clrMode == CM_HSV || clrMode == CM_XY)) {
			postReadValueEvent(lValue);
		}
		super.activate();
	}

	public boolean prepare() {
		try {
			// When the color mode is absent, XY is assumed if supported, else HSV; a read failure
			// is only logged so super.prepare, which fills the read-value map, still runs.
			Number iClrMode = (Number) readPreparedAttributes(null, getAttributeIdentifiers(8))[0];

			if (iClrMode != null) {
				clrMode = iClrMode.intValue();
			} else {
				if (hasXY) {
					clrMode = CM_XY;
				} else if (hasHSV) {
					clrMode = CM_HSV;
				}
			}

			bValue = readColor(true);
		} catch (IOException e) {
			log.warning("[ColorDI] Could not read color attributes of device " + zbHomeDevice.getUID(), e);
		}
		return super.prepare();
	}

	public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl, int transactionId, Object[] parameters) {
		if (!activated) return;

		// attribute reports of the level control cluster
		if (!FrameControlImpl.isClusterSpecificFrame(frameControl) && cluster.getIdentifier() == 8) {
			if (command.getIdentifier() == 10) {
				Object[] list = (Object[]) parameters[0];
				for (int i = 0; i < list.length; i++) {
					Object[] record = (Object[]) list[i];
					if (((Integer) record[0]).intValue() == 0) {
						brightnessChanged(record[2]);
					}
				}
			}
		}
		super.handleNotification(cluster, command, frameControl, transactionId, parameters);
	}

	public Map<String, ?> getAttributes() {
		return fiAttribs;
	}

	@Override
	protected void valueRead(Quantity value) {
		// A dimensionless value from a sibling transition is taken as the new level, while a
		// Kelvin value switches the mode so HSV and XY reads stop.
		if (value instanceof Dimensionless) {
			brightnessChanged(((Dimensionless) value).getValue());
		} else if (SI.KELVIN.equals(value.getUnit())) {
			clrMode = CM_KELVIN;
		}
	}

	private synchronized void brightnessChanged(Object value) {
		// Without a previous color there are no first two components to keep. The level byte is
		// masked to 0..255 and divided by 254, so 127 gives 0.5 and 254 gives 1.0.
		if (lValue == null) return;

		double brightness = (0xFF & ((Number) value).byteValue()) / 254d;
		lValue = new Color(lValue.getUnit(), new Number[] { lValue.getValue(0), lValue.getValue(1), new Double(brightness) });
		spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", lValue);
	}

	private synchronized Color readColor(boolean init) throws IOException {
		// In Kelvin or unknown mode the last color is reused; with none, prepare gets null and any
		// other caller gets an IOException.
		if (clrMode == CM_HSV) {
			return readHSV(init);
		} else if (clrMode == CM_XY) {
			return readXY(init);
		} else if (lValue != null) {
			return lValue;
		} else if (init) {
			log.debug("ColorMode is Kelvin. Returned value is null.", null);
			return null;
		} else {
			throw new IOException("Wrong color mode!");
		}
	}

	private synchronized void writeHSV(Color value, long duration) throws IOException {
		value = check(value, hsvRange, Colors.HSV);

		// Milliseconds become tenths of a second by integer division, so 1250 ms gives 12.
		Integer time = new Integer((int) duration / 100);
		int hue;
		if (hasEnhancedHue) {
			// Hue 0..360 is scaled to 0..65535 with enhanced hue (180 gives 32768) or to 0..254
			// otherwise (180 gives 127); saturation and brightness 0..1 map to 0..254, so 0.5
			// gives 127.
			hue = 0xFFFF & (int) Math.round((value.getValue(0).doubleValue() * 0xFFFF) / 360d);
		} else {
			hue = 0xFF & (int) Math.round((value.getValue(0).doubleValue() * 0xFE) / 360d);
		}
		int saturation = 0xFF & (int) Math.round(value.getValue(1).doubleValue() * 0xFE);
		int brightness = 0xFF & (int) Math.round(value.getValue(2).doubleValue() * 0xFE);

		// Brightness goes to level control with the same time as the color command that follows.
		sendZCLCommand(getCommandIdentifier(4, 8), new Integer[] { new Integer(brightness), time }, null, true, true);

		sendZCLCommand(getCommandIdentifier(moveHueCommand, 768), new Integer[] { new Integer(hue), new Integer(saturation), time }, null, true, true);

		// The mode is recorded so later reads decode what was just written; addEventTimer ends at
		// once when duration is 0.
		clrMode = CM_HSV;
		addEventTimer(duration);
	}

	private Color readHSV(boolean init) throws IOException {
		Object[] values;
		if (init) {
			values = readPreparedAttributes(null, hsvAttribs);
		} else {
			values = readAttributes(hsvAttribs);
		}
		// Reverse of the write scaling: a plain hue of 127 gives 127 * 360 / 254 = 180.0. The
		// color is stored as lValue and posted to sibling transitions before it is returned.
		int iHue = ((Number) values[0]).intValue();
		double hue;
		if (hasEnhancedHue) {
			hue = ((0xFFFF & iHue) * 360d) / 0xFFFF;
		} else {
			hue = ((0xFF & iHue) * 360d) / 0xFE;
		}
		double saturation = (0xFF & ((Number) values[1]).byteValue()) / 254d;
		double brightness = (0xFF & ((Number) values[2]).byteValue()) / 254d;

		lValue = new Color(Colors.HSV, new Number[] { new Double(hue), new Double(saturation), new Double(brightness) });
		return postReadValueEvent(lValue);
	}

	private synchronized void writeXY(Color value, long duration) throws IOException {
		value = check(value, xyRange, Colors.XYY);
		Integer time = new Integer((int) duration / 100);
		// x and y are scaled to 16-bit values and capped by xyY, while Y goes to level control as
		// brightness.
		Integer xx = xyY(value.getValue(0));
		Integer yy = xyY(value.getValue(1));
		int brightness = 0xFF & (int) Math.round(value.getValue(2).doubleValue() * 0xFE);

		sendZCLCommand(getCommandIdentifier(4, 8), new Integer[] { new Integer(brightness), time }, null, true, true);
		sendZCLCommand(getCommandIdentifier(7, 768), new Integer[] { xx, yy, time }, null, true, true);

		clrMode = CM_XY;
		addEventTimer(duration);
	}

	private Color readXY(boolean init) throws IOException {
		Object[] values;
		if (init) {
			values = readPreparedAttributes(null, xyAttribs);
		} else {
			values = readAttributes(xyAttribs);
		}
		// x and y are divided by 65535, and Y comes from the level divided by 254.
		double xx = ((Number) values[0]).doubleValue() / 65535d;
		double yy = ((Number) values[1]).doubleValue() / 65535d;
		double y = (0xFF & ((Number) values[2]).byteValue()) / 254d;

		lValue = new Color(Colors.XYY, new Number[] { new Double(xx), new Double(yy), new Double(y) });
		return postReadValueEvent(lValue);
	}

	private Integer xyY(Number value) {
		// For example 0.5 gives round(32767.5) = 32768, while 1.0 gives 65535, which the next line
		// caps to 0xFEFF (65279).
		int xy = 0xFFFF & (int) Math.round(value.doubleValue() * 65535d);
		if (xy > 0xFEFF) return new Integer(0xFEFF);
		return new Integer(xy);
	}
}
