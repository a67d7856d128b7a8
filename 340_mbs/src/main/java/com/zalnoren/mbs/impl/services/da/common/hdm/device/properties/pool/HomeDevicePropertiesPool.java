/*
 * Leases HomeDeviceProperties wrappers from an ObjectPool, using itself as the creator so every
 * new instance shares one ClassArrayPool. Each get binds a device and sets isSet. Callers must
 * return each wrapper through release, which hands back any borrowed ClassArray and clears every
 * cached field so the next lease starts fresh.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class HomeDevicePropertiesPool implements ObjectCreator {
	private ObjectPool pool;
	
	private ClassArrayPool classArrayPool;
	
	public HomeDevicePropertiesPool(ClassArrayPool classArrayPool) {
		this.pool = new ObjectPool(this, 4, 2, 1);
		this.classArrayPool = classArrayPool;
	}
	
	public Object getInstance() throws Exception {
		return new HomeDeviceProperties(classArrayPool);
	}
	
	public HomeDeviceProperties get(HomeDevice wrapped) {
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties) pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		// adapterName and parentUID are not reset here. They are ignored while isSet is false and
		// cleared on release.
		homeDeviceProperties.isSet = false;
		return homeDeviceProperties;
	}
	
	public HomeDeviceProperties get(HomeDevice wrapped, String adapterName, String parentUID) {
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties) pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		homeDeviceProperties.adapterName = adapterName;
		homeDeviceProperties.parentUID = parentUID;
		// With isSet true, the adapter and parent.uid keys return these values instead of asking
		// the device.
		homeDeviceProperties.isSet = true;
		return homeDeviceProperties;
	}
	
	public void release(HomeDeviceProperties homeDeviceProperties) {
		// classArray is set only when a lookup loaded the device classes.
		if(homeDeviceProperties.classArray != null) {
			classArrayPool.release(homeDeviceProperties.classArray);
		}
		homeDeviceProperties.wrapped = null;
		homeDeviceProperties.adapterName = null;
		homeDeviceProperties.parentUID = null;
		homeDeviceProperties.devClasses = null;
		homeDeviceProperties.devClassesNames = null;
		homeDeviceProperties.devClassesLowerCase = null;
		// Cleared so the method is looked up again for the next device.
		homeDeviceProperties.getFilterMethod = null;
		homeDeviceProperties.dcoValue = null;
		homeDeviceProperties.classArray = null;
		pool.releaseObject(homeDeviceProperties);
	}
}
