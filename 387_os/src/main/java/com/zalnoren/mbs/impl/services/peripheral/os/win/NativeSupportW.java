package com.zalnoren.mbs.impl.services.peripheral.os.win;

import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.util.common.ThreadUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

public class NativeSupportW  extends NativeSupport {
    public static final int DEVINTERFACE_USB_DEVICE = 0x00000000;
    public static final int DEVINTERFACE_USB_HOST_CONTROLLER = 0x00000001;
    public static final int DEVINTERFACE_PORTS_DEVICE = 0x00000002;
    public static final int DEVINTERFACE_USB_HUB = 0x00000003;
    public static final int DEVINTERFACE_COMPORT_DEVICE = 0x00000004;

    static {
        // The natives below need the nsupport library. It is loaded at class initialization, so a
        // missing library fails on first use of this class.
        System.loadLibrary("nsupport"); //NOI18N
    }
    
    private static final String CMD_EXE = "cmd.exe"; //NOI18N
    private static final String SLASH_C = "/C"; //NOI18N

    private static final String IP_PATTERN =
        "N.N.N.N"; //NOI18N
    private static final String MAC_PATTERN =
        "H-H-H-H-H-H"; //NOI18N
    private static final String ARP_A =
        "arp -a"; //NOI18N 

    /**
     * The native registration runs on its own named thread, so the caller does not wait on the
     * native call.
     */
    public static void requestDeviceNotification(final DeviceListener devListener) {
        ThreadUtils.createThread(null,new Runnable(){
			public void run() {
				registerDeviceNotification(devListener);
			}
        }, "[Peripheral NativeSupportW Device notification]").start();
    }
    
    private static native boolean registerDeviceNotification(DeviceListener dl);
    /**
     * Freeing the library also runs on a separate thread, started through ThreadUtils.
     */
    public static void cleanUp() {
        ThreadUtils.createThread(null,new Runnable(){
            public void run() {
            	freeLibAndExitThread();
            }
        }, "[Peripheral NativeSupportW Cleanup]").start();
    }
    private static native void freeLibAndExitThread();
    
    
    /**
     * Enumerate all devices in the system. Find all devices whose driver is
     * attached to the system and for each one return PnP DeviceID string (the
     * name of the registry key under HKLM\SYSTEM\CurrentControlSet\Enum). The
     * PnPDeviceID gives very good unique identification for the driver. The device
     * kind can be specified to get list of devices which drivers attached
     * to them are GUID_DEVINTERFACE_USB_DEVICE,
     * GUID_DEVINTERFACE_USB_HOST_CONTROLLER or GUID_DEVINTERFACE_USB_HUB.
     *
     * @param kind the device kind
     * @return the PnP device ids
     */
    public static native String[] enumerateDevices(int kind);
    /**
     * Gets the DeviceDesc value of the PnP device (be it USB device or other
     * device).
     *
     * @param deviceID the PnP Device ID
     * @return the DeviceDesc registry value
     */
    public static native String getDeviceName(String deviceID);
    
    /**
     * Gets the parent device of the PnP device. The parent device unique id
     * is in fact the name of the registry key under
     * HKLM\SYSTEM\CurrentControlSet\Enum
     *
     * @param deviceID the PnP Device ID
     * @return the parent device id from Parent registry value
     */
    public static native String getParentDevice(String deviceID);
    /**
     * Fill the deviceDescriptor Map with device descriptor-related properties
     * for the given device. They are taken from the
     * HKLM\SYSTEM\CurrentControlSet\Enum\<deviceID>\<instanceID> registry
     * values after the instanceID is found under Capabilities key in the
     * subkeys of
     * HKLM\SYSTEM\CurrentControlSet\Control\DeviceClasses\<usbdev classID>\##?#USB#<deviceID>#<instanceID>#<usbdev classID>
     *
     * The following properties are pushed into deviceDescriptor Map:
     * <table>
     * <tr><th align=left>Key</th><th align=left>Descr</th><th>Comment</th></tr>
     * <tr><td>bDeviceClass</td><td>Class</td><td>(type: String hex number [0..255], 2 symbols, '0'-padded)</td></tr>
     * <tr><td>sManufacturer</td><td>Manufacturer</td></tr>
     * <tr><td>sProduct</td><td>DeviceDesc</td></tr>
     * <tr><td>sSerialNumber</td><td>(deviceID)</td></tr>
     * </table>
     *
     * @param deviceDescriptor - Map where the properties will be pushed
     * @param deviceID the PnP Device ID
     * @param driverBaseKey the base key for driver- <code>ClassGUID</code> (whole classID path)
     * @return boolean <code>true</code> in case any properties were pushed
     * into deviceDescriptor Map.
     */
    private static native boolean fillDeviceDescriptor(Map deviceDescriptor, String deviceID, String driverBaseKey);

