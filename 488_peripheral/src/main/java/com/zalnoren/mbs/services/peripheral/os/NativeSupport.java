package com.zalnoren.mbs.services.peripheral.os;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This class contains OS specific methods used for obtaining information about
 * the USB devices and their mass storage interfaces.
 * 
 */
@ProviderType
public abstract class NativeSupport implements PrivilegedDispatcher {

  /**
   * This key is used to store the list of interface descriptor maps in the
   * map returned by {@link #getDescriptorProperties(UsbDevice)}
   */
  private static final String INTERFACE_DESCRIPTORS_KEY = "InterfaceDescriptors";
  /**
   * Value that represents the CD media type.
   */
  public static final String MEDIA_TYPE_CD = "CD";
  /**
   * Value that represents the hard disk drive media type.
   */
  public static final String MEDIA_TYPE_HDD = "HDD";
  /**
   * Value that represents the flash media type.
   */
  public static final String MEDIA_TYPE_FLASH = "FLASH";
  /**
   * Value that represents the memory card media type.
   */
  public static final String MEDIA_TYPE_MEMORY_CARD = "MEMORY_CARD";
  /**
   * Value that represents the generic USB drive such as thumb, jump, pen
   * drives etc
   */
  public static final String MEDIA_TYPE_GENERIC_USB_DRIVE = "USB_DRIVE";

  /**
   * The resolved IP-to-MAC cache
   */
  protected static final Map<String, String>	arpCache				= new HashMap<String, String>();
  
  /**
   * Shared by the file helpers and the process start so file and process access go through its
   * privileged calls.
   */
  protected static final SecurityUtil			securityUtil			= new SecurityUtil(false);

  
  private static NativeSupport					nSupport;
  
  /**
   * Log used by the static helper methods; may be <code>null</code>
   */
  public static Log								log;

  private static final int						EXEC_COMMAND			= 1;

  /**
   * Sets the instance of the <code>NativeSupport</code> if none has been set
   * yet
   * 
   * @param _nSupport
   *          the fetched and initialized native support implementation
   */
  public static synchronized void setInstance(NativeSupport _nSupport) {
    if (nSupport == null) {
      nSupport = _nSupport;
    }
  }

  /**
   * Returns instance of the <code>NativeSupport</code> class
   * 
   * @return instance of the <code>NativeSupport</code> class
   */
  public static NativeSupport getInstance() {
    return nSupport;
  }

  /**
   * This method helps executing shell/cmd commands with no arguments
   * 
   * @param command
   *          shell/cmd command
   * @return result from the execution
   * @throws IOException
   */
  static public final String execCommand(String command) throws IOException {
    return execCommand(new String[] { command });
  }

  /**
   * This method helps executing shell/cmd commands with arguments
   * 
   * @param command_and_args
   *          shell/cmd command followed by its arguments
   * @return result from the execution
   * @throws IOException
   */
  static public final String execCommand(String[] command_and_args) throws IOException {
    return execCommand(command_and_args, false);
  }

