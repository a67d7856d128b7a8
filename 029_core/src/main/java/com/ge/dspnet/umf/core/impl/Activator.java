/*
 * OSGi bundle activator whose start marks the shared core utility as running inside OSGi; the
 * service listener callback and the stop hook take no action.
 */
package com.ge.dspnet.umf.core.impl;

import com.ge.dspnet.umf.core.shared.UmfcoreUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Activate the core impl bundle
 */
public class Activator implements BundleActivator, ServiceListener {

    @Override
    public void serviceChanged(ServiceEvent event) {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        UmfcoreUtil.setIsOsgi(true);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }

}
