/*
 * Discovers ONVIF devices over WS-Discovery by multicasting SOAP Probe messages and collecting the
 * replies on one UDP socket. open() creates the socket, then starts a reader thread running run()
 * and a writer thread running startWriter(); the writer sends six probes, waits for replies and
 * then calls close(), which stops the reader. The reader parses each datagram into an OnvifCamera
 * and hands it to the callback, and reports completion once its loop ends. Socket creation,
 * property reads, thread creation and interrupts all go through PrivilegedRunner, which calls back
 * into dispatchPrivileged with one of the dispatch ids.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.onvif;

import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifCamera;
import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifDiscoveryCallback;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Random;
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
 * Performs discovery of ONVIF compliant devices: one thread sends probe
 * messages, another one receives the responses on the same socket.
 */
public class OnvifDiscoveryThread implements Runnable, PrivilegedDispatcher {

	/**
	 * Default pauses in milliseconds as strings, parsed in startWriter: delay3 is the final wait
	 * for replies, delay2 the pause between the two probe rounds, delay1 the gap after each probe.
	 */
	private final static String CAMERAS_DISCOVERY_DELAY3_DEFAULT = "15000";
	private final static String CAMERAS_DISCOVERY_DELAY2_DEFAULT = "2000";
	private final static String CAMERAS_DISCOVERY_DELAY1_DEFAULT = "100";

	// configurable
	private final static String CAMERAS_DISCOVERY_DELAY3 = "cameras.discovery.delay3";
	private final static String CAMERAS_DISCOVERY_DELAY2 = "cameras.discovery.delay2";
	private final static String CAMERAS_DISCOVERY_DELAY1 = "cameras.discovery.delay1";
	/**
	 * Multicast group and port the probes are sent to; both can be overridden by system properties
	 * read in the constructor.
	 */
	private final static String CAMERAS_DISCOVER_ADDRESS = "cameras.discover.address";
	private final static String CAMERAS_DISCOVER_ADDRESS_DEFAULT = "239.255.255.250";
	private final static String CAMERAS_DISCOVER_PORT = "cameras.discover.port";
	private final static String CAMERAS_DISCOVER_PORT_DEFAULT = "3702";

	/**
	 * One generator shared by all instances, used only for the random groups of the message id
	 * prefix.
	 */
	private final static Random RND = new Random();

	/**
	 * Scope URIs must start with this prefix to be turned into camera properties by parseScope.
	 */
	private static String onvifScopePrefix = "onvif://www.pellatec.org/";
	private Thread writerThread;
	private Thread readerThread;
	private final OnvifDiscoveryCallback callback;
	private DatagramSocket socket;
	/**
	 * Written by close() on the writer thread and read by the reader loop, so it is volatile to
	 * make the stop visible across threads.
	 */
	private volatile boolean running;
	private final int multicastPort;
	private final InetAddress multicastInetAddress;
	/**
	 * Cached DocumentBuilderFactory; null if the service is missing.
	 */
	private DocumentBuilderFactory dbf = null;
	// type of socket
	private final int socketType;

	// dispatch types
	private static final int GET_PROPERTY = 0;
	/**
	 * Ids passed through PrivilegedRunner and switched on in dispatchPrivileged; each selects one
	 * privileged action.
	 */
	private static final int DATAGRAM_SOCKET = 1;
	private static final int DATAGRAM_SOCKET_LOCALHOST = 2;
	private static final int NEW_THREAD = 3;
	private static final int INTERRUPT = 4;

	public OnvifDiscoveryThread(OnvifDiscoveryCallback callback, int socketType) throws Exception {
		this.socketType = socketType;
		// Both properties are read through the privileged dispatcher; a port value that is not an
		// integer makes parseInt throw and the constructor fail.
		final String multicastAddress = (String) PrivilegedRunner.doPrivileged(null, this, GET_PROPERTY,
				CAMERAS_DISCOVER_ADDRESS, CAMERAS_DISCOVER_ADDRESS_DEFAULT, null, null);
		multicastPort = Integer.parseInt((String) PrivilegedRunner.doPrivileged(null, this, GET_PROPERTY,
				CAMERAS_DISCOVER_PORT, CAMERAS_DISCOVER_PORT_DEFAULT, null, null));
		multicastInetAddress = InetAddress.getByName(multicastAddress);

		this.callback = callback;

		// A null factory is tolerated: parseSOAPMessage then returns null, so every reply yields a
		// camera holding only the sender address.
		dbf = Activator.getDocumentBuilderFactory();
		if (dbf == null) {
			Logger.warning("Missing DocumentBuilderFactory service");
		}
	}

