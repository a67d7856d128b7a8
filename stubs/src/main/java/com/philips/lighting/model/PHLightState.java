/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

import com.philips.lighting.model.PHLight.PHLightAlertMode;
import com.philips.lighting.model.PHLight.PHLightColorMode;
import com.philips.lighting.model.PHLight.PHLightEffectMode;

/**
 * The state of a light, or the part of it a request changes: a value left null is not changed.
 * The setters that take a check flag refuse values outside the bridge's ranges when it is true
 * (brightness 1 to 254, hue 0 to 65535, saturation 0 to 254, colour temperature 153 to 500 mired).
 */
public class PHLightState {

	private Boolean on;

	private Integer brightness;

	private Integer hue;

	private Integer saturation;

	private Integer ct;

	private PHLightColorMode colorMode;

	private PHLightAlertMode alertMode;

	private PHLightEffectMode effectMode;

	private Boolean reachable;

	public PHLightState() {
	}

	/** A copy of the state. */
	public PHLightState(final PHLightState state) {
		on = state.on;
		brightness = state.brightness;
		hue = state.hue;
		saturation = state.saturation;
		ct = state.ct;
		colorMode = state.colorMode;
		alertMode = state.alertMode;
		effectMode = state.effectMode;
		reachable = state.reachable;
	}

	private static Integer check(final String name, final Integer value, final int min, final int max,
			final boolean check) {
		if (check && value != null && (value.intValue() < min || value.intValue() > max)) {
			throw new IllegalArgumentException(name + " " + value + " is out of range " + min + " to " + max);
		}
		return value;
	}

	public Boolean isOn() {
		return on;
	}

	public void setOn(final Boolean on) {
		this.on = on;
	}

	public Integer getBrightness() {
		return brightness;
	}

	public void setBrightness(final Integer brightness, final boolean check) {
		this.brightness = check("brightness", brightness, 1, 254, check);
	}

	public Integer getHue() {
		return hue;
	}

	public void setHue(final Integer hue, final boolean check) {
		this.hue = check("hue", hue, 0, 65535, check);
	}

	public Integer getSaturation() {
		return saturation;
	}

	public void setSaturation(final Integer saturation, final boolean check) {
		this.saturation = check("saturation", saturation, 0, 254, check);
	}

	public Integer getCt() {
		return ct;
	}

	public void setCt(final Integer ct) {
		this.ct = ct;
	}

	public void setCt(final Integer ct, final boolean check) {
		this.ct = check("colour temperature", ct, 153, 500, check);
	}

	public PHLightColorMode getColorMode() {
		return colorMode;
	}

	public void setColorMode(final PHLightColorMode colorMode) {
		this.colorMode = colorMode;
	}

	public PHLightAlertMode getAlertMode() {
		return alertMode;
	}

	public void setAlertMode(final PHLightAlertMode alertMode) {
		this.alertMode = alertMode;
	}

	public PHLightEffectMode getEffectMode() {
		return effectMode;
	}

	public void setEffectMode(final PHLightEffectMode effectMode) {
		this.effectMode = effectMode;
	}

	public Boolean isReachable() {
		return reachable;
	}

	public void setReachable(final Boolean reachable) {
		this.reachable = reachable;
	}

	/** Sets each value that the change holds. */
	void apply(final PHLightState change) {
		if (change.on != null) {
			on = change.on;
		}
		if (change.brightness != null) {
			brightness = change.brightness;
		}
		if (change.hue != null) {
			hue = change.hue;
		}
		if (change.saturation != null) {
			saturation = change.saturation;
		}
		if (change.ct != null) {
			ct = change.ct;
		}
		if (change.colorMode != null) {
			colorMode = change.colorMode;
		}
		if (change.alertMode != null) {
			alertMode = change.alertMode;
		}
		if (change.effectMode != null) {
			effectMode = change.effectMode;
		}
	}

	private static boolean same(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof PHLightState)) {
			return false;
		}
		final PHLightState o = (PHLightState) obj;
		return same(on, o.on) && same(brightness, o.brightness) && same(hue, o.hue) && same(saturation, o.saturation)
				&& same(ct, o.ct) && same(colorMode, o.colorMode) && same(alertMode, o.alertMode)
				&& same(effectMode, o.effectMode) && same(reachable, o.reachable);
	}

	@Override
	public int hashCode() {
		return (brightness == null ? 0 : brightness.intValue()) * 31 + (hue == null ? 0 : hue.intValue());
	}

	@Override
	public String toString() {
		return "PHLightState [on=" + on + ", brightness=" + brightness + ", hue=" + hue + ", saturation=" + saturation
				+ ", ct=" + ct + ", colorMode=" + colorMode + ", alertMode=" + alertMode + ", effectMode=" + effectMode
				+ ", reachable=" + reachable + "]";
	}
}
