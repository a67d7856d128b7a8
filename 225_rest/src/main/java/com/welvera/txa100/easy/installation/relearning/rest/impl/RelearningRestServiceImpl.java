/*
 * Exposes the relearning manager over REST under /v1/easy/relearning as an immediately activated
 * OSGi service. A single GET returns the state of the last relearning as a RelearningDTO,
 * converting the manager's info through a RelearningMapper. Each of the four POST paths passes
 * straight through to one manager call. The manager reference is set and cleared by the bind and
 * unbind callbacks.
 */
package com.welvera.txa100.easy.installation.relearning.rest.impl;

import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.txa100.easy.installation.relearning.RelearningManager;
import com.welvera.txa100.easy.installation.relearning.rest.RelearningRestService;
import com.welvera.txa100.easy.installation.relearning.rest.dto.RelearningDTO;
import com.welvera.txa100.easy.installation.relearning.rest.mapper.RelearningMapper;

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

@Path("/v1/easy/relearning")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true), @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/relearning"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class RelearningRestServiceImpl implements RelearningRestService {

    /**
     * reference to the relearning manager
     */
    @Reference
    RelearningManager relearningManager;

    /**
     * the relearningMapper
     */
    private final RelearningMapper relearningMapper = new RelearningMapper();

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RelearningDTO getRelearning() {
        // The DTO is created before the lookup so that a null answer from the manager still yields
        // a reply: state 0 and every other field null.
        final RelearningDTO relearningDTO = new RelearningDTO();
        final MappableRelearning mappableRelearning = this.relearningManager.getRelearningInfo();
        if (mappableRelearning != null) {

            // The mapper converts the manager's state to the int the DTO holds and the last
            // relearning date to the String sent as laststartdate.
            relearningDTO.setState(this.relearningMapper.map(mappableRelearning.getState()));
            relearningDTO.setLastStartDate(this.relearningMapper.mapDate(mappableRelearning.getLastRelearningDate()));

            // Mapping relearning progress information
            this.relearningMapper.mapProgressInfoIntoDTO(relearningDTO, mappableRelearning.getRelearningProgressInfo());

            // Mapping relearning failed information
            if (mappableRelearning.getRelearningFailedInfo() != null && mappableRelearning.getRelearningFailedInfo().getRelearningStep() != null) {
                // Set only when both the failed info and its step are present; otherwise
                // relearningfailedstep stays null in the reply. The step is sent as its int value.
                relearningDTO.setRelearningFailedStep(mappableRelearning.getRelearningFailedInfo().getRelearningStep().getIntValue());
            }

        }
        return relearningDTO;
    }

    // These POST methods return void, so JAX-RS answers 204 No Content when the manager call
    // returns without throwing.
    @Override
    @POST
    @Path("/start")
    public void startRelearning() {
        this.relearningManager.startRelearning();
    }

    // Bound to /cancel and not to /stop, although it calls the manager's stopRelearning.
    @Override
    @POST
    @Path("/cancel")
    public void stopRelearning() {
        this.relearningManager.stopRelearning();
    }

    @Override
    @POST
    @Path("/finish")
    public void finishRelearning() {
        this.relearningManager.finishRelearning();
    }

    // /cancel/scan calls stopScanning, a separate manager operation from the stopRelearning behind
    // /cancel.
    @Override
    @POST
    @Path("/cancel/scan")
    public void stopScanning() {
        this.relearningManager.stopScanning();
    }

    /**
     * Bind RelearningManager.
     * 
     * @param pRelearningManager
     *            RelearningManager.
     */
    protected void bindRelearningManager(final RelearningManager pRelearningManager) {
        // The component runtime calls this when a RelearningManager is bound; every endpoint
        // dereferences this field.
        this.relearningManager = pRelearningManager;
    }

    /**
     * Unbind RelearningManager.
     * 
     * @param pRelearningManager
     *            RelearningManager.
     */
    protected void unbindRelearningManager(final RelearningManager pRelearningManager) {
        // The field is cleared only when the departing manager is the one held, so a late unbind
        // of a replaced instance keeps its successor.
        if (this.relearningManager == pRelearningManager) {
            this.relearningManager = null;
        }
    }

}
