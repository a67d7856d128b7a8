// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

/**
 * Describes one configuration parameter of a rule or module type.
 */
public class ConfigDescriptionParameter {
}
