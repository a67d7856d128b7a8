package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemBranch;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.services.impl.HomeItemAdminImpl;
import com.welvera.domovea.homeitems.utils.EventPropertiesAggregate;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.groups.GroupDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

public abstract class AbstractHomeItemBranchImpl extends HomeItemImpl implements HomeItemBranch {

	@PropertyOption(name = "topologyLevel", isPersistable = true)
	private int topologyLevel = TOPOLOGY_LEVEL_FREE;			// position within the Tree :  0 = TOPOLOGY_LEVEL_ROOT,  >  0 = depth below the root,  -1= TOPOLOGY_LEVEL_FREE
	@PropertyOption(name = "contentVersion", isPersistable = true)
	private int version = 0;									// Internal version of the branch

	static final int TOPOLOGY_LEVEL_FREE = -1;
	static final int TOPOLOGY_LEVEL_ROOT = 0;

	// ----------------- Constructors/destructors -----------------
	/**
	 * Constructor AbstractHomeItemBranchImpl
	 */
	public AbstractHomeItemBranchImpl(String uid, Map<String, ?> properties, HomeItemAdmin homeItemAdmin, GroupAdmin groupAdmin) {
		super(uid, properties, homeItemAdmin, groupAdmin);
		// Only a new item can become the root, and only while the admin reports no root uid;
		// reloaded branches keep their stored level.
		if (isItemJustCreated() && (homeItemAdmin != null) && (homeItemAdmin.getRootUid() == null)) {
			// No root exists yet: this branch becomes the root
			topologyLevel = TOPOLOGY_LEVEL_ROOT;
		}
	}

	/**
	 * Creates the linked Group and stores the topology level
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
		createLinkedGroup();
		// Called again after creation so the level chosen in the constructor is persisted.
		setTopologyLevel(topologyLevel);
	}

	@Override
	protected void onClean() {
		// The link to the parent group is removed before the linked group is deleted, while the
		// group uid is still known.
		removeLinkedGroup();
		super.onClean();
	}

	private void createLinkedGroup() {
		GroupDescriptor groupDescriptor = new GroupDescriptor(getUID(), null, null, null, null);
		Group group = groupAdmin.createGroup(groupDescriptor);
		if (group != null) {
			setLinkedFunctionalItemUid(group.getUID());
		}
	}

	private void removeLinkedGroup() {
		Group groupParent = getParentGroup();
		if (groupParent != null) {
			groupParent.removeItem(getUID());
			// The branch is marked free once it has no parent.
			setTopologyLevel(TOPOLOGY_LEVEL_FREE);
		}
		String groupUid = getLinkedFunctionalItemUid();
		if (groupUid != null) {
			groupAdmin.remove(groupUid);
			// Cleared so later lookups no longer reach the deleted group.
			linkedFunctionalItemUid = null;
		}
	}

	
	// ----------------- HomeItemBranch -----------------
	/** 
	 * @see com.welvera.domovea.homeitems.HomeItemBranch#getTopologyLevel()
	 */
	@Override
	public int getTopologyLevel() {
		return topologyLevel;
	}

	private void setTopologyLevel(int level) {
		topologyLevel = level;
		storeProperty("topologyLevel", topologyLevel);
	}

	/** 
	 * Returns the internal version of the content
	 */
	public int getContentVersion() {
		return version;
	}

	private void setContentVersion(int newVersion) {
		int oldVersion = version;
		version = newVersion;
		// Fires an update event carrying both the new and old version.
		fireUpdatedValue("contentVersion", newVersion, oldVersion);
	}
	
	private void updateContentVersion() {
		setContentVersion(version + 1);
	}

	/**
	 * Returns true if this branch is the root
	 */
	public boolean getIsRoot() {
		return getTopologyLevel() == TOPOLOGY_LEVEL_ROOT;
	}

	
	// ----------------- Topology update -----------------
	/** 
	 * Returns the uids of the sub-branches and of the items
	 */
	public Set<String> getContent() {
		Set<String> ret = new HashSet<>();
		Set<String> uids = getSubBranchUids();
		if (uids != null) {
			ret.addAll(uids);
		}
		uids = getItemUids();
		if (uids != null) {
			ret.addAll(uids);
		}
		return ret;
	}

