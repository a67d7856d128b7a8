package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marker for the constants shared by all module handlers; the handlers use none of them by name.
 */
@ProviderType
public interface HandlerConstants {
}
