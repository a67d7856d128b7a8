/*
 * Excludable thermostat item that keeps no state of its own and follows no linked properties. Its
 * one command forwards an operating mode to the linked Thermostat unless the item is excluded.
 */
package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.devices.functional.Thermostat;
import com.welvera.domovea.homeitems.HomeItemExcludableThermostat;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class HomeItemExcludableThermostatImpl extends AbstractHomeItemExcludableImpl implements HomeItemExcludableThermostat {
	public HomeItemExcludableThermostatImpl(String uid, Map<String, ?> configuration, HomeItemAdmin service, GroupAdmin groupAdmin) {
		super(uid, configuration, service, groupAdmin);
	}
	
	/**
	 * Left empty because there is no cached state, so the lifecycle hooks that call it change
	 * nothing here.
	 */
	@Override
	protected void updateState() {
	}
	/**
	 * An empty list makes the inherited event aggregate add no functional-item filters for this
	 * item.
	 */
	@Override
	protected Collection<String> getEventPropertyNames() {
		return Collections.emptyList();
	}
	
	/**
	 * Returns early for an excluded item. A runtime exception from the thermostat is logged as a
	 * warning, and an error is logged only when runWithLinkedService returns false.
	 */
	public void switchToOperatingMode(OperatingModeEnum operatingMode) {
		if (getIsExcluded()) {
			logDebug("SwitchToOperatingMode -> Skipped : Item Excluded");
			return;
		}
		
		boolean done = runWithLinkedService(Thermostat.class, (service) -> {
			Thermostat thermostat = service;
			try {
				thermostat.switchToOperatingMode(operatingMode);
			} catch (RuntimeException e) {
				logWarn("SwitchToOperatingMode -> Exception {}", thermostat.getUID(), e);
			}
		});

		if (!done) {
			logError("SwitchToOperatingMode -> Error");
		}
	}
}