	/** 
	 * Update all informations that concerns the content (version and Event management)
	 */
	protected void updateContent() {
		// The subscription is rebuilt because its filter lists the current children uids.
		subscribeToEvents();		// Update subscription
		updateContentVersion();
	}

	/** 
	 * Returns the number of branch levels contained in the given group
	 * @return
	 */
	Integer getSubLevel(Group group){
		try {
			// Counts levels recursively: each sub-branch contributes its own sub-level count + 1,
			// and a group with no sub-branches gives 0.
			Set<HomeItemBranch> hibs = group.filterItemsByType(HomeItemBranch.class, null);
			int max = 0;
			for (HomeItemBranch hib : hibs) {
				int count= ((AbstractHomeItemBranchImpl)hib).getSubLevelCount() + 1;
				if (count > max) {
					max = count;
				}
			}
			// For example, a single chain of two branches below gives 2.
			return max;
		} catch (IllegalArgumentException e) {
			logError("getSubLevelCount() -> Exception (searching subgroups)\n{}", e);
		}
		return 0;
	}

	/** 
	 * Returns the number of branch levels below this branch
	 */
	public int getSubLevelCount() {
		
		Integer ret = getWithLinkedService(Group.class, group -> getSubLevel(group));
		if (ret == null) {
			logError("getSubLevelCount() -> Error (searching linked Group)");
			return 0;
		}
		return ret;
	}
	
	/** 
	 * Update Topology according to the given parent
	 */
	void updateTopologyWithParent(HomeItemBranch parent) {
		// The parent is accepted only if this branch's parent group is the group linked to that
		// parent.
		String parentUid = getParentGroupUid();
		if (parentUid == null) {
			logInfo("updateTopologyWithParent -> Error : no parent found");
		} else if (!parentUid.equals(parent.getLinkedFunctionalItemUid())){
			logInfo("updateTopologyWithParent -> Error : {} is not its parent", parent.getUID());
		} else {
			// A child's level is always its parent's level + 1.
			runWithLinkedGroup(group -> updateTopologyWithGroup(group, parent.getTopologyLevel() +1 ));
		}
	}

	/** 
	 * Update Topology with the new level and propagate it to the sub-branches
	 */
	private void updateTopologyWithGroup(Group group, int newlevel) {
		setTopologyLevel(newlevel);
		updateContentVersion();
		logDebug("updateTopology() = {}", getTopologyLevel());
		try {
			Set<HomeItemBranch> hibs = group.filterItemsByType(HomeItemBranch.class, null);
			// Propagates the new level down to every sub-branch.
			for (HomeItemBranch hib : hibs) {
				((AbstractHomeItemBranchImpl)hib).updateTopologyWithParent(this);
			}
		} catch (IllegalArgumentException e) {
			logError("updateTopology() -> Exception\n{}", e);
		}
	}
	
	
	// ----------------- Add-remove Item pair -----------------
	/** 
	 * @see com.welvera.domovea.homeitems.HomeItemBranch#addElement(java.lang.String)
	 */
	@Override
	public void addElement(String uid) {
		if (isNotEmpty(uid)) {
			withFunctionalItemByUid(uid, fi-> addElement(fi));
		}
	}

	/** 
	 * Add an element to this branch
	 */
	private void addElement(FunctionalItem fi) {
		synchronized (this) {
			// Raw groups are refused; branches are linked through their own groups and other items
			// through a home item.
			if (fi instanceof Group) {
				logInfo("addElement -> Error : {} is a zalnoren Group, it can not be added", fi.getUID());
			} else if (fi instanceof HomeItemBranch) {
			// Element is a branch:
				if (((AbstractHomeItemBranchImpl) fi).bindParent(this)) {
					updateAfterOperation("CHILD_ADDED", fi.getUID());
				}
			} else {
			//Element is a simple item
				addItem(fi);
			}
		}
	}

	/** 
	 * Add an element to this branch, used to restore a backup
	 */
	protected void restoreElement(String uid) {
		if (isNotEmpty(uid)) {
			withFunctionalItemByUid(uid, fi-> restoreElement(fi));
		}
	}

	/** 
	 * Add an element to this branch, used to restore a backup
	 */
	private void restoreElement(FunctionalItem fi) {
		synchronized (this) {
			// Unlike addElement, raw groups are not refused here, and simple items are restored
			// only if a matching home item already exists in the group.
			if (fi instanceof HomeItemBranch) {
			// Element is a branch:
				if (((AbstractHomeItemBranchImpl) fi).bindParent(this)) {
					updateAfterOperation("CHILD_ADDED", fi.getUID());
				}
			} else {
			//Element is a simple item
				restoreItem(fi);
			}
		}
	}

