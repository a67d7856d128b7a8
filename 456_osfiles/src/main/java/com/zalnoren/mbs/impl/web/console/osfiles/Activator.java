/*
 * Bundle activator that creates a Printer on start, registering it as a web console configuration
 * printer, and unregisters it on stop.
 */
package com.zalnoren.mbs.impl.web.console.osfiles;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator, starts the configuration printer.
 */
public final class Activator implements BundleActivator {
    /**
     * Assigned in start and read in stop, so stop relies on start having run first.
     */
    private Printer osFilesPrinter;
    
    /**
     * {@inheritDoc}
     */
    public void start(BundleContext context) throws Exception {
        osFilesPrinter = new Printer(context);
    }

    /**
     * {@inheritDoc}
     */
    public void stop(BundleContext context) throws Exception {
        // Also closes the printer's Log.
        osFilesPrinter.unregister();
    }

}
