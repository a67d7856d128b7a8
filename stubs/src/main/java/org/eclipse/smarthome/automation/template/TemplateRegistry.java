// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.template;

import java.util.Collection;
import java.util.Locale;

import org.eclipse.smarthome.core.common.registry.Registry;

/**
 * The registry of the templates that the rule engine knows.
 */
public interface TemplateRegistry<E extends Template> extends Registry<E, String> {

	E get(String uid, Locale locale);

	Collection<E> getByTags(Locale locale, String... tags);

	Collection<E> getAll(Locale locale);
}
