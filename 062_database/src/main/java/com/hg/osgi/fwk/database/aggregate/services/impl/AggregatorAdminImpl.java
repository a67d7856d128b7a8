package com.hg.osgi.fwk.database.aggregate.services.impl;

import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.PeriodConfiguration;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.impl.AbstractPeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.impl.AggregatorImpl;
import com.hg.osgi.fwk.database.aggregate.impl.PeriodAggregateFactory;
import com.hg.osgi.fwk.database.aggregate.impl.PeriodAggregateStorageSetExtension;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.aggregate.strategy.impl.AggregationStrategyFactory;
import com.hg.osgi.fwk.database.aggregate.strategy.impl.AggregationStrategyKind;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.impl.StorageSetTypeMapper;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItemType;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregator admin implementation.
 */
@Component(immediate = true)
@Service
public class AggregatorAdminImpl implements AggregatorAdmin, EventHandler {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The registered measure services.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = MeasureService.class, policy = ReferencePolicy.DYNAMIC)
    private Set<MeasureService> measureServices = Collections.synchronizedSet(new HashSet<>());

    /**
     * The storage set admin.
     */
    @Reference
    StorageSetAdmin storageSetAdmin;

    /**
     * The event admin.
     */
    @Reference
    EventAdmin eventAdmin;

    /**
     * The bundle context.
     */
    private BundleContext bundleContext;

    /**
     * Aggregators.
     */
    private Map<AggregatorImpl, ServiceRegistration> aggregators = new HashMap<AggregatorImpl, ServiceRegistration>();

    /**
     * Event handler.
     */
    private ServiceRegistration eventHandlerSR;

    /**
     * Component activation.
     */
    @Activate
    public void activated(ComponentContext componentContext, Map<String, Object> properties) {
        logger.debug("AggregatorAdmin activated.");
        bundleContext = componentContext.getBundleContext();

        initialize();
    }

    /**
     * Do the initialization of the aggregator.
     */
    public void initialize() {
        // Initialize aggregators, if storage set corresponding to a
        // measureService already exist.
        for (MeasureService measureService : measureServices) {
            initializeMeasureService(measureService);
        }

        // Subscribe to measure events.
        subscribeToEvents();
    }

    /**
     * Component modification.
     */
    @Modified
    public void modified(ComponentContext componentContext, Map<String, Object> properties) {
        logger.debug("AggregatorAdmin modified.");
        // Nothing to do.
    }

    /**
     * Component deactivation.
     */
    @Deactivate
    public void deactivated(ComponentContext componentContext) {
        logger.debug("AggregatorAdmin deactivated.");
        close();
    }

    /**
     * Closes the aggregator admin.
     */
    public void close() {
        // Flush.
        try {
            // Flushing happens first so pending data is written while the aggregators are still
            // attached. A flush error is logged and shutdown continues.
            flush();
        } catch (MeasureException e) {
            logger.error("An error occured while trying to flush data on deactivate.", e);
        }

        // Remove aggregators.
        synchronized (aggregators) {
            // The helpers called here only read the map, so iterating while holding the lock is
            // fine. The map is cleared once, after the loop.
            for (Map.Entry<AggregatorImpl, ServiceRegistration> entry : aggregators.entrySet()) {
                // Remove aggregator from measure service.
                removeAggregatorFromMeasureListener(entry.getKey());

                // Unregister service.
                unregisterAggregatorService(entry.getKey());
            }
            // Clear aggregator list.
            aggregators.clear();
        }

        // Unsubscribe to events
        unsubscribeToEvents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Aggregator addAggregator(AggregatorConfiguration configuration) throws AggregateException {
        checkConfiguration(configuration);

        // Create aggregator implementation.
        AggregatorImpl aggregator = null;

        // Find measure service corresponding to the specified target.
        MeasureService measureService = getMeasure(configuration);

        // Add the aggregator if it corresponds to an existing measure service.
        if (measureService != null) {

            // Create an unique identifier for the aggregator.
            Long aggregatorId = UUID.randomUUID().getLeastSignificantBits();
            // Only the low 64 bits of a random UUID are used as the id. It is stored on the
            // configuration so the period aggregates created next carry the same id.
            configuration.setId(aggregatorId);

            // Create periode aggregates.
            List<PeriodAggregate> periodAggregates = createPeriodAggregates(aggregatorId, measureService,
                    configuration);

            // Create aggregator.
            aggregator = new AggregatorImpl(configuration, periodAggregates);

            // Add the aggregator.
            addAggregator(aggregator, measureService);
        } else {
            logger.error("No measure corresponds to this target. No aggregator will be created.");
            throw new AggregateException("No measure corresponds to this target. No aggregator will be created.");
        }

        return aggregator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAggregator(AggregatorConfiguration configuration) throws AggregateException {
        checkConfiguration(configuration);
        // Update finds the aggregator by id, so a configuration without an id cannot be used for
        // update.
        if (configuration.getId() == null) {
            logger.error("Impossible to update an aggregator with a null configuration, or with a null id.");
            throw new InvalidParameterException(
                    "Impossible to update an aggregator with a null configuration, or with a null id.");
        }

        // Get corresponding aggregator.
        Aggregator aggregator = this.getAggregatorById(configuration.getId());

        if (aggregator != null) {
            // Aggregator of different kind.
            if (!aggregator.getKind().equals(configuration.getKind())) {
                // The aggregation strategy of existing period aggregates cannot be swapped, so a
                // kind change is refused instead of applied.
                logger.error("The aggregator can not be updated as it kind it is not the same.");
                throw new AggregateException("The aggregator can not be updated as it kind it is not the same.");
            }

            // Updating and adding run before removal. Removal then compares the aggregator's
            // aggregates against the full new period list, so newly added periods are kept.
            this.addOrUpdatePeriodAggregatesOnAggregatorUpdate(aggregator, configuration);
            this.removePeriodeAggregateOnAggregatorUpdate(aggregator, configuration);

            // The event is posted only when an aggregator with this id exists. An unknown id makes
            // the method return without any effect.
            this.postEvent("com/welvera/services/datahistory/AggregatorEvent/AGGREGATOR_UPDATED", aggregator);
        }
    }

    /**
     * Add new period aggregates or update existing ones.
     *
     * @param aggregator
     *            the awaited aggregator.
     * @param configuration
     *            the corresponding configuration.
     */
    private void addOrUpdatePeriodAggregatesOnAggregatorUpdate(Aggregator aggregator,
            AggregatorConfiguration configuration) {
        List<PeriodConfiguration> newConfigurations = new ArrayList<PeriodConfiguration>();
        for (PeriodConfiguration periodConfiguration : configuration.getPeriodConfigurations()) {
            // Check if the period exist in the aggregator.
            boolean found = false;
            PeriodAggregate periodAggregateToUpdate = null;
            for (PeriodAggregate periodAggregate : aggregator.getPeriodAggregates()) {
                // Period aggregates are matched to configurations by period only.
                // checkConfiguration has already rejected duplicate periods, so at most one match
                // is expected.
                if (periodAggregate.getKind().equals(periodConfiguration.getPeriod())) {
                    found = true;
                    periodAggregateToUpdate = periodAggregate;
                    break;
                }
            }

            if (found) {
                // Update the period aggregate.
                this.updatePeriodAggregate(aggregator, periodAggregateToUpdate, configuration, periodConfiguration);
            } else {
                // New period configuration, new period aggregate to create.
                newConfigurations.add(periodConfiguration);
            }
        }

        if (!newConfigurations.isEmpty()) {
            // The measure is resolved again from the new configuration, by storage set id, or by
            // target when that id is 0.
            MeasureService measureService = getMeasure(configuration);

            // Add new period aggregates.
            try {
                // Retrieve only new configurations and create new period
                // aggregates.
                AggregatorConfiguration newCfg = new AggregatorConfiguration(configuration.getId(),
                        configuration.getMeasureStorageSetId(), configuration.getTarget(),
                        configuration.getUpdateMode(), configuration.getKind(), configuration.isInMemory(),
                        configuration.isSendingEvents(), configuration.isCached(), configuration.getMaximumSize(),
                        configuration.getDueTimeAsLong(), newConfigurations);

                List<PeriodAggregate> periodAggregates = createPeriodAggregates(configuration.getId(), measureService,
                        newCfg);

                for (PeriodAggregate periodAggregate : periodAggregates) {
                    aggregator.addPeriodAggregate(periodAggregate);
                }
            } catch (AggregateException e) {
                // A failure here is logged only. The update goes on with the remaining steps and
                // the event is still posted.
                logger.error("An error occured while trying to create new period configuration.", e);
            }
        }
    }

    /**
     * Do the update process of a periode aggregator.<br>
     * This: Updeate events, storage set configuration, storage set extension.
     *
     * @param aggregator
     *            the aggregator to update.
     * @param periodAggregateToUpdate
     *            the corresponding period aggregate.
     * @param configuration
     *            the new configuration.
     * @param periodConfiguration
     *            the corresponding new period configuration.
     */
    private void updatePeriodAggregate(Aggregator aggregator, PeriodAggregate periodAggregateToUpdate,
            AggregatorConfiguration configuration, PeriodConfiguration periodConfiguration) {

        // Update period aggregate configuration.
        ((AbstractPeriodAggregate) periodAggregateToUpdate).setSendEvents(configuration.isSendingEvents());

        // Take storage set configuration.
        StorageSetConfiguration storageSetConfiguration = ((AbstractPeriodAggregate) periodAggregateToUpdate)
                .getStorageSet().getConfiguration();

        // Update storage set configuration.
        storageSetConfiguration.setDueTime(configuration.getDueTimeAsLong());
        storageSetConfiguration.setMaximumSize(configuration.getMaximumSize());
        storageSetConfiguration.setCacheEnabled(configuration.isCached());

        // Create storage set extension.
        MeasureService measureService = getMeasure(configuration);
        PeriodAggregateStorageSetExtension extension = new PeriodAggregateStorageSetExtension(aggregator.getId(),
                measureService != null ? measureService.getConfiguration().getStorageSetId()
                        : aggregator.getMeasureStorageSetId(), configuration.getKind(), periodConfiguration.getPeriod(),
                aggregator.getTarget(), configuration.isCached(), configuration.isSendingEvents(),
                configuration.getMaximumSize(), configuration.getDueTimeAsLong());

        // Modify storage set extensions.
        Map<String, String> extensions = new HashMap<String, String>();
        // The whole extension map is replaced with these two keys. They must match the keys
        // written in createPeriodAggregates, or the set is no longer found on restart.
        extensions.put("aggregateperiodconfiguration", extension.serialize());
        extensions.put("aggregatorid", aggregator.getId().toString());
        storageSetConfiguration.setExtensions(extensions);

        // Update storage set configuration.
        try {
            // A storage failure is logged and not rethrown. The in-memory aggregate keeps the new
            // send-events flag either way.
            storageSetAdmin.update(storageSetConfiguration);
        } catch (StorageException e) {
            logger.error("An error occured while trying to update periode configuration.", e);
        }
    }

    /**
     * Remove period aggregate on aggregator update.
     *
     * @param aggregator
     *            the aggregator.
     * @param configuration
     *            the corresponding configuration.
     */
    private void removePeriodeAggregateOnAggregatorUpdate(Aggregator aggregator, AggregatorConfiguration configuration) {
        List<PeriodAggregate> periodAggregatesToRemove = new ArrayList<PeriodAggregate>();
        for (PeriodAggregate periodAggregate : aggregator.getPeriodAggregates()) {
            boolean found = false;
            for (PeriodConfiguration periodConfiguration : configuration.getPeriodConfigurations()) {
                if (periodConfiguration.getPeriod().equals(periodAggregate.getKind())) {
                    found = true;
                }
            }
            if (!found) {
                // Add the aggregate to the list of aggregate to remove.
                periodAggregatesToRemove.add(periodAggregate);
            }
        }

        // Removal happens in a second loop, so the aggregator's period list is not modified while
        // it is being iterated.
        for (PeriodAggregate periodAggregate : periodAggregatesToRemove) {
            // Remove corresponding storage set.
            try {
                // The storage set is deleted even if that fails, and the aggregate is removed from
                // the aggregator afterwards regardless.
                storageSetAdmin.delete(((AbstractPeriodAggregate) periodAggregate).getStorageSet().getId());
            } catch (StorageException e) {
                logger.error("An error occured while trying to remove periode aggregate.", e);
            }

            // Remove aggregate.
            aggregator.removePeriodAggregate(periodAggregate);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAggregator(Aggregator aggregator) {
        // removeAggregatorById passes the lookup result here. An unknown id therefore ends in this
        // exception rather than a silent return.
        if (aggregator == null) {
            logger.error("Impossible to remove a null aggregator.");
            throw new InvalidParameterException("Impossible to remove a null aggregator.");
        }

        // Aggregators not registered by this admin are ignored.
        if (aggregators.containsKey(aggregator)) {
            // Unregister aggregate service.
            unregisterAggregatorService(aggregator);

            // Remove aggregator from measure service.
            removeAggregatorFromMeasureListener((AggregatorImpl) aggregator);

            // Remove storage sets.
            removeStorageSets((AggregatorImpl) aggregator);

            // Remove aggregator.
            synchronized (aggregators) {
                aggregators.remove(aggregator);
            }

            // Removal also deletes the storage sets, so the aggregator cannot be rebuilt on the
            // next start.
            this.postEvent("com/welvera/services/datahistory/AggregatorEvent/AGGREGATOR_REMOVED", aggregator);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAggregatorById(Long id) {
        if (id == null) {
            logger.error("Impossible to remove an aggregator with a null id.");
            throw new InvalidParameterException("Impossible to remove an aggregator with a null id.");
        }

        removeAggregator(getAggregatorById(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAggregatorByTarget(String target) {
        if (target == null || target.isEmpty()) {
            logger.error("Impossible to remove an aggregator with an null or empty target.");
            throw new InvalidParameterException("Impossible to remove an aggregator with an null or empty target.");
        }

        // The matches are collected into a separate list first, because removeAggregator changes
        // the map that findAggregatorsByTarget iterates.
        List<AggregatorImpl> aggregatorsToRemove = findAggregatorsByTarget(target);

        for (AggregatorImpl aggr : aggregatorsToRemove) {
            removeAggregator(aggr);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startRecording() {
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                aggr.startRecording();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRecording() {
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                aggr.stopRecording();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws MeasureException {
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                aggr.flush();
            }
        }
    }

    /**
     * Binds a measure service.
     *
     * @param measureService
     *            the measure service.
     */
    protected void bind(MeasureService measureService) {
        logger.debug("A new measure service has been bound with target: {}.", measureService.getTarget());

        // Add the measure service to the list.
        measureServices.add(measureService);

        // OSGi framework is started.
        if (bundleContext != null && storageSetAdmin != null) {
            initializeMeasureService(measureService);
        }
    }

    /**
     * Unbinds a measure service.
     *
     * @param measureService
     *            the measure service.
     */
    protected void unbind(MeasureService measureService) {
        logger.debug("A measure service has been unbound: {}.", measureService.getTarget());

        // Remove the measure service from the list.
        measureServices.remove(measureService);
    }

    /**
     * Find aggregator corresponding to the specified identifer.
     *
     * @param aggregatorId
     *            the aggregator id.
     *
     * @return the corresponding aggregator.
     */
    private AggregatorImpl getAggregatorById(Long aggregatorId) {
        AggregatorImpl aggregator = null;
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                if (aggr.getId().equals(aggregatorId)) {
                    aggregator = aggr;
                    break;
                }
            }
        }
        return aggregator;
    }

    /**
     * Find a measure corresponding to the specified target.
     *
     * @param target
     *            the target.
     *
     * @return the corresponding measure.
     */
    private MeasureService getMeasureByTarget(String target) {
        MeasureService measureService = null;
        for (MeasureService msrSrv : measureServices) {
            if (msrSrv.getTarget().equals(target)) {
                measureService = msrSrv;
                break;
            }
        }

        return measureService;
    }

    /**
     * Find a measure corresponding to the specified storage set id.
     *
     * @param id
     *            the measure storage set id.
     * @return the corresponding measure.
     */
    private MeasureService getMeasureByStorageSetId(Integer id) {
        MeasureService measureService = null;
        for (MeasureService msrSrv : measureServices) {
            if (msrSrv.getConfiguration().getStorageSetId().equals(id)) {
                measureService = msrSrv;
                break;
            }
        }

        return measureService;
    }

    /**
     * Register the aggregator service.
     *
     * @param aggregator
     *            the aggregator service.
     * @param target
     *            the target.
     * @param kind
     *            the kind.
     *
     * @return aggregator service registration.
     */
    private ServiceRegistration registerAggretorService(Aggregator aggregator, String target, String kind) {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // Target and kind are published as service properties, so consumers can select an
        // aggregator with an OSGi filter on them.
        properties.put("target", target);
        properties.put("kind", kind);

        return bundleContext.registerService(Aggregator.class.getName(), aggregator, properties);
    }

    /**
     * Unregister the aggregator service.
     *
     * @param aggregator
     *            the aggregator service.
     */
    private void unregisterAggregatorService(Aggregator aggregator) {
        // A missing registration is tolerated. The registration is not removed from the map here,
        // and callers do that.
        ServiceRegistration aggregatorSR = aggregators.get(aggregator);
        if (aggregatorSR != null) {
            aggregatorSR.unregister();
        }
    }

    /**
     * Add the aggregator.
     *
     * @param aggregator
     *            the aggregator to add.
     * @param measureService
     *            the corresponding measure service.
     */
    private void addAggregator(AggregatorImpl aggregator, MeasureService measureService) {
        // Register the aggregator service.
        ServiceRegistration aggregatorSR = registerAggretorService(aggregator, aggregator.getTarget(),
                aggregator.getKind());

        // Subscribe to aggregator : MeasureListener.
        measureService.addMeasureListener(aggregator);

        // Add to aggregators.
        synchronized (aggregators) {
            aggregators.put(aggregator, aggregatorSR);
        }

        this.postEvent("com/welvera/services/datahistory/AggregatorEvent/AGGREGATOR_ADDED", aggregator);
    }

    /**
     * Remove the aggregator from the measure listener.
     *
     * @param aggregator
     *            the aggregator.
     */
    private void removeAggregatorFromMeasureListener(AggregatorImpl aggregator) {
        // Remove the listener.
        MeasureService measureService = getMeasure(aggregator.getConfiguration());
        if (measureService != null) {
            measureService.removeMeasureListener(aggregator);
        }
    }

    /**
     * Remove the aggregator storage sets.
     *
     * @param aggregator
     *            the aggregator to remove storage sets.
     */
    private void removeStorageSets(AggregatorImpl aggregator) {
        for (PeriodAggregate periodAggregate : aggregator.getPeriodAggregates()) {
            try {
                storageSetAdmin.delete(((AbstractPeriodAggregate) periodAggregate).getStorageSet().getId());
            } catch (StorageException e) {
                logger.error("An error occured while trying to remove storage set with id:"
                        + ((AbstractPeriodAggregate) periodAggregate).getStorageSet().getId(), e);
            }
        }
    }

    /**
     * Check the aggregator configuration.
     *
     * @param configuration
     *            the configuration.
     *
     * @throws AggregateException
     *             on invalid configuration.
     */
    private void checkConfiguration(AggregatorConfiguration configuration) throws AggregateException {
        // Check configuration is not null.
        if (configuration == null) {
            logger.error("Impossible to create an aggregator with a null configuration.");
            throw new InvalidParameterException("Impossible to create an aggregator with a null configuration.");
        }

        // Check target is not null or empty.
        if (configuration.getTarget() == null || configuration.getTarget().isEmpty()) {
            logger.error("The specified target is null or empty, can't create aggregator.");
            throw new AggregateException("The specified target is null or empty, can't create aggregator.");
        }

        // Check period configuration(s) are specified.
        if (configuration.getPeriodConfigurations() == null || configuration.getPeriodConfigurations().isEmpty()) {
            logger.error("The specified configuration do not contain any period configuration.");
            throw new AggregateException("The specified configuration do not contain any period configuration.");
        }

        // Check that a period is present only once in the configuration.
        List<String> periods = new ArrayList<String>();
        for (PeriodConfiguration periodConfiguration : configuration.getPeriodConfigurations()) {
            // Each period may appear only once. Period aggregates and their storage sets are
            // matched by period alone.
            if (periods.contains(periodConfiguration.getPeriod())) {
                logger.error("A aggregator can not have two different configurations for one period.");
                throw new AggregateException("A aggregator can not have two different configurations for one period.");
            }
            periods.add(periodConfiguration.getPeriod());
        }
    }

    /**
     * Create period aggregates for specified measure service and configuration.
     * <p>
     * Also create storage set.
     *
     * @param aggregatorId
     *            the aggregator id.
     * @param measureService
     *            the measure service.
     * @param configuration
     *            the configuration.
     *
     * @return list of period aggregates.
     *
     * @throws AggregateException
     *             on error during storage set creation.
     */
    private List<PeriodAggregate> createPeriodAggregates(Long aggregatorId, MeasureService measureService,
            AggregatorConfiguration configuration) throws AggregateException {
        List<PeriodAggregate> periodAggregates = new ArrayList<PeriodAggregate>();
        for (PeriodConfiguration periodConfiguration : configuration.getPeriodConfigurations()) {

            // Create storage set configuration.
            Map<String, String> storageSetExtensions = new HashMap<String, String>();
            PeriodAggregateStorageSetExtension cfgExt = new PeriodAggregateStorageSetExtension(aggregatorId,
                    measureService.getConfiguration().getStorageSetId(), configuration.getKind(),
                    periodConfiguration.getPeriod(), configuration.getTarget(), configuration.isCached(),
                    configuration.isSendingEvents(), configuration.getMaximumSize(), configuration.getDueTimeAsLong());
            // The serialized extension is the only record of period, kind, target and storage
            // options that survives a restart. initializeMeasureService rebuilds aggregators from
            // it.
            storageSetExtensions.put("aggregateperiodconfiguration",
                    cfgExt.serialize());
            // This id string is the grouping key that sortStorageSetByAggregatorId reads back on
            // restart. createAggregatorFromStorageSets parses it with Long.valueOf, so it must
            // stay a plain decimal long.
            storageSetExtensions.put("aggregatorid", aggregatorId.toString());

            // Create the storage set.
            StorageItemType itemType = StorageSetTypeMapper.map(MeasureType.valueOf(measureService.getMeasureDataType()));
            // The storage item type follows the measure's data type, so the period storage set
            // stores the same kind of values as the measure.
            StorageSetConfiguration storageSetConfiguration = new StorageSetConfiguration(itemType, storageSetExtensions);
            storageSetConfiguration.setCacheEnabled(configuration.isCached());
            storageSetConfiguration.setDueTime(configuration.getDueTimeAsLong());
            storageSetConfiguration.setMaximumSize(configuration.getMaximumSize());

            StorageSet aggregatePeriodStorageSet = null;
            try {
                aggregatePeriodStorageSet = storageSetAdmin.create(storageSetConfiguration);
            } catch (StorageException e) {
                logger.error("An error occured while trying to create a new storage set for aggregator.", e);
                // The first failing period aborts the whole call. Storage sets already created for
                // earlier periods in this loop are not deleted here.
                throw new AggregateException(
                        "An error occured while trying to create a new storage set for aggregator.", e);
            }

            // Create aggregation strategy.
            AggregationStrategy aggregationStrategy = AggregationStrategyFactory
                    .create(AggregationStrategyKind.valueOf(configuration.getKind()));

            // Create the period aggregate.
            PeriodAggregate periodAggregate = PeriodAggregateFactory.create(eventAdmin, periodConfiguration,
                    aggregatePeriodStorageSet, aggregationStrategy,
                    MeasureType.valueOf(measureService.getMeasureDataType()), configuration);

            // Manage period change.
            ((AbstractPeriodAggregate) periodAggregate).refreshPeriod();

            periodAggregates.add(periodAggregate);
        }

        return periodAggregates;
    }

    /**
     * Initialize Aggregator for specified Measure.<br>
     * Note: Do not add the aggregator if one for the corresponding measure has
     * already been added.
     *
     * @param measureService
     *            the measure service which has just been registered.
     */
    private void initializeMeasureService(MeasureService measureService) {
        logger.debug("Initialize Aggregator with storage data for specified measure {}.", measureService.getId());

        // If aggregators already exist for this target, nothing is rebuilt from storage, so
        // binding the same measure twice does not create duplicates.
        if (findAggregatorsByTarget(measureService.getTarget()).isEmpty()) {
            // Get all storage sets.
            List<StorageSet> storageSets = null;
            try {
                storageSets = storageSetAdmin.getAll();
            } catch (StorageException e) {
                logger.error("Error during initialization, impossible to get all the storage sets.", e);
                // When the storage sets cannot be read, no aggregator is restored for this measure
                // and the error is only logged.
                return;
            }

            // Filter storage sets that do not correspond to the measure storage
            // set id of the specified measureService.
            storageSets = filterStorageSetByMeasureStorageSetId(storageSets, measureService.getConfiguration()
                    .getStorageSetId());

            // A measure with no stored period sets gets no aggregator. One must be added
            // explicitly.
            if (!storageSets.isEmpty()) {
                // Sort storage set.
                Map<String, List<StorageSet>> storageSetsByAggregatorId = sortStorageSetByAggregatorId(storageSets);

                for (Map.Entry<String, List<StorageSet>> entry : storageSetsByAggregatorId.entrySet()) {
                    createAggregatorFromStorageSets(entry, measureService);
                }
            }
        } else {
            logger.debug(String.format("Aggregator(s) for %s measure already exist.", measureService.getTarget()));
            // Attach the existing aggregators to this measure service instance.
            for (AggregatorImpl aggr : findAggregatorsByTarget(measureService.getTarget())) {
                measureService.addMeasureListener(aggr);
            }
        }
    }

    /**
     * Sort storage set with Aggregator id.
     *
     * @param storageSets
     *            the storage sets.
     *
     * @return a list of storage set by aggregator id.
     */
    private Map<String, List<StorageSet>> sortStorageSetByAggregatorId(List<StorageSet> storageSets) {
        Map<String, List<StorageSet>> storageSetsByAggregatorId = new HashMap<String, List<StorageSet>>();
        for (StorageSet storageSet : storageSets) {
            Map<String, String> extensions = storageSet.getConfiguration().getExtensions();
            String id = null;
            // Storage sets without an aggregator id extension are not aggregator data and are
            // skipped.
            if ((id = extensions.get("aggregatorid")) != null) {
                if (!storageSetsByAggregatorId.containsKey(id)) {
                    storageSetsByAggregatorId.put(id, new ArrayList<StorageSet>());
                }
                storageSetsByAggregatorId.get(id).add(storageSet);
            }
        }
        return storageSetsByAggregatorId;
    }

    /**
     * Filter period storage set by Measure storage set.
     *
     * @param storageSets
     *            the storage sets.
     * @param measureStorageSetId
     *            the measure storage set id.
     *
     * @return a list of storage sets.
     */
    private List<StorageSet> filterStorageSetByMeasureStorageSetId(List<StorageSet> storageSets,
            Integer measureStorageSetId) {
        List<StorageSet> storageSetByMeasureStorageSetId = new ArrayList<StorageSet>();
        for (StorageSet storageSet : storageSets) {
            Map<String, String> extensions = storageSet.getConfiguration().getExtensions();
            String json = null;
            // Only storage sets carrying a period extension are considered. Others, for example
            // measure storage sets, are left out.
            if ((json = extensions.get("aggregateperiodconfiguration")) != null) {
                PeriodAggregateStorageSetExtension periodConfigurationExt = PeriodAggregateStorageSetExtension
                        .deserialize(json);
                // measureStorageSetId is the receiver of equals, so a missing id in the
                // deserialized extension just fails the match.
                if (measureStorageSetId.equals(periodConfigurationExt.getMeasureStorageId())) {
                    storageSetByMeasureStorageSetId.add(storageSet);
                }
            }
        }
        return storageSetByMeasureStorageSetId;
    }

    /**
     * Create aggregator from storage sets.
     *
     * @param entry
     *            a list of storage sets by aggregator id.
     * @param measureService
     *            the awaited measure service.
     */
    private void createAggregatorFromStorageSets(Map.Entry<String, List<StorageSet>> entry, MeasureService measureService) {
        // Parse aggregator id.
        Long id = Long.valueOf(entry.getKey());

        // Instanciate aggr configuration.
        AggregatorConfiguration aggrCfg = new AggregatorConfiguration();
        // The id comes from the storage set grouping key, so the restored aggregator keeps the id
        // it was created with.
        aggrCfg.setId(id);
        aggrCfg.setMeasureStorageSetId(measureService.getConfiguration().getStorageSetId());

        List<PeriodConfiguration> periodConfigurations = new ArrayList<PeriodConfiguration>();
        List<PeriodAggregate> periodAggregates = new ArrayList<PeriodAggregate>();
        for (StorageSet storageSet : entry.getValue()) {
            Map<String, String> extensions = storageSet.getConfiguration().getExtensions();
            String json = null;
            if ((json = extensions.get("aggregateperiodconfiguration")) != null) {
                PeriodAggregateStorageSetExtension periodConfigurationExt = PeriodAggregateStorageSetExtension
                        .deserialize(json);
                PeriodConfiguration periodConfiguration = new PeriodConfiguration(periodConfigurationExt.getPeriod(),
                        storageSet.getId());
                periodConfigurations.add(periodConfiguration);

                // Aggregator-level settings are copied from each period extension in turn, so the
                // last storage set in the group wins. They agree as long as they were written
                // together.
                aggrCfg.setKind(periodConfigurationExt.getAggregationStrategyKind());
                aggrCfg.setTarget(periodConfigurationExt.getTarget());
                aggrCfg.setCached(periodConfigurationExt.isCached());
                aggrCfg.setSendingEvents(periodConfigurationExt.isSendingEvent());
                aggrCfg.setDueTime(periodConfigurationExt.getDueTime());
                aggrCfg.setMaximumSize(periodConfigurationExt.getMaximumSize());

                // Create aggregation strategy.
                AggregationStrategy aggregationStrategy = AggregationStrategyFactory
                        .create(AggregationStrategyKind.valueOf(periodConfigurationExt.getAggregationStrategyKind()));

                // Create the period aggregate.
                PeriodAggregate periodAggregate = PeriodAggregateFactory.create(eventAdmin, periodConfiguration,
                        storageSet, aggregationStrategy, MeasureType.valueOf(measureService.getMeasureDataType()),
                        aggrCfg);

                // Manage period change.
                ((AbstractPeriodAggregate) periodAggregate).refreshPeriod();

                // Do the period aggregate init, based on storage set data.
                ((AbstractPeriodAggregate) periodAggregate).loadPeriodState();

                periodAggregates.add(periodAggregate);
            }
        }

        // Create aggregator.
        AggregatorImpl aggregator = new AggregatorImpl(aggrCfg, periodAggregates);

        // Add the aggregator.
        addAggregator(aggregator, measureService);
    }

    /**
     * Post AggregatorEvent.
     *
     * @param topic
     *            the event topic.
     * @param aggregator
     *            the aggregator.
     */
    private void postEvent(String topic, Aggregator aggregator) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("target", aggregator.getTarget());
        properties.put("kind", aggregator.getKind());

        Event event = new Event(topic, properties);
        eventAdmin.postEvent(event);
    }

    /**
     * Subscribe to measure removed and item removed events.
     */
    private void subscribeToEvents() {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // This component registers itself as an EventHandler on just these two topics. handleEvent
        // ignores any other topic.
        properties.put("event.topics", new String[] { "com/welvera/services/datahistory/MeasureEvent/MEASURE_REMOVED",
                "com/welvera/services/datahistory/MeasureEvent/ITEM_REMOVED" });
        eventHandlerSR = bundleContext.registerService(EventHandler.class.getName(), this, properties);
    }

    /**
     * Unsubscribe to measure events.
     */
    private void unsubscribeToEvents() {
        if (eventHandlerSR != null) {
            eventHandlerSR.unregister();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        if (event.getTopic().equals("com/welvera/services/datahistory/MeasureEvent/MEASURE_REMOVED")) {
            treatMeasureRemovedEvent(event);
        } else if (event.getTopic().equals("com/welvera/services/datahistory/MeasureEvent/ITEM_REMOVED")) {
            treatItemRemovedEvent(event);
        }
    }

    /**
     * Treat measure removed event.<br>
     * Remove corresponding aggregator.
     *
     * @param event
     *            the event.
     */
    private void treatMeasureRemovedEvent(Event event) {
        // A null target property matches no aggregator's target and throws the invalid parameter
        // exception from removeAggregatorByTarget.
        String target = (String) event.getProperty("target");
        removeAggregatorByTarget(target);
    }

    /**
     * Treat item removed event.<br>
     * Remove corresponding items.
     *
     * @param event
     *            the event.
     */
    private void treatItemRemovedEvent(Event event) {
        String target = (String) event.getProperty("target");
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                if (aggr.getTarget().equals(target)) {
                    Map<String, Object> filter = new HashMap<String, Object>();
                    for (String eventName : event.getPropertyNames()) {
                        // Every event property except the target becomes part of the item filter
                        // passed to the aggregator.
                        if (!eventName.equals("target")) {
                            filter.put(eventName, event.getProperty(eventName));
                        }
                    }

                    aggr.removeMeasureItems(filter);
                }
            }
        }
    }

    /**
     * Return the measure corresponding to the specified configuration.
     *
     * @param aggregatorConf
     *            the aggregator configuration.
     * @return the measure corresponding to the specified configuration.
     */
    private MeasureService getMeasure(AggregatorConfiguration aggregatorConf) {
        MeasureService measureService = null;

        // Without a measure storage set id, look the measure up by target.
        if (aggregatorConf.getMeasureStorageSetId().equals(0)) {
            measureService = getMeasureByTarget(aggregatorConf.getTarget());
        } else {
            measureService = getMeasureByStorageSetId(aggregatorConf.getMeasureStorageSetId());
        }

        return measureService;
    }

    /**
     * Return all aggregator that have the specified target.
     *
     * @param target
     *            the aggregator target.
     * @return the corresponding aggregator.
     */
    private List<AggregatorImpl> findAggregatorsByTarget(String target) {
        List<AggregatorImpl> aggregatorsToRemove = new ArrayList<AggregatorImpl>();
        synchronized (aggregators) {
            for (AggregatorImpl aggr : aggregators.keySet()) {
                if (aggr.getTarget().equals(target)) {
                    aggregatorsToRemove.add(aggr);
                }
            }
        }
        return aggregatorsToRemove;
    }

    /**
     * Bind the storage admin.
     *
     * @param storageSetAdmin
     *            the storage set admin.
     */
    protected void bindStorageSetAdmin(StorageSetAdmin storageSetAdmin) {
        this.storageSetAdmin = storageSetAdmin;
    }

    /**
     * Unbind the storage admin.
     *
     * @param admin
     *            the storage set admin.
     */
    protected void unbindStorageSetAdmin(StorageSetAdmin admin) {
        // The field is cleared only if the unbound instance is the current one, so a newer binding
        // is kept.
        if (storageSetAdmin == admin) {
            this.storageSetAdmin = null;
        }
    }

    /**
     * Bind the event admin.
     *
     * @param eventAdmin
     *            the event admin.
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Unbind the event admin.
     *
     * @param admin
     *            the event admin.
     */
    protected void unbindEventAdmin(EventAdmin admin) {
        // The field is cleared only if the unbound instance is the current one, so a newer binding
        // is kept.
        if (eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
