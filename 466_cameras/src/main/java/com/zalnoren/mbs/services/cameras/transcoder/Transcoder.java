package com.zalnoren.mbs.services.cameras.transcoder;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Interface for all plug-in transcoders.
 *
 * NOTE: thread-safe
 */
public interface Transcoder {

    /**
     * Perform a transcoding through an external process.
     *
     * @param url   the URL of the source to be transcoded
     * @param configuration the transcoder's configuration
     * @return the transcoding process
     * @throws IOException if an I/O error occurs
     */
    TranscodingProcess transcode(URL url, Map configuration) throws IOException;
}
