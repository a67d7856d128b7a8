/*
 * Drives the date-time manager service by reflection. evaluateDate takes a DateFormat constant, an
 * operator string and a value, and returns whether the current date part compares true. The year
 * checks hold for any current year from 2000 on, and an unknown operator must raise an
 * IllegalArgumentException, which arrives wrapped by reflection.
 */
package com.welvera.domovea.system.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import bundle.Program;

/** The date-time manager item (part 155) that rules use to test the current date. */
public class DateTimeManagerTest {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object format(final String name) throws Exception {
		// The raw Class cast is needed because the enum type is only known at run time;
		// Enum.valueOf throws IllegalArgumentException for a name not in it.
		return Enum.valueOf((Class) Program.type("com.welvera.domovea.system.datetime.enums.DateFormat"), name);
	}

	private static Object manager() throws Exception {
		final Object manager = Program.service("com.welvera.domovea.system.datetime.services.DateTimeManager");
		assertNotNull("the date-time manager item is registered", manager);
		return manager;
	}

	@Test
	public void comparesTheCurrentYear() throws Exception {
		assertEquals(Boolean.TRUE, Program.call(manager(), "evaluateDate", format("YEAR"), ">=", "2000"));
		// ">=" and "<" against the same value are complementary, so exactly one of the two is
		// true.
		assertEquals(Boolean.FALSE, Program.call(manager(), "evaluateDate", format("YEAR"), "<", "2000"));
	}

	@Test
	public void refusesAnUnknownOperator() throws Exception {
		try {
			// "=>" is ">=" reversed, which the manager must not accept.
			Program.call(manager(), "evaluateDate", format("YEAR"), "=>", "2000");
			fail("'=>' is no operator");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage().contains("'=>' is invalid"));
		}
	}
}
