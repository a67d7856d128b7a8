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

import org.pellatec.ver10.schema.DeviceCapabilities;
import org.pellatec.ver10.schema.DeviceIOCapabilities;
import org.pellatec.ver10.schema.EventCapabilities;
import org.pellatec.ver10.schema.IOCapabilities;
import org.pellatec.ver10.schema.MediaCapabilities;
import org.pellatec.ver10.schema.NetworkCapabilities;
import org.pellatec.ver10.schema.OnvifVersion;
import org.pellatec.ver10.schema.PTZCapabilities;
import org.pellatec.ver10.schema.ProfileCapabilities;
import org.pellatec.ver10.schema.SecurityCapabilities;
import org.pellatec.ver10.schema.SecurityCapabilitiesExtension2;
import org.pellatec.ver10.schema.SystemCapabilities;

/**
 * Implementation of {@link Capabilities}.
 */
public class CapabilitiesImpl implements Capabilities {
	/** ONVIF url to the media service of the device. */
	private String mediaXaddr;
	/** ONVIF url to the PTZ service of the device. */
	private String ptzXaddr;
	/** ONVIF url to the events service of the device. */
	private String eventsXaddr;
	/** Reflects whether this object's actual values are empty, i.e. it was filled with default values.*/
	private boolean isEmptyObject;
	/** Supported categories. */
	private List<String> categories;
	/** Supported values grouped by their categories. */
	private Map<String, Map<String, Object>> values;
	
	/**
	 * Starts in the empty state with no categories; fromSoap returns this state unchanged when
	 * given null.
	 */
	public CapabilitiesImpl() {
		isEmptyObject = true;
		categories = new ArrayList<>();
		values = new HashMap<>();
	}
	
	/**
	 * @return True if this object's actual values are empty, i.e. it was filled with default values.
	 */
	public boolean isEmpty() {
		return isEmptyObject;
	}
	
	/**
	 * @return ONVIF url to the media service of the device.
	 */
	public String getMediaXaddr() {
		return mediaXaddr;
	}
	
	/**
	 * @return ONVIF url to the PTZ service of the device.
	 */
	public String getPtzXaddr() {
		return ptzXaddr;
	}
	
	/**
	 * @return ONVIF url to the events service of the device.
	 */
	public String getEventsXaddr() {
		return eventsXaddr;
	}
	
	/**
	 * @return Supported categories.
	 */
	@Override
	public Collection<String> getCategories() {
		return categories;
	}
	
	/**
	 * Retrieves capabilities under a specific category.
	 * @return Supported capabilities for the given category or null if the device does not support this category.
	 */
	public Collection<String> getSupportedCapabilities(String category) {
		Map<String, Object> capsMap = values.get(category);
		if (capsMap == null) {
			return null;
		}
		return capsMap.keySet();
	}
	
	/**
	 * Retrieves the value for a specific capability under a specific category.
	 * @param category category of the capability
	 * @param capability name of the capability within the category
	 * @return value or <code>null</code> if the specified category or capability doesn't exist.
	 */
	public Object getValue(String category, String capability) {
		Map<String, Object> capsMap = values.get(category);
		if (capsMap == null) {
			return null;
		}
		return capsMap.get(capability);
	}
	
	/**
	 * Creates the capabilities object holding exactly the filed capabilities from the given SOAP object structure.
	 * @param soap object containing the capabilities
	 * @return {@link CapabilitiesImpl} object representing the given ONVIF SOAP structure
	 */
	public static CapabilitiesImpl fromSoap(org.pellatec.ver10.schema.Capabilities soap) {
		CapabilitiesImpl c = new CapabilitiesImpl();
		// A null SOAP structure leaves isEmpty() true, all addresses null and no categories.
		if (soap == null) {
			return c;
		}
		// Any non-null SOAP structure counts as filled, even if every optional part below is
		// absent.
		c.isEmptyObject = false;
		MediaCapabilities mediaCapability = soap.getMedia();
		if (mediaCapability != null) {
			c.mediaXaddr = mediaCapability.getXAddr();
		}
		PTZCapabilities ptzCapability = soap.getPTZ();
		if (ptzCapability != null) {
			c.ptzXaddr = ptzCapability.getXAddr();
		}
		EventCapabilities eventsCapability = soap.getEvents();
		if (eventsCapability != null) {
			c.eventsXaddr = eventsCapability.getXAddr();
		}
		// Categories are added in the order Device, DeviceIO, Events, Media, and getCategories
		// returns them in that order.
		c.addCapabilities("Device", fromSoapDeviceCapabilities(soap));
		Map<String, Object> devIO = fromSoapDeviceIOCapabilities(soap);
		// DeviceIO is listed only when the capabilities extension exists; otherwise
		// getSupportedCapabilities("DeviceIO") returns null.
		if (devIO != null) {
			c.addCapabilities("DeviceIO", devIO);
		}
		c.addCapabilities("Events", fromSoapEventsCapabilities(soap));
		c.addCapabilities("Media", fromSoapMediaCapabilities(soap));
		return c;
	}
	
