package com.zalnoren.mbs.impl.services.da.internal.config;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.thread.FrequencyControlledThread;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ConfigurationThread extends FrequencyControlledThread<Object, Boolean> {
	/**@if documentation <p>
	 * This <code>String</code> constant represents the name of the thread used for device configuring.   
	 */
	private static final String THREAD_NAME = "Device Access Configuration Thread";
	
	/**@if documentation <p>
	 * This object is used as request to find all devices that needs configuring.   
	 */
	private static final Object REQUEST_CONFIGURE_DEVICES = "request.configure.devices";

	/**@if documentation <p>
	 * This object is used as request to find all devices from the updated configurations.   
	 */
	private static final Object REQUEST_CONFIGURATIONS_UPDATED = "request.configurations.updated";
	
	/**@if documentation <p>
	 * Marks that there is no failed configuration waiting to be processed.
	 */
	public static final long NO_FAILED_CONFIGURATIONS = -2;

	/**@if documentation <p>
	 * The <code>DACore</code>. 
	 */
	private DACore da;
	
	/**@if documentation <p>
	 * The <code>ConfigurationManager</code>, which will be used for device configuring. 
	 */
	private ConfigurationManager configurationManager;
	
	/**@if documentation <p>
	 * The <code>ArrayList</code> of high priority elements 
	 * (invisible devices and the <code>REQUEST_CONFIGURE_DEVICES</code> request). 
	 */
	private ArrayList<Object> highPriorityDevicesQueue;

	/**@if documentation <p>
	 * The <code>ArrayList</code> of visible devices. 
	 */
	private ArrayList<HomeDeviceInternal> visibleDevicesQueue;

	/**@if documentation <p>
	 * This <code>ArrayList</code> is used to store the updated configurations. 
	 */
	private ArrayList<Object> updatedConfigurationQueue;

	/**@if documentation <p>
	 * This variable keeps the time (in milliseconds, see {@link Time#getTick()}), when the 
	 * {@link ConfigurationManager#getConfigurationFailManager() configuration fail processing} will be performed
	 * (see also {@link #failConfigurationRequest}). If the value is {@link #NO_FAILED_CONFIGURATIONS} 
	 * then there is no such pending processing.    
	 */
	private long failedConfigurationStartTime;

	/**@if documentation <p>
	 * This is a <code>LongObject</code> that is used as an element in the queue. 
	 * In the {@link #performTask(Object)} it is checked if the processing element is this object and then 
	 * the failed configurations are processed by the <code>ConfigurationFailManager</code>. 
	 */
	private static LongObject failConfigurationRequest = new LongObject(NO_FAILED_CONFIGURATIONS);

	/**@if documentation <p>
	 * The only constructor of <code>ConfigurationThread</code>.
	 * @param activator            - the <code>Bundle</code>'s <code>Activator</code> 
	 * @param da                   - the <code>DACore</code> 
	 * @param configurationManager - the <code>ConfigurationManager</code> that will be used for device configuring
	 */
	public ConfigurationThread(final Activator activator, DACore da, ConfigurationManager configurationManager) {
		super(activator);
		
		this.da = da;
		this.configurationManager = configurationManager;
		
	    highPriorityDevicesQueue = new ArrayList<Object>(8);

	    visibleDevicesQueue = new ArrayList<HomeDeviceInternal>(16);

	    updatedConfigurationQueue = new ArrayList<Object>(2);
	    
		// NO_FAILED_CONFIGURATIONS marks that no failure processing is scheduled.
		failedConfigurationStartTime = NO_FAILED_CONFIGURATIONS; 
	}

	/**
	 * Inherited from <code>FrequencyControlledThread</code>. Returns the name of the current thread.
	 * @return the name of the current thread.
	 */
	protected String getThreadName() {
		return THREAD_NAME;
	}

	/**
	 * Stops the <code>ConfigurationThread</code>.
	 */
	protected void closed() {
		super.closed();
		
		// After close the queues are null. Methods reached later check isClosed under queueLock
		// before touching them.
		highPriorityDevicesQueue = null;
		visibleDevicesQueue = null;
		failedConfigurationStartTime = NO_FAILED_CONFIGURATIONS;
	}

	//----------------------------------- from FrequencyControlledThread #START --------------------------------------

	/**
	 * Inherited from <code>FrequencyControlledThread</code>. Returns the <code>DACore.minimalDeviceReconfiguringInterval</code>,  
	 * since the {@link ConfigurationThread} performs the (re)configuration of devices.
	 * @return the minimal device reconfiguring interval in milliseconds
	 */
	protected long getFrequencyInterval() {
		// This interval limits how often the same element can be performed again.
		return DACore.minimalDeviceReconfiguringInterval;
	}

	//----------------------------------- from FrequencyControlledThread #END ----------------------------------------
	
	/**
	 * Adds a high priority request to find the devices that need configuring.
	 */
	public void configureDevices() {
		addElement(REQUEST_CONFIGURE_DEVICES, Boolean.TRUE);
	}

	/**
	 * Adds a request to configure the devices that have got updated configurations. 
	 * @param configurationIDs the updated configuration IDs
	 */
	public void configurationsUpdated(Object[] configurationIDs) {
		addElement(configurationIDs, null);
	}

	/**
	 * Adds a request to configure the devices that have got updated configurations. 
	 * @param configurationIDs the <code>Set</code> storing the updated configuration IDs
	 */
	public void configurationsUpdated(Set<?> configurationIDs) {
		addElement(configurationIDs, null);
	}

	/**
	 * Adds the device in the queue for configuring. Invisible devices get high priority.
	 * @param deviceInternal the device to configure
	 */
	public void configureDevice(HomeDeviceInternal deviceInternal) {
		configureDevice(deviceInternal, isHighPriority(deviceInternal));
	}

	/**
	 * Adds the device in the queue for configuring with the given priority.
	 * @param device the device to configure.
	 * @param isHighPriority indicates whether this is a high priority request.
	 */
	private void configureDevice(HomeDeviceInternal device, Boolean isHighPriority) {
		addElement(device, isHighPriority);
	}
	
	/**
	 * This method determines the priority of a device.
	 * @param deviceInternal the device, which priority is needed
	 * @return  true if the device is high priority and false if it is low priority
	 */
	private static Boolean isHighPriority(HomeDeviceInternal deviceInternal) {
		//The device has high priority if it is invisible. 
		return deviceInternal.isVisible() ?  Boolean.FALSE : Boolean.TRUE;
	}

	/**
	 * Schedules the processing of failed configurations at the given time, if it is later than the already scheduled one.
	 * @param startTime the time (see {@link Time#getTick()}) of the processing
	 */
	public void configurationFailed(long startTime) {
		synchronized (queueLock) {
			// The start time only ever moves later. With 5000 already scheduled, a call with 4000
			// is ignored and one with 6000 replaces it. The compare and the set share queueLock so
			// they act as one step. NO_FAILED_CONFIGURATIONS is -2, so the first call with any
			// tick above -2 always passes.
			if (startTime <= failConfigurationRequest.get()) {
				return;
			}
			failConfigurationRequest.set(startTime);
		}
		// The request object is static and there is only one. Adding it again just copies its
		// current value into failedConfigurationStartTime in performAddElementRequest. The queue
		// never holds a second copy.
		addElement(failConfigurationRequest, null);
	}

	/**
	 * Removes the pending processing of failed configurations.
	 */
	public void noFailConfigurations() {
		removeElement(failConfigurationRequest);
	}

	protected boolean performRemoveElementRequest(Object element) {
		if (element instanceof HomeDeviceInternal) {
			if (LogInternal.getDebugDeviceConfig()) {
				HomeDeviceSpiInternal deviceSpiInternal = ((HomeDeviceInternal)element).getDeviceSpiInternal();
				LogInternal.debugDeviceConfig("Remove configuring requests for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			// All three removals run, with no short-circuit, so the element leaves every queue it
			// is in. The result is true if any one of them removed it.
			boolean removed0 = super.performRemoveElementRequest(element);
			boolean removed1 = highPriorityDevicesQueue.remove(element);
			boolean removed2 = visibleDevicesQueue.remove(element);
			return removed0 || removed1 || removed2;
		}
		// This is an identity check against the single static request. Removing it clears the
		// scheduled time and resets the value held in failConfigurationRequest.
		if (element == failConfigurationRequest) {
			failConfigurationRequest.set(NO_FAILED_CONFIGURATIONS);
			if (failedConfigurationStartTime == NO_FAILED_CONFIGURATIONS) {
				return false;
			}
			failedConfigurationStartTime = NO_FAILED_CONFIGURATIONS;
			return true;
		}
		return false;
	}

	/**
	 * Marks the device as recently configured. Only parent devices are expected here.
	 * @param deviceInternal the configured device
	 */
	public void addToRecentlyConfigured(HomeDeviceInternal deviceInternal) {
		if (deviceInternal.getParentDevice() != null) {
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			LogInternal.warningDeviceConfig("Only parent devices should be added to recently configured list! The HomeDeviceSpi is '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'', null);
		}
		super.addToRecentlyPerformed(deviceInternal);
	}

	protected boolean performAddElementRequest(Object element, Boolean elementInfo) {
		// A non-null elementInfo marks a device or REQUEST_CONFIGURE_DEVICES, with TRUE for high
		// priority. A null value marks the fail request or a batch of configuration IDs, which are
		// handled below.
		if (elementInfo != null) {
			boolean highPriority = elementInfo;
			if (highPriority) {
				// contains() uses equals(), so a device or request that is already queued is not
				// added twice and the call returns false.
				if (highPriorityDevicesQueue.contains(element)) {
					return false;
				}
				int size = highPriorityDevicesQueue.size();
				//Devices are put before a trailing REQUEST_CONFIGURE_DEVICES request.
				if (size != 0 && element != REQUEST_CONFIGURE_DEVICES) {
					if (highPriorityDevicesQueue.get(size - 1) == REQUEST_CONFIGURE_DEVICES) {
						highPriorityDevicesQueue.add(size - 1, element);
					} else {
						highPriorityDevicesQueue.add(element);
					}
				} else {
					highPriorityDevicesQueue.add(element);
				}
			} else {
				// Only devices are queued with FALSE, so this cast holds for the low-priority
				// path.
				HomeDeviceInternal deviceInternal = (HomeDeviceInternal)element;
				if (visibleDevicesQueue.contains(deviceInternal)) {
					return false;
				}
				visibleDevicesQueue.add(deviceInternal);
			}
			if (LogInternal.getDebugDeviceConfig()) {
				if (element == REQUEST_CONFIGURE_DEVICES) {
					LogInternal.debugDeviceConfig("Add request in queue to find devices that needs to be configured");
				} else {
					HomeDeviceSpiInternal deviceSpiInternal = ((HomeDeviceInternal)element).getDeviceSpiInternal();
					LogInternal.debugDeviceConfig("Add request in queue to configure " + (highPriority ? "invisible" : "visible") + " device with HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
			}
			return true;
		}
		if (element == failConfigurationRequest) {
			failedConfigurationStartTime = failConfigurationRequest.get();
			if (LogInternal.getDebugDeviceConfig()) {
				LogInternal.debugDeviceConfig("Add request in queue to process failed configuration at " + failedConfigurationStartTime + " ms");
			}
			return true;
		}
		if (element instanceof Object[]) {
			return performAddConfigurationsUpdatedRequest((Object[])element);
		}
		if (element instanceof Set) {
			return performAddConfigurationsUpdatedRequest((Set<?>)element);
		}
		return false;
	}

	private boolean performAddConfigurationsUpdatedRequest(Object[] configurationIDs) {
		boolean isConfigurationAdded = false;
		int length = configurationIDs.length;
		for (int i = 0; i < length; i++) {
			if (performAddConfigurationUpdatedRequest(configurationIDs[i])) {
				isConfigurationAdded = true;
			}
		}
		if (LogInternal.getDebugDeviceConfig() && isConfigurationAdded) {
			LogInternal.debugDeviceConfig("Add request in queue to find devices from the updated configurations");
		}
		return isConfigurationAdded;
	}

	private boolean performAddConfigurationsUpdatedRequest(Set<?> configurationIDs) {
		boolean isConfigurationAdded = false;
		for (Object configurationID : configurationIDs) {
			if (performAddConfigurationUpdatedRequest(configurationID)) {
				isConfigurationAdded = true;
			}
		}
		if (LogInternal.getDebugDeviceConfig() && isConfigurationAdded) {
			LogInternal.debugDeviceConfig("Add request in queue to find devices from the updated configurations");
		}
		return isConfigurationAdded;
	}

	/**
	 * Adds the configuration ID to the queue unless a queued ID of the same class covers it.
	 * A compare result of 3 replaces the queued ID with the new one.
	 */
	private boolean performAddConfigurationUpdatedRequest(Object configurationID) {
		Class<?> configurationIDClass = configurationID.getClass();
		int u = updatedConfigurationQueue.size();
		// The queue is scanned backwards, and only IDs of exactly the same runtime class are
		// compared. A result below 2 means this queued ID is not related, so the search goes on. A
		// result of 3 puts the new ID in the old one's slot. Any other result of 2 or more means
		// the queued ID already covers the new one, and false is returned. If no queued ID
		// matches, the ID is appended.
		while (u-- > 0) {
			Object queueID = updatedConfigurationQueue.get(u);
			if (configurationIDClass != queueID.getClass()) {
				continue;
			}
			byte compare = configurationManager.compare(queueID, configurationID);
			if (compare < 2) {
				continue;
			}
			if (compare == 3) {
				updatedConfigurationQueue.set(u, configurationID);
				return true;
			}
			return false;
		}
		updatedConfigurationQueue.add(configurationID);
		return true;
	}
	
	/**
		* Inherited from {@link FrequencyControlledThread}. Returns in milliseconds the next time to wait for element.
		* High priority elements, updated configurations and visible devices are picked immediately;
		* otherwise the time to the next postponed device or to the failed configuration processing is returned.
		* @return the time to wait in milliseconds
		*/
	protected long getTimeToWait() {
		if (highPriorityDevicesQueue.size() > 0) {
			//There are devices with high priority. We can pick one immediately.
			if (LogInternal.getDebugDeviceConfig()) {
				Object request = highPriorityDevicesQueue.get(0);
				if (request == REQUEST_CONFIGURE_DEVICES) {
					logDebug("There is request in queue to find devices that needs to be configured");
				} else {
					HomeDeviceSpiInternal deviceSpiInternal = ((HomeDeviceInternal)request).getDeviceSpiInternal();
					logDebug("There is request in queue to configure invisible device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
			}
			return 0;
		}

		if (updatedConfigurationQueue.size() > 0) {
			//There are updated configurations. We can pick one immediately.
			if (LogInternal.getDebugDeviceConfig()) {
				//The description string is build.
				StringBuffer buffer = new StringBuffer(128);
				buffer.append("There are requests in queue that following configurations are update: ");
				int size = updatedConfigurationQueue.size();
				for (int i = 0; i < size; i++) {
					if (i > 0) buffer.append(',');
					Object configurationID = updatedConfigurationQueue.get(i);
					buffer.append(configurationManager.toString(configurationID));
				}
				logDebug(buffer.toString());
			}
			return 0;
		}

		if (visibleDevicesQueue.size() > 0) {
			//There are visible device that are ready for configuring.
			if (LogInternal.getDebugDeviceConfig()) {
				Object request = visibleDevicesQueue.get(0);
				HomeDeviceSpiInternal deviceSpiInternal = ((HomeDeviceInternal)request).getDeviceSpiInternal();
				logDebug("There is request in queue to configure visible device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			return 0;
		}
		
		//Check for postponed devices. Ready postponed devices have higher priority than the failed configurations.
		long timeToPostponed = getTimeToNextPostponedElement();
		if (timeToPostponed == 0) {
			//The time for postponed device has elapsed. The postponed device will be the next element.
			if (LogInternal.getDebugDeviceConfig()) {
				logDebug("The time for postponed device has elapsed");
			}
			return 0;
		}
		
		//Check for time to failed configuration.
		if (failedConfigurationStartTime == NO_FAILED_CONFIGURATIONS) {
			//There is no failed configuration. The next time is the postponed time if there is such one.
			if (timeToPostponed == -1) {
				//There is no postponed device time also. The calculation is passed to super.
				if (LogInternal.getDebugDeviceConfig()) {
					logDebug("There is no postponed device and no failed configuration");
				}
				return super.getTimeToWait();
			} else {
				//There are postponed device. This is the time we will wait.
				if (LogInternal.getDebugDeviceConfig()) {
					logDebug("There is no failed configuration but there is postponed device and time to next postponed device is " + timeToPostponed + " ms");
				}
				return timeToPostponed;
			}
		} else {
			//There are some failed configuration. We compare the time for configuring it and the time for configuring the closest to the current time postponed device.
			long timeToFailedConfiguration = failedConfigurationStartTime-Time.getTick(); 
			if (timeToFailedConfiguration <= 0) {
				//The time to failed configuration has elapsed.
				if (LogInternal.getDebugDeviceConfig()) {
					logDebug("The time to failed configuration has elapsed");
				}
				return timeToFailedConfiguration;
			} else if (timeToFailedConfiguration < timeToPostponed) {
				//The time to failed device is before the smallest time for the postponed devices.
				if (LogInternal.getDebugDeviceConfig()) {
					logDebug("The time to failed configuration is " + timeToFailedConfiguration + " ms and it is before the time to next postponed device " + timeToPostponed + " ms");
				}
				return timeToFailedConfiguration;
			} else {
				// timeToPostponed cannot be 0 here, because that case returned earlier. So this is
				// true only when a real postponed time exists that is not later than the failure
				// time.
				if (timeToPostponed > 0) {
					//The time to failed device is after the smallest time for the postponed devices.
					if (LogInternal.getDebugDeviceConfig()) {
						logDebug("The time to next postponed device is " + timeToPostponed + " ms and it is before the time to failed configuration " + timeToFailedConfiguration + " ms");
					}
					return timeToPostponed;
				} else {
					//There is no time for postponed devices. We return the time to the failed device.
					if (LogInternal.getDebugDeviceConfig()) {
						logDebug("There is no postponed device but there is failed configuration and time to failed configuration is " + timeToFailedConfiguration + " ms");
					}
					return timeToFailedConfiguration;
				}
			}
		}
	}

	/**
	 * Inherited from <code>FrequencyControlledThread</code>. Returns the next element, which will be performed,  
	 * taken from the <code>highPriorityDevicesQueue</code>, <code>updatedConfigurationQueue</code>, the postponed elements (in super class - <code>FrequencyControlledThread</code>),  
	 * <code>visibleDevicesQueue</code> or <code>failedConfigurationStartTime</code>.
	 * @return the next element to perform
	 */
	protected Object getNextElement() {
		//Check if there are devices with high priority. We can pick one immediately.
		if (highPriorityDevicesQueue.size() > 0) {
			return highPriorityDevicesQueue.remove(0);
		}

		//Check if there are updated configurations. We can pick one immediately.
		if (updatedConfigurationQueue.size() > 0) {
			//The {@link #REQUEST_CONFIGURATIONS_UPDATED} is only an indication; the updated configurations 
			//are removed all together by {@link #configurationsUpdated()}.
			return REQUEST_CONFIGURATIONS_UPDATED;
		}
		
		//Ready postponed devices have higher priority than the visible devices and the failed configurations.
		Object postponedElement = getPostponedElement();
		
		if (postponedElement != null) {
			return postponedElement;
		}
		
		//Next are the visible devices, which are picked only if there is no postponed device that are ready for execution.
		if (visibleDevicesQueue.size() > 0) {
			return visibleDevicesQueue.remove(0);
		}

		// The fail request is handed out only once its tick has been reached. Before that, nothing
		// is returned, although hasMoreElements still reports true.
		if (failedConfigurationStartTime != NO_FAILED_CONFIGURATIONS) {
			//There is not postponed devices, but there is a failed configuration.
			long timeToFailedConfiguration = Time.getTick();
			if (timeToFailedConfiguration >= failedConfigurationStartTime) {
				//The time for performing the next failed/invalid configuration has come.
				return failConfigurationRequest;
			}
		}

		//There is nothing (to configure).
		return null;
	}

	/**
	 * Inherited from <code>FrequencyControlledThread</code>. 
	 * @return  true if there are elements to be performed, false otherwise 
	 */
	protected boolean hasMoreElements() {
		// These are the same sources that getNextElement checks, so a pending failure time alone
		// keeps the thread active.
		return (highPriorityDevicesQueue.size() > 0)
		|| (updatedConfigurationQueue.size() > 0)
		|| super.hasMoreElements()
		|| (visibleDevicesQueue.size() > 0)
		|| (failedConfigurationStartTime != NO_FAILED_CONFIGURATIONS);
	}

	/**
	 * Overrides <code>FrequencyControlledThread.performTask(Object)</code>. Performs the request 
	 * or the (re-)configure operation of the device specified by its <code>element</code>.
	 * @param element the element to perform
	 */
	protected void performTask(Object element) {
		if (element == REQUEST_CONFIGURE_DEVICES) {
			//There is request to find devices that needs to be configured.
			findDevicesToConfigure();
		} else {
			if (element == REQUEST_CONFIGURATIONS_UPDATED) {
				//There are updated configurations, the appropriate devices will be found and put in queue for configuring.
				configurationsUpdated();
			} else if (element == failConfigurationRequest) {
				//The request {@link #failConfigurationRequest} is performed.
				configurationManager.getConfigurationFailManager().performDeviceConfiguring();
			} else {
				HomeDeviceInternal deviceInternalToConfigure = (HomeDeviceInternal)element;
	
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternalToConfigure.getDeviceSpiInternal();
					logDebug("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is next element and it is removed from the queue");
				}
				performDeviceConfiguring(deviceInternalToConfigure);
			}
		}
	}
	
	/**
	 * This method performs the (re-)configuring of the top parent of a device. It is called by the {@link #performTask(Object)}.
	 * The device is not configured if it has been configured recently or if it has a failed configuration.
	 * @param deviceInternalToConfigure the deviceInternal to be configured
	 */
	private void performDeviceConfiguring(HomeDeviceInternal deviceInternalToConfigure) {
		DeviceManager deviceManager = da.getDeviceManager();
		HomeDeviceInternal deviceInternal;
		// Lock order is the device manager lock first, then queueLock. findDevicesToConfigure and
		// configurationsUpdated take them in the same order.
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) return;
		
			deviceInternal = getParentDevice(deviceInternalToConfigure); 
			if (deviceInternal == null) {
				//The top parent device is missing.
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternalToConfigure.getDeviceSpiInternal();
					logDebug("The parent device doesn't exist, the processing device element for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is invalid");
				}
				return;
			}
			
			synchronized (queueLock) {
				if (isClosed) return;
				
				// The recently performed check is made on the top parent, not on the queued
				// element, so all children of a parent share one check.
				if (isRecentlyPerformed(deviceInternal)) {
					//The device has been performed recently. We should not proceed it again.
					return;
				}
			}
			
			if (configurationManager.getConfigurationFailManager().hasFailedConfiguration(deviceInternal)) {
				//The failed/invalid configuration is handled by the failed configuration processing.
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternalToConfigure.getDeviceSpiInternal();
					logDebug("There is failed device configuration for the processing device element for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return;
			}
		
		}

		// The configuring itself runs outside the device manager lock. The checks above can
		// therefore be outdated by the time it runs.
		configurationManager.performDeviceConfiguring(deviceInternal);

		if (LogInternal.getDebugDeviceConfig()) {
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternalToConfigure.getDeviceSpiInternal();
			logDebug("The device configuring operation of device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is finished");
		}
	}
	
	/**
	 * This method goes through all devices from all adapters. The parent devices that are not configured 
	 * or whose configuration is updated are marked as waiting to configure and are put in the queue for configuring.
	 * It is called by the {@link #performTask(Object)}.    
	 */
	private void findDevicesToConfigure() {
		DeviceManager deviceManager = da.getDeviceManager();
		ArrayListPool pool = da.getPoolManager().getArrayListPool();
		//The {@link HomeDeviceInternal}'s that needs configuring are stored in the list.
		ArrayList<HomeDeviceInternal> parentsNewConfigs = pool.getList(64, false);
		HashSet<HomeDeviceInternal> deviceInternals;
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) {
				return;
			}
			
			if (isClosed) {
				return;
			}
			
			// This takes a fresh set under the lock. The loop below then reads it without the lock
			// held.
			deviceInternals = getDeviceInternals(deviceManager);
			if (deviceInternals.isEmpty()) {
				pool.release(parentsNewConfigs);
				return;
			}
    	}
		// A parent that is both not configured and updated is added twice. The contains() check in
		// performAddElementRequest keeps it queued only once.
		for (HomeDeviceInternal deviceInternal : deviceInternals) {
			//Only parent devices are checked.
			if (deviceInternal.getParentDevice() != null) continue;
			
			if (deviceInternal.isNotConfigured()) {				
				parentsNewConfigs.add(deviceInternal);
			}
			
			//Check if the applied configuration is updated.
			if (configurationManager.isConfigurationUpdated(deviceInternal)) {
				parentsNewConfigs.add(deviceInternal);
			}
	        			
		}
		
		int size = parentsNewConfigs.size();
		if (size == 0) {
			//There are no devices to configure.
			pool.release(parentsNewConfigs);
			return;
		}

		// The lock was released during the scan, so the closed state is checked again before
		// statuses are changed.
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) return;
			
			if (isClosed) return;
			
			for (int i = 0; i < size; i++) {
				HomeDeviceInternal parentDeviceInternal = parentsNewConfigs.get(i);
				// Each collected parent and, by recursion, all its children are passed to
				// setToNotConfiguredDevice with status 103.
				setToNotConfiguredDevice(parentDeviceInternal, true, (byte) 103);
			}
		}

		configureParents(parentsNewConfigs, pool);
	}

	/**
	 * Puts the parent devices in the queue for configuring and releases the list to the pool.
	 */
	private void configureParents(ArrayList<HomeDeviceInternal> parentsToConfigure, ArrayListPool pool) {
		for (HomeDeviceInternal parentDeviceInternal : parentsToConfigure) {
			configureDevice(parentDeviceInternal);
		}

		//All parent devices are put for processing.
		parentsToConfigure.clear();
		pool.release(parentsToConfigure);
	}
	
	/**
	 * Changes the configuration status of the device and of all its child devices to <code>newConfigStatus</code>,
	 * notifying for the change where needed.
	 * @param deviceInternal   - the device to change
	 * @param isConfigThread   - whether the call comes from the configuration thread (used in the debug messages)
	 * @param newConfigStatus	-	the new configuration status of the device
	 */
	public void setToNotConfiguredDevice(HomeDeviceInternal deviceInternal, final boolean isConfigThread, final byte newConfigStatus) {
		DeviceManager deviceManager = da.getDeviceManager();
		// For 102, 104 and 105, the change goes through configurationUpdated, which also notifies
		// visible devices and drops the stored configuration ID. For 103 the status is only
		// overwritten. Any other status is left as it is. In every case the children are still
		// processed.
		switch (deviceInternal.getConfigStatus()) {
			case 102: {
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
					LogInternal.debugDeviceConfig((isConfigThread ? "[Thread] " : "") + "Configured device is found and it will be marked as not configured or wait ot configure for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				configurationUpdated(deviceManager, deviceInternal, newConfigStatus);
				break;
			}
			
			case 103: {
				deviceInternal.setConfigStatus(newConfigStatus);
				break;
			}
			
			case 104: {
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
					LogInternal.debugDeviceConfig((isConfigThread ? "[Thread] " : "") + "Configured device with not applied configuration is found and it will be marked as not configured or wait ot configure for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				configurationUpdated(deviceManager, deviceInternal, newConfigStatus);
				// Failure bookkeeping is kept for top parents only, so it is removed only for
				// them.
				if (deviceInternal.getParentDeviceInternal() == null) {
					configurationManager.getConfigurationFailManager().removeFailConfiguration(deviceInternal);
				}
				// A main status of NOT_CONFIGURED is moved back to ONLINE once the failed
				// configuration is cleared.
				if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
					deviceManager.setMainStatus(deviceInternal, StatusInternal.ONLINE);
				}
				break;
			}

			case 105: {
				if (LogInternal.getDebugDeviceConfig()) {
					HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
					LogInternal.debugDeviceConfig((isConfigThread ? "[Thread] " : "") + "Configured device with not valid configuration is found and it will be marked as not configured or wait ot configure for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				configurationUpdated(deviceManager, deviceInternal, newConfigStatus);
				if (deviceInternal.getParentDeviceInternal() == null) {
					configurationManager.getConfigurationFailManager().removeInvalidConfiguration(deviceInternal);
				}
				if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
					deviceManager.setMainStatus(deviceInternal, StatusInternal.ONLINE);
				}
				break;
			}

			default: {
				break;
			}
		}

		//The child devices are processed recursively.
		ArrayList<HomeDeviceInternal> childDeviceInternals = deviceInternal.getChildDevicesInternal();
		// Child lists can be null, and then recursion stops. Children are visited from last to
		// first.
		if (childDeviceInternals == null) return;
		
		int i = childDeviceInternals.size();
		while (i-- > 0) {
			setToNotConfiguredDevice(childDeviceInternals.get(i), isConfigThread, newConfigStatus);
		}
	}	
	
	/**
	 * Invoked by the {@link #performTask(Object)} in order to change the configuration status of the devices 
	 * that have got updated configurations and to put them in the queue for configuring.
	 */
	private void configurationsUpdated() {
		DeviceManager deviceManager = da.getDeviceManager();
		ArrayListPool pool = da.getPoolManager().getArrayListPool();
		//The {@link HomeDeviceInternal}'s that needs configuring are stored in the list.
		ArrayList<HomeDeviceInternal> parentsToConfigure = pool.getList(64, false);
		synchronized (deviceManager.getLock()) {
			if (da.isClosed()) {
				// When the core is closed, the queued IDs are dropped so hasMoreElements stops
				// reporting them. queueLock is still taken in the same order as elsewhere.
				synchronized (queueLock) {
					if (! isClosed) {
						updatedConfigurationQueue.clear();
					}
				}
				return;
			}

			if (LogInternal.getDebugDeviceConfig()) {
				logDebug("Find devices from the updated configurations");
			}
			
			//First all updated configurations are collected.
			Object[] updatedConfigurationIDs;
			synchronized (queueLock) {
				if (isClosed) return;
				
				int size = updatedConfigurationQueue.size();
				if (size == 0) {
					return;
				}

				updatedConfigurationIDs = new Object[size];
				// The IDs are copied and cleared in one step under queueLock. Updates that arrive
				// while this method runs are queued afresh and cause another pass.
				updatedConfigurationQueue.toArray(updatedConfigurationIDs);
				updatedConfigurationQueue.clear();
			}

			HashSet<HomeDeviceInternal> deviceInternals = getDeviceInternals(deviceManager);
			if (deviceInternals.isEmpty()) return;
			
			ConfigurationFailManager configurationFailManager = configurationManager.getConfigurationFailManager();
			for (HomeDeviceInternal deviceInternal : deviceInternals) {
				switch (deviceInternal.getConfigStatus()) {
					case 101:
					case 103: {
						//Visible parent devices are put for configuring.
						if (deviceInternal.isVisible()) {
							if (deviceInternal.getParentDeviceInternal() == null) {
								// Visible top parents with status 101 or 103 are queued right away
								// with low priority. Their status is not changed.
								configureDevice(deviceInternal, Boolean.FALSE);
							}
						}
						break;
					}

					case 102: {
						// Only devices whose applied configuration is among the collected IDs are
						// reset to 103. Top parents are gathered and queued after the lock is
						// released.
						if (configurationManager.isConfigurationUpdated(deviceInternal, updatedConfigurationIDs)) {
							configurationUpdated(deviceManager, deviceInternal, (byte) 103);
							if (deviceInternal.getParentDeviceInternal() == null) {
								parentsToConfigure.add(deviceInternal);
							}
						}
						break;
					}

					case 104: {
						if (configurationManager.isConfigurationUpdated(deviceInternal, updatedConfigurationIDs)) {
							configurationUpdated(deviceManager, deviceInternal, (byte) 103);
							if (deviceInternal.getParentDeviceInternal() == null) {
								configurationFailManager.removeFailConfiguration(deviceInternal);
								parentsToConfigure.add(deviceInternal);
							}
							if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
								deviceManager.setMainStatus(deviceInternal, StatusInternal.ONLINE);
							}
						}
						break;
					}

					case 105: {
						if (configurationManager.isConfigurationUpdated(deviceInternal, updatedConfigurationIDs)) {
							configurationUpdated(deviceManager, deviceInternal, (byte) 103);
							if (deviceInternal.getParentDeviceInternal() == null) {
								configurationFailManager.removeInvalidConfiguration(deviceInternal);
								parentsToConfigure.add(deviceInternal);
							}
							if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
								deviceManager.setMainStatus(deviceInternal, StatusInternal.ONLINE);
							}
						}
						break;
					}

					default: {
						break;
					}
				}
			}
		}

		//All parent devices are put for processing.
		configureParents(parentsToConfigure, pool);
	}

	/**
	 * Performs the change of status and notification.
	 * @param deviceManager the device manager
	 * @param deviceInternal the processing {@link HomeDeviceInternal}
	 * @param newConfigStatus the  new configuration status
	 */
	private void configurationUpdated(DeviceManager deviceManager, HomeDeviceInternal deviceInternal, byte newConfigStatus) {
		deviceInternal.setConfigStatus(newConfigStatus);
		//The changed configuration status is notified only for visible devices.
		if (deviceInternal.isVisible()) {
			deviceManager.deviceConfigurationChanged(deviceInternal);
		}

		// This drops the configuration ID recorded for the device after its status has changed.
		configurationManager.removeConfigurationID(deviceInternal);
	}

	/**
	 * Returns the top parent device and removes it and its child devices from the visible devices queue.
	 */
	private HomeDeviceInternal getParentDevice(HomeDeviceInternal deviceInternal) {
		// Configuring the top parent covers the whole tree, so the parent and all its descendants
		// are taken out of the visible queue. This stops them from being configured again.
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal().getTopParentDeviceSpiInternal();
		HomeDeviceInternal parentDeviceInternal = deviceSpiInternal == null ? null : deviceSpiInternal.getDeviceInternal();
		if (parentDeviceInternal == null) return null;

		synchronized (queueLock) {
			if (isClosed) return null;

			// The element passed in has already been removed by getNextElement, so only a
			// different parent needs removing here.
			if (parentDeviceInternal != deviceInternal) {
				boolean isRemoved = visibleDevicesQueue.remove(parentDeviceInternal);
				if (isRemoved && LogInternal.getDebugDeviceConfig()) {
					logDebug("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is removed from the queue");
				}
			}

			removeChildDevices(parentDeviceInternal);
			return parentDeviceInternal;
		}
	}
	
	/** Queue lock should be held */
	private void removeChildDevices(HomeDeviceInternal deviceInternal) {
		ArrayList<HomeDeviceInternal> childDeviceInternals = deviceInternal.getChildDevicesInternal();
		if (childDeviceInternals == null) return;
		
		int size = childDeviceInternals.size();
		if (size == 0) return;
		
		for (int i = 0; i < size; i++) {
			HomeDeviceInternal childDeviceInternal = childDeviceInternals.get(i);
			if (visibleDevicesQueue.remove(childDeviceInternal) && LogInternal.getDebugDeviceConfig()) {
				HomeDeviceSpiInternal deviceSpiInternal = childDeviceInternal.getDeviceSpiInternal();
				logDebug("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is removed from the queue");
			}
			removeChildDevices(childDeviceInternal);
		}
	}
	
	private static HashSet<HomeDeviceInternal> getDeviceInternals(DeviceManager deviceManager) {
		//A set storing all {@link HomeDeviceInternal}'s.
		HashSet<HomeDeviceInternal> deviceInternals = new HashSet<HomeDeviceInternal>(128);
		ArrayList<ApiDeviceManager> apiDeviceManagers = deviceManager.getApiDeviceManagers();
		int i = apiDeviceManagers.size();
		while (i-- > 0) {
			// The HashSet merges devices reported by more than one manager into single entries.
			deviceInternals.addAll(apiDeviceManagers.get(i).getDeviceInternals());
		}
		return deviceInternals;
	}
	
	/**
	 * @param message          - the message to log
	 * @param t                - the thrown exception
	 */
	protected void logElementError(String message, Throwable t) {
		LogInternal.errorDeviceConfig(message, t);
	}

	protected boolean getElementDebug() {
		return LogInternal.getDebugDeviceConfig();
	}

	/**
	 * @param message          - the message to log
	 */
	protected void logElementDebug(String message) {
		LogInternal.debugDeviceConfig(message);
	}
	
	/**
	 * Inherited from <code>FrequencyControlledThread</code>.
	 * Returns a <code>String</code> representing the <code>element</code> in following format: <br>
	 * 	 HomeDeviceSpi 'spiUID' of adapter 'adapterName'
	 * @param element the element to convert to <code>String</code>
	 * @return the added element string representation
	 */
	protected String elementToString(Object element) {
		// Only devices reach here, so the cast is expected to hold.
		HomeDeviceSpiInternal deviceSpiInternal = ((HomeDeviceInternal)element).getDeviceSpiInternal();
		return ("HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
	}

	private static void logDebug(String message) {
		logDebug(message, LogInternal.DEVICE_CONFIG);
	}

	public static void logDebug(String message, ManagedLogObject logObject) {
		// The prefix marks messages that are logged from this thread.
		LogInternal.debug(logObject, "[Thread] " + message, null);
	}

	public static void logInfo(String message, ManagedLogObject logObject) {
		LogInternal.info(logObject, "[Thread] " + message);
	}

	public static void logWarning(String message, ManagedLogObject logObject, Throwable t) {
		LogInternal.warning(logObject, "[Thread] " + message, t);
	}

	public static void logError(String message, ManagedLogObject logObject, Throwable t) {
		LogInternal.error(logObject, "[Thread] " + message, t);
	}
}
