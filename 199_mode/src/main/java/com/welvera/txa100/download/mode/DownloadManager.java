package com.welvera.txa100.download.mode;

import com.welvera.txa100.requestresponse.common.entity.DownloadItemState;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.DownloaderState;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.request.RequestProcessingMode;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

/** 
 * Download Manager, performing requests for downloading data.
 */
public interface DownloadManager {

  /**
   * Get the list of {@link DownloadableItem} contained in the project.
   * 
   * @param downloadArgs a {@link Map} containing the download arguments
   * @return the list of {@link DownloadableItem} contained in the project
   */
  Collection<DownloadableItem> getDownloadableItemsExternal(Map<String, Object> downloadArgs);

  /**
   * Launch the download of the project.
   * 
   * @param nbRetries the maximum number of retries in case of failure
   * @throws RequestResponseException if this call was unable to process the request
   */
  void download(Long nbRetries) throws RequestResponseException;

  /**
   * Cancel the current downloading process.
   * 
   * @throws RequestResponseException if a problem occurred while cancelling the current download.
   */
  void cancel() throws RequestResponseException;

  /**
   * Force the download manager to use the batch mode.
   * 
   * @throws RequestResponseException if a problem occurred while switching the mode.
   */
  void forceBatchMode() throws RequestResponseException;

  /**
   * Force the download manager to use the direct mode.
   * 
   * @throws RequestResponseException if a problem occurred while switching the mode.
   */
  void forceDirectMode() throws RequestResponseException;

  /**
   * Get the current state of the downloader state machine.
   * 
   * @return a value corresponding to one of the possible states of the downloader state machine
   * @see DownloaderState
   */
  DownloaderState getDownloadState();

  /**
   * Get the current mode, either batch or direct, according to the {@link RequestProcessingMode} enumeration.
   * 
   * @return the mode
   */
  RequestProcessingMode getDownloadMode();

  /**
   * Get the {@link DateTime} when the last flush was performed.
   * 
   * @return the date of the last flush
   */
  DateTime getLastFlushDate();

  /**
   * Get the number of items products that match the specified state.
   * 
   * @param itemProductState the {@link DownloadItemState} to count.
   * 
   * @return the number of items corresponding to the specified state.
   */
  int getNbItemsProducts(DownloadItemState itemProductState);

}
