package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.functional.Aggregate;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Groups several devices under one uid. Its status is the worst status among its members, and it
 * forwards their property events under "memberUid#property" names.
 */
public class AggregateImpl extends AbstractCommonDeviceFunctionalImpl
										implements Aggregate
{
	@PropertyOption(name = "deviceIdList", isPersistable = true)
	private List<String> deviceIds;

	private Map<String, DeviceStatusEnum> statusMap = new HashMap<String, DeviceStatusEnum>();

	protected AggregateImpl(String uid,
							Map<String, ?> properties,
							ExtendedFunctionalItemFactory<?> factory)
	{
		super(uid, properties, factory);
	}
	
	@Override
	protected void initializeDeviceFields()
	{
		if (deviceIds != null)
			for (String deviceId : deviceIds)
			{
				// The null entry keeps the device counted even when its service is not found;
				// recalcDeviceStatus then gives NOT_CONFIGURED if the null is picked first.
				statusMap.put(deviceId, null);
				FIUtils.withServiceByUid(deviceId, CommonDeviceFunctional.class, getBundleContext(), service ->
				{
					statusMap.put(deviceId, service.getDeviceStatus());
				});
			}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createDeviceEventFilterString()
	{
		return createDeviceEventFilterString(deviceIds);
	}
	
	/**
	 * Creates a filter string based on the specified list of uids to be used within handleDeviceEvent method.
	 * @param uids the list of uids.
	 * @return the LDAP filter string or null if the uid list is null or empty.
	 */
	protected String createDeviceEventFilterString(List<String> uids)
	{
		if (uids != null && !uids.isEmpty())
		{
			// Builds an OR filter, for example uids [a, b] give "(|(uid=a)(uid=b))". Uids are
			// inserted without escaping.
			StringBuilder deviceIdListAsLdapFilter = new StringBuilder("(|");
			for (String deviceId : uids)
			{
				deviceIdListAsLdapFilter.append("(");
				deviceIdListAsLdapFilter.append("uid");
				deviceIdListAsLdapFilter.append("=");
				deviceIdListAsLdapFilter.append(deviceId);
				deviceIdListAsLdapFilter.append(")");
			}
			deviceIdListAsLdapFilter.append(")");
			return deviceIdListAsLdapFilter.toString();
		}
		else
			return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<String> getDeviceIdList()
	{
		logDebug("getDeviceIdList");
		// A copy is returned, so callers cannot change the stored list.
		return deviceIds == null ? null : new ArrayList<String>(deviceIds);
	}

	@Override
	protected void doApplyConfiguration(List<DeviceConfigurationBean> newConfiguration,
										List<DeviceConfigurationBean> savedConfiguration)
	{
		String sDeviceIdList = DeviceConfigurationUtils.getValue(newConfiguration, "deviceIdList");
		// The writability check runs after the value is read but before anything changes.
		checkDeviceIsWritable();
		if (sDeviceIdList == null)
			updateDeviceIdList(null);
		else
		{
			// remove brackets("[" and "]" characters)
			List<String> idList  = parseDeviceList(sDeviceIdList);
			updateDeviceIdListKeepingOnlyExistingDeviceIds(idList);
		}
	}
	
	private List<String> parseDeviceList(String deviceUids)
	{
		List<String> result = null;
		if (deviceUids != null)
		{
			result = new ArrayList<String>();
			String deviceUidsWithoutBrackets = deviceUids;
			// Accepts both "[a, b]" and "a, b". Splitting on commas with their surrounding spaces
			// gives [a, b]; an empty string gives one empty id.
			if (deviceUids.startsWith("[") && deviceUids.endsWith("]"))
				deviceUidsWithoutBrackets = deviceUids.substring(1, deviceUids.length() - 1);
			result.addAll(Arrays.asList(deviceUidsWithoutBrackets.split("\\s*,\\s*")));
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>A user must be connected on Osgi HUB and have ADMIN_KNX_DEVICE:EXEC permission to perform such operations.
	 */
	public boolean addDeviceId(String device)
	{
		logInfo("addDeviceId({})", device);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		AtomicBoolean added = new AtomicBoolean();
		if (device != null)
			FIUtils.withServiceByUid(device, CommonDeviceFunctional.class, getBundleContext(), service -> added.set(addDevice(service)));
		return added.get();			
	}

	public boolean addDevice(CommonDeviceFunctional device)
	{
		String deviceId = device == null ? "null" : device.getUID();
		logInfo("addDevice({})", deviceId);
		boolean added = false;
		// Aggregates are refused so that one aggregate cannot contain another.
		if (device != null && !(device instanceof Aggregate))
		{
			List<String> idList = deviceIds == null ? new ArrayList<String>()
													: ObjectUtils.clone(deviceIds);
			synchronized (this)
			{
				// Duplicates are rejected, so adding the same uid again returns false and fires
				// nothing.
				added = !idList.contains(deviceId);
				if (added)
				{
					idList.add(deviceId);
					updateDeviceIdList(idList);
					statusMap.put(deviceId, device.getDeviceStatus());
					recalcDeviceStatus();
				}
			}
		}
		return added;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>A user must be connected on Osgi HUB and have ADMIN_KNX_DEVICE:EXEC permission to perform such operations.
	 */
	public boolean removeDeviceId(String device)
	{
		logInfo("removeDeviceId({})", device);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

		AtomicBoolean removed = new AtomicBoolean();
		if (device != null)
			FIUtils.withServiceByUid(device, CommonDeviceFunctional.class, getBundleContext(), service -> removed.set(removeDevice(service)));
		return removed.get();		
	}

	public boolean removeDevice(CommonDeviceFunctional device)
	{
		logInfo("removeDevice({})", device == null ? "null" : device.getUID());
		boolean removed = false;
		if (device != null && deviceIds != null && !deviceIds.isEmpty())
		{
			List<String> deviceUids = ObjectUtils.clone(deviceIds);
			removed = deviceUids.remove(device.getUID());
			if (removed)
			{
				updateDeviceIdList(deviceUids);
				statusMap.remove(device.getUID());
				recalcDeviceStatus();
			}
		}
		return removed;
	}

	@Override
	public void syncDevice()
	{
		logInfo("syncDevice()");
		int deviceCount = withDeviceList(service -> service.syncDevice());
		if (deviceCount == 0)
			logWarn("Trying to syncDevice() on aggregate [{}] containing no devices...", getUID());
	}
	
	/**
	 * Updates currently handled device uid list.
	 * @param idList the new list of device uids.
	 */
	private void updateDeviceIdList(List<String> idList)
	{
		// The old and new lists are copies, so later changes to either list do not affect the
		// stored state or the fired event.
		List<String> oldValue = ObjectUtils.clone(deviceIds);
		deviceIds = ObjectUtils.clone(idList);
		
		// register for device change events
		subscribeToDAEvents();
		
		// Updates the status map
		Map<String, DeviceStatusEnum> newStatusMap = new HashMap<String, DeviceStatusEnum>();
		// The status map is rebuilt so that it holds exactly the current ids, keeping known
		// statuses; a newly added id starts as null until its status arrives.
		if (deviceIds != null)
			for (String deviceId : deviceIds)
				newStatusMap.put(deviceId, statusMap.get(deviceId));
		statusMap = newStatusMap;
		fireUpdatedValue("deviceIdList", getDeviceIdList(), oldValue);

		// Recalculate device status
		recalcDeviceStatus();
	}
	
	/**
	 * Updates currently handled device ids from the specified device ids list.<br/>Uids that don't match any
	 * device instance in OSGi HUB will not be kept.<br/>stable order
	 * @param idList the new list of device ids. Extra ids/duplicate will not be considered. 
	 */
	private void updateDeviceIdListKeepingOnlyExistingDeviceIds(List<String> idList)
	{
		List<String> deviceIdList = new ArrayList<String>();
		// Ids with no matching service are dropped, because only the services found by the filter
		// refill the list.
		statusMap.clear();
		withDeviceList(idList, service ->
		{
			// Add to the device list
			deviceIdList.add(service.getUID());
			
			// Keep track of the device status map
			statusMap.put(service.getUID(), service.getDeviceStatus());
		});
		
		// Order the new uid list now
		Collections.sort(deviceIdList, (s1, s2) ->
		{
			// Restores the order of the input list, for example input [c, a] gives [c, a] whatever
			// order the services were found in.
			return idList.indexOf(s1) - idList.indexOf(s2);
		});
		
		// Finally update device list
		updateDeviceIdList(deviceIdList);
	}
	
	private int withDeviceList(FIUtils.WithServiceClosure<CommonDeviceFunctional> closure)
	{
		logDebug("withDeviceList()");
		return withDeviceList(deviceIds, closure);
	}
	
	private int withDeviceList(List<String> uids, FIUtils.WithServiceClosure<CommonDeviceFunctional> closure)
	{
		String filter = createDeviceEventFilterString(uids);
		if (filter != null)
		{
			try
			{
				// Returns how many services were visited; syncDevice uses 0 to warn that the
				// aggregate is empty.
				return FIUtils.forEachServiceByFilter(filter, CommonDeviceFunctional.class, getBundleContext(), closure);
			}
			catch (InvalidSyntaxException e)
			{
				logWarn("Impossible to get children devices for aggregate [{}]", getUID(), e);
				return 0;
			}
		}
		else
			return 0;
	}

	@Override
	public void handleDeviceEvent(String property,
								  String itemUid,
								  String deviceUid,
								  String displayItemName,
								  Object newValue,
								  Object oldValue)
	{
		if ("deviceStatus".equals(property))
			updateDeviceStatus(itemUid, (DeviceStatusEnum) newValue);
		else
			fireUpdatedValue(itemUid + "#" + property, newValue, oldValue);
	}
	
	private void updateDeviceStatus(String deviceUid, DeviceStatusEnum newValue)
	{
		if (deviceIds != null
			&& deviceIds.contains(deviceUid))
		{
			statusMap.put(deviceUid, newValue);
			recalcDeviceStatus();
		}
	}
	
	/**
	 * Recalculates device status.
	 */
	private void recalcDeviceStatus()
	{
		// An empty map gives NOT_CONFIGURED. Otherwise the first status is the seed and each
		// further one is merged with retainWorst.
		DeviceStatusEnum globalStatus = DeviceStatusEnum.NOT_CONFIGURED;
		boolean init = true;
		for (DeviceStatusEnum status : statusMap.values())
		{
			if (init)
			{
				globalStatus = status;
				init = false;
			}
			else
				globalStatus = DeviceStatusEnum.retainWorst(globalStatus, status);
		}
		
		// Store device status and launch events
		setDeviceStatus(globalStatus == null ? DeviceStatusEnum.NOT_CONFIGURED : globalStatus);
	}
}
