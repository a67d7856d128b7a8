/*
 * Checks the REST publisher's invoker policy over HTTP and through the service registry, using the
 * helpers of RestTest. When no policy admin is registered, a test registers a proxy one and waits
 * for the publisher to add its request filter. In a finally block it unregisters the proxy and
 * waits until the shared user is answered with 200 again, so the other REST tests are not refused.
 * Filters are counted by the class name of each registered ContainerRequestFilter service.
 */
package com.zalnoren.mbs.impl.services.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The invoker policy (416) on its own program: a request of a user of no role, whose identity has no policy, is
 * refused, and the refusal must not reach the other REST tests; a user made in the administrator role may do what the
 * role may.
 */
public class RestPolicyTest {

	@Test
	public void userOfNoRoleIsForbiddenUnderThePolicy() throws Exception {
		// Makes sure the shared user is logged in and the resources are published before any
		// policy admin appears, so auth() has run by then.
		RestTest.request("GET", "/m2m", null);
		ServiceRegistration<?> reg = null;
		// The proxy is made only when the registry has no policy admin; with a real one, the test
		// relies on that admin knowing no identity for the new user.
		if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") == null) {
			// a policy admin that knows no identity
			reg = Program.context().registerService("com.zalnoren.mbs.services.policy.PolicyAdmin",
					Program.implement("com.zalnoren.mbs.services.policy.PolicyAdmin",
							(proxy, m, args) -> m.getName().equals("findIdentities") ? new java.util.ArrayList<Object>() : null),
					new Hashtable<String, Object>());
		}
		try {
			// A fresh user of the user admin with no role and no policy identity.
			final String stranger = RestTest.login(Program.service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler"),
					"rest-stranger");
			Object[] r = null;
			// The publisher adds the policy filter only after it reloads, so the request is
			// repeated up to 50 times, 200 ms apart, until it is refused. On time out r keeps the
			// last answer, and the assertion shows its body.
			for (int i = 0; i < 50; i++, Thread.sleep(200)) {
				r = RestTest.request("GET", "/m2m/version", null, stranger);
				if (Integer.valueOf(403).equals(r[0])) {
					break;
				}
			}
			assertEquals(r[1].toString(), 403, r[0]);
			// The refusal is a described error whose JSON carries this code.
			assertTrue(r[1].toString(), r[1].toString().contains("\"code\":50050"));
		} finally {
			// Only the proxy this test registered is removed; a real policy admin stays.
			if (reg != null) {
				reg.unregister();
				// the filter goes with the policy admin once the publisher has reloaded
				for (int i = 0; i < 50 && !Integer.valueOf(200).equals(RestTest.request("GET", "/m2m/version", null)[0]); i++) {
					Thread.sleep(200);
				}
			}
		}
	}

	@Test
	public void theFilterStaysWhileAPolicyAdminRemains() throws Exception {
		ServiceRegistration<?> first = null;
		// With no policy admin yet, one is registered so that the filter exists.
		if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") == null) {
			first = Program.context().registerService("com.zalnoren.mbs.services.policy.PolicyAdmin",
					Program.implement("com.zalnoren.mbs.services.policy.PolicyAdmin", (proxy, m, args) -> null),
					new Hashtable<String, Object>());
		}
		try {
			// One filter in all, not one per policy admin.
			assertEquals(1, policyFilters());
			final ServiceRegistration<?> second = Program.context().registerService("com.zalnoren.mbs.services.policy.PolicyAdmin",
					Program.implement("com.zalnoren.mbs.services.policy.PolicyAdmin", (proxy, m, args) -> null),
					new Hashtable<String, Object>());
			// Removing one of two policy admins must not take the filter away.
			second.unregister();
			// the other policy admin is still there, and so is the filter
			assertEquals(1, policyFilters());
		} finally {
			if (first != null) {
				first.unregister();
			}
		}
	}

	/** The request filters of the invoker policy (416) registered now. */
	private static int policyFilters() throws Exception {
		// Every registered request filter, whatever class space it comes from; the result is null
		// when there is none, which the loop condition covers.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("javax.ws.rs.container.ContainerRequestFilter", null);
		int n = 0;
		for (int i = 0; refs != null && i < refs.length; i++) {
			// Only filters of the policy's class are counted; other request filters are ignored.
			if (Program.context().getService(refs[i]).getClass().getName()
					.equals("com.zalnoren.mbs.impl.services.rest.invoker.policy.PolicySecurityContextSetter")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void administratorMadeThroughRestListsTheUsers() throws Exception {
		// The logged-in administrator creates the user with the administrator role through the
		// administration API.
		Object[] r = Program.http("PUT", "/API/administration/users",
				"{\"name\":\"rest-boss\",\"password\":\"secret1\",\"role\":\"administrator\"}", Program.login());
		assertEquals(r[1].toString(), 200, r[0]);
		// The new user logs in at the login servlet; the third element of the answer, cut at its
		// first ';', is then sent as the session cookie.
		r = Program.http("POST", "/system/http/login", "u=rest-boss&p=secret1&referer=%2F", null);
		r = Program.http("GET", "/API/administration/users", null, r[2].toString().split(";")[0]);
		assertEquals(r[1].toString(), 200, r[0]);
		// The listing names the new user, so the role was granted the read.
		assertTrue(r[1].toString(), r[1].toString().contains("\"name\":\"rest-boss\""));
	}
}