	/** 
	 * Remove an element from this branch
	 */
	public void removeElement(String uid) {
		if (isNotEmpty(uid)) {
			withFunctionalItemByUid(uid, fi-> removeElement(fi));
		}
	}

	/** 
	 * Remove an element from this branch
	 */
	private void removeElement(FunctionalItem fi) {
		synchronized (this) {

			if (fi instanceof Group) {
				logInfo("removeElement -> Error : {} is a zalnoren Group, it can not be removed", fi.getUID());
			} else if (fi instanceof HomeItemBranch) {
			// Element is a branch:
				if (((AbstractHomeItemBranchImpl) fi).unbindParent(this)) {
					updateAfterOperation("CHILD_REMOVED", fi.getUID());
				}
			} else {
			//Element is a simple item
				removeItem(fi);
			}
		}
	}
	
	
	// ----------------- Add-remove Item list -----------------
	/** 
	 * Add a list of simple items to this branch
	 */
	public void addItems(List<String> uids) {

		// Every uid is type-checked before any is added, so one branch or group in the list throws
		// before the list is changed.
		if (isNotEmpty(uids)) {
			for (String uid  : uids) {
				withFunctionalItemByUid(uid, fi-> checkItemType(fi));
			}
			for (String uid  : uids) {
				addElement(uid);
			}
		}
	}

	/** 
	 * Remove a list of simple items from this branch
	 */
	public void removeItems(List<String> uids) {

		// As in addItems, validation runs fully before any removal.
		if (isNotEmpty(uids)) {
			for (String uid  : uids) {
				withFunctionalItemByUid(uid, fi-> checkItemType(fi));
			}
			for (String uid  : uids) {
				removeElement(uid);
			}
		}
	}
	
	/**
	 * Throws an IllegalArgumentException if the item is a Group or a branch
	 * 
	 * @param fi
	 */
	private void checkItemType(FunctionalItem fi) {
		if  ((fi instanceof Group) || (fi instanceof HomeItemBranch)) {
			throw new IllegalArgumentException("At least one item (" + fi.getUID() + ") can not be added/removed to the group");
		}
	}
	
	// ----------------- Topology management -----------------
	/**
	 * Method used to remove the link between two branchs : this and parent.
	 * 
	 * This occurs when a branch is removed.
	 * 
	 * @param parent
	 * @return
	 */
	boolean unbindParent(HomeItemBranch parent) {
		
		if (parent == null) {
			logInfo("!!! {} unbindParent ignored : arg is null", getUID());
			return false;
		}
		
		String parentGroupUid = getParentGroupUid();
		if (parentGroupUid == null) {
			logInfo("!!! {} unbindParent ignored : No parent found", getUID());
		} else if (parentGroupUid.equals(parent.getLinkedFunctionalItemUid())){
			try {
				// Returns false when no Group service is found for the parent group uid.
				if (! FIUtils.withServiceByUid(parentGroupUid, Group.class, bundleContext, group-> { 
																				group.removeItem(getUID()); 
																				setTopologyLevel(TOPOLOGY_LEVEL_FREE); 
																			} )){
					logError("!!! {} unbindParent error : instance of {} not found\n", getUID(), parentGroupUid);
					return false;
				} else {
					return true;
				}
			} catch (IllegalArgumentException e) {
				logWarn("!!! {} unbindParent({}) -> Exception {}", getUID(), parentGroupUid, e);
			}
		} else 
			logError("!!! {} unbindParent error : It is not a child of {}", getUID(), parent.getUID());
		// Reached on a missing parent, a foreign parent or an exception.
		return false;
	}

	/**
	 * Method used to create the link between two branchs : this and parent.
	 * 
	 * This occurs when a branch is added.
	 * 
	 * @param parent
	 * @return
	 */
	boolean bindParent(HomeItemBranch parent) {
		// The root can never get a parent.
		if ((parent == null) || (getIsRoot())) {
			logError("bindParent error : " + ((parent == null) ? "NULL argument" : "It is the root (it can not have parent)"));
			return false;
		} else {
			try {
				if (! addToNewParentGroup(parent)) {
					return false;
				}
				// A branch that is already this parent's child still gets its topology refreshed.
				updateTopologyWithParent(parent);
			} catch (IllegalStateException e) {
				logWarn("bindParent({}) -> Exception {}", parent.getUID(), e);
				return false;
			}
		}
		return true;
	}