	public void run() {
		// Requires open() to have run, since socket is used directly here.
		Logger.debug("Start reading messages on socket " + socket.getLocalSocketAddress());
		while (running) {
			try {
				// A fresh 4096-byte buffer per datagram; a longer datagram is truncated by
				// receive, and the rest is lost.
				final byte buf[] = new byte[4096];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				Logger.debug("UDP packet received running: " + running);
				// Checked again after receive returns, because close() may have cleared the flag
				// while the thread was blocked.
				if (running) {
					// Decoded with the platform charset for logging only; handlePacket decodes
					// again as UTF-8.
					String received = new String(packet.getData(), 0, packet.getLength());
					Logger.debug("Received UDP message[" + packet.getAddress() + "] length: " + received.length()
							+ "\r\n" + received);
					handlePacket(packet);
				}
			} catch (Exception e) {
				// socket closed => no more cameras
				if (running) { // mute exception if running == false
					Logger.error("Failed to read discovery responses", e);
				}
			}
		}

		Logger.debug("Stop reading messages");
		// Called once per open(), after the loop ends for any reason.
		callback.finishedDiscoveringCameras();
	}

	public void open() throws Exception {
		Logger.debug("Open socket type: " + socketType);
		// Socket type 0 binds an ephemeral port on the local host address, 1 binds the multicast
		// port on that address, and any other value binds the multicast port on all local
		// addresses.
		if (socketType == 0) {
			socket = (DatagramSocket) PrivilegedRunner.doPrivileged(null, this, DATAGRAM_SOCKET, new Integer(0));
		} else if (socketType == 1) {
			socket = (DatagramSocket) PrivilegedRunner.doPrivileged(null, this, DATAGRAM_SOCKET,
					new Integer(multicastPort));
		} else {
			socket = (DatagramSocket) PrivilegedRunner.doPrivileged(null, this, DATAGRAM_SOCKET_LOCALHOST,
					new Integer(multicastPort));
		}

		// Set before the reader starts, otherwise run() would see false and exit at once; the
		// socket is created first for the same reason.
		running = true;
		readerThread = (Thread) PrivilegedRunner.doPrivileged(null, this, NEW_THREAD, this,
				"[Peripheral ONVIF Observer] discovery reader #" + socketType, null, null);
		// The reader is started before the writer so that replies to the first probe can already
		// be received.
		readerThread.start();

		writerThread = (Thread) PrivilegedRunner.doPrivileged(null, this, NEW_THREAD, new Runnable() {

			public void run() {
				startWriter();
			}
		}, "[Peripheral ONVIF Observer] writer #" + socketType, null, null);
		writerThread.start();
	}

	public void close() {
		// Cleared first so that sendProbe stops sending and the reader treats the coming socket
		// errors as an expected shutdown.
		running = false;

		// interrupt and wait for the threads
		// (they may be blocked on IO operations)
		Thread th = writerThread; // to set writerThread=null while thread
		// really finishes
		if (th != null) {
			writerThread = null;
			// Each join is bounded at 15000 ms, so close() can return while a thread is still
			// running.
			waitForThreadToFinish(th);
		}

		th = readerThread;
		if (th != null) {
			readerThread = null;
			waitForThreadToFinish(th);
		}

		if (socket != null) { // close socket so it can be re-opened
			Logger.debug("Closing socket");
			try {
				// Closing the socket also makes a receive still blocked in the reader throw, which
				// ends its loop.
				socket.close();
			} catch (Exception ignored) {
			}
			socket = null;
		}
	}

