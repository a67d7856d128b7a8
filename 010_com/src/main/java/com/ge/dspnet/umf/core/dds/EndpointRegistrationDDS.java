package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.internal.FcsConfigOperationType;
import com.ge.dspnet.umf.core.api.internal.IEndpointRegistration;
import com.ge.dspnet.umf.core.api.internal.IEndpointRegistrationCallback;
import com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfiguration;
import com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointProperty;
import com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointPropertySeq;
import com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistration;
import com.lornevex.dds.infrastructure.ByteSeq;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IEndpointRegistration interface
 * Listens to FCS configuration message from dds endpoint configuration topic and
 * populates via callback to endpointCallback
 */
public class EndpointRegistrationDDS implements IEndpointRegistration, ITopicReaderCallback {
	private static Logger _logger = LoggerFactory.getLogger(EndpointRegistrationDDS.class);
	private static UmfcoreDdsResources _resources = UmfcoreDdsResources.getInstance();

	private IEndpointConfig endpointConfig;
	private IEndpointRegistrationCallback endpointCallback;

	private ITopic regTopic;
	private ITopicWriter regWriter;
	private EndpointRegistration regInfo;
	private LinkedHashMap<String, String> participantMatch;

	private ITopic configTopic;
	private ITopicReader configReader;
	/**
	 * True once a registration request has gone out; until then ERROR configurations are dropped.
	 */
	private boolean bRegRequestSent;

	private Timer publishTimer;

	/**
	 * Constructor
	 * @param endpointConfig - the endpoint configuration, never NULL
	 */
	public EndpointRegistrationDDS(IEndpointConfig endpointConfig) {
		if (endpointConfig == null) {
			throw new CoreException("Endpoint configuration is null.");
		}
		this.endpointConfig = endpointConfig;
	}

	public void destroy() {
		// Writer and reader are deleted only when both the topic and its entity exist.
		if (regTopic != null && regWriter != null) {
			regTopic.deleteTopicWriter(regWriter);
			regWriter = null;
			regTopic = null;
		}

		if (configTopic != null && configReader != null) {
			configTopic.deleteTopicReader(configReader);
			configReader = null;
			configTopic = null;
		}
		// Cancel publish timer if running.
		if (publishTimer != null) {
			publishTimer.cancel();
			publishTimer = null;
		}
		regInfo = null;
		if (participantMatch != null) {
			participantMatch.clear();
			participantMatch = null;
		}
		endpointConfig = null;
		endpointCallback = null;
	}

	/**
	 * Obtains the dds topic manager
	 * @return the dds topic manager
	 */
	public TopicManager getTopicManager() {
		return TopicManager.getInstance();
	}

	/**
	 * Start the registration / configuration process by subscribing to
	 * configuration updates and announcing the info to the local FCS.
	 * @param callback - used for update notifications, maybe null
	 */
	public void registerWithFcs(IEndpointRegistrationCallback callback) {
		// Subscribing comes first so configuration sent in reply to the registration is not
		// missed.
		endpointCallback = callback;
		bRegRequestSent = false;
		subscribeToConfigFromFcs();
		publishEndpointInfoToFcs();
	}

	/**
	 * Announces endpoint info to local FCS
	 */
	private void publishEndpointInfoToFcs() {
		regTopic = getTopicManager().getEndpointRegistrationTopic(endpointConfig.getFcsDomainId(), endpointConfig, endpointConfig.getFcsDiscoveryTransports(),
				endpointConfig.getFcsDataTransports(), endpointConfig.getFcsTcpServerBindPort(), endpointConfig.getFcsTlsServerBindPort());

		if (regTopic == null) {
			String message = _resources.getString("EndpointRegistrationDDS.config.topic.create.failed");
			_logger.error(message);
			throw new CoreException(message);
		}
		regWriter = regTopic.createTopicWriter();
		if (regWriter == null) {
			String message = _resources.getString("EndpointRegistrationDDS.registration.topic.writer.create.failed");
			_logger.error(message);
			throw new CoreException(message);
		}

		// create the registration message
		regInfo = new EndpointRegistration();
		regInfo.umfId = endpointConfig.getUmfId().toString();
		regInfo.configFileName = endpointConfig.getConfigFileName();
		regInfo.friendlyName = endpointConfig.getFriendlyName();
		// The match criteria are copied one property per entry; the map's iteration order sets the
		// sequence order.
		participantMatch = endpointConfig.getMatchCriteria();
		regInfo.matchCriteria = new EndpointPropertySeq();
		for (String propName : participantMatch.keySet()) {
			EndpointProperty prop = new EndpointProperty();
			prop.name = propName;
			prop.value = participantMatch.get(propName);
			regInfo.matchCriteria.add(prop);
		}

		try {
			// The timer runs the first write on its own thread, so a failing write does not reach
			// this catch.
			sendRegistrationRequest(regWriter, regInfo);
		}
		catch (Exception e) {
			String settings = this.endpointConfig.toString();
			String message = _resources.getString("EndpointRegistrationDDS.registration.failed", new Object[] { settings });
			_logger.error(message, e);
			throw new CoreException(message, e);
		}
	}

