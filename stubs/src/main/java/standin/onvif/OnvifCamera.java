/*
 * Stand-in ONVIF network camera (a device, which the program reaches by SOAP 1.2 over HTTP): a plain HTTP server on
 * 127.0.0.1 that answers the device and media requests of the program's ONVIF client from its own small state (maker,
 * model, serial number, one media profile, its clock), checks the WS-Security UsernameToken password digest of each
 * request against the user and password it was made with, and answers a NotAuthorized fault when they do not match.
 */
package standin.onvif;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ONVIF camera on 127.0.0.1 at a free port, with its device service at {@link #DEVICE_PATH} and its media service
 * at {@link #MEDIA_PATH}.
 */
public class OnvifCamera implements Runnable {

	public static final String DEVICE_PATH = "/onvif/device_service";
	public static final String MEDIA_PATH = "/onvif/media_service";

	private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String TDS = "http://www.pellatec.org/ver10/device/wsdl";
	private static final String TRT = "http://www.pellatec.org/ver10/media/wsdl";
	private static final String TT = "http://www.pellatec.org/ver10/schema";
	private static final String TER = "http://www.pellatec.org/ver10/error";

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final String maker = "Standin";
	private final String model = "Cam One";
	private final String serial = "SN0001";
	private final String profile = "profile1";
	private final List<String> operations = new ArrayList<String>();
	/** The camera's clock: its time is the host's time plus this offset. */
	private long clockOffset;

	public OnvifCamera(String user, String password) throws IOException {
		this(user, password, 0);
	}

	/** A camera at that port of 127.0.0.1 (0: a free one). */
	public OnvifCamera(String user, String password, int port) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "stand-in ONVIF camera " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/** @return the port the camera listens on */
	public int getPort() {
		return server.getLocalPort();
	}

	/** Sets the camera's clock to the given UTC time; it runs on from there. */
	public synchronized void setTime(long utcMillis) {
		clockOffset = utcMillis - System.currentTimeMillis();
	}

	/** @return the operations asked for so far, such as "GetDeviceInformation" */
	public synchronized List<String> getOperations() {
		return new ArrayList<String>(operations);
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * Runs a camera until killed: {@code java -cp target/classes standin.onvif.OnvifCamera [PORT [USER PASSWORD]]}
	 * (8091, admin, admin).
	 */
	public static void main(String[] args) throws Exception {
		OnvifCamera camera = new OnvifCamera(args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "admin",
				args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("stand-in ONVIF camera on http://127.0.0.1:" + camera.getPort() + DEVICE_PATH);
		Thread.currentThread().join();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(s);
			} catch (Exception e) {
				// closed, or a client that went away: go on until the server is closed
			}
		}
	}

	private void serve(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		String requestLine = line(in);
		int length = 0;
		for (String h = line(in); h != null && h.length() > 0; h = line(in)) {
			if (h.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(h.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		for (int n = 0; n < length;) {
			int r = in.read(body, n, length - n);
			if (r < 0) {
				throw new IOException("request body cut short");
			}
			n += r;
		}
		String path = requestLine == null ? "" : requestLine.split(" ")[1];
		int status = 200;
		String answer;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			// A SOAP 1.1 envelope ends in the WellFormed fault here, where SOAP 1.2 calls for a
			// VersionMismatch fault.
			Element request = firstChild((Element) doc.getElementsByTagNameNS(ENV, "Body").item(0));
			String op = request.getLocalName();
			synchronized (this) {
				operations.add(op);
			}
			// the clock may be read without credentials, so that a client can match its time to the camera's
			if (!"GetSystemDateAndTime".equals(op) && !authorized(doc)) {
				status = 400;
				answer = fault("env:Sender", "ter:NotAuthorized", "Sender not Authorized");
			} else {
				answer = answer(path, op);
				if (answer == null) {
					status = 400;
					answer = fault("env:Receiver", "ter:ActionNotSupported", "Optional Action Not Implemented");
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = fault("env:Sender", "ter:WellFormed", "Well-formed Error");
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + ENV + "\" xmlns:tds=\"" + TDS
				+ "\" xmlns:trt=\"" + TRT + "\" xmlns:tt=\"" + TT + "\" xmlns:ter=\"" + TER + "\"><env:Body>" + answer
				+ "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request")
				+ "\r\nContent-Type: application/soap+xml; charset=utf-8\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.write(out);
		os.flush();
	}

	/** Whether the request carries a UsernameToken of this camera's user whose digest matches its password. */
	private boolean authorized(Document doc) throws Exception {
		Element token = (Element) doc.getElementsByTagNameNS(WSSE, "UsernameToken").item(0);
		if (token == null) {
			return false;
		}
		String name = text(token, WSSE, "Username");
		String digest = text(token, WSSE, "Password");
		String nonce = text(token, WSSE, "Nonce");
		String created = text(token, WSU, "Created");
		if (!user.equals(name) || digest == null || nonce == null || created == null) {
			return false;
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(Base64.getDecoder().decode(nonce));
		sha1.update(created.getBytes(StandardCharsets.UTF_8));
		sha1.update(password.getBytes(StandardCharsets.UTF_8));
		return MessageDigest.isEqual(Base64.getDecoder().decode(digest), sha1.digest());
	}

	/** The answer to the given operation of the service at the given path, or null for one the camera lacks. */
	private String answer(String path, String op) {
		String base = "http://127.0.0.1:" + getPort();
		if (DEVICE_PATH.equals(path)) {
			if ("GetSystemDateAndTime".equals(op)) {
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				synchronized (this) {
					c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
				}
				return "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType>"
						+ "<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>UTC0</tt:TZ></tt:TimeZone>"
						+ "<tt:UTCDateTime><tt:Time><tt:Hour>" + c.get(Calendar.HOUR_OF_DAY) + "</tt:Hour><tt:Minute>"
						+ c.get(Calendar.MINUTE) + "</tt:Minute><tt:Second>" + c.get(Calendar.SECOND) + "</tt:Second></tt:Time>"
						+ "<tt:Date><tt:Year>" + c.get(Calendar.YEAR) + "</tt:Year><tt:Month>" + (c.get(Calendar.MONTH) + 1)
						+ "</tt:Month><tt:Day>" + c.get(Calendar.DAY_OF_MONTH) + "</tt:Day></tt:Date></tt:UTCDateTime>"
						+ "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
			}
			if ("GetDeviceInformation".equals(op)) {
				return "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + maker + "</tds:Manufacturer><tds:Model>" + model
						+ "</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>" + serial
						+ "</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId></tds:GetDeviceInformationResponse>";
			}
			if ("GetNetworkInterfaces".equals(op)) {
				return "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"eth0\"><tt:Enabled>true</tt:Enabled>"
						+ "<tt:Info><tt:Name>eth0</tt:Name><tt:HwAddress>02:00:00:00:00:01</tt:HwAddress><tt:MTU>1500</tt:MTU>"
						+ "</tt:Info></tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>";
			}
			if ("GetServices".equals(op)) {
				return "<tds:GetServicesResponse>" + service(TDS, base + DEVICE_PATH) + service(TRT, base + MEDIA_PATH)
						+ "</tds:GetServicesResponse>";
			}
			if ("GetServiceCapabilities".equals(op)) {
				return "<tds:GetServiceCapabilitiesResponse><tds:Capabilities><tds:Network NTP=\"1\" DynDNS=\"false\"/>"
						+ "<tds:Security TLS1.2=\"false\" X.509Token=\"false\" UsernameToken=\"true\" HttpDigest=\"false\"/>"
						+ "<tds:System DiscoveryBye=\"false\" FirmwareUpgrade=\"false\"/><tds:Misc/>"
						+ "</tds:Capabilities></tds:GetServiceCapabilitiesResponse>";
			}
		} else if (MEDIA_PATH.equals(path)) {
			if ("GetServiceCapabilities".equals(op)) {
				return "<trt:GetServiceCapabilitiesResponse><trt:Capabilities SnapshotUri=\"false\" Rotation=\"false\">"
						+ "<trt:ProfileCapabilities MaximumNumberOfProfiles=\"1\"/>"
						+ "<trt:StreamingCapabilities RTPMulticast=\"false\" RTP_TCP=\"true\" RTP_RTSP_TCP=\"true\"/>"
						+ "</trt:Capabilities></trt:GetServiceCapabilitiesResponse>";
			}
			if ("GetProfiles".equals(op)) {
				return "<trt:GetProfilesResponse><trt:Profiles token=\"" + profile + "\" fixed=\"true\"><tt:Name>Main</tt:Name>"
						+ "</trt:Profiles></trt:GetProfilesResponse>";
			}
		}
		// Every other operation, GetCapabilities too, which ONVIF cameras answer, gets the
		// ActionNotSupported fault here.
		return null;
	}

	private static String service(String namespace, String xAddr) {
		return "<tds:Service><tds:Namespace>" + namespace + "</tds:Namespace><tds:XAddr>" + xAddr
				+ "</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>60</tt:Minor></tds:Version></tds:Service>";
	}

	private static String fault(String code, String subcode, String reason) {
		return "<env:Fault><env:Code><env:Value>" + code + "</env:Value><env:Subcode><env:Value>" + subcode
				+ "</env:Value></env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">" + reason
				+ "</env:Text></env:Reason></env:Fault>";
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("empty " + e.getLocalName());
	}

	private static String text(Element parent, String ns, String name) {
		Node n = parent.getElementsByTagNameNS(ns, name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	/** One header line, read byte by byte so that the body that follows stays in the stream. */
	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}
}
