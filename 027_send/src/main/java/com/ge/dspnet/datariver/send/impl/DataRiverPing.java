package com.ge.dspnet.datariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspnet.datariver.common.api.IPingConstants;
import com.ge.dspnet.datariver.common.util.DataRiverCommon;
import com.ge.dspnet.datariver.common.util.DataRiverException;
import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.datariver.send.api.IDataSend;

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
 * Component to support ping of river delivering data
 */
@Component(name = DataRiverPing.SERVICE_PID, provide = { IRiverStatusCallback.class, IValidateRoute.class })
public class DataRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {
	// Component name, distinct from IDataSend.SERVICE_PID so configuration for the two does not
	// collide.
	protected static final String SERVICE_PID = "com.ge.dspnet.datariver.send.ping";

	private static Logger _logger = LoggerFactory.getLogger(DataRiverPing.class);
	private static DataRiverResources _resources = DataRiverResources.getInstance();

	// Filled by the dynamic multiple reference below; ping and getParameterDescriptions read it
	// without locking.
	private ArrayList<IDataSend> dataSendList = new ArrayList<IDataSend>();
	// Pending pings keyed by ping id, which is also the transfer UUID, so a status callback finds
	// its ping directly.
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<UUID, IPingMessage>();
	// Fixed for the life of this component instance, so getRouteId is stable until reactivation.
	private final UUID routeId = UUID.randomUUID();
	private String currentHopName = "DATA_RIVER_SEND";

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Drops pending pings without ponging them, so their callers get no answer from this hop.
		dataSendList.clear();
		pingMessageMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	/**
	 * @param send
	 *            - IDataSend instance to be added to list
	 */
	@Reference(type = '*')
	public void addDataSend(IDataSend send) {
		if (dataSendList != null) {
			dataSendList.add(send);
		}
	}

	/**
	 * @param send
	 *            - IDataSend instance to be removed from list
	 */
	public void removeDataSend(IDataSend send) {
		if (dataSendList != null) {
			dataSendList.remove(send);
		}
	}

