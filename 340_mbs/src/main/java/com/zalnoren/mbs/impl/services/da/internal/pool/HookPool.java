package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add.DeviceHooks;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add.HookElement;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add.ThreadElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAccept;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.util.pool.ObjectPool;

import java.util.HashMap;

public class HookPool {

	private ObjectPool addDeviceHooksPool;
	private ObjectPool addThreadElementPool;

	protected HookPool() {
		// Both pools create their objects from the class, so DeviceHooks and ThreadElement need a
		// no-argument constructor.
		addDeviceHooksPool = new ObjectPool(DeviceHooks.class, 8, 8, 1);
		addThreadElementPool = new ObjectPool(ThreadElement.class, 8, 8, 1);
	}
	
	public DeviceHooks getAddDeviceHooks(HomeDeviceImpl device,
			HookElement[] hook, byte addType,
			HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
			OperationAccept operationAccept,
			HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
		DeviceHooks deviceHooks = (DeviceHooks) addDeviceHooksPool.getObject();
		// init overwrites all state, so a reused object carries nothing from its previous use.
		deviceHooks.init(device, hook, addType, addingDeviceSpiInternals, modes, operationAccept,
				operationAddSpiMap);
		
		return deviceHooks;
	}
	
	public void release(DeviceHooks deviceHooks) {
		// clear runs before returning to the pool so the pool holds no references to devices or
		// hooks.
		deviceHooks.clear();
		addDeviceHooksPool.releaseObject(deviceHooks);
	}
	/**
	 * Returns a ThreadElement that contains hook as parameter  
	 * for the set handler task (task 1).
	 *
	 * @param hookElement the hook element
	 * @return the pooled thread element
	 */
	public ThreadElement getAddThreadElementSetHandler(HookElement hookElement) {
		ThreadElement element = (ThreadElement) addThreadElementPool.getObject();
		// Task codes 1, 2 and 3 select set handler, device available and device accepted; the
		// consumer dispatches on them.
		element.setTask((byte) 1);
		element.setHookElement(hookElement);
		return element;
	}

	/**
	 * Returns a ThreadElement that contains device as parameter  
	 * for the device available task (task 2).
	 *
	 * @param device the device
	 * @return the pooled thread element
	 */
	public ThreadElement getAddThreadElementDeviceAvailable(HomeDeviceImpl device) {
		ThreadElement item = (ThreadElement) addThreadElementPool.getObject();
		// The hook element is not set here and relies on release having nulled it.
		item.setTask((byte) 2);
		item.setDevice(device);
		return item;
	}

	/**
	 * Returns a ThreadElement that contains hook and device as parameters  
	 * for the device accepted task (task 3).
	 *
	 * @param hookElement the hook element
	 * @param device the device
	 * @return the pooled thread element
	 */
	public ThreadElement getAddThreadElementDeviceAccepted(HookElement hookElement, HomeDeviceImpl device) {
		ThreadElement item = (ThreadElement) addThreadElementPool.getObject();
		item.setTask((byte) 3);
		item.setHookElement(hookElement);
		item.setDevice(device);
		return item;
	}
	public void release(ThreadElement element){
		// Only device and hook are reset; the task byte stays and is overwritten by the next
		// getter.
		element.setDevice(null);
		element.setHookElement(null);
		addThreadElementPool.releaseObject(element);
	}
}
