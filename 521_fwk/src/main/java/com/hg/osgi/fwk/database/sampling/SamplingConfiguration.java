package com.hg.osgi.fwk.database.sampling;

/**
 * One sampling rule of a measure configuration: the strategy (a sampling strategy kind by name:
 * DELAY, EVERYNITEMS or NOTEQUALS) and its parameters.
 */
public class SamplingConfiguration {

	/**
	 * EVERYNITEMS: one item stored out of this many
	 */
	private int numberOfItems;

	/**
	 * DELAY: minimum time in ms between two stored items
	 */
	private int delayBetweenTwoSamples;

	/**
	 * Kept as text, not an enum, so an unknown strategy name is not rejected here.
	 */
	private String samplingStrategy;

	/**
	 * Both numbers are stored for every strategy, with no range check; the field comments say
	 * which strategy uses each.
	 */
	public SamplingConfiguration(int numberOfItems, int delayBetweenTwoSamples, String samplingStrategy) {
		this.numberOfItems = numberOfItems;
		this.delayBetweenTwoSamples = delayBetweenTwoSamples;
		this.samplingStrategy = samplingStrategy;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public int getDelayBetweenTwoSamples() {
		return delayBetweenTwoSamples;
	}

	public String getSamplingStrategy() {
		return samplingStrategy;
	}
}
