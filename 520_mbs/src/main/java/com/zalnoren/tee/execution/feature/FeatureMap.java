package com.zalnoren.tee.execution.feature;

/**
 * The features of the test executor.
 */
public interface FeatureMap {

	/** @return all features */
	Feature[] getList();
}
