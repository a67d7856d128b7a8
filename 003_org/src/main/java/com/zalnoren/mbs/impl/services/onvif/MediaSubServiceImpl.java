/*
 * Handles the requests tied to one media profile. It holds the endpoint URI and a profile token
 * fixed at construction, and puts that token on every snapshot and stream-URI request it sends
 * through sendSOAPRequest. MediaServiceImpl creates and tracks the instances and answers the
 * capabilities queries that this class rejects.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.MediaSubService;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.StreamingProtocol;

import org.pellatec.ver10.media.wsdl.GetSnapshotUri;
import org.pellatec.ver10.media.wsdl.GetSnapshotUriResponse;
import org.pellatec.ver10.media.wsdl.GetStreamUri;
import org.pellatec.ver10.media.wsdl.GetStreamUriResponse;
import org.pellatec.ver10.schema.StreamSetup;
import org.pellatec.ver10.schema.StreamType;
import org.pellatec.ver10.schema.Transport;

public class MediaSubServiceImpl extends AbstractSoap implements MediaSubService {

	final String uri;
	public static final String MEDIA_WSDL = "http://www.pellatec.org/ver10/media/wsdl";
	private String profileToken;
	
	public MediaSubServiceImpl(final String mediaUri, SoapAuthentication soapAuth, HttpAuthenticator httpAuth, String profileToken) {
		super(soapAuth, httpAuth, MEDIA_WSDL);
		uri = mediaUri;
		this.profileToken = profileToken;
	}

	@Override
	public String getId() {
		// For example, token "p1" gives "MediaSubService-p1", so sub-services of different
		// profiles get distinct ids.
		return "MediaSubService-" + this.profileToken;
	}
	
	@Override
	public String getProfileToken() {
		return profileToken;
	}

	@Override
	public String getSnapshotUri() throws OnvifException {
		GetSnapshotUri request = new GetSnapshotUri();
		GetSnapshotUriResponse response = new GetSnapshotUriResponse();
		request.setProfileToken(profileToken);
		response = (GetSnapshotUriResponse) sendSOAPRequest(request, response, uri, true);
		// Returns only the URI string taken from the response's media URI element.
		return response.getMediaUri().getUri();
	}

	@Override
	public String getStreamUri(boolean multicast, StreamingProtocol transport, StreamingProtocol... tunnel) throws OnvifException {

		if(transport == null) {
			throw new OnvifException("transport cannot be null", null);
		}
		
		StreamSetup soapStreamSetup = new StreamSetup();
		// Multicast selects RTP multicast; otherwise RTP unicast is requested.
		soapStreamSetup.setStream( multicast ? StreamType.RTP_MULTICAST : StreamType.RTP_UNICAST);
		
		Transport firstSoapTransport = MediaUtil.toSoap(transport);
		soapStreamSetup.setTransport(firstSoapTransport);
		
		// Builds a nested chain: with transport A and tunnel B, C, A's tunnel becomes B and B's
		// tunnel becomes C. A call with no tunnel arguments passes an empty array, so A is sent
		// alone, and the null check matters only when a caller passes null explicitly.
		if(tunnel!=null) {
			Transport prevSoapTransport = firstSoapTransport;
			for (StreamingProtocol t : tunnel) {
				Transport soapTransport = MediaUtil.toSoap(t);
				prevSoapTransport.setTunnel(soapTransport);
				prevSoapTransport = soapTransport;
			}
		}
		
		GetStreamUri request = new GetStreamUri();
		GetStreamUriResponse response = new GetStreamUriResponse();
		request.setProfileToken(profileToken);
		request.setStreamSetup(soapStreamSetup);
		response = (GetStreamUriResponse) sendSOAPRequest(request, response, uri, true);
		return response.getMediaUri().getUri();
	}
	
	@Override
	public Capabilities getServiceCapabilities() throws OnvifException {
		// Always throws, so callers must ask the owning MediaServiceImpl instead.
		throw new UnsupportedOperationException("Not supported. Use parent service to get Media Service Capabilities.");
	}	
}
