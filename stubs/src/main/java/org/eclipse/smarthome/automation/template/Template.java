// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.template;

import java.util.Set;

import org.eclipse.smarthome.core.common.registry.Identifiable;

/**
 * A template that rules are made from: its UID, label and tags.
 */
public interface Template extends Identifiable<String> {

	String getLabel();

	Set<String> getTags();
}
