/*
 * Drives the telnet console over a plain loopback socket: it waits for the Login prompt, types a
 * user name and password, and then types commands named group.command. A helper makes a member of
 * the administration group through UserAdmin and SimpleLogin for the tests that log in as their
 * own user. All reading goes through until, which collects bytes under a 200 ms socket timeout
 * until the expected text shows or ten seconds pass, so a missing prompt fails an assertion
 * instead of hanging. One test registers a PluggableCommands proxy whose echo command prints to
 * the console's stream.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The telnet console (439_telnet) on 127.0.0.1: log in, then type commands of PluggableCommands services. */
public class TelnetConsoleTest {

	private static final int USER = 1;
	private static final int GROUP = 2;

	/** A user of the administration group, made through the program's user admin and login service. */
	private static void admin(final String name, final String password) throws Exception {
		Object login = null;
		// Waits up to about ten seconds for SimpleLogin to be registered.
		for (int i = 0; i < 100 && login == null; i++) {
			login = Program.service("com.zalnoren.mbs.services.useradmin.SimpleLogin");
			Thread.sleep(login == null ? 100 : 0);
		}
		final Object ua = Program.service("org.osgi.service.useradmin.UserAdmin");
		// An existing administration group is reused, since createRole gives null for a name
		// already taken and several tests add users to it.
		Object group = Program.call(ua, "getRole", "administration");
		if (group == null) {
			group = Program.call(ua, "createRole", "administration", GROUP);
		}
		final Object user = Program.call(ua, "createRole", name, USER);
		Program.call(group, "addMember", user);
		Program.call(login, "createCredential", user, password);
	}

	private static Socket connect() throws Exception {
		final int port = Integer.parseInt(Program.context().getProperty("telnet.primaryport"));
		// A refused connection is retried every 100 ms, and on the 201st refusal, about twenty
		// seconds in, the ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				// the console opens once its configuration is settled
				final Socket s = new Socket("127.0.0.1", port);
				// The short read timeout lets until check its deadline between reads instead of
				// blocking.
				s.setSoTimeout(200);
				return s;
			} catch (final ConnectException e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** What the console sent until the text came, or all it sent within ten seconds. */
	private static String until(final InputStream in, final String text) throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		final long end = System.currentTimeMillis() + 10000;
		// Each round decodes the whole buffer as ISO-8859-1, one character per byte, and a -1 from
		// read means the console closed, which ends the loop early.
		while (!got.toString("ISO-8859-1").contains(text) && System.currentTimeMillis() < end) {
			try {
				final int b = in.read();
				if (b < 0) {
					break;
				}
				got.write(b);
			} catch (final SocketTimeoutException e) {
				// nothing yet
			}
		}
		return got.toString("ISO-8859-1");
	}

	private static void type(final OutputStream out, final String line) throws Exception {
		// Each line ends with CR LF, the telnet line ending.
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	@Test
	public void typedCommandOfAPluggableCommandsServiceRuns() throws Exception {
		admin("t-telnet", "t3lnet");
		final Class<?> info = Program.type("com.zalnoren.util.pcommands.CommandInfo");
		final Object infos = Array.newInstance(info, 1);
		// A single CommandInfo named echo, with a description and an empty third array.
		Array.set(infos, 0, info.getConstructor(String[].class, String.class, String[].class)
				.newInstance(new String[] { "echo" }, "prints its arguments", new String[0]));
		final Object commands = Program.implement("com.zalnoren.util.pcommands.PluggableCommands", (proxy, m, args) -> {
			if (m.getName().equals("getGroupName")) {
				return "telnetprobe";
			}
			if (m.getName().equals("getCommandsInfo")) {
				return infos;
			}
			// args[2] is the console's stream, so for "telnetprobe.echo a b" the proxy prints "ran
			// echo a,b", the command name followed by its arguments joined with commas.
			if (m.getName().equals("executeCommand")) {
				((PrintStream) args[2]).print("ran " + args[0] + " " + String.join(",", (String[]) args[1]));
			}
			return null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The group property equals getGroupName, the prefix typed before the command.
		props.put("group", "telnetprobe");
		final ServiceRegistration<?> reg = Program.context()
				.registerService("com.zalnoren.util.pcommands.PluggableCommands", commands, props);
		try (Socket s = connect()) {
			// endsWith shows that the console stopped at the prompt and is waiting for input.
			assertTrue(until(s.getInputStream(), "Login: ").endsWith("Login: "));
			type(s.getOutputStream(), "t-telnet");
			until(s.getInputStream(), "Password: ");
			type(s.getOutputStream(), "t3lnet");
			// The command is typed right after the password, without waiting for any prompt.
			type(s.getOutputStream(), "telnetprobe.echo a b");
			assertTrue(until(s.getInputStream(), "ran echo a,b").contains("ran echo a,b"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void theShippedAdminLogsInAfterAWrongPasswordAndItsCommandsRunAsItself() throws Exception {
		try (Socket s = connect()) {
			until(s.getInputStream(), "Login: ");
			type(s.getOutputStream(), "admin");
			until(s.getInputStream(), "Password: ");
			type(s.getOutputStream(), "wrong");
			// A wrong password gives an Invalid login notice and a fresh Login prompt on the same
			// connection.
			assertTrue(until(s.getInputStream(), "Login: ").contains("Invalid login"));
			type(s.getOutputStream(), "admin");
			until(s.getInputStream(), "Password: ");
			type(s.getOutputStream(), "admin");
			// the command asks the user admin extension for the current user's role
			type(s.getOutputStream(), "applicationadminCommands.listAll");
			final String answer = until(s.getInputStream(), "state=RUNNING");
			// The listing, read up to the first state=RUNNING, must include the gateway
			// application.
			assertTrue(answer, answer.contains("Application [id=gateway"));
		}
	}

	@Test
	public void wrongPasswordIsAskedAgain() throws Exception {
		admin("t-telnet2", "right");
		try (Socket s = connect()) {
			until(s.getInputStream(), "Login: ");
			type(s.getOutputStream(), "t-telnet2");
			until(s.getInputStream(), "Password: ");
			type(s.getOutputStream(), "wrong");
			final String answer = until(s.getInputStream(), "Login: ");
			assertTrue(answer, answer.contains("Invalid login"));
			assertTrue(answer, answer.endsWith("Login: "));
		}
	}

	@Test
	public void anIdleLoginIsClosedAfterTheLoginTimeout() throws Exception {
		try (Socket s = connect()) {
			until(s.getInputStream(), "Login: ");
			// nothing is typed; the default login timeout is 15 seconds
			final ByteArrayOutputStream got = new ByteArrayOutputStream();
			final long end = System.currentTimeMillis() + 30000;
			int b = 0;
			// Reads until -1, meaning the server closed the socket, or until 30 seconds pass,
			// twice the login timeout.
			while (b >= 0 && System.currentTimeMillis() < end) {
				try {
					b = s.getInputStream().read();
					if (b >= 0) {
						got.write(b);
					}
				} catch (final SocketTimeoutException e) {
					// nothing yet
				}
			}
			// Both conditions are needed: the socket was closed, and the timeout notice was sent
			// before the close.
			assertTrue(got.toString("ISO-8859-1"), b < 0 && got.toString("ISO-8859-1").contains("Login timed out!"));
		}
	}
}
