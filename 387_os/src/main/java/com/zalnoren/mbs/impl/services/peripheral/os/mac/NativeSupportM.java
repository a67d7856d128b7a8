package com.zalnoren.mbs.impl.services.peripheral.os.mac;

import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;

/**
 * Provides OS-specific methods on a MAC OS platform.
 */
public final class NativeSupportM extends NativeSupport {

	private static final String REG_CLASS_USB = "IOUSBDevice";
	private static final String IOTTY_BASE_NAME = "IOTTYBaseName";
	private static final String IOTTY_SUFFIX = "IOTTYSuffix";
	private static final String SHELL = "/bin/sh";
	private static final String CMD = "-c";
	private static final String IOREG_GET_CLASS = "ioreg -x -S -c ";
	private static final String IOREG_GET_USB_DEVS =
		IOREG_GET_CLASS + REG_CLASS_USB;
	/**
	 * Group 1 captures the hex id that follows "id " on an ioreg node line, and group 2 captures
	 * the property block between "{\n" and " }\n". The (?s) flag lets ".*?" cross lines, and the
	 * reluctant match stops each block at its own closing brace.
	 */
	private static final String USB_EXTRACTOR =
		"(?s)id\\s(0x[0-9A-Fa-f]+)[^\\n]+\\n\\s+\\{\\n(.*?)\\s\\}\\n";
	/**
	 * The serial stream classes are searched in this order; the first one that yields both a base
	 * name and a suffix is used.
	 */
	private static final String[] IOREG_CLASS = {
		"IORS232SerialStreamSync",
		"IOModemSerialStreamSync"
	};
	/**
	 * The tree marker "+-o" is replaced by three spaces rather than removed, so the text keeps its
	 * column widths and the indentation depth of a line still shows its nesting level.
	 */
	private static final Pattern PATTERN_FOR_CLEANING_LINES = Pattern.compile("+-o", Pattern.LITERAL);
    private static final Pattern PATTERN_FOR_USB_EXTRACTOR = Pattern.compile(USB_EXTRACTOR);
    /**
     * This is the prefix for virtual serial port paths, read through PropertyUtils with
     * "/dev/tty." as the default.
     */
    private static final String DEV_TTY = PropertyUtils.getProperty(null,"com.zalnoren.mbs.peripheral.mac.tty","/dev/tty.");
	//maps native ids to the device properties
	private Map usbDeviceMap = new HashMap();
	//maps usb devices to their native ids
	private final Map usbDev2IdMap = new WeakHashMap();

	public String getNativeID(UsbDevice usbDevice) {
		logInfo("Get Native ID for device: " + usbDevice);
		// The cache is a WeakHashMap, so an entry lasts only while the UsbDevice key is still
		// referenced elsewhere. A hit skips the ioreg call.
		String id = (String)usbDev2IdMap.get(usbDevice);

		if(id == null) {
			//refresh USB device map
			refreshUSBDeviceMap();

			UsbDeviceDescriptor usbDescr = usbDevice.getUsbDeviceDescriptor();
			
			// Vendor, product and port are formatted with the same getShortString/getByteString
			// helpers that filterProps applies to the ioreg hex values, so the strings compare
			// equal with String.equals.
			id = findNativeID(getShortString(usbDescr.idVendor()),
					getShortString(usbDescr.idProduct()),
					getByteString(usbDevice.getParentUsbPort().getPortNumber()));
			
			if(id != null) {
				usbDev2IdMap.put(usbDevice, id);
				logInfo("Put ID to device ID map: " + id);
			}
		}
		logInfo("Found Native ID: " + id + " for device: " + usbDevice);
		return id;
	}

