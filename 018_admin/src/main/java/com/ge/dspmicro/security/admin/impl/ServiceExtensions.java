package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.saml.impl.SAMLSignerRegistration;

public class ServiceExtensions {

    /**
     * Calling getInstance is enough to trigger the registration, since the singleton is built
     * during class initialization.
     */
    public static void loadExtension() {

        // Load the SAML related extension services
        SAMLSignerRegistration.getInstance();
    }
}
