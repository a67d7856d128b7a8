/*
 * Downloads UPnP XML over HTTP and parses it into property objects: a device description becomes a
 * DeviceProp tree, each service's SCPD fills its ServiceProp, and SOAP action responses, action
 * invocations, state-variable queries and event notifications become name-to-value maps.
 * setDocumentEx drives the device path in a fixed order: download and parse the description,
 * resolve relative URLs with fixUrls, and only then fetch every SCPD through getScpds, because
 * SCPD fetching needs the absolute scpdURL and the urlBase copied onto embedded devices. Every
 * parser is a pull loop over XMLParser.getNextTag, whose result is treated as 0 for an opening
 * element with children, 1 for a closing tag, 2 for a leaf element whose text is in data, and a
 * negative value at end of stream. The tag, ns and data CharSet buffers and the props map are
 * overwritten by every call, so any value needed after the next call is copied first. Subtrees
 * that are not wanted are skipped with readUntilClosed.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.parser.ActionProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ArgumentProp;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.parser.IconProp;
import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.XMLParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.upnp.UPnPException;

/**
 * <tt>XMLMill</tt> is responsible for retrieving and parsing xml documents - DCPD, SCPD and Eventing.
 */
public final class XMLMill {
    /** The debug marker. */
    private static int ___dbgindex = Logger
            .addDebugProperty("mbs.upnp.debug.util.XMLMill");

    /**
     * Prefix of vendor-specific device elements; such leaves are stored in the device's extension
     * map only when they also carry the mbs prefix and the matching namespace declaration.
     */
    private static final String GATEWAY_PROP_START = "X_MBS_";

    /**
     * Attribute names used as keys into the props map filled by getNextTag; XMLNS is also the base
     * from which getXmlNamespaceKey builds prefixed keys.
     */
    private static final CharSet XMLNS = new CharSet("xmlns");
    private static final CharSet XMLNS_DLNA = new CharSet("xmlns:dlna");
    private static final CharSet XMLNS_GATEWAY = new CharSet("xmlns:mbs");

    /**
     * Attribute values in props keep their surrounding double quotes, as the comparisons below
     * show, so the expected namespace values are stored quoted as well.
     */
    private static final CharSet DEVICE_SCHEMA = new CharSet(
            "\"urn:schemas-upnp-org:device-1-0\"");

    private static final CharSet DLNA_SCHEMA = new CharSet(
            "\"urn:schemas-dlna-org:device-1-0\"");

    private static final CharSet GATEWAY_DEVICE_SCHEMA = new CharSet(
    "\"urn:schemas-zalnoren-com:device-1-0\"");

    /**
     * Attribute of stateVariable that decides whether the variable generates events; it is looked
     * up in props right after the stateVariable opening tag is read.
     */
    private static final CharSet SEND_EVENTS = new CharSet("sendEvents");

    /**
     * Tag names of SCPD elements, compared against the tag buffer by scpdReadTag; each array
     * spells the element name it is named after.
     */
    private static final char[] TAG_SCPD = { 's', 'c', 'p', 'd' };

    private static final char[] TAG_SPEC_VERSION = { 's', 'p', 'e', 'c', 'V', 'e', 'r', 's', 'i', 'o', 'n' };

    private static final char[] TAG_MAJOR = { 'm', 'a', 'j', 'o', 'r' };

    private static final char[] TAG_MINOR = { 'm', 'i', 'n', 'o', 'r' };

    private static final char[] TAG_ACTION_LIST = { 'a', 'c', 't', 'i', 'o', 'n', 'L', 'i', 's', 't' };

    private static final char[] TAG_ACTION = { 'a', 'c', 't', 'i', 'o', 'n' };
    private static final char[] TAG_NAME = { 'n', 'a', 'm', 'e' };
    private static final char[] TAG_ARG_LIST = { 'a', 'r', 'g', 'u', 'm', 'e', 'n', 't', 'L', 'i', 's', 't' };

    private static final char[] TAG_ARGUMENT = { 'a', 'r', 'g', 'u', 'm', 'e', 'n', 't' };

    private static final char[] TAG_DIRECTION = { 'd', 'i', 'r', 'e', 'c', 't', 'i', 'o', 'n' };
    private static final char[] TAG_RETVAL = { 'r', 'e', 't', 'v', 'a', 'l' };
    private static final char[] TAG_RELATED_STATE_VAR = { 'r', 'e', 'l', 'a', 't', 'e', 'd', 'S',
            't', 'a', 't', 'e', 'V', 'a', 'r', 'i', 'a', 'b', 'l', 'e' };
    private static final char[] TAG_SERVICE_STATE_TABLE = { 's', 'e', 'r', 'v', 'i', 'c', 'e', 'S',
            't', 'a', 't', 'e', 'T', 'a', 'b', 'l', 'e' };
    private static final char[] TAG_STATE_VARIABLE = { 's', 't', 'a', 't', 'e', 'V', 'a', 'r', 'i',
            'a', 'b', 'l', 'e' };
    private static final char[] TAG_DATA_TYPE = { 'd', 'a', 't', 'a', 'T', 'y', 'p', 'e' };
    private static final char[] TAG_DEFAULT_VALUE = { 'd', 'e', 'f', 'a', 'u', 'l', 't', 'V',
            'a', 'l', 'u', 'e' };
    private static final char[] TAG_ALLOWED_VALUE_LIST = { 'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V',
            'a', 'l', 'u', 'e', 'L', 'i', 's', 't' };
    private static final char[] TAG_ALLOWED_VALUE = { 'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V', 'a',
            'l', 'u', 'e' };
    private static final char[] TAG_ALLOWED_VALUE_RANGE = { 'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V',
            'a', 'l', 'u', 'e', 'R', 'a', 'n', 'g', 'e' };
    private static final char[] TAG_MINIMUM = { 'm', 'i', 'n', 'i', 'm', 'u', 'm' };
    private static final char[] TAG_MAXIMUM = { 'm', 'a', 'x', 'i', 'm', 'u', 'm' };
    private static final char[] TAG_STEP = { 's', 't', 'e', 'p' };