	/**
	 * Test main
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws IOException{
		NativeSupportM ns = new NativeSupportM();
		ns.refreshUSBDeviceMap();

		for (
			Iterator iterator = ns.usbDeviceMap.keySet().iterator();
			iterator.hasNext();) {
			String type = (String)iterator.next();
			System.out.println(type + " = " + ns.getVirtualSerialPort(type));
			System.out.println(ns.usbDeviceMap.get(type));
		}
	}

	/**
	 * Gets the name of the virtual serial port for the USB with the given
	 * <code>nativeID</code>.
	 *
	 * @param  nativeID  the platform specific ID of the USB device
	 *
	 * @return the name of the virtual serial port for the USB device
	 *         with the given <code>nativeID</code>
	 */
	public String getVirtualSerialPort(String nativeID) {
		logInfo("Get virtual serial port for: " + nativeID);
		// The node line holds "+-o <name>" followed by a "<...>" part that contains nativeID.
		// Group 1 is the node name. nativeID is inserted into the pattern as regex text.
		Pattern patternForNodeName = Pattern.compile(
				"^.+?\\+\\-o\\s+(.*)\\s+<.+?"+nativeID+".*$",
				Pattern.MULTILINE);

		//iterate through all IOReg classes
		for (int i=0; i<IOREG_CLASS.length; i++) {
			String ioregCommand =
					IOREG_GET_CLASS + IOREG_CLASS[i];
			String portOut = execIOReg(ioregCommand);
			// When ioreg fails, execIOReg returns null and that class is skipped.
			if(portOut==null) continue;

			Matcher matcher = patternForNodeName.matcher(portOut);
			
			if(matcher.find()) {
				String nodeName = matcher.toMatchResult().group(1);
				
				// Group 2 is the indentation plus the "+-o " marker of the node line; its length
				// sets the depth that child lines must exceed.
				matcher = Pattern.compile("\\n(([\\|\\s]+\\+\\-o\\s)"+
						Pattern.quote(nodeName)+".*?\\})",Pattern.DOTALL).matcher(portOut);
				
				while(matcher.find()) {
					String portData = matcher.toMatchResult().group(1);
					int initialStartSpaces = matcher.toMatchResult().group(2).length();
						
					portData = portData.replace('|',' ');
					portData = PATTERN_FOR_CLEANING_LINES.matcher(portData)
							.replaceAll("   ");
					
					StringTokenizer portOutTokenizer = new StringTokenizer(
							portData,"\n");
					
					int currentStartSpaces = 0;
					// The first token is the node line itself. The loop then skips child lines
					// until the indentation falls back to the node's level or a line starts with
					// "{", which marks the start of the property block.
					portOutTokenizer.nextToken(); //skip the first line
					while(portOutTokenizer.hasMoreElements()) {
						String line = portOutTokenizer.nextToken();
						currentStartSpaces = line.length()-line.trim().length();
						
						if(currentStartSpaces <= initialStartSpaces ||
								line.charAt(currentStartSpaces) == '{') { //no data
							break;
						}
					}
					// The properties are read only when the scan stopped inside the node; a return
					// to the node's level means the node has no data here.
					if(currentStartSpaces > initialStartSpaces) {
						String baseName=null;
						String suffix=null;
						while((baseName==null || suffix==null)
								&& portOutTokenizer.hasMoreElements()) {
							String line = portOutTokenizer.nextToken();
							if(line.indexOf(IOTTY_BASE_NAME) > -1) {
								baseName =
										line.substring(
												line.indexOf('=')+1)
												.replace('"',' ').trim();
							} else if(line.indexOf(IOTTY_SUFFIX) > -1) {
								suffix =
										line.substring(
												line.indexOf('=')+1)
												.replace('"',' ').trim();
							}
						}

						if(baseName!=null && suffix!=null) {
							// With the default prefix, a base name "usbserial" and suffix "A1"
							// give "/dev/tty.usbserialA1".
							String port = DEV_TTY+baseName+suffix;
							logInfo("Found virtual serial port: " + port);
							return port;
						}
					}
				}
			}
		}
		logWarning("Virtual serial port for device ["+nativeID+"] not found", null);
		// "N/A" rather than null is returned when no matching class lists the device.
		return "N/A";
	}

	/**
	 * Gets the serial number for the USB with the given <code>nativeID</code>.
	 *
	 * @param  usbDevice  the UsbDevice, which serial number must be retrieved
	 * @param  nativeID   the platform specific ID of the USB device
	 *
	 * @return the serial number of the USB device with the given
	 *         <code>nativeID</code> or <code>null</code> if <code>nativeID</code>
	 *         is the USB without serial number
	 */
	public String getSerialNumber(UsbDevice usbDevice, String nativeID) {
		return getStringDescriptor(nativeID, "sSerialNumber"); //NOI18N
	}

