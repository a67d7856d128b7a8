package bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The program's start: the bundle's activator. Starts each part's activator in turn, the services
 * that the parts look up first, and stops them in reverse order when the bundle stops.
 */
public class ProgramActivator implements BundleActivator {

	/**
	 * Holds only activators whose start returned normally; if one start throws, the ones already
	 * started stay here, and later ones are never created.
	 */
	private final List<BundleActivator> activators = new ArrayList<BundleActivator>();

	@Override
	public void start(final BundleContext context) throws Exception {
		// Bouncy Castle security provider.
		start(context, new com.zalnoren.mbs.impl.bc.BCActivator());
		// Web console pages.
		start(context, new com.zalnoren.mbs.impl.services.configtree.webconsole.Activator());
		start(context, new com.zalnoren.mbs.impl.services.notification.webconsole.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.webconsole.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.top.Activator());
		// Remote management: CA handler.
		start(context, new com.zalnoren.mbs.impl.services.remote.cahandler.Activator());
	}

	private void start(final BundleContext context, final BundleActivator activator) throws Exception {
		activator.start(context);
		activators.add(activator);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Stops in reverse start order; a failing stop is swallowed so the rest still get stopped.
		for (int i = activators.size() - 1; i >= 0; i--) {
			try {
				activators.get(i).stop(context);
			} catch (final Throwable t) {
				// Do nothing
			}
		}
		activators.clear();
	}
}
