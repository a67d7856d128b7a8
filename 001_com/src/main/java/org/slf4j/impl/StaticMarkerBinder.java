/*
 * Supplies SLF4J's marker binding: one shared instance creates a single BasicMarkerFactory when
 * constructed, returns it on every request, and reports its class name.
 */
package org.slf4j.impl;

import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MarkerFactoryBinder;

public class StaticMarkerBinder implements MarkerFactoryBinder {

	/**
	 * The unique instance of this class.
	 * 
	 */
	public static final StaticMarkerBinder SINGLETON = new StaticMarkerBinder();

	private IMarkerFactory mf;

	private StaticMarkerBinder() {
		mf = new BasicMarkerFactory();
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return mf;
	}

	@Override
	public String getMarkerFactoryClassStr() {
		// Names the class directly rather than reading mf, so it stays accurate only while the
		// constructor builds a BasicMarkerFactory.
		return BasicMarkerFactory.class.getName();
	}
}
