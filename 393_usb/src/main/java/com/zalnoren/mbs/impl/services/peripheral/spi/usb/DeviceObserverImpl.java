package com.zalnoren.mbs.impl.services.peripheral.spi.usb;

import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.peripheral.spi.PeripheralAdminSpi;
import com.zalnoren.mbs.services.usb.USBAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

/**
 * 
 *@see DeviceObserver
 */
public class DeviceObserverImpl implements DeviceObserver, UsbServicesListener {

    /*Usb services object*/
    private UsbServices usbServices;
    /*Usb Hubs*/
    private UsbHub rootUsbHub;
    /*native support object for the OS.*/
    private NativeSupport nativeSupport;
    /*Map with all currently plugged devices.*/
    private Map availableUSBdevices;
    /*the USB admin service */
    private USBAdmin usbAdmin;
    /*The PeripheralAdminSpi that updates the peripheral list.*/
    private volatile PeripheralAdminSpi peripheralAdminSpi;
    /** Device observer launcher thread */
    private volatile Thread launcher; 
    
    /**
     * Key stored per plugged device. Equality and hash follow toString(), so two keys with the
     * same visible UID are equal even if their other part differs.
     */
    private class PeriphUID{
        
        String nUID;
        String dUID;
        
        PeriphUID(String nUID, String dUID){
            if (nUID==null)
                throw new NullPointerException();
            this.nUID= nUID;
            this.dUID = dUID;
        }
        
        public String toString() {
            // Uses the descriptor-based UID only when the property is on and one was derived;
            // otherwise the native ID.
            return (cfgPropUseDescrUID && dUID!=null) ? dUID : nUID;
        }
        
        public boolean equals(Object o){
            if (o instanceof PeriphUID){
                PeriphUID puid = (PeriphUID)o;
                return toString().equals(puid.toString());
            }
            return false;
        }
        
        public int hashCode() {
            return (cfgPropUseDescrUID && dUID!=null) ? dUID.hashCode() : nUID.hashCode();
        }
    }

    /**
     * Property key for the default descriptor UID; the key itself is also
     * used as the fallback value.
     */
    private static final String PERIPHERAL_DEFAULT_UID = "peripheral.default.uid";

    //configurable properties
    private final boolean cfgPropUseDescrUID = PropertyUtils.getBoolean(null,
        "observer.usb.use.descr.uid");
    
    /**
     * @see DeviceObserver#setPeripheralAmdinSpi(PeripheralAdminSpi)
     */
    public synchronized void setPeripheralAmdinSpi(PeripheralAdminSpi pas) {
        // Starts at most one launcher: while one is alive, a new admin reference is only stored
        // and no second thread is started.
        this.peripheralAdminSpi = pas;
        if (pas != null && launcher == null) {
            launcher = ThreadUtils.createThread(null, new Runnable() {
                
                public void run() {
                    try {
                        launch();
                    } catch (Exception e) {
                        Activator.logError("Failed to launch the observer thread.", e); //$NON-NLS-1$
                    } finally {
                        // Clears the field under the same lock as the check above, so a later call
                        // can start a new launcher once this one ends.
                        synchronized (DeviceObserverImpl.this) {
                            launcher = null;
                        }
                    }
                }
                
            }, "[Peripheral USB Observer]"); //$NON-NLS-1$
            launcher.start();
        }
    }

    /**
     * Registers the initially plugged USB devices and starts listening for
     * USB attach/detach events.
     */
    public void launch() throws UsbException {
        // Nothing can be discovered until setUsbAdminSvc has supplied an admin; launch() then
        // returns silently.
        if (usbAdmin == null) {
            return;
        }
        // get native support
        nativeSupport= NativeSupport.getInstance();

        if(nativeSupport == null) {
            Activator.logError("The USB Observer needs native support. " + //$NON-NLS-1$
            		"Install it, then restart the observer.", null); //$NON-NLS-1$
            return;
        }
        // get usb services
        usbServices= usbAdmin.getUsbServices();
        //somehow an implem. may return null...
        Activator.logInfo("[Observer-USB] Got USBServices");
        
        // set up map for later use
        availableUSBdevices= new HashMap();
        
        // If the admin returns no UsbServices, no devices are added and no listener is added.
        if(usbServices != null) {
            // get USB root hub
            rootUsbHub= usbServices.getRootUsbHub();
            
            // afterwards register all devices that were already plugged
            Activator.logInfo("[Observer-USB] Registering all initially plugged USB devices...");
            // Initial devices are added before the listener is added, so attach events arrive only
            // after the existing tree is in the map.
            addDevices(rootUsbHub);
            Activator.logInfo("[Observer-USB] Registering all initially plugged USB devices:  Done.");
            if (usbServices != null) {
                usbServices.addUsbServicesListener(this);
            }
            Activator.logInfo("[Observer-USB] DeviceObserver service of USB interafce is now available.");

        }

    }
    
