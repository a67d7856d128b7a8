/*
 * Wraps a parsed UPnP device description (DeviceProp) as an OSGi UPnPDevice for the control point.
 * The constructor builds the OSGi property dictionary with genProps, then creates embedded devices
 * (for a root device only, recursively), services indexed by id, and icons. The name, model and
 * URL getters read that dictionary, while getDescriptions re-parses the description document when
 * a locale is asked for. assign copies a re-discovered device's data over this one, recursing into
 * services and embedded devices. disable and destroy make the accessors that call checkState throw
 * IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Implementation of the UPnP Device interface
 *
 */
public class UPnPDeviceImpl implements UPnPDevice {

    /**
     * Slot registered with Logger; each trace below runs only when Logger.DEBUG is set and
     * Logger.dbgProps holds true at this index.
     */
    private static int ___dbgindex = Logger.addDebugProperty(
            "mbs.upnp.debug.cp.UPnPDeviceImpl");

    /**
     * Shared zero-length default, so a device with no embedded devices reports an empty array, not
     * null, until destroy.
     */
    private final static UPnPDeviceImpl[] EMPTY_DEVICE_ARRAY = new UPnPDeviceImpl[0];

    /**
     * Shared zero-length default for devices whose description lists no icons.
     */
    private final static Icon[] EMPTY_ICON_ARRAY = new Icon[0];

    /**
     * One table shared by every device without services, so getService simply returns null for any
     * id.
     */
    private final static Map EMPTY_SERVICE_TABLE = new Hashtable(1, 1);

    private final static String X_DLNADOC = "X_DLNADOC";

    /**
     * Network interface the description came from; it is handed to each Icon and to XMLMill when
     * the description is fetched again.
     */
    private InetAddress iface = null;

    /** Device enpoint attributes
     */
    private final String udn;

    private String pUrl;

    private String urlBase;

    private final boolean root;

    private String dcpdUrl;

    private Icon[] icons;

    private UPnPServiceImpl[] services;

    private Map serviceHt;

    private UPnPDeviceImpl[] embDevices;

    private String  deviceType = "";

    /**
     * -1 marks the cached UDN hash as not yet computed.
     */
    private int hash = -1;

    private String version = "";

    private final UPnPDeviceImpl parentDevice;

    /**
     * Properties made at construction or taken from DeviceProp.preGenProps; returned by
     * getDescriptions for a null locale or on failure, and read by the name and URL getters.
     */
    private Dictionary defaultProps = null;

    /**
     * Cleared by destroy; checkState throws and toString prints only the identity once it is
     * false.
     */
    private boolean active = true;

    /**
     * Cleared by disable; checkState then throws, but fields and children stay in place.
     */
    private boolean enabled = true;

    /**
     * Keys used by position in genProps: 0 for the service type list, 1 for the service id list, 2
     * for the device category.
     */
    private static String[] properties = new String[] {
    	"UPNP_SERVICE_TYPE",
    	"UPNP_SERVICE_ID",
    	"DEVICE_CATEGORY"
    };

    /**
     * No resources are freed here: only the accessors that call checkState start to throw, and
     * getDescriptions ignores any locale from then on.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * Free resources
     */
    public void destroy() {
        // Cleared first, so checkState and toString treat the device as gone during and after the
        // teardown below.
        active = false;
        pUrl = null;
        if (icons != null) {
	        for (int i = 0; i < icons.length; i++) {
	            icons[i].destroy();
	            icons[i] = null;
	        }
        }
        icons = null;
        if (services != null) {
	        for (int i = 0; i < services.length; i++) {
	            services[i].destroy();
	            services[i] = null;
	        }
        }
        services = null;
        if (embDevices != null) {
	        for (int i = 0; i < embDevices.length; i++) {
	            // Recurses, so a root device tears down its whole embedded tree.
	            embDevices[i].destroy();
	            embDevices[i] = null;
	        }
        }
        serviceHt.clear();
        embDevices = null;

        deviceType = null;
    }

