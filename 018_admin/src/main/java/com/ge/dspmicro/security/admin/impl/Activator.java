/*
 * Builds a SecurityAdminConfig from the framework properties under PREFIX and registers one
 * SecurityUtilsImpl under both ISecurityUtils and ISSLContextFactoryService, then calls
 * ServiceExtensions.loadExtension. Stop only unregisters that one registration.
 */
package com.ge.dspmicro.security.admin.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

/**
 * Starts the security admin: registers the security utils and SSL context factory service over
 * the default keystore named by the framework properties com.ge.dspmicro.securityadmin.keystore.*,
 * then loads the extension services (the SAML signer).
 */
public class Activator implements BundleActivator {

    static final String PREFIX = "com.ge.dspmicro.securityadmin.keystore.";

    private ServiceRegistration<?> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        // A missing keystore type falls back to KeyStore.getDefaultType(); the other four
        // properties pass through as null when unset.
        String type = context.getProperty(PREFIX + "type");
        SecurityAdminConfig cfg = new SecurityAdminConfig(context.getProperty(PREFIX + "path"),
                type == null ? java.security.KeyStore.getDefaultType() : type, chars(context.getProperty(PREFIX + "password")),
                context.getProperty(PREFIX + "alias"), chars(context.getProperty(PREFIX + "aliasPassword")));
        // One object serves both interfaces, so users of either name share its state, and a single
        // unregister removes both.
        registration = context.registerService(
                new String[] { ISecurityUtils.class.getName(), ISSLContextFactoryService.class.getName() },
                new SecurityUtilsImpl(context, cfg), null);
        // Runs after the registration, so the utils service is already registered when the
        // extensions load.
        ServiceExtensions.loadExtension();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }

    /**
     * Keeps an unset password as null rather than an empty array; an empty string still gives a
     * zero-length array.
     */
    private static char[] chars(String value) {
        return value == null ? null : value.toCharArray();
    }
}
