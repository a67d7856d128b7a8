/*
 * Aggregates the lights of one group. Each query goes through owner's linked Group service,
 * filters the group's items by type, and reads sub-groups through their own light flags.
 * updateState rebuilds the on and unknown UID sets from direct lights and then from sub-groups.
 * isOn and isLightStateKnown read only those sets, so they reflect the last updateState call.
 * switchOn and switchOff send the command to each light the filter returns.
 */
package com.welvera.domovea.homeitems.groupedcommands;

import com.welvera.domovea.homeitems.HomeItemExcludableLight;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.HomeItemLight;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.welvera.domovea.homeitems.impl.HomeItemImpl;
import com.zalnoren.mbs.services.fim.groups.Group;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

public class GroupedCommandLights extends GroupedCommands {

	/**
	 * Starts empty, so isOn returns false and isLightStateKnown returns true until the first
	 * updateState.
	 */
	private Set<String> onUids = new HashSet<>();
	private Set<String> unknownStateUids = new HashSet<>();

	public GroupedCommandLights(HomeItemGroupImpl higi) {
		super(higi);
	}

	/**
	 * An IllegalArgumentException from filtering is logged and leaves the empty set as the
	 * lambda's result.
	 */
	public Set<String> getLightUids() {
		return owner.getWithLinkedService(Group.class, group -> {
			Set<String> uids = new HashSet<>();
			try {
				uids = HomeItemImpl.collectUids(group.filterItemsByType(HomeItemExcludableLight.class, null));
			} catch (IllegalArgumentException e) {
				logError("getLightUids() -> Exception\n{}", e);
			}
			return uids;
		});
	}

	private boolean hasLightInSubGroups() {
		// A null result from the linked-service call is treated as false.
		final Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, group -> {
			Boolean hasLights = false;
			try {
				hasLights = hasLightInSubGroups(group.filterItemsByType(HomeItemGroup.class, null));
			} catch (IllegalArgumentException e) {
				logError("hasLightInSubGroups() -> Exception\n{}", e);
			}
			return hasLights;
		});
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * Returns true as soon as one direct light is not excluded. Only when there is none does it
	 * ask the sub-groups.
	 */
	public boolean hasLights() {
		final Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, group -> {
			Boolean hasLights = false;
			try {
				hasLights = hasNotExcludedLights(group.filterItemsByType(HomeItemExcludableLight.class, null));
			} catch (IllegalArgumentException e) {
				logError("hasLights() -> Exception\n{}", e);
			}
			return hasLights;
		});
		if (result != null && result) {
			return true;
		}

		return hasLightInSubGroups();
	}

	/**
	 * Fills fresh local sets and assigns both fields only at the end, so readers never see a
	 * half-built set. If one pass throws, it is logged and the other pass still contributes.
	 */
	public void updateState() {
		final Set<String> newOnUids = new HashSet<>();
		final Set<String> newUnknownStateUids = new HashSet<>();

		owner.runWithLinkedService(Group.class, group -> {
			try {
				updateStatesWithLights(newOnUids, newUnknownStateUids, group.filterItemsByType(HomeItemExcludableLight.class, null));
			} catch (IllegalArgumentException e) {
				logError("[LIGHTS] updateState() -> Exception\n{}", e);
			}

		});
		owner.runWithLinkedService(Group.class, group -> {
			try {
				updateStatesWithSubGroups(newOnUids, newUnknownStateUids, group.filterItemsByType(HomeItemGroup.class, null));
			} catch (IllegalArgumentException e) {
				logError("[SUBGROUPS] updateState() -> Exception\n{}", e);
			}
		});

		this.onUids = newOnUids;
		this.unknownStateUids = newUnknownStateUids;
	}

	/**
	 * Also true when the group has no tracked lights, because the unknown set is then empty.
	 */
	public boolean isLightStateKnown() {
		if (unknownStateUids != null) {
			return unknownStateUids.isEmpty();
		}
		return false;
	}

	/**
	 * For example, three lights with one known ON put one UID in the set, so this returns true.
	 */
	public boolean isOn() {
		if (onUids != null) {
			return !onUids.isEmpty();
		}

		return false;
	}

	public void switchOn() {
		owner.runWithLinkedService(Group.class, group -> {
			try {
				swithOn(group.filterItemsByType(HomeItemLight.class, null));
			} catch (IllegalArgumentException e) {
				logError("switchOn() -> Exception\n{}", e);
			}
		});
	}

	public void switchOff() {
		owner.runWithLinkedService(Group.class, group -> {
			try {
				swithOff(group.filterItemsByType(HomeItemLight.class, null));
			} catch (IllegalArgumentException e) {
				logError("switchOff() -> Exception\n{}", e);
			}
		});
	}

	// ////////////////////////////////////
	// Private methods
	// ////////////////////////////////////
	private boolean hasLightInSubGroups(Set<HomeItemGroup> higs) {
		if (higs != null) {
			for (HomeItemGroup hig : higs) {
				if (hig.getHasLights()) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * A group whose lights are all excluded returns false here.
	 */
	private boolean hasNotExcludedLights(Set<HomeItemExcludableLight> hils) {
		if (hils != null) {
			for (HomeItemExcludableLight hil : hils) {
				if (!hil.getIsExcluded()) {
					return true;
				}
			}
		}

		return false;
	}

	private void updateStatesWithLights(Set<String> onUids, Set<String> unknownStateUids, Set<HomeItemExcludableLight> hils) {
		if (hils == null) {
			return;
		}

		for (HomeItemExcludableLight hil : hils) {
			// Excluded lights are skipped entirely, so they affect neither set. A known-OFF light
			// also adds nothing.
			if (hil.getIsExcluded()) {
				logDebug("Light '{}' excluded", hil.getUID());
				continue;
			}

			if (hil.getIsLightStateKnown()) {
				if (hil.getIsOn()) {
					logDebug("Light '{}' ON", hil.getUID());

					onUids.add(hil.getUID());
				} else {
					logDebug("Light '{}' OFF", hil.getUID());
				}
			} else {
				logDebug("Light '{}' Unknown", hil.getUID());

				unknownStateUids.add(hil.getUID());
			}

		}
	}

	private void updateStatesWithSubGroups(Set<String> onUids, Set<String> unknownStateUids, Set<HomeItemGroup> higs) {
		if (higs == null) {
			return;
		}

		// The on and unknown checks are independent. A sub-group that reports on and also an
		// unknown state lands in both sets.
		for (HomeItemGroup hig : higs) {
			if (hig.getHasLights()) {
				if (hig.getIsOn()) {
					logDebug("Group '{}' LIGHTS ON", hig.getUID());

					onUids.add(hig.getUID());
				} else {
					logDebug("Group '{}' LIGHTS OFF", hig.getUID());
				}

				if (!hig.getIsLightStateKnown()) {
					logDebug("Group '{}' LIGHTS UNKNOWN", hig.getUID());

					unknownStateUids.add(hig.getUID());
				}
			} else {
				logDebug("Group '{}' NO LIGHT", hig.getUID());
			}

		}
	}

	/**
	 * The filter asks for HomeItemLight and nothing here checks getIsExcluded, so every returned
	 * light gets the command.
	 */
	private void swithOn(Set<HomeItemLight> his) {
		if (his != null) {
			for (HomeItemLight hi : his) {
				hi.switchOn();
			}
		}
	}

	private void swithOff(Set<HomeItemLight> his) {
		if (his != null) {
			for (HomeItemLight hi : his) {
				hi.switchOff();
			}
		}
	}

}
