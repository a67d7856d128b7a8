/*
 * Declares the JNI entry points of the javaxusb native library, index constants that name the
 * slots of the long[] arrays those natives fill with descriptor fields, and static callbacks that
 * route results back to a Manager. loadLibrary has to succeed before any native method is called.
 * setManager has to run before completedControlTransfer, completedTransfer or hotplugEvent is
 * reached, because all three dereference the static manager. Each constant group lists slot
 * indexes and ends with a SIZE that equals the array length needed; for example, DEVICE_DESCR_SIZE
 * 14 covers indexes 0 to 13.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

import javax.usb.UsbException;

/**
 * Encapsulates JNI calls to the Native Libusb back end layer.
 */
public class LibUsb {

	/**
	 * Passed to System.loadLibrary, which maps it to a platform file name such as libjavaxusb.so
	 * on Linux or javaxusb.dll on Windows; the error messages below report that mapped name.
	 */
	private static final String LIBRARY_NAME = "javaxusb";

	/**
	 * Used when System.loadLibrary throws an Error, typically UnsatisfiedLinkError when the file
	 * cannot be found or linked.
	 */
	private static final String ERROR_WHILE_LOADING_SHARED_LIBRARY = "Error while loading shared library";

	/**
	 * Used when System.loadLibrary throws an Exception, such as SecurityException.
	 */
	private static final String EXCEPTION_WHILE_LOADING_SHARED_LIBRARY = "Exception while loading shared library";
	  
	private static final int JNI_VERSION_MAJOR = 2;
	private static final int JNI_VERSION_MINOR = 0;
	private static final int JNI_VERSION_MICRO = 1;
	private static final int JNI_VERSION_NANO = 1;
																														
	// libusb_device list constants 50 taken as example.																													
																														
	static final int MAX_DEVICE_LIST = 50;
		
	// libusb_device descriptor constants.
	
	// fields
	
	/**
	 * Address 
	 */
	public static final int DEVICE_INFO_INDEX_ADDRESS = 0;
	
	/**
	 * Bus number 
	 */
	public static final int DEVICE_INFO_INDEX_BUS = 1;
	
	/**
	 * Slots 2 to 4 of the device-info array, after address at 0 and bus at 1;
	 * HotplugEvent.getDeviceInfo refers to this layout.
	 */
	public static final int DEVICE_INFO_INDEX_PORT = 2;
	
	public static final int DEVICE_INFO_INDEX_PARENT_ID = 3;
	
	public static final int DEVICE_INFO_INDEX_SPEED = 4;
	
	/**
	 * One past the highest index (4), so a long[5] holds address, bus, port, parent id and speed.
	 */
	public static final int DEVICE_INFO_SIZE = 5;
	
	// libusb_device_descriptor constants.
	
	// fields
	
	public static final int DEVICE_DESCR_INDEX_B_LENGTH = 0;  
	
	/**
	 * Device descriptor slots run from 0 to 13 with no id slot, unlike the configuration,
	 * interface, endpoint and BOS layouts below.
	 */
	public static final int DEVICE_DESCR_INDEX_B_DESCRIPTOR_TYPE = 1;
	
	public static final int DEVICE_DESCR_INDEX_BCD_USB = 2;
	
	public static final int DEVICE_DESCR_INDEX_B_DEVICE_CLASS = 3;
	
	public static final int DEVICE_DESCR_INDEX_B_DEVICE_SUBCLASS = 4;
	
	public static final int DEVICE_DESCR_INDEX_B_DEVICE_PROTOCOL = 5;
	
	public static final int DEVICE_DESCR_INDEX_B_MAX_PACKET_SIZE0 = 6;
	
	public static final int DEVICE_DESCR_INDEX_ID_VENDOR = 7;
	
	public static final int DEVICE_DESCR_INDEX_ID_PRODUCT = 8;
	
