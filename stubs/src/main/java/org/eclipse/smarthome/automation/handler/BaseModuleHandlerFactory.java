// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.automation.Module;
import org.osgi.framework.BundleContext;

/**
 * Base of module handler factories: keeps the handlers it made (by rule UID and module id), and
 * disposes of them when they are released or the factory stops. Subclasses make the handlers in
 * internalCreate. As a component, the factory receives its bundle context in activate.
 */
public abstract class BaseModuleHandlerFactory implements ModuleHandlerFactory {

	private final Map<String, ModuleHandler> handlers = new HashMap<String, ModuleHandler>();

	protected BundleContext bundleContext;

	protected void activate(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	protected void deactivate() {
		dispose();
		this.bundleContext = null;
	}

	/**
	 * Disposes of every handler the factory made.
	 */
	public void dispose() {
		synchronized (handlers) {
			for (ModuleHandler handler : handlers.values()) {
				handler.dispose();
			}
			handlers.clear();
		}
	}

	@Override
	public ModuleHandler getHandler(Module module, String ruleUID) {
		ModuleHandler handler = internalCreate(module, ruleUID);
		if (handler != null) {
			synchronized (handlers) {
				handlers.put(ruleUID + module.getId(), handler);
			}
		}
		return handler;
	}

	/**
	 * @return a new handler for the module, or null when this factory makes none for it
	 */
	protected abstract ModuleHandler internalCreate(Module module, String ruleUID);

	@Override
	public void ungetHandler(Module module, String ruleUID, ModuleHandler handler) {
		boolean removed;
		synchronized (handlers) {
			removed = handlers.remove(ruleUID + module.getId(), handler);
		}
		if (removed) {
			handler.dispose();
		}
	}
}
