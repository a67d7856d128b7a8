// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

/**
 * Who may see a rule or module type.
 */
public enum Visibility {
	VISIBLE,
	HIDDEN,
	EXPERT
}
