/*
 * Stand-in for a UPnP media player of the kind the Sonos manager (422) drives (a device, which the program finds by
 * SSDP and drives over HTTP): on 127.0.0.1 it announces itself to the SSDP multicast group and answers searches to
 * the sender, serves its device description (a zone player, manufacturer "Sonos, Inc.", with a media renderer
 * "<udn>_MR" embedded) and the descriptions of its services, answers the SOAP actions of the player commands
 * (RenderingControl GetVolume/SetVolume/GetMute/SetMute, AVTransport Play/Pause/Stop/GetTransportInfo/
 * BecomeCoordinatorOfStandaloneGroup, DeviceProperties GetZoneAttributes, ZoneGroupTopology GetZoneGroupAttributes)
 * from the state it keeps, and accepts event subscriptions (it sends no events).
 */
package standin.upnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A player on 127.0.0.1: HTTP at its port, SSDP on 239.255.255.250:1900 through the loopback interface.
 */
public class MediaPlayer {

	/** The player's id; its UDN is "uuid:" + ID, its media renderer's "uuid:" + ID + "_MR". */
	public static final String ID = "RINCON_000E58A0B1C201400";

	private static final String GROUP = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	private static final int MAX_AGE = 1800;

	/** Service id (after "urn:upnp-org:serviceId:") to its actions: name, inputs, outputs ("argument:variable"). */
	private static final Map<String, String[][]> SERVICES = new LinkedHashMap<String, String[][]>();
	/** State variables by name: their UPnP data type (string when not named here). */
	private static final Map<String, String> VARIABLES = new HashMap<String, String>();
	static {
		SERVICES.put("DeviceProperties", new String[][] {
				{ "GetZoneAttributes", "", "CurrentZoneName:ZoneName CurrentIcon:Icon CurrentConfiguration:Configuration" } });
		SERVICES.put("ZoneGroupTopology", new String[][] {
				{ "GetZoneGroupAttributes", "", "CurrentZoneGroupName:ZoneGroupName CurrentZoneGroupID:ZoneGroupID"
						+ " CurrentZonePlayerUUIDsInGroup:ZonePlayerUUIDsInGroup" } });
		SERVICES.put("RenderingControl", new String[][] {
				{ "GetVolume", "InstanceID:A_ARG_TYPE_InstanceID Channel:A_ARG_TYPE_Channel", "CurrentVolume:Volume" },
				{ "SetVolume", "InstanceID:A_ARG_TYPE_InstanceID Channel:A_ARG_TYPE_Channel DesiredVolume:Volume", "" },
				{ "GetMute", "InstanceID:A_ARG_TYPE_InstanceID Channel:A_ARG_TYPE_Channel", "CurrentMute:Mute" },
				{ "SetMute", "InstanceID:A_ARG_TYPE_InstanceID Channel:A_ARG_TYPE_Channel DesiredMute:Mute", "" } });
		SERVICES.put("AVTransport", new String[][] {
				{ "Play", "InstanceID:A_ARG_TYPE_InstanceID Speed:TransportPlaySpeed", "" },
				{ "Pause", "InstanceID:A_ARG_TYPE_InstanceID", "" },
				{ "Stop", "InstanceID:A_ARG_TYPE_InstanceID", "" },
				{ "GetTransportInfo", "InstanceID:A_ARG_TYPE_InstanceID", "CurrentTransportState:TransportState"
						+ " CurrentTransportStatus:TransportStatus CurrentSpeed:TransportPlaySpeed" },
				{ "BecomeCoordinatorOfStandaloneGroup", "InstanceID:A_ARG_TYPE_InstanceID", "" } });
		VARIABLES.put("A_ARG_TYPE_InstanceID", "ui4");
		VARIABLES.put("Volume", "ui2");
		VARIABLES.put("Mute", "boolean");
	}