    /**
     * Create OSGi properties for UPnPDevice instance
     * looking at the corresponding device prop
     *
     * @param dp DeviceProp describing this device
     * @return Dictionary OSGi properties for UPnPDevice
     */
    public static Dictionary genProps(DeviceProp dp) {
        // Builds a fresh table per call; fields that are null in the DeviceProp are left out
        // rather than stored.
        Hashtable props = new Hashtable(23);
        props.put(properties[2], "UPnP");
        props.put("UPnP.device.UDN", dp.udn);
        // The type is a list with one entry per version, e.g. version "2" gives {type:1, type:2};
        // see getDeviceTypes.
        props.put("UPnP.device.type", getDeviceTypes(dp.version, dp.deviceType));
        if (dp.man != null) {
            props.put("UPnP.device.manufacturer", dp.man);
        }
        if (dp.modelName != null) {
            props.put("UPnP.device.modelName", dp.modelName);
        }
        if (dp.friendly != null) {
            props.put("UPnP.device.friendlyName", dp.friendly);
        }
        if (dp.manURL != null) {
            props.put("UPnP.device.manufacturerURL", dp.manURL);
        }
        if (dp.modelDes != null) {
            props.put("UPnP.device.modelDescription", dp.modelDes);
        }
        if (dp.modelNumber != null) {
            props.put("UPnP.device.modelNumber", dp.modelNumber);
        }
        if (dp.modelURL != null) {
            props.put("UPnP.device.modelURL", dp.modelURL);
        }
        if (dp.serialNum != null) {
            props.put("UPnP.device.serialNumber", dp.serialNum);
        }
        if (dp.upc != null) {
            props.put("UPnP.device.UPC", dp.upc);
        }
        // Unlike the fields above, these two strings are also skipped when empty.
        if ((dp.pURL != null) && (dp.pURL.length() > 0)) {
            props.put("UPnP.presentationURL", dp.pURL);
        }
        if ((dp.deviceIP != null) && (dp.deviceIP.length() > 0)) {
            props.put("UPnP.device.IP", dp.deviceIP);
        }
        // -1 means no port is known; port 0 and any positive port are stored as an Integer.
        if (dp.devicePort > -1) {
            props.put("UPnP.device.PORT", new Integer(dp.devicePort));
        }
        if ((dp.xDlnadoc != null) && (dp.xDlnadoc.length() > 0)) {
            props.put(X_DLNADOC, dp.xDlnadoc);
        }

        // Added after the standard keys, so an extra property with the same name replaces the
        // standard value.
        if (dp.еxtProps != null) {
            props.putAll(dp.еxtProps);
        }

        //only for root devices
        if (dp.isRoot && dp.embedded != null && dp.embedded.length > 0) {
            String []embdudn = new String[dp.embedded.length];
            for (int i=0;i<dp.embedded.length;i++){
                embdudn[i] = dp.embedded[i].udn;
            }
            props.put("UPnP.device.childrenUDN", embdudn);
        }

        //only for embedded devices
        if (dp.parentUDN != null) {
        	props.put("UPnP.device.parentUDN", dp.parentUDN);
        }
        // device services
        if (dp.services != null && dp.services.length > 0) {
            // Parallel arrays: the type and id at the same index belong to the same service.
            String [] servsType = new String [dp.services.length];
            String [] servsID = new String [dp.services.length];
            for (int i=0;i<dp.services.length;i++){
                servsID[i] = dp.services[i].id;
                servsType[i] = dp.services[i].serviceType;
            }
            props.put(properties[0], servsType);
            props.put(properties[1], servsID);
        }
        return props;
    }

    /**
     * Creates new UPnP Device instance
     *
     * @param dd parsed description of the UPnP Device instance.
     * @param parent the parent device
     */
    public UPnPDeviceImpl(DeviceProp dd, UPnPDeviceImpl parent) {
        // A dictionary already built for this DeviceProp is reused instead of generating a new
        // one.
        if (null == dd.preGenProps) {
            defaultProps = genProps(dd);
        } else {
            defaultProps = dd.preGenProps;
        }
        parentDevice = parent;
        udn = dd.udn;
        urlBase = dd.urlBase; // can be null
        pUrl = dd.pURL; // can be null
        root = dd.isRoot;
        version = dd.version;
        deviceType  = dd.deviceType;
        dcpdUrl = dd.dcpdUrl;
        iface = dd.iface; //store interface
        // A non-root device always keeps the empty array, even when its description lists embedded
        // devices, so nesting stops one level below the root.
        embDevices = EMPTY_DEVICE_ARRAY;
        if (root && dd.embedded != null && dd.embedded.length > 0) {
            embDevices = new UPnPDeviceImpl[dd.embedded.length];
            for (int i=0;i<dd.embedded.length;i++){
                // Each child gets this instance as its parent, which getDescriptions later uses to
                // re-read the parent's description.
                embDevices[i] = new UPnPDeviceImpl(dd.embedded[i], this);
            }
        }

        if (dd.services != null && dd.services.length > 0) {
            services = new UPnPServiceImpl[dd.services.length];
            serviceHt = new Hashtable(dd.services.length, 1);
            for (int i=0;i<dd.services.length;i++){
                services[i] = new UPnPServiceImpl(dd.services[i], this);
                // With a duplicate service id the later service wins in the map, while both stay
                // in the services array.
                serviceHt.put(services[i].getId(), services[i]);
            }
        }
        // With no services, the services array stays null and the table is the shared empty one.
        if (null == serviceHt) {
            serviceHt = EMPTY_SERVICE_TABLE;
        }

        icons = EMPTY_ICON_ARRAY;
        if (dd.icons != null && dd.icons.length > 0) {
            icons = new Icon[dd.icons.length];
            for (int i=0;i<dd.icons.length;i++){
                // All icons take the locale of the parsed description.
                icons[i] = new Icon(iface, dd.icons[i], dd.locale);
            }
        }

    }

