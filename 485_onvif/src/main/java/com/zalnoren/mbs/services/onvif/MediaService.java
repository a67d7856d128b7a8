package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.Profile;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;
import com.zalnoren.mbs.services.onvif.data.VideoSource;

import java.util.Collection;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ONVIF Media Service.
 */
@ProviderType
public interface MediaService extends OnvifService {

	/**
	 * Lists all existing profiles.
	 *
	 * @return all existing profiles.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	List<Profile> getProfiles() throws OnvifException;

	/**
	 * Gets a profile.
	 *
	 * @param profileToken
	 *            The requested profile token.
	 * @return the requested profile.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	Profile getProfile(String profileToken) throws OnvifException;

	/**
	 * Creates a new profile and refresh this({@link MediaService}).
	 *
	 * @param name
	 *            The friendly name of the profile to be created.
	 * @param token
	 *            Unique identifier of the new profile.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void createProfile(String name, String token) throws OnvifException;

	/**
	 * Deletes an existing media profile and refresh this({@link MediaService}). Configurations included into the media
	 * profiled are not deleted.
	 *
	 * @param profileToken
	 *            Unique identifier of the profile in the media profiles.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void deleteProfile(String profileToken) throws OnvifException;

	/**
	 * Gets all the available video sources.
	 *
	 * @return All the available video sources.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	List<VideoSource> getVideoSources() throws OnvifException;

	/**
	 * Lists all the video encoder configurations.
	 *
	 * @return All the video encoder configurations.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	List<VideoEncoderConfiguration> getVideoEncoderConfigurations() throws OnvifException;

	/**
	 * Gets a video encoder configuration.
	 *
	 * @param configurationToken
	 *            The requested video encoder configuration identifier.
	 * @return the requested video encoder configuration identifier.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	VideoEncoderConfiguration getVideoEncoderConfiguration(String configurationToken) throws OnvifException;

	/**
	 * Gets the video encoder configurations options when individual configurations were specified to be changed or
	 * when a profile was specified to be added, on the profile constraints. A configuration token or a profile token or
	 * both should be provided.
	 *
	 * @param configurationToken
	 *            The token of the video encoder configuration for which the options are requested.
	 * @param profileToken
	 *            The token of an existing media profile the configurations should be compatible with.
	 * @return configurations options whether configurations have been specified for the change or a profile for both
	 *         the profile constraints and the compatible with the configurations constraints.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	VideoEncoderConfigurationOptions getVideoEncoderConfigurationOptions(String configurationToken, String profileToken)
			throws OnvifException;

	/**
	 * Modifies a video encoder configuration.
	 *
	 * @param configuration
	 *            The video encoder configuration to be modified.
	 * @param forcePersistence
	 *            The persistence of the configuration entity (Its default value is <code>true</code>). In order to
	 *            indicate that changes of the configuration shall not last for an undetermined time period or a
	 *            permanent time period, the ForcePersistence flag can be used. As long as the ForcePersistence flag is
	 *            set to <code>true</code> the modified value is retained even in case of a reboot of the device. If the
	 *            flag is set to <code>false</code> the modified value of the configuration will be available only for an
	 *            undetermined time period.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration, boolean forcePersistence)
			throws OnvifException;

	/**
	 * @return {@link Collection} of {@link MediaSubService} for each profile.
	 */
	Collection<MediaSubService> getSubServices() throws OnvifException;

	/**
	 * @param profileToken
	 *            the token of existing profile.
	 * @return {@link MediaSubService} for the given profile.
	 */
	MediaSubService getSubService(String profileToken) throws OnvifException;

}