	private final String name;
	private final InetAddress loopback = InetAddress.getByName("127.0.0.1");
	private final ServerSocket server;
	private final MulticastSocket ssdp;
	private final Map<String, String> state = new HashMap<String, String>();
	private int subscriptions;

	public MediaPlayer() throws IOException {
		this(0, "Stand-in player");
	}

	/** A player named so (its zone name) at that port of 127.0.0.1 (0: a free one), announced at once. */
	public MediaPlayer(int port, String name) throws IOException {
		this.name = name;
		state.put("Volume", "20");
		state.put("Mute", "0");
		state.put("TransportState", "STOPPED");
		state.put("TransportStatus", "OK");
		state.put("TransportPlaySpeed", "1");
		state.put("ZoneName", name);
		state.put("Icon", "x-rincon-roomicon:living");
		state.put("Configuration", "1");
		state.put("ZoneGroupName", name);
		state.put("ZoneGroupID", ID + ":1");
		state.put("ZonePlayerUUIDsInGroup", ID);
		server = new ServerSocket(port, 10, loopback);
		ssdp = new MulticastSocket(SSDP_PORT);
		ssdp.setInterface(loopback);
		ssdp.joinGroup(new InetSocketAddress(GROUP, SSDP_PORT), ssdp.getNetworkInterface());
		start("stand-in player http " + getPort(), this::serve);
		start("stand-in player ssdp", this::discovery);
		notify("ssdp:alive");
	}

