package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * This class implements pooled <code>HomeZoneProperties</code> instances.
 * 
 *  
 */
public class HomeZonePropertiesPool implements ObjectCreator {

	private ObjectPool pool;

	/**
	 * Creates an instance of the pool.
	 */
	protected HomeZonePropertiesPool() {
		// Instances come from getInstance() through this pool.
		pool = new ObjectPool(this, 4, 2, 1);
	}
	
	public Object getInstance() throws Exception {
		return new HomeZoneProperties();
	}
	
	/**
	 * Returns a pooled object.
	 * 
	 * @return the newly pooled object
	 */
	public HomeZoneProperties get(HomeZoneImpl zone, String zoneUID) {
		// The pooled instance has its cached arrays cleared by release, so none leak from a
		// previous zone.
		HomeZoneProperties homeZoneProperties = (HomeZoneProperties) pool.getObject();
		homeZoneProperties.zone = zone;
		homeZoneProperties.uid = zoneUID;
		return homeZoneProperties;
	}
	
	/**
	 * Returns a pooled object back to the pool.
	 * 
	 * @param homeZoneProperties the pooled object
	 */
	public void release(HomeZoneProperties homeZoneProperties) {
		// Every field is cleared before pooling; a new cached field must also be reset here or it
		// will be served for the next zone.
		homeZoneProperties.zone = null;
		homeZoneProperties.uid = null;
		homeZoneProperties.devices = null;
		homeZoneProperties.parents = null;
		homeZoneProperties.types = null;
		pool.releaseObject(homeZoneProperties);
	}
}
