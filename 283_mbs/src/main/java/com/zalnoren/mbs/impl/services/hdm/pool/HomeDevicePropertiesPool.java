package com.zalnoren.mbs.impl.services.hdm.pool;

import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Implements a HomeDeviceProperties pool.
 * <p>
 * This pool uses {@link com.zalnoren.util.pool.ObjectPool} for static usage.
 * 
 * @see com.zalnoren.util.pool.ObjectPool
 * @see com.zalnoren.mbs.impl.services.hdm.pool.HomeDeviceProperties
 */
public class HomeDevicePropertiesPool implements ObjectCreator {
	/**
	 * Object pool for HomeDevicePropertiesPool
	 */
	private static ObjectPool pool = new ObjectPool(new HomeDevicePropertiesPool(), 4, 2);

	/**
	 * Default private constructor.
	 */
	private HomeDevicePropertiesPool() {
		// Singleton
	}

	/**
	 * Returns a new HomeDeviceProperties data object.
	 * 
	 * @see ObjectCreator#getInstance()
	 * @return new HomeDeviceProperties data object for
	 * HomeDevicePropertiesPool pool
	 * @exception Exception will not be raised
	 * from this method
	 */
	public Object getInstance() throws Exception {
		// The instance starts empty; get(HomeDevice) and its overload fill in the fields before it
		// is handed out.
		return new HomeDeviceProperties();
	}

	/**
	 *	Returns a HomeDeviceProperties data object. If there are data objects in the
	 *  pool, one of them is returned, otherwise a new one is created.
	 * 
	 *  @return HomeDeviceProperties data object
	 */
	public static HomeDeviceProperties get(HomeDevice wrapped) {
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties)pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		// Resetting isSet matters because a pooled instance may still carry true from an earlier
		// use through the three-argument get.
		homeDeviceProperties.isSet = false;
		return homeDeviceProperties;
	}

	/**
	 * Returns a HomeDeviceProperties data object that reports the given adapter
	 * name and parent UID instead of the values of the wrapped device.
	 */
	public static HomeDeviceProperties get(HomeDevice wrapped, String adapterName, String parentUID) {
		HomeDeviceProperties homeDeviceProperties = (HomeDeviceProperties)pool.getObject();
		homeDeviceProperties.wrapped = wrapped;
		homeDeviceProperties.adapterName = adapterName;
		homeDeviceProperties.parentUID = parentUID;
		homeDeviceProperties.isSet = true;
		return homeDeviceProperties;
	}
	
	/**
	 *  Cleans up the parameter data object and returns it to the
	 *  pool.
	 * 
	 *  @param homeDeviceProperties HomeDeviceProperties that is to be released.
	 */
	public static void release(HomeDeviceProperties homeDeviceProperties) {
		// All caches are cleared so that the next borrower recomputes device classes and the
		// filter method for its own device.
		homeDeviceProperties.wrapped = null;
		homeDeviceProperties.adapterName = null;
		homeDeviceProperties.parentUID = null;
		homeDeviceProperties.devClasses = null;
		homeDeviceProperties.devClassesNames = null;
		homeDeviceProperties.devClassesLowerCase = null;
		homeDeviceProperties.getFilterMethod = null;
		homeDeviceProperties.dcoValue = null;
		// The released instance must no longer be used by the caller.
		pool.releaseObject(homeDeviceProperties);
	}
}
