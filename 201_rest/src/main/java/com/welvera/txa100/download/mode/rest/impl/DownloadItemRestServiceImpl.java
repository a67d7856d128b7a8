/*
 * Exposes download items over REST under /v1/easy/downloaditems. It reads the items from the
 * DownloadManager and converts them to DTOs with a mapper owned by each instance. Reads build a
 * filter map, fetch the matching items and map them, and a null filter fetches every item. The
 * POST endpoints download a single item, in direct mode only, or start a batch download, and
 * DELETE cancels the current download. The manager comes from the OSGi runtime through bind and
 * unbind, or directly through the second constructor.
 */
package com.welvera.txa100.download.mode.rest.impl;

import com.welvera.easy.services.installation.DownloadItemsFilterBuilder;
import com.welvera.txa100.download.mode.DownloadManager;
import com.welvera.txa100.download.mode.rest.DownloadItemRestService;
import com.welvera.txa100.download.mode.rest.dto.DownloadItemDTO;
import com.welvera.txa100.download.mode.rest.mapper.AbstractDownloadItemMapper;
import com.welvera.txa100.download.mode.rest.mapper.AbstractDownloadItemMapperImpl;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/downloaditems")
@Component(immediate = true)
@Properties(
{ @Property(name = "javax.ws.rs", boolValue = true), @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/downloaditems"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class DownloadItemRestServiceImpl implements DownloadItemRestService
{
    @Reference
    DownloadManager downloadManager;

    // Created per instance rather than injected, so a service built by either constructor has a
    // mapper.
    private final AbstractDownloadItemMapper downloadItemMapper = new AbstractDownloadItemMapperImpl();

    /**
     * Instance for OSGi.
     */
    public DownloadItemRestServiceImpl()
    {
        // NOP
    }

    /**
     * Creates the service with the given download manager.
     */
    public DownloadItemRestServiceImpl(final DownloadManager downloadManager)
    {
        // Calls the default constructor.
        this();
        // Sets the manager after the default constructor has run, so the service can be used
        // without the component runtime.
        this.downloadManager = downloadManager;
    }

    @Override
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DownloadItemDTO getDownloadItem(@PathParam("id") final Long id)
    {
        // Filters on the one id and returns the first match. An id that matches nothing yields
        // null rather than an exception.
        final Map<String, Object> filter = new DownloadItemsFilterBuilder().withId(id).build();
        return firstDownloadableItemDTO(filter);
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<DownloadItemDTO> getDownloadItems(@QueryParam("id") final List<Long> ids)
    {
        Map<String, Object> filter = null;

        final List<DownloadItemDTO> result = new ArrayList<DownloadItemDTO>();
        // A missing or empty id list means no filter, so a GET without id parameters returns every
        // item; for example, ?id=3&id=7 builds a filter on ids 3 and 7.
        if (!CollectionUtils.isNullOrEmpty(ids))
        {
            // Only the requested DownloadItems
            filter = new DownloadItemsFilterBuilder().withIds(ids).build();
            result.addAll(getDownloadItemDTOs(filter));
        }
        else
        {
            // All DownloadItems must be returned
            result.addAll(getDownloadItemDTOs(null));
        }

        return result;
    }

    @Override
    @DELETE
    public void deleteDownloadItem() throws RequestResponseException
    {
        // Cancels the current download
        downloadManager.cancel();
    }

    @Override
    @POST
    @Path("/{id}" + "/download")
    @Produces(MediaType.APPLICATION_JSON)
    public void download(@PathParam("id") final Long id) throws RequestResponseException
    {
        // Direct mode only
        if (RequestProcessingMode.DIRECT.equals(downloadManager.getDownloadMode()))
        {
            // Outside direct mode, including when the manager reports no mode, nothing is
            // downloaded and the call returns normally.
            downloadManager.download(id);
        }
    }

    // Unlike the per-item download, this makes no mode check and passes a null id to the manager.
    @Override
    @POST
    @Path("/download")
    public void download() throws RequestResponseException
    {
        // Batch mode
        downloadManager.download(null);
    }

    private List<DownloadItemDTO> getDownloadItemDTOs(final Map<String, Object> filter)
    {
        List<DownloadItemDTO> downloadItemDTOs = new ArrayList<DownloadItemDTO>();
        // A null collection from the manager leaves the empty list in place, so callers never get
        // null. Otherwise the items are copied into an ArrayList before mapping.
        final Collection<DownloadableItem> downloadItems = downloadManager.getDownloadableItemsExternal(filter);
        if (downloadItems != null)
        {
            downloadItemDTOs = downloadItemMapper.downloadItemsToDownloadItemDTOs(new ArrayList<DownloadableItem>(
                    downloadItems));
        }
        return downloadItemDTOs;
    }

    private DownloadItemDTO firstDownloadableItemDTO(final Map<String, Object> filter)
    {
        final List<DownloadItemDTO> downloadItemDTOs = getDownloadItemDTOs(filter);

        // An empty result gives null, which getDownloadItem returns as is.
        if (CollectionUtils.isNullOrEmpty(downloadItemDTOs))
        {
            return null;
        }

        return downloadItemDTOs.get(0);
    }

    protected void bindDownloadManager(final DownloadManager downloadManager)
    {
        this.downloadManager = downloadManager;
    }

    protected void unbindDownloadManager(final DownloadManager manager)
    {
        // Clears only when the departing manager is the one held, so an old unbind cannot remove a
        // newer binding.
        if (downloadManager == manager)
        {
            downloadManager = null;
        }
    }

}
