package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraException;

import java.net.URL;
import java.util.Map;

/**
 * A Record abstracts a saved video or image made with the camera either manually
 * by calling the record() method or automatically, for example, from a saved
 * surveillance task or a alarm (motion detection) command.
 *
 */
public interface Record {

    /** The recoed is of type video */
    public static final int TYPE_VIDEO = 1;

    /** The recoed is of type image*/
    public static final int TYPE_IMAGE = 2;

    /** The recoed have been successfully recorded */
    public static final int  STATE_RECORDED = 1;

    /** Still in progress recording */
    public static final int  STATE_IN_PROGRESS = 2;

    /** The recoed has been deleted */
    public static final int  STATE_DELETED = 3;

    /** The recording has failed, see {@link Record#getError()} */
    public static final int STATE_ERROR = 4;

    /**
     * Get the identificator of this record
     * @return the recoed Id
     */
    public String getId();

    /**
     * Get the name of this record
     * @return the record name
     * @throws CameraException
     */
    public String getName() throws CameraException;

    /**
     * Get the video/image url. Depending on the caller the url could be 127.0.0.1 if the
     * caller is the MBS framework.
     * @param locale the loacale details
     * @return the URL of the record
     * @throws CameraException
     */
    public URL getURL(Map locale) throws CameraException;

    /**
     * Get the image/video content type {@link Record#TYPE_IMAGE} or {@link Record#TYPE_VIDEO}
     * @return the type of content
     * @throws CameraException
     */
    public int getType() throws CameraException;

    /**
     * Get the time when the recording has started
     * @return the start time of recording
     * @throws CameraException
     */
    public long getStartTime() throws CameraException;

    /**
     * The duration of the recording
     * @return the duration in miliseconds
     * @throws CameraException
     */
    public long getDuration() throws CameraException;

    /**
     * Returnd the URL of the record from the location where the record was doen. (e.g. if the camera has created
     * an HTTP IP and this recorded have been done with this camera, the IP will be included in the location )
     * @return the location of recording of the record.
     * @throws CameraException
     */
    public String getLocation() throws CameraException;

    /**
     * The container of this recoed .Could be some of the {@link RecordControl#IMAGE_CONTAINER_JPG} or {@link RecordControl#VIDEO_CONTAINER_MPEG4}
     * {@link RecordControl#VIDEO_CONTAINER_MPEG1} {@link RecordControl#VIDEO_CONTAINER_SWF} {@link RecordControl#VIDEO_CONTAINER_FLV} 
     * {@link RecordControl#VIDEO_CONTAINER_MOV} {@link RecordControl#VIDEO_CONTAINER_3GP} or {@link RecordControl#VIDEO_CONTAINER_MPEG_TS}
     * @return the recording container.
     * @throws CameraException
     */
    public String getContainer() throws CameraException;

    /**
     * Returns the storage information about of where this record is stored.
     * @return The storage information id.
     */
    public RecordStorageInfo getStorage();

    /**
     * Returns the state of this recoed
     * @return The state of this record.{@link Record#STATE_RECORDED}, {@link Record#STATE_IN_PROGRESS}, {@link Record#STATE_DELETED} or {@link Record#STATE_ERROR}
     */
    public int getState();

    /**
     * The record could be in a ERROR state {@link Record#STATE_ERROR}, in this case the error could be with the IP camera or
     * with the MBS framework with the base station. the exception provides more details of the problem
     * @return the error that cause the nv record to fail
     */
    public Throwable getError();

    /**
     * Get record additional properties or unsupported by filters properties.
     * @return Map with all the additional properties of recorded resource such as the SWIPCALL information.
     * @throws CameraException
     */
    public Map getProperties() throws CameraException;

    /**
     * Stop recording of this Record if its in progress and store this Record.
     * @throws CameraException
     */
    public void stopRecord() throws CameraException;    

    /**
     * Removes the image/video from the storage.
     * @throws CameraException
     */
    public void delete() throws CameraException;
}
