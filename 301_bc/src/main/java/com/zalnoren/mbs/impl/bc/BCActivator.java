/*
 * Registers a newly loaded Bouncy Castle JCE provider with the JVM when the OSGi bundle starts,
 * and removes it by name when the bundle stops.
 */
package com.zalnoren.mbs.impl.bc;

import java.security.Provider;
import java.security.Security;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class BCActivator implements BundleActivator {

    private static final String PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    private static final String PRIVIDER_NAME = "BC";

    public void start(BundleContext context) throws Exception {
        // Security.addProvider skips a provider whose name is already installed, so the old one is
        // removed first.
        Security.removeProvider(PRIVIDER_NAME);
        Provider p = (Provider) Class.forName(PROVIDER_CLASS).newInstance();
        Security.addProvider(p);
    }

    public void stop(BundleContext context) throws Exception {
        Security.removeProvider(PRIVIDER_NAME);
    }

}
