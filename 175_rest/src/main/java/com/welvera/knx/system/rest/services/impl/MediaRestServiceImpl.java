/*
 * Serves KNX media over HTTP at /v1/knx/media: reads return media DTOs whose state comes live from
 * the bound KNX media service, and POSTs to /{id}/connect or /{id}/disconnect switch that
 * service's connection on or off. The component is created at once and published as a JAX-RS
 * resource. Failures from the service are rethrown as MediaException with a code naming the
 * direction that failed.
 */
package com.welvera.knx.system.rest.services.impl;

import com.welvera.knx.system.api.exceptions.MediaException;
import com.welvera.knx.system.api.exceptions.MediaExceptionCode;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;
import com.welvera.knx.system.rest.services.MediaRestService;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;

import java.util.ArrayList;
import java.util.List;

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

@Path("/v1/knx/media")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
             @Property(name = "WebAppConfig.Category", value = "REST"),
             @Property(name = "WebAppConfig.FrontAlias", value = "/v1/knx/media"),
             @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class MediaRestServiceImpl implements MediaRestService {

    @Reference
    private KnxMediaService knxMediaService;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<MediaDTO> getMedias(@QueryParam("id") List<Long> ids) {
        // Builds a one-element list: id 1, media type 0, and the current connection state as 1 or
        // 0.
        List<MediaDTO> mediaDTOs = new ArrayList<>();
        MediaDTO mediaDTO = new MediaDTO();
        mediaDTO.setId(1L);
        mediaDTO.setMediaType(0);
        mediaDTO.setMediaState(getMediaState());
        mediaDTOs.add(mediaDTO);
        return mediaDTOs;
    }

    @Override
    @GET
    @Path("/{id}")
    public MediaDTO getMedia(@PathParam("id") Long id) throws MediaException {
        MediaDTO mediaDTO = new MediaDTO();
        // Echoes the id from the path; the type is always 0 and the state is read from the service
        // on each call.
        mediaDTO.setId(id);
        mediaDTO.setMediaType(0);
        mediaDTO.setMediaState(getMediaState());
        return mediaDTO;
    }

    @Override
    @POST
    @Path("/{id}/connect")
    public void connectMedia(@PathParam("id")  Long id) throws MediaException {
        try {
            // The service call takes no id, so every id switches the same KNX connection.
            knxMediaService.setKnxConnectionState(true);
        } catch (KnxMediaServiceException e) {
            // Wraps the service failure, keeping it as cause, so callers see MEDIA_NOT_CONNECTED.
            throw new MediaException(e, MediaExceptionCode.MEDIA_NOT_CONNECTED);
        }
    }

    /** Returns 1 when the KNX media is connected, otherwise 0. */
    private int getMediaState() {
        return knxMediaService.isConnected()
            ? 1
            : 0;
    }

    @Override
    @POST
    @Path("/{id}/disconnect")
    public void disconnectMedia(@PathParam("id")  Long id) throws MediaException {
        try {
            knxMediaService.setKnxConnectionState(false);
        } catch (KnxMediaServiceException e) {
            // Same wrapping as connect, with MEDIA_NOT_DISCONNECTED.
            throw new MediaException(e, MediaExceptionCode.MEDIA_NOT_DISCONNECTED);
        }
    }

    protected void bindKnxMediaService(final KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    /**
    * Method called if {@link KnxMediaService} service is not available any more.
    *
    * @param service
    *            optional knx media service
    */
    protected void unbindKnxMediaService(final KnxMediaService service) {
        // Clears only when the departing service is the one held, so a late unbind of a replaced
        // instance keeps the newer binding.
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }
}
