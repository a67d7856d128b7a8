/*
 * Implements one measure: it turns values into MeasureItems, stores them in a StorageSet, and
 * tells registered listeners and the OSGi EventAdmin about each change. Its data type and starting
 * status come from the MeasureConfiguration given to the constructor. The status gates adding and
 * updating items, but not reading, removing, clearing or flushing them. Changes follow one order:
 * storage first, then listeners, then an event, so listeners and events only run after a storage
 * call that did not throw. Start and stop persist the new status in both the configuration and the
 * storage extensions.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.measure.MeasureListener;
import com.hg.osgi.fwk.database.measure.Status;
import com.hg.osgi.fwk.database.measure.StorageItemMapper;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;
import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureImpl implements MeasureService {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	private StorageSet storageSet;
	private MeasureType measureType;
	private MeasureConfiguration measureConfiguration;
	private SamplingStrategy samplingStrategy;
	/**
	 * Guarded by synchronizing on the list itself; every notifier copies it under that lock and
	 * calls the listeners outside it.
	 */
	private List<MeasureListener> measureListeners = new ArrayList<MeasureListener>();
	/**
	 * The constructor always replaces this RUNNING default with the status held in the
	 * configuration.
	 */
	private Status currentStatus = Status.RUNNING;
	private EventAdmin eventAdmin;

	/**
	 * Logged with the target when an add or an update is skipped because the measure is IDLE.
	 */
	private static final String IDLE_MESSAGE = "The measure with target: {0}, is actually stopped.";

	/**
	 * getMeasureDataType and getStatus must hold names of MeasureType and Status constants;
	 * Enum.valueOf throws IllegalArgumentException for any other string and NullPointerException
	 * for null.
	 */
	public MeasureImpl(EventAdmin eventAdmin, StorageSet storageSet, SamplingStrategy samplingStrategy,
			MeasureConfiguration measureConfiguration) {
		this.eventAdmin = eventAdmin;
		this.measureType = MeasureType.valueOf(measureConfiguration.getMeasureDataType());
		this.storageSet = storageSet;
		this.samplingStrategy = samplingStrategy;
		this.measureConfiguration = measureConfiguration;
		this.currentStatus = Status.valueOf(measureConfiguration.getStatus());
	}

	/**
	 * Only new items are accepted: an item that already carries an id is rejected, and changes to
	 * such items go through updateMeasureItem.
	 */
	@Override
	public MeasureItem addMeasureItem(MeasureItem measureItem) throws MeasureException {
		if (measureItem == null || measureItem.getId() != null) {
			logger.error("Impossible to add a null MeasureItem, or an item with an id.");
			throw new InvalidParameterException("Impossible to add a null MeasureItem, or an item with an id.");
		} else if (currentStatus == Status.IDLE) {
			logger.debug(IDLE_MESSAGE, this.measureConfiguration.getTarget());
			return null;
		}

		MeasureItem res = null;
		// Without a sampling strategy every item is stored.
		if (samplingStrategy != null && !samplingStrategy.isMeasureItemStorable(measureItem)) {
			logger.debug("The measure item has not to be saved according to the configured sampling strategy.");
			return null;
		}
		// The result is converted back from the StorageItem that storage returns, not the argument
		// passed in, and it is null when conversion to a StorageItem failed.
		res = addItemToStorageSet(measureItem);

		informListenersAdd(res);
		postMeasureItemEvent("com/welvera/services/datahistory/MeasureEvent/ITEM_ADDED", res);

		return res;
	}

	/**
	 * Not gated by status, so items can be removed while IDLE; listeners and the ITEM_REMOVED
	 * event run only after the storage removal succeeds, and a StorageException is rethrown
	 * wrapped in MeasureException.
	 */
	@Override
	public void removeMeasureItem(Map<String, Object> filters) throws MeasureException {
		try {
			storageSet.remove(filters);
		} catch (StorageException e) {
			logger.error("Impossible to remove the MeasureItems.", e);
			throw new MeasureException("Impossible to remove the MeasureItems.", e);
		}

		informListenersRemoved(filters);
		postRemoveMeasureItemEvent(filters);
	}

	/**
	 * Requires an item that already has an id. On success, listeners and the ITEM_UPDATED event
	 * receive the caller's item rather than anything read back from storage.
	 */
	public void updateMeasureItem(MeasureItem measureItem) throws MeasureException {
		if (measureItem == null || measureItem.getId() == null) {
			logger.error("Impossible to update a null item, or an item without id.");
			throw new InvalidParameterException("Impossible to update a null item, or an item without id.");
		} else if (currentStatus == Status.IDLE) {
			logger.debug(IDLE_MESSAGE, this.measureConfiguration.getTarget());
			return;
		}
		StorageItem storageItem = StorageItemMapper.convertTo(measureItem);
		try {
			storageSet.update(storageItem);
		} catch (StorageException e) {
			logger.error("Impossible to update the measure item.", e);
			throw new MeasureException("Impossible to update the measure item.", e);
		}

		informListenersUpdate(measureItem);
		postMeasureItemEvent("com/welvera/services/datahistory/MeasureEvent/ITEM_UPDATED", measureItem);
	}

	/**
	 * Returns an empty list when storage returns null; otherwise the stored items are converted to
	 * this measure's type.
	 */
	public List<MeasureItem> getMeasureItems(Map<String, Object> filters) throws MeasureException {
		List<MeasureItem> res = new ArrayList<MeasureItem>();

		try {
			List<StorageItem> storageItems = storageSet.get(filters);
			if (storageItems != null) {
				res = StorageItemMapper.convertFrom(measureType, storageItems);
			}
		} catch (StorageException e) {
			logger.error("Impossible to get MeasureItems.", e);
			throw new MeasureException("Impossible to get MeasureItems.", e);
		}

		return res;
	}

	/**
	 * Reports the clear to listeners through measureCleared, then posts ITEM_REMOVED with null
	 * filters, which yields an event that carries only the target.
	 */
	public void clearMeasureItems() throws MeasureException {
		try {
			storageSet.clear();
		} catch (StorageException e) {
			logger.error("Impossible to clear the data.", e);
			throw new MeasureException("Impossible to clear the data.", e);
		}

		informListenersClear();
		postRemoveMeasureItemEvent(null);
	}

	@Override
	public void flush() throws MeasureException {
		try {
			storageSet.flush();
		} catch (StorageException e) {
			logger.error("Impossible to flush data.", e);
			throw new MeasureException("Impossible to flush data.", e);
		}
	}

	/**
	 * Delegates to MeasureItemFactory with the type fixed at construction, so it returns null when
	 * the value's class does not fit that type, for example an Integer for a DOUBLE measure.
	 */
	@Override
	public MeasureItem createMeasureItem(Object value) {
		return MeasureItemFactory.create(this.measureType, value);
	}

	@Override
	public void addMeasureListener(MeasureListener measureListener) {
		if (measureListener == null) {
			logger.error("Failed to add measure listener as it is null.");
			throw new InvalidParameterException("Failed to add measure listener as it is null.");
		}
		// The same listener may be added more than once and is then notified once per
		// registration.
		synchronized (measureListeners) {
			measureListeners.add(measureListener);
		}
	}

	@Override
	public void removeMeasureListener(MeasureListener measureListener) {
		if (measureListener == null) {
			logger.error("Failed to remove measure listener as it is null.");
			throw new InvalidParameterException("Failed to remove measure listener as it is null.");
		}
		synchronized (measureListeners) {
			measureListeners.remove(measureListener);
		}
	}

	@Override
	public void clearMeasureListeners() {
		synchronized (measureListeners) {
			measureListeners.clear();
		}
	}

	/**
	 * Sets the status field, notifies listeners, persists the status, then posts MEASURE_STARTED;
	 * unlike the item events, this status event is posted even when the configuration disables
	 * sending events.
	 */
	@Override
	public void startRecording() {
		logger.debug("Start recording on measure with targer: {0}", this.measureConfiguration.getTarget());
		this.currentStatus = Status.RUNNING;
		informListenersStatus(Status.RUNNING);
		updateStatusExtension();
		postMeasureStatusEvent("com/welvera/services/datahistory/MeasureEvent/MEASURE_STARTED");
	}

	@Override
	public void stopRecording() {
		logger.debug("Stop recording on measure with targer: {0}", this.measureConfiguration.getTarget());
		// From here on, addMeasureItem and updateMeasureItem do nothing until startRecording is
		// called.
		this.currentStatus = Status.IDLE;
		informListenersStatus(Status.IDLE);
		updateStatusExtension();
		postMeasureStatusEvent("com/welvera/services/datahistory/MeasureEvent/MEASURE_STOPPED");
	}

	public Status getStatus() {
		return currentStatus;
	}

	@Override
	public MeasureConfiguration getConfiguration() {
		return measureConfiguration;
	}

	@Override
	public String getTarget() {
		return measureConfiguration.getTarget();
	}

	@Override
	public String getMeasureDataType() {
		return measureConfiguration.getMeasureDataType();
	}

	@Override
	public Long getId() {
		return measureConfiguration.getMeasureId();
	}

	/**
	 * Only the configuration is replaced: measureType and currentStatus keep the values derived in
	 * the constructor, while target, id and event settings are read from the new configuration
	 * from then on.
	 */
	public void setConfiguration(MeasureConfiguration measureConfiguration) {
		this.measureConfiguration = measureConfiguration;
	}

	public StorageSet getStorageSet() {
		return storageSet;
	}

	/**
	 * A failed conversion to StorageItem is only logged and gives null; a StorageException is
	 * wrapped in MeasureException and propagates to the caller of addMeasureItem.
	 */
	private MeasureItem addItemToStorageSet(MeasureItem measureItem) throws MeasureException {
		MeasureItem res = null;
		StorageItem storageItem = StorageItemMapper.convertTo(measureItem);
		if (storageItem != null) {
			try {
				StorageItem sRes = storageSet.add(storageItem);
				res = StorageItemMapper.convertFrom(measureType, sRes);
			} catch (StorageException e) {
				logger.error("Impossible to add the MeasureItem to the StorageSet.", e);
				throw new MeasureException("Impossible to add the MeasureItem to the StorageSet.", e);
			}
		} else {
			logger.error("Impossible to convert the MeasureItem into a StorageItem.");
		}
		return res;
	}

	/**
	 * Copies the list under the lock and calls listeners outside it, so a listener can add or
	 * remove listeners from its callback without a ConcurrentModificationException and without
	 * holding the lock; the other inform methods follow the same pattern.
	 */
	private void informListenersAdd(MeasureItem measureItem) {
		List<MeasureListener> listeners = null;
		synchronized (measureListeners) {
			listeners = new ArrayList<MeasureListener>(measureListeners);
		}

		for (MeasureListener listener : listeners) {
			listener.measureItemAdded(measureItem);
		}
	}

	private void informListenersUpdate(MeasureItem measureItem) {
		List<MeasureListener> listeners = null;
		synchronized (measureListeners) {
			listeners = new ArrayList<MeasureListener>(measureListeners);
		}

		for (MeasureListener listener : listeners) {
			listener.measureItemChanged(measureItem);
		}
	}

	private void informListenersRemoved(Map<String, Object> filters) {
		List<MeasureListener> listeners = null;
		synchronized (measureListeners) {
			listeners = new ArrayList<MeasureListener>(measureListeners);
		}

		for (MeasureListener listener : listeners) {
			listener.measureItemRemoved(filters);
		}
	}

	private void informListenersClear() {
		List<MeasureListener> listeners = null;
		synchronized (measureListeners) {
			listeners = new ArrayList<MeasureListener>(measureListeners);
		}

		for (MeasureListener listener : listeners) {
			listener.measureCleared();
		}
	}

	private void informListenersStatus(Status status) {
		List<MeasureListener> listeners = null;
		synchronized (measureListeners) {
			listeners = new ArrayList<MeasureListener>(measureListeners);
		}

		for (MeasureListener listener : listeners) {
			listener.measureStatusChanged(status);
		}
	}

	public SamplingStrategy getSamplingStrategy() {
		return samplingStrategy;
	}

	public void setSamplingStrategy(SamplingStrategy samplingStrategy) {
		this.samplingStrategy = samplingStrategy;
	}

	/**
	 * Skipped when the configuration disables events. The item's map is extended with the target,
	 * replacing any target key the item put there; EventAdmin.postEvent delivers the event
	 * asynchronously.
	 */
	private void postMeasureItemEvent(String topic, MeasureItem measureItem) {
		if (measureConfiguration.isSendingEvents()) {
			Map<String, Object> properties = measureItem.toMap();
			properties.put("target", measureConfiguration.getTarget());

			eventAdmin.postEvent(new Event(topic, properties));
		}
	}

	private void postMeasureStatusEvent(String topic) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("target", measureConfiguration.getTarget());
		eventAdmin.postEvent(new Event(topic, properties));
	}

	private void postRemoveMeasureItemEvent(Map<String, Object> filters) {
		if (measureConfiguration.isSendingEvents()) {

			Map<String, Object> properties;
			if (filters != null) {
				// Copies the filters so that adding the target does not modify the caller's map.
				properties = new HashMap<String, Object>(filters);
			} else {
				properties = new HashMap<String, Object>();
			}
			properties.put("target", this.getTarget());
			Event event = new Event("com/welvera/services/datahistory/MeasureEvent/ITEM_REMOVED", properties);
			eventAdmin.postEvent(event);
		}
	}

	/**
	 * The configuration's status is set before storage is called, so it changes even when
	 * setExtensions fails; that failure is logged and not rethrown. The extension map carries only
	 * the "status" key.
	 */
	private void updateStatusExtension() {
		Map<String, String> statusExtension = new HashMap<String, String>();
		statusExtension.put("status", this.currentStatus.name());
		try {
			measureConfiguration.setStatus(currentStatus.name());
			storageSet.setExtensions(statusExtension);
		} catch (StorageException e) {
			logger.error("An error occured while trying to set status extension to configuration.", e);
		}
	}
}