	/**
	 * Keeps the category list and the value map in step. Each category is added once per fromSoap
	 * call, so the list holds no duplicates.
	 */
	private void addCapabilities(String category, Map<String, Object> catValues) {
		categories.add(category);
		values.put(category, catValues);
	}
	
	/**
	 * A key is present only when its SOAP sub-structure is present, so getValue returns null for
	 * capabilities the device did not report.
	 */
	private static Map<String, Object> fromSoapDeviceCapabilities(org.pellatec.ver10.schema.Capabilities soap) {
		Map<String, Object> deviceC = new HashMap<>();
		DeviceCapabilities soapDC = soap.getDevice();
		
		NetworkCapabilities soapNC = soapDC.getNetwork();
		if (soapNC != null) {
			deviceC.put("IPFilter", soapNC.isIPFilter());
			deviceC.put("ZeroConfiguration", soapNC.isZeroConfiguration());
			deviceC.put("IPVersion6", soapNC.isIPVersion6());
			deviceC.put("DynDNS", soapNC.isDynDNS());
			if (soapNC.getExtension() != null) {
				deviceC.put("Dot11Configuration", soapNC.getExtension().isDot11Configuration());
			}
		}
		SystemCapabilities soapSC = soapDC.getSystem();
		if (soapSC != null) {
			deviceC.put("DiscoveryResolve", soapSC.isDiscoveryResolve());
			deviceC.put("DiscoveryBye", soapSC.isDiscoveryBye());
			deviceC.put("RemoteDiscovery", soapSC.isRemoteDiscovery());
			List<OnvifVersion> versionsSoap = soapSC.getSupportedVersions();
			List<String> supportedVersions = new ArrayList<>();
			for (OnvifVersion onvifVersion : versionsSoap) {
				// Joins major and minor, for example major 2 and minor 60 give "2.60".
				supportedVersions.add(onvifVersion.getMajor() + "." + onvifVersion.getMinor());
			}
			deviceC.put("SupportedVersions", supportedVersions);
			deviceC.put("SystemBackup", soapSC.isSystemBackup());
			deviceC.put("FirmwareUpgrade", soapSC.isFirmwareUpgrade());
			deviceC.put("SystemLogging", soapSC.isSystemLogging());
			if (soapSC.getExtension() != null) {
				deviceC.put("HttpSystemBackup", soapSC.getExtension().isHttpSystemBackup());
				deviceC.put("HttpFirmwareUpgrade", soapSC.getExtension().isHttpFirmwareUpgrade());
				deviceC.put("HttpSystemLogging", soapSC.getExtension().isHttpSystemLogging());
				deviceC.put("HttpSupportInformation", soapSC.getExtension().isHttpSupportInformation());
			}
		}
		IOCapabilities soapIO = soapDC.getIO();
		if (soapIO != null) {
			deviceC.put("InputConnectors", soapIO.getInputConnectors());
			deviceC.put("RelayOutputs", soapIO.getRelayOutputs());
			if (soapIO.getExtension() != null) {
				deviceC.put("Auxiliary", soapIO.getExtension().isAuxiliary());
				deviceC.put("AuxiliaryCommands", soapIO.getExtension().getAuxiliaryCommands());
			}
		}
		SecurityCapabilities soapSec = soapDC.getSecurity();
		if (soapSec != null) {
			deviceC.put("TLS1.1", soapSec.isTLS11());
			deviceC.put("TLS1.2", soapSec.isTLS12());
			deviceC.put("OnboardKeyGeneration", soapSec.isOnboardKeyGeneration());
			deviceC.put("AccessPolicyConfig", soapSec.isAccessPolicyConfig());
			deviceC.put("X.509Token", soapSec.isX509Token());
			deviceC.put("SAMLToken", soapSec.isSAMLToken());
			deviceC.put("KerberosToken", soapSec.isKerberosToken());
			deviceC.put("RELToken", soapSec.isRELToken());
			if (soapSec.getExtension() != null) {
				deviceC.put("TLS1.0", soapSec.getExtension().isTLS10());
				SecurityCapabilitiesExtension2 exEx = soapSec.getExtension().getExtension();
				if (exEx != null) {
					deviceC.put("Dot1X", exEx.isDot1X());
					deviceC.put("SupportedEAPMethod", exEx.getSupportedEAPMethod());
					deviceC.put("RemoteUserHandling", exEx.isRemoteUserHandling());
				}
			}
		}
		return deviceC;
	}
	


