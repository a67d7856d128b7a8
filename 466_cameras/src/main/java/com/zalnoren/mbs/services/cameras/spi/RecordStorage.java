package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * <p>
 * The classes that implement this interface will be registered as a service
 * (one or more) in the Service Registry. Note that the Camera Service provides
 * a basic implementation of this interface, which is registered by the Camera
 * Service itself and used only if no other services implementing this interface
 * are present. Once some other mechanism provides a similar implementation, it
 * is to be used instead.
 * 
 * When a video data should be recorded, the Camera Service by itself uses its
 * device access driver to save the stream depending on the parameters and pass
 * it to the service implementing this interface, in order to store the data.
 * Finally the data can be added to the storage by using the
 * {@link #getOutputStream} and {@link #setMetaInfo} methods.
 * 
 * @see RecordControl
 */

public interface RecordStorage {

	/**
	 * <p>
	 * <b>Application callers will not use this constant.</b>
	 * <p>
	 * This service property associates camera id, the id of an
	 * application-defined video data with this storage. A storage implementing
	 * services registered with this property must handle requests related only
	 * to this camera.
	 */
	String CAMERA_ID = "camera.id";

	/**
	 * <p>
	 * This property is used for meta information. It is a <code>String</code>
	 * that describes the entry for the video data.
	 */
	String DESCRIPTION = "description";

	/**
	 * Record property name for driver type info of the storage.
	 */
	String DRIVER = "driver.info";

	/**
	 * <p>
	 * This property is used for metainfo. It defines the video data type. The
	 * type value adheres to the MIME convention for registered media types.
	 * <p>
	 * The type of a file that should be recorded is specified using this
	 * property of this service, which may be of one of the following two types
	 * depending on the record object specified by the service:</b>
	 * <ul>
	 * <li><code>InputStream</code> - The file type is limited only by the
	 * internal implementation of the source. The media type should still be
	 * specified if it is known.</li>
	 * <li>The type must refer to a video/* type with allowed subtypes: mpeg, mp4
	 * and avi</li>
	 * </ul>
	 * 
	 * @category MetaInfo
	 */
	String TYPE = "type";

	/**
	 * Inserts a new video data in this storage. Some information about the
	 * stored entry is provided with the help of the <code>info</code>
	 * parameter. If the application caller does not indicate explicitly, some
	 * of its properties will be automatically set by the camera service.
	 * 
	 * @param cam the Camera service property.
	 * @param info media properties for the entry in this storage
	 * @throws CameraException - if the data cannot be inserted for some reason
	 * @return the id of the newly inserted entry in this storage
	 */
	String addRecord(Camera cam, Map info) throws CameraException;

	/**
	 * Returns the URL of the video data in the storage denoted by the
	 * <code>id</code>. The returned URL must provide the same result in all
	 * accesses, i.e. pointing to the same data.
	 * 
	 * @param cam the Camera service property.
	 * @param id the id returned from the {@link #addRecord} method of its
	 *        storage.
	 * @throws CameraException If a url for this entry cannot be obtained
	 * @return the url of the specified storage entry.
	 */
	URL getURL(Camera cam, String id) throws CameraException;

	/**
	 * Sets the media properties for the entry denoted by the <code>id</code> in
	 * this storage. Typically the method is used to set those properties which
	 * could not be clear at the moment the entry was inserted and newly they
	 * become clear.
	 * 
	 * @param cam the Camera service property.
	 * @param id the id returned from the {@link #addRecord} method of its
	 *        storage.
	 * @param info map with the keys and values for the entry.
	 * @throws CameraException If the data cannot be set for some reason
	 */
	void setMetaInfo(Camera cam, String id, Map info) throws CameraException;

	/**
	 * Returns a map with all the meta info assigned for an entry in this
	 * storage.
	 * 
	 * @param cam the Camera service property.
	 * @param id the id returned from the {@link #addRecord} method of its
	 *        storage.
	 * @throws CameraException If the data cannot be read for some reason
	 * @return a map with all the meta info for the specified entry.
	 */
	Map getMetaInfo(Camera cam, String id) throws CameraException;

	/**
	 * Returns an {@link OutputStream} for a video data for the specified
	 * <code>id</code>. The implementor of this interface must allow
	 * initialization of this stream and to update the meta info for in one
	 * stream per <code>id</code> value.
	 * 
	 * @param cam the Camera service property.
	 * @param id the id returned from the {@link #addRecord} method of its
	 *        storage.
	 * @throws CameraException If the storage can not provide a
	 *         <code>OutputStream</code> to the record
	 * @return OutputStream into which the data for the specified entry can be
	 *         written
	 */
	OutputStream getOutputStream(Camera cam, String id) throws CameraException;

	/**
	 * Removes a video data for the entry denoted by the <code>id</code>. After
	 * this call both the meta info and the media data are removed.
	 * 
	 * @param cam the Camera service property.
	 * @param id the id returned from the {@link #addRecord} method of its
	 *        storage.
	 * @throws CameraException If the data cannot be removed for some reason
	 */
	void remove(Camera cam, String id) throws CameraException;

	/**
	 * Lists and returns all the ids of all the entries in this storage. This
	 * includes those entries which have been added partically, (e.g. via
	 * getOutputStream). If the storage does not contain any entries this method
	 * may return empty array.
	 * 
	 * @param cam the Camera service property.
	 * @throws CameraException If the ids cannot be returned for some reason
	 * @return An array of entry-identifiers of the Camera
	 */
	String[] list(Camera cam) throws CameraException;

	/**
	 * Lists and returns ids of the records in the given storage which match the
	 * search criteria specified with these parameters.
	 * 
	 * @param cam the Camera service property.
	 * @param info The lookup criteria.
	 * @param matchingAlgorithm matching algorithm. Can be one of the
	 *        {@link Utils#EQ}, {@link Utils#LT}, {@link Utils#LTE},
	 *        {@link Utils#GTE} constants, {@link Utils#SUBWORD}, or
	 *        <code>null</code> if no specific field-matching algorithm is
	 *        required
	 * @throws CameraException If the ids cannot be returned for some reason
	 * @return An array of the entity ids that match the matchingAlgorithm,
	 *         otherwise <code>null</code>
	 */
	String[] list(Camera cam, Map info, String matchingAlgorithm)
			throws CameraException;

}
