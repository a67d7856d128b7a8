/*
 * Serves channels under /v1/easy/channels as JSON. Reads go through ChannelDAO with a
 * ChannelFilterBuilder that drops localization channels and keeps only input, output or device
 * channels; ChannelMapper then turns the results into ChannelDTOs. Channel updates go to
 * ChannelManager. Parameter updates go to ParameterChannelManager, scoped by the channel id taken
 * from the path. Each service reference is set and cleared by its own bind and unbind pair, and an
 * unbind clears the field only when it still holds the departing instance.
 */
package com.welvera.txa100.easy.channel.rest.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.channel.rest.ChannelsRestService;
import com.welvera.txa100.easy.channel.rest.dto.ChannelDTO;
import com.welvera.txa100.easy.channel.rest.mapper.ChannelMapper;
import com.welvera.txa100.easy.channel.rest.mapper.ChannelParameterMapper;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.hg.osgi.fwk.jaxrsconnector.header.ETagCache;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.services.translation.TranslationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/channels")
@Component(immediate = true)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/channels"),
        @Property(name = "WebAppConfig.Name", value = "REST locations")
})
@Service
public class ChannelsRestServiceImpl implements ChannelsRestService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Used only by updateChannel; the read methods go to channelDao instead.
    @Reference
    ChannelManager channelManager;

    // Used only by updateParameterChannel.
    @Reference
    ParameterChannelManager parameterChannelManager;

    @Reference
    ChannelDAO channelDao;

    @Reference
    CatalogService catalogService;

    @Reference
    TranslationManager translationManager;

    @Reference
    private PersistenceService persistenceService;

    // One mapper is kept for the component's lifetime, whereas a ChannelParameterMapper is built
    // on each call around the current CatalogService.
    private final ChannelMapper channelMapper = new ChannelMapper();

    // Shared by both getChannels methods, so the list read and the single read apply the same
    // localization and input/output/device conditions.
    private List<ChannelDTO> getChannelsDTO(final List<Long> ids) {
        ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
        channelFilterBuilder.withoutInstanceChannel(LocalizationChannel.class);
        channelFilterBuilder.withIsInputOrOutputOrDeviceChannel(true);
        // A null or empty id list adds no id condition, so every channel that meets the other two
        // conditions is returned.
        if ((ids != null) && !ids.isEmpty()) {
            channelFilterBuilder.withChannelIds(ids);
        }

        List<Channel> channels = channelDao.getChannels(channelFilterBuilder.build());
        return channelMapper.channelsToChannelDTOs(channels);
    }

    @Override
    @GET
    @ETagCache
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public List<ChannelDTO> getChannels(@HeaderParam("language") final String language, @QueryParam("id") final List<Long> ids) {
        return getChannelsDTO(ids);
    }

    @Override
    @GET
    @Path("/{id}")
    @ETagCache
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public ChannelDTO getChannels(@HeaderParam("language") final String language, @PathParam("id") final Long id) {
        // Wraps the single id in a one-element list; if that id names a localization channel, or a
        // channel outside the input/output/device set, the list comes back empty.
        List<ChannelDTO> channelDTOs = getChannelsDTO(Arrays.asList(id));
        if (channelDTOs.isEmpty()) {
            // Returning null gives JAX-RS's empty 204 response rather than an error status.
            return null;
        }
        return channelDTOs.get(0);
    }

    @Override
    @PUT
    @Path("/{id}")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public void updateChannel(@PathParam("id") final Long id, final ChannelDTO channelDTO) throws ChannelException {
        try {
            channelManager.updateChannel(id, channelDTO.getEditableProperties());
        } catch (IllegalArgumentException e) {
            throw new ChannelException(e.getMessage(), e, null);
        }
    }

    @Override
    @POST
    @Path("/{id}/reset")
    public void resetChannel(@PathParam("id") final Long id) {
        logger.error("Not implemented");
    }

    @Override
    @GET
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/{channelid}/channelparameters")
    public List<ParameterChannelDTO> getParametersOfChannel(@PathParam("channelid") final Long id) {
        List<ParameterChannelDTO> result = new ArrayList<>();

        // Reads the channel directly, without the localization or input/output/device filter; an
        // unknown channel id gives an empty list rather than an error.
        Channel channel = channelDao.getChannel(id);
        if (channel != null) {
            result.addAll(new ChannelParameterMapper(catalogService).channelParameterListToChannelsParameterDTOList(channel.getParameterList()));
        }

        return result;
    }

    @Override
    @PUT
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/{channelid}/channelparameters/{id}")
    public void updateParameterChannel(@PathParam("id") final Long id, @PathParam("channelid") final Long channelId, final ParameterChannelDTO parameterDTO)
            throws ChannelException {
        // A missing request body is rejected with PARAMETER_ERROR before any map is built.
        if (parameterDTO == null) {
            throw new ChannelException("Parameter is null. No parameter to update.", ChannelExceptionCode.PARAMETER_ERROR);
        } else {
            Map<String, Object> properties = new HashMap<>();
            // id here is the parameter path segment, not channelid; the editable properties are
            // added after it, so a key of the same name replaces it.
            properties.put("channel.parameters.id", Arrays.asList(id));
            properties.putAll(parameterDTO.getEditableProperties());
            // channelId limits the update to one channel, unlike the null channel argument passed
            // by ChannelParametersRestServiceImpl.
            parameterChannelManager.updateParameter(channelId, properties);
        }
    }

    protected void bindChannelManager(ChannelManager channelManager) {

        this.channelManager = channelManager;
    }

    protected void unbindChannelManager(ChannelManager manager) {

        if (this.channelManager == manager) {
            this.channelManager = null;
        }
    }

    protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {

        this.parameterChannelManager = parameterChannelManager;
    }

    protected void unbindParameterChannelManager(ParameterChannelManager manager) {

        if (this.parameterChannelManager == manager) {
            this.parameterChannelManager = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;

    }

    protected void unbindChannelDao(ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;

    }

    protected void unbindCatalogService(CatalogService service) {
        if (this.catalogService == service) {
            this.catalogService = null;
        }
    }

    protected void bindTranslationManager(TranslationManager translationManager) {
        this.translationManager = translationManager;

    }

    protected void unbindTranslationManager(TranslationManager manager) {
        if (this.translationManager == manager) {
            this.translationManager = null;
        }
    }

    protected void bindPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    protected void unbindPersistenceService(PersistenceService service) {
        if (this.persistenceService == service) {
            this.persistenceService = null;
        }
    }

}