	private void startWriter() {
		String uuidPrefix = gerateUUIDPrefix();
		final String[] probeTypes = new String[] { "dp0:NetworkVideoTransmitter", "dp0:NetworkVideoDisplay",
				"dp0:Device" };
		final String wsdls[] = { "http://www.pellatec.org/ver10/network/wsdl", "http://www.pellatec.org/ver10/network/wsdl",
				"http://www.pellatec.org/ver10/device/wsdl" };
		// System properties are read directly here, not through the privileged dispatcher as in
		// the constructor.
		int delay1 = Integer.parseInt(System.getProperty(CAMERAS_DISCOVERY_DELAY1, CAMERAS_DISCOVERY_DELAY1_DEFAULT));
		int delay2 = Integer.parseInt(System.getProperty(CAMERAS_DISCOVERY_DELAY2, CAMERAS_DISCOVERY_DELAY2_DEFAULT));
		int delay3 = Integer.parseInt(System.getProperty(CAMERAS_DISCOVERY_DELAY3, CAMERAS_DISCOVERY_DELAY3_DEFAULT));

		// With default delays the writer runs for about 6*100 + 2000 + 15000 = 17600 ms of sleep
		// before closing.
		Logger.debug("Start sending probe messages. UUID prefix: " + uuidPrefix);
		try {
			// Send probes for Video transmitter, Display, Device twice
			String uuid = uuidPrefix + "1";
			sendProbe(uuid, probeTypes[0], wsdls[0]);
			Thread.sleep(delay1);

			uuid = uuidPrefix + "2";
			sendProbe(uuid, probeTypes[1], wsdls[1]);
			Thread.sleep(delay1);

			uuid = uuidPrefix + "3";
			sendProbe(uuid, probeTypes[2], wsdls[2]);
			Thread.sleep(delay1);

			// Pause between the first and second round of the same three probe types.
			Thread.sleep(delay2);

			uuid = uuidPrefix + "4";
			sendProbe(uuid, probeTypes[0], wsdls[0]);
			Thread.sleep(delay1);

			uuid = uuidPrefix + "5";
			sendProbe(uuid, probeTypes[1], wsdls[1]);
			Thread.sleep(delay1);

			uuid = uuidPrefix + "6";
			sendProbe(uuid, probeTypes[2], wsdls[2]);
			Thread.sleep(delay1);

			// Replies are only received until this wait ends, because close() follows.
			Thread.sleep(delay3); // delay after sending probe messages(wait for
			// responses)
		} catch (InterruptedException e) {
		} catch (Exception e) {
			Logger.error("Error on sending probes", e);
		}

		Logger.debug("Close socket");
		// Runs on the writer thread itself, so it stops the reader and closes the socket once
		// probing is over.
		close();
		Logger.debug("FINISHED ONVIF discovery.");
	}

	private void waitForThreadToFinish(Thread th) {
		if (th != null) {
			// th.interrupt() in a privileged block
			try {
				// Interrupt failures are ignored; the join below still bounds the wait.
				PrivilegedRunner.doPrivileged(null, this, INTERRUPT, th);
			} catch (Exception e) {
			}

			try {
				th.join(15000);
			} catch (InterruptedException ignored) {
			}
		}
	}

	private void sendProbe(String uuid, String probeType, String wsdl) {
		// Skips sending once close() has started, so no send is tried on a socket being closed.
		if (!running) {
			return;
		}

		try {
			String probeMessage = generateProbe(uuid, probeType, wsdl);
			// Encoded with the platform default charset.
			byte[] data = probeMessage.getBytes();
			Logger.debug("Send probe: " + uuid + " " + probeType + " \r\n" + probeMessage);
			DatagramPacket dp = new DatagramPacket(data, data.length, multicastInetAddress, multicastPort);
			socket.send(dp);
		} catch (Exception e) {
			Logger.error("Failed to send discovery message: " + uuid + " " + probeType, e);
		}
	}

