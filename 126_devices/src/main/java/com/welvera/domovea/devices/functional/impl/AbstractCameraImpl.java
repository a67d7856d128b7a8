/*
 * Base class for camera functional items. It keeps the persisted connection settings (address,
 * port, credentials, distant access, manual still-image and video URLs) and the non-persisted
 * capability flags, and announces each change through fireUpdatedValue. Address and credential
 * changes are pushed to the device's Configuration object when one exists; otherwise the change is
 * either sent as a full configuration or flagged and replayed when the device leaves
 * NOT_CONFIGURED. Image and video recordings run on two shared pools, and each finished record
 * file is moved into a new resource with a thumbnail. Removal events for this camera's resources
 * stop and delete the matching record; subclasses supply record().
 */
package com.welvera.domovea.devices.functional.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.devices.enums.CameraConfigurationConstants;
import com.welvera.domovea.devices.enums.CameraExceptionEnum;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.exceptions.CameraException;
import com.welvera.domovea.devices.functional.Camera;
import com.welvera.domovea.devices.objects.CameraMediaConfiguration;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.cameras.da.items.Configuration;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.da.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Common basic methods.
 * All others methods should be implemented in sub-classes.
 */
public abstract class AbstractCameraImpl extends AbstractCommonDeviceFunctionalImpl implements Camera {

	/**
	 * Both record pools use this as core and maximum size. That allows up to two image recordings
	 * and two video recordings at once across all cameras, because the pools are static; further
	 * requests wait in the unbounded queue.
	 */
	private static final int MAXIMUM_POOL_SIZE = 2;
	/**
	 * Idle time in seconds before a pool thread ends. It also covers core threads because
	 * allowCoreThreadTimeOut is enabled below.
	 */
	private static final long KEEP_ALIVE_TIME = 60;

	/**
	 * Thread Pool used for multiple recording Image simultaneously.
	 */
	private static ThreadPoolExecutor threadPoolRecordImage = new ThreadPoolExecutor(MAXIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().setNameFormat("Thread for Record Image camera - %d").build());
	/**
	 * Thread Pool used for multiple recording Video simultaneously.
	 */
	private static ThreadPoolExecutor threadPoolRecordVideo = new ThreadPoolExecutor(
			MAXIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().setNameFormat(
							"Thread for Record Video camera - %d").build());

	static {
		// Without this, the two core threads of each pool would stay alive forever once started,
		// even when no camera records.
		threadPoolRecordImage.allowCoreThreadTimeOut(true);
		threadPoolRecordVideo.allowCoreThreadTimeOut(true);
	}

	@PropertyOption(name = "driver", isPersistable = true)
	private String driver;

	@PropertyOption(name = "address", isPersistable = true)
	protected String address;

	@PropertyOption(name = "port", isPersistable = true)
	protected int port;

	@PropertyOption(name = "authenticationEnabled", isPersistable = true)
	protected boolean authenticationEnabled;

	@PropertyOption(name = "user", isPersistable = true)
	private String user;

	@PropertyOption(name = "password", isPersistable = true)
	private String password;

	@PropertyOption(name = "distantEnabled", isPersistable = true)
	protected boolean distantEnabled;

	@PropertyOption(name = "distantAddress", isPersistable = true)
	protected String distantAddress;

	@PropertyOption(name = "distantPort", isPersistable = true)
	protected int distantPort;

	/**
	 * Not persisted. recordVideo sets it before queuing a recording and the worker clears it in a
	 * finally block; updateIsCurrentlyRecording can also recompute it from the device's records.
	 */
	@PropertyOption(name = "isCurrentlyRecording", isPersistable = false)
	protected boolean isCurrentlyRecording;

	@PropertyOption(name = "manualLocalStillImageUrl", isPersistable = true)
	protected String manualLocalStillImageUrl;

	@PropertyOption(name = "manualLocalVideoUrl", isPersistable = true)
	protected String manualLocalVideoUrl;
	
	/**
	 * Capability flags, not persisted. The matching *AndOnline getters combine each one with an
	 * ONLINE device status.
	 */
	@PropertyOption(name = "isVideo", isPersistable = false)
	protected boolean isVideo;

	@PropertyOption(name = "isImage", isPersistable = false)
	protected boolean isImage;

	@PropertyOption(name = "isMove", isPersistable = false)
	protected boolean isMove;

	@PropertyOption(name = "isZoom", isPersistable = false)
	protected boolean isZoom;

	@PropertyOption(name = "isProfiles", isPersistable = false)
	protected boolean isProfiles;
	
	@PropertyOption(name = "isRecord", isPersistable = false)
	protected boolean isRecord;
	
	@PropertyOption(name = "isPreset", isPersistable = false)
	protected boolean isPreset;
	
	@PropertyOption(name = "cameraMediaConfiguration", isPersistable = false)
	protected CameraMediaConfiguration cameraMediaConfiguration;

	/**
	 * Registration of this object as an EventHandler for resource removal events. It is created or
	 * updated in initializeDeviceFields and released in unregister.
	 */
	private ServiceRegistration<EventHandler> resourceSR;
	/**
	 * Set when an address or credential push found no Configuration object.
	 * afterDeviceStatusUpdate replays the push and clears the flag.
	 */
	private boolean hasPendingUpdateAddressRequest = false;
	private boolean hasPendingUpdateCredentialRequest = false;

	protected static final Timer timer = new Timer();

