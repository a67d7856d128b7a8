/*
 * Tests the things agent items through the service registry by reflection. The framework
 * management item's start levels are compared with what the system bundle's FrameworkStartLevel
 * reports, and a level below one must be refused. For the firmware tests, a FirmwareUpdate proxy
 * is registered, and the test waits for the provider to publish a SoftwareUpdatable item whose uid
 * is the proxy's uid plus ':SoftwareUpdatable'. Install actions are then built from the item
 * package's action and entity types and sent to that item.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import bundle.Program;

/**
 * The things agent items: the framework management item (428_framework) shows and changes the framework's
 * start levels; the firmware provider (430_firmware) gives each firmware update item a software updatable
 * item that installs a module through it.
 */
public class FrameworkManagementTest {

	private static final String ITEM = "com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement";

	@Test
	public void theItemShowsAndChangesTheStartLevels() throws Exception {
		final Object item = Program.service(ITEM);
		assertNotNull(item);
		// Bundle 0 is the system bundle; its FrameworkStartLevel adapter gives the framework's
		// real levels.
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		assertEquals(fsl.getStartLevel(), Program.call(item, "getStartLevel"));
		final int initial = fsl.getInitialBundleStartLevel();
		// The next assert reads FrameworkStartLevel, so the item must change the framework's
		// value, not just its own copy.
		Program.call(item, "changeInitialBundleStartLevel", initial + 1);
		try {
			assertEquals(initial + 1, fsl.getInitialBundleStartLevel());
			assertEquals(initial + 1, Program.call(item, "getInitialBundleStartLevel"));
		} finally {
			// Restores the saved level even on failure, so later tests start from it.
			Program.call(item, "changeInitialBundleStartLevel", initial);
		}
	}

	@Test
	public void aStartLevelBelowOneIsRefused() throws Exception {
		final Object item = Program.service(ITEM);
		try {
			// 0 is just below the allowed range; the IllegalArgumentException arrives wrapped by
			// the reflective call.
			Program.call(item, "changeInitialBundleStartLevel", 0);
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	private static final String SU = "com.zalnoren.mbs.services.things.agent.items.su.";

	/** A stand-in firmware update item of vendor acme, model cam, version 2.1; start(url) records the url. */
	private static Object firmwareUpdatable(final String uid, final List<String> started) throws Exception {
		// The vendor, model and version below make up the installed dependency key
		// vendor.model:version checked in the install test.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("device.uid", "stand-in");
		attributes.put("firmware.version", "2.1");
		attributes.put("model", "cam");
		attributes.put("firmware.vendor", "acme");
		// start records its url under a lock on the list, which the test also takes when reading.
		// hashCode, equals and toString come from the uid or identity, so the proxy works as a
		// key.
		final Object fu = Program.implement("com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate", (p, m, a) -> {
			switch (m.getName()) {
			case "getUID":
				return uid;
			case "getAttributes":
				return attributes;
			case "start":
				synchronized (started) {
					started.add((String) a[0]);
				}
				return null;
			case "hashCode":
				return uid.hashCode();
			case "equals":
				return p == a[0];
			case "toString":
				return uid;
			default:
				return null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("uid", uid);
		// Registered with the uid property, which the provider's item uid is built from.
		Program.context().registerService("com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate", fu, props);
		// Waits up to 15 s (150 × 100 ms) for that item.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(SU + "SoftwareUpdatable",
					"(uid=" + uid + ":SoftwareUpdatable)");
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no software updatable item for " + uid);
	}

	/** An install request of module fw 2.2 with the given artifacts. */
	private static Object install(final List<Object> modules) throws Exception {
		// Correlation id cid-1, the modules, 0, an empty map and false.
		return Program.type(SU + "actions.SoftwareUpdateAction").getConstructor(String.class, List.class, int.class, Map.class,
				boolean.class).newInstance("cid-1", modules, 0, new HashMap<String, String>(), false);
	}

	private static Object module(final String url) throws Exception {
		// The only download link, under key HTTP; the link's second argument is null.
		final Object link = Program.type(SU + "entities.Links").getConstructor(String.class, String.class).newInstance(url, null);
		final Map<String, Object> download = new HashMap<String, Object>();
		download.put("HTTP", link);
		final Object artifact = Program.type(SU + "actions.SoftwareArtifactAction")
				.getConstructor(String.class, long.class, Map.class, Map.class)
				.newInstance("fw.bin", 10L, download, new HashMap<String, String>());
		final Object id = Program.type(SU + "entities.SoftwareModuleId").getConstructor(String.class, String.class)
				.newInstance("fw", "2.2");
		return Program.type(SU + "actions.SoftwareModuleAction").getConstructor(id.getClass(), List.class, Map.class)
				.newInstance(id, Collections.singletonList(artifact), new HashMap<String, String>());
	}

	@Test
	public void aFirmwareModuleIsInstalledThroughTheFirmwareUpdateItem() throws Exception {
		final List<String> started = new ArrayList<String>();
		final Object updatable = firmwareUpdatable("fu-install", started);
		// Before any install, the dependencies list the item's current firmware under the key
		// built from its attributes.
		assertTrue(((Map<?, ?>) Program.call(updatable, "getInstalledDependencies")).containsKey("acme.cam:2.1"));
		Program.call(updatable, "install", install(Collections.singletonList(module("http://127.0.0.1/fw.bin"))));
		// The url may be recorded after install returns, so this waits up to 10 s for it.
		for (int i = 0; i < 100 && started.isEmpty(); i++) {
			Thread.sleep(100);
		}
		synchronized (started) {
			// Exactly one start, with the artifact's HTTP link.
			assertEquals(Collections.singletonList("http://127.0.0.1/fw.bin"), started);
		}
		final Object status = Program.call(Program.call(updatable, "getLastOperation"), "getStatus");
		// The status is STARTED once the firmware update item has been started.
		assertEquals("STARTED", status.toString());
	}

	@Test
	public void anInstallWithoutAModuleIsRefused() throws Exception {
		final Object updatable = firmwareUpdatable("fu-empty", new ArrayList<String>());
		try {
			// An update action with an empty module list.
			Program.call(updatable, "install", install(Collections.emptyList()));
			fail();
		} catch (final InvocationTargetException e) {
			// The cause is also the message, so a failure shows what was thrown; both type and
			// text are checked.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException
					&& "Missing software module!".equals(e.getCause().getMessage()));
		}
	}
}
