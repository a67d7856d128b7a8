/*
 * Serves the localization-item endpoints under /v1/easy/localizationitems as an immediate OSGi
 * component that is also published as a JAX-RS resource. Reads go straight to LocalizationDAO and
 * are turned into DTOs by LocalizationItemMapper. Writes go through LocalizationManager, so each
 * injected reference serves a different half of the API. Both references are set and cleared by
 * the bind and unbind methods at the end of the class.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;
import com.welvera.easy.rest.localization.mapper.LocalizationItemMapper;
import com.welvera.easy.rest.localization.services.LocalizationItemsRestService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.txa100.easy.dao.LocalizationDAO;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Controller class that handles requests relatives to localization items
 * configuration
 * 
 */
@Path("/v1/easy/localizationitems")
@Component(immediate = true)
@Service
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/localizationitems"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
public class LocalizationItemsRestServiceImpl implements LocalizationItemsRestService {

    // Used only by the write endpoints; set back to null by unbindLocalizationManager until a new
    // manager is bound.
    @Reference
    private LocalizationManager localizationManager;

    // Used only by the two read endpoints.
    @Reference
    private LocalizationDAO localizationDAO;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<LocalizationItemDTO> getLocalizationItems() throws LocalizationException {
        // Answers GET on the base path with every item the DAO returns, converted as a whole
        // collection in a single mapper call.
        return LocalizationItemMapper.convertToCollectionOfLocalizationItemDTO(localizationDAO
                .getLocalizationItems());
    }

    @Override
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public LocalizationItemDTO getLocalizationItem(@PathParam(value = "id") Long id)
            throws LocalizationException {
        // Answers GET /{id}; the path id goes to the DAO unchanged, so what an unknown id yields
        // is decided by the DAO and the mapper.
        return LocalizationItemMapper.convertToLocalizationItemDTO(localizationDAO.getLocalizationItem(id));
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void addLocalizationItem(LocalizationItemDTO item, @HeaderParam(value = "clientkey") Long clientKey)
            throws LocalizationException {
        // A POST with no body arrives here as null; rejecting it with BAD_REQUEST keeps the mapper
        // from being given a null DTO.
        if (item == null) {
            throw new LocalizationException("Try to localize a null item",
                    LocalizationExceptionCode.BAD_REQUEST);
        }
        // The DTO is converted to the model type before the manager sees it; clientKey comes from
        // the clientkey header and is passed on as is, so it is null when the request omits that
        // header.
        localizationManager.addLocalizationItem(LocalizationItemMapper.convertToLocalizationItem(item), false,
                clientKey);
    }

    @Override
    @DELETE
    @Path("/{id}")
    public void removeLocalizationItem(@PathParam(value = "id") Long id,
            @HeaderParam(value = "clientkey") Long clientKey) throws LocalizationException {
        // The path id and the header key go to the manager with no null check, together with the
        // same false flag that addLocalizationItem passes.
        localizationManager.removeLocalizationItem(id, false, clientKey);
    }

    /**
     * Belows are the dynamic references binding and unbinding methods
     * 
     */
    protected void bindLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    protected void unbindLocalizationManager(LocalizationManager manager) {
        // Clears the field only when the departing manager is the one currently held, so an unbind
        // that arrives after a replacement was bound does not wipe out the newer reference.
        if (this.localizationManager == manager) {
            this.localizationManager = null;
        }
    }

    protected void bindLocalizationDAO(LocalizationDAO localizationDAO) {
        this.localizationDAO = localizationDAO;
    }

    protected void unbindLocalizationDAO(LocalizationDAO dao) {
        // Same identity check as for the manager, applied to the DAO reference.
        if (this.localizationDAO == dao) {
            this.localizationDAO = null;
        }
    }
}