    /**
     * Sets the USB admin service used to obtain the USB services.
     * @param usbAdminSvc the USB admin service
     */
    public void setUsbAdminSvc(USBAdmin usbAdminSvc) {
        this.usbAdmin = usbAdminSvc;
    }

    /**
     * USB device is attached to the bus.
     * 
     * @param usbSe
     *            USB service event
     */
    public void usbDeviceAttached( UsbServicesEvent usbSe) {
        // Hubs are only logged; their children arrive as separate events or through addDevices.
        if(usbSe != null) {
            // get the modified usb device
            UsbDevice usbDevice= usbSe.getUsbDevice();
            
            if(usbDevice.isUsbHub()) {
                Activator.logInfo("[Observer-USB] USB Hub " + usbDevice + " is plugged.");                
            } else {
                Activator.logInfo("[Observer-USB] USB device " + usbDevice + " is plugged.");                
                // add the USB device if the usbDevice is not a hub
                addUsbDevice(usbDevice);
            }
        }
    }

    /**
     * USB device is detached from the bus.
     * 
     * @param usbSe
     *            USB service event
     */
    public void usbDeviceDetached( UsbServicesEvent usbSe) {
        if(usbSe != null) {
            // get the modified usb device
            UsbDevice usbDevice= usbSe.getUsbDevice();
            
            if(usbDevice.isUsbHub()) {
                Activator.logInfo("[Observer-USB] USB Hub " + usbDevice + " is unplugged.");
            } else {
                Activator.logInfo("[Observer-USB] USB device " + usbDevice + " is unplugged.");                
                removeUsbDevice(usbDevice);                
            }
        }
    }
    
    /**
     * Waits for the launcher thread, stops listening for USB events and
     * releases all held references.
     */
    void tearDown() {

        // Waits up to 30 s so the launcher does not add the listener after it has been removed
        // below.
        waitForThreadToFinish(launcher);

        UsbServices usb = usbServices;
        if (usb == null) {
            // If launch() never stored the services, asks the admin again so a listener added
            // elsewhere can still be removed.
            try {
                usb = usbAdmin.getUsbServices();
            } catch (Exception e) {
                Activator.logError("[Observer-USB] Failed getting UsbServices!", e);
            }
        }
        
        if (usb!=null) {
            usb.removeUsbServicesListener(this);
        }

        // Same lock as setPeripheralAmdinSpi, so a new launcher is not started while the
        // references are being cleared.
        synchronized (this) {
            //release the reference to usb services if any...
            usbServices = null;
            //... and the usb admin reference
            usbAdmin = null;
            //... and the peripheral admin reference
            peripheralAdminSpi = null;
            //... and the observer launcher thread 
            launcher = null;
        }
    }

    /**
     * method for discovering new attached devices
     * @param usbHub usb hub on which other devices will be discovered
     */
    private void addDevices(UsbHub usbHub) {
        // Walks the hub tree depth first; a failure on one device is logged and the walk goes on
        // with the next.
        UsbDevice usbDev;
        List attachedUsbDevices= usbHub.getAttachedUsbDevices();
        Iterator iterator = attachedUsbDevices.iterator();
        while (iterator.hasNext()) {
            usbDev= (UsbDevice)iterator.next();
            if(usbDev.isUsbHub()) {
                try {
                    Activator.logInfo("[Observer-USB] USB device " //ignore 
                            + usbDev +                             //ignore
                            " is a hub and will not be registered.");//ignore
                } catch (UsbDisconnectedException e) {
                    // A hub that disconnects while being logged is skipped together with its
                    // subtree.
                    continue;
                }
                // recursively if device is a hub
                addDevices((UsbHub)usbDev);
            } else {
                // else register device
                try {
                    addUsbDevice(usbDev);
                } catch (Exception e) {
                    Activator.logError("[Observer-USB] USB device " + usbDev + " cannot be added.", e);
                }
            }
        }
    }
    
