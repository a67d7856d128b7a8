/*
 * Builds, inspects and tears down a home model made of groups, KNX devices, subscriptions,
 * measures, variables and sequences, and registers itself as an OSGi functional item that offers
 * these commands. run builds the house from one of three sources: a house descriptor file, a
 * single root-group descriptor file, or a built-in layout. System properties read once at class
 * load choose the source, and an optional helper log stays open only for that call. Items are
 * found by name or uid through FIUtils and HomeItemCommandsHelper lookups on the bundle context,
 * so creation runs in an order where named items exist before groups are filled with them.
 * Devices, measures, variables, sequences and named subscriptions made from descriptor files carry
 * the GROUP_CMD tag, which clean uses as its removal filter; cleanAll repeats those removals with
 * a null filter.
 */
package com.welvera.domovea.homeitems.commands.services.impl;

import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.helper.service.GroupDescriptor;
import com.welvera.domovea.helper.service.HouseDescriptor;
import com.welvera.domovea.helper.service.JsonHelperService;
import com.welvera.domovea.helper.service.MeasureDescriptor;
import com.welvera.domovea.helper.service.SequenceVariableDescriptor;
import com.welvera.domovea.helper.service.SubscriptionDescriptor;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.commands.constants.HomeItemWebCommandsConstants;
import com.welvera.domovea.homeitems.commands.services.HomeItemWebCommands;
import com.welvera.domovea.homeitems.commands.utils.HomeItemCommandsHelper;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.services.impl.HomeItemAdminImpl;
import com.welvera.domovea.homeitems.utils.HomeItemInfos;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no service interfaces, so SCR does not publish it under any interface itself; activate
 * registers it as a functional item through register with fiAdmin, and deactivate undoes that.
 */
