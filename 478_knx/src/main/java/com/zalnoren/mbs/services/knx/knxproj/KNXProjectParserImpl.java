/*
 * Reads a KNX project archive (.knxproj, a ZIP) and builds a KNXProject that holds the device
 * instances and group addresses it describes. parseKnxProject first streams the project file that
 * has a matching .signature entry, using one shared pull parser. It descends into Area, Line and
 * DeviceInstance elements and collects group addresses into id-keyed maps, storing cross
 * references as raw ids. Only after that file is fully read does it resolve them: hardware files
 * are loaded once on first need, each referenced application program file is parsed on demand, and
 * com object definitions and group addresses are then linked into every com object instance. Every
 * step reads and writes the instance fields and reuses the one parser, so calls on one instance
 * must not overlap.
 */
package com.zalnoren.mbs.services.knx.knxproj;

import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the state of one parse in fields, so an instance parses one archive at a time; init clears
 * the results of the previous parse.
 */
class KNXProjectParserImpl {
	
	// .knxproj installation file constants 
	
	// main configuration file name in the .knxproj archive
	private static final String ZE_PROJECT = "/0.xml";
	/**
	 * Suffix of the hardware description files; the prefix before it names the folder whose
	 * '.signature' entry must also exist.
	 */
	private static final String ZE_HARDWARE = "/Hardware.xml";	
	/**
	 * The suffix lengths let the searches require a non-empty prefix: a name counts only if it is
	 * longer than the suffix.
	 */
	private static final int ZE_PROJECT_LEN = ZE_PROJECT.length();
	private static final int ZE_HARDWARE_LEN = ZE_HARDWARE.length();
	
	// file tags and attributes
	private static final String TAG_GROUP_ADDRESSES = "GroupAddresses";
	private static final String TAG_GROUP_ADDRESS = "GroupAddress";
	private static final String TAG_AREA = "Area";
	private static final String TAG_LINE = "Line";
	private static final String TAG_DEVICE_INSTANCE = "DeviceInstance";
	private static final String TAG_COM_OBJECT_INSTANCE_REFS = "ComObjectInstanceRefs";
	private static final String TAG_COM_OBJECT_INSTANCE_REF = "ComObjectInstanceRef";	
	private static final String TAG_CONNECTORS = "Connectors";
	private static final String TAG_SEND = "Send";
	private static final String TAG_RECEIVE = "Receive";		
	private static final String TAG_HARDWARE_2_PROGRAM = "Hardware2Program";
	private static final String TAG_APP_PROGRAM = "ApplicationProgram";
	private static final String TAG_APP_PROGRAM_REF = "ApplicationProgramRef";
	private static final String TAG_COM_OBJECT = "ComObject";
	private static final String TAG_COM_OBJECT_REF = "ComObjectRef";
	private static final String TAG_LANGUAGE = "Language";
	private static final String TAG_TRANSLATION_ELEMENT = "TranslationElement";
	private static final String TAG_TRANSLATION = "Translation";
	
	// file attributes
	private static final String ATTR_ID = "Id";
	private static final String ATTR_REF_ID = "RefId";
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_TEXT = "Text";
	private static final String ATTR_FUNC_TEXT = "FunctionText";
	private static final String ATTR_DESCRIPTION = "VisibleDescription";
	private static final String ATTR_PRIORITY = "Priority";
	private static final String ATTR_OBJECT_SIZE = "ObjectSize";
	private static final String ATTR_NUMBER = "Number";
	private static final String ATTR_ADDRESS = "Address";
	private static final String ATTR_DATAPOINT_TYPE = "DatapointType";
	private static final String ATTR_PRODUCT_REF_ID = "ProductRefId";
	private static final String ATTR_HARDWARE_2_PROGRAM_REF_ID = "Hardware2ProgramRefId";
	private static final String ATTR_GROUP_ADDRESS_REF_ID = "GroupAddressRefId";	
	
	// File attributes used for translations
	private static final String ATTR_DEFAULT_LANGUAGE = "DefaultLanguage";
	private static final String ATTR_IDENTIFIER = "Identifier";
	private static final String ATTR_ATTRIBUTE_NAME = "AttributeName";	
	
	// translations to this language are applied only if it is not the application program's default language
	private static final String DEFAULT_LANGUAGE_VALUE = "en-US";
	
	// File attributes used for the communication object flags
	private static final String ATTR_FLAGS[] = {
	    "CommunicationFlag",
	    "ReadFlag",
	    "WriteFlag",
	    "ReadOnInitFlag",
	    "TransmitFlag",
	    "UpdateFlag",
	};
	
	/**
	 * The archive being parsed, kept so that hardware and application program entries can be
	 * opened after the project file.
	 */
	private ZipFile zipFile;
	/**
	 * Non-directory entries keyed by full entry name, used for the suffix searches and for the
	 * '.signature' presence checks.
	 */
	private Map<String, ZipEntry> zipEntries;
	/**
	 * A single pull parser reused for every XML file; each setInput replaces the previous input,
	 * so one file must be finished before the next is opened.
	 */
	private XmlPullParser xmlParser;
	private KNXProject knxProject;
	
	// references to parsed data; used to properly structure the KNX elements
	private Map<String, GroupAddress> groupAddresses;
	private Map<String, DeviceInstance> devInstances;
	/**
	 * Null until parseHardwareEntries runs, and non-null afterwards even if empty, which marks the
	 * hardware files as already scanned.
	 */
	private Map<String, Hardware2Program> hardware2Programs;
	/**
	 * Application programs by Id; a key mapped to null marks a program that was looked up but not
	 * found, so it is not searched for again.
	 */
	private Map<String, ApplicationProgram>appPrograms;
	/**
	 * Holds both ComObject and ComObjectRef definitions under their own Id, across all parsed
	 * application programs; instance references and translations look up either kind here.
	 */
	private Map<String, ComObject> comObjects;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(KNXProjectParserImpl.class);
	/**
	 * A separate logger for timing output, so measurements can be switched on apart from the parse
	 * trace.
	 */
	private static final Logger LOGGER_MEASUREMENTS = LoggerFactory.getLogger(KNXProjectParserImpl.class.getName() + "-Measurements");
	
	/**
	 * Resets only the parse results; zipFile and zipEntries are set by the caller just before this
	 * runs.
	 */
	private void init() {
		knxProject = null;
		hardware2Programs = null;
		appPrograms = null;
		comObjects = null;
		devInstances = null;
		groupAddresses = null;
	}
	
