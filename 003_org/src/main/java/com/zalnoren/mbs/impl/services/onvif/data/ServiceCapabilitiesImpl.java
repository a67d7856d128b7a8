/*
 * Flattens one SOAP capabilities object from the device, device I/O, media or PTZ service into a
 * two-level map from category name to capability name to value, kept alongside the service
 * address. fromSoap picks the category builders by the runtime type of the SOAP object, and each
 * builder copies fields into a fresh HashMap under fixed string keys. Callers then look up values
 * with getValue or list the keys of a category. writeObject and readObject persist the address,
 * the category list and the map in that order, so the two methods must stay in step.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.impl.services.onvif.DBUtils;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pellatec.ver10.device.wsdl.DeviceServiceCapabilities;
import org.pellatec.ver10.device.wsdl.MiscCapabilities;
import org.pellatec.ver10.device.wsdl.NetworkCapabilities;
import org.pellatec.ver10.device.wsdl.SecurityCapabilities;
import org.pellatec.ver10.device.wsdl.SystemCapabilities;
import org.pellatec.ver10.media.wsdl.ProfileCapabilities;

public class ServiceCapabilitiesImpl implements Capabilities {

	/**
	 * Keeps categories in the order they were added, which the HashMap of values does not
	 * preserve; getCategories returns this list itself.
	 */
	private List<String> categories = new ArrayList<>();
	private Map<String, Map<String, Object>> values = new HashMap<>();
	private String xAddr;

	public String getXaddr() {
		return xAddr;
	}

	@Override
	public Collection<String> getCategories() {
		return categories;
	}

	public Collection<String> getSupportedCapabilities(String category) {
		// Returns null rather than an empty collection for an unknown category; otherwise returns
		// the key set of that category's map, which is a live view of it.
		return values.get(category) != null ? values.get(category).keySet() : null;
	}

	/**
	 * Null covers both an unknown category and a capability that is absent or was stored as null.
	 */
	public Object getValue(String category, String capability) {
		return values.get(category) != null ? values.get(category).get(capability) : null;
	}

	/**
	 * Adding the same category twice would list it twice but keep only the second map; fromSoap
	 * adds each category once.
	 */
	private void addCapabilities(String category, Map<String, Object> catValues) {
		categories.add(category);
		values.put(category, catValues);
	}

	public static ServiceCapabilitiesImpl fromSoap(String xAddr, Object soap, String supportedVersion) {
		ServiceCapabilitiesImpl c = new ServiceCapabilitiesImpl();
		// A missing SOAP object, or a null or empty address, gives an empty instance whose xAddr
		// stays null and which has no categories.
		if (soap == null || xAddr == null || xAddr.length() == 0) {
			return c;
		}
		c.xAddr = xAddr;
		// Device capabilities fill four categories in the order Network, System, Security, Misc.
		// Each other service type fills one category, and an unrecognized type leaves the address
		// set with no categories.
		if (soap instanceof DeviceServiceCapabilities) {
			c.addCapabilities("Network", fromSoapDeviceNetworkCapabilities((DeviceServiceCapabilities) soap));
			c.addCapabilities("System",
					fromSoapDeviceSystemCapabilities((DeviceServiceCapabilities) soap, supportedVersion));
			c.addCapabilities("Security", fromSoapDeviceSecurityCapabilities((DeviceServiceCapabilities) soap));
			c.addCapabilities("Misc", fromSoapDeviceMiscCapabilities((DeviceServiceCapabilities) soap));
		} else if (soap instanceof org.pellatec.ver10.deviceio.wsdl.Capabilities) {
			c.addCapabilities("DeviceIO",
					fromSoapDeviceIOCapabilities((org.pellatec.ver10.deviceio.wsdl.Capabilities) soap, supportedVersion));
		} else if (soap instanceof org.pellatec.ver10.media.wsdl.Capabilities) {
			c.addCapabilities("Media",
					fromSoapMediaCapabilities((org.pellatec.ver10.media.wsdl.Capabilities) soap, supportedVersion));
		} else if (soap instanceof org.pellatec.ver20.ptz.wsdl.Capabilities) {
			c.addCapabilities("PTZ",
					fromSoapPTZCapabilities((org.pellatec.ver20.ptz.wsdl.Capabilities) soap, supportedVersion));
		}

		return c;
	}

	private static Map<String, Object> fromSoapDeviceNetworkCapabilities(DeviceServiceCapabilities soapDC) {
		Map<String, Object> networkCaps = new HashMap<>();
		NetworkCapabilities network = soapDC.getNetwork();
		// A missing network section yields an empty map, so the category still exists but getValue
		// returns null for every key; the System, Security and Misc builders behave the same way.
		if (network != null) {
			networkCaps.put("IPFilter", network.isIPFilter());
			networkCaps.put("ZeroConfiguration", network.isZeroConfiguration());
			networkCaps.put("IPVersion6", network.isIPVersion6());
			networkCaps.put("DynDNS", network.isDynDNS());
			networkCaps.put("Dot11Configuration", network.isDot11Configuration());
			networkCaps.put("DHCPv6", network.isDHCPv6());
			networkCaps.put("HostnameFromDHCP", network.isHostnameFromDHCP());
			networkCaps.put("Dot1XConfigurations", network.getDot1XConfigurations());
			networkCaps.put("NTP", network.getNTP());
		}
		return networkCaps;
	}

	private static Map<String, Object> fromSoapDeviceSystemCapabilities(DeviceServiceCapabilities soapDC,
			String supportedVersion) {
		Map<String, Object> systemCaps = new HashMap<>();
		SystemCapabilities system = soapDC.getSystem();
		if (system != null) {
			systemCaps.put("DiscoveryResolve", system.isDiscoveryResolve());
			systemCaps.put("DiscoveryBye", system.isDiscoveryBye());
			systemCaps.put("RemoteDiscovery", system.isRemoteDiscovery());
			// The version comes from the caller, not from the SOAP object, and is added only when
			// the system section is present.
			systemCaps.put("SupportedVersion", supportedVersion);
			systemCaps.put("SystemBackup", system.isSystemBackup());
			systemCaps.put("FirmwareUpgrade", system.isFirmwareUpgrade());
			systemCaps.put("SystemLogging", system.isSystemLogging());
			systemCaps.put("HttpSystemBackup", system.isHttpSystemBackup());
			systemCaps.put("HttpFirmwareUpgrade", system.isHttpFirmwareUpgrade());
			systemCaps.put("HttpSystemLogging", system.isHttpSystemLogging());
			systemCaps.put("HttpSupportInformation", system.isHttpSupportInformation());
			systemCaps.put("StorageConfiguration", system.isStorageConfiguration());
			systemCaps.put("AutoGeo", system.getAutoGeo());
			systemCaps.put("GeoLocationEntries", system.getGeoLocationEntries());
			systemCaps.put("MaxStorageConfigurations", system.getMaxStorageConfigurations());
			systemCaps.put("StorageTypesSupported", system.getStorageTypesSupported());
		}
		return systemCaps;
	}

	private static Map<String, Object> fromSoapDeviceSecurityCapabilities(DeviceServiceCapabilities soapDC) {
		Map<String, Object> securityCaps = new HashMap<>();
		SecurityCapabilities security = soapDC.getSecurity();
		if (security != null) {
			// The key strings here and in the other builders are the names that getValue lookups
			// use, and writeObject persists them. Renaming one breaks both the lookups and any
			// maps stored earlier and read back by readObject.
			securityCaps.put("TLS1.1", security.isTLS11());
			securityCaps.put("TLS1.2", security.isTLS12());
			securityCaps.put("OnboardKeyGeneration", security.isOnboardKeyGeneration());
			securityCaps.put("AccessPolicyConfig", security.isAccessPolicyConfig());
			securityCaps.put("X.509Token", security.isX509Token());
			securityCaps.put("SAMLToken", security.isSAMLToken());
			securityCaps.put("KerberosToken", security.isKerberosToken());
			securityCaps.put("RELToken", security.isRELToken());
			securityCaps.put("TLS1.0", security.isTLS10());
			securityCaps.put("Dot1X", security.isDot1X());
			securityCaps.put("RemoteUserHandling", security.isRemoteUserHandling());
			securityCaps.put("SupportedEAPMethod", security.getSupportedEAPMethods());
			securityCaps.put("DefaultAccessPolicy", security.isDefaultAccessPolicy());
			securityCaps.put("HttpDigest", security.isHttpDigest());
			securityCaps.put("UsernameToken", security.isUsernameToken());
			securityCaps.put("MaxPasswordLength", security.getMaxPasswordLength());
			securityCaps.put("MaxUserNameLength", security.getMaxUserNameLength());
			securityCaps.put("MaxUsers", security.getMaxUsers());
		}
		return securityCaps;
	}

	private static Map<String, Object> fromSoapDeviceMiscCapabilities(DeviceServiceCapabilities soapDC) {
		Map<String, Object> miscCaps = new HashMap<>();
		MiscCapabilities misc = soapDC.getMisc();
		if (misc != null) {
			miscCaps.put("AuxiliaryCommands", misc.getAuxiliaryCommands());
		}
		return miscCaps;
	}

	private static Map<String, Object> fromSoapDeviceIOCapabilities(org.pellatec.ver10.deviceio.wsdl.Capabilities soapIO,
			String supportedVersion) {
		Map<String, Object> deviceIOCaps = new HashMap<>();
		// This builder has no null guard, since fromSoap only calls it with a non-null object, and
		// the SupportedVersion key is always present in its map.
		deviceIOCaps.put("SupportedVersion", supportedVersion);
		deviceIOCaps.put("VideoSources", soapIO.getVideoSources());
		deviceIOCaps.put("VideoOutputs", soapIO.getVideoOutputs());
		deviceIOCaps.put("AudioSources", soapIO.getAudioSources());
		deviceIOCaps.put("AudioOutputs", soapIO.getAudioOutputs());
		deviceIOCaps.put("RelayOutputs", soapIO.getRelayOutputs());
		deviceIOCaps.put("DigitalInputOptions", soapIO.isDigitalInputOptions());
		deviceIOCaps.put("DigitalInputs", soapIO.getDigitalInputs());
		deviceIOCaps.put("SerialPorts", soapIO.getSerialPorts());
		return deviceIOCaps;
	}

	private static Map<String, Object> fromSoapMediaCapabilities(org.pellatec.ver10.media.wsdl.Capabilities soapMedia,
			String supportedVersion) {
		Map<String, Object> mediaCaps = new HashMap<>();
		// Expects getStreamingCapabilities and getProfileCapabilities to be non-null, since both
		// are dereferenced without checks; the streaming object is fetched again for each flag.
		mediaCaps.put("RTPMulticast", soapMedia.getStreamingCapabilities().isRTPMulticast());
		mediaCaps.put("RTP_TCP", soapMedia.getStreamingCapabilities().isRTPTCP());
		mediaCaps.put("RTP_RTSP_TCP", soapMedia.getStreamingCapabilities().isRTPRTSPTCP());
		mediaCaps.put("SupportedVersion", supportedVersion);
		mediaCaps.put("NonAggregateControl", soapMedia.getStreamingCapabilities().isNonAggregateControl());
		mediaCaps.put("NoRTSPStreaming", soapMedia.getStreamingCapabilities().isNoRTSPStreaming());
		mediaCaps.put("EXICompression", soapMedia.isEXICompression());
		mediaCaps.put("OSD", soapMedia.isOSD());
		mediaCaps.put("Rotation", soapMedia.isRotation());
		mediaCaps.put("SnapshotUri", soapMedia.isSnapshotUri());
		mediaCaps.put("TemporaryOSDText", soapMedia.isTemporaryOSDText());
		mediaCaps.put("VideoSourceMode", soapMedia.isVideoSourceMode());
		ProfileCapabilities profileCapabilities = soapMedia.getProfileCapabilities();
		mediaCaps.put("MaximumNumberOfProfiles", profileCapabilities.getMaximumNumberOfProfiles());
		return mediaCaps;
	}

	private static Map<String, Object> fromSoapPTZCapabilities(org.pellatec.ver20.ptz.wsdl.Capabilities soapPTZ,
			String supportedVersion) {
		Map<String, Object> ptzCaps = new HashMap<>();
		// Only these five flags and the caller's version are copied from the PTZ capabilities.
		ptzCaps.put("SupportedVersion", supportedVersion);
		ptzCaps.put("EFlip", soapPTZ.isEFlip());
		ptzCaps.put("GetCompatibleConfigurations", soapPTZ.isGetCompatibleConfigurations());
		ptzCaps.put("MoveStatus", soapPTZ.isMoveStatus());
		ptzCaps.put("Reverse", soapPTZ.isReverse());
		ptzCaps.put("StatusPosition", soapPTZ.isStatusPosition());
		return ptzCaps;
	}

	public void writeObject(OutputStream oStream) throws IOException {
		// A null address is written as an empty string, so after readObject xAddr is empty rather
		// than null.
		PDataStream.writeUTF((xAddr != null) ? xAddr : "", oStream);
		DBUtils.writeObject(categories, oStream);
		DBUtils.writeObject(values, oStream);
	}

	public void readObject(InputStream iStream, int databaseVersion) throws IOException {
		xAddr = PDataStream.readUTF(iStream);
		// The casts assume the stream was produced by writeObject. Generic element types are not
		// checked at runtime, so a mismatched element type would surface only when the contents
		// are used.
		categories = (List<String>) DBUtils.readObject(iStream);
		values = (Map<String, Map<String, Object>>) DBUtils.readObject(iStream);
	}
}
