/*
 * Looks up two JAX-RS exception mappers by component name and checks the HTTP status each gives
 * for chosen error codes. mapper polls the service registry for the component. status builds an
 * exception of a named class from a message and an ExceptionCode constant read by reflection, then
 * reads the status of the mapper's response. Each test pairs one mapper with its exception and
 * code classes.
 */
package com.welvera.txa100.easy.channel.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The exception mappers of the TXA100 channel and download REST parts, as the start joins them:
 * each error code of a channel or request error becomes its HTTP status.
 */
public class TxaRestMappersTest {

	private static Object mapper(final String component) throws Exception {
		Object mapper = null;
		// Up to 50 lookups 100 ms apart, about 5 s; a null array means nothing is registered yet,
		// and the first match is taken.
		for (int i = 0; i < 50 && mapper == null; i++) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("javax.ws.rs.ext.ExceptionMapper",
					"(component.name=" + component + ")");
			mapper = refs == null ? null : Program.context().getService(refs[0]);
			Thread.sleep(100);
		}
		assertNotNull(component + " not registered", mapper);
		return mapper;
	}

	private static int status(final Object mapper, final String exception, final String codes, final String code)
			throws Exception {
		// The error codes are public static fields of this class, read with
		// getField(code).get(null), for example PARAMETER_NOT_FOUND.
		final Class<?> codeType = Program.type(codes);
		final Object e = Program.type(exception)
				.getConstructor(String.class, Program.type("com.hg.osgi.fwk.utils.exception.ExceptionCode"))
				.newInstance("test", codeType.getField(code).get(null));
		return (Integer) Program.call(Program.call(mapper, "toResponse", e), "getStatus");
	}

	@Test
	public void aMissingChannelParameterIsABadRequestAndOtherChannelErrorsAreServerErrors() throws Exception {
		final Object mapper = mapper("com.welvera.txa100.easy.channel.rest.mapper.ChannelExceptionMapper");
		final String e = "com.welvera.easy.channel.exception.ChannelException";
		final String codes = "com.welvera.easy.channel.exception.ChannelExceptionCode";
		assertEquals(400, status(mapper, e, codes, "PARAMETER_NOT_FOUND"));
		assertEquals(500, status(mapper, e, codes, "PARAMETER_ERROR"));
	}

	@Test
	public void aMissingOrUnsupportedRequestIsABadRequest() throws Exception {
		final Object mapper = mapper("com.welvera.txa100.download.mode.rest.mapper.RequestResponseExceptionMapper");
		final String e = "com.welvera.txa100.requestresponse.common.exception.RequestResponseException";
		final String codes = "com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode";
		assertEquals(400, status(mapper, e, codes, "NO_REQUEST"));
		assertEquals(400, status(mapper, e, codes, "REQUEST_NOT_SUPPORTED"));
		// UNKNOWN_ERROR shows that a code outside the two request errors falls through to a server
		// error.
		assertEquals(500, status(mapper, e, codes, "UNKNOWN_ERROR"));
	}
}
