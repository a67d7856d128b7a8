/*
 * Drives the cft console commands the way a user would, relying on the current node that the
 * commands keep between calls. change-node moves to a configurable's root or up with .., create
 * and rm add and remove children, set writes typed properties, and ls and pwd show the state. Each
 * test makes its own node under Caching:/ with a run-unique suffix and removes it at the end, so
 * that repeated runs against the same stored trees do not collide.
 */
package com.zalnoren.mbs.impl.services.configtree;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Program;

/**
 * The "cft" console commands (334_commands) over the config tree admin (333_configtree), which
 * lists the configurables the parts register and keeps their trees in the database service.
 */
public class ConfigTreeCommandsTest {

	/**
	 * Nanosecond time in base 36 makes node names unique to this run, such as probe followed by a
	 * short alphanumeric string.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	@Test
	public void createsANodeSetsAPropertyAndRemovesTheNode() throws Exception {
		// From a configurable's root, ".." leads to the list of configurable types.
		assertTrue(Program.command("cft.change-node Caching:/").contains("Caching:/"));
		Program.command("cft.change-node ..");
		final String types = Program.command("cft.ls");
		assertTrue(types, types.contains("Configurable Type") && types.contains("Caching") && types.contains("Topology"));

		Program.command("cft.change-node Caching:/");
		final String node = "probe" + RUN;
		Program.command("cft.create " + node);
		assertTrue(Program.command("cft.change-node " + node).contains("Caching:/" + node));
		// -t string gives the type that a new property needs; without it, set fails, as
		// aNewPropertyNeedsItsType checks.
		final String set = Program.command("cft.set -t string colour=blue");
		assertTrue(set, set.contains("colour") && set.contains("blue"));
		final String list = Program.command("cft.ls");
		assertTrue(list, list.contains("Caching:/" + node) && list.contains("colour") && list.contains("blue"));

		Program.command("cft.change-node ..");
		final String removed = Program.command("cft.rm " + node);
		// rm reports the removed path as Caching/<node>, with a slash, not the Caching:/ form that
		// ls shows.
		assertTrue(removed, removed.contains("Removed: Caching/" + node));
		assertTrue(!Program.command("cft.ls").contains(node));
	}

	@Test
	public void aFailedChangeNodeKeepsTheCurrentNode() throws Exception {
		Program.command("cft.change-node Caching:/");
		final String node = "kept" + RUN;
		Program.command("cft.create " + node);
		Program.command("cft.change-node " + node);
		// A mistyped configurable type: the command fails and the current node stays usable.
		Program.command("cft.change-node NoSuchType" + RUN + ":/");
		assertTrue(Program.command("cft.pwd").contains("Caching:/" + node));
		final String set = Program.command("cft.set -t string colour=green");
		assertTrue(set, set.contains("colour") && set.contains("green"));
		Program.command("cft.change-node ..");
		Program.command("cft.rm " + node);
	}

	@Test
	public void aNewPropertyNeedsItsType() throws Exception {
		Program.command("cft.change-node Caching:/");
		final String node = "typed" + RUN;
		Program.command("cft.create " + node);
		Program.command("cft.change-node " + node);
		// There is no -t option, so the new property named size has no type.
		final String out = Program.command("cft.set size=3");
		assertTrue(out, out.contains("Property type is not specified!"));
		Program.command("cft.change-node ..");
		Program.command("cft.rm " + node);
	}
}
