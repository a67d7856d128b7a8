/*
 * Wraps an adapter's HomeDeviceSpi together with a HomeDeviceCache, a PollingDevice, parent and
 * child links, and a list of device class objects (DCOs). Three constructors cover three cases: a
 * device an adapter reports, a device restored without a live SPI, and a copy of an existing entry
 * built from new DCO data. Parent and child links are stored as initial UIDs and resolved on
 * demand through HDMSpiDeviceManager lookups with selector 1 or 2; the code edits both ends of
 * each link. DCO lists are rebuilt by matching new data against the current list by device class
 * name, and each add, update or removal is reported to the DeviceManager. DCOs whose device class
 * cannot be loaded wait in dcoMissing, and polling refreshes the device cache first and the DCO
 * caches after it.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.mapping.ExternalizableMappingDCOSpi;
import com.zalnoren.mbs.impl.services.da.hdmspi.mapping.HDMSpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Extends HomeDeviceSpiInternal, whose initialUID, spiUID, adapterName, adapterVersion and
 * timestampAdded fields this class reads directly, including on other instances in the copy
 * constructor.
 */
public class HomeDeviceSpiImpl extends HomeDeviceSpiInternal
{
	/**
	 * Every lookup of related devices, the shared lock, the DA core, the DeviceManager and the
	 * adapter admin objects are reached through this manager.
	 */
	private HDMSpiDeviceManager	spiDeviceManager;
	/**
	 * Null for a restored device until setHomeDeviceSpi or setAddingDeviceSpi runs, and set to
	 * null again by invalidateDevice; isInvalidated and isInitialized both test it for null.
	 */
	private HomeDeviceSpi		deviceSpi;
	/**
	 * Most SPI getters delegate here; invalidateDevice swaps in a new cache that keeps the last
	 * values.
	 */
	private HomeDeviceCache		deviceCache;
	private boolean				isAddedByUser;
	private boolean				isRemoved;
	/**
	 * Starts true for a restored device, false for a copy from an existing adapter, and takes the
	 * caller's value for a newly added device.
	 */
	private boolean				isAccepted;
	/**
	 * May be null; updateAddingProperties creates it on the first update, and the copy constructor
	 * shares the same map object rather than copying it.
	 */
	private HashMap<String, Object>	addingProperties;
	/**
	 * Each constructor creates its own PollingDevice bound to this instance; stopPolling and
	 * forcePolling drive it.
	 */
	private PollingDevice		pollingThread;
	/**
	 * Null means no parent; hasParent, getTopParentDeviceSpiInternal and getAddingTopParent all
	 * stop at null.
	 */
	private String				parentInitialUID;
	/**
	 * The methods that build or shrink this list set it to null instead of leaving it empty, so
	 * readers test for null rather than size.
	 */
	private ArrayList<String>	childInitialUIDs;
	/**
	 * Null when the device has no DCOs; deviceClassObjectRemoved, createEmptyDCO and
	 * deviceClassesUnavailable set it to null whenever their result would be empty.
	 */
	private ArrayList<DeviceClassObjectSpiImpl>	dcoSpiInternals;
	/**
	 * createEmptyDCO fills this list, deviceClassesAvailable and setMissingDCOs shrink it, and
	 * deviceClassesUnavailable grows it; null means nothing is missing.
	 */
	private ArrayList<ExternalizableDCOSpi>	dcoMissing;// stored DCOs whose device classes are not loaded

	// constructor for adding
	public HomeDeviceSpiImpl( HDMSpiDeviceManager spiDeviceManager, 
							  String initialUID, String spiUID, String adapterName, String adapterVersion,
							  boolean isAddedByUser,
							  HomeDeviceSpi deviceSpi, DeviceClassObjectSpiAddingDataImpl[] dcoSpiData, 
							  String spiName, String spiVendor, String spiVersion, String spiType,
							  DAPropertyArray<String> spiProperties, Set<String> spiTags, DAPropertyArray<Object> spiAttributes,
							  HashMap<String, Object> addingProperties, boolean isAccepted,
							  HomeDeviceSpiImpl existingDeviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		// The added timestamp is the current time, while the restore constructor takes a stored
		// timestamp.
		super(initialUID, spiUID, adapterName, adapterVersion, new Long( System.currentTimeMillis() ));
		this.spiDeviceManager = spiDeviceManager;
		this.deviceSpi = deviceSpi;
		this.isAddedByUser = isAddedByUser;
		this.isRemoved = false;
		this.isAccepted = isAccepted;
		// The cache is built before setParentChildren runs, though parent and child linking reads
		// only deviceSpi, isAddedByUser and spiDeviceManager, which are assigned just above.
		deviceCache = new HomeDeviceCache( spiDeviceManager, this, spiName, spiVendor, spiVersion, spiType, spiProperties, spiTags, spiAttributes );
		// This may append this device's initialUID to a parent's child list and add that parent to
		// deviceChildrenAdded, so the manager must already be able to resolve existing devices.
		setParentChildren(deviceChildrenAdded);
		// dcoSpiInternals is still null here, so getDCO has no originals to update and creates
		// every DCO fresh, taking stored state from existingDeviceSpiImpl's DCO with the same
		// device class; with isExistingDeviceSpiImpl false, no added events are reported.
		dcoSpiInternals = getDCO(dcoSpiData, null, false, existingDeviceSpiImpl, false);
		dcoMissing = null;
		this.addingProperties = addingProperties;
		pollingThread = new PollingDevice(this);
	}
	
	// constructor for initialization
	public HomeDeviceSpiImpl( HDMSpiDeviceManager spiDeviceManager, 
							  String initialUID, String spiUID, String adapterName, String adapterVersion,
							  boolean isAddedByUser, HomeDeviceCache deviceCache, Long timestamp,
							  HashMap<String, Object> addingProperties,
							  String parentInitialUID, ArrayList<String> childInitialUIDs) {
		super(initialUID, spiUID, adapterName, adapterVersion, timestamp);
		this.spiDeviceManager = spiDeviceManager;
		// A restored device has no live SPI, so isInvalidated is true until setHomeDeviceSpi or
		// setAddingDeviceSpi supplies one.
		this.deviceSpi = null;
		this.isAddedByUser = isAddedByUser;
		this.isRemoved = false;
		this.isAccepted = true;
		this.deviceCache = deviceCache;
		this.addingProperties = addingProperties;
		this.parentInitialUID = parentInitialUID;
		this.childInitialUIDs = childInitialUIDs;
		pollingThread = new PollingDevice(this);
		// The cache was created before this object existed, so it is bound back to this instance
		// here; dcoSpiInternals and dcoMissing stay null until createEmptyDCO is called.
		deviceCache.setHomeDeviceSpiImpl(this);
	}
	
	// constructor for adding by existing adapter
	public HomeDeviceSpiImpl( HomeDeviceSpiImpl existingDeviceSpiImpl, DeviceClassObjectSpiAddingDataImpl[] dcoSpiData) {
		// Identity and timestampAdded are copied from the existing entry, so the copy keeps the
		// same UIDs and added time.
		super( existingDeviceSpiImpl.initialUID, existingDeviceSpiImpl.spiUID, 
			   existingDeviceSpiImpl.adapterName, existingDeviceSpiImpl.adapterVersion,
			   existingDeviceSpiImpl.timestampAdded );
		spiDeviceManager = existingDeviceSpiImpl.spiDeviceManager;
		deviceSpi = existingDeviceSpiImpl.deviceSpi;
		isAddedByUser = existingDeviceSpiImpl.isAddedByUser;
		isRemoved = false;
		// A copy starts not accepted, unlike the restore constructor.
		isAccepted = false;
		// The copy gets its own cache built from the existing one, so refreshing this cache does
		// not affect the existing entry.
		deviceCache = new HomeDeviceCache( this, existingDeviceSpiImpl.deviceCache );
		addingProperties = existingDeviceSpiImpl.addingProperties;
		// This shares the same missing-DCO list object with the existing entry, so changes made
		// through either instance show in both.
		dcoMissing = existingDeviceSpiImpl.dcoMissing;
		// dcoSpiInternals is null at this point and no existing entry is passed, so each DCO is
		// created new from dcoSpiData with no stored state.
		dcoSpiInternals = getDCO(dcoSpiData, null, false, null, false);
		parentInitialUID = existingDeviceSpiImpl.parentInitialUID;
		// The child list is copied so that later edits here do not change the existing entry's
		// list; a null list stays null.
		if(existingDeviceSpiImpl.childInitialUIDs != null)
			childInitialUIDs = new ArrayList<String>(existingDeviceSpiImpl.childInitialUIDs);// shallow copy
		pollingThread = new PollingDevice(this);
	}
	
