/*
 * Exercises the measure and aggregator admin services through reflection. Each test adds a measure
 * with its own target and removes it in finally, so later tests find the services as before. The
 * clock test also drives the date/time monitor through its configuration and deletes that
 * configuration afterwards.
 */
package com.hg.osgi.fwk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/**
 * The measure and aggregator services: measures kept in storage sets, averaged per day; and the date/time monitor,
 * which removes the samples dated after the new time when the clock changes.
 */
public class MeasureAndAggregatorTest {

	private static final String PKG = "com.hg.osgi.fwk.database.";

	/**
	 * Builds a DOUBLE measure configuration with caching off; an empty target is used to make
	 * addMeasure refuse it.
	 */
	private static Object measureConfiguration(final String target) throws Exception {
		final Object config = Program.type(PKG + "measure.MeasureConfiguration").newInstance();
		Program.call(config, "setTarget", target);
		Program.call(config, "setMeasureDataType", "DOUBLE");
		Program.call(config, "setCacheEnabled", false);
		return config;
	}

	@Test
	public void aMeasureStoresItsItemsAndItsAggregatorAveragesThem() throws Exception {
		final Object measures = DatabaseServices.await(PKG + "measure.services.MeasureAdmin");
		final Object aggregators = DatabaseServices.await(PKG + "aggregate.services.AggregatorAdmin");
		final Object measure = Program.call(measures, "addMeasure", measureConfiguration("meter/1"));
		Object aggregator = null;
		try {
			final Class<?> period = Program.type(PKG + "aggregate.PeriodConfiguration");
			// Only the target meter/1, the kind AVERAGE and a single DAY period with 0 are given;
			// the other positional arguments are null or false.
			final Object config = Program.type(PKG + "aggregate.AggregatorConfiguration")
					.getConstructor(Long.class, Integer.class, String.class, String.class, String.class, boolean.class,
							boolean.class, boolean.class, Integer.class, Long.class, List.class)
					.newInstance(null, 0, "meter/1", null, "AVERAGE", false, false, false, null, null,
							Arrays.asList(period.getConstructor(String.class, Integer.class).newInstance("DAY", 0)));
			aggregator = Program.call(aggregators, "addAggregator", config);

			// Both items are created now, so they fall in the same day and average to (20.0 +
			// 22.0) / 2 = 21.0.
			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 20.0));
			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 22.0));

			// The cast passes a single null argument instead of a null varargs array.
			final List<?> items = (List<?>) Program.call(measure, "getMeasureItems", (Object) null);
			assertEquals(2, items.size());
			final Object day = Program.call(aggregator, "getPeriodAggregateByKind", "DAY");
			final List<?> averages = (List<?>) Program.call(day, "getMeasureItems", Collections.emptyMap());
			assertEquals(1, averages.size());
			assertEquals(21.0, Program.call(averages.get(0), "getValue"));
		} finally {
			if (aggregator != null) {
				Program.call(aggregators, "removeAggregator", aggregator);
			}
			Program.call(measures, "removeMeasure", measure);
		}
	}

	@Test
	public void refusesAMeasureWithoutTarget() throws Exception {
		try {
			Program.call(DatabaseServices.await(PKG + "measure.services.MeasureAdmin"), "addMeasure",
					measureConfiguration(""));
			fail("added a measure without target");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getClass().getName().endsWith("InvalidTargetException"));
		}
	}

	@Test
	public void aMeasureIsUpdatedWhenTheMaximumNumberOfMeasuresIsReached() throws Exception {
		final Object measures = DatabaseServices.await(PKG + "measure.services.MeasureAdmin");
		final Object measure = Program.call(measures, "addMeasure", measureConfiguration("meter/3"));
		// Private fields are read reflectively; the original maximum is restored in finally, even
		// if the update throws.
		final Field max = measures.getClass().getDeclaredField("maxNbOfMeasures");
		final Field all = measures.getClass().getDeclaredField("measures");
		max.setAccessible(true);
		all.setAccessible(true);
		final Object maximum = max.get(measures);
		try {
			// as many measures as allowed: an update adds none
			max.set(measures, ((Map<?, ?>) all.get(measures)).size());
			Program.call(measures, "updateMeasure", Program.call(measure, "getConfiguration"));
		} finally {
			max.set(measures, maximum);
			Program.call(measures, "removeMeasure", measure);
		}
	}

	@Test
	public void aClockChangeRemovesTheSamplesAfterTheNewTime() throws Exception {
		final Object measures = DatabaseServices.await(PKG + "measure.services.MeasureAdmin");
		final Object measure = Program.call(measures, "addMeasure", measureConfiguration("meter/2"));
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				PKG + "datetime.DateTimeMonitor", null);
		try {
			final Class<?> dateTime = Program.type("org.joda.time.DateTime");
			final long now = System.currentTimeMillis();
			// One sample a minute in the past and one an hour in the future of the current time.
			for (final long date : new long[] { now - 60000, now + 3600000 }) {
				final Object item = Program.call(measure, "createMeasureItem", 20.0);
				Program.call(item, "setBeginDate", dateTime.getConstructor(long.class).newInstance(date));
				Program.call(measure, "addMeasureItem", item);
			}
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("timerdelay", 100);
			// ticks 100 ms apart are no change of the clock while the difference allowed is an hour
			props.put("timerdiff", 3600);
			Program.call(config, "update", props);
			// Roughly ten ticks at 100 ms, none exceeding the allowed difference, so both samples
			// must remain.
			Thread.sleep(1000);
			assertEquals(2, ((List<?>) Program.call(measure, "getMeasureItems", (Object) null)).size());
			// with no difference allowed, each tick counts as a change of the clock
			props.put("timerdiff", -1);
			Program.call(config, "update", props);
			List<?> items = null;
			// The sleep sits in the update clause, so the first read happens at once; it polls up
			// to 100 times, about 10 s, until at most one item remains.
			for (int i = 0; i < 100 && (items == null || items.size() > 1); i++, Thread.sleep(100)) {
				items = (List<?>) Program.call(measure, "getMeasureItems", (Object) null);
			}
			assertEquals(1, items.size());
			// The sample that remains is the past one; the future one was removed.
			assertEquals(now - 60000, Program.call(Program.call(items.get(0), "getBeginDate"), "getMillis"));
		} finally {
			// Deleting the configuration stops the monitor setup used here, so it does not carry
			// over to other tests.
			Program.call(config, "delete");
			Program.call(measures, "removeMeasure", measure);
		}
	}
}
