/*
 * Defines string keys and bare names for describing what an ONVIF device offers, all as interface
 * constants. The ATTRIBUTE_ keys are dotted paths under onvif.Capabilities or onvif.Services,
 * where a child key repeats its parent's path and adds one segment. The CATEGORIES_ names match
 * path segments of those keys, and the remaining groups list feature names, each headed by the
 * category it falls under. Every field is a compile-time String constant, so Java inlines its
 * value into the classes that use it, and a changed value reaches them only after they are
 * recompiled.
 */
package com.zalnoren.mbs.services.onvif.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The interface contains all available attributes and their values which the ONVIF device can contain
 * in it's capabilities, services and profiles.
 */
@ProviderType
public interface OnvifAttributes {

	public static final String ATTRIBUTE_CATEGORIES = "onvif.Capabilities.Categories";
	public static final String ATTRIBUTE_ANALYTICS = "onvif.Capabilities.Analytics";
	/**
	 * Parent of the two keys that follow, which append .Dot1XConfigurations and .NTP; a plain
	 * startsWith test on this key therefore also matches them, and would match a hypothetical
	 * onvif.Capabilities.Device.NetworkX too, so add the trailing dot when selecting only
	 * children.
	 */
	public static final String ATTRIBUTE_DEVICE_NETWORK = "onvif.Capabilities.Device.Network";
	public static final String ATTRIBUTE_DEVICE_NETWORK_DOT_1_X_CONFIGURATIONS = "onvif.Capabilities.Device.Network.Dot1XConfigurations";
	public static final String ATTRIBUTE_DEVICE_NETWORK_NTP = "onvif.Capabilities.Device.Network.NTP";
	public static final String ATTRIBUTE_DEVICE_SYSTEM = "onvif.Capabilities.Device.System";
	public static final String ATTRIBUTE_DEVICE_SYSTEM_SUPPORTED_VERSIONS = "onvif.Capabilities.Device.System.SupportedVersions";
	public static final String ATTRIBUTE_DEVICE_SYSTEM_AUTO_GEO = "onvif.Capabilities.Device.System.AutoGeo";
	public static final String ATTRIBUTE_DEVICE_SYSTEM_GEO_LOCATION_ENTRIES = "onvif.Capabilities.Device.System.GeoLocationEntries";
	public static final String ATTRIBUTE_DEVICE_SYSTEM_MAX_STORAGE_CONFIGURATIONS = "onvif.Capabilities.Device.System.MaxStorageConfigurations";
	public static final String ATTRIBUTE_DEVICE_SYSTEM_STORAGE_TYPES_SUPPORTED = "onvif.Capabilities.Device.System.StorageTypesSupported";
	/**
	 * Device.IO is two segments, whereas the DeviceIO keys further down use one, so
	 * ATTRIBUTE_DEVICE_IO_RELAY_OUTPUTS and ATTRIBUTE_DEVICEIO_RELAY_OUTPUTS are different strings
	 * despite their similar names.
	 */
	public static final String ATTRIBUTE_DEVICE_IO = "onvif.Capabilities.Device.IO";
	public static final String ATTRIBUTE_DEVICE_IO_INPUT_CONNECTORS = "onvif.Capabilities.Device.IO.InputConnectors";
	public static final String ATTRIBUTE_DEVICE_IO_RELAY_OUTPUTS = "onvif.Capabilities.Device.IO.RelayOutputs";
	public static final String ATTRIBUTE_DEVICE_SECURITY = "onvif.Capabilities.Device.Security";
	public static final String ATTRIBUTE_DEVICE_SECURITY_SUPPORTED_EAP_METHOD = "onvif.Capabilities.Device.Security.SupportedEAPMethod";
	public static final String ATTRIBUTE_DEVICE_SECURITY_MAX_PASS_LENGTH = "onvif.Capabilities.Device.Security.MaxPasswordLength";
	public static final String ATTRIBUTE_DEVICE_SECURITY_MAX_USERNAME_LENGTH = "onvif.Capabilities.Device.Security.MaxUserNameLength";
	public static final String ATTRIBUTE_DEVICE_SECURITY_MAX_USERS = "onvif.Capabilities.Device.Security.MaxUsers";
	/**
	 * No constant names the onvif.Capabilities.Device.Misc parent, so this is the only key under
	 * that path.
	 */
	public static final String ATTRIBUTE_DEVICE_MISC_AUXILIARY_COMMANDS = "onvif.Capabilities.Device.Misc.AuxiliaryCommands";

