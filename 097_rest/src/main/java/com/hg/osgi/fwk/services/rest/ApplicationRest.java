/*
 * Exposes the application administration service as a read-only JSON REST resource. It lists
 * applications, returns one application copied into a DTO, and reports whether one is alive, each
 * time by delegating to the injected ApplicationAdmin.
 */
package com.hg.osgi.fwk.services.rest;

import com.hg.osgi.fwk.services.applicationcapability.Application;
import com.hg.osgi.fwk.services.applicationcapability.ApplicationAdmin;
import com.hg.osgi.fwk.services.rest.dto.ApplicationDTO;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

@Path("/API/administration/applications")
@Component (immediate = true,
service = Object.class,
configurationPolicy = ConfigurationPolicy.IGNORE,
property = {
	"javax.ws.rs=true",
	"WebAppConfig.Category=REST",
	"WebAppConfig.FrontAlias=applications",
	"WebAppConfig.Name=Application REST Web Service"	
})
public class ApplicationRest {
	
	// Bound by the component runtime through setApplicationAdmin; all three endpoints call it.
	ApplicationAdmin applicationAdmin;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<Application> get(){
		// Passes null to the admin service's get; what null selects is decided there.
		return applicationAdmin.get(null);
		
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ApplicationDTO getByID(@PathParam("id") String id){
		Application application = applicationAdmin.getById(id);
		// Copies eight of the application's values into the DTO returned as the response body.
		return new ApplicationDTO(application.getCapabilitiesPerRole(), application.getDescription(), application.getId(), application.getName(), application.getState(), application.getUrl(), application.getVersion(), application.getProperties());
	}
	

	@GET
	@Path("{id}/keepalive")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean keepAlive(@PathParam("id") String id){
		
		// The admin service's liveness answer for the id becomes the boolean response body
		// unchanged.
		return applicationAdmin.isAlive(id);
	}

	
	// The component runtime calls this to inject the ApplicationAdmin service.
	@Reference
	public void setApplicationAdmin(ApplicationAdmin applicationAdmin) {
		this.applicationAdmin = applicationAdmin;
	}
	
	
	

}
