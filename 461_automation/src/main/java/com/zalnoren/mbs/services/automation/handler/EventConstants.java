package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the event trigger handler (the same keys as the core handlers' ones).
 */
@ProviderType
public interface EventConstants extends com.zalnoren.mbs.services.automation.handler.core.EventConstants {
}