    /**
     * method for adding a new USB device to peripheral list
     * @param usbDev the usb device that will be added
     */
    private void addUsbDevice(UsbDevice usbDev) {
        // A device is put in the map only when native support, a native ID, descriptor properties
        // and the admin SPI are all present and addPeripheral succeeds.
        Activator.logInfo("[Observer-USB] " +//ignore 
                "Identifying plugged USB device " //ignore 
                 + usbDev + " ...");             //ignore

        String nativeID;
        if(nativeSupport == null) {
            Activator.logError(//ignore 
                    "[Observer-USB] native support is not available! " + //ignore
                    "USB device " + usbDev + " not fully identified and cannot " + //ignore
                    "be registered!", null); //ignore
        } else {
            // get the nativeID
            nativeID= nativeSupport.getNativeID(usbDev);

            if(nativeID == null) {
                Activator.logError(//ignore 
                        "[Observer-USB] The nativeID for USB device " +        //ignore
                        usbDev + " is NULL! Check if native driver is INSTALLED!", null);//ignore
            } else {
                // get the descriptor Properties (hash table with properties to be matched by
                // pat descriptors)
                Map descriptorProperties= nativeSupport.getDescriptorProperties(usbDev);
                if(descriptorProperties == null) {
                    Activator.logError("[Observer-USB] " + //ignore 
                            "USB descriptor properties for USB device " //ignore
                            + usbDev + " is NULL! Device cannot be registered!", null); //ignore
                } else {
                    
                    Activator.debug("[Observer-USB] NativeID: " + nativeID +//ignore 
                                    //ignore 
                                    preparePrintableDescriptor(descriptorProperties) +                                            
                                    "\n    USB device " + usbDev +          //ignore
                                    " successfully identified." +
                                    "\n" +
                                    "    Adding USB device " + usbDev +       //ignore
                                    " ...", null);                                   //ignore
                    // Add peripheral properties
                    // copy USB descriptor values to the matching peripheral property keys
                    String keys[] = {
                        "sProduct", "sManufacturer", "bcdDevice", "bDeviceClass", "sProduct" };
                    // Parallel to keys: entry i is copied to periphKeys[i] when present, e.g.
                    // bcdDevice to peripheral.version.
                    String periphKeys[] = { 
                        "peripheral.name", "peripheral.vendor",
                        "peripheral.version", "peripheral.type",
                        "peripheral.model" };
                    
                    for(int i= 0; i < keys.length; i++) {
                        String value= (String)descriptorProperties.get(keys[i]);
                        if(value != null) {
                            descriptorProperties.put(periphKeys[i], value);
                        }
                    }                    
                    
                    // peripheral UID property
                    descriptorProperties.put("peripheral.uid", nativeID);
                    
                    //** You can set further peripheral properties here, they will be accessible 
                    //** as part of peripheral service object (peripheral property)
                    if (peripheralAdminSpi == null) {
                        Activator.logInfo("[Observer-USB] " +//ignore 
                                        "peripheralAdminSpi is not available! " + //ignore
                                        "USB device " + usbDev + " cannot " +  //ignore
                                        "be registered!"); //ignore

                    } else {
                        PeriphUID pUID = new PeriphUID(nativeID, null);
                        if (cfgPropUseDescrUID) { 
                            // derive a free UID from the matching peripheral descriptor
                            PeripheralDescriptor pds[] = peripheralAdminSpi.findDescriptors(descriptorProperties);
                            // Without a matching descriptor the base is the configured default
                            // UID, or the property key itself if unset.
                            String descrUID = (pds != null ? pds[0].getUID() :
                                PropertyUtils.getProperty(null, PERIPHERAL_DEFAULT_UID, PERIPHERAL_DEFAULT_UID));
                            // Tries suffixes .0 to .126 and takes the first not already in use,
                            // e.g. "base.0" taken gives "base.1"; if all are taken the native-ID
                            // key stays.
                            for (int i = 0; i < 127;i++) {
                                PeriphUID tmpUID = new PeriphUID(nativeID, descrUID + "." + i); //$NON-NLS-1$
                                if (!availableUSBdevices.containsValue(tmpUID)) {
                                    pUID = tmpUID;
                                    break;
                                }
                            }
                        }
                        // mark interface type
                        descriptorProperties.put("peripheral.interface",
                                new Integer(1));
                        // add peripheral properties
                        try {
                            // The map gets the entry only after this call succeeds, so a rejected
                            // device is not tracked and cannot be removed later.
                            peripheralAdminSpi.addPeripheral(pUID.toString(), descriptorProperties, usbDev);
                        }catch (IllegalArgumentException e) {
                            Activator.logWarning("[Observer-USB]" + //ignore 
                                                 e.getMessage(), e); //ignore
                            return;
                        }
                        // add entry to map with registered peripherals
                        availableUSBdevices.put(usbDev, pUID);
                        // print info message
                        Activator.logInfo("[Observer-USB] " +           //ignore
                                "USB device " + usbDev +                //ignore
                                        " added to peripheral list.");  //ignore
                    }
                }
            }
        }
    }
    