	/**
	 * Returns null when there is no extension, so the caller skips the category. Returns an empty
	 * map when the extension has no DeviceIO part, so the category is still listed.
	 */
	private static Map<String, Object> fromSoapDeviceIOCapabilities(org.pellatec.ver10.schema.Capabilities soap) {
		if (soap.getExtension() == null) {
			return null;
		}
		Map<String, Object> deviceIOC = new HashMap<>();
		DeviceIOCapabilities soapIOC = soap.getExtension().getDeviceIO();
		
		if (soapIOC != null) {
			deviceIOC.put("VideoSources", soapIOC.getVideoSources());
			deviceIOC.put("VideoOutputs", soapIOC.getVideoOutputs());
			deviceIOC.put("AudioSources", soapIOC.getAudioSources());
			deviceIOC.put("AudioOutputs", soapIOC.getAudioOutputs());
			deviceIOC.put("RelayOutputs", soapIOC.getRelayOutputs());
		}
		return deviceIOC;
	}
	/**
	 * Returns an empty map rather than null, so the Events category is always listed.
	 */
	private static Map<String, Object> fromSoapEventsCapabilities(org.pellatec.ver10.schema.Capabilities soap) {
		Map<String, Object> eventsC = new HashMap<>();
		EventCapabilities soapEC = soap.getEvents();

		if (soapEC != null) {
			eventsC.put("WSSubscriptionPolicySupport", soapEC.isWSSubscriptionPolicySupport());
			eventsC.put("WSPullPointSupport", soapEC.isWSPullPointSupport());
			eventsC.put("WSPausableSubscriptionManagerInterfaceSupport", soapEC.isWSPausableSubscriptionManagerInterfaceSupport());
		}
		return eventsC;
	}
	/**
	 * Returns an empty map when media capabilities are missing, so the Media category is always
	 * listed.
	 */
	private static Map<String, Object> fromSoapMediaCapabilities(org.pellatec.ver10.schema.Capabilities soap) {
		Map<String, Object> mediaC = new HashMap<>();
		MediaCapabilities soapMC = soap.getMedia();

		if (soapMC != null) {
			mediaC.put("RTPMulticast", soapMC.getStreamingCapabilities().isRTPMulticast());
			mediaC.put("RTP_TCP", soapMC.getStreamingCapabilities().isRTPTCP());
			mediaC.put("RTP_RTSP_TCP", soapMC.getStreamingCapabilities().isRTPRTSPTCP());
			if (soapMC.getExtension() != null) {
				ProfileCapabilities pc = soapMC.getExtension().getProfileCapabilities();
				if (pc != null) {
					mediaC.put("MaximumNumberOfProfiles", pc.getMaximumNumberOfProfiles());
				}
			}
		}
		return mediaC;
	}
	
	
	/**
	 * Null addresses are written as empty strings because readObject turns empty strings back into
	 * null. The field order must match readObject.
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		PDataStream.writeUTF(mediaXaddr != null ? mediaXaddr : "", oStream);
		PDataStream.writeUTF(ptzXaddr != null ? ptzXaddr : "", oStream);
		PDataStream.writeUTF(eventsXaddr != null ? eventsXaddr : "", oStream);
		
		DBUtils.writeObject(categories, oStream);
		DBUtils.writeObject(values, oStream);
	}
	
	
	/**
	 * Reads the fields in the same order writeObject writes them. The databaseVersion argument is
	 * not consulted.
	 */
	public void readObject(InputStream iStream, int databaseVersion) throws IOException {
		mediaXaddr = PDataStream.readUTF(iStream);
		// An empty media address marks the object empty. This matches an object built from null
		// SOAP, whose null addresses were written as "".
		if (mediaXaddr.length() == 0) {
			mediaXaddr = null;
			isEmptyObject = true;
		} else {
			isEmptyObject = false;
		}
		
		ptzXaddr = PDataStream.readUTF(iStream);
		if (ptzXaddr.length() == 0) {
			ptzXaddr = null;
		}

		eventsXaddr = PDataStream.readUTF(iStream);
		if (eventsXaddr.length() == 0) {
			eventsXaddr = null;
		}
		
		// Categories come before values, as in writeObject.
		categories = (List<String>) DBUtils.readObject(iStream);
		values = (Map<String, Map<String, Object>>) DBUtils.readObject(iStream);
	}
}
