/*
 * Answers GET requests on /v1/easy/reset with JSON by copying the master reset state and type from
 * a ResetManager into a new ResetDTO. The bind and unbind methods set and clear that manager, so
 * getReset relies on one being bound before it is called.
 */
package com.welvera.txa100.easy.installation.rest.impl;

import com.welvera.txa100.easy.installation.reset.ResetManager;
import com.welvera.txa100.easy.installation.rest.ResetRestService;
import com.welvera.txa100.easy.installation.rest.dto.ResetDTO;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/reset")
@Component(
    immediate = true
)
@Properties({
        // The javax.ws.rs flag marks this service as a JAX-RS resource, and the front alias
        // repeats the class-level path.
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/reset"),
        @Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class ResetRestServiceImpl implements ResetRestService 
{
    @Reference
    ResetManager resetManager;
       
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResetDTO getReset() 
    {
        ResetDTO resetDTO = new ResetDTO();
        // A fresh DTO is built on each call, and state and type come from two separate manager
        // calls.
        resetDTO.setState(resetManager.getMasterResetState());
        resetDTO.setType(resetManager.getMasterResetType());
        return resetDTO;
    }

    // ----------------------------------------------------------------------------------------------------
    // Service-Binding
    // ----------------------------------------------------------------------------------------------------

    
    protected void bindResetManager(ResetManager resetManager) 
    {
        this.resetManager = resetManager;
    }

    protected void unbindResetManager(ResetManager resetManager) 
    {
        // The field is cleared only when the departing manager is the one held, so a late unbind
        // of an older reference keeps the newer one.
        if (this.resetManager == resetManager) 
        {
            this.resetManager = null;
        }
    }

}
