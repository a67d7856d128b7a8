/*
 * Exposes channel parameters under /v1/easy/channelparameters as JSON. Lookups and updates go to
 * ParameterChannelManager with a property map keyed "channel.parameters.id" and a null channel
 * argument. Read results pass through a ChannelParameterMapper built from the bound
 * CatalogService. Bind and unbind methods set and clear both service references.
 */
package com.welvera.txa100.easy.channel.rest.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.channel.rest.ChannelParametersRestService;
import com.welvera.txa100.easy.channel.rest.mapper.ChannelParameterMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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

@Path("/v1/easy/channelparameters")
@Component(immediate = true)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/channelparameters"),
        @Property(name = "WebAppConfig.Name", value = "REST locations")
})
@Service
public class ChannelParametersRestServiceImpl implements ChannelParametersRestService {

    @Reference
    ParameterChannelManager parameterChannelManager;

    @Reference
    CatalogService catalogService;

    @Override
    @GET
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public List<ParameterChannelDTO> getChannelParameters(@QueryParam("id") final List<Long> ids) {
        // With no ids the filter stays null and the manager receives null; with ids [4, 9] the
        // filter is {"channel.parameters.id": [4, 9]}.
        Map<String, Object> filter = null;
        if ((ids != null) && !ids.isEmpty()) {
            filter = new HashMap<String, Object>();
            filter.put("channel.parameters.id", ids);
        }
        List<Parameter> parameters = parameterChannelManager.getParameters(null, filter);

        // A new mapper is built on each call, so it uses whichever CatalogService is bound at that
        // moment.
        return new ChannelParameterMapper(catalogService).channelParameterListToChannelsParameterDTOList(parameters);
    }

    @Override
    @GET
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public ParameterChannelDTO getChannelParameters(@PathParam("id") final Long id) throws ChannelException {
        Map<String, Object> filter = null;
        // A null id leaves the filter null, as in the list lookup.
        if (id != null) {
            filter = new HashMap<String, Object>();
            filter.put("channel.parameters.id", Arrays.asList(id));
        }
        List<Parameter> parameters = parameterChannelManager.getParameters(null, filter);

        // Both zero matches and several matches count as failure; a result is returned only when
        // exactly one parameter matches.
        if (parameters.size() != 1) {
            throw new ChannelException("Parameter not found", ChannelExceptionCode.PARAMETER_ERROR);
        }
        return new ChannelParameterMapper(catalogService).channelParameterToChannelsParameterDTO(parameters.get(0));
    }

    @Override
    @PUT
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public void updateParameterChannel(@PathParam("id") final Long id, final ParameterChannelDTO parameterDTO) throws ChannelException {
        // The id is stored first and the editable properties are added after it, so an entry with
        // the same key in them replaces it.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("channel.parameters.id", Arrays.asList(id));
        properties.putAll(parameterDTO.getEditableProperties());

        // The first argument is the channel id, which is null here; the channel-scoped update in
        // ChannelsRestServiceImpl passes a real channel id.
        parameterChannelManager.updateParameter(null, properties);
    }

    protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {

        this.parameterChannelManager = parameterChannelManager;
    }

    protected void unbindParameterChannelManager(ParameterChannelManager manager) {

        // Clears the field only if the departing instance is the one held.
        if (this.parameterChannelManager == manager) {
            this.parameterChannelManager = null;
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

}