	public static final int DEVICE_DESCR_INDEX_BCD_DEVICE = 9; 	
	
	public static final int DEVICE_DESCR_INDEX_I_MANUFACTURER = 10; 	
	
	public static final int DEVICE_DESCR_INDEX_I_PRODUCT = 11;
	
	public static final int DEVICE_DESCR_INDEX_I_SERIAL_NUMBER = 12;
	
	public static final int DEVICE_DESCR_INDEX_B_NUM_CONFIGURATIONS = 13;
	
	/**
	 * HotplugEvent.getDeviceDescFields refers to this length; an array shorter than 14 cannot hold
	 * the number-of-configurations slot at index 13.
	 */
	public static final int DEVICE_DESCR_SIZE = 14;
	
	// libusb configuration constants.
	
	// fields
	
	public static final int CONF_DESCR_INDEX_CONFIGURATION_DESCR_ID = 0;
	
	/**
	 * In the configuration layout, slot 0 holds the descriptor id, so the descriptor fields start
	 * at 1 and CONF_DESCR_SIZE 9 covers indexes 0 to 8.
	 */
	public static final int CONF_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int CONF_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int CONF_DESCR_INDEX_W_TOTAL_LENGTH = 3; 	
	
	public static final int CONF_DESCR_INDEX_B_NUM_INTERFACES = 4; 	
	
	public static final int CONF_DESCR_INDEX_B_CONFIGURATION_VALUE = 5;
	
	public static final int CONF_DESCR_INDEX_I_CONFIGURATION = 6;
	
	public static final int CONF_DESCR_INDEX_B_M_ATTRIBUTES = 7;
	
	public static final int CONF_DESCR_INDEX_MAX_POWER = 8;
	
	public static final int CONF_DESCR_SIZE = 9;
	
	//  libusb interface constants.
	
	// fields
	
	public static final int INTERFC_DESCR_INTERFACE_DESCR_ID = 0;
	
	/**
	 * The interface layout follows the same scheme: id at 0, fields at 1 to 9, ten slots in total.
	 */
	public static final int INTERFC_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int INTERFC_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int INTERFC_DESCR_INDEX_B_INTERFACE_NUMBER = 3; 	
	
	public static final int INTERFC_DESCR_INDEX_B_ALTERNATE_SETTING = 4; 	
	
	public static final int INTERFC_DESCR_INDEX_B_NUM_ENDPOINTS = 5;
	
	public static final int INTERFC_DESCR_INDEX_B_INTERFACE_CLASS = 6;
	
	public static final int INTERFC_DESCR_INDEX_B_INTERFACE_SUB_CLASS = 7;
	
	public static final int INTERFC_DESCR_INDEX_B_INTERFACE_PROTOCOL = 8;
	
	public static final int INTERFC_DESCR_INDEX_I_INTERFACE = 9;
	
	public static final int INTERFC_DESCR_SIZE = 10;
	
	
	// libusb endpoint constants.
	
	// fields
	
	public static final int ENDPOINT_DESCR_INDEX_ENDPOINT_DESCR_ID = 0;
	
	/**
	 * The endpoint layout has the id at 0 and fields at 1 to 8, so ENDPOINT_DESCR_SIZE is 9.
	 */
	public static final int ENDPOINT_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int ENDPOINT_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int ENDPOINT_DESCR_INDEX_B_ENDPOINT_ADDRESS = 3; 	
	
	public static final int ENDPOINT_DESCR_INDEX_B_M_ATTRIBUTES = 4; 	
	
	public static final int ENDPOINT_DESCR_INDEX_W_MAX_PACKET_SIZE = 5;
	
	public static final int ENDPOINT_DESCR_INDEX_B_INTERVAL = 6;
	
	public static final int ENDPOINT_DESCR_INDEX_B_REFRESH = 7;
	
	public static final int ENDPOINT_DESCR_INDEX_B_SYNCH_ADDRESS = 8;
	