  /**
   * This method helps executing shell/cmd commands with arguments
   * 
   * @param command_and_args
   *          the actual command with or without arguments
   * @param trim_lines
   *          if true then every line in the output will be
   *          <code>trim</code>ed
   * @return the result of the command or null if the command could not be
   *         started or its exit code is something different from 0
   * @throws IOException
   */
  static protected final String execCommand(final String[] command_and_args,
      boolean trim_lines) throws IOException {

    StringBuilder logBuff = new StringBuilder(255);
    for (int i = 0; (command_and_args != null) && (i < command_and_args.length); i++) {
      logBuff.append(command_and_args[i]).append(' ');
    }
    String logStr = logBuff.toString().trim();
    logInfo("Execute shell command: [" + logStr + "] + trimlines: " + trim_lines);

    final StringBuilder out = new StringBuilder();
    final StringBuilder err = new StringBuilder();
    final boolean trimLines = trim_lines;
    TerminalMonitoredProcess tmp = null;

    try {
      // The field is read once so a concurrent setInstance cannot change it between the null check
      // and the dispatch; without an instance nothing is started and the method returns null.
      final NativeSupport localCopyOfnSupport = nSupport;
      if (localCopyOfnSupport != null) {
        // Starting the process goes through the privileged dispatcher, which routes EXEC_COMMAND
        // to dispatchPrivileged below with the command array as param0 and the callback as param1.
        tmp = (TerminalMonitoredProcess) securityUtil.doPrivileged(localCopyOfnSupport,
            EXEC_COMMAND, command_and_args, new TerminalMonitoredProcessCallback() {

          @Override
          public void onCloseHang(MonitoredProcess terminalMonitoredProcess) {
          }

          @Override
          public void onClose(MonitoredProcess terminalMonitoredProcess) {
          }

          @Override
          public void onOutLine(String line, TerminalMonitoredProcess tmp) {
            // Output lines are collected on callback invocations, so out only holds what arrived
            // before the wait below ends; each line gets a trailing newline, including the last.
            out.append(trimLines ? line.trim() : line).append('\n');
          }

          @Override
          public void onErrLine(String line, TerminalMonitoredProcess tmp) {
            err.append(trimLines ? line.trim() : line).append('\n');
          }
        }, null, null);
      }
    } catch (Exception e1) {
      logError("Executing shell command failed.", e1);
    }

    if (tmp == null) { return null; }

    try {
      // The wait is bounded at 4000 ms, and an interrupt is swallowed so the process is still
      // destroyed and its exit code read.
      tmp.waitFor(4000);
    } catch (InterruptedException e) {
    }
    // Destroy is always called, giving the process up to 1000 ms more; the exit code it returns
    // decides between returning the output and returning null.
    int exitValue = tmp.destroy(1000);

    // A zero exit code returns the output even when it is empty, unlike readOutputForStream, which
    // returns null for empty output.
    if (exitValue == 0) { return out.toString(); }
    logWarning("Executing shell command returned exit code: " + exitValue + " and error: " + err.toString(), null);
    return null;
  }

  /**
   * This method returns the result of the output stream from the process
   * executed in the session
   * 
   * @param p
   *          the process to wait for
   * @param trim_lines
   *          if true then every line will be <code>trim</code>ed
   * @return the result of the command or null if an error occurs or the exit
   *         code is different than 0
   */
  static protected String readOutput(Process p, boolean trim_lines) {
    return readOutputForStream(p, trim_lines, false);
  }

  private static String readOutputForStream(Process p, boolean trim_lines, boolean _readErr) {
    BufferedReader br = new BufferedReader(new InputStreamReader(
        _readErr ? p.getErrorStream() : p.getInputStream()));
    StringBuffer read = new StringBuffer();
    try {
      String line = null;
      if (trim_lines) {
        while ((line = br.readLine()) != null) {
          read.append(line.trim()).append('\n');
        }
      } else {
        while ((line = br.readLine()) != null) {
          read.append(line).append('\n');
        }
      }
    } catch (IOException e) {
      try {
        br.close();
      } catch (IOException ioe) {
      }
      return null;
    }

    int exitCode = -1;
    try {
      // Waits without a time limit, after the output stream has been fully read to its end.
      exitCode = p.waitFor();
    } catch (InterruptedException e) {
      try {
        br.close();
      } catch (IOException ioe) {
      }
      return null;
    }

    // On failure the error stream is read by a recursive call with _readErr set, which cannot
    // recurse again because that flag stops the logging branch.
    if (exitCode != 0 && !_readErr) {
      logError("Executing shell command returned exit code: " + exitCode + " and error: " +
          readOutputForStream(p, trim_lines, true), null);
    }

    try {
      br.close();
    } catch (IOException e) {
    }

    // Null is returned both for a nonzero exit code and for empty output, so callers cannot tell
    // the two apart.
    return (exitCode == 0) && (read.length() > 0) ? read.toString() : null;
  }

  /**
   * This method could be used to retrieve the "hint" that OS could return for a
   * given USB device. To be identified properly in a structural tree, the
   * {@code UsbDevice} instances need unique ID. The hint returned from an
   * operating system depends on its implementation, but it must be strictly
   * associated with the state of the USB device.
   * 
   * @return the unique hint for the device
   */
  public abstract String getNativeID(UsbDevice usbDevice);

