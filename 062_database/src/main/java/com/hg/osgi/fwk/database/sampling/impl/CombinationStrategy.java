/*
 * The two ways a combined sampling strategy merges its strategies' answers.
 */
package com.hg.osgi.fwk.database.sampling.impl;

public enum CombinationStrategy {
    AND, OR
}
