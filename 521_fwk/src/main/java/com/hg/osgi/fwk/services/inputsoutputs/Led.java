package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * A front LED as users see it: its function, colour, state and blinking speed, backed by a red
 * and a green physical LED. Two LEDs are equal when they have the same function.
 */
public class Led {

	private LedFunction function;

	private LedColor color;

	private LedState state;

	private int blinkingSpeed;

	private PhysicalLed redLed;

	private PhysicalLed greenLed;

	public Led() {
	}

	/**
	 * @param function the function of the LED
	 */
	public Led(final LedFunction function) {
		this.function = function;
	}

	/**
	 * A LED that is off, green by default.
	 *
	 * @param function the function of the LED
	 * @param redLed the red physical LED
	 * @param greenLed the green physical LED
	 */
	public Led(final LedFunction function, final PhysicalLed redLed, final PhysicalLed greenLed) {
		this.function = function;
		this.redLed = redLed;
		this.greenLed = greenLed;
		this.color = LedColor.GREEN;
		this.state = LedState.OFF;
	}

	public LedFunction getFunction() {
		return function;
	}

	public void setFunction(final LedFunction function) {
		this.function = function;
	}

	public LedColor getColor() {
		return color;
	}

	public void setColor(final LedColor color) {
		this.color = color;
	}

	public LedState getState() {
		return state;
	}

	public void setState(final LedState state) {
		this.state = state;
	}

	public int getBlinkingSpeed() {
		return blinkingSpeed;
	}

	public void setBlinkingSpeed(final int blinkingSpeed) {
		this.blinkingSpeed = blinkingSpeed;
	}

	public PhysicalLed getRedLed() {
		return redLed;
	}

	public PhysicalLed getGreenLed() {
		return greenLed;
	}

	@Override
	public int hashCode() {
		// Only the function is hashed, matching equals; a LED with no function hashes to 0.
		return function == null ? 0 : function.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Led)) {
			return false;
		}
		// Enum constants are single instances, so == compares functions. Colour, state, speed and
		// physical LEDs are ignored, and two LEDs without a function are equal.
		return function == ((Led) obj).function;
	}
}