	private static String generateProbe(String uuid, String type, String wsdl) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(
				"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" >");
		sb.append(" <s:Header>");
		sb.append(
				"   <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>");
		sb.append("   <a:MessageID>").append(uuid).append("</a:MessageID>");
		sb.append("   <a:ReplyTo>");
		sb.append("     <a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address>");
		sb.append("   </a:ReplyTo>");
		sb.append("   <a:To s:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>");
		sb.append(" </s:Header>");
		sb.append(" <s:Body>");
		sb.append("   <Probe xmlns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">");
		// The dp0 prefix in the type string, such as dp0:Device, resolves to the namespace passed
		// as wsdl.
		sb.append("     <d:Types xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dp0=\"").append(wsdl)
				.append("\">").append(type).append("</d:Types>");
		sb.append("   </Probe>");
		sb.append(" </s:Body>");
		sb.append("</s:Envelope>");
		return sb.toString();
	}

	private void handlePacket(DatagramPacket packet) {
		String address = packet.getAddress().getHostAddress();

		String response = null;
		try {
			// Replies are decoded as UTF-8; the platform charset is only a fallback if UTF-8 is
			// unsupported.
			response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.warning("UnsupportedEncodingException UTF-8");
			response = new String(packet.getData(), 0, packet.getLength());
		}
		Logger.debug("\r\nPacket from: " + address + " length: " + response.length() + "\r\n" + response);
		OnvifCamera camera = createOnvifCamera(address, response);
		if (camera == null) {
			return;
		}

		// A camera is reported for every datagram except one carrying a Probe element.
		callback.discoveredCamera(camera);
	}

	private OnvifCamera createOnvifCamera(String address, String response) {
		Properties properties = null;
		try {
			Node parent = parseSOAPMessage(response);
			// A message whose body holds a Probe element is a request, not a reply, so it yields
			// no camera.
			Node node = this.getNode(new String[] { "Probe" }, parent);
			if (node != null) {
				return null;
			}

			properties = createCameraProperties(parent);
		} catch (Exception e) {
			// Eat the exception
			Logger.error("Failed to parse SOAP response.", e);
		}

		if (properties != null) {
			// The address may gain a port taken from the XAddrs URLs, as parseXAddr shows.
			address = parseXAddr(properties.getProperty("xAddrs"), address);
			OnvifCamera camera = new OnvifCamera(address);
			camera.setProperties(properties);
			return camera;
		}

		return new OnvifCamera(address);
	}

	private static Properties createCameraProperties(Node parent) {
		try {
			if (parent == null)
				return null;

			Properties properties = new Properties();

			// Each key is searched among all descendants of the previous match, so the first match
			// is used at every level.
			String scope = getNodeValue(new String[] { "ProbeMatches", "ProbeMatch", "Scopes" }, parent);
			Logger.debug("Parsing scope: " + scope);
			if (scope != null) {
				parseScope(scope, properties);
			}

			String endpoint = getNodeValue(
					new String[] { "ProbeMatches", "ProbeMatch", "EndpointReference", "Address" }, parent);
			if (null != endpoint) {
				properties.put("endpoint", endpoint);
			}

			String xAddrs = getNodeValue(new String[] { "ProbeMatches", "ProbeMatch", "XAddrs" }, parent);
			if (null != xAddrs) {
				properties.put("xAddrs", xAddrs);
			}

			// May be empty when the reply has no scopes, endpoint or XAddrs; an empty set still
			// makes the caller apply parseXAddr with a null value, leaving the address unchanged.
			return properties;
		} catch (Exception e) {
			// Eat the exception
			Logger.error("Failed to parse SOAP response.", e);
			return null;
		}
	}

	/**
	 * Trying to find all nodes with given tag (ignore namespace.)
	 */
	private static NodeList getNodes(String tag, Node parent) {
		if (parent == null)
			return null;

		Element e = (Element) parent;
		NodeList l = e.getElementsByTagNameNS("*", tag);
		// An empty result is returned as null so callers only test one case.
		return (l.getLength() == 0) ? null : l;
	}

	/**
	 * Trying to find the first node with given tag (ignore namespace.)
	 */
	private static Node getNode(String tag, Node parent) {
		if (parent == null)
			return null;

		NodeList nl = getNodes(tag, parent);
		return (nl == null) ? null : nl.item(0);
	}

	/**
	 * Look for the nested node given by a chain of tags.
	 */
	private static Node getNode(String[] tags, Node parent) {
		Node tmp = parent;
		for (int i = 0; i < tags.length; i++) {
			if (tmp == null)
				return null;
			// Stops early with null as soon as one tag in the chain is missing.
			tmp = getNode(tags[i], tmp);
		}
		return tmp;
	}

	private static String getNodeValue(String[] tags, Node parent) {
		Node node = getNode(tags, parent);
		if (node == null)
			return null;
		NodeList nl = node.getChildNodes();
		if (nl.getLength() == 0)
			return null;
		// Returns the text of the first child; if that child is an element, DOM gives null for its
		// value.
		return nl.item(0).getNodeValue();
	}

	private static Properties parseScope(String scope, Properties p) {
		StringTokenizer st = new StringTokenizer(scope, " ");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// For a token of prefix + "name/Cam1" the key becomes "name" and the value "Cam1";
			// without a slash the whole rest is the key and the value is empty.
			if (token.startsWith(onvifScopePrefix)) {
				String s = token.substring(onvifScopePrefix.length(), token.length());
				String key = s;
				String value = "";
				int index = s.lastIndexOf('/');
				if ((index > -1) && (index < s.length())) {
					key = s.substring(0, index);
					value = s.substring(index + 1, s.length());
				}
				// Repeated keys are joined with a space: "hardware/A" then "hardware/B" leave
				// "hardware" as "A B".
				if (p.containsKey(key)) {
					String oldvalue = p.getProperty(key);
					value = oldvalue + ' ' + value;
					p.put(key, value);
				} else {
					p.put(key, value);
				}
			}
		}
		return p;
	}

