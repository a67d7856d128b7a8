// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.template;

import java.util.Collection;
import java.util.Locale;

import org.eclipse.smarthome.core.common.registry.Provider;

/**
 * A source of rule templates for the template registry.
 */
public interface RuleTemplateProvider extends Provider<RuleTemplate> {

	RuleTemplate getTemplate(String UID, Locale locale);

	Collection<RuleTemplate> getTemplates(Locale locale);
}
