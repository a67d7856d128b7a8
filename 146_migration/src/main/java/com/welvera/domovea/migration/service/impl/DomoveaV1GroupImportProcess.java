/*
 * Imports a list of version-one groups as HomeItemGroups and then rebuilds their parent/child
 * tree, each phase reported as its own progress step. During import, each group with a nonzero
 * parent id gets a new item and is recorded under its parent id in idGroups. The group with parent
 * id 0 becomes the tree's top: the existing root item is reused when one exists. The second phase
 * walks idGroups depth-first from that top group. groupsV2ById is filled by startProcess and read
 * by the device, camera and sequence link methods, so startProcess has to run before any of them.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.migration.domov1.ddb.group.GroupCameraV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupDeviceV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupSequenceV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupV1;
import com.welvera.domovea.migration.service.ImportDomoveaV1Service;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.event.Level;

public class DomoveaV1GroupImportProcess extends AbstractImportProcess {
	/**
	 * The name id of import process step to import groups
	 */
	public static final int IMPORT_GROUPS_INDEX = 20;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_GROUPS_WEIGHT = 50;

	/**
	 * The import label
	 */
	public static final String IMPORT_GROUPS_LABEL = "SERVER.IMPORT.D1.IMPORTGROUPS.LABEL";

	/**
	 * The name id of import process step to link child groups to group
	 */
	public static final int IMPORT_LINK_GROUPS_GROUP_INDEX = 21;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_LINK_GROUPS_GROUP_WEIGHT = 150;

	public static final String IMPORT_LINK_GROUPS_GROUP_LABEL = "SERVER.IMPORT.D1.LINKGROUPSGROUP.LABEL";

	/**
	 * The name id of import process step to link devices to groups
	 */
	public static final int IMPORT_LINK_DEVICES_GROUPS_INDEX = 22;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_LINK_DEVICES_GROUPS_WEIGHT = 150;

	public static final String IMPORT_LINK_DEVICES_GROUPS_LABEL = "SERVER.IMPORT.D1.LINKDEVICESGROUPS.LABEL";

	/**
	 * The name id of import process step to link sequences to groups
	 */
	public static final int IMPORT_LINK_SEQUENCES_GROUPS_INDEX = 53;

	/**
	 * The weight for import process step label
	 */
	public static final int IMPORT_LINK_SEQUENCES_GROUPS_WEIGHT = 150;

	public static final String IMPORT_LINK_SEQUENCES_GROUPS_LABEL = "SERVER.IMPORT.D1.LINKSEQUENCESGROUPS.LABEL";

	/**
	 * V1 id of the group whose parent id is 0, or null if none was seen; when several have parent
	 * 0 the last one wins, and a null value skips the whole child-linking walk.
	 */
	private Integer rootIdV1;

	/**
	 * Maps a V1 parent id to its children's V1 ids in input order; never cleared, so a second
	 * startProcess call adds to the lists left by the first.
	 */
	private Map<Integer, List<Integer>> idGroups;

	/**
	 * Maps a V1 group id to the item imported for it; every link method resolves group ids here.
	 */
	private Map<Integer, HomeItemGroup> groupsV2ById;

	private HomeItemAdmin homeItemAdmin;

	public DomoveaV1GroupImportProcess(ImportDomoveaV1Service importDomoveaV1Service,
			HomeItemAdmin homeItemAdmin) {
		super(importDomoveaV1Service);
		this.homeItemAdmin = homeItemAdmin;
		this.groupsV2ById = new HashMap<>();
		this.idGroups = new HashMap<>();
	}

	/**
	 * All groups are imported before any linking, because a child may come before its parent in
	 * the list and both must be in groupsV2ById when they are linked.
	 */
	public void startProcess(List<GroupV1> groups) {
		startProgressStep(IMPORT_GROUPS_INDEX);
		setProgressStepMax(IMPORT_GROUPS_INDEX, groups != null ? groups.size() : 0);
		if (groups != null) {
			int cpt = 0;
			// Reset only when a list is given, so a null list keeps the root id from an earlier
			// call and its tree is walked again.
			rootIdV1 = null;
			for (GroupV1 group : groups) {
				cpt++;
				log(Level.INFO, String.format("Group %d/%d - Importing (name: %s)", cpt, groups.size(), group.getName()));
				importGroupV1(group);
				setProgressStep(IMPORT_GROUPS_INDEX, cpt);
			}

		}
		stopProgressStep(IMPORT_GROUPS_INDEX);
		completeProgressStep(IMPORT_GROUPS_INDEX);

		startProgressStep(IMPORT_LINK_GROUPS_GROUP_INDEX);
		// The step maximum counts every recorded child id across all parents, for example 1→[2,3]
		// and 2→[4] gives 3; children under parents not reachable from the root are counted but
		// never visited.
		int countChildrenToAssociate = rootIdV1 != null && idGroups != null
				? idGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toList()).size()
				: 0;
		setProgressStepMax(IMPORT_LINK_GROUPS_GROUP_INDEX, countChildrenToAssociate);
		// link first groups to root group which has no parent
		if (rootIdV1 != null) {
			// The walk starts at progress 0, and each child attached anywhere in the tree adds
			// one.
			linkChildGroupsToParentGroup(rootIdV1, 0);
		}
		stopProgressStep(IMPORT_LINK_GROUPS_GROUP_INDEX);
		completeProgressStep(IMPORT_LINK_GROUPS_GROUP_INDEX);
	}

	/**
	 * Devices are linked before cameras, and both share cpt, so progress runs from 1 up to
	 * devicesSize + camerasSize across the two lists; a null list just contributes 0.
	 */
	public void linkDevicesToGroup(List<GroupDeviceV1> groupDeviceLinks, Set<String> excludedDevices,
			Map<Integer, CommonDeviceFunctional> devicesV2, List<GroupCameraV1> groupCameraLinks,
			Set<String> excludedCameras, Map<Integer, CommonDeviceFunctional> camerasV2) {
		startProgressStep(IMPORT_LINK_DEVICES_GROUPS_INDEX);
		int cpt = 0;
		int devicesSize = groupDeviceLinks != null ? groupDeviceLinks.size() : 0;
		int camerasSize = groupCameraLinks != null ? groupCameraLinks.size() : 0;
		setProgressStepMax(IMPORT_LINK_DEVICES_GROUPS_INDEX, devicesSize + camerasSize);
		if (groupDeviceLinks != null) {
			for (GroupDeviceV1 link : groupDeviceLinks) {
				cpt++;
				log(Level.INFO, String.format("Link device to group %d/%d", cpt, groupDeviceLinks.size()));
				linkDeviceToGroup(link, excludedDevices, devicesV2);
				setProgressStep(IMPORT_LINK_DEVICES_GROUPS_INDEX, cpt);
			}
		}
		if (groupCameraLinks != null) {
			for (GroupCameraV1 link : groupCameraLinks) {
				cpt++;
				log(Level.INFO, String.format("Link camera to group %d/%d", cpt, groupCameraLinks.size()));

				linkCameraToGroup(link, excludedCameras, camerasV2);
				setProgressStep(IMPORT_LINK_DEVICES_GROUPS_INDEX, cpt);
			}
		}
		stopProgressStep(IMPORT_LINK_DEVICES_GROUPS_INDEX);
		completeProgressStep(IMPORT_LINK_DEVICES_GROUPS_INDEX);
	}

	public void linkSequencesToGroup(List<GroupSequenceV1> groupSequenceLinks, Map<Integer, String> sequencesV2) {
		startProgressStep(IMPORT_LINK_SEQUENCES_GROUPS_INDEX);
		if (groupSequenceLinks != null) {
			int cpt = 0;
			setProgressStepMax(IMPORT_LINK_SEQUENCES_GROUPS_INDEX, groupSequenceLinks.size());
			for (GroupSequenceV1 link : groupSequenceLinks) {
				cpt++;
				log(Level.INFO, String.format("Link sequence to group %d/%d", cpt, groupSequenceLinks.size()));

				linkSequenceToGroup(link, sequencesV2);
				setProgressStep(IMPORT_LINK_SEQUENCES_GROUPS_INDEX, cpt);
			}
		}
		stopProgressStep(IMPORT_LINK_SEQUENCES_GROUPS_INDEX);
		completeProgressStep(IMPORT_LINK_SEQUENCES_GROUPS_INDEX);
	}

	private void linkDeviceToGroup(GroupDeviceV1 link, Set<String> excludedDevices,
			Map<Integer, CommonDeviceFunctional> devicesV2) {
		linkDeviceToGroupGeneric(link.getDeviceId(), link.getGroupId(), excludedDevices, devicesV2);
	}

	private void linkCameraToGroup(GroupCameraV1 link, Set<String> excludedCameras,
			Map<Integer, CommonDeviceFunctional> camerasV2) {
		linkDeviceToGroupGeneric(link.getCameraId(), link.getGroupId(), excludedCameras, camerasV2);
	}

	/**
	 * Resolves the device through its V1 id in the given map and adds it to the group by its V2
	 * UID. A device whose UID is in the excluded set is still added first and then marked
	 * excluded, so the group holds it as an excluded element. An unknown device id is only logged
	 * as an error.
	 */
	private void linkDeviceToGroupGeneric(int deviceId, int groupId, Set<String> excludedDevices,
			Map<Integer, CommonDeviceFunctional> devicesV2) {
		CommonDeviceFunctional device = devicesV2.get(deviceId);
		if (device != null) {
			HomeItemGroup group = groupsV2ById.get(groupId);
			String uidOfdeviceV2 = device.getUID();
			group.addElement(uidOfdeviceV2);
			log(Level.INFO, String.format("Device %s (%d) linked successfully to group %s (%d)", uidOfdeviceV2,
					deviceId, group.getUID(), groupId));

			if (excludedDevices != null && excludedDevices.contains(uidOfdeviceV2)) {
				group.excludeElement(uidOfdeviceV2);
				log(Level.INFO, String.format("Exclude device %s (%s) from group %s (%s)", device.getUID(),
						device.getItemName(), group.getUID(), group.getItemName()));
			}
		} else {
			log(Level.ERROR, String.format("No device v2 found for device id v1 : %d", deviceId));
		}

	}

	private void linkSequenceToGroup(GroupSequenceV1 link, Map<Integer, String> sequencesV2) {
		String sequenceV2 = sequencesV2.get(link.getSequenceId());
		// A missing or empty V2 sequence id is treated as not imported and only logged.
		if (sequenceV2 != null && !sequenceV2.isEmpty()) {
			HomeItemGroup group = groupsV2ById.get(link.getGroupId());
			group.addElement(sequenceV2);
			log(Level.INFO, String.format("Sequence %s (%d) linked successfully to group %s (%d)", sequenceV2,
					link.getSequenceId(), group.getUID(), link.getGroupId()));
		} else {
			log(Level.ERROR, String.format("No sequence v2 found for sequence id v1 : %d", link.getSequenceId()));
		}
	}

	/**
	 * A nonzero parent id creates a new group and records it under its parent for the linking
	 * walk. Parent id 0 marks the top group: if a root item exists, it is renamed and re-described
	 * from the V1 data, and an empty value clears the field. It is also tagged with the V1 id and
	 * source. Otherwise a fresh group is created. In every case the result is stored under the V1
	 * id.
	 */
	private void importGroupV1(GroupV1 groupV1) {
		HomeItemGroup groupV2 = null;
		if (groupV1.getParentId() != 0) {
			groupV2 = createHomeItemGroup(groupV1);
			saveChildDependencyOfItsParent(groupV1.getId(), groupV1.getParentId());
		} else {
			// parent group v1 - associate with root
			rootIdV1 = groupV1.getId();
			if (homeItemAdmin.getRootUid() != null) {
				groupV2 = (HomeItemGroup) homeItemAdmin.getItemByUid(homeItemAdmin.getRootUid());
				if (groupV1.getName() != null && !groupV1.getName().isEmpty()) {
					groupV2.setItemName(groupV1.getName());
				} else {
					groupV2.setItemName(null);
				}
				if (groupV1.getDescription() != null && !groupV1.getDescription().isEmpty()) {
					groupV2.setItemDescription(groupV1.getDescription());
				} else {
					groupV2.setItemDescription(null);
				}
				groupV2.setExternalId(Integer.toString(groupV1.getId()));
				groupV2.setExternalSourceId(ExternalSourceEnum.DOMOVEA_V1);
				// On the reused root the V1 group's JSON goes directly under "importV1", whereas
				// created groups nest it inside a serialized map under
				// "itemAdditionalInformation".
				groupV2.addAdditionalInformation("importV1", new JSONObject(groupV1).toString());
			} else {
				groupV2 = createHomeItemGroup(groupV1);
			}
		}
		if (groupV2 != null) {
			groupsV2ById.put(groupV1.getId(), groupV2);
			log(Level.INFO, String.format("Group %s (%d) successfully imported  as %s", groupV1.getName(),
					groupV1.getId(), groupV2.getUID()));
		}
	}

	/**
	 * Creates the item with the V1 name and copies the description only when it is non-empty. It
	 * then stores the V1 group, serialized by org.json from its getters, inside the item's
	 * additional-information map. That whole map is written back as one JSON string under
	 * "itemAdditionalInformation".
	 */
	private HomeItemGroup createHomeItemGroup(GroupV1 group) {
		HomeItemGroup hi = homeItemAdmin.createGroupWithName(group.getName());

		if (group.getDescription() != null && !group.getDescription().isEmpty()) {
			hi.setItemDescription(group.getDescription());
		}

		Map<String, String> additionalInformation = hi.getItemAdditionalInformation();
		// Falls back to an empty map so the "importV1" entry can always be written.
		if (additionalInformation == null) {
			additionalInformation = new HashMap<>();
		}

		additionalInformation.put("importV1", new JSONObject(group).toString());
		hi.addAdditionalInformation("itemAdditionalInformation", new JSONObject(additionalInformation).toString());
		hi.setExternalId(Integer.toString(group.getId()));
		hi.setExternalSourceId(ExternalSourceEnum.DOMOVEA_V1);

		return hi;
	}

	/**
	 *
	 * @param parentIdV1 the v1 item group parent id
	 * @param step       the step progression
	 * @return the step progression
	 */
	private int linkChildGroupsToParentGroup(Integer parentIdV1, int step) {
		// Recursive depth-first walk that returns the updated progress count. For example, with
		// root 1 → [2,3] and 2 → [4], call(1,0) attaches 2 (step 1), recurses to attach 4 (step
		// 2), then attaches 3 (step 3) and returns 3. A parent with no children returns the step
		// unchanged. A parent missing from groupsV2ById is logged, and its whole subtree is
		// skipped.
		int currentStep = step;
		List<Integer> children = idGroups.get(parentIdV1);
		if (children != null && !children.isEmpty()) {
			HomeItemGroup parent = getGroupV2ById(parentIdV1);
			if (parent != null) {
				for (Integer childIdV1 : children) {
					currentStep = addChildToItsCorrespondigHomeitemGroupParent(childIdV1, parent, currentStep);
				}
			} else {
				log(Level.WARN, String.format("Cannot find HomeItemGroup Parent corresponding to groupV1 %s", parentIdV1));
			}
		} else {
			log(Level.INFO, String.format("No group child in groupV1 %s", parentIdV1));
		}
		return currentStep;
	}

	/**
	 * @param childId the child id to get item group and to add as child
	 * @param parent  the parent HomeItemGroup
	 * @param step    the current step progression value
	 * @return the new step progression value
	 */
	private int addChildToItsCorrespondigHomeitemGroupParent(Integer childId, HomeItemGroup parent, int step) {
		// Adds the child to the parent by UID and counts it before recursing, so its descendants
		// are numbered after it. A child with no imported item is only logged, and its subtree is
		// not visited.
		int currentStep = step;
		HomeItemGroup child = getGroupV2ById(childId);
		if (child != null) {
			parent.addElement(child.getUID());
			currentStep++;
			setProgressStep(IMPORT_LINK_GROUPS_GROUP_INDEX, currentStep);
			log(Level.INFO, String.format("Link group %s to parent group %s", child.getUID(), parent.getUID()));
			currentStep = linkChildGroupsToParentGroup(childId, currentStep);
		} else {
			log(Level.WARN, String.format("Cannot find HomeItemGroup Child corresponding to groupV1 %s", childId));
		}
		return currentStep;
	}

	/**
	 * Return item v2 corresponding to id v1
	 *
	 * @param id group v1
	 * @return an item v2
	 */
	private HomeItemGroup getGroupV2ById(int id) {
		// Returns null for an id that was never imported.
		HomeItemGroup result = null;
		if (groupsV2ById.containsKey(id)) {
			result = groupsV2ById.get(id);
		}
		return result;
	}

	/**
	 * Creates the child list for a parent the first time it is seen; a repeated child id is
	 * appended again, not merged.
	 */
	private void saveChildDependencyOfItsParent(Integer childId, Integer parentId) {
		List<Integer> children = idGroups.get(parentId);
		if (children == null) {
			children = new ArrayList<>();
			idGroups.put(parentId, children);
		}
		children.add(childId);
	}
}