	/**
	 * Bounds and default used to clamp record.duration for video recordings, read once from system
	 * properties with defaults 5, 30 and 60. A non-integer property value makes parseInt throw
	 * while the class initializes.
	 */
	protected static final int CAMERA_RECORD_DURATION_MIN_RANGE = Integer
			.parseInt(System.getProperty("cameraRecordDurationMinRange", "5"));
	protected static final int CAMERA_RECORD_DURATION_DEFAULT_VALUE = Integer
			.parseInt(System.getProperty("cameraRecordDurationDefaultValue",
					"30"));
	protected static final int CAMERA_RECORD_DURATION_MAX_RANGE = Integer
			.parseInt(System.getProperty("cameraRecordDurationMaxRange", "60"));

	/**
	 * Separator between the two numbers of a profile resolution such as "1280x720".
	 */
	private static final String RESOLUTION_SPLITTER = "x";

	protected AbstractCameraImpl(String pUID, Map<String, ?> props, ExtendedFunctionalItemFactory<?> factory) {
		super(pUID, props, factory);
	}

	/**
	 * Final, so subclasses cannot take over device events: each one is only logged.
	 */
	@Override
	public final void handleDeviceEvent(String eventType, String pItemUID, String subject, String key, Object newValue,
			Object oldValue) {
		logUnhandledEvent(eventType, pItemUID, subject, key, newValue, oldValue);
	}

	public String getDriver() {
		logDebug("getDriver : {}", driver);
		return driver;
	}

	public String getAddress() {
		logDebug("getAddress : {}", address);
		return address;
	}

