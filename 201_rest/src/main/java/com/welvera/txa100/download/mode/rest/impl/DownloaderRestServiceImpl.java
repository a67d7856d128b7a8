/*
 * Exposes the downloader's status and controls over REST under /v1/easy/downloader. GET builds a
 * DownloaderDTO from counts, mode, state and last flush date read from the DownloadManager, plus
 * the started flag from the RequestProcessingMonitor. The POST endpoints force batch or direct
 * mode on the manager, and DELETE clears the RequestManager's requests. The OSGi runtime injects
 * all three services, and each must be bound before an endpoint that uses it is called.
 */
package com.welvera.txa100.download.mode.rest.impl;

import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.RequestProcessingMonitor;
import com.welvera.txa100.download.mode.DownloadManager;
import com.welvera.txa100.download.mode.rest.DownloaderRestService;
import com.welvera.txa100.download.mode.rest.dto.DownloaderDTO;
import com.welvera.txa100.requestresponse.common.entity.DownloadItemState;
import com.welvera.txa100.requestresponse.common.entity.DownloaderState;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

@Path("/v1/easy/downloader")
@Component(immediate = true)
@Properties(
{ @Property(name = "javax.ws.rs", boolValue = true), @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/downloader"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class DownloaderRestServiceImpl implements DownloaderRestService
{
    @Reference
    private DownloadManager downloadManager;
    @Reference
    private RequestManager requestManager;
    @Reference
    private RequestProcessingMonitor requestProcessingMonitor;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public DownloaderDTO getDownloader()
    {
        // Makes three separate queries, one per item state: DONE items are reported as flushed,
        // IDLE as pending and ERROR as failed. The counts are not read together, so they can come
        // from slightly different moments.
        final int nbItemsFlushed = downloadManager.getNbItemsProducts(DownloadItemState.DONE);
        final int nbItemsPending = downloadManager.getNbItemsProducts(DownloadItemState.IDLE);
        final int nbItemsError = downloadManager.getNbItemsProducts(DownloadItemState.ERROR);
        // Arguments must follow the DTO constructor's order: mode, state, date, flushed, pending,
        // error, started.
        return new DownloaderDTO(getDownloadModeInt(), getDownloaderStateInt(), getLastFlushDateString(),
                nbItemsFlushed, nbItemsPending, nbItemsError, requestProcessingMonitor.isStarted());
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setbatchmode")
    public void setBatchMode() throws RequestResponseException
    {
        // Both mode switches go straight to the manager and add no checks of their own here.
        downloadManager.forceBatchMode();
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setdirectmode")
    public void setDirectMode() throws RequestResponseException
    {
        downloadManager.forceDirectMode();
    }

    // This DELETE acts only on the RequestManager, while the item service's DELETE cancels the
    // download through the DownloadManager.
    @Override
    @DELETE
    public void deleteDownloader()
    {
        // Clears the requests of the request manager
        requestManager.clear();
    }

    private String getLastFlushDateString()
    {
        // Converted by DateTimeMapper into the text carried in the DTO's lastflushdate field.
        final DateTime lastFlushDate = downloadManager.getLastFlushDate();
        return DateTimeMapper.asString(lastFlushDate);
    }

    private int getDownloaderStateInt()
    {
        // Starts at 0 and takes the state's own integer code only when the manager reports a
        // state. A null state is therefore sent as 0 rather than causing a failure.
        int downloaderStateInt = 0;
        final DownloaderState downloaderState = downloadManager.getDownloadState();
        if (downloaderState != null)
        {
            downloaderStateInt = downloaderState.getIntValue();
        }
        return downloaderStateInt;
    }

    private int getDownloadModeInt()
    {
        // Same pattern as the state: a null mode gives 0, and a known mode gives its getIntValue
        // code.
        int downloadModeInt = 0;
        final RequestProcessingMode downloadMode = downloadManager.getDownloadMode();
        if (downloadMode != null)
        {
            downloadModeInt = downloadMode.getIntValue();
        }
        return downloadModeInt;
    }

    protected void bindDownloadManager(final DownloadManager downloadManager)
    {
        this.downloadManager = downloadManager;
    }

    protected void unbindDownloadManager(final DownloadManager manager)
    {
        // Clears only when the departing instance is the one held; the other two unbind methods
        // follow the same rule.
        if (downloadManager == manager)
        {
            downloadManager = null;
        }
    }

    protected void bindRequestManager(final RequestManager requestManager)
    {
        this.requestManager = requestManager;
    }

    protected void unbindRequestManager(final RequestManager manager)
    {
        if (requestManager == manager)
        {
            requestManager = null;
        }
    }

    protected void bindRequestProcessingMonitor(final RequestProcessingMonitor requestProcessingMonitor)
    {
        this.requestProcessingMonitor = requestProcessingMonitor;
    }

    protected void unbindRequestProcessingMonitor(final RequestProcessingMonitor monitor)
    {
        if (requestProcessingMonitor == monitor)
        {
            requestProcessingMonitor = null;
        }
    }
}
