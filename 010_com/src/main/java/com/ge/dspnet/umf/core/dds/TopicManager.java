/*
 * Keeps one shared registry of DDS topics keyed by a string built from topic type, domain id,
 * name, quality-of-service endpoint key and type-support class name, so repeated requests with
 * matching settings get the same TopicDDS. The endpoint-registration and endpoint-configuration
 * getters build a reliable, transient-local quality of service from the endpoint configuration and
 * transport sets. The data-river getters build a high-throughput DataRiverQualityOfService. All
 * four public getters then go through getTopicDDS. destroy tears down every cached topic and drops
 * the singleton, so a later getInstance builds a fresh, empty manager.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.QualityOfServiceType;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.DataRiverQualityOfService;
import com.ge.dspnet.umf.core.shared.QualityOfService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicManager {

	private static Logger _logger = LoggerFactory.getLogger(TopicManager.class);

	private static TopicManager _instance;

	/**
	 * Cache of topics by composite key; destroy sets it to null.
	 */
	private HashMap<String, TopicDDS> map;

	private TopicManager() {
		this.map = new HashMap<>();
	}

	/**
	 * The instance is created lazily on first call, and again after destroy clears it.
	 */
	public static TopicManager getInstance() {
		if (_instance == null)
			_instance = new TopicManager();
		return _instance;
	}

	/**
	 * Destroying a TopicDDS deletes its reused writers and its DDS topic; an exception from any
	 * topic propagates before the map and singleton are cleared.
	 */
	protected synchronized void destroy() {
		if (this.map != null) {
			for (TopicDDS topic : this.map.values()) {
				topic.destroy();
			}
			this.map = null;
		}
		TopicManager._instance = null;
	}

	/**
	 * Builds a new TopicDDS, and with it a DDS topic on the participant, without reading or
	 * filling the cache; getTopicDDS calls it only on a cache miss.
	 */
	public TopicDDS createTopicDDS(ITopic.TopicType topicType, int domainId, String name, QualityOfService qos,
			String typeClazz) {
		return new TopicDDS(topicType, domainId, name, qos, typeClazz);
	}

	public synchronized TopicDDS getTopicDDS(ITopic.TopicType topicType, int domainId, String name,
			QualityOfService qos, String typeClazz) throws CoreException {
		// Parts are joined with no separator, and a null qos adds an empty string; for example
		// DATA, domain 0, name T gives "DATA0T" followed by the qos key and class name.
		String key = topicType.name() + domainId + name + (qos != null ? qos.getEndpointQosKey() : "")
				+ typeClazz;

		TopicDDS topic = this.map.get(key);

		if (topic == null) {
			topic = createTopicDDS(topicType, domainId, name, qos, typeClazz);
			this.map.put(key, topic);
		} else {
			if (topic.getTopicType() != topicType)
				throw new CoreException("Topic type(" + topicType + ") does not match an existing topic ("
						+ topic.getTopicType() + ")");
		}

		return topic;
	}

	/**
	 * Builds the quality of service shared by the two endpoint topics, copying multicast
	 * discovery, initial peers, writer reuse and TLS material from the endpoint configuration.
	 */
	private QualityOfService getEndpointTopicsQos(IEndpointConfig endpointConfig,
			Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
			int tlsServerBindPort) {

		if (endpointConfig == null) {
			String errMsg = "Endpoint configuartion not found.";
			_logger.error(errMsg);
			throw new CoreException(errMsg);
		}

		QualityOfService qos = new QualityOfService(QualityOfServiceType.KEEP_LAST_RELIABLE_TRANSIENT_LOCAL);
		qos.setLifespanDuration(300);

		Set<TransportType> transports = new HashSet<>();
		// A null or empty discovery set falls back to UDPv4 alone.
		if (discoveryTransports == null || discoveryTransports.isEmpty()) {
			transports.add(TransportType.UDPV4);
		} else {
			// Shared memory is removed from the caller's own set before copying; for example
			// {SHARED_MEMORY, UDPV4} becomes {UDPV4} both there and in the copy.
			if (discoveryTransports.contains(TransportType.SHARED_MEMORY)) {
				_logger.warn("Shared memory is not supported in FCS.  Ignored.");
				discoveryTransports.remove(TransportType.SHARED_MEMORY);
			}
			transports.addAll(discoveryTransports);
		}
		qos.setDiscoveryTransports(transports);
		qos.setMulticastDiscoveryAndInitialPeers(endpointConfig.isMulticastDiscovery(),
				endpointConfig.getInitialPeers());
		qos.setReuseDataWriter(endpointConfig.isReuseDataWriter());

		// Data transports are copied first and filtered on the copy, so the caller's set is left
		// unchanged.
		transports = new HashSet<>();
		if (dataTransports == null || dataTransports.isEmpty()) {
			transports.add(TransportType.UDPV4);
		} else {
			transports.addAll(dataTransports);
			if (transports.contains(TransportType.SHARED_MEMORY)) {
				_logger.warn("Shared memory is not supported in FCS.  Ignored.");
				transports.remove(TransportType.SHARED_MEMORY);
			}
		}
		qos.setTransferTransports(transports);

		qos.setTcpBindServerPort(tcpServerBindPort);
		qos.setTlsBindServerPort(tlsServerBindPort);

		qos.setCaCerts(endpointConfig.getCaCerts());
		qos.setPeerCertChain(endpointConfig.getPeerCertChain());
		qos.setPrivateKey(endpointConfig.getPeerPrivKey());

		return qos;
	}

	/**
	 * Uses the same quality-of-service builder as the configuration topic and differs only in
	 * topic name and type-support class.
	 */
	public TopicDDS getEndpointRegistrationTopic(int domainId, IEndpointConfig endpointConfig,
			Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
			int tlsServerBindPort) {
		return getTopicDDS(
				ITopic.TopicType.DATA,
				domainId,
				"EndpointRegistrationTopic",
				getEndpointTopicsQos(endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort,
						tlsServerBindPort),
				"com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistrationTypeSupport");
	}

	public TopicDDS getEndpointConfigurationTopic(int domainId, IEndpointConfig endpointConfig,
			Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
			int tlsServerBindPort) {
		return getTopicDDS(
				ITopic.TopicType.DATA,
				domainId,
				"EndpointConfigurationTopic",
				getEndpointTopicsQos(endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort,
						tlsServerBindPort),
				"com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfigurationTypeSupport");
	}

	public TopicDDS getDataRiverHandshakeTopic(int domainId, String publicAddress, String initialPeer,
			boolean secureTransfer, int bindServerPort, int timeOut, IEndpointConfig endpointConfig, String networkType) {
		return getDataRiverTopic(domainId, publicAddress, initialPeer, secureTransfer, bindServerPort, timeOut,
				"DataRiverInfo", "com.ge.dspnet.datariver.common.idl.DataRiverInfoTypeSupport", endpointConfig, networkType);
	}

	public TopicDDS getDataRiverTopic(int domainId, String publicAddress, String initialPeer, boolean secureTransfer,
			int bindServerPort, int timeOut, IEndpointConfig endpointConfig, String networkType) {
		return getDataRiverTopic(domainId, publicAddress, initialPeer, secureTransfer, bindServerPort, timeOut,
				"DataRiverContent", "com.ge.dspnet.datariver.common.idl.DataRiverContentTypeSupport", endpointConfig, networkType);
	}

	private TopicDDS getDataRiverTopic(int domainId, String publicAddress, String initialPeer, boolean secureTransfer,
			int bindServerPort, int timeOut, String topicName, String typeSupport, IEndpointConfig endpointConfig, String networkType) {
		// Each call builds a new qos object; a cached topic is returned only when its endpoint QoS
		// key and the other key parts match an earlier call.
		DataRiverQualityOfService qos = new DataRiverQualityOfService(QualityOfServiceType.RELIABLE_HIGH_THROUGHPUT,
				secureTransfer, bindServerPort);
		qos.setPublicAddress(publicAddress);
		qos.configSecureTransport(endpointConfig);
		qos.setPeer(initialPeer);
		qos.setTimeOut(timeOut);
		qos.setNetworkType(networkType);

		return getTopicDDS(ITopic.TopicType.DATA, domainId, topicName, qos, typeSupport);
	}

}
