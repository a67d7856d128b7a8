package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.spi.RecordStorage;

import java.net.URL;
import java.util.Map;

/**
 * The <code>RecordReadOnly</code> class represents a non editable record.<br/>
 * 
 * When the recording is in <code>STATE_DELETED</code> state the stopRecord()
 * and the delete() methods have no effect.
 */
public class RecordReadOnly implements Record {

	/** The ID of the recording. */
	private String recordId;
	/** Reference to the camera which grabs images */
	private Camera camera;
	/** Storage where the recording is saved. */
	private RecordStorage storage;
	/** Info for the storage. */
	private RecordStorageInfo storageInfo;
	/** The recording meta information. */
	private Map metaInfo;
	/** The recording state. */
	private int state;

	/**
	 * Creates new <code>RecordReadOnly</code> for a given record ID from its
	 * stored meta information.
	 */
	public RecordReadOnly(String id, Camera camera, RecordStorage storage,
			RecordStorageInfo storageInfo, Map metaInfo) {
		recordId = id;
		this.camera = camera;
		this.storage = storage;
		this.storageInfo = storageInfo;
		this.metaInfo = metaInfo;
		// Meta info without record.state is treated as state 1, finished OK.
		int recordedSate = 1;
		// The caller's map is kept and changed by setRecordState, so it must not be null and must
		// accept put.
		Object stateObj = metaInfo.get("record.state");
		if (stateObj != null)
			recordedSate = ((Integer) stateObj).intValue();
		setRecordState(recordedSate);
	}

	/** {@inheritDoc Record#getId()} */
	public String getId() {
		return Util.generateControlRecordId(storageInfo.getPID(), recordId);
	}

	/** {@inheritDoc Record#getName() */
	public String getName() throws CameraException {
		return (String) metaInfo.get("record.name");
	}

	/** {@inheritDoc Record#getURL(Map) */
	public URL getURL(Map props) throws CameraException {
		return this.storage.getURL(this.camera, this.recordId);
	}

	/** {@inheritDoc Record#getType() */
	public int getType() throws CameraException {
		// This throws if the stored meta info has no Integer record.type.
		return ((Integer) metaInfo.get("record.type")).intValue();
	}

	/** {@inheritDoc Record#getStartTime() */
	public long getStartTime() throws CameraException {
		Long recordStartTime = (Long) metaInfo
				.get("record.startTime");
		// If no start time is stored, the result is -1 rather than 0.
		return (null == recordStartTime) ? -1 : recordStartTime.longValue();
	}

	/** {@inheritDoc Record#getDuration() */
	public long getDuration() throws CameraException {
		Long recordDuration = (Long) metaInfo
				.get("record.duration");
		return (null == recordDuration) ? 0 : recordDuration.longValue();
	}

	/** {@inheritDoc Record#getLocation() */
	public String getLocation() throws CameraException {
		return (String) metaInfo.get("record.location");
	}

	/** {@inheritDoc Record#getContainer() */
	public String getContainer() throws CameraException {
		return (String) metaInfo.get("record.container");
	}

	/** {@inheritDoc Record#getStorage() */
	public RecordStorageInfo getStorage() {
		return storageInfo;
	}

	/** {@inheritDoc Record#getState() */
	public int getState() {
		return state;
	}

	/**
	 * Returns the error associated with the recording. If <code>state</code> is
	 * not equal to <code>STATE_FINISHED_ERROR</code> then null is returned. The
	 * error is determined from the recording meta information property
	 * <code>record.error</code>. The returned exception's message is
	 * set with value of this property.
	 */
	public Throwable getError() {
		if (state == 4) {
			String errorMessage = (String) metaInfo
					.get("record.error");
			// A new Exception is built on each call; its message is null when record.error is not
			// stored.
			return new Exception(errorMessage);
		}
		return null;
	}

	/**
	 * {@inheritDoc Record#getProperties()}
	 */
	public Map getProperties() throws CameraException {
		return metaInfo;
	}

	/**
	 * In the current implementation this method has no effect.
	 * 
	 * {@inheritDoc Record#stopRecord()}
	 */
	public void stopRecord() throws CameraException {
		/*
		 * There is no actual recording for the camera and thus nothing to stop.
		 */
	}

	/**
	 * Removes the recording from the storage. When the recording is already
	 * deleted the operation has no effect.
	 * 
	 * {@inheritDoc Record#delete()}
	 */
	public void delete() throws CameraException {
		// The recording is removed from storage even in state 2, because this class has no live
		// recording to guard.
		if (state == 3) return;
		storage.remove(camera, recordId);
		setRecordState(3);
	}

	/**
	 * Sets the state of the recording both to <code>this.state</code> and the
	 * record meta information property <code>record.state</code>.
	 * 
	 * @param state the new record state.
	 */
	private void setRecordState(int state) {
		this.state = state;
		// Update the state in the recording properties
		metaInfo.put("record.state", new Integer(state));
	}
}
