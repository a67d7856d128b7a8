package com.welvera.domovea.system.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import bundle.Program;

/** The sunrise and sunset calculator (part 155) that the date-time rules use. */
public class AstroCalculatorTest {

	@Test
	public void sunriseAndSunsetInParisAtMidsummer() throws Exception {
		final Object astro = Program.service("com.welvera.domovea.system.datetime.services.AstroCalculator");
		assertNotNull(astro);
		// 21 June 2024, longitude 2.35 E, latitude 48.85 N: sunrise 03:47 UTC, sunset 19:58 UTC.
		assertEquals(3.78, (Double) Program.call(astro, "getSunriseUTCTime", 2024, 6, 21, 2.35, 48.85), 0.1);
		assertEquals(19.97, (Double) Program.call(astro, "getSunsetUTCTime", 2024, 6, 21, 2.35, 48.85), 0.1);
	}
}
