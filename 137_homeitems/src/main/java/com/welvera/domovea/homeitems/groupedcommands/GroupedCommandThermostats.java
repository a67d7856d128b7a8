/*
 * Answers thermostat questions and sends thermostat commands for a home-item group by working on
 * the group service linked to its owner. hasThermostats first looks for any non-excluded
 * excludable thermostat among the group's direct members. Only if none is found does it ask each
 * sub-group through its own getHasThermostats. switchToOperatingMode forwards a mode to every
 * HomeItemThermostat member. Filter errors are logged and treated as "no thermostats" or "nothing
 * sent".
 */
package com.welvera.domovea.homeitems.groupedcommands;

import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.homeitems.HomeItemExcludableThermostat;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.HomeItemThermostat;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.zalnoren.mbs.services.fim.groups.Group;

import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

public class GroupedCommandThermostats extends GroupedCommands {
	public GroupedCommandThermostats(HomeItemGroupImpl higi) {
		super(higi);
	}
	
	
	/**
	 * Returns true as soon as one sub-group reports thermostats. An IllegalArgumentException from
	 * filtering, or a null result from the linked-service call, yields false.
	 */
	private boolean hasThermostatInSubGroups() {
		Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, service -> {
			Group group = service;
			boolean hasThermostats = false;
			try {
				Set<HomeItemGroup> higs = group.<HomeItemGroup>filterItemsByType(HomeItemGroup.class, null);
				hasThermostats = hasThermostatInSubGroups(higs);
			} catch (IllegalArgumentException e) {
				logError("hasThermostatInSubGroups() -> Exception\n{}", e);
			};
			
			return hasThermostats;
		});
		return result != null
			? result
			: false;
	}
	
	/**
	 * Each of the two checks makes its own linked-service call. The sub-group lookup only runs
	 * when no non-excluded direct thermostat was found.
	 */
	public boolean hasThermostats() {
		Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, (service) -> {
			Group group = service;
			Boolean hasThermostats = false;
			try {
				Set<HomeItemExcludableThermostat> hits = group
					.<HomeItemExcludableThermostat>filterItemsByType(HomeItemExcludableThermostat.class, null);
				hasThermostats = hasNotExcludedThermostats(hits);
			} catch (IllegalArgumentException e) {
				logError("hasThermostats() -> Exception\n{}", e);
			};
			
			return hasThermostats;
		});
		
		// A null result counts as false here, so the sub-group check still decides the answer.
		return (result != null && result)
			|| hasThermostatInSubGroups();
	}
	
	/**
	 * Members are filtered as HomeItemThermostat, not the excludable type, and each gets the same
	 * mode. A filtering error stops the whole command, and no member is switched.
	 */
	public void switchToOperatingMode(final OperatingModeEnum operatingMode) {
		owner.<Group>runWithLinkedService(Group.class, (service) -> {
			Group group = service;
			try {
				Set<HomeItemThermostat> his = group
					.<HomeItemThermostat>filterItemsByType(HomeItemThermostat.class, null);
				switchToOperatingMode(operatingMode, his);

			} catch (IllegalArgumentException e) {
				logError("switchToOperatingMode({}) -> Exception\n{}", operatingMode, e);
			}
		});
	}
	
	/**
	 * A null set, as from a filter that found nothing usable, is treated as having no sub-groups.
	 */
	private boolean hasThermostatInSubGroups(final Set<HomeItemGroup> higs) {
		if (higs != null) {
			for (HomeItemGroup hig : higs) {
				if (hig.getHasThermostats()) {
					return true;
				}
			}
		}
		
		return false;
	}
	/**
	 * A set made up only of excluded thermostats returns false, exactly as an empty or null set
	 * does.
	 */
	private boolean hasNotExcludedThermostats(final Set<HomeItemExcludableThermostat> hits) {
		if (hits != null) {
			for (HomeItemExcludableThermostat hit : hits) {
				if (!hit.getIsExcluded()) {
					return true;
				}
			}
		}
		
		return false;
	}
	private void switchToOperatingMode(final OperatingModeEnum operatingMode, final Set<HomeItemThermostat> his) {
		if (his != null) {
			for (HomeItemThermostat hi : his) {
				hi.switchToOperatingMode(operatingMode);
			}
		}
	}
}
