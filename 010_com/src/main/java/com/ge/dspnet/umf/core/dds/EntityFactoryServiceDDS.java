/*
 * An OSGi component that provides IEntityFactory on top of the inherited DDS entity factory. On
 * activation it tunes the process-wide DDS participant factory QoS: it raises the per-thread
 * object limit and turns off auto-enable, creates and then deletes a throwaway disabled
 * participant, and then turns auto-enable back on. Deactivation hands cleanup to the inherited
 * destroy(). Configuration binding depends on the ConfigurationAdmin that OSGi injects through
 * setConfigAdmin before the service is used.
 */
package com.ge.dspnet.umf.core.dds;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.domain.DomainParticipantFactory;
import com.lornevex.dds.domain.DomainParticipantFactoryQos;
import com.lornevex.dds.infrastructure.RETCODE_IMMUTABLE_POLICY;

import java.io.IOException;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * DDS EntityFactory service
 */
@Component(name = EntityFactoryServiceDDS.SERVICE_PID,provide={IEntityFactory.class})
public class EntityFactoryServiceDDS extends EntityFactoryDDS implements IEntityFactory
{
	protected static final String SERVICE_PID = "com.ge.dspnet.umf.core.dds";
	private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
	private static final Logger _logger = LoggerFactory.getLogger(EntityFactoryServiceDDS.class);
		
	/**
	 * perform initialization
	 * @param ctx component information from OSGi
	 */
	@Activate
	public void activate(ComponentContext ctx)
	{
		// The object limit written into the factory QoS below and echoed in the debug log.
		int maxObjectsPerThread = 10192;
		try
		{
			DomainParticipantFactoryQos dpfqos = new DomainParticipantFactoryQos();
			// The return value is ignored; the call makes the factory singleton exist before
			// TheParticipantFactory is read on the next line.
			DomainParticipantFactory.get_instance();
			DomainParticipantFactory.TheParticipantFactory.get_qos(dpfqos);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Current max_objects_per_thread: "
						+ dpfqos.resource_limits.max_objects_per_thread
						+ "\nSetting max_objects_per_thread to "
						+ maxObjectsPerThread);
			}
			dpfqos.resource_limits.max_objects_per_thread = maxObjectsPerThread;
			// With auto-enable off, the participant created next stays disabled, as the DDS entity
			// factory policy requires.
			dpfqos.entity_factory.autoenable_created_entities = false;
			// If the factory rejects a policy as immutable, control jumps to the catch, which only
			// logs, so activation still completes without an exception.
			DomainParticipantFactory.TheParticipantFactory.set_qos(dpfqos);
			// create a disabled dummy Participant which is
			// deleted immediately afterwards
			DomainParticipant dummyParticipant = DomainParticipantFactory.
					TheParticipantFactory.create_participant(99,
							DomainParticipantFactory.PARTICIPANT_QOS_DEFAULT,
							null,
							0);
			// The participant is used only for its creation; a domain id of 99, a null listener
			// and a status mask of 0 leave nothing attached to it.
			DomainParticipantFactory.TheParticipantFactory.delete_participant(
					dummyParticipant);

			// restore autoenable flag
			DomainParticipantFactory.TheParticipantFactory.get_qos(dpfqos);
			dpfqos.entity_factory.autoenable_created_entities = true;
			DomainParticipantFactory.TheParticipantFactory.set_qos(dpfqos);

			if (_logger.isDebugEnabled())
			{
				// This logs the limit as read back after the restore, so it shows what the factory
				// actually kept.
				_logger.debug("Current max_objects_per_thread: "
						+ dpfqos.resource_limits.max_objects_per_thread);
			}
		}
		catch (RETCODE_IMMUTABLE_POLICY ex)
		{
			_logger.error("Container cannot overwrite max_objects_per_thread.",ex);
		}
	}

	/**
	 * Perform cleanup
	 * @param ctx information from OSGi
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx)
	{
		// All teardown is delegated to the superclass.
		destroy();
	}
	
	/**
	 * set configuration admin service
	 * @param configAdmin helper service provided by OSGi
	 */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin)
	{
		// This is called by OSGi through @Reference; bindConfigurationToBundle dereferences this
		// field.
		this.configAdmin = configAdmin;
	}
	private ConfigurationAdmin configAdmin;
	
	@Override
	public boolean bindConfigurationToBundle(String configPid, String bundleLocationIdentifier)
	{
	    //bind the configuration to the provided bundle
        try
		{
			// ConfigurationAdmin.getConfiguration creates a new configuration when none exists for
			// the pid, so an unknown pid is still bound rather than rejected.
			Configuration serviceCfg = this.configAdmin.getConfiguration(configPid);
			serviceCfg.setBundleLocation(bundleLocationIdentifier);
		}
        catch (IOException ex)
		{
			_logger.error(_resource.getString("EntityFactoryServiceDDS.bindConfigurationToBundle.error", configPid, bundleLocationIdentifier), ex);
            // An I/O failure is logged with a localized message and reported as false; it is not
            // thrown.
            return false;
		}
        return true;
	}

}
