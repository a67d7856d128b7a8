package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants of the functional item handlers (the same keys as the item handlers' ones).
 */
@ProviderType
public interface ItemConstants extends com.zalnoren.mbs.services.automation.handler.item.ItemConstants {
}
