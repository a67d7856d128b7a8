/*
 * Fans incoming measure items out to a list of period aggregates and relays removals, clears and
 * flushes to them, while keeping a RUNNING or IDLE status that is persisted under the "status"
 * extension key of one aggregate's storage set. The constructor copies the given aggregates and
 * reads any persisted status back, and measureItemAdded forwards items only while the status is
 * RUNNING. The list itself is the lock for adding, removing, copying and iterating, and a failure
 * in one aggregate is logged so the loop goes on with the others. startRecording and stopRecording
 * change the status and write it back.
 */
package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.MeasureListener;
import com.hg.osgi.fwk.database.measure.Status;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implemenation of the {@link Aggregator} interface.
 * 
 */
public class AggregatorImpl implements Aggregator, MeasureListener {

	/**
     * Logger for the aggregator class.
     */
    Logger logger = LoggerFactory.getLogger(getClass());
    
	/**
	 * The list of period aggregates containing the aggregated data.
	 */
	private List<PeriodAggregate> periodAggregates;

	/**
	 * The current status of the aggregation process.
	 */
	private Status currentStatus = Status.RUNNING;

	/**
	 * The configuration of the aggregator.
	 */
	private AggregatorConfiguration aggregatorConfiguration;

	/**
	 * Create a new aggregator with a configuration given as parameter.
	 * 
	 * @param aggregatorConfiguration
	 *            Initialize the aggregator with the given configuration. No
	 *            additional properties are persisted by the constructor.
	 */
	public AggregatorImpl(AggregatorConfiguration aggregatorConfiguration) {
		// Delegates with an empty list, so the status lookup in the other constructor finds no
		// aggregate and the aggregator starts as RUNNING.
		this(aggregatorConfiguration, new ArrayList<PeriodAggregate>());
	}
	
	/**
	 * Create a new aggregator with a configuration given as parameter.
	 * 
	 * @param aggregatorConfiguration
	 *            Initialize the aggregator with the given configuration. No
	 *            additional properties are persisted by the constructor.
	 * @param periodAggregates a list of initial periodaggregates.
	 */
	public AggregatorImpl(AggregatorConfiguration aggregatorConfiguration, List<PeriodAggregate> periodAggregates) {
	    this.aggregatorConfiguration = aggregatorConfiguration;
        // The copy keeps later adds and removes off the caller's list and gives this instance its
        // own object to synchronize on.
        this.periodAggregates = new ArrayList<PeriodAggregate>(periodAggregates);
        // This has to follow the list assignment because the status is read from the aggregates'
        // storage set extensions; if none holds a "status" key, the result is RUNNING.
        currentStatus = getStatusFromPeriodAggregateConfiguration();
    }

	@Override
	public void addPeriodAggregate(PeriodAggregate periodAggregate) {
		if(periodAggregate == null) {
		    logger.error("Impossible to add a null period aggregate.");
			throw new InvalidParameterException("Impossible to add a null period aggregate.");
		}
		// Locks the same list that the fan-out loops lock, so an add made during an iteration
		// waits rather than changing the list under the loop.
		synchronized (periodAggregates) {
			periodAggregates.add(periodAggregate);
		}
	}

	@Override
	public void removePeriodAggregate(PeriodAggregate periodAggregate) {
		if(periodAggregate == null) {
		    logger.error("Impossible to remove a null period aggregate.");
			throw new InvalidParameterException("Impossible to remove a null period aggregate.");
		}
		synchronized (periodAggregates) {
			periodAggregates.remove(periodAggregate);
		}
	}

	@Override
	public List<PeriodAggregate> getPeriodAggregates() {
		synchronized (periodAggregates) {
			// Returns a snapshot, so callers can iterate it without holding the lock and their
			// changes do not reach the aggregator.
			return new ArrayList<PeriodAggregate>(periodAggregates);
		}
	}

	@Override
	public void measureItemAdded(MeasureItem measureItem) {
		// While not RUNNING, items are dropped rather than queued, so the aggregates never see
		// them later.
		if (currentStatus == Status.RUNNING) {
			synchronized (periodAggregates) {
				for (PeriodAggregate periodAggregate : periodAggregates) {
					// Each aggregate gets the item as a one-element list and decides from its own
					// current period whether to aggregate it.
					periodAggregate.refresh(Arrays.asList(measureItem));
				}
			}
		} else {
	            logger.debug("The aggregatior with id {0}, is not running.", aggregatorConfiguration.getId());
		}
	}

	@Override
	public void measureItemChanged(MeasureItem measureItem) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void measureItemRemoved(Map<String, Object> filters) {
        logger.debug("AggregatorImpl MeasureListener remove items called.");
		// Passes the filters unchanged to every aggregate through removeMeasureItems.
		removeMeasureItems(filters);
	}

	@Override
	public void measureCleared() {
		synchronized (periodAggregates) {
			for (PeriodAggregate periodAggregate : periodAggregates) {
				// The try sits inside the loop so a failing aggregate does not keep the following
				// ones from being cleared.
				try {
					periodAggregate.clearMeasureItems();
				} catch (AggregateException e) {
					logger.error("An error occured while trying to clear period aggregate.", e);
				}
			}
		}
	}

	@Override
	public void measureStatusChanged(Status status) {
		// Unlike startRecording and stopRecording, this does not write the status to the storage
		// set, so a rebuilt aggregator reads back the last status those methods stored.
		currentStatus = status;
	}

	public Status getStatus() {
		return currentStatus;
	}