	/**
	 * Parse a SOAP response and return the Body element.
	 */
	private Node parseSOAPMessage(String soapResponse) throws Exception {
		if (dbf == null) {
			return null;
		}
		if (soapResponse == null) {
			return null;
		}

		NodeList parentNode = null;
		try {
			// The cached factory is reconfigured on every call before a new builder is made.
			dbf.setNamespaceAware(true);
			// responses come from the network: refuse DTDs and external entities
			try {
				// Not every parser supports this feature, so its rejection is ignored and parsing
				// goes on.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// All reported errors are silenced here; a failed parse still surfaces as the
			// exception rewrapped below.
			db.setErrorHandler(new ErrorHandler() {
				public void fatalError(SAXParseException exception)
						throws SAXException {
				}

				public void error(SAXParseException exception)
				        throws SAXException {
				}

				public void warning(SAXParseException exception)
				        throws SAXException {
				}

			});
			StringReader strReader = new StringReader(soapResponse);
			Document doc = db.parse(new InputSource(strReader));
			strReader.close();
			doc.getDocumentElement().normalize();

			parentNode = doc.getElementsByTagNameNS("*", "Body");
		} catch (Exception e) {
			// Only the message of the cause is kept; createOnvifCamera logs it and falls back to
			// an address-only camera.
			throw new Exception("Failed to parse response. Reason: " + e.getMessage());
		}

		if (parentNode == null || parentNode.getLength() == 0) {
			return null;
		}
		// The first Body element in any namespace is returned, or null when there is none.
		return parentNode.item(0);
	}

	private static String gerateUUIDPrefix() {
		// Three random groups of four hex digits; the 11 zeros plus the probe digit appended in
		// startWriter make the last group 12 digits long.
		return "uuid:aaaaaaaa-" + generateRandomAsHex(2) + "-" + generateRandomAsHex(2) + "-" + generateRandomAsHex(2)
				+ "-00000000000";
	}

	private static String generateRandomAsHex(int size) {
		byte[] b = new byte[size];
		RND.nextBytes(b);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++) {
			// Masking gives the unsigned byte: -1 becomes 255, written "ff", while 10 gives "a",
			// padded to "0a".
			String s = Integer.toHexString(b[i] & 0xFF); // unsigned value
			if (s.length() < 2) { // pad to two hex digits
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}

	static String parseXAddr(final String xAddrs, String address) {
		if (xAddrs == null) {
			return address;
		}

		final StringTokenizer tokenizer = new StringTokenizer(xAddrs);
		// Tokens are split on whitespace; only URLs whose host equals the sender address change
		// the result.
		while (tokenizer.hasMoreElements()) {

			final String url = tokenizer.nextToken().trim();

			if (0 == url.length()) {
				continue;
			}

			try {
				final URI camUri = new URI(url);
				if (address.equals(camUri.getHost())) {
					int port = camUri.getPort();
					if (port != -1) {
						address = address + ":" + port;
						break;
					}

					// Without an explicit port, 80 is appended; later tokens can no longer match,
					// because the address now holds a port.
					address = address + ":" + 80;
				}
			} catch (URISyntaxException e) {
				// Malformed URLs are skipped and the remaining tokens are still checked.
				Logger.debug("Failed to parse XAddrs value: " + url, e);
			}
		}

		return address;
	}

	public Object dispatchPrivileged(int id, Object arg1, Object arg2, Object arg3, Object arg4)
			throws SocketException, UnknownHostException {
		switch (id) {
			case GET_PROPERTY :
				return System.getProperty((String) arg1, (String) arg2);
			case DATAGRAM_SOCKET :
				// Binds the given port on the address InetAddress.getLocalHost() resolves to; port
				// 0 picks a free port.
				return new DatagramSocket(((Integer) arg1).intValue(), InetAddress.getLocalHost());
			case DATAGRAM_SOCKET_LOCALHOST :
				// Binds the given port on all local addresses.
				return new DatagramSocket(((Integer) arg1).intValue());
			case NEW_THREAD :
				return ThreadUtils.createThread(null, (Runnable) arg1, (String) arg2);
			case INTERRUPT :
				((Thread) arg1).interrupt();
				return null;
			default :
				// An unknown id does nothing and returns null.
				return null;
		}
	}
}
