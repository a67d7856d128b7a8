package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * The events sent about the LEDs (the last segment of the LED event topic).
 */
public enum LedEvents {
	/** The state of a LED changed. */
	STATE_CHANGED;
}
