package bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Starts the program once for all tests, as the start command does: Felix's launcher reads
 * conf/config.properties and installs and starts every bundle of the run folder. The program's
 * classes live in the bundle's class loader, so tests reach them by name and by reflection.
 */
public final class Program {

	private static Framework framework;

	private Program() {
	}

	public static synchronized BundleContext context() throws Exception {
		if (framework == null) {
			System.setProperty(Main.CONFIG_PROPERTIES_PROP, new File("conf/config.properties").toURI().toString());
			props = Main.loadConfigProperties();
			Main.copySystemProperties(props);
			// Each test run begins with empty databases and an empty framework storage (the bundles' data areas).
			delete(new File(props.get("database.basepath")));
			delete(new File(props.get("org.osgi.framework.storage")));
			framework = start(props);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						framework.stop();
						framework.waitForStop(10000);
					} catch (final Exception e) {
						// the JVM ends anyway
					}
				}
			});
		}
		return framework.getBundleContext();
	}

	private static Map<String, String> props;

	/** Stops the program and starts it again in the same storage, as a stop and a start with the start command do. */
	public static synchronized void restart() throws Exception {
		context();
		framework.stop();
		framework.waitForStop(60000);
		session = null;
		framework = start(props);
	}

	private static Framework start(final Map<String, String> props) throws Exception {
		final Framework started = new FrameworkFactory().newFramework(props);
		started.init();
		// Services come and go while the parts get their configurations: the tests begin once
		// no service event has come for a while.
		final long[] lastEvent = { System.currentTimeMillis() };
		started.getBundleContext().addServiceListener(e -> lastEvent[0] = System.currentTimeMillis());
		AutoProcessor.process(props, started.getBundleContext());
		started.start();
		final long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() - lastEvent[0] < 3000 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return started;
	}

	private static void delete(final File file) {
		final File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** The program bundle. */
	public static Bundle bundle() throws Exception {
		for (final Bundle b : context().getBundles()) {
			if ("gateway".equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new AssertionError("program bundle not installed");
	}

	/** A class of the program, as the bundle loads it. */
	public static Class<?> type(final String name) throws Exception {
		return bundle().loadClass(name);
	}

	/** The service registered under the given interface name, or null. */
	public static Object service(final String name) throws Exception {
		final ServiceReference<?>[] refs = context().getAllServiceReferences(name, null);
		return refs == null ? null : context().getService(refs[0]);
	}

	/** The service registered under the given interface name and filter, once there (waits up to 20 s). */
	public static Object service(final String name, final String filter) throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = context().getAllServiceReferences(name, filter);
			if (refs != null) {
				return context().getService(refs[0]);
			}
		}
		throw new AssertionError(name + filter + " not registered");
	}

	/** Calls the public method of that name and argument count, whose parameters take the arguments, on a program object. */
	public static Object call(final Object target, final String name, final Object... args) throws Exception {
		IllegalArgumentException refused = null;
		for (final Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (final IllegalArgumentException e) {
					refused = e; // this overload does not take the arguments: try the next
				}
			}
		}
		if (refused != null) {
			throw refused;
		}
		throw new NoSuchMethodException(name);
	}

	/** An object implementing a program interface, answered by the handler. */
	public static Object implement(final String iface, final InvocationHandler handler) throws Exception {
		final Class<?> type = type(iface);
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Types a line at the program's command parser and returns what it printed. */
	public static String command(final String line) throws Exception {
		final Object parser = call(service("com.zalnoren.util.parser.ParserService"), "getInstance");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		call(parser, "setOutputStream", (OutputStream) out);
		try {
			call(parser, "parseCommand", line);
		} finally {
			call(parser, "release");
		}
		return out.toString("UTF-8");
	}

	/** What a stand-in's own answers return for a method they leave to the stand-in. */
	public static final Object UNANSWERED = new Object();

	/** The stand-in KNX bus's data link (stubs' standin.knx.KnxBus), the program's data link from its start. */
	public static Object knxBus() throws Exception {
		return service("com.zalnoren.mbs.services.knx.layerData.DataLink", "(driver.type=standin.knx.bus.fpid)");
	}

	/**
	 * Registers a KNX data link at individual address 1.1.1 in place of the stand-in KNX bus, for a test whose
	 * bus answers as its own: the given answers come first; a method they leave UNANSWERED finds the link
	 * connected, or gets false, 0 or null. It ranks first, and the bus's link comes again, so that the parts
	 * bound to it take this one; once this one is unregistered they go back to the bus.
	 */
	public static ServiceRegistration<?> knxDataLink(final InvocationHandler answers) throws Exception {
		final String iface = "com.zalnoren.mbs.services.knx.layerData.DataLink";
		final Hashtable<String, Object> ranking = new Hashtable<String, Object>();
		ranking.put("service.ranking", Integer.MAX_VALUE);
		knxBus();
		final String pid = (String) context().getAllServiceReferences(iface, "(driver.type=standin.knx.bus.fpid)")[0].getProperty("service.pid");
		final ServiceRegistration<?> link = context().registerService(iface, implement(iface, (proxy, m, args) -> {
			final Object answer = answers.invoke(proxy, m, args);
			if (answer != UNANSWERED) {
				return answer;
			}
			switch (m.getName()) {
				case "isConnected": return true;
				case "getIndividualAddress": return 0x1101;
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
			}
		}), ranking);
		final Object[] bus = (Object[]) call(service("org.osgi.service.cm.ConfigurationAdmin"), "listConfigurations", "(service.pid=" + pid + ")");
		call(service("org.osgi.service.cm.ManagedServiceFactory", "(service.pid=standin.knx.bus.fpid)"), "updated", pid, call(bus[0], "getProperties"));
		return link;
	}

	private static String session;

	/**
	 * The session cookie of a user of the user admin that may do everything, made once through the remote user
	 * admin handler and logged in at the HTTP extender's login servlet (turned on here).
	 */
	public static synchronized String login() throws Exception {
		if (session == null) {
			// the user the program ships (src/main/resources/Users.json)
			final String user = "admin";
			// the login servlet comes a while after its configuration: until then others answer, with no session
			Object[] r = null;
			for (int i = 0; i < 50 && (r == null || !Integer.valueOf(302).equals(r[0]) || r[2] == null); i++) {
				if (r != null) {
					Thread.sleep(200);
				}
				r = http("POST", "/system/http/login", "u=" + user + "&p=admin&referer=%2F", null);
			}
			session = r[2].toString().split(";")[0];
		}
		return session;
	}

	/**
	 * Status, body and ETag (or Set-Cookie) header of a request to the program's HTTP service on 127.0.0.1, a
	 * JSON body (or a form: the login's, or one of key=value pairs) sent with the given cookie. Waits while the
	 * server's port is not open and while the JAX-RS publisher answers 503 (reloading) or 404 without a body,
	 * or the HTTP service answers its own 404 page (not yet published).
	 */
	public static Object[] http(final String method, final String path, final String body, final String cookie)
			throws Exception {
		for (int i = 0;; i++, Thread.sleep(200)) {
			final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ context().getProperty("org.osgi.service.http.port") + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			c.setRequestProperty("Accept", "application/json");
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			final int status;
			try {
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", cookie == null || body.matches("(?s)[A-Za-z_][\\w.]*=.*")
							? "application/x-www-form-urlencoded" : "application/json");
					try (OutputStream out = c.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				status = c.getResponseCode();
			} catch (final java.net.ConnectException e) {
				if (i == 100) {
					throw e;
				}
				continue;
			}
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				for (int b; (b = in.read()) != -1;) {
					text.write(b);
				}
			}
			final String type = String.valueOf(c.getContentType());
			final boolean unpublished = status == 503 || status == 404 && (text.size() == 0 || type.startsWith("text/html"));
			if (!unpublished || i == 100) {
				final String header = c.getHeaderField(c.getHeaderField("ETag") != null ? "ETag" : "Set-Cookie");
				return new Object[] { status, text.toString("UTF-8"), header };
			}
		}
	}
}
