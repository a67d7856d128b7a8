package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * One physical LED of a given colour, driven through the control files of its directory, with the
 * state last written to it.
 */
public class PhysicalLed {

	private final String path;

	private final LedColor color;

	/**
	 * A new physical LED starts OFF with a blinking speed of 0, matching the state a new Led
	 * starts in.
	 */
	private LedState state = LedState.OFF;

	private int blinkingSpeed;

	/**
	 * @param path the LED's control directory
	 * @param color the LED's colour
	 */
	public PhysicalLed(final String path, final LedColor color) {
		// The directory and colour are final, so a physical LED never changes path or colour.
		this.path = path;
		this.color = color;
	}

	public String getPath() {
		return path;
	}

	public LedColor getColor() {
		return color;
	}

	public void setState(final LedState state) {
		this.state = state;
	}

	public void setBlinkingSpeed(final int blinkingSpeed) {
		this.blinkingSpeed = blinkingSpeed;
	}
}
