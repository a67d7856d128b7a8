/*
 * Checks the RTSP proxy classes by reflection, using class names under PKG. It covers reading a
 * request and rewriting its Transport header before writing it out, refusing a missing Transport,
 * copying a response so that header changes stay on the copy, and opening a session's connection
 * to the port named by the camera's rtsp.port property. Message texts are built as ISO-8859-1
 * bytes with CRLF line ends and a blank line closing the headers.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/** The RTSP proxy's reading of client requests and of their Transport headers (330). */
public class RTSPMessagesTest {

	/**
	 * Package prefix for the classes looked up by name; the trailing dot lets a simple class name
	 * be appended.
	 */
	private static final String PKG = "com.zalnoren.mbs.impl.services.cameras.rtsp.";

	@Test
	public void setupRequestIsReadAndItsTransportRewritten() throws Exception {
		final InputStream in = new ByteArrayInputStream(("SETUP rtsp://127.0.0.1/cameras/1/track1 RTSP/1.0\r\nCSeq: 3\r\n"
				+ "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// readRequestMessage is a static method that reads the request line and headers from the
		// stream.
		final Object request = Program.type(PKG + "Utils").getMethod("readRequestMessage", InputStream.class).invoke(null, in);
		assertEquals("SETUP", Program.call(request, "getMethod"));
		assertEquals("3", Program.call(request, "getSequence"));
		final Object info = Program.type(PKG + "Utils").getMethod("parseTransport", String.class)
				.invoke(null, Program.call(request, "getHeaderValue", "transport"));
		// The client ports 5000-5001 from the request are replaced by 12000 and 12001, and
		// generateHeader must render them as client_port=12000-12001.
		Program.call(info, "setClientRTPPort", 12000);
		Program.call(info, "setClientRTCPPort", 12001);
		Program.call(request, "addHeader", "Transport", Program.call(info, "generateHeader"));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write is a static method that takes the stream and the request.
		Program.type(PKG + "RTSPMessageRequest").getMethod("write", java.io.OutputStream.class, request.getClass()).invoke(null, out, request);
		final String sent = out.toString("ISO-8859-1");
		assertEquals(true, sent.startsWith("SETUP rtsp://127.0.0.1/cameras/1/track1 RTSP/1.0\r\n"));
		assertEquals(true, sent.contains("Transport: RTP/AVP;unicast;client_port=12000-12001\r\n"));
	}

	@Test
	public void theSessionConnectsToTheRtspPortOfTheCamera() throws Exception {
		try (final ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// the camera's RTSP port is set apart from its video URL, which names none that listens
			final Map<String, Object> props = new HashMap<String, Object>();
			// The port is given as a String property, and the video URL below names port 1, so a
			// connection reaching this ServerSocket shows that rtsp.port was used.
			props.put("rtsp.port", String.valueOf(camera.getLocalPort()));
			final Object cam = Program.implement("com.zalnoren.mbs.services.cameras.Camera",
					(proxy, method, args) -> "getProperties".equals(method.getName()) ? props : null);
			final Object session = Program.type(PKG + "RTSPSession").getConstructor(Program.type(PKG + "RTSPClientHandler"),
					String.class, Program.type("com.zalnoren.mbs.services.cameras.Camera"), URL.class, URL.class)
					.newInstance(null, "test", cam, new URL("rtsp://127.0.0.1/cameras/1"), new URL("rtsp://127.0.0.1:1/video"));
			try {
				Program.call(session, "openRTSPProxyRequest");
				// accept blocks until the session connects, so the test finishes only once the
				// connection has reached this port.
				camera.accept().close();
			} finally {
				// The session is closed even when the open call or accept throws.
				Program.call(session, "close");
			}
		}
	}

	@Test
	public void setupWithoutTransportIsAnswered461() throws Exception {
		try {
			// A null Transport value must be refused with an exception whose getCode returns 461.
			Program.type(PKG + "Utils").getMethod("parseTransport", String.class).invoke(null, (Object) null);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals(461, Program.call(e.getCause(), "getCode"));
		}
	}

	@Test
	public void aHeaderSetOnACopiedResponseLeavesTheCamerasResponse() throws Exception {
		final InputStream in = new ByteArrayInputStream(("RTSP/1.0 200 OK\r\nCSeq: 2\r\n"
				+ "Content-Base: rtsp://127.0.0.1/video/\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		final Object response = Program.type(PKG + "Utils").getMethod("readResponseMessage", InputStream.class).invoke(null, in);
		// The copy must own its headers: changing Content-Base on it leaves the response read from
		// the camera with its original value.
		final Object copy = Program.call(response, "copy");
		Program.call(copy, "addHeader", "Content-Base", "rtsp://127.0.0.1/cameras/1");
		assertEquals("rtsp://127.0.0.1/cameras/1", Program.call(copy, "getHeaderValue", "Content-Base"));
		assertEquals("rtsp://127.0.0.1/video/", Program.call(response, "getHeaderValue", "Content-Base"));
	}
}