	/**
	 * @param transferStatus
	 *            - status of a transfer; answers the pending ping with the same transfer UUID, if any
	 */
	public void transferStatusChange(TransferStatus transferStatus) {
		// Statuses for transfers that are not pending pings arrive here too and are ignored.
		String infoMsg;
		UUID pingId = transferStatus.getTransferUuid();
		IPingMessage pingMessage = pingMessageMap.get(pingId);
		if (pingMessage == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("DataRiverPing.no.ping", currentHopName, transferStatus.toString()));
			}
			return;
		}
		// Any code other than OK, including timeouts, is reported as a failed pong.
		PongMessage.PongStatus pongStatus;

		// status for value returned when transfer is successful
		if (transferStatus.getStatusCode() == DataRiverCommon.SendStatusCodes.OK.code) {
			infoMsg = _resources.getString("DataRiverPing.ping.success", transferStatus.toString());
			pongStatus = PongMessage.PongStatus.SUCCESSFUL;
			_logger.info(infoMsg);
		} else { // otherwise ping has failed
			infoMsg = _resources.getString("DataRiverPing.ping.timeout.failure", transferStatus.toString());
			pongStatus = PongMessage.PongStatus.FAILED;
			_logger.error(infoMsg);
		}
		pingMessage.pong(currentHopName, pongStatus, infoMsg);
		// Removed after ponging so a second status for the same transfer is ignored instead of
		// ponging twice.
		pingMessageMap.remove(transferStatus.getTransferUuid());
	}

	// Limits the status callbacks this service receives to ping transfers.
	public IRiverStatusCallback.ContentCategory getContentCategory() {
		return IRiverStatusCallback.ContentCategory.PING;
	}

	/**
	 * Sends a ping over the data river named in the message parameters
	 * 
	 * @param pingMessage
	 *            - IPingMessage received from the validate route service that is used by this method
	 * @throws DataRiverException
	 *             - if the pingMessage is null or the pongNotification of that message is null
	 */
	public void ping(IPingMessage pingMessage) {
		String errMsg;

		// error handling for pingMessage is null
		if (pingMessage == null) {
			errMsg = _resources.getString("DataRiverPing.null.ping");
			_logger.error(errMsg);
			throw new DataRiverException(errMsg);
		}

		// error handling for pongNotification of pingMessage is null
		if (pingMessage.getPongNotification() == null) {
			errMsg = _resources.getString("DataRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new DataRiverException(errMsg);
		}

		// handling for no rivers currently registered
		if (dataSendList.size() == 0) {
			errMsg = _resources.getString("DataRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}

		// The "river" parameter must match the name declared in getParameterDescriptions; a
		// non-String value throws ClassCastException.
		String riverName = (String) pingMessage.getParams().get("river");

		// ensure name of river was supplied
		if (riverName == null || riverName.isEmpty()) {
			errMsg = _resources.getString("DataRiverPing.river.name.missing", "river");
			_logger.error(errMsg);
			pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}

		// Session and transfer share the ping id so the later status can be matched back through
		// pingMessageMap.
		DataRiverRequest request = new DataRiverRequest();
		// the ping id is used for both the transferUuid and the sessionUuid
		request.setTransferUuid(pingMessage.getPingId());
		request.setSessionUuid(pingMessage.getPingId());
		request.setDestinationRiverName(riverName);
		request.setContentCategory(IRiverStatusCallback.ContentCategory.PING);

		// Registered before sending so a status that arrives during send still finds its ping.
		pingMessageMap.put(pingMessage.getPingId(), pingMessage);
		sendPing(request);
	}

	// Sends to the first sender whose name matches exactly; with no match, fails the ping listing
	// every known name, e.g. "[riverA, riverB]".
	private void sendPing(DataRiverRequest request) {
		for (IDataSend river : dataSendList) {
			if (river.getDataRiverName().equals(request.getDestinationRiverName())) {
				river.send(request);
				return;
			}
		}

		List<String> validRiverNames = new ArrayList<String>();
		for (IDataSend river : dataSendList) {
			validRiverNames.add(river.getDataRiverName());
		}
		String errMsg = _resources.getString("DataRiverPing.invalid.river.name", request.getDestinationRiverName(),
				Arrays.toString(validRiverNames.toArray()));
		_logger.error(errMsg);
		// Looked up again because only the request is passed in; the entry was put by ping just
		// before.
		IPingMessage pingMessage = pingMessageMap.get(request.getTransferUuid());
		pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
		pingMessageMap.remove(request.getTransferUuid());
	}

	/**
	 * @return UUID identifying this IValidateRoute service
	 */
	public UUID getRouteId() {
		return routeId;
	}

	/**
	 * @return String identifying the type of service constructing the route
	 */
	@Override
	public String getRouteName() {
		return "Sender Data River Route";
	}

	/**
	 * @return List of ParameterDescription identifying all input parameters of message
	 */
	public List<ParameterDescription> getParameterDescriptions() {
		// Possible values are read when called, so rivers bound later appear only in later calls.
		List<ParameterDescription> paramDescs = new ArrayList<ParameterDescription>();
		ParameterDescription riverParam = new ParameterDescription("river",
				_resources.getString("DataRiverPing.parameter.caption.name"),
				_resources.getString("DataRiverPing.parameter.description.name"), true,
				Meta.Type.String);
		List<Object> riverNames = new ArrayList<Object>();
		for (IDataSend river : dataSendList) {
			riverNames.add(river.getDataRiverName());
		}
		riverParam.setPossibleValues(riverNames);
		paramDescs.add(riverParam);
		return paramDescs;
	}

	/**
	 * @return IPingMessage generated from given input parameters and pongNotification
	 */
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		return new PingMessage(params, pongNotification);
	}
}
