package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
import com.zalnoren.mbs.services.onvif.data.PtzConfigurationOptions;

import java.util.Collection;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ONVIF PTZ Service.
 */
@ProviderType
public interface PtzService extends OnvifService {

	/**
	 * Returns a list of all existing PTZ configurations if the device has PTZ capabilities. Return an empty list
	 * otherwise.
	 *
	 * @return all existing PTZ configurations.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	List<PtzConfiguration> getConfigurations() throws OnvifException;

	/**
	 * Returns an existing PTZ configuration.
	 *
	 * @param configurationToken
	 *            The token of the configuration requested.
	 * @return the requested configuration.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	PtzConfiguration getConfiguration(String configurationToken) throws OnvifException;

	/**
	 * Modifies an existing PTZ configuration and refresh this {@link PtzService}.
	 *
	 * @param configuration
	 *            New configuration settings.
	 * @param forcePersistence
	 *            Force persistence of the configuration.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setConfiguration(PtzConfiguration configuration, boolean forcePersistence) throws OnvifException;

	/**
	 * Gets the available options (supported coordinate systems, range of pan tilt zoom etc.) implied by modifying a
	 * PTZ configuration with the one requested in this operation. The response MHO should only contain the options for
	 * the coordinate system that will be implied by the modified configuration.
	 *
	 * @param configurationToken
	 *            The requested configuration.
	 * @return the available options for the requested configuration.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	PtzConfigurationOptions getConfigurationOptions(String configurationToken) throws OnvifException;

	/**
	 * @return {@link Collection} of {@link PtzSubService} for each profile that is not not associated with a
	 *         PTZConfiguration. More precisely, the GetNodeResponse of that PTZNode shall have exactly one
	 *         SupportedPTZSpaces element.
	 */
	Collection<PtzSubService> getSubServices() throws OnvifException;

	/**
	 * @param profileToken
	 *            the token of existing profile.
	 * @return {@link PtzSubService} for the given profile.
	 */
	PtzSubService getSubService(String profileToken) throws OnvifException;

}