  /**
   * This method retrieves the virtual serial port from a given hint of the
   * {@code UsbDevice} instance. The effectiveness depends on OS. If the OS
   * doesn't support the exposure of such information, it's highly recommended
   * this method to instantly return {@code null} object.
   * 
   * @param nativeID
   *          the unique hint provided by the operating system
   * @return the virtual serial port if any
   */
  public abstract String getVirtualSerialPort(String nativeID);

  /**
   * This method retrieves the device name of the mass storage volume from a
   * hint of the UsbDevice.
   * 
   * @param nativeID
   *          the unique hint provided by the operating system
   * @return the device name if any
   */
  public abstract String getMassStorageDevice(String nativeID);

  /**
   * This method return the content string of the USB product descriptor
   * 
   * @param usbDevice
   *          the device for which the product is to be returned
   * @param nativeID
   *          the unique hint for the device as returned by {@link
   *          #getNativeID(javax.usb.UsbDevice)}
   * @return the product string or null if reading of the string fails
   */
  public abstract String getProductString(UsbDevice usbDevice, String nativeID);

  /**
   * This method return the content string of the USB manufacturer descriptor
   * 
   * @param usbDevice
   *          the device for which the manufacturer is to be returned
   * @param nativeID
   *          the unique hint for the device as returned by {@link
   *          #getNativeID(javax.usb.UsbDevice)}
   * @return the manufacturer string or null if reading of the string fails
   */
  public abstract String getManufacturerString(UsbDevice usbDevice, String nativeID);

  /**
   * This method return the content string of the USB serial descriptor
   * 
   * @param usbDevice
   *          the device for which the serial is to be returned
   * @param nativeID
   *          the unique hint for the device as returned by {@link
   *          #getNativeID(javax.usb.UsbDevice)}
   * @return the serial number or null if reading of the string fails
   */
  public abstract String getSerialNumber(UsbDevice usbDevice, String nativeID);

  /**
   * Returns the type of the specified mass storage device (e.g. HDD, flash,
   * etc)
   * 
   * @param nativeID
   * @return the type of the specified mass storage device (e.g. HDD, flash,
   *         etc)
   */
  public abstract String getMassStorageType(String nativeID);

  /**
   * Returns the mount point of the specified mass storage device
   * 
   * @param nativeID
   * @return the mount point of the specified mass storage device
   */
  public abstract String getMassStorageMount(String nativeID);

  /**
   * This must be implemented by the subclasses specific to the OS where it
   * could be executed
   * 
   * @param host_name
   * @return MAC address or <code>null</code> if the MAC address could not be
   *         obtained
   */
  public String getMACbyIP(String host_name) {
    return null;
  }

  /**
   * This method looks up the virtual serial port of the given device,
   * depending on the OS specific implementation
   * 
   * @param usbDev
   *          the USB device
   * @return the virtual serial port set for the usb device, if any
   */
  public String getVirtualSerialPort(UsbDevice usbDev) {
    return getVirtualSerialPort(getNativeID(usbDev));
  }

