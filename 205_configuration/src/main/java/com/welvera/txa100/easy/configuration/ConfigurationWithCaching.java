/*
 * Adds id-caching hooks to a persistence configuration: loading cached entity ids, caching ids per
 * processing mode, and handling download-updated events.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.Configuration;

public interface ConfigurationWithCaching<T> extends Configuration<T> {

    void loadCachedEntityIds();

    void cacheIds(RequestProcessingMode processingMode);

    void handleDownloadUpdatedEvent(RequestProcessingMode processingMode);
}
