/*
 * Exposes the rocker activation flag over JAX-RS at /v1/system/rockersettings as an OSGi
 * component. GET reads the flag from the RockerSettingsManager and wraps it in a
 * RockerSettingsDTO, and PUT unwraps the DTO and passes the flag back to the manager. Both request
 * methods call the manager set by the bind callback.
 */
package com.welvera.knxng.services.rest.usersettings.impl;

import com.welvera.knxng.rest.usersettings.dto.RockerSettingsDTO;
import com.welvera.knxng.services.rest.usersettings.RockerRestService;
import com.welvera.knxng.services.usersettings.RockerSettingsManager;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * REST Service for rocker settings using JAX-RS
 * 
 *
 */
@Path("/v1/system/rockersettings")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "/v1/system/rockersettings"),
		@Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class RockerRestServiceImpl implements RockerRestService {

	@Reference
	RockerSettingsManager rockerSettingsManager;

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public RockerSettingsDTO getRockerSettings() throws UserSettingsException {
		// A new DTO is built per request from the manager's current value, and nothing is cached
		// here.
		return new RockerSettingsDTO(rockerSettingsManager.isRockerActivated());
	}

	@Override
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void setRockerSettings(RockerSettingsDTO settings) throws UserSettingsException {
		// A PUT with no body makes no call to the manager.
		if (settings != null) {
			rockerSettingsManager.setRockerActivation(settings.isRockerActivated());
		}
	}

	protected void bindRockerSettingsManager(RockerSettingsManager rockerSettingsManager) {
		this.rockerSettingsManager = rockerSettingsManager;
	}

	protected void unbindRockerSettingsManager(RockerSettingsManager rockerSettingsManager) {
		// The field is cleared only when the departing instance is the one held, so a replacement
		// bound in the meantime is kept.
		if (this.rockerSettingsManager == rockerSettingsManager) {
			this.rockerSettingsManager = null;
		}
	}

}
