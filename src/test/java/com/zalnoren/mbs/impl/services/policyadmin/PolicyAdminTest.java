/*
 * Exercises the policy admin reflectively. User admin roles are synced into identities, and
 * policies tie permission functions to identities. The access control context built for an
 * identity is then probed with PropertyPermission reads. Every id ends in a per-run suffix because
 * the stores keep data between runs. policyAdmin waits for the service to appear, and the other
 * helpers go through it. Further tests cover duplicate function ids, loading from a zip archive, a
 * failed backup restore, and writing and reading a loader list of 300 entries.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PropertyPermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The policy admin (399_services) with its permission functions and the user admin identities
 * (403_useradmin): what a policy grants, what a group hands on to its members, and policies loaded
 * from an archive.
 */
public class PolicyAdminTest {

	/**
	 * The identity type used for every identity here.
	 */
	private static final String UA = "useradmin";

	/** Ids of this run, as the databases under target/db outlive a run. */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/**
	 * Polls up to 100 times, 100 ms apart, about ten seconds.
	 */
	static Object policyAdmin() throws Exception {
		for (int i = 0; i < 100; i++) {
			// registered once the database service is tracked
			final Object pa = Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin");
			if (pa != null) {
				return pa;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no PolicyAdmin service");
	}

	private static Object userAdmin() throws Exception {
		return Program.service("org.osgi.service.useradmin.UserAdmin");
	}

	/** A permission function of the given permissions, as encoded in OSGi's PermissionInfo form. */
	static Object readFunction(final String uid, final String perms) throws Exception {
		// The permissions sit in single quotes, so the double quotes of the PermissionInfo text
		// need no escaping.
		return Program.call(policyAdmin(), "createFunction", uid, "perms",
				"{name: \"Read " + uid + "\", description: \"test\", perms: '" + perms + "'}");
	}

	static Object identity(final String uid) throws Exception {
		return Program.call(policyAdmin(), "createIdentity", uid, UA, "{name: \"" + uid + "\", description: \"test\"}");
	}

	/** The identity that the user sync (mbs.policy.users.synch) makes for a role of the user admin. */
	private static Object synced(final String uid) throws Exception {
		Object id = null;
		// The condition stores each lookup in id, so the loop stops at the first non-null answer
		// or after about five seconds.
		for (int i = 0; i < 50 && (id = Program.call(policyAdmin(), "getIdentity", uid, UA)) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(uid, id);
		return id;
	}

	static void setPolicy(final Object identity, final Object function, final boolean allow) throws Exception {
		// Uses the public constructor taking a Function and three booleans; only the first flag
		// varies, from allow, and the other two stay false.
		final Object element = Program.type("com.zalnoren.mbs.services.policy.PolicyElement")
				.getConstructor(Program.type("com.zalnoren.mbs.services.policy.Function"), boolean.class, boolean.class,
						boolean.class)
				.newInstance(function, allow, false, false);
		// The policy given is a list of that one element.
		Program.call(policyAdmin(), "updatePolicy", identity, Collections.singletonList(element));
	}

	private static AccessControlContext acc(final Object identity) throws Exception {
		final List<Object> ids = new ArrayList<Object>();
		ids.add(identity);
		// The context is built from a list holding only this identity.
		return (AccessControlContext) Program.call(policyAdmin(), "getComplexACC", ids);
	}

	private static boolean granted(final AccessControlContext acc, final String property) {
		try {
			// checkPermission throws AccessControlException on a denial, which becomes false.
			acc.checkPermission(new PropertyPermission(property, "read"));
			return true;
		} catch (final AccessControlException e) {
			return false;
		}
	}

	@Test
	public void aGroupsPolicyIsHandedOnToItsMembers() throws Exception {
		// 1 and 2 are the OSGi Role.USER and Role.GROUP types; the group then takes the user as a
		// member.
		final Object user = Program.call(userAdmin(), "createRole", "pa-user-" + RUN, 1);
		final Object group = Program.call(userAdmin(), "createRole", "pa-group-" + RUN, 2);
		Program.call(group, "addMember", user);
		// The sync runs on its own, so both identities are awaited.
		final Object member = synced("pa-user-" + RUN);
		final Object groupId = synced("pa-group-" + RUN);
		// The allow is set on the group alone.
		setPolicy(groupId, readFunction("user-props-" + RUN, "(java.util.PropertyPermission \"user.*\" \"read\")"), true);

		final AccessControlContext acc = acc(member);
		// "user.home" matches "user.*" and "java.home" does not, so only the first read is
		// granted.
		assertTrue(granted(acc, "user.home"));
		assertTrue(!granted(acc, "java.home"));
		final List<?> policy = (List<?>) Program.call(policyAdmin(), "getPolicy", member);
		assertEquals(1, policy.size());
		// The member's policy shows the group's element, marked as inherited.
		assertTrue((Boolean) Program.call(policy.get(0), "isInherited"));
	}

	@Test
	public void aDenyOfTheIdentityOutweighsTheAllowOfItsGroup() throws Exception {
		final Object user = Program.call(userAdmin(), "createRole", "pa-denied-" + RUN, 1);
		final Object group = Program.call(userAdmin(), "createRole", "pa-readers-" + RUN, 2);
		Program.call(group, "addMember", user);
		final Object member = synced("pa-denied-" + RUN);
		final Object groupId = synced("pa-readers-" + RUN);
		final Object read = readFunction("os-props-" + RUN, "(java.util.PropertyPermission \"os.*\" \"read\")");
		setPolicy(groupId, read, true);
		// The same function, denied on the member itself.
		setPolicy(member, read, false);

		// Allowed through the group but denied on the member, "os.name" must be refused.
		assertTrue(!granted(acc(member), "os.name"));
	}

	@Test
	public void aFunctionIdIsTakenOnce() throws Exception {
		readFunction("twice-" + RUN, "(java.util.PropertyPermission \"a\" \"read\")");
		try {
			// Same id with other permissions must still fail, so the id alone decides.
			readFunction("twice-" + RUN, "(java.util.PropertyPermission \"b\" \"read\")");
			fail("a second function of the same id was made");
		} catch (final InvocationTargetException e) {
			assertEquals("com.zalnoren.mbs.services.policy.PolicyException", e.getCause().getClass().getName());
			assertEquals(2, Program.call(e.getCause(), "getErrorCode"));
		}
	}

	@Test
	public void theLoaderTakesFunctionsIdentitiesAndPoliciesFromAnArchive() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		// Functions lie under functions/ and identities under ids/, each named by its uid, with
		// "#KEY: value" header lines.
		entry(zip, "OSGI-INF/policy/functions/tmp-" + RUN, "#TYPE: perms\n#NAME: Temp\n#DESCR: temp dir\n"
				+ "#PERMS: (java.util.PropertyPermission \"java.io.tmpdir\" \"read\")\n");
		entry(zip, "OSGI-INF/policy/ids/loaded-" + RUN, "#TYPE: useradmin\n#NAME: Loaded\n#DESCR: from a file\n");
		// Each line maps "identity@type" to "function@type".
		entry(zip, "OSGI-INF/policy/policy.properties", "loaded-" + RUN + "@useradmin = tmp-" + RUN + "@perms\n");
		zip.close();

		policyAdmin(); // registered together with the loader
		final Object loader = Program.service("com.zalnoren.mbs.services.policy.util.PolicyLoader");
		Program.call(loader, "load", new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		final Object loaded = Program.call(policyAdmin(), "getIdentity", "loaded-" + RUN, UA);
		assertNotNull(loaded);
		assertEquals("from a file", Program.call(loaded, "getDescription"));
		// The policy from the properties file must grant the temp dir read.
		assertTrue(granted(acc(loaded), "java.io.tmpdir"));
	}

	@Test
	public void aFailedRestoreLeavesTheUserAdminIdentitiesServed() throws Exception {
		policyAdmin();
		Object provider = null;
		// Picks the useradmin identity backup provider out of all BackupProvider services by class
		// name; with several matches the last one wins.
		for (final ServiceReference<?> ref : Program.context().getAllServiceReferences("com.zalnoren.mbs.services.backup.BackupProvider", null)) {
			final Object p = Program.context().getService(ref);
			if (p.getClass().getName().equals("com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin.BackupProviderImpl")) {
				provider = p;
			}
		}
		assertNotNull(provider);
		try {
			// An empty stream holds no backup, so restore must throw.
			Program.call(provider, "restore", new ByteArrayInputStream(new byte[0]), "1.0");
			fail("an empty backup was restored");
		} catch (final InvocationTargetException e) {
			// the database refuses the truncated data and keeps what it holds
		}
		// Creating and reading an identity after the failure shows the store still serves them.
		identity("after-restore-" + RUN);
		assertNotNull(Program.call(policyAdmin(), "getIdentity", "after-restore-" + RUN, UA));
	}

	@Test
	public void theLoadersStoredListKeepsMoreThan255Entries() throws Exception {
		final String pkg = "com.zalnoren.mbs.impl.services.policyadmin.loader.";
		// The constructor is not public, hence setAccessible.
		final Constructor<?> element = Program.type(pkg + "EncodedData").getDeclaredConstructor(int.class);
		element.setAccessible(true);
		final List<Object> entries = new ArrayList<Object>();
		// 300 is 45 past 255, the largest count one unsigned byte holds, so the round trip must
		// keep more entries than such a count could.
		for (int i = 0; i < 300; i++) {
			entries.add(element.newInstance(2));
		}
		final Class<?> list = Program.type(pkg + "ExternalizableEncodedDataList");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Program.call(list.getConstructor(List.class).newInstance(entries), "writeObject", bytes);
		final Object read = list.getConstructor().newInstance();
		// A fresh list made by the no-argument constructor reads the bytes back.
		Program.call(read, "readObject", new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(300, ((List<?>) Program.call(read, "getData")).size());
	}

	private static void entry(final ZipOutputStream zip, final String name, final String text) throws Exception {
		// Each entry holds its text as UTF-8 and is closed before the next one starts.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
