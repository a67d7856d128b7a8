/*
 * Publishes the remote access configuration over JAX-RS under /v1/remoteaccess as an OSGi
 * component that hands each call to the referenced RemoteAccessConfigurationService. GET reads the
 * model from the service and maps it to a JSON DTO. PUT maps the incoming DTO back to a model and
 * passes it to the service, whose exception propagates to the caller. The heartbeat sub-path
 * returns the service's message as plain text. The bind and unbind methods set and clear the
 * shared service field.
 */
package com.hg.osgi.fwk.services.rest.remoteaccess.impl;

import com.hg.osgi.fwk.rest.remoteaccess.dto.RemoteAccessConfigurationDTO;
import com.hg.osgi.fwk.rest.remoteaccess.mapper.RemoteAccessConfigurationMapper;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationService;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;
import com.hg.osgi.fwk.services.rest.remoteaccess.RemoteAccessConfigurationRestService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The component is activated as soon as its reference is satisfied, ignores Configuration Admin
 * data, and is registered as a plain Object service carrying the javax.ws.rs=true flag and
 * WebAppConfig metadata.
 */
@Path("/v1/remoteaccess")
@Component(immediate=true, policy=ConfigurationPolicy.IGNORE)
@Service(Object.class)
@Properties({
    @org.apache.felix.scr.annotations.Property(name = "javax.ws.rs", boolValue = true),
    @org.apache.felix.scr.annotations.Property(name = "WebAppConfig.Category", value = "REST"),
    @org.apache.felix.scr.annotations.Property(name = "WebAppConfig.FrontAlias", value = "remoteaccess"),
    @org.apache.felix.scr.annotations.Property(name = "WebAppConfig.Name", value = "Remote Access REST Web Service")})
public class RemoteAccessConfigurationRestServiceImpl implements RemoteAccessConfigurationRestService {

    @Reference
    protected RemoteAccessConfigurationService remoteaccessConfigurationService;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RemoteAccessConfigurationDTO getRemoteAccessConfiguration() {
        RemoteAccessConfiguration configuration = remoteaccessConfigurationService.readRemoteAccessConfiguration();
        // If the service returns null, the mapper passes the null through, so the response body is
        // null.
        return new RemoteAccessConfigurationMapper().remoteAccessConfigurationToRemoteAccessConfigurationDTO(configuration);
    }

    @Override
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateRemoteAccessConfiguration(final RemoteAccessConfigurationDTO configuration)
            throws RemoteAccessConfigurationException {
        // Only login, password and the active flag survive this mapping, so the model given to the
        // service has no hostname or protocol set.
        RemoteAccessConfiguration remoteAccessConfiguration = new RemoteAccessConfigurationMapper()
                .remoteAccessConfigurationDTOToRemoteAccessConfiguration(configuration);
        remoteaccessConfigurationService.updateRemoteAccessConfiguration(remoteAccessConfiguration);
    }

    @Override
    @GET
    @Path("/heartbeat")
    @Produces(MediaType.TEXT_PLAIN)
    public String heartbeat() {
        return remoteaccessConfigurationService.getHeartbeatMessage();
    }

    protected void bindRemoteaccessConfigurationService(final RemoteAccessConfigurationService remoteaccessConfigurationService) {
        this.remoteaccessConfigurationService = remoteaccessConfigurationService;
    }

    protected void unbindRemoteaccessConfigurationService(final RemoteAccessConfigurationService service) {
        // Clearing only when the departing service is the one held keeps a replacement that was
        // bound before the old one was unbound.
        if (this.remoteaccessConfigurationService == service) {
            this.remoteaccessConfigurationService = null;
        }
    }
}
