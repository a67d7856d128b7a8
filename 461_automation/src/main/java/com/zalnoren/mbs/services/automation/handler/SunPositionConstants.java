package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the sun position handlers (the same keys as the core handlers' ones).
 */
@ProviderType
public interface SunPositionConstants extends com.zalnoren.mbs.services.automation.handler.core.SunPositionConstants {
}