  /**
   * This method is used for obtaining of all USB descriptor fields against the
   * given device
   * 
   * @param usbDev
   *          the device where the search of a descriptor fields starts
   * @return map that contains the values for the fields of the USB descriptor
   */
  @SuppressWarnings("unchecked")
  public Map getDescriptorProperties(UsbDevice usbDev) {
	  
    UsbDeviceDescriptor usbDevDesc = usbDev.getUsbDeviceDescriptor();
    // A LinkedHashMap keeps the insertion order of the descriptor fields in the returned map.
    Map ret = new LinkedHashMap();

    ret.put("bcdDevice", getShortString(usbDevDesc.bcdDevice()));
    ret.put("bcdUSB", getShortString(usbDevDesc.bcdUSB()));
    ret.put("idProduct", getShortString(usbDevDesc.idProduct()));
    ret.put("idVendor", getShortString(usbDevDesc.idVendor()));
    ret.put("bDeviceProtocol", getByteString(usbDevDesc.bDeviceProtocol()));
    ret.put("bMaxPacketSize0", getByteString(usbDevDesc.bMaxPacketSize0()));
    ret.put("bDeviceClass", getByteString(usbDevDesc.bDeviceClass()));
    ret.put("bDeviceSubClass", getByteString(usbDevDesc.bDeviceSubClass()));
    ret.put("bNumConfigurations", getByteString(usbDevDesc.bNumConfigurations()));
    
    List usbConfigs = usbDev.getUsbConfigurations();
    // One map per interface of every non-null configuration, in iteration order; interfaces from
    // different configurations share the same list.
    List ifaceMaps = (List) new ArrayList();
    
    Iterator iterator_ = usbConfigs.iterator();
    while (iterator_.hasNext()) {
		UsbConfiguration cfg = (UsbConfiguration) iterator_.next();
		if (cfg != null) {
			List usbIfaces = cfg.getUsbInterfaces();
			Iterator iferator_ = usbIfaces.iterator();
			while (iferator_.hasNext()) {
				UsbInterfaceDescriptor ifaceDescr = ((UsbInterface) iferator_.next()).getUsbInterfaceDescriptor();
				Map ifaceMap = new HashMap();
				ifaceMap.put("bInterfaceNumber",getByteString(ifaceDescr.bInterfaceNumber()));
				ifaceMap.put("bAlternateSetting",getByteString(ifaceDescr.bAlternateSetting()));
				ifaceMap.put("bNumEndpoints", getByteString(ifaceDescr.bNumEndpoints()));
				ifaceMap.put("bInterfaceClass", getByteString(ifaceDescr.bInterfaceClass()));
				ifaceMap.put("bInterfaceSubClass", getByteString(ifaceDescr.bInterfaceSubClass()));
				ifaceMap.put("bInterfaceProtocol", getByteString(ifaceDescr.bInterfaceProtocol()));
				ifaceMap.put("iInterface", getByteString(ifaceDescr.iInterface()));
				ifaceMaps.add(ifaceMap);
			}
		}
	}
    
    ret.put(INTERFACE_DESCRIPTORS_KEY, ifaceMaps);

      // The string descriptors are optional: a null value or any exception from the OS-specific
      // lookup just leaves that key out.
      String nativeID = getNativeID(usbDev);
      try {
        Object val = getProductString(usbDev, nativeID);
        if (val != null) {
          ret.put("sProduct", val);
        }
      } catch (Exception e) {
      }
      try {
        Object val = getManufacturerString(usbDev, nativeID);
        if (val != null) {
          ret.put("sManufacturer", val);
        }
      } catch (Exception e) {
      }
      try {
        Object val = getSerialNumber(usbDev, nativeID);
        if (val != null) {
          ret.put("sSerialNumber", val);
        }
      } catch (Exception e) {
      }
    return ret;
  }

  /**
   * Formats the short as unsigned, zero-padded to four lowercase hex digits; for example (short)
   * -1 gives "ffff" and 0x12 gives "0012".
   */
  protected String getShortString(short sh) {
    int val = 0x0000FFFF & sh;
    String retVal = Integer.toHexString(val);
    while (retVal.length() < 4) {
      retVal = "0" + retVal;
    }
    return retVal;
  }

  /**
   * Formats the byte as unsigned, zero-padded to two lowercase hex digits; for example (byte) -128
   * gives "80" and 5 gives "05".
   */
  protected String getByteString(byte by) {
    int val = 0x000000FF & by;
    String retVal = Integer.toHexString(val);
    while (retVal.length() < 2) {
      retVal = "0" + retVal;
    }
    return retVal;
  }

  protected static void logDebug(String msg) {
    if (log != null) {
      log.debug(msg, null);
    }
  }

  protected static void logInfo(String msg) {
    if (log != null) {
      log.info(msg);
    }
  }

  protected static void logWarning(String msg, Throwable ex) {
    if (log != null) {
      log.warning(msg, ex);
    }
  }

  protected static void logError(String msg, Throwable ex) {
    if (log != null) {
      log.error(msg, ex);
    }
  }

  static protected boolean fileExists(String absolute_path) {
    try {
      return securityUtil.exists(new File(absolute_path));
    } catch (Exception e) {
      return false;
    }
  }