@Component(service = {})
public class HomeItemWebCommandsImpl extends AbstractFunctionalItem
		implements HomeItemWebCommands {
	
	// Boolean.valueOf yields true only for the text true in any letter case; an unset property
	// gives null text and so false. These three flags only matter for the built-in layout made by
	// createDefaultHouse.
	private static final Boolean ADD_LIGHTS_TXA610 = Boolean.valueOf(System.getProperty("welvera.domovea.commands.homeitems.add.lights.txa610"));
	private static final Boolean ADD_LIGHTS_TXA207 = Boolean.valueOf(System.getProperty("welvera.domovea.commands.homeitems.add.lights.txa207"));
	private static final Boolean ADD_SHUTTERS = Boolean.valueOf(System.getProperty("welvera.domovea.commands.homeitems.add.shutters"));
	// When set, the house file takes precedence over the home file in createHouse; with neither
	// set, the built-in layout is used. Both paths are turned into URLs through
	// jsonHelperService.getFileUrlFromFilePath.
	private static final String HOME_SETTINGS_PATH = System.getProperty("welvera.domovea.commands.homeitems.home.settings");
	private static final String HOUSE_SETTINGS_PATH = System.getProperty("welvera.domovea.commands.homeitems.house.settings");
	// Target of the helper log written during run; when unset no log is opened and printer stays
	// null.
	private static final String PRINTER_PATH = System.getProperty("welvera.domovea.commands.homeitems.home.log");
	// Tag attached to created measures, variables, sequences and named subscriptions; it matches
	// the (tags=GROUP_CMD) filter that clean removes by.
	private static final String[] FILTER_TAGS = { "GROUP_CMD" };

	/** LOGGER */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	// Non-null only between openPrinter and closePrinter inside run; other entry points that
	// create devices find it null and pass null on to createDevice.
	private PrintWriter printer; 

	public static final String HOME_ITEM_WEB_COMMANDS_UID = "fim:homeitems:Commands";

	/**
	 * CONSTRUCTOR.
	 */
	public HomeItemWebCommandsImpl() {
		super(HOME_ITEM_WEB_COMMANDS_UID);
	}

	/** Services */
	@Reference
	private FunctionalItemAdminSpi fiAdmin;
	@Reference
	HomeItemAdmin homeItemAdmin;
	@Reference
	DeviceManager deviceManager;
	@Reference
	SequenceAdmin sequenceAdmin;
	@Reference
	MeasuresAdmin measuresAdmin;
	@Reference
	VariableAdmin variableFactory;
	@Reference
	JsonHelperService jsonHelperService;

	/**
	 * Service activation
	 * 
	 * @param cc
	 *            the component context
	 */
	@Activate
	protected void activate(ComponentContext cc) {
		// Registers this component, under the UID given to the constructor, with the functional
		// item admin.
		this.register(cc.getBundleContext(), this.fiAdmin);
	}

	/**
	 * Service deactivation.
	 */
	@Deactivate
	protected void deactivate() {
		unregister();
	}

	@Override
	public void clean() {
		logger.debug("Start Clean");
		// The root group is removed first and without any filter, although the rest of the cleanup
		// only targets tagged items.
		this.cleanHouse();
		try {
			String filter = "(tags=GROUP_CMD)";
			// Removal runs sequences, variables, measures, devices, then groups; an
			// InvalidSyntaxException from any step skips all later steps, because one catch covers
			// them all.
			this.removeSequences(filter);
			this.removeVariables(filter);
			this.removeMeasures(filter);
			this.removeDevices(filter);
			this.removeGroups(filter);
		} catch (InvalidSyntaxException e) {
			logger.error(e.getMessage(),e);
		}
		logger.debug("End Clean");
	}

	@Override
	public void cleanAll() {
		logger.debug("Start CleanAll");
		this.cleanHouse();
		try {
			// Same order of removals as clean, but each call gets a null filter instead of the tag
			// filter.
			this.removeSequences(null);
			this.removeVariables(null);
			this.removeMeasures(null);
			this.removeDevices(null);
			this.removeGroups(null);
		} catch (InvalidSyntaxException e) {
			logger.error(e.getMessage(),e);
		}
		logger.debug("End CleanAll");
	}

	@Override
	public void run() {
		logger.debug("Start run");
		// The log file, if configured, is opened before the build and closed after it, so device
		// creation during createHouse receives a live printer.
		openPrinter();
		createHouse();
		closePrinter();
		logger.debug("End run");
	}

	@Override
	public void createLight(String knxAddressCommand, String knxAddressStatus, String name) {
		// With a root group the light is created inside the root's service callback and attached
		// to it; without a root it is created unattached.
		String uid = homeItemAdmin.getRootUid();
		if (uid != null) {
			FIUtils.withServiceByUid(homeItemAdmin.getRootUid(), HomeItemGroup.class, this.bundleContext, 
					(HomeItemGroup service) -> {
						createLightInGroup(knxAddressCommand, knxAddressStatus, name, service);
					});
		} else {
			createLightInGroup(knxAddressCommand, knxAddressStatus, name, null);
		}
	}

	@Override
	public void createDeviceWithJsonFile(String jsonFileRef) {
		String[] paths = { jsonFileRef };
		// parent is null, so the device is created and tagged but joins no group, and the log
		// prefix uses an empty parent name.
		this.addDevicesToParent(paths, null);
	}

	@Override
	public void createHouseWithJsonFile(String jsonFileRef) {
		if (jsonFileRef != null) {
			// Makes sure a root exists before its uid is read; a null reference skips everything,
			// including root creation.
			this.createRoot();
			String uidOfRoot = homeItemAdmin.getRootUid();
			if (uidOfRoot != null) {
				FIUtils.withServiceByUid(uidOfRoot, HomeItemGroup.class, bundleContext,
						(HomeItemGroup service) -> {
							try {
								this.createHouseWithUrl(
										this.jsonHelperService.getFileUrlFromFilePath(jsonFileRef),
										service);
							} catch (InvalidSyntaxException e) {
								logger.error(e.getMessage(),e);
							}
						});
			}
		}
	}

	@Override
	public void syncDevices() {
		this.syncAllDevices();
		// Blocks the caller for up to four seconds after asking every device to sync; an interrupt
		// ends the wait early.
		this.wait(4);
	}

	@Override
	public void show(String uid) {
		if (uid == null) {
			this.printGroupWithUid(this.homeItemAdmin.getRootUid());
		} else {
			this.printGroupWithUid(uid);
		}

	}

	@Override
	public void createGroup() {
		// Created with an empty property map, so the group has no item name until one is set.
		this.homeItemAdmin.create(HomeItemGroup.class.getName(), Collections.emptyMap());
	}

	@Override
	public void deleteGroup(String uid) {
		this.homeItemAdmin.remove(uid);
	}

	@Override
	public List<String> getParentUids(String uid) {
		return this.homeItemAdmin.getParents(uid);
	}

	@Override
	public List<String> getUidsOfItemsAddedToGroups() {
		return this.homeItemAdmin.getUidsOfItemsAlreadyAdded();
	}

	@Override
	public List<String> getUidsOfGroups() {
		// Requires the bound HomeItemAdmin to be HomeItemAdminImpl; any other implementation makes
		// this cast throw ClassCastException.
		return ((HomeItemAdminImpl)this.homeItemAdmin).getUidsOfGroups();
	}

	@Override
	public void add(String itemUid, String destUid) {
		// The element is added inside the destination group's service callback; show then logs
		// that group, or the not-found message if the lookup reports failure.
		FIUtils.withServiceByUid(destUid, HomeItemGroup.class, bundleContext, (HomeItemGroup service) -> {
			service.addElement(itemUid);
		});
		this.show(destUid);
	}

	@Override
	public void remove(String itemUid, String ownerUid) {
		FIUtils.withServiceByUid(ownerUid, HomeItemGroup.class, bundleContext, (HomeItemGroup service) -> {
			service.removeElement(itemUid);
		});
		this.show(ownerUid);
	}

	@Override
	public void move(String itemUid, String destUid) {
		// Afterwards the whole tree is logged from the root rather than only destUid.
		this.homeItemAdmin.moveGroupToGroupParent(itemUid, destUid);
		this.show(null);

	}
	
	private void openPrinter() {
		if (PRINTER_PATH != null) {
			try {
				// FileWriter with append false truncates any earlier log, so each run starts a
				// fresh file; on IOException the error is logged and printer stays null, which
				// turns off the log prefixes.
				this.printer = new PrintWriter(new FileWriter(PRINTER_PATH, false));
			} catch (IOException e) {
				logger.error("Open '{}' log file ERROR !!! {}", PRINTER_PATH, e);
			}
		}
	}

	private void closePrinter() {
		if (this.printer != null) {
			this.printer.close();
			// Reset to null so that device creation outside run never writes to a closed writer.
			this.printer = null;
		}
	}

	// Applies a group descriptor to an existing group and recurses depth-first into its subgroups.
	// Example: HOME with subgroup Floor1, which holds Kitchen. The root is named HOME and gets its
	// devices, then Floor1 is created and added to HOME. The same steps repeat for Floor1, so
	// Kitchen is created and added to Floor1. A null parent or descriptor ends that branch.
	private void completeParent(HomeItemGroup parent, GroupDescriptor descriptor) {
		if (parent == null || descriptor == null)
			return;

		// The item name is set first and then copied to the name through the helper, the same
		// pairing used for the created items here.
		parent.setItemName(descriptor.getName());
		HomeItemCommandsHelper.copyItemNameToName(parent);
		this.addDevicesToParent(descriptor.getDeviceSettingFilePaths(), parent);
		
		GroupDescriptor[] subgroups = descriptor.getSubgroupDescriptors();
		if (subgroups != null) {
			for (GroupDescriptor child : subgroups) {
				// A null result skips the child and its whole subtree; a non-null child property
				// map is modified in place by createGroup.
				HomeItemGroup hig = createGroup(child.getName(), child.getProperties());
				if (hig != null) {
					parent.addElement(hig.getUID());
					this.completeParent(hig, child);
				}
			}
		}
	}

	// A null path array is ignored; each path is handled on its own, so one failing file does not
	// stop the rest.
	private void addDevicesToParent(String[] devicePaths, HomeItemGroup parent) {
		if (devicePaths == null) 
			return;
		
		for(String devicePath: devicePaths) {
			this.addDeviceToParent(devicePath, parent);
		}
	}

	// Returns the created device, or null when path is null or creation throws IOException; the
	// device is attached only when both device and parent are non-null.
	private CommonDeviceFunctional addDeviceToParent(String path, HomeItemGroup parent) {
		CommonDeviceFunctional device = null;
		if (path != null) {
			try {
				// The prefix is written to the log just before createDevice is handed the same
				// printer.
				this.addPrefixWithParentToPrinter(parent == null ? "":parent.getItemName());
				logger.info("Create device with path : {}", path);
				// The GROUP_CMD tag argument is what lets clean find this device again.
				device = this.jsonHelperService.createDevice(
						this.jsonHelperService.getFileUrlFromFilePath(path), 
						"GROUP_CMD", 
						this.printer); 
				device = HomeItemCommandsHelper.copyItemNameToName(device);
			} catch (IOException e) {
				logger.error("Create Device with '{}' ERROR : {}", path, e);
			}

			if (device != null && parent != null)
				parent.addElement(device.getUID());
		}
		return device;
	}

	
	// Order matters here. The root descriptor builds the group tree first, then devices,
	// subscriptions, measures, variables and sequences are created. fillGroups and addExclusions
	// run last because they resolve groups and items by name. Subscriptions also look up their
	// device by name, so they follow createDevices.
	private void createHouseWithRootGroup(HouseDescriptor house, HomeItemGroup root) throws InvalidSyntaxException {
		if (house == null)
			return;
		
		if (root != null && house.getRootDescriptor() != null) {
			this.completeParent(root, house.getRootDescriptor());
		}
		// An IOException from any step is logged and skips all remaining steps;
		// InvalidSyntaxException propagates to the caller.
		try {
			createDevices(house.getDeviceSettingFilePaths());
			createSubscriptions(house.getSubscriptionSettingFilePaths());
			createMeasures(house.getMeasureSettingFilePaths());
			createVariables(house.getVariableSettingFilePaths());
			createSequences(house.getSequenceSettingFilePaths());
			fillGroups(house.getGroupsContents());
			addExclusions(house.getGroupsExclusions());
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
	}

	// Each entry maps a group name to item names. An unknown group name resolves to null and its
	// entry is skipped; a syntax error in the group lookup propagates and stops the remaining
	// entries.
	private void fillGroups(Map<String, String[]> contents) throws InvalidSyntaxException {
		if (contents != null) {
			for (Map.Entry<String, String[]> entry: contents.entrySet()) {
				this.addItemsToParent(entry.getValue(), 
						HomeItemCommandsHelper.getUidFromName(entry.getKey(), HomeItemGroup.class, bundleContext));
			}
		}
	}

	// Items whose names resolve to no uid are skipped; a syntax error for one item is logged and
	// the loop goes on with the next.
	private void addItemsToParent(String[] itemNames, String uidHomeItemGroup) {
		if (itemNames == null || uidHomeItemGroup == null)
			return;

		FIUtils.withServiceByUid(uidHomeItemGroup, HomeItemGroup.class, 
				bundleContext, (HomeItemGroup service) -> {
			for(String itemName: itemNames) {
				try {
					String uid = HomeItemCommandsHelper.getUidFromName(itemName, FunctionalItem.class, 
							bundleContext);
					if (uid != null) {
						service.addElement(uid);
					}
				} catch (InvalidSyntaxException e) {
					logger.error(e.getMessage(),e);
				}
			}
		});
	}

	// Same name resolution as fillGroups, but each found item is excluded from the group instead
	// of added.
	private void addExclusions(Map<String, String[]> exclusions) throws InvalidSyntaxException {
		if (exclusions != null) {
			for (Map.Entry<String, String[]> entry: exclusions.entrySet()) {
				this.excludeItemsToParent(entry.getValue(), 
						HomeItemCommandsHelper.getUidFromName(entry.getKey(), HomeItemGroup.class, bundleContext));
			}
		}
	}


	private void excludeItemsToParent(String[] itemNames, String uidHomeItemGroup) {
		if (itemNames == null || uidHomeItemGroup == null)
			return;

		FIUtils.withServiceByUid(uidHomeItemGroup, HomeItemGroup.class, bundleContext, (HomeItemGroup service) -> {
			for(String itemName: itemNames) {
				try {
					String uid = HomeItemCommandsHelper.getUidFromName(itemName, FunctionalItem.class, bundleContext);
					if (uid != null) {
						service.excludeElement(uid);
					}

				} catch (InvalidSyntaxException e) {
					logger.error(e.getMessage(),e);
				}
			}
		});
	}
	
	// Devices created here join no group; they are attached later by name through fillGroups. A
	// path that resolves to a null URL is skipped.
	private void createDevices(String[] paths) throws IOException {
		if (paths != null) {
			for (String path: paths) {
				URL url = this.jsonHelperService.getFileUrlFromFilePath(path);
				if (url != null) {
					logger.info("CREATE DEVICE WITH PATH : {}", path);
					// The parent name is empty because these devices have no group when they are
					// created.
					this.addPrefixWithParentToPrinter("");
					HomeItemCommandsHelper.copyItemNameToName(this.jsonHelperService.createDevice(
							url, "GROUP_CMD", this.printer));
				}
			}
		}
	}

	// For a SubscriptionMeasureItem the device name is resolved to a uid and stored as its tariff
	// item; an unknown device name leaves that unset.
	private void completeSubscriptionWithNameAndDeviceName(MeasureItem subscription, String name, String deviceName)
			throws InvalidSyntaxException {
		if (subscription == null)
			return;

		if (subscription instanceof SubscriptionMeasureItem) {
			String deviceUid = HomeItemCommandsHelper.getUidFromName(deviceName, CommonDeviceFunctional.class, bundleContext);
			if (deviceUid != null) {
				((SubscriptionMeasureItem)subscription).setItemTariffUid(deviceUid);
			}
		}
		// Only a named subscription is tagged and renamed, so an unnamed one lacks the tag that
		// clean filters on.
		if (name != null) {
			subscription.setItemName(name);
			HomeItemCommandsHelper.addTagsToFunctionItem(FILTER_TAGS, subscription);
			HomeItemCommandsHelper.copyItemNameToName(subscription);
		}
	}

	private void createSubscriptionWithDescriptor(SubscriptionDescriptor subscriptionDescriptor) 
			throws InvalidSyntaxException {
		if (subscriptionDescriptor != null) {
			String subscriptionTemplate = subscriptionDescriptor.getTemplate();
			if (subscriptionTemplate != null) {
				// A descriptor without a template creates nothing.
				MeasureItem subscription = this.measuresAdmin.createSubscriptionByTemplateId(subscriptionTemplate);
				this.completeSubscriptionWithNameAndDeviceName(subscription, 
						subscriptionDescriptor.getName(),
						subscriptionDescriptor.getDeviceName());
			}
		}
	}

	private void createSubscriptionWithUrl(URL url) throws IOException, InvalidSyntaxException {
		if (url != null) {
			this.createSubscriptionWithDescriptor(this.jsonHelperService.getSubscriptionDescriptorFromURL(url));
		}
	}

	private void createSubscriptions(String[] paths) throws IOException, InvalidSyntaxException {
		if (paths != null) {
			for (String path: paths) {
				logger.info("CREATE SUBSCRIPTION WITH PATH : {}", path);
				this.createSubscriptionWithUrl(this.jsonHelperService.getFileUrlFromFilePath(path));
			}
		}
	}

	// The helper turns the descriptor into creation properties using the bundle context; a null
	// result means no measure is created.
	private void createMeasureWithDescriptor(MeasureDescriptor measureDescriptor) throws InvalidSyntaxException {
		Map<String, String> properties = HomeItemCommandsHelper.measureDescriptorToProperties(
				measureDescriptor, bundleContext);
		if (properties != null) {
			MeasureItem measure = this.measuresAdmin.createMeasure(properties);
			HomeItemCommandsHelper.addTagsToFunctionItem(FILTER_TAGS, measure);
			HomeItemCommandsHelper.copyItemNameToName(measure);
		}
	}

	private void createMeasureWithUrl(URL url) throws IOException, InvalidSyntaxException {
		if (url != null) {
			createMeasureWithDescriptor(this.jsonHelperService.getMeasureDescriptorFromURL(url));
		}
	}

	private void createMeasures(String[] paths) throws IOException, InvalidSyntaxException {
		if (paths != null) {
			for (String path: paths) {
				logger.info("CREATE MEASURE WITH PATH : {}", path);
				this.createMeasureWithUrl(jsonHelperService.getFileUrlFromFilePath(path));
			}
		}
	}

	private void createVariables(String[] paths) throws IOException {
		if (paths == null)
			return;

		for (String path: paths) {
			URL url = this.jsonHelperService.getFileUrlFromFilePath(path);
			if (url != null) {
				logger.info("CREATE VARIABLE WITH PATH : {}", path);
				// Each variable is built from the descriptor's class name and properties, then
				// tagged and renamed like measures.
				SequenceVariableDescriptor variableDescriptor = this.jsonHelperService.getSequenceVariableDescriptorFromURL(url);
				if (variableDescriptor != null) {
					FunctionalItem fi = this.variableFactory.create(
							variableDescriptor.getClassName(), 
							variableDescriptor.getProperties());
					HomeItemCommandsHelper.addTagsToFunctionItem(FILTER_TAGS, fi);
					HomeItemCommandsHelper.copyItemNameToName(fi);
				}
			}
		}
	}

	private void createSequences(String[] paths) throws IOException {
		if (paths == null)
			return;

		for (String path: paths) {
			URL url = this.jsonHelperService.getFileUrlFromFilePath(path);
			if (url != null) {
				logger.info("CREATE SEQUENCE WITH PATH : {}", path);
				// A null property map from the helper skips the sequence.
				Map<String, Object> properties = HomeItemCommandsHelper.sequenceDescriptorToProperties(
						this.jsonHelperService.getSequenceDescriptorFromURL(url), bundleContext);
				if (properties != null) {
					Sequence sequence = this.sequenceAdmin.create(Sequence.class.getName(), properties);
					HomeItemCommandsHelper.addTagsToFunctionItem(FILTER_TAGS, sequence);
				}
			}
		}
	}

	// Writes a prefix with no line end. For parent Kitchen it writes HELPER_DEVICE, a tab, Kitchen
	// in single quotes, and a tab. It is flushed at once so it is written out before createDevice
	// uses the printer.
	private void addPrefixWithParentToPrinter(String parentName) {
		if (printer != null) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("HELPER_DEVICE");
			sBuilder.append("\t'");
			sBuilder.append(parentName);
			sBuilder.append("'\t");
			printer.write(sBuilder.toString());
			printer.flush();
		}
	}


	// Counts down one second at a time and logs the seconds left: wait(4) logs 4, 3, 2, 1 and
	// returns after about four seconds.
	private void wait(int seconds) {
		int sec = seconds;
		while (sec > 0) {
			logger.error(">>>>>>>>>>>>>>>>>>>> Wait {} sec...", sec);
			try {
				Thread.sleep(1000);
				// sec goes down only after a full sleep; an interrupt breaks out with the
				// remaining seconds unspent.
				sec--;
			} catch (InterruptedException e) {
				logger.error(">>>>>>>>>>>>>>>>>>>> Wait -> {}", e);
				break;
			}
		}
	}

	private void syncAllDevices() {
		// Visits every registered CommonDeviceFunctional service and asks each one to sync.
		FIUtils.forEachServiceByClass(CommonDeviceFunctional.class, this.bundleContext, (CommonDeviceFunctional service) -> {
			this.logger.error("Device found : {}", service.getItemName(), service.getUID());
			service.syncDevice();
		});
	}
	
	// Logs the group's full info tree, indented with tabs; when the lookup returns false, the
	// not-found message is logged instead.
	public void printGroupWithUid(String uid) {
		if (uid == null)
			logger.info("\n\n\nERROR printGroupWithUid (uid ==null)\n\n");
		else {
			if (!FIUtils.withServiceByUid(uid, HomeItemGroup.class, this.bundleContext, (HomeItemGroup service) -> {
				String infos = HomeItemInfos.stringWithAllInfos(
						HomeItemInfos.getAllInfos(service, this.bundleContext), 
						"\t");
				logger.info("\n\n\n{}", infos);
			})) {
				logger.info("\n\n\nERROR printGroupWithUid (Group with uid={} NOT FOUND)\n", uid);
			}
		}
	}
	
	// Creates the root if it is missing, then picks one source inside the root's callback: the
	// house file, else the home file, else the built-in layout.
	private void createHouse() {
		this.createRoot();
		String uidOfRoot = homeItemAdmin.getRootUid();
		if (uidOfRoot != null) {
			FIUtils.withServiceByUid(uidOfRoot, HomeItemGroup.class,
					this.bundleContext, (HomeItemGroup service) -> {
						if (HOUSE_SETTINGS_PATH != null) {
							try {
								createHouseWithUrl(
										jsonHelperService.getFileUrlFromFilePath(HOUSE_SETTINGS_PATH),
										service);
							} catch (InvalidSyntaxException e) {
								logger.error(e.getMessage(),e);
							}
						} else if (HOME_SETTINGS_PATH != null) {
							// A home file holds one group descriptor applied to the root, so it
							// yields only groups and their device files, none of the house-level
							// lists.
							createHomeWithUrl(
									jsonHelperService.getFileUrlFromFilePath(HOME_SETTINGS_PATH),
									service);
						} else {
							this.createDefaultHouse(service);
						}
					});
		} else {
			logger.error("HomeItemWebCommandsImpl::createHouse ERROR : No Root");
		}
	}

	private void createHouseWithUrl(URL url, HomeItemGroup root) throws InvalidSyntaxException {
		if (url != null) {
			try {
				this.createHouseWithRootGroup(
						this.jsonHelperService.getHouseDescriptorFromURL(url), root);
			} catch (IOException e) {
				logger.error("House descriptor not found !!! {}", e);
			}
		}
	}

	private void createHomeWithUrl(URL url, HomeItemGroup root) {
		if (url != null) {
			try {
				this.completeParent(root,
						this.jsonHelperService.getGroupDescriptorFromURL(url));
			} catch (IOException e) {
				logger.error("Root group descriptor not found !!! {}", e);
			}
		}
	}

	// Groups are kept by item name so the link and device tables can refer to them by name; the
	// root is stored under HOME.
	private void createDefaultHouse(HomeItemGroup root) {
		Map<String, HomeItemGroup> groupsByName = new HashMap<>();

		root.setItemName("HOME");
		groupsByName.put(root.getItemName(), root);


		// A null group from createGroupWithName is left out of the map.
		for (String name: HomeItemWebCommandsConstants.SUBGROUP_NAMES) {
			HomeItemGroup hig = this.homeItemAdmin.createGroupWithName(name);
			if (hig != null) {
				groupsByName.put(hig.getItemName(), hig);
			}
		}

		// Each link holds a parent name and a child name, and the child is added to the parent.
		// Both names must be in the map, or get returns null and the call throws
		// NullPointerException.
		for (String[] link : HomeItemWebCommandsConstants.SUBGROUP_LINKS) {
			groupsByName.get(link[0]).addElement(groupsByName.get(link[1]).getUID());
		}

		if (ADD_LIGHTS_TXA610) {
			this.addLightsInGroups(HomeItemWebCommandsConstants.LIGHTS_TXA610, groupsByName);
		}
		if (ADD_LIGHTS_TXA207) {
			this.addLightsInGroups(HomeItemWebCommandsConstants.LIGHTS_TXA207A, groupsByName);
		}
		if (ADD_SHUTTERS) {
			this.addShuttersInGroups(HomeItemWebCommandsConstants.SHUTTERS, groupsByName);
		}

		this.createKnxDevicesInGroup(groupsByName.get("HOME"));
	}

	private void createRoot() {
		String uid = this.homeItemAdmin.getRootUid();
		// Creates a root only when none exists, so repeated calls reuse the current root.
		if (uid == null) {
			HomeItemCommandsHelper.copyItemNameToName(this.homeItemAdmin.createGroupWithName("HOME"));
		} 
	}

	// A non-null properties map is changed in place: itemName is put into the caller's map.
	private HomeItemGroup createGroup(String name, Map<String, String> properties) {
		Map<String, String> creationProperties;
		if (properties == null) {
			creationProperties = new HashMap<>();
		} else {
			creationProperties = properties;
		}
		creationProperties.put("itemName", name);
		
		return (HomeItemGroup) HomeItemCommandsHelper.copyItemNameToName(
				this.homeItemAdmin.create(HomeItemGroup.class.getName(), creationProperties));
	}

	// Each row holds, in order, the up/down command, stop command, opened status, closed status,
	// device name and group name. A group name missing from the map leaves the shutter unattached.
	private void addShuttersInGroups(String[][] shutterDescriptors, Map<String, HomeItemGroup> groupsByName) {
		for (String[] descriptor: shutterDescriptors) {
			createShutterInGroup(descriptor[0], descriptor[1], descriptor[2], descriptor[3], descriptor[4],
					groupsByName.get(descriptor[5]));
		}
	}

	// Each row holds command address, status address, device name and group name; a group name
	// missing from the map leaves the light unattached.
	private void addLightsInGroups(String[][] lightDescriptors,	Map<String, HomeItemGroup> groupsByName) {
		for (String[] descriptor: lightDescriptors) {
			createLightInGroup(descriptor[0], descriptor[1], descriptor[2], 
					groupsByName.get(descriptor[3]));
		}
	}

	private void createShutterInGroup(String knxAddressCommandUpDown,
			String knxAddressCommandStop, String knxAddressOpenedStatus,
			String knxAddressClosedStatus, String name, HomeItemGroup group) {
		CommonDeviceFunctional device = this.deviceManager.createDevice(
				"KNX", "SHUTTER_BLINDS", null);
		if (device != null) {
			device.setItemName(name);
			device = HomeItemCommandsHelper.copyItemNameToName(device);
			List<DeviceConfigurationBean> configuration = new ArrayList<DeviceConfigurationBean>();
			// The address text, three parts split by '/', is converted to an int whose decimal
			// string is stored under the configuration key.
			int iKnxAddress = KnxUtil.toAddress(knxAddressCommandUpDown, 3, '/');
			DeviceConfigurationUtils.addEntry(configuration, "shutter.dp_updown_command.address", Integer.toString(iKnxAddress));
			iKnxAddress = KnxUtil.toAddress(knxAddressCommandStop, 3, '/');
			DeviceConfigurationUtils.addEntry(configuration, "shutter.dp_stop_stepupdownslats_command.address", Integer.toString(iKnxAddress));
			// Status addresses are added only when both are non-empty; if either is missing, the
			// shutter gets only the two command entries.
			if (knxAddressOpenedStatus != null && !knxAddressOpenedStatus.isEmpty() && knxAddressClosedStatus != null && !knxAddressClosedStatus.isEmpty()) {
				iKnxAddress = KnxUtil.toAddress(knxAddressOpenedStatus, 3, '/');
				DeviceConfigurationUtils.addEntry(configuration, "shutter.dp_opened_status.address", Integer.toString(iKnxAddress));
				iKnxAddress = KnxUtil.toAddress(knxAddressClosedStatus, 3, '/');
				DeviceConfigurationUtils.addEntry(configuration, "shutter.dp_closed_status.address", Integer.toString(iKnxAddress));
			}
			// The full configuration list is applied in one call after all entries are collected.
			device.setConfigurationInternal(configuration);
			if (group != null) {
				String deviceUid = device.getUID();
				if (deviceUid != null) {
					group.addElement(deviceUid);
				}
			}
		}
	}

	private void createLightInGroup(String knxAddressCommand, String knxAddressStatus, String name, HomeItemGroup group) {
		CommonDeviceFunctional device = this.deviceManager.createDevice(
				"KNX", "LIGHT", null);
		if (device != null) {
			device.setItemName(name);
			device = HomeItemCommandsHelper.copyItemNameToName(device);
			List<DeviceConfigurationBean> configuration = new ArrayList<DeviceConfigurationBean>();
			int iKnxAddressCommand = KnxUtil.toAddress(knxAddressCommand, 3, '/');
			DeviceConfigurationUtils.addEntry(configuration, "onoff.dp_activate.address", Integer.toString(iKnxAddressCommand));
			// The status address is optional; a null or empty one leaves only the command entry.
			if (knxAddressStatus != null && !knxAddressStatus.isEmpty()) {
				int iKnxAddressStatus = KnxUtil.toAddress(knxAddressStatus, 3, '/');
				DeviceConfigurationUtils.addEntry(configuration, "onoff.dp_status.address", Integer.toString(iKnxAddressStatus));
			}
			device.setConfigurationInternal(configuration);
			if (group != null) {
				String deviceUid = device.getUID();
				if (deviceUid != null) {
					group.addElement(deviceUid);
				}
			}
			
		}
	}

	private void createKnxDevicesInGroup(HomeItemGroup group) {
		Map<String, String> properties = new HashMap<String, String>();
		Map<String, String> configuration = new HashMap<String, String>();
		int count = 0;
		String namePrefix = "Light_";
		String type = "LIGHT";
		// Configuration applied to each created device
		configuration.put("onoff.dp_activate.address", "0/0/0");
		configuration.put("onoff.dp_status.address", "0/0/1");
		while (count > 0) {
			// Set properties
			properties.put("itemName", namePrefix + count);
			count--;
			// Create device
			CommonDeviceFunctional device = this.deviceManager.createDevice(
					"KNX", type, properties);
			if (device != null) {
				// Rename knx device
				device = HomeItemCommandsHelper.copyItemNameToName(device);
				// Create DeviceConfigurationBeans according to configuration
				List<DeviceConfigurationBean> dcbs = new ArrayList<DeviceConfigurationBean>();
				for (Map.Entry<String, String> e : configuration.entrySet()) {
					DeviceConfigurationUtils.addEntry(dcbs, e.getKey(), e.getValue());
					device.setConfigurationInternal(dcbs);
				}
				String deviceUid = device.getUID();
				if (group != null && deviceUid != null) {
					group.addElement(deviceUid);
				}

			}
		}
	}

	// Removes the root group by its current uid, then logs from the root again.
	private void cleanHouse() {
		this.homeItemAdmin.remove(homeItemAdmin.getRootUid());
		this.show(null);
	}

	// Each remove method visits the services of one type that match filter and removes each
	// through the admin that owns that type, by uid.
	private void removeSequences(String filter) throws InvalidSyntaxException {
		FIUtils.forEachServiceByFilter(filter, Sequence.class, bundleContext, (Sequence service) -> {
			this.sequenceAdmin.remove(service.getUID());
		});
	}

	private void removeMeasures(String filter) throws InvalidSyntaxException {
		FIUtils.forEachServiceByFilter(filter, MeasureItem.class, bundleContext, (MeasureItem service) -> {
			this.measuresAdmin.remove(service.getUID());
		});
	}

	private void removeDevices(String filter) throws InvalidSyntaxException {
		FIUtils.forEachServiceByFilter(filter, CommonDeviceFunctional.class, bundleContext, 
				(CommonDeviceFunctional service) -> {
			this.deviceManager.removeDevice(service.getUID());
		});
	}

	private void removeVariables(String filter) throws InvalidSyntaxException {
		FIUtils.forEachServiceByFilter(filter, Variable.class, bundleContext, (Variable service) -> {
			this.variableFactory.remove(service.getUID());
		});
	}

	private void removeGroups(String filter) throws InvalidSyntaxException {
		FIUtils.forEachServiceByFilter(filter, HomeItemGroup.class, bundleContext, (HomeItemGroup service) -> {
			this.homeItemAdmin.remove(service.getUID());
		});
	}

}
