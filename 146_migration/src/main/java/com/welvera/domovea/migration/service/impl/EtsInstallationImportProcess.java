package com.welvera.domovea.migration.service.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.devices.enums.ShutterOpenStateIndicationTypeEnum;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.ets.DeviceParameter;
import com.welvera.domovea.mapping.ets.EtsAddressMapping;
import com.welvera.domovea.mapping.ets.EtsDeviceAddressMapping;
import com.welvera.domovea.mapping.ets.EtsDeviceMapping;
import com.welvera.domovea.mapping.ets.ValueIf;
import com.welvera.domovea.mapping.ets.When;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.ets.EtsXmlUtils;
import com.welvera.domovea.migration.ets.knxproj.AbstractJAXBBuildingPartOrSpace;
import com.welvera.domovea.migration.ets.knxproj.ApplicationProgram;
import com.welvera.domovea.migration.ets.knxproj.ApplicationProgramRef;
import com.welvera.domovea.migration.ets.knxproj.Area;
import com.welvera.domovea.migration.ets.knxproj.CatalogItem;
import com.welvera.domovea.migration.ets.knxproj.ComObjectInstanceRef;
import com.welvera.domovea.migration.ets.knxproj.Connector;
import com.welvera.domovea.migration.ets.knxproj.DeviceInstance;
import com.welvera.domovea.migration.ets.knxproj.GroupAddress;
import com.welvera.domovea.migration.ets.knxproj.GroupAddresses;
import com.welvera.domovea.migration.ets.knxproj.GroupRange;
import com.welvera.domovea.migration.ets.knxproj.GroupRanges;
import com.welvera.domovea.migration.ets.knxproj.Hardware;
import com.welvera.domovea.migration.ets.knxproj.Hardware2Program;
import com.welvera.domovea.migration.ets.knxproj.Installation;
import com.welvera.domovea.migration.ets.knxproj.Knx;
import com.welvera.domovea.migration.ets.knxproj.Line;
import com.welvera.domovea.migration.ets.knxproj.ParameterInstanceRef;
import com.welvera.domovea.migration.ets.knxproj.ParameterRef;
import com.welvera.domovea.migration.ets.knxproj.Product;
import com.welvera.domovea.migration.ets.knxproj.Project;
import com.welvera.domovea.migration.ets.knxproj.Static;
import com.welvera.domovea.migration.ets.knxproj.Topology;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import process for ETS project installation and topology.
 *
 */
public class EtsInstallationImportProcess extends AbstractImportProcess {

	/**
	 * Pattern for extracting the ComObject ID.
	 */
	private static final String								COMOBJECT_REF_REF_REGEX			= "M-.{4}_A-[^_]+_O-(\\d+)_R-\\d+";

	/**
	 * Pattern for extracting the ComObject ID.
	 */
	private static final Pattern							COMOBJECT_REF_REF_PATTERN		= Pattern.compile(COMOBJECT_REF_REF_REGEX);

	/**
	 * Pattern for extracting the ComObject ID.
	 */
	private static final String								COMOBJECTINSTANCE_REF_REF_REGEX	= "O-(\\d+)_R-\\d+";

	/**
	 * Pattern for extracting the ComObject ID.
	 */
	private static final Pattern							COMOBJECTINSTANCE_REF_REF_PATTERN	= Pattern.compile(COMOBJECTINSTANCE_REF_REF_REGEX);

	/**
	 * Pattern to check for a method call.
	 */
	private static final Pattern							METHOD_CALL_PATTERN				= Pattern.compile("\\$\\{(.*)\\((.*)\\)\\}", Pattern.CASE_INSENSITIVE);

	/**
	 * Logger.
	 */
	private static Logger									logger							= LoggerFactory.getLogger(EtsInstallationImportProcess.class);

	/**
	 * The mapping service.
	 */
	private MappingService									mappingService;

	/**
	 * Device manager.
	 */
	private DeviceManager									deviceManager;

	/**
	 * The home item admin service.
	 */
	private HomeItemAdmin									homeItemAdmin;

	/**
	 * All hardware instances.
	 */
	private List<Hardware>									hardwares;

	/**
	 * All catalog items.
	 */
	private List<CatalogItem>								catalogItems;

	/**
	 * All application programs.
	 */
	private List<ApplicationProgram>						applicationPrograms;

	/**
	 * Knx element in project file.
	 */
	private Knx												knx;

	/**
	 * Project from which we are importing.
	 */
	private Project											project;

