package com.hg.osgi.fwk.database.measure;

import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.Map;

/**
 * Listener for getting measure events.
 */
public interface MeasureListener {

	
	/**
	 * The given measure item has been added to this Measure.
	 * 
	 * @param item Item that has been added
	 */
	public void measureItemAdded(MeasureItem item);
	
	/**
	 * The given measure item has been modified into this Measure.
	 * 
	 * @param item The MeasureItem that has been modified
	 */
	public void measureItemChanged(MeasureItem item);
	
	/**
	 * Every MeasureItems that matches the given filter criteria has been removed.
	 * 
	 * If no filterCriteria are given, then it means every MeasureItem has been removed.
	 * 
	 * @param filterCriteria Criteria filter that has been applied to remove the MeasureItem
	 */
	public void measureItemRemoved(Map<String, Object> filterCriteria);
	
	/**
	 * Every measure items has been removed.
	 * 
	 */
	public void measureCleared();
	
	/**
	 * Status of the measure has been changed.
	 * 
	 * @param newStatus The new status of the measure.
	 */
	public void measureStatusChanged(Status newStatus);
}
