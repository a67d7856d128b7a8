/*
 * Builds ONVIF SOAP request bodies for device, media and PTZ operations as XML strings and sends
 * each one through sendOnvifRequest, which hands it to OnvifRequest.sendRequest with a SOAP action
 * URI and a log label. Each send method then passes the parsed reply to getResponseNode to extract
 * its expected ...Response element, and a missing element becomes CameraException code 1.
 * Arguments are written into the XML text exactly as given. sendGetSystemDateAndTime is the only
 * method that switches SOAP authorization on the shared OnvifRequest, and later calls on that
 * object inherit the mode it leaves behind.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CameraStatus;

import org.w3c.dom.Node;

public class OnvifControl {

	public static String SOAP_START = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:trt=\"http://www.pellatec.org/ver10/media/wsdl\" xmlns:tt=\"http://www.pellatec.org/ver10/schema\">";
	public static String SOAP_BODY = "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	public static String SOAP_END = "</s:Body></s:Envelope>";
	/**
	 * Each service namespace serves two purposes: generateXMLNS turns it into the default
	 * namespace of the operation's root element, and the SOAP action of each operation is the same
	 * URI plus "/" and the operation name.
	 */
	public static final String DEVICE_WSDL = "http://www.pellatec.org/ver10/device/wsdl";
	public static final String MEDIA_WSDL = "http://www.pellatec.org/ver10/media/wsdl";
	public static final String PTZ_WSDL = "http://www.pellatec.org/ver20/ptz/wsdl";

	/**
	 * The result starts with a space so it can follow an element name directly; e.g.
	 * "<GetProfiles" + generateXMLNS(MEDIA_WSDL) + ">" yields a start tag whose default namespace
	 * is the media namespace.
	 */
	public static String generateXMLNS(String wsdl) {
		return new StringBuffer(" xmlns=\"").append(wsdl).append('"')
				.toString();
	}

	/**
	 * Returns the GetSystemDateAndTimeResponse node. If the first attempt succeeds, the shared
	 * OnvifRequest keeps SOAP authorization off; after a code-12 retry it stays on, so later
	 * requests on the same object run in that mode.
	 */
	public static Node sendGetSystemDateAndTime(OnvifRequest onvifRequest,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetSystemDateAndTime").append(
				generateXMLNS(DEVICE_WSDL)).append("/>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/device/wsdl/GetSystemDateAndTime";
		Node res = null;
		try {
			// try without authorization first, retry with it on an authorization error (code 12)
			onvifRequest.enableSOAPAuthorization(false);
			res = sendOnvifRequest(onvifRequest, "GetSystemDateAndTime",
				soapCommandWSDL, soapData.toString(), camera);
		} catch (CameraException e) {
			// Only code 12 triggers the single retry. Any other code, or a failure of the retry
			// itself, propagates to the caller.
			if (e.getCode() == 12) {
				onvifRequest.enableSOAPAuthorization(true);
				res = sendOnvifRequest(onvifRequest, "GetSystemDateAndTime",
					soapCommandWSDL, soapData.toString(), camera);
			} else {
				throw e;
			}
		}
		return getResponseNode("GetSystemDateAndTimeResponse", res);
	}

	/**
	 * Get device information.
	 * 
	 * @param onvifRequest
	 * @param camera
	 * @return the GetDeviceInformationResponse node
	 * @throws CameraException
	 */
	public static Node sendGetDeviceInformation(OnvifRequest onvifRequest,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetDeviceInformation").append(
				generateXMLNS(DEVICE_WSDL)).append("></GetDeviceInformation>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/device/wsdl/GetDeviceInformation";
		// Runs with whatever authorization mode the OnvifRequest currently has; unlike the date
		// request, a rejected call is not retried.
		Node res = sendOnvifRequest(onvifRequest, "GetDeviceInformation",
				soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("GetDeviceInformationResponse", res);
	}

	public static Node sendGetCapabilities(OnvifRequest onvifRequest,
			String category, com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetCapabilities").append(generateXMLNS(DEVICE_WSDL))
				.append(">");
		// A null category leaves out the Category element, so the request is an empty
		// GetCapabilities and the log label reads "GetCapabilities(null)".
		if (category != null) {
			soapData.append("<Category>").append(category).append(
					"</Category>");
		}
		soapData.append("</GetCapabilities>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/device/wsdl/GetCapabilities";
		Node res = sendOnvifRequest(onvifRequest,
				"GetCapabilities(" + category + ")", soapCommandWSDL, soapData
						.toString(), camera);
		return getResponseNode("GetCapabilitiesResponse", res);
	}

	/**
	 * Get the available video encoder configuration options.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param camera
	 * @return the GetVideoEncoderConfigurationOptionsResponse node
	 * @throws CameraException
	 */
	public static Node sendGetVideoEncoderConfigurationOptions(
			OnvifRequest onvifRequest, String profileId,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetVideoEncoderConfigurationOptions").append(
				generateXMLNS(MEDIA_WSDL)).append(">");
		// With a null profileId the ProfileToken element is omitted instead of being sent empty.
		if (profileId != null) {
			soapData.append("<ProfileToken>").append(profileId).append(
					"</ProfileToken>");
		}
		soapData.append("</GetVideoEncoderConfigurationOptions>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/GetVideoEncoderConfigurationOptions";
		Node res = sendOnvifRequest(onvifRequest,
				"GetVideoEncoderConfigurationOptions(" + profileId + ")",
				soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("GetVideoEncoderConfigurationOptionsResponse",
				res);
	}

	/**
	 * Profile commands
	 * 
	 * @param onvifRequest
	 * @param camera
	 * @return the GetProfilesResponse node
	 * @throws CameraException
	 */
	public static Node sendGetProfiles(OnvifRequest onvifRequest,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetProfiles").append(generateXMLNS(MEDIA_WSDL))
				.append("></GetProfiles>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/GetProfiles";
		Node res = sendOnvifRequest(onvifRequest, "GetProfiles",
				soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("GetProfilesResponse", res);
	}

	public static Node sendGetProfile(OnvifRequest onvifRequest,
			String profileId, com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetProfile").append(generateXMLNS(MEDIA_WSDL))
				.append(">");
		// Unlike the options request, the token is appended unconditionally, so a null profileId
		// becomes the literal text "null" inside ProfileToken.
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("</GetProfile>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/GetProfile";
		Node res = sendOnvifRequest(onvifRequest,
				"GetProfile(" + profileId + ")", soapCommandWSDL, soapData
						.toString(), camera);
		return getResponseNode("GetProfileResponse", res);
	}

	public static Node sendGetStreamUri(OnvifRequest onvifRequest,
			String profileId, String stream, String protocol,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetStreamUri").append(generateXMLNS(MEDIA_WSDL))
				.append(">");
		// StreamSetup, holding Stream and Transport/Protocol in the schema namespace, comes before
		// ProfileToken, matching the element order of the ONVIF GetStreamUri request. For example,
		// stream "RTP-Unicast" and protocol "RTSP" produce <Stream ...>RTP-Unicast</Stream> and
		// <Protocol>RTSP</Protocol>.
		soapData.append("<StreamSetup>");
		soapData.append("<Stream xmlns=\"http://www.pellatec.org/ver10/schema\">")
				.append(stream).append("</Stream>");
		soapData.append("<Transport xmlns=\"http://www.pellatec.org/ver10/schema\">");
		soapData.append("<Protocol>").append(protocol).append("</Protocol>");
		soapData.append("</Transport>");
		soapData.append("</StreamSetup>");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("</GetStreamUri>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/GetStreamUri";
		Node res = sendOnvifRequest(onvifRequest, "GetStreamUri(" + profileId
				+ "," + stream + "," + protocol + ")", soapCommandWSDL,
				soapData.toString(), camera);
		return getResponseNode("GetStreamUriResponse", res);
	}

	public static Node sendGetSnapshotUri(OnvifRequest onvifRequest,
			String profileId, com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetSnapshotUri").append(generateXMLNS(MEDIA_WSDL))
				.append(">");
		// This request has the same shape as sendGetProfile: only a ProfileToken, which is written
		// even when null.
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("</GetSnapshotUri>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/GetSnapshotUri";
		Node res = sendOnvifRequest(onvifRequest, "GetSnapshotUri("
				+ profileId + ")", soapCommandWSDL, soapData.toString(),
				camera);
		return getResponseNode("GetSnapshotUriResponse", res);
	}
	
	/**
	 * Gives the schema namespace as a default-namespace attribute. The encoder request puts it on
	 * each child of Configuration; without it those children would inherit the media namespace
	 * declared on the root element.
	 */
	private static String generateSchema() {
		return " xmlns=\"http://www.pellatec.org/ver10/schema\"";
	}

	/**
	 * Send video encoder configuration request
	 * 
	 * @param onvifRequest
	 * @param profile
	 * @param camera
	 * @return the SetVideoEncoderConfigurationResponse node
	 * @throws CameraException
	 */
	public static Node sendSetVideoEncoderConfiguration(
			OnvifRequest onvifRequest, Profile profile, Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		String schema = generateSchema();
		soapData.append("<SetVideoEncoderConfiguration").append(
				generateXMLNS(MEDIA_WSDL)).append(">");
		// Configuration itself has no namespace override, so it stays in the root's media
		// namespace. Only its children are switched to the schema namespace.
		soapData.append("<Configuration token=\"").append(profile.videoToken)
				.append("\">");
		soapData.append("<Name").append(schema).append(">").append(
				profile.videoName).append("</Name>");
		soapData.append("<UseCount").append(schema).append(">").append(
				profile.videoUseCount).append("</UseCount>");
		soapData.append("<Encoding").append(schema).append(">").append(
				profile.encoding).append("</Encoding>");
		soapData.append("<Resolution").append(schema).append(">");
		// Width and Height inherit the schema namespace from Resolution, so they need no attribute
		// of their own.
		soapData.append("<Width>").append(profile.width).append("</Width>");
		soapData.append("<Height>").append(profile.height).append("</Height>");
		soapData.append("</Resolution>");
		soapData.append("<Quality").append(schema).append(">").append(
				profile.quality).append("</Quality>");

		// Adjust rate control nodes
		if (profile.rateControl) {
			// When rateControl is false the whole RateControl block is left out. The frame-rate
			// limit, encoding interval and bitrate limit are therefore sent together or not at
			// all.
			soapData.append("<RateControl").append(schema).append(">");
			soapData.append("<FrameRateLimit>").append(profile.rateControlFPS)
					.append("</FrameRateLimit>");
			soapData.append("<EncodingInterval>").append(profile.rateControlEI)
					.append("</EncodingInterval>");
			soapData.append("<BitrateLimit>").append(profile.rateControlBL)
					.append("</BitrateLimit>");
			soapData.append("</RateControl>");
		}

		// Multicast is always sent, filled from the profile's video multicast fields, and only an
		// IPv4 address element is written for it.
		soapData.append("<Multicast").append(schema).append(">");
		soapData.append("<Address>");
		soapData.append("<Type>").append(profile.videoMulticastType).append(
				"</Type>");
		soapData.append("<IPv4Address>").append(
				profile.videoMulticastIP4Address).append("</IPv4Address>");
		soapData.append("</Address>");
		soapData.append("<Port>").append(profile.videoMulticastPort).append(
				"</Port>");
		soapData.append("<TTL>").append(profile.videoMulticastTTL).append(
				"</TTL>");
		soapData.append("<AutoStart>").append(profile.videoMulticastAutoStart)
				.append("</AutoStart>");
		soapData.append("</Multicast>");
		// Session timeout and ForcePersistence are fixed values, not profile fields; PT0S is an
		// ISO 8601 duration of zero seconds.
		soapData.append("<SessionTimeout").append(schema).append(">")
				.append("PT0S").append("</SessionTimeout>");
		soapData.append("</Configuration>");
		soapData.append("<ForcePersistence>").append("false").append(
				"</ForcePersistence>");
		soapData.append("</SetVideoEncoderConfiguration>");
		String soapCommandWSDL = "http://www.pellatec.org/ver10/media/wsdl/SetVideoEncoderConfiguration";
		Node res = sendOnvifRequest(onvifRequest,
				"SetVideoEncoderConfiguration(" + profile.id + ")",
				soapCommandWSDL, soapData.toString(), camera);

		// Unlike the other send methods, this one inspects the reply's first child before looking
		// for the normal response. Any node name containing "Fault", with or without a prefix such
		// as "s:Fault", is turned into a descriptive CameraException instead of the generic
		// missing-tag error.
		Node fc = res.getFirstChild();
		if (fc.getNodeName().indexOf("Fault") != -1) {
			// Indicates error response from the camera
			// Compose the error description from the fault
			Node codeNode;
			// Code and Reason are also looked up through getResponseNode, so a fault that lacks
			// either one raises "Missing response tag" instead.
			codeNode = getResponseNode("Code", fc);
			Node reasonNode = getResponseNode("Reason", fc);

			// getTextContent joins all nested text, so a Code holding a Value and a Subcode yields
			// both values run together inside the parentheses.
			throw new CameraException("Profile cannot be updated because: "
					+ reasonNode.getTextContent() + " ("
					+ codeNode.getTextContent() + ")",
					1, null);
		}
		return getResponseNode("SetVideoEncoderConfigurationResponse", res);
	}

	// PTZ commands
	/**
	 * Performs a relative pan/tilt move based on the current position.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param panMove
	 *            the pan value
	 * @param tiltMove
	 *            the tilt value
	 * @param camera
	 * @return the RelativeMoveResponse node
	 * @throws CameraException
	 */
	public static Node sendRelativeMovePanTilt(OnvifRequest onvifRequest,
			String profileId, String panMove, String tiltMove,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<RelativeMove").append(generateXMLNS(PTZ_WSDL)).append(
				">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("<Translation>");
		// Pan and tilt become the x and y attributes of PanTilt, and the space attribute names the
		// generic translation space; e.g. panMove "0.1" and tiltMove "-0.2" give x="0.1" y="-0.2".
		soapData.append("<PanTilt").append(" x=\"").append(panMove).append(
				"\" y=\"").append(tiltMove).append("\"").append(
				" space=\"http://www.pellatec.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace\" xmlns=\"http://www.pellatec.org/ver10/schema\"")
				.append("></PanTilt>");
		soapData.append("</Translation>");
		soapData.append("</RelativeMove>");

		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/RelativeMove";
		// The log label repeats the raw arguments, e.g. "RelativeMove/PanTilt(p1,0.1,-0.2)".
		Node res = sendOnvifRequest(onvifRequest, "RelativeMove/PanTilt("
				+ profileId + "," + panMove + "," + tiltMove + ")",
				soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("RelativeMoveResponse", res);
	}

	/**
	 * Moves a PTZ device continuously with the specified pan/tilt velocities.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param panMove
	 * @param tiltMove
	 * @param camera
	 * @return the ContinuousMoveResponse node
	 * @throws CameraException
	 */
	public static Node sendContinuousMovePanTilt(OnvifRequest onvifRequest,
			String profileId, String panMove, String tiltMove,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<ContinuousMove").append(generateXMLNS(PTZ_WSDL))
				.append(">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("<Velocity>");
		// Unlike the relative move, the velocity PanTilt element carries no space attribute, so
		// the x and y values are speeds in whatever space the device applies by default.
		soapData.append("<PanTilt").append(" x=\"").append(panMove).append(
				"\" y=\"").append(tiltMove).append("\"").append(
				" xmlns=\"http://www.pellatec.org/ver10/schema\"").append(
				"></PanTilt>");
		soapData.append("</Velocity>");
		soapData.append("</ContinuousMove>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/ContinuousMove";
		Node res = sendOnvifRequest(onvifRequest, "ContinuousMove/PanTilt("
				+ profileId + "," + panMove + "," + tiltMove + ")",
				soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("ContinuousMoveResponse", res);
	}

	public static Node sendStopPanTilt(OnvifRequest onvifRequest,
			String profileId, com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<Stop").append(generateXMLNS(PTZ_WSDL)).append(">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		// Both flags are true, so this stops zoom motion as well as pan and tilt.
		soapData.append("<PanTilt>true</PanTilt>");
		soapData.append("<Zoom>true</Zoom>");
		soapData.append("</Stop>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/Stop";
		Node res = sendOnvifRequest(onvifRequest, "Stop/PanTilt(" + profileId
				+ ")", soapCommandWSDL, soapData.toString(), camera);
		return getResponseNode("StopResponse", res);
	}

	public static Node sendRelativeMoveZoom(OnvifRequest onvifRequest,
			String profileId, String zoomMove,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<RelativeMove").append(generateXMLNS(PTZ_WSDL)).append(
				">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("<Translation>");
		// Zoom has a single axis, so only x is written, and no space attribute is given.
		soapData.append("<Zoom").append(" x=\"").append(zoomMove).append("\"")
				.append(" xmlns=\"http://www.pellatec.org/ver10/schema\"").append(
						"></Zoom>");
		soapData.append("</Translation>");
		soapData.append("</RelativeMove>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/RelativeMove";
		Node res = sendOnvifRequest(onvifRequest, "RelativeMove/Zoom("
				+ profileId + "," + zoomMove + ")", soapCommandWSDL, soapData
				.toString(), camera);
		return getResponseNode("RelativeMoveResponse", res);
	}

	public static Node sendContinuousMoveZoom(OnvifRequest onvifRequest,
			String profileId, String zoomMove,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<ContinuousMove").append(generateXMLNS(PTZ_WSDL))
				.append(">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("<Velocity>");
		// This body is the same as in sendRelativeMoveZoom except that Zoom sits under Velocity
		// and the action is ContinuousMove, so x is read as a speed instead of a step.
		soapData.append("<Zoom").append(" x=\"").append(zoomMove).append("\"")
				.append(" xmlns=\"http://www.pellatec.org/ver10/schema\"").append(
						"></Zoom>");
		soapData.append("</Velocity>");
		soapData.append("</ContinuousMove>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/ContinuousMove";
		Node res = sendOnvifRequest(onvifRequest, "ContinuousMove/Zoom("
				+ profileId + "," + zoomMove + ")", soapCommandWSDL, soapData
				.toString(), camera);
		return getResponseNode("ContinuousMoveResponse", res);
	}

	/**
	 * Requests all presets of the given profile.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param camera
	 * @return the GetPresetsResponse node
	 * @throws CameraException
	 */
	public static Node sendGetPresets(OnvifRequest onvifRequest,
			String profileId, com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GetPresets").append(generateXMLNS(PTZ_WSDL)).append(
				">");
		// Presets are listed per profile, so the profile token is the only argument sent.
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("</GetPresets>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/GetPresets";
		Node res = sendOnvifRequest(onvifRequest,
				"GetPresets(" + profileId + ")", soapCommandWSDL, soapData
						.toString(), camera);
		return getResponseNode("GetPresetsResponse", res);
	}

	/**
	 * Operation to move pan,tilt and zoom to a preset position.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param presetId
	 * @param camera
	 * @return the GotoPresetResponse node
	 * @throws CameraException
	 */
	public static Node sendGotoPreset(OnvifRequest onvifRequest,
			String profileId, String presetId,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<GotoPreset").append(generateXMLNS(PTZ_WSDL)).append(
				">");
		// No Speed element is sent, so the speed of the move to the preset is left to the device.
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		soapData.append("<PresetToken>").append(presetId).append(
				"</PresetToken>");
		soapData.append("</GotoPreset>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/GotoPreset";
		Node res = sendOnvifRequest(onvifRequest, "GotoPreset(" + profileId
				+ ", " + presetId + ")", soapCommandWSDL, soapData.toString(),
				camera);
		return getResponseNode("GotoPresetResponse", res);
	}

	/**
	 * Operation to save current position as a preset. The preset name and
	 * preset token are only sent when not null.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param presetId
	 * @param presetName
	 * @param camera
	 * @return the SetPresetResponse node
	 * @throws CameraException
	 */
	public static Node sendSetPreset(OnvifRequest onvifRequest,
			String profileId, String presetId, String presetName,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<SetPreset").append(generateXMLNS(PTZ_WSDL)).append(
				">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		// PresetName goes before PresetToken. Leaving out the token, when presetId is null, asks
		// the device to create a new preset instead of overwriting an existing one.
		if (presetName != null) {
			soapData.append("<PresetName>").append(presetName).append(
					"</PresetName>");
		}
		if (presetId != null) {
			soapData.append("<PresetToken>").append(presetId).append(
					"</PresetToken>");
		}
		soapData.append("</SetPreset>");

		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/SetPreset";
		// The label uses the raw arguments, so omitted values appear in the log as "null".
		Node res = sendOnvifRequest(onvifRequest, "SetPreset(" + profileId
				+ ", " + presetId + ", " + presetName + ")", soapCommandWSDL,
				soapData.toString(), camera);
		return getResponseNode("SetPresetResponse", res);
	}

	/**
	 * Operation to remove a PTZ preset.
	 * 
	 * @param onvifRequest
	 * @param profileId
	 * @param presetId
	 * @param camera
	 * @return the RemovePresetResponse node
	 * @throws CameraException
	 */
	public static Node sendRemovePreset(OnvifRequest onvifRequest,
			String profileId, String presetId,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		StringBuilder soapData = new StringBuilder();
		soapData.append("<RemovePreset").append(generateXMLNS(PTZ_WSDL))
				.append(">");
		soapData.append("<ProfileToken>").append(profileId).append(
				"</ProfileToken>");
		// Both tokens are written unconditionally, so a null value is sent as the text "null".
		soapData.append("<PresetToken>").append(presetId).append(
				"</PresetToken>");
		soapData.append("</RemovePreset>");
		String soapCommandWSDL = "http://www.pellatec.org/ver20/ptz/wsdl/RemovePreset";
		Node res = sendOnvifRequest(onvifRequest, "RemovePreset(" + profileId
				+ ", " + presetId + ")", soapCommandWSDL, soapData.toString(),
				camera);
		return getResponseNode("RemovePresetResponse", res);
	}

	/**
	 * Sends the ONVIF request xml and returns the result.
	 * 
	 * @param onvifRequest
	 *            the request used for sending
	 * @param command
	 *            description of the command, used in logs
	 * @param soapCommandWSDL
	 *            the SOAP action
	 * @param soapBodyRequest the command to be send
	 * @param camera
	 *            the camera, may be null
	 * @return the SOAP response data
	 * @throws CameraException
	 *             if the request fails
	 */
	public static Node sendOnvifRequest(OnvifRequest onvifRequest,
			String command, String soapCommandWSDL, String soapBodyRequest,
			com.zalnoren.mbs.services.cameras.Camera camera)
			throws CameraException {
		// This value is used only in the debug message below.
		String authorizationDetails = onvifRequest.getAuthorizationDetails();
		if (Logger.isDebugOn()) {
			Logger.debug("Sending request: " + onvifRequest + " {" + command
					+ "} authorization: " + authorizationDetails);
		}
		// The status is looked up before sending. With a null camera there is no status, and any
		// CameraException is then logged as an error.
		CameraStatus status = camera == null ? null
				: Activator.getCameraStatus(camera);
		try {
			OnvifResponse response = onvifRequest.sendRequest(soapBodyRequest,
					command, soapCommandWSDL);
			if (Logger.isDebugOn()) {
				Logger.debug("Received response: " + response);
			}
			
			return response.getSOAPResponseData();
		} catch (CameraException ce) {
			// A CameraException from a camera already marked as in error or offline is logged only
			// at debug level, which keeps repeated failures of an unreachable camera out of the
			// error log. In every case the exception is rethrown unchanged.
			if (status != null && (status.getStatus().equals(CameraStatus.CAMERA_STATUS_ERROR) ||
					status.getStatus().equals(CameraStatus.CAMERA_STATUS_OFFLINE))) {
				if (Logger.isDebugOn()) {
					Logger.debug(ce.getMessage() + "  Camera " + camera.getCameraID());
				}
			} else {
				Logger.error(ce.getMessage(), ce);
			}
		
			// Re-throw the exception
			throw ce;
		} catch (Exception e) {
			// Any other exception, runtime ones included, is logged as an error and wrapped in a
			// CameraException with code 1 whose message names the request, the command label and
			// the cause's message.
			Logger.error(e.getMessage(), e);
			throw new CameraException("OnvifRequest failed. Reason: "
					+ e.getMessage() + " Request: " + onvifRequest + " {"
					+ command + "}", 1, e);
		}
	}

	/**
	 * Finds tag below parentNode through OnvifParser.getNode. Because a missing element becomes
	 * CameraException code 1 carrying the tag name, callers never receive null from this method.
	 */
	public static Node getResponseNode(String tag, Node parentNode)
			throws CameraException {
		Node node = OnvifParser.getNode(tag, parentNode);
		if (node != null) {
			return node;
		} else {
			throw new CameraException("Missing response tag: " + tag,
					1, null);
		}
	}
}
