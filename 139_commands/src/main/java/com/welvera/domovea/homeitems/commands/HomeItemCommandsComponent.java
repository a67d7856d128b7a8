/*
 * An immediate declarative services component that publishes no service. On activation it wraps
 * the referenced HomeItemWebCommands in a new HomeItemCommands and registers it, and on
 * deactivation it closes that instance.
 */
package com.welvera.domovea.homeitems.commands;

import com.welvera.domovea.homeitems.commands.services.HomeItemWebCommands;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component (service = {}, immediate = true)
public class HomeItemCommandsComponent {

	// A field reference with default settings is static and mandatory, so activate runs only after
	// this field has been injected.
	@Reference
	HomeItemWebCommands homeItemWebCommands;
	
	private HomeItemCommands homeItemsCommands;
	
	@Activate
	public void activate(ComponentContext cc) {
		homeItemsCommands = new HomeItemCommands(cc.getBundleContext(),homeItemWebCommands);
		homeItemsCommands.register();
	}
	
	@Deactivate
	public void deactivate() {
		homeItemsCommands.close();
		homeItemsCommands = null;		
	}
}
