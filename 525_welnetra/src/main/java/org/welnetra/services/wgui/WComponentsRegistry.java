package org.welnetra.services.wgui;

import java.util.Vector;

/**
 * Service that holds the web GUI components that exist.
 */
public interface WComponentsRegistry {

	/**
	 * @return the registered components (WComponent elements)
	 */
	Vector getComponents();
}
