package com.hg.osgi.fwk.services.platform.system.configuration.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * The exceptions codes for system configuration operations.
 */
public enum SystemConfigurationExceptionCode implements ExceptionCode {
    /**
     * Values are identified by name, so renaming or reordering them changes what callers and
     * serialized forms see.
     */
    BAD_REQUEST, SYSTEM_CONFIGURATION_NOT_FOUND;
}
