/*
 * Exposes the system date configuration on one JSON path: GET reads it from the date/time manager
 * and PUT replaces it. Both directions go through DateConfigurationConverter, which maps between
 * DateConfiguration and DateConfigurationDTO, so this class holds no mapping logic of its own. The
 * manager comes from the OSGi bind method or the second constructor and must be present before
 * either call.
 */
package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.rest.datetime.dto.DateConfigurationDTO;
import com.hg.osgi.fwk.rest.datetime.mapper.DateConfigurationConverter;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.services.rest.datetime.DateTimeRestService;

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

/**
 * Date configuration rest service implementation
 */
@Path("/v1/system/dateconfiguration")
@Service(value = {Object.class})
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
	@Property(name = "javax.ws.rs", boolValue = true),
	@Property(name = "WebAppConfig.Category", value = "REST"),
	@Property(name = "WebAppConfig.FrontAlias", value = "datetime"),
	@Property(name = "WebAppConfig.Name", value = "Datetime REST Web Service")
})
public class DateTimeRestServiceImpl implements DateTimeRestService
{
	// Shared by both endpoints; null before binding and again after the held instance is unbound.
	@Reference
	private DateTimeManager dateTimeManager;

	public DateTimeRestServiceImpl()
	{
	}
	
	// Lets the manager be supplied directly instead of through the bind method.
	public DateTimeRestServiceImpl(DateTimeManager dateTimeManager)
	{
		this.dateTimeManager = dateTimeManager;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public DateConfigurationDTO getDateconfiguration()
	{
		// Whatever the manager returns is mapped as is, with no filtering or defaults added here.
		DateConfiguration dateConfiguration = dateTimeManager.getDateConfiguration();
		return convertDateConfiguration(dateConfiguration);
	}
	
	/**
	 * Convert a {@link DateConfiguration} to a {@link DateConfigurationDTO}
	 * @param dateConfiguration the {@link DateConfiguration} to convert
	 * @return the {@link DateConfigurationDTO}
	 */
	private DateConfigurationDTO convertDateConfiguration(DateConfiguration dateConfiguration)
	{
		return DateConfigurationConverter.dateConfigurationToDateConfigurationDTO(dateConfiguration);
	}
	
	@Override
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	public void updateDateConfiguration(DateConfigurationDTO dateConfigurationDTO) throws DateTimeException
	{
		// The DTO is converted first and only then handed to the manager, so an exception during
		// conversion leaves the stored configuration untouched. On success the void return gives
		// the client a 204 No Content response.
		DateConfiguration dateConfiguration = DateConfigurationConverter.dateConfigurationDTOToDateConfiguration(dateConfigurationDTO);
		dateTimeManager.setDateConfiguration(dateConfiguration);
	}

	protected void bindDateTimeManager(DateTimeManager dateTimeManager)
	{
		this.dateTimeManager = dateTimeManager;
	}

	protected void unbindDateTimeManager(DateTimeManager manager)
	{
		// Clears only the instance being unbound, so a replacement bound earlier is kept.
		if (dateTimeManager == manager)
		{
			dateTimeManager = null;
		}
	}
}
