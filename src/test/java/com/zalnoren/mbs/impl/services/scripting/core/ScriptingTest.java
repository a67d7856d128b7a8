package com.zalnoren.mbs.impl.services.scripting.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Program;

/**
 * The script engine manager (421_core) is published once its services are there, and the
 * scripting console commands (group scripting) run scripts through it.
 */
public class ScriptingTest {

	@Test
	public void aScriptTypedAtTheConsoleIsEvaluated() throws Exception {
		assertNotNull(Program.service("com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager"));
		// -c gives the code to evaluate. With no -e, the command picks the engine. 6*7 must print
		// 42.
		final String out = Program.command("scripting.eval -c 6*7");
		assertTrue(out, out.contains("42"));
	}

	@Test
	public void anUnknownEngineIsReported() throws Exception {
		final String out = Program.command("scripting.eval -e nosuch -c 1");
		// The engine name given with -e appears in the message, which is matched word for word.
		assertTrue(out, out.contains("Engine with name 'nosuch' not found!"));
	}
}