	private boolean addToNewParentGroup(HomeItemBranch parent){
		String newParentGroupUid = getNewParentGroupUid(parent);
		if (newParentGroupUid == null) {
			// Null means there is nothing to add, so this still counts as success.
			return true;
		}
		try {
			if (FIUtils.withServiceByUid(newParentGroupUid, Group.class, bundleContext, group-> { group.addItem(getUID()); } )){
				return true;
			} else {
				logError("addToNewParentGroup error : instance of {} not found", newParentGroupUid);
				return false;
			}
		} catch (IllegalArgumentException e) {
			logWarn("addToNewParentGroup({}) -> Exception {}", parent.getUID(), e);
			return false;
		}
	}

	private String getNewParentGroupUid(HomeItemBranch newParent){

		String newParentGroupUid = newParent.getLinkedFunctionalItemUid();
		String parentGroupUid = getParentGroupUid();
		// A branch already under another parent is rejected rather than moved; stealGroupWithUid
		// is the path that moves a branch between parents.
		if (parentGroupUid != null) {
			if (! parentGroupUid.equals(newParentGroupUid)) {
				throw new IllegalStateException("It already has a parent");
			} else {
				logDebug("getNewParentGroupUid ignored : {} is already its child", newParent.getUID());
				// Returning null means the branch is already a child of this parent, and
				// addToNewParentGroup treats that as success without adding it again.
				return null;
			}
		} else {
			int newParentTopologyLevel = newParent.getTopologyLevel();
			// A free branch is not attached to the tree, so nothing may be attached under it until
			// it gets a level.
			if (newParentTopologyLevel == TOPOLOGY_LEVEL_FREE) {
				throw new IllegalStateException(newParent.getUID() + " can not have group child");
			} else {
				int levelCount = getSubLevelCount();
				// Depth check with ">=": the parent level plus the levels below this branch must
				// stay under the maximum, e.g. parent level 1 + 1 sub-level = 2 is refused when
				// the maximum is 2.
				if (newParentTopologyLevel + levelCount >= homeItemAdmin.getMaximumTopologyLevel()) {
					throw new IllegalStateException(newParent.getUID() + " can not have sub-group (level = " + newParentTopologyLevel + " + " + levelCount + " >= " + homeItemAdmin.getMaximumTopologyLevel() + " )");
				}
			}
		}
		return newParentGroupUid;
	}

	/**
	 * Moves the branch with the given uid from its parent into this branch
	 */
	public boolean stealGroupWithUid(String uid) {
		boolean ret = false;
		if (isNotEmpty(uid)) {
			try {
				String filter = LdapFilterUtils.stringEqual("uid", uid);
				Boolean result = FIUtils.runServiceByFilter(filter, HomeItemBranch.class, bundleContext, hib-> {
					if (hib == null) {
						logError("!!! {} stealGroupWithUid({}) error : instance not found", getUID(), uid);
						return Boolean.FALSE;
					} else {
						return internalStealBranch ((AbstractHomeItemBranchImpl)hib);
					}
					});
				// A missing result counts as failure.
				ret = (result == null) ? false : result.booleanValue();
			} catch (InvalidSyntaxException e) {
				logError("!!! {} stealGroupWithUid({}) -> Exception {}", getUID(), uid, e);
			}
		}
		return ret;
	}

