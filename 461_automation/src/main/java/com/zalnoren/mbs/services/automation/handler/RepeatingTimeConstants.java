package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the repeating time handlers (the same keys as the core handlers' ones).
 */
@ProviderType
public interface RepeatingTimeConstants extends com.zalnoren.mbs.services.automation.handler.core.RepeatingTimeConstants {
}
