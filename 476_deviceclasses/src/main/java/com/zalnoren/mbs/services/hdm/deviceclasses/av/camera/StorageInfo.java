package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

/**
 * Information about a storage where records reside.
 */
@Deprecated
public interface StorageInfo {
	
	/**
	 * Get underlying service PID used for handling this storage information.
	 *
	 * @return PID The value of the service.pid property of the component responsible for the service.
	 */
	public String getPID();
	
	/**
	 * Get the type of this storage.
	 *
	 * @return the type of the storage.
	 */
	public String getType();
	
	/**
	 * Get the description of this storage.
	 *
	 * @return the description of the record storage.
	 */
	public String getDescription();
	
}
