package com.zalnoren.mbs.impl.services.media.players.aix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The media players (286): the media activator registers the player declared in the bundle's
 * MMedia-Players header as a MediaPlugin service; its player drives a stand-in native player
 * process (a script that answers "ping" and ends on "quit").
 */
public class MediaPlayerTest {

	private static File script;

	@BeforeClass
	public static void standInPlayer() throws Exception {
		// The script writes its quit marker to "$0.quit", a file beside this one, so the script
		// needs a real path on disk.
		script = File.createTempFile("bjeclient", ".sh");
		script.deleteOnExit();
		// Commands are read up to a carriage return, not a newline, so the player must end each
		// command with \r. The first echo only shows the arguments at start-up.
		Files.write(script.toPath(), ("#!/bin/bash\n"
				+ "echo \"[stand-in] $*\"\n"
				+ "while IFS= read -r -d $'\\r' cmd; do\n"
				+ "  case \"$cmd\" in\n"
				+ "    ping) echo \"ping 'pong'\" ;;\n"
				+ "    quit) echo \"$*\" > \"$0.quit\"; exit 0 ;;\n"
				+ "  esac\n"
				+ "done\n").getBytes(StandardCharsets.US_ASCII));
		// Without the execute bit, the player cannot start the script at all.
		script.setExecutable(true);
		// This is registered before the file exists; the script creates it only when it reads
		// "quit".
		new File(script.getPath() + ".quit").deleteOnExit();
		// Both properties are set once, before any test makes a player, because the player reads
		// them when it starts the process.
		System.setProperty("mmedia.aixplayer.path", script.getPath());
		// the player runs this after quitting; the stand-in needs no kill
		System.setProperty("mmedia.aixplayer.killcmd", "true");
	}

	private static Object newPlayer() throws Exception {
		// The filter must match exactly one registered player for the "aix" protocol.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.media.MediaPlugin", "(&(mmedia.plugin.class=player)(mmedia.plugin.protocol=aix))");
		assertEquals(1, refs.length);
		return Program.call(Program.context().getService(refs[0]), "newInstance");
	}

	/** The player starts the native player with the locator, passes it a command, and quits it on close. */
	@Test
	public void playsAndPassesCommands() throws Exception {
		final Object player = newPlayer();
		final List<String> events = new Vector<>();
		// The proxy has to answer "equals" with a boolean. Returning null for a primitive return
		// type throws, and adding or removing a listener may compare listeners.
		Program.call(player, "addPlayerListener", Program.implement("javax.microedition.media.PlayerListener", (proxy, method, args) -> {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			if (method.getName().equals("playerUpdate")) {
				// In playerUpdate(player, event, data), args[1] is the event name.
				events.add((String) args[1]);
			}
			return null;
		}));
		Program.call(player, "setLocator", "aix://movie.mpg");
		Program.call(player, "start");
		assertEquals(400, Program.call(player, "getState")); // STARTED
		// So far start has sent exactly one event.
		assertEquals("[started]", events.toString());

		final Object commands = Program.call(player, "getControl", "com.zalnoren.mbs.services.media.control.AdvancedCommandsControl");
		// The script replies "ping 'pong'", and sendCommand returns only the quoted part.
		assertEquals("pong", Program.call(commands, "sendCommand", "ping"));
		try {
			// "seek" is refused by the player itself. The reflective call wraps the exception, so
			// its cause holds the message.
			Program.call(commands, "sendCommand", "seek 10");
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("Command 'seek' is not supported by this player!", e.getCause().getMessage());
		}

		Program.call(player, "close");
		assertEquals(0, Program.call(player, "getState")); // CLOSED
		final File quit = new File(script.getPath() + ".quit");
		// The marker is written by the script process after close returns, so the test polls for
		// up to 10 s in 100 ms steps.
		final long end = System.currentTimeMillis() + 10000;
		while (!quit.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("movie.mpg -wid -1", new String(Files.readAllBytes(quit.toPath()), StandardCharsets.US_ASCII).trim());
		assertTrue(events.contains("closed"));
	}

	/** A locator without a protocol is refused when the player is realized. */
	@Test
	public void aLocatorWithoutProtocolIsRefused() throws Exception {
		final Object player = newPlayer();
		Program.call(player, "setLocator", "movie.mpg");
		try {
			Program.call(player, "realize");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Missing player protocol"));
		}
		// A failed realize must leave the state unchanged.
		assertEquals(100, Program.call(player, "getState")); // still UNREALIZED
	}
}
