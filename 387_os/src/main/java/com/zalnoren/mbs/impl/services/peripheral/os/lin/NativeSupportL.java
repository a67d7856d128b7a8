package com.zalnoren.mbs.impl.services.peripheral.os.lin;

import com.zalnoren.mbs.services.peripheral.os.NativeSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

/**
* Linux specific NativeSupport implementation.
*/
public class NativeSupportL extends NativeSupport{

	private static final String SHELL = "/bin/sh";
	private static final String CMD = "-c";
	private static final String DEVDIR = "/dev/";
	
	private static final String UDEVINFO = "udevinfo";
	private static final String UDEVADM_INFO = "udevadm info";
	private static final String GREP_MOUNT_DEV = "mount | grep '" + DEVDIR;
	private static final String PIPE_SED_GET_MOUNT = " | sed -e 's:^\\S\\+\\s\\+\\(\\w\\+\\s\\+\\)\\?::' -e 's:\\s\\+.\\+$::'";
	
	private static final String ID_BUS = "ID_BUS=";
	private static final String ID_CDROM = "ID_CDROM=";
	private static final String ID_FS_LABEL = "ID_FS_LABEL=";
	
	private static final String ID_BUS_USB = "USB";

	private static final String UDEV_QUERY_PATH = "path";
	private static final String UDEV_QUERY_PROPERTY = "property";

	private static final String SYSFS_ROOT = "/sys"; 
	private static final String SYSFS_CLASS_TTY = SYSFS_ROOT + "/class/tty/";
	private static final String SYSFS_CLASS_BLOCK = SYSFS_ROOT + "/class/block/";
	private static final String SYSFS_BUS_USB_DEVICES = SYSFS_ROOT + "/bus/usb/devices/";
	private static final String SYSFS_BUS_USB2SERIAL_DEVICES = SYSFS_ROOT + "/bus/usb-serial/devices/";
		
	private static final String ARP = "arp ";	
	private static final String ARP_N = ARP + "-n";
	
	private static final String WGET = "wget -O /dev/null";
	private static final String HTTP = " http://";
	
	private static final String IP_PATTERN = "N.N.N.N";
	private static final String MAC_PATTERN = "H:H:H:H:H:H";
	
	private String wgetCommand = null;
	
	/**
     * Status of the found tools
     */
    private enum ToolStatus {
            // can't say if the ToolStatus is Found or Not_found
            NOT_CHECKED,
            // tool not installed
            NOT_FOUND,
            // tool presents in the system
            FOUND
    }

    /**
     * This status will be set upon the first path of arp command
     */
    private static ToolStatus arpStatus = ToolStatus.NOT_CHECKED;

    /**
     * This status will be set upon the first path of wget command
     */
    private static ToolStatus wgetStatus = ToolStatus.NOT_CHECKED;	
		
	/**
	 * Returns udev output for a sysfs path, or null when nothing is found or every command fails.
	 * A path query without grep is answered from the symlink target first.
	 */
	public static final String execUdevInfo(final String sysfsDevLocation, final String query, final String grep) {
		
		String retVal = null;
		
		// Reference comparison: only the UDEV_QUERY_PATH constant itself takes this shortcut, not
		// an equal string built elsewhere.
		if(query == UDEV_QUERY_PATH && grep == null) { //fast exit if main purpose is achieved
			try {
				File file = new File(sysfsDevLocation);
				retVal = file.getCanonicalPath();
				if(retVal.equals(sysfsDevLocation)) //no symlinks
					retVal = null;
				else
					retVal = retVal.substring(4) + '\n';
			} catch (IOException e) {
				try {
					// Canonical path resolution failed, so readlink -f is run in a shell command
					// as a fallback; its output is cut the same way but keeps its own newline.
					retVal = execCommand("readlink -f " + sysfsDevLocation);
					if(retVal != null) {
						if(retVal.equals(sysfsDevLocation)) //no symlinks
							retVal = null;
						else
							retVal = retVal.substring(4);
					}
				} catch (IOException ioe) {
					//do nothing
				}
			}
			if(retVal != null)
				return retVal;
		}
		
		String arguments = " --query=" + query + " -p " + sysfsDevLocation + 
							(grep == null ? "" : " | grep " + grep);

		try {
			String command = UDEVADM_INFO + arguments;
			
			// A grep filter needs a pipe, so the command must go through /bin/sh -c; without grep
			// it runs directly.
			retVal = grep == null ? execCommand(command) : execCommand(new String[] { SHELL, CMD, command });
			
		} catch (IOException e){
			
			// If udevadm cannot be run, the older udevinfo tool is tried with the same arguments.
			try {
				String command = UDEVINFO + arguments;
				
				retVal = grep == null ? execCommand(command) : execCommand(new String[] { SHELL, CMD, command }) ;
				
			} catch (IOException e2) {
				//do nothing
			}
		}
		
		return retVal;
	}
	
