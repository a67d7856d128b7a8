package com.hg.osgi.fwk.update.rest.core.impl;

import com.hg.osgi.fwk.update.UpdateAdmin;
import com.hg.osgi.fwk.update.UpdateMode;
import com.hg.osgi.fwk.update.rest.core.UpdateConfigurationRestService;
import com.hg.osgi.fwk.update.rest.core.dto.UpdateConfigurationDTO;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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
 * Implementation of a REST service that manages update configuration.
 * <p>
 * This class is a client of {@link UpdateAdmin} and translates
 * REST requests into calls of the available methods of
 * {@link UpdateAdmin}.
 */
@Path("/v1/system/updateconfiguration")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Properties(value =
{
		@Property(name = "Publish", value = "true"),
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "updateconfiguration"),
		@Property(name = "WebAppConfig.Name", value = "System Update Configuration REST Web Service")
})
public class UpdateConfigurationRestServiceImpl 
			implements UpdateConfigurationRestService 
{
	/** Logger */
	private Logger logger = LoggerFactory.getLogger(getClass());

	// Injected by the component runtime. The constructor taking an UpdateAdmin lets the class be
	// used without the runtime.
	@Reference
	UpdateAdmin adminService;

	/**
	 * Constructor, sets {@link UpdateAdmin} to this service.
	 * 
	 * @param us
	 *            the object to which this class will delegate the requests it
	 *            receives.
	 */
	public UpdateConfigurationRestServiceImpl(UpdateAdmin us)
	{
		this.adminService = us;
	}

	/**
	 * Default Constructor
	 */
	public UpdateConfigurationRestServiceImpl()
	{
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UpdateConfigurationDTO getUpdateConfiguration() 
	{
		logger.debug("UpdateRestServiceImpl: Get Update Configuration");
		// The enum is turned into its int value here. getEnum in the setter must map it back to
		// the same mode for the round trip to hold.
		return new UpdateConfigurationDTO(adminService.getUpdateMode().getIntValue());
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void setUpdateConfiguration(UpdateConfigurationDTO config) 
	{
		logger.debug("UpdateRestServiceImpl: Set Update Configuration");
		
		// A request with no body is ignored, so the current mode stays unchanged.
		if(config == null) 
		{
			logger.debug("UpdateConfiguration is null, return");
			return;
		}
		
		// Out-of-range ints are passed to UpdateMode.getEnum as they are. What that returns
		// decides what setUpdateMode receives.
		adminService.setUpdateMode(UpdateMode.getEnum(config.getMode()));
	}
 	
	protected  void bindAdminService(UpdateAdmin adminService)
	{
		this.adminService = adminService;
	}
	
	protected  void unbindAdminService(UpdateAdmin admin)
	{
		// Only drops the reference that is actually being unbound, keeping any newer binding.
		if (this.adminService == admin)
		{
			this.adminService = null;
		}
	}
}
