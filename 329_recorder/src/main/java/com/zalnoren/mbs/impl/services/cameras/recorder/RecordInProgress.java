package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.spi.RecordStorage;
import com.zalnoren.mbs.services.cameras.spi.RecordWriter;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcessCallback;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>RecordInProgress</code> class represent a recording in progress. It
 * behaves as follows:<br/>
 * <ul>
 * <li>When recording is finished the state is set to
 * <code>STATE_FINISHED_OK</code> or <code>STATE_FINISHED_ERROR</code> on error.
 * </li>
 * <li>When delete() is called on <code>Record</code> in state
 * <code>STATE_FINISHED_OK</code> the recording is removed from storage and its
 * state is changed to <code>STATE_DELETED</code>.</li>
 * </ul>
 */

public class RecordInProgress implements Record, RecordWriterProcessCallback,
		TimerListener {
	/** The date format used for name generation */
	private static SimpleDateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd-HHmmss");

	/** Reference to the camera which grabs images */
	private Camera camera;
	/** The recorder management layer */
	private RecordAdminImpl recordAdmin;
	/** Storage where the recorded images will be saved. */
	private RecordStorage recordStorage;
	/** Storage info for the recordStorage. */
	private RecordStorageInfo recordStorageInfo;
	/** The storage for the recording properties. */
	private Map recordProps;
	/** The record process responsible for recording */
	private RecordWriterProcess recordProcess;
	/** The id of the record in the record storage */
	private String recordId;
	/** The error while recording. */
	private Exception error;
	/** Indicates the record start time. */
	private long startTime;
	/** Indicates the record current state. */
	private int state;
	/** Indicates whether a timer is added */
	private boolean timerAdded;

	/**
	 * Creates a recording for the given camera and starts it.
	 * 
	 * @param camera the camera to record from
	 * @param recordAdmin the recorder management layer
	 * @param props the record properties
	 * @throws Exception if the recording can not be started
	 */
	public RecordInProgress(Camera camera, RecordAdminImpl recordAdmin, Map props)
			throws Exception {
		// The props map is built before setRecordState and initRecord run, because both write into
		// it.
		this.camera = camera;
		this.recordAdmin = recordAdmin;
		this.recordProps = new Hashtable();
		this.recordProps.put("camera.id", new Long(camera
				.getCameraID()));
		// set recording state
		setRecordState(2);
		// If initRecord throws, the constructor fails and no RecordInProgress reaches the caller.
		initRecord(props);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int timerEvent) {
		if (Logger.isDebugOn()) {
			Logger.debug("Record timer event: " + recordId, null);
		}
		try {
			// stopRecord acts only in state 2, so a timer event after the recording has ended does
			// nothing.
			stopRecord();
		} catch (Exception e) {
			Logger.error("Failed to stop record", e);
		}
	}

	/**
	 * Callback called by <code>record process</code> when the recording is
	 * started.
	 * 
	 * {@inheritDoc RecordWriterProcessCallback#recordStarted(Map)}
	 */
	public void recordStarted(Map processProps) {
		if (Logger.isDebugOn()) {
			Logger.debug("Recording: " + recordId + " started. Process map: "
					+ processProps, null);
		}
		// The start time is taken when the writer reports a start, not when the object is built,
		// so getDuration counts from here.
		startTime = System.currentTimeMillis();
		this.recordProps.put("record.startTime", new Long(
				startTime));
		// add meta info from record process
		if (processProps != null) {
			// Keys from the process map overwrite recording properties of the same name.
			recordProps.putAll(processProps);
		}
		try {
			recordStorage.setMetaInfo(camera, this.recordId, this.recordProps);
		} catch (Exception ex) {
			Logger.error(ex.getMessage(), ex);
		}
		// The record is registered with the admin only once the writer reports a start; a writer
		// that never calls back leaves it unregistered.
		this.recordAdmin.addRecordInProgress(this);

		// add timer for timed recordings
		Object recordDuration = (recordProps != null) ? recordProps
				.get("record.duration") : null;
		// A record.duration of zero or less is never stored by initRecord, so no timer is added
		// for untimed recordings.
		if (recordDuration != null && recordDuration instanceof Number) {
			int interval = ((Number) recordDuration).intValue();
			if (interval > 0) {
				if (Logger.isDebugOn()) {
					Logger.debug("Add record timer. RecordID: " + this.recordId
							+ " duration: " + interval + " sec", null);
				}
				// Seconds are converted to milliseconds here, e.g. 30 becomes 30000. The hash of
				// the record id is the timer key that stopRecord passes again to remove it.
				this.timerAdded = this.recordAdmin.addRecordTimer(this,
						(interval * 1000), this.recordId.hashCode());
			}
		}
	}

	/** {@inheritDoc RecordWriterProcessCallback#recordFinished()} */
	public void recordFinished() {
		if (Logger.isDebugOn()) {
			Logger.debug("Recording: " + this.recordId + " finished. ", null);
		}
		// The state is set before finalizeRecord, so the stored meta info already holds the final
		// state.
		setRecordState(1);
		finalizeRecord();
		this.recordAdmin.removeRecordInProgress(this);
	}

	/**
	 * {@inheritDoc RecordWriterProcessCallback#recordFailed(Exception)}
	 */
	public void recordFailed(Exception e) {
		if (Logger.isDebugOn()) {
			Logger.debug("Recording: " + this.recordId + " failed. Reason: "
					+ (e != null ? e.getMessage() : null), e);
		}
		// The message is stored only when e is not null; the state becomes 4 either way.
		this.error = e;
		if (e != null) {
			this.recordProps.put("record.error", e.getMessage());
		}
		setRecordState(4);
		finalizeRecord();
		this.recordAdmin.removeRecordInProgress(this);
	}

	/** {@inheritDoc Record#getId()} */
	public String getId() {
		return Util.generateControlRecordId(recordStorageInfo.getPID(),
				this.recordId);
	}

	/** {@inheritDoc Record#getName()} */
	public String getName() throws CameraException {
		return (String) recordProps.get("record.name");
	}

	/** {@inheritDoc Record#getURL(Map) */
	public URL getURL(Map props) throws CameraException {
		return this.recordStorage.getURL(this.camera, this.recordId);
	}

	/** {@inheritDoc Record#getType() */
	public int getType() throws CameraException {
		// This throws if record.type is missing, but initRecord always stores it.
		return ((Integer) recordProps.get("record.type"))
				.intValue();
	}

	/** {@inheritDoc Record#getStartTime() */
	public long getStartTime() throws CameraException {
		return startTime;
	}

	/** {@inheritDoc Record#getDuration() */
	public long getDuration() throws CameraException {
		// While recording, the duration is live: elapsed milliseconds divided by 1000, e.g. 12500
		// ms gives 12.
		if (state == 2) {
			return (System.currentTimeMillis() - startTime) / 1000L;
		} else {
			Long recordDuration = (Long) recordProps
					.get("record.duration");
			// After finishing, finalizeRecord has stored the duration. For still images it stores
			// 0.
			return (null == recordDuration) ? 0 : recordDuration.longValue();
		}
	}

	/** {@inheritDoc Record#getLocation() */
	public String getLocation() throws CameraException {
		return (String) recordProps.get("record.location");
	}

	/** {@inheritDoc Record#getContainer() */
	public String getContainer() throws CameraException {
		return (String) recordProps.get("record.container");
	}

	/** {@inheritDoc Record#getStorage() */
	public RecordStorageInfo getStorage() {
		return recordStorageInfo;
	}

	/** {@inheritDoc Record#getState() */
	public int getState() {
		return state;
	}

	/** {@inheritDoc Record#getError() */
	public Throwable getError() {
		return error;
	}

	/**
	 * Recording properties include:
	 * <ul>
	 * <li><code>camera.id</code><br>
	 * The ID of the camera whose images are recorded, as a Long.</li>
	 * <li><code>record.type</code><br>
	 * Integer indicating the type of the record: 1 for video, 2 for still
	 * image.</li>
	 * <li><code>record.duration</code><br>
	 * The duration of the record in seconds.</li>
	 * <li><code>record.location</code><br>
	 * Directory where the recording will be saved.</li>
	 * <li><code>record.storage.pid</code> and <code>record.storage.type</code><br>
	 * The storage where the recording is saved.</li>
	 * <li><code>record.name</code><br>
	 * Name used to sign this recording. If omitted a name is generated
	 * automatically.</li>
	 * <li><code>record.container</code><br>
	 * The container used to store this recording. If omitted it is derived
	 * from the record name or the image/video format.</li>
	 * <li><code>record.format</code><br>
	 * The format of the recording, if set by the user.</li>
	 * <li><code>record.state</code>, <code>record.startTime</code> and
	 * <code>record.error</code><br>
	 * The state, start time and error message of the recording.</li>
	 * </ul>
	 * 
	 * @see Record#getProperties()
	 */
	public Map getProperties() throws CameraException {
		// The live map is returned, so changes made by callers also change what is later written
		// to storage.
		return recordProps;
	}

	/**
	 * The operation has effect only if the recording is in progress.
	 * 
	 * {@inheritDoc Record#stopRecord()}
	 */
	public void stopRecord() throws CameraException {
		if (state == 2) {
			if (Logger.isDebugOn()) {
				Logger.debug("Stop recording: " + this.recordId, null);
			}

			// Removing the timer first stops a later timer event from calling stop a second time.
			if (timerAdded) {
				this.recordAdmin.removeRecordTimer(this, recordId.hashCode());
			}

			// stops the recording
			this.recordProcess.stop();
		}
	}

	/**
	 * The operation is not allowed when the recording is in progress.<br>
	 * When the recording is already deleted the operation has no effect.
	 * 
	 * {@inheritDoc Record#delete()}
	 */
	public void delete() throws CameraException {
		// Only state 2 is rejected. A failed recording in state 4 can still be deleted.
		if (state == 2) {
			throw new IllegalStateException(
					"Can not delete recording in progress.");
		} else if (state == 3) return;

		// The state changes to 3 only after the storage remove succeeds; if remove throws, the
		// state stays as it was.
		recordStorage.remove(camera, this.recordId);
		setRecordState(3);
	}

	/**
	 * Initializes the record from the given properties, registers it in the
	 * storage and starts the record writer.
	 * 
	 * @param props a <code>Map</code> of record properties.
	 * @throws Exception if any errors occur.
	 */
	private void initRecord(Map props) throws Exception {
		if (props == null) {
			throw new IllegalArgumentException(
					"There are no record properties!");
		}
		// The copy is consumed by remove() calls below, which keeps the caller's map from being
		// emptied. The keys left over are passed to the camera control.
		Map propsCopy = new Hashtable(props);
		// An Integer record.type is required; its absence throws before any storage is looked up.
		int recordType = getRecordType(propsCopy);
		String storagePID = (String) propsCopy
				.remove("record.storage.pid");
		this.recordStorage = recordAdmin.getStorageManager().getStorage(
				storagePID);
		if (this.recordStorage == null) {
			throw new IllegalArgumentException(
					"The record storage is missing! Storage PID: " + storagePID);
		}
		this.recordStorageInfo = recordAdmin.getStorageManager()
				.getStorageInfo(storagePID);
		if (Logger.isDebugOn()) {
			Logger.debug(
					"Use record storage type: " + recordStorageInfo.getType(),
					null);
		}

		String recordName = (String) propsCopy.remove("record.name");
		String recordLocation = (String) propsCopy
				.remove("record.location");
		// The value -1 means no duration was given. Only positive durations are stored later.
		long recordDuration = -1;
		Object recordDurationObj = propsCopy.remove("record.duration");
		if (recordDurationObj != null) {
			if (recordDurationObj instanceof Number) {
				recordDuration = ((Number) recordDurationObj).longValue();
			} else if (recordDurationObj instanceof String) {
				try {
					recordDuration = Long
							.parseLong((String) recordDurationObj);
				} catch (Exception e) {
					throw new IllegalArgumentException(
							"Invalid record.duration: " + recordDurationObj);
				}
			} else {
				throw new IllegalArgumentException("Invalid record.duration: "
						+ recordDurationObj);
			}
		}
		String recordContainer = (String) propsCopy
				.remove("record.container");

		String recordWriterPID = (String) propsCopy
				.remove("writer.pid");
		String recordWriterType = (String) propsCopy
				.remove("writer.type");
		String recordFormat = (String) propsCopy
				.remove("record.format");

		// A blank or missing name is replaced with a time-based name, so recordName is never null
		// after this point.
		if (recordName == null || recordName.trim().length() == 0)
			recordName = generateRecordName();

		if (recordContainer == null) {
			// A dot-extension in the name takes priority over the format-based default, e.g.
			// "a.jpg" gives "jpeg".
			recordContainer = getRecordExtension(recordName);
			if (recordContainer == null) {
				if (recordType == 2) {
					String imageFormat = null;
					// Formats are read from the caller's original map, not the copy, because the
					// copy had only the keys above removed.
					imageFormat = (String) props
							.get("image.format");
					if (imageFormat == null || imageFormat.equals("jpeg")
							|| imageFormat.equals("jpg")) {
						// if image format cann't get from cfg,
						// or it is jpg/jpeg, then set the
						// container to jpeg
						recordContainer = "jpeg";
					} else {
						// else if it is bmp/png/gif then container is
						// bmp/png/gif...
						recordContainer = imageFormat;
					}
				} else if (recordType == 1) {
					String videoFormat = null;
					videoFormat = (String) props
							.get("video.format");
					// A video format not listed here leaves the container null, so no containers
					// filter is put on the writer lookup.
					if (videoFormat == null
							|| videoFormat.equals("mjpeg")) {
						// cann't get videoFormat from cfg or format is mjpeg
						// then container is mjpeg
						recordContainer = "mjpeg";
					} else if (videoFormat.equals("H.264")) {
						recordContainer = "mp4";
					} else if (videoFormat
							.equals("mpeg4")) {
						recordContainer = "avi";
					} else if (videoFormat
							.equals("mpeg1")) {
						recordContainer = "mpeg";
					} else if (videoFormat.equals("asf")) {
						recordContainer = "asf";
					}
				}
			}
		}

		recordProps.put("record.storage.pid",
				recordStorageInfo.getPID());
		recordProps.put("record.storage.type",
				recordStorageInfo.getType());
		recordProps.put("record.type", new Integer(recordType));

		if (null != recordName)
			recordProps.put("record.name", recordName);

		if (null != recordContainer)
			recordProps.put("record.container", recordContainer);

		if (recordDuration > 0) {
			recordProps.put("record.duration", new Long(
					recordDuration));
		}

		if (recordLocation != null) {
			recordProps.put("record.location", recordLocation);
		}
		if (recordFormat != null) {
			recordProps.put("record.format", recordFormat);
		}

		// This runs before the source URL lookup, so the target.* keys are removed from propsCopy
		// and never reach the camera control.
		Map targetMap = getTargetProperties(propsCopy);

		if (Logger.isDebugOn()) {
			Logger.debug("Get camera source URL with props: " + propsCopy, null);
		}
		URL cameraSourceURL = getCameraSourceURL(recordType, propsCopy);
		String protocol = cameraSourceURL.getProtocol();
		if (Logger.isDebugOn()) {
			Logger.debug("Camera source URL: " + cameraSourceURL, null);
		}

		Hashtable writerProps = new Hashtable();
		// The writer is chosen by the protocol of the source URL and, when given, by pid, type and
		// container.
		writerProps.put("protocols", protocol);
		if (recordWriterPID != null) {
			writerProps.put("service.pid", recordWriterPID);
		}
		if (recordWriterType != null) {
			writerProps.put("type", recordWriterType);
		}
		if (recordContainer != null) {
			writerProps.put("containers", recordContainer);
		}

		RecordWriter recordWriter = recordAdmin.getWriterManager()
				.getRecordWriter(writerProps);
		if (recordWriter == null) {
			throw new IllegalArgumentException(
					"Can not found appropriate record writer with service props: "
							+ writerProps);
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Use record writer: " + recordWriter, null);
		}

		// The storage id is needed before getTarget and before startRecord, and it is the one
		// removed again if start fails.
		recordId = recordStorage.addRecord(camera, recordProps);

		Object source = getSource(cameraSourceURL);
		File target = getTarget(recordProps);

		if (recordContainer != null) {
			// The caller's map is changed here: the resolved container, the format and the
			// target.* values under their short names are added before it goes to the writer.
			props.put("record.container", recordContainer);
		}
		if (recordFormat != null) {
			props.put("record.format", recordFormat);
		}
		props = setTargetProperties(targetMap, props);

		try {
			if (Logger.isDebugOn()) {
				Logger.debug("Start recording. recordId: " + recordId
						+ "\r\n source: " + cameraSourceURL + "\r\n target: "
						+ target.getAbsolutePath() + "\r\n writer: "
						+ recordWriter, null);
			}
			recordProcess = recordWriter.startRecord(recordType, source,
					target, props, this);
		} catch (Exception e) {
			// remove unsuccessfully started recording
			try {
				// Cleanup errors are only logged, so the original start exception is what gets
				// rethrown.
				recordStorage.remove(camera, recordId);
			} catch (Exception ex) {
				Logger.error(
						"Failed to remove recording. recordId: " + recordId
								+ " from storage.", ex);
			}
			Logger.error("Failed to start recording. recordId: " + recordId
					+ "\r\n source: " + cameraSourceURL + "\r\n target: "
					+ target.getAbsolutePath() + "\r\n writer: " + recordWriter,
					e);
			throw e;
		}

	}

	/**
	 * Moves the value of <code>sourceKey</code> from <code>sourceMap</code> to
	 * <code>targetKey</code> in <code>targetMap</code>, if present.
	 */
	private void putTargetProperty(String sourceKey, Map sourceMap,
			String targetKey, Map targetMap) {
		Object value = sourceMap.remove(sourceKey);
		if (value == null)
			return;

		targetMap.put(targetKey, value);
	}

	/**
	 * Extracts the target encoding properties from the given map.
	 */
	private Map getTargetProperties(Map map) {
		if (map == null)
			return null;

		Map result = new HashMap();
		// Each target.* key is renamed to the short name the writer receives, e.g. target.fps
		// becomes fps.
		putTargetProperty("target.bitrate", map, "bitrate",
				result);
		putTargetProperty("target.width", map, "width", result);
		putTargetProperty("target.height", map, "height",
				result);
		putTargetProperty("target.fps", map, "fps", result);
		putTargetProperty("target.qscale", map, "qscale",
				result);
		return result;
	}

	/**
	 * Copies all entries of <code>target</code> into <code>map</code>.
	 */
	private Map setTargetProperties(Map target, Map map) {
		if (target == null)
			return map;

		Iterator iter = target.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			map.put(key, target.get(key));
		}
		return map;
	}

	/**
	 * Generates a record name from the camera ID and the current time.
	 */
	private String generateRecordName() {
		StringBuilder name = new StringBuilder();
		// Names have second resolution, so two recordings started on one camera in the same second
		// get the same name. df is a shared SimpleDateFormat, which is not thread-safe.
		name.append("record_").append(this.camera.getCameraID()).append("_")
				.append(df.format(new Date()));
		return name.toString();
	}

	/**
	 * Returns the normalized file extension of the record name, or null if it
	 * has none.
	 */
	private String getRecordExtension(String recordName) {
		int dotIndex = recordName.lastIndexOf(".");
		// A trailing dot gives an empty extension, not null.
		if (dotIndex == -1 || dotIndex >= recordName.length())
			return null;

		String fileExtention = recordName.substring(dotIndex + 1, recordName
				.length());
		// Only the mjpg and jpg spellings are normalized. Other extensions are returned exactly as
		// written.
		if (fileExtention.equalsIgnoreCase("mjpeg")
				|| fileExtention.equalsIgnoreCase("mjpg")) {
			fileExtention = "mjpeg";
		} else if (fileExtention.equalsIgnoreCase("jpeg")
				|| fileExtention.equalsIgnoreCase("jpg")) {
			fileExtention = "jpeg";
		}
		return fileExtention;
	}

	/**
	 * Returns the target file for the recording, creating its directory if
	 * needed.
	 */
	private File getTarget(Map recordProps) {
		String location = (String) recordProps
				.get("record.location");
		String name = (String) recordProps.get("record.name");
		String container = (String) recordProps
				.get("record.container");
		// The container is added as a suffix only if the name does not already end with it, which
		// avoids names like "a.mp4.mp4".
		if (container != null && !name.endsWith("." + container)) {
			name += "." + container;
		}

		if (location != null) {
			File locationDir = new File(location);
			// Whether mkdirs succeeds is ignored; a failure shows up later when the writer opens
			// the file.
			if (!locationDir.exists())
				locationDir.mkdirs();

			return new File(locationDir, name);
		}

		return new File(name);
	}

	/**
	 * Returns the source that will be passed to the record writer. If the
	 * protocol is "http" or "rtsp" the source is represented as a
	 * <code>String</code> including the camera credentials. Otherwise
	 * <code>cameraSourceURL</code> is simply returned as is.
	 * 
	 * @param cameraSourceURL the <code>URL</code> of the camera.
	 * @return the source that will be passed to the record process.
	 */
	private Object getSource(URL cameraSourceURL) {
		String protocol = cameraSourceURL.getProtocol();
		if (!"http".equals(protocol)
				&& !"rtsp".equals(protocol))
			return cameraSourceURL;

		String host = cameraSourceURL.getHost();
		int port = cameraSourceURL.getPort();
		String file = cameraSourceURL.getFile();

		String username = null;
		String password = null;
		Map cameraProperties = camera.getProperties();
		if (cameraProperties != null) {
			username = (String) cameraProperties
					.get("user");
			password = (String) cameraProperties
					.get("password");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append("://");
		// Credentials are embedded only when both user and password are set. They appear unescaped
		// in the string.
		if (username != null && password != null) {
			sb.append(username).append(":").append(password).append("@");
		}
		sb.append(host);
		if (port != -1) {
			sb.append(":").append(port);
		}
		if (file != null) {
			sb.append(file);
		}
		return sb.toString();
	}

	/** Save the state of the recording in RecordStorage */
	private void finalizeRecord() {
		try {
			long duration = 0;
			// Only video (type 1) gets an elapsed duration; still images store 0.
			if (getType() == 1) {
				// get record duration
				long stopTime = System.currentTimeMillis();
				// If recordStarted never ran, startTime is 0 and this yields seconds since the
				// epoch.
				duration = (stopTime - startTime) / 1000L;
			}
			recordProps.put("record.duration", new Long(duration));

			if (Logger.isDebugOn()) {
				Logger.debug("Finalize recording: " + recordId + ". Props: "
						+ recordProps, null);
			}
			// Storage failures are logged and swallowed, so the callback caller never sees them.
			this.recordStorage.setMetaInfo(camera, recordId, recordProps);
		} catch (Exception e) {
			Logger.error("Failed to finalize recording: " + recordId, e);
		}
	}

	/**
	 * Removes the record type from the properties and returns it.
	 */
	private static int getRecordType(Map props) {
		Object recordTypeObj = props.remove("record.type");
		if (recordTypeObj == null) {
			throw new IllegalArgumentException("Missing record type property!");
		} else if (!(recordTypeObj instanceof Integer)) {
			throw new IllegalArgumentException(
					"The record type must be specified and must be an Integer instance!");
		}
		return ((Integer) recordTypeObj).intValue();
	}

	/**
	 * Returns the source for the record. It obtains it from the corresponding
	 * control (image or video) depending on the record type.
	 * 
	 * @param recordType an <code>int</code> indicating the
	 *        type of the record.
	 * @param recordProperties the record properties to use.
	 * @return the source URL for the record.
	 * @throws CameraException
	 */
	private URL getCameraSourceURL(int recordType, Map recordProperties)
			throws CameraException, IOException {
		URL resourceUrl = null;
		switch (recordType) {
		case 1: {
			VideoControl videoControl = (VideoControl) getCameraControl(this.camera,
					VideoControl.class);
			resourceUrl = videoControl.getVideoURL(recordProperties);
		}
			break;
		case 2: {
			StillImageControl stillImageControl = (StillImageControl) getCameraControl(
					camera, StillImageControl.class);
			resourceUrl = stillImageControl.getImageURL(recordProperties);
		}
			break;
		default:
			throw new IllegalArgumentException(
					"The record type is not supported! Type: " + recordType);
		}
		// Both controls may return null, and that is turned into a CameraException with code 3.
		if (resourceUrl == null) {
			throw new CameraException("The resource URL is missing for record type: "
					+ recordType, 3, null);
		}
		return resourceUrl;
	}

	/**
	 * Finds a <code>CameraControl</code> for a given <code>Camera</code> or
	 * throws <code>CameraException</code> if the control is missing.
	 * 
	 * @param camera the <code>Camera</code>.
	 * @param cameraControlClass a <code>Class</code> indicating the control.
	 * @return a <code>CameraControl</code> instance.
	 */
	private static CameraControl getCameraControl(Camera camera,
			Class cameraControlClass) throws CameraException {
		CameraControl cameraControl = Util.getCameraControl(camera,
				cameraControlClass);
		if (cameraControl == null) {
			throw new CameraException("Camera: " + camera.getCameraID()
					+ " does not have control: " + cameraControlClass,
					3, null);
		}
		return cameraControl;
	}

	/**
	 * Sets the state of the recording both to <code>this.state</code> and the
	 * record properties.
	 * 
	 * @param state the new record state.
	 */
	private void setRecordState(int state) {
		this.state = state;
		// Update the state in the recording properties
		recordProps.put("record.state", new Integer(state));
	}
}
