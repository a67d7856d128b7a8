/*
 * Drives the system, network, date-time, remote-access, UPnP, cloud-token and transcoder REST
 * resources of the running framework over HTTP with a logged-in session. It also checks the
 * dispatchers that republish service events under REST topics. Class setup registers a proxy UPnP
 * device before any test runs, and class teardown withdraws every registration kept in regs. Every
 * request goes through http, which returns the status and the body as a pair. Several tests poll
 * in 100 ms steps because configuration is applied and services come up on other threads; the
 * bounded loops turn a state that is never reached into an assertion failure instead of a hang.
 */
package com.hg.osgi.fwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The framework's REST resources of parts 044-049 and 056 on 127.0.0.1, the dispatchers that send the
 * services' events on to the REST clients, and the camera transcoder of part 052 with its console commands
 * (turned on by a system property). The HTTPS admin is part 099's, configured by conf/cm (its keystore is
 * made under target/); a UPnP device and GStreamer's launcher are stand-ins here.
 */
public class SystemRestTest {

	/**
	 * Canonical lowercase 8-4-4-4-12 hex form; String.matches must cover the whole body, so an
	 * error answer passes only when its body is the bare id with no quotes or other text.
	 */
	private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	/**
	 * Static because the JUnit class hooks that fill and empty it are static; everything added by
	 * register is unregistered once after all tests.
	 */
	private static final List<ServiceRegistration<?>> regs = new ArrayList<ServiceRegistration<?>>();

	/**
	 * Runs once before the first test, so the property and the device exist for every test in the
	 * class.
	 */
	@BeforeClass
	public static void registerStandIns() throws Exception {
		// read when the GStreamer process service is made, at the program's start
		System.setProperty("gstreamerRecordCommandsIsEnabled", "true");
		// The upnpdevices resource filters on these properties: the friendly name is matched and
		// modelNumber v1.3 is compared with the requested number, so 1.2 keeps the device and 1.4
		// drops it.
		final Hashtable<String, Object> device = new Hashtable<String, Object>();
		device.put("UPnP.device.friendlyName", "Test Lamp");
		device.put("UPnP.device.manufacturer", "Test");
		device.put("UPnP.device.modelName", "Lamp");
		device.put("UPnP.device.UDN", "uuid:test-lamp");
		device.put("UPnP.device.type", "urn:schemas-upnp-org:device:Lamp:1");
		device.put("UPnP.device.modelNumber", "v1.3");
		// Every interface method except hashCode and equals returns null, so the device is
		// described only by its registration properties.
		register("org.osgi.service.upnp.UPnPDevice", (proxy, m, args) -> null, device);
	}

	/** Registers a stand-in of the interface, answered by the handler but for hashCode and equals. */
	private static void register(final String iface, final InvocationHandler answers, final Hashtable<String, Object> props)
			throws Exception {
		// The wrapper answers hashCode and equals itself; a handler returning null for hashCode
		// would make the proxy throw when it unboxes the result to int.
		regs.add(Program.context().registerService(iface, Program.implement(iface, (proxy, m, args) -> {
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (m.getName().equals("equals")) {
				// Equal only to the very same proxy, which keeps equals consistent with the
				// identity hash code above.
				return proxy == args[0];
			}
			return answers.invoke(proxy, m, args);
		}), props));
	}

	@AfterClass
	public static void unregisterStandIns() {
		// Runs after all tests of the class, in registration order.
		for (final ServiceRegistration<?> reg : regs) {
			reg.unregister();
		}
	}

	/**
	 * Logs in again for each call and sends the returned cookie; element 0 of the result is the
	 * status as an Integer and element 1 is the body.
	 */
	private static Object[] http(final String method, final String path, final String body) throws Exception {
		return Program.http(method, path, body, Program.login());
	}