	public HomeDeviceSpi getHomeDeviceSpi() {
		return deviceSpi;
	}
	
	public HomeDeviceCache getCache() {
		return deviceCache;
	}
	
	public boolean isRemoved() {
		return isRemoved;
	}
	
	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}
	
	public boolean isAccepted() {
		return isAccepted;
	}
	
	public void setAccepted(boolean isAccepted) {
		this.isAccepted = isAccepted;
	}
	
	public boolean isAddedByUser() {
		return isAddedByUser;
	}
	
	@Override
	public String getSpiName() {
		return deviceCache.getSpiName();
	}
	
	@Override
	public void refreshSpiName() {
		deviceCache.refreshName();
	}
	
	@Override
	public String getSpiVendor() {
		return deviceCache.getSpiVendor();
	}
	
	@Override
	public void refreshSpiVendor() {
		deviceCache.refreshVendor();
	}
	
	@Override
	public String getSpiVersion() {
		return deviceCache.getSpiVersion();
	}
	
	@Override
	public void refreshSpiVersion() {
		deviceCache.refreshVersion();
	}
	
	@Override
	public String getSpiType() {
		return deviceCache.getSpiType();
	}

	@Override
	public void refreshSpiType() {
		deviceCache.refreshType();
	}
	
	@Override
	public StatusInternal getSpiStatus() {
		return deviceCache.getSpiStatus();
	}

	@Override
	public StatusErrorInternal getPersistenceError() {
		return deviceCache.getPersistenceError();
	}

	@Override
	public DAPropertyArray<String> getSpiProperties() {
		return deviceCache.getSpiProperties();
	}

	@Override
	public void setSpiProperties(String uid, HashMap<String, String> deviceSpiProperties, ArrayList<Object> errorProps,
			AdapterInternal adapterInternal) {
		spiDeviceManager.setDeviceSpiAdditionalProperties(uid, this, deviceSpiProperties, errorProps, (AdapterSpiInternal)adapterInternal);
	}

	@Override
	public void setSpiProperty(String uid, HashMap<String, String> updateDeviceSpiProperties, String property, String[] correctProperty,
			AdapterInternal adapterInternal) {
		spiDeviceManager.setDeviceSpiAdditionalProperty(uid, this, updateDeviceSpiProperties, property, correctProperty, (AdapterSpiInternal)adapterInternal);
	}
	
	@Override
	public Set<String> getSpiTags() {
		return deviceCache.getSpiTags();
	}
	
	@Override
	public DAPropertyArray<Object> getSpiAttributes() {
		return deviceCache.getSpiAttributes();
	}
	
	@Override
	public HomeDeviceSpiInternal getParentDeviceSpiInternal() {
		if(parentInitialUID == null)
			return null;
	
		// Selector 2 is used here, while getAddingParentDeviceSpiInternal uses selector 1; either
		// may return null when the parent UID is not registered.
		return spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 2);
	}
	
	@Override
	public HomeDeviceSpiInternal getAddingParentDeviceSpiInternal() {
		if(parentInitialUID == null)
			return null;

		return spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 1);
	}
	
	/**
	 * returns the spi uid of the parent device
	 */
	public String getParentSpiUID() {
		// Returns null both when there is no parent UID and when that UID does not resolve.
		HomeDeviceSpiInternal parentSpiInternal = getParentDeviceSpiInternal();
		return parentSpiInternal == null ? null : parentSpiInternal.getSpiUID();
	}
	
	@Override
	public ArrayList<HomeDeviceSpiInternal> getChildDeviceSpiInternals() {
		return getChildDeviceSpiInternals((byte) 2);
	}

	/**
	 * Each stored child UID is resolved with the given selector, and UIDs that do not resolve are
	 * skipped; for example, three UIDs with one unknown give a list of two, and a result with none
	 * resolved is returned as null.
	 */
	private ArrayList<HomeDeviceSpiInternal> getChildDeviceSpiInternals(byte get) {
		if(childInitialUIDs == null)
			return null;
	
		int size = childInitialUIDs.size();
		ArrayList<HomeDeviceSpiInternal> childSpiInternals = new ArrayList<HomeDeviceSpiInternal>(size);
		for(int i = 0; i < size; i++) {
			HomeDeviceSpiImpl childSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(childInitialUIDs.get(i), get);
			if(childSpiImpl != null)
				childSpiInternals.add(childSpiImpl);
		}
		return childSpiInternals.isEmpty() ? null : childSpiInternals;
	}

	/**
	 * return the spi uids of the child devices
	 */
	public String[] getChildSpiUIDs() {
		// Only children that resolve with selector 2 are listed, so the array can be shorter than
		// childInitialUIDs.
		ArrayList<HomeDeviceSpiInternal> childSpiInternals = getChildDeviceSpiInternals((byte) 2);
		if(childSpiInternals == null) {
			return null;
		}

		int size = childSpiInternals.size();
		String[] childUIDs = new String[size];

		for (int i = 0; i < size; i++) {
			childUIDs[i] = childSpiInternals.get(i).getSpiUID();
		}

		return childUIDs;
	}

	private void setParentChildren(ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		// The parent is linked first, then the child list is built from deviceSpi.getChildUIDs.
		setAddingParentInitialUID(deviceChildrenAdded);
		setAddingChildInitialUIDs();
	}
	
	private void setAddingParentInitialUID(ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		// For a device the adapter discovered, a device already among the selector 1 devices that
		// lists this one as a child takes priority over the parent UID the SPI reports.
		if(!isAddedByUser) {
			HomeDeviceSpiImpl addingParentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByChildInitialUID(initialUID, (byte) 1);
			if(addingParentDeviceSpiImpl != null) {
				this.parentInitialUID = addingParentDeviceSpiImpl.initialUID;
				return;
			}
		}
		// The SPI's parent UID is local to the adapter; createDeviceUID combines it with
		// adapterName to form the initial UID used for lookups.
		String parentUID = deviceSpi.getParentUID();
		if(parentUID == null) {
			parentInitialUID = null;
			return;
		}

		parentInitialUID = HDMSpiUtility.createDeviceUID(adapterName, parentUID);
		// Only a user-added device records the parent it joined in deviceChildrenAdded; the other
		// branch passes null, so nothing is reported.
		if(isAddedByUser) {// search parent in DA cache
			HomeDeviceSpiImpl parentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 2);
			addToParentDevice(parentDeviceSpiImpl, deviceChildrenAdded);
		}
		else {// search in the devices being added
			HomeDeviceSpiImpl parentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 1);
			addToParentDevice(parentDeviceSpiImpl, null);
		}
	}
	
	private void setExistingParentInitialUID(ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		// A selector 2 device that already lists this initialUID as a child overrides any parent
		// UID set earlier; otherwise the current parentInitialUID is kept and re-linked.
		HomeDeviceSpiImpl existingParentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByChildInitialUID(initialUID, (byte) 2);
		if(existingParentDeviceSpiImpl != null)
			parentInitialUID = existingParentDeviceSpiImpl.initialUID;
		if(parentInitialUID != null) {
			HomeDeviceSpiImpl parentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 2);
			addToParentDevice(parentDeviceSpiImpl, deviceChildrenAdded);
		}
	}
	
	/**
	 * A null existingDeviceSpiImpl means a fresh device, whose parent is searched among selector 2
	 * devices; otherwise the existing entry's parent is taken and the two child lists are merged.
	 */
	public void updateParentChildren(HomeDeviceSpiImpl existingDeviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		if(existingDeviceSpiImpl == null) {
			// search for possible existing children is made in setExistingChildInitialUIDs() method
			setExistingParentInitialUID(deviceChildrenAdded);
			// With a null existing entry, only this device's own child list is filtered, and
			// nothing is reported, because the list passed is null.
			setExistingChildInitialUIDs(null, null);
		}
		else {// comes from existing adapter
			parentInitialUID = existingDeviceSpiImpl.parentInitialUID;
			setExistingChildInitialUIDs(existingDeviceSpiImpl, deviceChildrenAdded);
		}
	}
	
	/**
	 * deviceParentChildrenChanged must be non-null whenever a parent UID is set; only the selector
	 * 2 parent is reported in it, while the selector 1 parent is edited without reporting.
	 */
	public void removeFromParentDevice(ArrayList<HomeDeviceSpiImpl> deviceParentChildrenChanged) {
		if(parentInitialUID != null){
			HomeDeviceSpiImpl parentDeviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 2);
			if(isRemovedFromParentDevice(parentDeviceSpiImpl))
				deviceParentChildrenChanged.add(parentDeviceSpiImpl);
			// also remove it from the parent among the devices being added
			isRemovedFromParentDevice(spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 1));
		}
	}
	
	/**
	 * Returns true only when this device's UID was actually in the parent's list; a list emptied
	 * by the removal becomes null.
	 */
	private boolean isRemovedFromParentDevice(HomeDeviceSpiImpl parentDeviceSpiImpl) {
		if(	parentDeviceSpiImpl != null && 
			parentDeviceSpiImpl.childInitialUIDs != null && 
			parentDeviceSpiImpl.childInitialUIDs.remove(initialUID) ) {
			if(parentDeviceSpiImpl.childInitialUIDs.size() == 0)
				parentDeviceSpiImpl.childInitialUIDs = null;
			return true;
		}
		return false;
	}
	
	/**
	 * indexOf keeps the parent's list free of duplicates, yet the parent is added to
	 * deviceChildrenAdded even when the UID was already there.
	 */
	private void addToParentDevice(HomeDeviceSpiImpl parentDeviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		if(parentDeviceSpiImpl != null) {
			if(parentDeviceSpiImpl.childInitialUIDs == null) {
				parentDeviceSpiImpl.childInitialUIDs = new ArrayList<String>(2);
				parentDeviceSpiImpl.childInitialUIDs.add(initialUID);
			}
			else if(parentDeviceSpiImpl.childInitialUIDs.indexOf(initialUID) == -1) {
				parentDeviceSpiImpl.childInitialUIDs.add(initialUID);
			}
			if(deviceChildrenAdded != null)
				deviceChildrenAdded.add(parentDeviceSpiImpl);
		}
	}
	
	/**
	 * Walks up through selector 1 parents and stops at the last one that resolves, so it never
	 * returns null; for example, with A whose parent B resolves and B whose parent C does not, A
	 * gets B.
	 */
	public HomeDeviceSpiImpl getAddingTopParent() {
		if(parentInitialUID == null)
			return this;

		HomeDeviceSpiImpl deviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 1);
		return deviceSpiImpl == null ? this : deviceSpiImpl.getAddingTopParent();
	}
	
	/**
	 * Unlike getAddingTopParent, this uses selector 2 and returns null as soon as a parent UID on
	 * the chain does not resolve.
	 */
	@Override
	public HomeDeviceSpiInternal getTopParentDeviceSpiInternal() {
		if(parentInitialUID == null)
			return this;

		HomeDeviceSpiImpl deviceSpiImpl = spiDeviceManager.getHomeDeviceByInitialUID(parentInitialUID, (byte) 2);
		return deviceSpiImpl == null ? null : deviceSpiImpl.getTopParentDeviceSpiInternal();
	}

	@Override
	public boolean hasAddingChild() {
		return spiDeviceManager.hasAddingChild(this, adapterName);
	}
	
	@Override
	public boolean hasParent() {
		return parentInitialUID != null;
	}
	
	@Override
	public String getParentInitialUID() {
		return parentInitialUID;
	}
	
	@Override
	public ArrayList<String> getChildInitialUIDs() {
		// Returns the field itself, so callers see and share the live list.
		return childInitialUIDs;
	}
	
	private void setAddingChildInitialUIDs() {
		// Child UIDs come from the live SPI, so deviceSpi must be set before this runs.
		String[] children = deviceSpi.getChildUIDs();
		if(children == null) {
			childInitialUIDs = null;
			return;
		}
	
		int size = children.length;
		this.childInitialUIDs = new ArrayList<String>(size);
		for(int i = 0; i < size; i++) {
			// Null entries in the adapter's array are logged and skipped rather than stopping the
			// whole list.
			if(children[i] == null){
				HDMSpiLog.warningDevices("The HomeDeviceSpi '" + spiUID + "' has child devices, but the adapter '" + adapterName + "' has 'null' element at child array index "
										 + i + " returned by method 'HomeDeviceSpi.getChildUIDs()'");
				continue;
			}
			String childUID = HDMSpiUtility.createDeviceUID(adapterName, children[i]);
			// For a device the adapter discovered, a child already among the selector 1 devices is
			// dropped; for example, children {a, null, b} with b already there give a list of the
			// UID built from a only.
			if(!isAddedByUser && spiDeviceManager.getHomeDeviceByInitialUID(childUID, (byte) 1) != null) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' has child device '"
												 + children[i] + "' that is already added as parent device. This child device is skipped");
				}
			}
			else {
				this.childInitialUIDs.add(childUID);
			}
		}
		// Every child may have been skipped, so an empty list is replaced by null.
		if(childInitialUIDs.isEmpty())
			childInitialUIDs = null;
	}
	
	/**
	 * Merges the existing entry's child list with this device's list. Existing children come first
	 * in their order, followed by current ones that are neither in the existing list nor already
	 * resolvable with selector 2. Those new ones are also appended to the existing entry's list.
	 * For example, existing [A,B] and current [B,C] with C unknown give [A,B,C], C is added to the
	 * existing list as well, and the existing entry is reported.
	 */
	private void setExistingChildInitialUIDs(HomeDeviceSpiImpl existingDeviceSpiImpl, ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		ArrayList<String> existingChildInitialUIDs = existingDeviceSpiImpl == null ? null : existingDeviceSpiImpl.childInitialUIDs;
		int currentSize = this.childInitialUIDs == null ? 0 : this.childInitialUIDs.size();
		int existingSize = existingChildInitialUIDs == null ? 0 : existingChildInitialUIDs.size();
		// When neither list has entries there is nothing to merge, and the null-for-empty rule
		// applies.
		if(currentSize + existingSize == 0){
			childInitialUIDs = null;
			return;
		}

		boolean hasAdditionalChildren = false;// set when a child not known yet is added
		ArrayList<String> childInitialUIDs = new ArrayList<String>(currentSize + existingSize);
		for(int i = 0; i < existingSize; i++)// first add the existing ones _and keep their order_
			childInitialUIDs.add(existingChildInitialUIDs.get(i));

		if(currentSize > 0) {
			// The existing entry's list is created here so that new children can be appended to
			// it; if none are appended, it is set back to null below.
			if(existingDeviceSpiImpl != null && existingDeviceSpiImpl.childInitialUIDs == null)
				existingDeviceSpiImpl.childInitialUIDs = new ArrayList<String>(currentSize);

			// _and keep their order_
			for(int i = 0; i < currentSize; i++) {
				String childUID = this.childInitialUIDs.get(i);
				if(existingChildInitialUIDs == null || existingChildInitialUIDs.indexOf(childUID) == -1) {
					// A child that already resolves with selector 2 is logged and skipped instead
					// of being linked here.
					if(spiDeviceManager.getHomeDeviceByInitialUID(childUID, (byte) 2) != null) {
						if(HDMSpiLog.getDebugDevices()) {
							HDMSpiLog.debugDevices("The HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' has child device '" + HDMSpiUtility.getDeviceSpiUID(adapterName, childUID)
									+ "' that is already added as parent device. This child device is skipped");
						}
					}
					else{
						hasAdditionalChildren = true;
						childInitialUIDs.add(childUID);
						if(existingDeviceSpiImpl != null)
							existingDeviceSpiImpl.childInitialUIDs.add(childUID);
					}
				}
			}

			if(existingDeviceSpiImpl != null && existingDeviceSpiImpl.childInitialUIDs.isEmpty())
				existingDeviceSpiImpl.childInitialUIDs = null;
		}
		this.childInitialUIDs = childInitialUIDs.isEmpty() ? null : childInitialUIDs;
		// updateParentChildren passes a null list whenever the existing entry is null, so no null
		// entry is added there.
		if(hasAdditionalChildren && deviceChildrenAdded != null)
			deviceChildrenAdded.add(existingDeviceSpiImpl);
	}
	
	/**
	 * Puts every updated entry into the adding properties, replacing values under the same keys
	 * and creating the map if needed; returns false and changes nothing when the argument is null.
	 */
	public boolean updateAddingProperties(HashMap<String, String> updatedProperties) {
		if(updatedProperties != null){
			if(addingProperties == null)
				addingProperties = new HashMap<String, Object>(updatedProperties);
			else
				addingProperties.putAll(updatedProperties);
			return true;
		}
		else
			return false;
	}
	
	public HashMap<String, Object> getAddingProperties() {
		return addingProperties;
	}
	
	@Override
	public ArrayList<DeviceClassObjectSpiImpl> getDCOSpiInternals() {
		return dcoSpiInternals;
	}
	
	public void setHomeDeviceSpi(	HomeDeviceSpi deviceSpi, 
			DeviceClassObjectSpiAddingDataImpl[] dcoSpiData, 
			ArrayList<Event> events, 
			boolean hasToCreateEvents ) {
		// Missing DCOs are filtered against the current DCO list before getDCO replaces that list.
		setMissingDCOs();
		this.deviceSpi = deviceSpi;
		// The cache is opened only after the new SPI is stored, since a refresh reads from the
		// live device.
		deviceCache.open();
		// isExistingDeviceSpiImpl is true, so DCOs that are new to this device are reported to the
		// DeviceManager as added, with events when requested.
		dcoSpiInternals = getDCO(dcoSpiData, events, hasToCreateEvents, null, true);
	}

	@Override
	public void setAddingDeviceSpi(	HomeDeviceSpiInternal addingDeviceSpiInternal, 
									MappingCreateDataInternal[] mappingCreateDataInternal,
									ArrayList<Event> events, 
									boolean hasToCreateEvents ) {
		setMissingDCOs();
		HomeDeviceSpiImpl addingDeviceSpiImpl = (HomeDeviceSpiImpl)addingDeviceSpiInternal;
		// The adding instance supplies the live SPI, its attributes and its DCO objects, while
		// this instance keeps its own identity, cache values and links.
		this.deviceSpi = addingDeviceSpiImpl.deviceSpi;
		// take the spi attributes of the adding device
		deviceCache.setSpiAttributes(addingDeviceSpiImpl.getSpiAttributes());
		deviceCache.open();
		// The adding instance's DCO objects are merged in; DCO classes already present are updated
		// in place rather than replaced.
		dcoSpiInternals = getDCO(addingDeviceSpiImpl.dcoSpiInternals, events, hasToCreateEvents);
		MappingManager mappingManager = spiDeviceManager.getDeviceManager().getMappingManager();
		if(mappingManager != null) {
			// Mappings are set up after the DCO list is final, because they refer to these DCOs;
			// with no MappingManager this step is skipped.
			mappingManager.initMappings(this, mappingCreateDataInternal);
		}
		// The manager is told about the device only at the end, once the SPI, cache, DCOs and
		// mappings are in place.
		spiDeviceManager.deviceAddedInternal(this, adapterName, spiUID);
	}
	
	private void setMissingDCOs() {
		if(dcoMissing == null)
			return;

		// HDMSpiMappingManager returns the entries of dcoMissing that are still missing with
		// respect to the current DCOs, and an empty result becomes null.
		ArrayList<ExternalizableDCOSpi> mappingExtDCOSpis = HDMSpiMappingManager.getMissingMappingDCOs(dcoMissing, dcoSpiInternals);
		dcoMissing = mappingExtDCOSpis.isEmpty() ? null : mappingExtDCOSpis;
	}

	@Override
	public void invalidateDevice() {
		// false leaves the DCOs unmarked, so they stay on the device; only their polling stops.
		stopPolling(false);
		deviceSpi = null;
		// new cache keeping the last values, without the real device
		deviceCache = new HomeDeviceCache( spiDeviceManager, deviceCache.getSpiName(), deviceCache.getSpiVendor(), deviceCache.getSpiVersion(),  deviceCache.getSpiType(),  deviceCache.getSpiProperties(),  deviceCache.getSpiTags(),  deviceCache.getSpiAttributes(),  deviceCache.getPersistenceError());
		deviceCache.setHomeDeviceSpiImpl(this);
		if(dcoSpiInternals != null) {
			for(DeviceClassObjectSpiImpl dcoSpiImpl : dcoSpiInternals) {
				// Each DCO drops its link to the adapter's DCO object, so nothing keeps reading
				// from the gone device.
				dcoSpiImpl.removeRealDCOSpi();
			}
		}
	}

	@Override
	public boolean isInvalidated() {
		return deviceSpi == null;
	}
	
	@Override
	public void fillCacheInitially() {
		// Refreshes only the device cache, with status included; DCO caches are not touched,
		// because the DCO flag is false.
		processPolling(true, false, false, true);
	}
	
	@Override
	public void forcePolling() {
		pollingThread.forcePolling();
	}
	
	/**
	 * The DCO caches follow only once the device cache reports itself initialized; the method
	 * always returns 0.
	 */
	public long processPolling() {
		// the DCO caches are processed only when the device cache is initialized
		processPolling(true, false, deviceCache.isInitialized(), false);
		return 0;
	}
	
	/**
	 * The device cache is refreshed first, unless hasToProcessDeviceCache is false. The DCO list
	 * is then copied into a pooled list while the manager lock is held, and each DCO is refreshed
	 * outside the lock from that copy, so changes to dcoSpiInternals during a slow refresh do not
	 * affect the loop.
	 */
	public void processPolling(boolean hasToProcessDeviceCache, boolean hasToSkipStatus, boolean hasToProcessDCOCache, boolean isInitialRefresh) {
		if(hasToProcessDeviceCache) {
			deviceCache.refresh(hasToSkipStatus);
		}

		if(hasToProcessDCOCache) {
			ArrayListPool listPool;
			ArrayList<DeviceClassObjectSpiImpl> dcoSpiImpls;
			synchronized(spiDeviceManager.getLock()) {// copy the DCOs under the lock, refresh them outside it
				// A closed manager or a device without DCOs ends the call here; any device cache
				// refresh above has already happened.
				if(spiDeviceManager.isClosed() || dcoSpiInternals == null)
					return;

				listPool = spiDeviceManager.getDA().getPoolManager().getArrayListPool();
				dcoSpiImpls = listPool.getList(dcoSpiInternals.size(), true);
				dcoSpiImpls.addAll(dcoSpiInternals);
			}
			for(DeviceClassObjectSpiImpl dcoSpiImpl : dcoSpiImpls) {
				// On the initial refresh, only DCOs that report hasToProcessCacheInitially are
				// refreshed, while a regular poll refreshes every DCO.
				if(isInitialRefresh){
					if(dcoSpiImpl.hasToProcessCacheInitially()) {
						dcoSpiImpl.refresh(null, isInitialRefresh);
					}
				}
				else
					dcoSpiImpl.refresh(null, isInitialRefresh);
			}
			// The borrowed list is cleared before it goes back to the pool, so the pool keeps no
			// DCO references.
			dcoSpiImpls.clear();
			listPool.release(dcoSpiImpls);
		}
	}
	
	/**
	 * The device cache is closed and the device poller stopped before the DCOs' own polling;
	 * toSetDCORemoved also marks each DCO removed first.
	 */
	public void stopPolling(boolean toSetDCORemoved) {
		deviceCache.close();
		pollingThread.stopPolling();
		if(dcoSpiInternals == null)
			return;

		for(DeviceClassObjectSpiImpl dcoSpiImpl : dcoSpiInternals){
			if(toSetDCORemoved)
				dcoSpiImpl.setRemoved();
			dcoSpiImpl.stopPollingMechanism();
		}
	}
	
	/**
	 * For each DCO's device class interface, CommonUtility.getClassInterfaces adds entries to one
	 * shared list; an empty result is returned as null.
	 */
	public ArrayList<String> getDeviceClassesInternal() {
		if(dcoSpiInternals == null)
			return null;
 
		ArrayList<String> dcList = new ArrayList<String>(16);
 		for (DeviceClassObjectSpiImpl dcoSpiImpl : dcoSpiInternals) {
			CommonUtility.getClassInterfaces(dcoSpiImpl.getDCInterface(), null, dcList, false);
		}
		return dcList.isEmpty() ? null : dcList;
	}
	
	/**
	 * Matches only by device class name, searching from the end, and returns -1 with a debug log
	 * when the class is absent. The live SPI must be present; otherwise
	 * Utility.throwIllegalArgumentException is called first.
	 */
	private int getDCOIndex(DeviceClassObjectSpi dcoSpi) {
		if(deviceSpi == null) {
			Utility.throwIllegalArgumentException("HomeDeviceSpi '" + spiUID + "' is not available of adapter '" + adapterName + '\'', HDMSpiLog.DEVICES);
		}
		
		String deviceClass = dcoSpi.getDeviceClass();
		if(dcoSpiInternals != null) {
			for(int i = dcoSpiInternals.size(); i-- > 0;){
				if(dcoSpiInternals.get(i).getDeviceClass().equals(deviceClass)){
					return i;
				}
			}
		}
		if(HDMSpiLog.getDebugDevices())
			HDMSpiLog.debugDevices("The HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' doesn't have device class '" + deviceClass + '\'');
		return - 1;
	}

	public DeviceClassObjectSpiImpl getDeviceClassObject(DeviceClassObjectSpi dcoSpi) {
		int index = getDCOIndex(dcoSpi);
		return index == - 1 ? null : dcoSpiInternals.get(index);
	}
	
	public boolean hasDeviceClassObject(DeviceClassObjectSpi dcoSpi) {
		DeviceClassObjectSpiImpl dcoSpiImpl = getDeviceClassObject(dcoSpi);
		// Beyond a DCO for the same class, the stored object must be the very same SPI instance
		// that was passed in.
		return dcoSpiImpl != null && dcoSpiImpl.getDCOSpi() == dcoSpi;
	}
	
	/**
	 * Creates the list lazily; there is no duplicate check, so callers must ensure the class is
	 * not already present, as createDCO does.
	 */
	public void deviceClassObjectAdded(DeviceClassObjectSpiImpl dcoSpiImpl) {
		if(dcoSpiInternals == null)
			dcoSpiInternals = new ArrayList<DeviceClassObjectSpiImpl>(4);
		dcoSpiInternals.add(dcoSpiImpl);
	}
	
	/**
	 * Returns null when the class is not present; an emptied list becomes null.
	 */
	public DeviceClassObjectSpiImpl deviceClassObjectRemoved(DeviceClassObjectSpi dcoSpi) {
		int index = getDCOIndex(dcoSpi);
		if(index == - 1)
			return null;
		
		DeviceClassObjectSpiImpl oldDCOSpiImpl = dcoSpiInternals.remove(index); 
		if(dcoSpiInternals.isEmpty())
			dcoSpiInternals = null;
		return oldDCOSpiImpl;
	}
	
	/**
	 * Builds a new DCO list from adapter data, reusing current DCOs of the same class. Current
	 * DCOs the data does not mention are removed, except mapping DCOs, which are kept. For
	 * example, current [A, B, M] with M a mapping DCO and data [B, C] give [B updated, C new, M],
	 * while A is marked removed and reported.
	 */
	private ArrayList<DeviceClassObjectSpiImpl> getDCO(DeviceClassObjectSpiAddingDataImpl[] dcoSpiData, 
			ArrayList<Event> events, 
			boolean hasToCreateEvents,
			HomeDeviceSpiImpl existingDeviceSpiImpl,
			boolean isExistingDeviceSpiImpl) {
		
		// The snapshot is consumed as matches are found, so whatever remains at the end is exactly
		// the set not named in the data.
		ArrayList<DeviceClassObjectSpiImpl> originalDCOsSpiImpl = null;
		if(dcoSpiInternals != null) {
			originalDCOsSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(dcoSpiInternals);
		}
		
		DACore da = spiDeviceManager.getDA();
		DeviceClassLoader loader = da.getDeviceClassLoader();
		DeviceManager deviceManager = spiDeviceManager.getDeviceManager();
		ArrayList<DeviceClassObjectSpiImpl> dcosSpiImpl;
		if(dcoSpiData == null) {
			dcosSpiImpl = null;
		}
		else {
			int size = dcoSpiData.length;
			dcosSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(size);
			try{
				for(int i = 0; i < size; i++) {
					String deviceClass = dcoSpiData[i].getDeviceClass();
					DeviceClassObjectSpi dcoSpi = dcoSpiData[i].getDCOSpi();
					// First looks for the class among the interfaces the SPI object implements,
					// then falls back to the device class loader; a load failure is logged and
					// rethrown as a RuntimeException, which aborts the whole rebuild.
					Class<?> dcClass = Utility.getDeviceClass(dcoSpi.getClass().getInterfaces(), deviceClass);
					if(dcClass == null) {
						try{
							dcClass = loader.loadClass(deviceClass);
						}
						catch(Throwable t){
							HDMSpiLog.errorDevices(t.getMessage(), t);
							throw new RuntimeException(t.getMessage());
						}
					} 

					if(originalDCOsSpiImpl != null) {
						boolean isUpdated = false;
						// Searching from the end lets removal by index leave the unvisited entries
						// unshifted; the first match wins and is taken out of the snapshot.
						for(int dci = originalDCOsSpiImpl.size(); dci-- > 0;) {
							DeviceClassObjectSpiImpl dcoSpiImpl = originalDCOsSpiImpl.get(dci);
							if(isDCOEquals(dcoSpiImpl, deviceClass)) {// device class already exists
								boolean hasSpiModifications = hasSpiModifications(dcoSpiImpl, deviceClass, dcoSpi);
								dcosSpiImpl.add(dcoSpiImpl);
								originalDCOsSpiImpl.remove(dci);
								// The same DCO object is reinitialized with the new data and its
								// mapping data is reset, so anyone holding it keeps a valid
								// reference.
								dcoSpiImpl.init(da, this, dcoSpiData[i], null, dcClass);
								dcoSpiImpl.initMappingData(null);
								// hasSpiModifications tells the DeviceManager whether the property
								// or operation names changed.
								deviceManager.deviceClassObjectUpdated(dcoSpiImpl, hasToCreateEvents, events, hasSpiModifications);
								isUpdated = true;
								break;
							}
						}
						if(isUpdated)
							continue;
					}

					// A class not currently present gets a fresh DCO, seeded from
					// existingDeviceSpiImpl's stored DCO of that class when one exists.
					DeviceClassObjectSpiImpl dcoSpiImpl = createDCOSpiImpl(da, this, dcoSpiData[i], existingDeviceSpiImpl, dcClass);
					dcosSpiImpl.add(dcoSpiImpl);
					// Only the setHomeDeviceSpi path reports new DCOs here; the constructors pass
					// false and rely on the device being added as a whole.
					if(isExistingDeviceSpiImpl)
						deviceManager.deviceClassObjectAdded(this, dcoSpiImpl, hasToCreateEvents, events, false, true);
				}
			}
			finally {
				// Runs even when loading fails partway, so the class array of every data entry
				// goes back to the pool, including entries the loop never reached.
				ClassArrayPool classArrPool = da.getPoolManager().getClassArrayPool();
				for(int i = dcoSpiData.length; i-- > 0;) {
					ClassArray classArray = dcoSpiData[i].getClassArray();
					classArrPool.release(classArray);
				}
			}
		}
		if(originalDCOsSpiImpl != null) {
			if(dcosSpiImpl == null)
				dcosSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(originalDCOsSpiImpl.size());
			for(DeviceClassObjectSpiImpl dcoSpiImpl : originalDCOsSpiImpl) {
				if(dcoSpiImpl != null) {
					// Mapping DCOs are not supplied by the adapter, so they survive a rebuild; all
					// other leftovers are marked removed and reported.
					if(dcoSpiImpl.getMappingDCOSpiDataInternal() != null) {// mapping DCO, it is kept
						dcosSpiImpl.add(dcoSpiImpl);
					} else {
						dcoSpiImpl.setRemoved();
						deviceManager.deviceClassObjectRemoved(this, dcoSpiImpl, hasToCreateEvents, events, false, true);
					}
				}
			}
		}
		return dcosSpiImpl;
	}
	
	/**
	 * merges the DCOs of the adding device into the current ones
	 */
	private ArrayList<DeviceClassObjectSpiImpl> getDCO(ArrayList<DeviceClassObjectSpiImpl> addingDCOsSpiImpl, 
			ArrayList<Event> events, 
			boolean hasToCreateEvents) {
		
		ArrayList<DeviceClassObjectSpiImpl> originalDCOsSpiImpl = null;
		if(dcoSpiInternals != null) {
			originalDCOsSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(dcoSpiInternals);
		}
		
		DeviceManager deviceManager = spiDeviceManager.getDeviceManager();
		ArrayList<DeviceClassObjectSpiImpl> newDCOsSpiImpl;
		if(addingDCOsSpiImpl == null) {
			newDCOsSpiImpl = null;
		}
		else {
			int addingSize = addingDCOsSpiImpl.size();
			newDCOsSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(addingSize);
			for(int i = 0; i < addingSize; i++) {
				DeviceClassObjectSpiImpl addingDCOSpiImpl = addingDCOsSpiImpl.get(i);
				String deviceClass = addingDCOSpiImpl.getDeviceClass();

				if(originalDCOsSpiImpl != null) {
					boolean isUpdated = false;
					for(int dci = originalDCOsSpiImpl.size(); dci-- > 0;) {
						DeviceClassObjectSpiImpl originalDCOSpiImpl = originalDCOsSpiImpl.get(dci);
						if(isDCOEquals(originalDCOSpiImpl, deviceClass)) {// device class already exists
							boolean hasSpiModifications = hasSpiModifications(originalDCOSpiImpl, deviceClass, addingDCOSpiImpl.getDCOSpi());
							newDCOsSpiImpl.add(originalDCOSpiImpl);
							originalDCOsSpiImpl.remove(dci);
							// The original object is refreshed from the adding DCO so that
							// references to it stay valid; the adding DCO itself is not kept.
							originalDCOSpiImpl.init(addingDCOSpiImpl);
							originalDCOSpiImpl.initMappingData(null);
							deviceManager.deviceClassObjectUpdated(originalDCOSpiImpl, hasToCreateEvents, events, hasSpiModifications);
							isUpdated = true;
							break;
						}
					}
					if(isUpdated)
						continue;
				}
				
				newDCOsSpiImpl.add(addingDCOSpiImpl);
				addingDCOSpiImpl.setHomeDeviceSpiImpl(this);
				deviceManager.deviceClassObjectAdded(this, addingDCOSpiImpl, hasToCreateEvents, events, false, true);
			}
		}
		if(originalDCOsSpiImpl != null) {
			for(DeviceClassObjectSpiImpl dcoSpiImpl : originalDCOsSpiImpl) {
				if(dcoSpiImpl != null) {
					if(dcoSpiImpl.getMappingDCOSpiDataInternal() != null) {// mapping DCO, it is kept
						// The result list is created here when the adding device had no DCOs, so
						// surviving mapping DCOs still have a place; with no survivors the result
						// stays null.
						if(newDCOsSpiImpl == null)
							newDCOsSpiImpl = new ArrayList<DeviceClassObjectSpiImpl>(originalDCOsSpiImpl.size());
						newDCOsSpiImpl.add(dcoSpiImpl);
					} else {
						dcoSpiImpl.setRemoved();
						deviceManager.deviceClassObjectRemoved(this, dcoSpiImpl, hasToCreateEvents, events, false, true);
					}
				}
			}
		}
		return newDCOsSpiImpl;
	}
	
	/**
	 * A null DCO never matches; the class name must not be null.
	 */
	private static boolean isDCOEquals(DeviceClassObjectSpiImpl dcoSpiImpl, String dc) {
		return dcoSpiImpl != null && dc.equals(dcoSpiImpl.getDeviceClass());
	}
	
    /**
     * Returns true when either the property names or the operation names differ according to
     * CommonUtility.arrayEquals. Properties are checked first, so only the property difference is
     * logged when both differ.
     */
    private boolean hasSpiModifications(DeviceClassObjectSpiImpl dcoSpiImpl, String dc, DeviceClassObjectSpi dcoSpi) {
		if(CommonUtility.arrayEquals(dcoSpiImpl.getPropertyNames(), dcoSpi.getPropertyNames())) {
			if(CommonUtility.arrayEquals(dcoSpiImpl.getOperationNames(), dcoSpi.getOperationNames())) {
				return false;
			}
			else if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The device class object '" + dc + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' has different operations and it will be replaced. The old operations are "
										 + CommonUtility.arrayToString(dcoSpiImpl.getOperationNames()) + " and the new operations are "
										 + CommonUtility.arrayToString(dcoSpi.getOperationNames()));
			}
		}
		else if(HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("The device class object '" + dc + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' has different properties and it will be replaced. The old properties are "
									 + CommonUtility.arrayToString(dcoSpiImpl.getPropertyNames()) + " and the new properties are "
									 + CommonUtility.arrayToString(dcoSpi.getPropertyNames()));
		}
		return true;
	}

	/**
	 * The first DCO of existingDeviceSpiImpl with the same class is used as stored state and cast
	 * to ExternalizableDCOSpi, so that DCO's SPI must be of that type.
	 */
	private static DeviceClassObjectSpiImpl createDCOSpiImpl(	DACore da,
            													HomeDeviceSpiImpl deviceSpiImpl, 
            													DeviceClassObjectSpiAddingDataImpl dcoSpiData, 
            													HomeDeviceSpiImpl existingDeviceSpiImpl,
            													Class<?> dcInterface) {
		ExternalizableDCOSpi storedDCO = null;
		if(existingDeviceSpiImpl != null && existingDeviceSpiImpl.dcoSpiInternals != null) {
			String deviceClass = dcoSpiData.getDeviceClass();
			for(DeviceClassObjectSpiImpl existingDCOSpiImpl : existingDeviceSpiImpl.dcoSpiInternals) {
				if(existingDCOSpiImpl.getDeviceClass().equals(deviceClass)) {
					storedDCO = (ExternalizableDCOSpi)existingDCOSpiImpl.getDCOSpi();
					break;
				}
			}
		}
		DeviceClassObjectSpiImpl dcoSpiImpl = new DeviceClassObjectSpiImpl();
		dcoSpiImpl.init(da, deviceSpiImpl, dcoSpiData, storedDCO, dcInterface);
		return dcoSpiImpl;
	} 

	@Override
	public boolean hasMissingDC() {
		return dcoMissing != null;
	}

	public ArrayList<ExternalizableDCOSpi> getDCOMissing() {
		return dcoMissing;
	}

	/**
	 * returns the device classes of all device class objects, including the missing ones
	 */
	@Override
	public ArrayList<String> getAllDCNames() {
		// Loaded DCO classes are listed first, then missing ones; duplicates are not removed, and
		// an empty result is null.
		ArrayList<String> dcs = new ArrayList<String>(4);
		if(dcoSpiInternals != null) {
			int size = dcoSpiInternals.size();
			for(int i = 0; i < size; i++) {
				dcs.add(dcoSpiInternals.get(i).getDeviceClass());
			}
		}
		if(dcoMissing != null) {
			int size = dcoMissing.size();
			for(int i = 0; i < size; i++) {
				dcs.add(dcoMissing.get(i).getDeviceClass());
			}
		}
		return dcs.isEmpty() ? null : dcs;
	}
	
	/**
	 * creates DCOs for the stored DCOs whose device classes can be loaded,
	 * the others are kept as missing
	 */
	public void createEmptyDCO(ExternalizableDCOSpi[] storedDCOs) {
		if(storedDCOs == null) {
			dcoMissing = null;
			dcoSpiInternals = null;// HomeDevice is empty
			return;
		}

		DeviceClassLoader loader = spiDeviceManager.getDA().getDeviceClassLoader();
		int number = 0;
		ArrayList<DeviceClassObjectSpiImpl> dcoSpiImplList = new ArrayList<DeviceClassObjectSpiImpl>(storedDCOs.length);
		for(int i = 0; i < storedDCOs.length; i++) {
			DeviceClassObjectSpiImpl dcoSpiImpl = createEmptyDCO(storedDCOs[i], loader);
			if(dcoSpiImpl == null)
				number++;
			else {
				storedDCOs[i] = null;
				dcoSpiImplList.add(dcoSpiImpl);
			}
		}

		if(number == 0)
			dcoMissing = null;
		else {
			dcoMissing = new ArrayList<ExternalizableDCOSpi>(number);
			for(int i = 0; i < storedDCOs.length; i++) {
				if(storedDCOs[i] != null)
					dcoMissing.add(storedDCOs[i]);
			}
		}

		number = dcoSpiImplList.size();
		if(number == 0)
			dcoSpiInternals = null;// HomeDevice is empty
		else{
			dcoSpiInternals = dcoSpiImplList;
			// Mapping links are set up only once all loadable DCOs exist, because a target may
			// come before its source in the array.
			initItemsMappingData(dcoSpiImplList);
		}
	}

	/**
	 * links the stored mapping DCOs of the list to their source DCOs in the same list
	 * @param dcoSpiImplList - list of DCOs to be initialized
	 */
	private static void initItemsMappingData(ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiImplList) {
		int size = dcoSpiImplList.size();
		for(int t = size; t-- > 0;) {
			DeviceClassObjectSpiImpl targetDCOSpiImpl = (DeviceClassObjectSpiImpl)dcoSpiImplList.get(t);
			DeviceClassObjectSpi targetDCOSpi = targetDCOSpiImpl.getDCOSpi();
			if(!(targetDCOSpi instanceof ExternalizableDCOSpi)) {
				continue;
			}

			ExternalizableDCOSpi targetExtDCOSpi = (ExternalizableDCOSpi)targetDCOSpi;
			ExternalizableMappingDCOSpi targetExtMappingDCOSpi = targetExtDCOSpi.getMappingExtDCOSpiInternal();
			if(targetExtMappingDCOSpi == null) 
				continue;
			String mappingUID = targetExtMappingDCOSpi.getMappingUID();
			Map<String, String> mappingConfig = targetExtMappingDCOSpi.getMappingConfig();
			String sourceDeviceClass = targetExtMappingDCOSpi.getMappingSourceDeviceClass();

			for(int s = size; s-- > 0;) {// search for source DCO
				if(s == t) 
					continue;
				DeviceClassObjectSpiImpl sourceDCOSpiImpl = (DeviceClassObjectSpiImpl)dcoSpiImplList.get(s);
				if(sourceDeviceClass.equals(sourceDCOSpiImpl.getDeviceClass()) && targetDCOSpiImpl.getMappingDCOSpiDataInternal() == null) {
					targetDCOSpiImpl.initMappingData(
						new MappingDCOSpiDataInternal(mappingUID, mappingConfig, sourceDCOSpiImpl));
					break;
				}
			}
		}
	}

	/**
	 * links the stored mapping DCOs of the target list to their source DCOs in the other list
	 * @param targetDCOSpiImplList - list of DCOs to be initialized
	 * @param allDCOSpiImplList - list of DCOs to search the source DCOs in
	 */
	private static void initItemsMappingData(ArrayList<DeviceClassObjectSpiInternal> targetDCOSpiImplList, ArrayList<DeviceClassObjectSpiImpl> allDCOSpiImplList) {
		int targetDCOsSize = targetDCOSpiImplList.size();
		int allDCOsSize = allDCOSpiImplList.size();
		for(int i = 0; i < targetDCOsSize; i++) {
			DeviceClassObjectSpiImpl targetDCOSpiImpl = (DeviceClassObjectSpiImpl)targetDCOSpiImplList.get(i);
			DeviceClassObjectSpi targetDCOSpi = targetDCOSpiImpl.getDCOSpi();
			if(!(targetDCOSpi instanceof ExternalizableDCOSpi)) {
				continue;
			}

			ExternalizableDCOSpi targetExtDCOSpi = (ExternalizableDCOSpi)targetDCOSpi;
			ExternalizableMappingDCOSpi targetExtMappingDCOSpi = targetExtDCOSpi.getMappingExtDCOSpiInternal();
			if(targetExtMappingDCOSpi == null) 
				continue;
			String mappingUID = targetExtMappingDCOSpi.getMappingUID();
			Map<String, String> mappingConfig = targetExtMappingDCOSpi.getMappingConfig();
			String sourceDeviceClass = targetExtMappingDCOSpi.getMappingSourceDeviceClass();

			for(int j = 0; j < allDCOsSize; j++) {
				DeviceClassObjectSpiImpl sourceDCOSpiImpl = allDCOSpiImplList.get(j);
				if(sourceDeviceClass.equals(sourceDCOSpiImpl.getDeviceClass()) && targetDCOSpiImpl.getMappingDCOSpiDataInternal() == null) {
					targetDCOSpiImpl.initMappingData(
						new MappingDCOSpiDataInternal(mappingUID, mappingConfig, sourceDCOSpiImpl));
					break;
				}
			}
		}
	}

	/**
	 * A class that is not found yields null silently, while any other load failure is logged
	 * first; a null result leaves the stored DCO missing.
	 */
	private DeviceClassObjectSpiImpl createEmptyDCO(ExternalizableDCOSpi storedDCO, DeviceClassLoader loader){
		String dcName = storedDCO.getDeviceClass();
		Class<?> dcInterface;
		try {
			dcInterface = loader.loadClass(dcName);
		} catch (ClassNotFoundException ex) {
			return null;
		} catch (Throwable t) {
			HDMSpiLog.errorDevices(t.getMessage(), t);
			return null;
		}

		DeviceClassObjectSpiImpl dcoSpiImpl = new DeviceClassObjectSpiImpl();
		dcoSpiImpl.init(this, storedDCO, dcInterface);
		return dcoSpiImpl;
	}
	
	/**
	 * creates a DCO for a device class that the device does not have yet
	 */
	public DeviceClassObjectSpiImpl createDCO(DeviceClassObjectSpiAddingDataImpl dcoSpiData){
		int index = getDCOIndex(dcoSpiData.getDCOSpi());
		String deviceClass = dcoSpiData.getDeviceClass();
		if(index != - 1) {
			Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' already has device class '" + deviceClass + '\'', HDMSpiLog.DEVICES);
		}

		DACore da = spiDeviceManager.getDA();
		DeviceClassLoader loader = da.getDeviceClassLoader();
		Class<?> dcInterface;
		try{
			dcInterface = loader.loadClass(deviceClass);
		}
		catch(Throwable t){
			HDMSpiLog.errorDevices(t.getMessage(), t);
			throw new RuntimeException(t.getMessage());
		}
		return createDCOSpiImpl(da, this, dcoSpiData, null, dcInterface);
	}
	
	/**
	 * creates DCOs for the missing device classes of the exported packages and adds them to the device.
	 * returns the created DCOs
	 */
	public ArrayList<DeviceClassObjectSpiInternal> deviceClassesAvailable(	String[] exportPackages, 
                                                    						ArrayList<DeviceClassObjectSpiInternal> mappingDCOSpiInternalList,
                                                    						DACore da,
                                                    						DeviceClassLoader loader) {
		int dcoMissingSize = dcoMissing.size();
		ArrayList<ExternalizableDCOSpi> storedDCOSpiList = new ArrayList<ExternalizableDCOSpi>(dcoMissingSize);
		ArrayList<DeviceClassObjectSpiInternal> emptyDCOSpiImpls = new ArrayList<DeviceClassObjectSpiInternal>(dcoMissingSize);
		ArrayList<DeviceClassObjectSpiInternal> availableDCOSpiImpls = new ArrayList<DeviceClassObjectSpiInternal>(dcoMissingSize);// holds all available
		HDMSpiMappingManager spiMappingManager = spiDeviceManager.getHDMSpiMappingManager();
		
		for(int i = 0; i < dcoMissingSize; i++) {
			ExternalizableDCOSpi storedDCO = dcoMissing.get(i);
			if(Utility.containsStringNoNullArray(exportPackages, DeviceClassLoader.getPackageNameByClassNameNoException(storedDCO.getDeviceClass()))) {
				DeviceClassObjectSpiInternal emptyDCOSpiImpl = createEmptyDCO(storedDCO, loader);
				if(emptyDCOSpiImpl != null) {
					availableDCOSpiImpls.add(emptyDCOSpiImpl);
					storedDCOSpiList.add(storedDCO);
					emptyDCOSpiImpls.add(emptyDCOSpiImpl);
				}
			}
		}			
		// Restored entries leave dcoMissing before the early return, so a call that restores
		// nothing leaves the list unchanged.
		dcoMissing.removeAll(storedDCOSpiList);
		int size = emptyDCOSpiImpls.size();
		if(size == 0) {
			return availableDCOSpiImpls;
		}
		
		dcoMissing = dcoMissing.isEmpty() ? null : dcoMissing;
		int index;
		ArrayList<DeviceClassObjectSpiImpl> newDCOSpiImpls;
		if(dcoSpiInternals != null) {
			index = dcoSpiInternals.size();
			newDCOSpiImpls = new ArrayList<DeviceClassObjectSpiImpl>(index + size);
			// Restored DCOs are appended after the current ones, keeping their order.
			newDCOSpiImpls.addAll(dcoSpiInternals);
		}
		else {
			index = 0;
			newDCOSpiImpls = new ArrayList<DeviceClassObjectSpiImpl>(size);
		}
		DeviceManager deviceManager = spiDeviceManager.getDeviceManager();
		// Events are created once the DA is initialized, or when all initial events are requested,
		// but never while the platform is stopping.
		boolean hasToCreateEvents = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
		for(int i = 0; i < size; i++, index++) {
			DeviceClassObjectSpiInternal emptyDCOSpiImpl = emptyDCOSpiImpls.get(i);
			newDCOSpiImpls.add((DeviceClassObjectSpiImpl)emptyDCOSpiImpl);
			// A null event list is passed, so the DeviceManager handles any events itself.
			deviceManager.deviceClassObjectAdded(this, emptyDCOSpiImpl, hasToCreateEvents, null, false, false);
		}
		dcoSpiInternals = newDCOSpiImpls;
	
		if(spiMappingManager != null) {
			// The mapping manager adds the mapping DCOs that now resolve to the caller's list;
			// those are then linked to sources among this device's full DCO list.
			spiMappingManager.getMappingDeviceClassesAvailable(mappingDCOSpiInternalList, newDCOSpiImpls, storedDCOSpiList);
			initItemsMappingData(mappingDCOSpiInternalList, newDCOSpiImpls);
		}
		return availableDCOSpiImpls;
	}
	
	/**
	 * moves the DCOs of the unavailable device classes to the missing ones
	 * and returns the mapping DCOs affected by them
	 * @param dc - unavailable device classes of the adapter
	 */
	public ArrayList<DeviceClassObjectSpiImpl> deviceClassesUnavailable(ArrayList<String> dc, DACore da) {
		int dcosSize = dcoSpiInternals.size();
		DeviceManager deviceManager = spiDeviceManager.getDeviceManager();
		dcoMissing = dcoMissing == null ? new ArrayList<ExternalizableDCOSpi>(dcoSpiInternals.size()) : dcoMissing;
		ArrayList<DeviceClassObjectSpiImpl> unavailableTargetDCOSpiList = new ArrayList<DeviceClassObjectSpiImpl>(dcosSize);
		ArrayList<DeviceClassObjectSpiImpl> unavailableDCOSpiImplList = new ArrayList<DeviceClassObjectSpiImpl>(dcosSize);
		ArrayList<DeviceClassObjectSpiImpl> dcoSpiImplList = new ArrayList<DeviceClassObjectSpiImpl>(dcosSize);
		HDMSpiStorage storage = spiDeviceManager.getStorage();
		boolean hasToCreateEvents = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
		for(DeviceClassObjectSpiImpl dcoSpiImpl : dcoSpiInternals) {
			if(CommonUtility.containsString(dc, dcoSpiImpl.getDeviceClass())) {
				dcoSpiImpl.setRemoved();
				dcoSpiImpl.stopPollingMechanism();
				dcoSpiImpl.removePropertiesPendingState();
				// The stored form is built with this device's identity and the manager's storage,
				// so it can be restored later by deviceClassesAvailable.
				dcoMissing.add(dcoSpiImpl.getStoredDCOSpi(initialUID, spiUID, adapterName, storage));
				deviceManager.deviceClassObjectRemoved(this, dcoSpiImpl, hasToCreateEvents, null, false, false);
				unavailableDCOSpiImplList.add(dcoSpiImpl);
			}
			else {
				dcoSpiImplList.add(dcoSpiImpl);
			}
		}

		HDMSpiMappingManager spiMappingManager = spiDeviceManager.getHDMSpiMappingManager();
		if(spiMappingManager != null && unavailableDCOSpiImplList.size() > 0) {
			// The mapping manager puts into unavailableTargetDCOSpiList the mapping DCOs affected
			// by the removed sources.
			HDMSpiMappingManager.deviceClassObjectsSpiImplUnavailable(deviceManager, unavailableDCOSpiImplList, unavailableTargetDCOSpiList, dcoSpiImplList);
		}
		
		// dcoMissing is empty only when nothing matched and it was empty before, so the DCO list
		// needs no change.
		if(dcoMissing.isEmpty()) {
			dcoMissing = null;
			return unavailableTargetDCOSpiList;
		}
		int size = dcoSpiImplList.size();
		if(size == 0)
			dcoSpiInternals = null;// HomeDevice is empty
		else
			dcoSpiInternals = dcoSpiImplList;
		return unavailableTargetDCOSpiList;
	}
	
	@Override
	public boolean isCacheInitialized() {
		// Returns true as soon as the cache reports itself initialized; otherwise it logs which
		// cache is not ready when debug logging is enabled.
		if(deviceCache.isInitialized()) {
			return true;
		}
		if(HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("The HomeDeviceCache " + deviceCache + " is not initialized of HomeDeviceSpi '" + spiUID + '\'');
		}
		return false;
	}
	
	/**
	 * device is initialized when its cache is initialized and all dco caches are initialized
	 */
	@Override
	public boolean isInitialized() {
		// A device without a live SPI is never initialized, whatever its caches hold.
		if(deviceSpi == null) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The HomeDeviceCache is validating if it is initialized but there is no HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'');
			}
			return false;
		}

		if(!isCacheInitialized())
			return false;

		String notInitializedDC = null;
		if(dcoSpiInternals != null) {
			// The first DCO whose cache is not initialized stops the scan, and only its class is
			// logged.
			for(int i = 0, size = dcoSpiInternals.size(); i < size; i++) {
				DeviceClassObjectSpiImpl dcoSpiImpl = dcoSpiInternals.get(i);
				if(!dcoSpiImpl.isInitialized()) {
					notInitializedDC = dcoSpiImpl.getDeviceClass();
					break;
				}
			}
		}

		if(notInitializedDC != null) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The DeviceClassObjectCache is not initialized of device class '" + notInitializedDC + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'');
			}
			return false;
		}
		return true;
	}

	public void dcoInitialized(DeviceClassObjectSpiImpl dcoSpiImpl, boolean hasDCOCache) {
		spiDeviceManager.deviceSpiInitialized(this, dcoSpiImpl, hasDCOCache);
	}
	
	public void dcoOnline() {
		spiDeviceManager.deviceSpiDCOOnline(this);
	}
	
	public void setDCONotOnline() {
		if(dcoSpiInternals != null) {
			for(int i = dcoSpiInternals.size(); i --> 0; ) {
				// Every DCO's cache status is marked not online, for example ahead of the next
				// status change.
				dcoSpiInternals.get(i).setCacheStatusNotOnline();
			}
		}
	}
	
	@Override
	public boolean isNextSpiStatusOnline() {
		return deviceCache.isNextSpiStatusOnline();		
	}
	
	/**
	 * Returns true when there are no DCOs, and false as soon as any DCO cache is not online.
	 */
	public boolean isDCOOnline() {
		if(dcoSpiInternals != null) {
			for(int i = dcoSpiInternals.size(); i --> 0; ) {
				if(!dcoSpiInternals.get(i).isCacheStatusOnline())
					return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean hasInitializingTask() {
		AdminSpiImpl adminSpi = spiDeviceManager.getAdminSpi(adapterName);
		// Returns false when the adapter has no admin object registered in the manager.
		return adminSpi != null && adminSpi.hasInitializingTask(deviceSpi);
	}
	
	public AdapterSpiInternal getProtocolAdapterInternal() {
		return spiDeviceManager.getAdapterSpiInternal(adapterName);
	}
	
	@Override
	public HDMSpiDeviceManager getSpiDeviceManager() {
		return spiDeviceManager;
	}
	
	@Override
	public DeviceManager getDeviceManager() {
		return spiDeviceManager.getDeviceManager();
	}
}
