/*
 * Exposes the groups of a Hue bridge as a device-class object and turns create, delete, add and
 * remove requests into bridge calls. The constructor loads the current groups without posting an
 * event. Later, a "groups" change reaching propertyChanged rebuilds the set and posts an event
 * only if it differs. Each mutating operation validates its UIDs and calls the bridge while
 * holding the inherited lock. It then waits on that lock for up to 5000 ms, so the caller usually
 * returns after the refresh has run and called notify.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.impl.services.philipshue.adapter.Util;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.da.items.GroupInfo;
import com.zalnoren.mbs.services.philipshue.da.items.GroupManagement;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link GroupManagement} implementation.
 */
public class GroupManagementImpl extends HueDCOSpi implements
		GroupManagement {

	public static String DC = GroupManagement.class.getName();
	private static final String[] PROPERTY_NAMES = {
		"groups",
		};
	private static final String[] OPERATION_NAMES = {
		"createGroup",
		"deleteGroup",
		"addToGroup",
		"removeFromGroup" 
		};
	
	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();
	static {
		ATTRIBUTES.put("da.operates", "lights");
	}
	
	private final PhilipsHueBridge driverBridge;

	/**
	 * Last set built from the bridge; changeGroupList replaces it with a fresh copy instead of
	 * mutating it, and getGroups hands out whichever instance is current.
	 */
	private Set<GroupInfo> groupList = new HashSet<GroupInfo>();

	private final static Logger LOGGER =LoggerFactory.getLogger(GroupManagementImpl.class.getName()); 
	public GroupManagementImpl(
			AdapterInternalFacade adapterImpl, DeviceSpiImpl deviceSpiImpl) {
		super(adapterImpl, deviceSpiImpl);
		this.driverBridge = (PhilipsHueBridge) deviceSpiImpl.getDriverDevice();
		changeGroupList(false);
	}
	

	@Override
	public void propertyChanged(String name, Object value) {
		// Runs under lock so a refresh cannot interleave with a mutating operation; notify wakes
		// one thread waiting on lock, such as a caller of createGroup or deleteGroup that released
		// the monitor inside wait.
		synchronized (lock) {
			if ("groups".equals(name)) {
				changeGroupList(true);
				lock.notify();
			}
		}
	}

	private void changeGroupList(boolean postEvent) {
		Set<PhilipsHueGroup> driverhueGroups = null;
		// A PhilipsHueException is logged and leaves driverhueGroups null, so the method returns
		// without touching groupList or posting an event.
		try {
			driverhueGroups = driverBridge.getGroups();
		} catch (PhilipsHueException e) {
			LOGGER.error("Canneot get groups.", e);
		}
		if (driverhueGroups == null) {
			return;
		}
		Set<GroupInfo> newGroupList = new HashSet<GroupInfo>();
		for (PhilipsHueGroup driverGroup : driverhueGroups) {
			newGroupList.add(Util.toGroupInfo(driverBridge, driverGroup));
		}
		// Equality depends on GroupInfo's equals and hashCode; an unchanged set posts nothing. The
		// event carries newGroupList while the field keeps a separate copy.
		if (!newGroupList.equals(groupList)) {
			groupList = new HashSet<GroupInfo>(newGroupList);
			if (postEvent) {
				deviceClassObjectPropertyChanged("groups", newGroupList);
			}
		}
	}

	public Set<String> getTags() {
		return null;
	}

	public void setTags(Set<String> tags) {

	}


	public Set<GroupInfo> getGroups() {
		return groupList;
	}

	public String getDeviceClass() {
		return DC;
	}

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public String[] getOperationNames() {
		return OPERATION_NAMES;
	}

	@Override
	public String getUIDSuffix() {
		return "GroupManagement";
	}

	public Map<String, Object> getAttributes() {
		return ATTRIBUTES;
	}


	public void createGroup(String name, String... hueDeviceUID) throws IOException {
		if (name == null) {
			throw new IllegalArgumentException("Group name cannot be null.");
		}
		if (adapterInternalFacade.findAdapterGroupSpisByName(name).size() > 0) {
			throw new IllegalArgumentException("Group with name '"+name+"' already exists.");
		}
		if (hueDeviceUID == null) {
			throw new IllegalArgumentException("Device uids cannot be null.");
		}
		// An empty UID array passes validation, and the bridge is then asked to create a group
		// with no lights.
		validateLightUID(hueDeviceUID);
		synchronized (lock) {
			try {
				driverBridge.createGroup(name, Util.toDriverDeviceId(hueDeviceUID));
				try {
					// wait releases lock so propertyChanged can enter and refresh groupList; the
					// call returns on notify or after 5000 ms, whichever comes first.
					lock.wait(5000);
				} catch (InterruptedException e) { }
			} catch (PhilipsHueException e) {
				throw new IOException("Cannot createGroup name:"+name, e);
			}
		}
	}
	
	/**
	 * Each UID must pass Util.isValidUID and, with its prefix removed, resolve through
	 * findAdapterDeviceSpi with the third flag set; the first UID that fails aborts the loop with
	 * an IllegalArgumentException naming it.
	 */
	private void validateLightUID(String... hueDeviceUIDs) {
		for (String hueDeviceUID : hueDeviceUIDs) {
			if (!Util.isValidUID(hueDeviceUID)) {
				throw new IllegalArgumentException("Light uid '"+hueDeviceUID+"' is invalid.");
			}
			String subName = Util.removeHDMPrefix(hueDeviceUID);
			if (null==adapterInternalFacade.findAdapterDeviceSpi(subName, 
					false, false, true, false)) {
				throw new IllegalArgumentException("Light with uid '"+hueDeviceUID+"' is not existing.");
			}
		}
	}


	public void deleteGroup(String groupUID) throws IOException {
		if (groupUID == null) {
			throw new IllegalArgumentException("Group uid cannot be null.");
		}
		validateGroupUID(groupUID);
		synchronized (lock) {
			try {
				String driverId = Util.fromHDMUIDtoDriverId(groupUID);
				// When the UID yields no driver id, no removal is sent, but the method still waits
				// up to 5000 ms on lock.
				if (driverId != null) {
					driverBridge.removeGroup(driverId);
				}
				try {
					lock.wait(5000);
				} catch (InterruptedException e) { }
			} catch (PhilipsHueException e) {
				throw new IOException("Cannot removeGroup:"+groupUID, e);
			}
		}
	}

	/**
	 * Same two-step check as validateLightUID, except that the lookup sets the fourth flag of
	 * findAdapterDeviceSpi instead of the third.
	 */
	private void validateGroupUID(String groupDeviceUID) {
		if (!Util.isValidUID(groupDeviceUID)) {
			throw new IllegalArgumentException("Group uid '"+groupDeviceUID+"' is invalid.");
		}
		String subName = Util.removeHDMPrefix(groupDeviceUID);
		if (null==adapterInternalFacade.findAdapterDeviceSpi(subName, 
				false, false, false, true)) {
			throw new IllegalArgumentException("Group with uid '"+groupDeviceUID+"' is not existing.");
		}
	}


	public void addToGroup(String groupUID, String... hueDeviceUID) throws IOException {
		PhilipsHueGroup gr = null;
		if (groupUID == null) {
			throw new IllegalArgumentException("Group uid cannot be null.");
		}
		validateGroupUID(groupUID);
		if (hueDeviceUID == null) {
			throw new IllegalArgumentException("Device uids cannot be null.");
		}
		validateLightUID(hueDeviceUID);
		synchronized (lock) {
			try {
				String driverId = Util.fromHDMUIDtoDriverId(groupUID);
				if (driverId != null) {
					gr = driverBridge.getGroup(driverId);
				}
			} catch (PhilipsHueException e1) {
				throw new IOException("Cannot getGroup:"+groupUID, e1);
			}
			// When no group is found, nothing is sent and the method returns without waiting.
			if (gr != null) {
				// Union of the current and requested driver ids; the set drops duplicates, so
				// lights {1, 2} plus requested {2, 3} become {1, 2, 3}.
				Set<String> lids = new HashSet<String>(gr.getLightIds());
				lids.addAll(Util.toDriverDeviceId(hueDeviceUID));
				PhilipsHueGroup newGr = getPhilipsHueGroup(gr.getName(),
						gr.getId(), lids);
				try {
					driverBridge.updateGroup(newGr);
					try {
						lock.wait(5000);
					} catch (InterruptedException e) { }
				} catch (PhilipsHueException e) {
					throw new IOException("Cannot updateGroup: "+groupUID, e);
				}
			}
		}
	}

	public void removeFromGroup(String groupUID, String... hueDeviceUID) throws IOException {
		PhilipsHueGroup gr = null;
		if (groupUID == null) {
			throw new IllegalArgumentException("Group uid cannot be null.");
		}
		validateGroupUID(groupUID);
		if (hueDeviceUID == null) {
			throw new IllegalArgumentException("Device uids cannot be null.");
		}
		validateLightUID(hueDeviceUID);
		synchronized (lock) {
			try {
				String driverId = Util.fromHDMUIDtoDriverId(groupUID);
				if (driverId != null) {
					gr = driverBridge.getGroup(driverId);
				}
			} catch (PhilipsHueException e1) {
				throw new IOException("Cannot getGroup: "+groupUID, e1);
			}
			if (gr != null) {
				Set<String> lids = new HashSet<String>(gr.getLightIds());
				// Requested ids that are not in the group are ignored: lights {1, 2, 3} minus
				// requested {2, 4} leave {1, 3}.
				lids.removeAll(Util.toDriverDeviceId(hueDeviceUID));
				PhilipsHueGroup newGr = getPhilipsHueGroup(gr.getName(),
						gr.getId(), lids);
				try {
					driverBridge.updateGroup(newGr);
					try {
						lock.wait(5000);
					} catch (InterruptedException e) { }
				} catch (PhilipsHueException e) {
					throw new IOException("Cannot updateGroup: "+groupUID, e);
				}
			}
		}
	}


	public List<String> getObjectClass() {
		return null;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}
	
	/**
	 * Anonymous group whose getters return the given values unchanged, including the same lightIds
	 * set instance, so updateGroup receives the edited light list with the group's original name
	 * and id.
	 */
	private static final PhilipsHueGroup getPhilipsHueGroup(final String name,
			final String id, final Set<String> lightIds) {
		PhilipsHueGroup newGr = new PhilipsHueGroup() {
			public String getName() {
				return name;
			}

			public String getId() {
				return id;
			}

			public Set<String> getLightIds() {
				return lightIds;
			}
		};
		return newGr;
	}
}
