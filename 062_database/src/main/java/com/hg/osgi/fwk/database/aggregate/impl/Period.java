package com.hg.osgi.fwk.database.aggregate.impl;

/**
 * An enum which represents the differents period types that can be aggregated.
 * 
 *
 */
public enum Period {

    /**
     * The names are used as kind strings, so renaming a constant changes stored and sent kind
     * values.
     */
    DAY, HOUR, MONTH, WEEK, YEAR
}
