/*
 * Declares a FunctionalItem whose annotated operations the shell commands call one for one. The
 * operations cover building and clearing a sample group tree, syncing devices, creating lights,
 * devices and houses from arguments or JSON paths, and editing group membership. Its name, version
 * and description are set through the fim annotations, and it carries @SwaggerIgnore.
 */
package com.welvera.domovea.homeitems.commands.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

@Item
@Name("Home Item Tests")
@Version("1.0.0")
@Description("A FunctionalItem to make tests on HomeItemGroups.")
@SwaggerIgnore
public interface HomeItemWebCommands extends FunctionalItem {

	/**
	 * The shell describes clean as deleting the tree together with only tagged devices and
	 * measures.
	 */
	@Operation
	@Description("Clean")
	public void clean();
	
	/**
	 * The shell describes cleanAll as deleting the tree together with all devices and measures,
	 * not just tagged ones.
	 */
	@Operation
	@Description("Clean All")
	public void cleanAll();

	@Operation
	@Description("Make HomeItemGroups")
	public void run();
	
	@Operation
	@Description("Synchronizes devices to get last states")
	public void syncDevices();
	
	/**
	 * The shell argument for uid is optional, so implementations can receive null here.
	 */
	@Operation
	@Description("Displays Tree under a HomeItemGroup")
	public void show(@Description("Uid of HomeItemGroup") String uid);
	
	@Operation
	@Description("Create KNX Light")
	public void createLight(@Description("Address command (xx/xx/xxx)") String knxAddressCommand,
			@Description("Address status (xx/xx/xxx)") String knxAddressStatus,
			@Description("Name") String name);

	@Operation
	@Description("Create New CommonDeviceFunctional")
	public void createDeviceWithJsonFile(@Description("JSON file path which describes the device") String jsonFileRef);
	
	@Operation
	@Description("Create New 'House'")
	public void createHouseWithJsonFile(@Description("JSON file path which describes the 'house'") String jsonFileRef);
	
	@Operation
	@Description("Create New HomeItemGroup")
	public void createGroup();
	
	@Operation
	@Description("Delete HomeItemGroup")	
	public void deleteGroup(@Description("uid of HomeItemGroup") String uid);
	
	@Operation
	@Description("Gets UIDs of parents of a FunctionalItem")
	public List<String> getParentUids(@Description("uid of FunctionalItem") String uid);
	
	@Operation
	@Description("Gets uids of items already added to a group")
	public List<String> getUidsOfItemsAddedToGroups();

	@Operation
	@Description("Gets uids of all HomeItemGroups")
	public List<String> getUidsOfGroups();

	@Operation
	@Description("Add item to a HomeItemGroup")
	public void add(@Description("uid of item to add") String itemUid,
			@Description("uid of HomeItemGroup destination") String destUid);
	
	@Operation
	@Description("Remove item from a HomeItemGroup")
	public void remove(@Description("uid of item to remove") String itemUid,
			@Description("uid of HomeItemGroup owner") String ownerUid);
	
	/**
	 * It is documented for HomeItemGroups only, while add and remove take the uid of any item.
	 */
	@Operation
	@Description("Move a HomeItemGroup in the tree")
	public void move(@Description("uid of HomeItemGroup to move") String itemUid,
			@Description("uid of HomeItemGroup destination") String destUid);
}
