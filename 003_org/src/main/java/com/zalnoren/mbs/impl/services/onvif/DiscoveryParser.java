package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.OnvifDiscoveredDeviceImpl;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser for Onvif Discovery SOAP responses.
 */
public final class DiscoveryParser {

    /**
     * ProbeMatch tag name.
     */
    private static final String PROBE_MATCH = "ProbeMatch";

    /**
     * ProbeMatches tag name.
     */
    private static final String PROBE_MATCHES = "ProbeMatches";

    /**
     * ONVIF Scope prefix.
     */
    private static final String ONVIF_SCOPE_PREFIX = "onvif://www.pellatec.org/";

    /**
     * Document Builder Factory for create <code>org.w3c.dom.Document</code>
     */
    private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    /**
     * Object for getting Mac Addresses for the discovered devices through the Peripheral NativeSupport.
     */
    private static Object nativeSupport;

    static {
        // Resolved once per class load; null means MAC lookup is skipped for every device.
        nativeSupport = initializePeripheralNativeSupport();
    }

    /**
     * Creates an instance of <code>DiscoveryParser</code>.
     */
    private DiscoveryParser() {
    }

    /**
     * Create an <code>OnvifDiscoveredDevice</code> using address and
     * received SOAP response.
     * 
     * @param address the device address.
     * @param response the received SOAP response.
     * @return the Onvif Discovered Device - <code>OnvifDiscoveredDeviceImpl</code>.
     */
    public static OnvifDiscoveredDeviceImpl createOnvifCamera(final String address, final String response) {
        OnvifDiscoveredDeviceImpl camera = null;
        Properties properties = null;
        Node parent = null;
        try {
            // Returns the SOAP Body element, or null when there is no Body; with null the later
            // lookups simply return null.
            parent = parseSOAPMessage(response);
            properties = createCameraProperties(parent);

            // A Probe in the body is another client's multicast request, which includes this
            // module's own probes echoed back; it is dropped, not treated as a device.
            final Node node = getNode(new String[] {"Probe"}, parent);
            if (node != null) {
                Log.debug("Unknown probe from address: " + address + "\n response: " + response);
                return null;
            } else if (properties != null) {
                final String macAddress;
                String ipAddress = parseXAddr(properties.getProperty("xAddrs"), address);
                macAddress = nativeSupport == null ? null : getMacAddress(ipAddress);
                camera = new OnvifDiscoveredDeviceImpl(ipAddress, macAddress, properties);
            }
        } catch (final Exception e) {
            Log.error("Cannot parse ONVIF discovery response, reson: " + e.getMessage(), e);
        }
        return camera;
    }

    /**
     * Call getInstance of the NativeSupport class from the Peripheral module if available.
     * @return NativeSupport instance or null if the Peripheral is not available.
     * */
    private static Object initializePeripheralNativeSupport() {
        try {
            Class<?> clazz = Class.forName("com.zalnoren.mbs.services.peripheral.os.NativeSupport");

            // Class.forName never returns null; a missing class shows up as
            // ClassNotFoundException, which is logged below.
            if(clazz == null) {
                return null;
            }

            // getInstance is called as a static method, so the target passed here, null at this
            // point, is ignored.
            nativeSupport = clazz.getMethod("getInstance").invoke(nativeSupport);
            return nativeSupport;
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | SecurityException
                | NoSuchMethodException | InvocationTargetException e) {
            Log.error("[Onvif Discovery] Cannot initialize Native support to "
                    + "obtain the MAC address of the discovered devices.", e);
        }
        return null;
    }

    /**
     * Retrieve MAC address from the address of a discovered device.
     * Use the native support method if available.
     *
     * @param address the IP address of the device
     * @return the MAC address of the discovered device.
     */
    private static String getMacAddress(String address) {
        String mac = null;

        // getMacAddress accepts both forms that parseXAddr returns; "host:port" gets a scheme
        // added so URI.getHost can pull out the IP.
        if(!address.startsWith("http")) {
            address = "http://" + address;
        }

        URI uri;
        try {
            uri = new URI(address);
            String ip = uri.getHost();

            try {
                mac = (String) nativeSupport.getClass().getMethod("getMACbyIP", String.class).invoke(nativeSupport, ip);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException e) {
                Log.error("[Onvif Discovery] Unable to fetch MAC address using Native Support for ip: " + ip, e);
            }

            Log.debug("getMACbyIP ip=" + ip + ", mac=" + mac);
        } catch (URISyntaxException e) {
            Log.error("Cannot initialize URI from fixed address!", e);
        }
        return mac;
    }