	private Boolean internalStealBranch (AbstractHomeItemBranchImpl higChild){
		// Depth check: this level + 1 + levels below the child must not exceed the maximum, e.g.
		// level 2 + 1 + 1 sub-level = 4 is allowed only if the maximum is at least 4.
		if (getTopologyLevel() + 1 + higChild.getSubLevelCount() > homeItemAdmin.getMaximumTopologyLevel()) {
			logError("!!! {} internalStealGroupWithUid({}) error : It can not have sub-group (level = {} + 1 + {} > {} )", 
					 getUID(), higChild.getUID(), getTopologyLevel(), higChild.getSubLevelCount(), homeItemAdmin.getMaximumTopologyLevel());
		} else if (higChild.isSubTreeOwns(this.getUID())) {
			logError("!!! {} internalStealGroupWithUid({}) error : It can not be put in its subtree", getUID(), higChild.getUID());
		} else if (higChild.getParentGroup() == null) {
			logError("!!! {} internalStealGroupWithUid({}) error : No parent found", getUID(), higChild.getUID());
		} else {
			try {
				if (runWithLinkedService(Group.class, group -> internalStealBranchWithGroup(higChild, group))) {
					return Boolean.TRUE;
				} else {
					logError("!!! {} internalStealGroupWithUid({}) error : instance of group {} not found", getUID(), higChild.getUID(), getLinkedFunctionalItemUid());
				}
			} catch (IllegalArgumentException e) {
				logWarn("!!! {} internalStealGroupWithUid({}) -> Exception {}", getUID(), higChild.getUID(), e);
			}
		}
		return Boolean.FALSE;
	}

	private void internalStealBranchWithGroup(AbstractHomeItemBranchImpl higChild, Group group) {
		// Finds the current parent branch through the uid of its linked group, because the parent
		// group itself is not a branch.
		String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", higChild.getParentGroup().getUID());
		try {
			FIUtils.forEachServiceByFilter(filter, HomeItemBranch.class, bundleContext, hig-> {
																			// The child is added to this group only after
																			// unbinding from the old parent succeeds, so it
																			// never sits in two parent groups at once.
																			if (higChild.unbindParent(hig)) {
																				((AbstractHomeItemBranchImpl)hig).updateAfterOperation("CHILD_REMOVED", higChild.getUID());
																				group.addItem(higChild.getUID());
																				// Recomputes the levels of the moved child and of
																				// its whole subtree from this branch's level.
																				higChild.updateTopologyWithParent(this);
																				updateAfterOperation("CHILD_ADDED", higChild.getUID());
																			}
																		} ); 
		} catch (InvalidSyntaxException e) {
			logError("!!! {} internalStealGroupWithUid({}, {}, {}) -> Exception {}", getUID(), higChild.getUID(), group.getUID(), e);
		}
	}

	
	// ----------------- Items management -----------------
	/** 
	 * Removes all the sub-branches and all the items
	 */
	public void empty() {
	
		// Sub Branchs are first removed
		removeAllSubBranchs();
		/** Remove all items, items left without parent Group are added to the root */
		removeAllItems();
	}

	
	/**
	 * Allow to add an item to the corresponding group.
	 *
	 * @param fi The FI to add
	 */
	private void addItem(FunctionalItem fi) {
		runWithLinkedGroup(group -> addItemToGroup(fi, group));
	}

	private void addItemToGroup(FunctionalItem fi, Group group) {
		
		// Skips the item if a home item linked to it is already in this group, so nothing is added
		// twice.
		if (getUidOfHomeItemLinkedToFunctionalItemUidInGroup(fi.getUID()) == null) {
			// Creates or finds the home item that wraps the functional item; only that home item
			// is placed in the group.
			HomeItem hi = ((HomeItemAdminImpl)homeItemAdmin).homeItemWithFunctionalItem(fi);
			if (hi != null) {
				group.addItem(hi.getUID());
				updateAfterOperation("CHILD_ADDED", fi.getUID());
			}
		}
	}

	/**
	 * Allow to add an item to the corresponding group, used to restore a backup.
	 *
	 * @param fi The FI to add
	 */
	private void restoreItem(FunctionalItem fi) {
		runWithLinkedGroup(group -> restoreItemToGroup(fi, group));
	}

	private void restoreItemToGroup(FunctionalItem fi, Group group) {
		String uid = getUidOfHomeItemLinkedToFunctionalItemUidInGroup(fi.getUID());
		if (uid != null) {
			group.addItem(uid);
			updateAfterOperation("CHILD_ADDED", fi.getUID());
		}
	}

	/**
	 * Allow to remove the HomeItem linked to the functionalItem given
	 *
	 * @param fi
	 */
	private void removeItem(FunctionalItem fi){
		runWithLinkedGroup(group -> removeItemToGroup(fi, group));
	}