    /**
     * Gets the name of the parent device of the device with the given PnP
     * Device ID.
     *
     * @param deviceID the PnP Device ID
     * @return DeviceDesc registry value of the parent
     * @see #getParentDevice
     * @see #getDeviceName
     */
    public static String getParentDeviceName(String deviceID) {
        return getDeviceName(getParentDevice(deviceID));
    }
    
    /**
     * Get the configuration status for a PnP device. For more information
     * about possible values see the remarks section of the "CM_Get_DevNode_Status"
     * function in "cfgmgr32.h".
     *
     * @param deviceID the PnP device ID
     * @return the status
     */
    public static native int[] getDeviceStatus(String deviceID);
    
    
    /**
     * Gets all children (unique PnP ids) of the device with the given deviceID.
     * The result is sorted based on the used interface. That is, devices with
     * same interface follow one another.
     *
     * @param deviceID the PnP device ID
     * @param children List that will be populated with the child device ids
     * @return The same list
     */
    public static native List getChildDevices(String deviceID, List children);
    
    
    /**
     * Gets the description for the given system error code.
     *
     * @param errorCode the error code
     * @return String
     */
    public static native String getSystemMessage(int errorCode);
    
    /**
     * Gets string descriptors for the hubDeviceID when port
     * number is portNo. It returns the following map:
     *  <table>
     *  <tr><td>sManufacturer</td><td>Vendor string</td></tr>
     *  <tr><td>sProduct</td><td>Product string</td></tr>
     *  <tr><td>sSerialNumber</td><td>Serial Number</td></tr>
     *  </table>
     *
     * @param portNo the port no starting with 1
     * @param hubDeviceID The hub to query.
     * @param descriptors Map where the string descriptors will be stored
     * @return descriptors
     */
    public static native Map getStringDescriptors(String hubDeviceID, int portNo, Map descriptors);
        
    public static native String winGetNativeID(String usbHub, String portPath);
    