	/**
	 * Throws IOException when no project file with a matching signature entry exists; XML errors
	 * and the uncaught number parsing of group addresses also propagate to the caller.
	 */
	public KNXProject parseKnxProject(final ZipFile zipFile) throws IOException, XmlPullParserException {
		this.zipFile = zipFile;
		// Entries are indexed before any search so that the suffix and signature lookups are map
		// operations.
		zipEntries = getZipEntries(zipFile);
		init();
		
		ZipEntry knxProjectEntry = getKnxProjectEntry();
		if (knxProjectEntry == null) {
			throw new IOException("Cannot find KNX project installation file");
		}
		LOGGER.debug("[KNXProjectParser] KNX Project entry: {}.", knxProjectEntry);
		
		// The input is read as UTF-8; getInputStream has already skipped a leading byte order mark
		// if there was one.
		xmlParser = XmlPullParserFactory.newInstance().newPullParser();
		xmlParser.setInput(getInputStream(zipFile, knxProjectEntry), "UTF-8");
		
		// get the main project data
		long start = Time.getTick();
		// Top-level scan. Each handler consumes its element up to its own end tag, so elements
		// inside an Area never reach this loop, and a DeviceInstance seen here lies outside any
		// Line.
		for (int xmlEvent = xmlParser.getEventType(); xmlEvent != XmlPullParser.END_DOCUMENT; xmlEvent = xmlParser.next()) {
			if (xmlEvent == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_AREA.equals(tagName)) {
					// Area
					parseArea();
				} else if (TAG_DEVICE_INSTANCE.equals(tagName)) {
					// devices that are not in any line
					parseDeviceInstance(-1, -1);
				} else if (TAG_GROUP_ADDRESSES.equals(tagName)) {
					// Group addresses
					parseGroupAddresses();
				}
			}
		}
		long end = Time.getTick();
		if (LOGGER_MEASUREMENTS.isDebugEnabled()) {
			LOGGER_MEASUREMENTS.debug("[KNXProjectParser][Measurements] Parsing project installation file took {} ms.", String.valueOf(end - start));
		}
		
		LOGGER.debug("[KNXProjectParser] GroupAddresses: {} = {}.", groupAddresses != null ? String.valueOf(groupAddresses.size()) : "0", groupAddresses);
		LOGGER.debug("[KNXProjectParser] DeviceInstances: {} = {}.", devInstances != null ? String.valueOf(devInstances.size()) : "0", devInstances);
		
		// Resolution has to wait until here, because loading hardware or application program files
		// calls setInput on the shared parser, which would abandon the project file.
		if (devInstances != null) {
			// resolve the hardware and application programs of the device instances,
			// after the project installation file is fully processed
			for (DeviceInstance deviceInstance : devInstances.values()) {
				// Devices without a Hardware2ProgramRefId never trigger the hardware scan.
				if (deviceInstance.hardware2PrgRef != null) {					
					// load the list of hardware programs on first need
					if (hardware2Programs == null) {
						// Scans every signed Hardware.xml once; later devices reuse the same map.
						parseHardwareEntries();
					}					
					deviceInstance.hardware2Prg = hardware2Programs.get(deviceInstance.hardware2PrgRef);
					if (deviceInstance.hardware2Prg == null) {
						debugAttribute(TAG_DEVICE_INSTANCE, ATTR_HARDWARE_2_PROGRAM_REF_ID, "Cannot find " + TAG_HARDWARE_2_PROGRAM + " definition: " + deviceInstance.hardware2PrgRef);
					} else {
						// A Hardware2Program can be shared by several devices; once its appPrg is
						// set, later devices skip the lookup.
						if (deviceInstance.hardware2Prg.appPrgRef != null && deviceInstance.hardware2Prg.appPrg == null) {
							if (appPrograms == null) {
								appPrograms = new HashMap<String, ApplicationProgram>();
							}
							// containsKey is also true for ids whose earlier search failed,
							// because parseApplicationProgram stores null first; such ids are not
							// searched for again.
							if (!appPrograms.containsKey(deviceInstance.hardware2Prg.appPrgRef)) {
								parseApplicationProgram(deviceInstance.hardware2Prg.appPrgRef);								
							}
							// This can also pick up a null placeholder, which leads to the debug
							// message below.
							deviceInstance.hardware2Prg.appPrg = appPrograms.get(deviceInstance.hardware2Prg.appPrgRef);
							if (deviceInstance.hardware2Prg.appPrg == null) {
								debugAttribute(TAG_APP_PROGRAM_REF, ATTR_REF_ID, "Cannot find " + TAG_APP_PROGRAM + " definition: " + deviceInstance.hardware2Prg.appPrgRef);
							}
						}
					}
				}
			}
			LOGGER.debug("[KNXProjectParser] ApplicationPrograms: {} = {}.", appPrograms != null ? String.valueOf(appPrograms.size()) : "0", appPrograms);
			LOGGER.debug("[KNXProjectParser] ComObjects: {} = {}.", comObjects != null ? String.valueOf(comObjects.size()) : "0", comObjects);
			
			// set the com objects definitions in the device instances
			start = Time.getTick();
			// Second pass, run after every needed application program has been loaded, so
			// comObjects holds all the definitions the instances may reference.
			for (DeviceInstance deviceInstance : devInstances.values()) {
				if (deviceInstance.comObjInstances != null) {
					for (int i = 0, size = deviceInstance.comObjInstances.size(); i < size; i++ ) {
						ComObjectInstance comObjInst = deviceInstance.comObjInstances.get(i);						
						// comObjects stays null when no application program with com objects was
						// parsed.
						ComObject comObject = comObjects != null ? comObjects.get(comObjInst.comObjId) : null;
						if (comObject == null) {
							debugAttribute(TAG_COM_OBJECT_INSTANCE_REF, ATTR_REF_ID, "Cannot find " + TAG_COM_OBJECT + " definition: " + comObjInst.comObjId);
						} else {
							// The instance gets its own id: getId(), an underscore, then the
							// referenced id. For example, getId() D1 and ref O-3 give D1_O-3, so
							// instances of one definition on different devices stay distinct.
							comObjInst.comObject = createComObjectInstance(deviceInstance.getId() + "_" + comObjInst.comObjId, comObject, comObjInst.comObjAttrs);							
						}
						if (comObjInst.groupAddresses != null) {
							// replace the group address ids with the parsed group addresses
							for (int ii = 0, length = comObjInst.groupAddresses.size(); ii < length; ii++) {
								String addrId = (String) comObjInst.groupAddresses.get(ii);
								// Ids are replaced in place, keeping the list's order and size; an
								// id with no parsed group address becomes a null element.
								comObjInst.groupAddresses.set(ii, groupAddresses != null ? groupAddresses.get(addrId) : null);
							}
						}
					}
				}
			}
		}
		
