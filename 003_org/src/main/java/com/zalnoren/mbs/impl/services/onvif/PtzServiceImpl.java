/*
 * Acts as a client for a remote PTZ endpoint at one fixed URI, listing, reading and writing PTZ
 * configurations and their options. Each call converts between the generated SOAP types and the
 * package's own data types. It also keeps one PtzSubServiceImpl per media profile token, and every
 * getSubServices or getSubService call first re-checks the tokens the media service reports,
 * rebuilding the list when they differ. The subServices list is the lock for that check and
 * rebuild. Service capabilities are cached after readServiceCapabilities and saved or restored
 * through streams; that call reads the version set by setSupportedOnvifVersion, so the version
 * must be set first to take effect.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.PtzConfigurationOptionsImpl;
import com.zalnoren.mbs.impl.services.onvif.data.ServiceCapabilitiesImpl;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.PtzService;
import com.zalnoren.mbs.services.onvif.PtzSubService;
import com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
import com.zalnoren.mbs.services.onvif.data.PtzConfigurationOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.pellatec.ver10.schema.PTZConfiguration;
import org.pellatec.ver10.schema.PTZConfigurationOptions;
import org.pellatec.ver20.ptz.wsdl.Capabilities;
import org.pellatec.ver20.ptz.wsdl.GetConfiguration;
import org.pellatec.ver20.ptz.wsdl.GetConfigurationOptions;
import org.pellatec.ver20.ptz.wsdl.GetConfigurationOptionsResponse;
import org.pellatec.ver20.ptz.wsdl.GetConfigurationResponse;
import org.pellatec.ver20.ptz.wsdl.GetConfigurations;
import org.pellatec.ver20.ptz.wsdl.GetConfigurationsResponse;
import org.pellatec.ver20.ptz.wsdl.GetServiceCapabilities;
import org.pellatec.ver20.ptz.wsdl.GetServiceCapabilitiesResponse;
import org.pellatec.ver20.ptz.wsdl.SetConfiguration;
import org.pellatec.ver20.ptz.wsdl.SetConfigurationResponse;

public class PtzServiceImpl extends AbstractSoap implements PtzService {

	/**
	 * One sub-service per entry of profileTokens, in the same order; also the monitor that guards
	 * profileTokens and every rebuild.
	 */
	private final List<PtzSubService> subServices = new ArrayList<>();
	/**
	 * Last token list taken from the media service, held as a read-only view of that list rather
	 * than a copy; null until a lazy init receives a non-null list.
	 */
	private List<String> profileTokens;
	final String uri;
	private String supportedOnvifVersion;
	private MediaServiceImpl mediaService;
	/**
	 * Starts as a freshly built instance, so getServiceCapabilities, writeObject and readObject
	 * have an object to use before any remote read; each readServiceCapabilities replaces it.
	 */
	private ServiceCapabilitiesImpl serviceCapabilities = new ServiceCapabilitiesImpl();

	public PtzServiceImpl(String ptzUri, SoapAuthentication soapAuth,
			HttpAuthenticator basicAuth, MediaServiceImpl mediaService) {
		super(soapAuth, basicAuth, PTZ_WSDL);
		this.uri = ptzUri;
		this.mediaService = mediaService;
		if (Log.isDebugEnabled()) {
			Log.debug("using PTZ URI: " + uri);
		}
	}

	public void setSupportedOnvifVersion(String supportedOnvifVersion) {
		this.supportedOnvifVersion = supportedOnvifVersion;
	}

	@Override
	public String getId() {
		return PtzService.class.getSimpleName();
	}

	/**
	 * Converts each returned configuration in response order; an empty response yields an empty
	 * list.
	 */
	public List<PtzConfiguration> getConfigurations() throws OnvifException {
		GetConfigurations request = new GetConfigurations();
		GetConfigurationsResponse response = new GetConfigurationsResponse();

		// The object returned by sendSOAPRequest replaces the pre-built response and is cast back
		// to the expected response type.
		response = (GetConfigurationsResponse) sendSOAPRequest(request,
				response, uri, true);
		List<PTZConfiguration> soapConfigurations = response.getPTZConfiguration();
		List<PtzConfiguration> ptzConfigurations = new ArrayList<>();
		for (PTZConfiguration soapConfiguration : soapConfigurations) {
			ptzConfigurations.add(PtzUtil.fromSoap(soapConfiguration));
		}

		return ptzConfigurations;
	}

	public PtzConfiguration getConfiguration(String ptzConfigurationToken)
			throws OnvifException {
		GetConfiguration request = new GetConfiguration();
		request.setPTZConfigurationToken(ptzConfigurationToken);
		GetConfigurationResponse response = new GetConfigurationResponse();

		response = (GetConfigurationResponse) sendSOAPRequest(request,
				response, uri, true);
		PTZConfiguration soapConfiguration = response.getPTZConfiguration();
		return PtzUtil.fromSoap(soapConfiguration);
	}

	/**
	 * The device's reply carries nothing this method uses, so the returned object is ignored and
	 * only a thrown OnvifException signals failure.
	 */
	public void setConfiguration(PtzConfiguration ptzConfiguration, boolean forcePersistence) throws OnvifException {
		SetConfiguration request = new SetConfiguration();
		PTZConfiguration soapPtzConfiguration = PtzUtil.toSoap(ptzConfiguration);
		request.setPTZConfiguration(soapPtzConfiguration);
		request.setForcePersistence(forcePersistence);
		SetConfigurationResponse response = new SetConfigurationResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public PtzConfigurationOptions getConfigurationOptions(String configurationToken) throws OnvifException {

		GetConfigurationOptions request = new GetConfigurationOptions();

		request.setConfigurationToken(configurationToken);

		GetConfigurationOptionsResponse response = new GetConfigurationOptionsResponse();

		response = (GetConfigurationOptionsResponse) sendSOAPRequest(request,
				response, uri, true);
		PTZConfigurationOptions soapOptions = response.getPTZConfigurationOptions();
		return PtzConfigurationOptionsImpl.fromSoap(soapOptions);
	}

	/**
	 * The wrapper is a read-only view of the live list, so a later rebuild shows through a
	 * collection returned earlier.
	 */
	public Collection<PtzSubService> getSubServices() throws OnvifException {
		lazyInitSubservices();
		return Collections.unmodifiableCollection(subServices);
	}

	/**
	 * Returns null when no sub-service has the given token, including when the argument is null,
	 * since equals on a non-null token then returns false.
	 */
	public PtzSubService getSubService(String profileToken) throws OnvifException {
		lazyInitSubservices();
		// The search holds the same lock as the rebuild, so it never walks a half-cleared list.
		synchronized (subServices) {
			for (PtzSubService s : subServices) {
				if (s.getProfileToken().equals(profileToken)) {
					return s;
				}
			}
		}
		return null;
	}

	protected void lazyInitSubservices() throws OnvifException {
		// The media service is queried on every call and outside the lock; only the comparison and
		// rebuild are serialized.
		List<String> latestProfileTokens = mediaService.lazyInitSubservices();
		synchronized (subServices) {
			if (differentProfileTokens(latestProfileTokens)) {
				profileTokens = Collections.unmodifiableList(latestProfileTokens);
				addAllSubServices(profileTokens);
			}
		}
	}

	/**
	 * Order-sensitive, element-by-element comparison: stored [A, B] against latest [B, A] differs
	 * at index 0 and returns true, forcing a rebuild; null against null returns false.
	 */
	private boolean differentProfileTokens(List<String> latestProfileTokens) {
		if (profileTokens == null) {
			return latestProfileTokens != null;
		} else {
			final int n = profileTokens.size();
			if (n != latestProfileTokens.size()) return true;
			for (int i = 0; i < n; i++) {
				if (!profileTokens.get(i).equals(latestProfileTokens.get(i))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Discards all existing sub-service instances and creates fresh ones that share this service's
	 * URI and authenticators; the caller already holds the lock, and Java monitors are reentrant.
	 */
	private void addAllSubServices(List<String> profileTokens) {
		synchronized (subServices) {
			subServices.clear();
			for (String profileToken : profileTokens) {
				subServices.add(new PtzSubServiceImpl(uri, soapAuth, httpAuth, profileToken));
			}
		}
	}

	/**
	 * Namespace handed to the AbstractSoap constructor.
	 */
	public static final String PTZ_WSDL = "http://www.pellatec.org/ver20/ptz/wsdl";

	public void readServiceCapabilities() throws OnvifException {
		GetServiceCapabilities request = new GetServiceCapabilities();
		GetServiceCapabilitiesResponse response = new GetServiceCapabilitiesResponse();
		response = (GetServiceCapabilitiesResponse) sendSOAPRequest(request, response, uri, true);
		// A null result is turned into an OnvifException here, so the cached capabilities are left
		// unchanged.
		if (response == null) {
			throw new OnvifException("Cannot get PTZ Service Capabilities.", null);
		}
		Capabilities ptzCapabilities = response.getCapabilities();
		serviceCapabilities = ServiceCapabilitiesImpl.fromSoap(uri, ptzCapabilities, supportedOnvifVersion);
	}

	/**
	 * Returns the cached object without any remote call.
	 */
	public com.zalnoren.mbs.services.onvif.data.Capabilities getServiceCapabilities() throws OnvifException {
		return serviceCapabilities;
	}

	/**
	 * Only the capabilities are persisted; configurations and sub-services are always fetched from
	 * the device.
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		serviceCapabilities.writeObject(oStream);
	}

	public void readObject(InputStream iStream, int databaseVersion) throws Exception {
		serviceCapabilities.readObject(iStream, databaseVersion);
	}

}