	public static final int ENDPOINT_DESCR_SIZE = 9;
	
	// Super speed endpoint companion descriptor constants.
	
	// fields
	
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_SS_ENDPOINT_DESCR_ID = 0;
	
	/**
	 * The super speed endpoint companion layout has the id at 0 and fields at 1 to 5, six slots in
	 * total.
	 */
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_B_MAX_BURST = 3; 	
	
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_B_M_ATTRIBUTES = 4; 	
	
	public static final int SS_ENDPOINT_COMP_DESCR_INDEX_W_BYTES_PER_INTERVAL = 5;
	
	public static final int SS_ENDPOINT_DESCR_SIZE = 6;
	
	// BOS descriptor constants.
	
	// fields
	
	public static final int BOS_DESCR_INDEX_SS_ENDPOINT_DESCR_ID = 0;
	
	/**
	 * The BOS layout has the id at 0 and fields at 1 to 4; BOS_DESCR_SIZE 5 is one past the
	 * number-of-capabilities slot.
	 */
	public static final int BOS_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int BOS_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int BOS_DESCR_INDEX_W_TOTAL_LENGTH = 3; 	
	
	public static final int BOS_DESCR_INDEX_B_NUM_DEV_CAPS = 4; 	
	
	public static final int BOS_DESCR_SIZE = 5;
	
	// BOS device capability descriptor constants.
	
	public static final int BOS_CAP_DESCR_INDEX_BOS_CAP_DESCR_ID = 0;
	
	/**
	 * The base capability layout ends at the capability-type slot 3, so BOS_CAP_DESCR_BASE_SIZE is
	 * 4.
	 */
	public static final int BOS_CAP_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int BOS_CAP_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int BOS_CAP_DESCR_INDEX_B_DEV_CAPABILITY_TYPE = 3; 
	
	public static final int BOS_CAP_DESCR_BASE_SIZE = 4;
	
	/**
	 * These indexes restart at 0, so they address a separate array rather than continuing the base
	 * layout above; 256 is the length that array takes.
	 */
	public static final int BOS_CAP_DESCR_INDEX_DEV_CAPABILITY_DATA_SIZE = 0;
	
	public static final int BOS_CAP_DESCR_INDEX_DEV_DATA_0 = 1;
	
	public static final int BOS_CAP_DESCR_DEV_CAPABILITY_SIZE = 256;
	
	// BOS USB 2.0 extension descriptor constants.
	
	public static final int USB_2_0_EXT_DESCR_INDEX_USB_2_0_EXT_DESCR_ID = 0;
	
	/**
	 * The USB 2.0 extension layout has the id at 0 and fields at 1 to 4, five slots in total.
	 */
	public static final int USB_2_0_EXT_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int USB_2_0_EXT_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int USB_2_0_EXT_DESCR_INDEX_B_DEV_CAPABILITY_TYPE = 3; 
	
	public static final int USB_2_0_EXT_DESCR_INDEX_B_M_ATTRIBUTES = 4; 
	
	public static final int USB_2_0_EXT_DESCR_SIZE = 5;
	
	// BOS super speed capabilities descriptor constants.
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_SS_USB_DEV_CAP_DESCR_ID = 0;
	
	/**
	 * The super speed capability layout has the id at 0 and fields at 1 to 8, nine slots in total.
	 */
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_DEV_CAPABILITY_TYPE = 3;
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_M_ATTRIBUTES = 4; 
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_W_SPEED_SUPPORTED = 5; 
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_FUNCTIONALITY_SUPPORT = 6; 
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_U1_DEV_EXIT_LAT = 7; 
	
	public static final int SS_USB_DEV_CAP_DESCR_INDEX_B_U2_DEV_EXIT_LAT = 8; 
	
	public static final int SS_USB_DEV_CAP_DESCR_SIZE = 9;
	
