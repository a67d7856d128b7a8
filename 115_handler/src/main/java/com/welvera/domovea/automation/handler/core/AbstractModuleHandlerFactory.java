/*
 * Reads the module's type UID and passes it, with the module and rule UID, to the subclass's
 * type-specific overload. A null result is logged as an error and still returned.
 */
package com.welvera.domovea.automation.handler.core;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.BaseModuleHandlerFactory;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModuleHandlerFactory extends BaseModuleHandlerFactory implements ModuleHandlerFactory {
	
	protected Logger logger = LoggerFactory.getLogger(this.getClass()); 
	
	protected ModuleHandler internalCreate(Module module, String ruleUID) {
		final String type = module.getTypeUID();
		ModuleHandler result = internalCreate(type, module, ruleUID);
		// Null covers both unknown types and handlers whose construction failed.
		if (result == null) {
			logger.error("Unsupported type: {}",module.getTypeUID());
		}
			
		return result;
	}
	
	protected abstract ModuleHandler internalCreate(String type, Module module, String ruleUID);

}
