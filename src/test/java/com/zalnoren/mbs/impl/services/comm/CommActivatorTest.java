package com.zalnoren.mbs.impl.services.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import bundle.Program;

/** The serial driver selection (332_comm) that the start runs: on Linux the RXTX javax.comm driver. */
public class CommActivatorTest {

	@Test
	public void linuxPublishesTheRxtxDriver() throws Exception {
		// Runs only on Linux, where the RXTX driver is the one selected.
		assumeTrue(System.getProperty("os.name").toLowerCase().contains("linux"));
		// The driver selection runs at the start, so the properties are read only after the
		// context has been obtained.
		Program.context();
		assertEquals("javax.comm.RXTXCommDriver", System.getProperty("javax.comm.Driver"));
		assertEquals("javax.comm.RXTXCommDriver", System.getProperty("Driver"));
	}
}
