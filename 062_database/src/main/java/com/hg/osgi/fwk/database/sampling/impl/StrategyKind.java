/*
 * Names the sampling strategy kinds that configuration strings are parsed into.
 */
package com.hg.osgi.fwk.database.sampling.impl;

public enum StrategyKind {
    DELAY, EVERYNITEMS, NOTEQUALS
}
