/*
 * Drives the cameras bundle end to end. One camera server object is created before all tests, and
 * its port is shared through static fields. Cameras of driver 1 are added with the cameras.add
 * console command and pointed at that port. The tests then check the console output, the requests
 * the camera received, the control servlet's proxied image, the image provider items and the
 * device admin's REST view. Two tests serve one chunked HTTP/1.1 answer from a loopback
 * ServerSocket to check both HttpConnection types, and the last feeds status events straight into
 * an ONVIF motion handler.
 */
package com.zalnoren.mbs.impl.services.cameras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The cameras commands and control servlet, with the generic driver against a stand-in camera on 127.0.0.1;
 * the camera items (323_items) that the cameras' home devices carry.
 */
public class CamerasTest {

	/**
	 * Camera server object shared by every test; addCamera points each new camera at it, and tests
	 * read back what it received through its getRequests method.
	 */
	private static Object camera;
	/**
	 * Port the camera object listens on, read once through its getPort method; every camera
	 * address and every expected URL is built from it.
	 */
	private static int port;

	@BeforeClass
	public static void standInCamera() throws Exception {
		// Instantiated reflectively by class name through its public no-argument constructor.
		camera = Program.type("standin.camera.HttpCamera").getConstructor().newInstance();
		port = (Integer) Program.call(camera, "getPort");
	}

