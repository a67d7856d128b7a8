package com.hg.osgi.fwk.database.measure.services;

import com.hg.osgi.fwk.database.measure.Measure;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;

/**
 * Creates, updates and removes the measures (each stored in its own storage set and registered
 * as a {@link MeasureService}), and starts, stops and flushes them all.
 */
public interface MeasureAdmin {

	/**
	 * Creates a measure from the configuration, which gets the new measure id.
	 */
	Measure addMeasure(MeasureConfiguration measureConfiguration) throws MeasureException;

	/**
	 * Declares no MeasureException, unlike removal by id or by target.
	 */
	void removeMeasure(Measure measure);

	/**
	 * Removes the measure of that id; may throw MeasureException.
	 */
	void removeMeasureById(Long measureId) throws MeasureException;

	/**
	 * Removes every measure configured with that target.
	 */
	void removeMeasuresByTarget(String target) throws MeasureException;

	/**
	 * Applies a changed configuration to the measure of the same id.
	 */
	void updateMeasure(MeasureConfiguration measureConfiguration) throws MeasureException;

	/**
	 * Applies to all measures at once, as do stopRecording and flush.
	 */
	void startRecording();

	void stopRecording();

	void flush();

	/**
	 * Loads the measures of the stored storage sets.
	 */
	void initialize();

	/**
	 * Flushes and unregisters all measures.
	 */
	void close();
}
