/*
 * Declarative Services component that, once its four admin references are bound, builds the
 * measures command group around them on activation and registers it, then closes and drops it on
 * deactivation.
 */
package com.welvera.domovea.tools.measures.commands;

import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Immediate with an empty service list, so it activates without being requested and publishes no
 * service of its own.
 */
@Component(immediate = true, service = {})
public class MeasuresCommandsComponent {

	@Reference
	private MeasuresAdmin measuresAdmin;

	@Reference
	private MeasureAdmin persistenceMeasureAdmin;

	@Reference
	private AggregatorAdmin persistenceAggregatorAdmin;

	@Reference
	private StorageSetAdmin storageSetAdmin;

	private MeasuresCommands measuresCommands;

	@Activate
	public void activate(final ComponentContext cc) {
		measuresCommands = new MeasuresCommands(cc.getBundleContext(), measuresAdmin , persistenceMeasureAdmin, persistenceAggregatorAdmin , storageSetAdmin);
		measuresCommands.register();
	}

	@Deactivate
	public void deactivate() {
		// Clearing the field after close leaves no closed group referenced.
		measuresCommands.close();
		measuresCommands = null;
	}
}
