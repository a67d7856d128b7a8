package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * This device class provides support for the camera record control.
 * 
 * 
 */
@Item
@Name ("Camera Record Actuator")
@Version ("1.0.0")
@Description ("Provides support for the camera record control.")
public interface RecordActuator extends FunctionalItem {

	/**
	 * Represents the list of all video containers of the camera records.
	 */
	@Property
	@Description ("Represents the supported video record containers.")
	public static final String PROPERTY_VIDEO_RECORD_CONTAINERS = "videoRecordContainers";

	/**
	 * Operation to record the camera stream
	 */
	public static final String OPERATION_RECORD = "record";

	/**
	 * Operation to get a camera record
	 */
	public static final String OPERATION_GET_RECORD = "getRecord";
	
	/**
	 * Operation to get the camera records
	 */
	public static final String OPERATION_GET_RECORDS = "getRecords";

	/**
	 * Operation to get the storages for the camera records
	 */
	public static final String OPERATION_GET_RECORD_STORAGES = "getRecordStorages";
	
	/**
	 * Operation to get the specified storage for a camera record.
	 */
	public static final String OPERATION_GET_RECORD_STORAGE = "getRecordStorage";
	
	/**
	 * Operation to get a camera record URL
	 */
	public static final String OPERATION_GET_RECORD_URL = "getRecordURL";
	
	/**
	 * Operation to delete a camera record
	 */
	public static final String OPERATION_DELETE_RECORD  = "deleteRecord";
	
	/**
	 * Operation to stop the camera recording
	 */
	public static final String OPERATION_STOP_RECORD = "stopRecord";

	/**
	 * Represents the record container property name.
	 */
	public static final String RECORD_CONTAINER = "record.container";

	/**
	 * Represents the mp4 video container property name.
	 */
	public static final String VIDEO_CONTAINER_MPEG4 = "mp4"; 

	/**
	 * Represents the mpeg ts video container property name.
	 */
	public static final String VIDEO_CONTAINER_MPEG_TS = "mpeg-ts"; 

	/**
	 * Represents the mp1 video container property name.
	 */
	public static final String VIDEO_CONTAINER_MPEG1 = "mp1"; 

    /**
     * Represents the SWF video container property name.
     */
	public static final String VIDEO_CONTAINER_SWF = "swf"; 

    /**
     * Represents the FLV video container property name.
     */
	public static final String VIDEO_CONTAINER_FLV = "flv"; 

    /**
     * Represents the Quicktime video container property name.
     */
	public static final String VIDEO_CONTAINER_MOV = "mov"; 

    /**
     * Represents the 3GP video container property name.
     */
    public static final String VIDEO_CONTAINER_3GP = "3GP";

	// Record descriptors.


	/**
	 * Represents the unique identifier property name.
	 */
	public static final String RECORD_ID = "record.id";

	/**
	 * Represents the record name property name.
	 */
	public static final String RECORD_NAME = "record.name";

	/**
	 * Represents the record type property name.
	 */
	public static final String RECORD_TYPE = "record.type";

	/**
	 * Represents the record state property name.
	 */
	public static final String RECORD_STATE = "record.state";

	/**
	 * Represents the record start time property name.
	 */
	public static final String RECORD_START_TIME = "record.startTime";

	/**
	 * Represents the record duration property name.
	 */
	public static final String RECORD_DURATION = "record.duration";

	/**
	 * Represents the record location property name.
	 */
	public static final String RECORD_LOCATION = "record.location";

	/**
	 * Represents the record storage persistent identifier property name.
	 */
	public static final String RECORD_STORAGE_PID = "record.storage.pid";

	/**
	 * Represents the record storage type property name.
	 */
	public static final String RECORD_STORAGE_TYPE = "record.storage.type";


