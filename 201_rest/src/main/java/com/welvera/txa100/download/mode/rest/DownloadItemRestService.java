package com.welvera.txa100.download.mode.rest;

import com.welvera.txa100.download.mode.rest.dto.DownloadItemDTO;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.List;

/**
 * REST contract for download items; an empty or absent id list means every item, and a single
 * lookup with no match yields null.
 */
public interface DownloadItemRestService
{

    /**
     * Get all resource
     * 
     * @return All downloadItem
     */
    List<DownloadItemDTO> getDownloadItems(List<Long> ids);

    /**
     * Get an particular resource downloadItem
     * 
     * @param reference
     *            The downloadItem
     * @return The DownloadItem for reference
     */
    DownloadItemDTO getDownloadItem(Long reference);

    /**
     * Download a particular DownloadItem
     * 
     * @param reference
     *            The DownloadItem
     * 
     */
    void download(Long reference) throws RequestResponseException;

    /**
     * Download Batch
     * 
     */
    void download() throws RequestResponseException;

    /**
     * Delete all downloadItems
     * 
     */
    void deleteDownloadItem() throws RequestResponseException;
}
