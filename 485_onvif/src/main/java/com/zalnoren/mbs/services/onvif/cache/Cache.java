package com.zalnoren.mbs.services.onvif.cache;

import java.io.IOException;
import java.net.URL;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * Allows retrieving data, by the specific {@link URL}, from the Cache.
 * 
 * <p>
 * Cache can use repositories,generators, external sources to retrieve data by {@link URL}
 *
 */
@ProviderType
public interface Cache {
    /**
     * <p>
     * Retrieves data from the Cache
     * <p>
     * Data it sent in the  {@link InputStream} represented in {@link CacheResource#asStream()}
     * @param url The URL of the CacheResource needed
     * @see Cache
     * @return the {@link CacheResource} for data identified by {@link URL}
     * @throws IOException if the cache is unable to handle the data
     */
    CacheResource get(URL url) throws IOException;
}
