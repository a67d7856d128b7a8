/*
 * Exposes one Z-Wave node, or a channel, secure, duplicate or aggregate view of it, as a home
 * device for the HomeDeviceAdminSpi. It fills a string property map from the node's cached and
 * queried command-class reports, builds the device class SPIs offered by the DeviceClassDB, and
 * spreads the device into a tree of child SPIs. The constructor runs setupHomeDevice, which fills
 * properties and claims the persisted polling values keyed by the UID. initializeDeviceSpi must
 * run next to create DC SPIs and children before doInitialRead, poll, handleWakeUp or
 * registerDeviceInHDM have anything to act on. Status, wake-up, refresh, poll and dispose requests
 * recurse through getAllZWaveChildHomeDeviceSpisAsList, and clearDeviceData removes children first
 * so reinitializeHomeDevice can rebuild the tree.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Value;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveListUtils;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.commandclasses.CCZWavePlus;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Most state sits in public or protected fields so the child SPI classes built here (channel,
 * secure, duplicate and aggregate children) can read and set it directly. Each child points back
 * through parent, and calculateStatus makes a child follow its parent's status.
 */
@LogSource
public class ZWaveHomeDeviceSpiBase implements HomeDeviceSpi { 
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveHomeDeviceSpiBase.class);

	protected static final String DEVICE_SPI_TYPE_CHILD = "Z-Wave Child Device";
    /**
     * Created at most once by initializeSecureChildSpi, and only on a non-secure SPI;
     * clearDeviceData sets it back to null so a reinitialization can create it again.
     */
    public ZWaveChildHomeDeviceSpiSecure secureChildDev;
    /**
     * channel is passed to every command-class lookup in this class, while instance is only
     * written to properties by initializeDevicePropertiesChildInstance and printed by toString.
     */
    public int instance;
    public int channel;
    /**
     * Selects the secure command class list and secure lookups throughout, for example in
     * getCommandClasses, deviceContainsCommandClass and getChannels.
     */
    public boolean isSecure;
    public ZWaveDevice dev;
    public HomeDeviceAdminSpi hdaSpi;
    public ZWaveNetwork zwNet;
    public DeviceClassDB dcDB;  
    
    /**
     * getError maps this code to an error: 0 and 1 always give one, 2 gives one only when
     * devCommError is set. clearDeviceData sets it to 1, and calculateStatus copies the parent's
     * value into a child.
     */
    public int status;
    /**
     * Read by setupHomeDevice(true) to decide on a full reinitialization; nothing in this class
     * sets it to true.
     */
    public boolean hasInitializationFailed;
    /**
     * Stays -1 until initializeDevicePropertiesPolling loads the persisted or default value during
     * construction.
     */
    public int minimalPollingInterval;
    public boolean disableFullPoll;
    
    
    /**
	 * The current Device Class objects of the Home Device.
	 */
	protected Vector<ZWaveDeviceClassSpi> dcos;

    /**
	 * The parent device of this Home Device - may be null.
	 */
	protected ZWaveHomeDeviceSpiBase parent;
	
	/**
	 * The child devices for aggregate spis.
	 */
	protected Map<ZWaveAggregateDeviceClassSpi, Vector<ZWaveChildHomeDeviceSpi>> cmdClassChildDevs;
	
	/**
	 * The child devices for duplicate spis.
	 */
	protected Map<Class<?>, Vector<ZWaveChildHomeDeviceSpiDuplicate>> duplicateSpisChildDevs;
	
	/**
	 *  The children for MultiChannel devices.
	 */
	protected Vector<ZWaveChildHomeDeviceSpiChannel> channelChildDevs;
	
    /**
	 * The properties of the Home Device.
	 */
	protected Map<String, String> properties;
	
	/**
	 * defines an error in communication with a device
	 */
	protected boolean devCommError;
	
    /**
     * Cached by getUID on first use. It is also the prefix of the persistent storage keys, so a
     * change in the UID format changes where the polling values are stored.
     */
    protected String uuid;  
    
    //Persistent values for a single device - minimal polling interval and full polling disabling.
    protected Value persistentValue;
    /**
     * Claimed lazily by getDisableFullPoll during construction; updateProperties writes through it
     * and expects that claim to have happened.
     */
    protected Value persistentDisableFullPoll;
    
    /**
     * Only read here, through isControllerHomeDeviceSpi; it stays false unless a subclass assigns
     * it.
     */
    protected boolean isControllerHomeDeviceSpi = false;
    
    /**
     * List of all DC SPI Network Access classes registered for the Home Device SPI Base class.
     */
    private ArrayList<ZWaveDCSpiNetworkAccess> dcNetAccess;
    
    /**
     * dev, zwNet, isSecure and channel must be assigned before setupHomeDevice, because every
     * property initializer reads them.
     */
    public ZWaveHomeDeviceSpiBase(ZWaveDevice zwaveDev, HomeDeviceAdminSpi hdaSpi, 
				   DeviceClassDB dcDB, ZWaveNetwork zwNet, 
				   ZWaveHomeDeviceSpiBase parent, 
				   int channel, int instance, boolean isSecure, boolean inInit) 
    {
        status = 0; 
        this.isSecure = false; 
        hasInitializationFailed = false;
        minimalPollingInterval = -1;
        disableFullPoll = false;
        dcos = null;
        properties = null;
        devCommError = false;
        
        this.dev = zwaveDev;
        this.hdaSpi = hdaSpi;
        this.dcDB = dcDB;
    	this.zwNet = zwNet;
    	// The put override stores "" in place of null, so a missing report value shows up as an
    	// empty property instead of a null entry.
    	this.properties = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String put(String key, String value) {
				return super.put(key, value != null ? value : "");
			}
        	
        };
    	this.parent = parent;
    	this.instance = instance;
    	this.channel = channel;
    	this.isSecure = isSecure;
    	
    	// Nothing is sent to the HomeDeviceAdminSpi here. Because this runs inside the base
    	// constructor, any subclass override of the initializers runs before that subclass's own
    	// field initializers.
    	setupHomeDevice(false);
    }
    
   
    /**
     * The secure flag picks between the node's secure and plain command class arrays; getV10UID
     * uses this to build the UID's class list.
     */
    protected static final int[] getCommandClasses(ZWaveDevice dev, boolean secure) {
    	return secure ? dev.getSecureClasses() : dev.getCommandClasses();
    }
    
	/**
	 * Writes the low len hex digits of val right to left, padding with zeros and dropping higher
	 * digits. For example, val 0x2A with len 2: first n=10 gives 'a' at index 1, then val becomes
	 * 2 and gives '2' at index 0, so the result is "2a".
	 */
	static final String toFixedLenHEXString(int val, int len) {
        char z = '0';
        char a = 'W';
        StringBuffer buf = new StringBuffer(len);
        buf.setLength(len);
        while(len-- > 0) {
            int n = val & 0xf;
            // Adding 10 to 15 to 'W' gives 'a' to 'f', so the letters come out lowercase; digits 0
            // to 9 are added to '0'.
            buf.setCharAt(len, (char)((n<10 ? z : a) + n));
            // The unsigned shift fills with zeros, so a negative val still yields exactly len
            // digits taken from its low bits.
            val >>>= 4;
        }
        return buf.toString();
    }
    
    /**
     * Builds houseId/nodeId/BBGGSS[/classes], where the house id and node id are decimal and the
     * basic, generic and specific classes are two hex digits each. For example, node 5 with basic
     * 4, generic 16 and specific 1 gives "…/5/041001". Command classes 0x25 and 0x72 then append
     * "/2572".
     */
    static final String getV10UID(ZWaveDevice dev, ZWaveNetwork zwNet, boolean secure) {
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 189, 30,"", new Object[] {});
		StringBuffer ccs = null;
		// For the controller node, the class segment is always the fixed string here and not the
		// node's reported classes.
		if(dev.getNodeID() == zwNet.controller.getNodeId()) {
	    	ccs = new StringBuffer("98");
	    } else {
			int[] cc = getCommandClasses(dev, secure);
			// When the node reports no command class array, ccs stays null and the last segment is
			// left out completely.
			if(cc != null) {
				ccs = new StringBuffer(cc.length << 1);
				for(int i = 0; i < cc.length; i++) {
					ccs.append(toFixedLenHEXString(cc[i],2));
				}
			}
	    }
		return (zwNet.controller.getHouseId()+"/"+dev.getNodeID()+"/"+toFixedLenHEXString(dev.getBasicType(), 2)+
		        						  toFixedLenHEXString(dev.getGenericClass(), 2)+
			                              toFixedLenHEXString(dev.getSpecificClass(), 2)) +
		        						  (ccs!=null?("/"+ccs):"");
    }

    /**
     * Eight uppercase hex digits of the house id plus the decimal node id, for example 0x1A2B3C4D
     * and node 5 give "1A2B3C4D/5". The secure flag does not affect this form.
     */
    static final String getV11UID(ZWaveDevice dev, ZWaveNetwork zwNet, boolean secure) {
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 226, 31,"", new Object[] {});
		return toFixedLenHEXString(zwNet.controller.getHouseId(),8).toUpperCase() + "/" + dev.getNodeID();
    }
    
    /**
     * Data versions below 11 use the long V10 form that includes the device classes; version 11
     * and above use the short V11 form.
     */
    public static final String getUID(ZWaveDevice dev, ZWaveNetwork zwNet, boolean secure) {
    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 236, 29, new Exception(), "getUID invoked from here", new Object[] {});
    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 237, 29,  "data version: %d", new Object[] { dev.getDataVersion()});
    	return (dev.getDataVersion() < 11) ? getV10UID(dev, zwNet, secure) : getV11UID(dev, zwNet, secure);
    }
    
    /**
     * Reads only the cached manufacturer report found by a deep search on this SPI's channel and
     * security mode, and does not query the node. It returns null when the class or the cached
     * report is missing, in which case initializeDevicePropertiesProduct leaves the property out.
     */
    public String getVendor() {
		 CCManufacturerSpecific ms = (CCManufacturerSpecific)ZWaveHDMAdapterUtils.getCommandClassDeepSearch(
				 								114, dev, isSecure, channel);
		 if(ms != null) {
			 CCManufacturerSpecific.ManufacturerSpecificReport mi = ms.getCachedManufacturerSpecificInfo();
			 if(mi != null) return String.valueOf(mi.manufacturerId);
		 }
		 return null;
    }

    //In ZWave Manufacturer Specific CC the Version is accepted as Product ID.
    public String getVersion() {
		 CCManufacturerSpecific ms = (CCManufacturerSpecific)ZWaveHDMAdapterUtils.getCommandClassDeepSearch(
				 								114, dev, isSecure, channel);
		 if(ms != null) {
			 CCManufacturerSpecific.ManufacturerSpecificReport mi = ms.getCachedManufacturerSpecificInfo();
			 if(mi != null) return String.valueOf(mi.productId);
		 }
		 return null;
    }

    
    /**
     * Computed once and reused, so later changes to the node's data version or classes do not
     * change the UID of an existing SPI.
     */
    public String getUID() {
    	if(uuid == null) {
    		this.uuid = getUID(dev, zwNet, isSecure);
    	}
    	return uuid;
    }
    
     /**
      * Returns the name of the Home Device
      */   
     public String getName() {
        return null;
     }
     
     /**
      * Returns the type of the Home Device - the product type ID in case of Z-Wave
      */   
     public String getType() {
    	return getProductType();
     }
     
     /**
      * Get the product_type_id of the current Z-Wave device
      * @return product_type_id of the current Z-Wave device
      */
     protected String getProductType() {
    	 // Uses the same cached-report lookup as getVendor and getVersion, taking the product type
    	 // id field.
    	 CCManufacturerSpecific ms = (CCManufacturerSpecific)ZWaveHDMAdapterUtils.getCommandClassDeepSearch(
				 								114, dev, isSecure, channel);
		 
    	 if(ms != null) {
			 CCManufacturerSpecific.ManufacturerSpecificReport mi = ms.getCachedManufacturerSpecificInfo();
			 if(mi != null) return String.valueOf(mi.productTypeId);
		 }
		 return null;
     }
     
     /**
      * Returns the current status of the Home Device
      * @return The current status of the Home Device
      */   
     @Override
     public int getStatus() {
        int st;
        // The left operand reads the old status before calculateStatus runs. For a child,
        // calculateStatus overwrites status with the parent's value, so when the two differ the
        // setDeviceStatus call below receives the parent's new value. For a root device the values
        // never differ and nothing is sent.
        if(status != (st = calculateStatus())) {
        	setDeviceStatus(status, devCommError);
        }
        return st;
     }

     /**
      * Returns the device class objects for that Home Device Spi 
      * @return The device class objects for that Home Device Spi 
      */ 
     public DeviceClassObjectSpi[] getDeviceClassObjects() {
    	// dcNetAccess is created only when the first plain DCO is registered through
    	// initializeHDMDCO, so a device with only aggregate or duplicate SPIs returns null here,
    	// not an empty array.
    	return (dcNetAccess != null) ? getDeviceClassObjectsArray() : null;
     }
    
     private DeviceClassObjectSpi[] getDeviceClassObjectsArray() {
    	 // The proxies come out in the order their network access objects were registered.
    	 DeviceClassObjectSpi[] result = new DeviceClassObjectSpi[dcNetAccess.size()];
    	 int index = 0;
    	 for(ZWaveDCSpiNetworkAccess an : dcNetAccess) {
    		 result[index ++] = an.hdcProxy;
    	 }
    	 
    	 return result;
     }
     
     /**
      * Get the UID of the parent Home Device
      * @return The UID of the parent Home Device
      */   
     public String getParentUID() {
        return parent == null ? null : parent.getUID();
     }
    
     /**
      * Returns the unique identifiers of all child Home Devices
      * @return The unique identifiers of all child Home Devices
      */
     public String[] getChildUIDs() {
 		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
 		// Returns null, not an empty array, when the device has no children.
 		if(allChildSpis == null || allChildSpis.size() <= 0) return null;
 		
 		String[] uids = new String[allChildSpis.size()];
 		int i = 0;
 		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
 			uids[i] = childSpi.getUID();
 			i ++;
 		}
 		
 		return uids;
     }
    
     /**
      * Returns the current error of the Home Device
      * @return The current error of the Home Device
      */
     public HomeDeviceError getError() {
    	 // Status 2 is the only case that may return no error, and it does so when devCommError is
    	 // false. Any code other than 0, 1 or 2 falls through to the same error as 1.
    	 switch(status) {
 			case 0: return new HomeDeviceError(2006);
 			case 1: return new HomeDeviceError(2002);
 			case 2: return devCommError?new HomeDeviceError(2007):null;
 			default: return new HomeDeviceError(2002);
		 }
     }
     
     /**
      * Returns the device properties of the Home Device
      * @return The device properties of the Home Device
      */   
     public Map<String, String> getProperties() {
        return properties;
     }
    
     /**
      * Returns the default polling interval of the Home Device
      * @return The default polling interval of the Home Device
      */  
     public long getDefaultPollingInterval(byte pollingProperty) {
    	 return 0;
     }

     /**
      * Determines whether the Home Device SPI extends the ControllerHomeDeviceSpi interface
      * @return True if the Home Device SPI extends the ControllerHomeDeviceSpi interface; otherwise false
      */
	public boolean isControllerHomeDeviceSpi() {
		return isControllerHomeDeviceSpi;
	}

	/**
	 * The values are read from and written back into the map argument, which shadows the
	 * properties field, so the caller sees the normalized values. For example, "-5" for the
	 * interval becomes the device default, while "60" is stored persistently and echoed back as
	 * "60".
	 */
	public void updateProperties(Map<String, String> properties) {
		
		String interval = properties.get("zwave.minimal.polling.interval");
		String disable = properties.get("zwave.disable.full.polling");
		
		if(interval != null) {
		
			try {
				minimalPollingInterval = Integer.parseInt(interval);
				
				// A negative interval is replaced by the device default and is not persisted, so
				// the stored value from an earlier update stays in effect after a restart.
				if(minimalPollingInterval < 0) {
					minimalPollingInterval = getDefaultMinimalPollingInterval(dev);
					properties.put("zwave.minimal.polling.interval", "" + minimalPollingInterval);
				} else {
					// persistentValue was claimed during construction by
					// getMinimalPollingInterval, so this writes to the device's stored entry
					// before the storage is flushed.
					persistentValue.intValue = minimalPollingInterval;
					zwNet.dpStorage.write();
					properties.put("zwave.minimal.polling.interval", "" + minimalPollingInterval);
				}
			
			} catch(NumberFormatException nfe) {
				// A value that is not an integer is reported as UnsupportedOperationException, and
				// the disable flag below is then not processed.
				throw new UnsupportedOperationException("[Device UID:" + getUID() + "] The minimum polling interval must be an int!");
			}
		
		}
		
		if(disable != null) {
			
			// When the global flag is true it wins: the requested value is ignored and nothing is
			// persisted, so the per-device setting returns once the global flag is off.
			boolean globalDisable = PropertyUtils.getBoolean(Activator.bundleContext, "mbs.zwave.adapter.disable.full_poll");
			
			if(!globalDisable) {
				disableFullPoll = Boolean.valueOf(disable);
				persistentDisableFullPoll.boolValue = disableFullPoll;
				zwNet.dpStorage.write();
			} else {
				disableFullPoll = globalDisable;
			}
			
			// The value that took effect is echoed back, which can differ from what the caller
			// asked for.
			properties.put("zwave.disable.full.polling", "" + disableFullPoll);
		}
	}

	/**
	 * Hook called at the end of doInitialRead, after every DCO and child has done its initial
	 * read.
	 */
	protected void initialReadDone() { }
	
     /**
      * Initializes the device properties and optionally notifies the HomeDeviceAdminSpi about them.
      */
	public void setupHomeDevice(boolean doNotifyHdaSpi) {
		 // Each step puts its keys into the same map, so a later step overwrites a key set by an
		 // earlier one. The polling step also claims the persisted values, which computes and
		 // caches the UID.
		 initializeDevicePropertiesBase();
		 initializeDevicePropertiesSimpleDevice();
		 initializeDevicePropertiesProduct();
		 initializeDevicePropertiesVersions();
		 initializeDevicePropertiesPlus();
		 initializeDevicePropertiesSecurity();
		 initializeDevicePropertiesPolling();
		 initializeDevicePropertiesConfigured();
			
		if (doNotifyHdaSpi) {
			 // Reinitialization failures are only logged, and the properties are still sent below.
			 if(hasInitializationFailed) {
				 try {
					 reinitializeHomeDevice();
				} catch (Exception e) {
					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 492, 60,e, "Could not initialize ZWaveHomeDeviceSpi!", new Object[] {});
				}
			 }
		
			// The properties field is passed as it is, so the receiver gets the live map.
			hdaSpi.homeDevicePropertiesChanged(this, properties);
		}
	}
	
	protected void initializeDevicePropertiesBase() {
		// The house id is written in decimal here, while the V11 UID uses hex.
		properties.put("zwave.home_id", 
												 "" + zwNet.controller.getHouseId());
		properties.put("node_id", "" + dev.getNodeID());
		properties.put("controller.id", 
					   zwNet.controller.getHouseId() + "-" + zwNet.controller.getNodeId());
		properties.put("zwave.node_id", "" + dev.getNodeID());
		properties.put("zwave.generic.type", "" + dev.getGenericClass());
		properties.put("zwave.specific.type", "" + dev.getSpecificClass());
	}
	
	protected void initializeDevicePropertiesSimpleDevice() {
	   	  properties.put("zwave.sleeping.node", "" + dev.isSleepingDevice());
		  properties.put("zwave.secure", "" + isSecure);
	}
	
	protected void initializeDevicePropertiesProduct() {
		// Each manufacturer value is added only when the cached report supplies it, so these keys
		// may be absent.
		String s = getVendor();
		if(s != null) {
			properties.put("zwave.manufacturer_specific.manufacturer_id", s);
		}
		s = getVersion();
		if(s != null) {
			properties.put("zwave.manufacturer_specific.product_id", s);
		}
		s = getProductType();
		if(s != null) {
			properties.put("zwave.manufacturer_specific.product_type_id", s);
		}
	}
	
	protected void initializeDevicePropertiesVersions() {
		CCVersion ver = (CCVersion)ZWaveHDMAdapterUtils.getCommandClassDeepSearch(
                                                                134, dev, isSecure, channel);
         if(ver != null) {
        	 try {
		         // The cached report is tried first; only when it is missing is the node queried,
		         // and an IOException from that query leaves the version keys unset.
		         CCVersion.VersionReport report = ver.getCachedFirmwareVersions();
		         if(report == null) report = ver.getFirmwareVersions();
		         if(report != null) {
		        	 properties.put("zwave.protocol.version",
		        	                       "" + report.zwaveProtocolVersion + "." +
		        	                       	    report.zwaveProtocolSubVersion);
		             properties.put("zwave.application.version",
		            		             "" + report.applicationVersion + "." +
		            	                      report.applicationSubVersion);
					 properties.put("zwave.library.type",
							     "" + report.zwaveLibraryType);
		         }
        	 } catch (IOException ioe) {
			  	logger.trace_error_new("ZWaveHomeDeviceSpiBase.java", 578, 46,ioe, "IOException was thrown while getting firmware versions!", new Object[] {});
			 }
         }
	}
	
	protected void initializeDevicePropertiesPlus() {
		CCZWavePlus zwPlus = (CCZWavePlus)ZWaveHDMAdapterUtils.getCommandClassDeepSearch(
                									  94, dev, isSecure, channel);
		// Always written, as "true" or "false", whether or not the rest of the info is available.
		properties.put("zwave.plus", "" + (zwPlus != null));
		if (zwPlus != null) {
			CCZWavePlus.ZWavePlusInfoReport plusInfo = zwPlus.getCachedZWavePlusInfo();
			if (plusInfo == null) {
				try {
					// Falls back to a live query when nothing is cached; on IOException plusInfo
					// stays null and only zwave.plus is set.
					plusInfo = zwPlus.getZWavePlusInfo();
				} catch (IOException e) {
					logger.trace_error_new("ZWaveHomeDeviceSpiBase.java", 602, 41,e, "IOException was thrown if a communication error occurs!", new Object[] {});
				}
			}
			if(plusInfo != null) {
				properties.put("zwave.plus.version", "" + plusInfo.version);
				properties.put("zwave.plus.role.type", "" + plusInfo.roleType);
				properties.put("zwave.plus.node.type", "" + plusInfo.nodeType);
				// Generic class in the high byte and specific in the low byte, for example generic
				// 16 and specific 1 give 16 << 8 | 1 = 4097.
				properties.put("zwave.plus.device.type", ""+ (dev.getGenericClass() << 8 | dev.getSpecificClass()));
				properties.put("zwave.plus.installer.icon.type", "" + plusInfo.installerIconType);
				properties.put("zwave.plus.user.icon.type", "" + plusInfo.userIconType);
			}
		}
	}
	
	protected void initializeDevicePropertiesSecurity() {
		// Nodes at the non-secure level get no security keys at all. The level itself is written
		// only on the secure SPI, while the status code and message go on every SPI of a node that
		// has a security level.
		if(dev.getSecurityLevel() != CCSecurity2.SecurityClass.NON_SECURE.value) {
			final int securityStatus = dev.getSecureInclusionStatus();
			properties.put("zwave.security.status.code", "" + securityStatus);
			properties.put("zwave.security.status.message", 
							CCSecurity.Utils.getSecurityStatusMessage(securityStatus, dev));
			if(isSecure) {
				properties.put("zwave.security.level", "" + dev.getSecurityLevel());
			}	
		}
	}
	
	/**
	 * Not called by setupHomeDevice; it rewrites zwave.secure with the same isSecure value and
	 * adds the instance id.
	 */
	protected void initializeDevicePropertiesChildInstance() {
		properties.put("instance_id", "" + instance);
		properties.put("zwave.instance_id", "" + instance);
		properties.put("zwave.secure", "" + isSecure);
	}
	
	protected void initializeDevicePropertiesPolling() {
		// Both getters claim persistent values keyed by getUID, so the UID must be computable at
		// this point in construction.
		minimalPollingInterval = getMinimalPollingInterval(dev);
		disableFullPoll = getDisableFullPoll();
		properties.put("zwave.minimal.polling.interval", "" + minimalPollingInterval);
		properties.put("zwave.disable.full.polling", "" + disableFullPoll);
	}
	
	/**
	 * Hook that runs last in setupHomeDevice.
	 */
	protected void initializeDevicePropertiesConfigured() { }
  	  
     /**
      * Sets the current status of the Home Device
      * @param status The new status of the Home Device
      */
     public final void setDeviceStatus(int status, boolean onlineDevCommError) {
    	// The children are updated recursively before this device reports its own status, so the
    	// admin hears from the leaves before the root.
    	this.status = status;
    	this.devCommError = onlineDevCommError;
  		List<ZWaveHomeDeviceSpiBase> allChildren = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase child : allChildren) {
  			child.setDeviceStatus(status, onlineDevCommError);
  		}
  		hdaSpi.homeDeviceStatusChanged(this, status, getError(), false);
     }
     
     /**
      * A child always takes its status from its parent and stores it in its own field as a side
      * effect; a root device just returns its own field.
      */
     protected int calculateStatus() {
	 	if(parent != null) {
	 		status = parent.status;
	 		return parent.status;
		 }
		 return this.status;
    }
     
     /**
      * Returns the number of child channels to create, or -1 when the node lacks the class or
      * nothing usable is cached. Version 1 uses the highest cached instance number, for example
      * instances {1, 3, 2} give 3; any other version uses the cached endpoint count.
      */
     protected int getChannels() throws ZWaveInsufficientInformationException {
    	 CCMultiChannel mi = null;
		try {
			mi = (CCMultiChannel)(
					isSecure ? dev.getSecureZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, channel) :
						dev.getZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, channel));
		} catch (ClassCastException cce) {
			// A command class object of another type is logged and treated as if Multi Channel
			// were absent.
			logger.trace_error_new("ZWaveHomeDeviceSpiBase.java", 724, 13,cce, "ClassCastException was thrown!", new Object[] {});
		}
		if(mi != null) {
             int mcVersion = dev.getVersion(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, isSecure);
			 if(mcVersion == 1) {
				int[] instances = mi.getAllCachedClassInstances();
                if(instances != null && instances.length > 0) {
					return ZWaveHDMAdapterCommonUtils.getMax(instances);
                }
             } else {
				return mi.getCachedEndpoints();
			 }
         }
		 return -1;
     }
     
     /**
      * Instance form of the static helper, using this SPI's isSecure.
      */
     protected int[] getCommandClasses() {
    	 return isSecure ? dev.getSecureClasses() : dev.getCommandClasses();
     }
     
     /**
      * DC SPIs come first, then channel children, then the secure child. An exception from any
      * step stops the later ones and reaches the caller, for example reinitializeHomeDevice.
      */
     public void initializeDeviceSpi(boolean inInit) throws Exception {
 		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 752, 47,"Starting the initialization of the %s.", new Object[] { this });
 		
 		initializeDCSpis(inInit);
 		
 		initializeChannelChildSpis(inInit);

 		initializeSecureChildSpi(inInit);
 		
 		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 758, 47,"Finished the initialization of %s.", new Object[] { this });
 	} 
 	
 	/**
 	 * Fallback that creates only system DC SPIs; any failure is logged and swallowed so the device
 	 * keeps at least its system functions.
 	 */
 	public void initializeSystemOnlyDeviceSpi(boolean inInit) {
 		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 764, 50,"Starting the initialization of the %s.", new Object[] { this });
 		try {
			initializeDCSpis(inInit, true);
		} catch (Exception e) {
			logger.trace_error_new("ZWaveHomeDeviceSpiBase.java", 769, 50, e, "Error while creating system device spi", new Object[] {});
		}
 		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 772, 50,"Finished the initialization of %s.", new Object[] { this });
 	} 	

 	/**
     * Initializes the ZWaveDeviceClassSpis that this Home Devices should have.
 	 * @param inInit True if the Home Device as being initialized.
     */
     protected void initializeDCSpis(boolean inInit) throws Exception {
    	 // Full initialization: system SPIs plus those provided by the DeviceClassDB.
    	 initializeDCSpis(inInit, false);
     }
     
     /**
      * Initializes the ZWaveDeviceClassSpis that this Home Devices should have.
  	 * @param inInit True if the Home Device as being initialized.
 	 * @param onlySystem if true only system DC SPIs will be initialized
     */     
	 protected void initializeDCSpis(boolean inInit, boolean onlySystem) throws Exception {
		// System SPIs are listed first and provided ones after them, and that order carries
		// through to dcos and to wake-up and poll processing. Each SPI ends up as exactly one of:
		// a duplicate child, an aggregate with children, or a plain DCO on this device.
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 786, 37,"Starting initialization of the ZWaveDeviceClassSpis.", new Object[] { });
		
		List<ZWaveDeviceClassSpi> initialDCOs = new ArrayList<ZWaveDeviceClassSpi>();
        List<ZWaveSystemDeviceClassSpi> providedSystemDCOs = dcDB.getSystemDCSpis(dev, zwNet.controller, 
             				 	 							                	   isSecure, channel);
        if(providedSystemDCOs != null) {
        	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 796, 37,"System provided DCOs for %s: %d.", new Object[] { this, providedSystemDCOs.size() });
        	initialDCOs.addAll(providedSystemDCOs);
        } else {
        	logger.trace_warning_new("ZWaveHomeDeviceSpiBase.java", 799, 37, "No System DCSPI providers available! The stack would be unvertifiable!", new Object[] {});
        }
             
        // In system-only mode the provided SPIs are never queried.
        List<ZWaveDeviceClassSpi> providedDCOs = onlySystem ? null : dcDB.getZWaveDCSpis(dev, zwNet.controller, 
             				 	 							                	   isSecure, channel);
        if(providedDCOs != null) {
        	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 808, 37,"Externally provided DCOs for %s: %d.", new Object[] { this, providedDCOs.size() });
            initialDCOs.addAll(providedDCOs);
        }     
		
		List<ZWaveDeviceClassSpi> spis;
		// Groups the SPIs by DC interface; any interface served by more than one SPI is split into
		// one duplicate child device per SPI.
		Map<Class<?>, List<ZWaveDeviceClassSpi>> sorted = ZWaveListUtils.generateDCInterfaceToSpisMap(initialDCOs);
		Set<Class<?>> sortedKeys = sorted.keySet();
		for(Class<?> clazz : sortedKeys) {
			if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 817, 37,"Checking class %s for duplicate provided DCOs.", new Object[] { clazz });
			if((spis = sorted.get(clazz)).size() > 1) {
				if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 819, 37,
						"Found duplicates for class %s - will start initialization of child HomeDeviceSpis.", new Object[] { clazz }); 
				
				if(duplicateSpisChildDevs == null) {
					duplicateSpisChildDevs = new HashMap<Class<?>, Vector<ZWaveChildHomeDeviceSpiDuplicate>>();
				}
				
				Vector<ZWaveChildHomeDeviceSpiDuplicate> duplicateSpiChildren = new Vector<ZWaveChildHomeDeviceSpiDuplicate>(spis.size());
				for(ZWaveDeviceClassSpi spi : spis) {
					// The postfix is built from the SPI's class, so each duplicate child gets its
					// own UID.
					String uidPostfix = ZWaveHDMAdapterCommonUtils.generateProvidedChildDevUIDPostfix(spi.getClass());
					ZWaveChildHomeDeviceSpiDuplicate duplicateChild = new ZWaveChildHomeDeviceSpiDuplicate(dev, this,
																										spi, uidPostfix, inInit);
					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 834, 37,
							"Created child home device %s for class ", new Object[] { duplicateChild, spi.getClass() });
					duplicateSpiChildren.add(duplicateChild);
					// Removing the SPI means it is not also initialized as a DCO of this device in
					// the loop below.
					initialDCOs.remove(spi);
				}
				
				// Groups with a single SPI get no entry, and the SPI stays in initialDCOs.
				duplicateSpisChildDevs.put(clazz, duplicateSpiChildren);
			}
		}
        
        if(initialDCOs != null && initialDCOs.size() > 0) {
        	for (ZWaveDeviceClassSpi dcoSpi : initialDCOs) {   		  
        		try {
         			ZWaveDCSpiNetworkAccess zwNetAccess;
         			// System SPIs are initialized with the system network access and the bundle
         			// context; all others get the plain network access.
         			if(dcDB.isSystemDCOSpi(dcoSpi)) {
         				if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 849, 37,
         			 			   "Initializing system dco spi: %s", new Object[] { dcoSpi });
         				ZWaveSystemDeviceClassSpi sysDCOSpi = (ZWaveSystemDeviceClassSpi) dcoSpi;
         				zwNetAccess = new ZWaveDCSpiNetworkAccess(hdaSpi, zwNet.controller, this, sysDCOSpi);
         				sysDCOSpi.init(zwNetAccess.realSystemNetworkAccess, Activator.bundleContext);
         			} else {
         				zwNetAccess = new ZWaveDCSpiNetworkAccess(hdaSpi, zwNet.controller, this, dcoSpi);
             			dcoSpi.init(zwNetAccess.realNetAccess);
         			}
         				
	   				// An aggregate SPI is not added to dcos or dcNetAccess, so this device never
	   				// polls it or passes it a wake-up; that work goes to the child devices built
	   				// from its instances, and clearDeviceData disposes it through the keys of
	   				// cmdClassChildDevs.
	   				if(dcoSpi instanceof ZWaveAggregateDeviceClassSpi) {
	   					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 868, 37,
	   							"Initializing ZWaveAggregateDeviceClassSpi [%s].", new Object[] { dcoSpi });
          				ZWaveAggregateDeviceClassSpi aggregateDCO = (ZWaveAggregateDeviceClassSpi)dcoSpi;
	
	    				if(cmdClassChildDevs == null) {
	    					cmdClassChildDevs = new HashMap<ZWaveAggregateDeviceClassSpi, Vector<ZWaveChildHomeDeviceSpi>>();
	    				}
	
	    				Set<? extends ZWaveDeviceClassSpi> aggregateDCOChildren = aggregateDCO.getChildInstances();
          				// A null instance set throws ZWaveInsufficientInformationException, which
          				// the catch below does not handle. It therefore ends the whole loop,
          				// leaving later SPIs uninitialized, and reaches the caller.
          				if(aggregateDCOChildren == null) {
          					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 877, 37,
          							"No ZWaveAggregateDeviceClassSpi child instances returned for ZWaveAggregateDeviceClassSpi [%s].", new Object[] { aggregateDCO });
         					throw new ZWaveInsufficientInformationException(dcoSpi, zwNetAccess.realNetAccess, null, "Initialization error!");
          				}
          				Vector<ZWaveChildHomeDeviceSpi> cmdClassChildren = new Vector<ZWaveChildHomeDeviceSpi>(aggregateDCOChildren.size());
	   		            for(ZWaveDeviceClassSpi aggregateChildDCO : aggregateDCOChildren) {
	   		            	String uidPostfix = aggregateDCO.getUIDPostfix(aggregateChildDCO);
		  					ZWaveChildHomeDeviceSpi cmdChildDev = new ZWaveChildHomeDeviceSpi(dev, this, aggregateChildDCO, uidPostfix, inInit);
	
		  					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 894, 37,"Created aggregate DCO child device for type [%s].", new Object[] { uidPostfix });
		  					
		  					cmdClassChildren.add(cmdChildDev);
	   		            }
	
	   		            cmdClassChildDevs.put((ZWaveAggregateDeviceClassSpi)dcoSpi, cmdClassChildren);
	   				} else {
	   					// Plain SPIs are registered here so they take part in polling, wake-up,
	   					// initial read and disposal.
	   					initializeHDMDCO(zwNetAccess);
	   				}
				} catch (ZWaveUnsupportedDeviceException ude) {
					// Only this exception is skipped per SPI; the loop then continues with the
					// next one.
					if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 903, 37,ude, "The device %s does not support %s. No instance will be created!",
							                                 new Object[] { dev, dcoSpi });
  				}
			}
         }
     }  
     