    /**
     * Test main.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
    	String[] devs = enumerateDevices(DEVINTERFACE_USB_HOST_CONTROLLER);

		for (int i = 0; i < devs.length; i++) {
			System.out.println("Bus: "+i+": Dev: "+devs[i]);
			List children;
			System.out.println("    Hub: " +
					(children = getChildDevices(devs[i], new ArrayList())));
			for (Iterator iterator = getChildDevices((String)children.get(0),
					new ArrayList()).iterator(); iterator.hasNext();) {
				String ch = (String) iterator.next();
				System.out.println("       Child: " + ch);
				
				List children1 = getChildDevices(ch,
						new ArrayList());
				if(children1.size() > 0) {
					for (Iterator iterator1 =
							getChildDevices((String) children1.get(0),
									new ArrayList())
									.iterator(); iterator1.hasNext();) {
						System.out.println("       ->Child: " +
								iterator1.next());
					}
				}
			}
		}
    	System.out.println(getParentDevice("USB\\VID_0403&PID_6001\\A6009V8l"));
    	
    	System.out.println(getStringDescriptors(
    			"NUSB3\\ROOT_HUB30\\5&322EBF7A&0",4,new HashMap()));
        System.out.println(Arrays.asList(enumerateDevices(DEVINTERFACE_USB_HOST_CONTROLLER)));
        System.out.println(winGetNativeID("PCI\\VEN_1033&DEV_0194&SUBSYS_20028086&REV_04\\FFFFFFFFFFFFFFFF00",
                "4"));
    }
    
    public String getNativeID(UsbDevice usbDevice) {
        // Device ids embed "VID_xxxx" and "PID_xxxx". Both sides are upper-cased, so hex case does
        // not matter.
        String[] id = enumerateDevices(DEVINTERFACE_USB_DEVICE);
            
            UsbDeviceDescriptor usbDevDesc = usbDevice.getUsbDeviceDescriptor();
            String pid = getShortString(usbDevDesc.idProduct()).toUpperCase();
            String vid = getShortString(usbDevDesc.idVendor()).toUpperCase();

            pid = "PID_"+pid; //NOI18N
            vid = "VID_"+vid; //NOI18N

            List devIdList = new ArrayList();
            for (int i=0; i<id.length; i++) {
                String devID = id[i].toUpperCase();
                if((devID.indexOf(pid) != -1) 
                        && (devID.indexOf(vid) != -1)) {
                    devIdList.add(id[i]);
                }
            }
    
            int devCount = devIdList.size();
            // No match returns null and a single match is returned directly. Only duplicates of
            // the same vendor and product need the port-based search below.
            if(devCount == 0) {
                return null;
            } else if(devCount == 1) {
                return (String)devIdList.get(0);
            } else {
                //try java algorithm
                String devId = winGetNativeID_java(usbDevice);
                if(devId != null) {
                    return devId;
                }
                
                //try old algorithm
                int port = getParentPort(usbDevice);
                // The ids are matched against the registry port number. If none matches, devId
                // keeps the last id in the list, and that is returned.
                for (Iterator iterator = devIdList.iterator(); iterator.hasNext();) {
                    devId = (String) iterator.next();
                    if(getParentUsbPortNum(devId) == port) {
                        break;
                    }
                }
                return devId;
            }
    }
    
    private static String winGetNativeID_java(UsbDevice usbDevice) {
        UsbPort usbPort = usbDevice.getParentUsbPort();
        if(usbPort == null || (usbDevice.isUsbHub() && ((UsbHub)usbDevice).isRootUsbHub())) {
            return null;
        }
        // build the port path from the device up to the root hub
        StringBuffer devicePath = new StringBuffer();
        // The path is collected one digit per hub level from the device up to the root, so a port
        // number of 10 or more aborts with null. Each step moves usbDevice to the parent hub.
        for(; usbPort != null; usbPort = usbDevice.getParentUsbPort()) {
            String pStr = String.valueOf(usbPort.getPortNumber());
            if(pStr.length() > 1) {
                return null;
            }
            devicePath.append(pStr); //NOI18N
            usbDevice = usbPort.getUsbHub();
        }
        
        // The path needs at least two digits: the host controller digit and one port below it.
        if(devicePath.length() < 2) {
            return null;
        }
        devicePath.reverse();
        String[] enumerateDevices = enumerateDevices(DEVINTERFACE_USB_HOST_CONTROLLER);
        // Subtracting 48 ('0') and then 1 turns the 1-based leading digit into an array index. For
        // example, the reversed path "132" selects controller 0 and passes "32" as the port path.
        int index = ((int)devicePath.charAt(0) - 48) - 1;
        if(index >= enumerateDevices.length) {
            return null;
        }
        return winGetNativeID(enumerateDevices[index], devicePath.toString().substring(1));
    }
    
    /**
     * Gets the value of the "USB parent port number"
     */
    public static int getParentUsbPortNum(String nativeID) {
        String devPortString = getRegistryValue("\"HKLM\\SYSTEM\\CurrentControlSet\\"+ //NOI18N
                "Enum\\"+nativeID+"\"", "LocationInformation"); //NOI18N
        if(devPortString != null) {
            //LocationInformation REG_SZ     Port_#0001.Hub_#0006
            int portNIndex = devPortString.indexOf("Port_#"); //NOI18N
            if(portNIndex == -1) {
                return -1;
            }
            devPortString = devPortString.substring(portNIndex + 6, devPortString.indexOf('.'));
            try {
                return Integer.parseInt(devPortString);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }
    
    public String getVirtualSerialPort(String nativeID) {
        if (nativeID == null) {
            return null;
        }
                    String foundID = null;
                    String[] portDevices = enumerateDevices(DEVINTERFACE_PORTS_DEVICE);
                    // An exact id match wins. Otherwise an FTDI port device whose parent is the
                    // USB device is taken.
                    for (int i = 0; i < portDevices.length; i++) {
                        if (nativeID.equals(portDevices[i])) {
                                        foundID = portDevices[i];
                                        break;
                        } else if (portDevices[i].startsWith("FTDI")) { //NOI18N
                                        // if parent of this device is the USB device ID - bingo !
                                        String parent = getParentDevice(portDevices[i]);
                                        if (nativeID.equals(parent)) {
                                foundID = portDevices[i];
                                break;
                            }
                        }
                    }
        
        // If that fails, the device's own "Device Parameters" key is tried, and then its
        // descendants.
        String retVal = (foundID != null ? findSerialPort(foundID) : null);
        if (retVal == null) {
                                retVal = findSerialPort(nativeID);
                if(retVal == null) {
                                retVal = traversePortsDeviceTree(nativeID);
                }
        }
        return retVal;
    }

    /**
     * All direct children are checked before any grandchild, so the shallowest port found at the
     * first level wins.
     */
    private String traversePortsDeviceTree(String nativeId) {
        String retVal = null;
        List children = getChildDevices(nativeId, new ArrayList());

        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                        String node = (String) iterator.next();
                        retVal = findSerialPort(node);
            if(retVal != null) {
                            return retVal;
                        }
        }

        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                        String node = (String) iterator.next();
            retVal = traversePortsDeviceTree(node);
            if(retVal != null) {
                            return retVal;
                        }
                }
        return retVal;
    }

    public static final String findSerialPort(String nativeID) {
        return getRegistryValue(
                    "\"HKLM\\SYSTEM\\CurrentControlSet\\Enum\\"+nativeID+ //NOI18N
                    "\\Device Parameters\"", "PortName"); //NOI18N
    }
    
