// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import org.eclipse.smarthome.automation.Module;

/**
 * Base of module handlers: keeps the module the handler works for.
 *
 * @param <T> the kind of module
 */
public abstract class BaseModuleHandler<T extends Module> implements ModuleHandler {

	protected T module;

	public BaseModuleHandler(T module) {
		this.module = module;
	}

	@Override
	public void dispose() {
		// nothing to free here
	}
}
