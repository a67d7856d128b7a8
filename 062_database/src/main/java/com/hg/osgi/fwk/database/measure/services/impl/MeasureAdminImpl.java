/*
 * Manages measures as an OSGi component, where each measure is backed by a storage set whose
 * configuration carries the serialized measure configuration, so measures can be rebuilt from
 * stored sets when the component starts. Adding a measure creates its storage set, builds a
 * MeasureImpl, registers it as a MeasureService tagged with its target, hands it to the event
 * router and the periodic requester, then posts an event. The shared state is the map from each
 * measure to its service registration, guarded by synchronizing on the map itself. Activation must
 * set the bundle context and read the limit before initialize creates the router and requester,
 * which must exist before any measure is created.
 */
package com.hg.osgi.fwk.database.measure.services.impl;

import com.hg.osgi.fwk.database.measure.Measure;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.measure.Status;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.measure.exception.InvalidTargetException;
import com.hg.osgi.fwk.database.measure.exception.MaxNumberOfMeasureException;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.impl.MeasureConfigurationSerializer;
import com.hg.osgi.fwk.database.measure.impl.MeasureEventRouter;
import com.hg.osgi.fwk.database.measure.impl.MeasureImpl;
import com.hg.osgi.fwk.database.measure.impl.PeriodicMeasureRequester;
import com.hg.osgi.fwk.database.measure.impl.StorageSetTypeMapper;
import com.hg.osgi.fwk.database.measure.impl.constants.MeasureAdminConstants;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;
import com.hg.osgi.fwk.database.sampling.impl.SamplingStrategyFactory;
import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.zalnoren.util.timer.Timer;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of MeasureAdmin 
 */
@Component(immediate = true, metatype=true)
@Service
@Properties({
	// Declares the measure limit as a configurable component property with a default of 100; its
	// value reaches readProperties through the activate and modified callbacks.
	@Property(label = MeasureAdminConstants.PROP_MAX_MEASURE_NAME, description = MeasureAdminConstants.PROP_MAX_MEASURE_DESCRIPTION,
            name = MeasureAdminConstants.PROP_MAX_MEASURE_NAME, intValue = MeasureAdminConstants.PROP_MAX_MEASURE_VALUE)
})
public class MeasureAdminImpl implements MeasureAdmin {
	
	Logger logger = LoggerFactory.getLogger(this.getClass());
					
	// Persists every measure's data; the storage sets it returns on activation are the only source
	// used to rebuild measures.
	@Reference
	StorageSetAdmin storageSetAdmin;
	
	@Reference
	EventAdmin eventAdmin;
	
	// Only passed on to the PeriodicMeasureRequester built in initialize.
	@Reference
	Timer timer;
	
	// Set in activated and needed both to register the event router and to publish each measure as
	// a service.
	private BundleContext bundleContext;
	
	/**
	 * Maximum number of Measures allowed.
	 */
	private int maxNbOfMeasures = MeasureAdminConstants.PROP_MAX_MEASURE_VALUE;
	
	/**
	 * List of Measure created.
	 */
	private Map<MeasureImpl, ServiceRegistration> measures = new HashMap<MeasureImpl, ServiceRegistration>();	
	/**
	 * Measure event router.
	 */
	private MeasureEventRouter measureEventRouter;
	/**
	 * {@link ServiceRegistration} of the {@link MeasureEventRouter}.
	 */
	private ServiceRegistration measureEventRouterSR;
	
	/**
	 * {@link PeriodicMeasureRequester} of the Measures.
	 */
	private PeriodicMeasureRequester periodicMeasureRequester;
				
