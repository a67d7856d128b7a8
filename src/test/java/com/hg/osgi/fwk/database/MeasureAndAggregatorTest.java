package com.hg.osgi.fwk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import bundle.Program;

/** The measure and aggregator services: measures kept in storage sets, averaged per day. */
public class MeasureAndAggregatorTest {

	private static final String PKG = "com.hg.osgi.fwk.database.";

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
			final Object config = Program.type(PKG + "aggregate.AggregatorConfiguration")
					.getConstructor(Long.class, Integer.class, String.class, String.class, String.class, boolean.class,
							boolean.class, boolean.class, Integer.class, Long.class, List.class)
					.newInstance(null, 0, "meter/1", null, "AVERAGE", false, false, false, null, null,
							Arrays.asList(period.getConstructor(String.class, Integer.class).newInstance("DAY", 0)));
			aggregator = Program.call(aggregators, "addAggregator", config);

			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 20.0));
			Program.call(measure, "addMeasureItem", Program.call(measure, "createMeasureItem", 22.0));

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
}
