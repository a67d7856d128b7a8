/*
 * Describes a camera protocol adapter to a device-management framework: its name, version, polling
 * limit, supported device classes, supported operations and the metadata and default values of
 * every configuration property a camera accepts. The constructor builds all per-property metadata
 * maps and the remove-operation descriptor once, and the getters afterwards only read those
 * fields. getPropertyMetaData and getProperties(null) are keyed by the same 31 property names, so
 * a property added to one must be added to the other. getDeviceClasses and getProperties also
 * consult the provider tracker and the driver manager on every call, so their results follow
 * whatever those objects hold at that moment.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.BasicHTTPActuator;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.PresetsProvider;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.ProfilesProvider;
import com.zalnoren.mbs.services.hdm.OperationInfo;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfoExt;
import com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate;
import com.zalnoren.mbs.services.hdm.deviceclasses.MotionSensor;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.VideoProvider;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.MoveActuator;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.RecordActuator;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.ZoomActuator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * ProtocolAdapterInfo for camera protocol adapter.
 * 
 */
public final class CameraProtocolInfo implements ProtocolAdapterInfo, ProtocolAdapterInfoExt {
	/**
	 * Bundle version string, captured once in the constructor and returned unchanged by
	 * getVersion.
	 */
	private String version;

	/**
	 * Driver manager, read only by getProperties to fill the default value of available.drivers.
	 */
	private DriverInfoManager drivers;

	/**
	 * Raw map from property name to a three-entry map with the keys resolution, description and
	 * access; names that were never registered map to null.
	 */
	private Map propertiesMetaData;

	/**
	 * Returned as is by getMinimalPollingInterval; no other code in this class reads it.
	 */
	private static final long MINIMAL_POLLING_INTERVAL = 10000;

	/**
	 * The eleven fixed device classes; getDeviceClasses always reports them first, in this order,
	 * before any classes contributed by providers.
	 */
	private static final String[] CAMERA_DEVICE_CLASSES = { 
			ImageProvider.class.getName(),
			VideoProvider.class.getName(), 
			MoveActuator.class.getName(),
			ZoomActuator.class.getName(),
			RecordActuator.class.getName(), 
			PresetsProvider.class.getName(),
			BasicHTTPActuator.class.getName(), 
			ProfilesProvider.class.getName(),
			MotionSensor.class.getName(),
			FirmwareUpdate.class.getName(),
			Configuration.class.getName() };

	/**
	 * Id of camera
	 */
	private static final String CAMERA_ID_DESCRIPTION = "Id of the camera.";

	/**
	 * User of camera
	 */
	private static final String USER_DESCRIPTION = "User of the camera.";

	/**
	 * User password of camera
	 */
	private static final String PASSWORD_DESCRIPTION = "User password of the camera.";

	/**
	 * Address of camera
	 */
	private static final String ADDRESS_DESCRIPTION = "Address of the camera. The value of this property should consist of "
			+ "all the information needed to address the camera and establish a connection. The format of this property for "
			+ "IP cameras must be [<HTTP_protocol>://]<host>[:<port>] and for USB cameras must be <vendor_ID>:<product_ID>";

	/**
	 * Type of camera, may be USB or ip,
	 */
	private static final String TYPE_DESCRIPTION = "Type of camera. May be IP or USB.";

	/**
	 * RTSP server port of camera,
	 */
	private static final String RTSPPORT_DESCRIPTION = "RTSP port of the camera. Example: 554";

	/**
	 * Driver info in format vendor(version).
	 */
	private static final String DRIVER_DESCRIPTION = "Represents the driver info needed to create a camera. The value is "
			+ "constructed form the driver info's vendor concatenated with the version placed in brackets. Example: D-Link(Nipca 1.9.5)";

	/**
	 * Controller identifier.
	 */
	private static final String CONTROLLER_DESCRIPTION = "Specifies controller identifier.";

	/**
	 * Model of the camera.
	 */
	private static final String MODEL_DESCRIPTION = "Model of the camera. Example: DCS-5222L";

	/**
	 * Hardware version of the camera.
	 */
	private static final String HARDWARE_VERSION_DESCRIPTION = "Hardware version of the camera. Example: 1.1";

	/**
	 * Hardware vendor of the camera.
	 */
	private static final String HARDWARE_VENDOR_DESCRIPTION = "Hardware vendor of the camera. Example: D-Link";

	/**
	 * Firmware version of the camera.
	 */
	private static final String FIRMWARE_VERSION_DESCRIPTION = "Firmware version of the camera. Example: 1.9.5";

