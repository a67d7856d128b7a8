/*
 * Validates a remote access configuration: it must be present, and only an active one has its
 * password checked against a minimum length of six characters.
 */
package com.hg.osgi.fwk.services.remoteaccess.validation.impl;

import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

public class RemoteAccessConfigurationValidator implements Validator<RemoteAccessConfiguration> {
    private static final int PASSWORD_MIN_LENGTH = 6;

    private final Preconditions preconditions = Preconditions.getInstance();

    @Override
    public void validate(RemoteAccessConfiguration configuration) {
        preconditions.checkNotNull("Configuration", configuration);
        // An inactive configuration skips the password check, so this validator puts no rule on
        // its password, not even a null or empty one.
        if (configuration.isActive()) {
            checkPasswordLength(configuration.getPassword());
        }
    }

    private void checkPasswordLength(String password) {
        preconditions.checkMinLength("Password", password, PASSWORD_MIN_LENGTH);
    }

}
