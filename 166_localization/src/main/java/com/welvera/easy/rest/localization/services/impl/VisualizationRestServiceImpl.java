/*
 * Serves the visualization endpoints under /v1/easy/visualization as an immediate OSGi component
 * published as a JAX-RS resource. Starting and stopping are sent straight to LocalizationDAO.
 * Adding and removing a visualized item by id go through LocalizationManager, which also receives
 * the clientkey header. The two references are filled and cleared by the bind and unbind methods
 * at the end.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.rest.localization.services.VisualizationRestService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.txa100.easy.dao.LocalizationDAO;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
 * Controller class that handles requests relatives to visualization mode
 * 
 */
@Path("/v1/easy/visualization")
@Component(immediate = true)
@Service
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/visualization"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
public class VisualizationRestServiceImpl implements VisualizationRestService {

    // Handles adding and removing single items.
    @Reference
    private LocalizationManager localizationManager;

    // Handles only start and stop; this class reads nothing from it.
    @Reference
    private LocalizationDAO localizationDAO;

    @Override
    @POST
    @Path("/start")
    @Consumes(MediaType.APPLICATION_JSON)
    public void startVisualization() {
        // Takes no request body or parameters; the DAO call is the whole action.
        localizationDAO.startVisualization();
    }

    @Override
    @POST
    @Path("/stop")
    public void stopVisualization() {
        localizationDAO.stopVisualization();
    }

    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public void addVisualizationItem(@PathParam(value = "id") Long id, @HeaderParam(value = "clientkey") Long clientKey)
            throws LocalizationException {
        // Rejects a missing id with BAD_REQUEST before the manager is reached.
        if (id == null) {
            throw new LocalizationException("Try to visualize a null id",
                    LocalizationExceptionCode.BAD_REQUEST);
        }
        // clientKey comes from the clientkey header and is passed on even when the header is
        // absent, as null.
        localizationManager.addVisualizationItem(id, clientKey);
    }

    @Override
    @DELETE
    @Path("/{id}")
    public void removeVisualizationItem(@PathParam(value = "id") Long id,
            @HeaderParam(value = "clientkey") Long clientKey) throws LocalizationException {
        // Unlike the add endpoint, the id goes to the manager without a null check.
        localizationManager.removeVisualizationItem(id, clientKey);
    }
    
    /**
     * Below are the dynamic references binding and unbinding methods
     * 
     */
    protected void bindLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    protected void unbindLocalizationManager(LocalizationManager manager) {
        // Clears the field only when the departing manager is the one held, so a late unbind does
        // not erase a newer binding.
        if (this.localizationManager == manager) {
            this.localizationManager = null;
        }
    }

    protected void bindLocalizationDAO(LocalizationDAO localizationDAO) {
        this.localizationDAO = localizationDAO;
    }

    protected void unbindLocalizationDAO(LocalizationDAO dao) {
        // Same identity guard, applied to the DAO reference.
        if (this.localizationDAO == dao) {
            this.localizationDAO = null;
        }
    }
}
