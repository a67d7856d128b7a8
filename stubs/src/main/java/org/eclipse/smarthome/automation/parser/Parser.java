// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.parser;

import java.io.InputStreamReader;
import java.util.Set;

/**
 * Reads rule engine elements (rules, templates or module types) from text.
 */
public interface Parser<T> {

	Set<T> parse(InputStreamReader reader) throws ParsingException;
}