	// BOS Container Id descriptor constants.
	public static final int CONTAINER_ID_DESCR_INDEX_CONTAINER_ID_DESCR_ID = 0;
	
	public static final int CONTAINER_ID_DESCR_INDEX_B_LENGTH = 1;
	
	public static final int CONTAINER_ID_DESCR_INDEX_B_DESCRIPTOR_TYPE = 2;
	
	public static final int CONTAINER_ID_DESCR_INDEX_B_DEV_CAPABILITY_TYPE = 3;
	
	public static final int CONTAINER_ID_DESCR_INDEX_B_RESERVED = 4;
	
	/**
	 * Counts only the long slots 0 to 4; the 16 bytes of the container id are sized separately,
	 * which matches the separate byte[] that getContainerIdDescriptor takes.
	 */
	public static final int CONTAINER_ID_DESCR_BASE_SIZE = 5;
	
	// uint8_t[16]
	
	public static final int CONTAINER_ID_DESCR_CONTAINER_ID_SIZE = 16;
	
	/**
	 * Null until setManager runs; a completion or hotplug callback before that throws
	 * NullPointerException.
	 */
	private static Manager manager;
	
	/**
	 * Both Exception and Error are turned into UsbException, and only the cause's message is kept.
	 * A failure on Linux reads, for example, "Error while loading shared library libjavaxusb.so :
	 * " followed by that message.
	 */
	public static void loadLibrary() throws UsbException {
		
		try {
			
			System.loadLibrary(LIBRARY_NAME);
			
		} catch (Exception e) {
			throw new UsbException(
					             EXCEPTION_WHILE_LOADING_SHARED_LIBRARY +
					    		 " " + 
					    		 System.mapLibraryName(LIBRARY_NAME) + 
					    		 	" : " + 
					    		 	e.getMessage()
					             );
			
		} catch (Error e) {										
			
			throw new UsbException(
					             ERROR_WHILE_LOADING_SHARED_LIBRARY +
					    		 " " + 
					    		 System.mapLibraryName(LIBRARY_NAME) + 
					    		    " : " + 
					    		    e.getMessage());
		}							
	}	

	static native void setLibusbLogLevel(long ctx, int logLevel);
	
	static native void setJNILogLevel(int logLevel);
	
	/**
	 * Initiating a Libusb Library Session
	 * @param supportHotplug <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 * 		Should be invoked with the value <b>true</b>!
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html> 
	 * @param java_Ctx  
	 * <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 * 		Context The context to operate on, or null for the default context
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html>
	 * 
	 * @return
	 * <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 * 		0 on success, or a LIBUSB_ERROR code on failure
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html>
	 */
	static native int init(boolean supportHotplug, long[] java_Ctx);
	
	/**
	 * Deinitializing a Libusb Library Session
	 * @param java_Ctx
	 * <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 *		The library session to free
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html>
	 */
	static native void exit(long java_Ctx);
	
	/**
	 * Determining Library Characteristics, for example
	 * if it supports hotplug 
	 * @param capability
	 * <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 * 		The capability to check, one of the LIBUSB_CAP_* values in {@link Constants}
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html>
	 * 
	 * @return
	 * <html><body>
	 * <table>	
	 * <tr>
	 * 	<td>
	 * 		<b>true</b> if the capability is supported, other wise <b>false</b>.
	 * 	</td>	
	 * </tr>
	 * </table>
	 * </body></html> 
	 */
	static native boolean hasCapability(int capability);
	
	static native String getErrorName(int error);
	
	static native String getLibVersion();
	
	static native String getJNIVersion();
	
	static native int setLocale(String mylocale);
	
	static native String getStrError(int error);
	
	static native int handleEvents(long ctx, int completedTransfers);	
	
	static native int regHotplugListener(long ctx);
	
	static native void unregHotplugListener(long ctx);
	

	// Device handling and enumeration.
	
	public static synchronized native int openDevice(byte bus, byte address, byte port, short idVendor, short idProduct, long[] handle);
	
