package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.aggregate.strategy.impl.AbstractAggregationStrategy;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.StorageItemMapper;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic classe that implements the most part of the {@link PeriodAggregate}
 * methods.
 * 
 */
public abstract class AbstractPeriodAggregate implements PeriodAggregate {

	/**
     * Logger for the aggregate class.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The storage set wich is used to store the aggregation information.
	 */
	protected StorageSet storageSet;

	/**
	 * The current aggregation item that is managed by the aggregation strategy.
	 */
	protected List<MeasureItem> currentMeasureItems;

	/**
	 * The aggregation strategy used to calculate the aggregation over a
	 * measureItems list.
	 */
	protected AggregationStrategy aggregationStrategy;

	/**
	 * The date marking the beginning of the period.
	 */
	protected DateTime beginDate;

	/**
	 * The date marking the end of the period.
	 */
	protected DateTime endDate;

	/**
	 * The type of the measure item to aggregate.
	 */
	protected MeasureType measureType;

	/**
	 * The event admin service used to send events/
	 */
	protected EventAdmin eventAdmin;

	/**
	 * The String which reprsents the target related to the
	 * {@link AggregatorConfiguration} containing this period aggregator.
	 */
	protected String target;

	/**
	 * Boolean to send events or not.
	 */
	protected boolean sendEvents;

	/**
	 * Constructor to initialize the abstractPeriodAggregate.
	 * 
	 * @param eventAdmin
	 *            The event admin used to send events.
	 * @param storageSet
	 *            The storageset containing the current period aggregation
	 *            items.
	 * @param aggregationStrategy
	 *            The aggregation strategy used to calculate the aggregation
	 *            over the measure items.
	 * @param measureType
	 *            The measureType used for the measure items.
	 * @param target
	 *            The target of the aggregatorconfiguration containing this
	 *            aggregator.
	 * @param sendEvents
	 *            Boolean indicating if events shall be send for modification
	 *            made to this aggregator.
	 */
	public AbstractPeriodAggregate(EventAdmin eventAdmin, StorageSet storageSet, AggregationStrategy aggregationStrategy, MeasureType measureType, String target, boolean sendEvents) {
		this.eventAdmin = eventAdmin;
		this.storageSet = storageSet;
		this.aggregationStrategy = aggregationStrategy;
		this.measureType = measureType;
		this.target = target;
		this.sendEvents = sendEvents;
	}

	/**
	 * Get the storage set id containing the data of this period aggregate.
	 * 
	 * @return the storage set id containing the data of this period aggregate.
	 */
	public int getStorageId() {
		// The id identifies the storage set that holds this aggregate's items and its saved
		// extensions, such as the period state.
		return storageSet.getId();
	}

	@Override
	public void removeMeasureItem(Map<String, Object> filters) throws AggregateException {
		try {
			storageSet.remove(filters);
		} catch (StorageException e) {
		    logger.debug("An error occured while trying to remove aggregate period items.", e);
			throw new AggregateException("An error occured while trying to remove aggregate period items.", e);
		}
		// The removal event is posted only after the storage removal succeeds; a StorageException
		// skips the event.
		postRemoveMeasureItemEvent(filters);
	}

	public List<MeasureItem> getMeasureItems(Map<String, Object> filters) throws AggregateException {
		List<MeasureItem> measureItems = null;
		try {
			List<StorageItem> storageItems = storageSet.get(filters);
			// Conversion uses this aggregate's measure type, so the stored items are read back as
			// that type.
			measureItems = StorageItemMapper.convertFrom(measureType, storageItems);
		} catch (StorageException e) {
		    logger.error("An error occured while trying to get aggregator items.", e);
			throw new AggregateException("An error occured while trying to get aggregator items.", e);
		}
		return measureItems;
	}

	@Override
	public void clearMeasureItems() throws AggregateException {
		try {
			// A null filter map is passed so that every item in the storage set is removed.
			storageSet.remove(null);
		} catch (StorageException e) {
		    logger.error("An error occured while trying to clear all the aggregate items.", e);
			throw new AggregateException("An error occured while trying to clear all the aggregate items.", e);
		}
		// The event carries only target and kind when there is no filter.
		postRemoveMeasureItemEvent(null);
	}

