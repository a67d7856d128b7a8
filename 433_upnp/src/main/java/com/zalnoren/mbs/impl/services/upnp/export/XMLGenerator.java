/*
 * Serializes exported UPnP devices and services into their XML description documents, writing
 * pre-encoded tag constants and UTF-8 encoded values straight to an OutputStream. genDCPD writes
 * the device description for a root device, its embedded devices, its icons and its service
 * entries, with genDevice doing the per-device part. genSCPD writes one service's action list and
 * state table. getDCPDSize and getSCPDSize walk the same objects in the same order and add up the
 * byte lengths the writers produce, without writing anything, so every change to a writer must be
 * mirrored in its size twin or the two results diverge. valueToString and getValuesSize share one
 * type-selection scheme for formatting state variable values, and no mutable state is kept between
 * calls.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ActionArgument;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.ISO8601;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Holds only static methods and constant tag bytes; the private constructor keeps it from being
 * instantiated. Each tag is encoded to bytes once, so the writers pass the arrays to the stream
 * without building strings on every call.
 */
public final class XMLGenerator {
    
    //----------------------------------------------
    // Debug facility
    //
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.export.XMLGenerator");
    //----------------------------------------------
    
    /**
     * Device Control Protocol Description -
     * Device Description tag
     */
    private static final byte[] BEGIN = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + 
			"<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n" + 
			"<specVersion>\r\n" + 
			"<major>1</major>\r\n" + 
			"<minor>0</minor>\r\n" + 
			"</specVersion>\r\n").getBytes();
    
    /**
     * Device Control Protocol Description -
     * Service Description tag
     */
    private static final byte[] SBEGIN = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + 
			"<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\r\n" + 
			"<specVersion>\r\n" + 
			"<major>1</major>\r\n" + 
			"<minor>0</minor>\r\n" + 
			"</specVersion>\r\n").getBytes();
    
    /** DCPD - URLBase tag */
    private static final byte[] URL_BASE = "<URLBase>".getBytes();
    /**
     * Opening tags that wrap a single value have no line break, while closing tags end with CRLF,
     * so each value element sits on one line. For example, the URLBase pair adds 9 plus 12 bytes
     * around the value.
     */
    private static final byte[] URL_BASE_CLOSE = "</URLBase>\r\n".getBytes();
    
    /** General device */
    private static final byte[] DEVICE = "<device>\r\n".getBytes();
    /**
     * Container tags like this one carry their own CRLF in the opening tag, because their content
     * is further elements rather than text.
     */
    private static final byte[] DEVICE_CLOSE = "</device>\r\n".getBytes();
    private static final byte[] DEVICE_TYPE = "<deviceType>".getBytes();
    private static final byte[] DEVICE_TYPE_CLOSE = "</deviceType>\r\n".getBytes();
    private static final byte[] FRIENDLY_NAME = "<friendlyName>".getBytes();
    private static final byte[] FRIENDLY_NAME_CLOSE = "</friendlyName>\r\n".getBytes();
    private static final byte[] MANUFACTURER = "<manufacturer>".getBytes();
    private static final byte[] MANUFACTURER_CLOSE = "</manufacturer>\r\n".getBytes();
    private static final byte[] MANUFACTURER_URL = "<manufacturerURL>".getBytes();
    private static final byte[] MANUFACTURER_URL_CLOSE = "</manufacturerURL>\r\n".getBytes();
    private static final byte[] MODEL_DESCRIPTION = "<modelDescription>".getBytes();
    private static final byte[] MODEL_DESCRIPTION_CLOSE = "</modelDescription>\r\n".getBytes();
    private static final byte[] MODEL_NAME = "<modelName>".getBytes();
    private static final byte[] MODEL_NAME_CLOSE = "</modelName>\r\n".getBytes();
    private static final byte[] MODEL_NUMBER = "<modelNumber>".getBytes();
    private static final byte[] MODEL_NUMBER_CLOSE = "</modelNumber>\r\n".getBytes();
    private static final byte[] MODEL_URL = "<modelURL>".getBytes();
    private static final byte[] MODEL_URL_CLOSE = "</modelURL>\r\n".getBytes();
    private static final byte[] SERIAL_NUMBER = "<serialNumber>".getBytes();
    private static final byte[] SERIAL_NUMBER_CLOSE = "</serialNumber>\r\n".getBytes();
    private static final byte[] UDN = "<UDN>".getBytes();
    private static final byte[] UDN_CLOSE = "</UDN>\r\n".getBytes();
    private static final byte[] UPC = "<UPC>".getBytes();
    private static final byte[] UPC_CLOSE = "</UPC>\r\n".getBytes();
    
    /** Icons */
    private static final byte[] ICON_LIST = "<iconList>\r\n".getBytes();
    private static final byte[] ICON_LIST_CLOSE = "</iconList>\r\n".getBytes();
    private static final byte[] ICON = "<icon>\r\n".getBytes();
    private static final byte[] ICON_CLOSE = "</icon>\r\n".getBytes();
    private static final byte[] MIME_TYPE = "<mimetype>".getBytes();
    private static final byte[] MIME_TYPE_CLOSE = "</mimetype>\r\n".getBytes();
    private static final byte[] WIDTH = "<width>".getBytes();
    private static final byte[] WIDTH_CLOSE = "</width>\r\n".getBytes();
    private static final byte[] HEIGHT = "<height>".getBytes();
    private static final byte[] HEIGHT_CLOSE = "</height>\r\n".getBytes();
    private static final byte[] DEPTH = "<depth>".getBytes();
    private static final byte[] DEPTH_CLOSE = "</depth>\r\n".getBytes();
    
    /** Services */
    private static final byte[] SERVICE_LIST = "<serviceList>\r\n".getBytes();
    private static final byte[] SERVICE_LIST_CLOSE = "</serviceList>\r\n".getBytes();
    private static final byte[] SERVICE = "<service>\r\n".getBytes();
    private static final byte[] SERVICE_CLOSE = "</service>\r\n".getBytes();
    private static final byte[] SERVICE_TYPE = "<serviceType>".getBytes();
    private static final byte[] SERVICE_TYPE_CLOSE = "</serviceType>\r\n".getBytes();
    private static final byte[] SERVICE_ID = "<serviceId>".getBytes();
    private static final byte[] SERVICE_ID_CLOSE = "</serviceId>\r\n".getBytes();
    private static final byte[] SCPDURL = "<SCPDURL>".getBytes();
    private static final byte[] SCPDURL_CLOSE = "</SCPDURL>\r\n".getBytes();
    private static final byte[] CONTROL_URL = "<controlURL>".getBytes();
    private static final byte[] CONTROL_URL_CLOSE = "</controlURL>\r\n".getBytes();
    private static final byte[] EVENT_SUB_URL = "<eventSubURL>".getBytes();
    private static final byte[] EVENT_SUB_URL_CLOSE = "</eventSubURL>\r\n".getBytes();
    
    /** Child devices */
    private static final byte[] DEVICE_LIST = "<deviceList>\r\n".getBytes();
    private static final byte[] DEVICE_LIST_CLOSE = "</deviceList>\r\n".getBytes();
    
    /** DCPD - presentation URL tag */
   private static final byte[] PRESENTATION_URL = "<presentationURL>".getBytes();
   private static final byte[] PRESENTATION_URL_CLOSE = "</presentationURL>\r\n".getBytes();
    
    /**
     * Closes the root element opened inside BEGIN; genDCPD writes it last and getDCPDSize counts
     * it last.
     */
    private static final byte[] ROOT_CLOSE = "</root>\r\n".getBytes();
    private static final byte[] ACTION_LIST = "<actionList>\r\n".getBytes();
    private static final byte[] ACTION_LIST_CLOSE = "</actionList>\r\n".getBytes();
    private static final byte[] ACTION = "<action>\r\n".getBytes();
    private static final byte[] ACTION_CLOSE = "</action>\r\n".getBytes();
    private static final byte[] NAME = "<name>".getBytes();
    private static final byte[] NAME_CLOSE = "</name>\r\n".getBytes();
    private static final byte[] ARGUMENT_LIST = "<argumentList>\r\n".getBytes();
    private static final byte[] ARGUMENT_LIST_CLOSE = "</argumentList>\r\n".getBytes();
    private static final byte[] ARGUMENT = "<argument>\r\n".getBytes();
    private static final byte[] ARGUMENT_CLOSE = "</argument>\r\n".getBytes();
    private static final byte[] DIRECTION = "<direction>".getBytes();
    private static final byte[] DIRECTION_CLOSE = "</direction>\r\n".getBytes();
    private static final byte[] RETVAL = "<retval>".getBytes();
    private static final byte[] RETVAL_CLOSE = "</retval>\r\n".getBytes();
    private static final byte[] RELATED_STATE_VARIABLE = "<relatedStateVariable>".getBytes();
    private static final byte[] RELATED_STATE_VARIABLE_CLOSE = "</relatedStateVariable>\r\n".getBytes();
    
    private static final byte[] SERVICE_STATE_TABLE = "<serviceStateTable>\r\n".getBytes();
    private static final byte[] SERVICE_STATE_TABLE_CLOSE = "</serviceStateTable>\r\n".getBytes();
    /**
     * The sendEvents attribute is baked into two alternative opening tags, picked per variable
     * from isSendEvents, and both are closed by STATE_VARIABLE_CLOSE.
     */
    private static final byte[] STATE_VARIABLE_YES = "<stateVariable sendEvents=\"yes\">\r\n".getBytes();
    private static final byte[] STATE_VARIABLE_NO = "<stateVariable sendEvents=\"no\">\r\n".getBytes();
    private static final byte[] STATE_VARIABLE_CLOSE = "</stateVariable>\r\n".getBytes();
    private static final byte[] DATA_TYPE = "<dataType>".getBytes();
    private static final byte[] DATA_TYPE_CLOSE = "</dataType>\r\n".getBytes();
    private static final byte[] DEFAULT_VALUE = "<defaultValue>".getBytes();
    private static final byte[] DEFAULT_VALUE_CLOSE = "</defaultValue>\r\n".getBytes();
    private static final byte[] ALLOWED_VALUE_LIST = "<allowedValueList>\r\n".getBytes();
    private static final byte[] ALLOWED_VALUE_LIST_CLOSE = "</allowedValueList>\r\n".getBytes();
    private static final byte[] ALLOWED_VALUE = "<allowedValue>".getBytes();
    private static final byte[] ALLOWED_VALUE_CLOSE = "</allowedValue>\r\n".getBytes();
    private static final byte[] ALLOWED_VALUE_RANGE = "<allowedValueRange>\r\n".getBytes();
    private static final byte[] ALLOWED_VALUE_RANGE_CLOSE = "</allowedValueRange>\r\n".getBytes();
    private static final byte[] MINIMUM = "<minimum>".getBytes();
    private static final byte[] MINIMUM_CLOSE = "</minimum>\r\n".getBytes();
    private static final byte[] MAXIMUM = "<maximum>".getBytes();
    private static final byte[] MAXIMUM_CLOSE = "</maximum>\r\n".getBytes();
    private static final byte[] STEP = "<step>".getBytes();
    private static final byte[] STEP_CLOSE = "</step>\r\n".getBytes();
    
    private static final byte[] URL = "<url>".getBytes();
    private static final byte[] URL_CLOSE = "</url>\r\n".getBytes();
    
    /**
     * Closes the scpd element opened in SBEGIN, as the final write of genSCPD.
     */
    private static final byte[] SCPD_CLOSE = "</scpd>\r\n".getBytes();

    //Prop - MBS
    private static final String GATEWAY_PROP_START = "X_MBS_";
    /**
     * Device property keys that start with GATEWAY_PROP_START are emitted as vendor elements in
     * this namespace, with one xmlns declaration on each element.
     */
    private static final String GATEWAY_PROPS_NS = "urn:schemas-zalnoren-com:device-1-0";

    //DLNA
    private static final byte[] X_DLNADOC = "<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">".getBytes();
    /**
     * Unlike the other closing tags, this one has no trailing CRLF, so the next element follows on
     * the same line.
     */
    private static final byte[] X_DLNADOC_CLOSE = "</dlna:X_DLNADOC>".getBytes();

    /**
     * Single colon placed between a type and its version in deviceType and serviceType, counted as
     * one byte by the size methods.
     */
    private static final byte[] PP = {':'};

    /**
     * The order of writes matters here. genDevice leaves the device element open, so the
     * deviceList of embedded devices lands inside the root device element, followed by the root's
     * presentationURL and only then the closing device and root tags. Embedded devices are
     * expanded one level deep; their own embedded devices are not visited. The iface argument only
     * selects the URLBase value.
     */
    public static void genDCPD(ExportedDevice rootDevice, OutputStream os, String locale, InetAddress iface) throws IOException {
        // A null root fails with IOException here, whereas getDCPDSize returns zero for the same
        // input.
        if (rootDevice == null) throw new IOException("The root Device cannnot be null");
        
		// prolog
		os.write(BEGIN);

		// URL Base
		os.write(URL_BASE);
		// The HTTP server root for this interface becomes URLBase. The relative scpd, control,
		// eventSub, icons and resource paths written later resolve against it.
		os.write(UTF8Converter.encode(Shared.httpServer.getRoot(iface)));
		os.write(URL_BASE_CLOSE);

		// Root Device description
        genDevice(rootDevice, os, locale);

        //embedded devices
        ExportedDevice[] devs = rootDevice.getEmbeddedDevices();
        // A null or empty array leaves out the deviceList element entirely rather than writing an
        // empty list.
        if (devs != null && devs.length > 0) {
            os.write(DEVICE_LIST);
            for (int i = 0; i < devs.length; ++i) {
                genDevice(devs[i], os, locale);
                
                //HTML URL for the child destination
                os.write(PRESENTATION_URL);
                // Extended devices point at resource/<encoded UDN>/<presentational resource name>;
                // other devices use the HTML URL they supply themselves.
                if (devs[i].isExtended()) {
                	os.write(UTF8Converter.encode("resource/"+
                           devs[i].getEncodedUDN()+
                           '/'+
                           devs[i].getPresentationalHTMLResourceName()));
                } else {
                	os.write(UTF8Converter.encode(devs[i].getHtmlUrl()));
                }
                os.write(PRESENTATION_URL_CLOSE);

                // genDevice does not write this closing tag, so each embedded device is closed
                // here, after its presentationURL.
                os.write(DEVICE_CLOSE);
            }
            os.write(DEVICE_LIST_CLOSE);
        }
        //root device HTML URL
        os.write(PRESENTATION_URL);
        // The root path is written in three pieces. getDCPDSize encodes the same text as one
        // concatenated string, and the byte totals agree because the UTF-8 encoding of these
        // parts, laid end to end, equals the encoding of the whole.
        if (rootDevice.isExtended()) {
        	os.write(UTF8Converter.encode("resource/"));
        	os.write(UTF8Converter.encode(rootDevice.getEncodedUDN()));
        	os.write(UTF8Converter.encode('/'+rootDevice.getPresentationalHTMLResourceName()));
        } else {
        	os.write(UTF8Converter.encode(rootDevice.getHtmlUrl()));
        }
        os.write(PRESENTATION_URL_CLOSE);

        // Closes the root device element that genDevice opened, which spans the embedded device
        // list and the root presentationURL, and then closes the document.
        os.write(DEVICE_CLOSE);
        os.write(ROOT_CLOSE);
    }
    
    /**
     * Counts the bytes genDCPD writes for the same root, locale and interface. It visits the same
     * values in the same order, summing tag lengths and UTF-8 encoded value lengths. The device is
     * queried afresh, so a change in device data between this call and genDCPD alters the written
     * output but not the figure already returned. A null root gives a boxed zero instead of an
     * exception.
     */
    public static Long getDCPDSize(ExportedDevice rootDev, String locale, InetAddress iface) {
        long size = 0;
        if (rootDev != null) {
            // prolog
            size += BEGIN.length;
    
            // URL Base
            size += URL_BASE.length;
            // Encodes the server root for the same interface, so the URLBase value is counted as
            // genDCPD encodes it.
            size += UTF8Converter.encode(Shared.httpServer.getRoot(iface)).length;

            size += URL_BASE_CLOSE.length;
    
            // Root Device description
            size += getDeviceSize(rootDev, locale);
    
            //embedded devices
            ExportedDevice[] devs = rootDev.getEmbeddedDevices();
            // Mirrors the embedded-device branch of genDCPD, including each child's
            // presentationURL and closing device tag, which getDeviceSize does not count.
            if (devs != null && devs.length > 0) {     
                size += DEVICE_LIST.length;
                for (int i = 0; i < devs.length; ++i) {
                    size += getDeviceSize(devs[i], locale);
                    
                    size += PRESENTATION_URL.length;
                    if (devs[i].isExtended()) {
                        size += UTF8Converter.encode("resource/"+
                                devs[i].getEncodedUDN()+
                                '/'+
                                devs[i].getPresentationalHTMLResourceName()).length;
                    } else {
                        size += UTF8Converter.encode(devs[i].getHtmlUrl()).length;
                    }
                    size += PRESENTATION_URL_CLOSE.length;
        
                    size += DEVICE_CLOSE.length;
                }
                size += DEVICE_LIST_CLOSE.length;
            }
            
            //root device HTML URL
            size += PRESENTATION_URL.length;
            // Counted as one concatenated string, while genDCPD writes the same text in three
            // parts; the byte totals are the same.
            if (rootDev.isExtended()) {
                size += UTF8Converter.encode("resource/"+
                        rootDev.getEncodedUDN()+
                        '/'+
                        rootDev.getPresentationalHTMLResourceName()).length;
            } else {
                size += UTF8Converter.encode(rootDev.getHtmlUrl()).length;
            }

            size += PRESENTATION_URL_CLOSE.length;
            
            size += DEVICE_CLOSE.length;
            size += ROOT_CLOSE.length;
        }
        return new Long(size);
    }

    /**
     * Size twin of genDevice. It counts the device element from its opening tag through the
     * service list, and leaves out the presentationURL and closing tag that the callers count.
     * Each section follows genDevice's order and conditions; for example, an optional property is
     * counted only when it is non-null and non-empty, the same test writeIfAvailable applies.
     */
    private static long getDeviceSize(ExportedDevice dev, String locale) {
        long size = 0;
        // The properties are fetched once with the given locale and feed every text field below,
        // as in genDevice.
        Dictionary deviceProps = dev.getProperties(locale);

        size += DEVICE.length;
                
        size += DEVICE_TYPE.length;
        size += UTF8Converter.encode(dev.getDeviceType()).length;
        // One byte for the colon between device type and version.
        size += PP.length;
        size += UTF8Converter.encode(dev.getVersion()).length;
        size += DEVICE_TYPE_CLOSE.length;
        
        size += FRIENDLY_NAME.length;
        // Friendly name, manufacturer and model name are counted unconditionally, matching
        // genDevice, which always writes these three elements. Optional fields go through
        // getSizeIfAvailable instead.
        size += UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.friendlyName"))).length;
        size += FRIENDLY_NAME_CLOSE.length;
        size += MANUFACTURER.length;
        size += UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.manufacturer"))).length;
        size += MANUFACTURER_CLOSE.length;
        
        size += getSizeIfAvailable(MANUFACTURER_URL, MANUFACTURER_URL_CLOSE, 
                                                        (String)deviceProps.get("UPnP.device.manufacturerURL"));
        
        size += getSizeIfAvailable(MODEL_DESCRIPTION, MODEL_DESCRIPTION_CLOSE, 
                                                        (String)deviceProps.get("UPnP.device.modelDescription"));
            
        size += MODEL_NAME.length;
        size += UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.modelName"))).length;
        size += MODEL_NAME_CLOSE.length;
        
        size += getSizeIfAvailable(MODEL_NUMBER, MODEL_NUMBER_CLOSE, 
                                                    (String)deviceProps.get("UPnP.device.modelNumber"));
        size += getSizeIfAvailable(MODEL_URL, MODEL_URL_CLOSE, 
                                                    (String)deviceProps.get("UPnP.device.modelURL"));
        size += getSizeIfAvailable(SERIAL_NUMBER, SERIAL_NUMBER_CLOSE, 
                                                    (String)deviceProps.get("UPnP.device.serialNumber"));
        
        size += UDN.length;
        size += UTF8Converter.encode(dev.getUDN()).length;
        size += UDN_CLOSE.length;
        
        size += getSizeIfAvailable(UPC, UPC_CLOSE,
                                                    (String)deviceProps.get("UPnP.device.UPC"));

        //DLNA prop
        size += getSizeIfAvailable(X_DLNADOC, X_DLNADOC_CLOSE, 
                           (String)deviceProps.get(ExportedDevice.X_DLNADOC));

        
        // Dictionary does not fix its key order, but order cannot change a sum; it only affects
        // the element order genDevice produces.
        Enumeration keys = deviceProps.keys();
        
        while (keys.hasMoreElements()) {
            String tagName = (String)keys.nextElement();
            // Only keys with the X_MBS_ prefix count. A key X_MBS_Foo adds the opening tag
            // <mbs:X_MBS_Foo xmlns:mbs="..."> plus the escaped value plus </mbs:X_MBS_Foo>. The
            // cast assumes String keys and throws ClassCastException for any other key type.
            if (tagName.startsWith(GATEWAY_PROP_START)) {      
                size += UTF8Converter.encode("<mbs:"+tagName+" xmlns:mbs=\""+GATEWAY_PROPS_NS+"\">").length; 
                size += UTF8Converter.encode(Shared.escape(String.valueOf(deviceProps.get(tagName)))).length;
                size += UTF8Converter.encode("</mbs:"+tagName+'>').length;
            }
        }

        // Icons are fetched with the same locale as the properties.
        UPnPIcon[] icons = dev.getIcons(locale);

        if (icons != null && icons.length > 0) {
            size += ICON_LIST.length;
            for (int i = 0; i < icons.length; ++i) {
                size += ICON.length;
                    
                size += MIME_TYPE.length;
                size += UTF8Converter.encode(icons[i].getMimeType()).length;
                size += MIME_TYPE_CLOSE.length;
                    
                size += WIDTH.length;
                // Decimal digits and a minus sign are ASCII, so the character count equals the
                // byte count; for example, a width of 120 adds 3.
                size += Integer.toString(icons[i].getWidth()).length();
                size += WIDTH_CLOSE.length;
                    
                size += HEIGHT.length;
                size += Integer.toString(icons[i].getHeight()).length();
                size += HEIGHT_CLOSE.length;
                    
                size += DEPTH.length;
                size += Integer.toString(icons[i].getDepth()).length();
                size += DEPTH_CLOSE.length;
                    
                size += URL.length;
                // The icon URL ends in the identity hash code of the icon object, so it names that
                // particular instance rather than its content.
                size += UTF8Converter.encode("icons/"+dev.getEncodedUDN()+
                                    '/'+Integer.toString(System.identityHashCode(icons[i]))).length;
                size += URL_CLOSE.length;

                size += ICON_CLOSE.length;
            }
                
            size += ICON_LIST_CLOSE.length;
        }

        // Each service adds a serviceType built from type, colon and version, plus its serviceId
        // and three relative URLs built from the device's encoded UDN and the service's encoded
        // ID. For example, UDN part D and ID part S give scpd/D/S/SCPD.XML, control/D/S and
        // eventSub/D/S.
        ExportedService[] serv = dev.getServices();
        if (serv != null && serv.length > 0) {
            size += SERVICE_LIST.length;
            for (int i = 0; i < serv.length; ++i) {
                size += SERVICE.length;
                
                size += SERVICE_TYPE.length;
                size += UTF8Converter.encode(serv[i].getType()).length;
                size += PP.length;
                size += UTF8Converter.encode(serv[i].getVersion()).length;
                size += SERVICE_TYPE_CLOSE.length;
                
                size += SERVICE_ID.length;
                size += UTF8Converter.encode(serv[i].getID()).length;
                size += SERVICE_ID_CLOSE.length;
                
                size += SCPDURL.length;
                size += UTF8Converter.encode("scpd"+'/'+dev.getEncodedUDN()+
                                    '/'+serv[i].getEncodedID()+"/SCPD.XML").length;
                size += SCPDURL_CLOSE.length;
                
                size += CONTROL_URL.length;
                size += UTF8Converter.encode("control"+'/'+dev.getEncodedUDN()+
                                    '/'+serv[i].getEncodedID()).length;
                size += CONTROL_URL_CLOSE.length;
                
                size += EVENT_SUB_URL.length;
                // The eventSubURL tags are always counted. The path inside them is counted only
                // for services with at least one evented state variable; otherwise the element is
                // empty, as genDevice writes it.
                if (isEventableService(serv[i])) {
                    size += UTF8Converter.encode("eventSub"+'/'+dev.getEncodedUDN()+
                            '/'+serv[i].getEncodedID()).length;
                }
                size += EVENT_SUB_URL_CLOSE.length;
                
                //end this service
                size += SERVICE_CLOSE.length;
            }
            //end all serevices
            size += SERVICE_LIST_CLOSE.length;
        }
        return size;
    }


    /**
     * Counts the bytes genSCPD writes for the service, in the same element order and under the
     * same conditions. A null service gives 0. A non-null service always counts at least the
     * header, the state table tags and the closing scpd tag, even when it has no actions.
     */
    public static Long getSCPDSize(ExportedService service) {
        long size = 0;
        if (service != null) {
            //write header
            size = SBEGIN.length;
        
            //Action list
            Map actionsList = service.getActions();
            if (actionsList != null && !actionsList.isEmpty()) {
                size += ACTION_LIST.length;
                Iterator namIter = actionsList.keySet().iterator();
                // Names and argument arrays are copied into parallel arrays indexed by i. The
                // names come from the map's key set here, while genSCPD takes them from
                // getActionNames; only the total enters the result, not the order.
                String[] names = new String[actionsList.size()];
                ActionArgument args[][] = new ActionArgument[names.length][];
                int i = 0;
                
                while (namIter.hasNext()) {
                    String name = (String)namIter.next();
                    ActionArgument[] actionArgs = (ActionArgument[])actionsList.get(name);
                    names[i] = name;
                    args[i] = actionArgs;
                    ++i;
                }
                
                // Each action contributes its action and name tags plus its name, and an
                // argumentList only when it has at least one argument.
                for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
                    size += ACTION.length;
                    size += NAME.length;
                    size += UTF8Converter.encode(names[nameIndex]).length;
                    size += NAME_CLOSE.length;
                    
                    if (args[nameIndex] != null && args[nameIndex].length > 0) {
                        size += ARGUMENT_LIST.length;
                        for (int j = 0; j < args[nameIndex].length; ++j) {
                            size += ARGUMENT.length;
                            
                            size += NAME.length;
                            size += UTF8Converter.encode(args[nameIndex][j].getName()).length;
                            size += NAME_CLOSE.length;
                            
                            size += DIRECTION.length;
                            // A direction greater than zero counts as out (3 bytes); zero or
                            // negative counts as in (2 bytes), matching the text genSCPD writes.
                            size += (args[nameIndex][j].getDirection() > 0) ? "out".length() : "in".length();
                            size += DIRECTION_CLOSE.length;
                            
                            // A return-value argument adds an empty retval element, so only its
                            // two tags are counted.
                            if (args[nameIndex][j].isRetval()) {
                                size += RETVAL.length;
                                size += RETVAL_CLOSE.length;
                            }
                            
                            size += RELATED_STATE_VARIABLE.length;
                            size += UTF8Converter.encode(args[nameIndex][j].getRelatedStateVariable().getName()).length;
                            size += RELATED_STATE_VARIABLE_CLOSE.length;
                            
                            size += ARGUMENT_CLOSE.length;
                        }
                        size += ARGUMENT_LIST_CLOSE.length;
                    }
                    size += ACTION_CLOSE.length;
                }
                size += ACTION_LIST_CLOSE.length;
            }
            //Service state table
            size += SERVICE_STATE_TABLE.length;
            ServiceStateVariable[] sst = service.getServiceStateVariables();
            
            for (int i = 0; i < sst.length; ++i) {
                // Picks between the yes and no opening tags, whose lengths differ by one byte.
                size += (sst[i].isSendEvents() ? STATE_VARIABLE_YES.length : STATE_VARIABLE_NO.length);
                
                size += NAME.length;
                size += UTF8Converter.encode(sst[i].getName()).length;
                size += NAME_CLOSE.length;
                
                size += DATA_TYPE.length;
                // UPnP data type names such as ui4 or dateTime are ASCII, so the character count
                // serves as the byte count.
                size += sst[i].getSource().getUPnPDataType().length();
                size += DATA_TYPE_CLOSE.length;
                
                // The defaultValue element appears only when a default exists; its text length
                // comes from getValuesSize, the size twin of valueToString.
                if (sst[i].getDefaultValue() != null) {
                    size += DEFAULT_VALUE.length;
                    size += getValuesSize(sst[i], sst[i].getDefaultValue());
                    size += DEFAULT_VALUE_CLOSE.length;
                }
                
                // A restricted variable gets an allowedValueList and never also a range, even if
                // isRanged is true; the range branch runs only for unrestricted variables.
                if (sst[i].isRestricted()) {
                    Object[] vals = sst[i].getAllowedValueList();
                    size += ALLOWED_VALUE_LIST.length;
                    
                    for (int j = 0; j < vals.length; ++j) {
                        size += ALLOWED_VALUE.length;
                        size += getValuesSize(sst[i], vals[j]);
                        size += ALLOWED_VALUE_CLOSE.length;
                    }
                    size += ALLOWED_VALUE_LIST_CLOSE.length;
                } else if (sst[i].isRanged()) {
                    
                    // A range always counts minimum, maximum and step elements. A null bound is
                    // case 0 in getValuesSize and adds no bytes, leaving an empty element.
                    size += ALLOWED_VALUE_RANGE.length;
                    
                    size += MINIMUM.length;
                    size += getValuesSize(sst[i], sst[i].getMinimum());
                    size += MINIMUM_CLOSE.length;
                    
                    size += MAXIMUM.length;
                    size += getValuesSize(sst[i], sst[i].getMaximum());
                    size += MAXIMUM_CLOSE.length;
                            
                    size += STEP.length;
                    size += getValuesSize(sst[i], sst[i].getStep());
                    size += STEP_CLOSE.length;
                    
                    size += ALLOWED_VALUE_RANGE_CLOSE.length;
                }
                
                size += STATE_VARIABLE_CLOSE.length;
            }
            size += SERVICE_STATE_TABLE_CLOSE.length;
            size += SCPD_CLOSE.length;
        }
        return new Long(size);
    }
    
    /**
     * Formats a value in its UPnP string representation
     * 
     * @param ssv state variable
     * @param value the value to encode
     * @return the formatted value
     */
    public static String valueToString(ServiceStateVariable ssv, Object value) {
        // The variable's UPnP data type, not the runtime class of value, decides the format. The
        // value is then cast to the class that format needs, so a Date passed for a time variable,
        // which is cast to Long, throws ClassCastException.
        final String upnpType = ssv.getSource().getUPnPDataType();
        String result = "";

        // selects the formatting case for the data type; 0 means plain text
        final int type = value == null ? 0 :
        (upnpType.equals(UPnPStateVariable.TYPE_BIN_BASE64) ? 1 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_BIN_HEX   ) ? 2 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_TIME      ) ? 3 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_TIME_TZ   ) ? 4 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATE      ) ? 5 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATETIME  ) ? 6 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATETIME_TZ) ? 7 : 0);

        // At most one equals test can succeed, so the sum is either 0 or the index of the single
        // matching type. For example, a dateTime.tz variable with a Date value gives 7 and goes to
        // ISO8601.dateTimeTZToString. A null value forces 0, and the null check in the default
        // branch then leaves the result empty.
        switch (type) {
        case 1:
                result = new String(Base64.encode((byte[]) value)); break;
        case 2:
                result = Hex.encode((byte[]) value); break;
        case 3:
                result = ISO8601.timeToString((Long) value); break;
        case 4:
                result = ISO8601.timeTZToString((Long) value); break;
        case 5:
                result = ISO8601.dateToString((Date) value); break;
        case 6:
                result = ISO8601.dateTimeToString((Date) value); break;
        case 7:
                result = ISO8601.dateTimeTZToString((Date) value); break;
        default:
                // Every other type, numbers and strings included, uses toString and is escaped for
                // XML; the binary and ISO 8601 outputs above are not escaped.
                if (value != null) {result = Shared.escape(value.toString());}
        }

        return result;
    }

    
    /**
     * Returns the length of the text valueToString gives for the same variable and value, using
     * the identical type switch. getSCPDSize uses it wherever genSCPD writes UTF-8 encoded
     * valueToString output. A null value counts 0.
     */
    private static int getValuesSize(ServiceStateVariable ssv, Object value) {
        int result = 0;
        final String upnpType = ssv.getSource().getUPnPDataType();

        // selects the formatting case for the data type; 0 means plain text
        final int type = value == null ? 0 :
        (upnpType.equals(UPnPStateVariable.TYPE_BIN_BASE64) ? 1 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_BIN_HEX   ) ? 2 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_TIME      ) ? 3 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_TIME_TZ   ) ? 4 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATE      ) ? 5 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATETIME  ) ? 6 : 0) +
        (upnpType.equals(UPnPStateVariable.TYPE_DATETIME_TZ) ? 7 : 0);

        switch (type) {
        case 1:
                // Base64.encode returns bytes, so the array length is used directly without
                // building a String.
                result = Base64.encode((byte[]) value).length; break;
        case 2:
                result = Hex.encode((byte[]) value).length(); break;
        case 3:
                result = ISO8601.timeToString((Long) value).length(); break;
        case 4:
                result = ISO8601.timeTZToString((Long) value).length(); break;
        case 5:
                result = ISO8601.dateToString((Date) value).length(); break;
        case 6:
                result = ISO8601.dateTimeToString((Date) value).length(); break;
        case 7:
                result = ISO8601.dateTimeTZToString((Date) value).length(); break;
        default:
                // Plain text is escaped and UTF-8 encoded before counting, matching what genSCPD
                // writes for it.
                if (value != null) {result = UTF8Converter.encode(Shared.escape(value.toString())).length;}
        }
        return result;
    }
    /**
     * Writes the DCPD for a device
     * 
     * @param dev the device
     * @param os OutputStream to write data
     * @param locale the locale value
     */
    private static void genDevice(ExportedDevice dev, OutputStream os, String locale)
    throws IOException {
    
        // Writes one device element from its opening tag through its service list, but leaves it
        // open. genDCPD then adds the presentationURL and closing device tag, and for the root
        // device the embedded device list before them. Embedded devices of dev are not written
        // here.
        Dictionary deviceProps = dev.getProperties(locale);
    
        os.write(DEVICE);
            
        os.write(DEVICE_TYPE);
        os.write(UTF8Converter.encode(dev.getDeviceType()));
        // deviceType is type, colon, version; for example, type
        // urn:schemas-upnp-org:device:MediaServer with version 1 gives
        // urn:schemas-upnp-org:device:MediaServer:1.
        os.write(PP);
        os.write(UTF8Converter.encode(dev.getVersion()));
        os.write(DEVICE_TYPE_CLOSE);
        
        os.write(FRIENDLY_NAME);
        // Friendly name, manufacturer and model name are written unconditionally, unlike the
        // optional fields that go through writeIfAvailable.
        os.write(UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.friendlyName"))));
        os.write(FRIENDLY_NAME_CLOSE);
        os.write(MANUFACTURER);
        os.write(UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.manufacturer"))));
        os.write(MANUFACTURER_CLOSE);
        
        writeIfAvailable(os, MANUFACTURER_URL, MANUFACTURER_URL_CLOSE, 
                            (String)deviceProps.get("UPnP.device.manufacturerURL"));
        
        writeIfAvailable(os, MODEL_DESCRIPTION, MODEL_DESCRIPTION_CLOSE, 
                            (String)deviceProps.get("UPnP.device.modelDescription"));
            
        os.write(MODEL_NAME);
        os.write(UTF8Converter.encode(Shared.escape((String)deviceProps.get("UPnP.device.modelName"))));
        os.write(MODEL_NAME_CLOSE);
        
        writeIfAvailable(os, MODEL_NUMBER, MODEL_NUMBER_CLOSE, 
                            (String)deviceProps.get("UPnP.device.modelNumber"));
        writeIfAvailable(os, MODEL_URL, MODEL_URL_CLOSE, 
                            (String)deviceProps.get("UPnP.device.modelURL"));
        
        writeIfAvailable(os, SERIAL_NUMBER, SERIAL_NUMBER_CLOSE, 
                                            (String)deviceProps.get("UPnP.device.serialNumber"));
        
        os.write(UDN);
        os.write(dev.getUDN().getBytes());
        os.write(UDN_CLOSE);
        
        writeIfAvailable(os, UPC, UPC_CLOSE, 
                                (String)deviceProps.get("UPnP.device.UPC"));

        // DLNA props
        writeIfAvailable(os, X_DLNADOC, X_DLNADOC_CLOSE, 
                (String)deviceProps.get(ExportedDevice.X_DLNADOC));

        // Vendor properties follow the fixed fields in the dictionary's key enumeration order,
        // which Dictionary does not fix, so these elements can come out in a different order from
        // one device to another.
        Enumeration keys = deviceProps.keys();
        String tagName;
        
        while (keys.hasMoreElements()) {
            tagName = (String)keys.nextElement();
            // Each prefixed key becomes its own element name with its own namespace declaration.
            // The value is turned into text with String.valueOf and then escaped.
            if (tagName.startsWith(GATEWAY_PROP_START)) {       
                os.write(UTF8Converter.encode("<mbs:"+tagName+" xmlns:mbs=\""+GATEWAY_PROPS_NS+"\">"));
                os.write(UTF8Converter.encode(Shared.escape(String.valueOf(deviceProps.get(tagName)))));
                os.write(UTF8Converter.encode("</mbs:"+tagName+'>'));
            }
        }

        UPnPIcon[] icons = dev.getIcons(locale);
        if (icons != null && icons.length > 0) {
            os.write(ICON_LIST);
            for (int i = 0; i < icons.length; ++i) {
                os.write(ICON);
                    
                os.write(MIME_TYPE);
                os.write(icons[i].getMimeType().getBytes());
                os.write(MIME_TYPE_CLOSE);
                    
                os.write(WIDTH);
                os.write(Integer.toString(icons[i].getWidth()).getBytes());
                os.write(WIDTH_CLOSE);
                    
                os.write(HEIGHT);
                os.write(Integer.toString(icons[i].getHeight()).getBytes());
                os.write(HEIGHT_CLOSE);
                    
                os.write(DEPTH);
                os.write(Integer.toString(icons[i].getDepth()).getBytes());
                os.write(DEPTH_CLOSE);
                    
                os.write(URL);
                // The icon URL is the relative path icons/<encoded UDN>/<identity hash of the icon
                // object>, the same string getDeviceSize counts.
                os.write(UTF8Converter.encode("icons/"+dev.getEncodedUDN()+
                                    '/'+Integer.toString(System.identityHashCode(icons[i]))));
                os.write(URL_CLOSE);

                os.write(ICON_CLOSE);
            }
                
            os.write(ICON_LIST_CLOSE);
        }

        // Services are listed in the order getServices returns them; a null or empty array leaves
        // out the serviceList element.
        ExportedService[] serv = dev.getServices();
        if (serv != null && serv.length > 0) {
            os.write(SERVICE_LIST);
            for (int i = 0; i < serv.length; ++i) {
                os.write(SERVICE);
                
                os.write(SERVICE_TYPE);
                os.write(UTF8Converter.encode(serv[i].getType()));
                os.write(PP);
                os.write(UTF8Converter.encode(serv[i].getVersion()));
                os.write(SERVICE_TYPE_CLOSE);
                
                os.write(SERVICE_ID);
                os.write(UTF8Converter.encode(serv[i].getID()));
                os.write(SERVICE_ID_CLOSE);
                
                os.write(SCPDURL);
                os.write(UTF8Converter.encode("scpd"+'/'+dev.getEncodedUDN()+
                                    '/'+serv[i].getEncodedID()+"/SCPD.XML"));
                os.write(SCPDURL_CLOSE);
                
                os.write(CONTROL_URL);
                os.write(UTF8Converter.encode("control"+'/'+dev.getEncodedUDN()+
                                    '/'+serv[i].getEncodedID()));
                os.write(CONTROL_URL_CLOSE);
                
                os.write(EVENT_SUB_URL);
                // A service without any evented state variable still gets an eventSubURL element,
                // but an empty one.
                if (isEventableService(serv[i])) {
                    os.write(UTF8Converter.encode("eventSub"+'/'+dev.getEncodedUDN()+
                            '/'+serv[i].getEncodedID()));
                }
                os.write(EVENT_SUB_URL_CLOSE);
                
                //end this service
                os.write(SERVICE_CLOSE);
            }
            //end all serevices
            os.write(SERVICE_LIST_CLOSE);
        }
    }
    
    /**
     * Writes the SCPD for a service
     * 
     * @param service the service
     * @param os OutputStream to write data
     */
    public static void genSCPD(ExportedService service, OutputStream os) 
    throws IOException {
        // A null service writes nothing and raises no error. The order of header, action list,
        // state table and closing tag must stay in step with getSCPDSize.
        if (service != null) {
            //write header
            os.write(SBEGIN);
        
            //Action list
            Map actionsList = service.getActions();
            if (actionsList != null && !actionsList.isEmpty()) {
                os.write(ACTION_LIST);
                // Action names come from getActionNames, and each name's arguments are looked up
                // in the actions map. A name missing from the map gets a null argument array, and
                // so an action with no argumentList.
                String[] names = service.getActionNames();
                ActionArgument args[][] = new ActionArgument[names.length][];
                for (int i = 0; i < names.length; ++i) {
                    ActionArgument[] actionArgs = (ActionArgument[])actionsList.get(names[i]);
                    args[i] = actionArgs;
                }
                
                for (int i = 0; i < names.length; ++i) {
                    os.write(ACTION);
                    os.write(NAME);
                    os.write(UTF8Converter.encode(names[i]));
                    os.write(NAME_CLOSE);
                    
                    if (args[i] != null && args[i].length > 0) {
                        os.write(ARGUMENT_LIST);
                        for (int j = 0; j < args[i].length; ++j) {
                            os.write(ARGUMENT);
                            
                            os.write(NAME);
                            os.write(UTF8Converter.encode(args[i][j].getName()));
                            os.write(NAME_CLOSE);
                            
                            os.write(DIRECTION);
                            // Direction is a sign test: a positive value writes out, zero or
                            // negative writes in.
                            os.write((args[i][j].getDirection() > 0) ? "out".getBytes() : "in".getBytes());
                            os.write(DIRECTION_CLOSE);
                            
                            // isRetval adds an empty retval element right after the direction and
                            // before relatedStateVariable.
                            if (args[i][j].isRetval()) {
                                os.write(RETVAL);
                                os.write(RETVAL_CLOSE);
                            }
                            
                            os.write(RELATED_STATE_VARIABLE);
                            os.write(UTF8Converter.encode(args[i][j].getRelatedStateVariable().getName()));
                            os.write(RELATED_STATE_VARIABLE_CLOSE);
                            
                            os.write(ARGUMENT_CLOSE);
                        }
                        os.write(ARGUMENT_LIST_CLOSE);
                    }
                    os.write(ACTION_CLOSE);
                }
                os.write(ACTION_LIST_CLOSE);
            }
            
            //Service state table
            os.write(SERVICE_STATE_TABLE);
            ServiceStateVariable[] sst = service.getServiceStateVariables();
            
            for (int i = 0; i < sst.length; ++i) {
                // Each variable opens with sendEvents yes or no according to isSendEvents; the
                // serviceStateTable element is written even when the array is empty.
                os.write(sst[i].isSendEvents() ? STATE_VARIABLE_YES : STATE_VARIABLE_NO);
                
                os.write(NAME);
                os.write(UTF8Converter.encode(sst[i].getName()));
                os.write(NAME_CLOSE);
                
                os.write(DATA_TYPE);
                os.write(sst[i].getSource().getUPnPDataType().getBytes());
                os.write(DATA_TYPE_CLOSE);
                
                // Default, allowed and range values all pass through valueToString, which formats
                // them by the variable's UPnP type, and are then UTF-8 encoded.
                if (sst[i].getDefaultValue() != null) {
                    os.write(DEFAULT_VALUE);
                    os.write(UTF8Converter.encode(valueToString(sst[i], sst[i].getDefaultValue())));
                    os.write(DEFAULT_VALUE_CLOSE);
                }
                
                // Restricted wins over ranged: a variable reporting both gets only the
                // allowedValueList.
                if (sst[i].isRestricted()) {
                    Object[] vals = sst[i].getAllowedValueList();
                    os.write(ALLOWED_VALUE_LIST);
                    
                    for (int j = 0; j < vals.length; ++j) {
                        os.write(ALLOWED_VALUE);
                        os.write(UTF8Converter.encode(valueToString(sst[i], vals[j])));
                        os.write(ALLOWED_VALUE_CLOSE);
                    }
                    os.write(ALLOWED_VALUE_LIST_CLOSE);
                } else if (sst[i].isRanged()) {
                    
                    // All three range bounds are written. A null bound becomes an empty element,
                    // because valueToString returns an empty string for null.
                    os.write(ALLOWED_VALUE_RANGE);
                    
                    os.write(MINIMUM);
                    os.write(UTF8Converter.encode(valueToString(sst[i], sst[i].getMinimum())));
                    os.write(MINIMUM_CLOSE);
                    
                    os.write(MAXIMUM);
                    os.write(UTF8Converter.encode(valueToString(sst[i], sst[i].getMaximum())));
                    os.write(MAXIMUM_CLOSE);
                            
                    os.write(STEP);
                    os.write(UTF8Converter.encode(valueToString(sst[i], sst[i].getStep())));
                    os.write(STEP_CLOSE);
                    
                    os.write(ALLOWED_VALUE_RANGE_CLOSE);
                }
                
                os.write(STATE_VARIABLE_CLOSE);
            }
            os.write(SERVICE_STATE_TABLE_CLOSE);
            os.write(SCPD_CLOSE);
        }
    }
    
    /**
     * Not instantiable; every entry point is static.
     */
    private XMLGenerator() {
    
    }
    
    /**
     * A service counts as evented when at least one of its state variables has sendEvents set. The
     * loop returns at the first such variable, and an empty array gives false, the same as null.
     * genDevice and getDeviceSize both use this to decide whether eventSubURL gets a path.
     */
    private static boolean isEventableService(ExportedService exportedService) {
        ServiceStateVariable[] stateVars = exportedService.getServiceStateVariables();

        if (null == stateVars) {
            // If there are no state variables declared the service cannot be
            // eventable
            return false;
        }

        for (int i = 0; i < stateVars.length; i++) {
            if (stateVars[i].isSendEvents()) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Writes the element enclosed between the startElement and endElement
     * if elementValue is not null/empty. If it is the case - doesn't write anything.
     * @throws IOException
     */
    private static void writeIfAvailable(OutputStream outStream, byte[] startElement, byte[] endElement, 
                                                                    String elementValue) throws IOException {
        // Null and empty values are treated alike and produce no element at all, not an empty one.
        // getSizeIfAvailable applies the same test, so writer and counter agree on which elements
        // exist.
        if (null != elementValue && 0 != elementValue.length()) {
            outStream.write(startElement);
            outStream.write(UTF8Converter.encode(Shared.escape(elementValue)));
            outStream.write(endElement);
        }
    }
    
    /**
     * Returns the size of the element enclosed between the startElement and
     * endElement if elementValue is not null or empty. If it is the case - returns 0.
     */
    private static int getSizeIfAvailable(byte[] startElement, byte[] endElement, 
            String elementValue) {
        // Counts the same three parts writeIfAvailable writes. For example, the model URL tags add
        // 10 plus 13 bytes around the encoded, escaped value, and a skipped value adds 0.
        if (null != elementValue && 0 != elementValue.length()) {
            return startElement.length + endElement.length + UTF8Converter.encode(Shared.escape(elementValue)).length;
        } else {
            return 0;
        }
    }
}
