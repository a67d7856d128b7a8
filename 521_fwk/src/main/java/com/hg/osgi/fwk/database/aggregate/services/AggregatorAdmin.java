package com.hg.osgi.fwk.database.aggregate.services;

import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;

/**
 * Creates, updates and removes the aggregators of the measures, and starts, stops and flushes
 * them all.
 */
public interface AggregatorAdmin {

	/**
	 * Creates an aggregator on the measure the configuration names; the configuration gets the
	 * new aggregator id.
	 */
	Aggregator addAggregator(AggregatorConfiguration configuration) throws AggregateException;

	void updateAggregator(AggregatorConfiguration configuration) throws AggregateException;

	void removeAggregator(Aggregator aggregator);

	/**
	 * Removes the aggregator with this id; see removeAggregator.
	 */
	void removeAggregatorById(Long id);

	void removeAggregatorByTarget(String target);

	/**
	 * Starting and stopping apply to all aggregators at once.
	 */
	void startRecording();

	void stopRecording();

	/**
	 * Throws MeasureException, not AggregateException as adding and updating do.
	 */
	void flush() throws MeasureException;

	/**
	 * Loads the aggregators of the stored storage sets.
	 */
	void initialize();

	/**
	 * Flushes and unregisters all aggregators.
	 */
	void close();
}
