package com.zalnoren.mbs.impl.websockets.javax;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The endpoint registry of the Jetty server's WebSocket dispatcher (277) and its console commands (268), with an
 * endpoint registered as a ServerEndpointConfig service.
 */
public class EndpointRegistryTest {

	/** What the registry's commands (group ws, which the WebSockets server's commands also take) print. */
	private static String javaxCommand(final String command, final String... params) throws Exception {
		for (final ServiceReference<?> ref : Program.context().getAllServiceReferences("com.zalnoren.util.pcommands.PluggableCommands", "(group=ws)")) {
			final Object commands = Program.context().getService(ref);
			if (commands.getClass().getName().endsWith(".JavaxCommands")) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				Program.call(commands, "executeCommand", command, params, new PrintStream(out, true, "UTF-8"));
				return out.toString("UTF-8");
			}
		}
		throw new AssertionError("no registry commands");
	}

	@Test
	public void registeredEndpointIsListed() throws Exception {
		final Class<?> builder = Program.type("javax.websocket.server.ServerEndpointConfig$Builder");
		final Object b = builder.getMethod("create", Class.class, String.class).invoke(null,
				Program.type("com.zalnoren.mbs.impl.websockets.events.endpoint.EventsWebSocket"), "/probe/events");
		// the default configurator is looked up through the context class loader: the bundle's
		final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(builder.getClassLoader());
		final Object config;
		try {
			config = builder.getMethod("build").invoke(b);
		} finally {
			Thread.currentThread().setContextClassLoader(tccl);
		}
		final ServiceRegistration<?> reg = Program.context().registerService("javax.websocket.server.ServerEndpointConfig", config, null);
		try {
			final Object registry = Program.service("com.zalnoren.mbs.services.websocket.registry.EndpointRegistry");
			final Collection<String> paths = new ArrayList<String>();
			for (final Object info : (Collection<?>) Program.call(registry, "getRegisteredEndpoints")) {
				paths.add((String) Program.call(info, "getPath"));
			}
			assertTrue(paths.toString(), paths.contains("/probe/events"));
			assertTrue(javaxCommand("ls").contains("/probe/events"));
			assertTrue(javaxCommand("ls", "-os", "/probe/events").contains("No open sessions"));
			// an endpoint template that is not registered
			assertTrue(javaxCommand("ls", "/probe/none").contains("No matching registration endpoint."));
		} finally {
			reg.unregister();
		}
	}
}
