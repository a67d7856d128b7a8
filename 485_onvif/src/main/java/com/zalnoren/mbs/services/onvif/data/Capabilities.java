package com.zalnoren.mbs.services.onvif.data;

import com.zalnoren.mbs.services.onvif.OnvifException;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This data structure reflects the capabilities of an ONVIF compliant device.
 * <p>
 * The capabilities are grouped into the following categories:
 * <ul>
 * <li>{@link #CATEGORY_ANALYTICS Analytics}</li>
 * <li>{@link #CATEGORY_DEVICE Device}</li>
 * <li>{@link #CATEGORY_NETWORK Network}</li>
 * <li>{@link #CATEGORY_SYSTEM System}</li>
 * <li>{@link #CATEGORY_SECURITY Security}</li>
 * <li>{@link #CATEGORY_MISC Misc}</li>
 * <li>{@link #CATEGORY_EVENTS Events}</li>
 * <li>{@link #CATEGORY_MEDIA Media}</li>
 * <li>{@link #CATEGORY_DEVICEIO DeviceIO}</li>
 * <li>{@link #CATEGORY_PTZ PTZ}</li>
 *
 *
 * <p>
 * Note that the capabilities are only a mean to describe the main features of a
 * device, while the services are used to describe all available operations.
 */
@ProviderType
public interface Capabilities {
	/**
	 * Analytics category.
	 */
	public static final String CATEGORY_ANALYTICS = "Analytics";
	/**
	 * PTZ category.
	 */
	public static final String CATEGORY_PTZ = "PTZ";
	/**
	 * Device category.
	 */
	public static final String CATEGORY_DEVICE = "Device";
	/**
	 * Network category.
	 */
	public static final String CATEGORY_NETWORK = "Network";
	/**
	 * System category.
	 */
	public static final String CATEGORY_SYSTEM = "System";
	/**
	 * Security category.
	 */
	public static final String CATEGORY_SECURITY = "Security";
	/**
	 * Misc category.
	 */
	public static final String CATEGORY_MISC = "Misc";
	/**
	 * Supported version capability.
	 */
	public static final String CAPABILITY_SUPPORTED_VERSION = "SupportedVersion";
	/**
	 * Events category.
	 */
	public static final String CATEGORY_EVENTS = "Events";
	/**
	 * Media category.
	 */
	public static final String CATEGORY_MEDIA = "Media";
	/**
	 * DeviceIO category.
	 */
	public static final String CATEGORY_DEVICEIO = "DeviceIO";

	/**
	 * Capability specifying that rules are supported by the device. If this is true,
	 * then the rules are accessed through the Analytics service. The possible rules
	 * can be retrieved using the GetSupportedRules command.
	 *
	 * <p>
	 * Note: It is possible to turn on rules without using the Rules interface. See
	 * also,
	 * {@link #CAPABILITY_ANALYTICS_ANALYTICSMODULESUPPORT AnalyticsModuleSupport}.
	 */
	public static final String CAPABILITY_ANALYTICS_RULESUPPORT = "RuleSupport";

	/**
	 * Capability specifying that analytics modules for rules are supported by the
	 * device. If this is true, then the analytics modules are accessed through the
	 * Analytics service. The supported analytics modules can be retrieved using the
	 * GetAnalyticsModules command.
	 *
	 * <p>
	 * Note: Rules can still be turned on, even when analytics modules are not
	 * enabled, using the Rules interface.
	 */
	public static final String CAPABILITY_ANALYTICS_ANALYTICSMODULESUPPORT = "AnalyticsModuleSupport";

	/**
	 * Indicates support for IP filtering.
	 */
	public static final String CAPABILITY_DEVICE_IP_FILTER = "IPFilter";

	/**
	 * Indicates support for zeroconf
	 */
	public static final String CAPABILITY_DEVICE_ZERO_CONFIGURATION = "ZeroConfiguration";

	/**
	 * Indicates support for IPv6
	 */
	public static final String CAPABILITY_DEVICE_IP_VERSION_6 = "IPVersion6";

	/**
	 * Indicates support for dynamic DNS configuration.
	 */
	public static final String CAPABILITY_DEVICE_DYN_DNS = "DynDNS";

	/**
	 * Indicates support for IEEE 802.11 configuration
	 */
	public static final String CAPABILITY_DEVICE_DOT_11_CONFIGURATION = "Dot11Configuration";

	/**
	 * Indicates support for DHCPv6
	 */
	public static final String CAPABILITY_DEVICE_NETWORK_DHCP_VERSION_6 = "DHCPv6";

	/**
	 * Indicates support for retrieval of hostname from DHCP.
	 */
	public static final String CAPABILITY_DEVICE_NETWORK_HOSTNAME_FROM_DHCP = "HostnameFromDHCP";

	/**
	 * Indicates support for 802.1X configuration
	 */
	public static final String CAPABILITY_DEVICE_NETWORK_DOT_1_X_CONFIGURATIONS = "Dot1XConfigurations";

	/**
	 * Indicates support for NTP over DHCP.
	 */
	public static final String CAPABILITY_DEVICE_NETWORK_NTP = "NTP";

	/**
	 * Indicates that the device can be configured to work in resolve mode.
	 */
	public static final String CAPABILITY_DEVICE_DISCOVERY_RESOLVE = "DiscoveryResolve";

	/**
	 * Indicates that the device can be configured to work in bye mode, i.e. no
	 * 'hello' is sent when the device is plugged in.
	 */
	public static final String CAPABILITY_DEVICE_DISCOVERY_BYE = "DiscoveryBye";

	/**
	 * A value of ‘true' signals support for remote discovery mode and a value of
	 * ‘false' signals no support. The WS-Discovery specification defines discovery
	 * modes ad-hoc and managed. One of the key differences of the managed discovery
	 * mode is the usage of proxies. If supported the device is IP/UDP
	 * discovery-enabled and ONVIF compliant but will not be discoverable by clients
	 * using the WS-Discovery ad-hoc mode. In order to be discoverable a discovery
	 * proxy is required. The WS-Discovery proxy has to be installed in the same
	 * subnet as the device to be discovered.
	 */
	public static final String CAPABILITY_DEVICE_REMOTE_DISCOVERY = "RemoteDiscovery";

	/**
	 * Indicates support for system backup through MTOM.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_BACKUP = "SystemBackup";

	/**
	 * Indicates support for retrieval of system logging through MTOM.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_LOGGING = "SystemLogging";

	/**
	 * Indicates support for firmware upgrade through MTOM.
	 */
	public static final String CAPABILITY_DEVICE_FIRMWARE_UPGRADE = "FirmwareUpgrade";

	/**
	 * List of supported ONVIF versions.
	 */
	public static final String CAPABILITY_DEVICE_SUPPORTED_VERSIONS = "SupportedVersions";

	/**
	 * Indicates support for firmware upgrade over HTTP. Obsolete property:
	 * replaced by the generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_DEVICE_HTTP_FIRMWARE_UPGRADE = "HttpFirmwareUpgrade";

	/**
	 * Indicates support for system backup over HTTP. Obsolete property: replaced by
	 * the generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_DEVICE_HTTP_SYSTEM_BACKUP = "HttpSystemBackup";

	/**
	 * Indicates support for system logging over HTTP. Obsolete property: replaced
	 * by the generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_DEVICE_HTTP_SYSTEM_LOGGING = "HttpSystemLogging";

	/**
	 * Indicates support for retrieving support information over HTTP. Obsolete
	 * property: replaced by the generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_DEVICE_HTTP_SUPPORT_INFORMATION = "HttpSupportInformation";

	/**
	 * Indicates support for storage configuration, which standardizes the access
	 * to different storage and file systems.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_STORAGE_CONFIGURATION = "StorageConfiguration";

	/**
	 * Enables auto-geo features.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_AUTO_GEO = "AutoGeo";

	/**
	 * Indicates the maximum number of GeoLocation entries that can be stored, 0 means that storing
	 * geolocation entries is not supported.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_GEO_LOCATION_ENTRIES = "GeoLocationEntries";

	/**
	 * Max number of storage configurations that are supported.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_MAX_STORAGE_CONFIGURATIONS = "MaxStorageConfigurations";

	/**
	 * Indicates the different types of storage that are supported.
	 */
	public static final String CAPABILITY_DEVICE_SYSTEM_STORAGE_TYPES_SUPPORTED = "StorageTypesSupported";

	/**
	 * This is the total number of input connectors offered by the device.
	 */
	public static final String CAPABILITY_DEVICE_INPUT_CONNECTORS = "InputConnectors";

	/**
	 * This is the total number of relay outputs provided by the device.
	 */
	public static final String CAPABILITY_DEVICE_RELAY_OUTPUTS = "RelayOutputs";

	/**
	 * Indicates the existence of auxiliary data, likewise audio or metadata, but no
	 * auxiliary commands.
	 */
	public static final String CAPABILITY_DEVICE_AUXILIARY = "Auxiliary";

	/**
	 * To indicate supported auxiliary commands explicitly. Is absent if no specific
	 * commands are supported.
	 */
	public static final String CAPABILITY_DEVICE_AUXILIARY_COMMANDS = "AuxiliaryCommands";

	/**
	 * Indicates support for TLS 1.0.
	 */
	public static final String CAPABILITY_DEVICE_TLS1_0 = "TLS1.0";

	/**
	 * Indicates support for TLS 1.1.
	 */
	public static final String CAPABILITY_DEVICE_TLS1_1 = "TLS1.1";

	/**
	 * Indicates support for TLS 1.2.
	 */
	public static final String CAPABILITY_DEVICE_TLS1_2 = "TLS1.2";

	/**
	 * Indicates support for onboard key generation.
	 */
	public static final String CAPABILITY_DEVICE_ONBOARD_KEY_GENERATION = "OnboardKeyGeneration";

	/**
	 * Indicates support for access policy configuration.
	 */
	public static final String CAPABILITY_DEVICE_ACCESS_POLICY_CONFIG = "AccessPolicyConfig";

	/**
	 * Indicates support for WS-Security X.509 token.
	 */
	public static final String CAPABILITY_DEVICE_X_509_TOKEN = "X.509Token";

	/**
	 * Indicates support for WS-Security SAML token.
	 */
	public static final String CAPABILITY_DEVICE_SAML_TOKEN = "SAMLToken";

	/**
	 * Indicates support for WS-Security Kerberos token.
	 */
	public static final String CAPABILITY_DEVICE_KERBEROS_TOKEN = "KerberosToken";

	/**
	 * Indicates support for WS-Security REL token.
	 */
	public static final String CAPABILITY_DEVICE_REL_TOKEN = "RELToken";

	/**
	 * Indicates support for IEE 802.1X
	 */
	public static final String CAPABILITY_DEVICE_DOT_1_X = "Dot1X";

	/**
	 * Indicates support for remote user configuration. Used when accessing another
	 * device.
	 */
	public static final String CAPABILITY_DEVICE_REMOTE_USER_HANDLING = "RemoteUserHandling";

	/**
	 * The supported EAP methods.
	 */
	public static final String CAPABILITY_DEVICE_SUPPORTED_EAP_METHOD = "SupportedEAPMethod";

	/**
	 * Indicates that a command is not use in access policy will not be denied.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_DEFAULT_ACCESS_POLICY = "DefaultAccessPolicy";

	/**
	 * Indicates support for HTTP digest.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_HTTP_DIGEST = "HttpDigest";

	/**
	 * Indicates support for WS Username token.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_USERNAME_TOKEN = "UsernameToken";

	/**
	 * The maximum supported password length.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_MAX_PASS_LENGTH = "MaxPasswordLength";

	/**
	 * The maximum supported username length.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_MAX_USERNAME_LENGTH = "MaxUserNameLength";

	/**
	 * Maximum number of supported user.
	 */
	public static final String CAPABILITY_DEVICE_SECURITY_MAX_USERS = "MaxUsers";

	/**
	 * Indicates support for the subscription policy of the WS Base Notification
	 * interface.
	 */
	public static final String CAPABILITY_EVENTS_WS_SUBSCRIPTION_POLICY_SUPPORT = "WSSubscriptionPolicySupport";

	/**
	 * Indicates support the WS Pull Point interface within the event service.
	 */
	public static final String CAPABILITY_EVENTS_WS_PULL_POINT_SUPPORT = "WSPullPointSupport";

	/**
	 * Indicates support of the interface for WS-Renew and WS-Unsubscribe within the
	 * event service.
	 */
	public static final String CAPABILITY_EVENTS_WS_PAUSABLE_SUBSCRIPTION_MANAGER_INTERFACE_SUPPORT = "WSPausableSubscriptionManagerInterfaceSupport";

	/**
	 * Indicates support for RTP multicasting.
	 */
	public static final String CAPABILITY_MEDIA_RTP_MULTICAST = "RTPMulticast";

	/**
	 * Indicates support for RTP over TCP.
	 */
	public static final String CAPABILITY_MEDIA_RTP_TCP = "RTP_TCP";

	/**
	 * Indicates support for RTP/RTSP/TCP.
	 */
	public static final String CAPABILITY_MEDIA_RTP_RTSP_TCP = "RTP_RTSP_TCP";

	/**
	 * The maximum number of profiles supported by the devices. Value of 0 signals
	 * undefined number.
	 */
	public static final String CAPABILITY_MEDIA_MAXIMUM_NUMBER_OF_PROFILES = "MaximumNumberOfProfiles";

	/**
	 * If this capability is set (true), special values of Profile token, e.g. “*”
	 * and “” are supported by the GetStreamUri command and other media config
	 * commands.
	 *
	 * <p>
	 * This capability signalizes client that the media configs can be fetched using
	 * one single command.
	 */
	public static final String CAPABILITY_MEDIA_STREAMING_NON_AGGREGATE_CONTROL = "NonAggregateControl";

	/**
	 * If this capability is set (true), RTSP streaming is disabled.
	 *
	 * <p>
	 * Can be used only if: {@link #CAPABILITY_MEDIA_RTP_MULTICAST}=true or
	 * {@link #CAPABILITY_MEDIA_STREAMING_NON_AGGREGATE_CONTROL}=true
	 *
	 * <p>
	 * Additionally, unicast {@link StreamSetup.Transport#HTTP}, requires
	 * {@link #CAPABILITY_MEDIA_STREAMING_NON_AGGREGATE_CONTROL}.
	 */
	public static final String CAPABILITY_MEDIA_STREAMING_NO_RTSP_STREAMING = "NoRTSPStreaming";

	/**
	 * Indicates support for efficient binary XML encoding.
	 */
	public static final String CAPABILITY_MEDIA_EXI_COMPRESSION = "EXICompression";

	/**
	 * Indicates support for On Screen Display configuration for the device. Obsolete
	 * property: replaced by the generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_MEDIA_OSD = "OSD";

	/**
	 * Indicates support for rotation feature.
	 */
	public static final String CAPABILITY_MEDIA_ROTATION = "Rotation";

	/**
	 * Indicates support for snapshot URI. Obsolete property: replaced by the
	 * generic value of 'Misc' category.
	 */
	public static final String CAPABILITY_MEDIA_SNAPSHOT_URI = "SnapshotUri";

	/**
	 * Indicates support for temporary (volatile device) On Screen Display
	 * configuration. Obsolete property: replaced by the generic value of 'Misc'
	 * category.
	 */
	public static final String CAPABILITY_MEDIA_TEMPORARY_OSD_TEXT = "TemporaryOSDText";

	/**
	 * Indicates support for video switch mode.
	 */
	public static final String CAPABILITY_MEDIA_VIDEO_SOURCE_MODE = "VideoSourceMode";

	/**
	 * Maximum number of video sources that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_VIDEO_SOURCES = "VideoSources";

	/**
	 * Maximum number of video outputs that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_VIDEO_OUTPUTS = "VideoOutputs";

	/**
	 * Maximum number of audio sources that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_AUDIO_SOURCES = "AudioSources";

	/**
	 * Maximum number of audio outputs that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_AUDIO_OUTPUTS = "AudioOutputs";

	/**
	 * Maximum number of relay outputs that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_RELAY_OUTPUTS = "RelayOutputs";

	/**
	 * Maximum number of digital inputs that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_DIGITAL_INPUT_OPTIONS = "DigitalInputOptions";

	/**
	 * Maximum number of digital inputs that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_DIGITAL_INPUTS = "DigitalInputs";

	/**
	 * Maximum number of serial port that can be handled by the device.
	 */
	public static final String CAPABILITY_DEVICEIO_SERIAL_PORTS = "SerialPorts";

	/**
	 * Indicates support for E-Flip configuration.
	 */
	public static final String CAPABILITY_PTZ_E_FLIP = "EFlip";

	/**
	 * Indicates support for compatible configurations.
	 */
	public static final String CAPABILITY_PTZ_COMPATIBLE_CONFIGURATIONS = "GetCompatibleConfigurations";

	/**
	 * Device support the MoveStatus capability in the PTZ service.
	 */
	public static final String CAPABILITY_PTZ_MOVE_STATUS = "MoveStatus";

	/**
	 * Indicates support for reversing Pan/Tilt commands.
	 */
	public static final String CAPABILITY_PTZ_REVERSE = "Reverse";

	/**
	 * Indicates support for position return by PTZ service.
	 */
	public static final String CAPABILITY_PTZ_STATUS_POSITION = "StatusPosition";

	/**
	 * Return the category names under which capabilities has been declared.
	 *
	 * @return Set of category names
	 */
	Collection<String> getCategories();

	/**
	 * Returns the names of device capabilities.
	 *
	 * @param category The device capabilities category
	 * @return the names of the capabilities within the category
	 * @throws OnvifException if the category is not supported in capabilities of the
	 *                        device.
	 */
	Collection<String> getSupportedCapabilities(String category) throws OnvifException;

	/**
	 * Returns a capability value.
	 *
	 * @param category       The device capabilities category
	 * @param capabilityName The name of the device capability
	 * @return capability value represented by this object.
	 */
	Object getValue(String category, String capabilityName);
}
