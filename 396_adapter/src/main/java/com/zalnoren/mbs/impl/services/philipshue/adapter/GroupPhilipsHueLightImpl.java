/*
 * Presents one bridge group as a single PhilipsHueLight: every call fetches the group and its
 * member light ids from the bridge again, so the object keeps no light state of its own. Reads
 * combine the member lights by "any member" checks, by taking the first member that loads, or by
 * integer averages. An exception from one member is logged and that member is skipped. Writes send
 * one group-level state change to the bridge, made of a single property name and value.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.philipshue.HSB;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GroupPhilipsHueLightImpl implements PhilipsHueLight {

	private PhilipsHueBridge bridge;

	/**
	 * Serves both as this light's id and as the key for looking up the group on each call.
	 */
	private String groupId;

	private static final Logger LOGGER = LoggerFactory.getLogger(GroupPhilipsHueLightImpl.class.getName());

	public GroupPhilipsHueLightImpl(PhilipsHueBridge bridge, String groupId) {
		this.bridge = bridge;
		this.groupId = groupId;
	}

	@Override
	public PhilipsHueDevice.Status getStatus() {
		// With members, the result is ONLINE as soon as one member reports ONLINE. Members that
		// fail to load are skipped, so if every lookup fails the result is OFFLINE.
		PhilipsHueDevice.Status result;
		Set<String> lights = getLightIds();
		if (lights.size() > 0) {
			result = PhilipsHueDevice.Status.OFFLINE;
			for (String lid : getLightIds()) {
				try {
					PhilipsHueLight l = bridge.getLight(lid);
					if (PhilipsHueDevice.Status.ONLINE == l.getStatus()) {
						result = PhilipsHueDevice.Status.ONLINE;
						break;
					}
				} catch (PhilipsHueException e) {
					LOGGER.error("Cannot get status.", e);
				}
			}
		} else {
			// A group with no members, or a failed group lookup (both give an empty id set), takes
			// on the bridge's own status instead.
			result = bridge.getStatus() == PhilipsHueDevice.Status.ONLINE ? PhilipsHueDevice.Status.ONLINE
					: PhilipsHueDevice.Status.OFFLINE;
		}
		return result;
	}

	@Override
	public PhilipsHueDevice.Type getType() {
		return PhilipsHueDevice.Type.LIGHT;
	}

	@Override
	public String getName() {
		try {
			// Returns null when the group lookup throws.
			return getGroup().getName();
		} catch (PhilipsHueException e) {
			LOGGER.error("Could not retrieve driver group object", e);
			return null;
		}
	}

	@Override
	public String getId() {
		return groupId;
	}

	@Override
	public State getState() {
		// ON if any member is ON; an empty group or all-failing lookups give OFF.
		State result = State.OFF;
		for (String lid : getLightIds()) {
			try {
				PhilipsHueLight l = bridge.getLight(lid);
				if (State.ON == l.getState()) {
					result = State.ON;
					break;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get state.", e);
			}
		}
		return result;
	}

	@Override
	public void setState(final State state) {
		try {
			// Unlike the other setters, a failure here is logged and not thrown to the caller.
			setGroupLightState("state", state);
		} catch (PhilipsHueException e) {
			LOGGER.error("Cannot set state.", e);
		}
	}

	@Override
	public LightType getLightType() {
		return LightType.UNKNOWN_LIGHT;
	}

	@Override
	public String getManufacturer() {
		// Uses the first member that loads, and an exception moves on to the next one. The literal
		// is returned only when the group is empty or every lookup fails.
		String manuf = "Philips";
		for (String lid : getLightIds()) {
			try {
				manuf = bridge.getLight(lid).getManufacturer();
				break;
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot getManufacturer.", e);
			}
		}
		return manuf;
	}

	@Override
	public String getModel() {
		// Same first-loadable-member rule as getManufacturer, with its own fallback literal.
		String model = "Model1";
		for (String lid : getLightIds()) {
			try {
				model = bridge.getLight(lid).getModel();
				break;
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot getModel.", e);
			}
		}
		return model;
	}

	@Override
	public String getVersion() {
		String version = "1.0";
		for (String lid : getLightIds()) {
			try {
				version = bridge.getLight(lid).getVersion();
				break;
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot getVersion.", e);
			}
		}
		return version;
	}

	@Override
	public boolean isBrightnessSupported() {
		// True if at least one member supports it; the two capability checks below follow the same
		// rule.
		boolean supported = false;
		for (String lid : getLightIds()) {
			try {
				if (bridge.getLight(lid).isBrightnessSupported()) {
					supported = true;
					break;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get isBrightnessSupported.", e);
			}
		}
		return supported;
	}

	@Override
	public boolean isColorSupported() {
		boolean supported = false;
		for (String lid : getLightIds()) {
			try {
				if (bridge.getLight(lid).isColorSupported()) {
					supported = true;
					break;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get isColorSupported.", e);
			}
		}
		return supported;
	}

	@Override
	public boolean isColorTemperatureSupported() {
		boolean supported = false;
		for (String lid : getLightIds()) {
			try {
				if (bridge.getLight(lid).isColorTemperatureSupported()) {
					supported = true;
					break;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get isColorTemperatureSupported.", e);
			}
		}
		return supported;
	}

	@Override
	public HSB getHsb() throws PhilipsHueException {
		// Averages with integer division over colour-capable lights only. For example, hues 100
		// and 201 give 150. If none qualify, null is returned.
		HSB hsb = null;
		// A light whose lookup throws is logged and left out, so the average covers only lights
		// that answered.
		int h = 0, s = 0, b = 0, count = 0;
		for (String lid : getLightIds()) {
			try {
				PhilipsHueLight light = bridge.getLight(lid);
				if (light.isColorSupported()) {
					hsb = bridge.getLight(lid).getHsb();
					h += hsb.getHue();
					s += hsb.getSaturation();
					b += hsb.getBrightness();
					count++;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get HSB.", e);
			}
		}
		if (count == 0) {
			return null;
		}
		// Integer division truncates, so the sums 100+201+1 over 3 lights give 100.
		return new HSB(h / count, s / count, b / count);
	}

	@Override
	public void setHsb(final HSB hsb) throws PhilipsHueException {
		setGroupLightState("hsb", hsb);
	}

	@Override
	public int getColorTemperature() throws PhilipsHueException {
		// Averages only lights that support colour temperature; with none, a PhilipsHueException
		// is thrown.
		int ct = 0, count = 0;
		for (String lid : getLightIds()) {
			try {
				PhilipsHueLight light = bridge.getLight(lid);
				if (light.isColorTemperatureSupported()) {
					ct += light.getColorTemperature();
					count++;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get ColorTemperature.", e);
			}
		}
		// An empty group also ends here, because getLightIds returns an empty set.
		if (count == 0) {
			throw new PhilipsHueException("No light of group " + groupId + " supports colour temperature.");
		}
		// For example, 250 and 301 sum to 551 and give 275 after truncation.
		return ct / count;
	}

	@Override
	public void setColorTemperature(final int colorTemperature) throws PhilipsHueException {
		setGroupLightState("colorTemperature", colorTemperature);
	}

	@Override
	public int getBrightness() throws PhilipsHueException {
		// Averages only lights that support brightness; with none, a PhilipsHueException is thrown.
		int ct = 0, count = 0;
		for (String lid : getLightIds()) {
			try {
				PhilipsHueLight light = bridge.getLight(lid);
				if (light.isBrightnessSupported()) {
					ct += light.getBrightness();
					count++;
				}
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get Brightness.", e);
			}
		}
		if (count == 0) {
			// An empty group, or lights whose lookups all failed, also produce this exception.
			throw new PhilipsHueException("No light of group " + groupId + " supports brightness.");
		}
		return ct / count;
	}

	@Override
	public void setBrightness(final int brightness) throws PhilipsHueException {
		setGroupLightState("brightness", brightness);
	}

	@Override
	public LightAlert getLightAlert() {
		// Taken from the first member that loads; null if none does.
		LightAlert la = null;
		for (String lid : getLightIds()) {
			try {
				la = bridge.getLight(lid).getLightAlert();
				break;
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get LightAlert.", e);
			}
		}
		return la;
	}

	@Override
	public void setLightAlert(final LightAlert alert) throws PhilipsHueException {
		setGroupLightState("lightAlert", alert);
	}

	@Override
	public LightEffect getLightEffect() {
		LightEffect la = null;
		for (String lid : getLightIds()) {
			try {
				la = bridge.getLight(lid).getLightEffect();
				break;
			} catch (PhilipsHueException e) {
				LOGGER.error("Cannot get LightEffect.", e);
			}
		}
		return la;
	}

	@Override
	public void setLightEffect(final LightEffect effect) throws PhilipsHueException {
		setGroupLightState("lightEffect", effect);
	}

	/**
	 * Fetches the group again so that its id comes from the bridge, and a failed fetch propagates
	 * to the caller. The anonymous HashMap subclass holds exactly one entry, propName mapped to
	 * propValue.
	 */
	private final void setGroupLightState(final String propName, final Object propValue) throws PhilipsHueException {
		// Change the property on all lights within the group
		bridge.setGroupLightState(getGroup().getId(), new HashMap<String, Object>() {
			// Declared because HashMap is Serializable and this anonymous subclass would otherwise
			// have no fixed serial id.
			private static final long serialVersionUID = 1L;
			{
				put(propName, propValue);
			}
		});
	}

	private PhilipsHueGroup getGroup() throws PhilipsHueException {
		return bridge.getGroup(groupId);
	}

	/**
	 * Never returns null: a failed group lookup or a null id set becomes an empty set, so the
	 * callers' loops simply run zero times.
	 */
	private final Set<String> getLightIds() {
		Set<String> result = null;
		try {
			PhilipsHueGroup group = getGroup();
			result = group.getLightIds();
		} catch (PhilipsHueException e) {
			LOGGER.error("Could not retrieve driver group object", e);
		}
		if (result == null) {
			result = Collections.emptySet();
		}
		return result;
	}
}
