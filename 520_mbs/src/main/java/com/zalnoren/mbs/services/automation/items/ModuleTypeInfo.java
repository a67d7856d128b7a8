package com.zalnoren.mbs.services.automation.items;

import org.eclipse.smarthome.automation.type.ModuleType;

/**
 * A module type as the module type admin hands it out: wraps the rule engine's module type.
 */
public class ModuleTypeInfo {

	/**
	 * This is the engine's type, kept as given. The constructor does not check it, so it may be
	 * null.
	 */
	private final ModuleType moduleType;

	public ModuleTypeInfo(ModuleType moduleType) {
		this.moduleType = moduleType;
	}

	public ModuleType getModuleType() {
		return moduleType;
	}
}