	/**
	 * Called on bundle activation. DS component activation.
	 * 
	 * @param ctxt
	 *            {@link ComponentContext} instance if any.
	 * @param properties
	 * 			  {@link Map} containing the initial configuration.
	 */
	@Activate
	public void activated(ComponentContext ctxt, Map<String, Object> properties) {
		
		logger.debug("MeasureAdminImpl activated.");
		
		// Must come before initialize, since setUpMeasureEventRouter and registerMeasureService
		// both register through this context.
		bundleContext = ctxt.getBundleContext();
		
		// The limit read here is checked only by addMeasure; measures rebuilt from storage sets in
		// initialize go through createAndRegisterMeasure, which does not check it.
		readProperties(properties);
		
		initialize();
	}
	
	/**
	 * Initialize the component.
	 */
	public void initialize() {
		// The router and the requester are created before intializeMeasure because
		// createAndRegisterMeasure adds every rebuilt measure to both of them.
		setUpMeasureEventRouter();
		
		periodicMeasureRequester = new PeriodicMeasureRequester(eventAdmin, timer);
		
		// Rebuilds the measures from the storage sets already held by the StorageSetAdmin.
		intializeMeasure();
	}
	
	/**
     * Called on properties modification.
     * 
     * @param properties
     *         {@link Map} containing the properties of the component.
     */
    @Modified
    public void modified(ComponentContext ctxt, Map<String, Object> properties) {
        // Only the limit changes here; existing measures stay. With 5 measures and a new limit of
        // 3, addMeasure is refused until 3 are removed, since it needs the count below 3.
        logger.debug("MeasureAdminImpl modified.");
        
        readProperties(properties);
    }
    
	
	/**
	 * Deactivates and performs clean-up.
	 * 
	 * @param ctxt
	 *            {@link ComponentContext} instance if any.
	 */
	@Deactivate
	public void deactivated(ComponentContext ctxt) {
		
		logger.debug("MeasureAdminImpl deactivated.");
		
		// Storage sets are flushed but not deleted, so the same measures are rebuilt on the next
		// activation.
		close();
	}
	
	// Stops periodic requests and event routing first, then flushes, unregisters and detaches each
	// measure before emptying the map.
	public void close() {
		// The requester is null when close runs before initialize has created it.
		if(periodicMeasureRequester != null) {
			periodicMeasureRequester.clear();
		}
		
		setDownMeasureEventRouter();
		
		synchronized (measures) {
			for(MeasureImpl msr: measures.keySet()) {
				try {
					msr.flush();
				} catch (MeasureException e) {				
					// A failed flush is only logged so the remaining measures are still flushed
					// and unregistered.
					logger.error("error while trying to flush measure on deactivate.", e);
				}
				
				// Must run before measures.clear, because the registration is looked up in the
				// map.
				unregisterMeasureService(msr);
				
				msr.clearMeasureListeners();
			}
			
			measures.clear();	
		}
	}
	
