/*
 * remote() polls for the functional items' JSON-RPC remote service, at most 100 times at 100 ms
 * each, and fails when it never appears. The first two tests call that service by reflection; the
 * third sends the same requests as HTTP POSTs to /remote/json-rpc with a login cookie. An unknown
 * uid must give the error code -32602, which JSON-RPC 2.0 defines as "Invalid params".
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/** The JSON-RPC remote service of the functional items, handed on as a service once the FIM helper is up. */
public class FunctionalItemRemoteServiceTest {

	private static Object remote() throws Exception {
		Object remote = null;
		for (int i = 0; i < 100 && remote == null; i++, Thread.sleep(100)) {
			remote = Program.service("com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteService");
		}
		assertNotNull("no FunctionalItemRemoteService", remote);
		return remote;
	}

	@Test
	public void registeredItemIsReadRemotely() throws Exception {
		final Object remote = remote();
		// The cast passes null as a single argument, not as the varargs array.
		assertTrue(Arrays.asList((String[]) Program.call(remote, "getFunctionalItemUIDs", (Object) null))
				.contains("fim:group:admin"));
		// The answer is a map whose "item" entry holds the item's own properties.
		final Map<?, ?> item = (Map<?, ?>) ((Map<?, ?>) Program.call(remote, "getFunctionalItem", "fim:group:admin", 0))
				.get("item");
		assertEquals("Group Admin", item.get("name"));
	}

	@Test
	public void unknownItemGivesTheInvalidParamsError() throws Exception {
		try {
			Program.call(remote(), "getFunctionalItem", "nope", 0);
			fail("no error for an unknown item");
		} catch (final InvocationTargetException e) {
			// The reflective call wraps the thrown error in InvocationTargetException, so the code
			// is read from its cause.
			assertEquals(-32602, Program.call(e.getCause(), "getErrorCode"));
		}
	}

	@Test
	public void itemIsReadOverJsonRpcAndAnUnknownOneGivesTheInvalidParamsError() throws Exception {
		// Called only to wait until the service is up before the HTTP requests are sent.
		remote();
		final String cookie = Program.login();
		Object[] r = Program.http("POST", "/remote/json-rpc",
				"{\"id\":1,\"method\":\"FIM/getFunctionalItem\",\"params\":[\"fim:group:admin\",0]}", cookie);
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"Group Admin\""));
		r = Program.http("POST", "/remote/json-rpc", "{\"id\":2,\"method\":\"FIM/getFunctionalItem\",\"params\":[\"nope\",0]}",
				cookie);
		// The error answer must also carry the request's id 2.
		assertTrue(r[1].toString(), r[1].toString().contains("\"code\":-32602") && r[1].toString().contains("\"id\":2"));
	}
}