	/**
	 * Looks for a tty whose resolved sysfs path lies under the USB device path: usb-serial devices
	 * first, then all tty class entries. Returns "/dev/<name>" or null.
	 */
	private static String findSerialPort(final String usbNativeID) {
		String[] devices;
		
		//first try virtual serial ports
		devices = dirList(SYSFS_BUS_USB2SERIAL_DEVICES);
		if(devices != null)
			for(int i=0; i<devices.length; i++) {
				//check if the path contains the provided nativeID
				String serialNativeId = execUdevInfo(SYSFS_BUS_USB2SERIAL_DEVICES + devices[i], UDEV_QUERY_PATH, null);
				if(serialNativeId != null && serialNativeId.startsWith(usbNativeID)) {
					//this port is connected to the USB device
					serialNativeId = serialNativeId.substring(0, serialNativeId.indexOf('\n'));
					if(fileExists(SYSFS_ROOT + serialNativeId))
						return DEVDIR + devices[i];
				}
			}

		//no virtual serial found, then try the tty devices
		devices = dirList(SYSFS_CLASS_TTY);
		if(devices != null)
			for(int i=0; i<devices.length; i++) {
				String serialNativeId = execUdevInfo(SYSFS_CLASS_TTY + devices[i], UDEV_QUERY_PATH, null);
				if(serialNativeId != null && serialNativeId.startsWith(usbNativeID)) {
					serialNativeId = serialNativeId.substring(0, serialNativeId.indexOf('\n'));
					if(fileExists(SYSFS_ROOT + serialNativeId))
						return DEVDIR + devices[i];
				}				
			}

		return null;
	}
	
	/**
	 * Returns the udev device path of a non-root USB device, with "/sys" cut off, or null if it
	 * has no parent port, is a root hub, or has no sysfs entry.
	 */
	public String getNativeID(UsbDevice usbDevice) {
		
		UsbPort usbPort;
		usbPort = usbDevice.getParentUsbPort();
		
		if(usbPort == null)
			return null; //no parent port
		
		if(usbDevice.isUsbHub() && ((UsbHub)usbDevice).isRootUsbHub())
			return null; //root usb hub
		
		List devicePath = new ArrayList();

		do { //add the current usbDevice port number 
			
			devicePath.add(new Integer(usbPort.getPortNumber()));
			usbDevice = usbPort.getUsbHub();
			
			usbPort = usbDevice.getParentUsbPort();
			
		} while(usbPort != null);

		// The root hub port plus at least one more port are needed to build a "bus-port" location.
		if(devicePath.size() < 2)
			return null; //no bus and port pair

		Collections.reverse(devicePath);

		// After reversing, the first element becomes the bus part; the rest are joined with dots,
		// e.g. [1,2,3] gives "1-2.3".
		StringBuffer devLocation = new StringBuffer(devicePath.remove(0).toString() + "-"); 

		int len = devicePath.size();
		for(int i=0; i<len; i++)
			devLocation.append(devicePath.get(i).toString()).append('.');
		// Removes the trailing dot, or the '-' when only one port follows the bus, e.g. [1,4]
		// gives "1-4".
		devLocation.deleteCharAt(devLocation.length()-1);
		
		String sysfsDevLocation = SYSFS_BUS_USB_DEVICES + devLocation;
		
		if(!fileExists(sysfsDevLocation))
			return null;
		
		String ret = execUdevInfo(sysfsDevLocation, UDEV_QUERY_PATH, null);
		
		if(ret != null)
			ret = ret.substring(0, ret.indexOf('\n'));
		
		return ret; 
	}
	
