/*
 * Checks the database service's node operations through reflection. A value is written under one
 * path and its subtree is moved. The value is then read back under the new path, and the old path
 * must be reported absent. Each test asks the DBManager service for its own custom database by
 * name, so the tests never share nodes. Moving a node onto its own path and reading a path that
 * ends in null are covered as well.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import bundle.Program;

/**
 * DB.move (the device abstraction's database conversions move whole subtrees): the node and its
 * children end up under the new path, and the old path is gone. A path ends at its first null name, as
 * its callers address a node whose children they read.
 */
public class DBMoveTest {

	@Test
	public void movesASubtreeAndRefusesAMissingNode() throws Exception {
		final Class<?> dbType = Program.type("com.zalnoren.mbs.services.db.DB");
		final Object db = Program.type("com.zalnoren.mbs.services.db.DBManager").getMethod("getCustomDB", String.class)
				.invoke(Program.service("com.zalnoren.mbs.services.db.DBManager"), "MoveProbe");
		final Method setValue = dbType.getMethod("setValue", String[].class, int.class);
		final Method getValue = dbType.getMethod("getValue", String[].class);
		final Method isPresent = dbType.getMethod("isPresent", String[].class);
		final Method move = dbType.getMethod("move", String[].class, String[].class);
		// The value 7 sits two levels below Zones8. Reading it back at {"HDM", "Zones", "a", "x"}
		// therefore proves that the children a and x travelled with the node, not just the node
		// itself.
		setValue.invoke(db, new String[] { "Zones8", "a", "x" }, 7);
		move.invoke(db, new String[] { "Zones8" }, new String[] { "HDM", "Zones" });
		// The (Object) cast passes the String[] as the single argument of invoke, rather than
		// having it spread out as the varargs array.
		assertEquals(7, getValue.invoke(db, (Object) new String[] { "HDM", "Zones", "a", "x" }));
		assertFalse((Boolean) isPresent.invoke(db, (Object) new String[] { "Zones8" }));
		try {
			// Zones8 was already moved away above, so this second move has no source. The
			// IOException raised inside move arrives wrapped in InvocationTargetException. Its
			// class is compared by name, as every type here is reached only through Program.type.
			move.invoke(db, new String[] { "Zones8" }, new String[] { "Elsewhere" });
			fail("moved a node that is not there");
		} catch (final InvocationTargetException e) {
			assertEquals("java.io.IOException", e.getCause().getClass().getName());
		}
	}

	@Test
	public void aMoveToItsOwnPathKeepsTheNode() throws Exception {
		final Class<?> dbType = Program.type("com.zalnoren.mbs.services.db.DB");
		final Object db = Program.type("com.zalnoren.mbs.services.db.DBManager").getMethod("getCustomDB", String.class)
				.invoke(Program.service("com.zalnoren.mbs.services.db.DBManager"), "SameProbe");
		dbType.getMethod("setValue", String[].class, int.class).invoke(db, new String[] { "Zones", "a", "x" }, 7);
		// Source and target are the same path, and the read below shows the subtree still holds
		// its value 7.
		dbType.getMethod("move", String[].class, String[].class).invoke(db, new String[] { "Zones" }, new String[] { "Zones" });
		assertEquals(7, dbType.getMethod("getValue", String[].class).invoke(db, (Object) new String[] { "Zones", "a", "x" }));
	}

	@Test
	public void aNullNameEndsThePath() throws Exception {
		final Object db = Program.type("com.zalnoren.mbs.services.db.DBManager").getMethod("getCustomDB", String.class)
				.invoke(Program.service("com.zalnoren.mbs.services.db.DBManager"), "NullProbe");
		Program.type("com.zalnoren.mbs.services.db.DB").getMethod("setValue", String[].class, int.class).invoke(db,
				new String[] { "IDS", "admin" }, 1);
		// the user admin identities (403) load their stored identities as the children of {"IDS", null}
		final Object ids = Program.call(db, "getNode", (Object) new String[] { "IDS", null });
		// The first child of {"IDS", null} is admin, so the node returned is IDS itself: the null
		// ended the path before a second name was looked up.
		assertEquals("admin", Program.call(Program.call(ids, "firstChild"), "getName"));
	}
}
