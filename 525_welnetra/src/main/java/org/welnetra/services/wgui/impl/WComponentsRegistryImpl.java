package org.welnetra.services.wgui.impl;

import java.util.Vector;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WComponentsRegistry;

/**
 * The registry of the web GUI components that exist: each component registered as a WComponent
 * service, in the order they came.
 */
@Component(service = WComponentsRegistry.class, immediate = true)
public class WComponentsRegistryImpl implements WComponentsRegistry {

	/**
	 * A Vector is synchronized, so binds and unbinds from other threads do not interleave with the
	 * copy taken in getComponents.
	 */
	private final Vector<WComponent> components = new Vector<WComponent>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void bindComponent(WComponent component) {
		components.add(component);
	}

	void unbindComponent(WComponent component) {
		components.remove(component);
	}

	public Vector getComponents() {
		// A copy: callers may iterate or change it without touching the registry.
		return new Vector<WComponent>(components);
	}
}