  static protected boolean fileExists(File fie) {
    try {
      return securityUtil.exists(fie);
    } catch (Exception e) {
      return false;
    }
  }

  static protected String[] dirList(String path_to_search) {
    try {
      return securityUtil.list(new File(path_to_search));
    } catch (Exception e) {
      return null;
    }
  }

  static protected BufferedReader getBufferedReader(String path) {
    try {
      return new BufferedReader(new InputStreamReader(securityUtil.getFileInputStream(new File(path))));
    } catch (Exception e) {
    }

    return null;
  }

  /**
   * Implementation of a PrivilegedDispatcher by NativeSupport. Dispatches 1
   * command: EXEC_COMMAND, which starts a <code>TerminalMonitoredProcess</code>.
   */
  public Object dispatchPrivileged(int command, Object param0, Object param1, Object param2, Object param3)
      throws IOException {
    switch (command) {
      case EXEC_COMMAND:
        // Starts the command with the given callback; 300 and true are passed through to
        // TerminalMonitoredProcess as they stand. Unknown commands yield null.
        return new TerminalMonitoredProcess((String[]) param0, 300, true, (TerminalMonitoredProcessCallback) param1);
      default:
        return null;
    }
  }

  /**
   * This method extracts/scans the string looking for octets or hex-octets
   * The pattern doesn't have to start from the beginning of line
   * 
   * @param line
   * @param pattern
   *          - simple pattern to scan with
   * @return the matched part of the line or <code>null</code> if no match
   */
  protected String findByPattern(String line, String pattern) {
    int ls = 0, le = 0;
    boolean found = false;
    // Scans forward for the first position where the whole pattern matches; on a failed attempt
    // the start moves one character past where matching stopped.
    while (!found && le < line.length()) {
      for (int i = 0; i < pattern.length() && le < line.length(); i++) {
        // 'N' matches a run of one to three decimal digits, so "192" matches but "1921" fails; the
        // digit run is consumed greedily before the length check.
        if (pattern.charAt(i) == 'N') {
          String set = "0123456789";
          int startLe = le;
          while (le < line.length() && set.indexOf(String.valueOf(line.charAt(le))) >= 0) {
            le++;
          }
          int matchLen = le - startLe;
          found = matchLen > 0 && matchLen < 4;
          if (!found) {
            break;
          }
        } else if (pattern.charAt(i) == 'H') {
          String set = "0123456789ABCDEFabcdef";
          int startLe = le;
          // 'H' matches exactly two hex digits, either case; one digit or a non-hex character
          // fails the attempt.
          for (int j = 0; j < 2 && le < line.length() && set.indexOf(String.valueOf(line.charAt(le))) >= 0; le++, j++) {
          }
          found = 2 == le - startLe;
          if (!found) {
            break;
          }
        } else {
          // Any other pattern character must match the line literally, such as '.' or ':'
          // separators.
          found = pattern.charAt(i) == line.charAt(le);
          if (!found) {
            break;
          } else {
            le++;
          }
        }
      }
      // The restart point is one past where the failed attempt stopped, not one past its start, so
      // a match overlapping an earlier partial attempt can be skipped.
      if (!found) {
        le++;
        ls = le;
      }
    }
    // Found is only the result of the last compared pattern element; if the line ends before the
    // pattern is used up, a partial match can still be returned.
    if (found) { return line.substring(ls, le); }
    return null;
  }

  /**
   * Parses the ARP buffer and populates the ARP cache with available IP and
   * MAC addresses
   * 
   * @param arpOut
   *          - the output from arp utility
   */
  protected void parseArpCache(String arpOut, String ipS, String macS) {
    StringTokenizer tok = new StringTokenizer(arpOut, "\n");
    while (tok.hasMoreElements()) {
      String line = (String) tok.nextElement();
      
      // Lines where either the IP or the MAC pattern finds nothing are skipped; a later line with
      // the same IP overwrites the earlier cache entry.
      String ip = findByPattern(line, ipS);
      String mac = findByPattern(line, macS);
      if (ip == null || mac == null) continue;
      arpCache.put(ip, mac);
    }
  }

}
