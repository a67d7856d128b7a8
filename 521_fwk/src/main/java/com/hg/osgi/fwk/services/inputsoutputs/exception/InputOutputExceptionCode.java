package com.hg.osgi.fwk.services.inputsoutputs.exception;

/**
 * Codes for the inputs/outputs exceptions.
 */
public enum InputOutputExceptionCode {

	/** No LED has the requested id or function. */
	LED_NOT_FOUND
}
