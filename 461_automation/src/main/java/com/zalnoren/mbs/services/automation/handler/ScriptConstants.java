package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the script handlers (the same keys as the script handlers' ones).
 */
@ProviderType
public interface ScriptConstants extends com.zalnoren.mbs.services.automation.handler.script.ScriptConstants {
}
