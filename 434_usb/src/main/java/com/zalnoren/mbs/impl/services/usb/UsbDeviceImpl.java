/*
 * Represents one non-hub USB device reached through the libusb wrapper. It holds the device
 * descriptor, the configurations filled in by addUsbConfiguration, and a per-device
 * DeviceTransferQueue that carries every control IRP. String descriptors are read with
 * StandardRequest control transfers and cached per index. Opening and closing are
 * reference-counted under the Manager lock: the first openDevice obtains or reuses a libusb
 * handle, and the last closeDevice only marks that handle closable in the Manager. detach flags
 * the device, frees its hub port, stops the queue and notifies listeners.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.impl.services.usb.libusb.LibUsb;
import com.zalnoren.mbs.impl.services.usb.libusb.Manager;
import com.zalnoren.mbs.impl.services.usb.libusb.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbPort;
import javax.usb.UsbStringDescriptor;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;
import javax.usb.util.DefaultUsbControlIrp;
import javax.usb.util.StandardRequest;
import javax.usb.util.UsbUtil;

public class UsbDeviceImpl implements UsbDevice {

    private final UsbDeviceDescriptor descriptor;
    /**
     * Filled slot by slot by addUsbConfiguration. After setActiveConfiguration the active
     * configuration sits in slot 0, which getActiveUsbConfiguration relies on.
     */
    private UsbConfiguration[] configurations;
    /**
     * bConfigurationValue of the active configuration. 0 means not configured, which is what
     * isConfigured tests.
     */
    private byte activeConfiguration;
    private final byte address;
    private final byte bus;
    
    /** user friendly name **/
    private String name;
    
    /** unique id for the device **/
    private String uid;
    
    /** In case USB device is not connected to hub **/
    private final byte port; 	
    
    /**
     * Set through setParentPort. When non-null, its port number replaces port in openDevice, and
     * detach uses its hub.
     */
    private UsbPort parentPort;  
   	/**
   	 * Guarded by synchronizing on the list itself in add, remove and the detach notification loop.
   	 */
   	private final List listeners;
   	/**
   	 * Set by detach and never cleared in this class. UsbConfigurationImpl and UsbEndpointImpl
   	 * reach it through their isDetached chains.
   	 */
   	private boolean detached;
    private final Manager manager;
    /**
     * Every control IRP from asyncSubmit travels through this queue, and detach stops it.
     */
    private final DeviceTransferQueue transferQueue;
    /**
     * Maps a Byte descriptor index to its UsbStringDescriptor, so each index is fetched from the
     * device once.
     */
    private final Map cacheStrDescriptors;
    private final Object speed;   
    
    /** handle id for libusb with which the libusb device was open **/
    private long handleId; 
    /**
     * Number of openDevice calls not yet matched by closeDevice, changed only while holding the
     * Manager lock. A handle is sought on the 0-to-1 transition and marked closable on the return
     * to 0.
     */
    private int useHandleIndex = 0;
    private static final String MODULE = "[UsbDeviceImpl]";
    
    public static final int STATUS_ALREADY_CLOSED = 0;
    public static final int STATUS_NOW_CLOSED = 1;
    public static final int STATUS_OPENED = 2;
    public static final int STATUS_UKNOWN = 99;

    /**
     * @param port       port to the parent USB device
     * @param speed Set speed of the device
     */
    public UsbDeviceImpl(final byte address, final byte bus, final byte port, final Object speed,
        final UsbDeviceDescriptor descriptor, final Manager manager) {
        this.address = address;
        this.bus = bus;
        this.port = port;
        this.speed = speed;
        this.descriptor = descriptor;
        this.manager = manager;
        // One slot per configuration the descriptor announces. Slots stay null until
        // addUsbConfiguration fills them.
        configurations = new UsbConfiguration[descriptor.
            bNumConfigurations()];
        this.listeners = new ArrayList();
        this.transferQueue = new DeviceTransferQueue(manager,this);
        cacheStrDescriptors = new HashMap(1);
        // Name and uid are built once here from address, bus, port and descriptor ids, all final
        // fields, so they never need refreshing.
        fillName();
        fillUid();
        
    }

    /*
     * @see javax.usb.UsbDevice#getParentUsbPort()
     */
    public UsbPort getParentUsbPort()
        throws UsbDisconnectedException {
        return parentPort;
    }

    /*
     * @see javax.usb.UsbDevice#isUsbHub()
     */
    public boolean isUsbHub() {
        return false;
    }

    /* *
      *  
      * @see javax.usb.UsbDevice#getManufacturerString()
      */
    public String getManufacturerString()
        throws UsbException, UnsupportedEncodingException,
            UsbDisconnectedException {
        return getString(
            getUsbDeviceDescriptor().
            iManufacturer());
    }

    /* *
      *  
      * @see javax.usb.UsbDevice#getSerialNumberString()
      */
    public String getSerialNumberString()
        throws UsbException, UnsupportedEncodingException,
            UsbDisconnectedException {
        return getString(getUsbDeviceDescriptor().iSerialNumber());
    }

    /* *
      *  
      * @see javax.usb.UsbDevice#getProductString()
      */
    public String getProductString()
        throws UsbException, UnsupportedEncodingException,
            UsbDisconnectedException {
        return getString(
            getUsbDeviceDescriptor().
            iProduct());
    }

    /**
     * @see javax.usb.UsbDevice#getSpeed()
     */
    public Object getSpeed() {
        return speed;
    }

    /**
     * @see javax.usb.UsbDevice#getUsbConfigurations()
     */
    public synchronized List getUsbConfigurations() {
        // The list is backed by the array, so a later setActiveConfiguration swap shows through it
        // with the active configuration first.
        return Arrays.asList(configurations);
    }

    /**
     * @see javax.usb.UsbDevice#getUsbConfiguration(byte)
     */
    public synchronized UsbConfiguration getUsbConfiguration(final byte number) {
       	// Linear search by bConfigurationValue. Every slot must have been filled via
       	// addUsbConfiguration, since each slot is dereferenced.
       	for (int i = 0; i < configurations.length; i++) {
			if (number==configurations[i].getUsbConfigurationDescriptor().bConfigurationValue()){
			    return configurations[i]; 
			}
		}
        return null;
    }

    /**
     * @see javax.usb.UsbDevice#containsUsbConfiguration(byte)
     */
    public synchronized boolean containsUsbConfiguration(final byte number) {
		for (int i = 0; i < configurations.length; i++) {
			if (number==configurations[i].getUsbConfigurationDescriptor().bConfigurationValue()){
				return true;
			}
		}
        return false;
    }
    
    /**
     * @see javax.usb.UsbDevice#getActiveUsbConfigurationNumber
     */
    public synchronized byte getActiveUsbConfigurationNumber() {
    	return activeConfiguration;
    }


    /* *
      *  
      * @see javax.usb.UsbDevice#getActiveUsbConfiguration()
      */
    public synchronized UsbConfiguration getActiveUsbConfiguration() {       
    	// Relies on setActiveConfiguration having swapped the active configuration into slot 0.
    	// UsbConfigurationImpl.isActive compares against this result by identity.
    	if (activeConfiguration>0)
    		return configurations[0];    		
    	else    		
    		return null;
    }

    /* *
      *  
      * @see javax.usb.UsbDevice#isConfigured()
      */
    public synchronized boolean isConfigured() {
    	return (activeConfiguration != 0);
    }

    /**
     * @see javax.usb.UsbDevice#getUsbDeviceDescriptor()
     */
    public UsbDeviceDescriptor getUsbDeviceDescriptor() {
        return descriptor;
    }

    /**
     * @see javax.usb.UsbDevice#getUsbStringDescriptor(byte)
     */
    public UsbStringDescriptor getUsbStringDescriptor(final byte index)
        throws UsbException, UsbDisconnectedException {
    	// In USB, index 0 selects the language table rather than a string, so null is returned
    	// without sending a request.
    	if (0 == index){	    		
    		return null;
    	}
    	final Byte key = new Byte( index);
    	UsbStringDescriptor cached = (UsbStringDescriptor) cacheStrDescriptors.get(key);
    	if (cached == null) {
    		// 256 bytes covers any string descriptor, whose one-byte bLength is at most 255.
    		final byte[] data = new byte[256];
    		// Each uncached fetch first sends another request in getLanguage to pick the language
    		// ID.
    		final int len = StandardRequest.getDescriptor(this,
                    UsbConst.DESCRIPTOR_TYPE_STRING, index,
                    getLanguage(), data);
    		// Fewer than 2 bytes read, or a bLength below 2, leaves no header to parse, so null is
    		// returned rather than an error.
    		if ((2 > len) || (2 > UsbUtil.unsignedInt(data[0]))) {	    			
    			return null;
    		}
    		
    		if (UsbUtil.unsignedInt(data[0]) > len) {
    			throw new UsbException(
                        "String Descriptor length byte is longer than Descriptor data");
    		}    		    		
    		// The text follows the 2-byte header. For example, a bLength of 10 gives 8 bytes,
    		// copied from offsets 2 through 9.
    		final int strLen = UsbUtil.unsignedInt(data[0]) - 2;
    		final byte[] bString = new byte[strLen];
		    System.arraycopy(data, 2, bString, 0, strLen);
    		// The cache is keyed only by index, so the language picked at the first fetch stays
    		// for later calls.
    		cached = new UsbStringDescriptorImpl(data[0], data[1], bString);
            cacheStrDescriptors.put(key, cached);

    	}    	
    	return cached;
    }

    /**
     * Returns null when the index is 0 or the descriptor is too short, so callers such as
     * getManufacturerString may receive null.
     */
    public String getString(final byte index)
    throws UsbException, UnsupportedEncodingException,
        UsbDisconnectedException {
        final UsbStringDescriptor desc = 
        	getUsbStringDescriptor(index);
        if (desc != null) {
            return desc.getString();
        }

        return null;
    }

    
    /**
     * @see javax.usb.UsbDevice#syncSubmit(UsbControlIrp)
     */
    public void syncSubmit(final UsbControlIrp irp)
        throws UsbException, IllegalArgumentException,
            UsbDisconnectedException {
        this.asyncSubmit(irp);
        // Blocks until the queue finishes the IRP. Any error stored on the IRP is thrown to the
        // caller.
        irp.waitUntilComplete();
        if (irp.isUsbException()) {
            throw irp.getUsbException();
        }
    }

    /**
     * @see javax.usb.UsbDevice#asyncSubmit(javax.usb.UsbControlIrp)
     */
    public void asyncSubmit(final UsbControlIrp irp)
        throws UsbException, IllegalArgumentException,
            UsbDisconnectedException {
        if (irp == null)
            throw new IllegalArgumentException("irp is null");
        this.transferQueue.addIrp(irp);
    }

    /**
     * @see javax.usb.UsbDevice#syncSubmit(List)
     */
    public void syncSubmit(final List list)
        throws UsbException, IllegalArgumentException,
            UsbDisconnectedException {
        // A non-control item does not stop the loop. The control IRPs around it are still
        // submitted, and its error is raised only after waiting.
        if (list == null)
            throw new IllegalArgumentException("List is null");
        
        IllegalArgumentException nonCtrlException = null;
        UsbDisconnectedException disconnectException = null;
        final List inProcess = new ArrayList();
        // The catch sits outside the loop, so a UsbDisconnectedException ends submission of the
        // remaining items.
        try {
	        for (final Iterator it = list.iterator(); it.hasNext();) {
	            final Object item = it.next();
	            if (item instanceof UsbControlIrp) {
	                inProcess.add(item);
	                this.asyncSubmit((UsbControlIrp)item);
	            } else {
	                nonCtrlException = new IllegalArgumentException("List contains non UsbControlIrp item");
	            }
	        }
        } catch (UsbDisconnectedException e) {
        	disconnectException = e;
        }
                   
        //WaitUntilComplete
        if (inProcess.size() > 0) {
	        // Waits on each IRP collected in inProcess before returning. Errors recorded on
	        // individual IRPs are not rethrown here, so callers check each IRP.
	        for (final Iterator it = inProcess.iterator(); it.hasNext();) {
    	        final UsbControlIrp ctrIrp= (UsbControlIrp) it.next();
    	        ctrIrp.waitUntilComplete();	        	
    	    }
        }
        
        // When both problems occur, the non-control item error is thrown and the disconnect is not
        // reported.
        if (nonCtrlException != null) {
        	throw nonCtrlException;
        }
        if (disconnectException != null) {
        	throw disconnectException;
        }                
    }

    /**
     * @see javax.usb.UsbDevice#asyncSubmit(List)
     */
    public void asyncSubmit(final List list)
        throws UsbException, IllegalArgumentException,
            UsbDisconnectedException {
        // Follows the same submission and error-ordering rules as the list form of syncSubmit, but
        // returns without waiting for completion.
        if (list == null)
            throw new IllegalArgumentException("List is null");
        
        IllegalArgumentException nonCtrlException = null;
        UsbDisconnectedException disconnectException = null;
        final List inProcess = new ArrayList();
        try {
	        for (final Iterator it = list.iterator(); it.hasNext();) {
	            final Object item = it.next();
	            if (item instanceof UsbControlIrp) {
	                inProcess.add(item);
	                this.asyncSubmit((UsbControlIrp)item);
	            } else {
	                nonCtrlException = new IllegalArgumentException("List contains non UsbControlIrp item");
	            }
	        }
        } catch (UsbDisconnectedException e) {
        	disconnectException = e;
        }
        
        if (nonCtrlException != null) {
        	throw nonCtrlException;
        }
        if (disconnectException != null) {
        	throw disconnectException;
        }              
    }

    /**
     * @see javax.usb.UsbDevice#createUsbControlIrp(byte, byte, short, short)
     */
    public UsbControlIrp createUsbControlIrp(
    		final byte bmRequestType, 
    		final byte bRequest,
    		final short wValue, 
    		final short wIndex) {
        return new DefaultUsbControlIrp(bmRequestType,
            bRequest, wValue, wIndex);
    }

    /**
     * @see javax.usb.UsbDevice#addUsbDeviceListener(javax.usb.event.UsbDeviceListener)
     */
    public void addUsbDeviceListener(final UsbDeviceListener listener) {
        synchronized (this.listeners) {
            listeners.add(listener);
        }
    }

    /**
     * @see javax.usb.UsbDevice#removeUsbDeviceListener(javax.usb.event.UsbDeviceListener)
     */
    public void removeUsbDeviceListener(final UsbDeviceListener listener) {
        synchronized (this.listeners) {
            listeners.remove(listener);
        }

    }

    public String getName() {
        return name;
    }
    
    public String getUid(){
    	return uid;
    }

    /**
     * The index is the configuration's position in the array, not its bConfigurationValue.
     */
    void addUsbConfiguration(final int index, final UsbConfiguration configuration) {
        this.configurations[index] = configuration;
    }
    
    synchronized void setActiveConfiguration(final byte number){
    	// Swaps the matching configuration into slot 0 so getActiveUsbConfiguration can return it.
    	// With values [1,2] and number 2, the array becomes [2,1] and activeConfiguration becomes
    	// 2. An unknown number leaves both the array and activeConfiguration unchanged.
    	for (int i = 0; i< configurations.length; i++ ) {
    		if (number==configurations[i].getUsbConfigurationDescriptor().bConfigurationValue()) {
    			final UsbConfiguration temp = configurations[0];
    			configurations[0] = configurations[i];
    			configurations[i] = temp;
    			activeConfiguration = number;
    			return;
    		}
    	}
    }

    public byte getBus() {
        return this.bus;
    }

    public byte getAddress() {
        return this.address;
    }
    
    void setParentPort(final UsbPort parentPort) {
    	this.parentPort = parentPort;
    }
    
    void detach() {
    	// The flag is set first, so code checking isDetached during the later steps already sees
    	// the device as gone.
    	this.detached = true;
        if (getParentUsbPort()!=null){
	        // The parent port's hub is cast to UsbHubImpl, so a port given to setParentPort must
	        // belong to a hub of that class.
	        UsbHubImpl hub = (UsbHubImpl)getParentUsbPort().getUsbHub();
	        hub.detachDevice(getParentUsbPort().getPortNumber());
        }
        this.transferQueue.stop();
        synchronized (this.listeners) {
	        for (final Iterator it = listeners.iterator(); it.hasNext();) {
	            final UsbDeviceListener listener = (UsbDeviceListener) it.next();
	            try {
	                // Each listener gets its own event. An exception from one listener is logged
	                // so the remaining listeners are still notified.
	                listener.usbDeviceDetached(new UsbDeviceEvent(this));
	            } catch (final Exception e) {
	                Logger.error("Device listener callback error", e );
	            }
	        }		
		}
    }
    
    boolean isDetached() {
    	return this.detached;
    }

    /**
     * Open the device. 
     * If it's been opened and not closed previously then use the already existing handle.
     */
    void openDevice()
    throws UsbException {
    	boolean libCall = false;
    	try {			
    		// All handle bookkeeping runs under the Manager lock. A failure to lock is logged and
    		// rethrown as UsbException before the counter is touched.
    		manager.lock();
		} catch (Exception e) {
			Logger.error(MODULE + "[openDevice] " + getName() + " handle id " + 
			    handleId + " error ", e);
			throw new UsbException(MODULE + "[openDevice] " +getName() + 
			    " handle id " + handleId + " " + e.getMessage());
		}
		if (Logger.debugOn) {
			Logger.debug(MODULE + "[openDevice] " + getName() +
			    " useHandleIndex " + this.useHandleIndex + " handleId " + getHandleId());
		}
		// Only the opener that moves the count from 0 to 1 may call into libusb. Later openers
		// just raise the count and share handleId.
		if (this.useHandleIndex++ ==0) {
    		// The existing handle is reused only when it is non-zero and the Manager's closed list
    		// still holds this uid. In every other case libusb opens a new handle.
    		if ((getHandleId() ==0) || ((getHandleId() !=0) && !manager.isInClosedList(getUid()))) {
		    	final long[] arrHandleId = new long[1];
		    	// A device under a known parent port is opened with that port's number. Otherwise
		    	// the port given at construction is used.
		    	byte openPort = this.port;
		    	if (getParentUsbPort() != null) {
		    		openPort = getParentUsbPort().getPortNumber();
		    	}
		    	final int result = LibUsb.openDevice(this.getAddress(), openPort, this.getBus(), 
		    					getUsbDeviceDescriptor().idVendor(), getUsbDeviceDescriptor().idProduct(), 
		    					arrHandleId);							    	
		    	// Both failure paths undo the increment and release the lock before throwing, so a
		    	// failed open leaves the count as it was.
		    	if (result != 0)  {
		    		this.useHandleIndex--;
		    		manager.unlock();
		    		throw Utils.errorToUsbException(result, MODULE + "[openDevice] " + getName() + " error " + result);		    	    
		    	} else {
		    		// A zero status with a zero handle is treated as failure, since a handleId of
		    		// 0 is what the test above reads as no handle.
		    		if (arrHandleId[0] == 0) {
			    		this.useHandleIndex--;
			    		manager.unlock();
			    		throw new UsbException(MODULE + "[openDevice] " + getName() + " got null handle id");
		    		} else {
        	    		setHandleId(arrHandleId[0]);
        	    		libCall= true; 
        	    		
		    		}
		    	}
    		}
			// Runs on every 0-to-1 transition, whether the handle is new or reused, telling the
			// Manager the handle is in use.
			manager.updateClosing(getUid(), getHandleId(), false);
		}
		if (Logger.debugOn) {
			Logger.debug(MODULE + "[openDevice] " + getName() + " useHandleIndex " + this.useHandleIndex 
					+ " handleId "+getHandleId() + " libCall "+ libCall);    	    
		}
		manager.unlock();
    }
    
    /**
     * Close the device. If it is not closed properly when we need to open it again
     * then use the same device handle.
     * USageCount should be >0 when this method is called
     */
    void closeDevice() {	    	
    	try {			
    		// A lock failure returns quietly and leaves the count unchanged.
    		manager.lock();
		} catch (Exception e) {
			Logger.error(MODULE + "[openDevice] " + getName() + " handle id " + 
			    handleId + " error ", e);
			return;
		}
		// More closes than opens would drive the count negative. It is clamped back to 0, and the
		// block below then marks the handle closable.
		this.useHandleIndex--;
		if (this.useHandleIndex < 0) {
		    if (Logger.debugOn) {
		        Logger.debug(MODULE + "[closeDevice] " + getName() + " useHandleIndex < 0 "+ 
		                        this.useHandleIndex + " more closing than opening");	
    	    }
    	    this.useHandleIndex = 0;
			
		};
		if (this.useHandleIndex == 0) {
			// The handle is not closed here. The Manager is told it may be closed, and openDevice
			// can reuse it while it remains in the closed list.
			manager.updateClosing(getUid(), this.getHandleId(), true);
			if (Logger.debugOn) {
				Logger.debug(MODULE + "[closeDevice] " + getName() + " device is free to be closed");	    	    	
			}
    	} 
    	manager.unlock();
    }

	long getHandleId() {
		return this.handleId;
	}

	void setHandleId(long handleId) {
		this.handleId = handleId;
	}
	
	Manager getManager(){
		return manager;
	}
       
    private short getLanguage()
    throws UsbException {
        final byte[] data = new byte[256];
        // Requests string descriptor index 0, which holds the list of language IDs, and takes the
        // first entry.
        final int len = StandardRequest.getDescriptor(this,
            UsbConst.DESCRIPTOR_TYPE_STRING, (byte) 0x00, (short) 0x00, data);
        // At least 4 bytes are needed: 2 header bytes plus one 2-byte ID. Anything shorter is
        // reported as strings not supported.
        if ((4 > len) || (4 > UsbUtil.unsignedInt(data[0]))) {
    		throw new UsbException("Strings not supported by device");
    	}
        
        // The ID is little-endian: data[2]=0x09 and data[3]=0x04 give 0x0409. Masking the low byte
        // with 0xFF stops its sign extension from overwriting the high byte.
        final short langId = (short) (data[3] << 8 | (data[2] & 0xFF));
        return langId;    	            
    }
    
    
    private void fillName() {
		String vendor = "";
		String product = "";
		if (null == this.descriptor) {
			vendor = "????";
			product = "????";
		} else {
			// Vendor and product ids are shown in hex, giving a name of the form
			// UsbDevice<vendor:product>.
			vendor = UsbUtil.toHexString(this.descriptor.idVendor());
			product = UsbUtil.toHexString(this.descriptor.idProduct());
		}
		name = "UsbDevice<" + vendor + ":" + product + ">";		
    }
    
    public void fillUid() {
    	StringBuffer sb = new StringBuffer();
    	// Bytes and shorts are appended as signed decimals, so address 5, bus 1, port 2, vendor
    	// 1234 and product 42 give "5_1_2_1234_42". This uid is what openDevice and closeDevice
    	// pass to the Manager's closed-list and closing records.
    	sb.append(this.address).append("_").append(this.bus).append("_" ).append(this.port).append("_" ).
    		append(this.descriptor.idVendor()).append("_" ).append(this.descriptor.idProduct());	    	
    	uid = sb.toString();
    }
}
