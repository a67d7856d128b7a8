/*
 * Reads an ONVIF device's capabilities and flattens them into string entries in the caller's
 * property map. The entry method stores the category list, then sends each category that has a
 * non-null capability-name collection to the handler for that category. Each handler reads values
 * with getValue(category, name). A true Boolean adds the name to a group list, and the list's
 * toString form, for example "[RTP_TCP, RTP_RTSP_TCP]", is stored under one key per group. Counts
 * are stored only when they are positive Integers. An OnvifException raised inside the try is
 * logged and stops further work, but entries already put stay in the map.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.Capabilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class OnvifCapabilitiesUtil {
	private OnvifCapabilitiesUtil() {}
	
	/**
	 * Writes entries into props and never removes any, so keys left from an earlier call survive
	 * when a later device lacks that capability.
	 */
	@SuppressWarnings("unchecked")
	public static void initCapabilitiesAttributes(Map<String, String> props, DeviceService onvifDeviceService) {
		String categoriesAttribute = "";
		try {
			Capabilities caps = onvifDeviceService.getCapabilities();
			Collection<String> cats = caps.getCategories();
			if (cats != null) {
				// Stores the collection's own toString form, so the exact text depends on the
				// collection type the Capabilities object returns.
				categoriesAttribute = cats.toString();
				props.put("onvif.Capabilities.Categories", categoriesAttribute);
				
				for (String category : cats) {
					Collection<String> capsNames = caps.getSupportedCapabilities(category);
					if (capsNames != null) {
						// Only the five named categories are handled; any other category is
						// silently skipped, though it still appears in the Categories entry.
						switch (category) {
							case "Device":
								handleDevice(props, caps, category, capsNames);
								break;

							case "DeviceIO":
								handleDeviceIO(props, caps, category, capsNames);
								break;

							case "Media":
								handleMedia(props, caps, category, capsNames);
								break;

							case "Events":
								handleEvents(props, caps, category, capsNames);
								break;

							case "Analytics":
								handleAnalytics(props, caps, category, capsNames);
								break;
						}
					}
				}
			}
		} catch (OnvifException e) {
			Logger.error("Cannot read ONVIF capabilities", e);
		}
	}
	
	/**
	 * Always puts the Analytics key, even when nothing is supported, which gives "[]". For
	 * example, RuleSupport=true and AnalyticsModuleSupport=false gives "[RuleSupport]".
	 */
	private static void handleAnalytics(Map props, Capabilities caps, String category, Collection<String> capsNames) {
		ArrayList<String> booleanCapabilities = new ArrayList<>();
		for (String capability : capsNames) {
			// The value is read for every listed name, including names the switch ignores.
			Object value = caps.getValue(category, capability);
			
			switch (capability) {
			case "RuleSupport":
				handleBoolean(value, "RuleSupport", booleanCapabilities);
				break;
			case "AnalyticsModuleSupport":
				handleBoolean(value, "AnalyticsModuleSupport", booleanCapabilities);
				break;
			}
		}
		props.put("onvif.Capabilities.Analytics", booleanCapabilities.toString());		
	}

	/**
	 * Same pattern as the analytics handler over the three subscription flags; the Events key is
	 * always written.
	 */
	private static void handleEvents(Map props, Capabilities caps, String category, Collection<String> capsNames) {
		ArrayList<String> booleanCapabilities = new ArrayList<>();
		for (String capability : capsNames) {
			Object value = caps.getValue(category, capability);
			
			switch (capability) {
			case "WSSubscriptionPolicySupport":
				handleBoolean(value, "WSSubscriptionPolicySupport", booleanCapabilities);
				break;
			case "WSPullPointSupport":
				handleBoolean(value, "WSPullPointSupport", booleanCapabilities);
				break;
			case "WSPausableSubscriptionManagerInterfaceSupport":
				handleBoolean(value, "WSPausableSubscriptionManagerInterfaceSupport", booleanCapabilities);
				break;
			}
		}
		props.put("onvif.Capabilities.Events", booleanCapabilities.toString());
	}

	/**
	 * The profile count is read directly by name, whether or not it appears in capsNames. String
	 * concatenation turns a null value into "null".
	 */
	private static void handleMedia(Map props, Capabilities caps, String category, Collection<String> capsNames) {
		ArrayList<String> booleanCapabilities = new ArrayList<>();
		for (String capability : capsNames) {
			Object value = caps.getValue(category, capability);
			
			switch (capability) {
			case "RTPMulticast":
				handleBoolean(value, "RTPMulticast", booleanCapabilities);
				break;
			case "RTP_TCP":
				handleBoolean(value, "RTP_TCP", booleanCapabilities);
				break;
			case "RTP_RTSP_TCP":
				handleBoolean(value, "RTP_RTSP_TCP", booleanCapabilities);
				break;
			}
		}
		props.put("onvif.Capabilities.Media.StreamingCapabilities", booleanCapabilities.toString());
		props.put("onvif.Capabilities.Media.MaximumNumberOfProfiles", 
				"" + caps.getValue(category, "MaximumNumberOfProfiles"));		
	}
	
	/**
	 * Unlike the other handlers, nothing is written for a missing count: zero, negative, null or
	 * non-Integer values leave the key absent.
	 */
	private static void handleDeviceIO(Map props, Capabilities caps, String category, Collection<String> capsNames) {
		for (String capability : capsNames) {
			Object value = caps.getValue(category, capability);
			
			switch (capability) {
			case "VideoSources":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.DeviceIO.VideoSources", 
							value.toString());
				}
				break;
			case "VideoOutputs":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.DeviceIO.VideoOutputs", 
							value.toString());
				}
				break;
			case "AudioSources":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.DeviceIO.AudioSources", 
							value.toString());
				}
				break;
			case "AudioOutputs":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.DeviceIO.AudioOutputs", 
							value.toString());
				}
				break;
			case "RelayOutputs":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.DeviceIO.RelayOutputs", 
							value.toString());
				}
				break;
			}
		}
	}
	
	/**
	 * Sorts boolean flags into four group lists that are written together after the loop. Counts,
	 * the auxiliary command list, SupportedEAPMethod and SupportedVersions go straight into props
	 * as individual keys.
	 */
	private static void handleDevice(Map props, Capabilities caps, String category, Collection<String> capsNames) {
		ArrayList<String> booleanCapabilitiesNetwork = new ArrayList<>();
		ArrayList<String> booleanCapabilitiesSystem = new ArrayList<>();
		ArrayList<String> booleanCapabilitiesIO = new ArrayList<>();
		ArrayList<String> booleanCapabilitiesSecurity = new ArrayList<>();

		for (String capability : capsNames) {
			Object value = caps.getValue(category, capability);
			switch (capability) {
//	Network
			case "IPFilter":
				handleBoolean(value, "IPFilter", booleanCapabilitiesNetwork);
				break;
			case "ZeroConfiguration":
				handleBoolean(value, "ZeroConfiguration", booleanCapabilitiesNetwork);
				break;
			case "IPVersion6":
				handleBoolean(value, "IPVersion6", booleanCapabilitiesNetwork);
				break;
			case "DynDNS":
				handleBoolean(value, "DynDNS", booleanCapabilitiesNetwork);
				break;
			case "Dot11Configuration":
				handleBoolean(value, "Dot11Configuration", booleanCapabilitiesNetwork);
				break;
//	System 
			case "DiscoveryResolve":
				handleBoolean(value, "DiscoveryResolve", booleanCapabilitiesSystem);
				break;

			case "DiscoveryBye":
				handleBoolean(value, "DiscoveryBye", booleanCapabilitiesSystem);
				break;

			case "RemoteDiscovery":
				handleBoolean(value, "RemoteDiscovery", booleanCapabilitiesSystem);
				break;

			case "SystemBackup":
				handleBoolean(value, "SystemBackup", booleanCapabilitiesSystem);
				break;

			case "SystemLogging":
				handleBoolean(value, "SystemLogging", booleanCapabilitiesSystem);
				break;

			case "FirmwareUpgrade":
				handleBoolean(value, "FirmwareUpgrade", booleanCapabilitiesSystem);
				break;
			
			case "HttpFirmwareUpgrade":
				handleBoolean(value, "HttpFirmwareUpgrade", booleanCapabilitiesSystem);
				break;

			case "HttpSystemBackup":
				handleBoolean(value, "HttpSystemBackup", booleanCapabilitiesSystem);
				break;
				
			case "HttpSystemLogging":
				handleBoolean(value, "HttpSystemLogging", booleanCapabilitiesSystem);
				break;

			case "HttpSupportInformation":
				handleBoolean(value, "HttpSupportInformation", booleanCapabilitiesSystem);
				break;
			
//	I/O 
			case "InputConnectors":
				// The same positive-Integer rule as in handleDeviceIO applies here, but the key
				// uses the Device.IO prefix.
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.Device.IO.InputConnectors", 
							value.toString());
				}
				break;				

			case "RelayOutputs":
				if (value instanceof Integer && ((Integer) value).intValue() > 0) {
					props.put("onvif.Capabilities.Device.IO.RelayOutputs", 
							value.toString());
				}
				break;
				
			case "Auxiliary":
				handleBoolean(value, "Auxiliary", booleanCapabilitiesIO);
				break;

			case "AuxiliaryCommands":
				// handleNonBoolean reads the value again itself, so the value fetched at the top
				// of the loop is not used for this case.
				handleNonBoolean(props, "onvif.Capabilities.Device.Misc.AuxiliaryCommands", 
						caps, category, capability);
				break;				
				
//	Security
			case "TLS1.0":
				handleBoolean(value, "TLS1.0", booleanCapabilitiesSecurity);
				break;

			case "TLS1.1":
				handleBoolean(value, "TLS1.1", booleanCapabilitiesSecurity);
				break;
				
			case "TLS1.2":
				handleBoolean(value, "TLS1.2", booleanCapabilitiesSecurity);
				break;
				
			case "OnboardKeyGeneration":
				handleBoolean(value, "OnboardKeyGeneration", booleanCapabilitiesSecurity);
				break;

			case "AccessPolicyConfig":
				handleBoolean(value, "AccessPolicyConfig", booleanCapabilitiesSecurity);
				break;

			case "X.509Token":
				handleBoolean(value, "X.509Token", booleanCapabilitiesSecurity);
				break;
				
			case "SAMLToken":
				handleBoolean(value, "SAMLToken", booleanCapabilitiesSecurity);
				break;				

			case "KerberosToken":
				handleBoolean(value, "KerberosToken", booleanCapabilitiesSecurity);
				break;
				
			case "RELToken":
				handleBoolean(value, "RELToken", booleanCapabilitiesSecurity);
				break;

			case "SupportedEAPMethod":
				// Stored as plain text whatever the value type; a missing value becomes "null".
				props.put("onvif.Capabilities.Device.Security.SupportedEAPMethod", "" + value);
				break;

			case "Dot1X":
				handleBoolean(value, "Dot1X", booleanCapabilitiesSecurity);
				break;

			case "RemoteUserHandling":
				handleBoolean(value, "RemoteUserHandling", booleanCapabilitiesSecurity);
				break;
			
			case "SupportedVersions":
				// Although it sits among the security cases, this value is written under the
				// Device.System prefix.
				props.put("onvif.Capabilities.Device.System.SupportedVersions", "" + value);
				break;
			}			
		}
		
		// All four group keys are written on every call, so an empty group appears as "[]" rather
		// than being absent.
		props.put("onvif.Capabilities.Device.Network", booleanCapabilitiesNetwork.toString());
		props.put("onvif.Capabilities.Device.System", booleanCapabilitiesSystem.toString());
		props.put("onvif.Capabilities.Device.IO", booleanCapabilitiesIO.toString());
		props.put("onvif.Capabilities.Device.Security", booleanCapabilitiesSecurity.toString());
	}
	
	/**
	 * The instanceof test makes null, false and non-Boolean values (such as the string "true") be
	 * ignored without an unboxing error.
	 */
	private static void handleBoolean(Object value, String attributeValueKey, ArrayList<String> booleanCapabilities) {
		if (value instanceof Boolean && (Boolean)value) {
			booleanCapabilities.add(attributeValueKey);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private static void handleNonBoolean(Map<String, String> props, String attribute, Capabilities caps, String category, String capability) {
		Object value = caps.getValue(category, capability);
		if (value != null) { 
			if (value instanceof Collection) {
				if (((Collection) value).isEmpty()) {
					return;
				}
			}
			props.put(attribute, "" + value);
		}
	}	
}