	/**
	 * Gets the USB product String descriptor for the USB with the given
	 * <code>nativeID</code>.
	 *
	 * @param  usbDevice  the UsbDevice
	 * @param  nativeID   the platform specific ID of the USB device
	 *
	 * @return the USB product string descriptor of the USB with the given
	 *         <code>nativeID</code> or <code>null</code> if string descriptor
	 *         is not available
	 */
	public String getProductString(UsbDevice usbDevice, String nativeID) {
		return getStringDescriptor(nativeID, "sProduct"); //NOI18N
	}

	/**
	 * Gets the USB manufacturer String descriptor for the USB with the given
	 * nativeID.
	 *
	 * @param  usbDevice  the UsbDevice
	 * @param  nativeID  the platform specific ID of the USB device
	 *
	 * @return the USB manufacturer string descriptor of the USB with the given
	 *         nativeID or <code>null</code> if string descriptor
	 *         is not available
	 */
	public String getManufacturerString(UsbDevice usbDevice, String nativeID) {
		return getStringDescriptor(nativeID, "sManufacturer"); //NOI18N
	}

	/**
	 * Gets the type of the mass storage device for the USB with the  given
	 * <code>nativeID</code>.
	 *
	 * @param  nativeID  the platform specific ID of the USB device
	 *
	 * @return the type of the mass storage device from the USB device with
	 *         the given <code>nativeID</code>
	 */
	public String getMassStorageType(String nativeID) {
		return "USB_DRIVE" ; //NOI18N
	}

	/**
	 * Gets the device location for the USB with the given <code>nativeID</code>.
	 * On this platform the information is not available and the method
	 * returns "N/A".
	 *
	 * @param  nativeID  the platform specific ID of the USB device
	 *
	 * @return "N/A"
	 */
	public String getMassStorageDevice(String nativeID) {
		return "N/A" ; //NOI18N
	}
	
	/**
	 * Gets the mounting directory for the USB with the given <code>nativeID</code>.
	 * In some environments device location and mounting directory are
	 * the same. In this cases calling this method is equivalent to calling
	 * <code>getMassStorageDevice(String nativeID)</code> method.
	 *
	 * @param  nativeID  the platform specific ID of the USB device
	 *
	 * @return the mounting directory for the USB with the given
	 *         <code>nativeID</code> or "N/A" if there is no information
	 *         for mounting directory.
	 */
	public String getMassStorageMount(String nativeID) {
		return getMassStorageDevice(nativeID);
	}

    private String findNativeID(String idVendor, String idProduct, String portNum) {
	logInfo("Finding Native ID for idVendor="+idVendor+"; idProduct="+idProduct+"; portNum="+portNum);
	
	List retList = new ArrayList();
	for (Iterator it = usbDeviceMap.entrySet().iterator(); it.hasNext();) {
		Map.Entry entry = (Map.Entry) it.next();
		String id = (String) entry.getKey();
		Properties prs = (Properties) entry.getValue();

	    if(idVendor.equals(prs.get("idVendor")) && //NOI18N
	       idProduct.equals(prs.get("idProduct"))) { //NOI18N
	        if(portNum.equals(prs.get("PortNum"))) {
	        		retList.add(id);
	        }
	    }
	}

	//get first not used id
	String id = null;
	
	// When several devices share vendor, product and port, the first id not yet bound to another
	// UsbDevice wins. If every candidate is already bound, the loop ends on the last one and that
	// id is returned. With no candidates the result is null.
	for (Iterator it = retList.iterator(); it.hasNext();) {
		id = (String) it.next();
		if(!usbDev2IdMap.containsValue(id)) {
			break;
		}
	}
		logInfo("Native ID found: " + id);
		return id;
    }