	private void removeItemToGroup(FunctionalItem fi, Group group){
		String uid = getUidOfHomeItemLinkedToFunctionalItemUidInGroup(fi.getUID());
		if (uid != null) {
			group.removeItem(uid);
			// The wrapping home item is deleted along with its membership.
			homeItemAdmin.remove(uid);
			updateAfterOperation("CHILD_REMOVED", fi.getUID());
		}
	}

	/**
	 *
	 * Get the uid of the HomeItem of the linked group that is linked to the functionalItem uid
	 *
	 * @param uid
	 * @return The uid of the HomeItem or null
	 */
	private String getUidOfHomeItemLinkedToFunctionalItemUidInGroup(String uid) {

		return getWithLinkedService(Group.class, group-> {
			try {
				String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", uid);
				Set<HomeItem> his = group.filterItemsByType(HomeItem.class, filter);
				Iterator<HomeItem> iterator = his.iterator();
				// Only the first match is used; one home item per functional item is expected in
				// the group.
				if  (iterator.hasNext()) {
					HomeItem hi = iterator.next();
					return hi.getUID();
				}
			} catch (IllegalArgumentException e) {
				logError("getUidOfHomeItemLinkedToFunctionalItemUid({}) -> Exception\n{}", uid, e);
			}
			return null;
		});
	}

	/**
	 *
	 * Get the uids of the items linked to the HomeItems that are not Groups
	 *
	 * @return The set of uids or null
	 */
	public Set<String> getItemUids() {

		return getWithLinkedService(Group.class, group-> {
			Set<HomeItem> his = null;
			try {
				// Excludes the sub-groups
				String filter = LdapFilterUtils.stringNotEqual("functionalItemType", FunctionalItemTypeEnum.GROUP.toString());
				his = group.filterItemsByType(HomeItem.class, filter);
			} catch (IllegalArgumentException e) {
				logError("getItemUids() -> Exception\n{}", e);
			}
			// Returns the linked functional item uids, not the home item uids.
			return HomeItemImpl.getLinkedItemUids(his);
		});
	}

	
	/**
	 * @see com.welvera.domovea.homeitems.HomeItemBranch#isSubTreeOwns(java.lang.String)
	 */
	@Override
	public boolean isSubTreeOwns(String uid) {
		if (getUID().equals(uid)) {
			return true;
		}
		Boolean result = getWithLinkedService(Group.class, group-> {
					try {
						Set<HomeItemBranch> hibs = group.filterItemsByType(HomeItemBranch.class, null);
						for (HomeItemBranch hib : hibs) {
							if (hib.isSubTreeOwns(uid)) {
								return Boolean.TRUE;
							}
						}
					} catch (IllegalArgumentException e) {
						logError("isSubTreeOwns({}) -> Exception\n{}", uid, e);
					}
					return Boolean.FALSE;
				});
		// Null means the linked group was not found; this is treated as not owned.
		if (result == null) {
			logError("isSubTreeOwns({}) -> Error : Group Not found", uid);
			return false;
		}
		return result.booleanValue();
	}

	private void removeAllItems() {
		
		Set<String> uids = getItemUids();
		if (uids != null) {
			// Removes every item first; afterwards, items left with no parent group at all are
			// re-added under the root, unless this branch is the root.
			for(String uid : uids ) {
				removeElement(uid);
			}
			String uidRoot = homeItemAdmin.getRootUid();

			if ((uidRoot != null) && (! getIsRoot())) {
				if (! FIUtils.withServiceByUid(uidRoot, HomeItemBranch.class, bundleContext, hib-> addOrphansToGroup(uids, hib))) {
					logError("addOrphansToRoot() error : root not found");
				}
			}
		}
	}
	
	private void addOrphansToGroup(Set<String> orphanUids, HomeItemBranch hibRoot) {
		for(String uid : orphanUids ) {
			// An item is an orphan only if none of its linked home items belongs to any group.
			if (getParentCount(uid) == 0) {
				hibRoot.addElement(uid);
			}
		}
	}

	private int getParentCount(String uidTarget){
		int count = 0;
		Set<String> uids = getHomeItemUidsLinkedToItemWithUid(uidTarget);
		for(String uid : uids ) {
			 Set<Group> groups = groupAdmin.getParentGroups(uid);
			 count += groups.size();
		}
		return count;
	}
	
	
	/** 
	 * Returns the uids of the sub-branches
	 */
	public Set<String> getSubBranchUids() {
		return getWithLinkedService(Group.class, group-> {
			Set<HomeItemBranch> hibs = null;
			try {
				hibs = group.filterItemsByType(HomeItemBranch.class, null);
			} catch (IllegalArgumentException e) {
				logError("getSubBranchUids() -> Exception\n{}", e);
			}
			return collectUids((Set) hibs);
		});
	}

