package com.zalnoren.mbs.impl.services.things.agent.items.osgi.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import bundle.Program;

/** The framework management item (428_framework) shows and changes the framework's start levels. */
public class FrameworkManagementTest {

	private static final String ITEM = "com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement";

	@Test
	public void theItemShowsAndChangesTheStartLevels() throws Exception {
		final Object item = Program.service(ITEM);
		assertNotNull(item);
		final FrameworkStartLevel fsl = Program.context().getBundle(0).adapt(FrameworkStartLevel.class);
		assertEquals(fsl.getStartLevel(), Program.call(item, "getStartLevel"));
		final int initial = fsl.getInitialBundleStartLevel();
		Program.call(item, "changeInitialBundleStartLevel", initial + 1);
		try {
			assertEquals(initial + 1, fsl.getInitialBundleStartLevel());
			assertEquals(initial + 1, Program.call(item, "getInitialBundleStartLevel"));
		} finally {
			Program.call(item, "changeInitialBundleStartLevel", initial);
		}
	}

	@Test
	public void aStartLevelBelowOneIsRefused() throws Exception {
		final Object item = Program.service(ITEM);
		try {
			Program.call(item, "changeInitialBundleStartLevel", 0);
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
