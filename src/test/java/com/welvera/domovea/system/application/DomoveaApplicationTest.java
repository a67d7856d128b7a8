/*
 * Checks the application's services in a running OSGi program: the application service and its
 * factory listener, home items and their console commands, notifications, statistics, user
 * settings and permissions, localization sheets, the JSON helper and the monitor that turns group
 * events into home item groups. Every service is awaited by interface name and driven through
 * Program.call; the exceptions it throws come wrapped in InvocationTargetException and are
 * unwrapped by cause. Enum values of the program's own types are resolved by name through
 * constant. Tests that create groups, measures or files remove them afterwards so later tests
 * count from the same state, and tests that wait on asynchronous work poll with short sleeps up to
 * a fixed number of tries.
 */
package com.welvera.domovea.system.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The domovea application's items: the domovea service and its progress monitor (153), the home items and their
 * commands (137, 139), the notifications and their event handler (149), the statistics (151), the user settings and
 * permissions (161), the localization sheets (141), the JSON helper (136) and the TXA100 monitor (159).
 */
public class DomoveaApplicationTest {

	private static Object await(final String iface) throws Exception {
		return DatabaseServices.await(iface);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object constant(final String type, final String name) throws Exception {
		return Enum.valueOf((Class) Program.type(type), name);
	}

	/**
	 * Follows getCause to the deepest throwable; an exception without a cause is returned itself.
	 */
	private static Throwable cause(final InvocationTargetException e) {
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	@Test
	public void theProgressMonitorTracksTheLoadedFactoriesForTheDomoveaService() throws Exception {
		final Object service = await("com.welvera.domovea.system.application.services.DomoveaService");
		assertNotNull(Program.call(service, "getStatus"));
		// the progress monitor registers the listener that the factories report to once loaded
		final Object listener = await("com.welvera.domovea.system.application.services.DomoveaFactoryListener");
		await("com.welvera.domovea.notifications.services.NotificationAdmin");
		await("com.welvera.domovea.homeitems.services.HomeItemAdmin");
		Set<?> uids = null;
		// The sleep sits in the loop's update, so it runs after each read; up to 100 reads, about
		// 10 seconds, until both factory UIDs are listed.
		for (int i = 0; i < 100 && (uids == null || !uids.contains("fim:homeitems:admin")
				|| !uids.contains("fim:notifications:NotificationAdmin")); i++, Thread.sleep(100)) {
			uids = (Set<?>) Program.call(listener, "getFactoryUids");
		}
		assertTrue(String.valueOf(uids), uids.contains("fim:homeitems:admin"));
		assertTrue(String.valueOf(uids), uids.contains("fim:notifications:NotificationAdmin"));
	}

	/** The domovea service is ready once its twelve factories came, with the stand-in KNX bus and nothing else. */
	@Test
	public void theDomoveaServiceIsReadyAfterTheStart() throws Exception {
		final Object service = await("com.welvera.domovea.system.application.services.DomoveaService");
		final Object listener = await("com.welvera.domovea.system.application.services.DomoveaFactoryListener");
		// Up to 300 polls at 100 ms, about 30 seconds; on failure the message lists the factory
		// UIDs that did arrive.
		for (int i = 0; i < 300 && !Boolean.TRUE.equals(Program.call(service, "getIsReady")); i++) {
			Thread.sleep(100);
		}
		assertEquals(String.valueOf(Program.call(listener, "getFactoryUids")), Boolean.TRUE, Program.call(service, "getIsReady"));
	}

	@Test
	public void aHomeItemGroupIsMadeWithItsName() throws Exception {
		final Object admin = await("com.welvera.domovea.homeitems.services.HomeItemAdmin");
		// The group is removed in finally so that later tests counting groups start from the same
		// number.
		final Object group = Program.call(admin, "createGroupWithName", "Kitchen");
		final Object uid = Program.call(group, "getUID");
		try {
			assertTrue(((List<?>) Program.call(admin, "getUidsOfGroups")).contains(uid));
			// a group cannot move under a parent that does not exist
			assertEquals(Boolean.FALSE, Program.call(admin, "moveGroupToGroupParent", uid, "no-such-group"));
		} finally {
			Program.call(admin, "remove", uid);
		}
	}

	@Test
	public void aSentNotificationIsKeptAndAnUnknownOneCannotBeAcknowledged() throws Exception {
		final String pkg = "com.welvera.domovea.notifications.";
		final Object admin = await(pkg + "services.NotificationAdmin");
		final Class<?> bean = Program.type(pkg + "beans.CreationNotificationBean");
		// The first public constructor is used only if it takes ten parameters; getConstructors
		// has no fixed order, so any other shape leaves null and the next assertion fails.
		final Object notification = bean.getConstructors()[0].getParameterTypes().length == 10
				? bean.getConstructors()[0].newInstance(constant(pkg + "enums.NotificationType", "SILENT"),
						Collections.emptySet(), "Leak", "Water under the sink", null,
						constant(pkg + "enums.NotificationPriority", "HIGH"), constant(pkg + "enums.DialogType", "OK"),
						Collections.emptySet(), 0L, null)
				: null;
		assertNotNull("the ten-argument constructor", notification);
		// the notification handler hands a SEND event's bean to the admin
		final Map<String, Object> props = new java.util.HashMap<String, Object>();
		props.put("notificationBean", notification);
		// EventAdmin.sendEvent delivers synchronously, so the notification can be looked for right
		// after the call.
		Program.call(Program.service("org.osgi.service.event.EventAdmin"), "sendEvent",
				Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
						.newInstance("com/welvera/domovea/services/notifications/NotificationEvent/SEND", props));
		boolean kept = false;
		// kept becomes true if any stored notification has the title "Leak".
		for (final Object n : ((Map<?, ?>) Program.call(admin, "getAllNotifications")).values()) {
			kept |= "Leak".equals(Program.call(n, "getTitle"));
		}
		assertTrue(kept);
		try {
			Program.call(admin, "acknowledgeNotification", "no-such-id", true);
			fail("acknowledged an unknown notification");
		} catch (final InvocationTargetException e) {
			// The message is checked on the direct cause, exactly as the admin words it.
			assertEquals("Neither notification has found with id no-such-id", e.getCause().getMessage());
		}
	}

	@Test
	public void theStatisticsGiveTheItemsOfAMeasureAndNothingForAnUnknownTarget() throws Exception {
		final String pkg = "com.hg.osgi.fwk.database.";
		final Object measures = await(pkg + "measure.services.MeasureAdmin");
		// A configuration with target "stats/1", DOUBLE data and caching disabled.
		final Object config = Program.type(pkg + "measure.MeasureConfiguration").newInstance();
		Program.call(config, "setTarget", "stats/1");
		Program.call(config, "setMeasureDataType", "DOUBLE");
		Program.call(config, "setCacheEnabled", false);
		final Object measure = Program.call(measures, "addMeasure", config);
		try {
			// Two items, 20.0 and 22.0, so the ITEM aggregate must return exactly 2 data entries.
			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 20.0));
			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 22.0));
			final Object statistics = await("com.welvera.domovea.statistics.services.StatisticsService");
			final Object item = constant("com.welvera.domovea.statistics.enums.PeriodAggregateType", "ITEM");
			final Object result = Program.call(statistics, "getValueData", item, null, null, "stats/1", false);
			assertNotNull(result);
			assertEquals(2, ((List<?>) Program.call(result, "getData")).size());
			// A target with no measure gives null rather than an empty result.
			assertNull(Program.call(statistics, "getValueData", item, null, null, "stats/none", false));
		} finally {
			// Removed in finally so the target "stats/1" is free for the next run.
			Program.call(measures, "removeMeasure", measure);
		}
	}

	@Test
	public void theUserSettingsKeepTheHourFormat() throws Exception {
		final Object settings = await("com.welvera.domovea.users.settings.services.SettingsAdmin");
		final Object before = Program.call(settings, "getHourFormat");
		Program.call(settings, "setHourFormat", "HH:mm");
		try {
			assertEquals("HH:mm", Program.call(settings, "getHourFormat"));
		} finally {
			// The old format is restored only if there was one; a null one leaves "HH:mm" in
			// place.
			if (before != null) {
				Program.call(settings, "setHourFormat", before);
			}
		}
	}

	@Test
	public void localizedKeysGoThroughAnExcelSheetAndBack() throws Exception {
		final String pkg = "com.welvera.domovea.localization.";
		final File file = File.createTempFile("keys", ".xls");
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final Map<Object, Object> maps = new EnumMap((Class) Program.type(pkg + "enums.LocalizedLanguagesEnum"));
			maps.put(constant(pkg + "enums.LocalizedLanguagesEnum", "ENGLISH"), Collections.singletonMap("hello", "Hello"));
			Program.call(await(pkg + "services.PoiWriter"), "writeExcelFileFromMap", file.getPath(), maps);
			final Map<?, ?> read = (Map<?, ?>) Program.call(await(pkg + "services.PoiReader"), "readExcelFile",
					file.getPath());
			// The key and value written for ENGLISH must be read back unchanged.
			assertEquals("Hello", ((Map<?, ?>) read.get(constant(pkg + "enums.LocalizedLanguagesEnum", "ENGLISH"))).get("hello"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void aMissingExcelSheetIsReported() throws Exception {
		try {
			Program.call(await("com.welvera.domovea.localization.services.PoiReader"), "readExcelFile", "/no/such/keys.xls");
			fail("read a file that does not exist");
		} catch (final InvocationTargetException e) {
			// The reader's LocalizationException is matched by class name and must wrap a
			// FileNotFoundException as its deepest cause.
			assertTrue(String.valueOf(e.getCause()), e.getCause().getClass().getName().endsWith("LocalizationException"));
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof java.io.FileNotFoundException);
		}
	}

	@Test
	public void theJsonHelperReadsAFileListAndRefusesAMissingFile() throws Exception {
		final Object helper = await("com.welvera.domovea.helper.service.JsonHelperService");
		final File file = File.createTempFile("files", ".json");
		try {
			// The JSON holds a description "two" and two paths, which must come back as the
			// description and a two-element array.
			Files.write(file.toPath(), "{\"description\":\"two\",\"paths\":[\"a.json\",\"b.json\"]}".getBytes(StandardCharsets.UTF_8));
			final Object list = Program.call(helper, "getFileListFromURL", Program.call(helper, "getFileUrlFromFilePath", file.getPath()));
			assertEquals("two", Program.call(list, "getDescription"));
			assertEquals(2, ((String[]) Program.call(list, "getPaths")).length);
		} finally {
			file.delete();
		}
		try {
			Program.call(helper, "getFileUrlFromFilePath", "/no/such/files.json");
			fail("found a file that does not exist");
		} catch (final InvocationTargetException e) {
			// The path is echoed in parentheses in the message.
			assertEquals("File not found(/no/such/files.json)", e.getCause().getMessage());
		}
	}

	@Test
	public void theHomeItemCommandsMakeAGroup() throws Exception {
		final Object admin = await("com.welvera.domovea.homeitems.services.HomeItemAdmin");
		// the commands' service waits on the sequence admin, which comes with the stand-in KNX bus
		Program.knxBus();
		final List<?> before = (List<?>) Program.call(admin, "getUidsOfGroups");
		// typed until the commands are registered; the first that runs makes one group
		String out = "";
		List<?> after = before;
		// Up to 200 tries at 100 ms; the loop stops once the group count changes, and out keeps
		// the last output for the assertion message.
		for (int i = 0; i < 200 && after.size() == before.size(); i++) {
			out = Program.command("homeitems.cg");
			after = (List<?>) Program.call(admin, "getUidsOfGroups");
			Thread.sleep(after.size() == before.size() ? 100 : 0);
		}
		assertEquals(out, before.size() + 1, after.size());
		// The help text must list the command group's other commands too.
		final String help = Program.command("help homeitems");
		assertTrue(help, help.contains("syncDevices") && help.contains("create defaut Tree"));
		// Only the groups that did not exist before are removed.
		for (final Object uid : after) {
			if (!before.contains(uid)) {
				Program.call(admin, "remove", uid);
			}
		}
	}

	/** A KNX light made by the home item commands switches on: its write to 1/1/1 (2305) goes on the stand-in bus. */
	@Test
	public void aKnxLightSwitchesOnOnTheBus() throws Exception {
		await("com.welvera.domovea.homeitems.services.HomeItemAdmin");
		Program.knxBus();
		final List<Object> frames = new java.util.concurrent.CopyOnWriteArrayList<Object>();
		final java.util.Hashtable<String, Object> topic = new java.util.Hashtable<String, Object>();
		topic.put("event.topics", "com/zalnoren/mbs/services/knx/layerData/FrameEvent");
		// The proxy answers hashCode and equals by identity so the framework can keep it in its
		// collections; handleEvent records frames whose target is 2305 and whose apci is not 0,
		// and every branch returns null.
		Program.context().registerService("org.osgi.service.event.EventHandler", Program.implement("org.osgi.service.event.EventHandler",
				(proxy, m, args) -> m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : m.getName().equals("equals") ? (Object) (proxy == args[0])
						: m.getName().equals("handleEvent") && Integer.valueOf(2305).equals(Program.call(args[0], "getProperty", "target"))
						&& !Integer.valueOf(0).equals(Program.call(args[0], "getProperty", "apci")) && frames.add(args[0]) ? null : null), topic);
		String out = "";
		// The light is created on the first try and again every 20 tries, until fim.ls lists its
		// on/off item.
		for (int i = 0; i < 100 && !out.contains("LIGHT:1:DA:onoff"); i++, Thread.sleep(100)) {
			if (i % 20 == 0) {
				Program.command("homeitems.cl 1/1/1 1/1/2 Kitchen");
			}
			out = Program.command("fim.ls");
		}
		// The switch command is resent every 10 tries, for up to about 5 seconds, until a matching
		// frame is seen.
		for (int i = 0; i < 50 && frames.isEmpty(); i++, Thread.sleep(100)) {
			if (i % 10 == 0) {
				out = Program.command("fim.exec fim:device:LIGHT:1:DA:onoff on");
			}
		}
		assertTrue(out, !frames.isEmpty());
	}

	/** The communication dispatcher (184) starts on the translation manager (521), which serves as translation service. */
	@Test
	public void theCommunicationDispatcherStarts() throws Exception {
		// A null filter asks for any registration of the factory's interface.
		assertNotNull(Program.service("com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherEventHandlerFactory", null));
	}

	/**
	 * Keeps the last registration whose class name ends with PermissionExtProviderImpl.
	 */
	private static Object permissionProvider() throws Exception {
		Object provider = null;
		for (final org.osgi.framework.ServiceReference<?> ref : Program.context()
				.getAllServiceReferences("com.hg.osgi.fwk.services.permissionext.PermissionExtProvider", null)) {
			final Object candidate = Program.context().getService(ref);
			provider = candidate.getClass().getName().endsWith("PermissionExtProviderImpl") ? candidate : provider;
		}
		assertNotNull("the users' permission provider is registered", provider);
		return provider;
	}

	@Test
	public void aDeniedItemIsKeptAsAGeneratedPermissionOfTheRole() throws Exception {
		final Object manager = await("com.welvera.domovea.users.permissions.services.UserPermissionManager");
		// an identity of no user admin role: the role guest's is the identity group that the user sync makes
		Program.command("policy.create -i -t useradmin -id visitor {name:'visitor',description:'restricted'}");
		// The value "false" denies the item to the role.
		Program.call(manager, "grantFIPermissions", Collections.singletonMap("fim:measures:MeasuresAdmin", "false"), "visitor");
		final Object provider = permissionProvider();
		final List<?> permissions = (List<?>) Program.call(provider, "getPermissions", "visitor");
		// The denial must be stored as exactly one permission whose name starts with GENERATED_.
		assertEquals(1, permissions.size());
		assertTrue(String.valueOf(Program.call(permissions.get(0), "getName")).startsWith("GENERATED_"));
	}

	@Test
	public void theTxa100MonitorMakesOneGroupForAnAddedTxa100Group() throws Exception {
		final Object admin = await("com.welvera.domovea.homeitems.services.HomeItemAdmin");
		await("com.welvera.domovea.txa100.handler.services.impl.Txa100MonitorImpl");
		final List<?> before = (List<?>) Program.call(admin, "getUidsOfGroups");
		final Map<String, Object> props = new java.util.HashMap<String, Object>();
		// Ids are Longs, as the monitor reads them.
		props.put("groupId", 77L);
		props.put("groupName", "Living room");
		props.put("groupParentId", 5L);
		final Object added = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
				.newInstance("com/hager/txa100/group/ADDED", props);
		final Object events = Program.service("org.osgi.service.event.EventAdmin");
		List<?> after = before;
		// The event is resent every 100 ms, up to 100 times, until the monitor has made a group.
		for (int i = 0; i < 100 && after.size() == before.size(); i++, Thread.sleep(100)) {
			Program.call(events, "sendEvent", added);
			after = (List<?>) Program.call(admin, "getUidsOfGroups");
		}
		try {
			// the same group added again is not made twice
			Program.call(events, "sendEvent", added);
			// Half a second for the repeated event to be handled before the groups are counted
			// again.
			Thread.sleep(500);
			after = (List<?>) Program.call(admin, "getUidsOfGroups");
			assertEquals(before.size() + 1, after.size());
		} finally {
			// Every group made during the test is removed in finally, even when the count check
			// fails.
			for (final Object uid : after) {
				if (!before.contains(uid)) {
					Program.call(admin, "remove", uid);
				}
			}
		}
	}

	@Test
	public void anAllowedItemWithoutAFunctionIsNotDenied() throws Exception {
		final Object manager = await("com.welvera.domovea.users.permissions.services.UserPermissionManager");
		Program.command("policy.create -i -t useradmin -id caller {name:'caller',description:'allowed'}");
		// The value "true" allows the item, so the role must end with no stored permission.
		Program.call(manager, "grantFIPermissions", Collections.singletonMap("fim:measures:MeasuresAdmin:allowed", "true"), "caller");
		final Object provider = permissionProvider();
		assertEquals("an allow was stored as a deny", 0, ((List<?>) Program.call(provider, "getPermissions", "caller")).size());
	}
}