	@Override
	public void flush() throws AggregateException {
		try {
			// The storage set is flushed before the strategy state is saved, and a flush failure
			// skips the state save.
			storageSet.flush();
			savePeriodState();
		} catch (StorageException e) {
		    logger.error("An error occured while trying to flush all the data from the storage set.", e);
			throw new AggregateException("An error occured while trying to flush all the data from the storage set.", e);
		}
	}

	@Override
	public void refresh(List<MeasureItem> measureItems) {
		// A null list is rejected, while an empty list is a no-op that leaves the period
		// untouched.
		if (measureItems == null) {
		    logger.error("Can not refresh the period aggregate as the input parameter is null.");
			throw new InvalidParameterException("Can not refresh the period aggregate as the input parameter is null.");
		}
		for (MeasureItem measureItem : measureItems) {
			// An item at or after the end of the current period, or any item outside it once the
			// clock was set back before it, closes it: the running aggregation is saved, the period
			// is moved to now and the strategy is reset.
			if (!isMeasureItemInCurrentPeriod(measureItem)
					&& (!measureItem.getBeginDate().isBefore(beginDate) || DateTime.now().isBefore(beginDate))) {
				saveAndResetPeriod();
			}
			// This is checked again because the new period comes from the clock, not from the
			// item. An item dated in an earlier or later period is still outside it and is dropped
			// without being counted.
			if (isMeasureItemInCurrentPeriod(measureItem)) {
				try {
					// Each item is fed alone, so a period change between two items of the same
					// list is handled before the second item.
					aggregationStrategy.update(Arrays.asList(measureItem));
					refreshCurrentMeasureItems();
					saveOrUpdateCurrentMeasureItems();					
				} catch (AggregateException e) {
				    // A failing update is logged and the loop goes on with the next item.
				    logger.debug("An error occured while refreshing the current period value.", e);
				}
			}
		}
	}

	public void setSendEvents(boolean sendEvents) {
		this.sendEvents = sendEvents;
	}

	public DateTime getCurrentBeginDate() {
		return beginDate;
	}

	public DateTime getCurrentEndDate() {
		return endDate;
	}

	public StorageSet getStorageSet() {
		return storageSet;
	}

	public List<MeasureItem> getCurrentMeasureItems() {
		return currentMeasureItems;
	}

	public void refreshPeriod() {
		// Subclasses set beginDate and endDate first and then call this, so the strategy is reset
		// with the new bounds.
		aggregationStrategy.reset(beginDate, endDate);
	}

	protected boolean isMeasureItemInCurrentPeriod(MeasureItem measureItem) {
		// The range is half-open: begin is inclusive and end is exclusive. An item at exactly
		// endDate falls outside the period.
		return (measureItem.getBeginDate().isAfter(beginDate) || measureItem.getBeginDate().isEqual(beginDate)) && measureItem.getBeginDate().isBefore(endDate);
	}

	private void saveAndResetPeriod() {
		refreshCurrentMeasureItems();
		saveOrUpdateCurrentMeasureItems();
		refreshPeriod();
		// Clearing the list makes the next aggregation create new stored items instead of
		// overwriting those of the closed period.
		currentMeasureItems = null;
	}

	private List<MeasureItem> addMeasureItems(List<MeasureItem> measureItems) throws MeasureException {
		List<StorageItem> storageItems = StorageItemMapper.convertTo(measureItems);
		List<StorageItem> res = null;
		try {
			res = storageSet.add(storageItems);
		} catch (StorageException e) {
		    logger.error("An error occured while trying to save aggregateperiod items.", e);
			throw new MeasureException("An error occured while trying to save aggregateperiod items.", e);
		}
		List<MeasureItem> storedMeasureItems = StorageItemMapper.convertFrom(measureType, res);
		// The stored copies are returned so the ids given by storage are kept, and the next save
		// then becomes an update.
		postAggregateItemEvent("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED", storedMeasureItems);		
		return storedMeasureItems;
	}

	private void updateMeasureItem(List<MeasureItem> measureItems) throws MeasureException {
		List<StorageItem> storageItems = StorageItemMapper.convertTo(measureItems);
		try {
			storageSet.update(storageItems);
		} catch (StorageException e) {
		    logger.error("An error occured while trying to update aggregateperiod items.", e);
			throw new MeasureException("An error occured while trying to update aggregateperiod items.", e);
		}
		// Updates post the same ITEM_ADDED topic as additions.
		postAggregateItemEvent("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED", measureItems);
	}