	@Test
	public void dateConfigurationIsReadAndAnUnknownZoneRefused() throws Exception {
		// a good one would set the machine's clock and zone: only one the converter refuses is sent
		final String zone = "\"systemid\":\"" + java.util.TimeZone.getDefault().getID() + "\"";
		// The JVM's default zone id is expected in the answer, so the framework's zone is taken to
		// be the JVM's.
		final Object[] read = http("GET", "/v1/system/dateconfiguration", null);
		assertEquals(read[1].toString(), 200, read[0]);
		assertTrue(read[1].toString(), read[1].toString().contains(zone));
		final Object[] r = http("PUT", "/v1/system/dateconfiguration", "{\"systemid\":\"No/Such_Zone\"}");
		// Any 4xx or 5xx status passes; the read that follows proves the refused PUT left the zone
		// as it was.
		assertTrue(r[1].toString(), (Integer) r[0] >= 400);
		assertTrue(http("GET", "/v1/system/dateconfiguration", null)[1].toString().contains(zone));
	}

	@Test
	public void ntpServersAndTimeZonesComeFromSystemFilesOrAnErrorId() throws Exception {
		// the servers are the system's /etc/ntp.conf: without it the answer is an error id to find in the log
		final boolean listed = new File("/etc/ntp.conf").exists();
		// Both paths depend on the same file and share one expectation: 200 when it exists,
		// otherwise 400 with a bare error id as the body.
		for (final String path : new String[] { "/v1/system/ntpserver", "/v1/system/availablentpservers" }) {
			final Object[] r = http("GET", path, null);
			assertEquals(r[1].toString(), listed ? 200 : 400, r[0]);
			assertTrue(r[1].toString(), listed || r[1].toString().matches(UUID));
		}
		// the zones are those of the bundle's windowsZones.xml whose file the walk of the system's posix
		// zoneinfo meets (it follows no links), each named by the group comment above it
		final Path posix = Paths.get("/usr/share/zoneinfo/posix");
		// Both checks use NOFOLLOW_LINKS to match the walk: if Europe or Berlin is a symbolic
		// link, the zone is expected to be absent from the listing.
		final boolean berlin = Files.isDirectory(posix.resolve("Europe"), LinkOption.NOFOLLOW_LINKS)
				&& Files.isRegularFile(posix.resolve("Europe/Berlin"), LinkOption.NOFOLLOW_LINKS);
		final Object[] zones = http("GET", "/v1/system/availabletimezones", null);
		final String listing = zones[1].toString();
		assertEquals(listing, Files.isDirectory(posix) ? 200 : 400, zones[0]);
		// Compares booleans: the zone id and its group label must both appear when berlin is true
		// and must not both appear when it is false.
		assertEquals(listing, berlin, listing.contains("\"systemid\":\"Europe/Berlin\"")
				&& listing.contains("\"amsterdam.berlin.bern.rome.stockholm.vienna.label\""));
		// every group of the file is read, the last one too
		final Object reader = Program.type("com.hg.osgi.fwk.services.datetime.ReadTimeZoneXMLFile").newInstance();
		// analyze is called reflectively on the bundle's own windowsZones.xml entry; the keys are
		// the group comments with their surrounding spaces kept, as the Athens key shows.
		final Map<?, ?> groups = (Map<?, ?>) Program.call(reader, "analyze", Program.bundle().getEntry("windowsZones.xml"));
		// Exactly five groups, so a parser that drops the final group would give four.
		assertEquals(groups.toString(), 5, groups.size());
		assertTrue(groups.toString(), groups.containsKey(" (UTC+02:00) Athens, Bucharest "));
	}

	@Test
	public void ntpServerNameLongerThan255IsRefused() throws Exception {
		// Each append adds 16 characters, so 16 appends give exactly 256, one more than the limit
		// of 255.
		final StringBuilder name = new StringBuilder();
		while (name.length() < 256) {
			name.append("ntp.example.org.");
		}
		final Object[] r = http("PUT", "/v1/system/ntpserver", "{\"currentntpserver\":\"" + name + "\"}");
		// the datetime mapper (400, an error id) or the user admin's one (444) of the same exception answers
		assertTrue(r[0] + " " + r[1], r[0].equals(400) && r[1].toString().matches(UUID) || r[0].equals(444));
	}

	@Test
	public void powerSourceIsRead() throws Exception {
		final Object[] r = http("GET", "/v1/system/powersource", null);
		assertEquals(200, r[0]);
		// The whole body must be one object with a single numeric source field.
		assertTrue(r[1].toString(), r[1].toString().matches("\\{\"source\":\\d+\\}"));
	}

