package com.zalnoren.mbs.services.onvif.cache;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * Provides data represented as {@link InputStream} to the client.
 */
@ProviderType
public interface CacheResource extends AutoCloseable {
    /**
     * <p>
     * Returns data represented as {@link InputStream}.
     * In order to ensure availability of all available data Cache#get(URL) should be called for the same {@link URL}
     * @return data of the CacheResource as{@link InputStream}
     * @throws IOException
     */
    InputStream asStream() throws IOException;

    /**
    * Return the progress of this download.
    * @return 0-100 if the download is in multiple parts; return -1
    *         if the download is a single unit.
    */
   public int progress();

   /**
    * Closes CacheResource by releasing all resources used by the CacheResource
    */
    @Override
    void close();
}
