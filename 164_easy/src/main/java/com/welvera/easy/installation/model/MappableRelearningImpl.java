/*
 * Converts a relearning run to a flat map of string keys for the persistence framework and
 * rebuilds it from such a map. toMap writes the id, the last date as epoch milliseconds, the state
 * and steps as enum names, and the progress counters. fromMap reads them back with valueOf and
 * casts, so each written form must match what is read. Each run sits under the Relearning
 * configurable, in a node named after its id.
 */
package com.welvera.easy.installation.model;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Implementation of {@link MappableRelearning}.
 */
public class MappableRelearningImpl implements MappableRelearning {

	private static final long serialVersionUID = -4076807963096245271L;

	private static final String RELEARNING_ID = "Id";
	private static final String RELEARNED_PRODUCTS_COUNT = "RelearnedProductsCount";
	private static final String RELEARNING_STEP = "RelearningStep";
	private static final String SCANNED_PRODUCTS_COUNT = "ScannedProductsCount";
	private static final String TOTAL_RELEARNED_PRODUCTS = "TotalRelearnedProducts";
	private static final String TOTAL_SCANNED_PRODUCTS = "TotalScannedProducts";
	private static final String RELEARNED_PRODUCTS_TP_COUNT = "RelearnedProductsTpCount";
	private static final String NEW_INPUTS_RELEARNED = "NewInputsRelearned";
	private static final String NEW_OUTPUTS_RELEARNED = "NewOutputsRelearned";
	private static final String RELEARNING_DATE = "RelearningDate";
	private static final String RELEARNING_STATE = "RelearningState";
	private static final String RELEARNING_FAILED_STEP = "RelearningFailedState";

	/**
	 * Each new instance gets the upper 64 bits of a random UUID, which may be negative; fromMap
	 * overwrites it when the map carries an id.
	 */
	private Long id = UUID.randomUUID().getMostSignificantBits();

	private DateTime lastRelearningDate;

	private DiscoveryState state;

	private RelearningProgressInfo relearningProgressInfo;

	private RelearningProgressInfo relearningFailedInfo;

	public Long getId() {
		return id;
	}

	@Override
	public DateTime getLastRelearningDate() {
		return lastRelearningDate;
	}

	@Override
	public void setLastRelearningDate(final DateTime lastRelearningDate) {
		this.lastRelearningDate = lastRelearningDate;
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}

	@Override
	public void setState(final DiscoveryState state) {
		this.state = state;
	}

	@Override
	public RelearningProgressInfo getRelearningProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	public void setRelearningProgressInfo(
			final RelearningProgressInfo relearningProgressInfo) {
		this.relearningProgressInfo = relearningProgressInfo;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(RELEARNING_ID, id);
		// A null date or state is stored as a null value rather than omitted, and fromMap skips
		// nulls, so it leaves the current field unchanged.
		properties.put(
				RELEARNING_DATE,
				lastRelearningDate == null ? null : Long.valueOf(lastRelearningDate
						.getMillis()));
		properties.put(
				RELEARNING_STATE,
				state == null ? null : state.toString());
		// Counters are written only when progress info exists; the step is stored by name so
		// RelearningStepEnum.valueOf can read it back.
		if (relearningProgressInfo != null) {
			properties.put(
					RELEARNED_PRODUCTS_COUNT,
					relearningProgressInfo.getRelearnedProductsCount());
			properties.put(
					RELEARNING_STEP,
					relearningProgressInfo.getRelearningStep().toString());
			properties.put(
					SCANNED_PRODUCTS_COUNT,
					relearningProgressInfo.getScannedProductsCount());
			properties.put(
					TOTAL_RELEARNED_PRODUCTS,
					relearningProgressInfo.getTotalRelearnedProducts());
			properties.put(
					TOTAL_SCANNED_PRODUCTS,
					relearningProgressInfo.getTotalScannedProducts());
			properties.put(
					RELEARNED_PRODUCTS_TP_COUNT,
					relearningProgressInfo.getRelearnedProductsTpCount());
			properties.put(
					NEW_INPUTS_RELEARNED,
					relearningProgressInfo.getNewInputsRelearned());
			properties.put(
					NEW_OUTPUTS_RELEARNED,
					relearningProgressInfo.getNewOutputsRelearned());
		}
		// Only the failed step is written; the failed info's counters are not kept.
		if (relearningFailedInfo != null) {
			properties.put(
					RELEARNING_FAILED_STEP,
					relearningFailedInfo.getRelearningStep().toString());
		}
		return properties;
	}