    /**
     * Parses and gets complete UPnP DeviceProps from given String URL.
     * @param url URL to parse from.
     * @param locale locale to use for localization.
     * @param iface InetAddress of the interface to use.
     * @return DeviceProps - complete UPnP DeviceProps parsed via UPnP parser module.
     * @throws Exception
     */
    public static DeviceProp setDocumentEx(String url, String locale, InetAddress iface) throws Exception {
        // URL.getPort returns -1 when the URL has no port, so 80 is substituted; the same host and
        // port are later stored on the DeviceProp and copied to embedded devices.
        URL addr = new URL(url);
        int port = addr.getPort();
        port = (port == -1) ? 80 : port;

        // The request carries the caller's locale; a CONTENT-LANGUAGE header in the reply replaces
        // it, so dp.locale records the language the device actually answered in.
        HttpSession httpSession = HttpClient.httpGet(iface, addr.getHost(), port,
                addr.getFile(), locale);
        @SuppressWarnings("unchecked")
        String tmp = (String) httpSession.getHeaders().get("CONTENT-LANGUAGE");
        if (tmp != null) {
            locale = tmp;
        }

        XMLParser xmlParser = new XMLParser();
        DeviceProp dp = new DeviceProp();
        try {
            // The body is parsed as UTF-8, bounded by the declared content length, and reads are
            // limited by the shared HTTP timeout.
            xmlParser.init(httpSession.getInputStream(Shared.httpGetTimeout), "utf-8", httpSession.getContentLength());
            CharSet tag = new CharSet();
            CharSet ns = new CharSet();
            CharSet data = new CharSet();
            // props receives the attributes of whichever tag was read last; the initial size of
            // one is only a capacity hint.
            Map props = new HashMap(1);
            // The first tag must be the root element; a negative result means the stream ended
            // before any element was seen.
            int x = xmlParser.getNextTag(tag, ns, props, data);
            if (x <= -1) {
                throw new Exception("Unable to parse XML at " + url + ": unexpected end of stream");
            }
            if (tag.equals("root") == false) {
                throw new Exception("Unable to parse XML at " + url
                        + ": main tag was " + tag + " but 'root' was expected");
            }
            // The default namespace on root must be the UPnP device schema; otherwise the document
            // is rejected before any field is read.
            Object xmlns = props.get(XMLNS);
            if ((xmlns == null) || (xmlns.equals(DEVICE_SCHEMA) == false)) {
                throw new Exception("Unable to parse XML at " + url
                        + ": 'root' xmlns was " + xmlns + " but '"
                        + "urn:schemas-upnp-org:device-1-0" + "' was expected");
            }

            // Records whether root declares the DLNA namespace; when it does, X_DLNADOC elements
            // are accepted without their own declaration.
            Object xmlnsdlna = props.get(XMLNS_DLNA);
            boolean xDlna = (xmlnsdlna != null && xmlnsdlna.equals(DLNA_SCHEMA)) ? true : false;
            // Walks the whole document into dp; its status is not checked here, because the device
            // branch itself throws when required fields are missing.
            dcpdReadTag(xmlParser, dp, tag, ns, props, data, xDlna);

            // These fields are set only after parsing, and before fixUrls, which copies them onto
            // every embedded device.
            dp.iface = iface;
            dp.locale = locale;
            dp.dcpdUrl = url;
            dp.isRoot = true;
            dp.deviceIP = addr.getHost();
            dp.devicePort = port;

            // The fallback base is the description URL up to its last slash; for example a
            // description at .../desc/root.xml gives .../desc, which becomes urlBase only when the
            // document has no URLBase element or an empty one.
            url = url.substring(0, url.lastIndexOf('/'));
            if (dp.urlBase == null || dp.urlBase.length() == 0) {
                dp.urlBase = url;
            }

            // URLs must be absolute before getScpds runs, since it opens a connection to each
            // service's scpdURL.
            fixUrls(dp, url);
            // The parser and session are closed and nulled before the SCPD downloads, releasing
            // the description connection early and keeping the finally block from closing them a
            // second time.
            xmlParser.close(true);
            xmlParser = null;
            httpSession.close();
            httpSession = null;
            getScpds(iface, dp);

        } finally {
            // Runs on success and on failure; it closes only what is still open, and a parser
            // close error is ignored so that it does not replace an exception already in flight.
            if (xmlParser != null) {
                try {
                    xmlParser.close(true);
                } catch (IOException e) {
                    // ignored at this stage
                }
            }
            if (null != httpSession) {
                httpSession.close();
            }
        }
        return dp;
    }

