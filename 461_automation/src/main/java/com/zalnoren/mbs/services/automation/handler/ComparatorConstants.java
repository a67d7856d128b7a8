package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the comparator condition handler (the same keys as the core handlers' ones).
 */
@ProviderType
public interface ComparatorConstants extends com.zalnoren.mbs.services.automation.handler.core.ComparatorConstants {
}
