/*
 * Checks the UPnP export on the loopback address. export() registers a UPnPDevice proxy with no
 * services and the UPnP.export property set. The first test keeps sending an SSDP search for its
 * UDN until an answer carries a LOCATION header, then fetches that address. The second builds the
 * description address through the Shared helper and parses it as XML to check escaped text. The
 * third calls the peripheral observer's ManagedService with properties, then with null, and reads
 * its counter field.
 */
package com.zalnoren.mbs.impl.services.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;

import bundle.Program;

/**
 * UPnP (433_upnp) on 127.0.0.1: the export manager answers an SSDP search for an exported device
 * with its description's location, and serves the description over HTTP.
 */
public class UPnPLoopbackTest {

	/**
	 * The UDN of the first test's device; the second test uses its own UDN so the two devices do
	 * not clash.
	 */
	private static final String UDN = "uuid:loopback-test-device-1";

	/** Registers a basic device for export with no services. */
	private static ServiceRegistration<?> export(String udn, String friendlyName) throws Exception {
		Hashtable<String, Object> desc = new Hashtable<String, Object>();
		desc.put("UPnP.device.UDN", udn);
		desc.put("UPnP.device.type", "urn:schemas-upnp-org:device:Basic:1");
		desc.put("UPnP.device.friendlyName", friendlyName);
		desc.put("UPnP.device.manufacturer", "Test");
		desc.put("UPnP.device.modelName", "Test model");
		desc.put("DEVICE_CATEGORY", new String[] { "UPnP" });
		// The registration properties copy the descriptions and add UPnP.export, which marks the
		// device for export.
		Hashtable<String, Object> props = new Hashtable<String, Object>(desc);
		props.put("UPnP.export", "true");
		Class<?> serviceType = Program.type("org.osgi.service.upnp.UPnPService");
		Object device = Program.implement("org.osgi.service.upnp.UPnPDevice", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getDescriptions":
					return desc;
				case "getServices":
					// An empty array of the UPnPService type rather than null, for a device with
					// no services.
					return Array.newInstance(serviceType, 0);
				default:
					return null;
			}
		});
		// Registered through the test bundle's context and returned, so callers can unregister in
		// finally.
		return Program.bundle().getBundleContext().registerService("org.osgi.service.upnp.UPnPDevice", device, props);
	}

	@Test
	public void exportedDeviceIsImported() throws Exception {
		ServiceRegistration<?> reg = export(UDN, "Loopback test device");
		try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
			// Sends multicast through the loopback interface only, so the search never leaves the
			// machine.
			socket.setInterface(InetAddress.getByName("127.0.0.1"));
			// Each receive waits at most 2 s; a timeout sends the search again within the 30 s
			// loop.
			socket.setSoTimeout(2000);
			// ST names the UDN as the search target, so the answer expected is the one for this
			// device. The request is plain HTTP-over-UDP text with CRLF line ends.
			byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
				+ "MX: 1\r\nST: " + UDN + "\r\n\r\n").getBytes("US-ASCII");
			String location = null;
			long end = System.currentTimeMillis() + 30000;
			while (location == null && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
				try {
					byte[] buf = new byte[2048];
					DatagramPacket answer = new DatagramPacket(buf, buf.length);
					socket.receive(answer);
					for (String line : new String(buf, 0, answer.getLength(), "US-ASCII").split("\r\n")) {
						if (line.toUpperCase().startsWith("LOCATION:")) {
							// Skips the 9 characters of LOCATION: and trims spaces; the header
							// name is matched case-insensitively.
							location = line.substring(9).trim();
						}
					}
				} catch (SocketTimeoutException e) {
					// ask again
				}
			}
			assertNotNull("no answer to the search", location);
			// The description must be served on the loopback address, at the port the exporter
			// picked.
			assertTrue(location, location.startsWith("http://127.0.0.1:"));
			try (InputStream in = new URL(location).openStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Copies the body until read returns -1 at end of stream.
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				assertTrue(body.toString("UTF-8").contains("Loopback test device"));
			}
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void friendlyNameWithMarkupCharactersStaysWellFormedInTheDescription() throws Exception {
		final String udn = "uuid:loopback-test-device-2";
		// The name holds an ampersand and angle brackets, which must be escaped for the
		// description to stay well-formed XML.
		ServiceRegistration<?> reg = export(udn, "Tom & Jerry <2>");
		try {
			// the description address that the SSDP answers carry: <http root>description/<encoded UDN>/DCPD.XML
			Class<?> shared = Program.type("com.zalnoren.mbs.impl.services.upnp.util.Shared");
			// encode is a static method invoked through reflection.
			String path = "description/" + shared.getMethod("encode", String.class).invoke(null, udn) + "/DCPD.XML";
			Document doc = null;
			for (long end = System.currentTimeMillis() + 30000; doc == null && System.currentTimeMillis() < end; ) {
				// httpServer is read again on each try because it may still be null; the null then
				// makes the call throw, and that is caught below.
				Object server = shared.getField("httpServer").get(null);
				try (InputStream in = new URL(Program.call(server, "getRoot", InetAddress.getByName("127.0.0.1")) + path).openStream()) {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} catch (IOException | NullPointerException e) {
					// not exported or not started yet
					Thread.sleep(200);
				}
			}
			assertNotNull("no description served", doc);
			// The parser decodes the escaped characters, so the element's text equals the original
			// name.
			assertEquals("Tom & Jerry <2>", doc.getElementsByTagName("friendlyName").item(0).getTextContent());
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void peripheralObserverWithoutConfigurationHasNoLimit() throws Exception {
		Object observer = Program.service("org.osgi.service.cm.ManagedService", "(service.pid=peripheral.observer.upnp.config)");
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// A peripheral count of 2 first, so the null update below has a limit to clear.
		props.put("upnp.observer.peripheral.count", 2);
		Program.call(observer, "updated", props);
		// the configuration is deleted: no dictionary
		Program.call(observer, "updated", (Object) null);
		Field counter = observer.getClass().getDeclaredField("periphCounter");
		counter.setAccessible(true);
		// The counter field is read by reflection; -1 stands for no limit.
		assertEquals(-1, counter.getInt(observer));
	}
}
