/*
 * Aggregates the shutters of one group in the same way the light commands do. Each query goes
 * through owner's linked Group service and filters the group's items by type. Sub-groups count
 * through their own shutter flags. updateState rebuilds the opened and unknown UID sets, first
 * from direct shutters and then from sub-groups. isClosed and isShutterStateKnown read only those
 * sets, so they depend on the last updateState. open, close and stop are sent to each shutter the
 * filter returns.
 */
package com.welvera.domovea.homeitems.groupedcommands;

import com.welvera.domovea.homeitems.HomeItemExcludableShutter;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.HomeItemShutter;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.welvera.domovea.homeitems.impl.HomeItemImpl;
import com.zalnoren.mbs.services.fim.groups.Group;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

public class GroupedCommandShutters extends GroupedCommands {

	/**
	 * Starts empty, so isClosed returns true until the first updateState has found an opened
	 * shutter.
	 */
	private Set<String> openedUids = new HashSet<>();
	private Set<String> unknownStateUids = new HashSet<>();

	public GroupedCommandShutters(HomeItemGroupImpl higi) {
		super(higi);
	}

	/**
	 * An IllegalArgumentException from filtering is logged and the empty set is returned from the
	 * lambda.
	 */
	public Set<String> getShutterUids() {
		return owner.getWithLinkedService(Group.class, group -> {
			Set<String> uids = new HashSet<>();
			try {
				uids = HomeItemImpl.collectUids(group.filterItemsByType(HomeItemExcludableShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("getShutterUids() -> Exception\n{}", e);
			}
			return uids;
		});
	}

	private boolean hasShutterInSubGroups() {
		// A null result from the linked-service call counts as false.
		final Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, group -> {
			Boolean hasShutters = false;
			try {
				hasShutters = hasShutterInSubGroups(group.filterItemsByType(HomeItemGroup.class, null));
			} catch (IllegalArgumentException e) {
				logError("hasShutterInSubGroups() -> Exception\n{}", e);
			}
			return hasShutters;
		});
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * Direct shutters that are not excluded decide first. Sub-group flags are consulted only when
	 * there are none.
	 */
	public boolean hasShutters() {
		final Boolean result = owner.<Group, Boolean>getWithLinkedService(Group.class, group -> {
			Boolean hasShutters = false;
			try {
				hasShutters = hasNotExcludedShutters(group.filterItemsByType(HomeItemExcludableShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("hasShutters() -> Exception\n{}", e);
			}
			return hasShutters;
		});
		if (result != null && result) {
			return true;
		}

		return hasShutterInSubGroups();
	}

	/**
	 * Builds into new local sets and swaps both fields at the end, so a reader never sees a
	 * half-filled set. A failing pass is logged without stopping the other pass.
	 */
	public void updateState() {
		final Set<String> newOpenedUids = new HashSet<>();
		final Set<String> newUnknownStateUids = new HashSet<>();

		owner.runWithLinkedService(Group.class, group -> {
			try {
				updateStatesWithShutters(newOpenedUids, newUnknownStateUids, group.filterItemsByType(HomeItemExcludableShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("[SHUTTERS] updateState() -> Exception\n{}", e);
			}

		});
		owner.runWithLinkedService(Group.class, group -> {
			try {
				updateStatesWithSubGroups(newOpenedUids, newUnknownStateUids, group.filterItemsByType(HomeItemGroup.class, null));
			} catch (IllegalArgumentException e) {
				logError("[SUBGROUPS] updateState() -> Exception\n{}", e);
			}
		});

		this.openedUids = newOpenedUids;
		this.unknownStateUids = newUnknownStateUids;
	}

	/**
	 * Also true when nothing is tracked, since the unknown set is then empty.
	 */
	public boolean isShutterStateKnown() {
		if (unknownStateUids != null) {
			return unknownStateUids.isEmpty();
		}
		return false;
	}

	/**
	 * Shutters in an unknown state never enter the opened set, so they do not make this false. For
	 * example, one CLOSED shutter and one UNKNOWN shutter give true. A null set also counts as
	 * closed.
	 */
	public boolean isClosed() {
		if (openedUids != null) {
			return openedUids.isEmpty();
		}

		return true;
	}

	/**
	 * Each command method passes the HomeItemShutter set to the private overload of the same name.
	 */
	public void open() {
		owner.runWithLinkedService(Group.class, group -> {
			try {
				open(group.filterItemsByType(HomeItemShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("open() -> Exception\n{}", e);
			}
		});
	}

	public void close() {
		owner.runWithLinkedService(Group.class, group -> {
			try {
				close(group.filterItemsByType(HomeItemShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("close() -> Exception\n{}", e);
			}
		});
	}

	public void stop() {
		owner.runWithLinkedService(Group.class, group -> {
			try {
				stop(group.filterItemsByType(HomeItemShutter.class, null));
			} catch (IllegalArgumentException e) {
				logError("stop() -> Exception\n{}", e);
			}
		});
	}

	// ////////////////////////////////////
	// Private methods
	// ////////////////////////////////////
	private boolean hasShutterInSubGroups(Set<HomeItemGroup> higs) {
		if (higs != null) {
			for (HomeItemGroup hig : higs) {
				if (hig.getHasShutters()) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * A group whose shutters are all excluded returns false.
	 */
	private boolean hasNotExcludedShutters(Set<HomeItemExcludableShutter> hiss) {
		if (hiss != null) {
			for (HomeItemExcludableShutter his : hiss) {
				if (!his.getIsExcluded()) {
					return true;
				}
			}
		}

		return false;
	}

	private void updateStatesWithShutters(Set<String> openedUids, Set<String> unknownStateUids, Set<HomeItemExcludableShutter> hiss) {
		if (hiss == null) {
			return;
		}

		for (HomeItemExcludableShutter his : hiss) {
			// Excluded shutters are skipped, so they affect neither set.
			if (his.getIsExcluded()) {
				logDebug("Shutter '{}' Excluded", his.getUID());
				continue;
			}

			if (his.getIsShutterStateKnown()) {
				// "Opened" means any known state that getIsClosed does not report as closed.
				if (!his.getIsClosed()) {
					logDebug("Shutter '{}' OPENED", his.getUID());

					openedUids.add(his.getUID());
				} else {
					logDebug("Shutter '{}' CLOSED", his.getUID());
				}
			} else {
				logDebug("Shutter '{}' Unknown", his.getUID());

				unknownStateUids.add(his.getUID());
			}

		}
	}

	private void updateStatesWithSubGroups(Set<String> openedUids, Set<String> unknownStateUids, Set<HomeItemGroup> higs) {
		if (higs == null) {
			return;
		}

		// The opened and unknown checks are independent, so one sub-group can be recorded in both
		// sets. Sub-groups without shutters are skipped.
		for (HomeItemGroup hig : higs) {
			if (hig.getHasShutters()) {
				if (!hig.getIsClosed()) {
					logDebug("Group '{}' SHUTTERS OPENED", hig.getUID());

					openedUids.add(hig.getUID());
				} else {
					logDebug("Group '{}' SHUTTERS CLOSED", hig.getUID());
				}

				if (!hig.getIsShutterStateKnown()) {
					logDebug("Group '{}' SHUTTERS UKNOWN", hig.getUID());

					unknownStateUids.add(hig.getUID());
				}
			} else {
				logDebug("Group '{}' NO SHUTTER", hig.getUID());
			}

		}
	}

	/**
	 * The set is filtered by HomeItemShutter and exclusion is not checked here, so every returned
	 * shutter gets the command.
	 */
	private void open(Set<HomeItemShutter> his) {
		if (his != null) {
			for (HomeItemShutter hi : his) {
				hi.open();
			}
		}
	}

	private void close(Set<HomeItemShutter> his) {
		if (his != null) {
			for (HomeItemShutter hi : his) {
				hi.close();
			}
		}
	}

	/**
	 * Sends stop to each shutter; a null set does nothing.
	 */
	private void stop(Set<HomeItemShutter> his) {
		if (his != null) {
			for (HomeItemShutter hi : his) {
				hi.stop();
			}
		}
	}

}
