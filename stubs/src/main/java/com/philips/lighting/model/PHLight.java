/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

/**
 * A light of a bridge: what kind of light it is, what it supports, and the state the bridge last
 * reported for it.
 */
public class PHLight extends PHBridgeResource {

	/** The kinds of lights: what each supports follows from it. */
	public enum PHLightType {
		COLOR_LIGHT, CT_LIGHT, CT_COLOR_LIGHT, DIM_LIGHT, ON_OFF_LIGHT, UNKNOWN_LIGHT
	}

	/** A light's alert: none, one blink (select) or blinking for a while (long select). */
	public enum PHLightAlertMode {
		ALERT_NONE, ALERT_SELECT, ALERT_LSELECT
	}

	/** A light's effect: none or cycling through the colours. */
	public enum PHLightEffectMode {
		EFFECT_NONE, EFFECT_COLORLOOP
	}

	/** Which of its colour values a light shows. */
	public enum PHLightColorMode {
		COLORMODE_HUE_SATURATION, COLORMODE_CT
	}

	private final PHLightType lightType;

	private final String modelNumber;

	private final String versionNumber;

	private final String manufacturerName;

	private PHLightState lastKnownLightState;

	public PHLight(final String name, final String identifier, final PHLightType lightType, final String modelNumber,
			final String versionNumber, final String manufacturerName) {
		super(name, identifier);
		this.lightType = lightType;
		this.modelNumber = modelNumber;
		this.versionNumber = versionNumber;
		this.manufacturerName = manufacturerName;
	}

	/** A copy of the light, its state included. */
	public PHLight(final PHLight light) {
		this(light.getName(), light.getIdentifier(), light.lightType, light.modelNumber, light.versionNumber,
				light.manufacturerName);
		lastKnownLightState = new PHLightState(light.lastKnownLightState);
	}

	public PHLightType getLightType() {
		return lightType;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public PHLightState getLastKnownLightState() {
		return lastKnownLightState;
	}

	public void setLastKnownLightState(final PHLightState state) {
		lastKnownLightState = state;
	}

	public boolean supportsBrightness() {
		return lightType != PHLightType.ON_OFF_LIGHT && lightType != PHLightType.UNKNOWN_LIGHT;
	}

	public boolean supportsColor() {
		return lightType == PHLightType.COLOR_LIGHT || lightType == PHLightType.CT_COLOR_LIGHT;
	}

	public boolean supportsCT() {
		return lightType == PHLightType.CT_LIGHT || lightType == PHLightType.CT_COLOR_LIGHT;
	}
}
