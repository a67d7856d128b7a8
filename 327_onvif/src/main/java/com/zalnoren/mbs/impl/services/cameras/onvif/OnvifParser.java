/*
 * Turns a SOAP response string into a DOM and pulls camera data out of it. parseSOAPMessage runs
 * first and returns the Body element. The other parse methods take that node, or an element under
 * it, and read values through the getNode, getNodeValue and getAttribute helpers. Tags are matched
 * by local name in any namespace, and the search covers all descendants, not only direct children.
 * Missing elements mostly become null values, empty collections or skipped profiles rather than
 * exceptions.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.services.cameras.control.StreamProfile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OnvifParser {

	public static final String SOAP_BODY = "Body";

	/**
	 * Returns null for null input, otherwise the first Body element in document order, or null if
	 * the message has none.
	 */
	public static Node parseSOAPMessage(String soapResponse) throws Exception {
		
		if(soapResponse == null) {
			return null;
		}
		
		// The factory comes from Activator; it is switched to namespace-aware so that the
		// wildcard-namespace lookup by local name below can match prefixed SOAP tags.
		DocumentBuilderFactory dbf = Activator.getDocumentBuilderFactory();
		NodeList parentNode = null;
		try {
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// All three callbacks do nothing, so parse problems are not reported through the
			// handler; failures still reach the caller as exceptions from parse.
			db.setErrorHandler(new ErrorHandler(){
				public void error(SAXParseException exception) throws SAXException { }
				public void fatalError(SAXParseException exception) throws SAXException { }
				public void warning(SAXParseException exception) throws SAXException { }
			});
			// never load external entities referenced by the response
			db.setEntityResolver(new EntityResolver(){
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			StringReader strReader = new StringReader(soapResponse);
			Document doc = db.parse(new InputSource(strReader));
			strReader.close();
			
			doc.getDocumentElement().normalize();
			// The "*" namespace makes soap:Body, env:Body and an unprefixed Body all match.
			parentNode = doc.getElementsByTagNameNS("*",SOAP_BODY);
			
		} catch (Exception e) {
			// Only the message of the original exception is kept; its type and stack trace are
			// lost.
			throw new Exception("Failed to parse response. Reason: " + e.getMessage());
		}
		
		if(parentNode != null && parentNode.getLength() != 0) {
			return parentNode.item(0);
		}
		return null;
	}

	/**
	 * Values are joined as they appear, without padding, so Hour 9, Minute 5, Second 3 become
	 * "9:5:3" in the time part. Only a missing UTCDateTime element raises an exception.
	 */
	public static String parseUTCDateTime(Node parentNode) throws Exception {
		
		Node utcDateTimeTag = getNode("UTCDateTime", parentNode);
		
		if(utcDateTimeTag == null) {
			throw new IllegalArgumentException("Not found UTCDateTime tag!");
		}
		Node timeParent = getNode("Time", utcDateTimeTag);
		String hour = getNodeValue("Hour", timeParent);
		String minute = getNodeValue("Minute", timeParent);
		String second = getNodeValue("Second", timeParent);
		
		Node dateParent = getNode("Date", utcDateTimeTag);
		String year = getNodeValue("Year", dateParent);
		String month = getNodeValue("Month", dateParent);
		String day = getNodeValue("Day", dateParent);
		
		return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
	}

	/**
	 * Returns an empty map when none of the five fields is present; keys are added only for fields
	 * found, so callers must not assume every "info." key exists.
	 */
	public static Map parseDeviceInfo(Node deviceInfo) {
		
		if(deviceInfo == null) {
			return null;
		}
		Map map = new HashMap();
		String manufacturer = getNodeValue("Manufacturer", deviceInfo);
		String model = getNodeValue("Model", deviceInfo);
		String firmwareVersion = getNodeValue("FirmwareVersion", deviceInfo);
		String serialNumber = getNodeValue("SerialNumber", deviceInfo);
		String hardwareId = getNodeValue("HardwareId", deviceInfo);
		
		if(manufacturer != null) {
			map.put("info.manufacturer", manufacturer);
		}
		if(model != null) {
			map.put("info.model", model);
		}
		if(firmwareVersion != null) {
			map.put("info.firmwareVersion", firmwareVersion);
		}
		if(serialNumber != null) {
			map.put("info.serialNumber", serialNumber);
		}
		if(hardwareId != null) {
			map.put("info.hardwareId", hardwareId);
		}
		return map;
	}

	public static ArrayList parseProfiles(Node parent) {
		
		ArrayList list = new ArrayList();
		// getNodes returns null when no Profiles element exists, so an empty list is
		// returned for a response without profiles.
		NodeList profilesTag = getNodes("Profiles",parent);
		if(profilesTag == null) {
			return list;
		}
		// Only profiles that have a VideoEncoderConfiguration are kept; createProfile returns null
		// for a profile without a Name.
		for(int i=0;i<profilesTag.getLength();i++) {
			Node profileTag = profilesTag.item(i);
			String id = getAttribute(profileTag, "token");
			Profile profile = createProfile(profileTag, id);
			if(profile != null && profile.videoEncoderConfiguration) {
				list.add(profile);
			}
		}
		return list;
	}
	
	/**
	 * Unlike parseProfiles, a profile is kept here whenever createStreamProfile returns one, which
	 * already requires both a Name and a VideoEncoderConfiguration.
	 */
	public static ArrayList parseStreamProfiles(Node parent) {
		ArrayList list = new ArrayList();
		NodeList profilesTag = getNodes("Profiles",parent);
		if(profilesTag == null) {
			return list;
		}
		for(int i=0;i<profilesTag.getLength();i++) {
			Node profileTag = profilesTag.item(i);
			String id = getAttribute(profileTag, "token");
			StreamProfile profile = createStreamProfile(profileTag, id);
			if(profile != null) {
				list.add(profile);
			}
		}
		return list;
	}
	
	public static StreamProfile createStreamProfile(Node profileTag, String id) {
		
		if(profileTag == null) {
			return null;
		}
		// Because the search covers all descendants, this takes the first Name in document order;
		// it is the profile's own name only if that element comes before any nested configuration
		// names.
		String name = getNodeValue("Name", profileTag);
		if(name == null) {
			return null;
		}
		Node videoConfiguration = getNode("VideoEncoderConfiguration", profileTag);
		if(videoConfiguration == null) {
			return null;
		}
		
		StreamProfile profile = new StreamProfile(id);
		
		String encoding = getNodeValue("Encoding", videoConfiguration);
		Node resolution = getNode("Resolution", videoConfiguration);
		String width = getNodeValue("Width", resolution);
		String height = getNodeValue("Height", resolution);
		String quality = getNodeValue("Quality", videoConfiguration);
		Node rateControl = getNode("RateControl", videoConfiguration);
		String fps = getNodeValue("FrameRateLimit", rateControl);
		String bitrate = getNodeValue("BitrateLimit", rateControl);

		profile.setProperty("token", id);
		profile.setProperty("name", name);
		// Known ONVIF encoding names are mapped to the player's names: H264 becomes "H.264", JPEG
		// becomes "mjpeg" and MPEG4 becomes "mpeg4". Any other value is passed on unchanged.
		if(encoding != null) {
			if("H264".equals(encoding)) {
				encoding = "H.264";
			} else if("JPEG".equals(encoding)) {
				encoding = "mjpeg";
			}else if("MPEG4".equals(encoding)) {
				encoding = "mpeg4";
			}
			profile.setEncoding(encoding);
		}
		
		// A resolution is set only when both parts are present, giving for example "1920x1080".
		if(width != null && height != null) {
			profile.setResolution(width + "x" + height);
		}
		if(quality != null) {
			profile.setQuality(quality);
		}
		if(fps != null) {
			profile.setFPS(fps);
		}
		if(bitrate != null) {
			profile.setBitrate(bitrate);
		}
		return profile;
	}

	/**
	 * Fills the Profile's fields from its video encoder and PTZ configurations and sets a boolean
	 * flag for each section found. Returns null without a node or a Name.
	 */
	public static Profile createProfile(Node profileTag, String id) {
		
		if(profileTag == null) {
			return null;
		}
		
		String name = getNodeValue("Name", profileTag);
		if(name == null) {
			return null;
		}
		
		Profile profile = new Profile();
		profile.id = id;
		profile.name = name;
		
		Node videoConfiguration = getNode("VideoEncoderConfiguration", profileTag);
		if(videoConfiguration != null) {
			profile.videoEncoderConfiguration = true;
			
			profile.videoToken = getAttribute(videoConfiguration, "token");
			profile.videoName = getNodeValue("Name", videoConfiguration);
			profile.videoUseCount = getNodeValue("UseCount", videoConfiguration);
			profile.encoding = getNodeValue("Encoding", videoConfiguration);
			
			Node resolution = getNode("Resolution", videoConfiguration);
			// Width, Height and Quality must be present and numeric once a video configuration
			// exists; otherwise the parse exception propagates through parseProfiles to its
			// caller.
			profile.width = Integer.parseInt(getNodeValue("Width", resolution));
			profile.height = Integer.parseInt(getNodeValue("Height", resolution));
			
			profile.quality = Double.valueOf(getNodeValue("Quality", videoConfiguration)).floatValue();
			
			Node rateControl = getNode("RateControl", videoConfiguration);
			if(rateControl != null) {
				profile.rateControl = true;
				
				profile.rateControlFPS = getNodeValue("FrameRateLimit", rateControl);
				profile.rateControlEI = getNodeValue("EncodingInterval", rateControl);
				profile.rateControlBL = getNodeValue("BitrateLimit", rateControl);
			}
			
			Node multicastConfiguration = getNode("Multicast", videoConfiguration);
			// Each array step searches inside the previous result, so this reads Type under
			// Address under Multicast; a missing Multicast leaves all five multicast fields null.
			profile.videoMulticastType = getNodeValue(new String[]{"Address","Type"}, multicastConfiguration);
			profile.videoMulticastIP4Address = getNodeValue(new String[]{"Address","IPv4Address"}, multicastConfiguration);
			profile.videoMulticastPort = getNodeValue("Port", multicastConfiguration);
			profile.videoMulticastTTL = getNodeValue("TTL", multicastConfiguration);
			profile.videoMulticastAutoStart = getNodeValue("AutoStart", multicastConfiguration);
			
		}else {
			profile.videoEncoderConfiguration = false;
		}
		
		Node ptzConfiguration = getNode("PTZConfiguration", profileTag);
		if(ptzConfiguration != null) {
			profile.ptzConfiguration = true;
			
			// These flags only record whether the default translation space elements exist; their
			// content is not read.
			profile.panTiltRelativeSupport = getNode("DefaultRelativePanTiltTranslationSpace",ptzConfiguration) != null;
			profile.zoomRelativeSupport = getNode("DefaultRelativeZoomTranslationSpace",ptzConfiguration) != null;
			
			Node panTiltRange = getNode(new String[]{"PanTiltLimits","Range"},ptzConfiguration);
			// The flag is set before the numbers are parsed, so it stays true even when a bound is
			// missing or malformed and the failure is only logged.
			profile.panTiltRange = panTiltRange != null;
			if(panTiltRange != null) {
				try {
					String panTiltXMin = getNodeValue(new String[]{"XRange","Min"},panTiltRange);
					String panTiltXMax = getNodeValue(new String[]{"XRange","Max"},panTiltRange);
					
					// The X bounds are assigned before the Y bounds are read, so a failure on Y
					// still leaves the parsed X values in place.
					profile.panTiltXMin = Double.parseDouble(panTiltXMin);
					profile.panTiltXMax = Double.parseDouble(panTiltXMax);
					
					String panTiltYMin = getNodeValue(new String[]{"YRange","Min"},panTiltRange);
					String panTiltYMax = getNodeValue(new String[]{"YRange","Max"},panTiltRange);
					
					profile.panTiltYMin = Double.parseDouble(panTiltYMin);
					profile.panTiltYMax = Double.parseDouble(panTiltYMax);
					
				} catch (Exception e) {
					Logger.error("Failed to parse PanTiltLimits!", e);
				}
			}
			
			Node zoomRange = getNode(new String[]{"ZoomLimits","Range"},ptzConfiguration);
			profile.zoomRange = zoomRange != null;
			if(zoomRange != null) {
				try {
					String zoomXMin = getNodeValue(new String[]{"XRange","Min"},zoomRange);
					String zoomXMax = getNodeValue(new String[]{"XRange","Max"},zoomRange);
					
					profile.zoomXMin = Double.parseDouble(zoomXMin);
					profile.zoomXMax = Double.parseDouble(zoomXMax);
				} catch (Exception e) {
					Logger.error("Failed to parse ZoomLimits!", e);
				}
			}

		}else {
			profile.ptzConfiguration = false;
		}
		
		return profile;
	}

	/**
	 * Builds "WIDTHxHEIGHT" strings from each ResolutionsAvailable under the element named by
	 * encoding, for example "640x480". Returns null when that element is absent. Any exception is
	 * logged and also yields null.
	 */
	public static ArrayList parseAvailableResolutions(Node parent, String encoding) {

		try {
			ArrayList list = new ArrayList();
			
			Node encodingNode = getNode(encoding, parent);
			if(encodingNode == null) {
				return null;
			}
			
			// When no ResolutionsAvailable exists, getNodes returns null, and the resulting
			// exception lands in the catch, so the method then returns null rather than an empty
			// list.
			NodeList resolutions = getNodes("ResolutionsAvailable", encodingNode);
			for(int i=0;i<resolutions.getLength();i++) {
					Node res = resolutions.item(i);
					String width = getNodeValue("Width", res);
					String height = getNodeValue("Height", res);
					list.add(width + "x" + height);
			}
			
			return list;
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			return null;
		}
			
	}

	/**
	 * Returns three parallel arrays of indexes, names and tokens; with two presets the result is
	 * {[0,1],[name0,name1],[token0,token1]}. Empty arrays are returned when there is no parent or
	 * no Preset.
	 */
	public static Object[] parseAvailablePresets(Node parent) {
		
		if(parent == null) {
			return new Object[]{new int[0],new String[0],new String[0]};
		}
		
		NodeList presets = getNodes("Preset", parent);
		if(presets == null || presets.getLength() == 0){
			return new Object[]{new int[0],new String[0],new String[0]};
		}
		
		int[] indexArr = new int[presets.getLength()];
		String[] nameArr = new String[presets.getLength()];
		String[] tokensArr = new String[presets.getLength()];
		
		for(int i=0;i<presets.getLength();i++) {
			Node preset = presets.item(i);
			String presetToken = getAttribute(preset,"token");
			String presetName = getNodeValue("Name", preset);
			indexArr[i] = i;
			nameArr[i] = presetName;
			tokensArr[i] = presetToken;
		}
		return new Object[]{indexArr,nameArr,tokensArr};
	}
	
	/**
	 * The parent must be an Element because of the cast. Returning null instead of an empty list
	 * lets callers test for absence with a single null check.
	 */
	public static NodeList getNodes(String tag, Node parent) {
		
		if(parent == null) {
			return null;
		}
		Element e = (Element) parent;
		NodeList children = e.getElementsByTagNameNS("*", tag);
		return children.getLength() == 0 ? null : children;
	}
	
	public static Node getNode(String tag, Node parent) {
		
		if(parent == null) {
			return null;
		}
		NodeList nl = getNodes(tag,parent);
		return nl == null ? null : nl.item(0);
	}
	
	/**
	 * An empty tag array returns the parent itself, and a null anywhere along the path stops the
	 * walk with null.
	 */
	public static Node getNode(String[] tags, Node parent) {
		
		Node tmp = parent;
		for(int i=0;i<tags.length;i++) {
			if(tmp == null) {
				return null;
			}
			tmp = getNode(tags[i],tmp);
		}
		return tmp;
	}
	
	/**
	 * Returns the value of the first child node, which is the text for a simple element. It is
	 * null for an empty element or when the first child is itself an element.
	 */
	public static String getNodeValue(String[] tags, Node parent) {
		
		Node node = getNode(tags, parent);
		if(node == null) {
			return null;
		}
		NodeList nl = node.getChildNodes();
		if(nl.getLength() == 0) {
			return null;
		}
		return nl.item(0).getNodeValue();
	}
	
	/**
	 * Same text extraction as the array version, but for a single tag found anywhere below the
	 * parent.
	 */
	public static String getNodeValue(String tag, Node parent) {
		Node node = getNode(tag, parent);
		if(node == null) {
			return null;
		}
		NodeList nl = node.getChildNodes();
		if(nl.getLength() == 0) {
			return null;
		}
		return nl.item(0).getNodeValue();
	}

	/**
	 * Yields null when the node is null, has no attributes, or lacks the named one, as with a
	 * profile without a token.
	 */
	public static String getAttribute(Node node,String attr) {
		
		if(node == null) {
			return null;
		}
		String attribute = null;
		if(node.hasAttributes()) {
			NamedNodeMap attrs = node.getAttributes();
			Node n = attrs.getNamedItem(attr);
			attribute = n == null ? null : n.getNodeValue();
		}
		return attribute;
	}
	
}
