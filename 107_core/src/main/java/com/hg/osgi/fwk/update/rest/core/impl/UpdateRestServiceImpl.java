package com.hg.osgi.fwk.update.rest.core.impl;

import com.hg.osgi.fwk.update.UpdateAdmin;
import com.hg.osgi.fwk.update.VersionInfo;
import com.hg.osgi.fwk.update.rest.core.UpdateRestService;
import com.hg.osgi.fwk.update.rest.core.dto.UpdateDTO;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a REST service that manages updates.
 * <p>
 * This class is a client of {@link UpdateAdmin} and translates
 * REST requests into calls of the available methods of
 * {@link UpdateAdmin}.
 */
@Path("/v1/system/update")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Properties(value =
{
		@Property(name = "Publish", value = "true"),
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "update"),
		@Property(name = "WebAppConfig.Name", value = "System Update REST Web Service")
})
public class UpdateRestServiceImpl 
			implements UpdateRestService 
{
	/** Logger */
	private Logger logger = LoggerFactory.getLogger(getClass());

	// Bound by the component runtime. The public constructor allows direct wiring instead.
	@Reference
	UpdateAdmin adminService;

	/**
	 * Constructor, sets {@link UpdateAdmin} to this service.
	 * 
	 * @param us
	 *            the object to which this class will delegate the requests it
	 *            receives.
	 */
	public UpdateRestServiceImpl(UpdateAdmin us)
	{
		this.adminService = us;
	}

	/**
	 * Default Constructor
	 */
	public UpdateRestServiceImpl()
	{
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UpdateDTO getUpdate() 
	{
		logger.debug("UpdateRestServiceImpl: Get Update");
		// Null means no manifest has been received yet. The response body is then empty.
		VersionInfo version = adminService.getLastManifest();
		if(version  != null) 
		{
			// The size is converted with toString, so it must not be null whenever a manifest is
			// present.
			return new UpdateDTO(version.getDate(), version.getVersion(), version.getSize().toString(),  version.getReleaseNotes());
		}
		
		return null;
	}

	
	// Has no @Override, unlike the other POST methods, but it still implements
	// UpdateRestService.checkUpdate.
	@POST
	@Path("/check")
	public void checkUpdate()
	{
		adminService.checkUpdate();
	}

	
	@Override
	@POST
	@Path("/install")
	public void installUpdate()
	{
		logger.debug("UpdateRestServiceImpl: Install update");
		// Always passes false. The meaning of that flag is defined by UpdateAdmin.launchUpdate.
		adminService.launchUpdate(false);
	}
	
	@Override
	@POST
	@Path("/cancel")
	public void cancelUpdate()
	{
		logger.debug("UpdateRestServiceImpl: Cancel update");
		adminService.stopUpdate();
	}
	
	
	protected  void bindAdminService(UpdateAdmin adminService)
	{
		this.adminService = adminService;
	}
	
	protected  void unbindAdminService(UpdateAdmin admin)
	{
		// The field is nulled only if it still refers to the admin being unbound.
		if (this.adminService == admin)
		{
			this.adminService = null;
		}
	}

}
