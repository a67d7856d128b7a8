package com.zalnoren.mbs.services.cameras.transcoder;

import java.io.InputStream;

/**
 * External transcoding process.
 *
 * NOTE: thread-safe
 */
public interface TranscodingProcess {

    /**
     * Returns the input stream of the transcoded content.
     * @return the input stream of the transcoded content
     */
    InputStream getContent();

    /**
     * Returns the mime type of the transcoded content.
     * @return the the mime type of the transcoded content
     */
    String getContentType();

    /**
     * Returns true if the transcoding process is running.
     *
     * @return true if the transcoding process is running
     */
    boolean isRunning();

    /**
     * Stops the transcoding process.
     */
    void stop();
}