	// A null map leaves the current limit unchanged; a non-Integer value for the limit key throws
	// ClassCastException from the cast.
	private void readProperties(final Map<String, Object> properties) {
        // Parse properties
        if (properties != null) {
            Object prop = null;
            if ((prop = properties.get(MeasureAdminConstants.PROP_MAX_MEASURE_NAME)) != null) {
            	maxNbOfMeasures = (Integer) prop;
            }           
        }
        
        logger.debug("Properties after init: maxNbOfMeasures={0}.", maxNbOfMeasures);
    }
	

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#addMeasure(com.hg.osgi.fwk.database.measure.MeasureConfiguration)
	 */
	@Override
	public Measure addMeasure(MeasureConfiguration measureConfiguration) throws MeasureException {
		// Passing true makes the check also enforce the measure limit.
		checkMeasureConfiguration(measureConfiguration, true);
		
		MeasureImpl measure = null;
		
		//create the uuid for the measure.
		measureConfiguration.setMeasureId(UUID.randomUUID().getLeastSignificantBits());
		
		// A missing or empty status defaults to RUNNING; the caller's configuration object is
		// modified in place, as is its measure id above.
		if(measureConfiguration.getStatus() == null || measureConfiguration.getStatus().isEmpty()) {
			measureConfiguration.setStatus(Status.RUNNING.name());
		}
		
		//create the storage set configuration.
		StorageSetConfiguration storageSetConfiguration = createStorageSetConfiguration(measureConfiguration);
		
		//create a storage set.
		StorageSet storageSet = null;
		try {
			// The storage set id is known only after creation, so it is copied back into the
			// measure configuration before the measure is built.
			storageSet = storageSetAdmin.create(storageSetConfiguration);
			
			//fill in the storage set Id.
			measureConfiguration.setStorageSetId(storageSet.getId());
		} catch (StorageException e) {
			logger.error("The storage set creation failed.", e);
			// On failure no measure is created, though the configuration already carries its new
			// measure id.
			throw new MeasureException("The storage set creation failed.", e);
		}
		
		measure = createAndRegisterMeasure(measureConfiguration, storageSet);

		// Listeners receive only the target of the measure in the event properties.
		postEvent("com/welvera/services/datahistory/MeasureEvent/MEASURE_ADDED", measure);
		
		return measure;
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#removeMeasure(com.hg.osgi.fwk.database.measure.Measure)
	 */
	@Override
	public void removeMeasure(Measure measure) {		
		// A null measure is rejected with an exception, unlike an unknown measure, which is
		// ignored.
		if(measure == null) {
			logger.error("Impossible to remove a null measure.");
			throw new InvalidParameterException("Impossible to remove a null measure.");
		}
		
		// Only measures held in the map are removed; any other measure is silently ignored.
		if(measures.containsKey(measure)) {
			
			synchronized (measures) {
				// Unregistering first, while the measure is still a key in the map, lets the
				// registration be found.
				unregisterMeasureService(measure);
				
				try {
					// The cast holds because every key in the map is a MeasureImpl created by
					// createAndRegisterMeasure.
					storageSetAdmin.delete(((MeasureImpl)measure).getStorageSet().getId());
				} catch (StorageException e) {
					// A failed deletion is logged and the measure is still removed from memory and
					// from the router and requester.
					logger.error("An error occured while trying to remove the storage set with id:" + ((MeasureImpl)measure).getStorageSet().getId(), e);
				}
				
				measure.clearMeasureListeners();
				measureEventRouter.removeMeasure(measure);
				periodicMeasureRequester.removeMeasure(measure);
				measures.remove(measure);
				
				postEvent("com/welvera/services/datahistory/MeasureEvent/MEASURE_REMOVED", measure);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#removeMeasureById(java.lang.Long)
	 */
	@Override
	public void removeMeasureById(Long measureId) throws MeasureException {
		if(measureId == null) {
			logger.error("Impossible to remove a measure with a null id.");
			throw new InvalidParameterException("Impossible to remove a measure with a null id.");
		}
		
		// getMeasureById returns null for an unknown id, which removeMeasure then rejects with
		// InvalidParameterException.
		removeMeasure(getMeasureById(measureId));
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#removeMeasuresByTarget(java.lang.String)
	 */
	@Override
	public void removeMeasuresByTarget(String target) {
		if(target == null || target.isEmpty()) {
			logger.error("Impossible to remove a measure with a null or empty target.");
			throw new InvalidParameterException("Impossible to remove a measure with a null or empty target.");
		}
		
		 // Matching measures are collected first and removed after the lock is released, since
		 // removeMeasure changes the map and removing during iteration over keySet would throw
		 // ConcurrentModificationException.
		 List<Measure> measuresToRemove = new ArrayList<Measure>();
		
		synchronized (measures) {
			for(Measure msr: measures.keySet()) {
				// Targets match only by exact, case-sensitive equality.
				if(msr.getTarget().equals(target)) {
					measuresToRemove.add(msr);
				}
			}
		}
		
		for(Measure msr: measuresToRemove) {
			removeMeasure(msr);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#updateMeasure(com.hg.osgi.fwk.database.measure.MeasureConfiguration)
	 */
	@Override
	public void updateMeasure(MeasureConfiguration measureConfiguration)
			throws MeasureException {
		// Passing false skips the limit because an update adds no measure.
		checkMeasureConfiguration(measureConfiguration, false);
		
		if(measureConfiguration.getMeasureId() == null) {
			logger.error("Impossible to update the configuration with a null parameter or with a configuration without id.");
			throw new InvalidParameterException("Impossible to update the configuration with a null parameter or with a configuration without id.");
		}
		
		logger.debug("Try to update measure configuration: measure id:{0}.", measureConfiguration.getMeasureId());
		
		MeasureImpl msr = getMeasureById(measureConfiguration.getMeasureId());		

		if (msr != null) {
			
			// The sampling strategy is rebuilt from the new configuration, since the old one was
			// built from the previous settings.
			msr.setConfiguration(measureConfiguration);
			
			SamplingStrategy samplingStrategy = SamplingStrategyFactory.create(measureConfiguration);
			
			msr.setSamplingStrategy(samplingStrategy);
			
			// Hands the measure to the periodic requester again so it works from the updated
			// configuration.
			periodicMeasureRequester.addMeasure(msr);
			
			// Uses the storage set id carried by the incoming configuration, so the caller must
			// keep it set for the right storage set to be updated.
			StorageSetConfiguration storageSetConfiguration = createStorageSetConfiguration(measureConfiguration);
			
			try {
				storageSetAdmin.update(storageSetConfiguration);
			} catch (StorageException e) {
				logger.debug("An error occured while trying to update the storage set configuraiton.", e);
				// The in-memory measure already holds the new configuration when this exception is
				// thrown.
				throw new MeasureException("An error occured while trying to update the storage set configuraiton.", e);
			}
			
			postEvent("com/welvera/services/datahistory/MeasureEvent/MEASURE_UPDATED", msr);
		} else {
			// An unknown id is only logged; no exception reaches the caller.
			logger.error("Impossible to update this measure configuration as no measure correspond to this id:{0}.", measureConfiguration.getMeasureId());
		}
	}
	
	private void checkMeasureConfiguration(MeasureConfiguration measureConfiguration, boolean adding) throws MeasureException {
		// Checks run in order: null configuration, limit when adding, target, then data type.
		if(measureConfiguration == null) {
			logger.error("Impossible to create a measure as the input parameter is null.");
			throw new InvalidParameterException("Impossible to create a measure as the input parameter is null.");
		}

		//check if the maximum number of measures is reached; an update adds no measure.
		if(adding && measures.size() >= maxNbOfMeasures) {
			// The limit is reached when the count equals it: with a limit of 100, the 101st add
			// fails.
			logger.error("The maximum number of measures ({0}) has been reached.", maxNbOfMeasures);
			throw new MaxNumberOfMeasureException(String.format("The maximum number of measures (%d) has been reached.", maxNbOfMeasures));
		}

		if(measureConfiguration.getTarget() == null || measureConfiguration.getTarget().isEmpty()) {
			logger.error("Impossible to create the measure as the specified target is null or empty.");
			throw new InvalidTargetException("Impossible to create the measure as the specified target is null or empty.");
		}

		if(measureConfiguration.getMeasureDataType() == null || measureConfiguration.getMeasureDataType().isEmpty()) {
			logger.error("Impossible to create the measure as the specified kind is null or empty.");
			throw new MeasureException("Impossible to create the measure as the specified kind is null or empty.");
		}
	}
	
	private StorageSetConfiguration createStorageSetConfiguration(MeasureConfiguration measureConfiguration) {
		// Only emptiness of the data type is checked beforehand; a name matching no MeasureType
		// constant makes valueOf throw IllegalArgumentException.
		MeasureType measureType = MeasureType.valueOf(measureConfiguration.getMeasureDataType());			
		Map<String, String> extensions = new HashMap<String, String>();
		// This extension is what initializeMeasuresFromStorageSets looks for and deserializes when
		// rebuilding measures.
		extensions.put(MeasureAdminConstants.MEASURE_CONFIGURATION, MeasureConfigurationSerializer.serialize(measureConfiguration));
			
		// The storage set type is derived from the measure data type through StorageSetTypeMapper.
		StorageSetConfiguration storageSetConfiguration = new StorageSetConfiguration(measureConfiguration.getStorageSetId(), StorageSetTypeMapper.map(measureType), extensions);
		storageSetConfiguration.setMaximumSize(measureConfiguration.getMaxCapacity());
		// The validity period of the measure becomes the due time of the stored data.
		storageSetConfiguration.setDueTime(measureConfiguration.getValidityPeriodAsLong());
		storageSetConfiguration.setCacheEnabled(measureConfiguration.isCacheEnabled());
		
		return storageSetConfiguration;
	}
	

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#startRecording()
	 */
	@Override
	public void startRecording() {
		logger.debug("Start all the measures");
		
		// Holding the lock keeps the set of measures fixed while each one is started.
		synchronized (measures) {
			for(Measure measure: measures.keySet()) {
				measure.startRecording();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#stopRecording()
	 */
	@Override
	public void stopRecording() {
		logger.debug("Stop all the measures");
		
		// Holding the lock keeps the set of measures fixed while each one is stopped.
		synchronized (measures) {
			for(Measure measure: measures.keySet()) {
				measure.stopRecording();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.database.measure.services.MeasureAdmin#flush()
	 */
	@Override
	public void flush() {
		logger.debug("Flush all the measures");
		
		synchronized (measures) {
			for(Measure measure: measures.keySet()) {
				try {
					// A failed flush is logged so the remaining measures are still flushed.
					measure.flush();
				} catch (MeasureException e) {

					logger.error("An error occured while trying to flush the measure with target:{0} " + measure.getTarget(), e);
				}
			}			
		}
	}
	
	/**
	 * Initialize the Measure event router.
	 */
	private void setUpMeasureEventRouter() {
		// A new router is created on each initialize, and setDownMeasureEventRouter discards it on
		// close.
		measureEventRouter = new MeasureEventRouter();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// The trailing wildcard subscribes the router to every topic under that prefix.
		properties.put(EventConstants.EVENT_TOPIC, new String[]{"com/welvera/services/datahistory/MeasureEvent/ADD_MEASURE/*"});
		measureEventRouterSR = bundleContext.registerService(EventHandler.class.getName(), measureEventRouter, properties);
	}
	
	/**
	 * Clear the MeasureEventRouter
	 */
	private void setDownMeasureEventRouter() {
		// The handler is unregistered before the router is cleared so no event reaches a cleared
		// router.
		if(measureEventRouterSR != null) {
			measureEventRouterSR.unregister();
			
			measureEventRouterSR = null;
		}
		
		if(measureEventRouter != null) {
			measureEventRouter.clear();
			measureEventRouter = null;
		}
	}
	
	// Scans the map linearly and returns null when no measure has the given id.
	private MeasureImpl getMeasureById(Long measureId) {
		MeasureImpl measure = null;
		synchronized (measures) {
			for(MeasureImpl msr: measures.keySet()) {
				if(msr.getId().equals(measureId)) {
					measure = msr;
					break;
				}
			}
		}
		
		return measure;
	}
	
	/**
	 * Get the list of StorageSet from the StorageSetAdmin and initialize
	 * the list of measures. 
	 * For each StorageSet whose configuration contains a measure configuration,
	 * a measure is created and added to the list of measures.
	 */
	private void intializeMeasure() {
		// A failure to read storage sets is only logged; activation continues with no measures
		// restored.
		List<StorageSet> storageSets = null;
		try {
			storageSets = storageSetAdmin.getAll();
		} catch (StorageException e) {
			logger.error("An error occured while trying to get storage sets.", e);
		}
		
		
		if(storageSets != null) {
			initializeMeasuresFromStorageSets(storageSets);
		}
	}
	
	private void initializeMeasuresFromStorageSets(List<StorageSet> storageSets) {

		for(StorageSet storageSet: storageSets) {
			// Storage sets without a measure configuration extension are skipped.
			if(storageSet.getConfiguration().getExtensions().containsKey(MeasureAdminConstants.MEASURE_CONFIGURATION)) {
				String cfg = storageSet.getConfiguration().getExtensions().get(MeasureAdminConstants.MEASURE_CONFIGURATION);
				MeasureConfiguration msfCfg = MeasureConfigurationSerializer.deserialize(cfg);
				//set the status
				String status = storageSet.getConfiguration().getExtensions().get(MeasureAdminConstants.MEASURE_STATUS);
				msfCfg.setStatus(status != null && !status.isEmpty() ? status : Status.RUNNING.name());
				//set the storageSetId.
				msfCfg.setStorageSetId(storageSet.getId());
				
				createAndRegisterMeasure(msfCfg, storageSet);
			}
		}		
	}
	
	// Shared by addMeasure and the rebuild on activation, so both paths wire measures the same
	// way.
	private MeasureImpl createAndRegisterMeasure(MeasureConfiguration measureConfiguration, StorageSet storageSet) {
		MeasureImpl measure = new MeasureImpl(eventAdmin, storageSet, SamplingStrategyFactory.create(measureConfiguration), measureConfiguration);		
		// The service is registered before the measure is stored, so the registration can be kept
		// as its map value.
		ServiceRegistration measureSR = registerMeasureService(measure, measureConfiguration.getTarget());
		
		synchronized (measures) {
			measures.put(measure, measureSR);
		}
		
		// Needs the router and requester created by initialize; both are used unconditionally
		// here.
		measureEventRouter.addMeasure(measure);
		
		periodicMeasureRequester.addMeasure(measure);
		
		return measure;
	}
	
	/**
	 * Register a Measure as a {@link MeasureService}.
	 * @param measure the measure
	 * @param target the target
	 * @return the {@link ServiceRegistration} of the {@link MeasureService} {@link Measure}
	 */
	private ServiceRegistration registerMeasureService(Measure measure, String target) {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// Consumers can filter MeasureService lookups on this target property.
		properties.put(MeasureAdminConstants.SERVICE_PROP_TARGET, target);
		
		return bundleContext.registerService(MeasureService.class.getName(), measure, properties);
	}
	
	private void unregisterMeasureService(Measure measure) {
		// Returns null for a measure not in the map, in which case nothing is unregistered.
		ServiceRegistration measureSR = measures.get(measure);
		if(measureSR != null) {
			measureSR.unregister();
		}
	}
	
	private void postEvent(String topic, Measure measure) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(MeasureAdminConstants.SERVICE_PROP_TARGET, measure.getTarget());
		
		Event event = new Event(topic, properties);
		// EventAdmin.postEvent delivers asynchronously, so this returns without waiting for
		// handlers.
		eventAdmin.postEvent(event);		
	}
	
	protected void bindStorageSetAdmin(StorageSetAdmin storageSetAdmin) {
		this.storageSetAdmin = storageSetAdmin;
	}
	
	protected void unbindStorageSetAdmin(StorageSetAdmin admin) {
		// Clears the field only when the departing service is the one held, so a newer binding is
		// not lost.
		if(storageSetAdmin == admin) {
			storageSetAdmin = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	protected void unbindEventAdmin(EventAdmin admin) {
		// Clears the field only when the departing service is the one held, so a newer binding is
		// not lost.
		if(eventAdmin == admin) {
			eventAdmin = null;
		}
	}
	
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}
	
	protected void unbindTimer(Timer timer) {
		// Clears the field only when the departing timer is the one held, so a newer binding is
		// not lost.
		if(this.timer == timer) {
			this.timer = null;
		}
	}
}