	private static void start(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** @return the port of its HTTP server */
	public int getPort() {
		return server.getLocalPort();
	}

	/** @return the volume it was last set to */
	public synchronized int getVolume() {
		return Integer.parseInt(state.get("Volume"));
	}

	/** Says good-bye to the control points and stops. */
	public void close() throws IOException {
		notify("ssdp:byebye");
		ssdp.close();
		server.close();
	}

	/** Runs a player until killed: {@code java -cp target/classes standin.upnp.MediaPlayer [PORT [NAME]]} (1400). */
	public static void main(String[] args) throws Exception {
		MediaPlayer player = new MediaPlayer(args.length > 0 ? Integer.parseInt(args[0]) : 1400,
				args.length > 1 ? args[1] : "Stand-in player");
		System.out.println("stand-in player uuid:" + ID + " at " + player.location());
		Thread.currentThread().join();
	}

	private String location() {
		return "http://127.0.0.1:" + getPort() + "/xml/device_description.xml";
	}

	private void notify(String nts) throws IOException {
		String msg = "NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":" + SSDP_PORT + "\r\nCACHE-CONTROL: max-age=" + MAX_AGE
				+ "\r\nLOCATION: " + location() + "\r\nNT: upnp:rootdevice\r\nNTS: " + nts
				+ "\r\nSERVER: Linux UPnP/1.0 stand-in/1.0\r\nUSN: uuid:" + ID + "::upnp:rootdevice\r\n\r\n";
		byte[] b = msg.getBytes("ISO-8859-1");
		// Sends only the upnp:rootdevice announcement; a UPnP device also announces its uuid, each
		// device type and each service type, embedded ones included. A control point that waits
		// for those other notifications hears nothing of them from this stub.
		ssdp.send(new DatagramPacket(b, b.length, InetAddress.getByName(GROUP), SSDP_PORT));
	}

	/** Answers searches for root devices (or all) to their sender; announces itself again every half max-age. */
	private void discovery() {
		byte[] buf = new byte[2048];
		long next = System.currentTimeMillis() + MAX_AGE * 500L;
		while (!ssdp.isClosed()) {
			try {
				ssdp.setSoTimeout((int) Math.max(1, next - System.currentTimeMillis()));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String req = new String(buf, 0, p.getLength(), "ISO-8859-1");
				String st = header(req, "ST");
				// Answers only ssdp:all, upnp:rootdevice and its own root uuid, with one response
				// each. A UPnP device also answers searches for its embedded uuid and for its
				// device and service types, and answers ssdp:all with one response per target.
				if (req.startsWith("M-SEARCH") && st != null
						&& (st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals("uuid:" + ID))) {
					String msg = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + MAX_AGE + "\r\nEXT:\r\nLOCATION: "
							+ location() + "\r\nSERVER: Linux UPnP/1.0 stand-in/1.0\r\nST: " + st + "\r\nUSN: uuid:" + ID
							+ (st.startsWith("uuid:") ? "" : "::" + st) + "\r\n\r\n";
					byte[] b = msg.getBytes("ISO-8859-1");
					ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
				}
			} catch (SocketTimeoutException e) {
				try {
					notify("ssdp:alive");
				} catch (IOException x) {
					// closed
				}
				next = System.currentTimeMillis() + MAX_AGE * 500L;
			} catch (IOException e) {
				// closed, or a bad packet: go on until the socket is closed
			}
		}
	}

	private static String header(String msg, String name) {
		for (String line : msg.split("\r\n")) {
			int i = line.indexOf(':');
			if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
				return line.substring(i + 1).trim();
			}
		}
		return null;
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String request = in.readLine();
				if (request == null) {
					continue;
				}
				StringBuilder head = new StringBuilder();
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
					head.append(line).append("\r\n");
				}
				String length = header(head.toString(), "Content-Length");
				char[] body = new char[length == null ? 0 : Integer.parseInt(length)];
				for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
					// read on until the body is whole
				}
				String[] parts = request.split(" ");
				answer(s.getOutputStream(), parts[0], parts.length > 1 ? parts[1] : "/", head.toString(), new String(body));
			} catch (IOException | RuntimeException e) {
				// closed, or a client that went away: go on until the server is closed
			}
		}
	}

	private void answer(OutputStream out, String method, String path, String head, String body) throws IOException {
		String status = "200 OK", extra = "", content = "";
		String service = path.replaceAll("^/(?:MediaRenderer/)?([A-Za-z]+)/.*$", "$1");
		if (method.equals("GET") && path.equals("/xml/device_description.xml")) {
			content = description();
		} else if (method.equals("GET") && SERVICES.containsKey(service) && path.endsWith("/scpd.xml")) {
			content = scpd(service);
		} else if ((method.equals("POST") || method.equals("M-POST")) && SERVICES.containsKey(service)) {
			String action = String.valueOf(header(head, method.equals("POST") ? "SOAPACTION" : "s-SOAPACTION"));
			content = control(service, action.substring(action.indexOf('#') + 1).replace("\"", ""), body);
			if (content == null) {
				status = "500 Internal Server Error";
				content = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
						+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
						+ "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>");
			}
		} else if (method.equals("SUBSCRIBE") && SERVICES.containsKey(service)) {
			// A given SID is echoed back without being checked, and CALLBACK and NT are not read.
			// A UPnP device answers an unknown SID or a missing CALLBACK with 412 Precondition
			// Failed, and after a new subscription sends an initial event with its evented
			// variables, which this stub never sends.
			String sid = header(head, "SID");
			synchronized (this) {
				extra = "SID: " + (sid != null ? sid : "uuid:" + ID + "_sub" + (++subscriptions)) + "\r\nTIMEOUT: Second-" + MAX_AGE + "\r\n";
			}
		} else if (!method.equals("UNSUBSCRIBE") || !SERVICES.containsKey(service)) {
			status = "404 Not Found";
		}
		byte[] b = content.getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + b.length
				+ "\r\n" + extra + "Server: Linux UPnP/1.0 stand-in/1.0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}

	/** Runs the action on the player's state; returns the SOAP answer, or null for an action it does not have. */
	private synchronized String control(String service, String action, String body) {
		for (String[] a : SERVICES.get(service)) {
			if (!a[0].equals(action)) {
				continue;
			}
			for (String arg : a[1].split(" ")) {
				String[] av = arg.split(":");
				// Arguments tied to an A_ARG_TYPE variable, such as InstanceID and Channel, are
				// skipped, and a missing argument leaves the state as it was. A UPnP device
				// answers missing or bad arguments with a 402 Invalid Args fault, which this stub
				// never returns.
				if (av.length == 2 && !av[1].startsWith("A_ARG_TYPE")) {
					Matcher m = Pattern.compile("<" + av[0] + ">([^<]*)</" + av[0] + ">").matcher(body);
					if (m.find()) {
						String v = m.group(1);
						state.put(av[1], "boolean".equals(VARIABLES.get(av[1])) ? (v.equals("1") || v.equalsIgnoreCase("true") ? "1" : "0") : v);
					}
				}
			}
			if (action.equals("Play")) {
				state.put("TransportState", "PLAYING");
			} else if (action.equals("Pause")) {
				state.put("TransportState", "PAUSED_PLAYBACK");
			} else if (action.equals("Stop")) {
				state.put("TransportState", "STOPPED");
			}
			StringBuilder out = new StringBuilder("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\">");
			for (String arg : a[2].split(" ")) {
				String[] av = arg.split(":");
				if (av.length == 2) {
					out.append('<').append(av[0]).append('>').append(xml(state.get(av[1]))).append("</").append(av[0]).append('>');
				}
			}
			return envelope(out.append("</u:").append(action).append("Response>").toString());
		}
		return null;
	}

	private static String envelope(String content) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String services(String prefix, String... ids) {
		StringBuilder b = new StringBuilder("<serviceList>");
		for (String id : ids) {
			b.append("<service><serviceType>urn:schemas-upnp-org:service:").append(id).append(":1</serviceType>")
					.append("<serviceId>urn:upnp-org:serviceId:").append(id).append("</serviceId>")
					.append("<controlURL>").append(prefix).append('/').append(id).append("/Control</controlURL>")
					.append("<eventSubURL>").append(prefix).append('/').append(id).append("/Event</eventSubURL>")
					.append("<SCPDURL>").append(prefix).append('/').append(id).append("/scpd.xml</SCPDURL></service>");
		}
		return b.append("</serviceList>").toString();
	}

	private static String device(String type, String udn, String name, String services, String embedded) {
		return "<device><deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType><friendlyName>" + xml(name)
				+ "</friendlyName><manufacturer>Sonos, Inc.</manufacturer><modelName>Stand-in player</modelName>"
				+ "<modelNumber>S1</modelNumber><UDN>uuid:" + udn + "</UDN>" + services + embedded + "</device>";
	}

	private String description() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>"
				+ device("ZonePlayer", ID, "127.0.0.1 - " + name, services("", "DeviceProperties", "ZoneGroupTopology"),
						"<deviceList>" + device("MediaRenderer", ID + "_MR", name + " - Media Renderer",
								services("/MediaRenderer", "RenderingControl", "AVTransport"), "") + "</deviceList>")
				+ "</root>";
	}

	private static String scpd(String service) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		Map<String, String> used = new LinkedHashMap<String, String>();
		for (String[] a : SERVICES.get(service)) {
			b.append("<action><name>").append(a[0]).append("</name><argumentList>");
			for (int i = 1; i <= 2; i++) {
				for (String arg : a[i].split(" ")) {
					String[] av = arg.split(":");
					if (av.length == 2) {
						used.put(av[1], av[1]);
						b.append("<argument><name>").append(av[0]).append("</name><direction>").append(i == 1 ? "in" : "out")
								.append("</direction><relatedStateVariable>").append(av[1]).append("</relatedStateVariable></argument>");
					}
				}
			}
			b.append("</argumentList></action>");
		}
		b.append("</actionList><serviceStateTable>");
		for (String v : used.keySet()) {
			String type = VARIABLES.get(v);
			b.append("<stateVariable sendEvents=\"no\"><name>").append(v).append("</name><dataType>")
					.append(type == null ? "string" : type).append("</dataType></stateVariable>");
		}
		return b.append("</serviceStateTable></scpd>").toString();
	}
}
