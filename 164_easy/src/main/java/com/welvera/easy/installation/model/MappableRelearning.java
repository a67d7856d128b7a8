package com.welvera.easy.installation.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import org.joda.time.DateTime;

/**
 * Interface for mappable entities, used for retrieving and saving relearning
 * state.
 */
public interface MappableRelearning extends MappableEntity {

	/**
	 * Returns info.
	 * 
	 * @return info
	 */
	RelearningProgressInfo getRelearningProgressInfo();

	/**
	 * Sets info.
	 * 
	 * @param relearningProgressInfo
	 *            info to be set.
	 */
	void setRelearningProgressInfo(
			RelearningProgressInfo relearningProgressInfo);

	/**
	 * 
	 * @return the date of the last relearning.
	 */
	DateTime getLastRelearningDate();

	/**
	 * 
	 * @param lastRelearningDate
	 *            the date of the last relearning.
	 */
	void setLastRelearningDate(DateTime lastRelearningDate);

	/**
	 * 
	 * @return the current relearning state.
	 */
	DiscoveryState getState();

	/**
	 * 
	 * @param state
	 *            the relearning state to set.
	 */
	void setState(DiscoveryState state);
	
	
	/**
	 * Returns the step where the relearning failed.
	 * 
	 * @return info
	 */
	RelearningProgressInfo getRelearningFailedInfo();

	/**
	 * 
	 * @param relearningProgressInfo
	 *            info about the step where the relearning failed.
	 */
	void setRelearningFailedInfo(RelearningProgressInfo relearningProgressInfo);
}
