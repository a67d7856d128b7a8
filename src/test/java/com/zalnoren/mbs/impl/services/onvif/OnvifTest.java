/*
 * Exercises the ONVIF services of the running program from outside, mostly through reflection and
 * the Program helpers. Class setup sets the system properties the core reads and starts two local
 * servers: an HTTP camera that records its requests, and an ONVIF camera that accepts one user.
 * Devices, connections and services are built with Program.implement, so each provider sees only
 * the answers its handler gives. Providers are picked from the registry by implementation class
 * name. The console tests that log in successfully log out in finally, because a logged-in camera
 * would otherwise stay listed for later tests.
 */
package com.zalnoren.mbs.impl.services.onvif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The ONVIF parts: the device-abstraction adapter, the certificate verification plugin and the device items
 * providers against stand-in devices, and the ONVIF core's console jobs (login, list, time, profiles,
 * capabilities) against a stand-in ONVIF camera, whose home device the adapter hands to the device admin.
 */
public class OnvifTest {

	/**
	 * These servers are started once in class setup and shared by every test, so state such as the
	 * HTTP camera's request list builds up across tests.
	 */
	private static Object camera;
	private static int cameraPort;
	private static Object onvifCamera;
	private static int onvifPort;

	@BeforeClass
	public static void standInCamera() throws Exception {
		// The ONVIF core reads these as system properties: serve the notifications servlet, on 127.0.0.1.
		System.setProperty("onvif.events.wsbase.notification", "true");
		System.setProperty("onvif.notifications.server", "127.0.0.1");
		System.setProperty("onvif.discovery.server", "127.0.0.1");
		// The ports are read back after construction rather than fixed, and every URL and login
		// command is built from them.
		camera = Program.type("standin.camera.HttpCamera").getConstructor().newInstance();
		cameraPort = (Integer) Program.call(camera, "getPort");
		onvifCamera = Program.type("standin.onvif.OnvifCamera").getConstructor(String.class, String.class)
				.newInstance("admin", "secret");
		onvifPort = (Integer) Program.call(onvifCamera, "getPort");
	}

	@AfterClass
	public static void closeCamera() throws Exception {
		// AfterClass runs after all tests, whether they passed or failed, so both servers are
		// always closed.
		Program.call(camera, "close");
		Program.call(onvifCamera, "close");
	}

