/*
 * Starts four BundleActivator instances in a fixed order under one bundle context, keeps each in a
 * list once its start returns, and stops the listed ones in that same order on shutdown.
 */
package bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /**
     * Holds only activators whose start returned normally; if a start throws, the ones before it
     * stay listed and the failing one is never added.
     */
    private final List<BundleActivator> activators = new ArrayList<BundleActivator>();

    @Override
    public void start(final BundleContext context) throws Exception {
        BundleActivator activator = new com.zalnoren.mbs.impl.services.log.Activator();
        activator.start(context);
        activators.add(activator);

        // slf4j components
        activator = new com.zalnoren.mbs.impl.services.slf4j.eventadmin.Activator();
        activator.start(context);
        activators.add(activator);

        activator = new com.zalnoren.mbs.impl.services.slf4j.enhancer.transaction.Activator();
        activator.start(context);
        activators.add(activator);


        activator = new com.zalnoren.mbs.impl.services.slf4j.enhancer.http.Activator();
        activator.start(context);
        activators.add(activator);

    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        for (final BundleActivator activator : activators) {
            try {
                // A failure in one stop is dropped so the remaining activators are still stopped.
                activator.stop(context);
            } catch (final Throwable e) {
                // Do nothing
            }
        }
        activators.clear();
    }

}