    /**
     * Builds one key-value line per descriptor property for the debug log; a null map gives only
     * the header.
     */
    private static String preparePrintableDescriptor(Map descriptorProperties){
        StringBuffer descriptorProps = new StringBuffer("\n    Descriptor Properties:\n" + //ignore
                                                            "\t");                           //ignore
        
        
        if (descriptorProperties!=null){
            Iterator it = descriptorProperties.keySet().iterator();
            while (it.hasNext()){
                final String key = (String)it.next();
                descriptorProps.append(key);
                descriptorProps.append(": "); //ignore
                descriptorProps.append(descriptorProperties.get(key));
                descriptorProps.append("\n\r" +//ignore
                                       "\t");  //ignore
            }
        }
        return descriptorProps.toString();
    }
    
    /**
     * method for removing a USB device from peripheral list
     * @param usbDev the usb device
     */
    private void removeUsbDevice(UsbDevice usbDev) {
        
        // check if device is registered
        PeriphUID pUID = (PeriphUID)availableUSBdevices.get(usbDev);
        
        // Devices never added, such as rejected ones, end here with a warning.
        if(pUID == null) {
            Activator.logWarning(//ignore
                    "[Observer-USB] USB device " + usbDev + " is not " + //ignore
                    "registered and cannot be unregistered!", null); //ignore
            // if device is not registered return
            return;
        }
        
        // Without the SPI the entry stays in the map, so the device stays tracked as plugged.
        if (peripheralAdminSpi != null) {
            try {
                // remove peripheral
                peripheralAdminSpi.removePeripheral(pUID.toString());
            } catch (IllegalArgumentException e) {
                Activator.logWarning("[Observer-USB]" //ignore
                                      + e.getMessage(), e); //ignore
                // On rejection the entry is kept, so a later detach would try the removal again.
                return;
            }
            // remove device from map
            availableUSBdevices.remove(usbDev);
            // print info message
            Activator.logInfo("[Observer-USB] USB device " + //ignore
                                    usbDev + " successfully removed from " +//ignore
                                    "peripheral list."); //ignore
        } else {
            Activator.logWarning(
                    "[Observer-USB] peripheralAdminSpi is not available! "  //ignore
                            + "USB device " + usbDev + " cannot " + //ignore
                            "be unregistered!", null); //ignore
        }
    }
    
    /**
     * Interruption ends the wait early and is not rethrown.
     */
    private static void waitForThreadToFinish(Thread th) {
        if (th == null) {
            return;
        }
        try {
            th.join(30 * 1000);
        } catch (InterruptedException e) {
        }
    }
}