	/**
	 * Reads a static String field, private ones included, from the object's runtime class;
	 * get(null) works only for a static field.
	 */
	private static String constant(final Object target, final String name) throws Exception {
		final Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** A stand-in ONVIF device of the given maker and serial number, with the given services. */
	private static Object device(final String maker, final String serial, final Object... services) throws Exception {
		// getService returns the first given service that is an instance of the requested class,
		// or null when none is, so the order of the services decides which one matches first.
		return Program.implement("com.zalnoren.mbs.services.onvif.OnvifDevice", (p, m, a) -> {
			switch (m.getName()) {
			case "getManufacturer": return maker;
			case "getSerialNumber": return serial;
			case "getID": return "cam1";
			case "getAddress": return "127.0.0.1";
			case "getService":
				for (final Object service : services) {
					if (((Class<?>) a[0]).isInstance(service)) {
						return service;
					}
				}
				return null;
			default: return null;
			}
		});
	}

	private static Object connection(final boolean online, final Certificate cert) throws Exception {
		// Defaults to a non-secure connection.
		return connection(online, false, cert);
	}

	private static Object connection(final boolean online, final boolean secure, final Certificate cert) throws Exception {
		// isTrusted and isAccepted both answer false, and open appends the requested path to the
		// HTTP camera's URL, so a provider that fetches from the device reaches that server.
		return Program.implement("com.zalnoren.mbs.services.onvif.ConnectionService", (p, m, a) -> {
			switch (m.getName()) {
			case "isOnline": return online;
			case "isSecure": return secure;
			case "isTrusted": case "isAccepted": return false;
			case "getId": return "ConnectionService";
			case "getCertificates": return Collections.singletonList(cert);
			case "open": return new URL("http://127.0.0.1:" + cameraPort + a[0]).openConnection();
			default: return null;
			}
		});
	}

	/**
	 * Returns the first registration of the interface whose implementation class has exactly the
	 * given name. It returns null when none matches, and also when nothing is registered, because
	 * getAllServiceReferences then gives null.
	 */
	private static Object service(final String iface, final String impl) throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			final Object s = Program.context().getService(refs[i]);
			if (s.getClass().getName().equals(impl)) {
				return s;
			}
		}
		return null;
	}

	/** The protocol adapter whose info is named ONVIF, or null. */
	private static Object onvifAdapter() throws Exception {
		// Several protocol adapters may be registered, so the adapter is chosen by the name in its
		// info, not by its class.
		final ServiceReference<?>[] refs = Program.context()
				.getAllServiceReferences("com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter", null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			final Object adapter = Program.context().getService(refs[i]);
			if ("ONVIF".equals(Program.call(Program.call(adapter, "getInfo"), "getName"))) {
				return adapter;
			}
		}
		return null;
	}

	@Test
	public void adapterRegistersOnvifProtocol() throws Exception {
		final Object adapter = onvifAdapter();
		assertNotNull("ONVIF protocol adapter registered", adapter);
		final Object info = Program.call(adapter, "getInfo");
		assertTrue(Arrays.asList((String[]) Program.call(info, "getDeviceClasses"))
				.contains("com.zalnoren.mbs.services.onvif.da.items.OnvifDiscovery"));
	}

	@Test
	public void verificationPluginChecksSerialNumberOfCertificate() throws Exception {
		final Object plugin = service("com.zalnoren.mbs.services.onvif.VerificationPlugin",
				"com.zalnoren.mbs.impl.services.onvif.BoschVerificationPluginImpl");
		assertNotNull(plugin);
		// The maker is read from the plugin's own VENDOR constant, so the device always reports
		// the vendor the plugin checks for.
		final String maker = constant(plugin, "VENDOR");
		// The certificate subject carries serial 4711: the device reporting 4711 passes, and the
		// one reporting 4712 must be refused with an IOException.
		final Certificate cert = certificate("SERIALNUMBER=4711, CN=camera");
		Program.call(plugin, "verify", device(maker, "4711"), connection(true, cert));
		try {
			Program.call(plugin, "verify", device(maker, "4712"), connection(true, cert));
			fail("a certificate of another serial number is refused");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void deviceItemsProviderGivesNoItemsForOfflineDevice() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.device.DeviceItemsProvider");
		assertNotNull(provider);
		// The DeviceService answers null to every call; because the connection is offline, the
		// provider must return null and not an empty array.
		final Object deviceService = Program.implement("com.zalnoren.mbs.services.onvif.DeviceService", (p, m, a) -> null);
		assertNull(Program.call(provider, "createDeviceClassObjects", device("maker", "1", connection(false, null)),
				deviceService, null));
	}

	/** A stand-in service of the given interface with one sub-service (one profile) of the other. */
	private static Object profiles(final String iface, final String subIface) throws Exception {
		// The sub-service answers only its profile token and the service answers only a
		// one-element list of sub-services, so a provider that makes one item per profile yields
		// exactly one.
		final Object sub = Program.implement(subIface, (p, m, a) -> "getProfileToken".equals(m.getName()) ? "profile1" : null);
		return Program.implement(iface, (p, m, a) -> "getSubServices".equals(m.getName()) ? Collections.singletonList(sub) : null);
	}

	@Test
	public void mediaProviderGivesOneItemPerProfile() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.media.MediaItemsProvider");
		final Object[] items = (Object[]) Program.call(provider, "createDeviceClassObjects", device("maker", "1", connection(true, null)),
				profiles("com.zalnoren.mbs.services.onvif.MediaService", "com.zalnoren.mbs.services.onvif.MediaSubService"), null);
		assertEquals(1, items.length);
	}

	@Test
	public void ptzProviderGivesOneItemPerProfile() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.ptz.PtzItemsProvider");
		final Object[] items = (Object[]) Program.call(provider, "createDeviceClassObjects", device("maker", "1", connection(true, null)),
				profiles("com.zalnoren.mbs.services.onvif.PtzService", "com.zalnoren.mbs.services.onvif.PtzSubService"), null);
		assertEquals(1, items.length);
	}

	@Test
	public void certificatesProviderGivesSecureConnectionItemOnlyForHttps() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.cert.DeviceItemsProvider");
		final Object secure = connection(true, true, certificate("CN=camera"));
		// A secure connection carrying a certificate must give one item; a plain connection
		// without a certificate must give null.
		assertEquals(1, ((Object[]) Program.call(provider, "createDeviceClassObjects", device("maker", "1", secure), secure, null)).length);
		final Object plain = connection(true, false, null);
		assertNull(Program.call(provider, "createDeviceClassObjects", device("maker", "1", plain), plain, null));
	}

	@Test
	public void firmwareUpdateProviderAsksTheCameraForItsUploadPath() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus.DeviceItemsProvider");
		final Object deviceService = Program.implement("com.zalnoren.mbs.services.onvif.DeviceService", (p, m, a) -> null);
		// The maker is the provider's RCPPLUS_DEFAULT_VENDOR. The connection opens URLs on the
		// shared HTTP camera, so the single recorded request holds only while no other test makes
		// the camera fetch.
		final Object[] items = (Object[]) Program.call(provider, "createDeviceClassObjects",
				device(constant(provider, "RCPPLUS_DEFAULT_VENDOR"), "1", connection(true, null)), deviceService, null);
		assertEquals(1, items.length);
		assertEquals(1, ((java.util.List<?>) Program.call(camera, "getRequests")).size());
	}

	@Test
	public void eventsProviderGivesEventServiceItem() throws Exception {
		final Object provider = service("com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider",
				"com.zalnoren.mbs.impl.services.onvif.da.provider.events.EventsItemsProvider");
		// Only the pull-point subscription service is passed among the device's services; it gives
		// event properties with an empty topic set.
		final Object events = Program.implement("com.zalnoren.mbs.services.onvif.OnvifService",
				(p, m, a) -> "getId".equals(m.getName()) ? "EventsService" : null);
		final Object properties = Program.implement("com.zalnoren.mbs.services.onvif.data.EventProperties",
				(p, m, a) -> "getTopicSet".equals(m.getName()) ? Collections.emptyMap() : null);
		final Object pullPoint = Program.implement("com.zalnoren.mbs.services.onvif.PullPointSubscriptionService",
				(p, m, a) -> "getEventProperties".equals(m.getName()) ? properties : null);
		final Object[] items = (Object[]) Program.call(provider, "createDeviceClassObjects",
				device("maker", "1", connection(true, null), pullPoint), events, null);
		assertTrue(items.length > 0);
		// The event service item must come last and is matched by its class-name suffix.
		assertTrue(items[items.length - 1].getClass().getName().endsWith(".EventServiceFI"));
	}

	@Test
	public void commandsListDevicesAndRefuseUnknownDevice() throws Exception {
		final String list = Program.command("onvif.list");
		// The listing must hold neither "Unknown" nor any exception text, whether or not a device
		// is logged in.
		assertTrue(list, !list.contains("Unknown") && !list.toLowerCase().contains("exception"));
		final String time = Program.command("onvif.time nosuchcamera");
		assertTrue(time, time.contains("The specified device is not connected"));
	}

	@Test
	public void loginToSomethingThatIsNoOnvifDeviceFails() throws Exception {
		// The HTTP camera answers HTTP but is not an ONVIF device, so the login must end with the
		// connect error rather than an exception.
		final String out = Program.command("onvif.login 127.0.0.1:" + cameraPort + " user secret");
		assertTrue(out, out.contains("Unable to connect ONVIF device"));
	}

	@Test
	public void loginToOnvifCameraListsItAndReadsItsClock() throws Exception {
		final String id = "Standin-Cam_One-SN0001";
		// the camera's clock: 2021-03-04 05:06:07 UTC, running on from there
		final java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		// clear() zeroes every field, milliseconds included, so the camera's clock starts exactly
		// at the set second.
		utc.clear();
		utc.set(2021, java.util.Calendar.MARCH, 4, 5, 6, 7);
		Program.call(onvifCamera, "setTime", utc.getTimeInMillis());
		final String login = Program.command("onvif.login 127.0.0.1:" + onvifPort + " admin secret");
		try {
			assertTrue(login, login.contains("Successful login") && login.contains(id));
			final String list = Program.command("onvif.list");
			assertTrue(list, list.contains(id) && list.contains("Cam One"));
			final String time = Program.command("onvif.time " + id);
			// The expected text is formatted to the minute in the JVM's default time zone;
			// startsWith allows for the seconds the camera clock runs on during the test.
			final String expected = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(utc.getTimeInMillis()));
			assertTrue(time + " is not " + expected, time.startsWith(expected));
			final String profiles = Program.command("onvif.listprofiles " + id);
			assertTrue(profiles, profiles.contains("profile1"));
			final String caps = Program.command("onvif.cap " + id);
			// Checks one reported capability from each of three groups, with both true and false
			// values.
			assertTrue(caps, caps.contains("RTP_TCP = true") && caps.contains("TLS1.2 = false") && caps.contains("UsernameToken = true"));
		} finally {
			// Logging out leaves the camera unlisted, which the wrong-password test relies on when
			// it expects "No devices".
			Program.command("onvif.logout " + id);
		}
	}

	@Test
	public void loggedInOnvifCameraBecomesHomeDeviceOfTheAdapter() throws Exception {
		final String id = "Standin-Cam_One-SN0001";
		assertTrue(Program.command("onvif.login 127.0.0.1:" + onvifPort + " admin secret").contains("Successful login"));
		try {
			final Object adapter = onvifAdapter();
			final long end = System.currentTimeMillis() + 20000;
			// The adapter takes in the logged-in camera asynchronously, so getDevice is polled for
			// up to 20 seconds.
			while (Program.call(adapter, "getDevice", id) == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertNotNull("home device of the camera", Program.call(adapter, "getDevice", id));
			// the device admin takes it in, with the capabilities the camera reported, and gives it its items
			final String path = "/m2m/dm/devices/da:device:ONVIF:" + id;
			String body = "";
			for (int i = 0; i < 200 && !body.contains("MediaService"); i++, Thread.sleep(100)) {
				body = String.valueOf(Program.http("GET", path + "/items", null, Program.login())[1]);
			}
			assertTrue(body, body.contains("MediaService"));
			body = String.valueOf(Program.http("GET", path, null, Program.login())[1]);
			// The media capabilities must appear as a single property holding the list in its
			// string form.
			assertTrue(body, body.contains("\"onvif.Capabilities.Media\":\"[RTP_TCP, RTP_RTSP_TCP]\""));
		} finally {
			Program.command("onvif.logout " + id);
		}
	}

	@Test
	public void loginToOnvifCameraWithWrongPasswordIsRefused() throws Exception {
		final String out = Program.command("onvif.login 127.0.0.1:" + onvifPort + " admin wrong");
		// The output must name both the failed connect and the authorization failure.
		assertTrue(out, out.contains("Unable to connect ONVIF device") && out.contains("not Authorized"));
		// A refused login must leave no device listed; this also depends on every earlier
		// successful login having been undone.
		assertTrue(Program.command("onvif.list").contains("No devices"));
	}

	/**
	 * The timeout fails the test instead of letting it hang; even a body that is no notification
	 * must get status 200 and "Done".
	 */
	@Test(timeout = 60000)
	public void notificationsServletAnswersEvenANonNotification() throws Exception {
		final Object[] answer = Program.http("POST", "/notifications", "<nothing/>", null);
		assertEquals(200, answer[0]);
		assertEquals("Done", String.valueOf(answer[1]).trim());
	}

	/** A self-signed certificate with the given subject, made by the JDK's keytool. */
	private static Certificate certificate(final String dn) throws Exception {
		// createTempFile makes an empty file, so it is deleted to let keytool create a new
		// keystore at that path.
		final File store = File.createTempFile("onvif", ".p12");
		store.delete();
		// Generates a 2048-bit RSA key pair in a PKCS12 store, valid for two days, under alias
		// "cam"; merging stderr into stdout keeps a single output stream.
		final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-keysize", "2048", "-alias", "cam", "-dname", dn, "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
				.redirectErrorStream(true).start();
		// waitFor with a timeout returns false if keytool runs past 60 seconds, so the test fails
		// instead of hanging; exitValue is read only after that.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "secret1".toCharArray());
		}
		// The certificate is already loaded in memory, so the store file can be deleted before it
		// is returned.
		store.delete();
		return ks.getCertificate("cam");
	}
}