		end = Time.getTick();
		if (LOGGER_MEASUREMENTS.isDebugEnabled()) {
			LOGGER_MEASUREMENTS.debug("[KNXProjectParser][Measurements] Updating com objects instances took {} ms.", String.valueOf(end - start));
		}
		
		knxProject = new KNXProject();
		// values() returns live views of the maps rather than copies; both fields stay null when
		// nothing of that kind was parsed.
		knxProject.deviceInstances = devInstances != null ? devInstances.values() : null;
		knxProject.groupAddresses = groupAddresses != null ? groupAddresses.values() : null;
		return knxProject;
	}
	
	/**
	 * Parses an Area element and the device instances in its lines.
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException 
	 */
	private void parseArea() throws XmlPullParserException, IOException {
		// This is -1 when Address is missing, not a number or outside 0..15; devices in such an
		// area then get no physical address.
		int areaAddress = getIntAttribute(xmlParser, ATTR_ADDRESS, 0, 15);
		// Only Line children are handled; the method returns at the Area end tag, leaving the
		// parser just past this area.
		for (int event = xmlParser.next(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_LINE.equals(tagName)) {
					parseLine(areaAddress);
				}
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_AREA.equals(tagName)) {
					return;
				}				
			}			
		}
	}
	
	/**
	 * Reads the DeviceInstance children of a Line and passes the area and line address to each; it
	 * returns at the first Line end tag it meets.
	 */
	private void parseLine(int areaAddress) throws XmlPullParserException, IOException {
		int lineAddress = getIntAttribute(xmlParser, ATTR_ADDRESS, 0, 15);
		for (int event = xmlParser.next(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_DEVICE_INSTANCE.equals(tagName)) {
					parseDeviceInstance(areaAddress, lineAddress);
				}
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_LINE.equals(tagName)) {
					return;
				}				
			}
		}
	}
	
	/**
	 * Called with the parser on a DeviceInstance start tag. It always reads up to the matching end
	 * tag, even when Id is missing, so the caller's loop stays in step. An area and line of -1
	 * mean the device is not inside a line.
	 */
	private void parseDeviceInstance(int areaAddress, int lineAddress) throws XmlPullParserException, IOException {
		String id = xmlParser.getAttributeValue(null, ATTR_ID);
		DeviceInstance deviceInstance = null;
		
		if (id == null) {
			debugAttribute(TAG_DEVICE_INSTANCE, ATTR_ID, "Missing device instance id");
		} else {		
			deviceInstance = new DeviceInstance();
			deviceInstance.id = id;
			deviceInstance.name = xmlParser.getAttributeValue(null, ATTR_NAME);
			
			if (areaAddress != -1 && lineAddress != -1) {
				// the physical address is set only if the device is in a line, i.e. areaAddress and lineAddress are valid data  
				
				// device physical address
				int deviceAddress = getIntAttribute(xmlParser, ATTR_ADDRESS, 0, 255);  
				// A -1 from getIntAttribute marks a missing or out-of-range device number; the
				// whole address is then -1 rather than a partial value.
				if (deviceAddress != -1) {				
					deviceInstance.address = ((areaAddress & 0x0F) << 12) | ((lineAddress & 0x0F) << 8) | (deviceAddress & 0xFF);					
				} else {
					deviceInstance.address = -1;
				}
			}
			
			// reference to the product of the device
			deviceInstance.productRef = xmlParser.getAttributeValue(null, ATTR_PRODUCT_REF_ID);		
			// -1 remains when ProductRefId is missing or malformed; for a bad value
			// parseManufacturerId throws an IllegalArgumentException, which is caught below.
			deviceInstance.manufacturerId = -1;
			if (deviceInstance.productRef == null) {
				debugAttribute(TAG_DEVICE_INSTANCE, ATTR_PRODUCT_REF_ID, "Missing attribute value");
			} else {
				// e.g. M-006E_H-0071-001-0B42_A-0400-02-0000,
				// the manufacturer ID is the hex value after "M-"
				try {					
					deviceInstance.manufacturerId = parseManufacturerId(deviceInstance.productRef);
				} catch (RuntimeException e) {
					debugAttribute(TAG_DEVICE_INSTANCE, ATTR_PRODUCT_REF_ID, e.getMessage());
				}
			}
			deviceInstance.hardware2PrgRef = xmlParser.getAttributeValue(null, ATTR_HARDWARE_2_PROGRAM_REF_ID);
			// Every other attribute becomes a read-only property; the internal attributes are
			// filtered out by isDeviceInstanceProperty.
			deviceInstance.properties = getDeviceInstanceProperties(xmlParser);
		}
		
		for (int event = xmlParser.next(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				// Com object refs are skipped for a device without an Id, but the loop still walks
				// through them.
				if (deviceInstance != null && TAG_COM_OBJECT_INSTANCE_REFS.equals(tagName)) {					
					parseComObjectInstanceRefs(deviceInstance);
				}
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_DEVICE_INSTANCE.equals(tagName)) {
					// The first DeviceInstance end tag ends this device; child elements with other
					// names are simply consumed by the loop.
					break;
				}				
			}
		}
		
		// registers the parsed device info
		if (deviceInstance != null) {
			if (devInstances == null) {
				devInstances = new HashMap<String, DeviceInstance>();
			}
			// A later device with the same Id replaces the earlier one.
			devInstances.put(deviceInstance.id, deviceInstance);
		}
	}
	
	/**
	 * Called on a ComObjectInstanceRefs start tag and returns at its end tag. Each
	 * ComObjectInstanceRef builds one ComObjectInstance, kept only when its end tag is reached
	 * with a RefId present. A Connectors tag opens a group address list, and each Send or Receive
	 * inside it adds an address id.
	 */
	private void parseComObjectInstanceRefs(DeviceInstance deviceInstance) throws XmlPullParserException, IOException {		
		int event = xmlParser.next();
		// Replaces any list left by an earlier ComObjectInstanceRefs of the same device.
		deviceInstance.comObjInstances = new ArrayList<>(3);
		
		ComObjectInstance comObjInst = null;
		for (; event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();				
				if (TAG_COM_OBJECT_INSTANCE_REF.equals(tagName)) {
					String refId = xmlParser.getAttributeValue(null, ATTR_REF_ID);
					if (refId == null) {
						debugAttribute(TAG_COM_OBJECT_INSTANCE_REF, ATTR_REF_ID, "Missing com object ref id");
					} else {
						comObjInst = new ComObjectInstance();
						comObjInst.comObjId = refId;
						int attrCount = xmlParser.getAttributeCount();
						// All attributes are copied, RefId included, so createComObjectInstance
						// can override any definition field; when RefId is the only attribute, the
						// map stays null.
						if (attrCount > 1) { // there are attributes besides RefId
							comObjInst.comObjAttrs = new HashMap<String, String>();
							for (int i = 0; i < attrCount; i++) {
								comObjInst.comObjAttrs.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
							}
						}
					}
				}
				else if (TAG_CONNECTORS.equals(tagName)) {
					if (comObjInst != null) {
						// Send and Receive are recorded only after a Connectors start tag has
						// created this list.
						comObjInst.groupAddresses = new ArrayList<>(1);
					}
				}
				else if ((TAG_SEND.equals(tagName) || TAG_RECEIVE.equals(tagName)) && comObjInst != null && comObjInst.groupAddresses != null) {
					String addrId = xmlParser.getAttributeValue(null, ATTR_GROUP_ADDRESS_REF_ID);
					if (addrId == null) {
						debugAttribute(tagName, ATTR_GROUP_ADDRESS_REF_ID, "Missing group address ref id");						
					} else {
						// the send addresses are put always first in the array;
						if (TAG_SEND.equals(tagName)) {
							// Each Send is inserted at the front, so later sends come before
							// earlier ones: Send A, Receive B, Send C gives [C, A, B].
							comObjInst.groupAddresses.add(0, addrId);
						} else {
							comObjInst.groupAddresses.add(addrId);
						}						
					}
				}
				
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_COM_OBJECT_INSTANCE_REFS.equals(tagName)) {
					return;
				}
				if (TAG_COM_OBJECT_INSTANCE_REF.equals(tagName)) {					
					if (comObjInst != null) {
						deviceInstance.comObjInstances.add(comObjInst);
					}
					// Reset so that Connectors, Send or Receive tags outside a ref are ignored.
					comObjInst = null;
				}
			}
			
		}
	}
	
	/**
	 * Collects the non-empty attributes other than the internal ones. It returns an unmodifiable
	 * map, or null instead of an empty map when no attribute qualifies.
	 */
	private static Map<String, String> getDeviceInstanceProperties(XmlPullParser xmlParser) {
		Map<String, String> props = null;
		int attrCount = xmlParser.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = xmlParser.getAttributeName(i);
			if (isDeviceInstanceProperty(attrName)) {
				String attrValue = xmlParser.getAttributeValue(i);
				if (attrValue != null && attrValue.length() > 0) {
					if (props == null) {
						props = new HashMap<String, String>();
					}
					props.put(attrName, attrValue);
				}
			}
		}
		return props != null ? Collections.unmodifiableMap(props) : null;
	}
	
	/**
	 * Id, Name, Address, ProductRefId and Hardware2ProgramRefId are read into dedicated fields, so
	 * only other attribute names count as properties.
	 */
	private static boolean isDeviceInstanceProperty(final String attrName) {
		boolean isInternal =					
			// device instance internal attributes
			ATTR_ID.equals(attrName) ||
			ATTR_NAME.equals(attrName) ||
			ATTR_ADDRESS.equals(attrName) ||
			ATTR_PRODUCT_REF_ID.equals(attrName) ||
			ATTR_HARDWARE_2_PROGRAM_REF_ID.equals(attrName);
		
		return !isInternal;
	}
	
	/**
	 * Reads GroupAddress children until the GroupAddresses end tag. Address goes through
	 * Integer.parseInt without a catch, so a missing or non-numeric value throws and ends
	 * parseKnxProject.
	 */
	private void parseGroupAddresses() throws XmlPullParserException, IOException {
		for (int event = xmlParser.next(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_GROUP_ADDRESS.equals(tagName)) {
					String id = xmlParser.getAttributeValue(null, ATTR_ID);
					if (id != null) {
						GroupAddress ga = new GroupAddress();
						ga.id = id;
						ga.name = xmlParser.getAttributeValue(null, ATTR_NAME);
						ga.address = Integer.parseInt(xmlParser.getAttributeValue(null, ATTR_ADDRESS));
						// Null when the type attribute is absent, blank or not recognised.
						ga.dpt = getDatapointType(xmlParser.getAttributeValue(null, ATTR_DATAPOINT_TYPE));
						
						if (groupAddresses == null) {
							groupAddresses = new HashMap<String, GroupAddress>();
						}
						// A repeated Id replaces the earlier group address.
						groupAddresses.put(ga.id, ga);
					} else {
						debugAttribute(TAG_GROUP_ADDRESS, ATTR_ID, "Missing group address id");
					}
				}
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_GROUP_ADDRESSES.equals(tagName)) {
					return;
				}
			}
		}
	}
	
	/**
	 * Returns the attribute as an int within [min, max], or -1 when it is missing, not a number or
	 * out of range, logging the element name and Id. -1 lies outside every range used here, since
	 * each min is 0.
	 */
	private static int getIntAttribute(XmlPullParser xmlParser, String attr, int min, int max) {
		String value = xmlParser.getAttributeValue(null, attr);
		try {
			if (value == null) {				
				debugAttribute(xmlParser.getName() + " " + xmlParser.getAttributeValue(null, ATTR_ID), attr, "Missing attribute value");
				return -1;
			}
			int x = Integer.parseInt(value);
			if (x >= min && x <= max) {
				return x;
			} else {
				debugAttribute(xmlParser.getName() + " " + xmlParser.getAttributeValue(null, ATTR_ID), attr, "Attribute value not in range [" + min + ".." + max + "]: " + value);
			}
		}
		catch (NumberFormatException nfe) {
			debugAttribute(xmlParser.getName() + " " + xmlParser.getAttributeValue(null, ATTR_ID), attr, "Invalid attribute value: " + value);
		}
		return -1;
	}
	
	/**
	 * Tries the trimmed string first, then the part before the first whitespace, so 'DPST-5-1
	 * time' falls back to 'DPST-5-1'. Null for null, blank or unmatched input.
	 */
	private static DatapointType getDatapointType(String dptString) {
		if (dptString == null) {
			return null;
		}
		
		dptString = dptString.trim();
		if (dptString.length() == 0) {
			return null;
		}
		
		// e.g. DPT-9
		DatapointType result = DatapointType.getDatapointType(dptString);
		if (result != null) {
			return result;
		}
		
		// e.g. DPST-5-1 time
		int len = dptString.length();
		for (int i = 0; i < len; i++) {
			if (Character.isWhitespace(dptString.charAt(i))) {
				return DatapointType.getDatapointType(dptString.substring(0, i));
			}
		}			
		return null;
	}
	
	/**
	 * Collects the Hardware2Program entries from every '<prefix>/Hardware.xml' whose
	 * '<prefix>.signature' entry exists. The map is created before the scan, so it is non-null
	 * even when no file qualifies.
	 */
	private void parseHardwareEntries() throws XmlPullParserException, IOException {
		hardware2Programs = new HashMap<String, Hardware2Program>();
		for (Map.Entry<String, ZipEntry> entry : zipEntries.entrySet()) {
			String name = entry.getKey();
			if (name.endsWith(ZE_HARDWARE) && name.length() > ZE_HARDWARE_LEN) {				
				// For 'X/Hardware.xml' this yields 'X', and 'X.signature' must then exist.
				String manufacturerId = name.substring(0, name.length() - ZE_HARDWARE_LEN);
				LOGGER.debug("[KNXProjectParser] Manufacturer ID: {}.", manufacturerId);
				if (zipEntries.containsKey(manufacturerId + ".signature")) {											
					long start = Time.getTick();
					parseHardwareEntry(entry.getValue());					
					long end = Time.getTick();
					if (LOGGER_MEASUREMENTS.isDebugEnabled()) {
						LOGGER_MEASUREMENTS.debug("[KNXProjectParser][Measurements] Parsing file {} took {} ms.", name, String.valueOf(end - start));
					}
				}
			}
		}
		LOGGER.debug("[KNXProjectParser] Hardware: {}.", hardware2Programs);
	}
	
	/**
	 * Switches the shared parser to this entry. Each Hardware2Program with an Id is stored at its
	 * end tag, together with the RefId of the first ApplicationProgramRef found inside it; later
	 * refs in the same element are ignored.
	 */
	private void parseHardwareEntry(ZipEntry hardwareEntry) throws XmlPullParserException, IOException {
		xmlParser.setInput(getInputStream(zipFile, hardwareEntry), "UTF-8");
		
		int xmlEvent = xmlParser.getEventType();
		Hardware2Program hardware2Program = null;
		
		for (; xmlEvent != XmlPullParser.END_DOCUMENT; xmlEvent = xmlParser.next()) {
			if (xmlEvent == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_HARDWARE_2_PROGRAM.equals(tagName)) {
					String id = xmlParser.getAttributeValue(null, ATTR_ID);					
					if (id != null) {
						hardware2Program = new Hardware2Program();
						hardware2Program.id = id;
					} else {
						debugAttribute(TAG_HARDWARE_2_PROGRAM, ATTR_ID, "Missing hardware2program id");
					}					
				} else {							
					if (hardware2Program != null) {
						if (TAG_APP_PROGRAM_REF.equals(tagName) && hardware2Program.appPrgRef == null) {
							hardware2Program.appPrgRef = xmlParser.getAttributeValue(null, ATTR_REF_ID);
						}
					}						
				}
			}
			else if (xmlEvent == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_HARDWARE_2_PROGRAM.equals(tagName) && hardware2Program != null) {
					hardware2Programs.put(hardware2Program.id, hardware2Program);
				}
			}
		}
	}
	
	/**
	 * Stores null under the id first, so a program whose file is missing stays recorded as absent.
	 * It looks for '<prefix>/<id>.xml' with a matching '<prefix>.signature' and parses only the
	 * first such entry in map iteration order.
	 */
	private void parseApplicationProgram(final String appProgramId) throws XmlPullParserException, IOException {		
		appPrograms.put(appProgramId, null);
		String zeName = "/" + appProgramId + ".xml";
		int zeNameLenght = zeName.length();
		for (Map.Entry<String, ZipEntry> entry : zipEntries.entrySet()) {
			String name = entry.getKey();
			// The length check requires a non-empty prefix before '/<id>.xml'.
			if (name.endsWith(zeName) && name.length() > zeNameLenght) {
				String manufacturerId = name.substring(0, name.length() - zeNameLenght);
				LOGGER.debug("[KNXProjectParser] Manufacturer ID: {}.", manufacturerId);
				if (zipEntries.containsKey(manufacturerId + ".signature")) {
					long start = Time.getTick();
					// Overwrites the placeholder, possibly with null when the file has no
					// ApplicationProgram element with an Id.
					appPrograms.put(appProgramId, parseApplicationProgram(entry.getValue()));					
					long end = Time.getTick();
					if (LOGGER_MEASUREMENTS.isDebugEnabled()) {
						LOGGER_MEASUREMENTS.debug("[KNXProjectParser][Measurements] Parsing app program file {} took {} ms.", entry.getValue(), String.valueOf(end - start));
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Reads one application program file. ComObject definitions are built as they appear. A
	 * ComObjectRef needs its referenced ComObject already in comObjects, so refs placed before
	 * their definition are rejected. A Language block can rewrite texts through applyTranslation
	 * while the scan continues.
	 */
	private ApplicationProgram parseApplicationProgram(final ZipEntry hardwareEntry) throws XmlPullParserException, IOException {
		xmlParser.setInput(getInputStream(zipFile, hardwareEntry), "UTF-8");
		
		int xmlEvent = xmlParser.getEventType();
		ApplicationProgram appProgram = null;
		String appDefaultLanguage = null;
		List<ComObject> comObjectRefs = null; // the list comObjects references is used to apply the program translations to them
		
		for (; xmlEvent != XmlPullParser.END_DOCUMENT; xmlEvent = xmlParser.next()) {
			if (xmlEvent == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_APP_PROGRAM.equals(tagName)) {
					String id = xmlParser.getAttributeValue(null, ATTR_ID);					
					if (id == null) {
						debugAttribute(TAG_APP_PROGRAM, ATTR_ID, "Missing application program id");
					} else {
						appProgram = new ApplicationProgram();
						appProgram.id = id;
						appProgram.name = xmlParser.getAttributeValue(null, ATTR_NAME);
						appProgram.comObjects = new ArrayList<>();
						appDefaultLanguage = xmlParser.getAttributeValue(null, ATTR_DEFAULT_LANGUAGE); 
					}
				}
				else if (TAG_COM_OBJECT.equals(tagName)) {
					if (appProgram != null) {
						String id = xmlParser.getAttributeValue(null, ATTR_ID);
						ComObject comObject = null;
						if (id == null) {
							debugAttribute(TAG_COM_OBJECT, ATTR_ID, "Missing com object id");
						} else {
							comObject = createComObject(id);
							if (comObjects == null) {
								comObjects = new HashMap<String, ComObject>();
							}
							comObjects.put(comObject.id, comObject);
						}
						// The list gets a null element when the com object Id is missing.
						appProgram.comObjects.add(comObject);
					}
				}
				else if (TAG_COM_OBJECT_REF.equals(tagName)) {
					if (appProgram != null) {
						String id = xmlParser.getAttributeValue(null, ATTR_ID);
						String refId = xmlParser.getAttributeValue(null, ATTR_REF_ID);
						if (id == null) {
							debugAttribute(TAG_COM_OBJECT_REF, ATTR_ID, "Missing com object id");
						} else if (refId == null) {
							debugAttribute(TAG_COM_OBJECT_REF, ATTR_ID, "Missing com object ref id");
						} else {
							if (comObjects != null && comObjects.containsKey(refId)) {
								ComObject refComObject = comObjects.get(refId); 
								ComObject comObjectRef = createComObjectRef(id, refComObject);
								// Refs share comObjects with the definitions, so a
								// ComObjectInstanceRef or a TranslationElement can point at
								// either.
								comObjects.put(id, comObjectRef);
								if (comObjectRefs == null) {
									comObjectRefs = new ArrayList<ComObject>();
								}
								// Refs are kept aside so that their applyTranslation is called
								// only after the whole file, Language blocks included, has been
								// read.
								comObjectRefs.add(comObjectRef);
							} else {
								debugAttribute(TAG_COM_OBJECT_REF, ATTR_ID, "Invalid com object ref id: " + refId);
							}
						}
					}
				}
				else if (TAG_LANGUAGE.equals(tagName)) {
					// translate together comObjects and comObjectRefs
					if (!DEFAULT_LANGUAGE_VALUE.equals(appDefaultLanguage) && DEFAULT_LANGUAGE_VALUE.equals(xmlParser.getAttributeValue(null, ATTR_IDENTIFIER))) {						
						// Runs only for an en-US Language block, and only when the program's
						// DefaultLanguage is something else, including a missing one;
						// applyTranslation consumes the block up to its end tag.
						long start = Time.getTick();
						applyTranslation();
						long end = Time.getTick();
						if (LOGGER_MEASUREMENTS.isDebugEnabled()) {
							LOGGER_MEASUREMENTS.debug("[KNXProjectParser][Measurements] Translation took {} ms.", String.valueOf(end - start));
						}
					}
				}
			}
		}
		
		// apply the translations to the comObjectRefs
		if (comObjectRefs != null) {
			for (ComObject comObjectRef : comObjectRefs) {
				// Called once per ref, after the whole file has been scanned.
				comObjectRef.applyTranslation();
			}
		}		
		return appProgram;
	}
	
	/**
	 * Called on a Language start tag and returns at its end tag. Each TranslationElement selects
	 * by RefId the com object or ref to update, and its Translation children set one field each;
	 * elements whose RefId is not in comObjects are skipped.
	 */
	private void applyTranslation() throws XmlPullParserException, IOException {
		int event = xmlParser.next();
		
		ComObject comObject = null; // the current comObject which must be translated
		for (; event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_TRANSLATION_ELEMENT.equals(tagName)) {
					String refId = xmlParser.getAttributeValue(null, ATTR_REF_ID);
					if (refId == null) {
						debugAttribute(TAG_TRANSLATION_ELEMENT, ATTR_REF_ID, "Missing translation element ref id");
					} else {						
						comObject = comObjects != null ? comObjects.get(refId) : null; 
					}
				}
				else if (TAG_TRANSLATION.equals(tagName)) {
					if (comObject != null) {
						applyComObjectTranslation(comObject, xmlParser.getAttributeValue(null, ATTR_ATTRIBUTE_NAME), xmlParser.getAttributeValue(null, ATTR_TEXT));
					}
				}
			}
			else if (event == XmlPullParser.END_TAG) {
				String tagName = xmlParser.getName();
				if (TAG_LANGUAGE.equals(tagName)) {
					return;
				}
				if (TAG_TRANSLATION_ELEMENT.equals(tagName)) {
					// Cleared so that Translation tags outside an element do not reach the
					// previous object.
					comObject = null;
				}
			}
		}
	}
	
	/**
	 * Sets the field named by AttributeName (Text, FunctionText, Name or VisibleDescription);
	 * other names and null inputs change nothing.
	 */
	private static void applyComObjectTranslation(final ComObject comObject, final String attrName, final String text) {
		if (attrName == null || text == null) {
			return;
		}
		if (attrName.equals(ATTR_TEXT)) {
			comObject.text = text;
		}
		else if (attrName.equals(ATTR_FUNC_TEXT)) {
			comObject.funcText = text;
		}
		else if (attrName.equals(ATTR_NAME)) {
			comObject.name = text;
		}
		else if (attrName.equals(ATTR_DESCRIPTION)) {
			comObject.description = text;
		}		
	}
	
	/**
	 * Constructs and sets com object definition from a knx project application program file. 
	 * 
	 * @param id - com object id
	 * @return the com object
	 */
	private ComObject createComObject(String id) {
		ComObject comObject = new ComObject();
		comObject.id = id;		
		comObject.name = xmlParser.getAttributeValue(null, ATTR_NAME);
		// -1 when Number is missing, negative or not a number.
		comObject.number = getIntAttribute(xmlParser, ATTR_NUMBER, 0, Integer.MAX_VALUE);
		comObject.text = xmlParser.getAttributeValue(null, ATTR_TEXT);
		comObject.funcText = xmlParser.getAttributeValue(null, ATTR_FUNC_TEXT);
		comObject.description = xmlParser.getAttributeValue(null, ATTR_DESCRIPTION);
		comObject.dpt = getDatapointType(xmlParser.getAttributeValue(null, ATTR_DATAPOINT_TYPE));
		
		// e.g. "4 Bytes"
		String sizeString = xmlParser.getAttributeValue(null, ATTR_OBJECT_SIZE);
		try {
			// -1 when ObjectSize is absent; on a bad value the field is left as the constructor
			// set it.
			comObject.sizeInBits = sizeString == null ? -1 : parseComObjectSize(sizeString);
		} catch (Exception e) {
			debugAttribute(TAG_COM_OBJECT, ATTR_OBJECT_SIZE, "Invalid object size value: " + sizeString);
		}
		
		// e.g. "High"
		String prioString = xmlParser.getAttributeValue(null, ATTR_PRIORITY);
		// Anything other than High or Alert, including a missing attribute, gives 0.
		if ("High".equals(prioString)) {
			comObject.priority = 1;
		} else if ("Alert".equals(prioString)) {
			comObject.priority = 2;						
		} else {
			comObject.priority = 0;
		}
		
		// optional flag attributes; "Enabled" sets and "Disabled" clears the flag bit
		int i = 0, mask = 4;
		do {			
			String flagString = xmlParser.getAttributeValue(null, ATTR_FLAGS[i]); // optional
			if ("Enabled".equals(flagString)) {
				comObject.flags |= mask;
			} else if ("Disabled".equals(flagString)) {
				comObject.flags &= ~mask;
			}
		} while (++i < ATTR_FLAGS.length && (mask <<= 1) != 0);
		return comObject;
	}
	
	/**
	 * Builds a ComObjectRef from refComObject and overrides only the fields whose attributes are
	 * present and valid, so absent attributes keep what the constructor gave. Unlike
	 * createComObject, a missing or unknown Priority leaves the priority unchanged.
	 */
	private ComObject createComObjectRef(String id, ComObject refComObject) {
		ComObject comObject = new ComObject(id, refComObject);
		String valueString = xmlParser.getAttributeValue(null, ATTR_NAME);
		if (valueString != null) {
			comObject.name = valueString;
		}
		valueString = xmlParser.getAttributeValue(null, ATTR_NUMBER);
		if (valueString != null) {
			try {
				int x = Integer.parseInt(valueString);
				// A negative or unparsable Number is ignored rather than stored as -1.
				if (x >= 0) {
					comObject.number = x;
				}
			} catch (NumberFormatException nfe) {				
			}
		}
		valueString = xmlParser.getAttributeValue(null, ATTR_TEXT);
		if (valueString != null) {
			comObject.text = valueString;
		}
		valueString = xmlParser.getAttributeValue(null, ATTR_FUNC_TEXT);
		if (valueString != null) {
			comObject.funcText = valueString;
		}
		valueString = xmlParser.getAttributeValue(null, ATTR_DESCRIPTION);		
		if (valueString != null) {
			comObject.description = valueString;
		}		
		DatapointType dpt = getDatapointType(xmlParser.getAttributeValue(null, ATTR_DATAPOINT_TYPE));
		if (dpt != null) {
			comObject.dpt = dpt;
		}
		String sizeString = xmlParser.getAttributeValue(null, ATTR_OBJECT_SIZE);
		// A bad size only logs the exception message and keeps the previous size.
		if (sizeString != null) {
			try {
				// value is in bits or bytes
				comObject.sizeInBits = parseComObjectSize(sizeString);
			} catch (Exception e) {				
				debugAttribute(comObject.id, ATTR_OBJECT_SIZE, e.getMessage()); 
			}
		}
		String prioString = xmlParser.getAttributeValue(null, ATTR_PRIORITY);
		if (prioString != null) {
			if ("High".equals(prioString)) {
				comObject.priority = 1;
			} else if ("Alert".equals(prioString)) {
				comObject.priority = 2;						
			} else if ("Low".equals(prioString)) {
				comObject.priority = 0;		
			}
		}
		
		// Same bit layout as in createComObject; a flag attribute with any value other than
		// Enabled or Disabled leaves its bit as it was.
		int i = 0, mask = 4;
		do {			
			String flagString = xmlParser.getAttributeValue(null, ATTR_FLAGS[i]); // optional
			if (flagString != null) {
				if ("Enabled".equals(flagString)) {
					comObject.flags |= mask;
				} else if ("Disabled".equals(flagString)) {
					comObject.flags &= ~mask;
				}
			}
		} while (++i < ATTR_FLAGS.length && (mask <<= 1) != 0);		
		return comObject;
	}
	
	/**
	 * Constructs and sets com object instance definition from a knx project application program file.
	 * The fields which are not set by the attributes are taken from the referenced com object.  
	 * 
	 * @param id - com object instance id
	 * @param refComObject - com object instance reference
	 * @param attributes - com object instance attributes
	 * @return the com object instance
	 */
	private static ComObject createComObjectInstance(String id, ComObject refComObject, Map<String, String> attributes) {		
		ComObject comObject = new ComObject(id, refComObject);
		// applyTranslation runs before the overrides, so the instance's own attributes win over
		// anything it sets.
		comObject.applyTranslation();
		// A ref with only RefId has no attribute map, so the instance keeps the definition's
		// values.
		if (attributes == null) {
			return comObject;
		}
		
		String valueString = attributes.get(ATTR_NAME);
		if (valueString != null) {
			comObject.name = valueString;
		}
		valueString = attributes.get(ATTR_NUMBER);
		if (valueString != null) {
			try {
				int x = Integer.parseInt(valueString);
				// Values below zero are dropped, so '-1' keeps the definition's number.
				if (x >= 0) {
					comObject.number = x;
				}
			} catch (NumberFormatException nfe) {				
			}
		}
		valueString = attributes.get(ATTR_TEXT);
		if (valueString != null) {
			comObject.text = valueString;
		}
		valueString = attributes.get(ATTR_FUNC_TEXT);
		if (valueString != null) {
			comObject.funcText = valueString;
		}
		valueString = attributes.get(ATTR_DESCRIPTION);		
		if (valueString != null) {
			comObject.description = valueString;
		}		
		DatapointType dpt = getDatapointType(attributes.get(ATTR_DATAPOINT_TYPE));
		if (dpt != null) {
			comObject.dpt = dpt;
		}
		String sizeString = attributes.get(ATTR_OBJECT_SIZE);
		if (sizeString != null) {
			try {
				// value is in bits or bytes
				comObject.sizeInBits = parseComObjectSize(sizeString);
			} catch (RuntimeException e) {				
				debugAttribute(comObject.id, ATTR_OBJECT_SIZE, e.getMessage()); 
			}
		}
		String prioString = attributes.get(ATTR_PRIORITY);
		if (prioString != null) {
			if ("High".equals(prioString)) {
				comObject.priority = 1;
			} else if ("Alert".equals(prioString)) {
				comObject.priority = 2;						
			} else if ("Low".equals(prioString)) {
				comObject.priority = 0;		
			}
		}
		
		int i = 0, mask = 4;
		do {			
			String flagString = attributes.get(ATTR_FLAGS[i]); // optional
			if (flagString != null) {
				if ("Enabled".equals(flagString)) {
					comObject.flags |= mask;
				} else if ("Disabled".equals(flagString)) {
					comObject.flags &= ~mask;
				}
			}
		} while (++i < ATTR_FLAGS.length && (mask <<= 1) != 0);
		
		return comObject;
	}
	
	/**
	 * Returns the first '<prefix>/0.xml' entry whose '<prefix>.signature' also exists, e.g.
	 * 'P/0.xml' with 'P.signature'. With several candidates the HashMap order decides; null when
	 * none match.
	 */
	private ZipEntry getKnxProjectEntry() {
		for (Map.Entry<String, ZipEntry> entry : zipEntries.entrySet()) {
			String name = entry.getKey();			
			// The length check rejects a bare '/0.xml' with an empty prefix.
			if (name.endsWith(ZE_PROJECT) && name.length() > ZE_PROJECT_LEN) {				
				String projectId = name.substring(0, name.length() - ZE_PROJECT_LEN);
				LOGGER.debug("[KNXProjectParser] Project ID: {}.", projectId);
				if (zipEntries.containsKey(projectId + ".signature")) {
					return entry.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Indexes the non-directory entries by full name; a later entry with the same name replaces an
	 * earlier one.
	 */
	private static Map<String, ZipEntry> getZipEntries(ZipFile zipFile) {
		Map<String, ZipEntry> mapEntries = new HashMap<String, ZipEntry>();		
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
			ZipEntry ze = e.nextElement();
			if (!ze.isDirectory()) {				
				LOGGER.debug("[KNXProjectParser] ZIP entry: {}.", ze.getName());
				mapEntries.put(ze.getName(), ze);
			}
		}
		return mapEntries;
	}	
	
	/**
	 * Opens the entry positioned past a UTF-8 byte order mark when one is present. The first three
	 * bytes are read; if they are EF BB BF the stream is returned as is. Otherwise it is closed
	 * and opened again from the start, so no content is lost.
	 */
	private static InputStream getInputStream(ZipFile zipFile, final ZipEntry zipEntry) throws IOException {
		InputStream zis = zipFile.getInputStream(zipEntry);
		// check UTF-8 BOM
		byte[] header = new byte[3];
		// A short read, as for a file under three bytes, counts as no byte order mark.
		int read = zis.read(header, 0, header.length);
		if (read != header.length || !(header[0] == (byte)0xEF && header[1] == (byte)0xBB && header[2] == (byte)0xBF)) {
			try {
				zis.close();
			} catch (Exception e) {} 
			// no BOM; reopen the stream so that the already read bytes are not lost
			zis = zipFile.getInputStream(zipEntry);
		} 		
		return zis;
	}	
	
	/**
	 * Attribute problems are only logged at debug level; the callers carry on after each one.
	 */
	private static void debugAttribute(String tag, String attr, String message) {
		LOGGER.debug("[KNXProjectParser] [XMLParser][{}][{}] {}.", new Object[]{tag, attr, message});
	}
	
	/**
	 * Converts the string value to an integer in bits.
	 * 
	 * @param sizeString can be in the format:
	 * "1 Bit"
	 * "4 Bits",
	 * "1 Byte"
	 * "4 Bytes"
	 * @return the size in bits
	 */
	private static int parseComObjectSize(final String sizeString) {
		// The order of the checks does not matter, since '4 Bits' does not end with ' Bit'. '2
		// Bytes' gives 8 * 2 = 16 and '1 Bit' gives 1. A non-numeric count throws
		// NumberFormatException; any other unit throws IllegalArgumentException.
		if (sizeString.endsWith(" Bit")) {
			return Integer.parseInt(sizeString.substring(0, sizeString.length() - 4));
		} 
		if (sizeString.endsWith(" Bits")) {
			return Integer.parseInt(sizeString.substring(0, sizeString.length() - 5));
		}
		if (sizeString.endsWith(" Byte")) {
			return 8 * Integer.parseInt(sizeString.substring(0, sizeString.length() - 5));
		}
		if (sizeString.endsWith(" Bytes")) {
			return 8 * Integer.parseInt(sizeString.substring(0, sizeString.length() - 6));			
		}
		throw new IllegalArgumentException("Unknown value for ObjectSize: " + sizeString);		
	}
	
	/**
	 * Parses the manufacturer ID from a product reference ID,
	 * e.g. M-006E_H-0071-001-0B42_A-0400-02-0000 gives the manufacturer ID 0x006E.
	 * The four hex digits after "M-" are the manufacturer ID.
	 */
	private static int parseManufacturerId(String productRefId) {
		if (productRefId.length() >= 6 && productRefId.startsWith("M-")) {
			try {					
				// 'M-006E...' gives the substring '006E', which parses in base 16 to 110; any
				// failure falls through to the exception below.
				return Integer.parseInt(productRefId.substring(2, 6), 16);
			} catch (NumberFormatException nfe) {}
		}
		throw new IllegalArgumentException("Invalid value for ProductRefId: " + productRefId);
	}
}