    public static final String getRegistryValue(String regKey,
            String regValue)  {
        String retVal = null;
        
        try {
            retVal = execCommand(new String[] {
                CMD_EXE,
                SLASH_C,
                "reg",
                "query",
                regKey, 
                "/v", 
                regValue
            });
        } catch (IOException e) {
            return null;
        }
        
        if(retVal != null) {
            StringTokenizer tk = new StringTokenizer(retVal, "\n");
            while(tk.hasMoreTokens()) {
                String line = tk.nextToken().trim();
                // Only the last whitespace-separated token of the matching line is kept, for
                // example "COM3" from "PortName REG_SZ COM3". A value that contains spaces
                // therefore keeps only its last word.
                if(line.startsWith(regValue)) {
                    tk = new StringTokenizer(line);
                    while(tk.hasMoreTokens()) {
                        retVal = tk.nextToken();
                    }
                    break;
                }
            }
        }
        return retVal;
    }
    
    public String getSerialNumber0(String nativeID) {
        if (nativeID == null) {
            return null;
        }
        // The serial number is the last segment of the id. A segment containing '&' is treated as
        // having no serial number and gives null.
        String serialNo = nativeID.substring(nativeID.lastIndexOf('\\') + 1);
        int an = serialNo.indexOf('&');
        if(an != -1) {
            return null;
        }
        return serialNo;
    }
    
    public String getMassStorageDevice(String nativeID) {
        return "N/A" ; //NOI18N
    }
    
    public String getMassStorageType(String nativeID) {
        return "USB_DRIVE" ; //NOI18N
    }
    
    public String getMassStorageMount(String nativeID) {
        return getMassStorageDevice(nativeID);
    }
    
    public String getStringDescriptor(String descrName, String deviceID, int port) {
        if (deviceID == null) {
            return null;
        }
        String hubID = getParentDevice(deviceID);
        Map map = getStringDescriptors(hubID, port, new HashMap());
        return (String)(map != null ? map.get(descrName) : null);
    }
    
    public String getProductString(UsbDevice usbDevice, String deviceID) {
        return getStringDescriptor("sProduct", deviceID, getParentPort(usbDevice)); //NOI18N
    }
    
    public String getManufacturerString(UsbDevice usbDevice, String deviceID) {
        return getStringDescriptor("sManufacturer", deviceID, getParentPort(usbDevice)); //NOI18N
    }
    
    public String getSerialNumber(UsbDevice usbDevice, String deviceID) {
                    String sn = getStringDescriptor("sSerialNumber", deviceID, getParentPort(usbDevice)); //NOI18N
                    // The hub's string descriptor is preferred; the id-derived serial number is
                    // used only when the hub gives none.
                    return (sn != null ? sn : getSerialNumber0(deviceID));
    }

    /**
     * Gets the parent usb port.
     */
    private static int getParentPort(UsbDevice usbDev) {
        return usbDev.getParentUsbPort().getPortNumber();
    }
    
    /**
     * Gets the MAC address of the device with IP address <code>ip</code>
     * If <code>ip</code> is not previously resolved it is send ICMP Echo packet
     * to <code>ip</code> and then the ARP cache is checked.
     *
     * @param ip the ip address of device to get MAC address
     *
     * @return MAC by IP or null if the IP is not found in the ARP cache
     *         and IP could not be resolved
     */
public synchronized String getMACbyIP(String ip) {
        String retVal = null;        
        
                // The cache is filled from "arp -a" output. On a miss, the address is pinged with
                // a 4000 ms timeout to put it into the ARP table, and the table is read again.
                retVal = arpCache.get(ip);
        if (retVal == null) {
            try {
                String arpOutput = execCommand(new String[] {
                    CMD_EXE,
                    SLASH_C,
                    ARP_A});
                parseArpCache(arpOutput, IP_PATTERN, MAC_PATTERN);
                
                retVal = arpCache.get(ip);
                                if (null == retVal) {
                                        //try with sending ping to determine if the IP address is reachable
                                        InetAddress ipAddr = InetAddress.getByName(ip);
                                        logInfo("IP address: " + ip + " is reachable: " + ipAddr.isReachable(4000));
                                        arpOutput = execCommand(new String[] {
                        CMD_EXE,
                        SLASH_C,
                        ARP_A});
                        parseArpCache(arpOutput, IP_PATTERN, MAC_PATTERN);
                        
                        retVal = arpCache.get(ip);
                                }
            } catch(Exception e) {
            }
        }
        // Any exception during the lookup leaves retVal null.
        if(null != retVal) {
            // The dash-separated output is returned with colons instead.
            retVal= retVal.trim().replace('-', ':');
        }
        return retVal;
    }
}
