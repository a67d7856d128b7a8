/*
 * Exercises the ThingAdmin service and its console and REST front ends, reaching every service by
 * reflection through the Program helper. thingAdmin() polls until the runtime thing carries the
 * framework management feature, and most tests start from it. run() sends one operation through
 * exec and waits for the ExecListener callback that carries its id. feature() polls a thing until
 * a feature appears or disappears. jar() and install() build a bundle jar and a software-update
 * request for the bundle and firmware tests. Tests that raise the framework's initial bundle start
 * level restore it in a finally block.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import bundle.Program;

/**
 * The things agent (423): its ThingAdmin service maps the functional items onto things (plain items become
 * features of the gateway's runtime thing), runs the operations of their features and tells its listeners of
 * property changes; the things console commands (424) and the things REST resources (431, 497) show them. The item
 * parts: the bundles (426) and the software-update item for bundles (429) are features of the bundles thing, the
 * configurations (427) of the configurations thing, a firmware update's software updatable (430) of its device's thing.
 */
public class ThingsAgentTest {

	/**
	 * The id of the gateway's runtime thing, which thingAdmin() waits on and most tests query.
	 */
	private static final String RUNTIME = "local:gateway:edge:services:runtime";
	/** The framework management item (428) is a plain item: a feature of the runtime thing. */
	private static final String FRAMEWORK = "things:agent:framework:management";

	/** The ThingAdmin service, once the runtime thing holds the framework management feature. */
	private static Object thingAdmin() throws Exception {
		// Deadline 30 seconds ahead. Once it passes, the loop returns what it has, so a slow start
		// fails an assertion instead of hanging the test.
		final long end = System.currentTimeMillis() + 30000;
		while (true) {
			final Object admin = Program.service("com.zalnoren.mbs.services.things.agent.ThingAdmin");
			// The service can exist before the runtime thing does, so a null admin or a null thing
			// both count as not ready yet.
			final Object thing = admin == null ? null : Program.call(admin, "thing", RUNTIME);
			// The loop is ready only when the features map holds the framework key. The deadline
			// arm ends the loop even if the feature never appears; then only the admin's presence
			// is asserted, and a missing feature surfaces in the test itself.
			if (thing != null && ((Map<?, ?>) Program.call(thing, "features")).containsKey(FRAMEWORK)
					|| System.currentTimeMillis() > end) {
				assertNotNull("no ThingAdmin service", admin);
				return admin;
			}
			// Polls every 100 ms, which gives about 300 tries within the deadline.
			Thread.sleep(100);
		}
	}