	/** Adds a camera of the generic driver (id 1 in the drivers list) and returns its id. */
	private static String addCamera() throws Exception {
		final String out = Program.command("cameras.add 1 address=127.0.0.1:" + port
				+ " generic.image.url=/image.jpg generic.ptz.up.url=/ptz/up");
		// The identifier is taken from the command's output text; if the pattern is missing, the
		// assertion fails with the whole output as its message.
		final Matcher m = Pattern.compile("New camera identifier: (\\d+)").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	@Test
	public void addedCameraGivesTheImageUrlOfItsAddress() throws Exception {
		final String id = addCamera();
		// The list shows the camera's status and its driver name with version, and the spacing
		// between those columns is matched exactly.
		assertTrue(Program.command("cameras.list").contains("online   Generic(1.0)"));
		assertTrue(Program.command("cameras.giu " + id + " false image.format=jpeg")
				.contains("http://127.0.0.1:" + port + "/image.jpg?image.format=jpeg"));
	}

	@Test
	public void theCameraCommandsDoNotPrintThePassword() throws Exception {
		// The user and password given here must show as address@user in the list and as
		// password=*** in the info, while the password text itself appears in neither.
		final String out = Program.command("cameras.add 1 address=127.0.0.1:" + port
				+ " user=viewer password=cam-pw-4711 generic.image.url=/image.jpg");
		final Matcher m = Pattern.compile("New camera identifier: (\\d+)").matcher(out);
		assertTrue(out, m.find());
		final String list = Program.command("cameras.list");
		assertTrue(list, list.contains("127.0.0.1:" + port + "@viewer"));
		assertFalse(list, list.contains("cam-pw-4711"));
		final String info = Program.command("cameras.info " + m.group(1));
		assertTrue(info, info.contains("password=***"));
		assertFalse(info, info.contains("cam-pw-4711"));
	}

	@Test
	public void moveSendsThePtzRequestToTheCamera() throws Exception {
		final String id = addCamera();
		// The only check is that the camera then received a GET on the up path configured in
		// addCamera.
		Program.command("cameras.move " + id + " up 0");
		// getRequests holds the request lines the camera received, matched here including the
		// HTTP/1.1 version.
		assertTrue(((List<?>) Program.call(camera, "getRequests")).contains("GET /ptz/up HTTP/1.1"));
	}

	/** The session cookie of a new user, logged in at the HTTP extender's login servlet. */
	private static String login() throws Exception {
		Object handler = null;
		// The user admin handler service is polled up to 100 times at 100 ms, about 10 seconds,
		// because it may not be registered yet when the test starts.
		for (int i = 0; i < 100 && handler == null; i++, Thread.sleep(100)) {
			handler = Program.service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
		}
		// Fixed user name and password, sent again by the login form below.
		Program.call(handler, "createUser", "cameras-test", "secret");
		// the servlet asks the policy admin whether the user may use the camera
		Program.command("policy.create -f -t perms -id all-cameras-test"
				+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
		// A useradmin policy for the new user is created and, on the next line, given the
		// permission set created above, so the user holds AllPermission.
		Program.command("policy.create -i -t useradmin -id cameras-test {name:'cameras-test',description:'cameras'}");
		Program.command("policy.sp -t useradmin -id cameras-test -m all-cameras-test@perms");
		// The HTTP extender's ManagedService is looked up by its PID and fed new properties
		// directly, so that of the four registrations only the login servlet is switched on;
		// refs[0] expects the service to exist.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("registerLoginServlet", true);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", false);
		Program.call(Program.context().getService(refs[0]), "updated", props);
		// Redirects are not followed, so the 302 and its Set-Cookie header stay visible to the
		// test.
		final HttpURLConnection c = (HttpURLConnection) new URL(base() + "/system/http/login").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			// Form fields u and p carry the credentials; referer=%2F is the URL-encoded '/'.
			out.write("u=cameras-test&p=secret&referer=%2F".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, c.getResponseCode());
		// Only the name=value part before the first ';' is kept, dropping cookie attributes, so it
		// can be sent back as a Cookie request header.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static String base() throws Exception {
		// The port comes from the framework property org.osgi.service.http.port; the host is
		// always the loopback address.
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	@Test
	public void controlServletProxiesTheCameraImage() throws Exception {
		final String id = addCamera();
		// The servlet path ends with the camera id and carries the same image.format option used
		// by the other tests.
		final HttpURLConnection con = (HttpURLConnection) new URL(base() + "/camerasManager/image/" + id
				+ "?image.format=jpeg").openConnection();
		// The session cookie from login identifies the user that the servlet checks with the
		// policy admin.
		con.setRequestProperty("Cookie", login());
		assertEquals(200, con.getResponseCode());
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			// Copies the body byte by byte until read returns -1 at the end of the stream.
			for (int b = in.read(); b != -1; b = in.read()) {
				body.write(b);
			}
		}
		// The bytes must equal the camera class's static IMAGE field, read reflectively, so the
		// servlet passed the image through unchanged.
		assertArrayEquals((byte[]) Program.type("standin.camera.HttpCamera").getField("IMAGE").get(null), body.toByteArray());
	}

	/** An image provider item of the cameras' home devices (all of them show the stand-in camera). */
	private static Object imageProvider() throws Exception {
		// Polls up to 150 rounds of 100 ms, about 15 seconds, until an ImageProvider service
		// exists; the first reference found is used.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context()
					.getAllServiceReferences("com.zalnoren.mbs.services.cameras.da.items.ImageProvider", null);
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no image provider item");
	}

	@Test
	public void theImageProviderItemGivesTheCameraImageUrl() throws Exception {
		addCamera();
		// Option values are given as Strings; the next test shows that a Long width is refused.
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("image.format", "jpeg");
		props.put("width", "640");
		final String url = (String) Program.call(imageProvider(), "getImageURL", false, props);
		// Only the prefix up to '?' and the presence of image.format=jpeg are checked, so width
		// may appear anywhere in the query.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + port + "/image.jpg?") && url.contains("image.format=jpeg"));
	}

	@Test
	public void anImageWidthOfAnotherTypeIsRefused() throws Exception {
		addCamera();
		final Map<String, Object> props = new HashMap<String, Object>();
		// 640L is a Long, while the image options in the test above are Strings.
		props.put("width", 640L);
		try {
			Program.call(imageProvider(), "getImageURL", false, props);
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException
					&& e.getCause().getMessage().contains("Invalid type for value of property width"));
		}
	}

	@Test
	public void proxyUrlNamesTheAddressAndPortThatServe() throws Exception {
		final String id = addCamera();
		// giu with true asks for the proxy URL, which must name the mbs.http.address host and the
		// HTTP port, followed by the /camerasManager/ path.
		final String out = Program.command("cameras.giu " + id + " true image.format=jpeg");
		assertTrue(out, out.contains("//" + Program.context().getProperty("mbs.http.address") + ":"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/camerasManager/"));
	}

	@Test
	public void theDeviceClassesOfTheCamerasAreExported() throws Exception {
		// the device access core loads a device class only from the bundle that exports its package
		final org.osgi.service.packageadmin.PackageAdmin packages = (org.osgi.service.packageadmin.PackageAdmin) Program
				.context().getService(Program.context().getServiceReference("org.osgi.service.packageadmin.PackageAdmin"));
		// Each of the three packages must be exported by the bundle under test, as PackageAdmin
		// reports it.
		for (final String name : new String[] { "com.zalnoren.mbs.services.cameras.hdm.deviceclasses",
				"com.zalnoren.mbs.services.hdm.deviceclasses.av", "com.zalnoren.mbs.services.hdm.deviceclasses.av.camera" }) {
			assertEquals(name, Program.bundle(), packages.getExportedPackage(name).getExportingBundle());
		}
		// so an added camera is a device of the device admin
		final String path = "/m2m/dm/devices/da:device:Cameras:" + addCamera();
		Object[] r = null;
		// Retries the GET every 100 ms, at most 100 times, until it answers 200; r[0] holds the
		// status and r[1] the body.
		for (int i = 0; i < 100 && (r == null || !r[0].equals(200)); i++, Thread.sleep(100)) {
			r = Program.http("GET", path, null, Program.login());
		}
		assertTrue(String.valueOf(r[1]), String.valueOf(r[1]).contains("\"driver\":\"Generic(1.0)\""));
	}

	@Test
	public void theOnvifConnectionReadsAChunkedAnswer() throws Exception {
		// an ONVIF device that answers the HTTP/1.1 request in chunks
		try (final ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			final Thread answer = new Thread(() -> {
				try (Socket s = device.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads and drops the request line and headers up to the blank line, so the
					// answer is written only after the whole request has arrived.
					for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
						// the request's headers
					}
					// Two chunks whose hex sizes are 5 and 3 carry '<a>b<' and '/a>' and are ended
					// by the zero chunk; joined, they give '<a>b</a>'.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml\r\nTransfer-Encoding: chunked\r\n"
							+ "Connection: close\r\n\r\n5\r\n<a>b<\r\n3\r\n/a>\r\n0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				} catch (final Exception e) {
					// the request below then fails
				}
			});
			answer.start();
			// This connection is built from the full service URL, including the ephemeral port.
			final Object connection = Program.type("com.zalnoren.mbs.impl.services.cameras.onvif.HttpConnection")
					.getConstructor(String.class).newInstance("http://127.0.0.1:" + device.getLocalPort() + "/onvif/device_service");
			// sendRequest returns a response whose getResponseData must be the joined chunks.
			assertEquals("<a>b</a>", Program.call(Program.call(connection, "sendRequest"), "getResponseData"));
			// join waits for the serving thread to end before try-with-resources closes the server
			// socket.
			answer.join();
		}
	}

	@Test
	public void theCameraHttpConnectionReadsAChunkedAnswer() throws Exception {
		// a camera that answers the HTTP/1.1 request in chunks
		try (final ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			final Thread answer = new Thread(() -> {
				try (Socket s = device.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
						// the request's headers
					}
					// Chunks of 5 and 2 bytes, 'zoom=' and '10', join to 'zoom=10'.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n"
							+ "Connection: close\r\n\r\n5\r\nzoom=\r\n2\r\n10\r\n0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				} catch (final Exception e) {
					// the request below then fails
				}
			});
			answer.start();
			// This HttpConnection takes host, port and path as separate arguments instead of one
			// URL.
			final Object connection = Program.type("com.zalnoren.mbs.services.cameras.util.HttpConnection")
					.getConstructor(String.class, int.class, String.class).newInstance("127.0.0.1", device.getLocalPort(), "/param?zoom");
			assertEquals("zoom=10", Program.call(Program.call(connection, "sendRequest"), "getContentAsString"));
			answer.join();
		}
	}

	@Test
	public void unknownCameraOrDriverIsReported() throws Exception {
		// An unknown camera id and an unknown driver id each produce a readable message in the
		// command output.
		assertTrue(Program.command("cameras.giu 999 false image.format=jpeg").contains("The camera cannot be found."));
		assertTrue(Program.command("cameras.add 99 a=b").contains("Driver identifier must be valid integer"));
	}

	@Test
	public void theOnvifMotionHandlerKeepsItsListenerWhileTheCameraIsOffline() throws Exception {
		// A Camera proxy that answers getCameraID with 7L and hashCode with 7; every other call
		// returns null.
		final Object camera = Program.implement("com.zalnoren.mbs.services.cameras.Camera", (p, m, a) ->
				m.getName().equals("getCameraID") ? (Object) 7L : m.getName().equals("hashCode") ? 7 : null);
		final List<Object> motions = new ArrayList<Object>();
		// The listener records the getState value of each motion call's first argument and answers
		// hashCode with 8.
		final Object listener = Program.implement("com.zalnoren.mbs.services.cameras.spi.CameraMotionListener", (p, m, a) -> {
			if (m.getName().equals("motion")) {
				motions.add(Program.call(a[0], "getState"));
			}
			return m.getName().equals("hashCode") ? 8 : null;
		});
		final Object handler = Program.type("com.zalnoren.mbs.impl.services.cameras.onvif.motion.MotionDetectionHandler")
				.getConstructors()[0].newInstance(Program.bundle().getBundleContext(), camera, null);
		Program.call(handler, "setCameraMotionListener", listener);
		final Class<?> constants = Program.type("com.zalnoren.mbs.services.cameras.CameraConstants");
		// Sends an offline status event and then an online one on the cameras status topic; the
		// listener set before them must still be there afterwards.
		for (final String status : new String[] { "CAMERA_STATUS_OFFLINE", "CAMERA_STATUS_ONLINE" }) {
			final Map<String, Object> props = new HashMap<String, Object>();
			props.put("camera.status", constants.getField(status).get(null));
			Program.call(handler, "handleEvent", Program.type("org.osgi.service.event.Event")
					.getConstructor(String.class, Map.class).newInstance("com/zalnoren/mbs/services/cameras/status", props));
		}
		// A motion state of true must reach the listener exactly once, with state 1.
		Program.call(handler, "handleMotionState", true);
		assertEquals(Collections.singletonList(1), motions);
	}
}
