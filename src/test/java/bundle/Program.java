package bundle;

import java.io.File;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the program once for all tests, as the start command does: Felix's launcher reads
 * conf/config.properties and installs and starts every bundle of the run folder.
 */
public final class Program {

	private static Framework framework;

	private Program() {
	}

	public static synchronized BundleContext context() throws Exception {
		if (framework == null) {
			System.setProperty(Main.CONFIG_PROPERTIES_PROP, new File("conf/config.properties").toURI().toString());
			final Map<String, String> props = Main.loadConfigProperties();
			Main.copySystemProperties(props);
			final Framework started = new FrameworkFactory().newFramework(props);
			started.init();
			AutoProcessor.process(props, started.getBundleContext());
			started.start();
			framework = started;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						started.stop();
						started.waitForStop(10000);
					} catch (final Exception e) {
						// the JVM ends anyway
					}
				}
			});
		}
		return framework.getBundleContext();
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
}