	public String getVirtualSerialPort(String nativeID) {
		return findSerialPort(nativeID);
	}
	
	public String getSerialNumber(UsbDevice usbDevice, String nativeID) {
		
		String val = null;
		
		try {
			val = usbDevice.getSerialNumberString();
		} catch (Exception e) {
			//do nothing
		}	
		
		return val;
	}
	
	public String getProductString(UsbDevice usbDevice, String nativeID) {
		
		String val = null;
		
		try {
			val = usbDevice.getProductString();
		} catch (Exception e) {
			//do nothing
		}
		
		return val;
	}
	
	public String getManufacturerString(UsbDevice usbDevice, String nativeID) {
		
		String val = null;
		
		try {
			val = usbDevice.getManufacturerString();
		} catch (Exception e) {
			//do nothing
		}
		
		return val;
	}
	
	public String getMassStorageDevice(final String nativeID) {
		
		final int retries = 1;
		
		String dev = getStorageDevice(nativeID);
		
		// With retries = 1 this makes at most one more attempt after a 5 second pause; the
		// post-loop step repeats the lookup after each sleep.
		for(int i=retries; i-->0 && dev == null; dev = getStorageDevice(nativeID)) { 
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				//ignore
			}
		}

		return dev; 
	}
	
	public String getMassStorageType(final String nativeID) {
		
		final int retries = 1;
		
		String path = getStorageType(nativeID);
		
		// Same single retry after 5 seconds as the device lookup.
		for(int i=retries; i-->0 && path == null; path = getStorageType(nativeID)) { 
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				//ignore
			}
		}

		return  path; 
	}
	
	public String getMassStorageMount(final String nativeID){
		
		final int retries = 1;

		String mount = getStorageMount(nativeID);
		
		// Same single retry after 5 seconds as the device lookup.
		for(int i=retries; i-->0 && mount == null; mount = getStorageMount(nativeID)) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				//ignore
			}
		}
		
		return  mount;
	}
	
	/**
	 * Gives one mount point per partition, comma separated and in partition order; "N/A" stands
	 * for a partition whose command failed.
	 */
	private static String getStorageMount(String nativeID) {
		List parts = getStorageParts(nativeID);
		StringBuffer sb = null; 
		
		if(parts != null) {
			sb = new StringBuffer();
			int len = parts.size();
			for(int i=0; i<len; i++) {
				String result = null;
				try {
					result = execCommand (new String[] { SHELL, CMD, GREP_MOUNT_DEV + parts.get(i) + " '" + PIPE_SED_GET_MOUNT });
				} catch (IOException e) {
					//do nothing
				}
				if(result == null)
					result = "N/A\n";
				// The sed output ends with '\n'; the fallback value also carries one so the cut
				// still works.
				sb.append(result.substring(0, result.indexOf('\n'))).append(',');				
			}
			// Removes the trailing comma. parts is never empty here, since getStorageParts returns
			// null instead of an empty list.
			sb.deleteCharAt(sb.length() - 1);				
		}

		return sb != null ? sb.toString() : null;
	}
	
	private static String getStorageDevice(final String nativeID) {
		List parts = getStorageParts(nativeID);
		StringBuffer sb = null; 
		
		if(parts != null) {
			sb = new StringBuffer();
			int len = parts.size();
			for(int i=0; i<len; i++)
				sb.append(DEVDIR).append(parts.get(i)).append(',');
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb != null ? sb.toString() : null;
	}
	
	/**
	 * Only block names ending in a digit are counted as partitions, e.g. "sdb1" but not "sdb".
	 * Returns null rather than an empty list.
	 */
	private static List getStorageParts(final String nativeID) {

		List parts = new ArrayList();
		
		String[] devices = dirList(SYSFS_CLASS_BLOCK);
		
		if(devices == null)
			return null;
			
		for(int i=0; i<devices.length; i++){
			//get only those name ending with numbers
			char lastChar = devices[i].charAt(devices[i].length()-1);
			if (lastChar < '0' || '9' < lastChar)
				continue;
			
			String serialNativeId = execUdevInfo(SYSFS_CLASS_BLOCK + devices[i], UDEV_QUERY_PATH, null);
			
			if(serialNativeId != null && serialNativeId.startsWith(nativeID))
				parts.add(devices[i]);
		}
		
		return parts.isEmpty() ? null : parts;
	}
	
	/**
	 * Checks only the first partition, in this order: CD, then a memory card label, then the bus
	 * type (USB gives FLASH, anything else HDD).
	 */
	private static String getStorageType(String nativeID) {
		
		List parts = getStorageParts(nativeID);
		
		if(parts != null) {
			nativeID = SYSFS_CLASS_BLOCK + (String)parts.get(0); //get first partition
			
			String retVal = execUdevInfo(nativeID, UDEV_QUERY_PROPERTY, ID_CDROM);
			
			if(retVal != null)
				return "CD"; 
			
			retVal = execUdevInfo(nativeID, UDEV_QUERY_PROPERTY, ID_FS_LABEL);
			
			if(retVal != null)
				if(retVal.toUpperCase().indexOf("MEMORY_CARD") != -1)
					return "MEMORY_CARD"; 
			
			retVal = execUdevInfo(nativeID, UDEV_QUERY_PROPERTY, ID_BUS);
			
			if(retVal != null)
				if(retVal.toUpperCase().indexOf(ID_BUS_USB) != -1)
					return "FLASH";
				else 
					return "HDD";
		}

		return null;
	}
	
	/**
	 * Synchronized because it reads and refills arpCache and changes the shared tool status
	 * fields.
	 */
	public synchronized String getMACbyIP(String ip){		

		// check if the mac is already mapped to the ip
                String retVal = null;
                retVal = arpCache.get(ip);
                // mac already mapped
                if (retVal != null)
                        return retVal;
                // the command tool is not installed in the system
                if (arpStatus == ToolStatus.NOT_FOUND)
                        return retVal;
                try{
                        // check if arp command exists in the system
                        String arpOutput = execCommand(new String[] { SHELL, CMD, ARP_N });
                        // arp command is not installed
                        if (arpOutput == null){
                                // set the status to indicate that this tool is not
                                // found in the system
                                arpStatus = ToolStatus.NOT_FOUND;
                                logWarning("Cannot find arp tool.", null);
                                return retVal;
                        } else {
                                arpStatus = ToolStatus.FOUND;
                        }
                        // everything fine with the arp command, parse the output
                        parseArpCache(arpOutput, IP_PATTERN, MAC_PATTERN);

                        // check if the specified ip is mapped to some mac address
                        retVal = arpCache.get(ip);
                        // the mac is found
                        if (retVal != null)
                                return retVal;

                        // mac is not retrieved yet
                        // search for the wget command to send some data into the network
                        // in order to try again ...
                        if (null == wgetCommand && null != this.securityUtil) {
                            this.wgetCommand  = this.securityUtil.getProperty("peripheral.os.linux.wget.command", WGET);
                        }

                        // good bye if the tool is not installed
                        if (wgetStatus == ToolStatus.NOT_FOUND)
                                return retVal;
                        // wget is checked only once per class load; the result is kept in the
                        // static status.
                        if (wgetStatus == ToolStatus.NOT_CHECKED){
					            // is the tool installed ?
                                String output = execCommand(new String[]   {SHELL, CMD, "wget --help"});
                                if(output != null)
                                         wgetStatus = ToolStatus.FOUND;
                                else{
                                         logWarning("Cannot find wget tool.", null);
                                         wgetStatus = ToolStatus.NOT_FOUND;
                                 }
                        }

                        // send some data target ip, quoted for the shell
                        String quotedIp = "'" + String.valueOf(ip).replace("'", "'\\''") + "'";
                        // The request is only meant to make the kernel resolve the host so the arp
                        // cache gets an entry; its output is not used.
                        execCommand(new String [] { SHELL, CMD, this.wgetCommand + HTTP + quotedIp });

                        // after that the mac address must be stored in the arp cache, read the cache again
                        arpOutput = execCommand(new String[] { SHELL, CMD, ARP_N });
                        if (arpOutput != null) {
                            parseArpCache(arpOutput, IP_PATTERN, MAC_PATTERN);
                            // check if the specified ip is mapped to some mac address
                            retVal = arpCache.get(ip);
                        }
                } catch (Throwable ioe) {
                        logWarning("Finding MAC failed for this IP: " + ip, ioe);
                }

                return retVal;
        }	
}
