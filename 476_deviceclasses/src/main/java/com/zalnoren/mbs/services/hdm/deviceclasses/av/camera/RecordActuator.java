package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Create multiple record service with additional functionality for retrieving historical data.
 */
@Deprecated
public interface RecordActuator extends Actuator {
	
	/**
	 * The record property.
	 */
	public static final String PROPERTY_VIDEO_RECORD_CONTAINERS				= "videoRecordContainers";
	
	/**
	 * Operation to start a new video recording service.
	 */
	public static final String OPERATION_RECORD								= "record";
	
	/**
	 * An operation to retrieve an active or not active recording.
	 */
	public static final String OPERATION_GET_RECORD							= "getRecord";
	
	/**
	 * Operation to get a collection of recordings.
	 */
	public static final String OPERATION_GET_RECORDS						= "getRecords";
	
	/**
	 * Operation to get information about the storages where the records reside.
	 */
	public static final String OPERATION_GET_RECORD_STORAGES				= "getRecordStorages";
	
	/**
	 * Operation to get information about the storage.
	 */
	public static final String OPERATION_GET_RECORD_STORAGE					= "getRecordStorage";
	
	/**
	 * Operation to get a URL for a record item.
	 */
	public static final String OPERATION_GET_RECORD_URL						= "getRecordURL";
	
	/**
	 * Operation to remove an active recording or an existing one.
	 */
	public static final String OPERATION_DELETE_RECORD						= "deleteRecord";
	
	/**
	 * Operation to stop an active recording, keeping the data (no deletion).
	 */
	public static final String OPERATION_STOP_RECORD						= "stopRecord";
	
	/**
	 * Parameters of 'record(Map params)' operation.
	 */
	
	
	/**
	 * Key of video container type in service request.
	 */
	public static final String RECORD_CONTAINER								= "record.container";
	
	/**
	 * Supported record container file formats.
	 */
	public static final String VIDEO_CONTAINER_MPEG4						= "mp4";
	/**
	 * Container values are compared exactly and use mixed case, for example "3GP" next to "mp4".
	 */
	public static final String VIDEO_CONTAINER_MPEG_TS						= "mpeg-ts";
	/**
	 * These are the values supported for RECORD_CONTAINER in the capabilities map passed to
	 * record.
	 */
	public static final String VIDEO_CONTAINER_MPEG1						= "mp1";
	/**
	 * getVideoRecordContainers reports which of these values the device actually supports.
	 */
	public static final String VIDEO_CONTAINER_SWF							= "swf";
	/**
	 * The same value is returned later by Record.getContainer.
	 */
	public static final String VIDEO_CONTAINER_FLV							= "flv";
	/**
	 * getRecord takes a container name along with the record id.
	 */
	public static final String VIDEO_CONTAINER_MOV							= "mov";
	/**
	 * This is the only uppercase value, so matching must not lower the case.
	 */
	public static final String VIDEO_CONTAINER_3GP							= "3GP";
	
	/**
	 * Properties of record.
	 */
	public static final String RECORD_ID									= "record.id";
	/**
	 * These record.* keys are the properties a getRecords filter can match on.
	 */
	public static final String RECORD_NAME									= "record.name";
	/**
	 * RECORD_TYPE holds TYPE_VIDEO or TYPE_IMAGE from Record.
	 */
	public static final String RECORD_TYPE									= "record.type";
	/**
	 * RECORD_STATE holds one of the STATE_* values from Record.
	 */
	public static final String RECORD_STATE									= "record.state";
	/**
	 * The start time is the actual start of recording, not the requested one.
	 */
	public static final String RECORD_START_TIME							= "record.startTime";
	/**
	 * The duration is in milliseconds, matching Record.getDuration.
	 */
	public static final String RECORD_DURATION 								= "record.duration";
	/**
	 * The location may point to camera storage that needs authentication to read.
	 */
	public static final String RECORD_LOCATION 								= "record.location";
	/**
	 * This PID matches StorageInfo.getPID of the storage holding the record.
	 */
	public static final String RECORD_STORAGE_PID							= "record.storage.pid";
	/**
	 * The storage keys let getRecordStorages filters and record filters refer to the same storage.
	 */
	public static final String RECORD_STORAGE_TYPE							= "record.storage.type";
	
	
	/**
	 * Get supported video containers.
	 *
	 * @return the supported media capabilities.
	 * @throws HomeDeviceException if there's a problem obtaining the video containers.
	 */
	public String[] getVideoRecordContainers()throws HomeDeviceException ;
	
	/**
	 * Enable multiple record service.
	 * 
	 * @param capabilities  the capabilities of the service. For more details see the service properties.
	 * @return  the newly created record object.
	 * @throws HomeDeviceException if there is a problem creating the record item.
	 */
	public Record record(Map capabilities) throws HomeDeviceException ;
	
	/**
	 * Retrieve a particular active or not active recording.
	 * 
	 * @param container the name of the container to be searched in.
	 * @param id the identifier to be searched for.
	 * @return The record object.
	 * @throws HomeDeviceException  if there was a problem obtaining the record.
	 */
	public Record getRecord(String container, String id) throws HomeDeviceException ;
	
	/**
	 * Retrieve a collection of recordings.
	 *
	 * @param filter a filter to be used for searching for records.
	 * @return Collection of recordings.
	 * @throws InvalidSyntaxException if filter is invalid filter string.
	 * @throws HomeDeviceException if there is a problem obtaining the records.
	 */
	public Record[] getRecords(String filter) throws InvalidSyntaxException, HomeDeviceException ;
	
	/**
	 * This operation retrieves information about the storage where the record resides.
	 *
	 * @param id the identifier of the storage.
	 * @return Structured information of the Record storage.
	 * @throws HomeDeviceException if a problem occurred obtaining the information about the record storage.
	 */
	public StorageInfo getRecordStorage(String id) throws HomeDeviceException ;
	
	/**
	 * This operation retrieves information about the storages where the records reside.
	 *
	 * @param filter a filter used for searching for storages. The filter may consist of the properties listed in this document.
	 * @return Structured information of the Record storages.
	 * @throws InvalidSyntaxException if the filter string does not represent valid LDAP string.
	 * @throws HomeDeviceException if there is a problem obtaining the information about the record storages.
	 */
	public StorageInfo[] getRecordStorages(String filter) throws InvalidSyntaxException, HomeDeviceException ;
	
	/**
	 * Get the URL where the recording may be accessed.
	 * @param secure <code>true</code> if the URL should be secure.
	 * @param capabilities the needed capabilities with their values.
	 * @return The URL of the record.
	 * @throws HomeDeviceException If there's a problem obtaining the URL of the recording.
	 */
	public String getRecordURL(boolean secure, Map capabilities) throws HomeDeviceException ;
	
	/**
	 * Kill the recording and delete the data.
	 *
	 * @param id id to be deleted.
	 * @throws HomeDeviceException if a problem occurred deleting the record item.
	 */
	public void deleteRecord(String id) throws HomeDeviceException;
	
	/**
	 * Stop the recording but keep the data in order to be retrieved later.
	 *
	 * @param id the id of the recording to be stopped.
	 * @throws HomeDeviceException if a problem occurred while the operation.
	 */
	public void stopRecord(String id)throws HomeDeviceException;
}
