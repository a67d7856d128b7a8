/*
 * Answers route-validation pings by sending a short text payload through a named HTTP river and
 * reporting the outcome back to the ping as a pong. The component framework injects the
 * IHttpRiverSend services into a list, and ping picks the one whose name matches the ping's
 * "river" parameter. Each outgoing request's transfer id is recorded with its ping in a map. When
 * a river later reports a transfer status, transferStatusChange looks the ping up by that id,
 * pongs it as successful for status 200 and as failed otherwise, then drops the entry. Failures
 * found before or during sending are ponged at once.
 */
package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.IPingConstants;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published both as a status callback, so it receives transfer results from rivers, and as a route
 * validator, so pings reach it.
 */
@Component(name = HttpRiverPing.SERVICE_PID, provide = { IRiverStatusCallback.class, IValidateRoute.class })
public class HttpRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {

	protected static final String SERVICE_PID = "com.ge.dspmicro.httpriver.send.ping";
	private static Logger _logger = LoggerFactory.getLogger(HttpRiverPing.class);
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();
	// When two rivers share a name, the one that appears first in this list wins, because sendPing
	// takes the first match.
	private ArrayList<IHttpRiverSend> httpRiverSendList = new ArrayList<IHttpRiverSend>();
	// Holds pending pings keyed by transfer id. Entries are added just before sending and are
	// removed once a pong is issued from the status callback or for an unknown river name.
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();
	// A new id is generated for each instance of the component.
	private final UUID routeId = UUID.randomUUID();
	private String currentHopName = "HTTP_RIVER_SEND";

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Pending pings are dropped here without being ponged.
		httpRiverSendList.clear();
		pingMessageMap.clear();
		if (_logger.isDebugEnabled()) 
			_logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
	}

	// Type '*' lets zero or more rivers be bound dynamically, and bnd's naming convention pairs
	// this bind method with removeHttpRiverSend as its unbind.
	@Reference(type = '*')
	public void addHttpRiverSend(IHttpRiverSend send) {
		if (httpRiverSendList != null) 
			httpRiverSendList.add(send);
	}

	public void removeHttpRiverSend(IHttpRiverSend send) {
		if (httpRiverSendList != null) 
			httpRiverSendList.remove(send);
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus) {
		UUID pingId = transferStatus.getTransferUuid();

		IPingMessage pingMessage = pingMessageMap.get(pingId);
		// Statuses for transfers that did not start from a ping, such as ordinary data sends, have
		// no entry in the map and are ignored.
		if (pingMessage == null)  {
			if (_logger.isDebugEnabled()) 
				_logger.debug(_resources.getString("HttpRiverPing.no.ping", currentHopName, transferStatus.toString()));
			return;
		}
		
		String infoMsg;
		PongMessage.PongStatus pongStatus;
		// Only exactly 200 counts as success, so a 201 or 204 status is ponged as FAILED.
		if (transferStatus.getStatusCode() == 200) {
			// Sent successfully
			infoMsg = _resources.getString("HttpRiverPing.ping.success", transferStatus.toString());
			pongStatus = PongMessage.PongStatus.SUCCESSFUL;
			_logger.info(infoMsg);
		}	else {
		// Failure to send ping
			infoMsg = _resources.getString("HttpRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
			pongStatus = PongMessage.PongStatus.FAILED;
			_logger.error(infoMsg);
		}
			
		pingMessage.pong(currentHopName, pongStatus, infoMsg);
		// Because the entry is removed after the pong, a second status for the same transfer finds
		// nothing and is ignored.
		pingMessageMap.remove(transferStatus.getTransferUuid());
	}

	@Override
	public ContentCategory getContentCategory() {
		return ContentCategory.PING;
	}

	@Override
	public void ping(IPingMessage pingMessage) {
		if (pingMessage == null) {
			String errMsg = _resources.getString("HttpRiverPing.null.ping");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		if (pingMessage.getPongNotification() == null) {
			String errMsg = _resources.getString("HttpRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		// With no rivers bound, the ping is ponged as FAILED instead of throwing, unlike the two
		// null checks above.
		if (httpRiverSendList.size() == 0) {
			String errMsg = _resources.getString("HttpRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}

		// The key "river" matches the parameter advertised by getParameterDescriptions.
		String riverName = (String) pingMessage.getParams().get("river");
		if (riverName == null || riverName.isEmpty()) {
			String errMsg = _resources.getString("HttpRiverPing.river.name.missing", "river");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}
		
		
		 // The payload is the four UTF-8 bytes of "Ping", sent as text/plain.
		 InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
		 HttpRiverSendRequest request = new HttpRiverSendRequest(pingStream);
		 request.setContentType(ContentType.TEXT_PLAIN);
		 request.setContentDescription("Ping");
		 request.setContentDisposition("");
		
		// The ping is registered before sending so that a status reported during send can already
		// find it.
		pingMessageMap.put(request.getTransferId(), pingMessage);
	try {
			sendPing(request, riverName);
		} catch (RiverException re) {
			// A RiverException from send produces an immediate FAILED pong that carries the
			// cause's message.
			String infoMsg = _resources.getString("HttpRiverPing.ping.sendPing.failure", 
					re.getCause().getMessage(), "SEND FAILURE");
			pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, infoMsg);	
			return;
		}
	}

	private void sendPing(HttpRiverSendRequest request, String riverName) throws RiverException{
		// Names are compared exactly and case-sensitively. The matching river's later status
		// reaches transferStatusChange through this component's callback registration.
		for (IHttpRiverSend river : httpRiverSendList) {
			if (river.getRiverName().equals(riverName)) {
				river.send(request);
				return;
			}
		}

		// Didn't return, so can't find the River name - add the missing river name to
		// the appropriate pong message		
		List<String> validRiverNames = new ArrayList<String>();
		for (IHttpRiverSend river : httpRiverSendList) {
			validRiverNames.add(river.getRiverName());
		}

		String errMsg = _resources.getString("HttpRiverPing.invalid.river.name", riverName, 
				Arrays.toString(validRiverNames.toArray()));
		_logger.error(errMsg);
		// For an unknown name, the ping registered by ping() is ponged here with the valid names.
		// For example, asking for "b" when rivers "a" and "c" are bound reports [a, c], and the
		// entry is then removed.
		IPingMessage pingMessage = pingMessageMap.get(request.getTransferId());
		pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
		pingMessageMap.remove(request.getTransferId());
		return;
	}

	@Override
	public UUID getRouteId() {
		return routeId;
	}

	@Override
	public String getRouteName() {
		return "HTTP River Route";
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		List<ParameterDescription> paramDescs = new ArrayList<ParameterDescription>();
		ParameterDescription riverParam = new ParameterDescription("river", 
				_resources.getString("HttpRiverPing.parameter.caption.name"), 
				_resources.getString("HttpRiverPing.parameter.description.name"), 
				true, Meta.Type.String);

		// The possible values list the rivers that are bound at the moment of the call, so the
		// list changes as rivers come and go.
		List<Object> riverNames = new ArrayList<Object>();
		for (IHttpRiverSend river : httpRiverSendList) {
			riverNames.add(river.getRiverName());
		}
		riverParam.setPossibleValues(riverNames);
		paramDescs.add(riverParam);

		return paramDescs;
	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		// The returned message carries the caller's parameters, including "river", together with
		// the notification that ping requires to be non-null.
		return new PingMessage(params, pongNotification);
	}
}
