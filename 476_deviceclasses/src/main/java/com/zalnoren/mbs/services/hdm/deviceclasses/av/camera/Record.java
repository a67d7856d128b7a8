package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Interface representing record object item.
 */
@Deprecated
public interface Record {

	/**
	 * Record states.
	 */
	public static final int STATE_RECORDED = 1;
	/**
	 * A recording is IN_PROGRESS until it is stopped; stopRecord keeps its data, while
	 * deleteRecord removes it.
	 */
	public static final int STATE_IN_PROGRESS = 2;
	/**
	 * DELETED is a distinct state, so a Record object can outlive its data.
	 */
	public static final int STATE_DELETED = 3;
	/**
	 * getError returns a message only in the ERROR state and null in every other state.
	 */
	public static final int STATE_ERROR = 4;
	
	
	/**
	 * Record type.
	 */
	public static final int TYPE_VIDEO = 1;
	/**
	 * The type values start at 1, and getType returns only TYPE_VIDEO or TYPE_IMAGE.
	 */
	public static final int TYPE_IMAGE = 2;
	
	
	/**
	 * Get the duration of the recording in miliseconds.
	 * 
	 * @return time in miliseconds of the recording.
	 * @throws HomeDeviceException if there is a problem obtaining the duration of the recording.
	 */
	public long getDuration()  throws HomeDeviceException ;
	
	/**
	 * Returns error message if the state is error, otherwise returns the null value.
	 *
	 * @return the error message, or null if there was no problem recording.
	 */
	public String getError();
	
	/**
	 * Get unique identifier of the recording.
	 *
	 * @return the id of the record operation.
	 */
	public String getId();
	
	/**
	 * Get the name of the recorded item.
	 *
	 * @return the name of the item recorded.
	 * @throws HomeDeviceException if there is a problem with retrieving the name of the recording via a property.
	 */
	public String getName()throws HomeDeviceException ;
	
	/**
	 * Get the recorded properties.
	 *
	 * @return the properties which have been set to the recording item.
	 * @throws HomeDeviceException if there is a problem obtaining the properties.
	 */
	public Map getProperties()throws HomeDeviceException;
	
	/**
	 * Get the start time of actual recording and not requested one.
	 * (adjusted to camera time shifting).
	 *
	 * @return the timestamp of actual recording.
	 * @throws HomeDeviceException if there is a problem obtaining the start time of the recording.
	 */
	public long getStartTime()throws HomeDeviceException;
	
	/**
	 * Return the recording status of the recording.
	 * 
	 * @return The recording status.
	 */
	public int getState();
	
	/**
	 * Get the type of the recording (returns constants TYPE_VIDEO or TYPE_IMAGE).
	 *
	 * @return TYPE_VIDEO or TYPE_IMAGE
	 * @throws HomeDeviceException if there is a problem obtaining the type of the recording.
	 */
	public int getType()throws HomeDeviceException;
	
	/**
	 * Get video container type.
	 *
	 * @return the container type (mp4, flv, mov...).
	 * @throws HomeDeviceException if there is a problem with obtaining the container type.
	 */
	public String getContainer()throws HomeDeviceException;
	
	/**
	 * Get the URL path to the record stored in the camera. Note that not all cameras may provide this capability for record service.
	 * Also, note that this url may point to internal camera storage and may need authentication in order to 
	 * retrieve it by an application.
	 *
	 * @return the url path to the record.
	 * @throws HomeDeviceException if there is a problem obtaining the URL path to the record.
	 */
	public String getLocation()throws HomeDeviceException;
	
	/**
	 * Get information about the storage where the record resides.
	 *
	 * @return the structured information of the Record storage.
	 */
	public StorageInfo getStorage();
	
}