    private void refreshUSBDeviceMap() {
        String usbDevsOut = execIOReg(IOREG_GET_USB_DEVS);
        Map devMap = new LinkedHashMap();
        
        usbDevsOut = usbDevsOut.replace('|',' ');
        usbDevsOut = PATTERN_FOR_CLEANING_LINES.matcher(usbDevsOut).replaceAll("   ");

        Matcher matcher = PATTERN_FOR_USB_EXTRACTOR.matcher(usbDevsOut);
         
        while(matcher.find()) {
            String id = matcher.group(1);
            String dev = matcher.group(2).replace('"',' ');
            try {
            	Properties props = new Properties();
                BufferedReader br = new BufferedReader(
                		new StringReader(dev), 2048);
                String line;
                while ((line = br.readLine()) != null) {
                	int eqi = line.indexOf('=');
                	if(eqi!=-1) {
                		props.put(line.substring(0,eqi).trim(),
                				line.substring(eqi+1).trim());
                	}
                }
                // Hex values are normalized and ioreg names are renamed before storing, so the
                // lookups by "idVendor", "PortNum" and "sSerialNumber" work.
                filterProps(props);
                devMap.put(id,props);
            } catch (IOException e) {            }
        }
        // A fresh map is built and then swapped in whole, so readers never see a half-filled map,
        // and devices that were unplugged drop out.
        usbDeviceMap = devMap;
    }

    private void filterProps(Properties prs) {
    	for (Enumeration iterator = prs.propertyNames(); iterator.hasMoreElements();) {
    		String type = (String) iterator.nextElement();
    		String pMap = (String)PROP_MAP.get(type);
    		if(pMap!=null) {
    			if(!pMap.startsWith("#")) {
    				// remove() returns the old value, which is stored again under the descriptor
    				// name; for example, "USB Product Name" becomes "sProduct".
    				prs.put(pMap, prs.remove(type));
    			} else {
    				// The format string is "#00" or "#0000", so len is the digit count, 2 for a
    				// byte and 4 for a short. substring(2) drops the "0x" prefix, so "0x05ac" is
    				// parsed as 0x5ac and cast to short. Any other length leaves the value
    				// untouched.
    				int len = pMap.length()-1;
    				String value = ((String)prs.get(type)).substring(2);
        			if(len==2) {
        				value = getByteString((byte)Integer.parseInt(value,16));
        			} else if(len == 4) {
        				value = getShortString((short)Integer.parseInt(value,16));
        			} else {
        				continue;
        			}
        			prs.put(type, value);
    			}
    		}
    	}
	}

    private String getStringDescriptor(String nativeID, String descrName) {
    	Properties prs = (Properties)usbDeviceMap.get(nativeID);

    	// An unknown id or a missing descriptor yields null.
    	return (String)(prs!=null ? prs.get(descrName) : null);
    }

    /** ioreg property names mapped to descriptor names or to hex value formats */
    private static final Map PROP_MAP = new HashMap();

    static {
        PROP_MAP.put("USB Vendor Name","sManufacturer"); //NOI18N
        PROP_MAP.put("USB Product Name","sProduct"); //NOI18N
        PROP_MAP.put("USB Serial Number","sSerialNumber"); //NOI18N
    	PROP_MAP.put("bcdDevice","#0000"); //NOI18N
    	PROP_MAP.put("bcdUSB","#0000"); //NOI18N
    	PROP_MAP.put("idProduct","#0000"); //NOI18N
    	PROP_MAP.put("idVendor","#0000"); //NOI18N
    	PROP_MAP.put("bDeviceProtocol","#00"); //NOI18N
    	PROP_MAP.put("bMaxPacketSize0","#00"); //NOI18N
    	PROP_MAP.put("bDeviceClass","#00"); //NOI18N
    	PROP_MAP.put("bDeviceSubClass","#00"); //NOI18N
    	PROP_MAP.put("bNumConfigurations","#00"); //NOI18N
    	PROP_MAP.put("PortNum","#00"); //NOI18N
    }

    /**
     * The command runs through "/bin/sh -c" so the whole string is parsed by the shell. An
     * IOException becomes null.
     */
    private static String execIOReg(String command) {
		try {
			return execCommand(new String[] {SHELL, CMD, command}, true);
		} catch (IOException e) {
		}
		return null;
	}
}
