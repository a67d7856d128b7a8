package com.zalnoren.mbs.impl.services.upnp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import java.lang.reflect.Array;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * UPnP (433_upnp) on 127.0.0.1: the export manager answers an SSDP search for an exported device
 * with its description's location, and serves the description over HTTP.
 */
public class UPnPLoopbackTest {

	private static final String UDN = "uuid:loopback-test-device-1";

	@Test
	public void exportedDeviceIsImported() throws Exception {
		BundleContext bc = Program.bundle().getBundleContext();
		Hashtable<String, Object> desc = new Hashtable<String, Object>();
		desc.put("UPnP.device.UDN", UDN);
		desc.put("UPnP.device.type", "urn:schemas-upnp-org:device:Basic:1");
		desc.put("UPnP.device.friendlyName", "Loopback test device");
		desc.put("UPnP.device.manufacturer", "Test");
		desc.put("UPnP.device.modelName", "Test model");
		desc.put("DEVICE_CATEGORY", new String[] { "UPnP" });
		// The props are a copy, so UPnP.export is a service property and not part of the device's
		// descriptions.
		Hashtable<String, Object> props = new Hashtable<String, Object>(desc);
		props.put("UPnP.export", "true");
		Class<?> serviceType = Program.type("org.osgi.service.upnp.UPnPService");
		Object device = Program.implement("org.osgi.service.upnp.UPnPDevice", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getDescriptions":
					return desc;
				case "getServices":
					// The array must have the UPnPService element type, because a plain Object[]
					// would fail the cast to the declared return type.
					return Array.newInstance(serviceType, 0);
				default:
					return null;
			}
		});
		ServiceRegistration<?> reg = bc.registerService("org.osgi.service.upnp.UPnPDevice", device, props);
		try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
			socket.setInterface(InetAddress.getByName("127.0.0.1"));
			// receive gives up after 2 s so the search can be sent again, for at most 30 s in all.
			socket.setSoTimeout(2000);
			// ST is the device's UDN, so only that device answers. MX 1 lets the responder wait up
			// to 1 s before answering.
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
							// 9 is the length of "LOCATION:".
							location = line.substring(9).trim();
						}
					}
				} catch (SocketTimeoutException e) {
					// ask again
				}
			}
			assertNotNull("no answer to the search", location);
			assertTrue(location, location.startsWith("http://127.0.0.1:"));
			try (InputStream in = new URL(location).openStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				assertTrue(body.toString("UTF-8").contains("Loopback test device"));
			}
		} finally {
			reg.unregister();
		}
	}
}
