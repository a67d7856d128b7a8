/*
 * Sends PTZ control requests for a single media profile, with every request carrying the profile
 * token fixed at construction and going to the same URI as the parent PtzServiceImpl, which
 * creates one instance per token. Each method builds a request, converts position, speed or
 * velocity arguments through PtzUtil, sends it, and for the read calls converts the reply back
 * into the package's data types. Capabilities are not served here: getServiceCapabilities always
 * throws, and the parent holds them.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.DurationImpl;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.PtzSubService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.PanTilt;
import com.zalnoren.mbs.services.onvif.data.PtzPreset;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;
import com.zalnoren.mbs.services.onvif.data.Zoom;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.datatype.Duration;

import org.pellatec.ver10.schema.PTZPreset;
import org.pellatec.ver10.schema.PTZSpeed;
import org.pellatec.ver10.schema.PTZStatus;
import org.pellatec.ver10.schema.PTZVector;
import org.pellatec.ver20.ptz.wsdl.AbsoluteMove;
import org.pellatec.ver20.ptz.wsdl.AbsoluteMoveResponse;
import org.pellatec.ver20.ptz.wsdl.ContinuousMove;
import org.pellatec.ver20.ptz.wsdl.ContinuousMoveResponse;
import org.pellatec.ver20.ptz.wsdl.GetPresets;
import org.pellatec.ver20.ptz.wsdl.GetPresetsResponse;
import org.pellatec.ver20.ptz.wsdl.GetStatus;
import org.pellatec.ver20.ptz.wsdl.GetStatusResponse;
import org.pellatec.ver20.ptz.wsdl.GotoHomePosition;
import org.pellatec.ver20.ptz.wsdl.GotoHomePositionResponse;
import org.pellatec.ver20.ptz.wsdl.GotoPreset;
import org.pellatec.ver20.ptz.wsdl.GotoPresetResponse;
import org.pellatec.ver20.ptz.wsdl.RelativeMove;
import org.pellatec.ver20.ptz.wsdl.RelativeMoveResponse;
import org.pellatec.ver20.ptz.wsdl.RemovePreset;
import org.pellatec.ver20.ptz.wsdl.RemovePresetResponse;
import org.pellatec.ver20.ptz.wsdl.SetHomePosition;
import org.pellatec.ver20.ptz.wsdl.SetHomePositionResponse;
import org.pellatec.ver20.ptz.wsdl.SetPreset;
import org.pellatec.ver20.ptz.wsdl.SetPresetResponse;
import org.pellatec.ver20.ptz.wsdl.Stop;
import org.pellatec.ver20.ptz.wsdl.StopResponse;

public class PtzSubServiceImpl extends AbstractSoap implements PtzSubService {

	/**
	 * Endpoint shared with the parent service; never changes after construction.
	 */
	final String uri;
	/**
	 * Set once; every request and the id include it.
	 */
	private String profileToken;

	public PtzSubServiceImpl(String ptzUri, SoapAuthentication soapAuth,
			HttpAuthenticator httpAuth, String profileToken) {
		super(soapAuth, httpAuth, PTZ_WSDL);
		this.uri = ptzUri;
		this.profileToken = profileToken;
	}

	@Override
	public String getId() {
		// For token "P1" this yields "PtzSubService-P1", so sub-services of one parent get
		// distinct ids.
		return PtzSubService.class.getSimpleName() + "-" + profileToken;
	}

	@Override
	public String getProfileToken() {
		return profileToken;
	}

	public List<PtzPreset> getPresets() throws OnvifException {
		GetPresets request = new GetPresets();
		request.setProfileToken(profileToken);
		GetPresetsResponse response = new GetPresetsResponse();

		// The returned object replaces the pre-built response before the preset list is read from
		// it.
		response = (GetPresetsResponse) sendSOAPRequest(request, response, uri, true);
		List<PTZPreset> soapPresets = response.getPreset();

		return PtzUtil.fromSoapPresets(soapPresets);
	}

	public void gotoPreset(String presetToken, PanTilt panTiltSpeed, Zoom zoomSpeed) throws OnvifException {
		GotoPreset request = new GotoPreset();
		request.setProfileToken(profileToken);
		request.setPresetToken(presetToken);
		// Pan/tilt and zoom speeds are merged into a single speed element; how null arguments are
		// handled is left to PtzUtil.
		PTZSpeed soapSpeed = PtzUtil.toSoapSpeed(panTiltSpeed, zoomSpeed);
		request.setSpeed(soapSpeed);
		GotoPresetResponse response = new GotoPresetResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public String setPreset(String presetToken, String presetName) throws OnvifException {
		SetPreset request = new SetPreset();
		request.setProfileToken(profileToken);
		request.setPresetToken(presetToken);
		request.setPresetName(presetName);
		SetPresetResponse response = new SetPresetResponse();

		// The reply is checked with instanceof rather than cast, so a null or differently typed
		// result falls back to the locally created response object, whose token is then returned.
		Object soapResponse = sendSOAPRequest(request, response, uri, true);
		if (soapResponse instanceof SetPresetResponse) {
			response = (SetPresetResponse) soapResponse;
		}
		return response.getPresetToken();
	}

	/**
	 * Only the profile and preset tokens are sent; the reply carries nothing this method uses, so
	 * it is ignored.
	 */
	public void removePreset(String presetToken) throws OnvifException {
		RemovePreset request = new RemovePreset();
		request.setProfileToken(profileToken);
		request.setPresetToken(presetToken);
		RemovePresetResponse response = new RemovePresetResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public void gotoHomePosition(PanTilt panTiltSpeed, Zoom zoomSpeed) throws OnvifException {
		GotoHomePosition request = new GotoHomePosition();
		request.setProfileToken(profileToken);
		PTZSpeed soapSpeed = PtzUtil.toSoapSpeed(panTiltSpeed, zoomSpeed);
		request.setSpeed(soapSpeed);
		GotoHomePositionResponse response = new GotoHomePositionResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	/**
	 * Carries only the profile token; no position is supplied.
	 */
	public void setHomePosition() throws OnvifException {
		SetHomePosition request = new SetHomePosition();
		request.setProfileToken(profileToken);
		SetHomePositionResponse response = new SetHomePositionResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public void absoluteMove(PanTilt panTiltPosition, Zoom zoomPosition, PanTilt panTiltSpeed, Zoom zoomSpeed) throws OnvifException {
		AbsoluteMove request = new AbsoluteMove();
		request.setProfileToken(profileToken);
		// Position and speed are converted separately, each combining a pan/tilt part and a zoom
		// part.
		PTZVector soapPosition = PtzUtil.toSoap(panTiltPosition, zoomPosition);
		request.setPosition(soapPosition);
		PTZSpeed soapSpeed = PtzUtil.toSoapSpeed(panTiltSpeed, zoomSpeed);
		request.setSpeed(soapSpeed);
		AbsoluteMoveResponse response = new AbsoluteMoveResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public void relativeMove(PanTilt panTiltTranslation, Zoom zoomTranslation, PanTilt panTiltSpeed, Zoom zoomSpeed) throws OnvifException {
		RelativeMove request = new RelativeMove();
		request.setProfileToken(profileToken);
		// Same shape as absoluteMove, but the vector is sent as a translation instead of a
		// position.
		PTZVector soapTranslation = PtzUtil.toSoap(panTiltTranslation, zoomTranslation);
		request.setTranslation(soapTranslation);
		PTZSpeed soapSpeed = PtzUtil.toSoapSpeed(panTiltSpeed, zoomSpeed);
		request.setSpeed(soapSpeed);
		RelativeMoveResponse response = new RelativeMoveResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public void continuousMove(PanTilt panTiltVelocity, Zoom zoomVelocity, int timeout) throws OnvifException {
		ContinuousMove request = new ContinuousMove();
		request.setProfileToken(profileToken);
		PTZSpeed soapVelocity = PtzUtil.toSoapSpeed(panTiltVelocity, zoomVelocity);
		request.setVelocity(soapVelocity);
		// The int timeout is passed unchanged as a BigDecimal, so 5 becomes BigDecimal 5; how
		// DurationImpl maps it to duration units is defined there.
		Duration soapDuration = new DurationImpl(new BigDecimal(timeout));
		request.setTimeout(soapDuration);
		ContinuousMoveResponse response = new ContinuousMoveResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	public PtzStatus getStatus() throws OnvifException {
		GetStatus request = new GetStatus();
		request.setProfileToken(profileToken);
		GetStatusResponse response = new GetStatusResponse();

		// The cast assumes the reply has the status type; the status conversion is delegated to
		// PtzUtil.
		response = (GetStatusResponse) sendSOAPRequest(request, response, uri, true);
		PTZStatus soapStatus = response.getPTZStatus();

		return PtzUtil.fromSoap(soapStatus);
	}

	/**
	 * The boxed flags are forwarded as given, null included, so the caller picks which axes the
	 * request names.
	 */
	public void stop(Boolean stopPanTilt, Boolean stopZoom) throws OnvifException {
		Stop request = new Stop();
		request.setProfileToken(profileToken);
		request.setPanTilt(stopPanTilt);
		request.setZoom(stopZoom);
		StopResponse response = new StopResponse();

		sendSOAPRequest(request, response, uri, true);
	}

	/**
	 * Same namespace as the parent's constant, handed to the AbstractSoap constructor.
	 */
	public static final String PTZ_WSDL = "http://www.pellatec.org/ver20/ptz/wsdl";

	/**
	 * Always throws UnsupportedOperationException, an unchecked exception rather than
	 * OnvifException; callers need the parent's getServiceCapabilities instead.
	 */
	public Capabilities getServiceCapabilities() throws OnvifException {
		throw new UnsupportedOperationException("Not supported. Use parent service to get PTZ Service Capabilities.");
	}

}