    /**
     * Check address and return https if available otherwise return http.
     * 
     * @param xAddrs the XAddrs list.
     * @param address the devcie address.
     * @return the address.
     */
    static String parseXAddr(final String xAddrs, String address) {
        // Only URIs whose host equals the sender's address count; XAddrs that point to other hosts
        // are ignored.
        final List<URI> hostsList = new ArrayList<URI>();
        if (xAddrs != null) {
            final StringTokenizer tokenizer = new StringTokenizer(xAddrs);
            String uri = null;
            while (tokenizer.hasMoreElements()) {
                uri = tokenizer.nextToken().trim();
                if (uri.length() == 0) {
                    continue;
                }
                try {
                    final URI camUri = new URI(uri);
                    if (address.equals(camUri.getHost())) {
                        hostsList.add(camUri);
                    }
                } catch (final URISyntaxException e) {
                    Log.error("Failed to parse XAddrs value: " + uri, e);
                }
            }
            final String checkedAddress = getHTTPSAddress(hostsList);
            // With XAddrs present but none matching the sender, hostsList is empty and
            // getHTTPAddress throws; createOnvifCamera catches that and returns no device.
            address = checkedAddress == null ? getHTTPAddress(hostsList) : checkedAddress;
        }
        return address;
    }

    /**
     * Generate HTTP address.
     * 
     * @param hostsList the URI list.
     * @return the address with hostname and port.
     */
    private static String getHTTPAddress(final List<URI> hostsList) {
        final URI uri = hostsList.get(0);
        final int port = uri.getPort() == -1 ? 80 : uri.getPort();
        return uri.getHost() + ":" + port;
    }

    /**
     * Generate HTTPS address.
     * 
     * @param hostsList the URI list.
     * @return the address with protocol, hostname and port.
     */
    private static String getHTTPSAddress(final List<URI> hostsList) {
        String address = null;
        for (final URI uri : hostsList) {
            if (uri.getScheme().equals("https")) {
                final int port = uri.getPort() == -1 ? 443 : uri.getPort();
                address = uri.getScheme() + "://" + uri.getHost() + ":" + port;
            }
        }
        return address;
    }

    /**
     * Parse SOAP response.
     * 
     * @param soapResponse the SOAP response.
     * @return the parsed response.
     * @throws ParserConfigurationException if parser config error occurred.
     * @throws SAXException if SAX parser error occurred.
     * @throws IOException if an error occurred while reading the stream.
     */
    private static Node parseSOAPMessage(final String soapResponse) throws ParserConfigurationException, SAXException,
            IOException {
        if (dbf == null) {
            return null;
        }
        if (soapResponse == null) {
            return null;
        }
        NodeList parentNode = null;

        // The factory is shared and configured on every call; settings are the same each time, but
        // parsing from several threads at once is not coordinated.
        dbf.setNamespaceAware(true);
        // Responses come from the network; SOAP messages carry no DTD, so reject it to block external entities
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder db = dbf.newDocumentBuilder();
        // Ignore Parse warnings
        db.setErrorHandler(new ErrorHandler() {

            @Override
            public void error(final SAXParseException exception) throws SAXException { }

            @Override
            public void fatalError(final SAXParseException exception) throws SAXException { }

            @Override
            public void warning(final SAXParseException exception) throws SAXException { }
        });

        final StringReader strReader = new StringReader(soapResponse);
        final Document doc = db.parse(new InputSource(strReader));
        strReader.close();
        doc.getDocumentElement().normalize();
        // Namespace-wildcard lookup, so any SOAP version's Body element matches by local name.
        parentNode = doc.getElementsByTagNameNS("*", "Body");
        if (parentNode == null || parentNode.getLength() == 0) {
            return null;
        }
        return parentNode.item(0);
    }

