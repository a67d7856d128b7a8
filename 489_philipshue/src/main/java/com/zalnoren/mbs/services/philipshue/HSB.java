package com.zalnoren.mbs.services.philipshue;

/**
 * A light's colour as hue, saturation and brightness, in the bridge's units (hue 0 to 65535,
 * saturation 0 to 254, brightness 1 to 254). Two values are equal when all three parts are.
 */
public class HSB {

	private final int hue;

	private final int saturation;

	private final int brightness;

	/**
	 * Values are stored as given; the ranges in the class comment are not checked.
	 */
	public HSB(final int hue, final int saturation, final int brightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
	}

	public int getHue() {
		return hue;
	}

	public int getSaturation() {
		return saturation;
	}

	public int getBrightness() {
		return brightness;
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof is false for null, so null needs no separate check.
		if (!(obj instanceof HSB)) {
			return false;
		}
		final HSB other = (HSB) obj;
		return hue == other.hue && saturation == other.saturation && brightness == other.brightness;
	}

	@Override
	public int hashCode() {
		// Uses all three parts, just as equals does.
		return (hue * 31 + saturation) * 31 + brightness;
	}

	@Override
	public String toString() {
		return "HSB [hue=" + hue + ", saturation=" + saturation + ", brightness=" + brightness + "]";
	}
}