	/**
	 * Like every static synchronized native here, this locks LibUsb.class, so opening, closing,
	 * ref and unref, and the device-list calls never run at the same time as one another.
	 */
	public static synchronized native int openDevice(long id, long[] handle);
	
	public static synchronized native void closeDevice(long device);
	
	static synchronized native int refDevice(byte bus, byte address, byte port, short idVendor, short idProduct, long[] intoDeviceId);
	
	static synchronized native void refDevice(long deviceId);
	
	/**
	 * HotplugAdmin.run calls this on its dispatch thread only after every listener has returned
	 * for the event.
	 */
	static synchronized native void unrefDevice(long deviceId);
	
	static synchronized native int unrefDevices(long[] devices);
	
	/**
	 * Synchronized like the ref calls, so a list is not built while a reference is being added or
	 * released on another thread.
	 */
	static synchronized native int getDeviceList(long[] deviceIds, boolean includeRootHub);
	
	static synchronized native int getDeviceListOnChange(boolean[] changed, long[] deviceIds, boolean includeRootHub);
	
	static native int getDeviceInfo(long deviceId, long[] intoInfo);
	
	/**
	 * The capacity argument bounds how many bytes may be written into buffer; the same pattern
	 * applies to getDeviceParentAddresses.
	 */
	static native int getDevicePortNumbers(long deviceId, byte[] buffer, int capacity);
	
	public static native int getDeviceParentAddresses(long deviceId, byte[] buffer, int capacity);
	
	static native long getDeviceId(long device);
	
	/**
	 * The int return is a status code; the configuration number comes back through the int[]
	 * argument.
	 */
	public static native int getConfigurationNumber(long handleId,int[] value);
	
	public static native int setConfigurationNumber(long handleId,int value);
	
public static native int claimInterface(long handleId, int value);
	
	public static native int releaseInterface(long handleId, int value);
	
	public static native int setInterfaceAltSetting(long handleId, int value1, int value2);
	
	static native int clearHalt(long handleId, byte value );
	
	static native int resetDevice(long handleId );
	
	static native int kernelDriverActive(long handleId, int value );
	
	public static native int detachKernelDriver(long handleId, int value );
	
	public static native int  attachKernelDriver(long handleId, int value );
	
	static native int setAutoDetachKernelDriver(long handle, boolean enable);

	// Getting the exactly descriptor

					
	static native int getDeviceDescriptor(long deviceId, long[] into );
		
	
	public static native int getActiveConfigurationDescriptor(long ioDeviceId, long[] into );
	
	public static native int getConfigurationDescriptor(long ioDeviceId, int index, long[] into );
	
	/**
	 * Each native here that yields a descriptor has a matching free call: configuration, SS
	 * endpoint companion, BOS, USB 2.0 extension, SS capability and container id.
	 */
	public static native void freeConfigurationDescriptor( long descriptor );
	
	public static native int getInterfaceAltSettingsCount(long ioConfigDescriptor, int intfIndex );
	
	public static native int getInterfaceDescriptor(long ioConfigDescriptor, int intfIndex, int altSetting, long[] into );
	
	public static native int getEndpointDescriptor(long ioInterfaceDescriptor, int endpointIndex, long[] into );
	
	// TODO  Check availability with SSEndpointCompanionDescriptor
	
	static native int getSsEndpointCompanionDescriptor(long ioUsbContext, long endpointDescriptor, long[] intoSsEndpointCompanionDesc );
	
	static native void freeSsEndpointCompanionDescriptor( long ioSsEndpointCompanionDesc );	
	
// TODO  Check availability with BosDescriptor
	
	static native int getBosDescriptor(long handleId, long[] intoBosDesc );
	
