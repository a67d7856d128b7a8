/*
 * Wraps the remote media endpoint at one URI. Each public query builds a request object and sends
 * it through sendSOAPRequest from AbstractSoap. It then converts the typed response into the
 * project's data objects with ProfileImpl, MediaUtil and the other fromSoap helpers. It also keeps
 * one MediaSubServiceImpl per profile token in a shared list, which is filled on first access from
 * a GetProfiles call and then adjusted by createProfile and deleteProfile. Service capabilities
 * are fetched only when readServiceCapabilities is called, and are saved and restored through
 * writeObject and readObject.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.ProfileImpl;
import com.zalnoren.mbs.impl.services.onvif.data.ServiceCapabilitiesImpl;
import com.zalnoren.mbs.impl.services.onvif.data.VideoEncoderConfigurationOptionsImpl;
import com.zalnoren.mbs.impl.services.onvif.data.VideoSourceImpl;
import com.zalnoren.mbs.services.onvif.MediaService;
import com.zalnoren.mbs.services.onvif.MediaSubService;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.Profile;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;
import com.zalnoren.mbs.services.onvif.data.VideoSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.pellatec.ver10.media.wsdl.Capabilities;
import org.pellatec.ver10.media.wsdl.CreateProfile;
import org.pellatec.ver10.media.wsdl.CreateProfileResponse;
import org.pellatec.ver10.media.wsdl.DeleteProfile;
import org.pellatec.ver10.media.wsdl.DeleteProfileResponse;
import org.pellatec.ver10.media.wsdl.GetProfile;
import org.pellatec.ver10.media.wsdl.GetProfileResponse;
import org.pellatec.ver10.media.wsdl.GetProfiles;
import org.pellatec.ver10.media.wsdl.GetProfilesResponse;
import org.pellatec.ver10.media.wsdl.GetServiceCapabilities;
import org.pellatec.ver10.media.wsdl.GetServiceCapabilitiesResponse;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfiguration;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfigurations;
import org.pellatec.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.pellatec.ver10.media.wsdl.GetVideoSources;
import org.pellatec.ver10.media.wsdl.GetVideoSourcesResponse;
import org.pellatec.ver10.media.wsdl.SetVideoEncoderConfiguration;
import org.pellatec.ver10.media.wsdl.SetVideoEncoderConfigurationResponse;

public class MediaServiceImpl extends AbstractSoap implements MediaService {

	/**
	 * Endpoint address used for every request this class sends, and passed on to each sub-service
	 * it creates.
	 */
	final String uri;
	public static final String MEDIA_WSDL = "http://www.pellatec.org/ver10/media/wsdl";
	/**
	 * Every method that changes or iterates this list locks on its own monitor. getSubServices
	 * hands out a read-only view of this same list rather than a copy, so later additions and
	 * removals show through it.
	 */
	private final List<MediaSubService> subServices = new ArrayList<MediaSubService>();
	/**
	 * Null until lazyInitSubservices first runs; after that it holds the tokens read at that
	 * moment and is never reassigned, since createProfile and deleteProfile edit subServices
	 * directly.
	 */
	private List<String> profileTokens;
	
	/**
	 * Starts as an empty instance, so getServiceCapabilities returns it unpopulated until
	 * readServiceCapabilities replaces it or readObject fills it.
	 */
	private ServiceCapabilitiesImpl serviceCapabilities = new ServiceCapabilitiesImpl();
	/**
	 * Passed to ServiceCapabilitiesImpl.fromSoap, so it must be set before readServiceCapabilities
	 * runs to have any effect there.
	 */
	private String supportedOnvifVersion;

	public void setSupportedOnvifVersion(String supportedOnvifVersion) {
		this.supportedOnvifVersion = supportedOnvifVersion;
	}

	public MediaServiceImpl(final String mediaUri, SoapAuthentication soapAuth, HttpAuthenticator httpAuth) {
		super(soapAuth, httpAuth, MEDIA_WSDL);
		uri = mediaUri;
		if (Log.isDebugEnabled()) {
			Log.debug("using media URI: " + uri);
		}
	}

	public String getId() {
		return "MediaService";
	}
	
	/**
	 * Sends one GetProfiles request and maps each returned profile with ProfileImpl.fromSoap,
	 * keeping the order of the response.
	 */
	public List<Profile> getProfiles() throws OnvifException {
		GetProfiles request = new GetProfiles();
		GetProfilesResponse response = new GetProfilesResponse();
		response = (GetProfilesResponse) sendSOAPRequest(request, response, uri, true);
		List<org.pellatec.ver10.schema.Profile> soapProfiles = response.getProfiles();

		List<Profile> profiles = new ArrayList<Profile>();
		for (org.pellatec.ver10.schema.Profile soapProfile : soapProfiles) {
			profiles.add(ProfileImpl.fromSoap(soapProfile));
		}
		return profiles;
	}

	@Override
	public Profile getProfile(String profileToken) throws OnvifException {
		GetProfile request = new GetProfile();
		request.setProfileToken(profileToken);

		GetProfileResponse response = new GetProfileResponse();
		response = (GetProfileResponse) sendSOAPRequest(request, response, uri, true);
		return ProfileImpl.fromSoap(response.getProfile());
	}

	@Override
	public void createProfile(String profileToken, String profileName) throws OnvifException {
		CreateProfile request = new CreateProfile();
		request.setToken(profileToken);
		request.setName(profileName);
		CreateProfileResponse response = new CreateProfileResponse();
		// The response body is not read. The local sub-service is added only after the send
		// returns without throwing, so a failed request leaves subServices unchanged.
		sendSOAPRequest(request, response, uri, true);

		// Appends directly instead of reloading. If the list was never initialized, the next
		// lazyInitSubservices call clears it and rebuilds it from the device's current token list.
		addSubService(profileToken);
	}

	@Override
	public void deleteProfile(String profileToken) throws OnvifException {
		DeleteProfile request = new DeleteProfile();
		request.setProfileToken(profileToken);
		DeleteProfileResponse response = new DeleteProfileResponse();
		sendSOAPRequest(request, response, uri, true);
		
		// Removal goes through getSubService, which may first trigger a full lazy load of the
		// profile list from the device.
		removeSubService(profileToken);
	}

	public List<VideoSource> getVideoSources() throws OnvifException {
		GetVideoSources request = new GetVideoSources();
		GetVideoSourcesResponse response = new GetVideoSourcesResponse();
		response = (GetVideoSourcesResponse) sendSOAPRequest(request, response, uri, true);
		// A null response becomes a null list rather than an exception; the three
		// encoder-configuration getters below follow the same convention.
		if (response == null) {
			return null;
		}
		List<org.pellatec.ver10.schema.VideoSource> soapVideoSources = response.getVideoSources();
		List<VideoSource> videoSources = new ArrayList<VideoSource>();
		for (org.pellatec.ver10.schema.VideoSource videoSource : soapVideoSources) {
			// Each source is flattened into its token, frame rate, and the width and height of its
			// resolution.
			videoSources.add(new VideoSourceImpl(videoSource.getToken(),
					videoSource.getFramerate(), videoSource.getResolution()
							.getWidth(), videoSource.getResolution()
							.getHeight()));
		}
		return videoSources;
	}

	public List<VideoEncoderConfiguration> getVideoEncoderConfigurations()
			throws OnvifException {
		GetVideoEncoderConfigurations request = new GetVideoEncoderConfigurations();
		GetVideoEncoderConfigurationsResponse response = new GetVideoEncoderConfigurationsResponse();
		response = (GetVideoEncoderConfigurationsResponse) sendSOAPRequest(
				request, response, uri, true);
		if (response == null) {
			return null;
		}
		List<org.pellatec.ver10.schema.VideoEncoderConfiguration> soapConfigurations = response
				.getConfigurations();
		List<VideoEncoderConfiguration> configurations = new ArrayList<VideoEncoderConfiguration>();
		for (org.pellatec.ver10.schema.VideoEncoderConfiguration soapConfiguration : soapConfigurations) {
			// MediaUtil.fromSoap converts each configuration, keeping the order of the response.
			configurations.add(MediaUtil.fromSoap(soapConfiguration));
		}
		return configurations;
	}

	public VideoEncoderConfiguration getVideoEncoderConfiguration(
			String configurationToken) throws OnvifException {
		GetVideoEncoderConfiguration request = new GetVideoEncoderConfiguration();
		request.setConfigurationToken(configurationToken);
		GetVideoEncoderConfigurationResponse response = new GetVideoEncoderConfigurationResponse();
		response = (GetVideoEncoderConfigurationResponse) sendSOAPRequest(
				request, response, uri, true);
		if (response == null) {
			return null;
		}
		org.pellatec.ver10.schema.VideoEncoderConfiguration soapConfiguration = response
				.getConfiguration();
		return MediaUtil.fromSoap(soapConfiguration);
	}

	/**
	 * Sends both tokens in one request and converts the returned options with
	 * VideoEncoderConfigurationOptionsImpl.fromSoap; a null response yields null.
	 */
	public VideoEncoderConfigurationOptions getVideoEncoderConfigurationOptions(
			String profileToken, String configurationToken)
			throws OnvifException {
		GetVideoEncoderConfigurationOptions request = new GetVideoEncoderConfigurationOptions();
		request.setProfileToken(profileToken);
		request.setConfigurationToken(configurationToken);
		GetVideoEncoderConfigurationOptionsResponse response = new GetVideoEncoderConfigurationOptionsResponse();
		response = (GetVideoEncoderConfigurationOptionsResponse) sendSOAPRequest(
				request, response, uri, true);
		if (response == null) {
			return null;
		}
		org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions = response
				.getOptions();
		VideoEncoderConfigurationOptionsImpl options = VideoEncoderConfigurationOptionsImpl
				.fromSoap(soapOptions);
		return options;
	}

	/**
	 * Converts the configuration with MediaUtil.toSoap and sends it with the forcePersistence
	 * flag; nothing from the response is returned.
	 */
	public void setVideoEncoderConfiguration(
			VideoEncoderConfiguration videoEncoderConfiguration,
			boolean forcePersistence) throws OnvifException {

		SetVideoEncoderConfiguration request = new SetVideoEncoderConfiguration();

		request.setConfiguration(MediaUtil.toSoap(videoEncoderConfiguration));

		request.setForcePersistence(forcePersistence);

		SetVideoEncoderConfigurationResponse response = new SetVideoEncoderConfigurationResponse();

		sendSOAPRequest(request, response, uri, true);
	}
	
	@Override
	public Collection<MediaSubService> getSubServices() throws OnvifException {

		// Makes sure the list is loaded before a view is returned, so the first call performs a
		// network request.
		lazyInitSubservices();
		
		return Collections.unmodifiableCollection(subServices);
	}	
	
	@Override
	public MediaSubService getSubService(String profileToken) throws OnvifException {

		lazyInitSubservices();
		
		// Linear search by token under the list lock. The first match is returned, and null means
		// no loaded sub-service has that token.
		synchronized (subServices) {
			for (MediaSubService s : subServices) {
				if(s.getProfileToken().equals(profileToken)) {
					return s;
				}
			}
		}
		
		return null;
	}

	/**
	 * Loads the tokens and builds the sub-service list only while profileTokens is null. Later
	 * calls just return the cached tokens, even if profiles were created or deleted since.
	 */
	protected List<String> lazyInitSubservices() throws OnvifException {
		
		if(profileTokens == null) {
			profileTokens = readProfilesTokens();
			addAllSubServices(profileTokens);
		}
		return profileTokens;
	}
	
	private void addAllSubServices(List<String> profileTokens) {
		synchronized (subServices) {
			// Clearing first means any sub-services added before the first load are replaced by
			// fresh instances built from the device's token list.
			subServices.clear();
			for (String profileToken : profileTokens) {
				// Each sub-service shares this service's URI and authentication objects and
				// differs only in its profile token.
				subServices.add(new MediaSubServiceImpl(uri,soapAuth,httpAuth, profileToken));
			}
		}
	}	

	private void addSubService(String profileToken) {
		synchronized (subServices) {
			subServices.add(new MediaSubServiceImpl(uri,soapAuth,httpAuth, profileToken));
		}
	}	

	private void removeSubService(String profileToken) throws OnvifException {
		synchronized (subServices) {
			// getSubService takes the same monitor again, which Java allows because intrinsic
			// locks are reentrant.
			MediaSubService subService = getSubService(profileToken);
			if(subService!=null) {
				// Removes the first instance with that token; an unknown token leaves the list
				// unchanged.
				subServices.remove(subService);
			}
		}
	}	
	
	/**
	 * Sends the same GetProfiles request as getProfiles but keeps only each profile's token. For
	 * example, profiles with tokens "a" and "b" yield ["a", "b"].
	 */
	private List<String> readProfilesTokens() throws OnvifException {
		GetProfiles request = new GetProfiles();
		GetProfilesResponse response = new GetProfilesResponse();
		response = (GetProfilesResponse) sendSOAPRequest(request, response, uri, true);
		List<org.pellatec.ver10.schema.Profile> soapProfiles = response.getProfiles();

		List<String> profilesTokens = new ArrayList<String>();
		for (org.pellatec.ver10.schema.Profile soapProfile : soapProfiles) {
			profilesTokens.add(soapProfile.getToken());
		}
		return profilesTokens;
	}	
	
	public void readServiceCapabilities() throws OnvifException {
		
		GetServiceCapabilities request = new GetServiceCapabilities();
		GetServiceCapabilitiesResponse response = new GetServiceCapabilitiesResponse();
		response = (GetServiceCapabilitiesResponse) sendSOAPRequest(request, response, uri, true);
		// Unlike the getters, this method reports a null response as an OnvifException, and the
		// previous serviceCapabilities stays in place.
		if (response == null) {
			throw new OnvifException("Cannot get Media Service Capabilities.",null);
		}
		Capabilities mediaCapabilities = response.getCapabilities();
		// Replaces the cached object wholesale, combining the endpoint URI, the returned
		// capabilities and supportedOnvifVersion.
		serviceCapabilities = ServiceCapabilitiesImpl.fromSoap(uri,mediaCapabilities, supportedOnvifVersion);
	}
	
	@Override
	public com.zalnoren.mbs.services.onvif.data.Capabilities getServiceCapabilities() throws OnvifException {

		// Returns the cached value without contacting the device.
		return serviceCapabilities;
	}
	
	public void writeObject(OutputStream oStream) throws Exception {

		// Only the capabilities are written; profile tokens and sub-services are not part of the
		// stored state.
		serviceCapabilities.writeObject(oStream);
	}

	public void readObject(InputStream iStream, int databaseVersion) throws Exception {
		
		// Delegates to the current capabilities object, which receives databaseVersion along with
		// the stream.
		serviceCapabilities.readObject(iStream, databaseVersion);
	}	
}
