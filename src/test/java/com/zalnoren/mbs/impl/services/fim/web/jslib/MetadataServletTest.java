/*
 * Checks the functional item web layer of a running framework over loopback HTTP: the JSON
 * metadata servlet on two HTTP ports, the item, metadata and groups REST resources, remote events
 * for a created group, and the web console page. Requests go through Program.http with a login
 * cookie and come back as a status and a body, or through HttpServiceTest.get as one "status body"
 * string. The endpoints may not be registered when a test starts, so calls are repeated up to 100
 * times, 100 ms apart. Several tests first fetch fim:group:admin through rest(), so that a later
 * 404 reflects the id and not a service still missing.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;
import com.zalnoren.mbs.impl.services.http.HttpServiceTest;

/**
 * The functional items on the web, at 127.0.0.1: the metadata servlet (353), the item and group management
 * REST resources (352 with 473, 474), their remote events and FIM permission filter (351), and the FIM web
 * console page (354).
 */
public class MetadataServletTest {

	@Test
	public void itemMetadataIsServedAsJson() throws Exception {
		final String url = "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port")
				+ "/fim/metadata.json";
		String body = "";
		// Repeats until the body names GroupAdmin, so a 404 or a list without that item is never
		// asserted on; after 100 tries the last answer is checked and fails with its text.
		for (int i = 0; i < 100 && !body.contains("GroupAdmin"); i++, Thread.sleep(100)) {
			body = HttpServiceTest.get(url);
		}
		assertTrue(body, body.startsWith("200 {\"metadata\":{\"itemMetadata\":["));
		assertTrue(body, body.contains("\"objectClass\":\"com.zalnoren.mbs.services.fim.groups.GroupAdmin\""));
		assertTrue(body, body.contains("\"name\":\"Group Admin\""));
	}

	/** The Jetty HTTP service serves it too, registered there once. */
	@Test
	public void itemMetadataIsServedOnJetty() throws Exception {
		final String url = "http://127.0.0.1:" + Program.context().getProperty("mbs.http.jetty.port") + "/fim/metadata.json";
		String body = "";
		// Only a 200 is awaited here, since this test checks just the start of the JSON and not a
		// given item.
		for (int i = 0; i < 100 && !body.startsWith("200"); i++, Thread.sleep(100)) {
			body = HttpServiceTest.get(url);
		}
		assertTrue(body, body.startsWith("200 {\"metadata\":"));
	}

	/** Status and body of a REST call as the logged-in user; waits until the item exists. */
	private static Object[] rest(final String method, final String path, final String body) throws Exception {
		// When all 100 tries see the unknown-item code, r stays the last answer, so the caller's
		// assertions report that body.
		Object[] r = null;
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			r = Program.http(method, path, body, Program.login());
			// Only a GET answered with the unknown-item code 50201 is retried; POST and PUT are
			// sent once, so a create is never repeated, and break skips the sleep in the loop
			// update.
			if (!"GET".equals(method) || !r[1].toString().contains("\"code\":50201")) {
				break;
			}
		}
		return r;
	}

	@Test
	public void anItemAndItsMetadataAreServedByTheItemResources() throws Exception {
		final Object[] item = rest("GET", "/m2m/fim/items/fim:group:admin", null);
		// Element 0 is the status and element 1 the body; the body serves as the failure message.
		assertEquals(item[1].toString(), 200, item[0]);
		assertTrue(item[1].toString(), item[1].toString().contains("\"name\":\"Group Admin\""));
		final Object[] ops = rest("GET", "/m2m/fim/items/fim:group:admin/operations", null);
		assertTrue(ops[1].toString(), ops[1].toString().contains("\"name\":\"create\""));
		final Object[] meta = rest("GET", "/m2m/fim/metadata/items/com.zalnoren.mbs.services.fim.groups.GroupAdmin", null);
		assertEquals(meta[1].toString(), 200, meta[0]);
		assertTrue(meta[1].toString(), meta[1].toString().contains("\"description\":\"Enables groups management"));
	}

	@Test
	public void unknownItemAndObjectClassAreDescribedErrors() throws Exception {
		// Waits for the admin item first, so the 404 below comes from the unknown id rather than
		// from resources not yet up.
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		final Object[] item = Program.http("GET", "/m2m/fim/items/nope", null, Program.login());
		assertEquals(404, item[0]);
		assertTrue(item[1].toString(), item[1].toString().contains("\"code\":50201"));
		final Object[] meta = Program.http("GET", "/m2m/fim/metadata/items/no.Such", null, Program.login());
		assertEquals(404, meta[0]);
		assertTrue(meta[1].toString(), meta[1].toString().contains("\"code\":50241"));
	}

	@Test
	public void aGroupCreatedThroughTheGroupsResourceIsServedAndPostedAsARemoteEvent() throws Exception {
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		final List<String> topics = new ArrayList<String>();
		// A dynamic EventHandler: for handleEvent on a topic containing RemoteEvent/ it records
		// the topic followed by each property value, separated by spaces.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (p, m, a) -> {
			if (m.getName().equals("handleEvent") && String.valueOf(Program.call(a[0], "getTopic")).contains("RemoteEvent/")) {
				final StringBuilder values = new StringBuilder();
				for (final String name : (String[]) Program.call(a[0], "getPropertyNames")) {
					values.append(Program.call(a[0], "getProperty", name)).append(' ');
				}
				// Delivery may run on another thread, so the list is guarded by its own monitor,
				// and notifyAll wakes the wait loop below.
				synchronized (topics) {
					topics.add(Program.call(a[0], "getTopic") + " " + values);
					topics.notifyAll();
				}
			}
			// hashCode returns a constant and equals compares identity, so the framework can keep
			// the handler in its collections; every other method, handleEvent included, returns
			// null.
			return m.getName().equals("hashCode") ? 4 : m.getName().equals("equals") ? p == a[0] : null;
		});
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Subscribes to every topic under com/; the handler itself keeps only remote event topics.
		props.put("event.topics", "com/*");
		final ServiceRegistration<?> reg = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			final Object[] created = rest("POST", "/m2m/gm/groups", "{\"name\":\"Cellar\"}");
			assertEquals(created[1].toString(), 201, created[0]);
			// Captures the new group id, for example fim:group:12 from "id":"fim:group:12".
			final Matcher id = Pattern.compile("\"id\":\"(fim:group:\\d+)\"").matcher(created[1].toString());
			assertTrue(created[1].toString(), id.find());
			final Object[] group = rest("GET", "/m2m/gm/groups/" + id.group(1), null);
			assertEquals(200, group[0]);
			assertTrue(group[1].toString(), group[1].toString().contains("\"name\":\"Cellar\""));
			synchronized (topics) {
				// Checks the collected topics for up to 10 seconds; wait releases the monitor for
				// up to 200 ms so the handler can add entries, and fail prints everything that
				// arrived.
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; topics.wait(200)) {
					// The trailing space matches a topic that ends in ADDED, since each entry
					// joins the topic and its values with a space; the id must be among the
					// property values.
					if (topics.stream().anyMatch(t -> t.contains("/rest/gm/GroupRemoteEvent/ADDED ") && t.contains(id.group(1)))) {
						return;
					}
				}
				fail(topics.toString());
			}
		} finally {
			// Unregisters even on failure, so the handler does not receive events of later tests.
			reg.unregister();
		}
	}

	@Test
	public void unknownGroupIsADescribedError() throws Exception {
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		final Object[] group = Program.http("GET", "/m2m/gm/groups/nope", null, Program.login());
		assertEquals(404, group[0]);
		assertTrue(group[1].toString(), group[1].toString().contains("\"code\":50301"));
	}

	/** An item renamed through the item resources passes the FIM permission check of the request filter (351). */
	@Test
	public void anItemIsRenamedThroughTheItemResources() throws Exception {
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		final Object[] created = rest("POST", "/m2m/gm/groups", "{\"name\":\"Pantry\"}");
		final Matcher id = Pattern.compile("\"id\":\"(fim:group:\\d+)\"").matcher(created[1].toString());
		assertTrue(created[1].toString(), id.find());
		// The rename goes through the generic item resource and the read below goes through the
		// groups resource, so both views must agree on the new name.
		final Object[] set = rest("PUT", "/m2m/fim/items/" + id.group(1), "{\"name\":\"Larder\"}");
		assertEquals(set[1].toString(), 200, set[0]);
		assertTrue(rest("GET", "/m2m/gm/groups/" + id.group(1), null)[1].toString().contains("\"name\":\"Larder\""));
	}

	@Test
	public void thePermissionFilterRefusesToSetAPropertyOfAnUnknownItem() throws Exception {
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		// Setting a single property of an unknown id is refused with 404 and the description text.
		final Object[] set = Program.http("PUT", "/m2m/fim/items/nope/properties/name", "{\"value\":\"x\"}", Program.login());
		assertEquals(404, set[0]);
		assertTrue(set[1].toString(), set[1].toString().contains("\"description\":\"No functional item found.\""));
	}

	/** Added once the HTTP service and the FIM remote service (pid FIM) are both there. */
	@Test
	public void theFimPageIsAddedToTheWebConsole() throws Exception {
		ServiceReference<?>[] refs = null;
		// Polls until a Servlet service with the fim console label exists; getAllServiceReferences
		// returns null while none matches.
		for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(100)) {
			refs = Program.context().getAllServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=fim)");
		}
		assertNotNull("the FIM page is not registered", refs);
		assertEquals("IoT", refs[0].getProperty("felix.webconsole.category"));
	}

	/** Two items referring to each other: the item is served with its references expanded, a repeated one as a link. */
	@Test
	public void anItemOfMutualReferencesIsServedWithItsReferencesExpanded() throws Exception {
		rest("GET", "/m2m/fim/items/fim:group:admin", null);
		final String group = "com.zalnoren.mbs.services.fim.groups.Group";
		// Real Group metadata from the helper service, so the proxies describe themselves with the
		// metadata of a true group.
		final Object metadata = Program.call(Program.service("com.zalnoren.mbs.services.fim.util.FunctionalItemHelper"),
				"getItemMetadata", Program.type(group));
		// Filled inside the loop; each handler reads items[other] only when it is called, so item
		// 0 can point to item 1, which is created after it.
		final Object[] items = new Object[2];
		for (int i = 0; i < 2; i++) {
			final String uid = "fim:test:mutual" + i;
			// The partner index: 0 gets 1 and 1 gets 0, which closes the reference cycle.
			final int other = 1 - i;
			items[i] = Program.implement(group, (p, m, a) -> {
				switch (m.getName()) {
				case "getItems":
					return Collections.singleton(items[other]);
				case "getItemMetadata":
					return metadata;
				case "getObjectClass":
					return Collections.singletonList(group);
				case "getAttributes":
					return Collections.emptyMap();
				case "getTags":
					return Collections.emptySet();
				case "hashCode":
					// A hash taken from the uid, together with equals by identity, keeps the two
					// proxies distinct.
					return uid.hashCode();
				case "equals":
					return p == a[0];
				default:
					// Any other method returning String answers with the uid; the remaining
					// methods return null.
					return m.getReturnType() == String.class ? uid : null;
				}
			});
		}
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Only item 0 is registered; item 1 can be reached only through getItems of item 0.
		props.put("uid", "fim:test:mutual0");
		final ServiceRegistration<?> reg = Program.context().registerService("com.zalnoren.mbs.services.fim.FunctionalItem",
				items[0], props);
		try {
			// The body must contain item 1, which is reachable only through the reference cycle.
			final Object[] item = rest("GET", "/m2m/fim/items/fim:test:mutual0?expand=references", null);
			assertEquals(item[1].toString(), 200, item[0]);
			assertTrue(item[1].toString(), item[1].toString().contains("\"id\":\"fim:test:mutual1\""));
		} finally {
			reg.unregister();
		}
	}
}