	/** The REST resource that SCR made of the component, once its references are there. */
	private static Object resource(final String component) throws Exception {
		ServiceReference<?>[] refs = null;
		// Tries up to 100 times, 100 ms apart (about 10 s); the null class name matches any
		// interface, and the lookup returns null while SCR has not yet registered the component.
		for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(100)) {
			refs = Program.context().getAllServiceReferences(null, "(component.name=" + component + ")");
		}
		assertNotNull(component, refs);
		// Uses the first match only; one component name is expected to give one service.
		return Program.context().getService(refs[0]);
	}

	@Test
	public void httpsIsSetWithARedirectOfHttpAndTheCertificateReset() throws Exception {
		// no secure server is configured (factory mbs.https.secure): the https state read stays off
		final Object[] read = http("GET", "/API/network/https", null);
		assertEquals(read[1].toString(), 200, read[0]);
		// Exact string comparison, so field order and spacing count.
		assertEquals("{\"enabled\":false,\"httpredirected\":false}", read[1]);
		// the certificate of the keystore that the admin's keytool makes at the start, on a pool thread
		Object[] cert = null;
		// Up to 300 reads (about 30 s), stopping once the keystore's organisation name shows up in
		// the certificate.
		for (int i = 0; i < 300 && (cert == null || !cert[1].toString().contains("Examplecorp")); i++, Thread.sleep(100)) {
			cert = http("GET", "/API/network/certificate", null);
		}
		assertTrue(cert[1].toString(), cert[1].toString().contains("\"Examplecorp Division\""));
		final Path keystore = Paths.get("target/https/keystore.pfx");
		// The reset deletes the keystore file, and the next certificate read no longer carries
		// that organisation.
		assertEquals(200, http("POST", "/API/network/certificate/reset", null)[0]);
		assertTrue(!Files.exists(keystore));
		assertTrue(!http("GET", "/API/network/certificate", null)[1].toString().contains("Examplecorp"));
		// The finally runs the console reset even when an assertion inside fails, so later tests
		// find HTTPS off; the reset's message is checked word for word.
		try {
			// a new keystore, then plain HTTP calls are sent on to https (made on a pool thread)
			assertEquals(204, http("PUT", "/API/network/https", "{\"enabled\":true,\"httpredirected\":true}")[0]);
			Object[] r = null;
			// Once redirection is on, the same plain-HTTP GET is answered 302 instead of 200,
			// which is how the loop sees the switch.
			for (int i = 0; i < 300 && (r == null || !r[0].equals(302)); i++, Thread.sleep(100)) {
				r = http("GET", "/API/network/https", null);
			}
			assertEquals(302, r[0]);
			assertTrue(Files.exists(keystore));
		} finally {
			assertTrue(Program.command("secureconn.reset").contains("The https configuration has been resetted."));
		}
		// Confirms the console reset turned off both flags.
		assertEquals("{\"enabled\":false,\"httpredirected\":false}", http("GET", "/API/network/https", null)[1]);
	}

	@Test
	public void platformHostnameIsReadAndAnEmptyOneRefused() throws Exception {
		final Object[] read = http("GET", "/v1/system/platform/hostname", null);
		assertEquals(200, read[0]);
		assertTrue(read[1].toString(), read[1].toString().contains("\"name\":"));
		// A serial number that matches nothing is read as not alive.
		assertEquals("{\"isalive\":false}", http("GET", "/v1/system/platform/isalive?serialNumber=nobody", null)[1]);
		// The body is the JSON literal null; it is refused with 400 and the next read equals the
		// first, so nothing was written.
		final Object[] empty = http("PUT", "/v1/system/platform/hostname", "null");
		assertEquals(400, empty[0]);
		assertEquals(read[1], http("GET", "/v1/system/platform/hostname", null)[1]);
	}

	@Test
	public void networkInterfacesAreListedAndAnUnknownOneRefused() throws Exception {
		final Object[] list = http("GET", "/v1/network/interfaces/", null);
		assertEquals(200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().startsWith("["));
		// online, an interface the network manager does not know is refused before anything is written
		assertEquals("{\"state\":1}", http("GET", "/v1/system/io/frontswitch", null)[1]);
		final Object[] r = http("PUT", "/v1/network/interfaces/",
				"[{\"name\":\"nosuch0\",\"ipautoconfiguration\":true,\"dnsautoconfiguration\":true}]");
		// The unknown interface is answered 500 with only an error id as the body.
		assertEquals(500, r[0]);
		assertTrue(r[1].toString(), r[1].toString().matches(UUID));
	}

	@Test
	public void ledIsReadAndAnUnknownOneIsNotFound() throws Exception {
		final Object[] led = http("GET", "/v1/system/io/leds/1", null);
		assertEquals(200, led[0]);
		assertTrue(led[1].toString(), led[1].toString().contains("\"function\":1"));
		// Led 99 does not exist and is answered 404 with a bare error id.
		final Object[] none = http("GET", "/v1/system/io/leds/99", null);
		assertEquals(404, none[0]);
		assertTrue(none[1].toString(), none[1].toString().matches(UUID));
	}

	@Test
	public void upnpDevicesAreFilteredByNameAndModelNumber() throws Exception {
		// 1.2 is below the device's model number, so the device is in the answer.
		final Object[] found = http("POST", "/v1/system/upnpdevices", "{\"friendlyname\":\"Test Lamp\",\"modelnumber\":\"1.2\"}");
		assertEquals(200, found[0]);
		assertTrue(found[1].toString(), found[1].toString().contains("\"friendlyname\":\"Test Lamp\""));
		// a model number above the device's leaves it out
		assertEquals("[]", http("POST", "/v1/system/upnpdevices", "{\"friendlyname\":\"Test Lamp\",\"modelnumber\":\"1.4\"}")[1]);
	}

	@Test
	public void remoteAccessIsReadAndAShortPasswordRefused() throws Exception {
		final Object[] read = http("GET", "/v1/remoteaccess", null);
		assertEquals(200, read[0]);
		assertTrue(read[1].toString(), read[1].toString().contains("\"active\":false"));
		// A three-character password; any status of 400 or above counts as refused, and the
		// following read must equal the first.
		final Object[] r = http("PUT", "/v1/remoteaccess", "{\"login\":\"me\",\"password\":\"abc\",\"active\":true}");
		assertTrue(r[1].toString(), (Integer) r[0] >= 400);
		assertEquals(read[1], http("GET", "/v1/remoteaccess", null)[1]);
		// the heartbeat is plain text, which Program.http does not ask for: the resource itself answers
		final Object remoteAccess = resource("com.hg.osgi.fwk.services.rest.remoteaccess.impl.RemoteAccessConfigurationRestServiceImpl");
		assertTrue(Program.call(remoteAccess, "heartbeat").toString().endsWith(":OK"));
	}

	@Test
	public void accessTokenNamesTheUserAndDeviceAndNeedsADeviceId() throws Exception {
		Program.login();
		final Object[] r = http("POST", "/API/cloud/accesstokens", "{\"deviceId\":\"dev-1\"}");
		assertEquals(r[1].toString(), 200, r[0]);
		// Keeps only the token's value: the capture takes everything between the quotes after
		// "token":.
		final String token = r[1].toString().replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
		// The token is split on dots and the middle segment is decoded as UTF-8 text, which must
		// name both the device id and the logged-in user.
		final String payload = new String(Base64.getDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(payload, payload.contains("dev-1") && payload.contains("admin"));
		final Object[] empty = http("POST", "/API/cloud/accesstokens", "{}");
		assertEquals(400, empty[0]);
		assertTrue(empty[1].toString(), empty[1].toString().contains("need at least deviceId"));
	}

	/** Posts an event on the source topic and returns the event sent on under the REST topic, or null. */
	private static Object sentOn(final String source, final String rest) throws Exception {
		// Hands the event from the event admin's delivery thread to the test thread.
		final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The handler listens only on the REST topic, so it receives the event only if a
		// dispatcher republished it.
		props.put("event.topics", rest);
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler",
				Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
					if (m.getName().equals("handleEvent")) {
						sent.add(args[0]);
					}
					return null;
				}), props);
		try {
			final HashMap<String, Object> eventProps = new HashMap<String, Object>();
			// A marker value that lets callers check that properties are carried over to the new
			// event.
			eventProps.put("value", 7);
			// postEvent delivers asynchronously, so the result is awaited below for up to 5 s;
			// null means nothing arrived under the REST topic in time.
			Program.call(Program.service("org.osgi.service.event.EventAdmin"), "postEvent", Program
					.type("org.osgi.service.event.Event").getConstructor(String.class, java.util.Map.class)
					.newInstance(source, eventProps));
			return sent.poll(5, TimeUnit.SECONDS);
		} finally {
			// Unregistered even after a timeout, so no handler stays subscribed for the next call.
			reg.unregister();
		}
	}

	@Test
	public void serviceEventsAreSentOnUnderRestTopics() throws Exception {
		final Object ntp = sentOn("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED",
				"com/welvera/server/ntpserver/UPDATED");
		assertNotNull("datetime", ntp);
		// The republished event keeps the source event's value property.
		assertEquals(7, Program.call(ntp, "getProperty", "value"));
		assertNotNull("topology", sentOn("com/hg/osgi/fwk/services/topology/UPDATED", "com/welvera/txa100/topology/UPDATED"));
		assertNotNull("remote access", sentOn("com/hg/osgi/fwk/system/remoteAccessEvent/UPDATED",
				"com/welvera/server/remoteaccess/UPDATED"));
	}

	@Test
	public void networkAdapterEventReachesTheRestClientsAsInterfaceEvent() throws Exception {
		// the network event handler renames it for the system dispatcher, which sends it on
		assertNotNull(sentOn("NetworkAdapter/REMOVED", "com/welvera/server/networkinterface/REMOVED"));
	}

	/** Gives the GStreamer process service the executable path and returns the transcoder service after a while. */
	private static Object transcoderWith(final String path, final boolean expected) throws Exception {
		// Fetches the process service's configuration by PID; the null argument is the bundle
		// location.
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				"com.hg.osgi.fwk.cameras.transcoder.gstreamer.GStreamerProcessService", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("path", path);
		// The update is applied asynchronously, which is why the loop below polls.
		Program.call(config, "update", props);
		Object transcoder = null;
		// Stops as soon as the transcoder's presence matches expected, after at most 100 tries
		// (about 10 s); the last lookup is returned either way.
		for (int i = 0; i < 100 && (transcoder != null) != expected; i++, Thread.sleep(100)) {
			transcoder = Program.service("com.zalnoren.mbs.services.cameras.transcoder.Transcoder");
		}
		return transcoder;
	}

	@Test
	public void transcoderIsOfferedOnlyWithAnExecutableGStreamer() throws Exception {
		// any program that starts stands in for GStreamer's launcher, whose version is only shown
		assertNotNull(transcoderWith("/bin/true", true));
		// A path that does not exist must leave the transcoder unregistered.
		assertEquals(null, transcoderWith("/no/such/gst-launch-1.0", false));
	}

	@Test
	public void recordCommandsAreAtTheConsoleAndWantAStreamUrl() throws Exception {
		// a source without "://" only logs the usage: nothing is cut from it, nothing is started
		final String out = Program.command("gstreamerrecord.startRecord -source camera1 -container mkv -location /tmp -name r");
		// Checks only that the command exists and reports no failure; no recording output is
		// examined.
		assertTrue(out, !out.contains("No such command") && !out.contains("failed"));
		final String stop = Program.command("gstreamerrecord.stopRecord");
		assertTrue(stop, !stop.contains("No such command") && !stop.contains("failed"));
	}

	@Test
	public void publicKeyIsServedUnderTheCertificatePath() throws Exception {
		// A raw connection with redirects off and Accept text/plain, so the key must be served
		// with 200 directly, not through a redirect.
		final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/API/network/certificate/publickey")
				.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Accept", "text/plain");
		c.setRequestProperty("Cookie", Program.login());
		assertEquals(200, c.getResponseCode());
	}
}