	@Override
	public Integer getMeasureStorageSetId() {
		return aggregatorConfiguration.getMeasureStorageSetId();
	}

	@Override
	public String getTarget() {
		return aggregatorConfiguration.getTarget();
	}
	
	public AggregatorConfiguration getConfiguration() {
	    return aggregatorConfiguration;
	}
	
	@Override
	public String getKind() {
		return aggregatorConfiguration.getKind();
	}

	@Override
	public Long getId() {
		return aggregatorConfiguration.getId();
	}
	
	public void startRecording() {
        logger.debug("Start recording on Aggregator with id: {0}", aggregatorConfiguration.getId());
	    currentStatus = Status.RUNNING;
	    // The status field is set first because the save reads it.
	    saveStatusIntoPeriodAggregateConfiguration();
	}
	
	public void stopRecording() {
        logger.debug("Stop recording on Aggregator with id: {0}", aggregatorConfiguration.getId());
	    currentStatus = Status.IDLE;
	    saveStatusIntoPeriodAggregateConfiguration();
	}
	
	public void flush() {
        logger.debug("Flush data on Aggregator with id: {1}.", aggregatorConfiguration.getId());
        synchronized (periodAggregates) {
            for(PeriodAggregate periodAggregate : periodAggregates) {
                try {
                    periodAggregate.flush();
                } catch (AggregateException e) {
                    logger.error("An error occured while trying to flush data in aggregator.", e);
                }
            }
        }
    }
	
	public PeriodAggregate getPeriodAggregateByKind(String kind) {
		if(kind == null || kind.isEmpty()) {
		    logger.error("Impossible to get a PeriodAggregate with a null or empty kind.");
			throw new InvalidParameterException("Impossible to get a PeriodAggregate with a null or empty kind.");
		}
		PeriodAggregate periodAggregate = null;
		synchronized (periodAggregates) {
			for(PeriodAggregate periodAggr : periodAggregates) {
				// The first aggregate whose kind matches wins, for example "DAY" for a
				// DayPeriodAggregate; the method returns null when none matches.
				if (periodAggr.getKind().equals(kind)) {
					periodAggregate = periodAggr;
					break;
				}
			}
			return periodAggregate;
		}
	}

	/**
	 * Remove the items that correspond to the filter map from the aggregates.
	 * @param filters The map of filters that must be passed to a measure storageset.
	 */
	public void removeMeasureItems(Map<String, Object> filters) {
		synchronized (periodAggregates) {
			for (PeriodAggregate periodAggr : periodAggregates) {
				try {
					// Each aggregate applies the filters to its own storage set and may post an
					// ITEM_REMOVED event.
					periodAggr.removeMeasureItem(filters);
				} catch (AggregateException e) {
				    logger.error("An error occured while trying to remove items from periodaggregates.", e);
				}
			}
		}		
	}
	
	private void saveStatusIntoPeriodAggregateConfiguration() {

		AbstractPeriodAggregate periodAggregateWithStatus = getPeriodAggregateForStatusConfiguration();
		// When no aggregate holds the status yet, the first aggregate becomes its holder, so later
		// reads find the key there; with an empty list nothing is written.
		if (periodAggregateWithStatus == null && !periodAggregates.isEmpty()) {
			periodAggregateWithStatus = (AbstractPeriodAggregate) periodAggregates.get(0);
		}
		
		if (periodAggregateWithStatus != null) {
			Map<String, String> extensions = new HashMap<String, String>();
			// Stored as the enum name, for example "IDLE", which the read path turns back into
			// Status.IDLE with Status.valueOf.
			extensions.put("status", currentStatus.name());
			try {
				periodAggregateWithStatus.getStorageSet().setExtensions(extensions);
			} catch(StorageException e) {
			    logger.error("An error occured while trying to save extensions for aggregator.", e);
			}
		}	
	}

	private Status getStatusFromPeriodAggregateConfiguration() {
		Status aggregatorStatus = Status.RUNNING;
		AbstractPeriodAggregate periodAggregateWithStatus = getPeriodAggregateForStatusConfiguration();
		// The holder was found because its configuration extensions contain "status", so this
		// check passes once a holder exists; a missing or empty value keeps the RUNNING default.
		if(periodAggregateWithStatus != null && periodAggregateWithStatus.getStorageSet().getConfiguration().getExtensions() != null) {
			String status = periodAggregateWithStatus.getStorageSet().getConfiguration().getExtensions().get("status");
			if ((status != null) && !status.isEmpty()) {
				aggregatorStatus = Status.valueOf(status);
			}
		}
		return aggregatorStatus;
	}

	/**
	 * Get the period aggregate containing the status configuration.
	 * @return The period aggregate containing the status configuration.
	 */
	private AbstractPeriodAggregate getPeriodAggregateForStatusConfiguration() {
		AbstractPeriodAggregate periodAggregateWithStatus = null;
		synchronized (periodAggregates) {
			for(PeriodAggregate periodAggr : periodAggregates) {
				// Each aggregate is cast to AbstractPeriodAggregate to reach its storage set
				// configuration, and the scan stops at the first one whose extensions contain the
				// "status" key.
				StorageSetConfiguration storageSetConfiguration = ((AbstractPeriodAggregate) periodAggr).getStorageSet().getConfiguration();
				if ((storageSetConfiguration != null) && (storageSetConfiguration.getExtensions() != null) && storageSetConfiguration.getExtensions().containsKey("status")) {
					periodAggregateWithStatus = (AbstractPeriodAggregate)periodAggr;
					break;
				}
			}			
		}
		return periodAggregateWithStatus;
	}
}