    /**
     * Parses device's service properties - scpd documents for all services and collects the results for further use in
     * service initialization process. Does it recursively for each embedded deviceProp. 
     * @param iface
     * @param dp
     * @throws Exception
     */
    private static void getScpds(final InetAddress iface, final DeviceProp dp) 
    		throws Exception {
        // removeCount counts service slots to drop; failed services are first set to null in place
        // and the array is compacted once at the end.
        int removeCount = 0;
        if (dp.services != null && dp.services.length > 0) {
            // With ignoreSCPDs set, no SCPD is fetched and every service of this device is counted
            // for removal, so dp.services ends up null.
            if (Shared.ignoreSCPDs) {
                removeCount = dp.services.length;
            } else {
                for (int i = 0; i < dp.services.length; i++) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "XMLMill.java", 208, "XMLMill",
                                "getScpds", "Must perform SCPD: "
                                + dp.services[i].scpdURL
                                + " for device with DCPD URL "
                                + dp.dcpdUrl);
                    }
                    // With ignoreInvalidSCPDs set, any Throwable from one SCPD drops only that
                    // service; without it the first failure propagates out of setDocumentEx and
                    // the whole device is lost.
                    if (Shared.ignoreInvalidSCPDs) {
                        try {
                            parseScpd(iface, dp.services[i], dp);
                        } catch (Throwable e) {
                            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                                Logger.trace(0, "XMLMill.java", 213, "XMLMill",
                                        "getScpds", "Exception while parsing SCPD "
                                        + dp.services[i].scpdURL, e);
                            }
                            removeCount++;
                            dp.services[i] = null;
                        }
                    } else {
                        parseScpd(iface, dp.services[i], dp);
                    }
                }
            }
        } else {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0, "XMLMill.java", 223, "XMLMill",
                        "getScpds", "No services for device with DCPD URL "
                        + dp.dcpdUrl);
            }
        }

        // Embedded devices are processed before this device's array is compacted; each of them
        // compacts its own services inside its recursive call.
        if (dp.embedded != null && dp.embedded.length > 0) {
            for (int i = 0; i < dp.embedded.length; i++) {
                getScpds(iface, dp.embedded[i]);
            }
        }
        // Example: three services where the second SCPD fails give removeCount 1 and a new array
        // of two holding the first and third in their original order; if every service fails,
        // services becomes null instead of an empty array.
        if ((Shared.ignoreSCPDs || Shared.ignoreInvalidSCPDs) && (removeCount > 0)) {
            if (dp.services.length - removeCount <= 0) {
                dp.services = null;
            } else {
                ServiceProp[] servs = new ServiceProp[dp.services.length - removeCount];
                for (int i = 0, j = 0; i < dp.services.length; i++) {
                    if (dp.services[i] != null) {
                        servs[j++] = dp.services[i];
                    }
                }
                dp.services = servs;
            }
        }
    }

    /**
     * Parses scpd document for the corresponding service of the device.
     * @param iface
     * @param sp
     * @param dp
     * @return
     * @throws Exception
     */
    private static int parseScpd(final InetAddress iface, final ServiceProp sp, final DeviceProp dp)
    		throws Exception {
        // Same port defaulting as setDocumentEx; the SCPD request is sent with an empty locale.
        URL addr = new URL(sp.scpdURL);
        int port = addr.getPort();
        port = (port == -1) ? 80 : port;
        HttpSession hr = HttpClient.httpGet(iface, addr.getHost(), port, addr.getFile(), "");
        XMLParser xp = new XMLParser();
        try {
            // Parsed as UTF-8, bounded by the content length and guarded by the shared HTTP
            // timeout.
            xp.init(hr.getInputStream(Shared.httpGetTimeout), "utf-8",
                    hr.getContentLength());
            CharSet tag = new CharSet();
            CharSet ns = new CharSet();
            CharSet data = new CharSet();
            Map props = new HashMap(1);
            int x = xp.getNextTag(tag, ns, props, data);
            if (x <= -1) {
                throw new Exception("Unable to parse XML at " + sp.scpdURL + ": unexpected end of stream");
            }
            // The root must be scpd with the UPnP service-1-0 default namespace, compared together
            // with its quotes as it is stored in props.
            if (tag.equals("scpd") == false) {
                throw new Exception("Unable to parse XML at " + sp.scpdURL + ": main tag was " + tag + " but 'scpd' is expected");
            }
            Object xmlns = props.get(XMLNS);
            if ((xmlns == null) || (xmlns.equals("\"urn:schemas-upnp-org:service-1-0\"") == false)) {
                throw new Exception("Unable to parse XML at " + sp.scpdURL + ": 'scpd' xmlns was " + xmlns + " but '" + "urn:schemas-upnp-org:service-1-0" + "' is expected");
            }

            // Fills sp.actions and sp.sst; the returned status is not used, failures surface as
            // exceptions.
            scpdReadTag(xp, sp, tag, ns, props, data);

            // Control and event URLs are made absolute here, against the owning device's urlBase,
            // not in fixUrls, which only applies external overrides to them; for embedded devices
            // urlBase was copied from the root by fixUrls.
            sp.cURL = getUrl(dp.urlBase, sp.cURL);
            sp.evURL = getUrl(dp.urlBase, sp.evURL);
            // sp.udn ties the service to the device whose serviceList named it.
            sp.udn = dp.udn;
            // The version is the text after the last colon of the service type, so a type ending
            // in ":ContentDirectory:1" gives "1"; a type with no colon yields the whole string,
            // and a null type falls back to "0" after logging.
            try {
                sp.version = sp.serviceType.substring(sp.serviceType.lastIndexOf(':') + 1);
            } catch (RuntimeException e) {
                Logger.trace(2, "XMLMill.java", 274, "XMLMill", "parseScpd", "The version cannot not be parsed from the service type: " + sp.serviceType, e);
                sp.version = "0";
            }

        } finally {
            // The parser and the HTTP session are closed whether parsing succeeded or threw; a
            // parser close error is ignored.
            try {
                xp.close(true);
            } catch (IOException e) {
                // ignored at this stage
            }
            hr.close();
        }
        // Always 0; every failure is reported by an exception.
        return 0;
    }

    /**
     * Parses invoke action response.
     * @param hs
     * @param actionName
     * @param res
     * @return
     * @throws Exception
     */
    public static int parseActionResponse(HttpSession hs, String actionName, Dictionary res) throws Exception {
        // Reads a SOAP response from the session stream; unlike the description and SCPD fetches,
        // no read timeout is passed.
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        CharSet tag = new CharSet();
        CharSet ns = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        int result = xp.getNextTag(tag, ns, props, data);
        // Tags before the first opening element are skipped; the first opening element must be
        // Envelope, otherwise the method throws.
        while (result > -1) {
            if (result == 0) {
                if (tag.equals("Envelope") == true) {
                    // readEnvelope's own status is ignored; output arguments, or errorCode and
                    // errorDescription from a SOAP fault, are whatever it left in res.
                    readEnvelope(xp, tag, ns, props, data, res, actionName);
                    xp.close(true);
                    return 0;
                }
                xp.close(true);
                throw new Exception("Invalid XML: The root element of Action responce was not Envelope but '" + tag + "'");
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        // Reached only when the stream ends without any opening element; -1 then means nothing was
        // parsed.
        xp.close(true);
        return -1;
    }

    /**
     * Reads SOAP 'envelope' tag.
     * @param xp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param res
     * @param actionName
     * @return
     * @throws Exception
     */
    private static int readEnvelope(XMLParser xp, CharSet tag, CharSet ns, Map props, CharSet data,
            Dictionary res, String actionName) throws Exception {
        // ns holds the Envelope's namespace prefix; getXmlNamespaceKey turns it into the attribute
        // that declares it, so prefix "s" gives "xmlns:s" and an empty prefix gives "xmlns".
        CharSet xmlns = getXmlNamespaceKey(ns);

        // The encodingStyle attribute is looked up under the same prefix, for example
        // "s:encodingStyle".
        CharSet encodingStyle = new CharSet();
        encodingStyle.append(ns);
        encodingStyle.append(":encodingStyle");

        // ns is overwritten by every getNextTag call, so the Envelope prefix is copied to check
        // later that Body and Fault use the same one.
        CharSet mainNs = new CharSet();
        mainNs.append(ns);

        CharSet nsd = (CharSet) props.get(xmlns);
        CharSet encs = (CharSet) props.get(encodingStyle);

        // The Envelope must declare the SOAP envelope namespace and the SOAP encoding style, both
        // compared with their quotes; otherwise the response is rejected with an exception.
        if ((nsd == null)
                || nsd.equals("\"http://schemas.xmlsoap.org/soap/envelope/\"") == false
                || encs.equals("\"http://schemas.xmlsoap.org/soap/encoding/\"") == false) {
            throw new Exception("Invalid XML: ambiguous 'Envelope' tag");
        }

        int result = xp.getNextTag(tag, ns, props, data);

        // The response wrapper is named after the action, so action Browse expects a
        // BrowseResponse element.
        String respTag = actionName + "Response";

        while (result > -1) {
            // The closing Envelope ends parsing with 0; content after it is never read.
            if ((result == 1) && tag.equals("Envelope")) {
                return 0;
            } else if (result == 0) {
                // Body is recognised only when its prefix matches the Envelope's; any other
                // element at this level is skipped with all its content.
                if (tag.equals("Body") == true && ns.equals(mainNs)) {
                    result = xp.getNextTag(tag, ns, props, data);
                    while (result > -1) {
                        if ((result == 1) && tag.equals("Body")) {
                            break;
                        } else if (result == 0) {
                            // Each leaf under the response wrapper becomes an entry from element
                            // name to text in res; nested elements are skipped, and a repeated
                            // name keeps the last value.
                            if (tag.equals(respTag) == true) {
                                result = xp.getNextTag(tag, ns, props, data);
                                while (result > -1) {
                                    if ((result == 1) && tag.equals(respTag) == true) {
                                        break;
                                    } else if (result == 2) {
                                        res.put(tag.toString(), data.toString());
                                    } else if (result == 0) {
                                        readUntilClosed(xp, tag, ns);
                                    }
                                    result = xp.getNextTag(tag, ns, props, data);
                                }
                            } else if (tag.equals("Fault") == true
                                    && ns.equals(mainNs)) {
                                // Inside a Fault in the envelope namespace only detail is
                                // examined; the fault's other children are read past without being
                                // stored.
                                result = xp.getNextTag(tag, ns, props, data);
                                String errorCode = null;
                                String errorDesc = null;
                                while (result > -1) {
                                    if ((result == 1) && tag.equals("Fault")) {
                                        // Error values are published only when both code and
                                        // description were found, so a fault carrying only one of
                                        // them leaves res without error entries.
                                        if ((errorCode != null) && (errorDesc != null)) { // possible error
                                            res.put("errorCode", errorCode);
                                            res
                                                    .put("errorDescription", errorDesc);
                                        }
                                        break;
                                    } else if ((result == 0) && tag.equals("detail")) {
                                        result = xp.getNextTag(tag, ns, props, data);
                                        while (result > -1) {
                                            if ((result == 1) && tag.equals("detail")) {
                                                break;
                                            } else if (result == 0) {
                                                // The child's prefix is copied before ns is
                                                // overwritten, so the children of UPnPError can be
                                                // matched against that same prefix.
                                                CharSet errorXmlNSPrefix = new CharSet();
                                                errorXmlNSPrefix.append(ns);
                                                // UPnPError is accepted only when its prefix is
                                                // declared as the UPnP control namespace in the
                                                // attributes read with it; anything else inside
                                                // detail is skipped.
                                                Object errorXmlNSName = props.get(getXmlNamespaceKey(errorXmlNSPrefix));
                                                if ((errorXmlNSName != null)
                                                        && tag.equals("UPnPError")
                                                        && errorXmlNSName.equals("\"urn:schemas-upnp-org:control-1-0\"")) {
                                                    result = xp.getNextTag(tag, ns, props, data);
                                                    while (result > -1) {
                                                        if ((result == 1) && tag.equals("UPnPError")) {
                                                            break;
                                                        } else if ((result == 2)
                                                                && errorXmlNSPrefix
                                                                .equals(ns)) {
                                                            // Only errorCode and errorDescription leaves are
                                                            // kept, and later occurrences overwrite earlier
                                                            // ones; other children of UPnPError are ignored.
                                                            if (tag.equals("errorCode")) {
                                                                errorCode = data.toString();
                                                            } else if (tag.equals("errorDescription")) {
                                                                errorDesc = data.toString();
                                                            }
                                                        } else if (result == 0) {
                                                            readUntilClosed(xp, tag, ns);
                                                        }
                                                        result = xp.getNextTag(tag, ns, props, data);
                                                    }
                                                } else {
                                                    readUntilClosed(xp, tag, ns);
                                                }

                                            }
                                            result = xp.getNextTag(tag, ns, props, data);
                                        }

                                    }
                                    result = xp.getNextTag(tag, ns, props, data);
                                }
                            } else {
                                readUntilClosed(xp, tag, ns);
                            }
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                } else {
                    readUntilClosed(xp, tag, ns);
                }
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        // -1 when the stream ends before the closing Envelope; values already put into res stay
        // there.
        return -1;
    }

    private static CharSet getXmlNamespaceKey(final CharSet xmlNamespacePrefix) {
        // Builds the attribute name that declares a prefix: "xmlns:" plus the prefix, or plain
        // "xmlns" for an empty prefix, which is how a default namespace is declared.
        CharSet xmlNSKey = new CharSet();
        xmlNSKey.append(XMLNS);
        if (xmlNamespacePrefix.length() > 0) {
            xmlNSKey.append(':');
            xmlNSKey.append(xmlNamespacePrefix);
        }
        return xmlNSKey;
    }

    /**
     * Actual parsing of the DCPD document tags.
     * @param xp
     * @param dp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param xDlna
     * @return
     * @throws Exception
     */
    private static int dcpdReadTag(XMLParser xp, DeviceProp dp, CharSet tag, CharSet ns,
            Map props, CharSet data, boolean xDlna) throws Exception {
        int result = -1;
        // Dispatches on the element name just read; each branch consumes that element up to its
        // closing tag or to end of stream, and nested calls keep filling the same dp.
        if (tag.equals("root")) {
            // The root loop does not stop at the closing root tag; it reads until the parser
            // reports end of stream and returns that negative value. URLBase is the only leaf read
            // directly under root.
            result = xp.getNextTag(tag, ns, props, data);
            while (result > -1) {
                if (result == 0) {
                    dcpdReadTag(xp, dp, tag, ns, props, data, xDlna);
                } else if (result == 2) {
                    if (tag.equals("URLBase")) {
                        dp.urlBase = data.toString();
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if (tag.equals("specVersion")) {
            result = xp.getNextTag(tag, ns, props, data);
            boolean minor = false;
            boolean major = false;
            while (result > -1) {
                if ((result != 1) && !tag.equals("specVersion")) {
                    break;
                }
                switch (result) {
                    case 2: {
                        if (tag.equals("major")) {
                            major = true;
                            if (!data.trimToSame().equals("1")) {
                                throw new Exception("DCPD major version is not equals to 1! Aborting!");
                            }
                        } else if (tag.equals("minor")) {
                            minor = true;
                            if (!data.trimToSame().equals("0") && !Statics.tryToParseUnknownMinorVersion) {
                                throw new Exception("DCPD minor version is not equals to 0! Aborting!");
                            }
                        }
                        break;
                    }
                    case 0: {
                        // A nested element inside specVersion is skipped; a negative result from
                        // the skip is returned at once.
                        int interm = readUntilClosed(xp, tag, ns);
                        if (interm < 0) {
                            return interm;
                        }
                        break;
                    }
                    default: {
                        if (result < 0) {
                            return result;
                        }
                        break;
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
            // Result is 0 only when the loop ended on the closing specVersion after both major and
            // minor were seen, otherwise -1; the root loop does not check it.
            result = (result == 1 && tag.equals("specVersion") && minor && major) ? 0 : -1;
        } else if (tag.equals("device")) {
            // Leaves fill the DeviceProp; nested lists and unknown elements recurse with the same
            // dp, so an iconList, serviceList or deviceList found here is attached to this device.
            result = xp.getNextTag(tag, ns, props, data);
            while (result > -1) {
                if ((result == 1) && tag.equals("device")) {
                    try {
                        // On the closing device tag the version is the text after the last colon
                        // of deviceType, so a type ending in ":MediaServer:1" gives "1"; a missing
                        // deviceType falls back to "0" and is then rejected by the required-field
                        // check.
                        dp.version = dp.deviceType.substring(dp.deviceType.lastIndexOf(':') + 1);
                    } catch (RuntimeException e) {
                        Logger.trace(1, "XMLMill.java", 538, "XMLMill", "dcpdReadTag", "The version cannot be parsed from the device type!", e);
                        dp.version = "0";
                    }
                    break;
                }
                switch (result) {
                    case 2: {
                        if (tag.equals("deviceType")) {
                            dp.deviceType = data.toString();
                        } else if (tag.equals("friendlyName")) {
                            dp.friendly = data.toString();
                        } else if (tag.equals("manufacturer")) {
                            dp.man = data.toString();
                        } else if (tag.equals("manufacturerURL")) {
                            dp.manURL = data.toString();
                        } else if (tag.equals("modelDescription")) {
                            dp.modelDes = data.toString();
                        } else if (tag.equals("modelName")) {
                            dp.modelName = data.toString();
                        } else if (tag.equals("modelNumber")) {
                            dp.modelNumber = data.toString();
                        } else if (tag.equals("modelURL")) {
                            dp.modelURL = data.toString();
                        } else if (tag.equals("serialNumber")) {
                            dp.serialNum = data.toString();
                        } else if (tag.equals("UDN")) {
                            dp.udn = data.toString();
                        } else if (tag.equals("UPC")) {
                            dp.upc = data.toString();
                        } else if (tag.equals("presentationURL")) {
                            dp.pURL = data.toString();
                        } else if (tag.equals("X_DLNADOC")) {
                            // X_DLNADOC is taken only with the dlna prefix; when root did not
                            // declare the DLNA namespace, props must hold the DLNA declaration at
                            // the time this element is read.
                            if (ns.equals("dlna")) {
                                if (!xDlna) {
                                    Object xmlns = props.get(XMLNS_DLNA);
                                    if (xmlns != null && xmlns.equals(DLNA_SCHEMA)) {
                                        dp.xDlnadoc = data.toString();
                                    }
                                } else {
                                    dp.xDlnadoc = data.toString();
                                }
                            }
                        } else if (tag.startsWith(GATEWAY_PROP_START, true) && ns.equals("mbs")
                        		&& GATEWAY_DEVICE_SCHEMA.equals(props.get(XMLNS_GATEWAY))) {
                        	// Matching vendor leaves are stored by element name; the map is
                        	// created lazily, so it stays null for devices that have none, and a
                        	// repeated name keeps the last value.
                        	if (dp.еxtProps == null) {
                        		dp.еxtProps = new HashMap(5, 0.75F);
                        	}
                            dp.еxtProps.put(tag.toString(), data.toString());
                        }
                        break;
                    }
                    case 0: {
                        // nested elements (lists, embedded devices, unknown tags) are handled recursively
                        dcpdReadTag(xp, dp, tag, ns, props, data, xDlna);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
            // Reached on the closing device tag or at end of stream; a missing friendlyName,
            // manufacturer, modelName, UDN or deviceType fails the whole description with UPnP
            // error 501.
            if (dp.friendly == null || dp.man == null || dp.modelName == null || dp.udn == null || dp.deviceType == null) {
                String message =
                    "Invalid XML: One or more required device properties are missing!\r\n" +
                    "friendlyName = " + dp.friendly + ", " +
                    "manufacturer = " + dp.man + ", " +
                    "modelName = " + dp.modelName + ", " +
                    "UDN = " + dp.udn + ", " +
                    "deviceType = " + dp.deviceType;
                throw new UPnPException(501, message);
            } else {
                return 0;
            }
        } else if (tag.equals("iconList")) {
            result = xp.getNextTag(tag, ns, props, data);
            // Icons collected here replace dp.icons only when at least one was valid; an empty or
            // all-invalid list leaves dp.icons untouched.
            List icons = new ArrayList(10);
            while (result > -1) {
                if ((result == 1) && tag.equals("iconList")) {
                    if (!icons.isEmpty()) {
                        dp.icons = (IconProp[]) icons.toArray(
                                new IconProp[icons.size()]);
                    }
                    return 0;
                }
                switch (result) {
                    case 0: {
                        // Each icon is read in its own loop up to the closing icon tag; it is kept
                        // only if mimetype and url were set and width, height and depth are
                        // non-negative.
                        if (tag.equals("icon")) {
                            try {
                                IconProp ic = new IconProp();
                                while (result > -1) {
                                    result = xp.getNextTag(tag, ns, props, data);
                                    if ((result == 1) && tag.equals("icon")) {
                                        if ((ic.type != null) && (ic.height > -1)
                                                && (ic.width > -1) && (ic.depth > -1)
                                                && (ic.rawUrl != null)) {
                                            icons.add(ic);
                                        }
                                        break;
                                    } else {
                                        if (result == 2) {
                                            if (tag.equals("mimetype")) {
                                                ic.type = data.toString();
                                            }
                                            if (tag.equals("width")) {
                                                ic.width = Integer.parseInt(data.toString());
                                            }
                                            if (tag.equals("height")) {
                                                ic.height = Integer.parseInt(data.toString());
                                            }
                                            if (tag.equals("depth")) {
                                                ic.depth = Integer.parseInt(data.toString());
                                            }
                                            if (tag.equals("url")) {
                                                ic.rawUrl = data.toString();
                                            }
                                        } else {
                                            if (result == 0) {
                                                result = readUntilClosed(xp, tag, ns);
                                            }
                                        }
                                    }
                                }
                            } catch (NumberFormatException nfe) {
                                // A non-numeric width, height or depth drops this icon after
                                // logging; the rest of its tags are then read by the outer loop,
                                // which ignores leaves, so later icons are still parsed.
                                Logger.trace(2,
                                        "XMLMill.java", 670, "XMLMill",
                                        "dcpdReadTag",
                                        "An error while parsing: " + data, nfe);
                            }
                            break;
                        } else {
                            // Other elements inside iconList are skipped; a negative result ends
                            // the list without setting dp.icons.
                            result = readUntilClosed(xp, tag, ns);
                            if (result < 0) {
                                return result;
                            }
                        }
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if (tag.equals("deviceList")) {
            // Each device child is parsed into a fresh DeviceProp by the device branch, which also
            // enforces that embedded device's required fields.
            result = xp.getNextTag(tag, ns, props, data);
            List devs = new ArrayList(5);
            while (result > -1) {
                // On the closing tag each embedded device gets dp.udn as parentUDN, so the
                // parent's UDN must appear before its deviceList for the link to be set; an empty
                // deviceList throws.
                if ((result == 1) && tag.equals("deviceList")) {
                    if (!devs.isEmpty()) {
                        DeviceProp[] embDevs = (DeviceProp[]) devs.toArray(
                        		new DeviceProp[devs.size()]);
                        for (int i = 0; i < embDevs.length; i++) {
                            embDevs[i].parentUDN = dp.udn;
                        }
                        dp.embedded = embDevs;
                        dp.isRoot = true;
                        devs.clear();
                        return 0;
                    }
                    devs.clear();
                    throw new Exception("Invalid XML: empty 'deviceList'!");
                } else if (result == 0) {
                    if (tag.equals("device")) {
                        DeviceProp emDp = new DeviceProp();
                        result = dcpdReadTag(xp, emDp, tag, ns, props, data,
                                xDlna);
                        devs.add(emDp);
                    } else {
                        readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if (tag.equals("serviceList")) {
            // Each service child becomes a ServiceProp; only the listed leaves are read and nested
            // elements are skipped.
            result = xp.getNextTag(tag, ns, props, data);
            List servs = new ArrayList(5);
            while (result > -1) {
                if ((result == 1) && tag.equals("serviceList")) {
                    if (!servs.isEmpty()) {
                        dp.services = (ServiceProp[]) servs.toArray(new ServiceProp[servs.size()]);
                        servs.clear();
                        return 0;
                    }
                    servs.clear();
                    throw new Exception("Invalid XML: empty 'serviceList'!");
                } else if (result == 0) {
                    if (tag.equals("service")) {
                        ServiceProp sp = new ServiceProp();
                        result = xp.getNextTag(tag, ns, props, data);
                        while (result > -1) {
                            if ((result == 1) && tag.equals("service")) {
                                // controlURL, eventSubURL, serviceId and serviceType are required
                                // for every service, and a missing one fails the whole
                                // description; SCPDURL is not checked here.
                                if ((sp.cURL == null) || (sp.evURL == null)
                                        || (sp.id == null)
                                        || (sp.serviceType == null)) {
                                    throw new Exception(
                                            "Invalid XML: Some of the required service properties are missing!");
                                }
                                servs.add(sp);
                                break;
                            }
                            if (result == 2) {
                                if (tag.equals("serviceType")) {
                                    sp.serviceType = data.toString();
                                } else if (tag.equals("serviceId")) {
                                    sp.id = data.toString();
                                } else if (tag.equals("SCPDURL")) {
                                    sp.scpdURL = data.toString();
                                } else if (tag.equals("controlURL")) {
                                    sp.cURL = data.toString();
                                } else if (tag.equals("eventSubURL")) {
                                    sp.evURL = data.toString();
                                }
                            } else {
                                if (result == 0) {
                                    result = readUntilClosed(xp, tag, ns);
                                }
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else {
            // Any element not handled above, at any level, is skipped with its content, and the
            // skip's result is returned.
            result = readUntilClosed(xp, tag, ns);
        }
        return result;
    }

    /**
     * Parsing of the SCPD
     * @param xp
     * @param sp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @return
     * @throws Exception
     */
    private static int scpdReadTag(XMLParser xp, ServiceProp sp, CharSet tag, CharSet ns,
            Map props, CharSet data) throws Exception {
        int result = -1;
        // One-slot holder through which Shared.determineType hands back the parsed value alongside
        // the type it returns.
        final Object[] varValue = new Object[1];
        // Like root in dcpdReadTag, the scpd loop reads until end of stream and dispatches each
        // opening child recursively; the children's statuses are discarded.
        if (tag.equals(TAG_SCPD) == true) {
            result = xp.getNextTag(tag, ns, props, data);
            while (result > -1) {
                if (result == 0) {
                    result = scpdReadTag(xp, sp, tag, ns, props, data);
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if (tag.equals(TAG_SPEC_VERSION) == true) {
            // Same version rules as the description: major 1, minor 0 unless unknown minor
            // versions are allowed.
            result = xp.getNextTag(tag, ns, props, data);
            boolean minor = false;
            boolean major = false;
            while (result > -1) {
                if ((result != 1) && !tag.equals(TAG_SPEC_VERSION)) {
                    break;
                }
                switch (result) {
                    case 2: {
                        if (tag.equals(TAG_MAJOR)) {
                            major = true;
                            if (!data.trimToSame().equals("1")) {
                                throw new Exception("SCPD major version is not equals to 1! Aborting!");
                            }
                        } else if (tag.equals(TAG_MINOR)) {
                            minor = true;
                            if (!data.trimToSame().equals("0") && !Statics.tryToParseUnknownMinorVersion) {
                                throw new Exception("SCPD minor version is not equals to 0! Aborting!");
                            }
                        }
                        break;
                    }
                    case 0: {
                        int interm = readUntilClosed(xp, tag, ns);
                        if (interm < 0) {
                            return interm;
                        }
                        break;
                    }
                    default: {
                        if (result < 0) {
                            return result;
                        }
                        break;
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
            // 0 only when the closing specVersion was reached after both parts were seen; the scpd
            // loop ignores it.
            result = (result == 1 && tag.equals(TAG_SPEC_VERSION) && minor && major) ? 0 : -1;
        } else if (tag.equals(TAG_ACTION_LIST)) {
            // Builds sp.actions from the action children; an actionList with no valid action
            // throws.
            result = xp.getNextTag(tag, ns, props, data);
            List actions = new ArrayList(5);
            while (result > -1) {
                if ((result == 1) && tag.equals(TAG_ACTION_LIST)) {
                    if (!actions.isEmpty()) {
                        sp.actions = (ActionProp[]) actions.toArray(new ActionProp[actions.size()]);
                        return 0;
                    }
                    throw new Exception("Invalid XML: 'actionList' exist but it's empty");
                }
                if (result == 0) {
                    if (tag.equals(TAG_ACTION)) {
                        ActionProp ap = new ActionProp();
                        result = xp.getNextTag(tag, ns, props, data);
                        while (result > -1) {
                            if ((result == 1) && tag.equals(TAG_ACTION)) {
                                // An action needs a non-empty name, and every argument must have a
                                // name, a direction and a relatedStateVariable, otherwise the SCPD
                                // fails.
                                if (ap.name == null || ap.name.length() <= 0) {
                                    throw new Exception("Invalid XML: Action name is missing or it's more than 32 chars long");
                                }
                                if (null != ap.arguments && ap.arguments.length > 0) {
                                    for (int i = 0; i < ap.arguments.length; i++) {
                                        if ((ap.arguments[i].argumentName == null) ||
                                            (ap.arguments[i].direction == null) ||
                                            (ap.arguments[i].relatedSSVName == null)) {
                                                    throw new Exception("Invalid XML: Some of the required action properties are missing!");
                                        }
                                    }
                                }
                                actions.add(ap);
                                break;
                            }
                            if (result == 2) {
                                if (tag.equals(TAG_NAME)) {
                                    ap.name = data.toString();
                                }
                            } else if (result == 0) {
                                if (tag.equals(TAG_ARG_LIST)) {
                                    // go through the arguments:
                                    result = xp.getNextTag(tag, ns, props, data);
                                    // An empty argumentList throws; an action with no argumentList
                                    // keeps ap.arguments unset, which the check above accepts.
                                    List arguments = new ArrayList(5);
                                    while (result > -1) {
                                        if ((result == 1) && tag.equals(TAG_ARG_LIST)) {
                                            if (!arguments.isEmpty()) {
                                                ap.arguments = (ArgumentProp[]) arguments.toArray(new ArgumentProp[arguments.size()]);
                                                break;
                                            }
                                            throw new Exception("Invalid XML: 'argumentList' is pesent but empty");
                                        } else if (result == 0) {
                                            if (tag.equals(TAG_ARGUMENT)) {
                                                ArgumentProp argp = new ArgumentProp();
                                                result = xp.getNextTag(tag, ns, props, data);
                                                while (result > -1) {
                                                    if ((result == 1) && tag.equals(TAG_ARGUMENT)) {
                                                        // Each argument is validated at its closing tag,
                                                        // before it is added.
                                                        if ((argp.argumentName == null)
                                                                || (argp.relatedSSVName == null)
                                                                || argp.direction == null) {
                                                            throw new Exception("Invalid XML: ambiguous argument definition");
                                                        }
                                                        arguments.add(argp);
                                                        break;
                                                    } else if (result == 2) {
                                                        if (tag.equals(TAG_NAME)) {
                                                            argp.argumentName = data.toString();
                                                        } else if (tag.equals(TAG_DIRECTION)) {
                                                            argp.direction = data.toString();
                                                        } else if (tag.equals(TAG_RETVAL)) {
                                                            // retval is a marker element; its presence alone
                                                            // sets isRetval, whatever its text.
                                                            argp.isRetval = true;
                                                        } else if (tag.equals(TAG_RELATED_STATE_VAR)) {
                                                            argp.relatedSSVName = data.toString();
                                                        }
                                                    } else if (result == 0) {
                                                        result = readUntilClosed(xp, tag, ns);
                                                    }
                                                    result = xp.getNextTag(tag, ns, props, data);
                                                }
                                            } else {
                                                result = readUntilClosed(xp, tag, ns);
                                            }
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else {
                                    result = readUntilClosed(xp, tag, ns);
                                }
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        result = readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if (tag.equals(TAG_SERVICE_STATE_TABLE)) {
            // Collects SSVProps into sp.sst; an empty table throws, and on success the closing-tag
            // code 1 is returned, which the scpd loop discards.
            result = xp.getNextTag(tag, ns, props, data);
            List variables = new ArrayList(5);
            while (result > -1) {
                if ((result == 1) && tag.equals(TAG_SERVICE_STATE_TABLE)) {
                    if (!variables.isEmpty()) {
                        sp.sst = variables;
                        return result;
                    }
                    throw new Exception("Invalid XML: 'serviceStateTable' is pesent but empty");
                }
                if (result == 0) {
                    if (tag.equals(TAG_STATE_VARIABLE)) {
                        SSVProp ssv = new SSVProp();
                        // sendEvents is read from the stateVariable's attributes before the next
                        // tag overwrites props; absent, yes or quoted "yes" turn eventing on, any
                        // other value turns it off.
                        CharSet tmp = (CharSet) props.get(SEND_EVENTS);
                        ssv.genEvents = tmp == null || tmp.equals("\"yes\"")
                                || tmp.equals("yes") == true;
                        result = xp.getNextTag(tag, ns, props, data);
                        while (result > -1) {
                            if ((result == 1) && tag.equals(TAG_STATE_VARIABLE)) {
                                // A variable needs a name and a dataType, and may not have both an
                                // allowedValueList and an allowedValueRange.
                                if ((ssv.upnptype == null) || (ssv.name == null)) {
                                    throw new Exception("Invalid XML: ambiguous 'stateVariable' definition");
                                }
                                if (ssv.ranged && ssv.restricted) {
                                    throw new Exception("Invalid XML: ambiguous 'stateVariable' definition");
                                }
                                // handle type:
                                ssv.type = Shared.determineType(ssv.upnptype, ssv.defaultValue == null ? "" : (String) ssv.defaultValue, varValue);
                                ssv.currentValue = varValue[0];
                                // For ranged variables the minimum, maximum and step strings are
                                // converted with the same type rules and cast to Number; the raw
                                // strings are cleared afterwards.
                                if (ssv.ranged) {
                                    Shared.determineType(ssv.upnptype, ssv.xmax, varValue);
                                    ssv.max = (Number) varValue[0];
                                    Shared.determineType(ssv.upnptype, ssv.xmin, varValue);
                                    ssv.min = (Number) varValue[0];
                                    Shared.determineType(ssv.upnptype, ssv.xstep, varValue);
                                    ssv.step = (Number) varValue[0];
                                    ssv.xmax = null;
                                    ssv.xmin = null;
                                    ssv.xstep = null;
                                }
                                variables.add(ssv);
                                break;
                            }
                            if (result == 2) {
                                if (tag.equals(TAG_NAME)) {
                                    ssv.name = data.toString();
                                } else if (tag.equals(TAG_DATA_TYPE)) {
                                    // Interned, so variables with the same data type share one
                                    // String instance.
                                    ssv.upnptype = data.toString().intern();
                                } else if (tag.equals(TAG_DEFAULT_VALUE)) {
                                    ssv.defaultValue = data.toString();
                                }
                            } else if (result == 0) {
                                if (tag.equals(TAG_ALLOWED_VALUE_LIST)) {
                                    // Only allowedValue leaves are collected; an empty list
                                    // throws, and a non-empty one marks the variable restricted.
                                    List values = new ArrayList(5);
                                    result = xp.getNextTag(tag, ns, props, data);
                                    while (result > -1) {
                                        if ((result == 1) && tag.equals(TAG_ALLOWED_VALUE_LIST)) {
                                            if (!values.isEmpty()) {
                                                ssv.values = values;
                                                ssv.restricted = true;
                                                break;
                                            }
                                            throw new Exception("Invalid XML: 'allowedValueList' is empty");
                                        } else if (result == 2) {
                                            if (tag.equals(TAG_ALLOWED_VALUE)) {
                                                values.add(data.toString());
                                            }
                                        } else if (result == 0) {
                                            result = readUntilClosed(xp, tag, ns);
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else if (tag.equals(TAG_ALLOWED_VALUE_RANGE)) {
                                    // minimum and maximum are required and step is optional; a
                                    // complete range marks the variable ranged.
                                    result = xp.getNextTag(tag, ns, props, data);
                                    while (result > -1) {
                                        if ((result == 1) && tag.equals(TAG_ALLOWED_VALUE_RANGE)) {
                                            if ((ssv.xmax == null) || (ssv.xmin == null)) {
                                                throw new Exception("Invalid XML: ambiguous 'allowedValueRange' definition");
                                            }
                                            ssv.ranged = true;
                                            break;
                                        }
                                        if (result == 2) {
                                            if (tag.equals(TAG_MINIMUM)) {
                                                ssv.xmin = data.toString();
                                            } else if (tag.equals(TAG_MAXIMUM)) {
                                                ssv.xmax = data.toString();
                                            } else if (tag.equals(TAG_STEP)) {
                                                ssv.xstep = data.toString();
                                            }
                                        } else if (result == 0) {
                                            result = readUntilClosed(xp, tag, ns);
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else {
                                    result = readUntilClosed(xp, tag, ns);
                                }
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        // Elements other than stateVariable inside the table are skipped.
                        result = readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        }
        return result;
    }

    /**
     * Fixes all internal cURL, eURL, ctrlURL by generating full urls for sending requests from them.
     * @param dp
     * @param url
     * @throws UPnPException
     */
    private static void fixUrls(DeviceProp dp, String url) throws UPnPException {
        // Every URL is resolved against this device's urlBase, so the presentation URL and icon
        // URLs of embedded devices use the base they inherit below.
        String base = dp.urlBase;
        dp.pURL = getUrl(base, dp.pURL);
        IconProp[] icons = dp.icons;
        ServiceProp[] servs = dp.services;
        DeviceProp[] dps = dp.embedded;
        if (icons != null && icons.length > 0) {
            for (int i = 0; i < icons.length; i++) {
                try {
                    // A resolution failure for one icon is logged and leaves that icon's url as it
                    // was, without stopping the remaining icons.
                    icons[i].url = getUrl(base, icons[i].rawUrl);
                } catch (Exception e) {
                    Logger.trace(2, "XMLMill.java", 1050, "XMLMill", "fixUrls", "The icon URL cannot be collected: " + icons[i].rawUrl, e);
                }
            }
        }
        if (servs != null && servs.length > 0) {
            for (int i = 0; i < servs.length; i++) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "XMLMill.java", 1056, "XMLMill",
                            "fixUrls", "XMLMill::fixUrls - servs[i].scpdURL="
                            + servs[i].scpdURL, null);
                }
                // Statics.getExternalUrlFixup may supply a replacement for SCPDURL, controlURL and
                // eventSubURL, looked up by property name, device and service; a null or empty
                // result keeps the document's value.
                String scpdurl = Statics.getExternalUrlFixup("upnp.cp.upnpservice.SCPDURL", dp, servs[i]);
                if (null != scpdurl && scpdurl.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "XMLMill.java", 1059, "XMLMill",
                                "fixUrls", "XMLMill::fixUrls - OVERRIDE="
                                + scpdurl, null);
                    }
                    servs[i].scpdURL = scpdurl;
                }
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "XMLMill.java", 1062, "XMLMill",
                            "fixUrls", "XMLMill::fixUrls - servs[i].cURL="
                            + servs[i].cURL, null);
                }
                String curl = Statics.getExternalUrlFixup("upnp.cp.upnpservice.controlURL", dp, servs[i]);
                if (null != curl && curl.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "XMLMill.java", 1065, "XMLMill",
                                "fixUrls", "XMLMill::fixUrls - OVERRIDE="
                                + curl, null);
                    }
                    servs[i].cURL = curl;
                }
                // The event URL override follows the same rule as the control URL: used only when
                // non-null and non-empty.
                String ev = Statics.getExternalUrlFixup("upnp.cp.upnpservice.eventSubURL", dp, servs[i]);
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "XMLMill.java", 1069, "XMLMill",
                            "fixUrls", "XMLMill::fixUrls - servs[i].evURL="
                            + servs[i].evURL, null);
                }
                if (null != ev && ev.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "XMLMill.java", 1071, "XMLMill",
                                "fixUrls", "XMLMill::fixUrls - OVERRIDE="
                                + ev, null);
                    }
                    servs[i].evURL = ev;
                }
                // Only scpdURL is made absolute here, after any override; control and event URLs
                // are resolved later in parseScpd.
                servs[i].scpdURL = getUrl(base, servs[i].scpdURL);
            }
        }
        // Embedded devices inherit the root's interface, urlBase, description URL, locale, address
        // and port, so a URLBase inside an embedded device is replaced by the parent's before its
        // URLs are resolved recursively.
        if (null != dps && dps.length > 0) {
            for (int i = 0; i < dps.length; i++) {
                dps[i].iface = dp.iface;
                dps[i].urlBase = base;
                dps[i].dcpdUrl = dp.dcpdUrl;
                dps[i].locale = dp.locale;
                dps[i].deviceIP = dp.deviceIP;
                dps[i].devicePort = dp.devicePort;
                fixUrls(dps[i], url);
            }
        }
    }

    /**
     * Parses an upnp event notification.
     * @param hs
     * @param res
     * @return
     * @throws Exception
     */
    public static int parseEvent(HttpSession hs, Map res) throws Exception {
        // Parses an event notification body from the session stream into res; no read timeout is
        // passed.
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        CharSet tag = new CharSet();
        CharSet ns = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        int result = xp.getNextTag(tag, ns, props, data);
        // Only an opening first tag is examined; a closing or leaf first tag, or an empty stream,
        // returns -1.
        if (result > -1) {
            if (result == 0) {
                if (tag.equals("propertyset") == true) {
                    // 0 when the propertyset validated and closed properly; a namespace mismatch
                    // or truncated body gives -1, and a wrong root element throws.
                    if (readPropertyset(xp, tag, ns, props, data, res) > -1) {
                        xp.close(false);
                        return 0;
                    }
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0, "XMLMill.java", 1106, "XMLMill",
                                "parseEvent",
                                "XMLMill::parseEvent - readPropertyset(xp, tag, ns, props, data, res) returned < -1", null);
                    }
                    xp.close(true);
                    return -1;
                }
                xp.close(true);
                throw new Exception("Invalid XML: The root element of the Event was not 'propertyset' but '"
                        + tag + "'");
            }
        }
        xp.close(true);
        return -1;
    }

    /**
     * Reads eventing propertyset tag.
     * @param xp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param res
     * @return
     * @throws Exception
     */
    private static int readPropertyset(XMLParser xp, CharSet tag, CharSet ns, Map props,
            CharSet data, Map res) throws Exception {
        // The key is "xmlns:" plus the root prefix; with no prefix this is "xmlns:" rather than
        // plain "xmlns", so the event namespace must be declared under a prefix to be found.
        CharSet xmlns = new CharSet();
        xmlns.append("xmlns:");
        xmlns.append(ns);

        CharSet pr = (CharSet) props.get(xmlns);
        CharSet mainNs = new CharSet();
        mainNs.append(ns);
        // A missing or different event namespace returns -1 without throwing and without reading
        // further.
        if (pr == null || pr.equals("\"urn:schemas-upnp-org:event-1-0\"") == false) {
            return -1;
        }
        int result = xp.getNextTag(tag, ns, props, data);

        while (result > -1) {
            if ((result == 1) && tag.equals("propertyset")) {
                // A propertyset that produced no values throws instead of returning an empty map.
                if (res.isEmpty()) {
                    throw new Exception("Invalid XML: The Event contains no data!");
                }
                return 0;
            }
            if (result == 0) {
                // Each leaf inside a property becomes a res entry from variable name to text; a
                // later property with the same name replaces the earlier value.
                if (tag.equals("property") == true) {
                    result = xp.getNextTag(tag, ns, props, data);
                    while (result > -1) {
                        if ((result == 1) && tag.equals("property")) {
                            break;
                        } else if (result == 2) {
                            res.put(tag.toString(), data.toString());
                        } else if (result == 0) {
                            result = readUntilClosed(xp, tag, ns);
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                } else {
                    result = readUntilClosed(xp, tag, ns);
                }
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        return -1;
    }

    /**
     * Parses an upnp action invoke request.
     * @param hs
     * @param actionName
     * @param res
     * @return
     * @throws Exception
     */
    public static int parseActionInvoke(HttpSession hs, String actionName,
            Dictionary res) throws Exception {
        // Parses an incoming SOAP action request into res, mapping each input argument name to its
        // text.
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        CharSet tag = new CharSet();
        CharSet ns = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);

        CharSet mainNs = new CharSet();
        mainNs.append(ns);

        int result = xp.getNextTag(tag, ns, props, data);
        int tmpInt;
        if (result > -1) {
            if (result == 0) {
                if (tag.equals("Envelope") == true) {
                    tmpInt = readEnvelopeIn(xp, tag, ns, props, data, res, actionName);
                    // 0 when the envelope checks passed and the closing Envelope was reached; -1
                    // when the namespace check failed or the stream ended early.
                    if (tmpInt > -1) {
                        xp.close(false);
                        return 0;
                    }
                    xp.close(false);
                    return -1;
                }
                xp.close(false);
                throw new Exception("Invalid XML: The root element of Action invoke was not 'Envelope' but '"
                        + tag + "'");
            }
        }
        xp.close(false);
        return -1;
    }

    /**
     * Reads envelope tag.
     * @param xp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param res
     * @param actionName
     * @return
     * @throws Exception
     */
    private static int readEnvelopeIn(XMLParser xp, CharSet tag, CharSet ns, Map props,
            CharSet data, Dictionary res, String actionName) throws Exception {
        // Same "xmlns:" plus prefix key as in readPropertyset, so the SOAP namespace must be
        // declared under a prefix.
        CharSet xmlns = new CharSet();
        xmlns.append("xmlns:");
        xmlns.append(ns);

        CharSet encodingStyle = new CharSet();
        encodingStyle.append(ns);
        encodingStyle.append(":encodingStyle");

        CharSet mainNs = new CharSet();
        mainNs.append(ns);

        CharSet nsd = (CharSet) props.get(xmlns);
        CharSet encs = (CharSet) props.get(encodingStyle);

        // Unlike readEnvelope, a wrong namespace or encoding style here returns -1 instead of
        // throwing.
        if (nsd == null
                || nsd.equals("\"http://schemas.xmlsoap.org/soap/envelope/\"") == false
                || encs.equals("\"http://schemas.xmlsoap.org/soap/encoding/\"") == false) {
            return -1;
        }

        int result = xp.getNextTag(tag, ns, props, data);
        while (result > -1) {
            if ((result == 1) && tag.equals("Envelope")) {
                return 0;
            } else if (result == 0) {
                // Body is matched by name alone; its prefix is not compared with the Envelope's.
                if (tag.equals("Body")) {
                    result = xp.getNextTag(tag, ns, props, data);
                    while (result > -1) {
                        if ((result == 1) && tag.equals("Body")) {
                            break;
                        } else if (result == 0) {
                            // The action element must be named exactly actionName; its leaf
                            // children become input arguments in res, and other elements in Body
                            // are skipped.
                            if (tag.equals(actionName) == true) {
                                result = xp.getNextTag(tag, ns, props, data);
                                while (result > -1) {
                                    if ((result == 1) && tag.equals(actionName)) {
                                        break;
                                    } else if (result == 2) {
                                        res.put(tag.toString(), data.toString());
                                    } else if (result == 0) {
                                        result = readUntilClosed(xp, tag, ns);
                                    }
                                    result = xp.getNextTag(tag, ns, props, data);
                                }
                            } else {
                                result = readUntilClosed(xp, tag, ns);
                            }
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                } else {
                    result = readUntilClosed(xp, tag, ns);
                }
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        return -1;
    }

    /**
     * Parses a state variable query request.
     * @param hs
     * @param res
     * @return
     * @throws Exception
     */
    public static int parseQuery(HttpSession hs, Dictionary res) throws Exception {
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        CharSet tag = new CharSet();
        CharSet ns = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        CharSet mainNs = new CharSet();
        mainNs.append(ns);
        int result = xp.getNextTag(tag, ns, props, data);
        if (result > -1) {
            if (result == 0) {
                if (tag.equals("Envelope") == true) {
                    // readQuery fills res from the QueryStateVariable element; 0 is returned only
                    // when it reports at least one value.
                    int tmpInt = readQuery(xp, tag, ns, props, data, res, mainNs);
                    if (tmpInt > -1) {
                        xp.close(false);
                        return 0;
                    }
                    xp.close(true);
                    return -1;
                }
                xp.close(true);
                throw new Exception("Invalid XML: The root element of Action invoke was not 'Envelope' but '"
                        + tag + "'");
            }
        }
        xp.close(true);
        return -1;
    }

    private static int readQuery(XMLParser xp, CharSet tag, CharSet ns, Map props,
            CharSet data, Dictionary res, CharSet mainNS) throws Exception {
        // The Envelope's namespace attributes are not checked for queries; only the element
        // structure is read.
        int result = xp.getNextTag(tag, ns, props, data);
        CharSet xns;
        while (result > -1) {
            // The closing Envelope gives 0 only when res holds at least one entry, so a query with
            // no leaf values yields -1.
            if ((result == 1) && tag.equals("Envelope")) {
                if (!res.isEmpty()) {
                    return 0;
                }
                return -1;
            } else if (result == 0) {
                // Body, and its closing tag below, must carry the prefix passed in as mainNS;
                // other elements are skipped.
                if (tag.equals("Body") == true && ns.equals(mainNS)) {
                    result = xp.getNextTag(tag, ns, props, data);
                    while (result > -1) {
                        if ((result == 1) && tag.equals("Body") && ns.equals(mainNS)) {
                            break;
                        } else if (result == 0) {
                            if (tag.equals("QueryStateVariable") == true) {
                                result = xp.getNextTag(tag, ns, props, data);
                                // QueryStateVariable's prefix is copied so that its own closing
                                // tag can be recognised after ns is overwritten; each leaf inside
                                // it is put into res.
                                xns = new CharSet();
                                xns.append(ns);
                                while (result > -1) {
                                    if ((result == 1) && tag.equals("QueryStateVariable")
                                            && ns.equals(xns)) {
                                        break;
                                    } else if (result == 2) {
                                        res.put(tag.toString(), data.toString());
                                    } else if (result == 0) {
                                        result = readUntilClosed(xp, tag, ns);
                                    }
                                    result = xp.getNextTag(tag, ns, props, data);
                                }
                            } else {
                                result = readUntilClosed(xp, tag, ns);
                            }
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                } else {
                    result = readUntilClosed(xp, tag, ns);
                }
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        return -1;
    }

    private static int readUntilClosed(XMLParser xp, CharSet tag, CharSet ns) throws Exception {
        int result;
        // Uses its own buffers, so the caller's tag and ns still name the skipped element
        // afterwards and the caller's props and data are left as they were.
        CharSet newTag = new CharSet();
        CharSet newNs = new CharSet();
        CharSet newData = new CharSet();
        Map newProps = new HashMap(1);
        result = xp.getNextTag(newTag, newNs, newProps, newData);
        // Stops at the first closing tag, at a tag with the same name as the skipped element, or
        // at a tag whose prefix differs from it; nested opening tags are first skipped
        // recursively.
        while (result > -1 && result != 1 && !newTag.equals(tag)
                && newNs.equals(ns)) {
            if (result == 0) {
                int intermediate = readUntilClosed(xp, newTag, newNs);
                if (intermediate < 0) {
                    return intermediate;
                }
            }
            result = xp.getNextTag(newTag, newNs, newProps, newData);
        }
        // End of stream inside the skipped element throws, so a truncated document is reported
        // rather than accepted in part; otherwise the code of the stopping tag is returned.
        if (result < 0) {
            throw new Exception("Invalid XML: Unexpected end of stream!");
        }
        return result;
    }

    /**
     * Gets url.
     * @param base
     * @param appended
     * @return
     */
    private static String getUrl(String base, String appended) {
        // An upper-case copy is used only for the prefix tests; the original value is what gets
        // returned or joined.
        String app = appended.toUpperCase();
        if (app.length() != 0) {
            // Absolute http or https values, matched case-insensitively, are returned unchanged,
            // whatever the base.
            if (app.startsWith("HTTP://")
                    || app.startsWith("HTTPS://")) {
                return appended;
            } else if (app.charAt(0) == '/') {
                URL ur;
                try {
                    ur = new URL(base);
                } catch (Exception e) {
                    Logger.trace(2, "XMLMill.java", 1373, "XMLMill", "getUrl", "Cannot create base URL.", e);
                    return null;
                }
                int port = ur.getPort();
                if (port <= -1) {
                    port = 80;
                }
                String url = "http://"
                        + ur.getHost() + ':' + port + appended;
                return url;
            } else if (app.startsWith("..")) {
                appended = appended.substring(2);
                if (base.endsWith("/")) {
                    base = base.substring(0, base.lastIndexOf('/'));
                }
                base = base.substring(0, base.lastIndexOf('/'));
            } else if (app.charAt(0) == '.') {
                appended = appended.substring(1);
            }
        }
        // Joining adds one slash when either part is empty or when neither side supplies one; a
        // base ending in /desc and "ctl" give /desc/ctl, while an empty value gives the base with
        // a trailing slash.
        if (base.length() == 0 || appended.length() == 0) {
            base = base + '/';
        } else if ((base.charAt(base.length() - 1) != '/')
                && appended.charAt(0) != '/') {
            base = base + '/';
        }
        String url = base.concat(appended);
        return url;
    }

    /**
     * Can't be created.
     */
    private XMLMill() {
        // All members are static; the private constructor prevents instances.
        super();
    }
}