	/**
	 * Returns data into both arrays: long fields into intoDevCapability and raw capability bytes
	 * into intoBosCap.
	 */
	static native int getBosDeviceCapabilityDescriptor(long handleId, int devCapabilityIndex, long[] intoDevCapability, byte[] intoBosCap );
	
	static native void freeBosDescriptor( long ioBosDesc );	

	
//TODO  Check availability with Usb20ExtensionDescriptor
	
	static native int getUsb20ExtensionDescriptor(long ioHandleId, long usbDevCapDesc, long[] intoUsb20ExtDesc );
	
	static native void freeUsb20ExtensionDescriptor( long ioUsb20ExtDesc );
	
//TODO  Check availability with SSUsbDeviceCapabilityDescriptor
	
	static native int getSSUsbDeviceCapabilityDescriptor(long ioUsbContext, long usbDevCapDesc, long[] intoSsUsbDeviceCapDesc);
	
	static native void freeSSUsbDeviceCapabilityDescriptor( long ioSsUsbDeviceCapDesc );	
	
// TODO  Check availability with ContainerIdDescriptor
	
	static native int getContainerIdDescriptor(long ioUsbContext, long usbDevCapDesc, long[] intoContainerId, byte[] intoId );
	
	static native void freeContainerIdDescriptor( long id );	

	/**
	 * getStringDescriptorAscii, getStringDescriptor and getDescriptor all write into the caller's
	 * byte[], whose length limits what can be returned.
	 */
	static native int getStringDescriptorAscii(long handleId, byte value, byte[] data );
	
	public static native int getStringDescriptor(long handleId, byte value, short langId, byte[] data );
	
	static native int getDescriptor(long handleId, byte descType, byte descIndex, byte[] data );	
	
	// Asynchronous device I/O
	
	public static native int  controlTransfer(long handleId, byte bmRequestType, byte bRequest, byte wValue, short wIndex, short wLength, byte data[], int length, int offset, int timeout,long[] ioTransfer);
	
	/**
	 * The offset and length arguments select the part of data used, so one buffer can serve
	 * several transfers; the ioTransfer array receives a long transfer value.
	 */
	public static native int  bulkTransfer(long handleId, byte endpoint, byte[] data, int length, int offset, int timeout, long[] ioTransfer  );
	
	public static native int  interruptTransfer(long handleId, byte endpoint, byte[] data, int length, int offset, int timeout, long[] ioTransfer  );
	
	/**
	 * The argument order here is offset before length, the reverse of bulkTransfer and
	 * interruptTransfer, so arguments must not be copied positionally between these calls.
	 */
	static native int isochronousTransfer(long handleId, byte endpoint, byte[] data, int offset, int length, int timeout, int allocLen, long[] ioTransfer  );
	
	/**
	 * Takes a transfer as a long, the same type that the transfer natives above write into
	 * ioTransfer.
	 */
	public static native int cancelTransfer(long ioTransfer);
	
		
	// Inform TransferAdmin about control transfer completed
	
	static void completedControlTransfer(int status, long id, int actual_length) {
		
		// Control transfers and every other transfer completion go through the same
		// TransferAdmin.completedTransfer call with identical arguments.
		manager.getTransferAdmin().completedTransfer(status, id, actual_length);
	}
	
	// Inform TransferAdmin about transfer completed
	
	static void completedTransfer(int status, long id, int actual_length) {
		
		// status, id and actual_length are forwarded unchanged; no check is made here.
		manager.getTransferAdmin().completedTransfer(status, id, actual_length);
	}
		
	// Inform HotplugAdmin about event completed
	
	static void hotplugEvent(long id, int eventType) {
		
		// Passes the raw id and event type to the manager, which is responsible for queuing them
		// as a hotplug event.
		manager.addEvent(id, eventType);
	}
		
	// This method should be called at initialization
	
	static void setManager(Manager manager) {
		
		// The field is static, so one Manager serves every callback, and a later call replaces the
		// earlier one for all of them.
		LibUsb.manager = manager;
	}
}