    /**
     * Example: version "3" with type "T" gives {"T:1","T:2","T:3"}; version "0" gives an empty
     * array.
     */
    private static String[] getDeviceTypes(String version, String deviceType) {
        String[] types;

        try {
            int ver = Integer.parseInt(version);
            types = new String[ver];
            for (int i=1;i<=ver;i++) {
                types[i-1] = deviceType + ':' + i;
            }
        }
        catch(RuntimeException rte) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,
                		"UPnPDeviceImpl.java", 248,
                		"UPnPDeviceImpl", "getDeviceTypes", "The version cannot be parsed.", rte);
            }
            types = new String[1];
            types[0] = deviceType;
        }
        return types;
    }

    /**
     * {@inheritDoc}
     */
    public UPnPService getService(String id) {
    	checkState();
        // Returns null for an id no service of this device has.
        return (UPnPService)serviceHt.get(id);
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    public String getUDN() {
        return udn;
    }
    /**
     * {@inheritDoc}
     */
    public String getDeviceFriendlyName() {
        // Null when the description had no friendly name, because genProps only stores non-null
        // values.
        return (String)defaultProps.get("UPnP.device.friendlyName");
    }

    /**
     * {@inheritDoc}
     */
    public String getManufacturerURL() {
        return (String)defaultProps.get("UPnP.device.manufacturerURL");
    }

    /**
     * {@inheritDoc}
     */
    public String getModelName() {
        return (String)defaultProps.get("UPnP.device.modelName");
    }

    /**
     * @return deviceDescUrl
     */
    public String getDcpdUrl() {
        return dcpdUrl;
    }

    /**
     * @return root
     */
    public boolean isRoot() {
        return root;
    }

    /**
     * {@inheritDoc}
     */
    public UPnPIcon[] getIcons(String locale) {
    	checkState();
        // Returns null, not an empty array, when the device has no icons.
        if (icons != null && icons.length > 0) {
	        if (locale == null) {
	            return icons;
	        }

            // The array is new but the Icon objects are shared, so setLocale also changes what
            // later callers see, including calls with a null locale.
            Icon[] nic = new Icon[icons.length];
            for (int i=0;i<icons.length;i++) {
                nic[i] = icons[i];
                nic[i].setLocale(locale);
            }
            return nic;
        }

        return null;
    }

    /**
     * See UPnPDevice interface
     */
    public Dictionary getDescriptions(String locale) {
        Dictionary result = null;
        // A disabled device never triggers a network fetch; it always answers with its default
        // properties.
        if (!enabled) {
            locale = null;
        }
        if (locale != null) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,
                		"UPnPDeviceImpl.java", 341,
                		"UPnPDeviceImpl", "getDescriptions",
                		"Call getDescriptions() to with no null argument please consider" +
                		" using this only if you realy need localized version of the properties!",
                		null);
            }

            try {
                // An embedded device has no document of its own: the parent's document is fetched
                // with the locale and its embedded list searched by UDN, falling back to
                // defaultProps when no entry matches.
                if (!root) {
                    DeviceProp dp = XMLMill.setDocumentEx(parentDevice.dcpdUrl,
                        locale, iface);
                    for (int i=0;i<dp.embedded.length;i++) {
                        if (dp.embedded[i].udn.equals(udn)) {
                            result = genProps(dp.embedded[i]);
                            break;
                        }
                    }
                    if (result == null) {
                        result = defaultProps;
                    }
                    return result;
                }

                // A root device re-parses its own description URL with the requested locale.
                result = genProps(XMLMill.setDocumentEx(dcpdUrl, locale, iface));
            }
            catch (Throwable e) {
            	Logger.trace(1,
                		"UPnPDeviceImpl.java", 359,
                		"UPnPDeviceImpl", "getDescriptions",
                		"Unexpected error while parsing DCPD " + dcpdUrl + ": " + e, e);
                result = defaultProps;
            }
        } else {
            result = defaultProps;
        }

        return result;
    }

    /**
     * @return services used by the framework
     */
    public UPnPServiceImpl[] getServicesI() {
        // Unlike getServices, no state check, so the framework can reach services even after
        // disable; it is null when there are none or after destroy.
        return services;
    }

    /**
     * See UPnPDevice interface
     */
    public UPnPService[] getServices() {
    	// May return null for a device without services, since the array is only created when the
    	// description lists some.
    	checkState();
        return services;
    }
    /**
     * @return embedded devices used by the framework
     */
    public UPnPDeviceImpl[] getEmbeddedDevices() {
        return embDevices;
    }

    /**
     * @return devicetype
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // After destroy, most fields are null, so only the identity string is printed.
        if (!active) {
            return super.toString();
        }
        StringBuilder toStringBuilder = new StringBuilder(150);
        toStringBuilder.append(super.toString());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Unique Device Name = ");
        toStringBuilder.append(udn);
        toStringBuilder.append("\r\n");
        toStringBuilder.append("UDN = ");
        toStringBuilder.append(getUDN());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Version = ");
        toStringBuilder.append(getVersion());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Friendly Name = ");
        toStringBuilder.append(getDeviceFriendlyName());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Manufacturer URL = ");
        toStringBuilder.append(getManufacturerURL());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Model Name = ");
        toStringBuilder.append(getModelName());
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Device Type = ");
        toStringBuilder.append(deviceType);
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Base URL = ");
        toStringBuilder.append(urlBase);
        toStringBuilder.append("\r\n");
        toStringBuilder.append("Presentation URL = ");
        toStringBuilder.append(pUrl);
        toStringBuilder.append("\r\n");
        toStringBuilder.append("HASH: ");
        // Appends the UDN-based hash in upper-case hexadecimal.
        toStringBuilder.append(Integer.toHexString(hashCode()).toUpperCase());
        toStringBuilder.append('\n');
        return toStringBuilder.toString();
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Computed lazily from the UDN only; if that hash is itself -1, it is simply recomputed on
        // each call.
        if (hash == -1) {
            String tmp = getUDN();
            hash = tmp.hashCode();
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object other) {
        if (!(other instanceof UPnPDeviceImpl)) {
            return false;
        }
        // Equality rests on hashCode, so any two devices whose UDN strings hash alike compare
        // equal.
        return (hashCode() == other.hashCode());
    }

    /**
     * Update parameters of the current device and its children with the
     * values of the given
     * <code>newUPnPDevice</code>
     *
     * @param newUPnPDevice
     */
    public void assign(UPnPDeviceImpl newUPnPDevice) {
        // Expects the new device to list at least as many services and embedded devices, in the
        // same order, since children are matched by index.
        if (null != services) {
            for (int i=0;i<services.length;i++) {
                services[i].assign(newUPnPDevice.services[i]);
            }
        }
        // Embedded devices are only matched when both sides are root devices, because non-root
        // devices never have children.
        if (root && newUPnPDevice.root) {
            for (int i=0;i<embDevices.length;i++) {
                embDevices[i].assign(newUPnPDevice.embDevices[i]);
            }
        }

		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0,
                    "UPnPDeviceImpl.java", 467,
                    "UPnPDeviceImpl", "assign",
                    "assign old pUrl: " + pUrl, null);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0,
                    "UPnPDeviceImpl.java", 468,
                    "UPnPDeviceImpl", "assign",
                    "assign new pUrl: " + newUPnPDevice.pUrl, null);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0,
                    "UPnPDeviceImpl.java", 469,
                    "UPnPDeviceImpl", "assign",
                    "assign old dcpdUrl: " + dcpdUrl, null);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0,
                    "UPnPDeviceImpl.java", 470,
                    "UPnPDeviceImpl", "assign",
                    "assign new dcpdUrl: " + newUPnPDevice.dcpdUrl, null);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0,
                    "UPnPDeviceImpl.java", 471,
                    "UPnPDeviceImpl", "assign",
                    "assign old URLBase: " + urlBase, null);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0,
                    "UPnPDeviceImpl.java", 472,
                    "UPnPDeviceImpl", "assign",
                    "assign new URLBase: " + newUPnPDevice.urlBase, null);
		}

        // Children are updated first; then the description data is replaced, while udn, root,
        // parent, icons and the arrays themselves are kept.
        defaultProps = newUPnPDevice.defaultProps;
        dcpdUrl = newUPnPDevice.dcpdUrl;
        pUrl = newUPnPDevice.pUrl;
        urlBase = newUPnPDevice.urlBase;
        version = newUPnPDevice.version;
        deviceType = newUPnPDevice.deviceType;
        iface = newUPnPDevice.iface;
    }

    private void checkState() {
    	// Either destroy or disable is enough to make the guarded accessors fail.
    	if (!active || !enabled) {
            throw new IllegalStateException(
                "The UPnP Device was removed from the network. Device UDN: " + udn);
        }
    }

    /**
     * Reflects the interface of the latest assign, since assign replaces iface.
     */
    public InetAddress getNetworkInterface() {
    	return iface;
    }
}
