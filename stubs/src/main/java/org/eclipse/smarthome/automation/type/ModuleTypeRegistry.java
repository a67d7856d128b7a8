// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.Collection;
import java.util.Locale;

import org.eclipse.smarthome.core.common.registry.Registry;

/**
 * The registry of the module types that the rule engine knows.
 */
public interface ModuleTypeRegistry extends Registry<ModuleType, String> {

	<T extends ModuleType> T get(String moduleTypeUID, Locale locale);

	<T extends ModuleType> Collection<T> getByTags(Locale locale, String... tags);

	Collection<TriggerType> getTriggers(Locale locale, String... tags);

	Collection<ConditionType> getConditions(Locale locale, String... tags);

	Collection<ActionType> getActions(Locale locale, String... tags);
}