	/**
	 * The device is updated only when the stored value actually changed.
	 */
	public void setAddress(String newValue) {
		logDebug("setAddress({})", newValue);
		if(setAddressInternal(newValue)){
			updateCameraAddressDco();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setAddressInternal(String newValue) {
		// Objects.equals treats two nulls as equal, so clearing an already null value returns
		// false and fires nothing. The internal setter never touches the device, which lets
		// callers change several fields and push once.
		boolean result = false;
		if (!Objects.equals(newValue, address)) {
			String oldValue = address;
			address = newValue;
			fireUpdatedValue("address", address, oldValue);
			result = true;
		}
		return result;
	}

	public int getPort() {
		logDebug("getPort : {}", port);
		return port;
	}

	public void setPort(int newValue) {
		logDebug("setPort({})", newValue);
		if(setPortInternal(newValue)){
			updateCameraAddressDco();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setPortInternal(int newValue) {
		boolean result = false;
		// The ints are boxed for Objects.equals, which here behaves like a plain != comparison.
		if (!Objects.equals(newValue, port)) {
			int oldValue = port;
			port = newValue;
			fireUpdatedValue("port", port, oldValue);
			result = true;
		}
		return result;
	}

	private String getFullAddress() {
		String currentAddressValue = getAddress();
		int currentPortValue = getPort();
		
		boolean addressAlreadyFullString = currentAddressValue.endsWith(":"+currentPortValue);
		
		return addressAlreadyFullString ? currentAddressValue : String.format("%s:%d", currentAddressValue, currentPortValue);
	}

	@Override
	public void refreshAdressFromDiscovery() {
		logDebug("refreshAdressFromDiscovery()");
		
		String oldAddressValue = getAddress();
		
		String ipAddressValue = oldAddressValue;
		int portValue = 80; //for HTTP protocol

		// Split a stored "{ip}:{port}" value into its two parts
		if (oldAddressValue.contains(":")) {
			String[] splitAddress = oldAddressValue.split(":");
			ipAddressValue = splitAddress[0];
			portValue = Integer.parseInt(splitAddress[1]);
		}

		setAddressInternal(ipAddressValue);
		setPortInternal(portValue);
	}
	
	/**
	 * Synchronized together with afterDeviceStatusUpdate and updateCameraCredentialsDco, so the
	 * pending flags are read and written under the same lock.
	 */
	protected synchronized void updateCameraAddressDco() {
		logInfo("updateCameraAddressDco()");

		// Nothing is sent while the address is empty or the port is 0.
		if (getAddress() != null && !"".equals(getAddress()) && getPort() != 0) {
			Device daDevice = getDaDevice();
			// With no device yet, the whole configuration, address included, is sent instead of a
			// single address update.
			if (daDevice == null) {
				initializeConfiguration();
			} else {
				// A run count of 0 means no Configuration object matched, so the update is kept
				// for replay after the status change.
				int runCount = withDeviceClassObjectNoException(Configuration.class, null, dco -> updateCameraAddress(dco));
				if(runCount == 0){
					hasPendingUpdateAddressRequest = true;
				}
			}
		}
	}

	private void updateCameraAddress(Configuration dco) {
		dco.updateCameraAddress(getFullAddress());
	}

	public boolean getAuthenticationEnabled() {
		logDebug("getAuthenticationEnabled : {}", authenticationEnabled);
		return authenticationEnabled;
	}

	/**
	 * Turning authentication off also clears the user and the password. Turning it on changes no
	 * credentials.
	 */
	public void setAuthenticationEnabled(boolean newValue) {
		logInfo("setAuthenticationEnabled({})", newValue);
		if (!Objects.equals(newValue, authenticationEnabled)) {
			boolean oldValue = authenticationEnabled;
			authenticationEnabled = newValue;
			fireUpdatedValue("authenticationEnabled", authenticationEnabled, oldValue);

			if (!authenticationEnabled) {
				boolean shouldUpdateCredentials = setUserInternal(null);
				// The password setter sits on the left of the ||, so it runs even when the user
				// already changed. Credentials are pushed once for both.
				shouldUpdateCredentials = setPasswordInternal(null) || shouldUpdateCredentials;
				if(shouldUpdateCredentials){
					updateCameraCredentialsDco();
				}
			}
		}
	}

	public String getUser() {
		logDebug("getUser : {}", user);
		return user;
	}

	public void setUser(String newValue) {
		logDebug("setUser({})", newValue);
		if(setUserInternal(newValue)){
			updateCameraCredentialsDco();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setUserInternal(String newValue) {
		boolean result = false;
		if (!Objects.equals(newValue, user)) {
			String oldValue = user;
			user = newValue;
			fireUpdatedValue("user", user, oldValue);
			result = true;
		}
		return result;
	}

	public String getPassword() {
		logDebug("getPassword");
		return password;
	}

	public void setPassword(String newValue) {
		logDebug("setPassword(****)");
		if(setPasswordInternal(newValue)){
			updateCameraCredentialsDco();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setPasswordInternal(String newValue) {
		boolean result = false;
		if (!Objects.equals(newValue, password)) {
			String oldValue = password;
			password = newValue;
			fireUpdatedValue("password", password, oldValue);
			result = true;
		}
		return result;
	}

	/**
	 * Deferred pushes are replayed only on a transition out of NOT_CONFIGURED. Each flag is
	 * cleared before its replay, so a deferred request is replayed at most once.
	 */
	@Override
	protected synchronized void afterDeviceStatusUpdate(DeviceStatusEnum oldValue, DeviceStatusEnum newValue) {
		super.afterDeviceStatusUpdate(oldValue, newValue);
		
		if(oldValue == DeviceStatusEnum.NOT_CONFIGURED){
			if (hasPendingUpdateAddressRequest) {
				hasPendingUpdateAddressRequest = false;
				withDeviceClassObjectNoException(Configuration.class, null, dco -> updateCameraAddress(dco));
			}
			if (hasPendingUpdateCredentialRequest) {
				hasPendingUpdateCredentialRequest = false;
				withDeviceClassObjectNoException(Configuration.class, null, dco -> updateCameraCredentials(dco));
			}
		}
	}

	/**
	 * If DCO does not exist, credential will be set later when the device leaves the NOT_CONFIGURED status.
	 */
	protected synchronized void updateCameraCredentialsDco() {
		logInfo("updateCameraCredentialsDco()");

		int runCount = withDeviceClassObjectNoException(Configuration.class, null, dco -> updateCameraCredentials(dco));
		if(runCount == 0){
			hasPendingUpdateCredentialRequest = true;
		}
	}

	private void updateCameraCredentials(Configuration dco) {
		dco.updateCameraCredentials(getUser(), getPassword());
	}

	public boolean getDistantEnabled() {
		logDebug("getDistantEnabled : {}", distantEnabled);
		return distantEnabled;
	}

	/**
	 * Distant settings are only stored and announced. Nothing here sends them to the device.
	 */
	public void setDistantEnabled(boolean newValue) {
		logInfo("setDistantEnabled({})", newValue);
		if (!Objects.equals(newValue, distantEnabled)) {
			boolean oldValue = distantEnabled;
			distantEnabled = newValue;
			fireUpdatedValue("distantEnabled", distantEnabled, oldValue);
		}
	}

	public String getDistantAddress() {
		logDebug("getDistantAddress : {}", distantAddress);
		return distantAddress;
	}

	public void setDistantAddress(String newValue) {
		logInfo("setDistantAddress({})", newValue);
		if (!Objects.equals(newValue, distantAddress)) {
			String oldValue = distantAddress;
			distantAddress = newValue;
			fireUpdatedValue("distantAddress", distantAddress, oldValue);
		}
	}

	public int getDistantPort() {
		logDebug("getDistantPort : {}", distantPort);
		return distantPort;
	}

	public void setDistantPort(int newValue) {
		logInfo("setDistantPort({})", newValue);
		if (!Objects.equals(newValue, distantPort)) {
			int oldValue = distantPort;
			distantPort = newValue;
			fireUpdatedValue("distantPort", distantPort, oldValue);
		}
	}
	
	/**
	 * Manual URLs use the same change-then-apply pattern as the address, but they go through
	 * updateManualUrls.
	 */
	public String getManualLocalStillImageUrl() {
		logDebug("getManualLocalStillImageUrl : {}", manualLocalStillImageUrl);
		return manualLocalStillImageUrl;
	}

	public void setManualLocalStillImageUrl(String newValue) {
		logDebug("setManualLocalStillImageUrl({})", newValue);
		if(setManualLocalStillImageUrlInternal(newValue)){
			updateManualUrls();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setManualLocalStillImageUrlInternal(String newValue) {
		boolean result = false;
		if (!Objects.equals(newValue, manualLocalStillImageUrl)) {
			String oldValue = manualLocalStillImageUrl;
			manualLocalStillImageUrl = newValue;
			fireUpdatedValue("manualLocalStillImageUrl", manualLocalStillImageUrl, oldValue);
			result = true;
		}
		return result;
	}
	
	public String getManualLocalVideoUrl() {
		logDebug("getManualLocalVideoUrl : {}", manualLocalVideoUrl);
		return manualLocalVideoUrl;
	}

	public void setManualLocalVideoUrl(String newValue) {
		logDebug("setManualLocalVideoUrl({})", newValue);
		if(setManualLocalVideoUrlInternal(newValue)){
			updateManualUrls();
		}
	}
	
	/**
	 * @return true if value has been modified
	 */
	protected boolean setManualLocalVideoUrlInternal(String newValue) {
		boolean result = false;
		if (!Objects.equals(newValue, manualLocalVideoUrl)) {
			String oldValue = manualLocalVideoUrl;
			manualLocalVideoUrl = newValue;
			fireUpdatedValue("manualLocalVideoUrl", manualLocalVideoUrl, oldValue);
			result = true;
		}
		return result;
	}
	
	/**
	 * The configuration is applied only once a device exists. Before that, the URLs are included
	 * when initializeConfiguration builds the full configuration.
	 */
	protected void updateManualUrls() {
		logInfo("updateManualUrls()");
		
		Device daDevice = getDaDevice();
		if (daDevice != null) {
			applyUpdatedConfiguration();
		}
	}

	/**
	 * Returns the Zalnoren camera id stored in the DA device attributes, or null if there is none.
	 */
	protected String getInternalZalnorenCameraId() {
		String result = null;

		Device daDevice = getDaDevice();
		if (daDevice != null) {
			Map<String, ?> attributes = daDevice.getAttributes();
			if (attributes.containsKey("camera.id")) {
				result = (String) attributes.get("camera.id");
			}
		}

		return result;
	}

	public boolean getIsCurrentlyRecording() {
		logDebug("getIsCurrentlyRecording : {}", isCurrentlyRecording);
		return isCurrentlyRecording;
	}

	/**
	 * Fires an update only on a real change, so the repeated true/false writes from the recording
	 * code stay quiet.
	 */
	private void setIsCurrentlyRecording(boolean newValue) {
		logInfo("setIsCurrentlyRecording({})", newValue);
		if (newValue != isCurrentlyRecording) {
			boolean oldValue = isCurrentlyRecording;
			isCurrentlyRecording = newValue;
			fireUpdatedValue("isCurrentlyRecording", isCurrentlyRecording, oldValue);
		}
	}

	public boolean getIsVideo() {
		logDebug("getIsVideo : {}", isVideo);
		return isVideo;
	}
	
	/**
	 * Each *AndOnline check needs both the capability flag and an ONLINE status.
	 * getIsRecordAndOnline gates both recording entry points.
	 */
	protected boolean getIsVideoAndOnline() {
		logDebug("getIsVideoAndOnline");
		return getIsVideo() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	public boolean getIsImage() {
		logDebug("getIsImage : {}", isImage);
		return isImage;
	}
	
	protected boolean getIsImageAndOnline() {
		logDebug("getIsImageAndOnline");
		return getIsImage() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	public boolean getIsMove() {
		logDebug("getIsMove : {}", isMove);
		return isMove;
	}
	
	protected boolean getIsMoveAndOnline() {
		logDebug("getIsMoveAndOnline");
		return getIsMove() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	public boolean getIsZoom() {
		logDebug("getIsZoom : {}", isZoom);
		return isZoom;
	}
	
	protected boolean getIsZoomAndOnline() {
		logDebug("getIsZoomAndOnline");
		return getIsZoom() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	public boolean getIsProfiles() {
		logDebug("getIsProfiles : {}", isProfiles);
		return isProfiles;
	}
	
	protected boolean getIsProfilesAndOnline() {
		logDebug("getIsProfilesAndOnline");
		return getIsProfiles() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}
	
	public boolean getIsRecord() {
		logDebug("getIsRecord : {}", isRecord);
		return isRecord;
	}
	
	protected boolean getIsRecordAndOnline() {
		logDebug("getIsRecordAndOnline");
		return getIsRecord() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	public boolean getIsPreset() {
		logInfo("getIsPreset : {}", isPreset);
		return isPreset;
	}
	
	protected boolean getIsPresetAndOnline() {
		logDebug("getIsPresetAndOnline");
		return getIsPreset() && getDeviceStatus() == DeviceStatusEnum.ONLINE;
	}

	/**
	 * Requests are dropped without notice when the camera cannot record or is offline. The
	 * caller's map is handed to the worker and may be modified there, because
	 * addDefaultProfileIfMissing returns the same map.
	 */
	public void recordImage(final Map<String, String> pProps) {
		logInfo("recordImage({})", pProps);
		if (getIsRecordAndOnline()) {
			threadPoolRecordImage.submit(() -> {
				recordImageCallback(pProps);
			});
		}
	}

	/**
	 * Runs on an image pool thread. The subclass record() call produces the Record, then
	 * processRecord turns its file into an IMG resource.
	 */
	private void recordImageCallback(Map<String, String> pProps) {
		Map<String, String> actualProperties = addDefaultProfileIfMissing(pProps);

		// record type 2: image
		actualProperties.put("record.type", Integer.toString(2));

		Record record = record(actualProperties);
		processRecord(record, ResourceType.IMG);
	}

	public void recordVideo(final Map<String, String> pProps) {
		logInfo("recordVideo({})", pProps);
		if (getIsRecordAndOnline()) {
			// The flag is set on the calling thread before queuing, so it already reads true while
			// the task waits behind other recordings.
			setIsCurrentlyRecording(true);
			threadPoolRecordVideo.submit(() -> {
				recordVideoCallback(pProps);
			});
		}
	}

	/**
	 * The finally block clears the flag even when record() or the duration parsing throws.
	 */
	private void recordVideoCallback(Map<String, String> pProps) {
		try {
			Map<String, String> actualProperties = addDefaultProfileIfMissing(pProps);
			
			// record type 1: video
			actualProperties.put("record.type", Integer.toString(1));

			if (!actualProperties.containsKey("video.format")) {
				actualProperties.put("video.format", "H.264");
			}

			if (!actualProperties.containsKey("record.duration")) {
				actualProperties.put("record.duration", Integer.toString(CAMERA_RECORD_DURATION_DEFAULT_VALUE));
			}

			// With the default bounds, "2" becomes 5, "90" becomes 60, and a missing value becomes
			// 30. A non-numeric value throws NumberFormatException.
			int recordDuration = Integer.parseInt(actualProperties.get("record.duration"));
			if (recordDuration < CAMERA_RECORD_DURATION_MIN_RANGE) {
				recordDuration = CAMERA_RECORD_DURATION_MIN_RANGE;
			}
			if (recordDuration > CAMERA_RECORD_DURATION_MAX_RANGE) {
				recordDuration = CAMERA_RECORD_DURATION_MAX_RANGE;
			}
			actualProperties.put("record.duration", Integer.toString(recordDuration));

			// Only the chosen profile goes into the video URL request, so other caller properties
			// do not affect the stream URL.
			Map<String, String> videoURLProperties = new HashMap<>();
			videoURLProperties.put("profile", actualProperties.get("profile"));
			actualProperties.put("record.video.url", getVideoURL(false, videoURLProperties));

			actualProperties.put("record.container", "mp4");

			Record record = record(actualProperties);
			
			processRecord(record, ResourceType.VIDEO);
		} finally {
			setIsCurrentlyRecording(false);
		}
	}

	protected abstract Record record(Map<String, String> pProps);

	/**
	 * A null path means the record lacks location, name or container. In that case neither a
	 * resource nor a thumbnail is created.
	 */
	private void processRecord(Record pRecord, ResourceType resourceType) {
		String fullpath = getRecordFullPath(pRecord);
		if (fullpath != null) {
			String uidResource = createResourceCorresponding(pRecord, resourceType, fullpath);
			createThumbnail(uidResource);
		}
	}

	/**
	 * Builds the metadata for the new resource. The record id stored in the additional information
	 * is what processDeletionResource and handleOperationExecutedEvent later match. Tags are added
	 * only for IMG and VIDEO, the two types passed in here.
	 */
	private Map<String, Object> getItemProperties(Record pRecord, ResourceType resourceType) {
		Map<String, Object> itemProperties = new HashMap<>();
		itemProperties.put("associatedItemUID", getUID());
		itemProperties.put("itemAdditionalInformation", getAdditionalInformation(pRecord));
		itemProperties.put("storageType", StorageType.FILESYSTEM);
		itemProperties.put("resourceType", resourceType);

		if (resourceType == ResourceType.IMG || resourceType == ResourceType.VIDEO) {
			Set<String> itemTags = new HashSet<>();

			if (resourceType == ResourceType.IMG) {
				itemTags.add("CAMERA_IMAGE");
			} else {
				itemTags.add("CAMERA_VIDEO");
			}

			itemProperties.put("tags", itemTags);
		}

		return itemProperties;
	}

	private Map<String, String> getAdditionalInformation(Record pRecord) {
		Map<String, String> additionalInformation = new HashMap<>();
		additionalInformation.put("internal.record.uid", pRecord.getId());
		return additionalInformation;
	}

	/**
	 * Returns the new resource UID, or null when no ResourceAdminService is available or reading
	 * the file fails. Before opening the file it polls for it up to 50 times, 300 ms apart, so it
	 * waits at most about 15 seconds.
	 */
	private String createResourceCorresponding(Record pRecord, ResourceType resourceType, String fullpathRecord) {
		String result = null;
		ResourceAdminService resourceAdmin = getResourceAdmin();
		if (resourceAdmin != null) {
			File source = new File(fullpathRecord);
			try {
				Map<String, Object> itemProperties = getItemProperties(pRecord, resourceType);
				itemProperties.put("fileName", source.getName());
				
				int count = 0;
				while (!source.exists() && count < 50) {
					Thread.sleep(300);
					++count;
				}
				
				String uidResourceSource;
				// try-with-resources closes the stream before copyRecord moves the source file.
				try (InputStream inputStream = new FileInputStream(source)) {
					uidResourceSource = resourceAdmin.createResource(inputStream, itemProperties);
				}
				result = uidResourceSource;
				if (result != null) {
					// The file is moved into the resource's own path only after the resource was
					// created.
					copyRecord(pRecord, uidResourceSource, source);
				}
			} catch (InterruptedException e) {
				logger.error("Recording interrupted.", e);
			} catch (FileNotFoundException e) {
				logger.error("File not found : " + fullpathRecord, e);
			} catch (IOException e) {
				logger.error("Unable to read file : " + fullpathRecord, e);
			}
		}
		return result;
	}

	/**
	 * Polls the record state every 250 ms while it reports the still-recording state. The resource
	 * item is then looked up by UID and the file is moved into it.
	 */
	private void copyRecord(Record pRecord, String uidResourceSource, File source) {
		try {
			// record state 2: still recording
			while (pRecord != null && pRecord.getState() == 2) {
				Thread.sleep(250);
			}
			FIUtils.withServiceByUid(uidResourceSource, ResourceItem.class,
					bundleContext, item -> copyRecord(item, source));

		} catch (InterruptedException e) {
			logger.error("Copy of record failed.", e);
		}
	}

	/**
	 * renameTo is evaluated before the counter check, so the move is tried up to four times, with
	 * a one-second sleep after each of the first three failures. Each failed try is logged.
	 */
	private void copyRecord(ResourceItem item, File source) {
		File destination = new File(item.getPath());
		try {
			int count = 0;
			while ((!source.renameTo(destination) && count < 3)) {
				logger.error("Resource file " + item.getUID() + " not copy correctly (" + count + "/3)");
				Thread.sleep(1000);
				++count;
			}
		} catch (InterruptedException e) {
			logger.error("Resource file " + item.getUID() + " copy interrupted.", e);
		}
	}
	
	/**
	 * Location "/data/rec", name "r1" and container "mp4" give "/data/rec/r1.mp4" with a "/"
	 * separator. An IOException from reading the record properties is wrapped in a
	 * CameraException.
	 */
	private String getRecordFullPath(Record pRecord) {
		String recordPath = null;
		String recordName = null;
		String recordContainer = null;
		String fileName = null;
		String fullpath = null;
		try {
			Map<String, String> pRecordProps = pRecord.getProperties();
			recordPath = pRecordProps.get("record.location");
			recordName = pRecordProps.get("record.name");
			recordContainer = pRecordProps.get("record.container");

			if (recordName != null && recordContainer != null && recordPath != null) {
				fileName = String.format("%s.%s", recordName, recordContainer);
				fullpath = String.format("%s%s%s", recordPath, File.separator, fileName);
			}
			return fullpath;
		} catch (IOException ioException) {
			String msg = String.format("Camera.processRecord threw an IOException with message: %s",
					ioException.getMessage());
			throw new CameraException(CameraExceptionEnum.RECORD_PROPERTIES_IO,
					this.getClass().getSimpleName(), "processRecord", msg, ioException);
		}
	}
	
	/**
	 * Null or empty resource UIDs, such as those from a failed createResourceCorresponding, are
	 * skipped.
	 */
	private void createThumbnail(String uidResourceRecord) {
		if (uidResourceRecord != null && !uidResourceRecord.isEmpty()) {
			ResourceAdminService resourceAdmin = getResourceAdmin();
			resourceAdmin.createThumbnail(uidResourceRecord);
		}
	}

	/**
	 * Recomputes the recording flag from the device: it is true if any record of this camera is in
	 * the still-recording state. It is false when the camera cannot record or getRecords returns
	 * null.
	 */
	protected void updateIsCurrentlyRecording() {
		boolean result = false;
		Record[] records = null;

		if (getIsRecord()) {
			// The filter holds the camera id from the device attributes, for example
			// "(camera.id=42)".
			String filter = String.format("(%s=%s)", "camera.id", getInternalZalnorenCameraId());
			records = getRecords(filter);
		}

		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				int currentState = records[i].getState();
				if (currentState == 2) {
					result = true;
					break;
				}
			}
		}

		setIsCurrentlyRecording(result);
	}

	/**
	 * Removes the resource whose stored record id equals pRecordId. It scans the resources
	 * associated with this camera's UID and stops at the first match. A lookup that throws
	 * InvalidSyntaxException is logged, and the loop moves on to the next resource.
	 */
	protected void processDeletionResource(String pRecordId) {
		logInfo("processDeletionResource({})", pRecordId);
		ResourceAdminService resourceAdmin = getResourceAdmin();
		if (resourceAdmin != null) {
			List<String> resourceItemUIDs = resourceAdmin.getResources(null, getUID(), null);

			for (String resourceItemId : resourceItemUIDs) {
				ResourceItem resourceItem = null;
				String filter = LdapFilterUtils.stringEqual("uid", resourceItemId);
				try {
					resourceItem = FIUtils.runServiceByFilter(filter, ResourceItem.class, bundleContext,
							item -> item);
				} catch (InvalidSyntaxException invalidSyntaxException) {
					logError(
							String.format("Camera.processDeletionResource threw an InvalidSyntaxException with message: %s", invalidSyntaxException.getMessage()),
							invalidSyntaxException);
				}

				if (resourceItem != null && resourceItem.getItemAdditionalInformation() != null) {
					@SuppressWarnings("unchecked")
					Map<String, String> map = resourceItem.getItemAdditionalInformation();
					String internalRecordUID = map.get("internal.record.uid");
					if (internalRecordUID != null && internalRecordUID.equals(pRecordId)) {
						resourceAdmin.remove(resourceItemId);
						break;
					}
				}
			}
		}
	}

	@Override
	public void processBeforeRemove() {
		if (getIsRecord()) {
			String filter = String.format("(%s=%s)", "camera.id", getInternalZalnorenCameraId());
			Record[] records = getRecords(filter);
	
			if (records != null) {
				for (int i = 0; i < records.length; i++) {
					String id = records[i].getId();
					stopRecord(id);
					deleteRecord(id);
				}
			}
		}
	}

	@Override
	protected void initializeDeviceFields() {
		if (driver == null) {
			driver = CameraConfigurationConstants.DRIVER_DEFAULT.getDriverAttribute();
		}
		if (address == null) {
			address = "";
		}
		
		if(port == 0){
			port = 80;
		}

		// event.topics and event.filter are standard OSGi Event Admin handler properties. They
		// limit delivery to OPERATION_EXECUTED events that match getFilterString.
		Dictionary<String, Object> eventProperties = new Hashtable<>();
		eventProperties.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		eventProperties.put("event.filter", getFilterString());
		if (resourceSR == null) {
			resourceSR = getBundleContext().registerService(EventHandler.class, this, eventProperties);
		} else {
			resourceSR.setProperties(eventProperties);
		}
	}

	/**
	 * Sends all current settings as a new configuration, with the address in its full
	 * "address:port" form.
	 */
	private void initializeConfiguration() {
		initializeConfiguration(getDriver(), getFullAddress(), getUser(), getPassword(), getManualLocalStillImageUrl(), getManualLocalVideoUrl());
	}

	/**
	 * Driver and address are always included. User, password and manual URLs are added only when
	 * they are non-empty, and the URLs use the generic.image.url and generic.video.url keys.
	 */
	void initializeConfiguration(String pDriver, String pFullAddress, String pUser, String pPassword, String pManualLocalStillImageUrl,
			String pManualLocalVideoUrl) {
		List<DeviceConfigurationBean> newConfiguration = new ArrayList<>();

		DeviceConfigurationBean driverBean = new DeviceConfigurationBean("driver", pDriver);
		newConfiguration.add(driverBean);

		DeviceConfigurationBean addressBean = new DeviceConfigurationBean("address", pFullAddress);
		newConfiguration.add(addressBean);

		if (pUser != null && !"".equals(pUser)) {
			DeviceConfigurationBean userBean = new DeviceConfigurationBean("user", pUser);
			newConfiguration.add(userBean);
		}

		if (pPassword != null && !"".equals(pPassword)) {
			DeviceConfigurationBean passwordBean = new DeviceConfigurationBean("password", pPassword);
			newConfiguration.add(passwordBean);
		}

		if (pManualLocalStillImageUrl != null && !"".equals(pManualLocalStillImageUrl)) {
			DeviceConfigurationBean manualLocalStillImageUrlBean = new DeviceConfigurationBean("generic.image.url", pManualLocalStillImageUrl);
			newConfiguration.add(manualLocalStillImageUrlBean);
		}

		if (pManualLocalVideoUrl != null && !"".equals(pManualLocalVideoUrl)) {
			DeviceConfigurationBean manualLocalVideoUrlBean = new DeviceConfigurationBean("generic.video.url", pManualLocalVideoUrl);
			newConfiguration.add(manualLocalVideoUrlBean);
		}

		setConfiguration(newConfiguration);
	}

	/**
	 * Sets every field through the internal setters, so no field sends its own push. A single full
	 * configuration is sent at the end; pAddress must not be null because getFullAddress reads it.
	 */
	public void refreshDeviceAfterV1Import(String pAddress, int pPort, String pUser, String pPassword,
			String pManualLocalStillImageUrl, String pManualLocalVideoUrl) {
		setAddressInternal(pAddress);
		setPortInternal(pPort);
		setUserInternal(pUser);
		setPasswordInternal(pPassword);
		setManualLocalStillImageUrlInternal(pManualLocalStillImageUrl);
		setManualLocalVideoUrlInternal(pManualLocalVideoUrl);
		initializeConfiguration();
	}

	/**
	 * Builds the event filter: the OPERATION_EXECUTED topic AND (uid is fim:resources:admin AND
	 * operation.name is remove AND associatedItemUID is this item's UID). The HashSet order does
	 * not matter because every condition is joined by AND.
	 */
	private String getFilterString() {
		String topicFilter = LdapFilterUtils.stringEqual("event.topics",
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		
		Set<String> conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("uid", "fim:resources:admin"));
		String resourceFactoryFilter = LdapFilterUtils.stringWithOperatorAnd(conditions);

		conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("operation.name", "remove"));
		String operationRemoveFilter = LdapFilterUtils.stringWithOperatorAnd(conditions);

		conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("associatedItemUID", getUID()));
		String associatedItemIsCurrentCamera = LdapFilterUtils.stringWithOperatorAnd(conditions);

		conditions = new HashSet<>();
		conditions.add(resourceFactoryFilter);
		conditions.add(operationRemoveFilter);
		conditions.add(associatedItemIsCurrentCamera);
		String filter = LdapFilterUtils.stringWithOperatorAnd(conditions);

		conditions = new HashSet<>();
		conditions.add(topicFilter);
		conditions.add(filter);
		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}
	
	@Override
	protected void startDeviceClassTracker() {
		logInfo("startDeviceClassTracker not necessary for cameras.");
	}
	
	/**
	 * Returns null when the factory is not a CommonDeviceFunctionalFactoryImpl.
	 */
	protected ResourceAdminService getResourceAdmin() {
		ResourceAdminService result = null;
		
		if(factory instanceof CommonDeviceFunctionalFactoryImpl){
			result = ((CommonDeviceFunctionalFactoryImpl)factory).getResourceAdmin();
		}
		
		return result;
	}
	
	/**
	 * Returns the caller's own map when one is given, so the default profile and the later record
	 * keys are written into it. A null map is replaced by a new one.
	 */
	protected Map<String, String> addDefaultProfileIfMissing(Map<String, String> pProps) {
		Map<String, String> result;
		if (pProps == null) {
			result = new HashMap<>();
		} else {
			result = pProps;
		}

		if (!result.containsKey("profile")) {
			result.put("profile", getLowestStreamProfileUID());
		}
		return result;
	}
	
	/**
	 * Get profile with the lowest resolution
	 */
	protected String getLowestStreamProfileUID() {
		String lowestProfileSoFar = "";
		int lowestResolutionHeightSoFar = 0;
		int lowestResolutionWidthSoFar = 0;
		String[] profileUIDs = listStreamProfiles(null);
		
		if (profileUIDs != null) {
			try{
				for (String profileUID : profileUIDs) {
					Map<String, String> profile = getStreamProfile(profileUID);
					
					if (profile.get("encoding").equals("H.264")) {
					
						if ("".equals(lowestProfileSoFar)) {
							lowestProfileSoFar = profile.get("name");
							String[] profileResolutionSplit = convertResolutionToArray(profile.get("resolution"));
							lowestResolutionHeightSoFar = Integer.parseInt(profileResolutionSplit[0]);
							lowestResolutionWidthSoFar = Integer.parseInt(profileResolutionSplit[1]);
						} else {
							String[] profileResolutionSplit = convertResolutionToArray(profile.get("resolution"));
							int profileHeight = Integer.parseInt(profileResolutionSplit[0]);
							int profileWidth = Integer.parseInt(profileResolutionSplit[1]);
							
							boolean profileHeightIsLowerOrEqualtoLowest = profileHeight <= lowestResolutionHeightSoFar; //because one resolution can be smaller width but higher height than another resolution
							boolean profileWidthIsLowerOrEqualtoLowest = profileWidth <= lowestResolutionWidthSoFar;
							
							if(profileHeightIsLowerOrEqualtoLowest && profileWidthIsLowerOrEqualtoLowest){
								lowestProfileSoFar = profile.get("name");
								lowestResolutionHeightSoFar = profileHeight;
								lowestResolutionWidthSoFar = profileWidth;					
							}
						}
					}
				}
			}catch (Exception e) {
				// Any exception, such as a profile without an encoding or a non-numeric resolution
				// part, makes the first listed profile entry the result.
				logger.warn("Camera [{}], can't extract best profile. Falling back on using the first available one.", getUID(), e);
				lowestProfileSoFar = profileUIDs[0];
			}
		}
		
		return lowestProfileSoFar;
	}
	
	/** Convert the profile resolution String to an array of String {height or width} */
	private String[] convertResolutionToArray(String resolution) {
		String[] result;
		if (resolution != null && resolution.contains(RESOLUTION_SPLITTER)) {
			String[] splitData = resolution.split(RESOLUTION_SPLITTER);
			result = new String[] { splitData[0], splitData[1] };
		} else {
			result = new String[] { "0", "0" };
		}
		return result;
	}

	@Override
	protected void unregister(boolean clean) {
		if (resourceSR != null) {
			resourceSR.unregister();
			resourceSR = null;
		}
		super.unregister(clean);
	}

	@Override
	protected void addDeviceItemAttributes(Map<String, String> deviceItemAttributes, Class<?> deviceClass,
			String prefix, Map<String, String> parameters, List<DeviceConfigurationBean> configuration) {
		deviceItemAttributes.put("driver", getDriver());
		deviceItemAttributes.put("address", getFullAddress());
		if (getUser() != null && !"".equals(getUser())) {
			deviceItemAttributes.put("user", getUser());
		}
		if (getPassword() != null && !"".equals(getPassword())) {
			deviceItemAttributes.put("password", getPassword());
		}
		if (getManualLocalStillImageUrl() != null && !"".equals(getManualLocalStillImageUrl())) {
			deviceItemAttributes.put("generic.image.url", getManualLocalStillImageUrl());
		}
		if (getManualLocalVideoUrl() != null && !"".equals(getManualLocalVideoUrl())) {
			deviceItemAttributes.put("generic.video.url", getManualLocalVideoUrl());
		}
	}

	@Override
	protected void handleOperationExecutedEvent(Event event) {
		String associatedItemUID = (String) event.getProperty("associatedItemUID");
		if (associatedItemUID != null && associatedItemUID.equals(getUID())) {
			@SuppressWarnings("unchecked")
			Map<String, String> additionalInformation = (Map<String, String>) event
					.getProperty("itemAdditionalInformation");
			if (additionalInformation != null) {
				String recordId = additionalInformation.get("internal.record.uid");
				if (recordId != null) {
					stopRecord(recordId);
					deleteRecord(recordId);
				}
			}
		}
	}
	
	/**
	 * Looks up the device service by its UID. Returns null when no UID is set, no service matches,
	 * or the filter is rejected; the last case is logged as a warning.
	 */
	private Device getDaDevice() {
		Device result = null;
		if (daDeviceUid != null) {
			String filter = LdapFilterUtils.stringEqual("uid", daDeviceUid);
			try {
				result = FIUtils.runServiceByFilter(filter, Device.class, bundleContext, device -> device);
			} catch (InvalidSyntaxException e) {
				logWarn("[{}] Device can't be found for daDeviceUid [{}]!", getUID(), daDeviceUid, e);
			}
		}
		return result;
	}
	
	/**
	 * Checks for a service of the given class whose device.uid matches this device. Returns false
	 * when the filter is rejected.
	 */
	protected <T> boolean hasDeviceClassObject(Class<T> clazz) {
		try {
			return FIUtils.hasItemByFilter("(device.uid=" + getDeviceUid() + ")", clazz,
					getBundleContext());
		} catch (InvalidSyntaxException e) {
			logWarn("Unable to retreive DCO service, exception raised: ", e);
		}
		return false;
	}

}
