/*
 * Answers route-validation pings by sending a WebSocket ping through one named river and turning
 * that river's later transfer status into a pong. ping() checks the message, picks the river whose
 * name matches the "river" parameter, sends a PING request and stores the returned transfer ID in
 * pingMessageMap. transferStatusChange() looks up that ID, pongs SUCCESSFUL only for status code
 * 200 and FAILED otherwise, then drops the entry. The river list is filled through
 * addIWebsocketSend/removeIWebsocketSend and also supplies the possible values of the "river"
 * parameter. ping and transferStatusChange are synchronized, so they use the pending map under the
 * instance lock.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket River Ping
 */
public class WebSocketRiverPing implements IRiverStatusCallback, IValidateRoute {
	// Initialize class specific logger
	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverPing.class);

	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	// Status code of a successful ping
	public static final int PING_SUCCESS = 200;

	protected static final String SERVICE_PID = "com.ge.dspmicro.websocketriver.ping";

	/**
	 * Searched by river name in sendPing and getParameterDescriptions; when two rivers share a
	 * name, the one added first is used.
	 */
	private ArrayList<IWebsocketSend> riverSendList = new ArrayList<>();

	// Map of pending pings.
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();

	// Route ID for use in this Ping implementation
	private final UUID routeId = UUID.randomUUID();

	/**
	 * Passed with every pong this class issues, whether the ping succeeded or failed.
	 */
	private static final String currentHopName = "WebSocket River Send Route";

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Clearing the pending map means statuses that arrive after deactivation find no entry and
		// produce no pong.
		riverSendList.clear();
		pingMessageMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	public void addIWebsocketSend(IWebsocketSend send) {
		if (riverSendList != null) {
			riverSendList.add(send);
		}
	}

	public void removeIWebsocketSend(IWebsocketSend send) {
		if (riverSendList != null) {
			riverSendList.remove(send);
		}
	}

	@Override
	public synchronized void transferStatusChange(TransferStatus transferStatus) {
		UUID pingId = transferStatus.getTransferUuid();

		// Statuses for transfers this class did not start, such as ordinary data transfers, find
		// no entry and are ignored.
		IPingMessage pingMessage = pingMessageMap.get(pingId);
		if (pingMessage == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("WebSocketRiverPing.no.ping"));
			}
			return;
		}

		String infoMsg;
		PongStatus pongStatus;
		// Only exactly 200 counts as success; for example, a timeout status of -1100 gives FAILED
		// with the status text in the message.
		if (transferStatus.getStatusCode() == PING_SUCCESS) {
			infoMsg = _resources.getString("WebSocketRiverPing.ping.success");
			pongStatus = PongStatus.SUCCESSFUL;
			_logger.info(infoMsg);
		} else {
			infoMsg = _resources.getString("WebSocketRiverPing.ping.failure", transferStatus.toString());
			pongStatus = PongStatus.FAILED;
			_logger.error(infoMsg);
		}

		pingMessage.pong(currentHopName, pongStatus, infoMsg);

		// Removing the entry after the pong means each ping is answered once, and any later status
		// with the same ID is ignored.
		pingMessageMap.remove(transferStatus.getTransferUuid());
	}

	@Override
	public ContentCategory getContentCategory() {
		return ContentCategory.PING;
	}

	@Override
	public synchronized void ping(IPingMessage pingMessage) {
		// Null Ping message: throws exception
		if (pingMessage == null) {
			String errMsg = _resources.getString("WebSocketRiverPing.null.ping");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		// Null Pong notification: throws exception
		if (pingMessage.getPongNotification() == null) {
			String errMsg = _resources.getString("WebSocketRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		// No rivers to check: pongs failed
		if (riverSendList.size() == 0) {
			String errMsg = _resources.getString("WebSocketRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongStatus.FAILED, errMsg);
			return;
		}

		// River name missing: pongs failed
		String riverName = (String) pingMessage.getParams().get("river");
		if (riverName == null || riverName.isEmpty()) {
			String errMsg = _resources.getString("WebSocketRiverPing.river.name.missing");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongStatus.FAILED, errMsg);
			return;
		}

		InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
		WebSocketRiverRequest request = new WebSocketRiverRequest(WebSocketSendType.PING);
		request.setData(pingStream);

		try {
			UUID id = sendPing(request, riverName);
			// The entry is stored only after the send returned an ID, so a failed send never
			// leaves a pending ping behind. Both methods are synchronized, so a pong that comes back
			// before the entry is stored waits for it.
			pingMessageMap.put(id, pingMessage);
		} catch (RiverException re) {
			// An unknown river name or a send error becomes a failed pong rather than an exception
			// to the caller.
			String infoMsg = _resources.getString("WebSocketRiverPing.ping.sendPing.failure", re.getMessage());
			pingMessage.pong(currentHopName, PongStatus.FAILED, infoMsg);
		}

	}

	/**
	 * Sends through the first river whose name equals riverName and returns the ID the river
	 * gives. If none matches, it throws with the list of valid names; for example, "east" with
	 * rivers a and b yields a message naming "east" and "[a, b]".
	 */
	private UUID sendPing(WebSocketRiverRequest request, String riverName) throws RiverException {
		for (IWebsocketSend river : riverSendList) {
			if (river.getRiverName().equals(riverName)) {
				return river.send(request);
			}
		}

		List<String> validRiverNames = new ArrayList<>();

		for (IWebsocketSend river : riverSendList) {
			validRiverNames.add(river.getRiverName());
		}

		throw new RiverException(_resources.getString("WebSocketRiverPing.invalid.river.name", riverName,
				Arrays.toString(validRiverNames.toArray())));
	}

	@Override
	public UUID getRouteId() {
		// Random per instance, so each new component instance reports a different route ID.
		return routeId;
	}

	@Override
	public String getRouteName() {
		return "WebSocket River Route";
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		// The possible values are a snapshot of the river names at call time; rivers added later
		// are not listed until this is called again.
		List<ParameterDescription> paramDescs = new ArrayList<>();

		ParameterDescription riverParam = new ParameterDescription("river",
				_resources.getString("WebSocketRiverPing.parameter.caption.name"),
				_resources.getString("WebSocketRiverPing.parameter.description.name"), true, Meta.Type.String);
		List<Object> riverNames = new ArrayList<>();
		for (IWebsocketSend river : riverSendList) {
			riverNames.add(river.getRiverName());
		}
		riverParam.setPossibleValues(riverNames);

		paramDescs.add(riverParam);

		return paramDescs;

	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		// No checks here; null messages, pong notifications and river names are rejected or failed
		// later in ping.
		return new PingMessage(params, pongNotification);
	}

}
