/*
 * Exposes the KNX configuration over HTTP at /v1/knx/configuration as a JSON GET, filling a
 * ConfigurationDTO from the bound KNX media service. The OSGi component is created at once and
 * published as a JAX-RS resource through its javax.ws.rs property. The service reference is set
 * and cleared through the bind and unbind methods.
 */
package com.welvera.knx.system.rest.services.impl;

import com.welvera.knx.system.rest.entities.dto.ConfigurationDTO;
import com.welvera.knx.system.rest.services.ConfigurationRestService;
import com.welvera.txa100.knx.system.KnxMediaService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/knx/configuration")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
             @Property(name = "WebAppConfig.Category", value = "REST"),
             @Property(name = "WebAppConfig.FrontAlias", value = "/v1/knx/configuration"),
             @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class ConfigurationRestServiceImpl implements ConfigurationRestService {

    @Reference
    KnxMediaService knxMediaService;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ConfigurationDTO getConfiguration() {
        ConfigurationDTO configurationDTO = new ConfigurationDTO();
        // Only the physical address is filled, from the toString of the service's address object;
        // domain address and pin code keep their default of 0.
        configurationDTO.setPhysicalAddress(knxMediaService.getPhysicalAddress().toString());
        return configurationDTO;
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
        // Clears the field only when the departing service is the one held, so unbinding an older
        // instance after a newer one was bound keeps the newer.
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }

}
