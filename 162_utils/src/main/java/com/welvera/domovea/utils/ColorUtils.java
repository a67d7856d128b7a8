package com.welvera.domovea.utils;

/**
 * Converts colours between RGB (0-255 each) and HSL (each from 0 to 1).
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** @return {red, green, blue}, each 0-255, of the colour with hue, saturation and lightness in 0..1 */
	public static int[] toRGBfromHSL(float h, float s, float l) {
		float r;
		float g;
		float b;
		// Zero saturation is a grey: all three channels equal the lightness.
		if (s == 0f) {
			r = l;
			g = l;
			b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToRgb(p, q, h + 1f / 3f);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1f / 3f);
		}
		return new int[] { Math.round(r * 255), Math.round(g * 255), Math.round(b * 255) };
	}

	private static float hueToRgb(float p, float q, float t) {
		// h ± 1/3 lies within -1/3..4/3, so a single wrap brings t into 0..1.
		if (t < 0f) {
			t += 1f;
		}
		if (t > 1f) {
			t -= 1f;
		}
		if (t < 1f / 6f) {
			return p + (q - p) * 6f * t;
		}
		if (t < 1f / 2f) {
			return q;
		}
		if (t < 2f / 3f) {
			return p + (q - p) * (2f / 3f - t) * 6f;
		}
		return p;
	}

	/** @return {hue, saturation, lightness}, each in 0..1, of the colour red, green, blue (0-255 each) */
	public static float[] toHSLfromRGB(int red, int green, int blue) {
		float r = red / 255f;
		float g = green / 255f;
		float b = blue / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2f;
		float h = 0f;
		float s = 0f;
		if (max != min) {
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 when g < b turns a negative hue into 0..6 before the division by 6.
				// Example: 255, 0, 0 gives max 1, min 0, l 0.5, s 1, h 0.
				h = (g - b) / d + (g < b ? 6f : 0f);
			} else if (max == g) {
				h = (b - r) / d + 2f;
			} else {
				h = (r - g) / d + 4f;
			}
			h /= 6f;
		}
		return new float[] { h, s, l };
	}
}
