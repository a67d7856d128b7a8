package com.hg.osgi.fwk.services.inputsoutputs;

/**
 * Where a platform keeps the control directories of its LEDs and the value files of its front and
 * network switches.
 */
public abstract class AbstractLedFilePaths {

	/**
	 * @return the directory of the front switch
	 */
	public abstract String getPathFrontSwitch();

	/**
	 * @return the directory of the network switch
	 */
	public abstract String getPathNetworkSwitch();

	/**
	 * @param function the LED function
	 * @param color the colour of the physical LED
	 * @return the control directory of that physical LED, or null when there is none
	 */
	public abstract String getLedPath(LedFunction function, LedColor color);
}
