/*
 * Translates between the Hue SDK's light enums and state objects and the application's
 * LightEffect, LightAlert and State types. The Lib2App methods map SDK modes to app values, and
 * the App2Lib methods map them back; any constant without a case maps to null, and a null argument
 * makes the switch throw NullPointerException. convertProps2LibLightState builds an SDK
 * PHLightState from a map of property names, and reuses the App2Lib converters for the alert and
 * effect entries.
 */
package com.zalnoren.mbs.impl.services.philipshue.utils;

import com.philips.lighting.model.PHLight.PHLightAlertMode;
import com.philips.lighting.model.PHLight.PHLightColorMode;
import com.philips.lighting.model.PHLight.PHLightEffectMode;
import com.philips.lighting.model.PHLightState;
import com.zalnoren.mbs.services.philipshue.HSB;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight.LightAlert;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight.LightEffect;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight.State;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueLibraryConverter {
	private static final Logger LOG = LoggerFactory.getLogger(HueLibraryConverter.class);

	public static LightEffect convertLib2AppLightEffect(PHLightEffectMode effectMode) {
		switch (effectMode) {
		case EFFECT_NONE:
			return LightEffect.NONE;
		case EFFECT_COLORLOOP:
			return LightEffect.COLOR_LOOP;

		default:
			return null;
		}
	}

	public static PHLightEffectMode convertApp2LibLightEffect(LightEffect lightEffect) {
		switch (lightEffect) {
		case NONE:
			return PHLightEffectMode.EFFECT_NONE;
		case COLOR_LOOP:
			return PHLightEffectMode.EFFECT_COLORLOOP;

		default:
			return null;
		}
	}

	public static LightAlert convertLib2AppLightAlert(PHLightAlertMode alertMode) {
		switch (alertMode) {
		case ALERT_NONE:
			return LightAlert.NONE;
		case ALERT_SELECT:
			return LightAlert.SELECT;
		case ALERT_LSELECT:
			return LightAlert.LONG_SELECT;

		default:
			return null;
		}
	}

	public static PHLightAlertMode convertApp2LibLightAlert(LightAlert lightAlert) {
		switch (lightAlert) {
		case NONE:
			return PHLightAlertMode.ALERT_NONE;
		case SELECT:
			return PHLightAlertMode.ALERT_SELECT;
		case LONG_SELECT:
			return PHLightAlertMode.ALERT_LSELECT;

		default:
			return null;
		}
	}

	/**
	 * Returns null for a null or empty map. Otherwise it starts from a fresh PHLightState and
	 * applies each entry in the map's iteration order. Each value is cast to the type its key
	 * expects, so a value of the wrong type throws ClassCastException. Both "brightness" and "hsb"
	 * set brightness, and both "colorTemperature" and "hsb" set the colour mode, so when a map
	 * holds both keys, whichever entry is reached later wins. For example, {"hsb"→(h,s,80),
	 * "brightness"→120} ends with brightness 80 if "hsb" is iterated last.
	 */
	public static PHLightState convertProps2LibLightState(Map<String, Object> lightProperties) {
		if ((lightProperties == null) || (lightProperties.isEmpty()))
			return null;

		PHLightState phLightState = new PHLightState();

		Iterator<Map.Entry<String, Object>> propertyEntryIterator = lightProperties.entrySet().iterator();
		while (propertyEntryIterator.hasNext()) {
			Map.Entry<String, Object> propertyEntry = propertyEntryIterator.next();
			switch (propertyEntry.getKey()) {
			case "state":
				State state = (State) propertyEntry.getValue();
				// Only State.ON turns the light on; OFF and a null value both give false.
				phLightState.setOn(state == State.ON ? true : false);
				break;
			case "brightness":
				phLightState.setBrightness((Integer) propertyEntry.getValue(), true);
				break;
			case "colorTemperature":
				// Sets the colour mode to colour temperature, so the light uses the CT value
				// rather than hue/saturation.
				phLightState.setColorMode(PHLightColorMode.COLORMODE_CT);
				phLightState.setCt((Integer) propertyEntry.getValue(), true);
				break;
			case "hsb":
				// A single HSB entry sets hue, saturation and brightness together under
				// hue/saturation colour mode.
				phLightState.setColorMode(PHLightColorMode.COLORMODE_HUE_SATURATION);
				HSB newHSB = (HSB) propertyEntry.getValue();
				phLightState.setHue(newHSB.getHue(), true);
				phLightState.setSaturation(new Integer(newHSB.getSaturation()), true);
				phLightState.setBrightness(new Integer(newHSB.getBrightness()), true);
				break;
			case "lightAlert":
				LightAlert newAlert = (LightAlert) propertyEntry.getValue();
				// An alert with no matching case converts to null and is stored as is.
				PHLightAlertMode phAlertMode = HueLibraryConverter.convertApp2LibLightAlert(newAlert);
				phLightState.setAlertMode(phAlertMode);
				break;
			case "lightEffect":
				LightEffect newEffect = (LightEffect) propertyEntry.getValue();
				PHLightEffectMode phEffectMode = HueLibraryConverter.convertApp2LibLightEffect(newEffect);
				phLightState.setEffectMode(phEffectMode);
				break;

			default:
				// Keys with no case are not an error: they are logged at debug level with their
				// value and left out of the resulting state.
				LOG.debug("[HueLibraryConverter][convertProps2LibLightState] " + "Skip setting not supported Light Property,"
						+ " PropName:{}, PropValue: {}", propertyEntry.getKey(), propertyEntry.getValue());
				continue;
			}
		}

		return phLightState;
	}

}