	/**
	 * Adds two lists of {@link AbstractJAXBBuildingPartOrSpace}.
	 *
	 * @param list
	 *            First list. Can be <b>null</b>.
	 * @param added
	 *            Second list. Can be <b>null</b>.
	 */
	private static void addAll(List list, List added) {
		// A null on either side adds nothing and does not throw.
		if (list != null && added != null) {
			list.addAll(added);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param importService
	 *            The import service.
	 * @param mappingService
	 *            The mapping service.
	 * @param deviceManager
	 *            The device manager to use.
	 * @param homeItemAdmin
	 *            The home item admin service.
	 * @param hardwares
	 *            All hardware instances in project.
	 * @param catalogItems
	 *            All catalogitems in project.
	 * @param applicationPrograms
	 *            All application programs in project.
	 * @param knx
	 *            Knx element in project file.
	 * @param project
	 *            Project we are importing from.
	 */
	public EtsInstallationImportProcess(ImportService importService, MappingService mappingService, DeviceManager deviceManager,
			HomeItemAdmin homeItemAdmin, List<Hardware> hardwares, List<CatalogItem> catalogItems,
			List<ApplicationProgram> applicationPrograms, Knx knx, Project project) {
		super(importService);
		this.mappingService = mappingService;
		this.deviceManager = deviceManager;
		this.homeItemAdmin = homeItemAdmin;
		this.hardwares = ObjectUtils.clone(hardwares);
		this.catalogItems = ObjectUtils.clone(catalogItems);
		this.applicationPrograms = ObjectUtils.clone(applicationPrograms);
		this.knx = knx;
		this.project = project;
	}

	/**
	 * Starts the import process.
	 *
	 * @param installation
	 *            The installation to import.
	 * @param rootHomeItemGroup
	 *            The root group to import into.
	 * @return An {@link EtsImportResult} object containing all needed information to treat the rest of the ETS file. Cannot be
	 *         <b>null</b>.
	 * @throws JAXBException
	 *             if an error occurred while unmarshalling mapping XML file.
	 */
	public EtsImportResult startImport(Installation installation, HomeItemGroup rootHomeItemGroup) throws JAXBException {
		List<DeviceInstance> deviceInstances = findAllDeviceInstances(installation);
		Map<String, GroupAddress> groupAddressMap = findAllGroupAddresses(installation);
		List<AbstractJAXBBuildingPartOrSpace> installationRoots = findAllBuildingRoots(installation);
		// Devices must be created before the groups, because startImport then adds every created
		// device's UID to the root group.
		Map<String, List<CommonDeviceFunctional>> createdDevices = createDevicesForETSInstallation(deviceInstances, groupAddressMap);
		createGroupsForInstallation(rootHomeItemGroup, installationRoots, createdDevices);
		// Every device ends up directly in the root group, whatever building part or space it
		// belongs to.
		addAllDevicesToRootGroup(rootHomeItemGroup, createdDevices);
		return new EtsImportResult(groupAddressMap);
	}

	/**
	 * Adds all given devices to the given group.
	 *
	 * @param rootHomeItemGroup
	 *            The group to be completed.
	 * @param createdDevices
	 *            The devices to be added in the group.
	 */
	private static void addAllDevicesToRootGroup(HomeItemGroup rootHomeItemGroup, Map<String, List<CommonDeviceFunctional>> createdDevices) {
		addDevicesToGroup(rootHomeItemGroup, createdDevices);
	}

	/**
	 * Finds all DeviceInstances in the installation.
	 *
	 * @param installation
	 *            The installation where to find all DevicesInstances.
	 * @return A list containing all device instances in the installation. An empty list if no device instance found. Cannot
	 *         be <b>null</b>.
	 */
	private static List<DeviceInstance> findAllDeviceInstances(Installation installation) {
		List<DeviceInstance> deviceInstances = new ArrayList<>();
		Topology topology = installation.getTopology();
		if (topology != null) {
			findAllDeviceInstancesInTopology(topology, deviceInstances);
		}
		return deviceInstances;
	}

	/**
	 * Finds all DeviceInstances in the topology.
	 *
	 * @param topology
	 *            The topology where to find all DevicesInstances.
	 * @param deviceInstances
	 *            The list into which adding all devices.
	 */
	private static void findAllDeviceInstancesInTopology(Topology topology, List<DeviceInstance> deviceInstances) {
		for (Area area : topology.getAreas()) {
			findAllDeviceInstancesInArea(area, deviceInstances);
		}
	}

	/**
	 * Finds all DeviceInstances in the area.
	 *
	 * @param area
	 *            The area to search into.
	 * @param deviceInstances
	 *            The list into which adding all devices.
	 */
	private static void findAllDeviceInstancesInArea(Area area, List<DeviceInstance> deviceInstances) {
		for (Line line : area.getLines()) {
			List<DeviceInstance> deviceList = line.getDeviceInstances();
			if (deviceList != null) {
				deviceInstances.addAll(deviceList);
			}
		}
	}

	/**
	 * Finds all GroupAddresses in the installation.
	 *
	 * @param installation
	 *            The installation where to find all GroupAddresses.
	 * @return A map containing all group addresses in the installation. An empty map if no group address found. Cannot
	 *         be <b>null</b>.
	 */
	private static Map<String, GroupAddress> findAllGroupAddresses(Installation installation) {
		Map<String, GroupAddress> groupAddressMap = new HashMap<>();
		GroupAddresses groupAddressesFromInstallation = installation.getGroupAddresses();
		// A null GroupAddresses element is allowed and adds nothing.
		findAllGroupAddresses(groupAddressesFromInstallation, groupAddressMap);
		GroupAddresses groupAddressesFromTopology = installation.getTopology().getGroupAddresses();
		// Topology addresses are read after installation addresses, so on a shared ID the topology
		// entry wins. The topology must be non-null here.
		findAllGroupAddresses(groupAddressesFromTopology, groupAddressMap);
		return groupAddressMap;
	}

	/**
	 * Adds all group addresses found in the given element to the map.
	 *
	 * @param groupAddresses
	 *            The group addresses element. Can be <b>null</b>.
	 * @param groupAddressMap
	 *            Map to fill with group addresses.
	 */
	private static void findAllGroupAddresses(GroupAddresses groupAddresses, Map<String, GroupAddress> groupAddressMap) {
		if (groupAddresses != null) {
			List<GroupRanges> groupRangesList = groupAddresses.getGroupRangesList();
			recursiveAddGroupAddressesFromGroupRangesList(groupRangesList, groupAddressMap);
			List<GroupRange> groupRangeList = groupAddresses.getGroupRangeList();
			recursiveAddGroupAddressesFromGroupRangeList(groupRangeList, groupAddressMap);
		}
	}

	/**
	 * Adds the group addresses of every group range in the given list of group ranges elements.
	 *
	 * @param groupRangesList
	 *            The group ranges elements. Can be <b>null</b>.
	 * @param groupAddressMap
	 *            Map to fill with group addresses.
	 */
	private static void recursiveAddGroupAddressesFromGroupRangesList(List<GroupRanges> groupRangesList,
			Map<String, GroupAddress> groupAddressMap) {
		if (groupRangesList != null) {
			for (GroupRanges groupRanges : groupRangesList) {
				for (GroupRange groupRange : groupRanges.getGroupRanges()) {
					recursiveAddGroupAddresses(groupRange, groupAddressMap);
				}
			}
		}
	}

	/**
	 * Adds the group addresses of every group range in the given list.
	 *
	 * @param groupRangeList
	 *            The group ranges. Can be <b>null</b>.
	 * @param groupAddressMap
	 *            Map to fill with group addresses.
	 */
	private static void recursiveAddGroupAddressesFromGroupRangeList(List<GroupRange> groupRangeList,
			Map<String, GroupAddress> groupAddressMap) {
		if (groupRangeList != null) {
			for (GroupRange groupRange : groupRangeList) {
				recursiveAddGroupAddresses(groupRange, groupAddressMap);
			}
		}
	}

	/**
	 * Recursively process all groupRange and/or groupAddress to map them. This method can be called with a groupRange or a
	 * groupAddressRange.
	 *
	 * @param groupRange
	 *            Group range containing sub-elements.
	 * @param groupAddressesMap
	 *            Map to fill with group addresses, mapped against their IDs.
	 */
	private static void recursiveAddGroupAddresses(GroupRange groupRange, Map<String, GroupAddress> groupAddressesMap) {

		List<GroupRange> groupRanges = groupRange.getGroupRanges();
		if (groupRanges != null) {
			for (GroupRange subGroupRange : groupRanges) {
				recursiveAddGroupAddresses(subGroupRange, groupAddressesMap);
			}
		}

		List<GroupAddress> groupAddressList = groupRange.getGroupAddresses();
		if (groupAddressList != null) {
			for (GroupAddress groupAddress : groupAddressList) {
				// Entries are keyed by ID, so a duplicate ID overwrites the earlier entry. Nested
				// ranges are put before the range's own addresses.
				groupAddressesMap.put(groupAddress.getId(), groupAddress);
			}
		}
	}

	/**
	 * Finds all building parts and spaces roots of the installation.
	 *
	 * @param installation
	 *            The installation from which retrieving roots.
	 * @return A list of building roots. Cannot be <b>null</b>.
	 */
	private static List<AbstractJAXBBuildingPartOrSpace> findAllBuildingRoots(Installation installation) {
		List<AbstractJAXBBuildingPartOrSpace> roots = new ArrayList<>();
		addAll(roots, installation.getBuildingParts());
		addAll(roots, installation.getSpaces());
		Topology topology = installation.getTopology();
		// The topology must be non-null here, unlike in findAllDeviceInstances, which tolerates
		// its absence.
		addAll(roots, topology.getBuildingParts());
		addAll(roots, topology.getSpaces());
		return roots;
	}

	/**
	 * Creates every devices of the ETS installation (creates devices without adding them in Groups).
	 *
	 * @param deviceInstances
	 *            Device instances.
	 * @param groupAddressMap
	 *            Group addresses map.
	 * @return A map containing all devices instances mapped against their ID. Cannot be <b>null</b>.
	 * @throws JAXBException
	 *             if an error occurred while unmarshalling mapping XML file.
	 */
	private Map<String, List<CommonDeviceFunctional>> createDevicesForETSInstallation(List<DeviceInstance> deviceInstances,
			Map<String, GroupAddress> groupAddressMap) throws JAXBException {
		// Progress step 20 counts device instances, one tick per instance, whether or not any
		// device was created for it.
		importService.setTotalProgress(20, deviceInstances.size());
		importService.setCurrentProgress(20, 0);
		Map<String, List<CommonDeviceFunctional>> created = new HashMap<>();
		int deviceInstanceCount = 0;
		for (DeviceInstance deviceInstance : deviceInstances) {
			List<CommonDeviceFunctional> devices = createDevicesForDeviceInstance(deviceInstance, groupAddressMap);
			// Instances that produced no device are still stored, with an empty list.
			if (devices != null) {
				created.put(deviceInstance.getId(), devices);
			}
			importService.setCurrentProgress(20, ++deviceInstanceCount);
		}
		return created;
	}

	/**
	 * Creates all groups of the installation.
	 *
	 * @param rootHomeItemGroup
	 *            The group into which creating all other groups for this installation.
	 * @param installationRoots
	 *            The different roots to import.
	 * @param createdDevices
	 *            Created devices to bind to groups.
	 */
	private void createGroupsForInstallation(HomeItemGroup rootHomeItemGroup, List<AbstractJAXBBuildingPartOrSpace> installationRoots,
			Map<String, List<CommonDeviceFunctional>> createdDevices) {
		startProgressStep(30);
		setProgressStepMax(30, 10);
		if (installationRoots != null) {
			// With a single root, the root's data is written onto the given root group instead of
			// creating a child under it. With several roots, each root gets its own child group.
			// Children below a root always get new groups.
			boolean hasMultipleRoots = installationRoots.size() > 1;
			for (AbstractJAXBBuildingPartOrSpace installationRoot : installationRoots) {
				recursiveCreateGroups(installationRoot, createdDevices, rootHomeItemGroup, hasMultipleRoots, 0);
			}
		}
		stopProgressStep(30);
		completeProgressStep(30);
	}

	/**
	 * Creates groups recursively from {@link AbstractJAXBBuildingPartOrSpace} object of ETS import.
	 *
	 * @param installationBuildingPartOrSpace
	 *            The {@link AbstractJAXBBuildingPartOrSpace} object.
	 * @param createdDevices
	 *            Created devices that are waiting to be added to its group (given by DeviceInstanceId).
	 * @param parentGroup
	 *            The group of the parent object, or the global group.
	 * @param createGroup
	 *            Indicates whether a new group should be created for the element or not.
	 */
	private void recursiveCreateGroups(AbstractJAXBBuildingPartOrSpace installationBuildingPartOrSpace,
			Map<String, List<CommonDeviceFunctional>> createdDevices, HomeItemGroup parentGroup, boolean createGroup, int progress) {
		// The step maximum starts at 10 and is raised to depth + 1 once recursion reaches depth
		// 10. This keeps the current step from exceeding the maximum.
		if (progress >= 10) {
			setProgressStepMax(30, progress + 1);
		}
		setProgressStep(30, progress);
		String id = installationBuildingPartOrSpace.getId();
		String type = installationBuildingPartOrSpace.getType();
		String name = installationBuildingPartOrSpace.getName();
		String description = installationBuildingPartOrSpace.getDescription();
		HomeItemGroup homeItemGroup;
		if (createGroup) {
			homeItemGroup = createGroup(parentGroup, id, type, name, description);
		} else {
			homeItemGroup = updateGroup(parentGroup, id, type, name, description);
		}
		List<AbstractJAXBBuildingPartOrSpace> children = installationBuildingPartOrSpace.getChildren();
		if (children != null) {
			for (AbstractJAXBBuildingPartOrSpace child : children) {
				// createdDevices is passed down but never used here. Devices are attached to the
				// root group only, in startImport.
				recursiveCreateGroups(child, createdDevices, homeItemGroup, true, progress + 1);
			}
		}
	}

	/**
	 * Adds all waiting devices to group.
	 *
	 * @param homeItemGroup
	 *            The group.
	 * @param createdDevices
	 *            The devices.
	 */
	private static void addDevicesToGroup(HomeItemGroup homeItemGroup, Map<String, List<CommonDeviceFunctional>> createdDevices) {
		for (List<CommonDeviceFunctional> createdDevicesSublist : createdDevices.values()) {
			if (createdDevicesSublist != null) {
				for (CommonDeviceFunctional createdDevice : createdDevicesSublist) {
					String uid = createdDevice.getUID();
					homeItemGroup.addElement(uid);
				}
			}
		}
	}

	/**
	 * Creates a group and add it to the parent group.
	 *
	 * @param parent
	 *            The parent group. Can be <b>null</b>.
	 * @param id
	 *            The group ID.
	 * @param type
	 *            The group Type.
	 * @param name
	 *            The group name.
	 * @param description
	 *            The group description.
	 * @return The group created.
	 */
	private HomeItemGroup createGroup(HomeItemGroup parent, String id, String type, String name, String description) {
		logger.info("createGroup({}, {}, {}, {}, {})", parent, id, type, name, description);
		HomeItemGroup homeItemGroup = homeItemAdmin.createGroupWithName(name);
		homeItemGroup.setExternalId(id);
		// Groups are both created and updated with the same external source, so they can be traced
		// back to the ETS element ID.
		homeItemGroup.setExternalSourceId(ExternalSourceEnum.ETS_5);
		homeItemGroup.setName(name);
		homeItemGroup.setItemName(name);
		if (description != null) {
			homeItemGroup.setItemDescription(description);
		}
		// A null parent leaves the new group unattached.
		if (parent != null) {
			parent.addElement(homeItemGroup.getUID());
		}
		return homeItemGroup;
	}

	/**
	 * Updates a group
	 *
	 * @param homeItemGroup
	 *            The group to update.
	 * @param id
	 *            The group ID.
	 * @param type
	 *            The group Type.
	 * @param name
	 *            The group name.
	 * @param description
	 *            The group description.
	 * @return The group updated.
	 */
	private static HomeItemGroup updateGroup(HomeItemGroup homeItemGroup, String id, String type, String name, String description) {
		logger.info("updateGroup({}, {}, {}, {}, {})", homeItemGroup, id, type, name, description);
		homeItemGroup.setExternalId(id);
		homeItemGroup.setExternalSourceId(ExternalSourceEnum.ETS_5);
		homeItemGroup.setName(name);
		homeItemGroup.setItemName(name);
		if (description != null) {
			homeItemGroup.setItemDescription(description);
		}
		return homeItemGroup;
	}

	/**
	 * Creates device for an instance of a device in a PROJ file.
	 *
	 * @param deviceInstance
	 *            The device instance objects parsed from PROJ file.
	 * @param groupAddressMap
	 *            The group address map.
	 * @throws JAXBException
	 *             if an error occurred while unmarshalling mapping XML file.
	 */
	private List<CommonDeviceFunctional> createDevicesForDeviceInstance(DeviceInstance deviceInstance,
			Map<String, GroupAddress> groupAddressMap) throws JAXBException {
		List<CommonDeviceFunctional> devices = new ArrayList<>();

		String productRefId = deviceInstance.getProductRefId();
		String hardware2ProgramRefId = deviceInstance.getHardware2ProgramRefId();
		Product product = findProduct(productRefId);
		CatalogItem catalogItem = findCatalogItemByHardware2ProgramRefId(hardware2ProgramRefId);
		// Both the product and a catalog item pointing to the same hardware2program ref must
		// exist. Otherwise the instance is only logged and yields an empty list.
		if (product != null && catalogItem != null) {
			logger.info("Create devices for : {} ({}) [{}]", catalogItem.getVisibleDescription(), product.getText(),
					product.getId());
			devices.addAll(createDevicesForDeviceInstance(deviceInstance, groupAddressMap, product, catalogItem));
		} else {
			logger.warn("\tImpossible to create deviceInstance [" + deviceInstance.getId()
					+ "] because either device mapping is unknown for ProductRefId [" + productRefId
					+ "] or informations are missing in knxproj file [" + product + "," + catalogItem + "].");
		}

		return devices;
	}

	/**
	 * Creates xml ets devices for a given device instance.
	 *
	 * @param deviceInstance
	 *            The xml instance of the deviceInstance.
	 * @param groupAddressMap
	 *            The map of xml group addresses.
	 * @param product
	 *            The xml product.
	 * @param catalogItem
	 *            The corresponding catalog item.
	 * @return The list of devices for this device instance. An empty list if no device found. Cannot be <b>null</b>.
	 * @throws JAXBException
	 *             if an error occurred while unmarshalling mapping XML file.
	 */
	private List<CommonDeviceFunctional> createDevicesForDeviceInstance(DeviceInstance deviceInstance,
			Map<String, GroupAddress> groupAddressMap, Product product, CatalogItem catalogItem) throws JAXBException {
		List<CommonDeviceFunctional> devices = new ArrayList<>();
		// The hardware2program ID is read from the catalog item rather than from the instance. The
		// two are equal, because the catalog item was found by the instance's ref.
		String hardware2ProgramRefId = catalogItem.getHardware2ProgramRefId();
		Hardware2Program hardware2Program = findHardware2ProgramRefId(hardware2ProgramRefId);
		// The Hardware2Program must be found for this ID. A null result is dereferenced here.
		ApplicationProgramRef applicationProgramRef = hardware2Program.getApplicationProgramRef();
		if (applicationProgramRef != null) {
			String applicationProgramId = applicationProgramRef.getRefId();
			// The application program is looked up here and later dereferenced in
			// extractParameterValuesAsMap, so it must exist in the project.
			ApplicationProgram applicationProgram = findApplicationProgram(applicationPrograms, applicationProgramId);
			Map<Integer, Integer> comObjectIdToKnxAddressMap = extractDeviceInstanceComObjectIdToKnxAddressMap(deviceInstance,
					groupAddressMap, project.getId(), knx.getVersion());
			Map<Integer, String> parameterValueMap = extractParameterValuesAsMap(deviceInstance, applicationProgram);
			EtsDeviceMapping etsDeviceMapping = findEtsDeviceMapping(product.getId());
			// A null mapping here also covers the case where no mapping service is set, and the
			// case where the mapping file failed to unmarshal.
			if (etsDeviceMapping != null) {
				devices.addAll(createDevices(etsDeviceMapping, deviceInstance, catalogItem, product.getId(), comObjectIdToKnxAddressMap,
						parameterValueMap));
			} else {
				logger.warn("\tImpossible to create deviceInstance [" + deviceInstance.getId()
						+ "] because etsProgramName exists [" + applicationProgramId + "] but device mapping is unknown for ["
						+ product.getId() + "].");
			}
		} else {
			logger.warn("\tImpossible to create device instance [" + deviceInstance.getId()
					+ "] because application program is unknown for ProductRefId [" + product.getId() + "]");
		}
		return devices;
	}

	/**
	 * Extracts all the com objects mapped to the first group address.
	 *
	 * @param deviceInstance
	 *            The xml instance of the device.
	 * @param groupAddressMap
	 *            The map of App Program group address.
	 * @return The KNX address of each ComObject, mapped against the ComObject ID. Cannot be <b>null</b>.
	 */
	private static Map<Integer, Integer> extractDeviceInstanceComObjectIdToKnxAddressMap(DeviceInstance deviceInstance,
			Map<String, GroupAddress> groupAddressMap, String projectId, int knxVersion) {
		Map<Integer, Integer> deviceInstanceComObjectToKnxAddressAsMap = new HashMap<>();
		List<ComObjectInstanceRef> comObjectInstanceRefs = deviceInstance.getComObjectInstanceRefs();
		if (comObjectInstanceRefs != null) {
			for (ComObjectInstanceRef comObjectInstanceRef : comObjectInstanceRefs) {
				Pattern patternToUse = null;
				String comObjectRefRefId = comObjectInstanceRef.getRefId();
				Integer knxGroupAddress = null;
				// Only KNX schema versions 14 and 20 are handled. Version 14 reads addresses from
				// connectors, and version 20 reads them from the space-separated Links attribute.
				// For any other version the address stays null, so no com object of the device
				// gets an address.
				switch (knxVersion) {
					case 14:
						knxGroupAddress = findKnxAddressInConnectorsAsInt(groupAddressMap, comObjectInstanceRef.getConnectors());
						patternToUse = COMOBJECT_REF_REF_PATTERN;
						break;
					case 20:
						knxGroupAddress = findKnxAddressInLinksAsInt(groupAddressMap, projectId, comObjectInstanceRef.getLinks());
						patternToUse = COMOBJECTINSTANCE_REF_REF_PATTERN;
						break;
					default:
						break;
				}
				// patternToUse is set only in the same branches that can set knxGroupAddress. So
				// whenever this test passes, a pattern has been chosen.
				if (knxGroupAddress != null) {
					// This throws IllegalArgumentException when the ref ID does not fully match
					// the pattern for its version. That exception stops the whole import rather
					// than only this device.
					Integer comObjectId = extractIdFrom(comObjectRefRefId, patternToUse);
					deviceInstanceComObjectToKnxAddressAsMap.put(comObjectId, knxGroupAddress);
				}
			}
		}
		return deviceInstanceComObjectToKnxAddressAsMap;
	}

	/**
	 * Extracts the ID from a given string using a specific pattern.
	 *
	 * @param value
	 *            The string to filter
	 * @return the extracted ID
	 */
	private static int extractIdFrom(String value, Pattern pattern) {
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			// The regex must match the whole string, and group 1 is the com object number. For
			// example, "O-12_R-3" gives 12 with the version 20 pattern.
			return Integer.parseInt(matcher.group(1));
		}
		throw new IllegalArgumentException("Impossible to extract ID from [" + value + "] with pattern : [" + pattern.pattern() + "]");
	}

	/**
	 * Finds the first KNX address (as int) from a Connectors.
	 *
	 * @param groupAddressMap
	 *            The group address map.
	 * @param connectors
	 *            The connectors.
	 * @return The KNX address corresponding to the groupAddressRefId of a single connector. Returns <b>null</b> if not found.
	 */
	private static Integer findKnxAddressInConnectorsAsInt(Map<String, GroupAddress> groupAddressMap, List<Connector> connectors) {
		if (connectors != null) {
			for (Connector connector : connectors) {
				String groupAddressRefId = connector.getGroupAddressRefId();
				GroupAddress groupAddress = groupAddressMap.get(groupAddressRefId);
				if (groupAddress != null) {
					// Only the first connector that resolves to a known group address counts.
					// Later connectors of the same com object are ignored.
					return groupAddress.getAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Finds KNX address from Links as int. Finds the address in the same project the links are referencing. Add a constant of 0.
	 *
	 * @param groupAddressMap
	 *            The group address map.
	 * @param projectId
	 *            The project ID. Prepended to "0_" to form a key.
	 * @param links
	 *            The links.
	 * @return The group address, or <b>null</b> if not found.
	 */
	private static Integer findKnxAddressInLinksAsInt(Map<String, GroupAddress> groupAddressMap, String projectId, String links) {
		if (links != null) {
			// Split on space or tabs or EOL.
			String[] linksArray = links.split("\\s");
			for (String linksItem : linksArray) {
				GroupAddress groupAddress = findGroupAddressWithLink(groupAddressMap, projectId, linksItem);
				if (groupAddress != null) {
					// Only the first link that resolves is used, just as with connectors.
					return groupAddress.getAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Finds a group address in a given map using the correct projectId and key.
	 *
	 * @param groupAddressMap
	 *            The group map
	 * @param projectId
	 *            The id of the project
	 * @param linksItem
	 *            The string to split to get the key
	 * @return The group address object
	 */
	private static GroupAddress findGroupAddressWithLink(Map<String, GroupAddress> groupAddressMap, String projectId, String linksItem) {
		// The key is the project ID, then "-0_", then the link item. For example, project "P-0A1B"
		// with link "GA-7" gives "P-0A1B-0_GA-7". It only hits if the group address IDs in the map
		// were written in that same form.
		String key = projectId + "-0_" + linksItem;
		return groupAddressMap.get(key);
	}

	/**
	 * Extracts parameter values as a simple map allowing for simpler references to parameter.
	 *
	 * @param deviceInstance
	 *            The XML device instance.
	 * @return The parameter assigned value for this device instance. Cannot be <b>null</b>, can be empty.
	 */
	private static Map<Integer, String> extractParameterValuesAsMap(DeviceInstance deviceInstance, ApplicationProgram applicationProgram) {
		Map<Integer, String> parameterValuesAsMap = new HashMap<>();
		// This is a regex, not a literal. It strips the application program ID, an underscore, one
		// or more upper-case letters and a dash. What is left must be a plain integer, otherwise
		// Integer.valueOf throws NumberFormatException. For example, "<appId>_P-71" leaves "71",
		// which is stored under key 71.
		String parameterRefPrefix = applicationProgram.getId() + "_\\p{Upper}+-";
		List<ParameterInstanceRef> parameterInstanceRefs = deviceInstance.getParameterInstanceRefs();
		if (parameterInstanceRefs != null) {
			for (ParameterInstanceRef parameterInstanceRef : parameterInstanceRefs) {
				String value = parameterInstanceRef.getValue();
				if (value != null) {
					// Only instance refs with a value are looked at. The ref ID must match a
					// ParameterRef of the program, because the result is dereferenced right away.
					ParameterRef parameterRef = findParameterRefById(applicationProgram, parameterInstanceRef.getRefId());
					String parameterRefId = parameterRef.getRefId();
					String sRefId = parameterRefId.replaceAll(parameterRefPrefix, "");
					parameterValuesAsMap.put(Integer.valueOf(sRefId), value);
				}
			}
		}
		return parameterValuesAsMap;
	}

	/**
	 * Finds parameter values from the refId.
	 *
	 * @param applicationProgram
	 *            The application program.
	 * @param parameterInstanceRefId
	 *            The refId of the parameterInstanceRef.
	 * @return The {@link ParameterRef} or <b>null</b> if not found ?
	 */
	private static ParameterRef findParameterRefById(ApplicationProgram applicationProgram, String parameterInstanceRefId) {
		Static staticElement = applicationProgram.getStatic();
		List<ParameterRef> parameterRefs = staticElement.getParameterRefs();
		for (ParameterRef parameterRef : parameterRefs) {
			if (parameterRef.getId().equals(parameterInstanceRefId)) {
				return parameterRef;
			}
		}
		return null;
	}

	/**
	 * Creates every device (if needed) using the ETSDeviceMapping.
	 *
	 * @param etsDeviceMapping
	 *            The ets device mapping.
	 * @param deviceInstance
	 *            The XML device instance.
	 * @param catalogItem
	 *            The XML "catalogItem".
	 * @param productId
	 *            The product ID of the product carried by the instance.
	 * @param comObjectIdToKnxAddressMap
	 *            A map of addresses. For each ComObject, the first address found.
	 * @param parameterValueMap
	 *            The parameter values as "parameterId->value" mapping. Example entry key : "71" (without the parameter
	 *            reference prefix).
	 * @return The device to create.
	 */
	private List<CommonDeviceFunctional> createDevices(EtsDeviceMapping etsDeviceMapping, DeviceInstance deviceInstance,
			CatalogItem catalogItem, String productId, Map<Integer, Integer> comObjectIdToKnxAddressMap,
			Map<Integer, String> parameterValueMap) {
		List<CommonDeviceFunctional> devices = new ArrayList<>();
		List<EtsDeviceAddressMapping> etsDeviceAddressMappings = etsDeviceMapping.getEtsDeviceAddressMappings();
		if (etsDeviceAddressMappings != null) {
			for (EtsDeviceAddressMapping etsDeviceAddressMapping : etsDeviceMapping.getEtsDeviceAddressMappings()) {
				// Each address mapping is evaluated on its own, so one device instance can yield
				// several devices, or none.
				boolean isRuleSatisfied = checkIfSpecificRuleIsSatisfied(etsDeviceAddressMapping, parameterValueMap);
				if (isRuleSatisfied) {
					String deviceName = getDeviceName(deviceInstance, catalogItem, etsDeviceAddressMapping);
					CommonDeviceFunctional device = createDeviceUsingDeviceAddressMapping(deviceInstance, deviceName, productId,
							etsDeviceAddressMapping, comObjectIdToKnxAddressMap, parameterValueMap);
					if (device != null) {
						devices.add(device);
					}
				} else {
					logger.debug("\tUnsatisfied rule for {}", productId);
				}
			}
		} else {
			logger.warn(
					"\tImpossible to create device instance [{}] because ETS Device Address Mappings is unknown for ProductRefId [{}]",
					deviceInstance.getId(), productId);
		}
		return devices;
	}

	/**
	 * Creates the device using the given mapping.
	 *
	 * @param deviceInstance
	 *            The device instance.
	 * @param deviceName
	 *            The device name
	 * @param productId
	 *            The product references
	 * @param etsDeviceAddressMapping
	 *            The device address mapping.
	 * @param comObjectIdToKnxAddressMap
	 *            A map of addresses. For each ComObject, the first address found.
	 * @param parameterValueMap
	 *            The parameter values as "parameterId->value" mapping. Example entry key : "71" (without the parameter
	 *            reference prefix).
	 * @return The device corresponding to the given data.
	 */
	private CommonDeviceFunctional createDeviceUsingDeviceAddressMapping(DeviceInstance deviceInstance, String deviceName,
			String productId, EtsDeviceAddressMapping etsDeviceAddressMapping, Map<Integer, Integer> comObjectIdToKnxAddressMap,
			Map<Integer, String> parameterValueMap) {
		CommonDeviceFunctional device = null;
		String deviceType = etsDeviceAddressMapping.getDeviceType();
		if (!StringUtils.isEmptyOrNull(deviceType)) {
			logger.debug("Creating device [{}, {}, {}]", "KNX", deviceType, deviceName);
			List<DeviceConfigurationBean> configuration = getDeviceConfiguration(productId, etsDeviceAddressMapping,
					comObjectIdToKnxAddressMap);
			// If one mandatory address is missing, the device is skipped entirely. Optional
			// addresses may be absent.
			boolean hasMandatoryAddresses = checkHasMandatoryAddresses(etsDeviceAddressMapping, configuration);
			if (hasMandatoryAddresses) {
				Map<String, String> optionalParameters = createDeviceParameters(deviceInstance, etsDeviceAddressMapping, configuration,
						parameterValueMap);
				device = deviceManager.createDevice("KNX", deviceType, optionalParameters);
				// The external ID is the instance ID with the mapping's creation name appended
				// directly, with no separator. It distinguishes several devices built from one
				// instance.
				device.setExternalId(deviceInstance.getId() + etsDeviceAddressMapping.getCreationName());
				device.setExternalSourceId(ExternalSourceEnum.ETS_5);
				device.setName(deviceName);
				device.setItemName(deviceName);
				device.setItemDescription(deviceInstance.getDescription());
				// The configuration is set only when at least one address resolved.
				if (!configuration.isEmpty()) {
					device.setConfigurationInternal(configuration);
				}
			} else {
				logger.warn(
						"\tImpossible to create device instance because at least one mandatory address {} is not fullfilled.");
			}
		} else {
			logger.warn("\tDeviceType is unknown for {}", productId);
		}
		return device;
	}

	/**
	 * Creates device parameters as a the correct map for "createDevice" service.
	 *
	 * @param deviceInstance
	 *            The device instance.
	 * @param etsDeviceAddressMapping
	 *            The ETS mapping of the device.
	 * @param configuration
	 *            The already created configuration.
	 * @param parameterValueMap
	 *            The map of key-> values for the device instance.
	 * @return The map of values. A value can be defined :
	 *         <ul>
	 *         <li>As a fixed value</li>
	 *         <li>As a method call : "${method_name(param1, param2, param3, ...)}"</li>
	 *         <li>As a mapping, with a default value, and a scope condition (only mapped if <code>condition met</code>).</li>
	 *         </ul>
	 */
	private static Map<String, String> createDeviceParameters(DeviceInstance deviceInstance,
			EtsDeviceAddressMapping etsDeviceAddressMapping, List<DeviceConfigurationBean> configuration,
			Map<Integer, String> parameterValueMap) {
		Map<String, String> optionalParameters = new HashMap<>();
		List<DeviceParameter> deviceParameters = etsDeviceAddressMapping.getDeviceParameters();
		if (deviceParameters != null) {
			for (DeviceParameter deviceParameter : deviceParameters) {
				String deviceParameterValue = getDeviceParameterValue(deviceParameter, parameterValueMap);
				if (deviceParameterValue != null) {
					// A value counts as a method call only if the whole string has the form
					// "${name(args)}", and case is ignored. Any other string is passed through
					// unchanged as a fixed value.
					Matcher methodCallMatcher = METHOD_CALL_PATTERN.matcher(deviceParameterValue);
					if (methodCallMatcher.matches()) {
						String methodName = methodCallMatcher.group(1);
						String methodParams = methodCallMatcher.group(2);
						deviceParameterValue = methodCallResult(methodName, methodParams, deviceInstance, configuration);
					}
				}
				if (deviceParameterValue != null) {
					logger.debug("\t{} = {}", deviceParameter.getKey(), deviceParameterValue);
					optionalParameters.put(deviceParameter.getKey(), deviceParameterValue);
				}
			}
		} else {
			// With no parameters in the mapping, the device is still created with an empty
			// parameter map.
			logger.warn("\tNo device parameter for \"{}\" ?", deviceInstance.getId());
		}
		return optionalParameters;
	}

	/**
	 * Computes method call on EtsInstallationImportProcess object and returns its result as a String.
	 *
	 * @param methodName
	 *            The method name.
	 * @param methodParams
	 *            The method parameters, as comma-separated values.
	 * @return The return String returned by the method. <b>null</b> if error occurred during the call (no matching method for
	 *         instance).
	 */
	private static String methodCallResult(String methodName, String methodParams, DeviceInstance deviceInstance,
			List<DeviceConfigurationBean> configuration) {
		String result = null;
		try {
			// Only methods declared in this class with the exact signature (List, String[]) can be
			// called. invoke receives a null target, so they must be static. Renaming or changing
			// the signature of chooseOpenStateIndicationType or hasAny breaks every mapping that
			// names them.
			Method method = EtsInstallationImportProcess.class.getDeclaredMethod(methodName, List.class, String[].class);
			// The cast to Object makes the array go through as the single String[] argument
			// instead of being spread as varargs. The split does not trim, so "${hasAny(a, b)}"
			// passes "a" and " b".
			result = (String) method.invoke(null, configuration, (Object) methodParams.split(","));
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// Any reflection failure, including an exception thrown inside the called method, is
			// logged and turns into a null result. A null result then leaves the parameter out of
			// the device parameters.
			logger.error("\tImpossible to call \"{}\" method on device \"{}\"", methodName, deviceInstance.getId(), e);
		}
		return result;
	}

	/**
	 * Retrieves the device mapping corresponding to a device parameter value. The last fulfilled condition wins.
	 *
	 * @param deviceParameter
	 *            The device parameter. Contains value and subvalues (ValueIf).
	 * @param parameterValueMap
	 *            Value map.
	 * @return The device parameter value.
	 */
	private static String getDeviceParameterValue(DeviceParameter deviceParameter, Map<Integer, String> parameterValueMap) {
		String deviceParameterValue = deviceParameter.getValue();
		List<ValueIf> valueIfs = deviceParameter.getValueIfs();
		if (valueIfs != null) {
			// The loop does not stop at the first match, so the last ValueIf whose condition holds
			// gives the value. If none holds, the plain value from the mapping is kept.
			for (ValueIf valueIf : valueIfs) {
				String sValue = parameterValueMap.get(valueIf.getParameterInstanceRefId());
				// Parameter values used in conditions must be integers. A non-numeric stored value
				// throws NumberFormatException here.
				Integer value = sValue == null ? null : Integer.valueOf(sValue);
				boolean isConditionFullfilled;
				// A missing parameter counts as fulfilled when canBeNull is set. Otherwise the
				// parameter must be present and equal to the expected number.
				if (valueIf.canBeNull()) {
					isConditionFullfilled = value == null || value.equals(valueIf.getEquals());
				} else {
					isConditionFullfilled = value != null && value.equals(valueIf.getEquals());
				}
				if (isConditionFullfilled) {
					deviceParameterValue = valueIf.getValue();
				}
			}
		}
		return deviceParameterValue;
	}

	/**
	 * Calculates the name of the device.
	 *
	 * @param deviceInstance
	 *            The {@link DeviceInstance}
	 * @param catalogItem
	 *            The {@link CatalogItem}.
	 * @param etsDeviceAddressMapping
	 *            The {@link EtsDeviceAddressMapping}.
	 * @return The final name of the device.
	 */
	private static String getDeviceName(DeviceInstance deviceInstance, CatalogItem catalogItem,
			EtsDeviceAddressMapping etsDeviceAddressMapping) {
		// Empty or null parts are dropped together with their " - " separator. For example,
		// "Switch - Kitchen - Channel A", or just "Channel A" when both parts are empty.
		String visibleDescription = !StringUtils.isEmptyOrNull(catalogItem.getVisibleDescription())
				? String.format("%s - ", catalogItem.getVisibleDescription()) : "";
		String moduleName = !StringUtils.isEmptyOrNull(deviceInstance.getName()) ? String.format("%s - ", deviceInstance.getName())
				: "";
		return String.format("%s%s%s", visibleDescription, moduleName, etsDeviceAddressMapping.getCreationName());
	}

	/**
	 * Checks if rule for {@link EtsDeviceAddressMapping} object is satisfied or not.
	 *
	 * @param etsDeviceAddressMapping
	 *            The address mapping for which calculating if rule is satisfied or not.
	 * @param parameterValueMap
	 *            The parameter value map for which checking parameter conditions.
	 * @return <code>true</code> if rule is satisfied and so creating device is needed. <code>false</code> when the parameter
	 *         value is not present or has different value than expected.
	 */
	private static boolean checkIfSpecificRuleIsSatisfied(EtsDeviceAddressMapping etsDeviceAddressMapping,
			Map<Integer, String> parameterValueMap) {
		When when = etsDeviceAddressMapping.getWhen();
		if (when == null) {
			return true;
		}
		String sValue = parameterValueMap.get(when.getParameterInstanceRefId());
		Integer value = sValue == null ? null : Integer.valueOf(sValue);
		// Same rule as in ValueIf. When canBeNull is set, an absent parameter satisfies the rule.
		// Otherwise the parameter must be present and equal to the expected number. A mapping with
		// no When is always created.
		if (when.canBeNull()) {
			return value == null || value.equals(when.getEquals());
		}
		return value != null && value.equals(when.getEquals());
	}

	/**
	 * Checks if, for a device to create, we have all the mandatory addresses needed.
	 *
	 * @param deviceToCreateWithAddress
	 *            The device that will be created. Contains all addresses informations.
	 * @param configuration
	 *            The configuration of the device.
	 * @return <code>true</code> is all addresses are filled for the device. <code>false</code> is at least one mandatory address
	 *         is not filled.
	 */
	private static boolean checkHasMandatoryAddresses(EtsDeviceAddressMapping deviceToCreateWithAddress,
			List<DeviceConfigurationBean> configuration) {
		boolean hasMandatoryAddresses = true;
		for (EtsAddressMapping etsAddressMapping : deviceToCreateWithAddress.getEtsAddressMappings()) {
			// Every missing mandatory address is logged before returning, not only the first.
			if (etsAddressMapping.isMandatory() && !DeviceConfigurationUtils.containsKey(configuration, etsAddressMapping.getParameter())) {
				hasMandatoryAddresses = false;
				logger.warn("\tImpossible to find mandatory KNX address for [{}] (ComObject:{})", etsAddressMapping.getParameter(),
						etsAddressMapping.getEtsComObject());
			}
		}
		return hasMandatoryAddresses;
	}

	/**
	 * Fetches addresses for the device to create
	 *
	 * @param productId
	 *            The product references
	 * @param deviceToCreateWithAddress
	 *            The {@link EtsDeviceAddressMapping} with all the addresses mapped correctly.
	 * @param comObjectIdToKnxAddressMap
	 *            A map of addresses. For each ComObject, the first address found.
	 * @return The list of {@link DeviceConfigurationBean} that can be added to the device configuration create object. Cannot be
	 *         <b>null</b>. Can be empty.
	 */
	private List<DeviceConfigurationBean> getDeviceConfiguration(String productId,
			EtsDeviceAddressMapping deviceToCreateWithAddress, Map<Integer, Integer> comObjectIdToKnxAddressMap) {
		List<DeviceConfigurationBean> configuration = new ArrayList<>();
		for (EtsAddressMapping etsAddressMapping : deviceToCreateWithAddress.getEtsAddressMappings()) {
			String parameter = etsAddressMapping.getParameter();
			if (StringUtils.isEmptyOrNull(parameter)) {
				logger.warn("\tNo parameter mapping for {} [{}]", productId, parameter);
			} else {
				// The map key is the com object number extracted from the ref ID. Com objects with
				// no linked group address have no entry and are skipped.
				Integer knxAddress = comObjectIdToKnxAddressMap.get(etsAddressMapping.getEtsComObject());
				if (knxAddress == null) {
					logger.warn("\tNo KNX address for {} [{}]", productId, parameter);
				} else {
					logger.info("\t[{} = {}]", parameter, knxAddress);
					// The 16-bit group address becomes a three-level main/middle/sub string. For
					// example, 2305 (0x0901) becomes "1/1/1".
					String knxAddressAs3Level = KnxUtil.toString(knxAddress, 3, '/');
					DeviceConfigurationUtils.addEntry(configuration, parameter, knxAddressAs3Level);
				}
			}
		}
		return configuration;
	}

	/**
	 * Finds a product with the given product Id.
	 *
	 * @param productRefId
	 *            The product id to use for finding {@link Product} object.
	 * @return The {@link Product} object, or <b>null</b> if not.
	 */
	private Product findProduct(String productRefId) {
		// The product list is rebuilt from the hardware on every call, and the first product with
		// an equal ID is returned. Guava's Objects.equal tolerates null IDs.
		List<Product> products = EtsXmlUtils.findAllProducts(hardwares);
		for (Product product : products) {
			if (Objects.equal(product.getId(), productRefId)) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Finds a {@link Hardware2Program} object with the given id.
	 *
	 * @param hardware2ProgramRefId
	 *            The id to use.
	 * @return The {@link Hardware2Program} object having the requested id. <b>null</b> if not found.
	 */
	private Hardware2Program findHardware2ProgramRefId(String hardware2ProgramRefId) {
		// This is rebuilt from the hardware on every call, and the first equal ID wins.
		List<Hardware2Program> hardwares2Program = EtsXmlUtils.findAllHardware2Programs(hardwares);
		for (Hardware2Program hardware2Program : hardwares2Program) {
			if (Objects.equal(hardware2Program.getId(), hardware2ProgramRefId)) {
				return hardware2Program;
			}
		}
		return null;
	}

	/**
	 * Finds a {@link CatalogItem} with the given hardware2ProgramRefId.
	 *
	 * @param hardware2Program
	 *            The hardware2program ID to use.
	 * @return The {@link CatalogItem} object, or <b>null</b> if not found.
	 */
	private CatalogItem findCatalogItemByHardware2ProgramRefId(String hardware2Program) {
		return recursiveFindCatalogItemByHardware2ProgramRefId(hardware2Program, catalogItems);
	}

	/**
	 * Finds a {@link CatalogItem} with the given hardware2programRefId.
	 *
	 * @param hardware2ProgramRefId
	 *            The hardware2program ID to use.
	 * @param catalogItems
	 *            The {@link CatalogItem} to iterate.
	 * @return The first {@link CatalogItem} with the given ID.
	 */
	private static CatalogItem recursiveFindCatalogItemByHardware2ProgramRefId(String hardware2ProgramRefId,
			List<CatalogItem> catalogItems) {
		// The first catalog item with a matching ref wins. Despite the name, there is no recursion
		// into sub-items.
		for (CatalogItem catalogItem : catalogItems) {
			if (Objects.equal(catalogItem.getHardware2ProgramRefId(), hardware2ProgramRefId)) {
				return catalogItem;
			}
		}
		return null;
	}

	/**
	 * Find ETS deviceMapping.
	 *
	 * @param productRefId
	 *            The productRefId to find in the device mappings.
	 * @return The mapping.
	 * @throws JAXBException
	 *             if an error occurred while unmarshalling mapping XML file.
	 */
	private EtsDeviceMapping findEtsDeviceMapping(String productRefId) throws JAXBException {
		EtsDeviceMapping result = null;
		if (mappingService != null) {
			try {
				result = mappingService.getEtsDeviceMapping(productRefId);
			} catch (MappingUnmarshalException e) {
				// An unmarshal failure is logged and turned into a null mapping, so the device
				// instance is skipped rather than aborting the import.
				logger.warn("\tCannot find ets device mapping.", e);
			}
		}
		return result;
	}

	/**
	 * Searches for application program from its ID.
	 *
	 * @param applicationPrograms
	 *            All {@link ApplicationProgram}s on which searching.
	 * @param applicationProgramId
	 *            The application program ID to search.
	 * @return An {@link ApplicationProgram} instance corresponding to the given ApplicationProgram ID. Can be <b>null</b>.
	 */
	private static ApplicationProgram findApplicationProgram(List<ApplicationProgram> applicationPrograms,
			String applicationProgramId) {
		for (ApplicationProgram applicationProgram : applicationPrograms) {
			// applicationProgramId must be non-null, since equals is called on it.
			if (!applicationProgramId.equals(applicationProgram.getId())) {
				continue;
			}
			return applicationProgram;
		}
		return null;
	}

	/**
	 * Utility method to be used in ETS Mapping.
	 *
	 * @param configuration
	 *            A device mapped configuration.
	 * @param params
	 *            Allowed keys depending on shutter's behavior.
	 * @return String representation of {@link ShutterOpenStateIndicationTypeEnum} depending on params.
	 */
	static String chooseOpenStateIndicationType(List<DeviceConfigurationBean> configuration, String[] params) {
		// Reached only by reflection from mapping strings such as
		// "${chooseOpenStateIndicationType(k1,k2)}". Its name and signature are part of the
		// mapping format.
		boolean hasAtLeastOneAddressFilled = false;
		if (params != null) {
			for (String param : params) {
				// The loop does not break, but the outcome is the same as on the first hit. Any
				// listed key present gives TWO_TIMES_ONE_BIT, and none gives NONE.
				if (DeviceConfigurationUtils.containsKey(configuration, param)) {
					hasAtLeastOneAddressFilled = true;
				}
			}
		}
		return hasAtLeastOneAddressFilled ? ShutterOpenStateIndicationTypeEnum.TWO_TIMES_ONE_BIT.toString()
				: ShutterOpenStateIndicationTypeEnum.NONE.toString();
	}

	/**
	 * Checks if at least one of given keys are found in device configuration.
	 *
	 * @param configuration
	 *            The device configuration.
	 * @param params
	 *            The keys to check in the configuration.
	 * @return <b>true</b> if at least one key is found in the configuration, <b>false</b> if not.
	 */
	static String hasAny(List<DeviceConfigurationBean> configuration, String[] params) {
		// Reached only by reflection from mapping strings. It returns "true" or "false" as text,
		// because device parameters are strings.
		if (params != null) {
			for (String param : params) {
				if (DeviceConfigurationUtils.containsKey(configuration, param)) {
					return Boolean.TRUE.toString();
				}
			}
		}
		return Boolean.FALSE.toString();
	}

}
