package com.hg.osgi.fwk.database;

import java.util.Hashtable;

import bundle.Program;

/**
 * Reaches the services of the database parts, which SCR activates once their references are
 * there. The event admin they post to comes from the core services; where the program has none
 * yet, a silent one is registered so that the database components can start.
 */
public final class DatabaseServices {

	private static final String EVENT_ADMIN = "org.osgi.service.event.EventAdmin";

	private DatabaseServices() {
	}

	/** The service registered under that interface, waiting for SCR to activate it (20 s at most). */
	public static synchronized Object await(final String iface) throws Exception {
		if (Program.service(EVENT_ADMIN) == null) {
			// Answers null to every call; it is never unregistered, so it serves the rest of the
			// run.
			Program.context().registerService(EVENT_ADMIN, Program.implement(EVENT_ADMIN, (proxy, m, args) -> null),
					new Hashtable<String, Object>());
		}
		// A deadline of 20 s from now.
		final long end = System.currentTimeMillis() + 20000;
		Object service;
		while ((service = Program.service(iface)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		if (service == null) {
			throw new AssertionError(iface + " not registered");
		}
		return service;
	}
}