	/**
	 * Firmware vendor of the camera.
	 */
	private static final String FIRMWARE_VENDOR_DESCRIPTION = "Firmware vendor of the camera. Example: D-Link";

	/**
	 * Authorization type.
	 */
	private static final String AUTHORIZATION_DESCRIPTION = "Authorization type. Specifies ONVIF authorization method.";
	
	/**
	 * NVR Channel Id.
	 */
	private static final String NVR_CHANNEL_DESCRIPTION = "NVR Channel Id";
	
	/**
	 * The operation info for remove operation
	 */
	private OperationInfo operationInfoRemove = null;
	
	/**
	 * Queried on every getDeviceClasses call rather than cached, so newly tracked or removed
	 * providers show up in the next result.
	 */
	private CameraDCProviderTracker dcProviderTracker;

	/**
	 * Constructs new camera protocol info. Create all metadata for each property
	 * @param bc bundle context of this adapter
	 * @param drivers the manager for the driver stubs
	 * @param dcProviderTracker tracker of the device class providers
	 */
	public CameraProtocolInfo(BundleContext bc, DriverInfoManager drivers, CameraDCProviderTracker dcProviderTracker) {
		// Both collaborators are only stored here; they are first used when getDeviceClasses or
		// getProperties is called, so they must be usable by then.
		this.drivers = drivers;
		this.dcProviderTracker = dcProviderTracker;
		// Reads the version from the bundle of the given context, so bc must be non-null and its
		// bundle available when the adapter is constructed.
		this.version = bc.getBundle().getVersion().toString();

		// Every property metadata map built below has the same three entries: resolution is always
		// optional, description is a human-readable text, and access is either R or RW in this
		// class.
		Map cameraIDMetaData = new HashMap(3);
		cameraIDMetaData.put("resolution", "optional");
		cameraIDMetaData.put("description", CAMERA_ID_DESCRIPTION);
		cameraIDMetaData.put("access", "R");

		Map driverMetaData = new HashMap(3);
		driverMetaData.put("resolution", "optional");
		driverMetaData.put("description", DRIVER_DESCRIPTION);
		driverMetaData.put("access", "R");

		Map userMetaData = new HashMap(3);
		userMetaData.put("resolution", "optional");
		userMetaData.put("description", USER_DESCRIPTION);
		userMetaData.put("access", "RW");

		Map passwordMetaData = new HashMap(3);
		passwordMetaData.put("resolution", "optional");
		passwordMetaData.put("description", PASSWORD_DESCRIPTION);
		passwordMetaData.put("access", "RW");

		Map addressMetaData = new HashMap(3);
		addressMetaData.put("resolution", "optional");
		addressMetaData.put("description", ADDRESS_DESCRIPTION);
		addressMetaData.put("access", "RW");

		Map typeMetaData = new HashMap(3);
		typeMetaData.put("resolution", "optional");
		typeMetaData.put("description", TYPE_DESCRIPTION);
		typeMetaData.put("access", "R");

		Map rtspportMetaData = new HashMap(3);
		rtspportMetaData.put("resolution", "optional");
		rtspportMetaData.put("description", RTSPPORT_DESCRIPTION);
		rtspportMetaData.put("access", "RW");

		Map authorizationMetaData = new HashMap(3);
		authorizationMetaData.put("resolution", "optional");
		authorizationMetaData.put("description", AUTHORIZATION_DESCRIPTION);
		authorizationMetaData.put("access", "RW");

		// Built like the others, only with the default HashMap capacity; it holds the same three
		// entries.
		Map controllerIdMetaData = new HashMap();
		controllerIdMetaData.put("description", CONTROLLER_DESCRIPTION);
		controllerIdMetaData.put("resolution", "optional");
		controllerIdMetaData.put("access", "R");

		Map modelMetaData = new HashMap(3);
		modelMetaData.put("resolution", "optional");
		modelMetaData.put("description", MODEL_DESCRIPTION);
		modelMetaData.put("access", "R");

		Map hardwareVersionMetaData = new HashMap(3);
		hardwareVersionMetaData.put("resolution", "optional");
		hardwareVersionMetaData.put("description", HARDWARE_VERSION_DESCRIPTION);
		hardwareVersionMetaData.put("access", "R");

		Map hardwareVendorMetaData = new HashMap(3);
		hardwareVendorMetaData.put("resolution", "optional");
		hardwareVendorMetaData.put("description", HARDWARE_VENDOR_DESCRIPTION);
		hardwareVendorMetaData.put("access", "R");

		Map firmwareVersionMetaData = new HashMap(3);
		firmwareVersionMetaData.put("resolution", "optional");
		firmwareVersionMetaData.put("description", FIRMWARE_VERSION_DESCRIPTION);
		firmwareVersionMetaData.put("access", "R");

		Map firmwareVendorMetaData = new HashMap(3);
		firmwareVendorMetaData.put("resolution", "optional");
		firmwareVendorMetaData.put("description", FIRMWARE_VENDOR_DESCRIPTION);
		firmwareVendorMetaData.put("access", "R");

		// The generic.* properties carry their descriptions inline; each names the expected value
		// and gives a sample such as jpeg, http or a relative uri.
		Map gImageFormatMetaData = new HashMap(3);
		gImageFormatMetaData.put("resolution", "optional");
		gImageFormatMetaData.put("description", "Generic image format. Example: jpeg");
		gImageFormatMetaData.put("access", "RW");

		Map gImageProtocolMetaData = new HashMap(3);
		gImageProtocolMetaData.put("resolution", "optional");
		gImageProtocolMetaData.put("description", "Generic image protocol. Example: http");
		gImageProtocolMetaData.put("access", "RW");

		Map gImageResolutionMetaData = new HashMap(3);
		gImageResolutionMetaData.put("resolution", "optional");
		gImageResolutionMetaData.put("description", "Generic image resolution. Format: <width>x<height> Example: 480x320");
		gImageResolutionMetaData.put("access", "RW");

		Map gImageUrlMetaData = new HashMap(3);
		gImageUrlMetaData.put("resolution", "optional");
		gImageUrlMetaData.put("description", "Generic image uri. Example: /image.jpeg");
		gImageUrlMetaData.put("access", "RW");

		Map gVideoFormatMetaData = new HashMap(3);
		gVideoFormatMetaData.put("resolution", "optional");
		gVideoFormatMetaData.put("description", "Generic video format. Example: mjpeg or mp4");
		gVideoFormatMetaData.put("access", "RW");

		Map gVideoProtocolMetaData = new HashMap(3);
		gVideoProtocolMetaData.put("resolution", "optional");
		gVideoProtocolMetaData.put("description", "Generic video protocol. Example: http or rtsp");
		gVideoProtocolMetaData.put("access", "RW");

		Map gVideoResolutionMetaData = new HashMap(3);
		gVideoResolutionMetaData.put("resolution", "optional");
		gVideoResolutionMetaData.put("description", "Generic video resolution. Format: <width>x<height> Example: 480x320");
		gVideoResolutionMetaData.put("access", "RW");

		Map gVideoUrlMetaData = new HashMap(3);
		gVideoUrlMetaData.put("resolution", "optional");
		gVideoUrlMetaData.put("description", "Generic video uri. Example: /video.mjpeg");
		gVideoUrlMetaData.put("access", "RW");

		Map gPtzUpMetaData = new HashMap(3);
		gPtzUpMetaData.put("resolution", "optional");
		gPtzUpMetaData.put("description", "Generic move up uri. Example: /move.cgi?direction=up");
		gPtzUpMetaData.put("access", "RW");

		Map gPtzDownMetaData = new HashMap(3);
		gPtzDownMetaData.put("resolution", "optional");
		gPtzDownMetaData.put("description", "Generic move down uri. Example: /move.cgi?direction=down");
		gPtzDownMetaData.put("access", "RW");

		Map gPtzLeftMetaData = new HashMap(3);
		gPtzLeftMetaData.put("resolution", "optional");
		gPtzLeftMetaData.put("description", "Generic move left uri. Example: /move.cgi?direction=left");
		gPtzLeftMetaData.put("access", "RW");

		Map gPtzRightMetaData = new HashMap(3);
		gPtzRightMetaData.put("resolution", "optional");
		gPtzRightMetaData.put("description", "Generic move right uri. Example: /move.cgi?direction=right");
		gPtzRightMetaData.put("access", "RW");

		Map gPtzInMetaData = new HashMap(3);
		gPtzInMetaData.put("resolution", "optional");
		gPtzInMetaData.put("description", "Generic zoom in uri. Example: /zoom.cgi?direction=in");
		gPtzInMetaData.put("access", "RW");

		Map gPtzOutMetaData = new HashMap(3);
		gPtzOutMetaData.put("resolution", "optional");
		gPtzOutMetaData.put("description", "Generic zoom out uri. Example: /zoom.cgi?direction=out");
		gPtzOutMetaData.put("access", "RW");

		Map nameMetaData = new HashMap(3);
		nameMetaData.put("resolution", "optional");
		nameMetaData.put("description", "Name of the camera.");
		nameMetaData.put("access", "RW");
		
		// Read-only metadata; the matching default value is not fixed here but fetched from the
		// driver manager in getProperties.
		Map availableDriversMetaData = new HashMap(3);
		availableDriversMetaData.put("resolution", "optional");
		availableDriversMetaData.put("description", "Available cameras drivers.");
		availableDriversMetaData.put("access", "R");
		
		Map nvrChannelMetaData = new HashMap(3);
		nvrChannelMetaData.put("resolution", "optional");
		nvrChannelMetaData.put("description", NVR_CHANNEL_DESCRIPTION);
		nvrChannelMetaData.put("access", "RW");

		// Registers all 31 metadata maps under their property names; getProperties(null) produces
		// exactly the same 31 keys, which keeps metadata lookups and defaults aligned.
		propertiesMetaData = new HashMap(30);

		propertiesMetaData.put("camera.id", cameraIDMetaData);
		propertiesMetaData.put("driver", driverMetaData);
		propertiesMetaData.put("address", addressMetaData);
		propertiesMetaData.put("user", userMetaData);
		propertiesMetaData.put("password", passwordMetaData);
		propertiesMetaData.put("rtsp.port", rtspportMetaData);
		propertiesMetaData.put("camera.type", typeMetaData);
		propertiesMetaData.put("model", modelMetaData);
		propertiesMetaData.put("authorization", authorizationMetaData);
		propertiesMetaData.put("hardware.vendor", hardwareVendorMetaData);
		propertiesMetaData.put("hardware.version", hardwareVersionMetaData);
		propertiesMetaData.put("controller.id", controllerIdMetaData);		
		propertiesMetaData.put("firmware.vendor", firmwareVendorMetaData);
		propertiesMetaData.put("firmware.version", firmwareVersionMetaData);
		propertiesMetaData.put("generic.image.format", gImageFormatMetaData);
		propertiesMetaData.put("generic.image.protocol", gImageProtocolMetaData);
		propertiesMetaData.put("generic.image.resolution", gImageResolutionMetaData);
		propertiesMetaData.put("generic.image.url", gImageUrlMetaData);
		propertiesMetaData.put("generic.video.format", gVideoFormatMetaData);
		propertiesMetaData.put("generic.video.protocol", gVideoProtocolMetaData);
		propertiesMetaData.put("generic.video.resolution", gVideoResolutionMetaData);
		propertiesMetaData.put("generic.video.url", gVideoUrlMetaData);
		propertiesMetaData.put("generic.ptz.up.url", gPtzUpMetaData);
		propertiesMetaData.put("generic.ptz.down.url", gPtzDownMetaData);
		propertiesMetaData.put("generic.ptz.left.url", gPtzLeftMetaData);
		propertiesMetaData.put("generic.ptz.right.url", gPtzRightMetaData);
		propertiesMetaData.put("generic.ptz.in.url", gPtzInMetaData);
		propertiesMetaData.put("generic.ptz.out.url", gPtzOutMetaData);
		propertiesMetaData.put("camera.name", nameMetaData);
		propertiesMetaData.put("available.drivers", availableDriversMetaData);
		propertiesMetaData.put("nvr.channel", nvrChannelMetaData);
		
		// One anonymous descriptor is created here and the same instance is handed out by every
		// getOperationInfo(4) call; all four of its values are constants.
		operationInfoRemove = new OperationInfo() {
			
			public int getRestrictions() {
				return 0;
			}
			
			public int getOperation() {
				// Must stay equal to the code tested in getOperationInfo, otherwise the descriptor
				// would never be returned.
				return 4;
			}
			
			public int getDefaultArguments() {
				return 0;
			}
			
			public int getArguments() {
				return 2;
			}
		};
	}