	private void refreshCurrentMeasureItems() {
		List<MeasureItem> aggrItems = null;
		try {
			aggrItems = aggregationStrategy.getAggregation();
		} catch (AggregateException e) {
		    logger.error("An error occured while trying to get aggregation values.", e);
		}
		// With no aggregation result, the current items are kept unchanged.
		if (aggrItems == null || aggrItems.isEmpty()) {
			return;
		} else if (currentMeasureItems == null || currentMeasureItems.isEmpty()) {
			currentMeasureItems = aggrItems;
		} else {
			// The values are copied by index, so the item ids are kept. This needs the aggregation
			// to return at least as many items, in the same order, as currentMeasureItems.
			for (int i = 0; i < currentMeasureItems.size(); i++) {
				currentMeasureItems.get(i).setValue(aggrItems.get(i).getValue());
			}
		}

	}

	private void saveOrUpdateCurrentMeasureItems() {
		if (currentMeasureItems != null && !currentMeasureItems.isEmpty()) {
			// Only the first item's id decides between add and update for the whole list.
			boolean addOperation = currentMeasureItems.get(0).getId() == null;
			try {
				if (addOperation) {
					currentMeasureItems = addMeasureItems(currentMeasureItems);
				} else {
					updateMeasureItem(currentMeasureItems);
				}
			} catch (MeasureException e) {
			    // Storage errors are logged and not rethrown, so refresh goes on after a failed
			    // save.
			    logger.error("An error occured while trying to add or update measure items to storageset.", e);
			}

		}
	}

	private void postAggregateItemEvent(String topic, List<MeasureItem> measureItems) {
		if (sendEvents) {
			for (MeasureItem measureItem : measureItems) {
				// One event is posted per item, made from the item's own map plus target and kind.
				Map<String, Object> properties = measureItem.toMap();
				properties.put("target", target);
				properties.put("kind", getKind());
				eventAdmin.postEvent(new Event(topic, properties));				
			}
		}
	}

	private void postRemoveMeasureItemEvent(Map<String, Object> filters) {
		if (sendEvents) {
			Map<String, Object> properties;
			if (filters != null) {
				// The filters are copied so that adding target and kind does not change the
				// caller's map.
				properties = new HashMap<String, Object>(filters);
			} else {
				properties = new HashMap<String, Object>();
			}
			properties.put("target", target);
			properties.put("kind", getKind());
			Event event = new Event("com/welvera/services/datahistory/AggregatorEvent/ITEM_REMOVED", properties);
			eventAdmin.postEvent(event);
		}
	}

	/**
	 * Save the state of the period aggregator.
	 */
	public void savePeriodState() {
		// This cast requires the strategy to extend AbstractAggregationStrategy; any other
		// strategy throws ClassCastException.
		String state = ((AbstractAggregationStrategy)aggregationStrategy).saveState();
		logger.debug("Period state saved: {0}.", state);
		// An empty or null state is not written, so an earlier saved state stays in place.
		if ((state != null) && !state.isEmpty()) {
			Map<String, String> extensions = new HashMap<String, String>();
			extensions.put("periodstate", state);
			try {
				storageSet.setExtensions(extensions);
			} catch (StorageException e) {
			    logger.error("An error occured while trying to save period strategy state to storage set.", e);
			}
		}
	}

	/**
	 * Load the state of the period aggregator.
	 */
	public void loadPeriodState() {
		if ((storageSet.getConfiguration() != null) && (storageSet.getConfiguration().getExtensions() != null)) {
			String periodState = storageSet.getConfiguration().getExtensions().get("periodstate");
			if ((periodState != null) && !periodState.isEmpty()) {
			    logger.debug("Load period state : {0}.", periodState);
				((AbstractAggregationStrategy)aggregationStrategy).loadState(periodState);
			}
		}
		// Current-period items are reloaded from storage even when no saved state exists, using
		// the current beginDate and endDate.
		getCurrentPeriodItemsInStorageSet();
	}

	private void getCurrentPeriodItemsInStorageSet() {
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("AfterBeginDate", beginDate);
		filters.put("BeforeEndDate", endDate);
		try {
			currentMeasureItems = getMeasureItems(filters);
		} catch (AggregateException e) {
		    logger.error("An error occured while trying to initialize period aggregate.", e);
		}
	}
}
