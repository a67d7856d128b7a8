/*
 * Exposes shell commands under the "homeitems" group, and each annotated method passes its
 * arguments straight to the injected HomeItemWebCommands service. The AnnotatedCommands base is
 * built with the bundle context, group name and description; the owning component then registers
 * and closes it. Only the three list commands produce output here: each uid goes on its own
 * tab-indented line, or NOT FOUND is printed.
 */
package com.welvera.domovea.homeitems.commands;

import com.welvera.domovea.homeitems.commands.services.HomeItemWebCommands;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;

import java.util.List;

import org.osgi.framework.BundleContext;

public class HomeItemCommands extends AnnotatedCommands {
	
	private static final String GROUP_NAME = "homeitems";
	private static final String GROUP_DESCRIPTION = "Commands for managing homeitems.";
	/**
	 * Printed when the service returns either null or an empty list, so the user sees the same
	 * message for both cases.
	 */
	private static final String ERROR_NOT_FOUND = "NOT FOUND";
	
	/**
	 * Assigned only in the constructor, and every command calls through it without a null check,
	 * so a null service fails with a NullPointerException on the first command.
	 */
	private HomeItemWebCommands commands = null;
	
	public HomeItemCommands(BundleContext bc, HomeItemWebCommands hiwc) {
		super(bc, GROUP_NAME, GROUP_DESCRIPTION);
		commands = hiwc;
	}
	
	@Command(description = "create defaut Tree", aliases = { "run", "r" })
	public void run() {
		commands.run();
	}

	@Command(description = "delete Tree + remove all tagged devices and measures", aliases = { "c" })
	public void clean() {
		commands.clean();
	}

	@Command(description = "delete Tree + remove all devices and measures", aliases = { "cleanAll", "ca" })
	public void cleanAll() {
		commands.cleanAll();
	}
	
	@Command(description = "synchronize devices", aliases = { "syncDevices", "sd" })
	public void syncDevices() {
		commands.syncDevices();
	}
	
	@Command(description = "show Tree", aliases = { "s" })
	public void show(@Argument(description = "uid of HomeItemGroup to remove", required = false) String uid) {
		commands.show(uid);
	}
	
	@Command(description = "create a new HomeItemGroup", aliases = { "createGroup", "cg" })
	public void createGroup() {
		commands.createGroup();
	}
	
	@Command(description = "delete existing group", aliases = { "deleteGroup", "dg" })
	public void deleteGroup(
			@Argument(description = "uid of HomeItemGroup to delete", required = true) String uid) {
		commands.deleteGroup(uid);
	}
	
	@Command(description = "Get parent Uids", aliases = { "getParentUids", "gpu" })
	public void getParents(
			@Argument(description = "uid of FunctionalItem child", required = true) String uid) {
		// A null list and an empty list both lead to NOT FOUND; a list of two parent uids prints
		// two lines, each starting with a tab.
		List<String> parentUids = commands.getParentUids(uid);
		if(parentUids != null && !parentUids.isEmpty()) {
			for (String parentUid : parentUids) {
				println("\t%s", parentUid);
			}
		} else {
			println(ERROR_NOT_FOUND);
		}
	}
	
	@Command(description = "Get Uids of Items already added to groups", aliases = { "getUsedItemUids", "guiu" })
	public void getUsedItemUids() {
		// Uses the same print rule as getParents: one tab-indented line per uid, or NOT FOUND for
		// null or empty.
		List<String> uids = commands.getUidsOfItemsAddedToGroups();
		if(uids != null && !uids.isEmpty()) {
			for (String uid : uids) {
				println("\t%s", uid);
			}
		} else {
			println(ERROR_NOT_FOUND);
		}
	}
	
	@Command(description = "Gets UIDs of all HomeItemGroups", aliases = { "getUidsOfGroups", "guog" })
	public void getUidsOfGroups() {
		// Same output rule as the other list commands; the list order is whatever the service
		// returns.
		List<String> uids = commands.getUidsOfGroups();
		if(uids != null && !uids.isEmpty()) {
			for (String uid : uids) {
				println("\t%s", uid);
			}
		} else {
			println(ERROR_NOT_FOUND);
		}
	}
	
	@Command(description = "create KNX Light", aliases = { "createLight", "cl" })
	public void createLight(
			@Argument(description = "Address command (xx/xx/xxx)", required = true) String knxAddressCommand,
			@Argument(description = "Address status (xx/xx/xxx)", required = true) String knxAddressStatus,
			@Argument(description = "Name", required = true) String name) {
		// The addresses are passed on without any check here; the xx/xx/xxx form in the argument
		// descriptions is not enforced by this class.
		commands.createLight(knxAddressCommand, knxAddressStatus, name);
	}
	
	@Command(description = "Create New CommonDeviceFunctional", aliases = { "createDeviceWithJson", "cdwj" })
	public void createDeviceWithJsonFile(
			@Argument(description = "JSON file path which describes the device", required = true) String jsonFileRef) {
		// Only the path string is passed on, so reading and parsing the JSON happens in the
		// service.
		commands.createDeviceWithJsonFile(jsonFileRef);
	}
	
	@Command(description = "Create New 'House'", aliases = { "chwj" })
	public void createHouseWithJsonFile(
			@Argument(description = "JSON file path which describes the 'house'", required = true) String jsonFileRef) {
		commands.createHouseWithJsonFile(jsonFileRef);
	}
	
	@Command(description = "add item to a HomeItemGroup", aliases = { "addItem", "ai" })
	public void add(
			@Argument(description = "uid of item to add", required = true) String itemUid,
			@Argument(description = "uid of HomeItemGroup destination", required = true) String destUid) {
		commands.add(itemUid, destUid);
	}
	
	@Command(description = "remove item from a HomeItemGroup", aliases = { "removeItem", "ri" })
	public void remove(
			@Argument(description = "uid of item to remove", required = true) String itemUid,
			@Argument(description = "uid of HomeItemGroup owner", required = true) String ownerUid) {
		commands.remove(itemUid, ownerUid);
	}
	
	@Command(description = "move HomeItemGroup to a HomeItemGroup", aliases = { "moveGroup", "mvg" })
	public void move(
			@Argument(description = "uid of HomeItemGroup to move", required = true) String itemUid,
			@Argument(description = "uid of new HomeItemGroup owner", required = true) String destUid) {
		commands.move(itemUid, destUid);
	}

}