	/**
	 * Returns the device classes
	 * @see ProtocolAdapterInfo#getDeviceClasses()
	 */
	public String[] getDeviceClasses() {
		// add dynamically the supported DC's depends on the exist DC providers 
		List<String> providersClasses = dcProviderTracker.getDCProviderDeviceClasses();
		// When the tracker returns null or an empty list, no copy is made and the static array
		// itself is returned, so every such caller receives the same array instance.
		if (providersClasses != null && !providersClasses.isEmpty()) {
			// Example: with 11 fixed classes and 2 provider classes the new array has length 13,
			// the fixed names occupy indexes 0 to 10 and the provider names indexes 11 and 12;
			// duplicates between the two sources are not filtered.
			int csize = CAMERA_DEVICE_CLASSES.length;
			String[] classes = new String[csize + providersClasses.size()];
			System.arraycopy(CAMERA_DEVICE_CLASSES, 0, classes, 0, csize);
			for (int i = 0; i < providersClasses.size(); i++) {
				classes[csize + i] = providersClasses.get(i);
			}
			// A fresh array is built on each call in this branch, so callers get their own copy.
			return classes;
		}
		
		return CAMERA_DEVICE_CLASSES;
	}

	/**
	 * Returns the min.polling interval
	 * @see ProtocolAdapterInfo#getMinimalPollingInterval()
	 */
	public long getMinimalPollingInterval() {
		// Always 10000; the unit is whatever the ProtocolAdapterInfo contract defines for this
		// method.
		return MINIMAL_POLLING_INTERVAL;
	}

