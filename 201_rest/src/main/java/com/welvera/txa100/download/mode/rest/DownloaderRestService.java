package com.welvera.txa100.download.mode.rest;

import com.welvera.txa100.download.mode.rest.dto.DownloaderDTO;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

/**
 * REST contract for the downloader as a whole: its status snapshot, switching between batch and
 * direct mode, and clearing queued requests.
 */
public interface DownloaderRestService
{

    /**
     * Get an particular resource downloader
     * 
     * @return The Downloader
     */
    DownloaderDTO getDownloader() throws RequestResponseException;

    /**
     * Set downloader in batch mode
     */
    void setBatchMode() throws RequestResponseException;

    /**
     * 
     * Set downloader in direct mode
     */
    void setDirectMode() throws RequestResponseException;

    /**
     * Delete all items
     * 
     */
    void deleteDownloader();
}