	@SuppressWarnings("boxing")
	@Override
	public void fromMap(final Map<String, Object> properties)
			throws PersistenceException {
		// A key that is missing or null keeps the field's current value, so reading into a used
		// instance merges rather than replaces.
		if (properties != null) {
			if (properties.get(RELEARNING_ID) != null) {
				// The stored id must be a Long, as toMap writes it; any other type fails the cast.
				id = (Long) properties.get(RELEARNING_ID);
			}
			if (properties.get(RELEARNING_DATE) != null) {
				// Joda-Time's DateTime takes the stored Long as epoch milliseconds in the default
				// zone.
				lastRelearningDate = new DateTime(
						properties.get(RELEARNING_DATE));
			}
			if (properties.get(RELEARNING_STATE) != null) {
				// valueOf throws IllegalArgumentException when the stored name matches no
				// DiscoveryState constant.
				state = DiscoveryState.valueOf((String) properties
						.get(RELEARNING_STATE));
			}
			// Progress info is rebuilt only when a step name is present; a fresh object replaces
			// any previous one, and absent counters become 0.
			if (properties.get(RELEARNING_STEP) != null) {
				relearningProgressInfo = new RelearningProgressInfo();
				relearningProgressInfo.setRelearningStep(RelearningStepEnum
						.valueOf((String) properties.get(RELEARNING_STEP)));
				relearningProgressInfo
						.setTotalScannedProducts((getInteger(
								properties,
								TOTAL_SCANNED_PRODUCTS)));
				relearningProgressInfo
						.setScannedProductsCount(getInteger(
								properties,
								SCANNED_PRODUCTS_COUNT));
				relearningProgressInfo
						.setTotalRelearnedProducts((getInteger(
								properties,
								TOTAL_RELEARNED_PRODUCTS)));
				relearningProgressInfo
						.setRelearnedProductsCount(getInteger(
								properties,
								RELEARNED_PRODUCTS_COUNT));
				relearningProgressInfo.setRelearnedProductsTpCount(getInteger(
						properties,
						RELEARNED_PRODUCTS_TP_COUNT));
				relearningProgressInfo.setNewInputsRelearned(getInteger(
						properties,
						NEW_INPUTS_RELEARNED));
				relearningProgressInfo.setNewOutputsRelearned(getInteger(
						properties,
						NEW_OUTPUTS_RELEARNED));

			}
			
			if (properties.get(RELEARNING_FAILED_STEP) != null) {
				// The failed info is rebuilt with just its step, leaving its counters at their
				// defaults of 0.
				relearningFailedInfo = new RelearningProgressInfo();
				relearningFailedInfo.setRelearningStep(RelearningStepEnum
						.valueOf((String) properties.get(RELEARNING_FAILED_STEP)));
			}
		}
	}

	/**
	 * Returns 0 for a missing or null key; otherwise the value must be an Integer, so a stored
	 * Long, for example, fails the cast.
	 */
	private Integer getInteger(
			final Map<String, Object> properties,
			final String propertyName) {
		return properties.get(propertyName) == null ? 0
				: (Integer) (properties.get(propertyName));
	}

	public String getConfigurable() {
		return RelearningConfigurable.RELEARNING_CONFIGURABLE;
	}

	/**
	 * The node name is the decimal id, e.g. an id of -42 gives "-42", so runs with distinct ids
	 * land in distinct nodes.
	 */
	public String getNodeName() {
		return String.valueOf(id);
	}

	@Override
	public RelearningProgressInfo getRelearningFailedInfo() {
		return relearningFailedInfo;
	}

	@Override
	public void setRelearningFailedInfo(
			final RelearningProgressInfo relearningFailedInfo) {
		this.relearningFailedInfo = relearningFailedInfo;
	}
}
