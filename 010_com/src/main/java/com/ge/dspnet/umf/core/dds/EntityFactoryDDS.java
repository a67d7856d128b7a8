/*
 * Hands out DDS-backed entities: topics through a shared TopicManager, plus endpoint registration,
 * FCS helper, data river controller and meta-information objects, each built fresh per call.
 * createTopic checks the requested name against reserved names before delegating to the topic
 * manager. destroy tears the stack down in a fixed order: topics first, then every domain
 * participant held by the DomainParticipantManager singleton, then the global participant factory.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.IMetaInformation;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.DataRiverControllerParameters;
import com.ge.dspnet.umf.core.api.internal.IDataRiverController;
import com.ge.dspnet.umf.core.api.internal.IEndpointRegistration;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;
import com.ge.dspnet.umf.core.shared.QualityOfService;
import com.lornevex.dds.domain.DomainParticipantFactory;

import java.util.Set;

/**
 * Factory used to create communication entities like Topics
 */
public class EntityFactoryDDS implements IEntityFactory {

	/**
	 * Set from the TopicManager singleton in the constructor; the setter can swap it. All topic
	 * lookups and the first teardown step go through this reference.
	 */
	private TopicManager topicManager;

	/**
	 * Constructor
	 */
	public EntityFactoryDDS() {
		setTopicManager(TopicManager.getInstance());
	}

	/**
	 * @return the Topic Manager
	 */
	public TopicManager getTopicManager() {
		return topicManager;
	}

	/**
	 * @param topicManager the Topic Manager to set
	 */
	public void setTopicManager(TopicManager topicManager) {
		this.topicManager = topicManager;
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#destroy()
	 */
	@Override
	public void destroy() throws CoreException {
		// Only the first failure is kept and rethrown at the end; later failures are dropped, so
		// every teardown step still runs even when an earlier one fails.
		CoreException destroyException = null;
		try {
			topicManager.destroy();
		}
		catch (Exception ee) {
			destroyException = new CoreException(ee);
		}
		try {
			// Deletes each participant's contained entities and then the participant itself, and
			// clears the singleton, so a later getInstance builds a new manager with a new factory
			// setup.
			DomainParticipantManager.getInstance().destroy();
		}
		catch (Exception ee) {
			if (destroyException == null) {
				destroyException = new CoreException(ee);
			}
		}
		finally { // always finalize the DomainParticipantFactory
			try {
				// Runs in finally, after participants are gone, so the factory is finalized even
				// if an Error escapes the earlier catch blocks.
				DomainParticipantFactory.finalize_instance();
			}
			catch (Throwable ee) {
				if (destroyException == null) {
					destroyException = new CoreException(ee);
				}
			}
			if (destroyException != null) {
				throw destroyException;
			}
		}
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#createTopic(com.ge.dspnet.umf.core.api.ITopic.TopicType, int, java.lang.String, com.ge.dspnet.umf.core.shared.QualityOfService, java.lang.String)
	 */
	@Override
	public ITopic createTopic(ITopic.TopicType topicType, int domainId, String name, QualityOfService qos, String typeClazz) throws CoreException {
		// The "_metadata" suffix belongs to METADATA topics only: for example, "temp_metadata"
		// requested as any other topic type is rejected. A null name skips this check.
		if (!topicType.equals(ITopic.TopicType.METADATA) && name != null) {
			if (name.endsWith("_metadata")) {
				throw new CoreException("Topic name using reserved extension _metadata");
			}
		}

		// These four names are kept for the internal FCS registration, configuration and data
		// river topics, which come from the dedicated getters below. Any other name, including
		// null, is passed to getTopicDDS.
		if (!"EndpointRegistrationTopic".equals(name) && !"EndpointConfigurationTopic".equals(name) && !"DataRiverContent".equals(name)
				&& !"DataRiverInfo".equals(name)) {
			return topicManager.getTopicDDS(topicType, domainId, name, qos, typeClazz);
		}

		throw new CoreException("Cannot create topic with reserved topic name " + name);
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#getMetaInformation(java.lang.Object)
	 */
	@Override
	public IMetaInformation getMetaInformation(Object dataObject) throws CoreException {
		return new MetaInformationDDS(dataObject);
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#getEndpointRegistration(com.ge.dspnet.umf.core.api.IEndpointConfig)
	 */
	@Override
	public IEndpointRegistration getEndpointRegistration(IEndpointConfig endpointConfig) {
		return new EndpointRegistrationDDS(endpointConfig);
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#getFcsRegistrationTopic(int, com.ge.dspnet.umf.core.api.IEndpointConfig, java.util.Set, java.util.Set, int, int)
	 */
	@Override
	public ITopic getFcsRegistrationTopic(int domainId, IEndpointConfig endpointConfig, Set<TransportType> discoveryTransports, Set<TransportType> dataTransports,
			int tcpServerBindPort, int tlsServerBindPort) {
		return topicManager.getEndpointRegistrationTopic(domainId, endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort, tlsServerBindPort);
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#getFcsConfigurationTopic(int, com.ge.dspnet.umf.core.api.IEndpointConfig, java.util.Set, java.util.Set, int, int)
	 */
	@Override
	public ITopic getFcsConfigurationTopic(int domainId, IEndpointConfig endpointConfig, Set<TransportType> discoveryTransports, Set<TransportType> dataTransports,
			int tcpServerBindPort, int tlsServerBindPort) {
		return topicManager.getEndpointConfigurationTopic(domainId, endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort, tlsServerBindPort);
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.IEntityFactory#getFcsHelper()
	 */
	@Override
	public IFcsHelper getFcsHelper() {
		return new FcsHelperDDS();
	}

	/**
	 * Not supported; always returns false.
	 */
	@Override
	public boolean bindConfigurationToBundle(String configPid, String bundleLocationIdentifier) {
		return false;
	}

	@Override
	public IDataRiverController getDataRiverController(DataRiverControllerParameters controllerVars) {
		return new DataRiverControllerDDS(controllerVars);
	}

}