/**
     * Initializes the child home device Spis on each channel of a multi channel ZWave Device.
	 * The home device Spi base initialized here is still the parent device Spi.
 	 * @param inInit True if the Home Device as being initialized.
     */
     protected void initializeChannelChildSpis(boolean inInit) throws Exception {
    	 // Channel children are numbered 1 to channels, for example 3 gives channels 1, 2 and 3. A
    	 // result of 0 creates the empty list but no children, and -1 creates nothing.
    	 int channels = getChannels();
    	 if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 913, 36,"%s: MultiChannel is supported" +
    		   " - device has %d channels.", new Object[] { this, channels } );

    	 if(channels != -1) {
	    	 // The list is appended to, not replaced; clearDeviceData sets it back to null before
	    	 // a reinitialization.
	    	 if(channelChildDevs == null) {
	    		 channelChildDevs = new Vector<ZWaveChildHomeDeviceSpiChannel>();
	    	 }
	    	 
	    	 for(int i = 1; i <= channels; i ++) {
	    		 ZWaveChildHomeDeviceSpiChannel channelDevSpi = new ZWaveChildHomeDeviceSpiChannel(dev, this, i, inInit);
	    		 if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 925, 36,"Created ZWaveChildHomeDeviceSpiChannel for channel %d.", new Object[] { i });
	    		 channelChildDevs.add(channelDevSpi);
	    	 }
    	 } else {
    		 if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 929, 36,"%s: MultiChannel is not supported.", new Object[] { this });
    	 }
     }
     
     /**
	 * Initializes a secure child home device Spi to represent the secure class DC SPIs.
	 * 
	 * @param inInit True if the Home Device as being initialized.
	 */
     protected void initializeSecureChildSpi(boolean inInit) throws Exception {
    	 // The secure child exists only below the non-secure SPI, and only one is ever created.
    	 if(!isSecure && secureChildDev == null) {
    		 // A status of 0 with no secure classes is reported as insufficient information and
    		 // stops initializeDeviceSpi. Any other status just logs that no secure child is
    		 // created.
    		 if(dev.getSecureInclusionStatus() == 0) {
    		    if(dev.getSecureClasses() != null && dev.getSecureClasses().length > 0) {
					secureChildDev = new ZWaveChildHomeDeviceSpiSecure(dev, this, inInit);
		    		 if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 942, 49,
		    				 "%s: Security is supported. Created ZWaveChildHomeDeviceSpiSecure on channel %d", 
							 new Object[] { this, channel } );
    		    } else {
					throw new ZWaveInsufficientInformationException(null, null, null, "The device supports CC Security but no secure classes are available!");
    		    }
    		 } else {
				 logger.trace_info_new("ZWaveHomeDeviceSpiBase.java", 950, 49,this + ": Security is not supported - no secure child will be created.", new Object[] { } );
    		 }
    	 }
     }
     
	 /**
	  * Registers both the network access (for getDeviceClassObjects and disposal) and the SPI (for
	  * polling and wake-ups), then returns the HDM proxy held by the network access.
	  */
	 protected DeviceClassObjectSpi initializeHDMDCO(ZWaveDCSpiNetworkAccess zwNetAccess) {
	    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 958, 48,
	    			"Initializing plain DCO [%s]", new Object[] { zwNetAccess.dcSpi });
	    	
	    	addDCSpiNetAccess(zwNetAccess);
	    	addDCO(zwNetAccess.dcSpi);

	    	DeviceClassObjectSpi hdmDCOSpi = zwNetAccess.hdcProxy;

			if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 963, 48,"Created HDM compatible DeviceClassObject Proxy for ZWaveDeviceClassSpi [%s]", new Object[] { zwNetAccess.dcSpi });
			
			return hdmDCOSpi;
	 }
	 
	/**
	 * The list is created on the first registration, which is what makes getDeviceClassObjects
	 * return an array instead of null.
	 */
	private void addDCSpiNetAccess(ZWaveDCSpiNetworkAccess zwNetAccess) {
		if(dcNetAccess == null) {
			dcNetAccess = new ArrayList<ZWaveDCSpiNetworkAccess>();
		}		
		dcNetAccess.add(zwNetAccess);
	}
     
	private void addDCO(ZWaveDeviceClassSpi zwDCSpi) {
		if(dcos == null) {
			dcos = new Vector<ZWaveDeviceClassSpi>();
		}		
		dcos.add(zwDCSpi);
	}
		
	/**
	 * The admin is told to invalidate the device first. The old tree is then cleared without
	 * per-child notifications, leaving the status at 1, before it is rebuilt.
	 */
	public void reinitializeHomeDevice() {
		 hdaSpi.invalidateHomeDevice(this);
		 clearDeviceData(false);
		 try {
			initializeDeviceSpi(false);
		} catch (Exception e) {
			if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 994, 57,e,
					"Reinitialization of HomeDeviceSpi %s failed!.", new Object[] { this });
			// If the full rebuild fails partway, whatever it already created stays registered, and
			// system-only SPIs are added on top.
			initializeSystemOnlyDeviceSpi(false);
		}
	}
	
     /**
      * Invoked when the initial read of all other required information for the Home Device is needed 
      */
    protected  void doInitialRead(boolean inInit) {
    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1002, 11,"Performing DCOs initial read of %s.", new Object[] { this });
    	
		if(dcos != null && dcos.size() > 0) {
			for(ZWaveDeviceClassSpi dcSpi : dcos) {
				// A sleeping node during initialization cannot answer, so its DCOs do a fake read;
				// outside initialization, or for a node that is awake, they read for real.
				if(inInit && dev.isSleepingDevice()) {
					dcSpi.doFakeInitialRead();
				} else {
					dcSpi.doInitialRead();
				}
			}
		}

		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1013, 11,"Performing child device Spis initial read of %s.", new Object[] { this });
		// Children run after this device's DCOs and recurse through their own trees before
		// initialReadDone fires.
		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
 		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
 			childSpi.doInitialRead(inInit);
 		}
 		     	
    	initialReadDone();
    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1020, 11,"Finished initial read of %s.", new Object[] { this });
    }
    
    /**
	 * Invoked by the HomeDeviceAdapter when a Z-Wave wakeUp is received.
	 */
	public void handleWakeUp() {
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1026, 34,"Wake up received by %s. Processing WakeUp by the DCOs.", new Object[] { this });        

		// System SPIs are set aside so that they run after every plain DCO and every child has
		// processed the wake-up.
		ArrayList<ZWaveSystemDeviceClassSpi> systemSpi = new ArrayList<ZWaveSystemDeviceClassSpi>();
		
		if(dcos != null && dcos.size() != 0) {
    		for(ZWaveDeviceClassSpi dco : dcos) {
    			if(dcDB.isSystemDCOSpi(dco)) {
    				 systemSpi.add((ZWaveSystemDeviceClassSpi)dco);
    			} else {
    				dco.processWakeUp();
    			}
    		}
		}
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1039, 34,"Processing WakeUp by the child device Spis.", new Object[] { this });        
		
  		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
  			childSpi.handleWakeUp();
  		}
  		
  		// Sorted ascending by wake-up processing rank; Collections.sort is stable, so SPIs of
  		// equal rank keep their dcos order.
  		Collections.sort(systemSpi, systemSpiComparator);
  		for(ZWaveSystemDeviceClassSpi sysSpi : systemSpi) {
  			sysSpi.systemProcessWakeUp();
  		}
	}

	/**
	 * Orders system SPIs by comparing their rank values; a null rank on the left side would throw.
	 */
	private Comparator<ZWaveSystemDeviceClassSpi> systemSpiComparator = new Comparator<ZWaveSystemDeviceClassSpi>() {
			
		@Override
		public int compare(ZWaveSystemDeviceClassSpi o1, ZWaveSystemDeviceClassSpi o2) {
			return o1.getWakeUpProcessingRang().compareTo(o2.getWakeUpProcessingRang());
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equal only to itself, so two comparator instances never compare equal.
			return obj == this;
		}
		
	};

    /**
     * Notifies the HomeDeviceAdminSpi to refresh this Home Device and refreshes all child Home Device SPIs.
     */
    public void refresh() {
		// This device is refreshed before its children, the opposite of the children-first order
		// in setDeviceStatus.
		hdaSpi.homeDeviceRefresh(this, null, null);
	    
	    List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
  			childSpi.refresh();
  		}
    }
    
    /**
	 * Marks the status of the Home Device and all its Home Device Spi children as "Not operational"
	 * ( with additional error information ) 
	 */
	public void deviceResetLocally() {
		// The error and status 1 go only to the admin; the status field is left unchanged, so
		// getStatus and getError keep reporting the earlier value.
		HomeDeviceError drlError = new HomeDeviceError(2100,
				"Device Reset Locally");
		hdaSpi.homeDeviceStatusChanged(this, 1, drlError, false);
		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
		for (ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
			childSpi.deviceResetLocally();
		}
	} 

    /**
     * Minimal polling is not performed by this base class.
	 */
	public void minimalPoll() throws Exception {
	}
	
    /**
     * Sends a polling request for the Home Device 
	 */
	public void poll() throws Exception {
		// Every poll is a full poll here; minimalPoll does nothing in this class.
		performFullPoll();
	}
	
    /**
     * Passes the wake up processing state to the system DC SPIs and all child Home Device SPIs.
	 */	
	public void setWakeUpStillInProgress(boolean isWakeUpStillInProgress) {
		// Only system SPIs receive the flag; plain DCOs are skipped.
		if (dcos != null && dcos.size() != 0) {
			for (ZWaveDeviceClassSpi dco : dcos) {
				if (dcDB.isSystemDCOSpi(dco)) {
					ZWaveSystemDeviceClassSpi sysSpi = (ZWaveSystemDeviceClassSpi) dco;
					sysSpi.setStillProcessingWakeUp(isWakeUpStillInProgress);
				}
			}
		}	
		
		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
  			childSpi.setWakeUpStillInProgress(isWakeUpStillInProgress);
  		}
	}	
    
	protected void performFullPoll() throws Exception {
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1116, 53,"Performing full poll on device %s.", new Object[] { this });
		
		// DCOs are polled in registration order, and an exception from one of them stops the rest
		// and the child polls below.
		if(dcos != null && dcos.size() != 0) {
			for(ZWaveDeviceClassSpi dco : dcos) {
				dco.poll();
            }
        } 
		
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1122, 53,"Polling the child device Spis of device %s.", new Object[] { this });
		List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
  			// Children are reached through poll(), so a child that overrides poll decides for
  			// itself what a full poll means.
  			childSpi.poll();
  		}
	}
     
     /**
      * Returns all child devices of the devices in one collection.
      * @return a list of all child home devices.
      */
     public List<ZWaveHomeDeviceSpiBase> getAllZWaveChildHomeDeviceSpisAsList() {
    	// Builds a new list on each call, and never returns null. The order is aggregate children
    	// (in HashMap order, which is unspecified), then duplicates, then channel children, then
    	// the secure child.
    	List<ZWaveHomeDeviceSpiBase> allChildren = new ArrayList<ZWaveHomeDeviceSpiBase>();
    	if(cmdClassChildDevs != null && cmdClassChildDevs.size() != 0) {
    		Collection<Vector<ZWaveChildHomeDeviceSpi>> cmdChildDevs = cmdClassChildDevs.values();
    		for(Vector<ZWaveChildHomeDeviceSpi> cmdChildSpis : cmdChildDevs) {
    			if(cmdChildSpis != null && cmdChildSpis.size() != 0) {
    				allChildren.addAll(cmdChildSpis);
    			}
    		}
    	}
    	if(duplicateSpisChildDevs != null && duplicateSpisChildDevs.size() != 0) {
    		Collection<Vector<ZWaveChildHomeDeviceSpiDuplicate>> duplicateChildDevs = duplicateSpisChildDevs.values();
    		for(Vector<ZWaveChildHomeDeviceSpiDuplicate> duplicateChildSpis : duplicateChildDevs) {
    			if(duplicateChildSpis  != null && duplicateChildSpis.size() != 0) {
    				allChildren.addAll(duplicateChildSpis);
    			}
    		}
    	}
    	if(channelChildDevs != null && channelChildDevs.size() != 0) {
    		allChildren.addAll(channelChildDevs);
    	}
    	if(secureChildDev != null) {
    		allChildren.add(secureChildDev);
    	}

    	return allChildren;
     }
     
     /**
      * Called to destroy the Home Device Spi 
      */
    public void dispose(boolean notifyHDASpi) {
        // Disposal is the same teardown used for reinitialization; the flag decides whether the
        // admin hears about each child.
        clearDeviceData(notifyHDASpi);
    }
     
     /**
      * Clears the data of the Home Device Spi 
      */
    protected void clearDeviceData(boolean notifyHDASpi) {
    	// The status is set before the children are handled, so a child that reads its parent's
    	// status through calculateStatus sees 1.
    	status = 1; 
    	
 		// This must run before the child collections are set to null below, because it finds the
 		// children through getAllZWaveChildHomeDeviceSpisAsList.
 		clearDeviceDataNotifyHDA(notifyHDASpi);
 		
    	if(channelChildDevs != null) {
    		channelChildDevs.clear(); 
    		channelChildDevs = null;
    	}
    	
    	if(duplicateSpisChildDevs != null) {
    		duplicateSpisChildDevs.clear(); 
    		duplicateSpisChildDevs = null;
    	}
    	
    	if(secureChildDev != null) {
    		secureChildDev = null;
    	}
    	
    	if(cmdClassChildDevs != null) {
    		Set<ZWaveAggregateDeviceClassSpi> aggregateSpis = cmdClassChildDevs.keySet();
    		for(ZWaveAggregateDeviceClassSpi aggregateSpi : aggregateSpis) {
    			// Aggregate SPIs are not in dcos, so this is the only place where they are
    			// disposed.
    			aggregateSpi.dispose();
    		}
    		cmdClassChildDevs.clear();
    		cmdClassChildDevs = null;
    	}
    	
    	// The DC SPIs are disposed before their network access objects below.
    	clearDCOs();
    	
    	 if(dcNetAccess != null) {
    		 for(ZWaveDCSpiNetworkAccess na : dcNetAccess) {
    			 na.dispose();
    		 }
    		 dcNetAccess.clear();
    		 dcNetAccess = null;
    	 }
     }
     
     /**
      * Each DCO is disposed, then the vector is emptied and dropped, so a later initializeHDMDCO
      * starts a new one.
      */
     protected void clearDCOs() {
        if(dcos != null) {
        	for (ZWaveDeviceClassSpi dco : dcos) {
        		dco.dispose();
			}
        	dcos.removeAllElements();
        	dcos = null;
        }
     }
     
 	/**
 	 * Children must be cleaned at first, so this method should be called first.
 	 */
 	protected void clearDeviceDataNotifyHDA(boolean notifyHDASpi) {
    	// Each child is optionally reported as status 1 and invalidated, then disposed recursively
    	// with the same flag, so a whole subtree is torn down before its parent's collections are
    	// cleared.
    	List<ZWaveHomeDeviceSpiBase> allChildren = getAllZWaveChildHomeDeviceSpisAsList();
    	for(ZWaveHomeDeviceSpiBase child : allChildren) {
    		if(notifyHDASpi) {
    			child.status = 1;
    			hdaSpi.homeDeviceStatusChanged(child, 1, child.getError(), false);
    			hdaSpi.invalidateHomeDevice(child);
    		}
    		child.dispose(notifyHDASpi);
    	}
     }

    /**
     * Tests if the current device contains the given command class
	 * @param ccId the id of the command class
	 * @return true if the application has the command class with the provided id
     */
    protected boolean deviceContainsCommandClass(int ccId) {
    	// Checks support on this SPI's channel, in the secure or plain command class list.
    	return isSecure ? dev.supportsSecureCommandClass(ccId, channel) : 
    		                dev.supportsCommandClass(ccId, channel);
    }
    
    
    /**
     * The stored flag is claimed once under UID + "-->isFullPollDisabled".
     */
    public boolean getDisableFullPoll() {
    	if(persistentDisableFullPoll == null) {
	        persistentDisableFullPoll = zwNet.dpStorage.claim(getUID() + 
					"-->isFullPollDisabled");
    	}
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1265, 20,"Claimed value %s", new Object[] { persistentDisableFullPoll });
		
		// A global property that is present, whatever its value, overwrites and stores the
		// per-device flag. For example, a global "false" resets a device flag that was true; with
		// no global property the stored value is returned as it is.
		String globalDisableFound = PropertyUtils.getProperty(Activator.bundleContext,
				"mbs.zwave.adapter.disable.full_poll");
		//A globally configured value overrides the stored per-device value.
		if(globalDisableFound != null) {
			boolean globalDisable = PropertyUtils.getBoolean(Activator.bundleContext,
					"mbs.zwave.adapter.disable.full_poll");
			persistentDisableFullPoll.boolValue = globalDisable;
			persistentDisableFullPoll.store();
		}	
		
    	return persistentDisableFullPoll.boolValue;
    }
    
	/**
	 * A sleeping node gets 0 whether or not it is FLiRS; a FLiRS node that is not sleeping gets
	 * 300, and any other node gets 40.
	 */
	protected int getDefaultMinimalPollingInterval(ZWaveDevice dev) {
		return dev.isSleepingDevice() ? 0 : dev.isFliRS() ? 300 : 40;  
	}
	
    /**
	 * Initializes the persistent storage for this device;
	 * 
	 * @param dev The underlying device
	 * @return The minimal polling interval
	 */
    protected int getMinimalPollingInterval(ZWaveDevice dev) {
		// The stored value is claimed once under UID + "-->minimalPollingInterval".
		if(persistentValue == null) {
	    	persistentValue = zwNet.dpStorage.claim(getUID() + 
			  "-->minimalPollingInterval");
		}
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1292, 22,"Claimed value: %s", new Object[] { persistentValue });
		
		// Integer.MIN_VALUE marks a value that has never been set; it is replaced by the device
		// default and stored, so later starts read the stored number.
		if(persistentValue.intValue == Integer.MIN_VALUE) {
			persistentValue.intValue = getDefaultMinimalPollingInterval(dev);
	        persistentValue.store(); 
		}
		return persistentValue.intValue;
	}
	
    /**
      * Register the Home Device Spi and its children in the HomeDeviceAdmin. 
      */    
     protected void registerDeviceInHDM() {
		if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1303, 56,"Registering %s in HDM.", new Object[] { this });
    	// The device is invalidated, added, and then sent its status with the final flag true;
    	// only after that are its children registered, recursively.
    	hdaSpi.invalidateHomeDevice(this);
    	hdaSpi.homeDeviceAdded(this);
    	// getStatus is called here, so a child picks up its parent's status just before it is
    	// reported.
    	hdaSpi.homeDeviceStatusChanged(this, getStatus(), getError(), true);
    	if(logger.enabled) logger.trace_debug_new("ZWaveHomeDeviceSpiBase.java", 1311, 56,"Registering child device Spis of %s in HDM ", new Object[] { this });
    	List<ZWaveHomeDeviceSpiBase> allChildSpis = getAllZWaveChildHomeDeviceSpisAsList();
  		for(ZWaveHomeDeviceSpiBase childSpi : allChildSpis) {
  			childSpi.registerDeviceInHDM();
  		}
     }
	
    /**
     * Returns the channel ids on which a command class is located.
     * 
     * @param commandClass The command class in question.
     * @return The cached channel ids of the command class, or {0} if the device has no Multi Channel command class.
     * @throws IOException
     */
    protected int[] getChannels(int commandClass) throws IOException {
        // The lookup always uses channel 0, not this SPI's channel, and a command class object of
        // the wrong type throws ClassCastException here.
        CCMultiChannel mi;
        if(isSecure) {
            mi = (CCMultiChannel)dev.getSecureZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0);        
        } else {
            mi = (CCMultiChannel)dev.getZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0);
        }
        // With no Multi Channel class the answer is {0}; otherwise it is whatever the cached
        // endpoint lookup for commandClass returns.
        int[] endpoints = {0};
		if(mi != null) {
			endpoints = mi.getCachedClassEndpoints(commandClass);
		}
		return endpoints;
   }
	
	/**
	 * Additional condition checking must be performed for command class 32.
	 */
	protected boolean doAddDCO(int commandClassId) throws IOException {
        // For this id the DCO is added when the node reports no command classes, or when this SPI
        // is non-secure and the node has no secure classes, or when the class is actually
        // supported. For example, a non-secure SPI on a node without secure classes returns true
        // even if the id is not in its list.
        if(commandClassId == 32) { 
        	boolean hasNoCCs = dev.getCommandClasses() == null || dev.getCommandClasses().length == 0;
        	boolean hasNoSecurity = !isSecure && (dev.getSecureClasses() == null || dev.getSecureClasses().length == 0);
		    return hasNoCCs || hasNoSecurity || deviceContainsCommandClass(commandClassId);
        }
		return deviceContainsCommandClass(commandClassId);
	}

	@Override
	public String toString() {
		// %b prints "false" for a null parent and "true" for any other object, so isChild shows
		// whether a parent is set. Calling getUID here also caches the UID if it was not yet
		// computed.
		return String.format("[%s: UID:%s, isSecure: %b, instance: %d, channel: %d, isChild: %b]", 
				getClass().getSimpleName(), getUID(), isSecure, instance, channel, parent);
	}

}
