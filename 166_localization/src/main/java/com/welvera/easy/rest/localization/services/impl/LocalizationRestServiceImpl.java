/*
 * Serves the localization-mode endpoints under /v1/easy/localization as an immediate OSGi
 * component published as a JAX-RS resource. State is read from LocalizationDAO and shaped into
 * DTOs by LocalizationMapper. Starting, stopping and changing the effect are handed to
 * LocalizationManager after the request is checked. The GET on the base path merges two separate
 * DAO reads, the localization and the visualized channel id, into one DTO. Both references are
 * managed by the bind and unbind methods at the bottom.
 */
package com.welvera.easy.rest.localization.services.impl;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.Localization;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;
import com.welvera.easy.rest.localization.mapper.LocalizationMapper;
import com.welvera.easy.rest.localization.services.LocalizationRestService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
 * Controller class that handles requests relatives to localization mode
 * 
 */
@Path("/v1/easy/localization")
@Component(immediate = true)
@Service
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/localization"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
public class LocalizationRestServiceImpl implements LocalizationRestService {

    // Receives the commands: start, stop and effect updates.
    @Reference
    private LocalizationManager localizationManager;

    // Source for the two read endpoints, the mode and the effect.
    @Reference
    private LocalizationDAO localizationDAO;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public LocalizationDTO getLocalizationMode() throws LocalizationException {
        // The mapper takes the localization and the visualized channel id side by side, so both
        // DAO reads happen before the single conversion.
        Localization localization = localizationDAO.getLocalization();
        Long visualizedChannelId = localizationDAO.getVisualizedChannelId();
        return LocalizationMapper.convertToLocalizationDTO(localization, visualizedChannelId);
    }

    @Override
    @POST
    @Path("/start")
    @Consumes(MediaType.APPLICATION_JSON)
    public void startLocalization(LocalizationDTO localization) throws LocalizationException {
        // The null check must come first so getDuration is not called on a null body; a duration
        // of zero is accepted, only negatives are rejected. The DTO's seconds go to the manager in ms.
        if (localization != null && localization.getDuration() >= 0) {
            // For example a duration of 30 reaches the manager as 30000, and a duration of 0
            // reaches it as 0.
            localizationManager.startLocalization(localization.getDuration() * 1000);
        } else {
            // Reached for a missing body or a negative duration; both give BAD_REQUEST.
            throw new LocalizationException("Try to start localization mode with bad arguments",
                    LocalizationExceptionCode.BAD_REQUEST);
        }
    }

    @Override
    @POST
    @Path("/stop")
    public void stopLocalization() {
        // Takes no input, so there is nothing to validate and no LocalizationException is
        // declared.
        localizationManager.stopLocalization();
    }

    @Override
    @PUT
    @Path("/effect/{effect}")
    public void updateEffect(@PathParam(value = "effect") Integer effect) throws LocalizationException {
        // The integer from the path is looked up in LocalizationEffectsEnum; a null result means
        // no constant matches, and the request is refused with BAD_REQUEST before the manager is
        // called.
        if (EnumUtils.getEnum(LocalizationEffectsEnum.class, effect) == null) {
            throw new LocalizationException("the value of the effect is not valid",
                    LocalizationExceptionCode.BAD_REQUEST);
        } else {
            // The raw integer, not the enum constant, is passed on once it is known to match.
            localizationManager.updateLocalizationEffect(effect);
        }
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/effect")
    public LocalizationEffectDTO getEffect() throws LocalizationException {
        // The effect is stored as an Integer, and the mapper wraps it in a DTO for the JSON
        // response.
        Integer localizationEffect = localizationDAO.getLocalizationEffect();
        return LocalizationMapper.convertToLocalizationEffectDTO(localizationEffect);
    }

    /**
     * Bellows are the dynamic references binding and unbinding methods
     * 
     */
    protected void bindLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    protected void unbindLocalizationManager(LocalizationManager manager) {
        // Clears the field only if the manager being removed is the one held, so a late unbind of
        // an old instance leaves a newer binding in place.
        if (this.localizationManager == manager) {
            this.localizationManager = null;
        }
    }

    protected void bindLocalizationDAO(LocalizationDAO localizationDAO) {
        this.localizationDAO = localizationDAO;
    }

    protected void unbindLocalizationDAO(LocalizationDAO dao) {
        // Same identity guard, applied to the DAO.
        if (this.localizationDAO == dao) {
            this.localizationDAO = null;
        }
    }
}
