package com.welvera.domovea.automation.handler.core;

import com.welvera.domovea.automation.handler.util.ConfigurationUtil;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.BaseModuleHandler;
import org.eclipse.smarthome.config.core.Configuration;

/**
 * Class is meant to be a superclass for each module handler
 */
public abstract class AbstractModuleHandler<T extends Module> extends BaseModuleHandler<T> {

	/**
	 * Runs the checks after the base constructor, so a null module or a module without a
	 * configuration fails construction with an IllegalArgumentException.
	 */
	protected AbstractModuleHandler(T module) {
		super(module);
		verifyModule(module);
	}

	/**
	 * Both checks throw instead of returning, so every subclass can read the module configuration
	 * without a null check.
	 */
	private void verifyModule(T module) {
		if (module == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("module"));
		} else {
			Configuration configuration = module.getConfiguration();
			if (configuration == null) {
				throw new IllegalArgumentException(getMessageForParameterNull("Configuration"));
			}
		}
	}

	/**
	 * Gives a string representation of an error for a parameter when a parameter is NULL
	 * 
	 * @return a string representation of an error
	 */
	protected final String getMessageForParameterNull(String parameterName) {
		// Uses the runtime class, so the message names the concrete handler and not this abstract
		// class.
		return ConfigurationUtil.getMessageForParameterNull(getClass(), parameterName);
	}
	
	protected final String getMessageForParameterValueNotCorrect(String parameterName) {
		return ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(), parameterName);
	}

}