	private void removeAllSubBranchs() {
		
		Set<String> uids = getSubBranchUids();

		if (uids != null) {
			for(String uid : uids ) {
				// Sub-branches are removed through the admin rather than unbound, which deletes
				// them.
				homeItemAdmin.remove(uid);
			}
		}
	}

	
	/**
	 * Notifies the operation done on an element and updates the content.
	 * 
	 * This method must be call directly when a change has occurred
	 * 
	 * @param operation
	 * @param elementUid
	 */
	protected final void updateAfterOperation(String operation, String elementUid) {
		elementOperationFinished(operation, elementUid);
		// The event is sent before the version bump and resubscription.
		updateContent();
	}

	private void elementOperationFinished(String operation, String elementUid) {
		Map<String, Object> eventProperties = new HashMap<>();
		eventProperties.put("PARENT_UID", getUID());
		eventProperties.put("CHILD_UID", elementUid);
		operationExecuted(operation, null, eventProperties);
	}

	
	// ----------------- Topology -----------------
	/** 
	 * Returns the uid of the parent group or null
	 */
	public String getParentGroupUid() {
		Group group = getParentGroup();
		if (group != null) {
			return group.getUID();
		}
		return null;
	}

	Group getParentGroup() {
		Set<Group> groups = groupAdmin.getParentGroups(getUID());
		if (!groups.isEmpty()) {
			// The first parent group is used
			return groups.iterator().next();
		}
		return null;
	}

	
	// ----------------- Events management -----------------
	/**
	 *	Get the uids of all the children of the linked group.
	 *	
	 * @return the set of uids, empty if the group is not found
	 */
	private Set<String> getAllChildrenUids() {
		Set<String> uids = getWithLinkedService(Group.class, group-> {
			Set<HomeItem> his = null;
			try {
				his = group.filterItemsByType(HomeItem.class, null);
			} catch (IllegalArgumentException e) {
				logError("getAllChildrenUids() -> Exception\n{}", e);
			}
			return collectUids(his);
		});
		// Never returns null, so callers can build filters and backups directly.
		return (uids != null) ? uids : new HashSet<>();
	}
	
	/**
	 * 	Enriches the list of parameters defined during event reception to add the "remove" operation.
	 */
	@Override
	protected EventPropertiesAggregate getEventPropertiesAggregate() {
		EventPropertiesAggregate inheretedAggregate = super.getEventPropertiesAggregate();
		String filter = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("remove", 
																					getAllChildrenUids());
		// Listens for "remove" operations naming any current child, so this branch is notified
		// when a child is removed.
		inheretedAggregate.addFilterOnTopic(filter, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		return inheretedAggregate;
	}

	/**
	 * The tasks to be executed when an applicative event is received on the
	 * parameters of type "remove".
	 * 
	 * @param parameter : the uid of the removed item
	 */
	@Override
	protected void handleOperationRemoved(String parameter) {

		// A removed child only refreshes the content; removal of this branch's own linked group,
		// or a null parameter, is passed to the parent class.
		if ((parameter != null) && (! parameter.equals(linkedFunctionalItemUid))) {
			updateContent();
		} else {
			super.handleOperationRemoved(parameter);
		}
	}

	/**
	 * Restores the content of the branch from a backup
	 * @param uids - The aggregated uids
	 * @param contentVersion
	 */
	public void restoreContent(List<String> uids, int contentVersion) {
		if (uids != null) {
			for (String uid : uids) {
				restoreElement(uid);
			}
		}
		// The version is set from the backup after the elements are restored, so the version bumps
		// during restore are replaced by the saved value.
		setContentVersion(contentVersion);
	}

	// ----------------- Backup management -----------------
	/**
	 * Create backup properties (adds the content uids)
	 * 
	 * @return a collection of properties.
	 */
	@Override
	public Map<String, Object> getPropertiesToBackup() {
		Map<String, Object> result = super.getPropertiesToBackup();
		/**
		 * It is the item content that is added, not the linked group uid
		 */
		result.put("content", getAllChildrenUids());
		return result;
	}


}
