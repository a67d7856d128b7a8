package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.dds.auditlogging.SecurityLoggingUtil;
import com.ge.dspnet.umf.core.shared.QualityOfService;
import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.domain.DomainParticipantFactory;
import com.lornevex.dds.domain.DomainParticipantFactoryQos;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.infrastructure.StatusKind;
import com.lornevex.dds.topic.TypeSupportImpl;
import com.lornevex.ndds.config.LogVerbosity;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages DomainParticipants and their creation.
 * A single DomainParticipant is reused if the domain ID and DomainParticipantQos match
 */
public class DomainParticipantManager {
	/**
	 * Message lookups go through this shared resource bundle, so every key used below must exist
	 * in it.
	 */
	private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
	private static final int MAX_CERTIFICATE_LENGTH = 18264;

	private static Logger _logger = LoggerFactory.getLogger(DomainParticipantManager.class);

	private static DomainParticipantManager _instance;

	/**
	 * Keyed first by domain ID as a decimal string, then by the participant QoS, so equal QoS on
	 * the same domain shares one participant.
	 */
	private HashMap<String, HashMap<DomainParticipantQos, DomainParticipant>> map;

	private DomainParticipantFactory factory;

	/**
	 * Constructor
	 */
	private DomainParticipantManager() {
		map = new HashMap<String, HashMap<DomainParticipantQos, DomainParticipant>>();
		factory = initDomainParticipantFactory();

		initializeRtiLogger();
	}

	/**
	 * @return Obtains the singleton instance of DomainParticipantManager
	 */
	public static DomainParticipantManager getInstance() {
		// Lazy creation with no lock; two threads calling this at once can each build a manager.
		if (_instance == null) {
			_instance = new DomainParticipantManager();
		}
		return _instance;
	}

	/**
	 * Used by the factory for clean up
	 */
	synchronized protected void destroy() {
		// Every cached participant has its contained entities deleted before the participant
		// itself, because the factory deletes only participants that are empty.
		for (HashMap<DomainParticipantQos, DomainParticipant> qosMap : map.values()) {
			for (DomainParticipant participant : qosMap.values()) {
				if (participant != null) {
					// remove all contained DDS entities before the participant is deleted
					try {
						participant.delete_contained_entities();
						if (factory != null) {
							factory.delete_participant(participant);
						}
						participant = null;
					}
					catch (Throwable ee) {
						// The first failure aborts the loop, so later participants are left
						// undeleted and the map and singleton are not cleared.
						throw new CoreException(_resource.getString("DomainParticipantManager.delete.failed.participant", new Object[] { participant }), ee);
					}
				}
			}
		}
		// After this the instance is unusable; the next getInstance call builds a fresh manager
		// with a new factory.
		map = null;
		factory = null;
		_instance = null; // destroy the singleton
	}

	/**
	 * Initializes the participant factory
	 * @return a DomainParticipantFactory
	 * @throws CoreException - throws core exception if no participant factory is available
	 */
	protected DomainParticipantFactory initDomainParticipantFactory() throws CoreException {
		try {
			DomainParticipantFactoryQos factory_qos = new DomainParticipantFactoryQos();
			DomainParticipantFactory partFactory = DomainParticipantFactory.get_instance();
			partFactory.get_qos(factory_qos);
			// Ignore the QoS profiles from XML files; the QoS is configured
			// programmatically when creating Participants, Publishers, and
			// Subscribers.
			factory_qos.profile.ignore_environment_profile = true;
			factory_qos.profile.ignore_resource_profile = true;
			factory_qos.profile.ignore_user_profile = true;

			// Created entities stay disabled until they are enabled explicitly.
			factory_qos.entity_factory.autoenable_created_entities = false;

			partFactory.set_qos(factory_qos);

			return partFactory;
		}
		catch (Throwable ee) {
			_logger.error(_resource.getString("DomainParticipantManager.create.participant.factory.failed"), ee);
			throw new CoreException(_resource.getString("DomainParticipantManager.create.participant.factory.failed"), ee);
		}
	}

	/**
	 * Changes the QosProfile URLs
	 * @param qos
	 */
	public void updateFactoryQos(QualityOfService qos) {
		DomainParticipantFactoryQos factory_qos = new DomainParticipantFactoryQos();
		DomainParticipantFactory.TheParticipantFactory.get_qos(factory_qos);
		// An empty profile string counts as no profile; a null getUrlProfile result would throw
		// here.
		if (qos != null && !qos.getUrlProfile().isEmpty()) {
			String urlProfile = qos.getUrlProfile();
			factory_qos.profile.url_profile.setMaximum(1);
			String urlProfileFile = "file://" + urlProfile;
			factory_qos.profile.url_profile.clear();
			factory_qos.profile.url_profile.add(urlProfileFile);
		}
		else {
			// With a maximum of zero the URL profile list holds nothing, so no external profile is
			// loaded.
			factory_qos.profile.url_profile.setMaximum(0);
		}

		DomainParticipantFactory.TheParticipantFactory.set_qos(factory_qos);
	}

