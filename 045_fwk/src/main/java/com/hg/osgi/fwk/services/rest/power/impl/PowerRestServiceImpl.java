/*
 * Serves the power manager's current source as JSON on GET /v1/system/powersource; the component
 * is registered as a plain Object service whose properties flag it for JAX-RS publishing and a
 * REST web app entry. getPowerSource asks the PowerManager for its PowerSource and wraps the
 * source's integer value in a PowerSourceDTO. The manager comes either from the constructor or
 * from the bind and unbind methods the component runtime calls.
 */
package com.hg.osgi.fwk.services.rest.power.impl;

import com.hg.osgi.fwk.rest.power.dto.PowerSourceDTO;
import com.hg.osgi.fwk.services.power.PowerManager;
import com.hg.osgi.fwk.services.power.PowerSource;
import com.hg.osgi.fwk.services.rest.power.PowerRestService;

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

@Service(Object.class)
@Component(immediate = true, policy=ConfigurationPolicy.IGNORE)
@Path("/v1/system/powersource")
@Properties(
		{
			@Property(name = "Publish", value = "true"   ),
			@Property(name = "javax.ws.rs", boolValue = true ),
			@Property(name = "WebAppConfig.Category", value = "REST" ),
			@Property(name = "WebAppConfig.FrontAlias", value = "power" ),
			@Property(name = "WebAppConfig.Name", value = "Power REST Web Service" ),
		}
)
public class PowerRestServiceImpl implements PowerRestService
{
	@Reference
	PowerManager powerManager;
	
	
	public PowerRestServiceImpl() 
	{
		
	}
	
	public PowerRestServiceImpl(PowerManager powerManager) 
	{
		this.powerManager = powerManager;
	}

	@GET	
	@Override	
	@Produces(MediaType.APPLICATION_JSON)
	public PowerSourceDTO getPowerSource()
	{
		// Left null when the manager reports no source, so the response then carries no DTO rather
		// than one holding source 0.
		PowerSourceDTO powerSourceDTO = null;
		// Throws NullPointerException if no PowerManager has been bound or passed in.
		PowerSource powerSource = powerManager.getPowerSource();
		
		if(powerSource != null)
		{
			powerSourceDTO = new PowerSourceDTO(powerSource.getIntValue());
		}
		
		return powerSourceDTO; 
	}
	
	protected void bindPowerManager(PowerManager powerManager) 
	{
		this.powerManager = powerManager;
	}

	protected void unbindPowerManager(PowerManager powerManager) 
	{
		// Only clears the field for the manager actually held, so a newer one bound first
		// survives.
		if(this.powerManager == powerManager) 
		{
			this.powerManager = null;
		}
	}	

}
