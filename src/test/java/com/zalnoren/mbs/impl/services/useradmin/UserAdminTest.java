/*
 * Tests the program's user admin and its login service through reflective calls on their services.
 * Roles are created through UserAdmin, credentials and logins go through SimpleLogin, which
 * simpleLogin() polls for, and role creation is checked by registering an EventHandler. userWeb()
 * posts JSON-RPC calls as the web console's user admin page does. The last test builds
 * UserAdminImpl directly on a stub context whose store fails to read.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The program's own user admin (435_useradmin) and its login service (437_simplelogin); the web console's user admin
 * page (024) lists its users through its JSON-RPC handler.
 */
public class UserAdminTest {

	/**
	 * Role type values as in the OSGi Role interface: 1 for a user, 2 for a group.
	 */
	private static final int USER = 1;
	private static final int GROUP = 2;

	private static Object userAdmin() throws Exception {
		return Program.service("org.osgi.service.useradmin.UserAdmin");
	}

	private static Object simpleLogin() throws Exception {
		// Up to 100 tries 100 ms apart, about 10 s, for a service that is not there at once.
		for (int i = 0; i < 100; i++) {
			// registered by a thread of its own once the user admin is there
			final Object login = Program.service("com.zalnoren.mbs.services.useradmin.SimpleLogin");
			if (login != null) {
				return login;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no SimpleLogin service");
	}

	@Test
	public void userOfAGroupLogsInWithItsPasswordAndHasTheGroupRole() throws Exception {
		final Object ua = userAdmin();
		final Object user = Program.call(ua, "createRole", "g-alice", USER);
		final Object group = Program.call(ua, "createRole", "g-operators", GROUP);
		// addMember returns true when the user becomes a basic member of the group.
		assertTrue((Boolean) Program.call(group, "addMember", user));
		Program.call(simpleLogin(), "createCredential", user, "s3cret");

		// Logging in as the member gives an authorization that includes the group's role but not
		// an unrelated one.
		final Object auth = Program.call(simpleLogin(), "login", "g-alice", "s3cret");
		assertEquals("g-alice", Program.call(auth, "getName"));
		assertTrue((Boolean) Program.call(auth, "hasRole", "g-operators"));
		assertFalse((Boolean) Program.call(auth, "hasRole", "administration"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final Object user = Program.call(userAdmin(), "createRole", "g-bob", USER);
		Program.call(simpleLogin(), "createCredential", user, "right");
		try {
			Program.call(simpleLogin(), "login", "g-bob", "wrong");
			fail("login with a wrong password");
		} catch (final InvocationTargetException e) {
			// Program.call invokes by reflection, so the service's exception arrives wrapped, and
			// its message is read from the cause.
			assertEquals("Wrong username or password!", e.getCause().getMessage());
		}
	}

	@Test
	public void roleNameIsTakenOnce() throws Exception {
		final Object ua = userAdmin();
		assertNotNull(Program.call(ua, "createRole", "g-carol", USER));
		// A second role with a taken name is refused with null whatever its type, and the first
		// role stays a user.
		assertNull(Program.call(ua, "createRole", "g-carol", GROUP));
		assertEquals(USER, Program.call(Program.call(ua, "getRole", "g-carol"), "getType"));
		assertTrue((Boolean) Program.call(ua, "removeRole", "g-carol"));
		assertNull(Program.call(ua, "getRole", "g-carol"));
	}

	@Test
	public void createdRoleIsPostedAsAnEvent() throws Exception {
		// The event.topics property as a String array; the next test gives the same topic as a
		// single String, and both must receive the event.
		createdRoleIsPosted(new String[] { "org/osgi/service/useradmin/UserAdmin/*" }, "g-dave");
	}

	@Test
	public void createdRoleIsPostedToAHandlerWithOneTopicString() throws Exception {
		createdRoleIsPosted("org/osgi/service/useradmin/UserAdmin/*", "g-erin");
	}

	private static void createdRoleIsPosted(Object topics, String name) throws Exception {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				got.add(Program.call(args[0], "getTopic") + " " + Program.call(args[0], "getProperty", "role.name"));
			}
			// Identity-based hashCode and equals let the framework tell this handler apart; every
			// other method returns null.
			return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
					: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", topics);
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler",
				handler, props);
		try {
			Program.call(userAdmin(), "createRole", name, USER);
			Object event;
			// Events for other roles may be queued first, so they are skipped until one ends with
			// this name. A timeout yields null, which ends the loop and fails the assert.
			do {
				event = got.poll(10, TimeUnit.SECONDS);
			} while (event != null && !event.toString().endsWith(" " + name));
			assertEquals("org/osgi/service/useradmin/UserAdmin/ROLE_CREATED " + name, event);
		} finally {
			reg.unregister();
		}
	}

	/** A call of the user admin page's JSON-RPC handler (024) in the session of the shipped admin, as the page makes it. */
	private static String userWeb(final String method, final String params) throws Exception {
		String answer = "";
		// Retries while the answer is empty or the handler is not registered yet (Method not
		// found). The first try has no pause, and each retry waits 100 ms, for at most 100 tries.
		for (int i = 0; i < 100 && (answer.isEmpty() || answer.contains("Method not found")); i++, Thread.sleep(answer.isEmpty() ? 0 : 100)) {
			answer = Program.http("POST", "/remote/json-rpc", "{\"id\":1,\"method\":\"UserWeb/" + method + "\",\"params\":" + params
					+ "}", Program.login())[1].toString();
		}
		return answer;
	}

	@Test
	public void userAdminPageListsTheShippedAdminAndTheUserItMakes() throws Exception {
		// Mismatched passwords are refused with a message, and no user is made.
		assertTrue(userWeb("createUser", "[\"gpage\",\"s3cret\",\"other\"]").contains("\"The new passwords do not match.\""));
		// Matching passwords create the user that getUsers must then list next to the shipped
		// admin.
		userWeb("createUser", "[\"gpage\",\"s3cret\",\"s3cret\"]");
		final String users = userWeb("getUsers", "[]");
		assertTrue(users, users.contains("\"admin\"") && users.contains("\"gpage\""));
	}

	@Test
	public void userAdminOnAnUnreadableStoreStartsWithOnlyUserAnyone() throws Exception {
		// a context whose one DB manager hands out a store that fails to read
		final InvocationHandler h = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				switch (m.getName()) {
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					case "createFilter": return FrameworkUtil.createFilter((String) args[0]);
					case "getServiceReferences": return new ServiceReference<?>[] { (ServiceReference<?>) Program.implement("org.osgi.framework.ServiceReference", this) };
					case "getService": return Program.implement("com.zalnoren.mbs.services.db.DBManager", this);
					case "getCustomDB": return Program.implement("com.zalnoren.mbs.services.db.DB", this);
					case "getNode": throw new IOException("unreadable");
					// Methods returning boolean answer false, all others null.
					default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}
			}
		};
		final Class<?> log = Program.type("com.zalnoren.util.ref.Log");
		// The constructor is not public, so it is opened with setAccessible before use.
		final Constructor<?> c = Program.type("com.zalnoren.mbs.impl.services.useradmin.UserAdminImpl")
				.getDeclaredConstructor(BundleContext.class, log);
		c.setAccessible(true);
		// The Log is built on a null context, enough for a constructor that only logs.
		final Object ua = c.newInstance(Program.implement("org.osgi.framework.BundleContext", h),
				log.getConstructor(BundleContext.class).newInstance((Object) null));
		// getRoles with a null filter returns every role; after the failed read only user.anyone
		// is there.
		final Object[] roles = (Object[]) Program.call(ua, "getRoles", (Object) null);
		assertEquals(1, roles.length);
		assertEquals("user.anyone", Program.call(roles[0], "getName"));
	}
}
