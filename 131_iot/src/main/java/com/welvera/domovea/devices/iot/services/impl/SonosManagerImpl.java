/*
 * Manages Sonos speakers as IoT devices: discovery forces a UPnP search and starts a
 * SonosServiceTracker built with the shared DeviceManager, and grouping calls are forwarded to
 * GroupManagerControl. group and ungroup take the uids of created devices and map each one to its
 * underlying Device uid through the "daDeviceUid" attribute, which the tracker sets when it
 * creates them. groupAll and ungroupAll work on Device services selected by LDAP filters.
 * IOException and filter syntax errors come back as IllegalStateException instead of a false
 * result.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.iot.service.SonosManager;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link SonosManager}
 */
@Component(service = {})
public class SonosManagerImpl extends AbstractIotManagerImpl<SonosServiceTracker> implements SonosManager {

	@Reference private DeviceManager deviceManager;
	@Reference DomoveaFactoryListener factoryListener;
	@Reference private UPnPControlPoint uPnPControlPoint;
	@Reference private GroupManagerControl groupManagerControl;
	@Reference private Timer timer;

	public SonosManagerImpl() {
		super("fim:device:iot:sonos:manager");
	}

	@Override
	public DomoveaFactoryListener getDomoveaFactoryListener() {
		return factoryListener;
	}

	@Override
	protected void registerCallback() {
		logger.debug("SonosManagerImpl callback activating");
		super.registerCallback();
		// Registers this manager's UID with the factory listener after the base registration has
		// run.
		factoryListener.addFactoryUid(this.getUID());
		logger.debug("SonosManagerImpl callback ending");
	}

	@Override
	protected SonosServiceTracker createServiceTracker(BundleContext bundleContext) throws InvalidSyntaxException {
		// The tracker gets the injected DeviceManager so that each Sonos device it handles can be
		// created as a device there.
		return new SonosServiceTracker(bundleContext, deviceManager);
	}

	@Override
	public Timer getTimer() {
		return timer;
	}

	public boolean startDiscoveringDevices() {
		// The search runs before the tracker starts, so replies from speakers that are already on
		// the network can show up as tracked Device services.
		uPnPControlPoint.forceSearch();
		startServiceTracker();
		return true;
	}

	/** Create a group rooted on the given device with the given devices */
	private boolean createGroup(String sonosUID, String... sonosUIDs) {
		try {
			groupManagerControl.createGroup(sonosUID, sonosUIDs);
			return true;
		} catch(IOException e) {
			throw new IllegalStateException("Impossible to create group with arguments : " + sonosUID + ", " + Arrays.toString(sonosUIDs), e);
		}
	}

	/** Remove the given devices from the given group */
	private boolean removeFromGroup(String groupUID, String... sonosUIDs) {
		try {
			groupManagerControl.removeFromGroup(groupUID, sonosUIDs);
			return true;
		} catch(IOException e) {
			throw new IllegalStateException("Impossible to delete group with arguments : " + groupUID + ", " + Arrays.toString(sonosUIDs), e);
		}
	}

	// For example, ["a","b","c"] is first ungrouped, then mapped to device uids dA, dB and dC, and
	// createGroup(dA, [dA, dB, dC]) is called.
	public boolean group(List<String> sonosUIDList) {
		if(sonosUIDList == null || sonosUIDList.size() < 2)
			throw new IllegalArgumentException("list parameter must contain at least 2 sonos fim uids to group");

		// Each member is removed from its current group first, so none of them is still in an old
		// group when the new group is built.
		ungroup(sonosUIDList);

		List<String> deviceUIDList = new ArrayList<>();
		for(String sonosUID : sonosUIDList) {
			// If the attribute is missing, a null is added, and the list keeps the same order as
			// the input.
			String deviceUID = (String) FIUtils.getAttribute(sonosUID, "daDeviceUid", bundleContext);
			deviceUIDList.add(deviceUID);
		}

		// The first device is the root, and it is also in the member array passed with it.
		return createGroup(deviceUIDList.get(0), deviceUIDList.toArray(new String[deviceUIDList.size()]));
	}

	public boolean ungroup(List<String> sonosUIDList) {
		boolean successful = true;
		if(sonosUIDList != null) {
			for(String sonosUID : sonosUIDList) {
				String deviceUID = (String) FIUtils.getAttribute(sonosUID, "daDeviceUid", bundleContext);
				// A device with a null uid or no "group.uid" is skipped, so members that are not
				// grouped are left as they are.
				String groupUID = findGroupUIDFor(deviceUID);
				if(groupUID != null)
					removeFromGroup(groupUID, deviceUID);
			}
		}
		return successful;
	}

	/** Return the group uid for the given device or null if no group is set */
	private String findGroupUIDFor(String deviceUID) {
		return (deviceUID == null) ? null : (String) FIUtils.getAttribute(deviceUID, "group.uid", bundleContext);
	}

	/** Group all sonos devices. */
	public boolean groupAll() {
		// Existing groups are deleted first, so the new group starts from single speakers.
		ungroupAll();

		try {
			List<String> deviceUIDs = new LinkedList<>();
			// Only Sonos music devices that have an address are collected, so group devices, which
			// the filter in ungroupAll selects by having no address, are left out.
			FIUtils.forEachServiceByFilter("(&(adapter.name=Sonos)(address=*)(da.equipment=music))", Device.class, bundleContext,
					device -> deviceUIDs.add(device.getUID()));

			int deviceUIDSize = deviceUIDs.size();
			// With zero or one device there is nothing to group, and the method still returns
			// true.
			if(deviceUIDSize > 1) {
				String rootDeviceUID = deviceUIDs.get(0);
				groupManagerControl.createGroup(rootDeviceUID, deviceUIDs.toArray(new String[deviceUIDSize]));
			}

			return true;
		} catch(InvalidSyntaxException | IOException e) {
			throw new IllegalStateException("Impossible to group all Sonos devices", e);
		}
	}

	public boolean ungroupAll() {
		try {
			// Selects music.group devices that have no address and no group.uid, and deletes each
			// of them as a group.
			FIUtils.forEachServiceByFilter("(&(adapter.name=Sonos)(!(address=*))(!(group.uid=*))(da.operates=music.group)(da.equipment=music))",
					Device.class, bundleContext, device -> groupManagerControl.deleteGroup(device.getUID()));

			return true;
		} catch(InvalidSyntaxException e) {
			throw new IllegalStateException("Impossible to ungroup all Sonos devices", e);
		}
	}

}