	/**
	 * This operation returns all supported video record containers. 
	 * 
	 * @return String[] representing all supported video record containers.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	public String[] getVideoRecordContainers() throws IOException;

	/**
	 * This operation starts a recording of the camera stream according to
	 * a given set of parameters, including the target storage reference. 
	 * Parameters are suggested according to the device class properties and not mandatory.
	 * 
	 * @param parameters a {@link Map} representing a set of properties
	 *        for the given record to be recorded.
	 * @return the record request if the recording was successfully started, or null.
	 * @throws IOException if a problem occurred during the recording operation call.
	 */
	@Operation
	@Description ("Starts the camera recording and returns the new record.")
	public Record record(@Description ("A set of properties.") Map<String, String>  parameters) 
			throws IOException;

	/**
	 * This operation gets the requested record. Client can obtain a specific record
	 * identified by its identifier and storage identifier.
	 * @param id a String representing the record identifier.
	 * @param storagePid a String representing the storage where the record is stored.
	 * @return <code>Record</code> representing the specific record or null for non existing one.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Returns the requested record.")
	public Record getRecord(@Description ("The record identifier.") String id, @Description ("The storage identifier.") String storagePid)
			throws IOException;
	
	/**
	 * This operation gets the recordings which match the given filter.
	 * Client can obtain all records created by a given camera.  
	 * 
	 * @param filter an LDAP filter string.
	 * @return the records which match the given filter.
	 * @throws IOException if a problem occurred during the get operation.
	 * @throws org.osgi.framework.InvalidSyntaxException if the filter is invalid.
	 */
	@Operation
	@Description ("Returns all records which match the given filter.")
	public Record[] getRecords(@Description ("The LDAP filter.") String filter)
			throws InvalidSyntaxException, IOException;

	/**
	 * This operation gets information about a record storage with
	 * specific persistent identifier.
	 * 
	 * @param storagePid a String representing the storage identifier.
	 * @return {@code StorageInfo} object representing the specific record storage. If no
	 * objects can be found, then null is returned.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Returns information about the specific record storage.")
	public StorageInfo getRecordStorage(@Description ("The storage identifier.") String storagePid)
			throws IOException;

	/**
	 * This operation gets information about the available record storages according to
	 * the specified filter.
	 * 
	 * @param filter a String representing LDAP filter.
	 * @return <code>StorageInfo</code>[] representing the record storages which match  
	 * the given filter. If no objects can be found, then null is returned.
	 * @throws IOException if a problem occurred during the get operation.
	 * @throws org.osgi.framework.InvalidSyntaxException if the filter is invalid.
	 */
	@Operation
	@Description ("Returns information about the available record storages according to the specified filter.")
	public StorageInfo[] getRecordStorages(@Description ("The LDAP filter.") String filter)
			throws InvalidSyntaxException, IOException;
	
	/**
	 * This operation returns an url that provides an access to a specific record content.
	 * Parameters are suggested according to the device class properties and not mandatory.
	 *  
	 * @param proxyRequest false value, if the URL should be directed to the device;
	 *        true value, if a proxy URL should be provided for the request.
	 * @param parameters a {@link Map} representing a list of parameters.
	 * @return a {@link String} representing a URL to the given record content, or null.
	 * @throws IOException if a problem occurred during the operation call.
	 */
	@Operation
	@Description ("Returns an URL that provides an access to the record content.")
	public String getRecordURL(@Description ("True value requests a proxy URL, false otherwise.") boolean proxyRequest,
			@Description ("A set of properties.") Map<String, String> parameters) throws IOException;

	/**
	 * This operation deletes the specified record.
	 * The record that is being deleted has to exist otherwise exception will be thrown.
	 * 
	 * @param id a String representing the identifier of the record which is been deleted.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Deletes the specified record.")
	public void deleteRecord(@Description ("The record identifier.") String id) throws IOException;
	
	/**
	 * This operation stops the recording of the specified record.
	 * The record that is to be stopped must be in in-progress state otherwise an 
	 * exception will be thrown.
	 * 
	 * @param id a String representing the identifier of the record thats recording is to be stopped.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Stops the recording of the specified record.")
	public void stopRecord(@Description ("The record identifier.") String id) throws IOException;
	
}