	@Test
	public void itemsBecomeThingsAndFeatures() throws Exception {
		final Object admin = thingAdmin();
		assertTrue(((List<?>) Program.call(admin, "things")).contains(RUNTIME));
		final Object feature = ((Map<?, ?>) Program.call(Program.call(admin, "thing", RUNTIME), "features")).get(FRAMEWORK);
		// The feature's properties map holds a status map, and its startLevel entry must equal the
		// framework's live start level.
		final Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) Program.call(feature, "properties")).get("status");
		// Bundle 0 is the system bundle; adapting it to FrameworkStartLevel gives the live start
		// level to compare with.
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		assertEquals(fsl.getStartLevel(), status.get("startLevel"));
	}

	@Test
	public void anOperationRunsOnTheFeaturesItemAndItsChangeIsTold() throws Exception {
		final Object admin = thingAdmin();
		// Listener callbacks add to these queues and the test takes from them with timed polls.
		// The changes queue is larger because it receives every property change told to the
		// listener, not only the one under test.
		final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(10);
		final BlockingQueue<Object[]> changes = new ArrayBlockingQueue<Object[]>(100);
		// A dynamic proxy as the exec listener. For each exec* callback it records the method
		// name, the second argument (the call id given to exec) and the fifth, which holds the
		// result or the error.
		final Object exec = Program.implement("com.zalnoren.mbs.services.things.agent.ExecListener", (p, m, a) -> {
			if (m.getName().startsWith("exec")) {
				results.add(new Object[] { m.getName(), a[1], a[4] });
			}
			// equals and hashCode are answered so the admin can match this listener on removal; a
			// fixed hash is enough because equals compares identity. Every other method returns
			// null.
			return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : null;
		});
		final Object events = Program.implement("com.zalnoren.mbs.services.things.agent.EventListener", (p, m, a) -> {
			if (m.getName().equals("propertyChanged")) {
				changes.add(a);
			}
			return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 2 : null;
		});
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		// Saved so the finally block can put it back; the operation below raises it by one.
		final int initial = fsl.getInitialBundleStartLevel();
		Program.call(admin, "addExecListener", exec);
		Program.call(admin, "addEventListener", events);
		try {
			// The exec arguments are a reply marker, the call id c1, the thing, the feature, the
			// operation name and its argument array. The listener later receives c1 back as its
			// second argument.
			Program.call(admin, "exec", "reply", "c1", RUNTIME, FRAMEWORK, "changeInitialBundleStartLevel",
					new Object[] { initial + 1 });
			final Object[] result = results.poll(20, TimeUnit.SECONDS);
			assertNotNull(result);
			assertEquals("execResult", result[0]);
			assertEquals("c1", result[1]);
			// The operation must really have changed the framework, not only reported success.
			assertEquals(initial + 1, fsl.getInitialBundleStartLevel());
			// Other property changes can arrive first, so changes are skipped until one names the
			// runtime thing, the framework feature and the path status/initialBundleStartLevel.
			// The positions read are 0 thing, 2 feature, 4 path and 5 new value. A poll that times
			// out returns null and fails the test.
			for (Object[] change;;) {
				change = changes.poll(20, TimeUnit.SECONDS);
				assertNotNull("no property change told", change);
				if (RUNTIME.equals(change[0]) && FRAMEWORK.equals(change[2])
						&& "status/initialBundleStartLevel".equals(change[4])) {
					assertEquals(initial + 1, change[5]);
					break;
				}
			}
		} finally {
			// Runs even when an assertion fails, so later tests see no stale listener and the
			// original start level.
			Program.call(admin, "removeExecListener", exec);
			Program.call(admin, "removeEventListener", events);
			fsl.setInitialBundleStartLevel(initial);
		}
	}

	@Test
	public void anOperationOfAnUnknownThingFails() throws Exception {
		final Object admin = thingAdmin();
		final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(10);
		final Object exec = Program.implement("com.zalnoren.mbs.services.things.agent.ExecListener", (p, m, a) -> {
			if (m.getName().startsWith("exec")) {
				results.add(new Object[] { m.getName(), a[1], a[4] });
			}
			return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 3 : null;
		});
		Program.call(admin, "addExecListener", exec);
		try {
			// The thing id does not exist, so the admin answers through execFailed, with an
			// IllegalArgumentException in the error position.
			Program.call(admin, "exec", "reply", "c2", "local:gateway:nothing", FRAMEWORK, "changeStartLevel",
					new Object[] { 1 });
			final Object[] result = results.poll(20, TimeUnit.SECONDS);
			assertNotNull(result);
			assertEquals("execFailed", result[0]);
			assertEquals("c2", result[1]);
			assertTrue(String.valueOf(result[2]), result[2] instanceof IllegalArgumentException);
		} finally {
			Program.call(admin, "removeExecListener", exec);
		}
	}

	@Test
	public void theConsoleListsAndShowsTheThings() throws Exception {
		thingAdmin();
		// Things.ls prints the thing ids. Things.get prints one thing with its feature ids in
		// quotes, and prints not found for an unknown id.
		assertTrue(Program.command("Things.ls").contains(RUNTIME));
		final String thing = Program.command("Things.get " + RUNTIME);
		assertTrue(thing, thing.contains("\"" + FRAMEWORK + "\""));
		assertTrue(Program.command("Things.get local:gateway:nothing").contains("not found"));
	}

	@Test
	public void theRestResourcesServeTheThings() throws Exception {
		thingAdmin();
		// Program.http returns the status code at index 0 and the body at index 1; Program.login()
		// supplies the session cookie.
		final Object[] thing = Program.http("GET", "/things/" + RUNTIME, null, Program.login());
		assertEquals(thing[1].toString(), 200, thing[0]);
		assertTrue(thing[1].toString(), thing[1].toString().contains("\"" + FRAMEWORK + "\""));
		// The path drills down to a single property, status, of one feature, and the answer is
		// expected to hold its startLevel key.
		final Object[] feature = Program.http("GET", "/things/" + RUNTIME + "/features/" + FRAMEWORK + "/properties/status", null, Program.login());
		assertEquals(feature[1].toString(), 200, feature[0]);
		assertTrue(feature[1].toString(), feature[1].toString().contains("\"startLevel\""));
		// An unknown thing id gives 404.
		assertEquals(404, Program.http("GET", "/things/local:gateway:nothing", null, Program.login())[0]);
	}

	/** GET /things as an event stream (431): the change of a thing's property reaches the client. */
	@Test
	public void aChangeReachesTheThingsEventStream() throws Exception {
		final Object admin = thingAdmin();
		// The port comes from the framework's org.osgi.service.http.port property, and ids limits
		// the stream to the runtime thing.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/things?ids=" + RUNTIME).openConnection();
		// Asking for text/event-stream keeps the response open so events arrive as data: lines.
		c.setRequestProperty("Accept", "text/event-stream");
		c.setRequestProperty("Cookie", Program.login());
		// A 20 s read timeout makes a stream that never carries the event fail with a timeout
		// instead of blocking.
		c.setReadTimeout(20000);
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		final int initial = fsl.getInitialBundleStartLevel();
		try {
			assertEquals(200, c.getResponseCode());
			final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			// The change is triggered only after the response code was read and the reader opened,
			// so the event is sent once the client is listening.
			Program.call(admin, "exec", "reply", "c3", RUNTIME, FRAMEWORK, "changeInitialBundleStartLevel",
					new Object[] { initial + 1 });
			String line;
			// Reads lines until a data: line mentions initialBundleStartLevel. A null line means
			// the stream closed first, which the assert below reports.
			while ((line = in.readLine()) != null && !(line.startsWith("data:") && line.contains("initialBundleStartLevel"))) {
			}
			assertNotNull("the stream ended with no event", line);
		} finally {
			c.disconnect();
			fsl.setInitialBundleStartLevel(initial);
		}
	}

	/** GET /things as an event stream that selects the features (431): a change of a feature's property reaches it. */
	@Test
	public void aChangeReachesAnEventStreamThatSelectsTheFeatures() throws Exception {
		final Object admin = thingAdmin();
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/things?ids=" + RUNTIME + "&fields=features")
				.openConnection();
		c.setRequestProperty("Accept", "text/event-stream");
		c.setRequestProperty("Cookie", Program.login());
		c.setReadTimeout(20000);
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		final int initial = fsl.getInitialBundleStartLevel();
		try {
			assertEquals(200, c.getResponseCode());
			final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			Program.call(admin, "exec", "reply", "c4", RUNTIME, FRAMEWORK, "changeInitialBundleStartLevel",
					new Object[] { initial + 1 });
			String line;
			while ((line = in.readLine()) != null
					&& !(line.startsWith("data:") && line.contains("\"initialBundleStartLevel\":" + (initial + 1)))) {
			}
			assertNotNull("the stream ended with no event", line);
		} finally {
			c.disconnect();
			fsl.setInitialBundleStartLevel(initial);
		}
	}

	/** A message to a feature's inbox (431) whose JSON content type carries a charset runs the operation. */
	@Test
	public void aMessageOfAJsonBodyWithACharsetRunsTheOperation() throws Exception {
		thingAdmin();
		// A plain GET first, checking that the thing is served before the POST to its inbox.
		assertEquals(200, Program.http("GET", "/things/" + RUNTIME, null, Program.login())[0]);
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		final int initial = fsl.getInitialBundleStartLevel();
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ Program.context().getProperty("org.osgi.service.http.port") + "/things/" + RUNTIME + "/features/"
				+ FRAMEWORK + "/inbox/messages/changeInitialBundleStartLevel").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Accept", "application/json");
		c.setRequestProperty("Cookie", Program.login());
		// The content type carries a charset parameter, which is the case under test.
		c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		c.setDoOutput(true);
		try {
			try (java.io.OutputStream out = c.getOutputStream()) {
				// The body is the bare JSON number of the new level, 2 when the initial level is
				// 1.
				out.write(String.valueOf(initial + 1).getBytes("UTF-8"));
			}
			assertEquals(200, c.getResponseCode());
			// A 200 alone is not enough: the framework's level must actually have changed.
			assertEquals(initial + 1, fsl.getInitialBundleStartLevel());
		} finally {
			c.disconnect();
			fsl.setInitialBundleStartLevel(initial);
		}
	}

	@Test
	public void theSearchCountsTheThingsAFilterMatchesAndRefusesABrokenFilter() throws Exception {
		thingAdmin();
		final Object[] count = Program.http("GET", "/search/things/count?filter="
				+ java.net.URLEncoder.encode("eq(thingId,\"" + RUNTIME + "\")", "UTF-8"), null, Program.login());
		assertEquals(count[1].toString(), 200, count[0]);
		assertEquals("1", count[1]);
		// The filter lacks its closing parenthesis and is sent unencoded; the search answers 400.
		assertEquals(400, Program.http("GET", "/search/things/count?filter=eq(thingId", null, Program.login())[0]);
	}

	/**
	 * Thing ids of the bundles and configurations things, whose features stand for installed
	 * bundles and for configurations.
	 */
	private static final String BUNDLES = "local:gateway:edge:services:bundles";
	private static final String CONFIGURATIONS = "local:gateway:edge:services:configurations";

	/** Runs an operation through the ThingAdmin: the exec listener's method name and result (or error). */
	private static Object[] run(final String thing, final String feature, final String operation, final Object... args)
			throws Exception {
		// Waiting on the admin first means every caller of run() gets a ready ThingAdmin.
		final Object admin = thingAdmin();
		final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(10);
		// An id unique to this call, so the listener keeps only the result of this operation even
		// when other exec results arrive.
		final String id = "run-" + System.nanoTime();
		final Object exec = Program.implement("com.zalnoren.mbs.services.things.agent.ExecListener", (p, m, a) -> {
			if (m.getName().startsWith("exec") && id.equals(a[1])) {
				// Only the method name and the fifth argument (result or error) are kept, so
				// callers read the name at index 0 and the outcome at index 1.
				results.add(new Object[] { m.getName(), a[4] });
			}
			return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 4 : null;
		});
		Program.call(admin, "addExecListener", exec);
		try {
			// The varargs array goes to exec whole, as the operation's argument array.
			Program.call(admin, "exec", "reply", id, thing, feature, operation, args);
			final Object[] result = results.poll(20, TimeUnit.SECONDS);
			assertNotNull("no result of " + operation, result);
			return result;
		} finally {
			// The listener is removed even on a timeout, so the next call to run() does not leave
			// extra listeners on the admin.
			Program.call(admin, "removeExecListener", exec);
		}
	}

	/** The feature of the thing once it is (or is no longer, for present false) there, waiting up to 20 s. */
	private static Object feature(final String thing, final String feature, final boolean present) throws Exception {
		final Object admin = thingAdmin();
		// The for update both counts the try and sleeps 100 ms, so try 200 comes after about 20 s.
		for (int i = 0;; i++, Thread.sleep(100)) {
			final Object t = Program.call(admin, "thing", thing);
			final Object f = t == null ? null : ((Map<?, ?>) Program.call(t, "features")).get(feature);
			// Returns as soon as the feature's presence matches the wanted state. On try 200 the
			// assert fails if it still does not match. For present false a passing call returns
			// null.
			if ((f != null) == present || i == 200) {
				assertEquals(thing + " " + feature, present, f != null);
				return f;
			}
		}
	}

	/** A bundle's jar file, of the symbolic name and version 1.0.0; its file: URL. */
	private static String jar(final String symbolicName) throws Exception {
		// A fresh temporary file per call, removed when the JVM exits.
		final File jar = File.createTempFile("things-test", ".jar");
		jar.deleteOnExit();
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
		manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		// The jar holds only the manifest, written when the stream closes. Manifest version 2 with
		// a symbolic name and version is enough for the framework to install it.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar.toURI().toString();
	}

	@Test
	public void aBundleIsInstalledAndUninstalledThroughTheBundlesThing() throws Exception {
		assertTrue(Program.command("Things.ls").contains(BUNDLES));
		// install gets the jar's file: URL and false as its arguments; on failure the error at
		// index 1 becomes the assertion message.
		final Object[] installed = run(BUNDLES, "BundleFactory", "install", jar("things.test.bundle"), false);
		assertEquals(String.valueOf(installed[1]), "execResult", installed[0]);
		// The installed bundle shows up as a feature named Bundle: followed by its symbolic name.
		final Object bundle = feature(BUNDLES, "Bundle:things.test.bundle", true);
		// The new bundle's feature reports INSTALLED as the state in its status properties.
		assertEquals("INSTALLED", ((Map<?, ?>) ((Map<?, ?>) Program.call(bundle, "properties")).get("status")).get("state"));
		assertEquals("execResult", run(BUNDLES, "Bundle:things.test.bundle", "uninstall")[0]);
		// After uninstall the feature must disappear; feature() waits until it does.
		feature(BUNDLES, "Bundle:things.test.bundle", false);
	}

	@Test
	public void theProgramsOwnBundleIsNotStoppedThroughItsFeature() throws Exception {
		// Stopping the feature of the gateway bundle must fail, with an
		// UnsupportedOperationException as the error.
		final Object[] result = run(BUNDLES, "Bundle:gateway", "stop");
		assertEquals("execFailed", result[0]);
		assertTrue(String.valueOf(result[1]), result[1] instanceof UnsupportedOperationException);
	}

	@Test
	public void aConfigurationIsAFeatureOfTheConfigurationsThingAndIsDeletedThroughIt() throws Exception {
		// getConfiguration and update are called through ConfigurationAdmin; once the
		// configuration has properties it appears as a feature named Configuration: followed by
		// its pid.
		final Object configuration = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "things.test.config");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("greeting", "hello");
		Program.call(configuration, "update", props);
		feature(CONFIGURATIONS, "Configuration:things.test.config", true);
		// Deleting goes through the feature's delete operation, and the feature must then
		// disappear.
		assertEquals("execResult", run(CONFIGURATIONS, "Configuration:things.test.config", "delete")[0]);
		feature(CONFIGURATIONS, "Configuration:things.test.config", false);
	}

	/** An install request of one module of one artifact, downloaded from the url (of a file: url, with its checksum). */
	private static Object install(final String module, final String version, final String url) throws Exception {
		final Map<String, String> checksums = new HashMap<String, String>();
		// Only file: URLs are read and hashed; for other URLs the checksum map stays empty.
		if (url.startsWith("file:")) {
			final byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
					.digest(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(new java.net.URI(url))));
			// The digest as 64 lowercase hex digits: BigInteger with signum 1 keeps the 32 bytes
			// positive, and %064x restores any leading zeros it drops.
			checksums.put("SHA256", String.format("%064x", new java.math.BigInteger(1, digest)));
		}
		// The request is built by reflection from the inside out: a link holding the URL, an
		// artifact named after the module with the HTTP link and checksums, a module id of name
		// and version, a module action with that one artifact, and an update action with the id
		// cid- plus the module name.
		final String su = "com.zalnoren.mbs.services.things.agent.items.su.";
		final Object link = Program.type(su + "entities.Links").getConstructor(String.class, String.class).newInstance(url, null);
		final Map<String, Object> download = new HashMap<String, Object>();
		download.put("HTTP", link);
		final Object artifact = Program.type(su + "actions.SoftwareArtifactAction")
				.getConstructor(String.class, long.class, Map.class, Map.class)
				.newInstance(module + ".jar", 10L, download, checksums);
		final Object id = Program.type(su + "entities.SoftwareModuleId").getConstructor(String.class, String.class)
				.newInstance(module, version);
		final Object action = Program.type(su + "actions.SoftwareModuleAction").getConstructor(id.getClass(), List.class, Map.class)
				.newInstance(id, Collections.singletonList(artifact), new HashMap<String, String>());
		return Program.type(su + "actions.SoftwareUpdateAction").getConstructor(String.class, List.class, int.class, Map.class,
				boolean.class).newInstance("cid-" + module, Collections.singletonList(action), 0, new HashMap<String, String>(), false);
	}

	@Test
	public void aBundleModuleIsInstalledThroughTheBundlesSoftwareUpdatable() throws Exception {
		// The bundles thing offers a SoftwareUpdatable:Bundle feature; waiting for it also keeps
		// the feature object whose properties are read later.
		final Object updatable = feature(BUNDLES, "SoftwareUpdatable:Bundle", true);
		final Object[] result = run(BUNDLES, "SoftwareUpdatable:Bundle", "install",
				install("things.test.update", "1.0.0", jar("things.test.update")));
		assertEquals(String.valueOf(result[1]), "execResult", result[0]);
		feature(BUNDLES, "Bundle:things.test.update", true);
		boolean listed = false;
		// The installedDependencies list can lag behind the install, so status is read again every
		// 100 ms for up to 200 tries.
		for (int i = 0; i < 200 && !listed; i++, Thread.sleep(100)) {
			final Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) Program.call(updatable, "properties")).get("status");
			listed = String.valueOf(status.get("installedDependencies")).contains("things.test.update");
		}
		assertTrue(listed);
		// Uninstalling through the new bundle's feature removes the test bundle again.
		assertEquals("execResult", run(BUNDLES, "Bundle:things.test.update", "uninstall")[0]);
	}

	@Test
	public void aFirmwareUpdateIsInstalledThroughItsDevicesThing() throws Exception {
		final String device = "da:device:PhilipsHue:Controller";
		// The device's thing is the device id under local:gateway:, and the test waits for its
		// DeviceInfo feature before adding a firmware update.
		feature("local:gateway:" + device, "DeviceInfo", true);
		final String uid = device + ":FirmwareUpdate";
		final Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("device.uid", device);
		attributes.put("firmware.version", "2.1");
		attributes.put("model", "bridge");
		attributes.put("firmware.vendor", "acme");
		final BlockingQueue<String> started = new ArrayBlockingQueue<String>(10);
		final Object fu = Program.implement("com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate", (p, m, a) -> {
			switch (m.getName()) {
			case "getUID":
				return uid;
			case "getAttributes":
				return attributes;
			case "start":
				started.add((String) a[0]);
				return null;
			case "hashCode":
				return uid.hashCode();
			case "equals":
				return p == a[0];
			default:
				return m.getName().equals("toString") ? uid : null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("uid", uid);
		// Registered under the uid property; the agent then shows it as a
		// FirmwareUpdate:SoftwareUpdatable feature of the device's thing.
		Program.context().registerService("com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate", fu, props);
		final Object updatable = feature("local:gateway:" + device, "FirmwareUpdate:SoftwareUpdatable", true);
		final Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) Program.call(updatable, "properties")).get("status");
		// The installed dependency key is built from the attributes: vendor and model joined by a
		// dot, then the firmware version after a colon.
		assertTrue(String.valueOf(status), ((Map<?, ?>) status.get("installedDependencies")).containsKey("acme.bridge:2.1"));
		assertEquals("execResult", run("local:gateway:" + device, "FirmwareUpdate:SoftwareUpdatable", "install",
				install("fw", "2.2", "http://127.0.0.1/fw.bin"))[0]);
		assertEquals("http://127.0.0.1/fw.bin", started.poll(20, TimeUnit.SECONDS));
	}

	/** An item mapped as a feature onto a thing that is not there yet keeps its own attributes. */
	@Test
	public void aFeatureOfAThingNotYetThereKeepsTheItemsAttributes() throws Exception {
		// The admin must be up so the registration below is picked up by the agent.
		thingAdmin();
		final String uid = "things.test.placed";
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// representation.thingId points the item at a thing id that no other item provides, so the
		// feature lands on a thing that is not there yet.
		attributes.put("representation.thingId", "things.test.placeholder");
		attributes.put("color", "red");
		// Real item metadata for the FunctionalItem type, taken from the FunctionalItemHelper
		// service.
		final Object metadata = Program.call(Program.service("com.zalnoren.mbs.services.fim.util.FunctionalItemHelper"),
				"getItemMetadata", Program.type("com.zalnoren.mbs.services.fim.FunctionalItem"));
		final Object item = Program.implement("com.zalnoren.mbs.services.fim.FunctionalItem", (p, m, a) -> {
			switch (m.getName()) {
			case "getAttributes":
				return attributes;
			case "getItemMetadata":
				return metadata;
			case "getTags":
				return Collections.emptySet();
			case "getObjectClass":
				return Collections.singletonList("com.zalnoren.mbs.services.fim.FunctionalItem");
			case "hashCode":
				return uid.hashCode();
			case "equals":
				return p == a[0];
			default:
				// Any other method that returns a String answers with the uid; the rest return
				// null.
				return m.getReturnType() == String.class ? uid : null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("uid", uid);
		final ServiceRegistration<?> registration = Program.context()
				.registerService("com.zalnoren.mbs.services.fim.FunctionalItem", item, props);
		try {
			// The feature is looked up under the placeholder id prefixed with local:gateway:, and
			// keyed by the item's uid.
			final Object feature = feature("local:gateway:things.test.placeholder", uid, true);
			final Map<?, ?> attrs = (Map<?, ?>) ((Map<?, ?>) Program.call(feature, "properties")).get("attributes");
			assertEquals(String.valueOf(attrs), "red", attrs.get("color"));
		} finally {
			// Unregistering in finally removes the item even when the wait or assert fails.
			registration.unregister();
		}
	}
}
