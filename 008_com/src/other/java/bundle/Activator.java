/*
 * Starts the HTTP service, the extender and the servlet whiteboard in that order, and remembers
 * each one so stop can shut them down.
 */
package bundle;

import com.zalnoren.mbs.impl.services.http.HttpActivator;
import com.zalnoren.mbs.impl.services.http.whiteboard.ServletWhiteboard;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private final List<BundleActivator> activators = new ArrayList<BundleActivator>();

    @Override
    public void start(BundleContext bc) throws Exception {
        BundleActivator activator;

        // Each activator is added to the list only after its start succeeds. If a later start
        // throws, the ones already started stay listed for stop.
        activator = new HttpActivator();
        activator.start(bc);
        activators.add(activator);

        activator = new com.zalnoren.mbs.impl.services.http.extender.Activator();
        activator.start(bc);
        activators.add(activator);

        activator = new ServletWhiteboard();
        activator.start(bc);
        activators.add(activator);
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        // Stops activators in start order, ignoring failures so the rest still stop, then forgets
        // them all.
        for (BundleActivator activator : activators)
            try {
                activator.stop(bc);
            } catch (Throwable e) {
            }
        activators.clear();
    }
}
