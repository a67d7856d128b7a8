package com.hg.osgi.fwk.services.inputsoutputs;

import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;

import java.util.List;

/**
 * Service that drives the front LEDs and reports the positions of the front and network switches.
 */
public interface InputsOutputsManager {

	/**
	 * @return all LEDs
	 */
	List<Led> getLeds();

	/**
	 * @param function the function
	 * @return the LED with that function, or null
	 */
	Led getLedByFunction(LedFunction function);

	/**
	 * Applies the colour, state and blinking speed of the given LED to the LED of its function.
	 *
	 * @param newLed the requested LED state
	 * @return the updated LED
	 * @throws InputOutputException when the LED is unknown or cannot be written
	 */
	Led setLed(Led newLed) throws InputOutputException;

	/**
	 * @return the front switch position
	 */
	FrontSwitchState getFrontSwitchState();

	/**
	 * @return the network switch position
	 */
	NetworkSwitchState getNetworkSwitchState();

	/**
	 * @return the platform's LED and switch paths
	 */
	AbstractLedFilePaths getLedsFilePaths();
}
