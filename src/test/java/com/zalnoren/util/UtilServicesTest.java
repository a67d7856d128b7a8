/*
 * Drives the timer, thread pool and console through their registered services, using proxies as
 * listeners and commands. Results of asynchronous calls come back through one-slot blocking queues
 * that are polled for at most five seconds, so a test fails instead of hanging when nothing
 * arrives. The console tests register a proxy commands service under group "probe" and unregister
 * it in finally. They also poll "help atm" until the commands of two separate services appear.
 */
package com.zalnoren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The util services that the program registers at its start, used as the parts use them. */
public class UtilServicesTest {

	@Test
	public void timerCallsItsListenerAfterTheDelay() throws Exception {
		// The queue has capacity 1, so a second firing of the listener would make add throw
		// IllegalStateException inside the caller's thread.
		final BlockingQueue<Object> fired = new ArrayBlockingQueue<Object>(1);
		final Object listener = Program.implement("com.zalnoren.util.timer.TimerListener", (proxy, m, args) -> {
			if (m.getName().equals("timer")) {
				// The test expects this first argument to be the 7 that was passed to
				// notifyAfterMillis.
				fired.add(args[0]);
			}
			return null;
		});
		// The clock is read before the call, so the check of at least 300,000,000 ns (300 ms)
		// covers the whole delay.
		final long from = System.nanoTime();
		Program.call(Program.service("com.zalnoren.util.timer.Timer"), "notifyAfterMillis", listener, 300, 7);
		assertEquals(7, fired.poll(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - from >= 300000000L);
	}

	@Test
	public void threadPoolRunsAJob() throws Exception {
		final BlockingQueue<String> ran = new ArrayBlockingQueue<String>(1);
		// The job records its thread's name. The test expects that name to be "test job", the name
		// passed to execute.
		final Runnable job = () -> ran.add(Thread.currentThread().getName());
		Program.call(Program.service("com.zalnoren.util.threadpool.ThreadPoolManager"), "execute", job, "test job");
		assertEquals("test job", ran.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void consoleRunsACommandOfAPluggableCommandsService() throws Exception {
		final Class<?> info = Program.type("com.zalnoren.util.pcommands.CommandInfo");
		// This is an array of CommandInfo with one element: the command "echo", its description
		// and an empty third array.
		final Object infos = Array.newInstance(info, 1);
		Array.set(infos, 0, info.getConstructor(String[].class, String.class, String[].class)
				.newInstance(new String[] { "echo" }, "prints its arguments", new String[0]));
		final Object commands = Program.implement("com.zalnoren.util.pcommands.PluggableCommands", (proxy, m, args) -> {
			if (m.getName().equals("getGroupName")) {
				return "probe";
			}
			if (m.getName().equals("getCommandsInfo")) {
				return infos;
			}
			if (m.getName().equals("executeCommand")) {
				((PrintStream) args[2]).print("ran " + args[0] + " " + String.join(",", (String[]) args[1]));
			}
			return null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("group", "probe");
		final ServiceRegistration<?> reg = Program.context()
				.registerService("com.zalnoren.util.pcommands.PluggableCommands", commands, props);
		try {
			// "probe.echo a b" is the group, then the command, then two arguments. The proxy
			// prints them joined as "ran echo a,b".
			assertTrue(Program.command("probe.echo a b").contains("ran echo a,b"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void consoleOffersTheCommandsOfEveryServiceOfAGroup() throws Exception {
		// atm: the rule commands (282) and the annotated automation commands (304)
		String help = "";
		// Up to 100 tries, 100 ms apart, give about ten seconds for both atm services to register.
		for (int i = 0; i < 100 && !(help.contains("lsr") && help.contains("list")); i++, Thread.sleep(100)) {
			help = Program.command("help atm");
		}
		assertTrue(help, help.contains("lsr") && help.contains("list"));
		assertFalse(Program.command("atm.list").contains("No such command"));
		assertFalse(Program.command("atm.lsr").contains("No such command"));
	}
}
