package com.zalnoren.mbs.impl.services.fim.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import bundle.Program;

/**
 * The functional items typed at the console (group fim): the FIM core registers the group admin
 * item once the database service is there; a group created through it keeps its name in the FIM
 * storage; the history (355-358) keeps the values of an item's change that a history configuration names.
 */
public class FimCommandsTest {

	/** The command's output once it shows the text (the FIM core comes up after the database). */
	public static String command(final String line, final String expected) throws Exception {
		String out = "";
		for (int i = 0; i < 100 && !out.contains(expected); i++, Thread.sleep(100)) {
			out = Program.command(line);
		}
		return out;
	}

	/** A new group's uid, created through the group admin item. */
	private static String newGroup(final String name) throws Exception {
		command("fim.list", "fim:group:admin");
		final Matcher uid = Pattern.compile("uid = (fim:group:\\d+)").matcher(Program.command(
				"fim.exec fim:group:admin create com.zalnoren.mbs.services.fim.groups.Group {\"name\":\"" + name + "\"}"));
		assertTrue(uid.find());
		return uid.group(1);
	}

	@Test
	public void groupIsCreatedAndRenamedThroughTheGroupAdminItem() throws Exception {
		assertTrue(command("fim.list", "fim:group:admin").contains("Group Admin"));
		final String created = Program.command(
				"fim.exec fim:group:admin create com.zalnoren.mbs.services.fim.groups.Group {\"name\":\"Kitchen\"}");
		assertTrue(created, created.contains("Operation executed successfully"));
		final Matcher uid = Pattern.compile("uid = (fim:group:\\d+)").matcher(created);
		assertTrue(created, uid.find());
		assertTrue(Program.command("fim.gp " + uid.group(1) + " name").contains("Kitchen"));

		assertTrue(Program.command("fim.sp " + uid.group(1) + " name Hall").contains("Name set successfully"));
		assertTrue(Program.command("fim.gp " + uid.group(1) + " name").contains("Hall"));
		// the FIM admin (the helper service) wrote it to the database
		final Object admin = Program.service("com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi");
		assertEquals("Hall", Program.call(admin, "loadProperty", uid.group(1), "name",
				Program.type("com.zalnoren.mbs.services.fim.FunctionalItem").getClassLoader()));
	}

	@Test
	public void anEnumConstantWithItsOwnBodyIsReadBackFromTheStorage() throws Exception {
		final String uid = newGroup("Cellar");
		final Object admin = Program.service("com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi");
		final Object item = Program.service("com.zalnoren.mbs.services.fim.FunctionalItem", "(uid=" + uid + ")");
		// CELSIUS has its own class body, so its runtime class is not the enum class itself
		final Object celsius = Program.type("com.welvera.domovea.devices.enums.TemperatureUnitEnum").getField("CELSIUS").get(null);
		Program.call(admin, "storeProperty", null, item, "unit", celsius);
		Object loaded;
		try {
			loaded = Program.call(admin, "loadProperty", uid, "unit",
					Program.type("com.zalnoren.mbs.services.fim.FunctionalItem").getClassLoader());
		} catch (final InvocationTargetException e) {
			loaded = e.getCause();
		}
		assertSame(celsius, loaded);
	}

	@Test
	public void historyListsTheValuesOfAnItemsChange() throws Exception {
		final String uid = newGroup("Attic");
		final String added = command("history.addc mbs/history/eventing/fim -p property.name=name uid=" + uid,
				"added successfully");
		assertTrue(added, added.contains("added successfully"));
		Program.command("fim.sp " + uid + " name Loft");
		String list = "";
		for (int i = 0; i < 50 && !list.contains("Loft"); i++, Thread.sleep(100)) {
			list = Program.command("history.list");
		}
		assertTrue(list, list.contains("Loft"));
		// a tokens filter that does not parse is reported
		assertTrue(Program.command("history.list -tf (uid=").contains("Invalid tokens filter '(uid='"));
	}

	@Test
	public void historyEntryKeepsOnlyItsOwnTokens() throws Exception {
		final String room = Long.toString(System.nanoTime(), 36);
		final String ns = "test/tokens/" + room;
		command("history.add 5 -n " + ns + " -t room=" + room + " floor=1", "is added");
		assertTrue(Program.command("history.add 6 -n " + ns + " -t room=" + room).contains("is added"));
		// only the first entry has the floor token
		final String list = Program.command("history.list -tf (floor=1) " + ns);
		assertTrue(list, list.contains("1 entry is selected"));
	}

	@Test
	public void historySubscriptionShowsTheAddedEntriesOfItsNamespaceOnly() throws Exception {
		final String id = "sub" + Long.toString(System.nanoTime(), 36);
		final String ns = "test/sub/" + id;
		command("history.add 1 -n " + ns + "/warmup", "is added");
		// the subscription prints its events on the stream of the console that made it
		final Object parser = Program.call(Program.service("com.zalnoren.util.parser.ParserService"), "getInstance");
		final ByteArrayOutputStream events = new ByteArrayOutputStream();
		Program.call(parser, "setOutputStream", (OutputStream) events);
		try {
			Program.call(parser, "parseCommand", "history.sub -oa -nf " + ns + "/in -i " + id);
		} finally {
			Program.call(parser, "release");
		}
		try {
			Program.command("history.add 2 -n " + ns + "/out");
			Program.command("history.add 3 -n " + ns + "/in");
			String shown = "";
			for (int i = 0; i < 50 && !shown.contains(ns + "/in"); i++, Thread.sleep(100)) {
				shown = events.toString("UTF-8");
			}
			assertTrue(shown, shown.contains(ns + "/in"));
			assertFalse(shown, shown.contains(ns + "/out"));
		} finally {
			Program.command("history.unsub " + id);
		}
	}

	@Test
	public void unknownItemOrPropertyIsReported() throws Exception {
		command("fim.list", "fim:group:admin");
		assertTrue(Program.command("fim.info nope").contains("No such functional item found: nope"));
		assertTrue(Program.command("fim.gp fim:group:admin nosuch")
				.contains("Property not supported by the functional item: nosuch"));
	}

	@Test
	public void aBulkInvokeGivesEachItemACopyOfTheCallersArrayNotOfTheItemBefore() throws Exception {
		final Method copyParams = Program.type("com.zalnoren.mbs.impl.services.fim.groups.BulkGroup")
				.getDeclaredMethod("copyParams", Object[].class);
		copyParams.setAccessible(true);
		final int[] values = { 1 };
		final Object[] params = { values };
		// the first item changes the array it was given
		((int[]) ((Object[]) copyParams.invoke(null, (Object) params))[0])[0] = 9;
		assertSame(values, params[0]);
		assertEquals(1, ((int[]) ((Object[]) copyParams.invoke(null, (Object) params))[0])[0]);
	}

	@Test
	public void anItemPermissionImpliesOnlyItsOwnItem() throws Exception {
		final Constructor<?> item = Program.type("com.zalnoren.mbs.services.fim.FunctionalItemPermission")
				.getConstructor(Map.class, String.class, Map.class);
		final Object kitchen = item.newInstance(Collections.singletonMap("uid", "fim:group:1"), "GET", null);
		assertTrue((Boolean) Program.call(kitchen, "implies",
				item.newInstance(Collections.singletonMap("uid", "fim:group:1"), "GET", null)));
		assertFalse((Boolean) Program.call(kitchen, "implies",
				item.newInstance(Collections.singletonMap("uid", "fim:group:2"), "GET", null)));
	}
}
