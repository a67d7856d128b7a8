package com.hg.osgi.fwk.update.rest.core.impl;

import com.hg.osgi.fwk.update.UpdateAdmin;
import com.hg.osgi.fwk.update.UpdateInfo;
import com.hg.osgi.fwk.update.rest.core.UpdateInfoRestService;
import com.hg.osgi.fwk.update.rest.core.dto.UpdateInfoDTO;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import javax.ws.rs.GET;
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
 * Implementation of a REST service that manages update information.
 * <p>
 * This class is a client of {@link UpdateAdmin} and translates
 * REST requests into calls of the available methods of
 * {@link UpdateAdmin}.
 */
@Path("/v1/system/updateinfo")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Properties(value =
{
		@Property(name = "Publish", value = "true"),
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "updateinfo"),
		@Property(name = "WebAppConfig.Name", value = "System Update Info REST Web Service")
})
public class UpdateInfoRestServiceImpl 
			implements UpdateInfoRestService 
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
	public UpdateInfoRestServiceImpl(UpdateAdmin us)
	{
		this.adminService = us;
	}

	/**
	 * Default Constructor
	 */
	public UpdateInfoRestServiceImpl()
	{
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UpdateInfoDTO getUpdateInfo() 
	{
		logger.debug("UpdateInfoRestServiceImpl: Get Update Info");
		
		// Can return null when no update history exists. The GET then returns null rather than a
		// DTO.
		UpdateInfo info = adminService.getUpdateInfo();
		
		if(info  == null) 
		{
			return null;
		}
		
		// The date is passed through DateTimeMapper so the client receives a string rather than a
		// date object. The status enum is flattened to its int code.
		return new UpdateInfoDTO(DateTimeMapper.asString(info.getLastUpdate()), info.getDownloadPercent(), info.getStatus().getIntValue());
	}
	
	protected  void bindAdminService(UpdateAdmin adminService)
	{
		this.adminService = adminService;
	}
	
	protected  void unbindAdminService(UpdateAdmin admin)
	{
		// The reference is cleared only when the departing service is the one currently held.
		if (this.adminService == admin)
		{
			this.adminService = null;
		}
	}

}