    /**
     * Retrieve values from SOAP by node name.
     * 
     * @param tags the tag names for retrieve the nodes.
     * @param parent the parent node.
     * @return node value.
     */
    private static String getNodeValue(final String[] tags, final Node parent) {
        final Node node = getNode(tags, parent);
        if (node == null) {
            return null;
        }
        final NodeList nl = node.getChildNodes();
        if (nl.getLength() == 0) {
            return null;
        }
        // Returns only the first child's value, which is the text content only when the element
        // starts with a text node.
        return nl.item(0).getNodeValue();
    }

    /**
     * Create Camera Properties from the SOAP response.
     * 
     * @param parent the node for parse the properties.
     * @return the camera properties.
     */
    private static Properties createCameraProperties(final Node parent) {

        final Properties properties = new Properties();

        // Each path takes the first matching element anywhere under the previous one, so only the
        // first ProbeMatch of a multi-match reply is used.
        String scope = getNodeValue(new String[] {PROBE_MATCHES, PROBE_MATCH, "Scopes"}, parent);
        if (scope != null) {
            parseScope(scope, properties);
        }
        if (null != (scope = getNodeValue(new String[] {PROBE_MATCHES, PROBE_MATCH, "EndpointReference", "Address"},
            parent))) {
            properties.put("URN", scope);
        }
        if (null != (scope = getNodeValue(new String[] {PROBE_MATCHES, PROBE_MATCH, "XAddrs"}, parent))) {
            properties.put("xAddrs", scope);
        }
        // Null when none of the three fields were found, which makes createOnvifCamera produce no
        // device.
        return properties.isEmpty() ? null : properties;
    }

    /**
     * Get Node from parent node with tags names.
     * 
     * @param tags the tag names.
     * @param parent the parent node.
     * @return the node or null.
     */
    private static Node getNode(final String[] tags, final Node parent) {
        Node tmp = parent;
        for (int i = 0; i < tags.length; i++) {
            if (tmp == null) {
                return null;
            }
            tmp = getNode(tags[i], tmp);
        }
        return tmp;
    }
    /**
     * Get Node from parent node with tag name.
     * 
     * @param tag the tag name.
     * @param parent the parent node.
     * @return the node or null.
     */
    private static Node getNode(final String tag, final Node parent) {
        if (parent == null) {
            return null;
        }
        final NodeList nl = getNodes(tag, parent);
        return nl == null ? null : nl.item(0);
        }

    /**
     * Get list of Nodes from parent node with tag name.
     * 
     * @param tag the tag name.
     * @param parent the parent node.
     * @return the list of nodes or null.
     */
    private static NodeList getNodes(final String tag, final Node parent) {
        if (parent == null) {
            return null;
        }
        // The cast assumes every node here is an Element; the Body returned by parseSOAPMessage is
        // one.
        final Element e = (Element)parent;
        final NodeList children = e.getElementsByTagNameNS("*", tag);
        return children.getLength() == 0 ? null : children;
    }




    /**
     * Parse ONVIF Scope.
     * 
     * @param scope the ONVIF scope.
     * @param properties the camera properties.
     * @return the camera properties.
     */
    protected static Properties parseScope(final String scope, final Properties properties) {
        final StringTokenizer st = new StringTokenizer(scope, " ");
        Properties result = properties;
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            if (token.startsWith(ONVIF_SCOPE_PREFIX)) {
                final String s = token.substring(ONVIF_SCOPE_PREFIX.length(), token.length());
                String key = s;
                String value = "";
                int index = s.lastIndexOf('/');
                // A token with no slash after the prefix is stored with an empty value under the
                // whole remainder.
                if (index > -1 && index < s.length()) {
                    key = s.substring(0, index);
                    value = s.substring(index + 1, s.length());
                    value = URLDecoder.decode(value);
                }
                // Repeated keys are joined with spaces, e.g. two "type" scopes give "video_encoder
                // ptz".
                if (result.containsKey(key)) {
                    final String oldvalue = result.getProperty(key);
                    value = oldvalue + " " + value;
                    result.put(key, value);
                } else {
                    result.put(key, value);
                } // else value
            } // if token.startswith
        } // while
        return result;

    }

}
