package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Controls the recordings storage system and provides access to all recordings
 * on different storage devices conencted to the local storage management server
 * that controls them.
 *
 */
public interface RecordControl extends CameraControl {

    /** The value for container property if the video is in MPEG-4 format */
    public static final String VIDEO_CONTAINER_MPEG4 = "mp4";

    /** The value for container property if the video is in MPEG-1 format */
    public static final String VIDEO_CONTAINER_MPEG1 = "mp1";

    /** The value for container property if the video is in SWF format */
    public static final String VIDEO_CONTAINER_SWF = "swf";

    /** The value for container property if the video is in FLV format */
    public static final String VIDEO_CONTAINER_FLV= "flv";
    
    /** The value for container property if the video is in MOV format */
    public static final String VIDEO_CONTAINER_MOV= "mov";

    /** The value for container property if the video is in 3GP format */
    public static final String VIDEO_CONTAINER_3GP = "3GP";

    /** The value for container property if the image is in jpeg format */
    public static final String IMAGE_CONTAINER_JPG = "jpg";

    /** The value for container property if the video is in MPEG transport stream format */
    public static final String VIDEO_CONTAINER_MPEG_TS = "mpeg-ts";

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////// The list of record properties////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /** The ID property of the record */
    public static final String RECORD_ID = "record.id";

    /** The name of record */
    public static final String RECORD_NAME = "record.name";

    /** The type of record (the type is if this record is image or video). One of the following*/
    public static final String RECORD_TYPE = "record.type";

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////// The nv record state for actual record ===========
    ///////////////////////////////////////////////////////////////////////////

    /** The current state of nv recoed */
    public static final String RECORD_STATE = "record.state";

    /** The start time when the record was started */
    public static final String RECORD_START_TIME = "record.startTime";

    /** The duration if the recording could give the end time */
    public static final String RECORD_DURATION = "record.duration";    

    /** The container of the recoed */
    public static final String RECORD_CONTAINER = "record.container";

    /** The location of the record. This will be valid url address */
    public static final String RECORD_LOCATION = "record.location";
    
    /** The content type of the media */
    public static final String RECORD_CONTENT_TYPE = "record.contentType";

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////// The record storage details   //////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /** The storage pid of the storage in which the record is stored*/
    public static final String STORAGE_PID = "record.storage.pid";

    /** The service type of the record. If this is the same as real type of the storage
     *  then the record is stored there.
     */
    public static final String STORAGE_TYPE = "record.storage.type";
    ///////////////////////////////////////////////////////////////////////////
    ////////////////////// The record information                /////////////////
    ///////////////////////////////////////////////////////////////////////////

    /** The pid of the camera that have been used before the record have been triggered */
    public static final String WRITER_PID = "writer.pid";

    /** The type of the camera that have been used to create the record */
    public static final String WRITER_TYPE = "writer.type";

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////// Record format
    ///////////////////////////////////////////////////////////////////////////
    public static final String RECORD_FORMAT = "record.format";
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates and starts new record.
     * @param locale The description of the location. If this is <code>null</code> the default location will be used
     * @return The Recod object associated with this record.
     */
    public Record record(Map locale) throws CameraException;

    /**
     * Return the recorded video/image.
     * @param locale the locale of the record
     * @param id the ID of the record
     * @return the video/image record or null if there is no such record
     * @throws CameraException
     */
    public Record getRecord(String id, String locale) throws CameraException;

    /**
     * Return all recods for those filters.
     * @param filters the filters to be used to lookup for the record entries
     * @return the all recods for those filters.
     * @throws CameraException
     * @throws InvalidSyntaxException
     */
    public Record[] getRecords(String filters) throws CameraException,
                                                                      InvalidSyntaxException;

    /**
     * Returns all record for the specified filters. The records are sorted by the sortOrder
     * and this is a value for some of the properties (for example {@link RecordControl#RECORD_DURATION}) or
     * if this parameter is <code>null</code>, the records will not be sorted.
     * @param filters the filters to be used to lookup for the record entries
     * @param props the locale of the record
     * @param sortOrder the order of the sorted properties if this is a property name, this can be null
     * @return All record for the specified filters.
     * @throws CameraException
     * @throws InvalidSyntaxException
     */
    public Record[] getRecords(String filters, Map props, String sortOrder)
        throws CameraException, InvalidSyntaxException;

    /**
     * Get the list of supported video container formats.
     *
     * @return The list of supported video container formats.
     */
    public String[] getSupportedVideoContainers();

    /**
     * Provides access to the list of available storage locations. The list may
     * include a fixed storage location that corresponds to the locally attached
     * storage device in the body of the BaseStation. And remote storage
     * locations that corresponds to the remote storage locations that can be
     * attached to the local storage management server.
     *
     * @param filters - used to limit the number of locations returned by the
     * method.
     * @return an array with the information of the matching storages.
     */
    public RecordStorageInfo[] getStorages(String filters)
        throws InvalidSyntaxException;

    /**
     * Provides access to the storage information of a specific Record Storage
     * that corresponds to the incoming PID parameter.
     *
     * @param pid, the pid of the storage service, stored as a property of the
     * service.
     * @return a StorageInfo instance or null if the record storage with the
     * specified pid is not registered as OSGi service.
     */
    public RecordStorageInfo getStorage(String pid);

}