	/**
	 * Version keys sit under onvif.Services rather than onvif.Capabilities, so a prefix scan over
	 * capabilities skips this one and its Media and PTZ counterparts.
	 */
	public static final String ATTRIBUTE_DEVICE_SUPPORTED_VERSION = "onvif.Services.Device.SupportedVersion";
	public static final String ATTRIBUTE_EVENTS = "onvif.Capabilities.Events";
	public static final String ATTRIBUTE_MEDIA = "onvif.Capabilities.Media";
	public static final String ATTRIBUTE_MEDIA_SUPPORTED_VERSION = "onvif.Services.Media.SupportedVersion";
	public static final String ATTRIBUTE_MEDIA_STREAMING_CAPABILITIES = "onvif.Capabilities.Media.StreamingCapabilities";
	public static final String ATTRIBUTE_MEDIA_MAXIMUM_NUMBER_OF_PROFILES = "onvif.Capabilities.Media.MaximumNumberOfProfiles";
	public static final String ATTRIBUTE_PTZ = "onvif.Capabilities.PTZ";
    public static final String ATTRIBUTE_PTZ_SUPPORTED_VERSION = "onvif.Services.PTZ.SupportedVersion";

    /**
     * DeviceIO keys hang directly off onvif.Capabilities, matching CATEGORIES_DEVICEIO, while the
     * Device.IO keys sit beneath the Device segment.
     */
    public static final String ATTRIBUTE_DEVICEIO_VIDEO_SOURCES = "onvif.Capabilities.DeviceIO.VideoSources";
    public static final String ATTRIBUTE_DEVICEIO_VIDEO_OUTPUTS = "onvif.Capabilities.DeviceIO.VideoOutputs";
    public static final String ATTRIBUTE_DEVICEIO_AUDIO_SOURCES = "onvif.Capabilities.DeviceIO.AudioSources";
    public static final String ATTRIBUTE_DEVICEIO_AUDIO_OUTPUTS = "onvif.Capabilities.DeviceIO.AudioOutputs";
    public static final String ATTRIBUTE_DEVICEIO_RELAY_OUTPUTS = "onvif.Capabilities.DeviceIO.RelayOutputs";
	

	// Categories

	public static final String CATEGORIES_ALL = "All";
	public static final String CATEGORIES_ANALYTICS = "Analytics";
	public static final String CATEGORIES_DEVICE = "Device";
	/**
	 * Network, System, Security and Misc appear in the keys only beneath Device, as in
	 * onvif.Capabilities.Device.Network, never directly after onvif.Capabilities.
	 */
	public static final String CATEGORIES_NETWORK = "Network";
	public static final String CATEGORIES_SYSTEM = "System";
	public static final String CATEGORIES_SECURITY = "Security";
	public static final String CATEGORIES_MISC = "Misc";
	public static final String CATEGORIES_EVENTS = "Events";
	/**
	 * Imaging and All are the only category names with no matching segment in any ATTRIBUTE_ key
	 * in this interface.
	 */
	public static final String CATEGORIES_IMAGING = "Imaging";
	public static final String CATEGORIES_MEDIA = "Media";
	public static final String CATEGORIES_PTZ = "PTZ";
    public static final String CATEGORIES_DEVICEIO = "DeviceIO";

	
	// Analytics
	
	public static final String ANALYTICS_RULE_SUPPORT = "RuleSupport";
	public static final String ANALYTICS_ANALYTICS_MODULE_SUPPORT = "AnalyticsModuleSupport";
	
	
	// Device Network
	
	public static final String DEVICE_NETWORK_IP_FILTER = "IPFilter";
	public static final String DEVICE_NETWORK_ZERO_CONFIGURATION = "ZeroConfiguration";
	public static final String DEVICE_NETWORK_IP_VERSION_6 = "IPVersion6";
	public static final String DEVICE_NETWORK_DYN_DNS = "DynDNS";
	public static final String DEVICE_NETWORK_DOT_11_CONFIGURATION = "Dot11Configuration";
	/**
	 * Spelled DHCPv6 while the IP entry above is IPVersion6; the constant names do not predict the
	 * literals, so refer to the constants instead of retyping strings.
	 */
	public static final String DEVICE_NETWORK_DHCP_VERSION_6 = "DHCPv6";
	public static final String DEVICE_NETWORK_HOSTNAME_FROM_DHCP = "HostnameFromDHCP";
	
	
	// Device System
	
	public static final String DEVICE_SYSTEM_DISCOVERY_RESOLVE = "DiscoveryResolve";
	public static final String DEVICE_SYSTEM_DISCOVERY_BYE = "DiscoveryBye";
	public static final String DEVICE_SYSTEM_REMOTE_DISCOVERY = "RemoteDiscovery";
	public static final String DEVICE_SYSTEM_SYSTEM_BACKUP = "SystemBackup";
	public static final String DEVICE_SYSTEM_SYSTEM_LOGGING = "SystemLogging";
	public static final String DEVICE_SYSTEM_FIRMWARE_UPGRADE = "FirmwareUpgrade";
	/**
	 * The Http-prefixed names are separate literals from SystemBackup, SystemLogging and
	 * FirmwareUpgrade above, not derived from them, and HttpSupportInformation has no plain
	 * counterpart.
	 */
	public static final String DEVICE_SYSTEM_HTTP_FIRMWARE_UPGRADE = "HttpFirmwareUpgrade";
	public static final String DEVICE_SYSTEM_HTTP_SYSTEM_BACKUP	= "HttpSystemBackup";
	public static final String DEVICE_SYSTEM_HTTP_SYSTEM_LOGGING = "HttpSystemLogging";
	public static final String DEVICE_SYSTEM_HTTP_SUPPORT_INFORMATION = "HttpSupportInformation";
	public static final String DEVICE_SYSTEM_STORAGE_CONFIGURATION = "StorageConfiguration";
	
	
	// Device IO
	
