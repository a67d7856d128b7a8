package com.hg.osgi.fwk.database.measure;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;

import java.util.List;
import java.util.Map;

/**
 * {@link Measure} is a Time Series Bounded Set
 */
public interface Measure {

	
	/**
	 * Adds the given MeasureItem to the measure
	 * 
	 * @param measureItem Item to add
	 * @return Added MeasureItem with generated id
	 * @throws MeasureException if an error occurs
	 */
	public MeasureItem addMeasureItem(MeasureItem measureItem) throws MeasureException;
	
	/**
	 * Removes the item of this measure that match the given filter criteria/
	 * 
	 * If no criteria is given, every Item is removed.
	 * 
	 * @param criteria The map of criteria to apply
	 * @throws MeasureException If an error occurs
	 */
	public void removeMeasureItem(Map<String, Object> criteria) throws MeasureException;
	
	/**
	 * Updates a MeasureItem
	 * 
	 * @param item Item to update
	 * @throws MeasureException if an error occurs
	 */
	public void updateMeasureItem(MeasureItem item) throws MeasureException;
	
	/**
	 * Returns the MeasureItems that match the given criteria.
	 * If criteria is null, every MeasureItem is returned
	 * 
	 * @param criteria Criteria filter 
	 * @return The MeasureItems that match the given criteria
	 * @throws MeasureException if an error occurs 
	 */
	public List<MeasureItem> getMeasureItems(Map<String, Object> criteria) throws MeasureException;
	
	
	/**
	 * Creates a ready to be added MeasureItem
	 * 
	 * @param value Value of the new MeasureItem
	 * @return A new MeasureItem to be added
	 * @throws MeasureException if an error occurs
	 */
	public MeasureItem createMeasureItem(Object value) throws MeasureException;

	
	/**
	 * Removes every MeasureItem of this Measure.
	 * 
	 * After this method execution, this Measure will be totally empty.
	 * 
	 * @throws MeasureException if an error occurs
	 */
	public void clearMeasureItems() throws MeasureException;
	
	
	/**
	 * Flush the data of this Measure, which is apply every cached modification 
	 * into the Storage.
	 * 
	 * @throws MeasureException if error occurs during flushing
	 */
	public void flush() throws MeasureException;
	
	
	/**
	 * Adds a MeasureListener
	 * 
	 * @param listener MeasureListener to add
	 */
	public void addMeasureListener(MeasureListener listener);
	
	/**
	 * Removes a MeasureListener
	 * 
	 * @param listener MeasureListener to remove
	 */
	public void removeMeasureListener(MeasureListener listener);
	
	/**
	 * Remove every registered MeasureListener
	 */
	public void clearMeasureListeners();


	/**
	 * Start the recording operations of this measure.
	 *  
	 * Once the recording started, every MeasureItem added to this measure are taken into account
	 * and status changed
	 */
	public void startRecording();
	
	/**
	 * Stops the recording operation, the Measure is considered as Idle and will ignore the MeasureItems
	 * added to this Measure until the recording is started again.
	 *
	 */
	public void stopRecording();
	
	/**
	 * Returns the Status of this Measure
	 * 
	 * @return The status of this Measure
	 */
	public Status getStatus();
	
	/**
	 * Returns the loaded {@link MeasureConfiguration} of this measure
	 * 
	 * @return the Loaded MeasureConfiguration
	 */
	public MeasureConfiguration getConfiguration();
	


	/**
	 * Returns the target this Measure connected to.
	 * 
	 * @return the target of this measure
	 */
	public String getTarget();
	
	/**
	 * 
	 * Returns the Type of data this {@link Measure} stored
	 */
	public String getMeasureDataType();


	/**
	 * Returns the id of the Measure
	 * 
	 * @return the id of the Measure
	 */
	public Long getId();

}
