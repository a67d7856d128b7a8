/*
 * Tests the individual address repository service through reflection. One test asks it twice for a
 * TP address and checks that the two differ, carry the TP media, print as three dot-separated
 * numbers and parse back equal. The other passes a null product and expects an
 * AddressingException. repository fetches the service in each test, and media turns a name into a
 * constant of the bundle's MediaType enum.
 */
package com.welvera.txa100.easy.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import bundle.Program;

/** The individual address repository (parts 235, 236) that hands out free KNX addresses. */
public class IndividualAddressRepositoryTest {

	/**
	 * No retry here: the service has to be registered already when the test runs.
	 */
	private static Object repository() throws Exception {
		final Object repository = Program.service("com.welvera.txa100.easy.repository.IndividualAddressRepository");
		assertNotNull("the repository is registered", repository);
		return repository;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object media(final String name) throws Exception {
		// The raw cast lets the Class<?> from Program.type satisfy Enum.valueOf; an unknown name
		// makes valueOf throw IllegalArgumentException.
		return Enum.valueOf((Class) Program.type("com.welvera.easy.product.model.MediaType"), name);
	}

	@Test
	public void handsOutDistinctTpAddresses() throws Exception {
		final Object repository = repository();
		final Class<?> mediaType = Program.type("com.welvera.easy.product.model.MediaType");
		// generateAddress is looked up by parameter type because it also has a Product overload,
		// the one refusesANullProduct calls.
		final Object first = repository.getClass().getMethod("generateAddress", mediaType).invoke(repository, media("TP"));
		final Object second = repository.getClass().getMethod("generateAddress", mediaType).invoke(repository, media("TP"));
		assertNotEquals(first, second);
		assertEquals(media("TP"), Program.call(first, "getMedia"));
		// For example "1.1.5": digits on each side of two dots.
		assertTrue("area.line.device form: " + first, first.toString().matches("\\d+\\.\\d+\\.\\d+"));
		// the text form reads back to the same address
		final Object again = Program.type("com.welvera.easy.address.model.IndividualAddress").getConstructor(String.class)
				.newInstance(first.toString());
		assertEquals(first, again);
	}

	@Test
	public void refusesANullProduct() throws Exception {
		final Object repository = repository();
		try {
			// Wrapping null in an Object array passes it as the single argument, not as a null
			// argument array.
			repository.getClass().getMethod("generateAddress", Program.type("com.welvera.easy.product.model.Product"))
					.invoke(repository, new Object[] { null });
			fail("a null product has no address");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.address.exception.AddressingException", e.getCause().getClass().getName());
		}
	}
}
