/*
 * Builds an OSGiLogger for each request. The logger gets the logging bundle's own log context when
 * that bundle can be found, and the shared config otherwise. Without an explicit bundle, the
 * caller's bundle is found by walking the call stack past LoggerFactory and past any bundles the
 * introspector lists as skipped. When a bundle is uninstalled, its tracked context is removed.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.log.LogContext;
import com.zalnoren.mbs.impl.services.log.LogContextBundle;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.StackIntrospector;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory.
 */
public class OSGiLoggerFactory implements ILoggerFactory, BundleListener {

    private static final boolean DEBUG = false;

    private final LogStackConfig config;
    private final LogContextTracker lTracker;

    public OSGiLoggerFactory(BundleContext context, LogStackConfig config, LogContextTracker lTracker) {
        this.config = config;
        this.lTracker = lTracker;
    }

    public Logger getLogger(String name, Bundle bundle) {
        // The config doubles as the default LogContext and is used when no bundle is known.
        LogContext context = config;

        if (null != bundle) {
            final LogContextBundle bundleLogContext = lTracker.getBundleLogContext(bundle);
            // The name is registered with the bundle's context on every call. A new OSGiLogger is
            // built every time; nothing is cached.
            bundleLogContext.addLogger(name);
            context = bundleLogContext;
        }

        return new OSGiLogger(name, context, bundle, config);
    }

    @Override
    public Logger getLogger(String name) {
        StackIntrospector i = StackIntrospector.instance;
        List<String> toSkip = (i != null) ? i.trackSkippedBundleNames() : null;
        boolean correct = false;
        Bundle bundle = null;
        if (i != null) {
            Class<?> caller = LoggerFactory.class;
            // walk up the stack past callers whose bundles are to be skipped
            while (!correct) {
                caller = i.findCallerAfter(caller);
                // The loop ends when the bundle is null, meaning no caller is left or the class is
                // not loaded from a bundle, or when the bundle's symbolic name is not in the skip
                // list.
                bundle = (caller != null) ? FrameworkUtil.getBundle(caller) : null;
                if (toSkip != null && bundle != null && toSkip.contains(bundle.getSymbolicName())) {
                    correct = false;
                } else {
                    correct = true;
                }
            }
        }
        return getLogger(name, bundle);
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        if (event.getType() == BundleEvent.UNINSTALLED) {
            final Bundle removed = event.getBundle();
            lTracker.removeBundle(removed.getSymbolicName(), removed.getBundleId());
        }
    }
}