	public static final String DEVICE_IO_AUXILIARY = "Auxiliary";
	public static final String DEVICE_IO_DIGITAL_INPUT_OPTIONS = "DigitalInputOptions";
	public static final String DEVICE_IO_DIGITAL_INPUTS = "DigitalInputs";
	public static final String DEVICE_IO_SERIAL_PORTS = "SerialPorts";
	
	
	// Device Security
	
	public static final String DEVICE_SECURITY_TLS1_0 = "TLS1.0";
	/**
	 * These values, like X.509Token below, contain dots, so splitting a combined key-and-value
	 * path on '.' would cut them apart; handle them as whole strings.
	 */
	public static final String DEVICE_SECURITY_TLS1_1 = "TLS1.1";
	public static final String DEVICE_SECURITY_TLS1_2 = "TLS1.2";
	public static final String DEVICE_SECURITY_ONBOARD_KEY_GENERATION = "OnboardKeyGeneration";
	public static final String DEVICE_SECURITY_ACCESS_POLICY_CONFIG = "AccessPolicyConfig";
	public static final String DEVICE_SECURITY_X_509_TOKEN = "X.509Token";
	public static final String DEVICE_SECURITY_SAML_TOKEN = "SAMLToken";
	public static final String DEVICE_SECURITY_KERBEROS_TOKEN = "KerberosToken";
	public static final String DEVICE_SECURITY_REL_TOKEN = "RELToken";
	/**
	 * Shares the Dot1X spelling with the Dot1XConfigurations key segment under Device.Network, but
	 * is a separate Security name.
	 */
	public static final String DEVICE_SECURITY_DOT_1_X = "Dot1X";
	public static final String DEVICE_SECURITY_REMOTE_USER_HANDLING = "RemoteUserHandling";
	public static final String DEVICE_SECURITY_DEFAULT_ACCESS_POLICY = "DefaultAccessPolicy";
	public static final String DEVICE_SECURITY_HTTP_DIGEST = "HttpDigest";
	public static final String DEVICE_SECURITY_USERNAME_TOKEN = "UsernameToken";
	
	
	// Events
	
	public static final String EVENTS_WS_SUBSCRIPTION_POLICY_SUPPORT = "WSSubscriptionPolicySupport";
	public static final String EVENTS_WS_PULL_POINT_SUPPORT = "WSPullPointSupport";
	public static final String EVENTS_WS_PAUSABLE_SUBSCRIPTION_MANAGER_INTERFACE_SUPPORT = "WSPausableSubscriptionManagerInterfaceSupport";
	
	
	// Media
	
	public static final String MEDIA_RTP_MULTICAST = "RTPMulticast";
	public static final String MEDIA_RTP_TCP = "RTP_TCP";
	public static final String MEDIA_RTP_RTSP_TCP = "RTP_RTSP_TCP";
	/**
	 * Same text as the last segment of ATTRIBUTE_MEDIA_MAXIMUM_NUMBER_OF_PROFILES, so this name
	 * exists both inside a full key and as a bare Media name.
	 */
	public static final String MEDIA_MAXIMUM_NUMBER_OF_PROFILES = "MaximumNumberOfProfiles";
	public static final String MEDIA_STREAMING_NON_AGGREGATE_CONTROL = "NonAggregateControl";
	public static final String MEDIA_STREAMING_NO_RTSP_STREAMING = "NoRTSPStreaming";
	public static final String MEDIA_EXI_COMPRESSION = "EXICompression";
	public static final String MEDIA_OSD = "OSD";
	public static final String MEDIA_ROTATION = "Rotation";
	public static final String MEDIA_SNAPSHOT_URI = "SnapshotUri";
	public static final String MEDIA_TEMPORARY_OSD_TEXT	= "TemporaryOSDText";
	public static final String MEDIA_VIDEO_SOURCE_MODE = "VideoSourceMode";
    

	// PTZ
    
    public static final String PTZ_E_FLIP = "EFlip";
    /**
     * The value carries a Get prefix that the constant name lacks, so code comparing against this
     * name must use GetCompatibleConfigurations.
     */
    public static final String PTZ_COMPATIBLE_CONFIGURATIONS = "GetCompatibleConfigurations";
    public static final String PTZ_MOVE_STATUS = "MoveStatus";
    public static final String PTZ_REVERSE = "Reverse";
    public static final String PTZ_STATUS_POSITION = "StatusPosition";
    
}
