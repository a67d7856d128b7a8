// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.Collection;
import java.util.Locale;

import org.eclipse.smarthome.core.common.registry.Provider;

/**
 * A source of module types for the module type registry.
 */
public interface ModuleTypeProvider extends Provider<ModuleType> {

	ModuleType getModuleType(String UID, Locale locale);

	Collection<ModuleType> getModuleTypes(Locale locale);
}