	/**
	 * Returns the name of adapter
	 * @see ProtocolAdapterInfo#getName()
	 */
	public String getName() {
		// Constant adapter name, independent of the bundle or the drivers.
		return "Cameras";
	}

	/**
	 * Returns the supported operation codes
	 * @see ProtocolAdapterInfo#getOperations()
	 */
	public int getOperations() {
		// Constant operation value; getOperationInfo supplies a descriptor only for operation code
		// 4.
		return 7;
	}

	/**
	 * Returns the properties meta data. For explanation of each key see above helper fields
	 * @see ProtocolAdapterInfo#getPropertyMetaData(java.lang.String)
	 */
	public Map getPropertyMetaData(String propertyName) {
		// Plain lookup in the map built by the constructor: an unknown or null name yields null,
		// and a known name yields the internal map itself, not a copy, so a caller modifying it
		// changes what later lookups see.
		return (Map) propertiesMetaData.get(propertyName);
	}

	/**
	 * Returns the adapter version
	 * @see ProtocolAdapterInfo#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns the default properties with their default values when no device class is given, otherwise null
	 * @see ProtocolAdapterInfo#getProperties(java.lang.String)
	 */
	public Map getProperties(String deviceClass) {		
		// Only a null device class gets defaults; a new map is built on every call, and any
		// non-null class, known or not, yields null.
		if (deviceClass == null) {
			Map properties = new HashMap(30);
			properties.put("camera.id", "");
			properties.put("driver", "");
			// Non-empty defaults exist only for address, user, rtsp.port, camera.type and
			// available.drivers; every other property defaults to the empty string.
			properties.put("address", "127.0.0.1");
			properties.put("user", "anonymous");
			properties.put("password", "");
			properties.put("rtsp.port", "554");
			// Unlike the other defaults, camera.type is a String array listing both accepted
			// choices, ip and usb, rather than a single string.
			properties.put("camera.type", new String[]{"ip", "usb"});
			properties.put("hardware.vendor", "");
			properties.put("hardware.version", "");
			properties.put("controller.id", "");
			properties.put("model", "");
			properties.put("firmware.vendor", "");
			properties.put("firmware.version", "");
			properties.put("authorization", "");
			properties.put("generic.image.format", "");
			properties.put("generic.image.protocol", "");
			properties.put("generic.image.resolution", "");
			properties.put("generic.image.url", "");
			properties.put("generic.video.format", "");
			properties.put("generic.video.protocol", "");
			properties.put("generic.video.resolution", "");
			properties.put("generic.video.url", "");
			properties.put("generic.ptz.up.url", "");
			properties.put("generic.ptz.down.url", "");
			properties.put("generic.ptz.left.url", "");
			properties.put("generic.ptz.right.url", "");
			properties.put("generic.ptz.in.url", "");
			properties.put("generic.ptz.out.url", "");
			properties.put("camera.name", "");
			// Fetched from the driver manager at call time, so two calls may return different
			// values if the manager's drivers change in between.
			properties.put("available.drivers", drivers.getDriverInfoKeys());
			properties.put("nvr.channel", "");
			return properties;
		}
		return null;
	}

	/**
	 * Returns no device class types
	 * @see ProtocolAdapterInfoExt#getDeviceClassTypes(java.lang.String)
	 */
	public String[] getDeviceClassTypes(String deviceClass) {
		// Always null, whatever device class is passed, including null.
		return null;
	}

	/**
	 * @see ProtocolAdapterInfoExt#getOperationInfo(int)
	 */
	public OperationInfo getOperationInfo(int operation) {
		// 4 is the remove operation
		if (operation == 4) {
			// Returns the shared descriptor built in the constructor; every other operation code,
			// including ones reported by getOperations, gets null.
			return operationInfoRemove;
		}
		return null;
	}
}
