/*
 * Power callback that, on power-up, sets the power LED to fixed green through the bound
 * InputsOutputsManager; power-down does nothing. It reports MEDIUM priority to the power service.
 */
package com.hg.osgi.fwk.services.inputsoutputs.impl;

import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.hg.osgi.fwk.services.power.PowerHandler;
import com.hg.osgi.fwk.services.power.PowerServicePriority;
import com.hg.osgi.fwk.services.power.exception.PowerHandlerException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
public class InputsOutputsPowerHandlerImpl implements PowerHandler {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private InputsOutputsManager iOManager;

	public InputsOutputsPowerHandlerImpl() {
	}

	public PowerServicePriority getPriority() {
		return PowerServicePriority.MEDIUM;
	}

	public void onPowerDown() throws PowerHandlerException {

	}

	public void onPowerUp() throws PowerHandlerException {
		setPowerLedToGreen();
	}

	/**
	 * Set the power Led to fixed green
	 */
	private void setPowerLedToGreen() {
		logger.debug("PowerManager: change the power led to fixed green.");
		// Color and state are set on the returned Led, which is then passed to setLed, which
		// selects the target by function and writes these values; blinking speed is left as it
		// was.
		Led led = iOManager.getLedByFunction(LedFunction.POWER);
		led.setColor(LedColor.GREEN);
		led.setState(LedState.ON);
		try {
			iOManager.setLed(led);
		} catch (InputOutputException e) {
			// A failed write is logged and swallowed, so onPowerUp does not throw
			// InputOutputException from here.
			logger.error("An error occured while trying to set Power Led to ON", e);
		}
	}

	protected void bindIOManager(InputsOutputsManager iOManager) {
		this.iOManager = iOManager;
	}

	protected void unbindIOManager(InputsOutputsManager iOManager) {
		// Clears only when the departing manager is the bound one, so a newer binding stays in
		// place.
		if (this.iOManager == iOManager) {
			this.iOManager = null;
		}
	}
}