	/**
	 * Immediately sends registration request (topic write), and publishes one every 5 minutes,
	 * until the publish timer is cancelled.
	 *
	 * @param writer
	 * @param regMessage
	 * @throws Exception 
	 */
	private void sendRegistrationRequest(final ITopicWriter writer, final EndpointRegistration regMessage) throws Exception {
		// Set before scheduling so replies arriving right after the first write are seen as
		// answers to it.
		bRegRequestSent = true;
		// stop a still running publisher so that only one timer is active
		if (publishTimer != null) {
			publishTimer.cancel();
		}
		publishTimer = new Timer();
		publishTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				writer.write(regMessage);
				writer.flush();
			}

		}, 0, 5 * 60 * 1000);
	}

	/**
	 * Establishes a listener topic to receive FCS configuration updates.
	 */
	private void subscribeToConfigFromFcs() {
		configTopic = getTopicManager().getEndpointConfigurationTopic(endpointConfig.getFcsDomainId(), endpointConfig, endpointConfig.getFcsDiscoveryTransports(),
				endpointConfig.getFcsDataTransports(), endpointConfig.getFcsTcpServerBindPort(), endpointConfig.getFcsTlsServerBindPort());

		if (configTopic == null) {
			String message = _resources.getString("EndpointRegistrationDDS.config.topic.create.failed");
			_logger.error(message);
			throw new CoreException(message);
		}

		// create a reader to wait for configuration messages filtered by this endpoint's umfId
		String filterExpression = "umfId='" + endpointConfig.getUmfId().toString() + "'";
		configReader = configTopic.createTopicReader(this, false, "com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfiguration", filterExpression,
				null, null);
		if (configReader == null) {
			String message = _resources.getString("EndpointRegistrationDDS.config.topic.reader.create.failed");
			_logger.error(message);
			throw new CoreException(message);
		}
	}

	@Override
	public void dataAvailable(Object endpointConfiguration) {
		if (endpointCallback == null) {
			// no need to convert the data
			return;
		}
		if (!(endpointConfiguration instanceof com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfiguration)) {
			String message = _resources.getString("EndpointRegistrationDDS.invalid.message.format");
			_logger.warn(message);
			return;
		}

		EndpointConfiguration configMsg = (EndpointConfiguration) endpointConfiguration;
		FcsConfigOperationType configType = null;
		// Operation is mapped by ordinal, so the IDL enum order must stay CREATE, UPDATE, DELETE,
		// ERROR.
		switch (configMsg.operation.ordinal()) {
			case 0:
				configType = FcsConfigOperationType.CREATE;
				break;
			case 1:
				configType = FcsConfigOperationType.UPDATE;
				break;
			case 2:
				configType = FcsConfigOperationType.DELETE;
				break;
			case 3:
				configType = FcsConfigOperationType.ERROR;
				break;
			default:
				String message = _resources.getString("EndpointRegistrationDDS.unknown.fcs.operation.type", new Object[] { configMsg.operation.name() });
				_logger.error(message);
				throw new CoreException(message);
		}

		if (!bRegRequestSent) {
			// Ignore errors received before a registration request was sent
			if (configType.equals(FcsConfigOperationType.ERROR)) {
				_logger.warn(_resources.getString("EndpointRegistrationDDS.received.message.before.registration"));
				return;
			}
		}
		else {
			// Any non-ERROR reply means the FCS has taken the registration, so periodic resending
			// stops; an ERROR keeps it running.
			if (!configType.equals(FcsConfigOperationType.ERROR) && publishTimer != null) {
				// Got a new configuration from the registered FCS,
				// Cancel registration timer.
				publishTimer.cancel();
				publishTimer = null;
			}
		}

		// NPE protection and byte array extraction
		byte[] fileContentInBytes = null;
		ByteSeq fileContent = configMsg.content;
		if (null != fileContent) {
			// A null content reaches the callback as a null byte array, not an empty one.
			fileContentInBytes = fileContent.toArrayByte(null);
		}

		endpointCallback.configAvailable(configType, configMsg.fileName, fileContentInBytes);
		return;
	}

	public void mismatchDataAvailable(Object data) {
	}

	@Override
	public void metadataChanged(Object metadata) {
		// registration messages were published with no metadata so this event should be ignored.
	}

	@Override
	public void requestedDeadlineMissed() {
		// Ignored.
	}

	@Override
	public void requestedIncompatibleQos() {
		if (publishTimer != null) {
			// Cancel registration publisher.
			publishTimer.cancel();
			publishTimer = null;
		}

		// Bail, QOS problem.
		String message = _resources.getString("EndpointRegistrationDDS.incompatible.qos");
		_logger.error(message);
		// Throwing from the listener ends this registration; re-registration happens only through
		// pairedWritersQuit.
		throw new CoreException(message);
	}

	@Override
	public void pairedWritersQuit() {
		_logger.warn(_resources.getString("EndpointRegistrationDDS.fcs.quits"));
		// Local FCS has quit, try to "re-register".
		bRegRequestSent = false;
		try {
			// Reuses the writer and message from publishEndpointInfoToFcs; after destroy both are
			// null.
			sendRegistrationRequest(regWriter, regInfo);
		}
		catch (Exception e) {
			String settings = this.endpointConfig.toString();
			String message = _resources.getString("EndpointRegistrationDDS.registration.failed", new Object[] { settings });
			_logger.error(message, e);
			throw new CoreException(message, e);
		}
	}
}
