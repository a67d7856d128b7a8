package com.zalnoren.mbs.impl.services.da.hdm.common.pool;

import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Pool of HomeDeviceProperties instances
 */
public class HomeDevicePropertiesPool implements ObjectCreator {

	/**
	 * The constructor arguments are passed through as they stand; their meaning depends on
	 * ObjectPool.
	 */
	private ObjectPool pool = new ObjectPool(this, 4, 2, 1);

	private ClassArrayPool classArrayPool;

	/**
	 * Constructor
	 *
	 * @param classArrayPool reference to pool for arrays with device classes
	 */
	public HomeDevicePropertiesPool(ClassArrayPool classArrayPool) {
		this.classArrayPool = classArrayPool;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getInstance() throws Exception {
		// Called by the pool when it has no free instance; every new instance shares this pool's
		// class array pool.
		return new HomeDeviceProperties(classArrayPool);
	}

	/**
	 * Get properties of device within request on instance from pool
	 *
	 * @param wrapped device
	 * @return returns device properties in init state (parentUID = null, adapterName = null)
	 */
	public HomeDeviceProperties get(HomeDevice wrapped) {
		// Only wrapped and isSet are reset here, so adapterName and parentUID stay null only
		// because release clears them.
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties)pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		homeDeviceProperties.isSet = false;
		return homeDeviceProperties;
	}

	/**
	 * Get properties of device within request on instance from pool
	 *
	 * @param wrapped device
	 * @param adapterName adapter name
	 * @param parentUID parent UID
	 * @return returns device properties full set (with parent UID, adapterName)
	 */
	public HomeDeviceProperties get(HomeDevice wrapped, String adapterName, String parentUID) {
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties)pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		homeDeviceProperties.adapterName = adapterName;
		homeDeviceProperties.parentUID = parentUID;
		// isSet tells users that adapterName and parentUID were supplied, even when either one is
		// null.
		homeDeviceProperties.isSet = true;
		return homeDeviceProperties;
	}

	/**
	 * Put properties of device to the pool
	 *
	 * @param homeDeviceProperties device properties to release
	 */
	public void release(HomeDeviceProperties homeDeviceProperties) {
		// The class array goes back to its own pool before the reference is cleared, or it could
		// not be returned later.
		if (homeDeviceProperties.classArray != null)
			classArrayPool.release(homeDeviceProperties.classArray);
		homeDeviceProperties.wrapped = null;
		homeDeviceProperties.adapterName = null;
		homeDeviceProperties.parentUID = null;
		homeDeviceProperties.devClasses = null;
		homeDeviceProperties.devClassesNames = null;
		homeDeviceProperties.devClassesLowerCase = null;
		homeDeviceProperties.getFilterMethod = null;
		homeDeviceProperties.dcoValue = null;
		homeDeviceProperties.classArray = null;
		// All references are cleared first so a pooled instance does not keep the device or its
		// class data reachable.
		pool.releaseObject(homeDeviceProperties);
	}

}