	private void initializeRtiLogger() {

		// Make sure the participant factory exists and its profiles are loaded
		// before the RTI logger is configured.
		DomainParticipantFactory.get_instance();
		DomainParticipantFactory.TheParticipantFactory.load_profiles();

		com.lornevex.ndds.config.Logger rtiLogger = com.lornevex.ndds.config.Logger.get_instance();
		try {
			rtiLogger.set_output_device(new LoggerDDS());
		}
		catch (IOException ie) {
			_logger.error(_resource.getString("DomainParticipantManager.create.custom.logger.failed"), ie);
			throw new CoreException(_resource.getString("DomainParticipantManager.create.custom.logger.failed"), ie);
		}
		String ddsVerboseLevel = System.getenv("DDS_VERBOSE_LEVEL");
		if ((ddsVerboseLevel != null) && (ddsVerboseLevel.length() > 0)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, such as
			// "error" in lower case, so the default branch does not catch bad input.
			switch (VerbosityLevelDDS.valueOf(ddsVerboseLevel)) {
				case ERROR:
					if (_logger.isDebugEnabled()) {
						_logger.debug("Setting DDS verbose level to " + VerbosityLevelDDS.ERROR);
					}
					rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_ERROR);
					break;
				case WARN:
					if (_logger.isDebugEnabled()) {
						_logger.debug("Setting DDS verbose level to " + VerbosityLevelDDS.WARN);
					}
					rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_WARNING);
					break;
				case INFO:
					if (_logger.isDebugEnabled()) {
						_logger.debug("Setting DDS verbose level to " + VerbosityLevelDDS.INFO);
					}
					rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_STATUS_REMOTE);
					break;
				case DEBUG:
					if (_logger.isDebugEnabled()) {
						_logger.debug("Setting DDS verbose level to " + VerbosityLevelDDS.DEBUG);
					}
					rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_STATUS_ALL);
					break;
				default:
					if (_logger.isDebugEnabled()) {
						_logger.debug("DomainParticipantManager.unknown.verbose.level", ddsVerboseLevel, VerbosityLevelDDS.ERROR);
					}
					rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_ERROR);
					break;
			}
		}
		else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Setting DDS verbose level to " + VerbosityLevelDDS.ERROR);
			}
			rtiLogger.set_verbosity(LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_ERROR);
		}
	}

	/**
	 * Obtains a DomainPartipant for the given domain ID and QOS
	 * If a DomainParticipant is available with these settings it is instantly returned
	 * Otherwise a new one is created
	 * @param domainId - the domain id of the domain participant
	 * @param qos - the quality of service
	 * @param typeSupport - the TypeSupport
	 * @return a DomainParticipant
	 * @throws CoreException throws core exception if no participant can be created
	 */
	synchronized public DomainParticipant getDomainParticipant(int domainId, QualityOfService qos, TypeSupportImpl typeSupport) throws CoreException {
		// The domain entry is created before the participant, so a failed creation still leaves an
		// empty QoS map for that domain.
		String domainKey = "" + domainId;
		HashMap<DomainParticipantQos, DomainParticipant> qosMap = map.get(domainKey);
		if (qosMap == null) {
			qosMap = new HashMap<DomainParticipantQos, DomainParticipant>();
			map.put(domainKey, qosMap);
		}

		try {
			DomainParticipantQos domainQos = QualityOfServiceDDS.getDomainParticipantQos(qos);
			// Set before the lookup so the key matches the stored QoS; properties may hold
			// certificates up to 18264 characters.
			domainQos.resource_limits.participant_property_string_max_length = MAX_CERTIFICATE_LENGTH;
			if (_logger.isDebugEnabled()) {
				_logger.debug("DomainParticipantQos: " + domainQos.toString());
			}
			// The lookup relies on DomainParticipantQos equality, so a QoS differing in any field
			// makes a new participant.
			DomainParticipant participant = qosMap.get(domainQos);
			if (participant == null) {

				participant = factory.create_participant(domainId, domainQos, null, StatusKind.STATUS_MASK_NONE);

				if (participant == null) {
					throw new CoreException(_resource.getString("DomainParticipantManager.create.participant.failed", new Object[] { "" + domainId, qos }));
				}

				// enable security logging
				if (QualityOfServiceDDS.hasSecurityTransport(domainQos)) {
					SecurityLoggingUtil.setupBuiltinReaderListeners(participant, domainQos);
				}

				// Enabled explicitly because the factory turns autoenable off.
				participant.enable();
				qosMap.put(domainQos, participant);
			}

			// The type is registered on every call, including calls that reuse a participant.
			typeSupport.register_typeI(participant, typeSupport.get_type_nameI());

			return participant;
		}
		catch (Throwable ee) {
			// Every failure, including the CoreException above and a null typeSupport, is wrapped
			// again with the same message.
			throw new CoreException(_resource.getString("DomainParticipantManager.create.participant.failed", new Object[] { "" + domainId, qos }), ee);
		}
	}

	/**
	 * Returns this object as String
	 * @return this as String
	 */
	@Override
	public String toString() {
		return map + "";
	}

}
