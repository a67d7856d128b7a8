package com.hg.osgi.fwk.database.measure.services;

import com.hg.osgi.fwk.database.measure.Measure;

/**
 * A {@link Measure} as registered in the service registry, one per measure, with its target in
 * the "target" service property.
 */
public interface MeasureService extends Measure {
}
